/*
 * Provisions a Web Cache component inside an instance directory and keeps its configuration,
 * passwords and management registration in step. Creation fills in defaults for ports, host and
 * user and group ids, copies the home's files and templates into the component config directory,
 * then rewrites webcache.xml through the DOM helper class and the placeholder converter. Passwords
 * come from the caller, a file, a console prompt or a random generator. They are stored as SHA-1
 * hex hashes in webcache.xml and, through a remote JMX call to the credential store MBean, in
 * clear form under the component's key path. Registration and re-registration read the admin port,
 * host and listen ports back from the existing webcache.xml to fill the proxy MBean properties.
 * Each lifecycle method tracks its current step in a string, so a failure surfaces as a
 * ProvisionException naming that step.
 */
package oracle.webcache.provision;

import java.io.BufferedInputStream;
import java.io.Console;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.xml.parsers.ParserConfigurationException;

import oracle.as.config.DomainConnectionInfo;
import oracle.as.config.OracleASComponentProperties;
import oracle.as.config.ProgressEventListener;
import oracle.as.config.ProgressEventObject;
import oracle.as.config.ProvisionException;
import oracle.as.config.ProxyMBeanRegistrationInfo;
import oracle.as.config.impl.CommonUtil;
import oracle.as.config.impl.OracleASComponentBaseImpl;
import oracle.as.config.utl.FileUtil;
import oracle.as.config.utl.StringUtil;
import oracle.as.config.utl.TextLineConverter;
import oracle.as.management.mbeans.util.MBeanNameFactory;
import oracle.security.jps.mas.mgmt.jmx.credstore.PortablePasswordCredential;
import oracle.security.pki.OracleWallet;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLPrintDriver;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import sun.misc.BASE64Encoder;

/**
 * Lifecycle hooks onCreate, onRegister, onUpdateRegistration and onRemove override the base
 * implementation; the private helpers below them share the connection fields set in the
 * constructor and the path helpers near the end.
 */
public class WebCacheComponentImpl extends OracleASComponentBaseImpl {
    /**
     * One generator per component object, used for every random password it creates.
     */
    private SecureRandom wxRandom = new SecureRandom();
    private File oracleInstanceDir;
    /**
     * True only when the domain connection info had admin connection enabled; the wxwl fields
     * below are filled only in that case and otherwise stay null or 0, and onCreate skips the
     * credential store update when this is false.
     */
    private boolean runningConnected = false;
    private String wxwlProtocol = null;
    private String wxwlUsername = null;
    private String wxwlPassword = null;
    private String wxwlHost = null;
    private int wxwlPort;
    /**
     * Path to a properties file whose entries become temporary system properties while connecting
     * over a secure protocol; read by getConnectSysprops.
     */
    private String wxwlConnectPropertiesPath = null;
    /**
     * Filled lazily by getResourceDirectory; static, so one value is shared by all instances.
     */
    private static File resourceDirectory;

    public WebCacheComponentImpl(File oracleInstance, String componentName,
        DomainConnectionInfo domainConnectionInfo) {
        super(oracleInstance, componentName, domainConnectionInfo);

        // Connection details are copied only when connected; a null protocol falls back to t3,
        // which becomes the scheme of the JMX service URL built in accessCSFMbeansToSetPassword.
        runningConnected = domainConnectionInfo.isAdminConnectionEnabled();
        if (runningConnected) {
            wxwlUsername = domainConnectionInfo.getUsername();
            wxwlPassword = domainConnectionInfo.getPassword();
            wxwlPort = domainConnectionInfo.getPort();
            wxwlHost = domainConnectionInfo.getHost();
            wxwlConnectPropertiesPath =
                    domainConnectionInfo.getWlsConnectPropertiesPath();
            wxwlProtocol = domainConnectionInfo.getProtocol();
            if ( wxwlProtocol == null )
                wxwlProtocol = "t3";
        }
    }

    public static File getResourceDirectory() {
        // Stays null while the demo.resource.location system property is unset, so later calls
        // retry until the property appears; once set, the first value is kept even if the property
        // later changes.
        if (resourceDirectory == null) {
            String dirStr = System.getProperty("demo.resource.location");
            if (dirStr != null)
                resourceDirectory = new File(dirStr);
        }
        return resourceDirectory;
    }

    /**
     * Fills the unset host, port and id values that webcacheProvision and AS11ConfigConverter
     * later read, so it must run before them; the converter calls toString on the ports without
     * null checks.
     */
    private void prepareProperties(WebCacheComponentPropertiesImpl webcacheProperties) throws Exception{
        // A missing OHS port takes the Apache port value; if that is also null, the OHS port stays
        // unset and webcacheProvision later removes the HOST and VIRTUALHOSTMAP entries.
        if (webcacheProperties.getOHSPort() == null)
          webcacheProperties.setOHSPort(webcacheProperties.getApachePort());

        // A forward-slash separator is taken as a Unix-like system, where uid defaults to the
        // login name; on any other system uid and gid are forced to empty strings, even if the
        // caller set them.
        if (System.getProperty("file.separator").equals("/")) {
            if (webcacheProperties.getUid() == null) {
                webcacheProperties.setUid(System.getProperty("user.name"));
            }
        } else {
            webcacheProperties.setUid("");
        }

        if (System.getProperty("file.separator").equals("/")) {
            if (webcacheProperties.getGid() == null) {
                String gname;
                try {
                    // Runs id -g and keeps its output up to the first line feed (10) or carriage
                    // return (13); e.g. output 1000 followed by a newline yields "1000".
                    String[] cmd = new String[]{"id", "-g"};
                    Process prcs = Runtime.getRuntime().exec(cmd);
                    InputStream cmdout = prcs.getInputStream();
                    StringBuffer sb = new StringBuffer(512);
                    int ch;

                    while ((ch = cmdout.read()) != -1 && ch != 10 &&
                            ch != 13)
                        sb.append((char)ch);
                    gname = sb.toString() ;
                } catch (Exception e) {
                    // Any failure starting the command or reading its output becomes a
                    // ProvisionException asking for the -gid option instead.
                    throw new ProvisionException("Unable to obtain group id." +
                                                 " Specify -gid option.");
                }
                webcacheProperties.setGid(gname);
            }           
        } else {
            webcacheProperties.setGid("");
        }
        
        Integer port = null;
        
        // Defaults to the canonical name of the local host; if that lookup throws, onCreate fails
        // at its prepare step.
        if (webcacheProperties.getHostName() == null)
          webcacheProperties.setHostName(InetAddress.getLocalHost().getCanonicalHostName());

        // Each port is taken from the properties if set, otherwise from findAvailablePort, and is
        // then recorded under the key ANY:<port>, e.g. ANY:7777, whether the caller chose it or
        // not.
        if (webcacheProperties.getListenPort() == null)
          webcacheProperties.setListenPort(findAvailablePort(null, 7777));
        
        port = webcacheProperties.getListenPort();
        recordPortUsage("ANY:" + port.toString(), port);

        if (webcacheProperties.getSSLPort() == null)
            webcacheProperties.setSSLPort(findAvailablePort(null, 3232));
        
        port = webcacheProperties.getSSLPort();
        recordPortUsage("ANY:" + port.toString(), port);

        // The admin, invalidation and statistics ports are all looked up with the same 4000
        // argument; each is recorded right after it is chosen, before the next lookup runs.
        if (webcacheProperties.getWebCacheAdminPort() == null)
            webcacheProperties.setWebCacheAdminPort(findAvailablePort(null, 4000));

        port = webcacheProperties.getWebCacheAdminPort();
        recordPortUsage("ANY:" + port.toString(), port);
        
        if (webcacheProperties.getInvPort() == null)
            webcacheProperties.setInvPort(findAvailablePort(null, 4000));

        port = webcacheProperties.getInvPort();
        recordPortUsage("ANY:" + port.toString(), port);
        
        if (webcacheProperties.getStatPort() == null)
            webcacheProperties.setStatPort(findAvailablePort(null, 4000));

        port = webcacheProperties.getStatPort();
        recordPortUsage("ANY:" + port.toString(), port);

    }

    /**
     * Copies files, then rewrites webcache.xml in two passes: DOM edits are written to
     * webcache.xml.bak, then a line-by-line placeholder replacement goes from the .bak back into
     * webcache.xml. The DOM pass comes first because addSSLHostAndVHM inserts placeholder
     * attributes that only the second pass fills in.
     */
    private void webcacheProvision(WebCacheComponentPropertiesImpl webcacheProperties,
                               ProgressEventObject progressEventObject,
                               String invPasswordHash, String adminPasswordHash) throws Exception {
        // stepStr is reassigned before each stage so the catch at the end can name the stage that
        // failed.
        String stepStr = "load main directory locations";
        try {
            // Objects, directories, etc.
            File oracleHome = webcacheProperties.getOracleHome();
            File ih = getOracleInstance();
            // Target directory for all copied and generated files; getConfigPath and
            // getWebCacheXMLFile compute the same path later from the component name.
            File ihConfig =
                FileUtil.getComponentConfigDir(ih, "WebCache",
                                               webcacheProperties.getComponentName());
            File webcache = new File(oracleHome, "webcache");

            // DIRECTORIES And FILES
            // - create directory structure in Oracle Instance
            progressEventObject.setProgressMessage("Copying WebCache files from ORACLE_HOME to ORACLE_INSTANCE locations");
            getEventListener().onProgress(progressEventObject);
            getLogger().fine(progressEventObject.getProgressMessage());

            // Now go over webcache/files/* and copy everything
            FileUtil.makeDirectory(ihConfig, true);

            stepStr =
                    "copy $ORACLE_HOME/webcache/files/* to $ORACLE_INSTANCE/config/WebCache/<Component Name>/files/";
            getLogger().finer(stepStr);

            File filesDir = FileUtil.concatNames(ihConfig, "files");
            FileUtil.makeDirectory(filesDir, true);

            FileUtil.copyFiles(FileUtil.concatNames(webcache, "files"), filesDir,
                               true, true);

            stepStr =
                    "copy $ORACLE_HOME/webcache/templates/* to $ORACLE_INSTANCE/config/WebCache/<Component Name>/";
            getLogger().finer(stepStr);
            // Templates land directly in the config directory, which is where webcache.xml and
            // component-logs.xml are then read from below.
            FileUtil.copyFiles(FileUtil.concatNames(webcache, "templates"),
                               ihConfig, true, true);
            stepStr = "customize webcache.xml file";
            progressEventObject.setProgressMessage("Customizing webcache.xml");
            getEventListener().onProgress(progressEventObject);
            getLogger().fine(progressEventObject.getProgressMessage());

            // Transformation done during creation:
            // - %ORACLE_HOME%               -> $ORACLE_HOME
            // - %ORACLE_INSTANCE%           -> $ORACLE_INSTANCE
            // - %WEBCACHE_NAME%             -> webcache component name
            // - %INSTANCE_NAME%             -> instance name
            // - %s_hostname%                -> host name
            // - %s_iasPort%                 -> listen port
            // - %s_ohsPort%, %s_ohsSSLPort% -> OHS ports, if set
            // - %s_sslportnumber%           -> SSL listen port
            // - %s_admnportnumber%          -> admin port
            // - %s_invalidationportnumber%  -> invalidation port
            // - %s_statisticsportnumber%    -> statistics port
            // - %s_pathSeparator%           -> file separator
            // - %s_userid%, %s_groupid%     -> user and group ids
            // - %s_invPasswd%               -> hashed password for invalidator user
            // - %s_adminPasswd%             -> hashed password for admin user

            File configFile = new File(ihConfig, "webcache.xml");
            File backupFile = new File(configFile.toString() + ".bak");

            WebCacheConfigXMLParser parser = new WebCacheConfigXMLParser();
            // Parses the template copied just above, still containing its placeholders.
            parser.parseXML( configFile );

            // Without an OHS port the template's HOST and VIRTUALHOSTMAP entries are dropped; the
            // converter replaces %s_ohsPort% only when that port is set.
            if ( webcacheProperties.getOHSPort() == null ){
              parser.removeHostsAndVHMs();
            }
            
            // An OHS SSL port adds a second HOST and VIRTUALHOSTMAP pair whose attributes are
            // placeholders resolved by the converter below.
            if ( webcacheProperties.getOHSSSLPort() != null ){
              parser.addSSLHostAndVHM();
            }            
            
            // Written to the .bak file rather than in place: the converter reads the .bak and
            // writes the final webcache.xml, so the .bak keeps the DOM-edited text with its
            // placeholders.
            parser.writeXML( backupFile );


            // One converter serves both files; it carries the two password hashes into
            // %s_invPasswd% and %s_adminPasswd%.
            TextLineConverter converter =
                    new AS11ConfigConverter(getOracleInstance(),
                                            webcacheProperties,
                                            invPasswordHash,
                                            adminPasswordHash);
            FileUtil.transcribeTextFile(backupFile, configFile, converter, true);


            stepStr = "customize component-logs.xml file";

            // Same transformation for component-logs.xml, e.g.:
            // - %ORACLE_INSTANCE%        -> - $ORACLE_INSTANCE
            // - %WEBCACHE_NAME%          -> - webcache component name

            configFile = new File(ihConfig, "component-logs.xml");
            backupFile = new File(configFile.toString() + ".bak");
            // component-logs.xml needs no DOM edits, so it is copied to .bak as is and transcribed
            // back with the same converter.
            FileUtil.copyFile(configFile, backupFile, true);
            FileUtil.transcribeTextFile(backupFile, configFile, converter, true);

        } catch (Throwable t) {
            // Any throwable, runtime errors included, is wrapped with the last step name, e.g.
            // "Unable to customize webcache.xml file".
            throw new ProvisionException("Unable to " + stepStr, t);
        }
    }

    /**
     * Order matters: properties are prepared before the hashes and files that use them, the
     * keystores directory is created before the default wallet is generated inside it, and that
     * wallet exists before an OHS certificate is imported into it.
     */
    @Override
    protected void onCreate(OracleASComponentProperties oracleASComponentProperties,
                            ProxyMBeanRegistrationInfo proxyMBeanRegistrationInfo) throws ProvisionException {

        String stepStr = null;
        Logger logger = getLogger();
        logger.entering(this.getClass().getCanonicalName(), "onCreate");

        try {
            // Progress events
            ProgressEventObject progressEventObject =
                new ProgressEventObject(this);
            ProgressEventListener progressEventListener = getEventListener();

            stepStr = "prepare property values";
            WebCacheComponentPropertiesImpl webcacheProperties =
                (WebCacheComponentPropertiesImpl)oracleASComponentProperties;
            // Fills the defaults that every later step reads from webcacheProperties; the cast
            // just above also runs under this step, so a properties object of another type is
            // reported as "Unable to prepare property values".
            prepareProperties(webcacheProperties);

            // passwords
            String pwFileName = null;
            String userPassword = null;

            // Password sources in priority order: an explicit password, then the first line of a
            // password file, then a console prompt only when invoked from the command line; when
            // all are absent, random passwords are used.
            if ((userPassword = webcacheProperties.getWebCacheAdminPassword()) == null) {
                if ((pwFileName =
                     webcacheProperties.getWebCacheAdminPasswordFile()) != null) {
                    userPassword = readPasswordFile(pwFileName);
                }
            }

            if (userPassword == null && isFromCmdLine()) {
                userPassword = promptWebCacheAdminPassword();
            }

            stepStr = "generate random passwords and their hashes";
            // Generate Random Values
            String invPassword = (userPassword != null) ? userPassword : randomizeWebCachePassword();
            String adminPassword = (userPassword != null) ? userPassword : randomizeWebCachePassword();
            // Only the hashes go into the config files; the clear passwords go only to the
            // credential store below.
            String invPasswordHash = getPasswordHash(invPassword);
            String adminPasswordHash = getPasswordHash(adminPassword);

            stepStr = "create files and directories for the Web Cache component";
            webcacheProvision(webcacheProperties, progressEventObject, invPasswordHash, adminPasswordHash);

            // The credential store is written only with an admin connection; without one, the
            // passwords exist only as hashes in webcache.xml.
            if (runningConnected) {
                stepStr = "set passwords in CSF.";
                // Key prefix such as /inst1/wc1/ for instance inst1 and component wc1; the helper
                // appends INVALIDATION or MONITORING.
                String canonpath =
                    "/" + getInstanceName() + "/" + getComponentName() + "/";
                accessCSFMbeansToSetPassword(canonpath, invPassword, adminPassword);
                if (userPassword != null) {
                    logger.info("User specified webcache passwords stored in CSF.");
                } else {
                    logger.info("Random webcache passwords stored in CSF.");
                }
            }

            stepStr = "fill proxyMbeanRegistrationInfo with the proper information";

            // onRegister and onUpdateRegistration set the same class and interface names, so all
            // three paths register the same proxy type.
            proxyMBeanRegistrationInfo.setProxyMBeanClassName( "com.oracle.webcache.mbeans.WebCacheComponentProxy" );
            proxyMBeanRegistrationInfo.setProxyMBeanInterfaceName( "com.oracle.webcache.mbeans.WebCacheComponentProxyMXBean" );
            // Here the proxy port and host come from the properties just used to write
            // webcache.xml; onRegister reads the same values back from the file instead.
            proxyMBeanRegistrationInfo.setProxyPort( webcacheProperties.getWebCacheAdminPort() );
            Map<String, String> mBeanProperties = new HashMap<String, String>();
            // Created now because the default wallet below is generated inside keystores/default.
            File keystoresPath = getKeystorePath();
            FileUtil.makeDirectory(keystoresPath, true);
            mBeanProperties.put( "keystoresPath", keystoresPath.toString() );
            mBeanProperties.put( "separator", File.separator );
            mBeanProperties.put( "hostname", webcacheProperties.getHostName() );
            mBeanProperties.put( "adminPort", webcacheProperties.getWebCacheAdminPort().toString() );
            // A newly created component always registers its admin port as non-SSL, matching the
            // empty wallet path left on the registration info.
            mBeanProperties.put( "adminPortSSL", "false" );
            proxyMBeanRegistrationInfo.setMbeanProperties( mBeanProperties );
            Map<String, String> emProperties = new HashMap<String, String>();
            emProperties.put( "EMTargetType", "oracle_webcache" );
            emProperties.put( "version", Version.WC_VERSION );
            emProperties.put( "OracleHome", getOracleHome().toString() );
            emProperties.put( "ProxyMBeanObjectName",
                              MBeanNameFactory.getProxyMBeanName( webcacheProperties.getInstanceName(),
                                                                      webcacheProperties.getComponentName() ) );
            emProperties.put( "ConfigObjectName",
                              "oracle.as.management.mbeans:instancename=" + webcacheProperties.getInstanceName() +
                              ",type=WebCache,componentname=" + webcacheProperties.getComponentName() +
                              ",name=WebCacheGeneral" );
            proxyMBeanRegistrationInfo.setEmProperties( emProperties );

            stepStr = "update OPMN configuration";
            progressEventObject.setProgressMessage("Adding component's process control to OPMN...");
            progressEventListener.onProgress(progressEventObject);

            // The OPMN snippet is taken from the home's webcache directory, not from the copy made
            // in the instance.
            File snippetFile =
                new File(FileUtil.concatNames(webcacheProperties.getOracleHome(),
                                              "webcache")
                                 , "opmnSnippet-WebCache.xml");
            addOPMNSnippet(snippetFile.toString());

            stepStr = "create default wallet";
            File defaultWalletPath =
                FileUtil.concatNames(keystoresPath, "default");
            // Generated at keystores/default under the component config directory, the same
            // directory the certificate import below writes into.
            FileUtil.generateWallet(webcacheProperties.getOracleHome(),
                                    webcacheProperties.getComponentName(),
                                    defaultWalletPath,
                                    null);

            String ohsComponentName = webcacheProperties.getOHSComponent();
            // Only when an OHS component is named: the first certificate of its default wallet is
            // added to this component's wallet as a trusted point.
            if (ohsComponentName != null) {
                stepStr = "import OHS's certificate as a trusted point.";
                importCert(getOHSDefaultWalletPath(ohsComponentName),
                           defaultWalletPath);
            }
            
        } catch (Throwable e) {
            // Wraps every failure with the last step name reached, so the message points at the
            // stage where provisioning stopped.
            throw new ProvisionException("Unable to " + stepStr, e);
        }
        finally {
            // Runs after success and failure alike; its own errors are swallowed so they cannot
            // replace the ProvisionException thrown from the catch.
            try {
                oracle.as.util.FileUtil.setExclusiveAccess(getConfigPath(),
                                                           false, true);
            } catch (Throwable t) { }
            logger.exiting(this.getClass().getCanonicalName(), "onCreate");
        }
    }

    /**
     * Re-registers an existing component from its webcache.xml: new random passwords go to the
     * credential store and into the file, and the proxy and EM properties are read from the file
     * rather than from a properties object.
     */
    @Override
    public void onRegister(ProxyMBeanRegistrationInfo proxyMBeanRegistrationInfo) throws ProvisionException {
        String stepStr = null;
        Logger logger = getLogger();
        logger.entering(this.getClass().getCanonicalName(), "onRegister");

        boolean bUpdateCSF = true;
        try {
          // Setting Oracle11R1PS1patching to exactly TRUE skips password regeneration, the
          // credential store update and the rewrite of webcache.xml; any other value, or an
          // exception while reading it, leaves the update on.
          String patchingEnvVar = System.getenv( "Oracle11R1PS1patching");
          if ( patchingEnvVar != null && patchingEnvVar.equals("TRUE") )
            bUpdateCSF = false;
        } catch ( Exception ex ) {
          logger.warning( "Unable to access to environment variable Oracle11R1PS1patching: " + ex.toString() );
        }
        
        try {
            // passwords
            String invPasswordHash = "";
            // Empty hashes are only initial values; they are read only inside the bUpdateCSF
            // branch at the end, where they have been replaced.
            String adminPasswordHash = "";
                        
            // Unlike onCreate, random passwords are always used here and runningConnected is not
            // checked before the credential store call.
            if ( bUpdateCSF){
              stepStr = "generate random passwords and their hashes";
              // Generate Random Values
              String invPassword = randomizeWebCachePassword();
              String adminPassword = randomizeWebCachePassword();
              invPasswordHash = getPasswordHash(invPassword);
              adminPasswordHash = getPasswordHash(adminPassword);

              stepStr = "set passwords in CSF.";
              String canonpath =
                  "/" + getInstanceName() + "/" + getComponentName() + "/";
              accessCSFMbeansToSetPassword(canonpath, invPassword, adminPassword);
              logger.info("Random webcache passwords stored in CSF. Reset passwords from Enterprise Manager.");
            }

            File keystoresPath = getKeystorePath();

            stepStr = "parse existing webcache.xml";
            File webcacheConfigFile = getWebCacheXMLFile();
            
            WebCacheConfigXMLParser parser = new WebCacheConfigXMLParser();
            // Parsed once; every value read below and the password edits at the end work on this
            // one DOM.
            parser.parseXML( webcacheConfigFile );

            stepStr = "fill proxyMbeanRegistrationInfo with the proper information";

            proxyMBeanRegistrationInfo.setProxyMBeanClassName( "com.oracle.webcache.mbeans.WebCacheComponentProxy" );
            proxyMBeanRegistrationInfo.setProxyMBeanInterfaceName( "com.oracle.webcache.mbeans.WebCacheComponentProxyMXBean" );
            // getAdminPort returns the PORT attribute text, e.g. "4000" becomes Integer 4000; a
            // non-numeric value throws NumberFormatException, reported under this step.
            proxyMBeanRegistrationInfo.setProxyPort( new Integer( parser.getAdminPort( getInstanceName(),
                                                                                           getComponentName() ) ) );
            // A wallet path is set only when the admin LISTEN element has SSLENABLED present and
            // not NONE; the path is the text of its WALLET child.
            if ( parser.isAdminPortSSL( getInstanceName(),getComponentName() ) ) {
              proxyMBeanRegistrationInfo.setWalletPath( new File( parser.getAdminWallet( getInstanceName(),
                                                                                         getComponentName() ) ) );
            }
            Map<String, String> mBeanProperties = new HashMap<String, String>();
            mBeanProperties.put( "keystoresPath", keystoresPath.toString() );
            mBeanProperties.put( "separator", File.separator );
            mBeanProperties.put( "hostname", parser.getHostName( getInstanceName(), getComponentName() ) );
            mBeanProperties.put( "adminPort", parser.getAdminPort( getInstanceName(),getComponentName() ) );
            mBeanProperties.put( "adminPortSSL", parser.isAdminPortSSL( getInstanceName(),getComponentName() ) ? "true" : "false" );
            proxyMBeanRegistrationInfo.setMbeanProperties( mBeanProperties );
            Map<String, String> emProperties = new HashMap<String, String>();
            emProperties.put( "EMTargetType", "oracle_webcache" );
            emProperties.put( "version", Version.WC_VERSION );
            emProperties.put( "OracleHome", getOracleHome().toString() );
            emProperties.put( "ProxyMBeanObjectName",
                              MBeanNameFactory.getProxyMBeanName( getInstanceName(), getComponentName() ) );
            emProperties.put( "ConfigObjectName",
                              "oracle.as.management.mbeans:instancename=" + getInstanceName() +
                              ",type=WebCache,componentname=" + getComponentName() +
                              ",name=WebCacheGeneral" );
            proxyMBeanRegistrationInfo.setEmProperties( emProperties );

            stepStr = "record port usages";
            // getPortNames and getPorts walk the same elements in the same order, so index i pairs
            // a name such as ANY:7777 with its port 7777.
            ArrayList<String> portNames = parser.getPortNames( getInstanceName(), getComponentName() );
            ArrayList<String> ports = parser.getPorts( getInstanceName(), getComponentName() );
            int cnt = ports.size();
            for ( int i = 0; i < cnt; i++ ) {
              recordPortUsage( portNames.get( i ), new Integer( ports.get( i ) ) );
            }
            
            // Hashes are written only now, after all reads from the DOM are done.
            if ( bUpdateCSF ){
              stepStr = "set new randomized password to webcache.xml";
              // prependPasswordHash inserts a new USER element at the head of SECURITY for each
              // type; USER entries already in the file are left in place.
              parser.setAdminPasswordHash(adminPasswordHash);
              parser.setInvPasswordHash(invPasswordHash);
              
              // Any previous .bak is deleted first; the live file is then renamed to .bak so the
              // old configuration survives, and a failed rename aborts before anything is written.
              File backupFile = new File(webcacheConfigFile.toString() + ".bak");
              backupFile.delete();
              
              boolean res = webcacheConfigFile.renameTo(backupFile);
              if ( !res ) throw new Exception("Failed to rename " + webcacheConfigFile.toString() + " to " + backupFile.toString() );

              // The DOM, including the new USER elements, is pretty-printed back under the
              // original file name.
              parser.writeXML(webcacheConfigFile);
              
              logger.info("The new webcache passwords stored in webcache.xml.");
            } 
            
        } catch (Throwable e) {
            throw new ProvisionException("Unable to " + stepStr, e);
        } finally {
          try { oracle.as.util.FileUtil.setExclusiveAccess(getConfigPath(), false, true); } 
          catch (Throwable t) { }
          logger.exiting(this.getClass().getCanonicalName(), "onRegister" );
        }
    }

    /**
     * Same flow as onRegister without the patching switch: passwords may come from the caller, a
     * file or a prompt as in onCreate, and the credential store and webcache.xml are always
     * updated. Unlike the other two paths, no EM properties are set here.
     */
    @Override
    protected void onUpdateRegistration(OracleASComponentProperties oracleASComponentProperties,
            ProxyMBeanRegistrationInfo proxyMBeanRegistrationInfo) throws ProvisionException {
        String stepStr = null;
        Logger logger = getLogger();
        logger.entering(this.getClass().getCanonicalName(), "onUpdateRegistration");

        try {
            WebCacheComponentPropertiesImpl webcacheProperties =
                (WebCacheComponentPropertiesImpl)oracleASComponentProperties;

            // passwords
            String pwFileName = null;
            String userPassword = null;

            if ((userPassword = webcacheProperties.getWebCacheAdminPassword()) == null) {
                if ((pwFileName =
                     webcacheProperties.getWebCacheAdminPasswordFile()) != null) {
                    userPassword = readPasswordFile(pwFileName);
                }
            }

            if (userPassword == null && isFromCmdLine()) {
                userPassword = promptWebCacheAdminPassword();
            }

            stepStr = "generate random passwords and their hashes";
            // Generate Random Values
            String invPassword = (userPassword != null) ? userPassword : randomizeWebCachePassword();
            String adminPassword = (userPassword != null) ? userPassword : randomizeWebCachePassword();
            String invPasswordHash = getPasswordHash(invPassword);
            String adminPasswordHash = getPasswordHash(adminPassword);

                stepStr = "set passwords in CSF.";
                String canonpath =
                    "/" + getInstanceName() + "/" + getComponentName() + "/";
                // Called regardless of runningConnected; the JMX connection uses whatever host,
                // port and credentials the constructor stored.
                accessCSFMbeansToSetPassword(canonpath, invPassword, adminPassword);
                if (userPassword != null) {
                    logger.info("User specified webcache passwords stored in CSF.");
                } else {
                    logger.info("Random webcache passwords stored in CSF.");
                }
                
            File keystoresPath = getKeystorePath();

            stepStr = "parse existing webcache.xml";
            File webcacheConfigFile = getWebCacheXMLFile();
            
            WebCacheConfigXMLParser parser = new WebCacheConfigXMLParser();
            parser.parseXML( webcacheConfigFile );

            stepStr = "fill proxyMbeanRegistrationInfo with the proper information";

            proxyMBeanRegistrationInfo.setProxyMBeanClassName( "com.oracle.webcache.mbeans.WebCacheComponentProxy" );
            proxyMBeanRegistrationInfo.setProxyMBeanInterfaceName( "com.oracle.webcache.mbeans.WebCacheComponentProxyMXBean" );
            proxyMBeanRegistrationInfo.setProxyPort( new Integer( parser.getAdminPort( getInstanceName(),
                                                                                           getComponentName() ) ) );
            if ( parser.isAdminPortSSL( getInstanceName(),getComponentName() ) ) {
              proxyMBeanRegistrationInfo.setWalletPath( new File( parser.getAdminWallet( getInstanceName(),
                                                                                         getComponentName() ) ) );
            }
            Map<String, String> mBeanProperties = new HashMap<String, String>();
            mBeanProperties.put( "keystoresPath", keystoresPath.toString() );
            mBeanProperties.put( "separator", File.separator );
            mBeanProperties.put( "hostname", parser.getHostName( getInstanceName(), getComponentName() ) );
            mBeanProperties.put( "adminPort", parser.getAdminPort( getInstanceName(),getComponentName() ) );
            mBeanProperties.put( "adminPortSSL", parser.isAdminPortSSL( getInstanceName(),getComponentName() ) ? "true" : "false" );
            proxyMBeanRegistrationInfo.setMbeanProperties( mBeanProperties );

            stepStr = "record port usages";
            ArrayList<String> portNames = parser.getPortNames( getInstanceName(), getComponentName() );
            ArrayList<String> ports = parser.getPorts( getInstanceName(), getComponentName() );
            int cnt = ports.size();
            for ( int i = 0; i < cnt; i++ ) {
              recordPortUsage( portNames.get( i ), new Integer( ports.get( i ) ) );
            }
            
            // The hashes of the chosen passwords, user-supplied or random, go into webcache.xml
            // through the same backup-and-rewrite sequence as in onRegister.
            stepStr = "set new passwords to webcache.xml";
            parser.setAdminPasswordHash(adminPasswordHash);
            parser.setInvPasswordHash(invPasswordHash);
              
            File backupFile = new File(webcacheConfigFile.toString() + ".bak");
            backupFile.delete();
              
            boolean res = webcacheConfigFile.renameTo(backupFile);
            if ( !res ) throw new Exception("Failed to rename " + webcacheConfigFile.toString() + " to " + backupFile.toString() );

            parser.writeXML(webcacheConfigFile);
              
            logger.info("The new webcache passwords stored in webcache.xml.");
            
        } catch (Throwable e) {
            throw new ProvisionException("Unable to " + stepStr, e);
        } finally {
          try { oracle.as.util.FileUtil.setExclusiveAccess(getConfigPath(), false, true); } 
          catch (Throwable t) { }
          logger.exiting(this.getClass().getCanonicalName(), "onUpdateRegistration" );
        }
    }


    /**
     * Only the OPMN section is removed here; the component's config directory and wallets are left
     * as they are.
     */
    @Override
    public void onRemove() throws ProvisionException {

        // remove the component's section from the OPMN configuration
        removeOPMNSnippet();
    }
    

    /**
     * Opens a JMX connection to the domain runtime MBean server, then calls
     * resetPortableCredential twice on the credential store MBean: map WEBCACHE, keys
     * <path>INVALIDATION and <path>MONITORING, users invalidator and administrator. The connector
     * is closed in every case once it has been created.
     */
    private void accessCSFMbeansToSetPassword(String canonicalPath, String invpass, String admpass) throws Exception {
        // Signature entries for the two String parameters of resetPortableCredential; the third
        // parameter is CompositeData.
        String STR_NAME = String.class.getName();
        String wxInvUsername = "invalidator";
        String wxAdmUsername = "administrator";
        String wxMapName = "WEBCACHE";

        String wxInvKey = null;
        String wxAdmKey = null;

        Logger logger = getLogger();

        wxInvKey = canonicalPath + "INVALIDATION";
        wxAdmKey = canonicalPath + "MONITORING";

        JMXConnector jmxCon = null;
        ObjectName name = null;

        String jndi_root = "/jndi/";
        String mbeanServer = "weblogic.management.mbeanservers.domainruntime";

        try {
            JMXServiceURL serviceUrl =
                new JMXServiceURL(wxwlProtocol,
                                  wxwlHost, wxwlPort, 
                                  jndi_root + mbeanServer);
            logger.info("Connecting to: " + serviceUrl);

            Hashtable env = new Hashtable();

            // The provider package and the login credentials reach the connector through this
            // environment map; nothing connects until connect() below.
            env.put("jmx.remote.protocol.provider.pkgs",
                    "weblogic.management.remote");
            env.put("java.naming.security.principal", wxwlUsername);
            env.put("java.naming.security.credentials", wxwlPassword);

            jmxCon = JMXConnectorFactory.newJMXConnector(serviceUrl, env);

            Map<String, String> securityProps = null;
            // Only secure protocols, as judged by CommonUtil.isSecureProtocol, read the connect
            // properties file; getConnectSysprops throws ProvisionException when that file is
            // missing.
            if ( CommonUtil.isSecureProtocol(wxwlProtocol))
              securityProps = getConnectSysprops();

            Properties saveProperties = null;

            try {
                if ((securityProps != null) && (!securityProps.isEmpty())) {

                    logger.finer("Setting (temporary) security properties");
                    // keep a copy, the live system properties are modified below
                    saveProperties = (Properties) System.getProperties().clone();
                    for (Map.Entry<String, String> securityPropEntry : securityProps.entrySet()) {
                        System.setProperty(securityPropEntry.getKey(), securityPropEntry.getValue());
                    }
                }
                // Connect runs while the temporary properties are in effect; the MBean calls below
                // run after they are restored.
                jmxCon.connect();
            } finally {
                
                // Runs even when connect throws, so the settings from the file do not outlive the
                // connection attempt.
                if ( saveProperties != null )
                    System.setProperties(saveProperties);
            }

            MBeanServerConnection con = jmxCon.getMBeanServerConnection();
                logger.info("Connection with Mbean Server established.");

            // Credential store MBean name; both invoke calls target it.
            name = new ObjectName("com.oracle.jps:type=JpsCredentialStore");

            // The clear password is sent here; only webcache.xml holds the hashes.
            PortablePasswordCredential credinv =
                new PortablePasswordCredential(wxInvUsername, invpass.toCharArray());

            con.invoke(name, "resetPortableCredential",
                       new Object[] { wxMapName, wxInvKey,
                                      credinv.toCompositeData(null) },
                       new String[] { STR_NAME, STR_NAME, CompositeData.class.getName() });

            PortablePasswordCredential credadm =
                new PortablePasswordCredential(wxAdmUsername, admpass.toCharArray());


            con.invoke(name, "resetPortableCredential",
                       new Object[] { wxMapName, wxAdmKey,
                                      credadm.toCompositeData(null) },
                       new String[] { STR_NAME, STR_NAME, CompositeData.class.getName() });

        } catch (Exception e) {
            // Any failure, including a failed connect, is rethrown as a plain Exception carrying
            // only the message text, which the caller then wraps with its step name.
            throw new Exception("Exception occured while setting credentials in CSF " +
                                e.getMessage());
        } finally {
            // jmxCon is still null only when building the URL or the connector failed.
            if (jmxCon != null)
                jmxCon.close();
        }
    }

    /**
     * 16 random bytes give 24 Base64 characters, 22 data characters plus "==" padding, and
     * encodeBuffer adds a line break.
     */
    private String randomizeWebCachePassword() {
        byte[] bytes = new byte[16];
        wxRandom.nextBytes(bytes);
        BASE64Encoder e = new BASE64Encoder();
        String password = e.encodeBuffer(bytes);
        // Cutting at 22 keeps exactly the data characters; then '+' becomes '#' and '/' becomes
        // '$', both among the symbols isPasswordValid accepts.
        password = password.substring(0, 22).trim();

        // replace characters that are not valid in a password

        password = password.replace('+', '#');
        password = password.replace('/', '$');
        // The prefix makes the result 23 characters long and starts it with a letter, as
        // isPasswordValid demands of typed passwords.
        password = "w" + password;
        return password;
    }

    /**
     * SHA-1 over the platform-default encoding of the password, rendered as 40 uppercase hex
     * digits for the PASSWORDHASH values.
     */
    private String getPasswordHash(String value) throws Exception{
      try{
        MessageDigest md = MessageDigest.getInstance( "SHA1" );
        md.update( value.getBytes() );
        byte[] webcacheHashedPassword = md.digest();

        // Signum 1 keeps the number positive; toString(16) drops leading zero digits, e.g. a
        // digest starting with byte 0x0A gives 39 digits, and the loop pads back to 40.
        BigInteger wcPassword = new BigInteger( 1, webcacheHashedPassword );
        String sPswd = wcPassword.toString( 16 ).toUpperCase();
        while ( sPswd.length() < 40 ) sPswd = "0" + sPswd;
        
        return sPswd;
      }catch ( Exception e ){
        // A digest or encoding failure surfaces as a plain Exception with the original message
        // appended.
        throw new Exception("Exception while getPasswordHash " + e.getMessage());
      }
    }
    
    // Replaces the 11g placeholders in webcache.xml and
    // component-logs.xml during the creation of the component

    class AS11ConfigConverter implements TextLineConverter {
        /**
         * All state is set once in the constructor and read again for every line converted.
         */
        private WebCacheComponentPropertiesImpl properties;
        private File oracleInstance;
        private String invPasswdHash;
        private String adminPasswdHash;

        AS11ConfigConverter(File oracleInstance,
                            WebCacheComponentPropertiesImpl properties,
                            String invPasswordHash,
                            String adminPasswordHash) {
            this.oracleInstance = oracleInstance;
            this.properties = properties;
            invPasswdHash = invPasswordHash;
            adminPasswdHash = adminPasswordHash;
        }

        /**
         * Applies every replacement to each line in turn; a line without a placeholder passes
         * through unchanged, and the OHS placeholders stay as literal text when their ports are
         * unset.
         */
        public String convert(String input, int lineI) {
            String str = input;

            str =
                    StringUtil.replace(str, "%ORACLE_HOME%", properties.getOracleHome().toString());
            str =
                    StringUtil.replace(str, "%ORACLE_INSTANCE%", oracleInstance.toString());
            str =
                    StringUtil.replace(str, "%WEBCACHE_NAME%", properties.getComponentName());
            str =
                    StringUtil.replace(str, "%INSTANCE_NAME%", properties.getInstanceName());
            str =
                    StringUtil.replace(str, "%s_hostname%", properties.getHostName());
            // The listen, SSL, admin, invalidation and statistics ports are dereferenced without
            // null checks, so prepareProperties must have run first.
            str =
                    StringUtil.replace(str, "%s_iasPort%", properties.getListenPort().toString());
            if ( properties.getOHSPort() != null)
              str =
                    StringUtil.replace(str, "%s_ohsPort%", properties.getOHSPort().toString());
            if ( properties.getOHSSSLPort() != null)
              str =
                    StringUtil.replace(str, "%s_ohsSSLPort%", properties.getOHSSSLPort().toString());
            str =
                    StringUtil.replace(str, "%s_sslportnumber%", properties.getSSLPort().toString());
            str =
                    StringUtil.replace(str, "%s_admnportnumber%", properties.getWebCacheAdminPort().toString());
            str =
                    StringUtil.replace(str, "%s_invalidationportnumber%", properties.getInvPort().toString());
            str =
                    StringUtil.replace(str, "%s_statisticsportnumber%", properties.getStatPort().toString());      
            str = 
                    StringUtil.replace(str, "%s_pathSeparator%", File.separator);
            // After prepareProperties, uid and gid are empty strings on systems without a slash
            // separator, so these placeholders become empty there.
            str =
                    StringUtil.replace(str, "%s_userid%", properties.getUid());
            str =
                    StringUtil.replace(str, "%s_groupid%", properties.getGid());
            str =
                    StringUtil.replace(str, "%s_invPasswd%", invPasswdHash);
            str =
                    StringUtil.replace(str, "%s_adminPasswd%", adminPasswdHash);
            
            return str;
        }
    }

    class WebCacheConfigXMLParser {
        /**
         * Holds the document between parseXML and writeXML; every other method needs parseXML
         * called first and takes the first child of the document as the root whose children
         * include CACHE and GENERAL.
         */
        private XMLDocument doc = null;

        public void parseXML( File file ) throws SAXException, IOException, ParserConfigurationException{
            DOMParser parser = new DOMParser();
            // Whitespace is not preserved, so the child lists walked below hold mostly element
            // nodes, and writeXML re-indents the output.
            parser.setPreserveWhitespace( false );

            FileInputStream fis = new FileInputStream( file );
            try{
                parser.parse( fis );
            } finally{
                fis.close();
            }

            // Replaces any previously parsed document.
            doc = parser.getDocument();
        }
        
        /**
         * Pretty-prints the whole current document to the file, replacing its previous content.
         */
        public void writeXML( File file ) throws Exception{
            FileOutputStream fos = new FileOutputStream( file );
            XMLPrintDriver printer = new XMLPrintDriver( fos );
            printer.setFormatPrettyPrint(true);
            printer.printDocument( doc );
            printer.close();
            fos.close();
        }

        public String getAdminPort( String instanceName, String componentName ){
          Node nd = getAdminPortNode( instanceName, componentName );
          NamedNodeMap attrs = nd.getAttributes();
          // Returns the PORT attribute of the admin LISTEN element as text; getAdminPortNode
          // returns null when no such element exists, which makes this throw NullPointerException.
          return attrs.getNamedItem( "PORT" ).getNodeValue();
        }

        public boolean isAdminPortSSL( String instanceName, String componentName ){
          Node nd = getAdminPortNode( instanceName, componentName );
          NamedNodeMap attrs = nd.getAttributes();
          Node attr = attrs.getNamedItem( "SSLENABLED" );

          // A missing SSLENABLED or the value NONE means plain; any other value, e.g. SSL, counts
          // as SSL.
          if ( attr == null || attr.getNodeValue().equals("NONE") ) 
            return false;

          return true;
        }

        /**
         * Returns the first text child of the first WALLET element under the admin LISTEN element,
         * or null when there is none.
         */
        public String getAdminWallet( String instanceName, String componentName ){
            Node nd = getAdminPortNode( instanceName, componentName );
            NodeList nl = nd.getChildNodes();
          
            int cnt = nl.getLength();
            for ( int i = 0; i < cnt; i++ ) {
              Node nd1 = nl.item( i );
              if ( nd1.getNodeName().equals("WALLET") ){
                NodeList nl1 = nd1.getChildNodes();
                int cnt1 = nl1.getLength();
                for ( int j = 0 ; j < cnt1; j++ ){
                  Node nd2 = nl1.item( j );
                  if ( nd2.getNodeType() == Node.TEXT_NODE ){
                    return nd2.getNodeValue();
                  }
                }
              }
            }
          
            return null;
        }

        /**
         * Walks root, then CACHE with matching COMPONENTNAME and INSTANCENAME, then MULTIPORT,
         * then LISTEN, and returns the first LISTEN whose PORTTYPE is ADMINISTRATION, or null.
         * Every CACHE and LISTEN visited must carry those attributes, otherwise getNamedItem
         * returns null and the call throws.
         */
        private Node getAdminPortNode( String instanceName, String componentName ){
          NodeList nl = doc.getChildNodes().item(0).getChildNodes();
          int cnt = nl.getLength();

          for ( int i = 0; i < cnt; i++ ) {
            Node nd = nl.item( i );
              if ( nd.getNodeName().equals("CACHE") ){
                NamedNodeMap attrs = nd.getAttributes();
                if ( ! attrs.getNamedItem( "COMPONENTNAME" ).getNodeValue().equals( componentName ) ||
                     ! attrs.getNamedItem( "INSTANCENAME" ).getNodeValue().equals( instanceName ) )
                  continue;

                NodeList nl1 = nd.getChildNodes();
                int cnt1 = nl1.getLength();
                for ( int j = 0 ; j < cnt1; j++ ){
                  Node nd1 = nl1.item( j );
                  if ( nd1.getNodeName().equals("MULTIPORT") ){
                    NodeList nl2 = nd1.getChildNodes();
                    int cnt2 = nl2.getLength();
                    for ( int k = 0; k < cnt2; k++ ) {
                        Node nd2 = nl2.item( k );
                        if ( nd2.getNodeName().equals("LISTEN") ){
                          NamedNodeMap attrs2 = nd2.getAttributes();
                          if ( attrs2.getNamedItem( "PORTTYPE" ).getNodeValue().equals("ADMINISTRATION")){
                            return nd2;
                          }
                        }
                    }
                  }
                }
              }
          }
          return null;
        }
        
        /**
         * Unlike the port lookups it keeps looping, so with several matching CACHE elements the
         * last one's HOSTNAME wins; null when none matches.
         */
        public String getHostName( String instanceName, String componentName ){
          String hostname = null;
          
          NodeList nl = doc.getChildNodes().item(0).getChildNodes();
          int cnt = nl.getLength();
          for ( int i = 0; i < cnt; i++ ) {
            Node nd = nl.item( i );
              if ( nd.getNodeName().equals("CACHE") ){
                NamedNodeMap attrs = nd.getAttributes();
                if ( ! attrs.getNamedItem( "COMPONENTNAME" ).getNodeValue().equals( componentName ) ||
                     ! attrs.getNamedItem( "INSTANCENAME" ).getNodeValue().equals( instanceName ) )
                  continue;
                hostname =  attrs.getNamedItem( "HOSTNAME" ).getNodeValue();
            }
          }
          return hostname;
        }
        
        /**
         * MONITORING is the type used for the administrator hash, matching the MONITORING key
         * under which the administrator credential goes into the credential store.
         */
        public void setAdminPasswordHash( String password ){
          prependPasswordHash(password, "MONITORING");                
        }

        /**
         * INVALIDATION pairs with the invalidator credential stored under the INVALIDATION key.
         */
        public void setInvPasswordHash( String password ){
          prependPasswordHash(password, "INVALIDATION");                
        }
        
        /**
         * Overwrites PASSWORDHASH on every USER of the given TYPE under GENERAL and SECURITY; such
         * a USER without that attribute makes it throw.
         */
        private void setPasswordHash( String password, String userType ){                
          NodeList nl = doc.getChildNodes().item(0).getChildNodes();
          int cnt = nl.getLength();
          for ( int i = 0; i < cnt; i++ ) {
            Node nd = nl.item( i );
              if ( nd.getNodeName().equals("GENERAL") ){
                NodeList nl1 = nd.getChildNodes();
                int cnt1 = nl1.getLength();
                for ( int j = 0 ; j < cnt1; j++ ){
                  Node nd1 = nl1.item( j );
                  if ( nd1.getNodeName().equals("SECURITY") ){
                    NodeList nl2 = nd1.getChildNodes();
                    int cnt2 = nl2.getLength();
                    for ( int k = 0; k < cnt2; k++ ) {
                        Node nd2 = nl2.item( k );
                        if ( !nd2.getNodeName().equals("USER") ) continue;
                        NamedNodeMap attrs2 = nd2.getAttributes();
                        if ( !attrs2.getNamedItem( "TYPE" ).getNodeValue().equals(userType))
                          continue;
                        Node adminPasswordNode = attrs2.getNamedItem( "PASSWORDHASH" );
                        adminPasswordNode.setNodeValue(password);                                
                    }
                  }
                }
              }
          }                
        }
        
        /**
         * Creates a USER element with TYPE and PASSWORDHASH and makes it the first child of every
         * SECURITY under GENERAL; an empty SECURITY gets it appended, since insertBefore with a
         * null reference node appends.
         */
        private void prependPasswordHash( String password, String userType ){                
              Node calypsoNode = doc.getChildNodes().item(0);
              String ns = calypsoNode.getNamespaceURI();
              NodeList nl = calypsoNode.getChildNodes(); 
              int cnt = nl.getLength();
              for ( int i = 0; i < cnt; i++ ) {
                  Node nd = nl.item( i );
                  if ( nd.getNodeName().equals("GENERAL") ){
                    NodeList nl1 = nd.getChildNodes();
                    int cnt1 = nl1.getLength();
                    for ( int j = 0 ; j < cnt1; j++ ){
                      Node nd1 = nl1.item( j );
                      if ( nd1.getNodeName().equals("SECURITY") ) {
                        
                        NodeList nl2 = nd1.getChildNodes();
                          // The root's namespace is reused so the new element is created in the
                          // same namespace as the root.
                          Element user = doc.createElementNS(ns, "USER");
                          user.setAttribute("TYPE", userType);
                          user.setAttribute("PASSWORDHASH", password);
                          nd1.insertBefore(user,nl2.item(0));
                      }
                    }
                  }
              }              
        }
        
        /**
         * Collects the PORT of every LISTEN under MULTIPORT of each matching CACHE, in document
         * order; the list is empty when nothing matches.
         */
        public ArrayList<String> getPorts( String instanceName, String componentName ){
          ArrayList<String> ports = new ArrayList<String>();
          
          NodeList nl = doc.getChildNodes().item(0).getChildNodes();
          int cnt = nl.getLength();

          for ( int i = 0; i < cnt; i++ ) {
            Node nd = nl.item( i );
              if ( nd.getNodeName().equals("CACHE") ){
                NamedNodeMap attrs = nd.getAttributes();
                if ( ! attrs.getNamedItem( "COMPONENTNAME" ).getNodeValue().equals( componentName ) ||
                     ! attrs.getNamedItem( "INSTANCENAME" ).getNodeValue().equals( instanceName ) )
                  continue;

                NodeList nl1 = nd.getChildNodes();
                int cnt1 = nl1.getLength();
                for ( int j = 0 ; j < cnt1; j++ ){
                  Node nd1 = nl1.item( j );
                  if ( nd1.getNodeName().equals("MULTIPORT") ){
                    NodeList nl2 = nd1.getChildNodes();
                    int cnt2 = nl2.getLength();
                    for ( int k = 0; k < cnt2; k++ ) {
                        Node nd2 = nl2.item( k );
                        if ( nd2.getNodeName().equals("LISTEN") ){
                          NamedNodeMap attrs2 = nd2.getAttributes();
                          ports.add(  attrs2.getNamedItem( "PORT" ).getNodeValue() );
                        }
                    }
                  }
                }
              }
          }
          return ports;
        }

        public ArrayList<String> getPortNames( String instanceName, String componentName ){
          ArrayList<String> portNames = new ArrayList<String>();
          
          NodeList nl = doc.getChildNodes().item(0).getChildNodes();
          int cnt = nl.getLength();

          for ( int i = 0; i < cnt; i++ ) {
            Node nd = nl.item( i );
              if ( nd.getNodeName().equals("CACHE") ){
                NamedNodeMap attrs = nd.getAttributes();
                if ( ! attrs.getNamedItem( "COMPONENTNAME" ).getNodeValue().equals( componentName ) ||
                     ! attrs.getNamedItem( "INSTANCENAME" ).getNodeValue().equals( instanceName ) )
                  continue;

                NodeList nl1 = nd.getChildNodes();
                int cnt1 = nl1.getLength();
                for ( int j = 0 ; j < cnt1; j++ ){
                  Node nd1 = nl1.item( j );
                  if ( nd1.getNodeName().equals("MULTIPORT") ){
                    NodeList nl2 = nd1.getChildNodes();
                    int cnt2 = nl2.getLength();
                    for ( int k = 0; k < cnt2; k++ ) {
                        Node nd2 = nl2.item( k );
                        if ( nd2.getNodeName().equals("LISTEN") ){
                          NamedNodeMap attrs2 = nd2.getAttributes();
                          // Names take the form IPADDR:PORT, e.g. ANY:7777, the same form
                          // prepareProperties records; both attributes must be present on each
                          // LISTEN.
                          portNames.add(  attrs2.getNamedItem( "IPADDR" ).getNodeValue() + ":" + attrs2.getNamedItem( "PORT" ).getNodeValue() );
                        }
                    }
                  }
                }
              }
          }
          return portNames;
        }        

        /**
         * Removes every HOST and VIRTUALHOSTMAP child of each GENERAL element.
         */
        public void removeHostsAndVHMs() {
            NodeList nl = doc.getChildNodes().item(0).getChildNodes();
            int cnt = nl.getLength();
            for (int i = 0; i < cnt; i++) {
                Node nd = nl.item(i);
                if (nd.getNodeName().equals("GENERAL")) {
                    NodeList nl1 = nd.getChildNodes();
                    // Walks backwards because child lists are live: removing item j shifts later
                    // items down, so a forward loop would skip the node after each removal.
                    for (int j = nl1.getLength() - 1; j >= 0 ; j--) {
                        Node nd1 = nl1.item(j);
                        if (nd1.getNodeName().equals("HOST") || nd1.getNodeName().equals("VIRTUALHOSTMAP")){
                            nd1.getParentNode().removeChild(nd1);
                        }

                    }
                }
            }
        }

        /**
         * Adds a HOST with ID h2 and a VIRTUALHOSTMAP referring to it under each GENERAL: the HOST
         * goes before the first existing VIRTUALHOSTMAP and the new map right after that one; with
         * no VIRTUALHOSTMAP both are appended when the loop reaches the last child.
         */
        public void addSSLHostAndVHM() {
            Node calypsoNode = doc.getChildNodes().item(0);
            String ns = calypsoNode.getNamespaceURI();
            NodeList nl = calypsoNode.getChildNodes(); 
            int cnt = nl.getLength();
            for (int i = 0; i < cnt; i++) {
                Node nd = nl.item(i);
                if (nd.getNodeName().equals("GENERAL")) {
                    NodeList nl1 = nd.getChildNodes();
                    int cnt1 = nl1.getLength();
                    for (int j = 0; j < cnt1; j++) {
                        Node nd1 = nl1.item(j);
                        // The j == cnt1 - 1 test is the fallback; a GENERAL without children gets
                        // nothing, since the loop never runs.
                        if (nd1.getNodeName().equals("VIRTUALHOSTMAP") || j == cnt1 - 1) {
                            Element sslHost = doc.createElementNS(ns, "HOST");      
                            sslHost.setAttribute("ID","h2");
                            // The values are placeholders; webcacheProvision calls this before the
                            // converter pass, which fills them in.
                            sslHost.setAttribute("NAME","%s_hostname%");
                            sslHost.setAttribute("PORT","%s_ohsSSLPort%");
                            sslHost.setAttribute("LOADLIMIT","100");
                            sslHost.setAttribute("OSSTATE","ON");
                            sslHost.setAttribute("SSLENABLED","SSL");
                            if (nd1.getNodeName().equals("VIRTUALHOSTMAP"))
                                nd.insertBefore(sslHost, nd1);
                            else
                                nd.appendChild(sslHost);
                            
                            Element vhm = doc.createElementNS(ns, "VIRTUALHOSTMAP");      
                            vhm.setAttribute("NAME","%s_hostname%");
                            vhm.setAttribute("PORT","%s_sslportnumber%");
                            
                            Element hostRef = doc.createElementNS(ns, "HOSTREF");
                            hostRef.setAttribute("HOSTID","h2");
                            vhm.appendChild(hostRef);
                            
                            if (nd1.getNodeName().equals("VIRTUALHOSTMAP"))
                                nd.insertBefore( vhm, nd1.getNextSibling() );
                            else
                                nd.appendChild(vhm);
                            
                            // The insertions grow the live child list, so leaving the loop here
                            // keeps it to one pair per GENERAL.
                            break;
                        }

                    }
                }
            }
        }
    }
    
    /**
     * Component config directory; the finally blocks hand it to setExclusiveAccess, and
     * getKeystorePath builds on it.
     */
    private File getConfigPath() {
        File ih = getOracleInstance();
        File ihConfig =
            FileUtil.getComponentConfigDir(ih, "WebCache",
                                            getComponentName());
        return ihConfig;
    }
    
    private File getKeystorePath() {
        File ihConfig = getConfigPath();
        File keystoresPath =
            FileUtil.concatNames(ihConfig, "keystores");
        return keystoresPath;
    }

    /**
     * Mirrors this component's own keystores/default layout, but under the OHS component's config
     * directory.
     */
    private File getOHSDefaultWalletPath(String ohsComponent) {
        File ih = getOracleInstance();
        File ihConfig =
            FileUtil.getComponentConfigDir(ih, "OHS", ohsComponent);
        File keystoresPath =
            FileUtil.concatNames(ihConfig, "keystores");
        File defaultWalletPath =
            FileUtil.concatNames(keystoresPath, "default");
        return defaultWalletPath;
    }

    /**
     * The same path webcacheProvision writes to, recomputed from the current component name.
     */
    private File getWebCacheXMLFile() {
        File ih = getOracleInstance();
        File ihConfig =
            FileUtil.getComponentConfigDir(ih, "WebCache",
                                            getComponentName());
        File webcacheXMLFile =
            FileUtil.concatNames(ihConfig, "webcache.xml");
        return webcacheXMLFile;
    }
    
    /**
     * Takes the first certificate alias of the source wallet, exports that certificate as Base64
     * and imports it into the destination wallet, which is then saved back to the same directory;
     * a source wallet without aliases fails at certAliases[0].
     */
    private void importCert(File fromWalletDir, File toWalletDir) throws Exception {
        // Import trusted certificate to default wallet

        // Open OHS wallet and export the certificate of its first alias
        OracleWallet fromWallet = new OracleWallet();
        fromWallet.open(fromWalletDir.toString(), null);
        String[] certAliases = fromWallet.getCertAliases(0);
        String cert = fromWallet.exportCertB64(certAliases[0]);

        // Open wallet and add certificate using import method
        OracleWallet toWallet = new OracleWallet();
        toWallet.open(toWalletDir.toString(), null);

        toWallet.importCertB64(cert, true);

        // Save changes out
        toWallet.saveAs(toWalletDir.toString());
    }

    /**
     * Returns only the first line, without its terminator, or null for an empty file; any further
     * lines are ignored.
     */
    private String readPasswordFile(String pwFileName) throws Exception {

        File pwFile = new File(pwFileName);
        FileInputStream fis = new FileInputStream(pwFile);
        BufferedInputStream bis = new BufferedInputStream(fis);
        DataInputStream dis = new DataInputStream(bis);
        String res = dis.readLine();
        fis.close();
        bis.close();
        dis.close();
        return res;
    }

    /**
     * Returns null without a console, e.g. when input is redirected; otherwise loops until a
     * password passes isPasswordValid and is typed twice identically.
     */
    private String promptWebCacheAdminPassword() {
        Console console = System.console();
        if (console == null)
            return null;

        String userPassword = null;
        while (true) {
            userPassword = new String(console.readPassword("Web Cache Admin Password: "));
            if (!isPasswordValid(userPassword)) {
                continue;
            }
            // A mismatch prints a message and restarts from the first prompt; an invalid entry
            // never reaches the confirmation prompt.
            if (userPassword.equals(new String(console.readPassword("Confirm Web Cache Admin Password: "))) ) {
                return userPassword;
            }
            System.out.println("Password does not match confirmation.");
        }
    }

    /**
     * Rules for typed passwords: 5 to 30 characters, a letter first, only letters, digits, #, _
     * and $, at least one digit, and not a reserved word. E.g. abc12 passes, ab12 is too short,
     * 1abcd starts with a digit, abcde has no digit; each failure prints its reason and returns
     * false.
     */
    private boolean isPasswordValid(String password) {
        boolean hasDigits = false;
        if (!(password.length() >= 5 && password.length() <= 30)) {
            System.out.println("Password should be 5 to 30 characters long.");
            return false;
        }
        if (!Character.isLetter(password.charAt(0))) {
            System.out.println("Password should start with a letter.");
            return false;
        }
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '#' && c != '_' && c != '$') {
                System.out.println("The character '" + c + "' is not a valid one for a password.");
                return false;
            }
            if (Character.isDigit(c))
                hasDigits = true;
        }
        if ( !hasDigits ) {
            System.out.println("Password should contain at least one number.");
            return false;
        }
        // varchar2 passes every earlier rule, so this test alone rejects it, in any letter case
        // such as VarChar2.
        if (password.equalsIgnoreCase("varchar2")) {
            System.out.println("Password should not be a reserved word.");
            return false;
        }
        return true;
    }

    /**
     * Loads the connect properties file into a String map; a missing file becomes a
     * ProvisionException telling the user to create it or switch to a non-secure port, and other
     * I/O errors are wrapped with the protocol name.
     */
    private Map<String,String> getConnectSysprops() throws ProvisionException {
        Logger logger = getLogger();
        Map<String,String> sysprops = null;
        try {
            logger.finer( "Loading system property settings from file: " + wxwlConnectPropertiesPath );
            Properties properties = new Properties();
            File propertiesFile = new File( wxwlConnectPropertiesPath );
            FileInputStream fis = new FileInputStream( propertiesFile );
            try{
                properties.load(fis);
            } finally{
                try{
                    fis.close();
                }catch (IOException e){}
            }
            sysprops = new HashMap<String, String>();
            Enumeration<?> em = properties.keys();
            while (em.hasMoreElements()) {
                // Keys and values are cast to String, which holds for entries read by
                // Properties.load.
                String key = (String)em.nextElement();
                String value = (String) properties.get(key);
                sysprops.put(key, value);
            }
        } catch( FileNotFoundException e ){
            throw new ProvisionException( "Unable to prepare connection to admin server for the secure protocol '"
                    + wxwlProtocol + "'.\n  Required file containing connection settings not found at "
                    + wxwlConnectPropertiesPath
                    + ".  Create this file with the necessary settings (per documentation),"
                    + " or switch to a non-secure admin server port and protocol.");
        } catch( IOException e ) {
            throw new ProvisionException( "Unable to prepare connection to admin server using secure protocol '"
                    + wxwlProtocol + "'.", e );
        }
        return sysprops;
    }
}
