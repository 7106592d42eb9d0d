/*
 * Opens one activity under Robolectric, prints its title and the text of its visible view tree,
 * then takes it through pause, stop and destroy. The activity's class comes from the screen system
 * property. Lists print their items through their adapters instead of only the rows that are laid
 * out.
 */
package com.selratia.assil_new;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start in Robolectric: opens the launcher (or the screen named by -Dscreen) on the stand-in
 * device and host and prints what it shows. Run it with the README's start command; the test
 * suite does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void show() throws Exception {
        String name = System.getProperty("screen", HomeActivity.class.getName());
        // A name that is not an Activity subclass fails here with ClassCastException; an unknown
        // name fails with ClassNotFoundException.
        Class<? extends Activity> screen = Class.forName(name).asSubclass(Activity.class);
        // Started before setup() so that anything the screen loads while it is being created can
        // reach the host.
        StubHost.start();
        Device device = new Device();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        device.run();
        Activity activity = controller.get();
        System.out.println("== " + activity.getTitle() + " ==");
        print(activity.getWindow().getDecorView(), "");
        controller.pause().stop().destroy();
    }

    /**
     * Walks the view tree depth-first. A view that is not VISIBLE is skipped together with
     * everything under it. The AdapterView and RecyclerView branches come before the ViewGroup
     * branch because both are ViewGroups.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // getItemAtPosition prints each item's toString(), which covers items that are
            // scrolled out of view.
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println(indent + "- " + list.getItemAtPosition(i));
            }
        } else if (view instanceof RecyclerView) {
            RecyclerView.Adapter adapter = ((RecyclerView) view).getAdapter();
            // The null check ends the loop at once for a RecyclerView that has no adapter.
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                // A fresh holder is created and bound for every position, so rows are printed even
                // if they were never laid out. Each row is printed one "- " level deeper.
                RecyclerView.ViewHolder row = adapter.createViewHolder((ViewGroup) view, adapter.getItemViewType(i));
                adapter.bindViewHolder(row, i);
                print(row.itemView, indent + "- ");
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
    }
}
