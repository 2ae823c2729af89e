/*
 * Runs as an IntentService that loads, expands and saves a Playlist on its worker thread, and
 * reports each outcome as a local broadcast whose action starts with getActionPrefix().
 * onHandleIntent dispatches by action: loading goes through loadPlaylist, expanding builds a
 * Playlist.PlaylistExpander from four string-array resources, and saving goes through
 * savePlaylist, which an expand can also call. Every status change goes through setStatus, which
 * keeps it in a volatile field and commits it to SharedPreferences so the static readStatus
 * helpers can query it from elsewhere. The loaded or expanded playlist lives in a static field,
 * and cancel intents are acted on in onStartCommand on the main thread while the worker may still
 * be busy.
 */
package com.dranelix.LaguSlankMp3Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio619335_PlaylistManager extends IntentService {

    /**
     * Action strings all begin with getActionPrefix(), followed by "action."; the same prefix plus
     * "broadcast." names the outgoing broadcasts.
     */
    private static final String ACTION_LOAD = "com.dranelix.LaguSlankMp3Offline.Audio619335.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dranelix.LaguSlankMp3Offline.Audio619335.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dranelix.LaguSlankMp3Offline.Audio619335.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dranelix.LaguSlankMp3Offline.Audio619335.PlaylistManager.action.CANCEL";

    // Intent extra keys
    private static final String EXTRA_FILENAME = "com.dranelix.LaguSlankMp3Offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dranelix.LaguSlankMp3Offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dranelix.LaguSlankMp3Offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranelix.LaguSlankMp3Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranelix.LaguSlankMp3Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dranelix.LaguSlankMp3Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranelix.LaguSlankMp3Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.dranelix.LaguSlankMp3Offline.PlaylistManager.extra.PLAYLIST_ID";

    // Playlist shared with the rest of the app
    static private Playlist currentPlaylist;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever loader ran last, for a load or a save, so onStartCommand and onDestroy can
     * mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a cancel intent; checked after a load finishes and before an
     * expand starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an explicit intent for this service with a max age of 0, so loadPlaylist skips the
     * stale check; without that extra onHandleIntent would use 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio619335_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the stale check
        return intent;
    }

    public Audio619335_PlaylistManager() {
        super("Audio619335_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader created by savePlaylist is left alone while status is SAVING, so destroying the
        // service does not mark an in-progress save as cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if ((loader.state == Playlist.PlaylistLoader.LoadState.PENDING)
                    || (loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if ((expander.state == Playlist.PlaylistExpander.ExpandState.PENDING)
                    || (expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is handled here because IntentService queues intents and onHandleIntent would
            // only see this one after the current job finished; the intent is still passed to
            // super below and then ignored by onHandleIntent.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super will start the service, which calls onHandleIntent() to execute the intent:
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Gets the broadcast action name prefix, as defined for this app.
     * @return The common prefix for broadcast action names
     */
    public static String getActionPrefix() {
        return "com.dranelix.LaguSlankMp3Offline.Audio619335.PlaylistManager.";
    }

    /**
     * Returns the current playlist.
     * @return The current loaded/expanded Playlist, or null if none has been set yet.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gets the status for the last operation performed on the current playlist
     * @return The current playlist's status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file is the prefix without its trailing dot,
        // "com.dranelix.LaguSlankMp3Offline.Audio619335.PlaylistManager"; persistStatus derives
        // the same name, and the two must match.
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // Enum.valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus constant name.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Indicates if the playlist manager is currently loading or expanding.
     * @return true if the playlist manager is currently loading or expanding, or false if not.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reflects the last setStatus call even from a component
        // with no reference to the service.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates if the playlist manager is currently expanding.
     * @return true if the playlist manager is currently expanding, or false if not.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates if the playlist manager is currently saving or expanding.
     * @return true if the playlist manager is currently saving or expanding, or false if not.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the playlist manager's current playlist.
     * @param playlist the playlist to set as the manager's current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent always supplies
                // 0 instead.
                final long staleAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, staleAgeMillis);
                    // Check whether loading was cancelled
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent intent4Player = new Intent();
                        intent4Player.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        intent4Player.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        intent4Player.putExtra(EXTRA_FILENAME, filename);
                        intent4Player.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent4Player);
                    } else {
                        // Loading failed: report the status
                        Intent intent4Player = new Intent();
                        intent4Player.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        intent4Player.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        intent4Player.putExtra(EXTRA_STATUS, status.name());
                        intent4Player.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent4Player);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a concurrent setCurrentPlaylist cannot swap the playlist
                // while it is being expanded.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    Playlist playlist = null;
                    final String playlistId = unexpandedPlaylist.id;
                    // Missing resource-ID extras default to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string disables the save here; a null filename still yields
                    // true, so savePlaylist then reports ERROR_SAVING after the expand succeeds.
                    final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Stop if the service was cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it;
                            // the local currentExpander below is used for the actual calls.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            final String[] filenames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.description = unexpandedPlaylist.description;
                            currentExpander.album = unexpandedPlaylist.album;
                            currentExpander.artist = unexpandedPlaylist.artist;
                            currentExpander.genre = unexpandedPlaylist.genre;
                            playlist = currentExpander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                    // The expander may have been cancelled while running
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced with it.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent intent4Player = new Intent();
                        intent4Player.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        intent4Player.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intent4Player.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent4Player);
                        // Saving runs after the EXPANDED broadcast, so the persisted status then
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            // Save the expanded playlist when asked to
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING if currentPlaylist is
                // null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh; every other outcome returns null,
     * with the reason left in status for the caller to broadcast. If the loader ends up cancelled,
     * status stays LOADING here and onHandleIntent sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long staleAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // Captured before loading, so the time the load takes does not count toward the age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && (loader.state != Playlist.PlaylistLoader.LoadState.FAILED)) {
                long diff = now - loader.timestampMillis;
                // Example: with a max age of 86400000 and a file timestamped 25 hours ago, diff is
                // 90000000, which exceeds the limit, so the result is STALE; a timestamp later
                // than now gives a negative diff and is also STALE.
                if (staleAgeMillis > 0L && ((diff < 0) || (diff > staleAgeMillis))) {
                    // Too old (or dated in the future): report as stale
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about a fresh playlist before onHandleIntent publishes
                    // it through currentPlaylist and the PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (!loader.isCancelled()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Every status change is persisted immediately, so readStatus in other components stays in
        // step with the field.
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is on disk before the worker thread
                // moves on to broadcast it.
                editor.commit();
            }
        }
    }

    /**
     * Carries the status name as a string in PLAYLIST_NOT_LOADED and ERROR broadcasts.
     */
    private final static String EXTRA_STATUS = "com.dranelix.LaguSlankMp3Offline.PlaylistManager.extra.STATUS";

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist; since status is SAVING,
            // onDestroy will not mark it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the status as it stands at send time, so callers set the status before calling this;
     * filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent4Player = new Intent();
        intent4Player.setAction(getActionPrefix() + "broadcast.ERROR");
        intent4Player.addCategory(Intent.CATEGORY_DEFAULT);
        intent4Player.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent4Player.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent4Player.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent4Player);
    }

    /**
     * Announces a successful save with the filename that was written.
     */
    private void broadcastSaved(String filename) {
        Intent intent4Player = new Intent();
        intent4Player.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent4Player.addCategory(Intent.CATEGORY_DEFAULT);
        intent4Player.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent4Player);
    }

}
