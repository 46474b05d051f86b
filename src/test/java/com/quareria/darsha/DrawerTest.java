/*
 * Drives the drawer of a MainActivity started by TestApp.start: opening it from the toolbar's
 * navigation button, tapping subcategories, and typing search text. The drawer slide and the list
 * rows only advance when the window is idled and drawn, so settle follows each action, and
 * TestApp.waitForPage follows each page change. The row helpers convert a flat list position into
 * a child index by subtracting the first visible position, so they only reach rows on screen.
 */
package com.quareria.darsha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.quareria.darsha.hashtomRiazi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

	/**
	 * Compared with the ColorDrawable colour on the selected row's label.
	 */
	private static final int HIGHLIGHT = Color.parseColor("#33b5e5");

	@Test
	public void homeButtonOpensDrawerAndTappedSubcategoryShowsHighlighted() {
		MainActivity activity = TestApp.start();
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
		ArrayList<View> home = new ArrayList<>();
		// The navigation button is found by its content description and clicked like a user would.
		bar.findViewsWithText(home, bar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		home.get(0).performClick();
		settle(bar);
		assertTrue(drawer.isDrawerOpen(Gravity.START));

		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.lv_Categories);
		// Group 1 child 0. tap expands group 1 first when it is collapsed.
		tap(list, 1, 0);
		TestApp.waitForPage(activity);
		assertFalse(drawer.isDrawerOpen(Gravity.START));
		assertEquals("شکل‌های هندسی", ((TextView) activity.findViewById(R.id.tvCaption)).getText().toString());
		// Only the tapped row carries the highlight; its sibling has no background, which
		// background reports as 0.
		assertEquals(Arrays.asList(HIGHLIGHT, 0), Arrays.asList(background(list, 1, 0), background(list, 1, 1)));

		// The drawer closed after the last tap, so it is opened again before the next one.
		home.get(0).performClick();
		settle(bar);
		tap(list, 1, 1);
		TestApp.waitForPage(activity);
		// The second subcategory yields the expected closing sentence and no picture.
		assertTrue(((TextView) activity.findViewById(R.id.tvText)).getText().toString().endsWith("اطلاعات موجود نیست."));
		assertEquals(View.GONE, activity.findViewById(R.id.ivImage).getVisibility());
	}

	@Test
	public void searchListsMatchingSubcategoriesInOneGroup() {
		MainActivity activity = TestApp.start();
		EditText search = (EditText) activity.findViewById(R.id.et_Search);
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.lv_Categories);

		// afterTextChanged rebuilds the list at once; settle lets the list lay out the new rows.
		search.setText("عددها");
		settle(list);
		// One header row followed by the two matching items, each beginning with U+200F, in
		// on-screen order.
		assertEquals(Arrays.asList("نتیجه جستجو", "\u200fتفریق عددها", "\u200fجمع عددها"), rows(list));
		tap(list, 0, 0);
		TestApp.waitForPage(activity);
		assertEquals("تفریق عددها", ((TextView) activity.findViewById(R.id.tvCaption)).getText().toString());

		search.setText("مثلث");
		settle(list);
		// A text with no match leaves the header and no items.
		assertEquals(Arrays.asList("نتیجه جستجو"), rows(list));

		search.setText("");
		settle(list);
		// Clearing the text restores both categories, collapsed.
		assertEquals(Arrays.asList("فصل اول: عددها", "فصل دوم: هندسه"), rows(list));
	}

	private static void tap(ExpandableListView list, int group, int child) {
		// Child rows only exist while their group is expanded.
		if (!list.isGroupExpanded(group))
			click(list, ExpandableListView.getPackedPositionForGroup(group));
		click(list, ExpandableListView.getPackedPositionForChild(group, child));
	}

	private static void click(ExpandableListView list, long packed) {
		// getChildAt indexes on-screen children, so the first visible flat position is subtracted.
		View row = list.getChildAt(list.getFlatListPosition(packed) - list.getFirstVisiblePosition());
		// The click goes through the list's own handling, which reaches the fragment's
		// OnChildClickListener.
		list.performItemClick(row, list.getPositionForView(row), 0);
		settle(list);
	}

	private static int background(ExpandableListView list, int group, int child) {
		int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		TextView row = (TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.lblListItem);
		// Returns 0 for a row with no background, otherwise its solid colour.
		return row.getBackground() == null ? 0 : ((ColorDrawable) row.getBackground()).getColor();
	}

	private static List<String> rows(ExpandableListView list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView text = (TextView) row.findViewById(R.id.lblListHeader);
			// Header rows hold lblListHeader and child rows hold lblListItem.
			texts.add((text != null ? text : (TextView) row.findViewById(R.id.lblListItem)).getText().toString());
		}
		return texts;
	}

	// DrawerLayout slides its drawer as it is drawn: the test draws the window as a screen would.
	private static void settle(View view) {
		Canvas screen = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		// Twenty steps of 50 ms move the main looper on by one second, with a draw after each
		// step.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			view.getRootView().draw(screen);
		}
	}
}
