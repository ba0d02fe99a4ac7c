/*
 * Builds the statistics page URL from the stream URL and fetches it with a browser User-Agent. It
 * cuts out the text between the body tags and splits it into seven comma-separated fields. The
 * numbers and the decoded song title go into a TrackInfo that is returned to TrackInfoTask. Any
 * failure yields null, and the connection is always disconnected.
 */
package com.brivelio.musikdangdutoffline;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's statistics from the Shoutcast v1 page "7.html" on the stream's host:
 * "<body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
 * SONGTITLE</body>". Delivers null when the page cannot be read or parsed.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {
    public StreamTrackInfoTask(TrackInfoCallbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast sends the stream itself, not the page, unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String html = read(connection.getInputStream());
            // The search runs on lowercased copies, so "<BODY>" matches too; the indices still fit
            // the original text.
            int start = html.toLowerCase(Locale.US).indexOf("<body>");
            int end = html.toLowerCase(Locale.US).indexOf("</body>");
            // end < start also rejects a closing tag that comes before the opening one.
            if (start < 0 || end < start) {
                return null;
            }
            // The song title may itself hold commas, so it takes the rest of the line.
            String[] fields = html.substring(start + 6, end).split(",", 7);
            if (fields.length < 7) {
                return null;
            }
            TrackInfo info = new TrackInfo();
            // A field that is not a number throws NumberFormatException, which is caught below as
            // a RuntimeException and yields null.
            info.listeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.listenerLimit = Integer.parseInt(fields[3].trim());
            info.maxListeners = info.listenerLimit;
            // Field 4, the unique listener count, is not read.
            info.bitrate = Integer.parseInt(fields[5].trim());
            // fromHtml decodes entities in the title, e.g. "&amp;" becomes "&".
            info.description = Html.fromHtml(fields[6]).toString().trim();
            return info;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the whole body into memory, decodes it as UTF-8 and closes the stream whatever
     * happens.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
