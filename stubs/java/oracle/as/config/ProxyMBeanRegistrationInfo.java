/*
 * Stand-in for the host provisioning framework's registration info of a component's proxy MBean,
 * which the component fills and the host prints.
 */
package oracle.as.config;

import java.io.File;
import java.util.Map;

/**
 * Collects a component's proxy MBean registration settings through setters only, with no getters,
 * so they can be read back only as toString's one-line-per-field text.
 */
public class ProxyMBeanRegistrationInfo {
    private String proxyMBeanClassName;
    private String proxyMBeanInterfaceName;
    private Integer proxyPort;
    private File walletPath;
    private Map<String, String> mbeanProperties;
    private Map<String, String> emProperties;

    public void setProxyMBeanClassName(String proxyMBeanClassName) {
        this.proxyMBeanClassName = proxyMBeanClassName;
    }

    public void setProxyMBeanInterfaceName(String proxyMBeanInterfaceName) {
        this.proxyMBeanInterfaceName = proxyMBeanInterfaceName;
    }

    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setWalletPath(File walletPath) {
        this.walletPath = walletPath;
    }

    public void setMbeanProperties(Map<String, String> mbeanProperties) {
        this.mbeanProperties = mbeanProperties;
    }

    public void setEmProperties(Map<String, String> emProperties) {
        this.emProperties = emProperties;
    }

    @Override
    public String toString() {
        return "proxyMBeanClassName: " + proxyMBeanClassName
            + "\nproxyMBeanInterfaceName: " + proxyMBeanInterfaceName
            + "\nproxyPort: " + proxyPort
            + "\nwalletPath: " + walletPath
            + "\nmbeanProperties: " + mbeanProperties
            + "\nemProperties: " + emProperties;
    }
}
