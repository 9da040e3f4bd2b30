package com.evdario.module;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evdario.util.AdManager;
import com.evdario.util.AppState;

import me.misavex.library.newconceptuu.R;

/*
 * FlashDialog is a customized Dialog showing one of four flash images
 */
public class FlashDialog extends Dialog {
	private Context context;
	private ImageView flashImage, closeButton; // Flash AD image and close button
	private int imageIndex = 1; // Flash AD banner index

	/**
	 * Initialize Flash AD Dialog
	 * 
	 * @param context
	 *            owning context
	 * @param index
	 *            Flash AD index
	 */
	public FlashDialog(Context context, int index) {
		// SDK versions above 6 use style dialog1; older ones use dialog0.
		super(context, AppState.getApiLevel() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.context = context;
		this.imageIndex = index;
		// Indexes below 1 are raised to 1. Anything above 3 falls to woo_flash4 in onCreate.
		if (this.imageIndex < 1)
			this.imageIndex = 1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.woo_ad_flash);
		// Adjust the Flash AD to be a square
		WindowManager.LayoutParams wmlp = getWindow()
				.getAttributes();// 获得window窗口的属性
		// The dialog is a square whose side is the shorter screen dimension. For example, a
		// 720x1280 screen gives 720x720.
		wmlp.width = AppState.screenWidth < AppState.screenHeight ? AppState.screenWidth : AppState.screenHeight;// 定义宽度
		wmlp.height = wmlp.width;
		wmlp.horizontalMargin = 0f;
		getWindow().setAttributes(wmlp);

		flashImage = (ImageView) findViewById(R.id.wooFlashImage);
		if (this.imageIndex == 1) {
			flashImage.setImageResource(R.drawable.woo_flash1);
		} else if (this.imageIndex == 2) {
			flashImage.setImageResource(R.drawable.woo_flash2);
		} else if (this.imageIndex == 3) {
			flashImage.setImageResource(R.drawable.woo_flash3);
		} else {
			flashImage.setImageResource(R.drawable.woo_flash4);
		}
		// Tapping the image dismisses the dialog, the same as the close button.
		flashImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		closeButton = (ImageView) findViewById(R.id.wooFlashCloseBtn);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	protected void onStop() {
		// Every stop of this dialog decrements AdManager.flashCount.
		AdManager.flashCount--;
		super.onStop();
	}
}
