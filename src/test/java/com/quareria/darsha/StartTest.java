package com.quareria.darsha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.quareria.darsha.hashtomRiazi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsFirstPageOfSubcategoryOneAndAsksForStorage() {
		MainActivity activity = TestApp.start();
		assertEquals("جمع عددها", ((TextView) activity.findViewById(R.id.tvCaption)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.tvText)).getText().toString().contains("درس اول: جمع دو عدد"));
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(101, request.requestCode);
		assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));

		ShadowToast.reset();
		activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{0, 0});
		assertNull(ShadowToast.getTextOfLatestToast());
		activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{0, -1});
		assertEquals("دسترسی ها را کنترل کنید", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backAsksBeforeLeaving() {
		MainActivity activity = TestApp.start();
		assertEquals(false, pressBackAndAnswer(activity, DialogInterface.BUTTON_NEGATIVE));
		assertEquals(true, pressBackAndAnswer(activity, DialogInterface.BUTTON_POSITIVE));
	}

	private boolean pressBackAndAnswer(MainActivity activity, int button) {
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("خروج از برنامه", shadowOf(dialog).getTitle().toString());
		assertFalse(activity.isFinishing());
		dialog.getButton(button).performClick();
		TestApp.waitUntil(() -> true);
		return activity.isFinishing();
	}
}
