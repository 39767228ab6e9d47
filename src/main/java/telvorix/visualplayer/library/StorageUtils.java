/*
 * Chooses and manages external app storage. getExternalDirs collects the app's external files
 * directories, never returning null, and pickLargestFreeDir keeps the one with the most available
 * bytes; getBestStorageDir chains the two. deleteRecursively removes a file tree, and scanMedia
 * asks the system media scanner to index a single file.
 */
package telvorix.visualplayer.library;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.StatFs;

import java.io.File;

import telvorix.visualplayer.App;
import telvorix.visualplayer.Diagnostics;

public class StorageUtils {

    public static File pickLargestFreeDir(File[] dirs) {
        long max = 0;
        File result = null;
        // Null array entries are skipped, and missing directories are created before being
        // measured. A directory that neither exists nor can be created is ignored.
        if (dirs != null) for (File dir : dirs) {
            if (dir != null && (dir.exists() || dir.mkdirs())) {
                long free;
                try {
                    free = new StatFs(dir.getAbsolutePath()).getAvailableBytes();
                } catch (Exception e) {
                    e.printStackTrace();
                    free = 0;
                    // A StatFs failure counts as zero free bytes, so that directory can't be
                    // chosen.
                    Diagnostics.log("StstFs failed for" + dir.getAbsolutePath() + ": " + Diagnostics.stackTraceOf(e));
                }
                // The strict comparison keeps the first directory on ties. It returns null when
                // the array is null or empty, or when no directory reports more than zero free
                // bytes.
                if (free > max) {
                    max = free;
                    result = dir;
                }
            }
        }
        return result;
    }

    public static void scanMedia(File file) {
        // No MIME type and no completion callback are passed, so the scan runs without notifying
        // the caller.
        MediaScannerConnection.scanFile(App.getAppContext(),
                new String[]{file.getAbsolutePath()}, null, null);
    }

    public static File[] getExternalDirs() {
        Context ctx = App.getAppContext();
        File[] dirs = null;
        // From KitKat on, every volume's app directory is returned; earlier versions yield at most
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dirs = ctx.getExternalFilesDirs(null);
        } else {
            File dir = ctx.getExternalFilesDir(null);
            if (dir != null) {
                dirs = new File[]{dir};
            }
        }
        if (dirs == null) {
            dirs = new File[0];
        }
        return dirs;
    }

    public static File getBestStorageDir() {
        return pickLargestFreeDir(getExternalDirs());
    }

    public static void deleteRecursively(File f) {
        // listFiles returns null for plain files and unreadable directories. Then only f itself is
        // deleted.
        File[] files = f.listFiles();
        if (files != null) {
            for (File child : files) {
                if (child.isDirectory()) {
                    deleteRecursively(child);
                } else {
                    child.delete();
                }
            }
        }
        // Children are removed first, because a directory can only be deleted once it is empty.
        // Failed deletions are ignored.
        f.delete();
    }

}
