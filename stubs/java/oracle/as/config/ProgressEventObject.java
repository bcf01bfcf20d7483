/*
 * Stand-in for the host provisioning framework's progress event: a source and its latest message.
 */
package oracle.as.config;

import java.util.EventObject;

public class ProgressEventObject extends EventObject {
    private String progressMessage;

    public ProgressEventObject(Object source) {
        super(source);
    }

    public String getProgressMessage() {
        return progressMessage;
    }

    public void setProgressMessage(String progressMessage) {
        this.progressMessage = progressMessage;
    }
}
