/*
 * Shows flash dialogs through one shared instance, building a new FlashDialog per call with an
 * image index that cycles 1, 2, 3, 4, 1.
 */
package com.evdario.module;

import android.content.Context;

/**
 * Manage the ads dialog
 * 
 */
public class FlashManager {
	private static final FlashManager instance = new FlashManager();
	private static byte count = 0;
	private static byte flashIndex = 0;

	private FlashManager() {
	}

	public static FlashManager getInstance() {
		return instance;
	}

	public void showFlash(Context context) {
		try {

			// cycle through the four flash images
			flashIndex++;
			// flashIndex starts at 0, so the first call shows image 1 and the fifth wraps back to
			// 1.
			if (flashIndex > 4) {
				flashIndex = 1;
			} else if (flashIndex < 1) {
				flashIndex = 1;
			}
			new FlashDialog(context, flashIndex).show();

		} catch (Exception e) {

		}
	}
}
