/*
 * Full-window activity that hosts a video ad view: it hides the title, goes full screen when
 * AppState.fullScreen is set, adds the view to R.id.videopauselinear and requests a 30-second 16:9
 * ad with a countdown. The listener starts playback once the ad is prepared, loads an interstitial
 * through AdManager and closes on an error, and adds 340 credits when the ad is clicked. The back
 * key closes the activity.
 */
package com.evdario.module;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.baidu.mobads.VideoAdRequest;
import com.baidu.mobads.VideoAdView;
import com.baidu.mobads.VideoAdViewListener;
import com.evdario.util.AdManager;
import com.evdario.util.AppState;

import me.misavex.library.newconceptuu.R;

/**
 * Shows a video ad; falls back to an interstitial ad on error.
 * 
 */
public class VideoAdActivity extends Activity {
	private VideoAdView videoAdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android rejects the request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (AppState.fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setFormat(PixelFormat.TRANSPARENT);
		setContentView(R.layout.ad_video);
		videoAdView = new VideoAdView(this, "YOUR_VIDEO_AD_PLACE_ID");
		videoAdView.setListener(new VideoAdViewListener() {

			@Override
			public void onVideoStart() {
			}

			@Override
			public void onVideoPrepared() {
				// Playback begins only here, after preparation, not when the request is sent.
				videoAdView.startVideo();

			}

			@Override
			public void onVideoFinish() {
			}

			@Override
			public void onVideoError() {
				// The interstitial is loaded with this activity as context before it finishes.
				AdManager.getInstance().loadGdtInterstitial(VideoAdActivity.this);
				finish();

			}

			@Override
			public void onVideoClickAd() {
				AdManager.addCredit(340);
			}
		});
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.videopauselinear);
		linearLayout.addView(videoAdView);

		VideoAdRequest request = new VideoAdRequest.Builder().setVideoDuration(VideoAdView.VideoDuration.DURATION_30_SECONDS)
				.setVideoSize(VideoAdView.VideoSize.SIZE_16x9).isShowCountdown(true).build();
		videoAdView.requestAd(request);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the back key after closing, so the default handling does not
			// run as well.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
