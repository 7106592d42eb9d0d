package com.selratia.assil_new;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its host's SHOUTcast-style status page, /7.html, whose body is
 * "current listeners,stream status,peak,max,unique listeners,bitrate,current song".
 */
public class MetadataLoadTask extends TrackInfoTask<String> {

    /**
     * Also told, before it gets TrackMetadata.empty(), why nothing was found: the stream's uri and
     * one of the codes below.
     */
    public interface Callback {
        void onLoaded(TrackMetadata metadata);

        void onError(String uri, int errorCode);
    }

    /** The answer is not a status page. */
    public static final int ERROR_NOT_A_STATUS_PAGE = -1;
    /** The stream's host could not be reached, or answered with an HTTP error. */
    public static final int ERROR_UNREACHABLE = -2;
    /** The status page's fields could not be read. */
    public static final int ERROR_UNREADABLE = -3;

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Callback callback;
    private String failedUri;
    private int errorCode;

    public MetadataLoadTask(Listener listener) {
        super(listener);
        this.callback = null;
    }

    public MetadataLoadTask(final Callback callback) {
        super(new Listener() {
            @Override
            public void onMetadataLoaded(TrackMetadata metadata) {
                callback.onLoaded(metadata);
            }
        });
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        String html;
        try {
            html = fetch(statusPage(uris[0]));
        } catch (IOException e) {
            return fail(uris[0], ERROR_UNREACHABLE);
        }
        Matcher body = BODY.matcher(html);
        String[] fields = body.find() ? body.group(1).trim().split(",", 7) : new String[0];
        if (fields.length < 7) {
            return fail(uris[0], ERROR_NOT_A_STATUS_PAGE);
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return fail(uris[0], ERROR_UNREADABLE);
        }
    }

    private TrackMetadata fail(String uri, int code) {
        failedUri = uri;
        errorCode = code;
        return TrackMetadata.empty();
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (callback != null && errorCode != 0) {
            callback.onError(failedUri, errorCode);
        }
        super.onPostExecute(metadata);
    }

    /** The status page sits at the root of the stream's host. */
    static String statusPage(String streamUri) {
        Uri uri = Uri.parse(streamUri);
        return uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html";
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // SHOUTcast answers 7.html to browsers only.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            return Playlist.readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
