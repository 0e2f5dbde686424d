/*
 * Streams one HTTP response body into a file in 8 KB reads after checking the status and content
 * type. The callback first learns the total size, then gets the running byte count whenever at
 * least getProgressInterval bytes have arrived since the last report, and once more at the end. A
 * true answer to any of these stops the transfer. The file is kept only when the stream ended
 * normally and every call returned false.
 */
package com.elnobex.Leo.magalhaes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a callback that can cancel it.
 */
final class HttpDownloader {

    interface ProgressCallback {
        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long bytesDownloadedSoFar);

        int getProgressInterval();

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * A non-2xx status or an unacceptable content type throws before the file is written; a
     * cancelled or failed transfer removes the partial file.
     */
    static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            // Only 200 to 299 pass; a 404, for one, throws here.
            if ((status < 200) || (status > 299)) {
                throw new IOException("HTTP status " + status + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                // Parameters after ";" are dropped, so "audio/mpeg; charset=x" is compared as
                // "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // An unknown length (-1) is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            int interval = callback.getProgressInterval();

            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long soFar = 0;
                // Example with an interval of 100000 and full 8192-byte reads: the first report
                // comes at 106496 bytes, after 13 reads, and the next at 212992. An interval of 0
                // reports after every read.
                long nextReport = interval;
                boolean cancelled = false;
                int count;
                while (!cancelled && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    soFar += count;
                    if (soFar >= nextReport) {
                        nextReport = soFar + interval;
                        cancelled = callback.onProgress(soFar);
                    }
                }
                // This last call always runs, so a download smaller than the interval still
                // reports once, and it can still cancel after all bytes are written.
                complete = !cancelled && !callback.onProgress(soFar);
            } finally {
                if (!complete) {
                    // Also runs when a read or write throws, so no partial file is left behind.
                    file.delete();
                }
            }
        } finally {
            // Runs even when the status or content type was rejected.
            connection.disconnect();
        }
    }
}
