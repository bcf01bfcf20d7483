/*
 * Checks the create job's wallet step. With -ohsComponent ohs1, the cache's new PKCS12 wallet must
 * hold its own key under the component name and OHS's certificate as a trusted entry. Without
 * OHS's wallet, the job must fail.
 */
package oracle.webcache.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import oracle.as.config.utl.FileUtil;

import org.junit.Test;

public class WalletTest extends ProvisionCommandTest {

    private static KeyStore wallet(File walletDir) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(walletDir, "ewallet.p12"))) {
            // A null password loads the PKCS12 file without checking its integrity.
            keyStore.load(in, null);
        }
        return keyStore;
    }

    @Test
    public void createTrustsTheOhsCertificate() throws Exception {
        File ohsWallet = new File(instance(), "config/OHS/ohs1/keystores/default");
        // Builds the OHS wallet where create looks for it, with ohs1 as its key alias.
        FileUtil.generateWallet(new File("."), "ohs1", ohsWallet, null);

        String out = run("create", "wc1", "-webCacheAdminPassword", "secret1", "-ohsComponent", "ohs1");

        assertEquals(out, 0, exitCode);
        KeyStore wallet = wallet(new File(configDir("wc1"), "keystores/default"));
        assertEquals(2, wallet.size());
        assertTrue(wallet.isKeyEntry("wc1"));
        // The alias is looked up by certificate, so the test does not depend on the alias the
        // import chose.
        String trusted = wallet.getCertificateAlias(wallet(ohsWallet).getCertificate("ohs1"));
        assertTrue(trusted, wallet.isCertificateEntry(trusted));
    }

    @Test
    public void missingOhsWalletFailsTheImport() throws Exception {
        String out = run("create", "wc1", "-webCacheAdminPassword", "secret1", "-ohsComponent", "ohs1");
        assertEquals(1, exitCode);
        assertTrue(out, out.contains("\nUnable to import OHS's certificate as a trusted point."));
    }
}
