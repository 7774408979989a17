package com.belrerel.android.momentum.utils;

import android.os.Environment;
import android.os.StatFs;
import android.support.v4.os.EnvironmentCompat;
import android.util.Pair;

import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.Normalizer.Form;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FileUtils {
    /**
     * Tried in this order, and the first form whose normalized path exists wins. So NFD is
     * preferred over NFC when both exist.
     */
    private static final Form[] UNICODE_NORMALIZATION_FORMS = {Form.NFD, Form.NFC};

    @Inject
    public FileUtils() {
    }

    /**
     * Deletes a file, or a directory together with its contents.
     *
     * @param file   The file or directory to delete. Required.
     * @param filter Decides which files are deleted. May be null to delete everything.
     * @return False if a deletion failed, otherwise true.
     */
    public boolean recursiveDelete(File file, FileFilter filter) {
        if (file == null) {
            throw new NullPointerException();
        }
        boolean success = true;
        File[] children;
        // Children go first, because a directory can only be deleted once it is empty. If
        // listFiles returns null, the directory is treated as having no children.
        if (file.isDirectory() && (children = file.listFiles()) != null) {
            for (File child : children) {
                // Keep deleting the remaining children even after a failure
                success = recursiveDelete(child, filter) && success;
            }
        }
        // A directory is not attempted once any child failed. A child rejected by the filter
        // counts as success but stays on disk. Deleting its accepted parent then fails, and the
        // result is false.
        if (success && (filter == null || filter.accept(file))) {
            success = file.delete();
        }
        return success;
    }

    /**
     * See {@link File#createTempFile(String, String, File)}
     */
    public File createTempFile(String prefix, String suffix, File tempPath) throws IOException {
        return File.createTempFile(prefix, suffix, tempPath);
    }

    /**
     * Creates a new File instance from an absolute or relative path name.
     *
     * @param name The absolute or relative path name of the file.
     * @return this File as a new instance.
     */
    public File createFile(String name) {
        return new File(name);
    }

    /**
     * Creates a new File instance with the specified name within the parent directory.
     *
     * @param parent   The parent directory.
     * @param filename The filename to use.
     * @return A new File that is "filename" within the parent directory.
     */
    public File createFile(File parent, String filename) {
        return new File(parent, filename);
    }

    /**
     * Constructs a File for a given base path, appending a new path onto the old using the path.
     * separator (/).
     *
     * @param contributor    A File to use as the base path.
     * @param pathToContribute A path string to append after the base path.
     * @return A File with the base path, and the path appended to that base path separated by the.
     * path separator.
     */
    public File appendPathToFile(File contributor, String pathToContribute) {
        // Uses the absolute path, so a relative base is first resolved against the current working
        // directory.
        return createFile(contributor.getAbsolutePath() + File.separatorChar + pathToContribute);
    }

    /**
     * Wraps a StatFs(path) construction.
     *
     * @param path The path of the file you wish to stat.
     * @return A StatFs for the path provided.
     */
    public StatFs createStatFs(String path) {
        return new StatFs(path);
    }

    /**
     * Whether a path exists or not.
     *
     * @param path The path to check.
     * @return Whether the path exists.
     */
    public boolean pathExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Perform various checks to ensure that the path is valid. Checks performed are:
     * <p/>
     * <ol>
     * <li>Resets path to the unicode normalized from of the path, if path does not exist when not
     * normalized.</li>
     * </ol>
     *
     * @param inPath The path to normalize
     * @return The normalized path
     */
    public String normalizeUnicodeInFilePath(String inPath) {
        String outPath = inPath;
        // If path does not exist, then maybe it exists as a different form of unicode.
        if (!pathExists(outPath)) {
            // Example: "é" can be the single code point U+00E9 (NFC) or "e" followed by U+0301
            // (NFD). The strings differ, so only one of them may exist on disk.
            for (Form unicodeNormalizationForm : UNICODE_NORMALIZATION_FORMS) {
                // If nothing needs to be normalized, then it's already been checked for
                // existence at this point.
                if (!Normalizer.isNormalized(outPath, unicodeNormalizationForm)) {
                    String ret = Normalizer.normalize(inPath, unicodeNormalizationForm);
                    if (pathExists(ret)) {
                        outPath = ret;
                        break;
                    }
                }
            }
        }
        // If no normalized variant exists either, the input is returned unchanged.
        return outPath;
    }

    // File size strings and the number of bytes they represent:
    // 1024 == 2^10 == kilobyte (KB)
    // 1048576 == 2^20 == megabyte (MB)
    // 1073741824 == 2^30 == gigabyte (GB)
    // 1099511627776 == 2^40 == terabyte (TB)

    private static final String[] FILE_SIZE_UNITS = new String[]{
            MainApplication.getResourceString(R.string.file_size_unit_byte),     // 1024^0 Byte
            MainApplication.getResourceString(R.string.file_size_unit_kilobyte),    // 1024^1 kilo
            MainApplication.getResourceString(R.string.file_size_unit_megabyte),    // 1024^2 mega
            MainApplication.getResourceString(R.string.file_size_unit_gigabyte),    // 1024^3 giga
            MainApplication.getResourceString(R.string.file_size_unit_terabyte)    // 1024^4 tera
    };

    /**
     * Converts a file size in byte to a human-readable file size with units.
     *
     * @param fileSizeBytes A number representing a file size in bytes.
     * @return A {@link Pair} with first being the number, and the second being the units.
     */
    public Pair<String, String> getReadableFileSize(long fileSizeBytes) {
        Pair<String, String> ret;
        // Zero and negative sizes both give "0" with an empty unit.
        if (fileSizeBytes <= 0) {
            ret = new Pair<String, String>("0", "");
        } else {
            // digitGroups is floor(log base 1024 of the size). Example: 1536 bytes gives
            // log10(1536)/log10(1024) ≈ 1.06, so group 1. 1536 / 1024 = 1.5 is then shown as "1.5"
            // with unit index 1. 1023 bytes stays in group 0 and shows as "1,023".
            int digitGroups = (int) (Math.log10(fileSizeBytes) / Math.log10(1024));
            double fileSize = fileSizeBytes / Math.pow(1024, digitGroups);
            // Keeps at most one fractional digit and uses grouping separators from the default
            // locale.
            DecimalFormat df = new DecimalFormat("#,##0.#");
            // The unit table covers groups 0 to 4, so sizes must stay below 1024^5 bytes. The unit
            // strings are resolved from application resources when FileUtils is first initialized,
            // so the application has to be reachable by then.
            ret = new Pair<String, String>(df.format(fileSize), FILE_SIZE_UNITS[digitGroups]);
        }
        return ret;
    }

    /**
     * Helper method to determine whether the storage holding the given file is writable.
     *
     * @return True if the storage is mounted, or its state is unknown and the file is writable.
     * False otherwise.
     */
    public boolean canWriteCompat(File file) {
        boolean result = false;

        if (file != null) {
            String state = EnvironmentCompat.getStorageState(file);
            // A mounted volume counts as writable without checking the file itself.
            // file.canWrite() is consulted only when the state is unknown. A null file gives
            // false.
            if (Environment.MEDIA_MOUNTED.equals(state)
                    || (Environment.MEDIA_UNKNOWN.equals(state) && file.canWrite())) {
                result = true;
            }

        }

        return result;
    }

    /**
     * Builds a file path from the provided base starting point and subsequent file/path components.
     *
     * @param base     The File to use as the starting point for the path (i.e. "/dev"). May be null.
     * @param relPaths The relative File/path components to build a file path with. Resolving order is
     *                 from first to last. Required.
     * @return The resulting file path. Null only if base is null and no components are given.
     */
    public File buildPath(File base, String... relPaths) {
        File newFile = base;

        // At the end of this, we'll return whatever's in newFile. It starts initially as whatever
        // base was provided. If it was null, then it'll be null. The goal of this method is to build
        // whatever path was given, even if something is not believed to exist. It is assumed that
        // the caller will handle processing the path.

        // Add each relative path component to the existing File. If base was null, then the first
        // component added to newFile will simply create a new File; otherwise, newFile has a
        // reference.
        for (String relPath : relPaths) {
            if (newFile == null) {
                newFile = new File(relPath);    // Create new File if base was null
            } else {
                newFile = new File(newFile, relPath); // append this component to the existing File
            }
        }

        return newFile;
    }

    /**
     * Ensures that a directory path exists.
     *
     * @param dir The path and directory names to ensure exist in the order provided from left-to-
     *            right. Required. Guaranteed to not be null, not empty.
     * @return The File for the ensured path components, which is guaranteed to exist. If not, then
     * returns null.
     */
    public File ensureDirExists(File dir) {
        File retDir = dir;

        // Ensure we've got the dir and its parents set up
        if (!dir.exists() && !dir.mkdirs()) {
            // We couldn't make the dir; if it still doesn't exist, then it really couldn't be
            // created. If it exists, then someone else created it, so there's no failure on this path.
            if (!dir.exists()) {
                DpsLog.v(DpsLogCategory.UTILS, "Failed to ensure existence of directory: %s", dir);
                retDir = null;    // Got nothing, so return null
            }
        }

        // On success, the same File instance that was passed in is returned. dir itself must not
        // be null.
        return retDir;
    }

    /**
     * Reads and returns the first line of the provided file.
     *
     * @param file    The file to read from. Required.
     * @param charset The charset to use when reading the file. Required.
     * @return The first line of the file. May be blank or null.
     */
    public String readFirstLine(File file, Charset charset) throws IOException {
        return Files.readFirstLine(file, charset);
    }

    /**
     * Write byte array to specific file
     *
     * @param data byte array
     * @param file the target file
     * @throws IOException when write fails
     */
    public void write(byte[] data, File file) throws IOException {
        Files.write(data, file);
    }

    /**
     * Create a new empty file, update the file's last modified timestamp if the file already exists
     *
     * @param file the target file
     * @throws IOException
     */
    public void touch(File file) throws IOException {
        Files.touch(file);
    }
}
