/*
 * Drives SetRingtoneService under Robolectric and checks which default sounds RingtoneManager ends
 * up with. Each call builds an intent carrying an AudioItem, its asset folder and a ringtone type,
 * and runs the service synchronously. The test then takes the outcome from the last broadcast the
 * service sent, which is either RINGTONE_SET or ERROR.
 */
package com.selratia.assil_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Given the two actions the service can announce; set() reads its result from last(), so each
     * call's broadcast must already have been sent when set() returns.
     */
    private final Broadcasts broadcasts = new Broadcasts(context, SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);

    /**
     * The folder names the asset directory for ASSET items and is null for FILE and STREAM items;
     * the ringtone type is one of RingtoneManager's TYPE_ constants.
     */
    private String set(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class).putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, folder).putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // handleIntent() runs the service's intent handling on the test thread, so the broadcast
        // has been sent before the next line reads it.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        return broadcasts.last().getAction();
    }

    @Test
    public void makesATrackTheDefaultSoundOfEachType() throws Exception {
        // Needed because the chime below is fetched from the local host's /files path.
        StubHost.start();
        AudioItem tone = new AudioItem("tone.wav", "Tone", "", AudioItem.Type.ASSET);
        assertEquals(SetRingtoneService.RINGTONE_SET, set(tone, "audio", RingtoneManager.TYPE_RINGTONE));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        // Reading the default URI back through the content resolver checks that the bytes were
        // really copied, not only that some URI was stored.
        try (InputStream copied = context.getContentResolver().openInputStream(ringtone)) {
            assertEquals(8044, copied.readAllBytes().length);
        }

        AudioItem chime = new AudioItem(StubHost.BASE + "/files/chime.wav", "Chime", "", AudioItem.Type.FILE);
        assertEquals(SetRingtoneService.RINGTONE_SET, set(chime, null, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));

        // Setting the alarm must leave the ringtone default untouched, so the URI saved after the
        // first call is compared again afterwards.
        assertEquals(SetRingtoneService.RINGTONE_SET, set(tone, "audio", RingtoneManager.TYPE_ALARM));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refusesALiveStreamAndWhatItCanNotRead() {
        AudioItem radio = new AudioItem(StubHost.BASE + "/stream", "Radio", "", AudioItem.Type.STREAM);
        assertEquals(SetRingtoneService.ERROR, set(radio, null, RingtoneManager.TYPE_RINGTONE));
        // An asset name that is not under the audio folder must also fail instead of setting an
        // empty sound.
        AudioItem missing = new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET);
        assertEquals(SetRingtoneService.ERROR, set(missing, "audio", RingtoneManager.TYPE_RINGTONE));
        // Robolectric resets settings between tests, so the ringtone set in the other test does
        // not carry over. A null here shows that neither refused attempt set a default.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
