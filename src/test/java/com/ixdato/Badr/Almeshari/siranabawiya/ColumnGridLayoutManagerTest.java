package com.ixdato.Badr.Almeshari.siranabawiya;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The span follows the width on a large screen, as the manager's comment works it out. */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Three columns, a 1600 px wide RecyclerView on a 1200 px wide screen. */
    private static ColumnGridLayoutManager laidOut() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        activity.setContentView(view, new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        Host.await(() -> view.getWidth() == 1600);
        Host.idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenSpanFollowsTheWidth() throws Exception {
        ColumnGridLayoutManager manager = laidOut();
        assertEquals(4, manager.getSpanCount());

        // Attached again, it starts from the three columns asked for, not from the span it chose.
        RecyclerView view = manager.recyclerViewRef.get();
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void otherScreensKeepTheColumnCount() throws Exception {
        assertEquals(3, laidOut().getSpanCount());
    }
}
