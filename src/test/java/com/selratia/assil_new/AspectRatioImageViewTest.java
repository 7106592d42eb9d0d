/*
 * Measures an AspectRatioImageView under Robolectric, showing a 200x100 bitmap in an exact 300x120
 * spec, and checks the measured size for each adjust value and for a width capped by an ancestor
 * named by id and ratio. The measure helpers build the view and apply the fixed spec; assertSize
 * checks both measured sides.
 */
package com.selratia.assil_new;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** A 200x100 image measured in a 300x120 box, as the given attributes say. */
    private AspectRatioImageView measure(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.getDrawable().setBounds(0, 0, 200, 100);
        return measure(view);
    }

    private static AspectRatioImageView measure(AspectRatioImageView view) {
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY));
        return view;
    }

    private static void assertSize(int width, int height, AspectRatioImageView view) {
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    private static AttributeSet adjust(String mode) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, mode).build();
    }

    @Test
    public void sizesFromTheImageForEachAdjustMode() {
        // Traced from the 2:1 image: "width" keeps 300 and derives 300*100/200=150; "height" keeps
        // 120 and derives 120*200/100=240; both together give 240x120, which fits the box; with no
        // attribute the spec's 300x120 stands.
        assertSize(300, 150, measure(adjust("width")));
        assertSize(240, 120, measure(adjust("height")));
        assertSize(240, 120, measure(adjust("width|height")));
        assertSize(300, 120, measure(Robolectric.buildAttributeSet().build()));
    }

    /** Adjusts its width, in half the width of the ancestor with id home. */
    private AspectRatioImageView halfOfHome() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width")
                .addAttribute(R.attr.parentId, "@id/home")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void anAncestorCapsTheSpaceByItsRatio() {
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.home);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // The view is added under home before measuring, so the ancestor with that id can be
        // found.
        AspectRatioImageView view = halfOfHome();
        parent.addView(view);
        // Home is 400 wide, so a ratio of 0.5 gives 200, and the 2:1 image over 200 is 100 high;
        // the width stays at the exact 300.
        assertSize(300, 100, measure(view));
    }

    @Test
    public void anAncestorThatIsNotThereLeavesTheSpaceAsItIs() {
        AspectRatioImageView view = halfOfHome();
        // Set as content, the view has no ancestor with id home.
        activity.setContentView(view);
        // Without home the result equals plain width adjustment: 300x150.
        assertSize(300, 150, measure(view));
    }
}
