/*
 * Maps a content URI path of the form /tag/rest onto a file under the root registered for that
 * tag. Results that resolve outside that root are refused.
 */
package app.util;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public final class FileRootResolver {

    /**
     * Starts empty, and the constructor ignores its argument, so entries must be added here before
     * any lookup succeeds.
     */
    public final HashMap<String, File> roots = new HashMap<>();

    public FileRootResolver(String authority) {
    }

    public final File getFileForUri(Uri uri) {
        String path = uri.getEncodedPath();

        // For "/files/docs/a.txt" the tag is "files" and the path is "docs/a.txt", each
        // URI-decoded after splitting.
        final int splitIndex = path.indexOf('/', 1);
        final String tag = Uri.decode(path.substring(1, splitIndex));
        path = Uri.decode(path.substring(splitIndex + 1));

        File root = roots.get(tag);
        if (root == null) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }

        File file = new File(root, path);
        try {
            // Canonicalizing resolves ".." segments and symbolic links before the containment
            // check.
            file = file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }

        // Ensure resolved path is still within the configured root
        String rootPath = root.getPath();
        // A separator is appended so that a sibling such as /root2 does not pass as inside /root;
        // the root itself is also accepted.
        if (!rootPath.endsWith(File.separator)) {
            rootPath += File.separator;
        }
        if (!file.getPath().equals(root.getPath()) && !file.getPath().startsWith(rootPath)) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }

        return file;
    }

}
