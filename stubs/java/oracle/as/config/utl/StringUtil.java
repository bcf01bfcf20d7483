/*
 * Stand-in for the host provisioning framework's string helpers.
 */
package oracle.as.config.utl;

public class StringUtil {

    /** Replaces every occurrence of pattern in str. */
    public static String replace(String str, String pattern, String replacement) {
        return str.replace(pattern, replacement);
    }
}
