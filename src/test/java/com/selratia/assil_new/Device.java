package com.selratia.assil_new;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the device does for the app under Robolectric: its storage is mounted, its decoder knows
 * every track (one second long), AudioService runs and binds, and the services the app starts are
 * run as the system would run them.
 */
class Device {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;

    Device() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
    }

    /** Runs the main looper and each service the app started, until nothing is left to do. */
    void run() {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            Class<? extends Service> service;
            try {
                service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (service == AudioService.class) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
            } else {
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
        }
    }
}
