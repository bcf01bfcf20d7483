/*
 * Stand-in for the host provisioning framework's converter of a text file's lines (see FileUtil.transcribeTextFile).
 */
package oracle.as.config.utl;

public interface TextLineConverter {
    String convert(String input, int lineI);
}
