package com.galberia.siminyimbozotempya;

import android.content.Context;

import com.galberia.siminyimbozotempya.Playlist.PlaylistFile.PlaylistFileState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its metadata. PlaylistFile reads and writes one to a file in the
 * app's files dir; PlaylistBuilder makes one from the track arrays of the resources.
 */
public class Playlist {

    public String id, name, title, creator, description, image;

    public List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A cancelled state stays cancelled: the managers set CANCELLED from the main thread while
     * the worker thread moves the state on.
     */
    private static PlaylistFileState advance(PlaylistFileState current, PlaylistFileState next) {
        return (current == PlaylistFileState.CANCELLED) ? current : next;
    }

    /**
     * The playlist as a JSON file of the given name in the app's files dir. Its timestamp is the
     * time the file was last written (the file's last-modified time).
     */
    public static class PlaylistFile {

        public enum PlaylistFileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread; a read that sees it stops.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;

        public long timestamp;

        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist p) {
            playlist = p;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void read(Context c, String fileName) throws IOException {
            state = advance(state, PlaylistFileState.RUNNING);
            try (InputStream in = c.openFileInput(fileName)) {
                timestamp = c.getFileStreamPath(fileName).lastModified();
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    text.write(buffer, 0, count);
                }
                if (!isCancelled()) {
                    playlist = fromJson(new JSONObject(text.toString("UTF-8")));
                }
                state = advance(state, PlaylistFileState.FINISHED);
            } catch (IOException | JSONException e) {
                state = advance(state, PlaylistFileState.FAILED);
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        /**
         * @return the playlist that was read, or null if none was
         */
        public Playlist toPlaylist(Context c) {
            return playlist;
        }

        public void write(Context c, String fileName) throws IOException {
            state = advance(state, PlaylistFileState.RUNNING);
            try (OutputStream out = c.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                state = advance(state, PlaylistFileState.FAILED);
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            timestamp = c.getFileStreamPath(fileName).lastModified();
            state = advance(state, PlaylistFileState.FINISHED);
        }

        public boolean hasFailed() {
            return state == PlaylistFileState.FAILED;
        }

        public boolean isRunning() {
            return state == PlaylistFileState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistFileState.PENDING;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem track : p.tracks) {
                tracks.put(new JSONObject().put("id", track.id).put("title", track.title)
                        .put("description", track.description).put("file", track.file)
                        .put("type", track.type));
            }
            return new JSONObject().put("id", p.id).put("name", p.name).put("title", p.title)
                    .put("creator", p.creator).put("description", p.description)
                    .put("image", p.image).put("tracks", tracks);
        }

        /**
         * Stops adding tracks once the state is CANCELLED.
         */
        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist(text(json, "id"), text(json, "name"));
            p.title = text(json, "title");
            p.creator = text(json, "creator");
            p.description = text(json, "description");
            p.image = text(json, "image");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; (i < tracks.length()) && !isCancelled(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                p.tracks.add(new AudioItem(text(track, "id"), text(track, "title"),
                        text(track, "description"), text(track, "file"), text(track, "type")));
            }
            return p;
        }

        /**
         * A null value is written as no key, so a missing key reads back as null.
         */
        private static String text(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }

    /**
     * Makes a playlist from parallel arrays of track files, titles, descriptions and types. An
     * array shorter than files gives null for the tracks past its end.
     */
    public static class PlaylistBuilder {

        public String title, creator, description, image;

        private final String id, name;

        private final List<AudioItem> tracks = new ArrayList<>();

        private volatile PlaylistFileState state = PlaylistFileState.PENDING;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per entry of files, with its index in the playlist as its id. Stops
         * adding once cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            state = advance(state, PlaylistFileState.RUNNING);
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                tracks.add(new AudioItem(String.valueOf(tracks.size()), entry(titles, i),
                        entry(descriptions, i), files[i], entry(types, i)));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.title = title;
            playlist.creator = creator;
            playlist.description = description;
            playlist.image = image;
            playlist.tracks.addAll(tracks);
            state = advance(state, PlaylistFileState.FINISHED);
            return playlist;
        }

        public void cancel() {
            state = PlaylistFileState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistFileState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistFileState.PENDING;
        }

        private static String entry(String[] values, int i) {
            return (i < values.length) ? values[i] : null;
        }
    }
}
