/*
 * Full-screen viewer for one image or a list of images. onCreate wires the buttons and posts
 * message 1 after 200 ms; ImageViewHandler then calls loadImage. With a single image, tapping it
 * switches between fitted and unscaled display. With a list, taps and the next button advance with
 * wraparound, and the auto button starts or stops a message-2 loop that advances every 3 seconds.
 * onStop clears pending messages and drops the activity and list references.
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
import android.widget.Toast;

import java.lang.ref.WeakReference;

import me.misavex.library.newconceptuu.R;

import com.evdario.util.StringUtils;
import com.evdario.util.WallpaperUtils;
import com.evdario.util.AppState;

/**
 * 图片查看器
 */
public class ImageViewDialog extends Dialog {
	private Activity activity;
	private String imagePath = null;
	/**
	 * Non-null means list mode; the single-image constructor leaves it null, which hides the next
	 * and auto buttons.
	 */
	private String[] imagePaths = null;
	private int index = 0;
	/**
	 * Tells the auto button whether a message-2 loop is running, so a tap either starts one or
	 * removes it.
	 */
	private boolean autoPlaying = false;

	private ImageView imageView;
	private ImageViewHandler handler = new ImageViewHandler(this);

	public ImageViewDialog(Activity activity, String imagePath) {
		super(activity, AppState.getApiLevel() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.activity = activity;
		this.imagePath = imagePath;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}

	public ImageViewDialog(Activity activity, String[] imagePaths) {
		super(activity, AppState.getApiLevel() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.activity = activity;
		this.imagePaths = imagePaths;
		// Starts on the first path; an empty array throws here.
		this.imagePath = imagePaths[0];
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before content is added, so this must
		// come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.view_image);

		ImageButton screenBtn = (ImageButton) findViewById(R.id.screenIBtn);
		screenBtn
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						toggleOrientation();
					}
				});

		ImageButton nextBtn = (ImageButton) findViewById(R.id.NextIBtn);
		if(imagePaths!=null){
			nextBtn.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					showNext();
				}
			});
		}else nextBtn.setVisibility(View.GONE);

		ImageButton autoBtn = (ImageButton) findViewById(R.id.autoIBtn);
		if(imagePaths!=null){
			autoBtn.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					if(autoPlaying){
						autoPlaying=false;
						handler.removeMessages(2);
					}else{
						autoPlaying=true;
						// Sending at once makes the first advance immediate; each handled message
						// 2 then schedules the next one 3000 ms later, and removeMessages(2) ends
						// the loop by deleting the pending one.
						handler.sendEmptyMessage(2);
					}
				}
			});
		}else autoBtn.setVisibility(View.GONE);

		imageView = (ImageView) findViewById(R.id.picIV);
		imageView.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				if(imagePaths==null){
					// CENTER_INSIDE shrinks the image to fit, while CENTER shows it unscaled, so
					// each tap alternates between fitted and actual size.
					if (imageView.getScaleType() == ScaleType.CENTER_INSIDE)
						imageView.setScaleType(ScaleType.CENTER);
					else
						imageView.setScaleType(ScaleType.CENTER_INSIDE);
				}else showNext();
			}
		});

		// Loading goes through the handler, so it runs about 200 ms after onCreate returns rather
		// than inside it.
		handler.sendEmptyMessageDelayed(1, 200);
	}

	@Override
	protected void onStop(){
		AppState.activeDialog=0;
		try {
			// Removes both the load message and any pending auto-play message, so neither runs
			// against the fields nulled below.
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e){}
		imagePaths = null;
		activity = null;
		super.onStop();
	}

	/**
	 * 切换屏幕的方向
	 */
	private void toggleOrientation() {
		// Only landscape and portrait are switched; any other reported orientation leaves the
		// request unchanged.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			// 从横屏切换到竖屏
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			// 从竖屏切换到横屏
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	/**
	 * 装载当前图片
	 */
	private void loadImage(){
		try {
			Bitmap bmp = WallpaperUtils.loadPicture(activity, imagePath);
			// A null bitmap shows a failure toast and closes the viewer.
			if (bmp == null) {
				Toast.makeText(activity, "获取图片失败，请重试。", Toast.LENGTH_SHORT).show();
				dismiss();
			} else {
				imageView.setImageResource(R.drawable.empty);
				imageView.invalidate();
				imageView.setImageBitmap(bmp);
			}
		} catch (Exception e){}
	}

	/**
	 * 显示下一张
	 */
	private void showNext(){
		try {
			if(imagePaths!=null){
				index++;
				// Wraps to the start; e.g. with 4 paths, index 3 advances to 4 and is reset to 0.
				if(index>=imagePaths.length)index=0;
				imagePath=imagePaths[index];
				loadImage();
			}
		} catch (Exception e){}
	}

	/**
	 * 图片查看器 处理各种消息
	 */
	private static class ImageViewHandler extends Handler {
		WeakReference<ImageViewDialog> dialogRef = null;
		ImageViewHandler(ImageViewDialog dialog){
			dialogRef = new WeakReference<ImageViewDialog>(dialog);
		}

		public void handleMessage(Message msg) {
			try {
				ImageViewDialog dialog=dialogRef.get();
				if(dialog!=null){
					switch (msg.what) {
						case 1:
							dialog.loadImage();
							break;
						case 2:
							// Auto play needs at least two images; with fewer, the loop ends here
							// without scheduling another message.
							if(dialog.imagePaths!=null && dialog.imagePaths.length>1){
								dialog.showNext();
								dialog.handler.sendEmptyMessageDelayed(2, 3000);
							}
							break;
					}
				}
			} catch (Exception e) {}
		}
	}
}
