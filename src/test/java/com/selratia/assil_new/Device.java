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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the device does for the app under Robolectric: its storage is mounted, its decoder knows
 * every track (one second long), AudioService runs and binds, and the services the app starts are
 * run as the system would run them: one instance of each service while it runs, a new one for
 * each IntentService job.
 */
class Device {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    /** Every intent the started services were given, in order. */
    final List<Intent> ran = new ArrayList<>();
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> running = new HashMap<>();

    Device() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        running.put(AudioService.class, audio);
        audioService = audio.get();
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
            ran.add(intent);
            Class<? extends Service> service;
            try {
                service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
            } else {
                if (!running.containsKey(service)) {
                    running.put(service, Robolectric.buildService(service).create());
                }
                running.get(service).get().onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Ends the services that run. */
    void shutDown() {
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
    }
}
