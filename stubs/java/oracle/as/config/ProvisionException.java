/*
 * Stand-in for the host provisioning framework's error of a provisioning job.
 */
package oracle.as.config;

public class ProvisionException extends Exception {

    public ProvisionException(String message) {
        super(message);
    }

    public ProvisionException(String message, Throwable cause) {
        super(message, cause);
    }
}
