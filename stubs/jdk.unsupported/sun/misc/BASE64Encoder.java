/*
 * Stand-in for the Base64 encoder that older JDKs shipped in sun.misc and Java 17 no longer has.
 * It is compiled on its own and patched into the jdk.unsupported module (see pom.xml and README.md);
 * the work is handed on to java.util.Base64.
 */
package sun.misc;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BASE64Encoder {

    /** Encodes the bytes in lines of 76 characters, each ending in a newline. */
    public String encodeBuffer(byte[] bytes) {
        String lines = Base64.getMimeEncoder(76, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(bytes);
        return lines.isEmpty() ? lines : lines + "\n";
    }
}
