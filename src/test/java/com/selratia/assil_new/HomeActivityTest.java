/*
 * Checks that the home screen lists one row per entry of the home_screen_classes array, titled by
 * the home_screen_titles entry at the same index, and that tapping row i starts the activity named
 * by classes[i].
 */
package com.selratia.assil_new;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsEveryScreenByTitleAndOpensTheOneTapped() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        String[] classes = home.getResources().getStringArray(R.array.home_screen_classes);
        String[] titles = home.getResources().getStringArray(R.array.home_screen_titles);
        ListView list = home.findViewById(android.R.id.list);
        assertEquals(classes.length, list.getCount());
        for (int i = 0; i < classes.length; i++) {
            assertEquals(titles[i], list.getItemAtPosition(i));
            // Each click starts one activity, and reading it straight away keeps every loop turn
            // checking only the activity its own row started.
            list.performItemClick(null, i, i);
            assertEquals(classes[i], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
