/*
 * Holds an ordered track list with a cursor and shuffle and repeat rules, plus two helpers around
 * it. PlaylistExpander gathers tracks from a page's string arrays and fetches any .pls or .m3u
 * entry over HTTP to splice in its tracks. Its build method turns the result into a Playlist
 * unless the run failed or was cancelled. PlaylistLoader saves and restores a Playlist, cursor
 * included, as one JSON object in private app storage. Both helpers record progress in a
 * LoaderState that can be read or set from other threads.
 */
package com.mivorio.dev542436.app514676;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a cursor (the current index). The page and AudioService share one
 * instance: the service moves the cursor and sets playerState, the list adapter draws them.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    public enum AdvanceMode { MANUAL }

    /** The owner page's class name. */
    public String id;
    public String title;
    /** The asset folder of the page's bundled tracks, e.g. "Radio252339/radio_playlist_1". */
    public String folder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String artist;
    public String album;
    public String genre;
    public String category;
    public String copyright;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex turns any out-of-range value into -1, for example
     * 3 or -5 on a three-track list.
     */
    private int currentIndex = -1;
    private final Random random = new Random();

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
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps "no current track" from matching a caller's -1.
        return index != -1 && index == currentIndex;
    }

    /** Position of this very object in the list, -1 if absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, so an equal item elsewhere in the list is not found; indexOfUri
            // matches by value instead.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, so the result is -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the cursor on: a random other track when shuffling, wrapping at the end only with ALL_TRACKS. */
    public void next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return;
        }
        // Shuffle needs at least two tracks, because the loop redraws until the index differs from
        // the current one. With one track the sequential rules apply. With no current track (-1),
        // the first draw always stands.
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            int index;
            do {
                index = random.nextInt(items.size());
            } while (index == currentIndex);
            currentIndex = index;
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
    }

    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Ignores shuffle. Example with 3 tracks: 2 goes to 1, then 0. From 0 it goes to 2 with
        // ALL_TRACKS and otherwise stays. From -1 it starts at 0.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (currentIndex == -1) {
            currentIndex = 0;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        }
    }

    /** Same playlist by id (the owner page), not necessarily the same object. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids never match, not even one object compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** A no-op hook the pages call before comparing playlists. */
    public static void prepare() {
    }

    /** True when a track of the page is a "playlist" entry, which the PlaylistManager must expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Only indexes present in both arrays are checked. Type words are trimmed and compared
        // ignoring case.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("playlist".equalsIgnoreCase(types[i].trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a Playlist from the page's track arrays. The type words are live, file, asset and playlist;
     * a playlist entry (a .pls or .m3u URL) is fetched and replaced by its tracks (expand only).
     */
    public static class PlaylistExpander {
        public String ownerClassName;
        /** The page's folder literal; becomes Playlist.folder. */
        public String name;
        public String title;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String artist;
        public String album;
        public String genre;
        public String category;
        public String copyright;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread is seen by the expand loop, which checks
         * it before each entry.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String ownerClassName, String title) {
            this.ownerClassName = ownerClassName;
            this.title = title;
        }

        /** Adds the live, file and asset tracks of the arrays; playlist entries need expand(). */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(typesRes);
            // titles, descriptions and types must each have at least as many entries as files. A
            // type word other than live, file, asset or playlist makes parseType throw
            // IllegalArgumentException.
            for (int i = 0; i < files.length; i++) {
                String word = types[i].trim().toLowerCase();
                if (!"playlist".equals(word)) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], parseType(word)));
                }
            }
            return this;
        }

        /** Adds every track; each playlist entry is fetched over HTTP (call off the main thread). */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // items is not cleared, so tracks already added by fromResources stay and the expanded
            // ones follow them.
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                // A cancel stops the loop before the next entry; a fetch already under way still
                // completes.
                for (int i = 0; i < files.length && state != PlaylistLoader.LoaderState.CANCELLED; i++) {
                    String word = types[i].trim().toLowerCase();
                    if ("playlist".equals(word)) {
                        // The entry's own title is not used. Its tracks take titles from the
                        // fetched file, and all of them share the entry's description.
                        items.addAll(parsePlaylist(files[i], fetch(files[i]), descriptions[i]));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], parseType(word)));
                    }
                }
                // Only a run that was not cancelled becomes FINISHED.
                if (state == PlaylistLoader.LoaderState.RUNNING) {
                    state = PlaylistLoader.LoaderState.FINISHED;
                }
            } catch (IOException e) {
                e.printStackTrace();
                state = PlaylistLoader.LoaderState.FAILED;
            }
            return this;
        }

        /** The playlist, or null when expand failed or was cancelled. */
        public Playlist build() {
            // PENDING and RUNNING still build, so a builder filled only by fromResources yields a
            // playlist.
            if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            // folder and title fall back on each other, so either one alone fills both.
            playlist.folder = name != null ? name : title;
            playlist.title = title != null ? title : name;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.category = category;
            playlist.copyright = copyright;
            // The items go into the Playlist's own list, so later additions to the builder do not
            // reach it.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        static AudioItem.Type parseType(String word) {
            switch (word) {
                case "live":
                    return AudioItem.Type.LIVE;
                case "file":
                    return AudioItem.Type.FILE;
                case "asset":
                    return AudioItem.Type.ASSET;
                default:
                    throw new IllegalArgumentException("Unknown track type: " + word);
            }
        }

        private static String fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try {
                // Only 200 is accepted; any other status becomes an IOException, including a
                // redirect that was not followed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                // The body is decoded as UTF-8 whatever charset the server names.
                return new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
            } finally {
                // disconnect runs on success and on failure.
                connection.disconnect();
            }
        }

        /** Parses a .pls ("[playlist]", FileN=, TitleN=) or an .m3u (#EXTINF:len,title then the URL). */
        static List<AudioItem> parsePlaylist(String baseUrl, String text, String description) throws IOException {
            List<AudioItem> result = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new java.io.StringReader(text));
            List<String> lines = new ArrayList<>();
            // Blank lines are dropped and the rest are trimmed, so the format check below sees the
            // first real line.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.trim().length() > 0) {
                    lines.add(line.trim());
                }
            }
            // .pls is chosen only when the first non-blank line is "[playlist]", in any case.
            // Everything else is read as .m3u, including plain lists of URLs.
            if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
                java.util.TreeMap<Integer, String[]> entries = new java.util.TreeMap<>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    // Lines with no '=', or with '=' first, get an empty key and are skipped. Keys
                    // such as NumberOfEntries or Version match neither prefix and are skipped too.
                    String key = eq > 0 ? line.substring(0, eq).toLowerCase() : "";
                    String value = eq > 0 ? line.substring(eq + 1).trim() : "";
                    int slot = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : -1;
                    if (slot >= 0) {
                        try {
                            // The number follows the prefix: "File3" gives 3 and "Title12" gives
                            // 12. A bare "File" or "FileX" throws.
                            int n = Integer.parseInt(key.substring(slot == 0 ? 4 : 5));
                            if (!entries.containsKey(n)) {
                                entries.put(n, new String[2]);
                            }
                            entries.get(n)[slot] = value;
                        } catch (NumberFormatException e) {
                            throw new IOException("Bad .pls line: " + line);
                        }
                    }
                }
                // The TreeMap yields entries by number, so File10 comes after File2 whatever the
                // line order. A Title with no File adds nothing.
                for (String[] entry : entries.values()) {
                    if (entry[0] != null) {
                        result.add(track(baseUrl, entry[0], entry[1], description));
                    }
                }
            } else {
                String pendingTitle = null;
                for (String line : lines) {
                    // An #EXTINF title is held for the next URL line only; "#EXTINF:-1,My Song"
                    // gives "My Song".
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (!line.startsWith("#")) {
                        result.add(track(baseUrl, line, pendingTitle, description));
                        pendingTitle = null;
                    }
                }
            }
            return result;
        }

        private static AudioItem track(String baseUrl, String location, String title, String description) throws IOException {
            String uri = new URL(new URL(baseUrl), location).toString();
            if (title == null || title.length() == 0) {
                // A missing title becomes the last path segment, "b.mp3" in the example.
                title = uri.substring(uri.lastIndexOf('/') + 1);
            }
            return new AudioItem(uri, title, description, AudioItem.Type.FILE);
        }
    }

    /** Reads and writes a Playlist as JSON in a file of the app's private storage. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can set it, for example to CANCELLED, while load
         * or save runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when it is absent. */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                // The whole file is read into memory and decoded as UTF-8 before parsing.
                JSONObject json = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
                // A missing timestamp throws JSONException, which is rethrown as an IOException
                // naming the file.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                // A state set by another thread during the read is kept, not overwritten.
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // Taken at save time and also written into the file, so a later load reads it
                // back.
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8));
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            // A null field leaves its key out of the object, and fromJson's optString defaults
            // turn the missing key back into null.
            json.put("timestamp", timestamp);
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("folder", p.folder);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            // The cursor is saved as is. fromJson passes it through setCurrentIndex, so a value
            // out of range for the saved items becomes -1.
            json.put("currentIndex", p.currentIndex);
            json.put("description", p.description);
            json.put("author", p.author);
            json.put("imageUrl", p.imageUrl);
            json.put("link", p.link);
            json.put("artist", p.artist);
            json.put("album", p.album);
            json.put("genre", p.genre);
            json.put("category", p.category);
            json.put("copyright", p.copyright);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("type", item.type.name());
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.folder = json.optString("folder", null);
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.link = json.optString("link", null);
            p.artist = json.optString("artist", null);
            p.album = json.optString("album", null);
            p.genre = json.optString("genre", null);
            p.category = json.optString("category", null);
            p.copyright = json.optString("copyright", null);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                // uri, title and type are required for each item. description, artist, album and
                // year default to empty strings, not null.
                AudioItem item = new AudioItem(o.getString("uri"), o.getString("title"), o.optString("description", ""),
                        AudioItem.Type.valueOf(o.getString("type")));
                item.artist = o.optString("artist", "");
                item.album = o.optString("album", "");
                item.year = o.optString("year", "");
                p.items.add(item);
            }
            // Set after the items are added, because setCurrentIndex checks the index against
            // them.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }
    }

    /**
     * Reads to the end of the stream into memory; the caller closes the stream.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
