/*
 * Checks that ColumnGridLayoutManager sets its span count during a layout pass, according to the
 * screen orientation set through Robolectric qualifiers.
 */
package com.selratro.rohani;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	/**
	 * Attaches a RecyclerView of the given width, with a 4-column manager, to an Activity's window
	 * of 2000 x 1000 px and lays it out.
	 */
	private static int spanCountAfterLayout(String orientation, int recyclerWidth) {
		// mdpi makes one dp equal one pixel, so the window is 2000 by 1000 px.
		RuntimeEnvironment.setQualifiers("w2000dp-h1000dp-" + orientation + "-mdpi");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recyclerView = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 4);
		recyclerView.setLayoutManager(manager);
		activity.setContentView(recyclerView, new ViewGroup.LayoutParams(recyclerWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		// Idling the main looper runs the pending layout pass, which is when the span count is
		// set.
		shadowOf(Looper.getMainLooper()).idle();
		return manager.getSpanCount();
	}

	@Test
	public void spanCountFollowsTheOrientationOnceLaidOut() {
		// In landscape, items keep about the width that 4 columns give in portrait (1000 / 4).
		assertEquals(7, spanCountAfterLayout("land", 1800));
		// With columns about 250 px wide, 1800 / 250 = 7.2 gives 7 and 2400 / 250 = 9.6 gives 10,
		// so the count is rounded to the nearest whole number, while portrait keeps the given 4.
		assertEquals(10, spanCountAfterLayout("land", 2400));
		assertEquals(4, spanCountAfterLayout("port", 2400));
	}
}
