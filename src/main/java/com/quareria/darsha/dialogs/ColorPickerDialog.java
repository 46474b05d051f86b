package com.quareria.darsha.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.quareria.darsha.hashtomRiazi.R;

import java.util.ArrayList;

/**
 * Shows the colors of R.array.picker_colors in a grid and marks the swatch equal to selectedColor
 * with a pen icon. A click reports the color to the listener and closes the dialog 250 ms later.
 */
@SuppressWarnings("WeakerAccess")
public class ColorPickerDialog extends Dialog implements AdapterView.OnItemClickListener {

	private final Context context;
	// Holds the currently selected color
	private int selectedColor;
	// Holds the list of colors to be used by the ColorPickerDialog
	private ArrayList<Integer> colors;
	// custom listener to get the selected color back to the caller
	private final OnColorSelectedListener listener;
	// our custom adapter for our grid of colors
	private ArrayAdapter adapter;

	// set up our constructor
	public ColorPickerDialog(Context context, int initialColor, OnColorSelectedListener listener) {
		super(context);
		this.context = context;
		this.selectedColor = initialColor;
		this.listener = listener;
	}

	// put the colors into a array list
	private ArrayList<Integer> loadColors() {
		ArrayList<Integer> loadColors = new ArrayList<>();
		// The grid shows the colors in the order of this resource array. Each entry is a packed
		// ARGB int.
		int[] colors = context.getResources().getIntArray(R.array.picker_colors);
		for (int color : colors) {
			loadColors.add(color);
		}
		return loadColors;
	}

	// pick a dark or light tint that contrasts with the given color
	private static int getContrastColor(int color) {
		// The weights 299, 587 and 114 add up to 1000, so dividing by 1000 gives a brightness from
		// 0 to 255. For example, yellow (255, 255, 0) gives 225.93, so black is used; blue (0, 0,
		// 255) gives 29.07, so white is used.
		double dContrastColor = (Color.red(color) * 299) + (Color.green(color) * 587) + (Color.blue(color) * 114);
		dContrastColor /= 1000;
		return dContrastColor >= 128 ? Color.BLACK : Color.WHITE;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// get rid of the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// set our content view to the dialog_color_picker.xml
		setContentView(R.layout.dialog_color_picker);
		// center the window, full width and wrapped height
		if (getWindow() != null) {
			getWindow().setGravity(Gravity.CENTER);
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// set whether this dialog particularly can be canceled
		setCancelable(true);
		// set this can be canceled with touch outside the dialog
		setCanceledOnTouchOutside(true);

		// Set up our GridView for Color Choices
		GridView grid = (GridView) findViewById(R.id.gv_cp_Colors);
		// Handle View item Click events
		grid.setOnItemClickListener(this);

		// Load the colors
		colors = loadColors();

		// set our adapter to the GridView
		adapter = new ColorAdapter(getContext(), colors);
		// The click index i is a position in colors, the same list the adapter shows.
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
	}

	// user clicked on a view
	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
		// get the Id of the Color selected
		selectedColor = colors.get(i);
		// notify adapter
		adapter.notifyDataSetChanged();
		// Inform the OnColorSelectedListener Listener
		listener.onColorSelected(colors.get(i));
		// let the user see the selection marker and then dismiss ColorPickerDialog
		v.postDelayed(new Runnable() {
			// The delay leaves the marker, redrawn by notifyDataSetChanged, on screen before the
			// dialog closes. The listener has already been told at this point.
			@Override
			public void run() {
				dismiss();
			}
		}, 250L);
	}

	// The custom ColorAdapter we'll use for our GridView
	private class ColorAdapter extends ArrayAdapter<Integer> {
		private final Context context;
		private final ArrayList<Integer> colors;

		ColorAdapter(Context context, ArrayList<Integer> colors) {
			// The adapter holds the same list instance as the dialog.
			super(context, R.layout.rec_color, colors);
			this.context = context;
			this.colors = colors;
		}

		@Override
		public int getCount() {
			return colors.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// if the view does not exist create it
			if (convertView == null) {
				holder = new ViewHolder();
				// create the inflater and assign the holder to the rec_color.xml file
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.rec_color, parent, false);
				holder.swatch = (ImageView) convertView.findViewById(R.id.iv_rc_Color);
				// convertView is null so we can set the tag to our holder
				convertView.setTag(holder);
			} else {
				// otherwise convertView is not null so we can set theholder to the tag of the converView
				holder = (ViewHolder) convertView.getTag();
			}

			int color = colors.get(position);
			// set the background of the ImageView to the color
			holder.swatch.setBackgroundColor(color);
			// if the color matches the color that is already selected to set the image and the right color
			if (color == selectedColor) {
				// The match is by value, so a color listed twice gets the marker on both cells.
				holder.swatch.setImageResource(R.drawable.ic_paint_pen);
				// This tints the pen icon dark or light so it stays visible on the swatch color.
				holder.swatch.setColorFilter(getContrastColor(color));
			} else {
				// else the color does not match so clear it
				holder.swatch.setImageResource(0);
			}
			// return convertView which is a reference to the Rectangular Items of our grid of colors.
			return convertView;
		}
	}

	// Our viewholder for our rectangular cell color
	private static class ViewHolder {
		private ImageView swatch;
	}

	//Interface for the callback the activity uses to find out what the user selected
	public interface OnColorSelectedListener {
		void onColorSelected(int newColor);
	}

}
