/*
 * Tests the page that MainActivity shows: the first subcategory's text, picture and sound, the
 * mute button and the AutoSound setting, paging by button and by swipe, pinch zoom on
 * TouchImageView, and the static sample-size calculation. The MediaPlayer listener set before each
 * test keeps the shadow of the player created last, so state checks apply to the page shown last.
 * touch builds events with one pointer per x value, and drag is a down, a move and an up, followed
 * by time for a page change.
 */
package com.quareria.darsha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.quareria.darsha.hashtomRiazi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
	private ShadowMediaPlayer player;
	private MainActivity activity;

	@Before
	public void watchPlayer() {
		// Each page creates its own player, and each one replaces the shadow kept here.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
	}

	@Test
	public void read() {
		activity = TestApp.start();
		assertEquals("جمع عددها", text(R.id.tvCaption));
		// The heading and the body are each preceded by U+200F.
		assertEquals("\u200Fدرس اول: جمع دو عدد\u200Fدو عدد را با هم جمع کنید.", text(R.id.tvText));
		// The page's picture is written to external files as 1.jpg and its sound to temp.mp3 in
		// internal files.
		assertTrue(new File(activity.getExternalFilesDir(null), "1.jpg").exists());
		assertTrue(new File(activity.getFilesDir(), "temp.mp3").exists());
		assertEquals(State.STARTED, player.getState());
	}

	@Test
	public void muteStopsPlayingHereAndOnLaterPages() {
		activity = TestApp.start();
		activity.findViewById(R.id.BtnMute).performClick();
		// Mute pauses the player and disables play/pause.
		assertEquals(State.PAUSED, player.getState());
		assertFalse(activity.findViewById(R.id.BtnPlayPause).isEnabled());
		// The second page has no sound, so both buttons are hidden.
		next();
		assertEquals(View.GONE, activity.findViewById(R.id.BtnPlayPause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.BtnMute).getVisibility());
		// The third page has sound again. Mute still holds, so it loads without starting.
		next();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.BtnPlayPause).getVisibility());
		assertEquals(State.PREPARED, player.getState());
	}

	@Test
	public void autoSoundOffLoadsWithoutPlaying() {
		// Set before start so that the first page reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("AutoSound", false).commit();
		activity = TestApp.start();
		assertEquals(State.PREPARED, player.getState());
		activity.findViewById(R.id.BtnPlayPause).performClick();
		assertEquals(State.STARTED, player.getState());
	}

	@Test
	public void pictureIsDownsampledByPowersOfTwoToTheScreen() {
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.outWidth = 4000;
		size.outHeight = 3000;
		// At sample size 4, a 4000x3000 picture decodes as 1000x750; a target the picture's own
		// size gives 1.
		assertEquals(4, PageFragment.calculateSampleSize(size, 320, 470));
		assertEquals(1, PageFragment.calculateSampleSize(size, 4000, 3000));
	}

	@Test
	public void pagingStopsAtBothEnds() {
		activity = TestApp.start();
		assertEquals(View.GONE, activity.findViewById(R.id.BtnPrev).getVisibility());
		// Four steps from the first page reach the last one.
		for (int i = 0; i < 4; i++)
			next();
		assertEquals("شکل‌های هندسی", text(R.id.tvCaption));
		// The last page has no text, so its scroll view is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.svText).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.BtnNext).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.BtnPrev).getVisibility());
	}

	@Test
	public void swipePagesWithinBounds() {
		activity = TestApp.start();
		View image = activity.findViewById(R.id.ivImage);
		// A 260 px drag to the left on the first page and a 200 px drag to the right both keep the
		// page. A 260 px drag to the right moves to the second lesson.
		drag(image, 300, 40);
		assertTrue(text(R.id.tvText).contains("درس اول"));
		drag(image, 40, 240);
		assertTrue(text(R.id.tvText).contains("درس اول"));
		drag(image, 40, 300);
		TestApp.waitForPage(activity);
		assertTrue(text(R.id.tvText).contains("درس دوم"));
	}

	@Test
	public void pinchZoomsThenADragPansAndKeepsThePage() {
		activity = TestApp.start();
		TouchImageView image = (TouchImageView) activity.findViewById(R.id.ivImage);
		touch(image, MotionEvent.ACTION_DOWN, 140);
		// The second finger, pointer index 1, goes down.
		touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 180);
		for (int span = 60; span <= 300; span += 40)
			touch(image, MotionEvent.ACTION_MOVE, 160 - span / 2, 160 + span / 2);
		// Pointer 1 lifts, and TouchImageView carries on from pointer 0.
		touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 310);
		touch(image, MotionEvent.ACTION_UP, 10);
		assertTrue(image.getCurrentZoom() > 1);
		Matrix zoomed = new Matrix(image.getImageMatrix());
		// The same drag that changed the page when unzoomed now moves the picture and keeps the
		// page.
		drag(image, 40, 300);
		assertFalse(zoomed.equals(image.getImageMatrix()));
		assertTrue(text(R.id.tvText).contains("درس اول"));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void next() {
		activity.findViewById(R.id.BtnNext).performClick();
		// 500 ms lets the page change run before the next check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		TestApp.waitForPage(activity);
	}

	private void drag(View view, float from, float to) {
		touch(view, MotionEvent.ACTION_DOWN, from);
		touch(view, MotionEvent.ACTION_MOVE, to);
		touch(view, MotionEvent.ACTION_UP, to);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	// One finger at each given x, all at y 100.
	private void touch(View view, int action, float... xs) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		long now = SystemClock.uptimeMillis();
		// The events come from a touchscreen with precision 1 and no meta state.
		MotionEvent event = MotionEvent.obtain(now, now, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
