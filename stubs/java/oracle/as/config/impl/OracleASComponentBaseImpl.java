/*
 * Stand-in for the host provisioning framework's base class of a component plug-in. It keeps the
 * instance, the component's name, the ports recorded as used and the component's entry in the
 * instance's process-manager configuration, and declares the four jobs that the host
 * (ProvisionCommand) runs.
 */
package oracle.as.config.impl;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import oracle.as.config.DomainConnectionInfo;
import oracle.as.config.OracleASComponentProperties;
import oracle.as.config.ProgressEventListener;
import oracle.as.config.ProvisionException;
import oracle.as.config.ProxyMBeanRegistrationInfo;

public abstract class OracleASComponentBaseImpl {
    private final File oracleInstance;
    private final String componentName;
    private final Logger logger = Logger.getLogger(getClass().getName());
    // set by the host before it runs a job
    File oracleHome;
    ProgressEventListener eventListener;
    boolean fromCmdLine;
    final Map<String, Integer> portUsage = new LinkedHashMap<String, Integer>();

    protected OracleASComponentBaseImpl(File oracleInstance, String componentName,
                                        DomainConnectionInfo domainConnectionInfo) {
        this.oracleInstance = oracleInstance;
        this.componentName = componentName;
    }

    protected abstract void onCreate(OracleASComponentProperties properties,
                                     ProxyMBeanRegistrationInfo info) throws ProvisionException;

    protected abstract void onRegister(ProxyMBeanRegistrationInfo info) throws ProvisionException;

    protected abstract void onUpdateRegistration(OracleASComponentProperties properties,
                                                 ProxyMBeanRegistrationInfo info) throws ProvisionException;

    protected abstract void onRemove() throws ProvisionException;

    public File getOracleHome() {
        return oracleHome;
    }

    public File getOracleInstance() {
        return oracleInstance;
    }

    /** The instance folder's name. */
    public String getInstanceName() {
        return oracleInstance.getName();
    }

    public String getComponentName() {
        return componentName;
    }

    protected Logger getLogger() {
        return logger;
    }

    protected ProgressEventListener getEventListener() {
        return eventListener;
    }

    protected boolean isFromCmdLine() {
        return fromCmdLine;
    }

    /** The first port from start that is not recorded as used and can be bound here. */
    protected int findAvailablePort(String host, int start) throws IOException {
        InetAddress address = host == null ? null : InetAddress.getByName(host);
        for (int port = start; port <= 65535; port++) {
            if (portUsage.containsValue(port))
                continue;
            try (ServerSocket socket = new ServerSocket(port, 1, address)) {
                return port;
            } catch (IOException taken) {
                // bound by another program: try the next one
            }
        }
        throw new IOException("No free port from " + start);
    }

    protected void recordPortUsage(String name, Integer port) {
        portUsage.put(name, port);
    }

    /** Puts the snippet file in the instance's process-manager configuration as this component's entry. */
    protected void addOPMNSnippet(String snippetPath) throws IOException {
        File entry = getOPMNEntry();
        entry.getParentFile().mkdirs();
        Files.copy(new File(snippetPath).toPath(), entry.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    protected void removeOPMNSnippet() throws ProvisionException {
        try {
            Files.delete(getOPMNEntry().toPath());
        } catch (IOException e) {
            throw new ProvisionException("Unable to remove the process-manager entry of " + componentName, e);
        }
    }

    private File getOPMNEntry() {
        return new File(oracleInstance, "config/OPMN/opmn/components/" + componentName + ".xml");
    }
}
