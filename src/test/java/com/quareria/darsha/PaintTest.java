/*
 * Runs with native graphics so that the saved PNG files hold real pixels. JUnit creates this class
 * once per test, so each test gets a fresh MainActivity from the field initializer. paint enters
 * edit mode through the menu and keeps rl_Paint. stroke draws along y 30 from x 20 to 140 on that
 * layout's last child. save waits until the file is written and returns it. confirm checks whether
 * an alert is showing, accepts it if so, and waits for the page to reload.
 */
package com.quareria.darsha;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quareria.darsha.hashtomRiazi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintTest {

	/**
	 * Built anew for each test, because JUnit creates a new instance per test.
	 */
	private MainActivity activity = TestApp.start();
	private ViewGroup layout;

	private void paint() {
		shadowOf(activity).clickMenuItem(R.id.action_paint);
		shadowOf(Looper.getMainLooper()).idle();
		// Cleared so that a later getNextStartedActivity only sees what the test itself causes.
		shadowOf(activity).clearNextStartedActivities();
		layout = activity.findViewById(R.id.rl_Paint);
	}

	private void touch(View view, int action, float x) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 30, 0));
	}

	private void stroke() {
		// The last child gets the stroke; in these tests no text view has been added at this
		// point.
		View paintView = layout.getChildAt(layout.getChildCount() - 1);
		touch(paintView, MotionEvent.ACTION_DOWN, 20);
		touch(paintView, MotionEvent.ACTION_MOVE, 60);
		touch(paintView, MotionEvent.ACTION_MOVE, 100);
		touch(paintView, MotionEvent.ACTION_UP, 140);
	}

	private File save() {
		File png = new File(activity.getExternalFilesDir(null), PageFragment.currentId + ".png");
		click(R.id.ib_Paint_Save);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Saving ends asynchronously. Both the toast and the closed progress dialog are needed
		// before the file can be checked.
		TestApp.waitUntil(() -> "ذخیره شد".equals(ShadowToast.getTextOfLatestToast()) && !progress.isShowing());
		assertTrue(png.exists());
		return png;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void confirm(boolean shows) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(shows, alert.isShowing());
		if (shows)
			alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Leaving edit mode reloads the page, and the test waits for that.
		TestApp.waitForPage(activity);
	}

	private Bitmap picture() {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivImage)).getDrawable()).getBitmap();
	}

	@Test
	public void drawSaveAndDelete() {
		int pictureWidth = picture().getWidth();
		paint();
		assertFalse(activity.getSupportActionBar().isShowing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_PaintTB).getVisibility());
		click(R.id.ib_Paint_Color);
		Dialog colors = ShadowDialog.getLatestDialog();
		GridView grid = colors.findViewById(R.id.gv_cp_Colors);
		// Picks the colour at grid position 2; the dialog then closes itself.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(colors.isShowing());
		stroke();
		File png = save();
		Bitmap saved = BitmapFactory.decodeFile(png.getPath());
		// The pixel on the stroke has the picked colour; 30 px below, it does not.
		assertEquals(0xFFE53935, saved.getPixel(80, 30));
		assertNotEquals(0xFFE53935, saved.getPixel(80, 60));

		click(R.id.ib_Paint_Back);
		// Back with no unsaved changes closes edit mode without asking.
		confirm(false);
		assertTrue(activity.getSupportActionBar().isShowing());
		// The page now shows the saved drawing in place of the stored picture.
		assertEquals(saved.getWidth(), picture().getWidth());
		assertEquals(saved.getHeight(), picture().getHeight());

		paint();
		click(R.id.ib_Paint_Delete);
		confirm(true);
		// Deleting removes the PNG and restores the stored picture.
		assertFalse(png.exists());
		assertEquals(pictureWidth, picture().getWidth());
	}

	@Test
	public void widthDialogDashesTheLine() {
		paint();
		click(R.id.ib_Paint_Width);
		Dialog width = ShadowDialog.getLatestDialog();
		((RadioButton) width.findViewById(R.id.sd_rb_dash)).setChecked(true);
		width.findViewById(R.id.sd_btn_Ok).performClick();
		stroke();
		Bitmap saved = BitmapFactory.decodeFile(save().getPath());
		// The dashed black line leaves a gap at x 50, between marks at x 30 and x 70.
		assertEquals(Color.BLACK, saved.getPixel(30, 30));
		assertNotEquals(Color.BLACK, saved.getPixel(50, 30));
		assertEquals(Color.BLACK, saved.getPixel(70, 30));
	}

	@Test
	public void backWithChangesAsks() {
		paint();
		stroke();
		click(R.id.ib_Paint_Back);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_PaintTB).getVisibility());
		confirm(true);
		assertEquals(View.GONE, activity.findViewById(R.id.rl_PaintTB).getVisibility());
	}

	@Test
	public void shareAsksToSaveThenSharesDrawing() throws Exception {
		paint();
		stroke();
		click(R.id.ib_Paint_Share);
		// An unsaved drawing makes share ask first, and nothing is started.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		File png = save();
		click(R.id.ib_Paint_Share);
		// The started activity is a chooser; the send intent is inside EXTRA_INTENT.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
			// The shared stream holds the same bytes as the saved PNG.
			assertArrayEquals(Files.readAllBytes(png.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void textIsAddedAndErased() {
		paint();
		int children = layout.getChildCount();
		click(R.id.tb_Paint_Text);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_ti_Ok).performClick();
		// Empty text is refused with a toast and adds no view.
		assertEquals("متن وارد نشده است", ShadowToast.getTextOfLatestToast());
		assertEquals(children, layout.getChildCount());

		((EditText) dialog.findViewById(R.id.ed_ti_Text)).setText("سلام");
		dialog.findViewById(R.id.btn_ti_Ok).performClick();
		assertEquals("سلام", ((TextView) layout.getChildAt(children)).getText().toString());
		click(R.id.rb_Paint_Erase);
		// In erase mode, touching the added text view removes it.
		touch(layout.getChildAt(children), MotionEvent.ACTION_DOWN, 1);
		assertEquals(children, layout.getChildCount());
	}

	@Test
	public void printWritesPagePicture() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.action_print);
		DbHelper db = new DbHelper(activity);
		byte[] picture = db.getContent(PageFragment.currentId).getPicture();
		db.close();
		// Print writes the page's stored picture bytes to temp.jpg unchanged.
		assertArrayEquals(picture, Files.readAllBytes(new File(activity.getFilesDir(), "temp.jpg").toPath()));
	}
}
