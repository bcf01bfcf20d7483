/*
 * Stand-in for the host provisioning framework's listener of a component's progress messages.
 */
package oracle.as.config;

public interface ProgressEventListener {
    void onProgress(ProgressEventObject progressEventObject);
}
