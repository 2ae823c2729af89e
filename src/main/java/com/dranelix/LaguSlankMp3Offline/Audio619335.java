/*
 * Shows a list of audio tracks and drives playback through a bound AudioService and downloads
 * through a bound AudioCacheService; from a track's menu the user can also set it as a ringtone,
 * notification or alarm sound, share it, or view its info. The playlist is either built at once
 * from string-array resources or, when a saved one exists, loaded, expanded and saved by
 * Audio619335_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * applies. Playback changes come back from the service as broadcasts to AudioServiceReceiver,
 * which updates the seek bar, title and play/pause buttons, and CacheSyncTask brings cache entries
 * in line with files on disk and the player. The playlist field, both service references and the
 * pending ringtone and track-info fields are shared by these paths. Services are bound and
 * receivers registered in onStart and released in onStop, so most code checks the services for
 * null.
 */
package com.dranelix.LaguSlankMp3Offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity passes itself three times to AudioListAdapter in refreshAdapter, so row taps arrive
 * in onItemClick and long presses in onCreateItemContextMenu; taps on the music control buttons
 * arrive in onClick.
 */
public class Audio619335 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{

    /**
     * getEventName lowercases this prefix and appends "_event", so the name it builds is
     * "audio_event".
     */
    private static final String EVENT_PREFIX = "Audio";

    /**
     * The same file name goes to the playlist manager for LOAD, EXPAND and SAVE and into the load
     * intent attached to an auto-play request, so all of them read and write one saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio619335_playlist.json";
    /**
     * Intent extra keys: TRACK_INDEX_KEY carries the row on play requests, PLAYER_TYPE_KEY is sent
     * as 0 with play and start requests, TITLE_KEY carries the title for auto-play, and
     * FROM_URI_KEY names the track's URI for cache and download requests.
     */
    private static final String TITLE_KEY = "com.dranelix.LaguSlankMp3Offline.extra.TITLE";
    private static final String PLAYER_TYPE_KEY = "com.dranelix.LaguSlankMp3Offline.extra.PLAYER_TYPE";
    private static final String TRACK_INDEX_KEY = "com.dranelix.LaguSlankMp3Offline.extra.TRACK_INDEX";
    private static final String FROM_URI_KEY = "com.dranelix.LaguSlankMp3Offline.extra.FROM_URI";

    /**
     * Context menu entries keep the action in their group id and the track row in their item id,
     * and onContextItemSelected switches on the group. The first three ids equal the type codes 1,
     * 2 and 3 that ensureStoragePermission, requestWriteSettings and onRequestPermissionsResult
     * use for ringtone, notification and alarm sounds.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int ALARM_SOUND_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int PLAY_TRACK_GROUP_ID = 11;
    private static final int DOWNLOAD_TRACK_GROUP_ID = 12;
    private static final int STOP_DOWNLOAD_GROUP_ID = 13;
    private static final int PLAY_CACHED_GROUP_ID = 14;
    private static final int RESUME_CACHED_GROUP_ID = 15;
    private static final int PAUSE_CACHED_GROUP_ID = 16;
    private static final int STOP_CACHED_GROUP_ID = 17;
    private static final int RESET_CACHED_GROUP_ID = 18;
    private static final int UNDOWNLOAD_CACHED_GROUP_ID = 19;

    /**
     * Ids for the managed dialogs: DIALOG_GET_TRACK_INFO is the spinner shown while metadata
     * loads, and DIALOG_TRACK_INFO is the result dialog that showTrackInfo opens after removing
     * the spinner.
     */
    static private final int DIALOG_TRACK_INFO = 2;
    static private final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // 86,400,000 ms = 24 hours
    private static final long MAX_REEXPAND_AGE = 86400000L;

    /**
     * Keys in the activity's own getPreferences file, not the named file from getPrefs:
     * saveScrollPosition writes all three and restoreScrollPosition reads the row index.
     */
    final private static String ROW_INDEX_PREFERENCE = "listIndex";
    final private static String PLAYER_STATE_PREFERENCE = "playerState";
    final private static String CURRENT_TRACK_PREFERENCE = "currentTrack";

    private static boolean autoAdvance = true;
    /**
     * Static, so one instance serves every instance of this activity; isParentReachable delegates
     * to it.
     */
    private static AndromoActivity.ParentNavigation parentNavigation = new AndromoActivity.ParentNavigation();

    private int toolbarColor;
    private String statusText;
    /**
     * Taken from the binder when the connection comes up; it is null before binding and after
     * onDestroy, and the reference's get() may yield nothing, so nearly every use checks it.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null check in onStart keeps any of them from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * While this is null, the context menu offers fewer download entries and the download, delete
     * and auto-play actions send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog from the
     * trackInfo fields below.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog shows so it can be rebuilt after recreation;
     * onSaveInstanceState stores them and onCreate reads them back.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while metadata for this item is being fetched; it is saved under
     * "GettingTrackInfo", so a recreated activity knows a fetch was under way and treats track
     * info as in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata loader, kept so that cancelling the spinner or destroying the activity
     * can cancel it.
     */
    TrackInfoLoader infoLoadTask;
    /**
     * URI of the last live stream whose info lookup produced no listener details;
     * isDifferentFromLast compares against it so the same stream is not queried again. Being
     * volatile, a write made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when a saved playlist exists; it decides whether onStop saves the playlist and whether
     * onRestart reloads or re-expands it, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true and the service is connected, the first row is played once the playlist is shown;
     * refreshAdapter and onServiceConnected clear it after acting.
     */
    private boolean pendingAutoPlay;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu exists; onCreateOptionsMenu starts
     * the spinner when it finds this set, and it is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist comes from a saved
     * file.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open; its OK and cancel handlers clear it, and onPrepareDialog
     * fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStatusTracker cacheStatusTracker;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity_000_classes array, or -1 when it is not listed; share
     * messages fall back to the title at this index.
     */
    int parentIndex = -1;
    /**
     * -1 means no request is pending. These record which sound type and row a permission or
     * settings request was for, because the callbacks only bring back a request code.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int accentColor = -536870913;
    private int controlColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until unbinding; bindRequested stays true from
     * bindService until onStop, so onStart does not bind again while a connection is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Toggled by each blink tick: the tick applies the current value to the time view and then
     * flips it, so the view alternates between visible and invisible.
     */
    private boolean statusVisible = false;
    /**
     * Created on the main thread along with the activity, so runnables posted from loader
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row to play on start, taken from the "AutoPlayTrack" intent extra; -1 means none, and it is
     * reset to -1 once acted on so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection used by bindService in onStart and in playTrackAt; on connect it reconciles
     * playlists with the service and honours any auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder; the cast throws ClassCastException otherwise.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            // updateSeekBar runs before the playlist reconciliation below, so it shows the service
            // as found; the paused indicator starts only when the service is paused on this
            // activity's playlist.
            updateSeekBar();
            if ((audioService != null) && isPlaybackActive()
                    && (audioService.getState() == AudioService.PlayerState.Paused))
            {
                startBlinkTask();
            }
            // When the service already holds a non-empty playlist matching ours, the activity
            // adopts the service's object so both refer to one instance and the list shows the
            // service's current row; when the service has no playlist or an empty one, it gets
            // ours instead. A non-matching service playlist is left alone.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // queueIndex is zeroed before reset(false), the same order playTrackAt
                        // uses when it hands over a playlist.
                        audioService.queueIndex = 0;
                        audioService.reset(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.updatePlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.reset(false);
                }
                // A row named by the launching intent takes priority over pendingAutoPlay; in both
                // cases the flags are cleared so the play happens once.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; once connected it makes audio_cache.dat the loaded cache,
     * merges this activity's own cache file into it and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;

            // Load the main audio cache, saving any other cache that is currently loaded
            String cacheFilename = "audio_cache.dat";
            // Cases for the main cache: no cache loaded yet → load it with false; a cache under an
            // empty name is loaded → load with true; another named file is loaded → save it,
            // release it, then load the main one with false; the main file already loaded →
            // nothing.
            if (cacheFilename.length() > 0)
            {
                if (cacheService.cache != null)
                {
                    if (!cacheFilename.equals(cacheService.currentFilename))
                    {
                        if ((cacheService.currentFilename == null) || (cacheService.currentFilename.length() <= 0))
                        {
                            cacheService.loadCacheFor(cacheFilename, true);
                        }
                        else
                        {
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.releaseCache(cacheService.currentFilename);
                            cacheService.loadCacheFor(cacheFilename, false);
                        }
                    }
                }
                else
                {
                    cacheService.loadCacheFor(cacheFilename, false);
                }
            }

            // Merge this activity's cache into the main cache
            String mergeFilename = "Audio619335_cache.dat";
            // The merge is skipped when the service has marked that file as not found or when it
            // is already the loaded file. AudioCacheLoader is started with MERGE_AND_DELETE set
            // and the file name as extras.
            if ((mergeFilename.length() > 0) && !AudioCacheService.isMarkedNotFound(cacheService, mergeFilename)
                    && !mergeFilename.equals(cacheService.currentFilename))
            {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.dranelix.LaguSlankMp3Offline.extra.FILENAME", mergeFilename);
                intent.putExtra("com.dranelix.LaguSlankMp3Offline.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // The sync needs both the cache service and the playlist; if the playlist has not
            // arrived yet this call returns, and refreshAdapter starts the sync when it does.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheStatusTracker = null;
        }
    };

    /**
     * Brings the cache in line with the files and the player once both the cache service and the
     * playlist are there; a sync still running is cancelled first.
     */
    private void startCacheSync()
    {
        if ((cacheService == null) || (playlist == null))
            return;
        // cancel(true) makes the old task stop its item loop at the next isCancelled check and
        // skip the redraw in onPostExecute.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields from doInBackground, so this must be set before
        // execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // Toggles the visibility of the current time while paused
    private BlinkTask blinkTask = new BlinkTask(new Runnable()
    {
        @Override
        public final void run()
        {
            // Nothing blinks until setCurrentTime or resetProgress has looked up the time view.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    // Update the seek bar progress
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Stops once the service reference is gone; after that the chain only restarts when
            // updateSeekBar posts it again.
            if (audioService == null)
                return;
            // A position of -1 means the service has no position yet, and the label shows "0:00".
            // The runnable reposts itself every 1000 ms only while the service reports playing, so
            // a pause or stop ends the chain.
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Adjust the position indicator every second
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Builds the share text for one track: the title, then artist, album and year in parentheses
     * joined by ", " with empty parts left out, then the URI for remote tracks. Example: title
     * "Song", artist "A", album "B" gives "Song (A, B)"; with only an album it gives "Song (B)".
     * Without a title the URI alone is used. The result always goes through the listening_to
     * format string.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                // Append the URI if the track is remote, i.e., for a stream.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                text = title;
            }
            else
            {
                // No title: just use the URI
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    text = uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a track as a system sound once writing settings is allowed. The type and row are stored
     * first, because the permission result arrives later in onRequestPermissionsResult with only
     * the request code, which is the type itself (1, 2 or 3). When storage permission is already
     * held, the sound is set at once and the pending values are cleared.
     */
    private void ensureStoragePermission(int type, int index)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale is due, an explanation dialog comes first; OK
            // asks for the permission, while Cancel, any other button or dismissing the dialog
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain to the user why we need the permission.
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the stored type, so the result is routed to the
                            // matching case in onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(Audio619335.this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(msg, l, cl);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }
        // Types outside 1–3 set nothing and only clear the pending values.
        switch (type)
        {
        case 1:
            setRingtoneForTrack(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setRingtoneForTrack(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setRingtoneForTrack(index, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Audio619335_PlaylistManager to load PLAYLIST_FILENAME with the given maximum age in
     * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver. onCreate passes 0 while track info is showing or being
     * fetched and MAX_REEXPAND_AGE otherwise.
     */
    private void loadPlaylist(long maxAge)
    {
        // Ask the playlist manager service to load the saved playlist.
        Intent intent = new Intent("com.dranelix.LaguSlankMp3Offline.Audio619335.PlaylistManager.action.LOAD", null, this,
                Audio619335_PlaylistManager.class);
        intent.putExtra("com.dranelix.LaguSlankMp3Offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dranelix.LaguSlankMp3Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Receives metadata from a loader callback and shows it in the info dialog. The task and
     * pending item are cleared at once, while all view work is posted to the handler so it runs on
     * the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        infoLoadTask = null;
        pendingTrackInfoItem = null;

        // Update the UI on the UI thread
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dismiss the progress indicator (if not already dismissed)
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String moreInfo;
                    // Compares by identity with TrackMetadata.empty(), so only that object or null
                    // counts as "no metadata". Otherwise the details are five parts joined by the
                    // system line separator: online status, current and total listeners, peak
                    // listeners, maximum listeners, and the bitrate last with no trailing
                    // separator.
                    if ((metadata != null) && (metadata != TrackMetadata.empty()))
                    {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getDescription().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + metadata.getDescription();
                        else
                            trackInfoTitle = item.title;

                        String statusInfo = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        String listenerInfo = getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.totalListeners)
                                + newLine;
                        String peakInfo = getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
                        String maxInfo = getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
                        String bitrateInfo = getString(R.string.metadata_bitrate, metadata.bitrate);
                        moreInfo = statusInfo + listenerInfo + peakInfo + maxInfo + bitrateInfo;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        moreInfo = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // only the title, listener details and description can appear.
                    trackInfoShoutcast = moreInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset so a newly opened dialog starts at the top; only
                    // a restored dialog reuses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream that gave no metadata is not asked again.
                    if (item.source.isLive() && (moreInfo.length() == 0) && isDifferentFromLast(item.uri))
                        lastBadHtml = item.uri;
                }
            });
        }
    }

    /**
     * Returns false for a null URI or one equal to lastBadHtml. Example: after stream "s1" gave no
     * details, asking for "s1" again returns false and onPrepareDialog shows empty info without a
     * lookup, while "s2" returns true.
     */
    private boolean isDifferentFromLast(String uri)
    {
        if ((uri != null) && (!uri.equals(lastBadHtml)))
            return true;
        return false;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers the back key and touches outside the dialog.
     */
    private void showPermissionDialog(String msg,
            DialogInterface.OnClickListener l, DialogInterface.OnCancelListener cl)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog securityDialog = builder
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, l)
                .setNegativeButton(android.R.string.cancel, l)
                .setOnCancelListener(cl)
                .create();
        securityDialog.show();
    }

    /**
     * Exactly one of play and pause is made visible: pause only when playing is true and the
     * service is playing this activity's playlist. The buttons are looked up lazily because the
     * controls are inflated from a stub.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlaybackActive();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Used where writing system settings needs the user's approval. The pending type and row are
     * stored first; OK opens the system screen for this app with REQUEST_WRITE_SETTINGS so
     * onActivityResult can resume, while Cancel or dismissing clears them.
     */
    private void requestWriteSettings(int type, int index)
    {
        // Save the ringtone type so we set the ringtone appropriately when we return.
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        // Explain to the user why we need the permission
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dlg, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.dranelix.LaguSlankMp3Offline"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dlg)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(msg, l, cl);
    }

    /**
     * Reuses a single Toast, so repeated messages replace the text of the one on screen instead of
     * queueing new toasts. Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Works out the accent and control tints and applies them to the music controls. A color of -1
     * means no swatch: the accent then comes from the toolbar theme attribute if it resolves, and
     * otherwise the previous accentColor stays. The control tint starts as the accent and is
     * replaced by the theme's control color when the theme resolves.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1)
        {
            // No swatch color; use the toolbar theme
            int theme = ThemeHelper.resolveAttrValue(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                color = ThemeHelper.themeAccentColor(ThemeHelper.resolveThemeRes(this, theme));
                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }

        // By default, the control tint is the same as the accent
        controlColor = accentColor;
        int theme = ThemeHelper.resolveAttrValue(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            controlColor = ThemeHelper.themeControlColor(ThemeHelper.resolveThemeRes(this, theme), accentColor);
        }

        // Apply to the play and pause buttons
        ImageView playPauseButton = (ImageView)findViewById(R.id.play);
        if (playPauseButton != null)
            playPauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        playPauseButton = (ImageView)findViewById(R.id.pause);
        if (playPauseButton != null)
            playPauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Apply to track title and current time
        TextView label = (TextView)findViewById(R.id.track_title);
        if (label != null)
            label.setTextColor(accentColor);
        label = (TextView)findViewById(R.id.time_current);
        if (label != null)
            label.setTextColor(accentColor);

        // Apply to next and previous buttons
        ImageView nextPrevButton = (ImageView)findViewById(R.id.prev);
        if (nextPrevButton != null)
            nextPrevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        nextPrevButton = (ImageView)findViewById(R.id.next);
        if (nextPrevButton != null)
            nextPrevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Apply to shuffle and repeat
        ImageView shuffleRepeatButton = (ImageView)findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat get the control tint here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent when a mode is on.
        if (shuffleRepeatButton != null)
            shuffleRepeatButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        shuffleRepeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (shuffleRepeatButton != null)
            shuffleRepeatButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        label = (TextView)findViewById(R.id.time_total);

        // Apply to total time
        if (label != null)
            label.setTextColor(accentColor);
    }

    /**
     * The accent tint marks shuffle as on; SEQUENTIAL and any other value use the control tint
     * with the plain shuffle icon, while SHUFFLE keeps the drawable the button already shows.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = controlColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the control tint, ONE_TRACK switches to the repeat-one icon,
     * and ALL_TRACKS shows the repeat icon. Both "on" modes end with the accent filter set after
     * the switch, which replaces any filter set inside a case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (repeatMode)
            {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = controlColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both modes are resolved from saved preferences first, so the indicators follow the user's
     * last choice over the playlist's stored mode.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(resolveShuffleMode());
        updateRepeatIndicator(resolveRepeatMode());
    }

    //
    // Broadcast receiver for the set ringtone service
    //

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both actions of the set-ringtone service are received but need no handling; the
            // receiver is registered and unregistered together with the others.
            String action = intent.getAction();
            if ("com.dranelix.LaguSlankMp3Offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.dranelix.LaguSlankMp3Offline.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do.
            }
        }
    }

    /**
     * Sends one track to SetRingtoneService after checks in this order: external storage mounted,
     * a playlist, a valid row, not a live stream, and for the ringtone type only, a device with
     * telephony. Each failed check shows a long toast instead. Callers pass only the three
     * RingtoneManager types, which getRingtoneTypeLabel needs because it throws for others.
     */
    private void setRingtoneForTrack(int index, final int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                // Get the audio item for the index
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItemAt(index) : null;
                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        String msg = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else // OK to proceed
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dranelix.LaguSlankMp3Offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dranelix.LaguSlankMp3Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dranelix.LaguSlankMp3Offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else // No item
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else // No playlist
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else // External storage is not mounted
        {
            String msg = getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    //
    // Broadcast receiver for playlist manager
    //

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies the playlist manager's load, expand, save and error broadcasts to this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dranelix.LaguSlankMp3Offline.Audio619335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The saved playlist has been loaded; use it.
                boolean alreadyPlaying = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode currentRepeatMode = resolveRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Audio619335_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // The service is reconciled with the new playlist before the list is redrawn,
                    // so the adapter sees the service's current row; the file is saved again
                    // afterwards.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylistFile();
                    if (alreadyPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startBlinkTask();
                    }
                }
            }
            else if ("com.dranelix.LaguSlankMp3Offline.Audio619335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The saved playlist could not be loaded, so expand it again.
                expandPlaylist();
            }
            else if ("com.dranelix.LaguSlankMp3Offline.Audio619335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as for a loaded playlist, except that nothing is saved here, since
                // the expand request asked the manager to save after expanding, and the refresh
                // spinner stops even when no playlist came back.
                boolean alreadyPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode currentRepeatMode = resolveRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Audio619335_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (alreadyPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.dranelix.LaguSlankMp3Offline.Audio619335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // do nothing
            }
            else if ("com.dranelix.LaguSlankMp3Offline.Audio619335.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant and valueOf throws for any
                // other string; only an expansion error stops the spinner.
                String name = intent.getStringExtra("com.dranelix.LaguSlankMp3Offline.PlaylistManager.extra.STATUS");
                if (name != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    if (status == PlaylistStatus.ERROR_EXPANDING)
                        hideRefreshItem();
                }
            }
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Starts playback of one row. The playlist's current index is set first, even when nothing
     * ends up playing; then, if the adapter has an item there and the service is connected, the
     * service gets this playlist and a play intent carrying the row.
     */
    private void playTrackAt(int position)
    {
        // Ensure playlist is set current
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // Start playing whatever corresponds to the position
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist, so before refreshAdapter has
        // created an adapter nothing plays.
        AudioItem item = (adapter != null) ? adapter.getItemAt(position) : null;
        if ((item != null) && (audioService != null))
        {
            // Initialize with current playlist and start
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.reset(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra(TRACK_INDEX_KEY, position);
            startService(intent);

            // Clear the text so we get the title from the service.
            titleView = null;
            // If the service is not bound, bind to it and
            // use the new state when we get back.
            if (!serviceBound)
            {
                // Without a connection, the play intent doubles as the bind intent and
                // onServiceConnected refreshes the controls; titleView was cleared above, so the
                // next updateSeekBar takes the title from the service again.
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else // Already bound, so just update current state
                updateSeekBar();
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Looks the seek bar up if needed, then puts the bar and the time label back at the start.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    //
    // Broadcast receiver for the audio service
    //

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles playback broadcasts from the audio service. Anything arriving while the service
         * plays another playlist is dropped, so these controls only reflect this activity's own
         * playback.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Ignore any intent if we aren't playing our playlist right now
            if (!isPlaybackActive())
            {
                return;
            }
            if ("com.dranelix.LaguSlankMp3Offline.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must name an AudioService.PlayerState constant; valueOf throws
                // otherwise, including on null.
                String lastState = intent.getStringExtra("com.dranelix.LaguSlankMp3Offline.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE_KEY, 0);
                switch (AudioService.PlayerState.valueOf(lastState))
                {
                // Preparing: title from the service, pause button shown, no blinking, bar and time
                // back at the start.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingTitle());
                    updatePlayPauseButtons(true);
                    stopBlink();
                    // Reset the progress bar
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                // Stopped: the title is cleared unless it already shows the "no track" text, so
                // that text is not replaced by an empty one.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinkTask();
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so the playing row's marker follows
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dranelix.LaguSlankMp3Offline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position uses the seek bar's units, whose maximum updateSeekBar sets
                    // from getDuration.
                    int position = intent.getIntExtra("com.dranelix.LaguSlankMp3Offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dranelix.LaguSlankMp3Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.dranelix.LaguSlankMp3Offline.extra.NOW_PLAYING_TEXT");

                // Null or empty text shows "no track". While the service is stopped, new text
                // becomes an empty title unless "no track" is shown. Example: stopped with "Song"
                // on screen and "Next" arriving → the title becomes "".
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.dranelix.LaguSlankMp3Offline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dranelix.LaguSlankMp3Offline.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String error = intent.getStringExtra("com.dranelix.LaguSlankMp3Offline.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private static String getEventName()
    {
        return (EVENT_PREFIX.toLowerCase() + "_event");
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        String ringtoneTypeLabel;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_ALARM:
            ringtoneTypeLabel = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneTypeLabel = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            ringtoneTypeLabel = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeLabel;
    }

    /**
     * statusText is stored even when the view is not found, so the title survives into
     * onSaveInstanceState and the next lookup.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the playlist manager. A playlist
     * built with this name, owner and the current modes becomes the manager's current playlist
     * first; the EXPAND request then names the four arrays and asks for a save afterwards, and the
     * result comes back as PLAYLIST_EXPANDED or ERROR. The refresh spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dranelix.LaguSlankMp3Offline.Audio619335.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio619335_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio619335/playlist_0";
        expander.creationMode = Playlist.CreationMode.AUTOMATIC;
        expander.initialShuffleMode = resolveShuffleMode();
        expander.initialRepeatMode = resolveRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio619335_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dranelix.LaguSlankMp3Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio619335_track_files);
        intent.putExtra("com.dranelix.LaguSlankMp3Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio619335_track_titles);
        intent.putExtra("com.dranelix.LaguSlankMp3Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio619335_track_descriptions);
        intent.putExtra("com.dranelix.LaguSlankMp3Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio619335_track_types);
        intent.putExtra("com.dranelix.LaguSlankMp3Offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dranelix.LaguSlankMp3Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Shows the current playlist: the adapter is created on first use and updated afterwards, the
     * saved scroll row is restored and a cache sync starts. Then, with both playlist and service
     * present, an auto-play request plays only if the service is preparing or is paused on a
     * different playlist.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.updatePlaylist(playlist);
        }
        restoreScrollPosition();
        // Each refresh starts a fresh cache sync, cancelling one still running, so the row states
        // follow the new list.
        startCacheSync();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameAsService = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !sameAsService))
                {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared whether or not it played, so later refreshes do not start the track
                // again.
                autoPlayTrack = -1; // do not auto-play next time
            }
            else
            {
                // Example: pendingAutoPlay true and the service paused on this same playlist →
                // nothing plays, but the flag is still cleared below.
                if (!pendingAutoPlay)
                    return; // nothing to do.
                boolean sameAsService = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !sameAsService))
                {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; separate from the
     * getPreferences file used for the scroll row.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
            "com.dranelix.LaguSlankMp3Offline.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode resolveRepeatMode()
    {
        // Use the saved repeat mode; otherwise the one of the current playlist or the
        // audio service; otherwise OFF.
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        // savedRepeatMode returns null only when getPrefs does; a missing key reads as OFF.
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode resolveShuffleMode()
    {
        // Use the saved shuffle mode; otherwise the one of the current playlist or the
        // audio service; otherwise SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * A stored value that is not a RepeatMode constant name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode savedRepeatMode()
    {
        Playlist.RepeatMode savedRepeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            savedRepeatMode = Playlist.RepeatMode
                .valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return savedRepeatMode;
    }

    /**
     * The shuffle mode is stored under "PLAYLIST_MODE", the key setShuffleMode writes; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode savedShuffleMode()
    {
        Playlist.ShuffleMode savedShuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            savedShuffleMode = Playlist.ShuffleMode
                .valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return savedShuffleMode;
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(ROW_INDEX_PREFERENCE, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row (0 when the layout manager reports -1 because none is),
     * plus the playlist's playback state and current index. commit writes synchronously, so the
     * values are stored before onPause returns.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1)
                firstIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(ROW_INDEX_PREFERENCE, firstIndex);
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE_PREFERENCE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_PREFERENCE, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The check for "the service is playing our playlist": both present and the service's playlist
     * matches ours. Controls, receivers and context menu entries use it to decide whether to act
     * on the service.
     */
    private boolean isPlaybackActive()
    {
        return (audioService != null) && (playlist != null)
            && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API level 23 (VERSION_CODES.M) there is no runtime check, so writing settings counts
     * as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * A missing telephony manager counts as having telephony; only a reported phone type of NONE
     * means none, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only with a bound cache service and a non-empty name whose resolved path exists; it
     * touches the file system and is called from CacheSyncTask's background thread.
     */
    private boolean cachedFileExists(String filename)
    {
        return (cacheService != null) && (filename != null) && (filename.length() > 0)
            && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's position in it. If the service
     * has no playlist, the new one is simply set. Otherwise the playlist field is compared with
     * the service's, first by identity and then field by field; a null field counts as different.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validateState();
                boolean same = true;
                // The same object needs no reconciling. Otherwise every field below must be equal
                // for the two to count as the same. A null current playlist counts as different.
                if (playlist != servicePlaylist)
                {
                    if (playlist != null)
                    {
                        if (!EqualityUtil.areEqual(servicePlaylist.name, playlist.name)
                                || !EqualityUtil.areEqual(servicePlaylist.id, playlist.id)
                                || !EqualityUtil.areEqual(servicePlaylist.ownerClass, playlist.ownerClass)
                                || !EqualityUtil.areEqual(servicePlaylist.folder, playlist.folder)
                                || !EqualityUtil.areEqual(servicePlaylist.shuffleMode, playlist.shuffleMode)
                                || !EqualityUtil.areEqual(servicePlaylist.creationMode, playlist.creationMode)
                                || !EqualityUtil.areEqual(servicePlaylist.repeatMode, playlist.repeatMode)
                                || !EqualityUtil.areEqual(servicePlaylist.currentIndex, playlist.currentIndex)
                                || !EqualityUtil.areEqual(servicePlaylist.items, playlist.items)
                                || !EqualityUtil.areEqual(servicePlaylist.shuffleOrder, playlist.shuffleOrder))
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }
                // When they differ, the service keeps its own playlist if it does not match the
                // new one, since this return skips setPlaylist. For a match, the service's current
                // row is kept if its item is still the service's current item; otherwise the new
                // list is searched for that item by equality, then by URI ignoring case. Example:
                // current URI "A.MP3" and a new row with "a.mp3" → that row becomes current.
                if (!same)
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    // Find the service's current item in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItemAt(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1)
                            {
                                String uri = currentItem.uri;
                                if ((newPlaylist.items != null) && (uri != null))
                                {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++)
                                    {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A -1 or out-of-range index leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's player state, so the list shows the right
                // playing or paused marker.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * If the menu is not built yet, startProgressWhenActionReady records the request and
     * onCreateOptionsMenu starts the spinner later. The flag is also saved across recreation.
     */
    private void showRefreshItem()
    {
        // Putting the progress layout in as the item's action view replaces its icon with the
        // spinner.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenActionReady = false;
        }
        else
            startProgressWhenActionReady = true;
    }

    /**
     * Also drops a spinner request made before the menu was built, so that request does not start
     * it later.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenActionReady = false;
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. The bar is looked up
     * every time because onStop clears it. When the service is not playing our playlist,
     * everything resets to "0:00" and "no track" and the rows are redrawn.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService == null) || (!isPlaybackActive()))
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            seekBar.setEnabled(true);
            // With a track loaded the bar's range is the duration, and the title is taken from the
            // service only when none is shown or the "no track" text is. A position or duration of
            // -1 shows "0:00". While playing, progressRunnable starts its one-second updates.
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                if ((titleView == null)
                        || (statusText == null)
                        || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingTitle());
                }

                int position = audioService.getPosition();
                String currentTimeText;
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    currentTimeText = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }
                setCurrentTime(currentTimeText);
                int duration = audioService.getDuration();
                String totalTimeText;
                if (duration != -1)
                    totalTimeText = TimeFormatter.format(duration);
                else
                    totalTimeText = "0:00";
                setTotalTime(totalTimeText);
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
            else
                seekBar.setProgress(0);

            // Handle track seeking
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekbar, int progress, boolean byUser)
                {
                    // Only moves made by the user count; setProgress calls from code also reach
                    // this listener, with byUser false. The label follows the thumb, but the
                    // service only seeks when it plays our playlist.
                    if (byUser && (audioService != null))
                    {
                        if (isPlaybackActive())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekbar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekbar)
                {
                }
            });
            // The buttons follow the service's playing flag, filtered again by isPlaybackActive
            // inside updatePlayPauseButtons.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reconciles the cache entry of each playlist item with the files on disk and, when the
     * service is bound, with the player. It runs off the UI thread, reading the activity's fields
     * through activity, and returns whether anything changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio619335 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean changedCache = false;
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still allows checking files; canDownload decides whether
                // queued downloads may start now.
                boolean storageReady = Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean canDownload = ConnectivityChecker.canDownloadNow();
                if (activity.audioService != null)
                {
                    // currentItem is the service's item only when it plays this playlist;
                    // otherwise the placeholder from AudioItem.none() is used.
                    boolean samePlaylist = activity.playlist
                            .matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.none();
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItemAt(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            // Compares normalized URIs ignoring case, so different spellings of
                            // the same address match the current item.
                            boolean sameCurrentItem = (currentItem != null)
                                && (item.uri != null)
                                && (currentItem.uri != null)
                                && AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            // Only items already loaded in the cache are checked.
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // File checks come first: a merged entry whose file is gone, or
                                // whose storage is not ready, is unmerged; a downloaded entry not
                                // yet merged is merged when its file exists and reset to NONE
                                // otherwise. Example: DOWNLOADED, unmerged, file present → merged,
                                // and the change is counted.
                                if (cacheItem.merged)
                                {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.filename)))
                                    {
                                        activity.cacheService.setItemMerged(uri, false);
                                        changedCache = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
                                {
                                    if (storageReady && activity.cachedFileExists(cacheItem.filename))
                                    {
                                        activity.cacheService.setItemMerged(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.Status.NONE);
                                    }
                                    changedCache = true;
                                }

                                // Then the entry's state: a queued download starts when
                                // downloading is possible and the item is downloadable and not
                                // live; an entry marked playing or streaming that is not the
                                // service's current item becomes STOPPED.
                                CacheItem.Status itemState = cacheItem.state;
                                if (canDownload && (itemState == CacheItem.Status.QUEUED))
                                {
                                    // Downloading is possible now; start the queued download.
                                    if (item.isDownloadable() && !item.source.isLive())
                                        activity.cacheService.downloadQuietly(item.uri);
                                }
                                else if (((itemState == CacheItem.Status.PLAYING)
                                        || (itemState == CacheItem.Status.STREAMING))
                                        && (!samePlaylist || !sameCurrentItem))
                                {
                                    // The item is marked as playing but is no longer the current item.
                                    activity.cacheService.setItemState(uri, CacheItem.Status.STOPPED);
                                    changedCache = true;
                                }
                            }

                            // The current item reflects the player's state
                            if (samePlaylist && sameCurrentItem)
                            {
                                // The service's current item takes the player's state: STREAMING
                                // or PLAYING while playing, PAUSED while paused; any other player
                                // state leaves the entry as it is and moves to the next item.
                                CacheItem.Status itemState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        itemState = CacheItem.Status.STREAMING;
                                    else
                                        itemState = CacheItem.Status.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    itemState = CacheItem.Status.PAUSED;
                                }
                                else
                                {
                                    // no change
                                    continue;
                                }
                                activity.cacheService.setItemState(uri, itemState);
                                changedCache = true;
                            }
                        }
                    }
                }
                else // no audio service
                {
                    // Without a service only the file checks run; entries with nothing to fix are
                    // skipped with continue, so they do not count as changes.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItemAt(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.merged)
                                {
                                    // Check to see if the file still exists.
                                    if (storageReady && activity.cachedFileExists(cacheItem.filename))
                                        continue;
                                    activity.cacheService.setItemMerged(uri, false);
                                }
                                else
                                {
                                    // Unmerged entries that are not DOWNLOADED have no file to
                                    // check.
                                    if (cacheItem.state != CacheItem.Status.DOWNLOADED)
                                        continue;
                                    // Check to see if the file still exists.
                                    if (storageReady && activity.cachedFileExists(cacheItem.filename))
                                    {
                                        activity.cacheService.setItemMerged(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changedCache = true;
                            }
                        }
                    }
                }
            }
            return changedCache;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean changedCache)
        {
            // A cancelled task does not redraw.
            if (!isCancelled() && changedCache && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves by first making this playlist the manager's current one and then sending SAVE with the
     * same file name; the PLAYLIST_SAVED broadcast needs no handling.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.dranelix.LaguSlankMp3Offline.Audio619335.PlaylistManager.action.SAVE", null, this,
                Audio619335_PlaylistManager.class);
        intent.putExtra("com.dranelix.LaguSlankMp3Offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio619335_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The running flag keeps a second call from posting another tick while one is scheduled; the
     * first tick runs after the task's interval.
     */
    private void startBlinkTask()
    {
        if (blinkTask != null)
        {
            if (!blinkTask.running)
            {
                blinkTask.handler.postDelayed(blinkTask.tick, blinkTask.interval);
                blinkTask.running = true;
            }
        }
    }

    /**
     * Resets the blink and leaves the time visible; nothing happens until the time view has been
     * looked up.
     */
    private void stopBlink()
    {
        if ((blinkTask != null) && (currentTimeView != null))
        {
            blinkTask.reset();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies a repeat mode to the service, the playlist and the indicator, and stores it under
     * REPEAT_MODE so resolveRepeatMode returns it from then on. The toast shows only for non-empty
     * text, so menu choices, which pass null, are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Applies a shuffle mode to both playlists and stores it under PLAYLIST_MODE; choosing shuffle
     * reshuffles our playlist every time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Use the same shuffle order as our playlist where possible
                boolean copied = false;
                // The service playlist reuses our order when it has no items or exactly as many as
                // our order has entries; otherwise it shuffles on its own. Example: our order has
                // 10 entries and the service list 10 items → copied; 12 items → its own shuffle.
                // The copy is a new list, so later changes to one order leave the other alone.
                if ((playlist != null) && (playlist.shuffleOrder != null)
                        && ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0)
                        || (playlist.shuffleOrder.size() == servicePlaylist.items.size())))
                {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    //
    // Recycler view handling
    //

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItemAt(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (allowRingtone && hasTelephony())
            menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
        if (allowNotificationSound)
            menu.add(NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
        if (allowAlarmSound)
            menu.add(ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        if (allowShare)
            menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
        // Download entries apply only to downloadable items that are not live streams.
        if ((item == null) || !item.isDownloadable() || item.source.isLive())
            return;
        // The download entries follow the item's state in the cache service; without a binding
        // only the two download entries are offered.
        CacheItem.Status state = (cacheService != null) ? cacheService.getItem(item.uri).state
                : CacheItem.Status.NONE;
        // Three shapes follow: a queued or running download offers only stop; a downloaded track
        // offers play or resume, pause while playing, stop while playing or paused, reset when the
        // service is connected, and remove; anything else offers download and play.
        if ((state == CacheItem.Status.QUEUED) || (state == CacheItem.Status.DOWNLOADING))
        {
            menu.add(STOP_DOWNLOAD_GROUP_ID, position, 0, R.string.audio_context_menu_stop_download);
        }
        else if ((cacheService != null) && cacheService.isItemDownloaded(item.uri))
        {
            // This row is the player's track when the service plays this playlist at this row.
            boolean current = isPlaybackActive() && (position == playlist.getCurrentIndex());
            // current already requires isPlaybackActive, so audioService is non-null here.
            boolean playing = current && audioService.isPlaying();
            boolean paused = current && audioService.isPaused();
            if (paused)
                menu.add(RESUME_CACHED_GROUP_ID, position, 0, R.string.audio_context_menu_resume_cached);
            else
                menu.add(PLAY_CACHED_GROUP_ID, position, 0, R.string.audio_context_menu_play_cached);
            if (playing)
                menu.add(PAUSE_CACHED_GROUP_ID, position, 0, R.string.audio_context_menu_pause_cached);
            if (playing || paused)
                menu.add(STOP_CACHED_GROUP_ID, position, 0, R.string.audio_context_menu_stop_cached);
            if (audioService != null)
                menu.add(RESET_CACHED_GROUP_ID, position, 0, R.string.audio_context_menu_reset_cached);
            menu.add(UNDOWNLOAD_CACHED_GROUP_ID, position, 0, R.string.audio_context_menu_undownload_cached);
        }
        else
        {
            menu.add(DOWNLOAD_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_download_track);
            menu.add(PLAY_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_play_track);
        }
    }

    //
    // Activity state handling
    //

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio619335_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The same array onCreate searches to find parentIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * This activity is not a detail activity.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentNavigation with the "material" style string.
        return parentNavigation.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The user returned from the write settings screen.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            // Both pending values must still be set; the flow then continues with the storage
            // permission check, which may ask the user again before the sound is set.
            if (canWriteSettings())
            {
                // Writing settings is allowed; proceed to set the ringtone.
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
                    ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
            }
            else
            {
                // permission was not granted.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons. Play hands this playlist to the service and starts its
     * current row (row 0 without a playlist) but does not bind; pause and stop go to the service
     * whatever it is playing.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Initialize with current playlist and start
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // The row sent is the playlist's current row, which previous and next may have
                // moved while the service played something else.
                intent.putExtra(TRACK_INDEX_KEY,
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(PLAYER_TYPE_KEY, 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service only when it plays this playlist; otherwise only
            // the highlighted row moves and the list redraws, without starting playback.
            if (isPlaybackActive())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this,
                        audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlaybackActive())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this,
                        audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.Advance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Tapping shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the resolved
            // mode.
            if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
            switch (resolveRepeatMode())
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track row set in onCreateItemContextMenu; -1 marks entries from
        // elsewhere, which go to the superclass.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Track info only remembers the item and opens the spinner; onPrepareDialog for
        // DIALOG_GET_TRACK_INFO starts the matching loader.
        if (groupId == TRACK_INFO_GROUP_ID)
        {
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItemAt(trackIndex);
                if (selectedItem != null)
                {
                    pendingTrackInfoItem = selectedItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }

        boolean logEvent = false;
        Intent intent = null;
        switch (groupId)
        {
        // Each sound type first needs permission to write system settings and only then storage
        // permission, so one request can pass through the settings screen and then the permission
        // dialog.
        case RINGTONE_GROUP_ID:
            if (allowRingtone)
            {
                // Make sure we have permission to write system settings.
                if (canWriteSettings())
                    ensureStoragePermission(1, trackIndex);
                else
                    requestWriteSettings(1, trackIndex);
            }
            break;

        case NOTIFICATION_SOUND_GROUP_ID:
            if (allowNotificationSound)
            {
                if (canWriteSettings())
                    ensureStoragePermission(2, trackIndex);
                else
                    requestWriteSettings(2, trackIndex);
            }
            break;

        case ALARM_SOUND_GROUP_ID:
            if (allowAlarmSound)
            {
                if (canWriteSettings())
                    ensureStoragePermission(3, trackIndex);
                else
                    requestWriteSettings(3, trackIndex);
            }
            break;

        case SHARE_GROUP_ID:
            if (allowShare)
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItemAt(trackIndex);
                    if (selectedItem != null)
                    {
                        // describeTrack always formats through listening_to; the fallback uses the
                        // title at parentIndex.
                        String message = describeTrack(selectedItem);
                        if (message.length() == 0)
                            message = getString(R.string.listening_to, ActivityTitles.getTitle(this,
                                    parentIndex));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (intent != null)
                    startActivity(intent);
            }
            break;

        // Downloads the track and plays it when the download completes. The play request for the
        // audio service carries the row, player type, playlist id, manager prefix, title and a
        // second PendingIntent that, when sent, starts the manager's load of the saved playlist.
        case PLAY_TRACK_GROUP_ID:
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItemAt(trackIndex);
                if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.source.isLive())
                {
                    // Each PendingIntent gets its own request code from RequestCodes.next(); for
                    // equal intents with equal codes the system hands back the same PendingIntent.
                    int autoPlayRequestCode = RequestCodes.next();

                    String selectedTitle = selectedItem.title;
                    Intent playIntent = new Intent(
                            "com.dranelix.LaguSlankMp3Offline.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                    playIntent.putExtra(TRACK_INDEX_KEY, trackIndex);
                    playIntent.putExtra(PLAYER_TYPE_KEY, 0);
                    playIntent.putExtra("com.dranelix.LaguSlankMp3Offline.extra.PLAYLIST_ID",
                        playlist.id);
                    playIntent.putExtra("com.dranelix.LaguSlankMp3Offline.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio619335_PlaylistManager.getActionPrefix());
                    if ((selectedTitle != null) && (!selectedTitle.isEmpty()))
                        playIntent.putExtra(TITLE_KEY, selectedTitle);
                    Intent loadIntent = Audio619335_PlaylistManager.createLoadIntent(
                        this, PLAYLIST_FILENAME);
                    playIntent.putExtra("com.dranelix.LaguSlankMp3Offline.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this,
                        RequestCodes.next(), loadIntent, 0));

                    // A null PendingIntent shows an error toast and nothing is downloaded.
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, playIntent, 0);
                    if (autoPlayIntent != null)
                    {
                        // Download the item and play it when the download is complete
                        if (cacheService != null)
                        {
                            // With a bound cache service the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY set and the pending play intent attached.
                            cacheService.downloadItem(selectedItem.uri, false, true, autoPlayIntent);
                        }
                        else // No cache service binding
                        {
                            Intent serviceIntent = new Intent("com.dranelix.LaguSlankMp3Offline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra(FROM_URI_KEY, selectedItem.uri);
                            serviceIntent.putExtra("com.dranelix.LaguSlankMp3Offline.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.dranelix.LaguSlankMp3Offline.extra.AUTOPLAY_INTENT",
                                autoPlayIntent);
                            startService(serviceIntent);
                        }
                        logEvent = true;
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Downloads without playing, directly through the bound service or as a DOWNLOAD intent
        // with AUTOPLAY false.
        case DOWNLOAD_TRACK_GROUP_ID:
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItemAt(trackIndex);
                if ((selectedItem != null)
                        && selectedItem.isDownloadable()
                        && !selectedItem.source.isLive())
                {
                    if (cacheService == null)
                    {
                        Intent downloadIntent = new Intent("com.dranelix.LaguSlankMp3Offline.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra(FROM_URI_KEY, selectedItem.uri);
                        downloadIntent.putExtra("com.dranelix.LaguSlankMp3Offline.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                    else
                        cacheService.downloadQuietly(selectedItem.uri);
                }
            }
            break;

        // Needs a bound cache service. The state is checked again because the download may have
        // ended since the menu was built; the cancel goes to FileDownloader with the URI, the
        // current time and the loaded cache file name.
        case STOP_DOWNLOAD_GROUP_ID:
            if ((playlist != null) && (cacheService != null))
            {
                AudioItem selectedItem = playlist.getItemAt(trackIndex);
                if (selectedItem != null)
                {
                    // Cancel the download if it is queued or running
                    String uri = selectedItem.uri;
                    if ((cacheService.cache != null) && (uri != null) && (uri.length() > 0))
                    {
                        CacheItem.Status state = cacheService.cache.getState(uri);
                        if ((state == CacheItem.Status.QUEUED) || (state == CacheItem.Status.DOWNLOADING))
                        {
                            Intent cancelIntent = new Intent("com.dranelix.LaguSlankMp3Offline.FileDownloader.action.CANCEL",
                                    null, cacheService.getApplicationContext(), FileDownloader.class);
                            cancelIntent.putExtra(FROM_URI_KEY, uri);
                            cancelIntent.putExtra("com.dranelix.LaguSlankMp3Offline.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                            cancelIntent.putExtra("com.dranelix.LaguSlankMp3Offline.extra.AUDIO_CACHE_FILENAME",
                                    cacheService.currentFilename);
                            cacheService.startService(cancelIntent);
                        }
                    }
                }
            }
            break;

        // Playing and resuming a cached track both go through playTrackAt, which starts the
        // service's play action at that row.
        case PLAY_CACHED_GROUP_ID:
        case RESUME_CACHED_GROUP_ID:
            playTrackAt(trackIndex);
            logEvent = true;
            break;

        // Pause and stop act only when the service plays this playlist and the row is selectable;
        // the intents carry no row, so they act on whatever the service is playing.
        case PAUSE_CACHED_GROUP_ID:
            if ((audioService != null)
                    && (playlist != null)
                    && playlist.matches(audioService.getPlaylist())
                    && playlist.isSelectable(trackIndex))
            {
                audioService.queueIndex = 0;
                audioService.reset(false);
                intent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
            break;

        case STOP_CACHED_GROUP_ID:
            if ((audioService != null)
                    && (playlist != null)
                    && playlist.matches(audioService.getPlaylist())
                    && playlist.isSelectable(trackIndex))
            {
                audioService.queueIndex = 0;
                audioService.reset(false);
                intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
            break;

        // When the service plays this playlist and the row is selectable, playback rewinds to 0
        // and the stored progress for the row's URI is cleared; otherwise only the stored progress
        // is cleared. Either change redraws the rows.
        case RESET_CACHED_GROUP_ID:
            if ((audioService != null) && (playlist != null))
            {
                boolean changedCache = false;
                if (playlist.matches(audioService.getPlaylist())
                        && playlist.isSelectable(trackIndex))
                {
                    audioService.queueIndex = 0;
                    audioService.reset(false);
                    audioService.seekTo(0);
                    if (cacheService != null)
                        cacheService.setItemProgress(playlist.getUriAt(trackIndex), 0);
                    changedCache = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setItemProgress(playlist.getUriAt(trackIndex), 0);
                    changedCache = true;
                }
                if (changedCache)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        // Removes the downloaded file, directly or through a DELETE intent when the cache service
        // is not bound.
        case UNDOWNLOAD_CACHED_GROUP_ID:
            if (playlist != null)
            {
                AudioItem fileItem = playlist.getItemAt(trackIndex);
                if (fileItem != null)
                {
                    if (cacheService == null)
                    {
                        Intent deleteIntent = new Intent(
                                "com.dranelix.LaguSlankMp3Offline.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra(FROM_URI_KEY, fileItem.uri);
                        startService(deleteIntent);
                    }
                    else
                        cacheService.deleteCached(fileItem.uri);
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        if (logEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Sets up views and state and then obtains the playlist. Services are bound in onStart, and a
     * playlist requested from the manager arrives by broadcast once onStart has registered the
     * receivers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio619335_activity_title);

        // Inflate the music controls
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            controlStub.setInflatedId(View.NO_ID);
            // A null inflate result hides the stub.
            View musicControls = controlStub.inflate();
            if (musicControls == null)
                controlStub.setVisibility(View.GONE);
        }
        // Set up the control buttons
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain the recycler; later code calls it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's index among the activity classes
        if (parentIndex == -1)
        {
            // Example: an entry "X" in activity_000_classes matches when this class's name equals
            // the package name, a dot and "X".
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String myActivityClassName = getClass().getName();
            String baseName = getPackageName() + ".";
            int foundIndex = -1;
            for (int i = 0, numActivities = activityClassNames.length; i < numActivities; i++)
                if (myActivityClassName.equals(baseName + activityClassNames[i]))
                {
                    foundIndex = i;
                    break;
                }
            parentIndex = foundIndex;
        }

        boolean gettingTrackInfo;
        // gettingTrackInfo is true when the dialog was showing or a fetch was in progress; either
        // makes the playlist load below use a maximum age of 0.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is already loading or expanding, no new request is made and the outcome
        // arrives through the playlist receiver. Otherwise a saved playlist is loaded through the
        // manager, or without one a playlist is built straight from the resource arrays and shown
        // at once.
        if (!Audio619335_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Load the saved playlist if there is one; otherwise build it from the resources.
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: a recreated activity that was showing the info dialog passes 0; a
                // normal start passes MAX_REEXPAND_AGE.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? MAX_REEXPAND_AGE : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio619335/playlist_0";
                expander.state = Playlist.PlaylistExpander.ExpandState.LOAD_DEFAULT;
                Resources resources = getResources();
                expander.addTracks(
                    resources.getStringArray(R.array.Audio619335_track_files),
                    resources.getStringArray(R.array.Audio619335_track_titles),
                    resources.getStringArray(R.array.Audio619335_track_descriptions),
                    resources.getStringArray(R.array.Audio619335_track_types));
                expander.creationMode = Playlist.CreationMode.AUTOMATIC;
                expander.initialShuffleMode = resolveShuffleMode();
                expander.initialRepeatMode = resolveRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else
        {
            // After recreation the flags come from the saved state; on a fresh start they follow
            // whether a saved playlist exists. A running expansion keeps the spinner on.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.hasSavedPlaylist(this);
            }
            if (Audio619335_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }
        // Set the volume control stream type to music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Theme colors are applied now; onToolbarSwatchReady applies them again once a swatch
        // color is known.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: the framework calls this once per id and reuses the dialog until
     * removeDialog, while onPrepareDialog runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case DIALOG_TRACK_INFO:
        {
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            dialog = builder.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        }
        case DIALOG_GET_TRACK_INFO:
        {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the spinner cancels the loader and removes the dialog, so the next
            // request creates a fresh one; if the loader has already finished, infoLoadTask is
            // null and nothing more happens.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Stop any pending operation.
                    if (infoLoadTask != null)
                    {
                        infoLoadTask.cancel(true);
                        infoLoadTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Share becomes an always-visible action icon or is removed. The refresh item is kept only
     * when needRefreshAction is set, and a spinner requested earlier starts here once the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Either show the share item as an action icon, or remove it.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
                showRefreshItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata loader and drops the pending item and the service reference
     * before the superclass finishes destroying the activity.
     */
    @Override
    public void onDestroy()
    {
        if (infoLoadTask != null)
        {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions; handled is false for unknown items and for both shuffle entries, so
     * those also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The scroll row is saved before expanding, so refreshAdapter can restore it when the
            // expanded playlist arrives.
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // Repeat entries act only when a playlist exists and pass no toast text.
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            else
                handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            else
                handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            else
                handled = false;
            break;
        case R.id.share:
        {
            // The share text prefers the service's now-playing title (unless it is the "no track"
            // text), with the URI added for remote tracks; without a service track it describes
            // the playlist's current item, and in the end falls back to the title at parentIndex.
            String message = "";
            if ((audioService != null) && audioService.hasTrack())
            {
                String newText = audioService.getNowPlayingTitle();
                if ((newText != null)
                        && (newText.length() > 0)
                        && !newText.equals(getString(R.string.no_track)))
                    message = getString(R.string.listening_to, newText);

                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isRemote())
                {
                    if (message.length() > 0)
                        message += " ";
                    message += currentItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                message = describeTrack(playlist.getCurrentItem());
            }
            if (message.length() == 0)
                message = getString(
                        R.string.listening_to,
                        ActivityTitles.getTitle(this, parentIndex));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saved on every pause so the list reopens at the same row.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Fills the dialogs before they appear. For track info, each section (artist, album, year,
     * listener details, description) is hidden entirely when its text is empty; after
     * showTrackInfo only the title, listener details and description can be visible.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case DIALOG_TRACK_INFO:
        {
            // Skipped when the dialog is reused while not marked as showing, or before its view
            // exists.
            if (!showingTrackInfo || (trackInfoView == null))
                return;
            TextView t = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (t != null)
            {
                String trackTitle = trackInfoTitle;
                if ((trackTitle == null) || (trackTitle.length() <= 0))
                    trackTitle = getString(R.string.track_has_no_title);
                t.setText(trackTitle);
            }
            // Artist metadata, if any.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0))
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }
            else
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            // Album metadata, if any.
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0))
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }
            else
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            // Year metadata, if any.
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }
            else
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            // Shoutcast information, if any.
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0))
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcast != null)
                    shoutcast.setVisibility(View.GONE);
            }
            else
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcast != null)
                {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            }
            // Description text, if any.
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0))
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
            else
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Restore the scroll position
                    final ScrollView scrollView = (ScrollView)trackInfoView
                            .findViewById(R.id.scrollview);
                    // The scroll is posted so it runs after layout, once the description's height
                    // is known.
                    if (scrollView != null)
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            }
        }
        break;
        case DIALOG_GET_TRACK_INFO:
            // Chooses a loader by item type: live streams use MetadataLoader unless their URI
            // already failed, in which case empty info shows at once; assets use
            // AssetMetadataLoader on an opened asset descriptor; other items use
            // StreamMetadataLoader on the URI. Each result goes to showTrackInfo.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                if (item.source.isLive())
                {
                    if (isDifferentFromLast(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfoLoaded(TrackMetadata info)
                            {
                                infoLoadTask = null;
                                pendingTrackInfoItem = null;
                                showTrackInfo(item, info);
                            }
                        };
                        MetadataLoader loader = new MetadataLoader(listener);
                        infoLoadTask = loader;
                        loader.execute(item.uri);
                    }
                    else
                        showTrackInfo(item, TrackMetadata.empty());
                }
                else
                {
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfoLoaded(TrackMetadata info)
                        {
                            infoLoadTask = null;
                            pendingTrackInfoItem = null;
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset())
                    {
                        // Prefix the asset path with the playlist's folder, if any.
                        AssetMetadataLoader loader = new AssetMetadataLoader(listener);
                        infoLoadTask = loader;
                        try
                        {
                            String path = item.uri;
                            // The asset path takes the playlist folder as a prefix, e.g. folder
                            // "music" and uri "a.mp3" give "music/a.mp3".
                            // After recreation the playlist may still be reloading; the
                            // manager holds the one that was last loaded.
                            Playlist shown = (playlist != null) ? playlist : Audio619335_PlaylistManager.getCurrentPlaylist();
                            String folder = (shown != null) ? shown.folder : null;
                            if ((folder != null) && (!"".equals(folder)))
                                path = folder + "/" + path;
                            // A missing asset throws IOException, and the catch then shows the
                            // dialog with empty metadata.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            loader.execute(afd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            infoLoadTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamMetadataLoader loader = new StreamMetadataLoader(listener);
                        infoLoadTask = loader;
                        loader.execute(item.uri);
                    }
                }
            }
            else // item == null
            {
                // With no item the spinner is removed through a post, so the removal runs after
                // the current showDialog call has returned.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Checks the submenu entries that match the resolved shuffle and repeat modes; repeat falls
     * back to the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null)
        {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null)
            {
                int shuffleItemId;
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleItemId = R.id.shuffle_mode_off;
                else
                    shuffleItemId = R.id.shuffle_mode_on;
                MenuItem selectedShuffle = shuffleMenu.findItem(shuffleItemId);
                if (selectedShuffle != null)
                {
                    selectedShuffle.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null)
        {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null)
            {
                int repeatItemId = R.id.repeat_mode_off;
                switch (resolveRepeatMode())
                {
                case ONE_TRACK:
                    repeatItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem selectedRepeat = repeatMenu.findItem(repeatItemId);
                if (selectedRepeat != null)
                {
                    selectedRepeat.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed by ensureStoragePermission. Every
     * outcome, other codes included, clears the pending values afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for playlists backed by a saved file: an EXPANDED status starts a fresh expansion and
     * SAVED reloads the file with MAX_REEXPAND_AGE; other statuses leave things as they are.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audio619335_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                // Reload the saved playlist, re-expanding it if it is over 24 hours old.
                loadPlaylist(MAX_REEXPAND_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // retainingConfig is set here and cleared in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match the ones onCreate reads, including "LastBad7Html" and
     * "GettingTrackInfo". The info dialog's scroll offset is read from its view only while it is
     * showing; otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers, then refreshes the controls;
     * the player type preference is read again on each start.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.dranelix.LaguSlankMp3Offline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(PLAYER_TYPE_KEY, 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Binding leads to cacheConnection's onServiceConnected, which loads the cache and starts
        // a sync.
        if (!cacheBound)
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);

        // Register the audio broadcast receiver
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguSlankMp3Offline.broadcast.STATE_CHANGED");
            filter.addAction("com.dranelix.LaguSlankMp3Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranelix.LaguSlankMp3Offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranelix.LaguSlankMp3Offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranelix.LaguSlankMp3Offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Register the set ringtone broadcast receiver
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguSlankMp3Offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranelix.LaguSlankMp3Offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Register the playlist manager broadcast receiver
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguSlankMp3Offline.Audio619335.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranelix.LaguSlankMp3Offline.Audio619335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranelix.LaguSlankMp3Offline.Audio619335.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranelix.LaguSlankMp3Offline.Audio619335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranelix.LaguSlankMp3Offline.Audio619335.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Before the service connection arrives this shows the idle state; onServiceConnected
        // refreshes it once binding completes.
        updateSeekBar();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is busy saving or
     * expanding, cancels the sync, unbinds both services, unregisters the receivers and forgets
     * the cached views so they are looked up again next time.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio619335_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested is cleared only together with an actual unbind.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the audio broadcast receiver
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the set ringtone broadcast receiver
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist manager broadcast receiver
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clear the views so we get updated state from the
        // service next time we start.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int theme)
    {
        // -1 means no swatch color: the controls keep their layout background, but the tints are
        // still applied again.
        if (color != -1)
        {
            toolbarColor = color;

            // Use the toolbar swatch color as the music controls background color
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(color);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
