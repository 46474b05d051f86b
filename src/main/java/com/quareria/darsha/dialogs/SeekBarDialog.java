package com.quareria.darsha.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.PathEffect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quareria.darsha.hashtomRiazi.R;

import java.util.Locale;

/**
 * Picks a path width between minValue and maxValue, snapped to step, and either a solid or a
 * dashed stroke.
 */
public class SeekBarDialog extends Dialog implements View.OnClickListener {

	// provide listener to get the selected path back to the caller
	private OnPathSelectedListener listener;

	private RadioGroup pathTypeGroup;
	private TextView messageView;
	private float value;
	private float minValue, maxValue;
	private float step;
	private String title, okLabel, cancelLabel;
	private String format = "%.2f";

	public SeekBarDialog(Context context, OnPathSelectedListener listener, float inValue, float min, float max, float st, int dec, String tl, String ok, String cancel) {
		super(context);
		this.listener = listener;
		value = inValue;
		minValue = min;
		maxValue = max;
		step = st;
		// The number of decimals sets the display format. For example, dec = 1 gives "%.1f", so
		// 7.5 shows as "7.5".
		format = "%." + Integer.toString(dec) + "f";
		title = tl;
		okLabel = ok;
		cancelLabel = cancel;
	}

	@Override
	public void onClick(View v) {
		// process user's selected
		if (R.id.sd_btn_Ok == v.getId()) {
			// fire parent listener event of the parent activity
			if (listener != null) {
				DashPathEffect pathEffect;
				if (pathTypeGroup.getCheckedRadioButtonId() == R.id.sd_rb_line) {
					// A null effect means a solid line.
					pathEffect = null;
				} else {
					// The dash and the gap are both twice the width. For example, width 5 gives 10
					// drawn and 10 skipped, starting at phase 0.
					float[] intervals = {value * 2, value * 2};
					pathEffect = new DashPathEffect(intervals, 0);
				}
				listener.onPathSelected(value, pathEffect);
			}
			// close the dialog
			dismiss();
		} else {
			// it was R.id.sd_btn_Cancel so just close the dialog with no further work
			dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_seekbar);

		// set dialog properties
		setTitle(title);
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		// get access to the views in the dialog_seekbar.xml file
		messageView = (TextView) findViewById(R.id.sd_tv_Message);
		// Locale.ENGLISH keeps a '.' decimal point and Latin digits whatever the device locale is.
		messageView.setText(String.format(Locale.ENGLISH, format, value));

		pathTypeGroup = (RadioGroup) findViewById(R.id.sd_rg_PathType);
		// get access to the SeekBar object defined in the dialog_seekbar.xml file
		SeekBar seekBar = (SeekBar) findViewById(R.id.sd_sb_SeekBar);
		seekBar.setMax(100);
		// This maps value onto progress 0..100, so maxValue must be greater than minValue. For
		// example, min 1, max 21 and value 6 give progress 25. The listener is not registered yet,
		// so value is not snapped here.
		seekBar.setProgress((int) ((value - minValue) * 100 / (maxValue - minValue)));

		// listen for changes on the seek bar
		// The onProgressChanged automatically provides the value of the progress
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStartTrackingTouch(SeekBar seek) {

			}

			public void onStopTrackingTouch(SeekBar seek) {

			}

			public void onProgressChanged(SeekBar seek, int value, boolean fromUser) {
				// When the users changes the SeekBar, the progress is between 0 and 100
				if (fromUser) {
					// map the progress onto the range minValue..maxValue
					SeekBarDialog.this.value = (float) value * (maxValue - minValue) / 100 + minValue;
					// round to the nearest multiple of step
					SeekBarDialog.this.value = (float) Math.round(SeekBarDialog.this.value / step) * step;
					// update Message Text
					messageView.setText(String.format(Locale.ENGLISH, format, SeekBarDialog.this.value));
				}
			}

		});

		Button buttonOk = (Button) findViewById(R.id.sd_btn_Ok);
		buttonOk.setText(okLabel);
		buttonOk.setOnClickListener(this);  // this dialog implements View.OnClickListener

		Button buttonCancel = (Button) findViewById(R.id.sd_btn_Cancel);
		buttonCancel.setText(cancelLabel);
		buttonCancel.setOnClickListener(this);  // this dialog implements View.OnClickListener
	}

	//Interface for the callback the activity uses to find out what size the user selected
	public interface OnPathSelectedListener {
		void onPathSelected(float newPathSize, PathEffect pathEffect);
	}

}
