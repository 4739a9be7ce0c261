package nl.norrato.downloadmanagerplugin;

import android.webkit.MimeTypeMap;

/**
 * Guesses a download's MIME type from the file extension of its URL.
 */
public class MimeType {

    /**
     * Returns null when the URL has no extension or the extension is unknown.
     */
    public static String getType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
