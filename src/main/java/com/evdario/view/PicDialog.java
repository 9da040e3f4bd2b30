/*
 * Shows one picture, or a series of pictures, full screen with a caption formatted by AppState. A
 * constructor stores the first picture and caption. onCreate wires the buttons and posts a delayed
 * message, which PictureHandler turns into a showPicture call that loads the bitmap through
 * WallpaperUtils. In series mode, taps on the picture or the next button go through showNext,
 * which advances index and calls showPicture again; with a single picture, a tap switches the
 * scale type instead. onStop drops pending messages and the activity and picture references, so no
 * load runs after the dialog stops.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.evdario.util.WallpaperUtils;

import java.lang.ref.WeakReference;

import me.misavex.library.newconceptuu.R;
import com.evdario.util.AppState;

public class PicDialog extends Dialog {

	private Activity activity = null;
	
	private String currentPic = null;
	private String currentSentence = null;
	private String[] pics = null;
	private String[] sentences = null;
	/**
	 * Position of currentPic within pics; it starts at 0 to match the constructor that shows
	 * pics[0].
	 */
	private int index = 0;
	private boolean fullscreen = false;
	
	private ImageView pictureView;
	private TextView sentenceView;

	/**
	 * Created while the dialog is constructed, so it is bound to the looper of the constructing
	 * thread, and its messages run showPicture there.
	 */
	private PictureHandler handler = new PictureHandler(this);
	
	public PicDialog(Activity activity, String pic, String sentence) {
		// API levels above 6 get style dialog1 and lower levels get dialog0; the other dialogs in
		// this package make the same choice.
		super(activity, AppState.getApiLevel() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.activity = activity;
		this.currentPic = pic;
		this.currentSentence = sentence;
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public PicDialog(Activity activity, String[] pics, String[] sentences) {
		super(activity, AppState.getApiLevel() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.activity = activity;
		this.pics = pics;
		this.sentences = sentences;
		// Both arrays must be non-null and hold at least one element, because element 0 of each is
		// read here.
		this.currentPic = pics[0];
		this.currentSentence = this.sentences[0];
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this order is
		// required.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.view_pictorial);
		
		ImageButton screenIBtn = (ImageButton) this.findViewById(R.id.screenIBtn);
		screenIBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleOrientation();
			}
		});

		ImageButton nextIBtn = (ImageButton) this.findViewById(R.id.NextIBtn);
		if(this.pics != null){
			nextIBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showNext();
				}
			});
		}else{
			// A single picture has nothing to advance to, so the next button is hidden.
			nextIBtn.setVisibility(View.GONE);
		}
		this.sentenceView = (TextView) this.findViewById(R.id.sentenceTV);
		this.sentenceView.setText(AppState.formatText(this.currentSentence));
		
		this.pictureView = (ImageView) this.findViewById(R.id.picIV);
		this.pictureView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With one picture, a tap switches between fitting the image inside the view and
				// showing it unscaled in the centre; with a series, a tap advances like the next
				// button.
				if(pics == null){
					if(pictureView.getScaleType() == ScaleType.CENTER_INSIDE){
						pictureView.setScaleType(ScaleType.CENTER);
					}else{
						pictureView.setScaleType(ScaleType.CENTER_INSIDE);
					}
				}else{
					showNext();
				}
			}
		});
		
		//延迟200毫秒后加载图片.
		handler.sendEmptyMessageDelayed(1,200);
	}

	/* (non-Javadoc)
	 * @see android.app.Dialog#onStop()
	 */
	@Override
	protected void onStop() {
		AppState.activeDialog = 0;
		try	{
			// Removes the pending delayed load, so showPicture cannot run on a stopped dialog
			// whose activity is about to be cleared.
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
		}
		
		this.activity = null;
		// With pics null, any later showNext call does nothing.
		this.pics = null;
		super.onStop();
	}

	private void toggleOrientation(){
		// Only landscape and portrait are swapped; any other reported orientation leaves the
		// requested orientation unchanged.
		if(this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	private void showPicture(){
		try	{
			this.sentenceView.setText(AppState.formatText(this.currentSentence));
			
			Bitmap b = WallpaperUtils.loadPicture(this.activity, this.currentPic);
			
			// A null bitmap counts as a failure: a toast is shown and the dialog closes. Any
			// exception in this method is swallowed silently.
			if(b == null){
				Toast.makeText(PicDialog.this.activity, "获取图片失败，请重试。", Toast.LENGTH_SHORT).show();
				this.dismiss();
			}else{
				// The empty drawable replaces the previous image before the new bitmap is set.
				this.pictureView.setImageResource(R.drawable.empty);
				this.pictureView.invalidate();
				this.pictureView.setImageBitmap(b);
			}
		} catch (Exception e) {
		}
	}
	
	private void showNext(){
		try	{
			if(pics != null){
				index ++;
				
				// Wraps around to the start: with three pictures, index 2 becomes 3 and is reset
				// to 0.
				if(index >= pics.length)
					index = 0;
				
				this.currentPic = this.pics[index];
				
				// There may be fewer captions than pictures: with three pictures and two captions,
				// index 2 gets an empty caption.
				if(this.sentences != null && index <= this.sentences.length - 1)
					this.currentSentence = this.sentences[index];
				else
					this.currentSentence = "";
				
				showPicture();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Static and holding only a weak reference, so a queued message does not keep the dialog
	 * reachable. A cleared reference, or any message code other than 1, is ignored.
	 */
	private static class PictureHandler extends Handler {

		
		WeakReference<PicDialog> owner = null;
		
		PictureHandler(PicDialog owner){
			this.owner = new WeakReference<PicDialog>(owner);
		}
		
		@Override
		public void handleMessage(Message m) {
			try	{
				PicDialog owner = this.owner.get();
				if(owner != null){
					switch(m.what)
					{
						case 1:
							owner.showPicture();
							break;
					}
				}
			} catch (Exception e) {
			}
		}
	}	
}
