/*
 * Exercises every audio screen as a listener would, one parameterized run per screen class. Each
 * test gets a fresh Device holding the bound AudioService, opens the screen, acts through clicks,
 * options menus, context menus and dialogs, then calls device.run so the main looper idles and
 * each service the action started runs. Assertions read the screen's views, toasts, dialogs and
 * started activities, and the AudioService kept by the Device. Resources are looked up by names
 * built from the screen's class name, so one test body serves all screens. Because the Device
 * outlives any one activity, reopening or recreating a screen checks what survives in the service.
 */
package com.selratia.assil_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

/** The jobs of every audio screen, run from the screen as a listener would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Eleven screens, each with its own resources named after its class.
        return Arrays.asList(new Object[][] {
                {Audio542317.class},
                {Audio542318.class},
                {Audio542319.class},
                {Audio542320.class},
                {Audio542321.class},
                {Audio542322.class},
                {Audio542323.class},
                {Audio542324.class},
                {Audio542325.class},
                {Audio542326.class},
                {Audio542327.class},
        });
    }

    private final Class<? extends AndromoActivity> screen;
    private Device device;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity activity;

    public ScreenJobsTest(Class<? extends AndromoActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws IOException {
        StubHost.start();
        // A new Device per test installs the one-second media info, mounted storage and a bound
        // AudioService before the screen opens, so no state carries over between tests.
        device = new Device();
        open();
    }

    private void open() {
        // setup takes the activity through create, start and resume; device.run then delivers the
        // services started during launch before the activity is read.
        controller = Robolectric.buildActivity(screen).setup();
        device.run();
        activity = controller.get();
    }

    private void reopen() {
        // The activity is fully destroyed but the Device and its AudioService are kept, so the new
        // instance shows what the service still holds.
        controller.pause().stop().destroy();
        open();
    }

    private int id(String type, String name) {
        // Looks a resource up by name at run time; getIdentifier returns 0 when none exists, e.g.
        // "Audio542317_track_titles" in type "array".
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    private String[] array(String suffix) {
        return activity.getResources().getStringArray(id("array", screen.getSimpleName() + suffix));
    }

    /**
     * Measures the list to exactly 480 by 2000 pixels and lays it out, so the RecyclerView binds
     * view holders; rows past what fits have no holder and row() would fail on them.
     */
    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Running the Device after each click lets the services the click started act before the
        // test reads state.
        device.run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        device.run();
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    private void contextMenu(int position, int title) {
        // Builds the row's context menu as a long-press would, then matches entries by their
        // visible title.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(activity.getString(title))) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no " + activity.getString(title) + " for row " + position);
    }

    private int row(String title) {
        // Scans adapter positions for the first row whose text1 equals the title, laying the list
        // out again for each row.
        RecyclerView.Adapter<?> adapter = list().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (((TextView) row(i).findViewById(android.R.id.text1)).getText().toString().equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private int rowOfType(String type) {
        // Takes the first track whose type equals the given one, e.g. "stream", and finds the row
        // with its title; the screen's arrays must hold that type, or indexOf yields -1 and the
        // lookup throws.
        return row(array("_track_titles")[Arrays.asList(array("_track_types")).indexOf(type)]);
    }

    /**
     * Asks for a row's track info: the spinner (dialog 3) shows, then a background task removes it.
     * Returns the track-info dialog (dialog 2) if the screen shows one then.
     */
    private Dialog trackInfo(int position) throws InterruptedException {
        contextMenu(position, R.string.audio_context_menu_track_info);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue("the spinner shows first", spinner instanceof ProgressDialog && spinner.isShowing());
        // Polls every 20 ms for up to 10 seconds while dialog 3 exists, running the Device each
        // turn so the background task's result reaches the main looper.
        for (long deadline = System.currentTimeMillis() + 10000; shadowOf(activity).getDialogById(3) != null; Thread.sleep(20)) {
            assertTrue("the spinner stays", System.currentTimeMillis() < deadline);
            device.run();
        }
        Dialog info = shadowOf(activity).getDialogById(2);
        // Returns null when the screen shows no track-info dialog or has already hidden it.
        return info != null && info.isShowing() ? info : null;
    }

    @Test
    public void opensWithItsTitleTracksAndControls() {
        // The action bar title comes from the string named <Screen>_activity_title.
        assertEquals(activity.getString(id("string", screen.getSimpleName() + "_activity_title")),
                activity.getSupportActionBar().getTitle());
        assertEquals(array("_track_titles")[0], ((TextView) row(0).findViewById(android.R.id.text1)).getText());
        assertEquals(array("_track_descriptions")[0], ((TextView) row(0).findViewById(android.R.id.text2)).getText());
        // Before anything plays, the player shows the no-track text, time 0:00 and the play
        // button.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playsPausesSeeksMovesAndStops() {
        // Tapping the first row starts playback through the service, which device.run delivers.
        row(0).performClick();
        device.run();
        AudioService service = device.audioService;
        assertTrue(service.isPlaying());
        assertEquals(array("_track_titles")[0], text(R.id.track_title));
        // The Device gives every track 1000 ms, so the total time reads "0:01".
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly as a user drag to 600; the service then sits at 600 ms,
        // which still shows as "0:00" since it is under one second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        device.run();
        assertEquals(600, service.getPosition());
        assertEquals("0:00", text(R.id.time_current));

        // next moves the current index from 0 to 1, prev moves it back, and play resumes the
        // paused track.
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(array("_track_titles")[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        click(R.id.play);
        assertTrue(service.isPlaying());

        // Stopping from the options menu must bring the play button back.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatToggleAndComeBack() {
        // One shuffle click turns shuffle on; the first repeat click repeats the current song, the
        // second repeats all songs, and the menu then sets single-track repeat.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_single);

        // After reopening, the repeat icon and the service's modes once a track plays must still
        // show ONE_TRACK and SHUFFLE.
        reopen();
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        row(0).performClick();
        device.run();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, device.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audioService.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, device.audioService.getShuffleMode());
    }

    @Test
    public void showsTheTagsOfATrack() throws Exception {
        // The transform keys every file descriptor source as "asset@" plus its offset, so the
        // source the screen opens for the asset matches the one given metadata here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = activity.getAssets().openFd(array("_track_files")[0]);
        DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Pure Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
        Dialog info = trackInfo(rowOfType("asset"));
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        TextView artist = info.findViewById(R.id.artist_text);
        // Screens differ: those showing an artist must show the tag's artist, the others must
        // carry the tag title in their title text.
        if (artist.getVisibility() == View.VISIBLE) {
            assertEquals("Oscillator", artist.getText().toString());
        } else {
            assertTrue("a screen that shows no artist shows the tag title: " + title, title.contains("Pure Tone"));
        }
    }

    @Test
    public void showsTheStatusOfALiveStream() throws Exception {
        Dialog info = trackInfo(rowOfType("stream"));
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // The stream's status text must contain the bitrate line formatted with 64.
        assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 64)));
    }

    @Test
    public void sharesFromBothMenus() {
        menu(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // Sharing from the options menu sends the app name; sharing row 1 from its context menu
        // sends that track's title and file joined by a space.
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)),
                shared.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals(activity.getString(R.string.listening_to, array("_track_titles")[1] + " " + array("_track_files")[1]),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The listener's answer on the system's write-settings page. */
    private void allowWriteSettings(int mode) {
        // Sets the answer for the write-settings operation for this app's uid and package, which
        // the screen's permission check then reads.
        shadowOf(activity.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void makesATrackTheRingtoneThroughThePermissionFlow() {
        // Write-settings is refused at first, so confirming the ringtone dialog must send the
        // listener to the system's write-settings page.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Once the page returns with write-settings allowed, the screen must go on to ask for
        // storage, and a granted answer of 0 lets device.run set the ringtone.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        device.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        // With both permissions held, notification and alarm sounds are set with no further
        // dialog.
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        device.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        // A live stream can not become a sound, so the screen only shows a toast naming the alarm
        // sound.
        contextMenu(rowOfType("stream"), R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    /** The device turns while a launch track plays and a sound waits on the write-settings page. */
    @Test
    public void aRecreatedScreenKeepsItsTrackAndItsPendingSound() {
        controller.pause().stop().destroy();
        // The AutoPlayTrack extra of 0 makes the screen start the first track at launch.
        controller = Robolectric.buildActivity(screen, new Intent().putExtra("AutoPlayTrack", 0)).setup();
        device.run();
        activity = controller.get();
        AudioService service = device.audioService;
        assertTrue(service.isPlaying());
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(1, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int settings = shadowOf(activity).getNextStartedActivityForResult().requestCode;

        // Counting the intents already run lets the check below look only at those sent after
        // recreation.
        int ran = device.ran.size();
        controller.recreate();
        device.run();
        activity = controller.get();
        // A recreated screen must not resend play for its launch track, and the service keeps
        // playing.
        assertTrue("the launch track is not played again", device.ran.subList(ran, device.ran.size()).stream()
                .noneMatch(intent -> AudioService.ACTION_PLAY.equals(intent.getAction())));
        assertTrue(service.isPlaying());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The request code saved before recreation is delivered to the new instance, so the
        // pending sound must have survived the rotation.
        shadowOf(activity).callOnActivityResult(settings, Activity.RESULT_OK, null);
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        device.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refreshExpandsSavesAndTheNextStartLoads() {
        int entries = array("_track_files").length;
        // Screens without a playlist entry have no refresh item and keep one row per array entry.
        if (!Arrays.asList(array("_track_types")).contains("playlist")) {
            assertNull("a fixed list has no refresh", shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
            assertEquals(entries, list().getAdapter().getItemCount());
            return;
        }
        menu(R.id.refresh);
        // A null action view means the refresh spinner was removed when the job ended.
        assertNull("the spinner stops", shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
        // Expansion and saving leave one row more than the array entries and write
        // <Screen>_playlist.json.
        assertEquals(entries + 1, list().getAdapter().getItemCount());
        assertTrue(activity.getFileStreamPath(screen.getSimpleName() + "_playlist.json").exists());

        reopen();
        assertEquals(entries + 1, list().getAdapter().getItemCount());
        // The reopened screen must take its list from the saved file rather than from the arrays.
        assertEquals("loaded from the saved file", Playlist.PlaylistSource.FILE, device.audioService.getPlaylist().source);
    }

    @Test
    public void goesToTheCurrentTrackAndUpToTheStart() {
        menu(R.id.goto_current_track);
        // With nothing playing, going to the current track only shows a toast, while home leads to
        // HomeActivity.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoOfAnAssetThatCanNotBeOpenedShowsTheItemsOwnTitle() throws InterruptedException {
        // Pointing the playlist's folder at "missing" makes the asset impossible to open; if a
        // dialog still shows, it must use the item's own title.
        device.audioService.getPlaylist().folder = "missing";
        Dialog info = trackInfo(rowOfType("asset"));
        if (info != null) {
            assertEquals(array("_track_titles")[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        }
    }

    @Test
    public void refusesWhatItCanNotFind() {
        contextMenu(0, R.string.audio_context_menu_share);
        // Clears the activity the valid share started so the final check sees only what the
        // invalid item started.
        shadowOf(activity).getNextStartedActivity();
        // An item built outside any row's menu carries no row information, so the screen can not
        // find the selected item and must only show an error toast.
        MenuItem beyond = new ContextMenuBuilder(activity).add(4, 99, 0, "share");
        activity.onContextItemSelected(beyond);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
