/*
 * Stand-in for the host provisioning framework's file helpers: the component's folders, copies,
 * line-by-line transcription, and the component's default wallet, which the JDK's keytool makes.
 */
package oracle.as.config.utl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import oracle.security.pki.OracleWallet;

public class FileUtil {

    /** {@code <instance>/config/<type>/<name>} */
    public static File getComponentConfigDir(File oracleInstance, String componentType, String componentName) {
        return new File(new File(new File(oracleInstance, "config"), componentType), componentName);
    }

    public static File concatNames(File dir, String name) {
        return new File(dir, name);
    }

    public static void makeDirectory(File dir, boolean parents) throws IOException {
        if (!dir.isDirectory() && !(parents ? dir.mkdirs() : dir.mkdir()))
            throw new IOException("Unable to create directory " + dir);
    }

    public static void copyFiles(File fromDir, File toDir, boolean recursive, boolean overwrite) throws IOException {
        File[] files = fromDir.listFiles();
        if (files == null)
            throw new IOException("Not a directory: " + fromDir);
        for (File file : files) {
            File target = new File(toDir, file.getName());
            if (file.isFile()) {
                copyFile(file, target, overwrite);
            } else if (recursive) {
                makeDirectory(target, false);
                copyFiles(file, target, true, overwrite);
            }
        }
    }

    public static void copyFile(File from, File to, boolean overwrite) throws IOException {
        Files.copy(from.toPath(), to.toPath(),
                   overwrite ? new CopyOption[] { StandardCopyOption.REPLACE_EXISTING } : new CopyOption[0]);
    }

    /** Writes each line of from to to, through the converter. */
    public static void transcribeTextFile(File from, File to, TextLineConverter converter, boolean overwrite)
            throws IOException {
        List<String> lines = new ArrayList<String>();
        int lineI = 0;
        for (String line : Files.readAllLines(from.toPath(), StandardCharsets.UTF_8))
            lines.add(converter.convert(line, lineI++));
        Files.write(to.toPath(), lines, StandardCharsets.UTF_8,
                    overwrite ? new OpenOption[0] : new OpenOption[] { StandardOpenOption.CREATE_NEW });
    }

    /**
     * Makes walletDir and a wallet in it (see OracleWallet) holding a new key pair with a self-signed
     * certificate for the component. Its certificates open without a password; its key takes the
     * password given, or none (auto-login) when it is null.
     */
    public static void generateWallet(File oracleHome, String componentName, File walletDir, String password)
            throws Exception {
        makeDirectory(walletDir, true);
        File wallet = new File(walletDir, OracleWallet.WALLET_FILE);
        // keytool wants a password of six characters at least: make the key with a passing one
        char[] keytoolPassword = Long.toHexString(new SecureRandom().nextLong() | Long.MIN_VALUE).toCharArray();
        Process keytool = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/keytool").toString(), "-genkeypair",
            "-alias", componentName, "-dname", "CN=" + componentName, "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "3650", "-storetype", "PKCS12", "-keystore", wallet.toString(),
            "-storepass", new String(keytoolPassword),
            "-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE", "-J-Dkeystore.pkcs12.macAlgorithm=NONE")
            .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0)
            throw new IOException("keytool failed: " + output);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(wallet)) {
            keyStore.load(in, keytoolPassword);
        }
        String alias = keyStore.aliases().nextElement();
        Key key = keyStore.getKey(alias, keytoolPassword);
        keyStore.setKeyEntry(alias, key, password == null ? new char[0] : password.toCharArray(),
                             keyStore.getCertificateChain(alias));
        try (OutputStream out = new FileOutputStream(wallet)) {
            keyStore.store(out, null);
        }
    }
}
