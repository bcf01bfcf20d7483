/*
 * Stand-in for the host provisioning framework's admin server connection settings.
 * The connection is enabled only when an admin host is given.
 */
package oracle.as.config;

/**
 * Holds admin server connection settings fixed at construction; the admin connection counts as
 * enabled exactly when the host is non-null, whatever the port.
 */
public class DomainConnectionInfo {
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final String protocol;
    private final String wlsConnectPropertiesPath;

    public DomainConnectionInfo(String host, int port, String username, String password,
                                String protocol, String wlsConnectPropertiesPath) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.protocol = protocol;
        this.wlsConnectPropertiesPath = wlsConnectPropertiesPath;
    }

    public boolean isAdminConnectionEnabled() {
        return host != null;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getWlsConnectPropertiesPath() {
        return wlsConnectPropertiesPath;
    }
}
