/*
 * Stand-in for the Android host's rename(2). Under Robolectric, libcore's native file calls do
 * nothing, so android.system.Os.rename would leave the file where it was; this shadow gives it its
 * real effect, an atomic move on the machine's file system.
 */
package standin;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBlockGuardOs;

@Implements(className = "libcore.io.BlockGuardOs", isInAndroidSdk = false)
public class HostRename extends ShadowBlockGuardOs {
    @Implementation
    public void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException error) {
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }
}
