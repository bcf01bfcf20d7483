/*
 * Stand-in for the domain's admin server, nothing more: it listens on loopback at the given port,
 * serves a JMX MBean server (through the JDK's RMI connector, under the domain runtime's name)
 * holding the credential store MBean, and refuses a connection with wrong credentials.
 *   java -cp target/classes adminserver.AdminServer PORT USER PASSWORD
 */
package adminserver;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

public class AdminServer {

    public interface CredentialStoreMBean {
        void resetPortableCredential(String map, String key, CompositeData credential);
    }

    /** The credential store: keeps map + key -> (name, password) and prints one line per call. */
    public static class CredentialStore implements CredentialStoreMBean {
        public final Map<String, String[]> credentials = new ConcurrentHashMap<String, String[]>();

        public void resetPortableCredential(String map, String key, CompositeData credential) {
            String name = (String) credential.get("name");
            String password = (String) credential.get("password");
            // This stub joins map and key with nothing between into one entry key and keeps the
            // name and password as plain strings, whereas the real credential store keeps each key
            // inside its named map.
            credentials.put(map + key, new String[] { name, password });
            System.out.println("resetPortableCredential map=" + map + " key=" + key
                               + " name=" + name + " password=" + password);
        }
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2], new CredentialStore());
        System.out.println("Admin server stand-in listening on 127.0.0.1:" + args[0]);
    }

    public static JMXConnectorServer start(int port, String user, String password, CredentialStore store)
            throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        RMIServerSocketFactory loopback = p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
        LocateRegistry.createRegistry(port, null, loopback);

        MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
        mbeanServer.registerMBean(store, new ObjectName("com.oracle.jps:type=JpsCredentialStore"));

        Map<String, Object> env = new HashMap<String, Object>();
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
        env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
            if (!Arrays.equals((Object[]) credentials, new String[] { user, password }))
                throw new SecurityException("Invalid credentials");
            return new Subject();
        });
        JMXConnectorServer connector = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(
            "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/weblogic.management.mbeanservers.domainruntime"),
            env, mbeanServer);
        connector.start();
        return connector;
    }
}
