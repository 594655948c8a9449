/*
 * Checks that a SlideViewGroup with three child views steps one page width to the right every four
 * seconds of main-looper time and wraps from the last page back to the first. It also checks that
 * it no longer moves once isStopped is set. The page index is read as scrollX divided by the
 * view's width.
 */
package com.welleto.market.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlideViewGroupTest {
	@Test
	public void showsTheNextScreenEveryFourSecondsUntilStopped() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SlideViewGroup slide = new SlideViewGroup(activity);
		for (int i = 0; i < 3; i++) {
			slide.addView(new View(activity));
		}
		activity.setContentView(slide);
		int[] shown = new int[4];
		for (int i = 0; i < 4; i++) {
			// The first sample idles 0 seconds, so it only runs what is already pending, such as
			// layout; each later sample advances one 4-second step.
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(i == 0 ? 0 : 4));
			// For example, a scrollX of twice the width reads as page 2.
			shown[i] = slide.getScrollX() / slide.getWidth();
		}
		assertArrayEquals(new int[] {0, 1, 2, 0}, shown);
		slide.isStopped = true;
		// Eight seconds is two steps. Since the group sits at page 0 after wrapping, staying at
		// scrollX 0 shows that neither step ran.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertEquals(0, slide.getScrollX());
	}
}
