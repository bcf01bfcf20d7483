/*
 * Holds fixed version and build-label strings as public constants.
 */
package oracle.webcache.provision;

public class Version {
    /**
     * Compile-time constants are inlined into callers, which must recompile after changes.
     */
    public static final String WC_VERSION = "11.1.1.7.0";
    public static final String WC_LABEL = "Build 11.1.1.7.0 130113.0721";
}
