/*
 * Plays one video full screen in landscape. onCreate reads the "uri" extra into videoUrl, gives
 * the VideoView a MediaController and the prepared and error listeners, then calls loadVideo.
 * loadVideo decodes the address with StringUtils.decryptUrl and AppConfig.downloadHost and starts
 * playback. The progress bar stays visible from creation until the player is prepared, reports an
 * error, or loadVideo fails.
 */
package com.evdario.view;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.evdario.courses.AppConfig;
import com.evdario.util.ActivityStack;
import com.evdario.util.StringUtils;

import me.misavex.library.newconceptuu.R;

public class VideoViewer extends Activity {
	private String videoUrl;
	private VideoView videoView;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView adds content, so these calls
		// must stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.view_video);
		ActivityStack.push(VideoViewer.this);

		Bundle bundle = this.getIntent().getExtras();
		
		if (bundle != null) {
			// With no extras videoUrl stays null, and a missing "uri" becomes an empty string;
			// loadVideo rejects both with a toast before touching the player.
			videoUrl = StringUtils.defaultString(bundle.getString("uri"), "");
		}
		
		progressBar = (ProgressBar) findViewById(R.id.videoPB);
		videoView = (VideoView) findViewById(R.id.videoVV);  
		videoView.setMediaController(new MediaController(VideoViewer.this));

		// The progress bar is hidden once the media is prepared, or when it fails to play (the
		// video view then tells the error).
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				progressBar.setVisibility(View.GONE);
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				progressBar.setVisibility(View.GONE);
				return false;
			}
		});
		
		loadVideo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;

		switch (keyCode) {
		// Back closes the player directly and returns true so the key is consumed; every other key
		// gets the default handling.
		case KeyEvent.KEYCODE_BACK:
			finish();
			flag = true;
			break;

		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}

		return flag;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

		}
	}
	
	private void loadVideo() {
		if (videoUrl == null || videoUrl.length() < 1) {
			Toast.makeText(this, "播放网址为空。", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// A failure in decryptUrl, parsing or starting hides the progress bar and is told.
		try {
			// The decoded address overwrites videoUrl, so after this line the field holds what is
			// handed to the player rather than the extra's value.
			videoUrl = StringUtils.decryptUrl(videoUrl, "203.0.113.10"
					,AppConfig.downloadHost);
			// start may be called before preparation finishes; VideoView begins playback once the
			// media is ready, which is also when the prepared listener hides the progress bar.
			videoView.setVideoURI(Uri.parse(videoUrl));  
			videoView.requestFocus();  
			videoView.start();
		}   
		catch (Exception e) {
			progressBar.setVisibility(View.GONE);
			Toast.makeText(this, "无法播放视频。", Toast.LENGTH_SHORT).show();
		}		
	}	

}
