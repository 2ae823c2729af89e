package com.dranelix.LaguSlankMp3Offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener
{

	public static final String ACTION_START = "com.dranelix.LaguSlankMp3Offline.AudioCache.action.START";
	public static final String ACTION_DOWNLOAD = "com.dranelix.LaguSlankMp3Offline.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.dranelix.LaguSlankMp3Offline.AudioCache.action.DELETE";
	public static final String ACTION_SET_ITEM = "com.dranelix.LaguSlankMp3Offline.AudioCache.action.SET_ITEM";

	public static final String ACTION_SAVE_CACHE = "com.dranelix.LaguSlankMp3Offline.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.dranelix.LaguSlankMp3Offline.AudioCache.action.LOAD_CACHE";

	public static final String EXTRA_FROM_URI = "com.dranelix.LaguSlankMp3Offline.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.dranelix.LaguSlankMp3Offline.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.dranelix.LaguSlankMp3Offline.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dranelix.LaguSlankMp3Offline.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_TIMESTAMP = "com.dranelix.LaguSlankMp3Offline.extra.TIMESTAMP";
	public static final String EXTRA_AUTOPLAY = "com.dranelix.LaguSlankMp3Offline.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.dranelix.LaguSlankMp3Offline.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_OVERWRITE = "com.dranelix.LaguSlankMp3Offline.extra.OVERWRITE";
	public static final String EXTRA_FILENAME = "com.dranelix.LaguSlankMp3Offline.extra.FILENAME";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.dranelix.LaguSlankMp3Offline.extra.ONLY_IF_CHANGED";

	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dranelix.LaguSlankMp3Offline.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.dranelix.LaguSlankMp3Offline.extra.KEY";
	public static final String EXTRA_PATH = "com.dranelix.LaguSlankMp3Offline.extra.PATH";
	public static final String EXTRA_ERROR_MESSAGE = "com.dranelix.LaguSlankMp3Offline.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.dranelix.LaguSlankMp3Offline.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.dranelix.LaguSlankMp3Offline.extra.TOTAL_BYTES";

	public static final String EXTRA_MERGE_AND_DELETE = "com.dranelix.LaguSlankMp3Offline.extra.MERGE_AND_DELETE";
	public static final String EXTRA_STATUS = "com.dranelix.LaguSlankMp3Offline.extra.STATUS";
	public static final String EXTRA_FILE = "com.dranelix.LaguSlankMp3Offline.extra.FILE";

	/**
	 * Result broadcasts go through LocalBroadcastManager, so only receivers in this process get
	 * them.
	 */
	public static final String ACTION_DOWNLOADING = "com.dranelix.LaguSlankMp3Offline.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_DOWNLOADED = "com.dranelix.LaguSlankMp3Offline.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_DELETED = "com.dranelix.LaguSlankMp3Offline.AudioCache.broadcast.DELETED";
	public static final String ACTION_ALREADY_IN_CACHE = "com.dranelix.LaguSlankMp3Offline.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ACTION_STATUS_CHANGE = "com.dranelix.LaguSlankMp3Offline.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ACTION_SAVED = "com.dranelix.LaguSlankMp3Offline.AudioCache.broadcast.SAVED";
	public static final String ACTION_LOADED = "com.dranelix.LaguSlankMp3Offline.AudioCache.broadcast.LOADED";
	public static final String ACTION_CANCELLED = "com.dranelix.LaguSlankMp3Offline.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_ERROR = "com.dranelix.LaguSlankMp3Offline.AudioCache.broadcast.ERROR";

	/**
	 * Maximum number of cache items this service is configured to keep
	 */
	public static final int DEFAULT_CACHE_MAX_ITEMS = 1024;
	/**
	 * receiver for cache updater intent action updates
	 */
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * receiver for download intent action updates
	 */
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * receiver for cache save intent action updates
	 */
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * receiver for cache load intent action updates
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * current filename of cache map to save or load
	 * <p>
	 */
	String currentFilename = "";
	/**
	 * filename being saved
	 * <p>
	 */
	private String savingFilename;
	/**
	 * filename being loaded
	 * <p>
	 */
	private String loadingFilename;
	/**
	 * queued filename to load
	 * <p>
	 */
	private String queuedFilename = "";
	/**
	 * number of active current downloads
	 * <p>
	 */
	private int activeDownloads;
	/**
	 * set of active downloads and requests
	 * <p>
	 */
	private Set<String> pendingDownloads;
	/**
	 * the notification manager
	 * <p>
	 */
	private NotificationManager notificationManager;
	/**
	 * the notification builder for the currently active downloads
	 * <p>
	 */
	private NotificationCompat.Builder notificationBuilder;
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * local broadcaster for intent actions
	 */
	LocalBroadcastManager broadcaster;
	/**
	 * map with cache items keyed by filename
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * the cache delete listener
	 */
	private AudioCacheMap.CacheDeleteListener cacheListener = new AudioCacheMap.CacheDeleteListener()
	{
		@Override
		public void onDeleted(String fromUri, String toPath, boolean success)
		{
			// Reports deletions started through the cache map. A failure is reported as an error
			// for the key.
			if (success) broadcastDeleted(fromUri, toPath);
			else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
		}
	};
	/**
	 * the cache linked to this service
	 * <p>
	 * instance of AudioCacheMap
	 */
	AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_MAX_ITEMS, cacheListener);
	/**
	 * the cache status listener
	 */
	private CacheStatusListener.CacheStatusCallback cacheCallback = new CacheStatusListener.CacheStatusCallback()
	{
		@Override
		public void onStatusChanged(String item, CacheItem.Status status)
		{
			// Every status change moves lastChangeTime forward. saveIfChanged and
			// EXTRA_ONLY_IF_CHANGED rely on this.
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(item, status);
			if (externalListener != null) externalListener.onStatusChanged(item, status);
		}
	};
	/**
	 * external status change callback
	 */
	private CacheStatusListener.CacheStatusCallback externalListener;

	static int getMaxItems()
	{
		return DEFAULT_CACHE_MAX_ITEMS;
	}

	/**
	 * checks if the filename was marked as not found
	 *
	 * @param context  aplication context
	 * @param filename filename to check
	 * @return boolean true if the filename was marked as not found
	 */
	static boolean isMarkedNotFound(Context context, String filename)
	{
		// The "notfound_" key prefix and the preferences name must stay the same as in
		// markNotFound.
		boolean markedNotFound = false;
		if (filename.length() > 0)
		{
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (settings != null)
				markedNotFound = settings.getBoolean("notfound_" + filename, false);
		}
		return markedNotFound;
	}

	/**
	 * Mark the file as not found
	 *
	 * @param context  aplication context
	 * @param filename filename to mark
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					// apply writes in the background, but the in-memory value is visible to
					// isMarkedNotFound at once.
					editor.apply();
				}
			}
		}
	}

	/**
	 * get the path of this cache
	 * <p>
	 *
	 * @return String file path
	 */
	public String getCachePath()
	{
		String outPath = "";
		if (cache != null) outPath = cache.getDirectory();
		return outPath;
	}

	/**
	 * get the path of a cached file's name in this cache's directory
	 *
	 * @param filename the cached file's name
	 * @return String file path
	 */
	public String getFilePath(String filename)
	{
		return new File(getCachePath(), filename).getPath();
	}

	/**
	 * let go of the loaded cache of the specified filename; a save already started keeps the map
	 * through the registry
	 *
	 * @param filename cache name to release
	 */
	final void releaseCache(String filename)
	{
		if (filename != null && filename.equals(currentFilename))
		{
			if (cache != null)
			{
				cache.statusCallback = null;
				cache.deleteListener = null;
			}
			cache = null;
			currentFilename = "";
		}
	}

	/**
	 * get the filename from a full file path
	 *
	 * @param filepath the full file path
	 * @return String filename
	 */
	static String fileNameOf(String filepath)
	{
		// '\\' is used only when no '/' is present. For example, "dir/song.mp3" gives "song.mp3",
		// "C:\\a\\b.mp3" gives "b.mp3", and a trailing '/' gives "".
		if (filepath == null) return "";
		int pos = filepath.lastIndexOf('/');
		if (pos < 0) pos = filepath.lastIndexOf('\\');
		String fileName = filepath;
		if (pos >= 0)
		{
			fileName = filepath.substring(pos + 1);
		}
		return fileName;
	}

	/**
	 * add an item to the cache pending list
	 *
	 * @param fromUri the item key
	 */
	private void trackDownload(String fromUri)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	/**
	 * check if the item is in the pending list
	 *
	 * @param fromUri the item key
	 */
	final boolean isPending(String fromUri)
	{
		return pendingDownloads != null && fromUri != null && (pendingDownloads.contains(fromUri));
	}

	/**
	 * remove an item from the pending list
	 *
	 * @param fromUri the item key to remove
	 */
	private void removePendingDownload(String fromUri)
	{
		if (pendingDownloads != null)
		{
			pendingDownloads.remove(fromUri);
			// The set is dropped when empty. isPending treats a null set as "nothing pending".
			if (pendingDownloads.isEmpty())
				pendingDownloads = null;
		}
	}

	/**
	 * downloads the specified URL updating the local cache
	 *
	 * @param fromUri    the URL to download
	 * @param overwrite, force overwrite (delete the file)
	 * @param autoplay,  automatically play the item after download is complete
	 * @param autoplayIntent pending intent to execute after the file download is completed
	 * @return boolean, true if no errors occurred while trying to queue the file for download
	 */
	public boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A repeat request for a key already in the pending set returns before
		// startDownloadForeground, so one download raises activeDownloads once and needs only one
		// finishDownload.
		if (isPending(fromUri))
			return true;
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		// Raises activeDownloads and enters the foreground before any check below. Only
		// finishDownload lowers the count, and the foreground notification stays until the count
		// reaches zero; a request that queues no download finishes at once.
		startDownloadForeground(notification);
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			if (!overwrite && cache.isDownloaded(fromUri))
			{
				String filePath = cache.getPath(fromUri);
				File localFile = new File(filePath);
				if (localFile.exists())
				{
					cache.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, filePath);
					finishDownload();
					return true;
				}
			}
			if (ConnectivityChecker.isAvailable())
			{
				cache.setStatus(fromUri, CacheItem.Status.QUEUED);

				// create the path if not found
				File localDir = new File(cache.getDirectory());
				localDir.mkdirs();

				// get the tmp file name
				String tmpPath = cache.createPath(fromUri);
				// set dummy entry (before we have download started)
				cache.setPath(fromUri, tmpPath);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// Records which cache file queued the download. The downloader receiver compares
				// it with currentFilename to tell whether the result belongs to the active map.
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

				if (autoplayIntent != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

				// The downloader always receives false here. The overwrite argument only decides
				// whether the already-downloaded check above is skipped.
				intent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> notDesiredTypes = new ArrayList<>();
				notDesiredTypes.add("text/html");
				intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, notDesiredTypes);

				startService(intent);
				// The key is tracked only after the downloader service is started. Until a
				// DOWNLOADED, CANCELLED or ERROR result removes it, isPending(fromUri) makes
				// downloadItem return true at once.
				trackDownload(fromUri);
				return true;
			}
		}
		finishDownload();
		return false;
	}

	/**
	 * downloads the specified URL updating the local cache, without autoplaying the result
	 *
	 * @param fromUri    the URL to download
	 * @return boolean, true if no errors occurred while trying to queue the file for download
	 */
	public boolean downloadQuietly(String fromUri)
	{
		return downloadItem(fromUri, false, false, null);
	}

	/**
	 * deletes the cached file for the specified URL
	 *
	 * @param key the URL to find in the cache
	 * @return boolean, true if no errors occurred while trying to queue the file for delete
	 */
	public boolean deleteCached(String key)
	{
		if (cache != null && key != null && key.length() > 0)
		{
			// Returns true even when the stored path is empty, and even when the file is
			// already gone. In that case the flags are reset without a deleted broadcast.
			if (cache.isDownloaded(key))
			{
				final String path = cache.getPath(key);
				if (path != null && path.length() > 0)
				{
					File file = new File(path);
					if (file.exists())
					{
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
						{
							@Override
							public void onComplete(boolean status)
							{
								if (status)
								{
									// Flags are reset only after the file delete succeeds. On
									// failure the item stays marked downloaded.
									cache.setDownloaded(key, false);
									cache.setStatus(key, CacheItem.Status.READY);
									broadcastDeleted(key, path);
								}
								else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						});
						task.execute(path);
					}
					else
					{
						cache.setDownloaded(key, false);
						cache.setStatus(key, CacheItem.Status.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * save the specified cache
	 *
	 * @param filename cache name to save
	 */
	final void saveCache(String filename)
	{
		startSaver(filename, cache);
	}

	/**
	 * check if there are any pending changes to save
	 *
	 * @return boolean true if there are unsaved changes
	 */
	private boolean hasUnsavedChanges() { return lastChangeTime > lastSaveTime; }

	/**
	 * save this cache if there are unsaved changes
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * load the specified cache from file
	 *
	 * @param filename cache name to load
	 * @param merge    merge the current cache into the registered one
	 */
	final void loadCacheFor(String filename, boolean merge)
	{
		// With no registered map, the current map is replaced by an empty one without merging, and
		// the loader fills the registered file later. With a registered map, the current items are
		// merged into it when merge is true, and it becomes the active map.
		AudioCacheMap registeredCache = getCache(filename);
		if (registeredCache == null)
		{
			cache = new AudioCacheMap(DEFAULT_CACHE_MAX_ITEMS, cacheListener);
			cache.statusCallback = cacheCallback;
			// Registered before the loader starts, so a later LOADED broadcast for this file finds
			// this same map through getCache. In that case registeredCache == cache, so the merge
			// is skipped.
			registerCache(filename, cache);
			startLoader(filename);
		}
		else
		{
			registeredCache.statusCallback = cacheCallback;
			registeredCache.deleteListener = cacheListener;
			if (merge && cache != null && registeredCache != cache)
				registeredCache.mergeFrom(cache);
			cache = registeredCache;
		}
		// Set in both branches. A LOADED result is applied only when its filename still equals
		// currentFilename.
		currentFilename = filename;
	}

	/**
	 * register this cache
	 * <p>
	 *
	 * @param filename the filename
	 * @param cache    the cache to register, null to unregister
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		// The registry is static, so it is shared by every instance of this service and outlives
		// onDestroy. Passing null removes the entry, because ConcurrentHashMap rejects null
		// values.
		if (filename != null && filename.length() > 0)
		{
			if (cacheRegistry == null)
				cacheRegistry = new ConcurrentHashMap<>();
			if (cache != null) cacheRegistry.put(filename, cache);
			else cacheRegistry.remove(filename);
		}
	}

	/**
	 * Retrieve the registered cache map
	 * <p>
	 *
	 * @param filename the filename
	 * @return AudioCacheMap cache
	 */
	public static AudioCacheMap getCache(String filename)
	{
		AudioCacheMap cache = null;
		if (filename != null && filename.length() > 0 && cacheRegistry != null)
			cache = cacheRegistry.get(filename);
		return cache;
	}

	/**
	 * start AudioCacheSaver to save the specified cache filename
	 * <p>
	 *
	 * @param filename cache name to save
	 * @param cache    pointer to cache
	 */
	private void startSaver(String filename, AudioCacheMap cache)
	{
		// Ignored while the same file is still being saved. savingFilename is cleared only by a
		// SAVED, CANCELLED or ERROR broadcast for that file, or in onCreate and onDestroy.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The intent carries only the filename, so the map is placed in the static registry
			// under that name before the saver starts.
			registerCache(filename, cache);
			intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			savingFilename = filename;
			// On Android O and later, a service started this way must call startForeground soon
			// after it starts.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * start AudioCacheLoader to load the specified cache filename
	 * <p>
	 *
	 * @param filename cache name to load
	 */
	final void startLoader(String filename)
	{
		// A second request for the file already loading is ignored until a LOADED, CANCELLED or
		// error result clears loadingFilename.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(queuedFilename))
				queuedFilename = "";
		}
	}

	/**
	 * sends already in cache intent action broadcast
	 * <p>
	 *
	 * @param fromUri fromUri address
	 * @param toPath  file storage path
	 */
	final void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ALREADY_IN_CACHE);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * sends downloaded intent action broadcast
	 * <p>
	 *
	 * @param fromUri fromUri address
	 * @param toPath  file storage path
	 */
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * sends deleted intent action broadcast
	 * <p>
	 *
	 * @param fromUri fromUri address
	 * @param toPath  file storage path
	 */
	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_DELETED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * sends loaded intent action broadcast
	 * <p>
	 *
	 * @param filename the cache name
	 */
	final void broadcastLoaded(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * sends status change intent action broadcast
	 * <p>
	 *
	 * @param filename the cache name
	 * @param status   the new status
	 */
	final void broadcastStatusChange(String filename, CacheItem.Status status)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_STATUS_CHANGE);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the enum name as a string, and a null status throws here.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILE, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * sends cancelled intent action broadcast
	 * <p>
	 *
	 * @param filename the cache name
	 */
	final void broadcastCancelled(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * sends error intent action broadcast with generic error message
	 */
	final void broadcastError()
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILE, "");
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * sends error intent action broadcast
	 * <p>
	 *
	 * @param filename the filename
	 * @param message  the error message
	 */
	final void broadcastErrorMessage(String filename, String message)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast.putExtra(EXTRA_FILE, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * the AudioCacheSaverReceiver
	 * <p>
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{

		/**
		 * instantiate receiver
		 */
		public AudioCacheSaverReceiver() { super(); }

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// These action strings are repeated in the filters registered in onCreate, and the two
			// must stay in step.
			if ("com.dranelix.LaguSlankMp3Offline.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A result for a file other than the one being saved is ignored, so a late
				// broadcast from an earlier save cannot clear savingFilename.
				if (filename != null && filename.equals(savingFilename))
				{
					// Only SAVED advances lastSaveTime. After a cancel or an error,
					// hasUnsavedChanges stays true, so the next saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.dranelix.LaguSlankMp3Offline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.dranelix.LaguSlankMp3Offline.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * the AudioCacheLoaderReceiver
	 * <p>
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{

		/**
		 * instantiate receiver
		 */
		public AudioCacheLoaderReceiver() { super(); }

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dranelix.LaguSlankMp3Offline.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean isMerge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (filename != null && filename.length() > 0)
				{
					// A merge load is combined through mergeAndDelete whatever currentFilename is.
					// A normal load is applied only to the active file.
					if (isMerge)
					{
						if (mergeAndDelete(filename))
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename))
					{
						loadCacheFor(filename, true);
						if (filename.equals(queuedFilename))
							queuedFilename = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
					// A load of another file is only registered, but it has ended all the same.
					else if (filename.equals(loadingFilename))
						loadingFilename = "";
				}
			}
			else if ("com.dranelix.LaguSlankMp3Offline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.dranelix.LaguSlankMp3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean isMerge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// When a merge source is missing, it is marked not found so it can be skipped
				// later. Error broadcasts are sent only for non-merge loads.
				if (isMerge)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if ("com.dranelix.LaguSlankMp3Offline.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean isMerge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (!isMerge && filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * the FileDownloaderReceiver
	 * <p>
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{

		/**
		 * instantiate receiver
		 */
		public FileDownloaderReceiver() { super(); }

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// False when the download was queued for a different cache file, or when the extra is
			// missing. Each branch then acts only if the active map already contains the key.
			boolean isCurrent = (cacheFilename != null && cacheFilename.equals(currentFilename));
			if ("com.dranelix.LaguSlankMp3Offline.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cache.contains(fromUri))
					{
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						trackDownload(fromUri);
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_DOWNLOADING);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_FROM_URI, fromUri);
						broadcast.putExtra(EXTRA_TO_PATH, toPath);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			}
			if ("com.dranelix.LaguSlankMp3Offline.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cache.contains(fromUri))
					{
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoplay)
						{
							PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (pendingIntent != null)
							{
								try
								{
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}
						// Computed before removePendingDownload, because removal makes isPending
						// false. finishDownload runs only for downloads this service counted:
						// those queued for the active cache file or still in the pending set.
						// Others leave activeDownloads unchanged.
						boolean cleanActive = isCurrent || isPending(fromUri);
						removePendingDownload(fromUri);
						broadcastDownloaded(fromUri, toPath);
						if (cleanActive)
						{
							finishDownload();
						}
					}
					// A result for another cache file goes to AudioCacheUpdater, so that file is
					// updated even when its map is not the active one.
					if (!isCurrent)
					{
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						sendSetDownloaded(cacheFilename, fromUri, toPath, intent);
					}
				}
				return;
			}
			else if ("com.dranelix.LaguSlankMp3Offline.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cache.contains(fromUri))
					{
						long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						String filename = toPath != null ? fileNameOf(toPath) : "";
						// The builder is shared, so this progress stays on it until it is set
						// again. downloadItem resets only the content text. Missing byte extras
						// default to 0.
						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						// Uses the same id as startForeground, so this replaces the foreground
						// notification instead of adding another.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				return;
			}
			else if ("com.dranelix.LaguSlankMp3Offline.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cache.contains(fromUri))
					{
						cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
						if (isCurrent || isPending(fromUri))
						{
							removePendingDownload(fromUri);
							finishDownload();
						}
					}
				}
				return;
			}
			else if ("com.dranelix.LaguSlankMp3Offline.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cache.contains(fromUri))
					{
						cache.setStatus(fromUri, CacheItem.Status.ERROR);
						String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (message != null && message.length() > 0)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_ERROR);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
							broadcast.putExtra(EXTRA_FILE, fromUri);
							broadcaster.sendBroadcast(broadcast);
						}
						else broadcastError();
						if (isCurrent || isPending(fromUri))
						{
							removePendingDownload(fromUri);
							finishDownload();
						}
					}
				}
				return;
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{

		/**
		 * instantiate receiver
		 */
		public AudioCacheUpdaterReceiver() { super(); }

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dranelix.LaguSlankMp3Offline.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0)
				{
					String toPath = intent.getStringExtra(EXTRA_PATH);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay)
					{
						PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
					// The downloaded broadcast is sent either way. The download counter drops only
					// if this service still tracks the key.
					if (isPending(fromUri))
					{
						removePendingDownload(fromUri);
						broadcastDownloaded(fromUri, toPath);
						finishDownload();
					}
					else
					{
						broadcastDownloaded(fromUri, toPath);
					}
				}
				return;
			}
			else if ("com.dranelix.LaguSlankMp3Offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isPending(fromUri))
					{
						removePendingDownload(fromUri);
						finishDownload();
					}
				}
				return;
			}
			else if ("com.dranelix.LaguSlankMp3Offline.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isPending(fromUri))
					{
						removePendingDownload(fromUri);
						finishDownload();
					}
				}
				return;
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		ConnectivityChecker.setContext(this);
		AudioCacheMap.setDirectory(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The channel id "audio_cache" must match the id given to the notification builder. Low
		// importance keeps progress updates silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer does not set statusCallback, so it is attached here. Without it,
		// status changes are neither broadcast nor time-stamped.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(DEFAULT_CACHE_MAX_ITEMS, cacheListener);
		cache.statusCallback = cacheCallback;

		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dranelix.LaguSlankMp3Offline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dranelix.LaguSlankMp3Offline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.dranelix.LaguSlankMp3Offline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.dranelix.LaguSlankMp3Offline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dranelix.LaguSlankMp3Offline.FileDownloader.broadcast.ERROR");
			// All outgoing broadcasts add CATEGORY_DEFAULT. A filter matches only if it lists
			// every category on the intent.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcaster.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dranelix.LaguSlankMp3Offline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.dranelix.LaguSlankMp3Offline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.dranelix.LaguSlankMp3Offline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcaster.registerReceiver(saverReceiver, filter);
			// Cleared on registration so a stale name cannot block startSaver.
			savingFilename = "";
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dranelix.LaguSlankMp3Offline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.dranelix.LaguSlankMp3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.dranelix.LaguSlankMp3Offline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.dranelix.LaguSlankMp3Offline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcaster.registerReceiver(loaderReceiver, filter);
			loadingFilename = "";
		}
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dranelix.LaguSlankMp3Offline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.dranelix.LaguSlankMp3Offline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.dranelix.LaguSlankMp3Offline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcaster.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true means onRebind, not onBind, is called when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_NOT_STICKY, returned below, means the system does not restart this service with a
		// null intent.
		final String intentAction = intent.getAction();
		if (intentAction.equals(AudioCacheService.ACTION_START))
		{
		}
		else if (intentAction.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to the active file. If both are empty, startSaver does nothing.
			if (filename == null || filename.length() == 0)
			{
				if (currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// With EXTRA_ONLY_IF_CHANGED set, the save happens only when a status changed after
			// the last successful save.
			if (!onlyIfChanged || hasUnsavedChanges())
				saveCache(filename);
		}
		else if (intentAction.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0)
			{
				if (currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;
			}
			startLoader(filename);
		}
		else if (intentAction.equals(ACTION_SET_ITEM))
		{
		}
		else if (intentAction.equals(ACTION_DOWNLOAD))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			downloadItem(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (intentAction.equals(ACTION_DELETE))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCached(fromUri);
		}
		return START_NOT_STICKY;
	}

	/**
	 * merge the registered cache of the specified filename into the current one and delete its file
	 * <p>
	 *
	 * @param filename cache name to merge
	 * @return boolean true if a registered cache was found and merged
	 */
	private boolean mergeAndDelete(String filename)
	{
		// Only a file other than the active one can be merged. The active items are merged into
		// the registered map, which then becomes the active map under currentFilename.
		if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
		{
			AudioCacheMap registeredCache = getCache(filename);
			if (registeredCache != null)
			{
				registeredCache.statusCallback = cacheCallback;
				registeredCache.deleteListener = cacheListener;
				if (registeredCache != cache && cache != null)
					registeredCache.mergeFrom(cache);
				cache = registeredCache;
				registerCache(currentFilename, cache);
				// The merged file is looked up in app-private storage and deleted in the
				// background. The delete result is ignored.
				File file = getFileStreamPath(filename);
				final String path = file.getAbsolutePath();
				if (file.exists())
				{
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
					{
						@Override
						public void onComplete(boolean status)
						{
						}
					});
					task.execute(path);
				}
				// Marked not found and removed from the registry, so isMarkedNotFound reports it
				// from now on and getCache returns null for it.
				markNotFound(this, filename);
				registerCache(filename, null);
				return true;
			}
		}
		return false;
	}

	/**
	 * save the cache map item progress
	 * <p>
	 *
	 * @param filename cache item index
	 * @param progress percent item progress
	 */
	public void setItemProgress(String filename, int progress)
	{
		if (cache != null)
			cache.setProgress(filename, progress);
	}

	/**
	 * save the cache map item progress and status
	 * <p>
	 *
	 * @param filename the cache filename
	 * @param progress percent item progress
	 * @param status the item status
	 */
	public void setItemProgressState(String filename, int progress, CacheItem.Status status)
	{
		if (cache != null)
			cache.setProgress(filename, progress, status);
	}

	/**
	 * save the cache map item status
	 * <p>
	 *
	 * @param filename the cache filename
	 * @param status the item status
	 */
	public void setItemState(String filename, CacheItem.Status status)
	{
		if (cache != null)
			cache.setStatus(filename, status);
	}

	/**
	 * save the cache map item flag
	 * <p>
	 *
	 * @param filename the cache filename
	 * @param merged boolean item flag
	 */
	public void setItemMerged(String filename, boolean merged)
	{
		// The flag is stored as the item's downloaded state.
		if (cache != null)
			cache.setDownloaded(filename, merged);
	}

	/**
	 * get the cache item for the specified key
	 *
	 * @param key the item key
	 * @return CacheItem the item, or an empty item if there is no cache
	 */
	public final CacheItem getItem(String key)
	{
		if (cache != null)
			return cache.getItem(key);
		return CacheItem.empty();
	}

	/**
	 * check if the cache holds the specified key
	 *
	 * @param key the item key
	 */
	public final boolean hasItem(String key)
	{
		if (cache != null)
			return cache.contains(key);
		return false;
	}

	/**
	 * check if the item of the specified key is downloaded
	 *
	 * @param key the item key
	 */
	public final boolean isItemDownloaded(String key)
	{
		if (cache != null)
			return cache.isDownloaded(key);
		return false;
	}

	/**
	 * get the file path of the specified key
	 *
	 * @param key the item key
	 */
	public final String getItemPath(String key)
	{
		if (cache != null)
			return cache.getPath(key);
		return "";
	}

	/**
	 * get the file name of the specified key
	 *
	 * @param key the item key
	 */
	public final String getItemFileName(String key)
	{
		if (cache != null)
			return cache.getFileName(key);
		return "";
	}

	/**
	 * start AudioCacheUpdater to save the item cache
	 * <p>
	 *
	 * @param filename the cache filename
	 * @param key the item key
	 * @param path the item path
	 * @param intent the broadcast intent
	 */
	private void sendSetDownloaded(String filename, String key, String path, Intent intent)
	{
		if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty())
		{
			Intent newIntent = new Intent("com.dranelix.LaguSlankMp3Offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			// Copies every extra from the downloader broadcast. The three puts below run
			// afterwards and override matching keys.
			if (intent != null)
				newIntent.putExtras(intent.getExtras());
			newIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, filename);
			newIntent.putExtra(EXTRA_KEY, key);
			newIntent.putExtra(EXTRA_PATH, path);
			ContextCompat.startForegroundService(this, newIntent);
		}
	}

	/**
	 * get or create the notification builder
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Every call raises the count and repeats startForeground with the same id, so only the latest
	 * notification is shown.
	 */
	private void startDownloadForeground(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Clamped at zero, so extra finishes cannot push the count negative. When the last download
	 * ends, pending changes are saved and the foreground notification is removed.
	 */
	private void finishDownload()
	{
		activeDownloads--;
		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The receivers are already unregistered, so this service does not receive the SAVED
		// result of this save.
		saveIfChanged();
		if (cache != null)
		{
			cache.statusCallback = null;
			cache.deleteListener = null;
		}
		// Only this reference is dropped. Any registry entry for the map stays, with its callbacks
		// cleared.
		cache = null;
		super.onDestroy();
	}

}
