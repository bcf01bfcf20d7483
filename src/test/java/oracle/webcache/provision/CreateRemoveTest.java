/*
 * Checks the create and remove jobs end to end. Each test runs ProvisionCommand against a fresh
 * temporary instance and then reads back the files and the printed output. Create is checked for
 * five allocated ports, filled templates, password hashes and the HOST and VIRTUALHOSTMAP entries
 * that OHS ports add. It is also checked for the process-manager snippet and for failing on a
 * missing password file. Remove is checked for deleting only its own snippet.
 */
package oracle.webcache.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CreateRemoveTest extends ProvisionCommandTest {

    /**
     * Same path as the base component's process-manager entry, so it shows whether create
     * installed the snippet and whether remove deleted it.
     */
    private File snippetEntry(String component) {
        return new File(instance(), "config/OPMN/opmn/components/" + component + ".xml");
    }

    @Test
    public void createFillsTheConfigurationAndInstallsTheSnippet() throws Exception {
        File passwordFile = tmp.newFile("password");
        Files.write(passwordFile.toPath(), "secret1\n".getBytes());
        String out = run("create", "wc1", "-webCacheAdminPasswordFile", passwordFile.toString());

        assertEquals(out, 0, exitCode);
        Set<String> ports = new HashSet<String>();
        // The backreference \1 makes a line count only when the printed port equals the number
        // after ANY:, and the set merges a port printed twice.
        Matcher usage = Pattern.compile("port usage: ANY:(\\d+) -> \\1").matcher(out);
        while (usage.find())
            ports.add(usage.group(1));
        // Five distinct ports must be recorded when no port option is given.
        assertEquals(out, 5, ports.size());
        assertTrue(new File(configDir("wc1"), "files/index.html").isFile());
        for (String name : Arrays.asList("webcache.xml", "component-logs.xml"))
            assertFalse(name, new String(Files.readAllBytes(new File(configDir("wc1"), name).toPath()))
                .matches("(?s).*%\\w+%.*"));
        // The file held "secret1" plus a line break, yet both users must carry the hash of
        // "secret1" alone.
        String hash = sha1("secret1");
        assertEquals(Arrays.asList("INVALIDATION=" + hash, "MONITORING=" + hash), users(webcacheXml("wc1")));
        Document doc = parse(webcacheXml("wc1"));
        // With no OHS port options, create adds no HOST element and no VIRTUALHOSTMAP element.
        assertTrue(elements(doc, "HOST").isEmpty() && elements(doc, "VIRTUALHOSTMAP").isEmpty());
        Element cache = elements(doc, "CACHE").get(0);
        // inst1 is the name of the instance folder, which ProvisionCommand passes on as the
        // instance name.
        assertEquals("inst1/wc1", cache.getAttribute("INSTANCENAME") + "/" + cache.getAttribute("COMPONENTNAME"));
        assertTrue(snippetEntry("wc1").isFile());
        assertTrue(out, out.contains("proxyMBeanClassName: com.oracle.webcache.mbeans.WebCacheComponentProxy"));
    }

    @Test
    public void ohsPortsKeepTheHostAndAddTheSslHost() throws Exception {
        run("create", "wc1", "-webCacheAdminPassword", "secret1", "-ohsPort", "7780", "-ohsSslPort", "4443");
        assertEquals(0, exitCode);
        Document doc = parse(webcacheXml("wc1"));
        List<Element> hosts = elements(doc, "HOST");
        List<Element> maps = elements(doc, "VIRTUALHOSTMAP");
        assertEquals("7780", hosts.get(0).getAttribute("PORT"));
        assertEquals("4443", hosts.get(1).getAttribute("PORT"));
        assertEquals("SSL", hosts.get(1).getAttribute("SSLENABLED"));
        assertEquals(2, maps.size());
        // The second LISTEN element is taken as the cache's SSL listener, and the SSL host's map
        // must point at that port.
        String sslListenPort = elements(doc, "LISTEN").get(1).getAttribute("PORT");
        assertEquals(sslListenPort, maps.get(1).getAttribute("PORT"));

        // without an OHS port, the SSL host and its map come after the security settings
        run("create", "wc2", "-webCacheAdminPassword", "secret1", "-ohsSslPort", "4443");
        doc = parse(webcacheXml("wc2"));
        assertEquals("4443", elements(doc, "HOST").get(0).getAttribute("PORT"));
        assertEquals(sslListenPort, elements(doc, "VIRTUALHOSTMAP").get(0).getAttribute("PORT"));
    }

    @Test
    public void missingPasswordFileFailsToPrepareProperties() throws Exception {
        String out = run("create", "wc1", "-webCacheAdminPasswordFile", new File(tmp.getRoot(), "none").toString());
        // Exit code 1 comes from ProvisionCommand catching a ProvisionException and printing its
        // message before any cause lines.
        assertEquals(1, exitCode);
        assertTrue(out, out.startsWith("Unable to prepare property values"));
    }

    @Test
    public void removeTakesTheSnippetOut() throws Exception {
        run("create", "wc1", "-webCacheAdminPassword", "secret1");
        run("create", "wc2", "-webCacheAdminPassword", "secret1");
        String out = run("remove", "wc1");
        assertEquals(out, 0, exitCode);
        // Removing wc1 deletes only wc1's entry, and wc2's entry stays.
        assertFalse(snippetEntry("wc1").exists());
        assertTrue(snippetEntry("wc2").exists());
    }
}
