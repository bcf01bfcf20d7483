/*
 * Stand-in for the host framework's file access helper (POSIX file systems).
 */
package oracle.as.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

public class FileUtil {

    /**
     * Takes every permission of the group and of others off file, and the owner's write permission
     * too when readOnly; does the same to everything below it when recursive.
     */
    public static void setExclusiveAccess(File file, boolean readOnly, boolean recursive) throws IOException {
        File[] children = recursive ? file.listFiles() : null;
        if (children != null)
            for (File child : children)
                setExclusiveAccess(child, readOnly, true);
        Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(file.toPath());
        permissions.removeIf(p -> !p.name().startsWith("OWNER_") || readOnly && p == PosixFilePermission.OWNER_WRITE);
        Files.setPosixFilePermissions(file.toPath(), permissions);
    }
}
