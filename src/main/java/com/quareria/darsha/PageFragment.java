/*
 * Shows one content record at a time (its picture, text and sound, read through DbHelper by the
 * static currentId) and moves between records by buttons or horizontal swipe, within the id range
 * firstId to lastId. onCreateView builds the paint toolbar and the PaintView overlay. onResume
 * then wires the activity's shared player and navigation controls, reads the row id from the
 * arguments, queries the range and calls loadPage, so onCreateView must run first. loadPage
 * decodes the picture in ImageLoadTask, which prefers a saved drawing <id>.png and caches the
 * record image as <id>.jpg, and plays the sound from a private temp.mp3. toggleEditMode switches
 * to drawing, which can be saved to <id>.png on a worker thread, deleted, or shared through
 * FileProvider.
 */
package com.quareria.darsha;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quareria.darsha.dialogs.ColorPickerDialog;
import com.quareria.darsha.dialogs.SeekBarDialog;
import com.quareria.darsha.dialogs.TextInputDialog;
import com.quareria.darsha.hashtomRiazi.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

@SuppressWarnings("deprecation")
public class PageFragment extends android.support.v4.app.Fragment
{
	/**
	 * Static so that the static printCurrentPage and every instance read the same page;
	 * ImageLoadTask copies it at construction, while saveImage and the navigation listeners read
	 * it when they run.
	 */
	public static Long currentId;
	/**
	 * Flipped by the mute button; while true, loadPage prepares a new sound but leaves it paused.
	 */
	public boolean muted = false;
	/**
	 * Inclusive navigation bounds, set in onResume; they are unboxed in comparisons, so they must
	 * be set before loadPage runs.
	 */
	private Long firstId, lastId;
	private ImageButton playPauseButton;
	private ImageButton nextButton;
	private ImageButton prevButton;
	private ImageButton muteButton;
	private TextView prevLabel;
	private TextView nextLabel;
	private MediaPlayer player;
	private TouchImageView pageImage;
	/**
	 * X position of the page image taken in onResume; a swipe drag moves the view and loadPage or
	 * a short swipe puts it back here.
	 */
	private float imageHomeX;
	private RelativeLayout paintToolbar;
	private com.quareria.darsha.PaintView paintView;
	/**
	 * True when the display is wider than 500 pixels; only then are the text labels beside
	 * prev/next shown.
	 */
	private boolean wideScreen = false;
	/**
	 * Starts false; flipped only by toggleEditMode, and it decides whether the paint overlay takes
	 * touches.
	 */
	private boolean editMode;
	
	/**
	 * Returns the largest power of two that leaves the halved dimensions above the request.
	 * Example: 4320x7680 against 1080x1920 gives halves 2160 and 3840; size 1 passes, size 2 gives
	 * 1920, not above 1920, so 2 is returned and the decode is 2160x3840.
	 */
	public static int calculateSampleSize(BitmapFactory.Options Options, int reqWidth, int reqHeight) 
	{ // Raw height and width of image
	    final int height = Options.outHeight;
	    final int width = Options.outWidth;
	    int inSampleSize = 1;

	    // An image already inside the requested box on both sides is decoded at full size.
	    if (height > reqHeight || width > reqWidth) {

	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}

	/**
	 * Two passes over the same bytes: the first reads only the bounds without allocating pixels,
	 * the second decodes at the computed sample size. idata must be non-null because its length is
	 * read.
	 */
	public static Bitmap decodeSampledBitmap(byte[] idata, int reqWidth, int reqHeight) 
	{ // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options Options = new BitmapFactory.Options();
	    Options.inJustDecodeBounds = true;
	    BitmapFactory.decodeByteArray(idata, 0, idata.length, Options);

	    // Calculate inSampleSize
	    Options.inSampleSize = calculateSampleSize(Options, reqWidth, reqHeight);

	    // Decode bitmap with inSampleSize set
	    Options.inJustDecodeBounds = false;
	    // RGB_565 stores 2 bytes per pixel and has no alpha, half the memory of the default
	    // ARGB_8888.
	    Options.inPreferredConfig = Bitmap.Config.RGB_565;
	    return BitmapFactory.decodeByteArray(idata, 0, idata.length, Options);
	}    	

	/**
	 * inOut true fades from 0 to 1 and shows the view at once; false fades from 1 to 0 and sets it
	 * GONE after 200 ms, the length of the fade.
	 */
	public static void fadeView(final View view, final boolean inOut)
	{
	    // Stops any running fade first so two animations do not drive alpha at once.
	    view.animate().cancel();

	    view.setAlpha(inOut?0:1);
	    view.animate()
	        .alpha(inOut?1:0)
	        .setDuration(200)
	        .setInterpolator(new DecelerateInterpolator());

	    if(inOut) {
	        view.setVisibility(View.VISIBLE);
	    } else {
	        view.postDelayed(new Runnable() {
				public void run() 
				{
		            view.setVisibility(View.GONE);
		        }}, 200);
	    }
	}
	
	/**
	 * True on API level 19 or later.
	 */
	public static boolean isKitKatOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
	
	/**
	 * Display size in pixels, used as the decode target for page images; needs the fragment to be
	 * attached to an activity.
	 */
	private int getScreenWidth() 
	{		
		Point size = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(size);
		return size.x;
	}		
	
	private int getScreenHeight() 
	{		
		Point size = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(size);
		return size.y;
	}		

	/**
	 * The id is passed as a string under "ROW_ID" and parsed as a long in onResume().
	 */
	public static PageFragment newInstance(final String _rowId)
	{
		PageFragment fragment = new PageFragment();
		Bundle args = new Bundle();
		args.putString("ROW_ID", _rowId);
		fragment.setArguments(args);
				
		return fragment;
	}

	/**
	 * Runs only when the record for currentId has a picture: the bytes go to private temp.jpg,
	 * then the saved drawing <id>.png is printed if it exists, else temp.jpg, scaled to fit the
	 * page. With no picture nothing is printed, even if a drawing exists.
	 */
	public static void printCurrentPage(Context context) 
	{
		// Print the page image, preferring the painted version
		final android.support.v4.print.PrintHelper printHelper = new android.support.v4.print.PrintHelper(context);
		printHelper.setScaleMode(android.support.v4.print.PrintHelper.SCALE_MODE_FIT);
		
		DbHelper dbh = new DbHelper(context);
		ContentRecord thisRec = dbh.getContent(currentId);
		dbh.close();
		
		if(thisRec.getPicture() != null)
		{
			byte[] idata = thisRec.getPicture();
			
			// Create a temp. file in order to get the file Uri
			try {
					// Overwrites temp.jpg on each call, and onDestroy deletes it; a write failure
					// becomes an Error that is not caught here.
					FileOutputStream outData = context.openFileOutput("temp.jpg", Context.MODE_PRIVATE);
					outData.write(idata, 0, idata.length);
					outData.close();
				}
			catch(Exception ex){
					throw new Error("Error creating temp file.");  
				   }			

			// Must point at the same file openFileOutput wrote, which lives in getFilesDir.
			File tempFile = new File(context.getApplicationContext().getFilesDir().getPath() + "/temp.jpg");
			File paintedFile = new File(context.getExternalFilesDir(null), String.valueOf(currentId) + ".png");
				
			try 
			{
				if(paintedFile.exists()) 
					printHelper.printBitmap("Darsha", Uri.fromFile(paintedFile));
				else
					printHelper.printBitmap("Darsha", Uri.fromFile(tempFile));			
			} 
			catch (FileNotFoundException e) 
			{
				throw new Error("Error finding temp file.");  			
			}			
		}
	}

	/**
	 * Only "RELEASE" does anything, and only when a player exists; nulling the field makes a
	 * repeated call a no-op and lets loadPage build a fresh player.
	 */
	private void controlPlayer(String opName)
	{
		try
		{		
			if(player != null)
			{
			    if(opName.equals("RELEASE"))
			    {
			    	if(player.isPlaying()) player.stop();
			    	player.release();
			    	player = null;
			    }
			}
			
		}
		catch(Exception ex){
		    throw new Error("Player Op. " + ex.getMessage());  
		   }			
	}

	/**
	 * Releases the player and removes both private temp files; it calls getActivity, so the
	 * activity must still be attached at this point.
	 */
	@Override
	public void onDestroy()
	{
		controlPlayer("RELEASE");

		File tFile = new File(getActivity().getApplicationContext().getFilesDir().getPath() + "/temp.mp3");
		if(tFile.exists()) tFile.delete();		
		tFile = new File(getActivity().getApplicationContext().getFilesDir().getPath() + "/temp.jpg");
		if(tFile.exists()) tFile.delete();
		
		super.onDestroy();
		
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) 
	{
		// Listeners below refer to paintView, which is assigned near the end of this method,
		// before any click can arrive.
		View rootView = inflater.inflate(R.layout.fragment_player, container, false);

		paintToolbar = (RelativeLayout)rootView.findViewById(R.id.rl_PaintTB);
		paintToolbar.setVisibility(View.GONE);
		
		ImageButton ib_Back = (ImageButton)rootView.findViewById(R.id.ib_Paint_Back);
		ib_Back.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// With unsaved strokes the user is asked first; on either path the canvas is
				// cleared, edit mode ends and the page reloads, so the image again shows the last
				// saved drawing or the record picture.
				if(paintView.isChanged())
	    		{
					 new AlertDialog.Builder(getContext())
					    .setIcon(android.R.drawable.ic_dialog_alert)
					    .setTitle("بازگشت")
					    .setMessage("ترسیم تغییر کرده است، آیا مطمئن هستید؟")
					    .setPositiveButton("بله", new DialogInterface.OnClickListener()
					    {	
					    	public void onClick(DialogInterface dialog, int which) 
					    	{
								paintView.clearCanvas();
								
								toggleEditMode();
								loadPage(currentId);
							}
					                
					    })
					    .setNegativeButton("خیر", null)
					    .show();	    			
	    		}	    		
	    		else
				{
					paintView.clearCanvas();
					
					toggleEditMode();
					loadPage(currentId);
				}
			}
		});
		
		
		final RadioGroup modeGroup = (RadioGroup)rootView.findViewById(R.id.rg_Paint_Mode);
		modeGroup.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// The eraser uses a round cap; the two pens differ only in cap shape. Unknown ids
				// leave the pen unchanged.
				switch(checkedId)
				{
					case R.id.rb_Paint_Erase:
						paintView.setEraser(true);
						paintView.setCapStyle(Paint.Cap.ROUND);
						break;
						
					case R.id.rb_Paint_SqPen:
						paintView.setEraser(false);
						paintView.setCapStyle(Paint.Cap.SQUARE);
						break;
						
					case R.id.rb_Paint_RndPen:
						paintView.setEraser(false);
						paintView.setCapStyle(Paint.Cap.ROUND);
						break;					
				}
			}
		});
		
		ImageButton ib_Text = (ImageButton)rootView.findViewById(R.id.tb_Paint_Text);
		ib_Text.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// On submit the round pen is checked first, and its change listener turns the
				// eraser off, so the text is not added while the eraser is active.
				final TextInputDialog InputDlg = new TextInputDialog(getContext(), new TextInputDialog.OnTextSubmittedListener()
				{		
					public void onTextSubmitted(String text, float textSize)						
					{	
						modeGroup.check(R.id.rb_Paint_RndPen);
						paintView.addText(text, textSize);
					}		

				}, "", paintView.getLastTextSize(), 5.0f, 50.0f, 1.0f, 0, "درج متن", "تایید", "لغو");

				InputDlg.show();
			}
		});
		
		
		ImageButton ib_Color = (ImageButton)rootView.findViewById(R.id.ib_Paint_Color);
		ib_Color.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The picker starts from the current pen color and sets it only when a color is
				// selected.
				final ColorPickerDialog InputDlg = new ColorPickerDialog(getContext(), paintView.getPenColor(), new ColorPickerDialog.OnColorSelectedListener()
				{		
					public void onColorSelected(int SelectedColor)						
					{	
						paintView.setPenColor(SelectedColor);
					}		

				});

				InputDlg.show();
			}
		});
		
		
		ImageButton ib_Width = (ImageButton)rootView.findViewById(R.id.ib_Paint_Width);
		ib_Width.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The dialog starts from the current width, and its result sets both the width and
				// the path effect.
				float pw = paintView.getPenWidth();
				
				final SeekBarDialog InputDlg = new SeekBarDialog(getContext(), new SeekBarDialog.OnPathSelectedListener()
				{		
					public void onPathSelected(float penWidth, PathEffect tempPath)						
					{	
						paintView.setPenWidth(penWidth);
						paintView.setPathType(tempPath);
					}		

				}, pw, 5.0f, 50.0f, 1.0f, 0, "ضخامت قلم", "تایید", "لغو");

				InputDlg.show();
			}
		});
		
		
		ImageButton ib_Save = (ImageButton)rootView.findViewById(R.id.ib_Paint_Save);
		ib_Save.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The changed flag is cleared only when the bundle holds "res" true; a failure
				// (data null) or a false result keeps it set, so Back and Share still warn.
				SaveCallback callback = new SaveCallback()
				{
					@Override
					public void onResult(boolean success, Exception error, Bundle data) {
						if(data != null)
							if(data.containsKey("res"))
								if(data.getBoolean("res"))
								{
									Toast.makeText(getContext(), "ذخیره شد", Toast.LENGTH_SHORT).show();
									paintView.setChanged(false);									
								}
					}
					
				};
				
				saveImage(getContext(), callback);				
			}					
				
		});
		
		ImageButton ib_Del = (ImageButton)rootView.findViewById(R.id.ib_Paint_Delete);
		ib_Del.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// After confirmation the canvas is cleared and <id>.png removed, and the reload
				// makes ImageLoadTask fall back to the record picture.
				new AlertDialog.Builder(getContext())
				    .setIcon(android.R.drawable.ic_dialog_alert)
				    .setTitle("حذف ترسیم")
				    .setMessage("ترسیم حذف خواد شد، آیا مطمئن هستید؟")
				    .setPositiveButton("بله", new DialogInterface.OnClickListener() 
				    {
				        public void onClick(DialogInterface dialog, int which) 
				        {
							paintView.clearCanvas();
							File paintedFile = new File(getContext().getExternalFilesDir(null), String.valueOf(currentId) + ".png");
							if(paintedFile.exists()) paintedFile.delete();
							
							loadPage(currentId);
				        }
				     })
				    .setNegativeButton("خیر", null)
				    .show();
			}
		});
		
		
		ImageButton ib_Share = (ImageButton)rootView.findViewById(R.id.ib_Paint_Share);
		ib_Share.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Sharing requires saved strokes; it then sends the drawing <id>.png if present,
				// else the <id>.jpg written by ImageLoadTask, through a content URI with a read
				// grant and the MIME type reported by the resolver.
				if(paintView.isChanged())
	    		{
					 new AlertDialog.Builder(getContext())
					    .setIcon(android.R.drawable.ic_dialog_alert)
					    .setTitle("توجه")
					    .setMessage("ترسیم تغییر کرده است، ابتدا آن را ذخیره کنید.")
					    .setNeutralButton("تایید", new DialogInterface.OnClickListener()
					    {
					    	public void onClick(DialogInterface dialog, int which) 
					    	{
					    		dialog.dismiss();
					    	}} ).show();					    			
	    			
	    		}	    		
	    		else
				{
					File shareFile = new File(getContext().getExternalFilesDir(null), String.valueOf(currentId) + ".png");
					if(!shareFile.exists()) 
						shareFile = new File(getContext().getExternalFilesDir(null), String.valueOf(currentId) + ".jpg");
					
					Uri shareUri = FileProvider.getUriForFile(getContext(), "com.quareria.darsha.hashtomRiazi.provider", shareFile);
					
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.setDataAndType(shareUri, getContext().getContentResolver().getType(shareUri));
					shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
											
					startActivity(Intent.createChooser(shareIntent, "انتخاب برنامه"));					
				}
			}
		});

		
		RelativeLayout imageLayout = (RelativeLayout)rootView.findViewById(R.id.rl_Paint);
		
		// Created disabled; toggleEditMode enables it only in edit mode.
		paintView = new com.quareria.darsha.PaintView(getContext());
		paintView.setEnabled(false);
		
		imageLayout.addView(paintView);		
		
		return rootView;
	}	

	/**
	 * Reads the static PageFragment.currentId throughout, and needs onResume to have set the
	 * controls, pageImage and the id bounds.
	 */
	public void loadPage(long currentId)
	{
		// Puts the image back where onResume found it, undoing any drag from the swipe handler.
		pageImage.setX(imageHomeX);
		
		// Example: bounds 10..14 and id 10 give prev hidden and next shown; a label is shown only
		// on a wide screen and only beside a visible button.
		prevButton.setVisibility(PageFragment.currentId > firstId ?  View.VISIBLE : View.GONE);
		prevLabel.setVisibility(wideScreen && prevButton.getVisibility() == View.VISIBLE ?  View.VISIBLE : View.GONE);
		nextButton.setVisibility(PageFragment.currentId < lastId ?  View.VISIBLE : View.GONE);
		nextLabel.setVisibility(wideScreen && nextButton.getVisibility() == View.VISIBLE ?  View.VISIBLE : View.GONE);		
		
		
		// Reset Data...
		ContentRecord thisRec;
		TextView tvCaption = (TextView)getActivity().findViewById(R.id.tvCaption);
		ScrollView svText = (ScrollView)getActivity().findViewById(R.id.svText);
		TextView tvText = (TextView)getActivity().findViewById(R.id.tvText);
		
		// Load...
		DbHelper dbh = new DbHelper(getActivity());
		
		tvCaption.setText(dbh.getMainDataName(PageFragment.currentId));
		
		thisRec = dbh.getContent(PageFragment.currentId);
		dbh.close();
		
		// Tells the navigation drawer which sub-category the shown record belongs to.
		NavigationDrawerFragment.selectedId = thisRec.getSubCatId();
		
		// Display...
		if(thisRec.getPicture() != null)
		{
			byte[] idata = thisRec.getPicture();
			
			// Decoding runs off the UI thread; the task keeps the page id from this moment for its
			// file names.
			PageFragment.ImageLoadTask imgLoader = new PageFragment.ImageLoadTask(pageImage);
			imgLoader.execute(idata);
		}
		else
			pageImage.setVisibility(View.GONE);
			
		if(thisRec.getText() != null && thisRec.getText().length() > 0)
		{
			String textHtml = thisRec.getText();
			
			// Each newline becomes U+200F, a right-to-left mark, and one more is put in front
			// after trimming. Example: "a\nb" is shown as U+200F a U+200F b, so the line breaks
			// themselves are removed.
			textHtml = textHtml.replaceAll("\n", "\u200F");
			textHtml = '\u200F' + textHtml.trim();			
			
			tvText.setText(textHtml);
			
			svText.setVisibility(View.VISIBLE);
			// Each new page's text starts at the top.
			svText.smoothScrollTo(0, 0);	
		}
		else
			svText.setVisibility(View.GONE); 	

		if(thisRec.getSound() != null)
		{
			byte[] musicData = thisRec.getSound();
			
			try {
					// The sound is written to temp.mp3 in private storage and played from its file
					// descriptor; onDestroy() deletes this file.
					FileOutputStream outData = getActivity().openFileOutput("temp.mp3", Context.MODE_PRIVATE);
					outData.write(musicData, 0, musicData.length);
					outData.close();
				}
			catch(Exception ex){
					throw new Error("Error creating temp file.");  
				   }			

			// The previous page's player is released before a new one is made, so only one exists
			// at a time.
			controlPlayer("RELEASE");
			
			player = new MediaPlayer();
			try 
			{
				// The player reads the temp.mp3 just written through this stream's file
				// descriptor, and prepare runs synchronously on the UI thread.
				FileInputStream FS = new FileInputStream(getActivity().getApplicationContext().getFilesDir().getPath() + "/temp.mp3");
				
				playPauseButton.setVisibility(View.VISIBLE);
				muteButton.setVisibility(View.VISIBLE);
				
				player.reset();
				player.setDataSource(FS.getFD());
				player.prepare();
				Boolean autoSound = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("AutoSound", true);
				// Autoplay needs both "not muted" and the AutoSound preference, which is true when
				// unset; otherwise the play icon shows and playback waits for a tap.
				if(muted || !autoSound)
				{
					playPauseButton.setImageResource(R.drawable.player_play);
				}
				else
				{
					player.start();
					playPauseButton.setImageResource(R.drawable.player_pause);
				}
				
				FS.close();
			}
			catch(Exception ex){
			    throw new Error("Error playing temp file.");  
			   }			
		}
		else
		{
			// With no sound the player is released and both sound buttons are hidden.
			controlPlayer("RELEASE");
			playPauseButton.setVisibility(View.GONE);
			muteButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The Handler is made on the calling thread, so it must have a Looper, and the callback runs
	 * there. The worker writes <id>.png using currentId as it is when the worker runs, then posts
	 * (true, null, data) with "res" from saveToFile, or (false, exception, null) if saving throws.
	 */
	public void saveImage(Context ctx, final SaveCallback callback)
	{
		final Bundle data = new Bundle();
		final Handler handler = new Handler();
		// The progress dialog cannot be cancelled, so it stays until the worker dismisses it.
		final Dialog progress = new Dialog(ctx);
		progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progress.setContentView(R.layout.dialog_progress);
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);
		progress.show();
		
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try {
					File paintedFile = new File(getContext().getExternalFilesDir(null), String.valueOf(currentId) + ".png");
					data.putBoolean("res", paintView.saveToFile(paintedFile));
				}
				catch(final Exception e) {
					progress.dismiss();
					if(callback != null)
						handler.post(new Runnable(){
							public void run(){callback.onResult(false, e, null);}});
					return;
				}				
				
				if(callback != null)
					handler.post(new Runnable(){
						public void run(){callback.onResult(true, null, data);}});
				
				progress.dismiss();				
			}
		});
		
		thread.start();
	}	

	/**
	 * Entering edit mode fades the toolbar in and clears the changed flag; leaving hides it at
	 * once. The action bar home button is shown only outside edit mode.
	 */
	public void toggleEditMode()
	{
		editMode = !editMode;
		((MainActivity)getActivity()).updateActionBarHomeButton(!editMode);		
		
		if (!editMode) 
		{
			paintToolbar.setVisibility(View.GONE);			
		}
		else 
		{ 
			fadeView(paintToolbar, true);
			paintView.setChanged(false);
		}
		
		// The zoom is reset on both paths, and a zoom of 1 is what the swipe handler requires.
		pageImage.resetZoom();
		
		paintView.setEnabled(editMode);
	}
	
	@Override
	public void onResume() 
	{
		// Each resume looks up the activity's shared controls again and replaces their listeners,
		// then sets the image view, the id, the bounds and finally the page, in that order.
		super.onResume();
		
		prevLabel = (TextView)getActivity().findViewById(R.id.tv_prev);
		nextLabel = (TextView)getActivity().findViewById(R.id.tv_next);
		
		// 500 raw pixels is the cutoff for a wide screen.
		wideScreen = getScreenWidth() > 500;
		
		// Play/Pause
		playPauseButton = (ImageButton)getActivity().findViewById(R.id.BtnPlayPause);		
		playPauseButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) 
			{
		        // Assumes a player exists; the button is visible only after loadPage has prepared
		        // a sound.
		        if(player.isPlaying()) 
		        {
		        	playPauseButton.setImageResource(R.drawable.player_play);
		            player.pause();
		        }
		        else 
		        {
		        	playPauseButton.setImageResource(R.drawable.player_pause);
		            player.start();
		        }					
			}
		});
		
		// Next
		nextButton = (ImageButton)getActivity().findViewById(R.id.BtnNext);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) 
			{

				// Slides the image right by 1.5 parent widths in 100 ms, then rechecks the bound,
				// since taps during the slide each start one. Example: id 13, last 14, two quick
				// taps: the first end moves to 14 and the second finds 14 < 14 false and stops.
				if(currentId < lastId)
				{
					Animation slide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 1.5f, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0);
					slide.setDuration(100);
					slide.setInterpolator(new AccelerateInterpolator());					
					slide.setAnimationListener(new Animation.AnimationListener()
					{
						public void onAnimationEnd(Animation animation) 
						{
							if(currentId < lastId)
							{
								// Delete the cached JPEG of the page being left
								File cachedFile = new File(getContext().getExternalFilesDir(null), String.valueOf(currentId) + ".jpg");
								if(cachedFile.exists()) cachedFile.delete();														
								
								// Ids move by exactly one per step.
								currentId++;
								loadPage(currentId);
							}
						}
	
						public void onAnimationRepeat(Animation animation) {}
	
						public void onAnimationStart(Animation animation) 
						{
							// Strokes are dropped as soon as the slide starts.
							paintView.clearCanvas();
						}
						
					});						
						
					pageImage.startAnimation(slide);				
				}				
			}
		});
		
		// Prev
		prevButton = (ImageButton)getActivity().findViewById(R.id.BtnPrev);
		prevButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) 
			{
				if(currentId > firstId)
				{
					// Mirror of Next: slides left and steps the id down by one, rechecking the
					// lower bound at the end.
					Animation slide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, -1.5f, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0);
					slide.setDuration(100);
					slide.setInterpolator(new AccelerateInterpolator());					
					slide.setAnimationListener(new Animation.AnimationListener()
					{
						public void onAnimationEnd(Animation animation) 
						{
							if(currentId > firstId)
							{
								// Delete the cached JPEG of the page being left
								File cachedFile = new File(getContext().getExternalFilesDir(null), String.valueOf(currentId) + ".jpg");
								if(cachedFile.exists()) cachedFile.delete();														
								
								currentId--;
								loadPage(currentId);
							}
						}
	
						public void onAnimationRepeat(Animation animation) {}
	
						public void onAnimationStart(Animation animation) 
						{
							paintView.clearCanvas();
						}
						
					});						
						
					pageImage.startAnimation(slide);					
				}
			}
		});
		
		// Mute
		muteButton = (ImageButton)getActivity().findViewById(R.id.BtnMute);
		// Each resume starts unmuted, matching the unselected button.
		muteButton.setSelected(false);
		muted = false;
		muteButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) 
			{
				// Muting pauses any playing sound through the play/pause handler, which also
				// switches its icon. The button is then disabled when muting (muted was false) and
				// enabled when unmuting, and muted flips last.
				if(!muteButton.isSelected())
				{
					muteButton.setImageResource(R.drawable.player_mute);
					muteButton.setSelected(true);
					if(player != null && player.isPlaying())
						playPauseButton.performClick();
				}
				else
				{
					muteButton.setImageResource(R.drawable.player_unmute);
					muteButton.setSelected(false);
				}
				
				playPauseButton.setEnabled(muted);
				muted = !muted;				
			}
		});		
		
		// Back
		ImageButton backButton = (ImageButton)getActivity().findViewById(R.id.BtnBack);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) 
			{
				// Back only closes the navigation drawer.
				NavigationDrawerFragment navDrw = (NavigationDrawerFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
				navDrw.closeDrawer();				
			}
		});

		
		// Page Image
		pageImage = (TouchImageView)getActivity().findViewById(R.id.ivImage);
		imageHomeX = pageImage.getX();
		
		// Swipe handling runs only at zoom 1 with one pointer, and returning false lets the image
		// view still handle every event for its own zoom.
		pageImage.setOnTouchListener(new View.OnTouchListener() 
        {
            float downX, offsetX, offsetY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) 
            {
            	// Swipe between pages only when the image is not zoomed
            	if(pageImage.getCurrentZoom() == 1 && motionEvent.getPointerCount() <= 1)
            	{
                    switch(motionEvent.getAction()) 
                    {
	                    case MotionEvent.ACTION_DOWN:
	                        downX = motionEvent.getRawX();
	                        // Offset from the finger to the view's left edge, so a drag keeps the
	                        // view at the same point under the finger.
	                        offsetX = view.getX() - motionEvent.getRawX();
	                        offsetY = view.getY() - motionEvent.getRawY();
	                        break;
	                        
	                    case MotionEvent.ACTION_MOVE:
	                    	// A drag to the left is blocked on the first page and a drag to the
	                    	// right on the last page.
	                    	if((downX - motionEvent.getRawX()) > 0 && currentId.equals(firstId)) break;
	                    	if((downX - motionEvent.getRawX()) < 0 && currentId.equals(lastId)) break;
	                    	
	                        view.animate()
	                        	.x(motionEvent.getRawX() + offsetX)
	                            .setDuration(0)
	                            .start();
	                        break;
	                        
	                    case MotionEvent.ACTION_UP:
	                        // A move over 225 pixels changes page: rightward goes to the next page
	                        // and leftward to the previous. Example: down at 600 and up at 300
	                        // gives 300, positive, so prev. Shorter moves slide back to imageHomeX
	                        // in 100 ms.
	                        if((Math.abs(downX - motionEvent.getRawX()) > 225))
	                        {
	                        	if((downX - motionEvent.getRawX()) < 0)
	                        		nextButton.performClick();
	                        	else
	                        	    prevButton.performClick();
	                        }
	                        else 
	                        {                    		
	                            view.animate()
	                        	.x(imageHomeX)
	                            .setDuration(100)
	                            .start();
	                        } 
	                        break;
                    	}
            	}
            	
                return false;
            }
        });		
		
		// Finally, get Record ID
		Bundle bundle = getArguments();
		// With no arguments the static currentId from before is kept.
		if(bundle != null)
			currentId = Long.parseLong(bundle.getString("ROW_ID"));
				
		// Query DB for first and last ids
		DbHelper dbh = new DbHelper(getActivity());
		
		try {
			// Both bounds are queried with the id from the arguments before currentId is replaced
			// by findMainDataBySubCat's result, so these three calls must stay in this order.
			firstId = dbh.getFirstMainDataId(currentId.longValue());
			lastId = dbh.getLastMainDataId(currentId.longValue());

			currentId = dbh.findMainDataBySubCat(currentId.longValue());
			} 
		catch (SQLiteException sq) 
			{
				throw new Error("Error reading DB. (get ids)");
			}
		
		dbh.close();
				
		// Load Page
		loadPage(currentId);		
	}
	
	/**
	 * Receives a success flag, the exception or null, and on success a bundle whose "res" holds
	 * the save result.
	 */
	interface SaveCallback
	{
		void onResult(boolean success, Exception error, Bundle data);
	}
	
	/**
	 * Inner class that uses the fragment's context and screen size in the background, so it needs
	 * an attached fragment. With a saved drawing it decodes <id>.png at full size; otherwise it
	 * samples the record bytes to the screen, writes them as JPEG quality 80 to <id>.jpg, and
	 * returns that file decoded again.
	 */
	private class ImageLoadTask extends AsyncTask<byte[], Void, Bitmap> 
	{
	    private final WeakReference<ImageView> imageRef;
	    private byte[] imageBytes = null;
	    private final Long pageId;

	    ImageLoadTask(ImageView imageView) 
	    {
	    	imageRef = new WeakReference<ImageView>(imageView);
	    	// Copied now so both file names refer to the page that started the load, even if
	    	// currentId changes before the task runs.
	    	pageId = currentId;
	    }

	    protected Bitmap doInBackground(byte[]... imageData) 
	    {
	    	File paintedFile = new File(getContext().getExternalFilesDir(null), String.valueOf(pageId) + ".png");
	    	Bitmap tempBmp = null;
	    	
	    	if(paintedFile.exists())
	    		tempBmp = BitmapFactory.decodeFile(paintedFile.getPath());
	    	else
	    	{
	    		imageBytes = imageData[0];
	    		tempBmp = decodeSampledBitmap(imageBytes, getScreenWidth(), getScreenHeight()); // query bitmap factory with custom bitmap factory method 	    		

	    		paintedFile = new File(getContext().getExternalFilesDir(null), String.valueOf(pageId) + ".jpg");
		    	FileOutputStream fout = null;
		    	
		    	try {
		    		fout = new FileOutputStream(paintedFile);
						
					tempBmp.compress(Bitmap.CompressFormat.JPEG, 80, fout);					
				} 
		    	catch (Exception e) 
		    	{
						e.printStackTrace();
				} 
		    	finally {
		    			if(fout != null)
		    			try {
								fout.close();
							} 
		    			catch (IOException e) 
		    			{
								e.printStackTrace();
							}
		    		 	}
		    	
		    	// The sampled bitmap is freed before the JPEG is read back, so only one copy is
		    	// held at a time.
		    	tempBmp.recycle();
		    	tempBmp = null;
		    	
		    	tempBmp = BitmapFactory.decodeFile(paintedFile.getPath());		    	
		    }
	    	
	        return tempBmp;
	    }

	    @Override
		protected void onPostExecute(Bitmap bitmap) 
	    {
	        // A null result leaves the view cleared by onPreExecute; otherwise the bitmap is set
	        // if the view is still alive and the page image fades in.
	        if(bitmap != null) 
	        {
	        	final ImageView imageView = imageRef.get();
	        	if(imageView != null) 
	        	{
	        		imageView.setImageBitmap(bitmap);
	        	}
	            
	            fadeView(pageImage, true);
	        }	        
	    }
	    
	    @Override
	    protected void onPreExecute()
	    {
	    	// Runs on the UI thread before decoding: it drops the old bitmap, cache and background
	    	// and asks for a garbage collection, so the previous image's memory can be freed
	    	// before the new decode.
	    	ImageView tempView = imageRef.get();

	    	if(tempView != null) 
	    	{
	    		tempView.setImageDrawable(null);
	    		tempView.destroyDrawingCache();
	    		tempView.setImageBitmap(null);
	    		tempView.setBackgroundResource(0);
	            
	    		System.gc();
	    	}
	    }	    
	    
	}	
}
