package com.selratia.assil_new;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts of the given actions, in the order they come. */
class Broadcasts extends BroadcastReceiver {

    final List<Intent> received = new ArrayList<>();

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The actions received so far, after the main looper has run what is due. */
    List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    Intent last() {
        actions();
        return received.get(received.size() - 1);
    }
}
