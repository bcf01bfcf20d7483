/*
 * Stand-in for the host provisioning framework's base class of a component's properties:
 * the Oracle home, the instance name and the component name, as the host puts them in.
 */
package oracle.as.config;

import java.io.File;

public class OracleASComponentProperties {
    private File oracleHome;
    private String instanceName;
    private String componentName;

    public File getOracleHome() {
        return oracleHome;
    }

    public void setOracleHome(File oracleHome) {
        this.oracleHome = oracleHome;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }
}
