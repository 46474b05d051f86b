/*
 * Feeds a two-level expandable list: each Category is a group row showing its name, and each of
 * its SubCategory entries is a child row. Rows are inflated from the list_group and list_item
 * layouts, or reused when the list passes in a recycled view. When
 * NavigationDrawerFragment.selectedId is set, the child with that id is highlighted. Group and
 * child ids are their positions, so the real subcategory id is read through getSubCategoryId or
 * the child row's tag.
 */
package com.quareria.darsha;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.quareria.darsha.hashtomRiazi.R;

import java.util.ArrayList;

public class CategoryListAdapter extends BaseExpandableListAdapter {

	// Category list items (main categories)
	private ArrayList<Category> categories;

	// To change styles of list items
	private Context context;

	// Constructor
	public CategoryListAdapter(Context context, ArrayList<Category> categories) {
		// The caller's list is stored as is, so later changes to that list change what the adapter
		// reports.
		this.context = context;
		this.categories = categories;
	}

	/**
	 * Looks up the category by position, then the subcategory by position; a position past either
	 * list's end throws IndexOutOfBoundsException.
	 */
	public long getSubCategoryId(int groupPosition, int childPosititon) {
		return categories.get(groupPosition).getSubCategories()
				.get(childPosititon).getId();
	}

	public String getSubCategoryName(int groupPosition, int childPosititon) {
		return categories.get(groupPosition).getSubCategories()
				.get(childPosititon).getName();
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		return categories.get(groupPosition).getSubCategories()
				.get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The child id is the position within its group, not the subcategory's database id, so the
		// first child of every group reports 0.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final SubCategory child = (SubCategory) getChild(groupPosition,
				childPosition);
		// A new row is inflated only when there is no recycled view to reuse.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_item, null);
		}

		// Display subcategory
		TextView textView = (TextView) convertView
				.findViewById(R.id.lblListItem);
		// Text and tag are rewritten on every call, because a recycled row may still carry another
		// subcategory's name and id. The tag holds the id as a boxed Long for code that only has
		// the view.
		textView.setText("\u200f" + child.getName().toString());

		// Highlight subcategory if it is the selected one
		if (NavigationDrawerFragment.selectedId != null) {
			// selectedId is compared with == against a long; if it is a boxed Long it is unboxed
			// first. A transparent background clears highlighting on a recycled view.
			textView
					.setBackgroundColor((NavigationDrawerFragment.selectedId == getSubCategoryId(
							groupPosition, childPosition)) ? Color
							.parseColor("#33b5e5") : Color.TRANSPARENT);
		}

		// Set id of sub-category
		textView.setTag(child.getId());

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Throws NullPointerException for a category whose subcategory list was never set, so
		// every group needs at least an empty list; DbHelper's builders always supply one.
		return categories.get(groupPosition).getSubCategories().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return categories.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return categories.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Like child ids, group ids are positions.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		Category category = (Category) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_group, null);
		}
		TextView textView = (TextView) convertView
				.findViewById(R.id.lblListHeader);
		// Group rows show only the category name; the expanded state is not used.
		textView.setText(category.getName());
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}
}
