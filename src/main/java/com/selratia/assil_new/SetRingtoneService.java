/*
 * Runs each request on the IntentService worker thread: onHandleIntent reads the AudioItem and
 * sound type, open picks an input stream by the item's kind, and store copies that stream through
 * copy into a new media store entry flagged for the type. The uri store returns is then made the
 * system default for that type. One local broadcast ends every request: RINGTONE_SET on success,
 * ERROR for a missing item, a live stream or any IOException or RuntimeException.
 */
package com.selratia.assil_new;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's default ringtone, notification or alarm sound: copies it (an asset
 * from its folder, a web file or a file) into the media store as that kind of sound, in the shared
 * folder for it, and sets it as the default. A live stream can not be a sound.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Intent extras read by onHandleIntent: the parcelable AudioItem, the asset folder it sits in,
     * and a RingtoneManager TYPE_ constant.
     */
    public static final String AUDIO_ITEM = "com.selratia.assil_new.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.selratia.assil_new.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.selratia.assil_new.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Local broadcast actions, sent with CATEGORY_DEFAULT; exactly one of the two goes out per
     * request.
     */
    public static final String RINGTONE_SET = "com.selratia.assil_new.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.selratia.assil_new.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent == null ? null : intent.<AudioItem>getParcelableExtra(AUDIO_ITEM);
        // Stays ERROR unless open, store and setting the default all succeed.
        String action = ERROR;
        if (item != null && !item.type.isLiveStream()) {
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            try (InputStream in = open(item, intent.getStringExtra(AUDIO_FOLDER))) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
                action = RINGTONE_SET;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        // Sent on every path, so a caller always hears back once per intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the assets root: folder "tones" and uri "bell.mp3" open
            // "tones/bell.mp3"; a null or empty folder uses the uri alone.
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        return item.isWebUrl() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
    }

    /**
     * Adds the track to the media store as a sound of the given type, in the shared folder for that
     * type, and returns its uri. Before Android 10 the app writes the file itself.
     */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // Any type other than notification or alarm goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The text after the last slash, e.g. "bell.mp3" for "sounds/bell.mp3"; with no slash
        // lastIndexOf gives -1, so the whole uri is kept.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Only the flag matching the type is true, and IS_MUSIC false keeps the sound from being
        // marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From Android 10 the media store creates the file under RELATIVE_PATH and the app writes
        // through the entry's content uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                copy(in, out);
            } catch (IOException | RuntimeException e) {
                // Removes the half-written entry, then rethrows so onHandleIntent broadcasts
                // ERROR.
                if (uri != null) {
                    getContentResolver().delete(uri, null, null);
                }
                throw e;
            }
            return uri;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs returns false for a folder that already exists, so it is only tried when there is
        // none.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can not make " + dir);
        }
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (IOException | RuntimeException e) {
            file.delete();
            throw e;
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
