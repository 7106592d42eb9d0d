/*
 * Holds a screen's tracks together with a cursor (currentIndex, -1 for none), a play order, and
 * repeat and shuffle modes; next() and previous() move the cursor. The order list is a permutation
 * kept for shuffling, and under SEQUENTIAL playOrder() sorts a copy of it, so the shuffle survives
 * switching modes. PlaylistBuilder builds a list from resource arrays, PlaylistExpander does the
 * same but swaps each M3U entry for the tracks fetched from it, and PlaylistFile saves a list as
 * JSON and reads it back. PlaylistProperties holds the descriptive fields and modes that the
 * expander copies onto the list it builds.
 */
package com.selratia.assil_new;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's track list with its cursor, play order (sequential or shuffled) and repeat mode.
 */
public class Playlist extends PlaylistProperties {

    /**
     * Read by playOrder(): SEQUENTIAL plays by index and SHUFFLE follows the order list.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Read by next(): OFF ends after the last track, ONE_TRACK replays a track that finished, and
     * ALL_TRACKS wraps to the start.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Where the list came from: built from the screen's arrays, or loaded from its saved file. */
    public enum PlaylistSource { AUTOMATIC, FILE }

    /** Why the cursor moves on: the listener asked, or the track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * isSamePlaylist compares lists by this value, and a null id matches no list, not even its
     * own.
     */
    public String id;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * The caller's list is stored as it is, not copied, so later changes to that list show here.
     */
    private final List<AudioItem> items;
    /** The shuffled play order: order.get(p) is the item index played p-th. */
    private final List<Integer> order = new ArrayList<>();

    /**
     * order starts as the identity permutation, for example [0, 1, 2] for three items; shuffling
     * only permutes it, so it holds each index exactly once.
     */
    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /** Whether the screen's track list holds an expandable entry, and so goes through its PlaylistManager. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        // Only the types array is read; the answer is true at the first entry whose type is
        // expandable.
        for (String type : context.getResources().getStringArray(trackTypesRes)) {
            if (AudioItem.Type.parse(type).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index outside the list, such as 5 in a three-track list, clears the cursor to -1
        // instead of keeping an invalid value.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // Without the -1 test, index -1 would count as current whenever there is no cursor.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Items are compared with isSameItem, and the first match wins.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string match; when several items share a uri, the first one wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to the next track in play order. A finished track is played again under
     * ONE_TRACK; past the last track the list starts over when the listener asks or under
     * ALL_TRACKS (reshuffled when shuffling), and otherwise ends. Returns false when it ends.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A track that finished under ONE_TRACK keeps the cursor where it is and returns true, so
        // the same track plays again; a manual next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // indexOf gives the cursor's place in play order. With three sequential tracks and the
        // cursor on 1, the position is 2 and track 2 plays; with the cursor at -1, indexOf gives
        // -1 and the position is 0, the first track.
        int position = playOrder().indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // The list ran out by completion without ALL_TRACKS, so playback ends and the cursor
            // stays on the last track.
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Reshuffles before starting over so that each new round plays in a new order;
                // under SHUFFLE playOrder() returns this very list.
                Collections.shuffle(order);
            }
            position = 0;
        }
        // playOrder() is called again because the reshuffle above may have changed the order.
        currentIndex = playOrder().get(position);
        return true;
    }

    /** Moves the cursor to the previous track in play order, from the first to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // From the first track the position becomes -1, and from no cursor indexOf(-1) - 1 is -2;
        // both wrap to the last place, order.size() - 1, which is 2 for three tracks.
        int position = playOrder().indexOf(currentIndex) - 1;
        currentIndex = playOrder().get(position < 0 ? order.size() - 1 : position);
        return true;
    }

    /** The order tracks play in: shuffled, or the list's own. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        // Because order holds each index once, sorting a copy gives 0..n-1 and leaves the shuffled
        // permutation untouched.
        List<Integer> sequential = new ArrayList<>(order);
        Collections.sort(sequential);
        return sequential;
    }

    /** Shuffles the play order anew. */
    public void shuffle() {
        // Under SEQUENTIAL the new permutation only takes effect once SHUFFLE is chosen.
        Collections.shuffle(order);
    }

    /** The same list: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list with the same tracks. */
    public boolean matches(Object other) {
        // Beyond sharing an id, the two lists must hold matching tracks at every position; the
        // cursor and modes are not compared.
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks, played in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // The effective orders are compared, so two sequential lists with the same tracks always
        // count as having the same order.
        return matches(other) && playOrder().equals(other.playOrder());
    }

    private static List<AudioItem> readTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> tracks = new ArrayList<>();
        // The files array sets the track count. A shorter or null companion array gives "" for the
        // missing entries, so three files with two titles give the third track the title "".
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.parse(at(types, i))));
        }
        return tracks;
    }

    private static String at(String[] values, int i) {
        return values != null && i < values.length ? values[i] : "";
    }

    /** Builds a screen's list from its resource arrays (files, titles, descriptions, types). */
    public static class PlaylistBuilder {

        /**
         * build() uses this as the list's id.
         */
        public String path;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // Each call appends, so several sets of arrays can be joined into one list.
            tracks.addAll(readTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes)));
            return this;
        }

        public Playlist build() {
            // The tracks are copied so that later addTracks calls do not change a list that has
            // already been built.
            Playlist playlist = new Playlist(path, new ArrayList<>(tracks));
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // A shuffled list is built with its order already shuffled, so its first round is
            // random too.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Builds a list from the screen's arrays, replacing each expandable entry (an M3U playlist URL)
     * by the tracks it lists, fetched over HTTP. cancel() may come from another thread.
     */
    public static class PlaylistExpander extends PlaylistProperties {

        /**
         * addTracks moves NEW to STARTED, build moves through RUNNING to DONE, and cancel sets
         * CANCELLED from any state except DONE.
         */
        private enum State { NEW, STARTED, RUNNING, DONE, CANCELLED }

        private final String id;
        /**
         * volatile so that build's loop sees a cancel made on another thread.
         */
        private volatile State state = State.NEW;
        private List<AudioItem> entries = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any earlier entries. Only the first call moves NEW to STARTED, and a call
            // after cancel leaves CANCELLED in place.
            entries = readTracks(files, titles, descriptions, types);
            if (state == State.NEW) {
                state = State.STARTED;
            }
            return this;
        }

        /** The expanded list, or null when cancelled or when an entry can not be fetched. */
        public Playlist build() {
            // Checking and setting under the lock means a cancel either comes first, so build
            // returns null, or comes later and is seen inside the loop.
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return null;
                }
                state = State.RUNNING;
            }
            List<AudioItem> tracks = new ArrayList<>();
            try {
                for (AudioItem entry : entries) {
                    // Checked before each entry, so a cancel stops work between fetches; a fetch
                    // already under way runs to its end.
                    if (state == State.CANCELLED) {
                        return null;
                    }
                    if (entry.type.isExpandable()) {
                        // The fetched tracks take the entry's place, so entries [A, P, B], where P
                        // lists x and y, become [A, x, y, B].
                        tracks.addAll(parseM3u(fetch(entry.uri)));
                    } else {
                        tracks.add(entry);
                    }
                }
            } catch (IOException e) {
                // A single failed fetch discards the whole list, and build returns null.
                e.printStackTrace();
                synchronized (this) {
                    if (state != State.CANCELLED) {
                        state = State.DONE;
                    }
                }
                return null;
            }
            synchronized (this) {
                // A cancel that arrives during the last fetch still wins.
                if (state == State.CANCELLED) {
                    return null;
                }
                state = State.DONE;
            }
            Playlist playlist = new Playlist(id, tracks);
            copyPropertiesTo(playlist);
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // Properties and modes are copied before shuffling. setCurrentIndex then drops a
            // cursor that is not valid in the expanded list, such as 4 when there are only three
            // tracks, to -1.
            playlist.setCurrentIndex(currentIndex);
            return playlist;
        }

        public boolean isStarted() {
            return state == State.STARTED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public synchronized void cancel() {
            // Once DONE, the state stays DONE.
            if (state != State.DONE) {
                state = State.CANCELLED;
            }
        }

        private static String fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any answer other than 200 counts as a failed fetch.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + connection.getResponseCode());
                }
                return readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }

        /** The tracks an M3U (or extended M3U) text lists; #EXTINF gives a track's title. */
        static List<AudioItem> parseM3u(String text) {
            List<AudioItem> tracks = new ArrayList<>();
            String title = null;
            // Splits on both LF and CRLF line ends.
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // "#EXTINF:123,Song" gives the title "Song"; a line with no comma gives null,
                    // so the file name is used.
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    // Without a title, the name is the text after the last '/', so "dir/a.mp3"
                    // gives "a.mp3"; title is then reset so that it only names the next entry.
                    String fileName = line.substring(line.lastIndexOf('/') + 1);
                    tracks.add(new AudioItem(line, title != null ? title : fileName, "", AudioItem.Type.FILE));
                    title = null;
                }
            }
            return tracks;
        }
    }

    /** Saves a list as JSON in the app's files, with the time it was saved, and loads it back. */
    public static class PlaylistFile {

        public enum FileState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * volatile for readers on other threads; writes go through the synchronized setState.
         */
        public volatile FileState state = FileState.IDLE;
        /**
         * Milliseconds since the epoch, either set by save or read back by load.
         */
        public long timestamp;

        /**
         * null until this object is built from a playlist or a load succeeds; save needs it set.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // The type is stored by its enum name and read back through
                    // AudioItem.Type.parse.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                // Only these properties are saved; modes, cursor and the remaining
                // PlaylistProperties fields are not.
                json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("author", playlist.author)
                        .put("description", playlist.description).put("version", playlist.version)
                        .put("folder", playlist.folder).put("tracks", tracks);
            } catch (JSONException e) {
                // JSONException is wrapped so that callers get an unchecked exception.
                throw new IllegalArgumentException(e);
            }
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when it is not a playlist. */
        public void load(Context context, String filename) throws IOException {
            // A cancelled file returns without reading anything.
            if (!setState(FileState.LOADING)) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                JSONObject read = new JSONObject(readAll(in));
                // getLong and getJSONArray throw when "timestamp" or "tracks" is missing, so such
                // a file is rejected as not a playlist.
                long savedAt = read.getLong("timestamp");
                read.getJSONArray("tracks");
                // Fields are assigned only after the checks, so a rejected file leaves the earlier
                // content in place.
                json = read;
                timestamp = savedAt;
                setState(FileState.LOADED);
            } catch (FileNotFoundException e) {
                setState(FileState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(FileState.FAILED);
                throw new IOException(filename + " is not a playlist file", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (!setState(FileState.SAVING)) {
                return;
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                // The timestamp is also written into json itself, so it is part of what is saved.
                out.write(json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
                setState(FileState.SAVED);
            } catch (JSONException | IOException e) {
                setState(FileState.FAILED);
                // IOExceptions are rethrown as they are, and JSONExceptions are wrapped in one.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** The loaded list, or null before a load succeeded. */
        public Playlist toPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            JSONArray tracks = json.optJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                // optString gives "" for a missing field.
                items.add(new AudioItem(track.optString("uri"), track.optString("title"),
                        track.optString("description"), AudioItem.Type.parse(track.optString("type"))));
            }
            // Here a missing property becomes null rather than "".
            Playlist playlist = new Playlist(json.optString("id", null), items);
            playlist.name = json.optString("name", null);
            playlist.title = json.optString("title", null);
            playlist.author = json.optString("author", null);
            playlist.description = json.optString("description", null);
            playlist.version = json.optString("version", null);
            playlist.folder = json.optString("folder", null);
            // The cursor stays at -1 and the modes keep their defaults, because the file does not
            // hold them.
            playlist.source = PlaylistSource.FILE;
            return playlist;
        }

        /** Moves to the given state unless the file has been cancelled; false when it has. */
        private synchronized boolean setState(FileState next) {
            // CANCELLED is final, since no call moves the state away from it.
            if (state == FileState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        public boolean isLoading() {
            return state == FileState.LOADING;
        }

        public boolean isSaving() {
            return state == FileState.SAVING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }
    }

    /**
     * Every line gets a '\n' appended, so CRLF becomes LF and the text always ends with a newline.
     */
    static String readAll(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            text.append(line).append('\n');
        }
        return text.toString();
    }
}

/**
 * What a playlist says about itself besides its tracks; a PlaylistExpander carries it over from the
 * list it expands to the expanded one.
 */
class PlaylistProperties {

    public String name;
    public String title;
    public String author;
    public String description;
    public String version;
    public String imageUrl;
    public String folder;
    public String path;
    public int count;
    /** Where playback of the current track starts, in ms. */
    public int startPosition;
    public String startDate;
    public String endDate;
    public String tracksFilename;
    public String type;
    public String flags;
    public String extras;
    public String artwork;
    public String category;
    public String language;
    public String url;
    public String sourceFile;
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    /**
     * Defaults: built from arrays, no repeat, played in order.
     */
    public Playlist.PlaylistSource source = Playlist.PlaylistSource.AUTOMATIC;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    /** The current track's index, -1 for none. */
    int currentIndex = -1;

    /**
     * Copies every field except currentIndex; arrays are copied by reference, so both objects
     * share them.
     */
    void copyPropertiesTo(PlaylistProperties other) {
        other.name = name;
        other.title = title;
        other.author = author;
        other.description = description;
        other.version = version;
        other.imageUrl = imageUrl;
        other.folder = folder;
        other.path = path;
        other.count = count;
        other.startPosition = startPosition;
        other.startDate = startDate;
        other.endDate = endDate;
        other.tracksFilename = tracksFilename;
        other.type = type;
        other.flags = flags;
        other.extras = extras;
        other.artwork = artwork;
        other.category = category;
        other.language = language;
        other.url = url;
        other.sourceFile = sourceFile;
        other.files = files;
        other.titles = titles;
        other.descriptions = descriptions;
        other.trackTypes = trackTypes;
        other.source = source;
        other.repeatMode = repeatMode;
        other.shuffleMode = shuffleMode;
    }
}
