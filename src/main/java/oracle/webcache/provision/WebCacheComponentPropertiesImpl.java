/*
 * Holds the values a provisioning job reads for one cache component. It has no logic, only
 * nullable fields with getters and setters, so a value that was never given stays null.
 * ProvisionCommand fills it before running a job by matching each -name value option against these
 * setters by name, ignoring case, so -ohsSslPort reaches setOHSSSLPort. For the Integer setters it
 * first turns the option's text into an Integer. The inherited Oracle home, instance name and
 * component name are set after all the options.
 */
package oracle.webcache.provision;

import oracle.as.config.OracleASComponentProperties;

/**
 * The cache component's properties: its ports, the user and group it runs as, its host name,
 * the admin password (or the file holding it) and the HTTP server (OHS) component whose certificate it trusts.
 * Oracle home, instance name and component name are the host's.
 */
public class WebCacheComponentPropertiesImpl extends OracleASComponentProperties {
    /**
     * Ports are Integer rather than int, so a port that was never given stays null instead of
     * becoming zero.
     */
    private Integer listenPort;
    private Integer sslPort;
    private Integer webCacheAdminPort;
    private Integer invPort;
    private Integer statPort;
    private Integer ohsPort;
    private Integer ohsSslPort;
    private Integer apachePort;
    private String uid;
    private String gid;
    private String hostName;
    private String webCacheAdminPassword;
    /**
     * Path of a file that holds the admin password. The create test writes "secret1" plus a line
     * break to this file and expects the hash of "secret1" alone, so the line break is not part of
     * the password.
     */
    private String webCacheAdminPasswordFile;
    /**
     * Name of the OHS component whose certificate the create job imports. The wallet test places
     * that component's wallet under config/OHS/<name>/keystores/default in the instance.
     */
    private String ohsComponent;

    public Integer getListenPort() {
        return listenPort;
    }

    public void setListenPort(Integer listenPort) {
        this.listenPort = listenPort;
    }

    /**
     * The SSL part of the name is in upper case, but the case-insensitive setter match still lets
     * the option -sslPort reach setSSLPort.
     */
    public Integer getSSLPort() {
        return sslPort;
    }

    public void setSSLPort(Integer sslPort) {
        this.sslPort = sslPort;
    }

    public Integer getWebCacheAdminPort() {
        return webCacheAdminPort;
    }

    public void setWebCacheAdminPort(Integer webCacheAdminPort) {
        this.webCacheAdminPort = webCacheAdminPort;
    }

    public Integer getInvPort() {
        return invPort;
    }

    public void setInvPort(Integer invPort) {
        this.invPort = invPort;
    }

    public Integer getStatPort() {
        return statPort;
    }

    public void setStatPort(Integer statPort) {
        this.statPort = statPort;
    }

    public Integer getOHSPort() {
        return ohsPort;
    }

    public void setOHSPort(Integer ohsPort) {
        this.ohsPort = ohsPort;
    }

    public Integer getOHSSSLPort() {
        return ohsSslPort;
    }

    public void setOHSSSLPort(Integer ohsSslPort) {
        this.ohsSslPort = ohsSslPort;
    }

    public Integer getApachePort() {
        return apachePort;
    }

    public void setApachePort(Integer apachePort) {
        this.apachePort = apachePort;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getWebCacheAdminPassword() {
        return webCacheAdminPassword;
    }

    public void setWebCacheAdminPassword(String webCacheAdminPassword) {
        this.webCacheAdminPassword = webCacheAdminPassword;
    }

    public String getWebCacheAdminPasswordFile() {
        return webCacheAdminPasswordFile;
    }

    public void setWebCacheAdminPasswordFile(String webCacheAdminPasswordFile) {
        this.webCacheAdminPasswordFile = webCacheAdminPasswordFile;
    }

    public String getOHSComponent() {
        return ohsComponent;
    }

    public void setOHSComponent(String ohsComponent) {
        this.ohsComponent = ohsComponent;
    }
}
