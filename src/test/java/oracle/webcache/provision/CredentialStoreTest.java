/*
 * Runs the jobs that connect to the admin server against an in-process AdminServer and checks both
 * sides. These are create, register and update, given the admin options. One side is the
 * credentials the server's store received, the other the password hashes written to webcache.xml.
 * The server starts once per class on a port found free just before, and its store is one static
 * object shared by all tests. It also checks that a wrong admin password leaves webcache.xml
 * unchanged and that the t3s protocol needs its connect-properties file.
 */
package oracle.webcache.provision;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.management.remote.JMXConnectorServer;

import adminserver.AdminServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs that set passwords through the admin server stand-in, started on a free loopback port. */
public class CredentialStoreTest extends ProvisionCommandTest {
    /**
     * Static because the server lives for the whole class, so entries from earlier tests stay; the
     * tests that read wc1's keys write them first.
     */
    private static final AdminServer.CredentialStore store = new AdminServer.CredentialStore();
    private static JMXConnectorServer adminServer;
    private static String adminPort;

    @BeforeClass
    public static void startAdminServer() throws Exception {
        // Port 0 makes the system pick a free port; closing the socket frees that port for the
        // admin server to bind next.
        try (ServerSocket socket = new ServerSocket(0)) {
            adminPort = Integer.toString(socket.getLocalPort());
        }
        adminServer = AdminServer.start(Integer.parseInt(adminPort), "admin", "welcome1", store);
    }

    @AfterClass
    public static void stopAdminServer() throws Exception {
        adminServer.stop();
    }

    /**
     * Puts the admin connection options before the job's own options. For example,
     * connected("register", "welcome1") runs register wc1 -adminHost localhost -adminPort P
     * -adminUser admin -adminPassword welcome1.
     */
    private String connected(String command, String adminPassword, String... options) throws Exception {
        String[] admin = { "-adminHost", "localhost", "-adminPort", adminPort, "-adminUser", "admin",
                           "-adminPassword", adminPassword };
        String[] args = Arrays.copyOf(admin, admin.length + options.length);
        System.arraycopy(options, 0, args, admin.length, options.length);
        return run(command, "wc1", args);
    }

    private String password(String userType) {
        // The store keys each entry by map and key joined with nothing between, so the lookup uses
        // that joined string. INVALIDATION is expected under the name invalidator, and any other
        // type under administrator.
        String[] credential = store.credentials.get("WEBCACHE/inst1/wc1/" + userType);
        assertEquals(userType.equals("INVALIDATION") ? "invalidator" : "administrator", credential[0]);
        return credential[1];
    }

    @Test
    public void createStoresTheGivenPassword() throws Exception {
        String out = connected("create", "welcome1", "-webCacheAdminPassword", "secret1");
        assertEquals(out, 0, exitCode);
        assertEquals("secret1", password("INVALIDATION"));
        assertEquals("secret1", password("MONITORING"));
        String hash = sha1("secret1");
        assertEquals(Arrays.asList("INVALIDATION=" + hash, "MONITORING=" + hash), users(webcacheXml("wc1")));
    }

    @Test
    public void registerStoresNewPasswordsAndReadsTheRegistration() throws Exception {
        run("create", "wc1", "-webCacheAdminPassword", "secret1", "-webCacheAdminPort", "4100");
        // register gets no password option, so the job makes new passwords itself, and the two
        // must differ.
        String out = connected("register", "welcome1");

        assertEquals(out, 0, exitCode);
        String invalidation = password("INVALIDATION");
        String monitoring = password("MONITORING");
        assertNotEquals(invalidation, monitoring);
        List<String> users = users(webcacheXml("wc1"));
        assertEquals(Arrays.asList("INVALIDATION=" + sha1(invalidation), "MONITORING=" + sha1(monitoring)),
                     users.subList(0, 2));
        // Four USER elements in all, of which only the first two are compared.
        assertEquals(4, users.size());
        // The port 4100 given at create is read back from the configuration as the proxy port. No
        // wallet is reported while the admin LISTEN element has no SSL.
        assertTrue(out, out.contains("proxyPort: 4100\nwalletPath: null\n"));
        assertTrue(out, out.contains("port usage: ANY:4100 -> 4100"));
        // Splitting on the prefix gives one more piece than there are occurrences, hence the minus
        // one; five port usages are expected.
        assertEquals(out, 5, out.split("port usage: ANY:").length - 1);

        // an SSL-enabled admin port registers its wallet
        File xml = webcacheXml("wc1");
        // $1 keeps the admin LISTEN element's other attributes while the self-closing tag becomes
        // one with SSLENABLED and a WALLET child.
        String ssl = new String(Files.readAllBytes(xml.toPath())).replaceFirst(
            "(<LISTEN [^>]*PORTTYPE=\"ADMINISTRATION\")/>", "$1 SSLENABLED=\"SSL\"><WALLET>/w/admin</WALLET></LISTEN>");
        Files.write(xml.toPath(), ssl.getBytes());
        out = connected("register", "welcome1");
        assertTrue(out, out.contains("walletPath: /w/admin\n"));
        assertTrue(out, out.contains("adminPortSSL=true"));
    }

    @Test
    public void updateStoresTheGivenPassword() throws Exception {
        run("create", "wc1", "-webCacheAdminPassword", "secret1");
        String out = connected("update", "welcome1", "-webCacheAdminPassword", "other2");
        assertEquals(out, 0, exitCode);
        assertEquals("other2", password("INVALIDATION"));
        assertEquals("other2", password("MONITORING"));
        String hash = sha1("other2");
        assertEquals(Arrays.asList("INVALIDATION=" + hash, "MONITORING=" + hash), users(webcacheXml("wc1")).subList(0, 2));
    }

    @Test
    public void wrongAdminPasswordIsRefused() throws Exception {
        run("create", "wc1", "-webCacheAdminPassword", "secret1");
        byte[] before = Files.readAllBytes(webcacheXml("wc1").toPath());
        // The password "wrong" does not match the server's credentials, so its authenticator
        // refuses the connection.
        String out = connected("update", "wrong", "-webCacheAdminPassword", "other2");
        assertEquals(1, exitCode);
        assertTrue(out, out.startsWith("Unable to set passwords in CSF."));
        // The file must stay byte-for-byte the same, so the failed update may not rewrite
        // webcache.xml.
        assertArrayEquals(before, Files.readAllBytes(webcacheXml("wc1").toPath()));
    }

    @Test
    public void t3sNeedsItsPropertiesFile() throws Exception {
        run("create", "wc1", "-webCacheAdminPassword", "secret1");
        String missing = new File(tmp.getRoot(), "connect.properties").toString();
        String out = connected("register", "welcome1", "-protocol", "t3s", "-wlsConnectPropertiesPath", missing);
        assertEquals(1, exitCode);
        // The message must name the missing path.
        assertTrue(out, out.startsWith("Unable to set passwords in CSF.") && out.contains("not found at " + missing));

        Files.write(new File(missing).toPath(), "webcache.test.connect=t3s\n".getBytes());
        out = connected("register", "welcome1", "-protocol", "t3s", "-wlsConnectPropertiesPath", missing);
        assertEquals(out, 0, exitCode);
        // After a successful t3s register, the property from the connect file must not remain set
        // as a JVM system property.
        assertEquals(null, System.getProperty("webcache.test.connect"));
    }
}
