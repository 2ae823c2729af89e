/*
 * Makes one track the phone's ringtone, notification sound or alarm. onHandleIntent runs on the
 * IntentService worker thread, one intent at a time. It reads the item, asset folder and sound
 * type from the extras, passes them to setSound, and turns any exception there into the ERROR
 * broadcast. setSound chooses the public directory from the type and copies the asset or URL
 * stream into it. It then swaps the media store row for that path and makes the new row's uri the
 * type's default.
 */
package com.dranelix.LaguSlankMp3Offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public folder for a sound type, adds it to the media store and makes it
 * that type's default sound. The outcome is the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    public static final String EXTRA_AUDIO_ITEM = "com.dranelix.LaguSlankMp3Offline.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.dranelix.LaguSlankMp3Offline.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.dranelix.LaguSlankMp3Offline.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "com.dranelix.LaguSlankMp3Offline.SetRingtoneService.ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = "com.dranelix.LaguSlankMp3Offline.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.dranelix.LaguSlankMp3Offline.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Intent result;
        try
        {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // The -1 default makes a missing type fall to setSound's default branch, which throws
            // and is reported as ERROR.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
            setSound(item, folder, type);
            result = new Intent(ACTION_RINGTONE_SET);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = new Intent(ACTION_ERROR);
            // String.valueOf turns a null exception message into the text "null" inside the error
            // string.
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.set_ringtone_failed, String.valueOf(e.getMessage())));
        }
        // A receiver's intent filter matches only if it lists every category the intent carries,
        // so listeners must include CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException
    {
        String directory;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            directory = Environment.DIRECTORY_RINGTONES;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            break;
        case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        // The copy keeps the track's file name, e.g. "music/tone_a.mp3" becomes Ringtones/tone_a.mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs runs only when the folder is missing, and a failed create stops the call before
        // any stream is opened.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        // An existing file of the same name is truncated and overwritten by the copy.
        File file = new File(dir, name);

        InputStream in;
        if (item.isAsset())
            in = getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
        else
            in = new URL(item.uri).openStream();
        try
        {
            // The nested finally blocks close out before in, and close in even if the output file
            // cannot be opened.
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at the end, and a read may fill less than 8192 bytes, so only
                // count bytes are written.
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }

        String path = file.getAbsolutePath();
        // The extension is taken from the lowercased name, so "Tone.MP3" is looked up as "mp3"; an
        // extension the map does not know falls back to audio/mpeg.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name.toLowerCase()));
        if (mimeType == null)
            mimeType = "audio/mpeg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // With no title, the row is titled by the file name.
        values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && (item.title.length() > 0)) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Only the flag for the chosen type is true, and the copy is not listed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Setting the same track again replaces its earlier media store entry.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // The delete matches on the absolute file path, the same value stored in DATA.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri soundUri = getContentResolver().insert(contentUri, values);
        // A null insert result throws, so the default is never pointed at a missing row.
        if (soundUri == null)
            throw new IOException("The media store did not add " + path);

        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    }
}
