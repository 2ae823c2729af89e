package com.dranelix.LaguSlankMp3Offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a cursor (currentIndex) and the modes that decide which track follows.
 * PlaylistExpander builds one from the track arrays; PlaylistLoader saves one to an app-private
 * JSON file and loads it back.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum CreationMode
    {
        AUTOMATIC
    }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: a track ended.
     */
    public enum Advance
    {
        MANUAL,
        AUTOMATIC
    }

    // The file that the screen saves its playlist to, inside the app's files dir
    private static final String SAVED_PLAYLIST_FILENAME = "Audio619335_playlist.json";
    // Every playlist built from the track arrays plays assets under assets/music/
    private static final String ASSETS_FOLDER = "music";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public String id;
    public String name;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String genre;
    public String ownerClass;
    public String folder;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder;
    public int currentIndex = -1;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public CreationMode creationMode;
    public AudioService.PlayerState playbackState = AudioService.PlayerState.Stopped;

    private Playlist()
    {
    }

    /**
     * Builds the playlist that the loader has just loaded.
     * @param loader A loader whose load() has returned.
     * @param context The context the playlist was loaded in.
     */
    public Playlist(PlaylistLoader loader, Context context)
    {
        Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        title = loaded.title;
        description = loaded.description;
        album = loaded.album;
        artist = loaded.artist;
        genre = loaded.genre;
        ownerClass = loaded.ownerClass;
        folder = loaded.folder;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        currentIndex = loaded.currentIndex;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        creationMode = loaded.creationMode;
    }

    /**
     * @return true when the screen's saved playlist file is there to load.
     */
    public static boolean hasSavedPlaylist(Context context)
    {
        return context.getFileStreamPath(SAVED_PLAYLIST_FILENAME).exists();
    }

    /**
     * Called before a playlist is handed to the audio service. A playlist keeps no state across
     * instances that could be out of step, so there is nothing to check.
     */
    public static void validateState()
    {
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return (index >= 0) && (index < size());
    }

    /**
     * @return The item at index, or null when the index is not valid.
     */
    public AudioItem getItemAt(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUriAt(int index)
    {
        AudioItem item = getItemAt(index);
        return (item != null) ? item.uri : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItemAt(currentIndex);
    }

    /**
     * @return The index of the current track, or -1 when the playlist is empty.
     */
    public int getCurrentIndex()
    {
        return (size() == 0) ? -1 : currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    /**
     * @return true when index is a track that can be played: a valid index whose item has a uri.
     */
    public boolean isSelectable(int index)
    {
        AudioItem item = getItemAt(index);
        return (item != null) && (item.uri != null);
    }

    /**
     * @return true when other is the same playlist (the same id); false for null.
     */
    public boolean matches(Playlist other)
    {
        return (other != null) && ((id == null) ? (other.id == null) : id.equals(other.id));
    }

    /**
     * Makes a new random shuffleOrder holding every index once.
     */
    public void shuffle()
    {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
        {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track (in shuffleOrder when shuffling). A MANUAL advance wraps round from
     * the last track to the first. An AUTOMATIC one (a track ended) stays on the track with
     * ONE_TRACK, wraps round with ALL_TRACKS and stops at the last track with OFF.
     * @return true when there is a track to play, at the new current index.
     */
    public boolean advance(Advance how)
    {
        if (size() == 0)
        {
            return false;
        }
        if ((how == Advance.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK))
        {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= size())
        {
            if ((how == Advance.AUTOMATIC) && (repeatMode == RepeatMode.OFF))
            {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves back one track (in shuffleOrder when shuffling), wrapping round to the last.
     * @return true when the playlist is not empty.
     */
    public boolean previous()
    {
        if (size() == 0)
        {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0)
        {
            position = size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    // The position of index in the play order; -1 when it is not there
    private int positionOf(int index)
    {
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            // The screen sets SHUFFLE on playlists that were built or saved without an order.
            if ((shuffleOrder == null) || (shuffleOrder.size() != size()))
            {
                shuffle();
            }
            return shuffleOrder.indexOf(index);
        }
        return index;
    }

    // The index at position in the play order
    private int indexAt(int position)
    {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder.get(position) : position;
    }

    private JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("title", title);
        json.put("description", description);
        json.put("album", album);
        json.put("artist", artist);
        json.put("genre", genre);
        json.put("ownerClass", ownerClass);
        json.put("folder", folder);
        json.put("currentIndex", currentIndex);
        json.put("shuffleMode", nameOf(shuffleMode));
        json.put("repeatMode", nameOf(repeatMode));
        json.put("creationMode", nameOf(creationMode));
        if (shuffleOrder != null)
        {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        JSONArray itemsJson = new JSONArray();
        for (AudioItem item : items)
        {
            JSONObject itemJson = new JSONObject();
            itemJson.put("uri", item.uri);
            itemJson.put("title", item.title);
            itemJson.put("description", item.description);
            itemJson.put("artist", item.artist);
            itemJson.put("album", item.album);
            itemJson.put("year", item.year);
            itemJson.put("source", nameOf(item.source));
            itemsJson.put(itemJson);
        }
        json.put("items", itemsJson);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException
    {
        Playlist playlist = new Playlist();
        playlist.id = textOf(json, "id");
        playlist.name = textOf(json, "name");
        playlist.title = textOf(json, "title");
        playlist.description = textOf(json, "description");
        playlist.album = textOf(json, "album");
        playlist.artist = textOf(json, "artist");
        playlist.genre = textOf(json, "genre");
        playlist.ownerClass = textOf(json, "ownerClass");
        playlist.folder = textOf(json, "folder");
        playlist.currentIndex = json.getInt("currentIndex");
        playlist.shuffleMode = enumOf(ShuffleMode.class, json, "shuffleMode");
        playlist.repeatMode = enumOf(RepeatMode.class, json, "repeatMode");
        playlist.creationMode = enumOf(CreationMode.class, json, "creationMode");
        if (!json.isNull("shuffleOrder"))
        {
            JSONArray orderJson = json.getJSONArray("shuffleOrder");
            playlist.shuffleOrder = new ArrayList<>();
            for (int i = 0; i < orderJson.length(); i++)
            {
                playlist.shuffleOrder.add(orderJson.getInt(i));
            }
        }
        JSONArray itemsJson = json.getJSONArray("items");
        for (int i = 0; i < itemsJson.length(); i++)
        {
            JSONObject itemJson = itemsJson.getJSONObject(i);
            AudioItem item = new AudioItem(textOf(itemJson, "uri"), textOf(itemJson, "title"),
                    textOf(itemJson, "description"), enumOf(AudioItem.Source.class, itemJson, "source"));
            item.artist = textOf(itemJson, "artist");
            item.album = textOf(itemJson, "album");
            item.year = textOf(itemJson, "year");
            playlist.items.add(item);
        }
        return playlist;
    }

    // JSONObject.put drops a null value, so a missing key reads back as null.
    private static String textOf(JSONObject json, String key) throws JSONException
    {
        return json.isNull(key) ? null : json.getString(key);
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, JSONObject json, String key) throws JSONException
    {
        return json.isNull(key) ? null : Enum.valueOf(type, json.getString(key));
    }

    private static String nameOf(Enum<?> value)
    {
        return (value != null) ? value.name() : null;
    }

    /**
     * Builds a playlist from track arrays. The screen adds the tracks on its own thread with
     * addTracks; the playlist manager adds them on its worker thread with expand, which cancel()
     * can stop between two tracks.
     */
    public static class PlaylistExpander
    {
        public enum ExpandState
        {
            PENDING,
            RUNNING,
            LOAD_DEFAULT,
            COMPLETED,
            CANCELLED
        }

        // Written by cancel() on the main thread while expand() runs on the worker thread
        public volatile ExpandState state = ExpandState.PENDING;
        public String name;
        public CreationMode creationMode = CreationMode.AUTOMATIC;
        public ShuffleMode initialShuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode initialRepeatMode = RepeatMode.OFF;
        public String ownerClass;
        public String description;
        public String album;
        public String artist;
        public String genre;

        private String id;
        private String title;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * An expander whose id is set later through name; its title is the app's label.
         */
        public PlaylistExpander(Context context)
        {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one item per file. The arrays run in parallel; each type is an AudioItem.Source name.
         */
        public void addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            for (int i = 0; i < files.length; i++)
            {
                addTrack(files, titles, descriptions, types, i);
            }
        }

        /**
         * Adds the tracks like addTracks, stopping early when cancel() is called meanwhile.
         * @return This expander, to build() from.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // A cancel() that came before the start is kept
            if (!isCancelled())
            {
                state = ExpandState.RUNNING;
            }
            for (int i = 0; (i < files.length) && !isCancelled(); i++)
            {
                addTrack(files, titles, descriptions, types, i);
            }
            if (!isCancelled())
            {
                state = ExpandState.COMPLETED;
            }
            return this;
        }

        private void addTrack(String[] files, String[] titles, String[] descriptions, String[] types, int i)
        {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.valueOf(types[i])));
        }

        public void cancel()
        {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == ExpandState.CANCELLED;
        }

        /**
         * @return A playlist of the added tracks in the "music" folder. Without an id, name is
         * both its id and its name.
         */
        public Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.id = (id != null) ? id : name;
            playlist.name = (name != null) ? name : id;
            playlist.title = title;
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.ownerClass = ownerClass;
            playlist.folder = ASSETS_FOLDER;
            playlist.items = new ArrayList<>(items);
            playlist.creationMode = creationMode;
            playlist.shuffleMode = initialShuffleMode;
            playlist.repeatMode = initialRepeatMode;
            if (initialShuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }
    }

    /**
     * Saves a playlist to an app-private file as JSON, with the time of the save, and loads it
     * back.
     */
    public static class PlaylistLoader
    {
        public enum LoadState
        {
            PENDING,
            RUNNING,
            COMPLETED,
            CANCELLED,
            FAILED
        }

        // Written by the playlist manager on the main thread to cancel a load
        public volatile LoadState state = LoadState.PENDING;
        // When the loaded playlist was saved
        public long timestampMillis;

        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the playlist from the app-private file filename.
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when the file cannot be read or is not a saved playlist.
         */
        public void load(Context context, String filename) throws IOException
        {
            // A cancel that came before the start is kept
            if (!isCancelled())
            {
                state = LoadState.RUNNING;
            }
            try
            {
                InputStream in = context.openFileInput(filename);
                try
                {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1)
                    {
                        bytes.write(buffer, 0, count);
                    }
                    JSONObject json = new JSONObject(new String(bytes.toByteArray(), UTF_8));
                    timestampMillis = json.getLong("timestampMillis");
                    playlist = fromJson(json);
                }
                finally
                {
                    in.close();
                }
            }
            catch (JSONException | IllegalArgumentException ex)
            {
                // IllegalArgumentException: a mode or source name that is no constant
                state = LoadState.FAILED;
                throw new IOException("Not a saved playlist: " + filename, ex);
            }
            catch (IOException ex)
            {
                state = LoadState.FAILED;
                throw ex;
            }
            if (!isCancelled())
            {
                state = LoadState.COMPLETED;
            }
        }

        /**
         * Writes the playlist to the app-private file filename, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException
        {
            state = LoadState.RUNNING;
            try
            {
                timestampMillis = System.currentTimeMillis();
                JSONObject json = playlist.toJson();
                json.put("timestampMillis", timestampMillis);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try
                {
                    out.write(json.toString().getBytes(UTF_8));
                }
                finally
                {
                    out.close();
                }
            }
            catch (JSONException ex)
            {
                state = LoadState.FAILED;
                throw new IOException("Cannot save the playlist to " + filename, ex);
            }
            catch (IOException ex)
            {
                state = LoadState.FAILED;
                throw ex;
            }
            state = LoadState.COMPLETED;
        }
    }
}
