package com.dranelix.LaguSlankMp3Offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind it (START) to read its state
 * and start it with PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it reports every change with
 * local broadcasts. It binds the cache service, so that a downloaded track plays from its file.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlayerState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.dranelix.LaguSlankMp3Offline.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dranelix.LaguSlankMp3Offline.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dranelix.LaguSlankMp3Offline.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.dranelix.LaguSlankMp3Offline.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.dranelix.LaguSlankMp3Offline.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.dranelix.LaguSlankMp3Offline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.dranelix.LaguSlankMp3Offline.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.dranelix.LaguSlankMp3Offline.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dranelix.LaguSlankMp3Offline.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED = "com.dranelix.LaguSlankMp3Offline.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.dranelix.LaguSlankMp3Offline.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dranelix.LaguSlankMp3Offline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.dranelix.LaguSlankMp3Offline.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.dranelix.LaguSlankMp3Offline.broadcast.ERROR";

    private static final String EXTRA_STATE = "com.dranelix.LaguSlankMp3Offline.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.dranelix.LaguSlankMp3Offline.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.dranelix.LaguSlankMp3Offline.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.dranelix.LaguSlankMp3Offline.extra.ERROR_MESSAGE";

    /**
     * The running service, for the playlist manager's static calls. The manager calls them on its
     * worker thread, so the field is volatile and the work is posted to the main thread.
     */
    private static volatile AudioService instance;

    /**
     * The screens set this to 0 whenever they hand the service a playlist.
     */
    public int queueIndex;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    /**
     * The track in the player and its index in the playlist; both are kept after a stop.
     */
    private AudioItem currentItem;
    private int trackIndex = -1;
    /**
     * True when the player reads its track from the network.
     */
    private boolean streaming;
    private AudioCacheService cacheService;
    /**
     * A PLAY request that waits for its playlist to be loaded; pendingPlaylistId is null when
     * there is none.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheService = null;
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy()
    {
        if (instance == this)
            instance = null;
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
            onPlayIntent(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        // While stopped, previous and next only move the playlist's cursor.
        else if (ACTION_PREVIOUS.equals(action))
        {
            if ((playlist != null) && playlist.previous() && (state != PlayerState.Stopped))
                startTrack(playlist.getCurrentIndex());
        }
        else if (ACTION_NEXT.equals(action))
        {
            if ((playlist != null) && playlist.advance(Playlist.Advance.MANUAL) && (state != PlayerState.Stopped))
                startTrack(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY that names another playlist than the service's (the play-after-download entry) sends
     * its load intent and plays once onPlaylistLoaded brings that playlist.
     */
    private void onPlayIntent(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if ((playlistId != null) && (loadIntent != null)
                && ((playlist == null) || !playlistId.equals(playlist.id)))
        {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            try
            {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                pendingPlaylistId = null;
                sendError(e.getMessage());
            }
            return;
        }
        play(index);
    }

    /**
     * Resumes when paused on that track (index -1 means the playlist's current track); otherwise
     * starts the track from its beginning.
     */
    private void play(int index)
    {
        if (playlist == null)
            return;
        if (index < 0)
            index = playlist.getCurrentIndex();
        if ((state == PlayerState.Paused) && (player != null) && (index == trackIndex)
                && AudioItem.areSame(playlist.getItemAt(index), currentItem))
        {
            player.start();
            setState(PlayerState.Playing);
        }
        else
            startTrack(index);
    }

    private void startTrack(int index)
    {
        AudioItem item = (playlist != null) ? playlist.getItemAt(index) : null;
        if (item == null)
        {
            stop();
            return;
        }
        releasePlayer();
        boolean trackChanged = (index != trackIndex);
        playlist.setCurrentIndex(index);
        trackIndex = index;
        currentItem = item;
        if (trackChanged)
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        String cachedPath = getCachedPath(item);
        streaming = !item.isAsset() && (cachedPath == null);
        try
        {
            if (item.isAsset())
            {
                String path = item.uri;
                String folder = playlist.folder;
                if ((folder != null) && (folder.length() > 0))
                    path = folder + "/" + path;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try
                {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    afd.close();
                }
            }
            else
                player.setDataSource(streaming ? item.uri : cachedPath);
            setState(PlayerState.Preparing);
            Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingTitle());
            broadcast(textIntent);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            String message = e.getMessage();
            if (message == null)
                message = getString(R.string.audio_service_error_opening, item.title);
            fail(message);
        }
    }

    /**
     * The file of a downloaded track, or null when the track is not downloaded or its file has
     * gone.
     */
    private String getCachedPath(AudioItem item)
    {
        if ((cacheService == null) || !cacheService.isItemDownloaded(item.uri))
            return null;
        String path = cacheService.getItemPath(item.uri);
        return new File(path).exists() ? path : null;
    }

    private void pause()
    {
        if ((state == PlayerState.Playing) && (player != null))
        {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    /**
     * Stopped goes out before the error, because the screen clears its title line on Stopped.
     */
    private void fail(String message)
    {
        stop();
        sendError(message);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState)
    {
        if (playlist != null)
            playlist.playbackState = newState;
        if (newState != state)
        {
            state = newState;
            Intent intent = new Intent(BROADCAST_STATE_CHANGED);
            intent.putExtra(EXTRA_STATE, newState.name());
            broadcast(intent);
        }
    }

    private void sendError(String message)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if ((mp == player) && (state == PlayerState.Preparing))
        {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * At a track's end the playlist's repeat and shuffle modes choose the next track; when there
     * is none, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player)
            return;
        if ((playlist != null) && playlist.advance(Playlist.Advance.AUTOMATIC))
            startTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == player)
        {
            String title = (currentItem != null) ? currentItem.title : "";
            fail(getString(R.string.audio_service_error_playing, title, what));
        }
        return true;
    }

    /**
     * Called by the playlist manager on its worker thread once it has loaded a saved playlist. A
     * PLAY request waiting for that playlist plays now.
     */
    static void onPlaylistLoaded(final Playlist loaded)
    {
        final AudioService service = instance;
        if ((service != null) && (loaded != null))
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.playPending(loaded);
                }
            });
        }
    }

    /**
     * Called by the playlist manager on its worker thread with the playlist it has just rebuilt
     * with its tracks. A PLAY request waiting for that playlist plays from it, as after a load.
     */
    static void onPlaylistExpanded(final Playlist expanded)
    {
        onPlaylistLoaded(expanded);
    }

    /**
     * The pending track is the one at its index; when the title sent with the request names
     * another track, the first track with that title is played instead.
     */
    private void playPending(Playlist loaded)
    {
        if ((pendingPlaylistId == null) || !pendingPlaylistId.equals(loaded.id))
            return;
        pendingPlaylistId = null;
        int index = pendingTrackIndex;
        AudioItem item = loaded.getItemAt(index);
        if ((pendingTitle != null) && ((item == null) || !pendingTitle.equals(item.title)))
        {
            for (int i = 0; i < loaded.size(); i++)
            {
                if (pendingTitle.equals(loaded.getItemAt(i).title))
                {
                    index = i;
                    break;
                }
            }
        }
        setPlaylist(loaded);
        startTrack(index);
    }

    /**
     * Drops a PLAY request that waits for its playlist to load; when stopPlayback is true,
     * playback stops too.
     */
    public void reset(boolean stopPlayback)
    {
        pendingPlaylistId = null;
        if (stopPlayback)
            stop();
    }

    public PlayerState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    public boolean isPreparing()
    {
        return state == PlayerState.Preparing;
    }

    /**
     * True while the player holds a remote or live track that plays from its URI, not from its
     * downloaded file.
     */
    public boolean isStreaming()
    {
        return (player != null) && streaming;
    }

    /**
     * True once the player has prepared its track, while it plays or is paused.
     */
    public boolean hasTrack()
    {
        return (player != null) && ((state == PlayerState.Playing) || (state == PlayerState.Paused));
    }

    /**
     * The position in milliseconds, or -1 when there is no track.
     */
    public int getPosition()
    {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * The duration in milliseconds, or -1 when there is no track.
     */
    public int getDuration()
    {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if (hasTrack())
        {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public String getNowPlayingTitle()
    {
        return ((currentItem != null) && (currentItem.title != null)) ? currentItem.title : "";
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (playlist != null)
            playlist.playbackState = state;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }
}
