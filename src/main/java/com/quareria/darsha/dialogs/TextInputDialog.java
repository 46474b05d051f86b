package com.quareria.darsha.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quareria.darsha.hashtomRiazi.R;

/**
 * Asks for a non-empty text and a text size between minSize and maxSize, snapped to sizeStep. The
 * size slider resizes a preview line.
 */
public class TextInputDialog extends Dialog implements View.OnClickListener {


	private OnTextSubmittedListener listener;
	private EditText textInput;
	private TextView sizeTestView;
	private String initialText;
	private float size;
	private float minSize, maxSize;
	private float sizeStep;
	private String title, okLabel, cancelLabel;
	private String format = "%.2f";

	public TextInputDialog(Context context, OnTextSubmittedListener listener, String iniText, float inSize, float min, float max, float st,
						   int dec, String tl, String ok, String cancel) {
		super(context);
		this.listener = listener;
		initialText = iniText;
		size = inSize;
		minSize = min;
		maxSize = max;
		sizeStep = st;
		format = "%." + Integer.toString(dec) + "f";
		title = tl;
		okLabel = ok;
		cancelLabel = cancel;
	}

	@Override
	public void onClick(View v) {
		// process user's selected
		if (R.id.btn_ti_Ok == v.getId()) {
			String inputText = textInput.getText().toString().trim();
			// The text is trimmed first. Blank text keeps the dialog open with a toast and no
			// callback.
			if (inputText.isEmpty()) {
				Toast.makeText(getContext(), "متن وارد نشده است", Toast.LENGTH_LONG).show();
				return;
			}
			// fire parent listener event of the parent activity
			if (listener != null) {
				listener.onTextSubmitted(inputText, size);
			}
			// close the dialog
			dismiss();
		} else {
			// it was R.id.btn_ti_Cancel so just close the dialog with no further work
			dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_text_input);

		// set dialog properties
		setTitle(title);
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		// get access to the views in the dialog_text_input.xml file
		textInput = (EditText) findViewById(R.id.ed_ti_Text);
		textInput.setText(initialText);
		sizeTestView = (TextView) findViewById(R.id.tv_ti_SizeTest);
		SeekBar seekBar = (SeekBar) findViewById(R.id.sb_ti_SeekBar);
		seekBar.setMax(100);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// There is no fromUser check, so the programmatic setProgress below also snaps
				// size and resizes the preview.
				size = (float) progress * (maxSize - minSize) / 100 + minSize;
				size = (float) Math.round(size / sizeStep) * sizeStep;
				// setTextSize takes the value in sp.
				sizeTestView.setTextSize(size);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		// This runs after the listener is set so the start size goes through the same snapping.
		// The callback fires only when progress changes, so a start at progress 0 leaves size as
		// passed in.
		seekBar.setProgress((int) ((size - minSize) * 100 / (maxSize - minSize)));

		Button buttonOk = (Button) findViewById(R.id.btn_ti_Ok);
		buttonOk.setText(okLabel);
		buttonOk.setOnClickListener(this);  // this dialog implements View.OnClickListener

		Button buttonCancel = (Button) findViewById(R.id.btn_ti_Cancel);
		buttonCancel.setText(cancelLabel);
		buttonCancel.setOnClickListener(this);  // this dialog implements View.OnClickListener
	}

	//Interface for the callback the activity uses to find out what text and size user selected
	public interface OnTextSubmittedListener {
		void onTextSubmitted(String newText, float newTextSize);
	}

}
