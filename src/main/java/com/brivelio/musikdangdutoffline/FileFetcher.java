/*
 * Downloads one HTTP resource to a file, checking the status code and content type first. Progress
 * goes to a listener in chunks whose size the listener sets. The listener can also stop the
 * transfer, which deletes the partial file.
 */
package com.brivelio.musikdangdutoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public class FileFetcher {

    public interface TransferListener {
        int getChunkSize();

        boolean onProgress(long bytes);

        void setTotalBytes(long bytes);
    }

    /**
     * Fetches fromUri into toFile and returns the number of bytes written. A listener that returns
     * true from onProgress stops the transfer, and the partial file is deleted.
     */
    public static long download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, TransferListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 that reaches here becomes an IOException before
            // anything is written.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the part before any parameters is compared, ignoring case; e.g. "text/html;
                // charset=utf-8" is checked as "text/html".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                    }
                }
            }
            // -1 is passed when the server sent no length.
            listener.setTotalBytes(connection.getContentLengthLong());

            long written = 0;
            long reported = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    written += n;
                    // Example: with a chunk size of 65536 and full 8192-byte reads, progress is
                    // reported after every eighth read.
                    if (written - reported >= listener.getChunkSize()) {
                        reported = written;
                        if (listener.onProgress(written)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                // A final report covers the tail after the last chunk, and an empty body still
                // gets one call with 0.
                if (!stopped && (reported != written || written == 0)) {
                    stopped = listener.onProgress(written);
                }
            }
            if (stopped) {
                // The byte count is still returned after a stop, though the file is gone.
                toFile.delete();
            }
            return written;
        } finally {
            connection.disconnect();
        }
    }
}
