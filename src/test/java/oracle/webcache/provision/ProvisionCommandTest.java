/*
 * Base of the provisioning tests. Each test gets a fresh temporary folder whose inst1 subfolder is
 * the instance. run builds the command line with the repository root as Oracle home and localhost
 * as host name, calls ProvisionCommand in-process and returns all it printed. Because run keeps
 * the exit code in a field, a test must read that field before its next run. The static helpers
 * parse webcache.xml and turn its USER elements and SHA-1 hashes into comparable strings.
 */
package oracle.webcache.provision;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.as.config.impl.ProvisionCommand;
import oracle.as.config.utl.FileUtil;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Runs the jobs through the host stand-in's command line, with the repository root as Oracle home. */
public abstract class ProvisionCommandTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by each run: 0 when the job succeeded, 1 when the job failed or the arguments were
     * refused.
     */
    protected int exitCode;

    protected File instance() {
        return new File(tmp.getRoot(), "inst1");
    }

    /** Runs command on component in the instance folder and gives what it printed. */
    protected String run(String command, String component, String... options) throws Exception {
        // Fixed options come first and the caller's after. ProvisionCommand keeps options in a
        // map, so a caller's option of the same name replaces the fixed one; for example,
        // -hostName h2 overrides localhost.
        List<String> args = new ArrayList<String>(Arrays.asList(command, "-oracleHome", ".",
            "-oracleInstance", instance().toString(), "-componentName", component, "-hostName", "localhost"));
        args.addAll(Arrays.asList(options));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream flushes on each println and writes UTF-8, which matches the decoding on the
        // next line.
        exitCode = ProvisionCommand.run(args.toArray(new String[0]), new PrintStream(out, true, "UTF-8"));
        return out.toString("UTF-8");
    }

    protected File configDir(String component) {
        // Asks FileUtil for the folder so the test reads where the job wrote.
        return FileUtil.getComponentConfigDir(instance(), "WebCache", component);
    }

    protected File webcacheXml(String component) {
        return new File(configDir(component), "webcache.xml");
    }

    protected static Document parse(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    protected static List<Element> elements(Document doc, String name) {
        List<Element> elements = new ArrayList<Element>();
        NodeList nodes = doc.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++)
            elements.add((Element) nodes.item(i));
        return elements;
    }

    /** The PASSWORDHASH values of the USER elements, in document order, as TYPE=HASH. */
    protected static List<String> users(File webcacheXml) throws Exception {
        List<String> users = new ArrayList<String>();
        for (Element user : elements(parse(webcacheXml), "USER"))
            users.add(user.getAttribute("TYPE") + "=" + user.getAttribute("PASSWORDHASH"));
        return users;
    }

    protected static String sha1(String password) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8));
        // Signum 1 makes BigInteger treat the digest as positive, and %040X pads it to 40
        // upper-case hex digits, so leading zero bytes still show as zeros.
        return String.format("%040X", new BigInteger(1, digest));
    }
}
