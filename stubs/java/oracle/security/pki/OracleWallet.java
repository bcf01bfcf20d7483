/*
 * Stand-in for the wallet library. A wallet here is a folder holding one PKCS#12 file, handled
 * with the JDK's KeyStore; a wallet made by FileUtil.generateWallet opens without a password.
 */
package oracle.security.pki;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public class OracleWallet {
    public static final String WALLET_FILE = "ewallet.p12";
    private KeyStore keyStore;
    private char[] password;

    /** Opens the wallet in walletDir; a null password opens it without one (auto-login). */
    public void open(String walletDir, String password) throws Exception {
        this.password = password == null ? null : password.toCharArray();
        keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(walletDir, WALLET_FILE))) {
            keyStore.load(in, this.password);
        }
    }

    /** The aliases of all the wallet's certificates, of whatever type. */
    public String[] getCertAliases(int type) throws Exception {
        List<String> aliases = new ArrayList<String>();
        for (String alias : Collections.list(keyStore.aliases()))
            if (keyStore.getCertificate(alias) != null)
                aliases.add(alias);
        return aliases.toArray(new String[0]);
    }

    /** The certificate under alias as Base64 DER. */
    public String exportCertB64(String alias) throws Exception {
        return Base64.getEncoder().encodeToString(keyStore.getCertificate(alias).getEncoded());
    }

    /** Adds the Base64 DER certificate as a trusted certificate entry, under its subject's name. */
    public void importCertB64(String certB64, boolean trusted) throws Exception {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certB64)));
        keyStore.setCertificateEntry(cert.getSubjectX500Principal().getName(), cert);
    }

    public void saveAs(String walletDir) throws Exception {
        try (OutputStream out = new FileOutputStream(new File(walletDir, WALLET_FILE))) {
            keyStore.store(out, password);
        }
    }
}
