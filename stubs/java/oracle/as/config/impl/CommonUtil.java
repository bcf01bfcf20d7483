/*
 * Stand-in for the host provisioning framework's common helpers: which admin protocols are secure.
 */
package oracle.as.config.impl;

import java.util.Arrays;

public class CommonUtil {

    public static boolean isSecureProtocol(String protocol) {
        return protocol != null && Arrays.asList("t3s", "https", "iiops").contains(protocol.toLowerCase());
    }
}
