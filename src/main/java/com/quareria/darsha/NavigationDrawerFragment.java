/*
 * Fills the drawer's list from DbHelper and builds a new adapter each time the search text
 * changes. A tapped child row does four things in order: it stores its id in the static
 * selectedId, replaces R.id.container with a PageFragment for that id, closes the drawer, and
 * reports the row's flat list position to the host activity. The activity must call setUp before
 * the drawer can work. Until then isDrawerOpen returns false, closeDrawer does nothing, and the
 * drawer toggle takes no menu taps.
 */
package com.quareria.darsha;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.quareria.darsha.hashtomRiazi.R;

/**
 * The side drawer: a search field over the categories and their subcategories. A tapped
 * subcategory is shown in R.id.container; the menu items of R.menu.main are handled here.
 */
public class NavigationDrawerFragment extends Fragment {

	// Id of the subcategory shown; CategoryListAdapter highlights its row.
	public static Long selectedId;

	/**
	 * The host activity, set by the cast in onAttach; selectItem reports each tapped row to it.
	 */
	private NavigationDrawerCallbacks callbacks;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private View fragmentContainerView;
	private ExpandableListView categoryList;
	/**
	 * Replaced by each showCategories call. selectItem and onDrawerOpened refresh whichever
	 * adapter is current.
	 */
	private CategoryListAdapter adapter;

	/**
	 * The host activity implements this. It receives the flat list position, which counts group
	 * header rows, not the subcategory id.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement NavigationDrawerCallbacks, or this cast throws
		// ClassCastException.
		callbacks = (NavigationDrawerCallbacks) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onOptionsItemSelected below never gets the home button or the paint and
		// print items.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		categoryList = (ExpandableListView) rootView.findViewById(R.id.lv_Categories);
		categoryList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The flat position counts every visible row above. For example, with group 0
				// collapsed, group 1 child 0 sits at position 2, after headers 0 and 1.
				int position = parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
				selectItem(adapter.getSubCategoryId(groupPosition, childPosition), position);
				// Returning true marks the click as handled.
				return true;
			}
		});

		EditText searchText = (EditText) rootView.findViewById(R.id.et_Search);
		searchText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Every edit queries the database again and swaps in a fresh adapter, so any
				// groups the user had opened collapse.
				showCategories(s.toString());
			}
		});

		// The empty text gives the full category list on first display.
		showCategories("");
		return rootView;
	}

	// Lists all categories, or for a search text the one group of matching subcategories.
	private void showCategories(String searchText) {
		// Opened for this one query and closed once the adapter is built.
		DbHelper dbh = new DbHelper(getActivity());
		adapter = new CategoryListAdapter(getActivity(), searchText.isEmpty() ? dbh.getCategories() : dbh.searchCategories(searchText));
		dbh.close();
		categoryList.setAdapter(adapter);
		// Expanding group 0 shows the matches without a tap. A search with no match still shows
		// the group header.
		if (!searchText.isEmpty())
			categoryList.expandGroup(0);
	}

	private void selectItem(long subCategoryId, int position) {
		// This is set before notifyDataSetChanged so that the adapter redraws its rows against the
		// new id and moves the highlight.
		selectedId = subCategoryId;
		adapter.notifyDataSetChanged();
		// commit only schedules the replacement, so the new page appears after the transaction
		// runs, not when this call returns.
		getFragmentManager().beginTransaction().replace(R.id.container, PageFragment.newInstance(String.valueOf(subCategoryId))).commit();
		closeDrawer();
		callbacks.onNavigationDrawerItemSelected(position);
	}

	/**
	 * fragmentId is the drawer's own view in the activity layout. That view is what the drawer
	 * opens and closes.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		fragmentContainerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;
		drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Paging may have changed the page shown since the list was drawn.
				adapter.notifyDataSetChanged();
				// Makes the activity rebuild its options menu to match the new drawer state.
				getActivity().supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				getActivity().supportInvalidateOptionsMenu();
			}
		};
		drawerLayout.addDrawerListener(drawerToggle);
		// Matches the toggle's icon to whether the drawer is open at this moment.
		drawerToggle.syncState();
	}

	public boolean isDrawerOpen() {
		return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
	}

	public void closeDrawer() {
		if (drawerLayout != null)
			drawerLayout.closeDrawer(fragmentContainerView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle takes the home button tap and opens or closes the drawer. It is null until
		// setUp has run.
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
			return true;
		switch (item.getItemId()) {
			// R.id.container must hold a PageFragment here; an empty container throws
			// NullPointerException on the cast result.
			case R.id.action_paint:
				((PageFragment) getFragmentManager().findFragmentById(R.id.container)).toggleEditMode();
				return true;
			case R.id.action_print:
				PageFragment.printCurrentPage(getActivity());
				return true;
		}
		// Other items go to the Fragment default, which returns false.
		return super.onOptionsItemSelected(item);
	}
}
