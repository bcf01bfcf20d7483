/*
 * Stand-in for the admin server's JMX client side for the t3 protocol: it reaches the admin server
 * stand-in (adminserver.AdminServer) at the service URL's host and port through the JDK's own RMI
 * connector, handing the principal and credentials on as the connector's credentials.
 */
package weblogic.management.remote.t3;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class ClientProvider implements JMXConnectorProvider {

    public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment) throws IOException {
        Map<String, Object> env = new HashMap<String, Object>(environment);
        env.remove(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES);
        env.put(JMXConnector.CREDENTIALS, new String[] { (String) env.remove(Context.SECURITY_PRINCIPAL),
                                                         (String) env.remove(Context.SECURITY_CREDENTIALS) });
        // /jndi/<name> is looked up as <name> in the RMI registry at host:port
        JMXServiceURL rmiUrl = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + url.getHost() + ":"
                                                 + url.getPort() + url.getURLPath().replaceFirst("^/jndi", ""));
        return JMXConnectorFactory.newJMXConnector(rmiUrl, env);
    }
}
