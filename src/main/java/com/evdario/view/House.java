/*
 * Hosts a WebView screen whose start mode, taken from the "key_para" intent extra, decides what
 * loads first, while buttons hand navigation to WebPageLoader and AppState. onCreate sets the
 * window up, exposes a JsAgent to page scripts, wires the buttons, then picks content by mode.
 * release tears down queued messages, the agent and the WebView, and onDestroy calls it. The
 * options menu toggles full screen, saved through BookDataStore, and flips orientation; it also
 * shows the about screen and exits.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.evdario.bean.JsAgent;
import com.evdario.util.AppState;
import com.evdario.util.ActivityStack;
import com.evdario.util.BookDataStore;
import com.evdario.util.WebPageLoader;

import java.lang.ref.WeakReference;

import me.misavex.library.newconceptuu.R;

public class House extends Activity {

	/**
	 * Stays 0 when there are no extras or reading fails, and 0 falls through to the home-page
	 * branch.
	 */
	private int mode = 0;

	private JsAgent jsAgent;
	private WebView webView;
	private RelativeLayout layout;

	@Override
	public void onCreate(Bundle inst) {
		super.onCreate(inst);

		// Window features and the full-screen flag are applied before setContentView, as Android
		// requires for requestWindowFeature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (AppState.fullScreen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.house);
		AppState.updateScreenSize(this);
		ActivityStack.push(this);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			try {
				mode = b.getInt("key_para");
			} catch (Exception e) {
			}
		}
		layout = (RelativeLayout) findViewById(R.id.houseLayout);
		webView = (WebView) findViewById(R.id.houseWebView);
		WebPageLoader.setupWebView(this, webView, jsAgent);
		jsAgent = new JsAgent(this, webView);
		// Scripts in loaded pages reach the agent as the global object "jstool".
		webView.addJavascriptInterface(jsAgent, "jstool");

		AppState.initSettings(this, null, null);

		Button menuBtn = (Button) findViewById(R.id.houseMenuBtn);
		menuBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		Button homeBtn = (Button) findViewById(R.id.houseHomeBtn);
		homeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WebPageLoader.loadStaticShelf(webView);
			}
		});

		// 获取对象
		Button libBtn = (Button) findViewById(R.id.shelfLibBtn);
		libBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppState.backToList(House.this, null);
			}
		});

		// 获取对象
		Button indexBtn = (Button) findViewById(R.id.houseIndexBtn);
		indexBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebPageLoader.loadHomePage(webView);
			}
		});

		// Mode 2 opens the directory of AppState.bookId at position 0, and 100 opens
		// settings. Mode 10 and any unlisted value load the home page.
		if (mode == 1)
			WebPageLoader.setupWebView(this, webView, AppState.defaultAgent);
		else if (mode == 2)
			WebPageLoader.loadBookDirectory(this, webView,
					AppState.bookId, 0);
		else if (mode == 10)
			WebPageLoader.loadHomePage(webView);
		else if (mode == 100)
			AppState.openSettings(this);
		else
			WebPageLoader.loadHomePage(webView);
		// Message 1 reaches WeakHandler after 500 ms; release removes it if the activity is
		// destroyed first.
		handler.sendEmptyMessageDelayed(1, 500L);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Back is consumed and handed to AppState.exitApp instead of the default finish.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AppState.exitApp(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration conf) {
		if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}
		// The stored screen size is refreshed on every configuration change, not only on a switch
		// to landscape.
		AppState.updateScreenSize(this);
		super.onConfigurationChanged(conf);
	}

	@Override
	protected void onDestroy() {
		try {
			release();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Pending messages are removed first so no callback runs against a torn-down activity. The
	 * blank page and agent teardown come before the WebView is detached from the layout and
	 * destroyed. onDestroy swallows exceptions, so a failure partway silently skips the remaining
	 * steps.
	 */
	public void release() {
		try {
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
		}
		loadBlankPage();
		if (jsAgent != null)
			jsAgent.destroy();
		jsAgent = null;
		layout.removeAllViews();
		layout = null;
		webView.addJavascriptInterface(null, null);
		webView.destroy();
		webView = null;
	}

	/**
	 * Only portrait and landscape are swapped; any other reported orientation leaves the request
	 * unchanged, though the screen size is still refreshed.
	 */
	private void toggleOrientation() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		AppState.updateScreenSize(this);
	}

	/**
	 * The two flags are swapped as a pair so FULLSCREEN and FORCE_NOT_FULLSCREEN are not both set.
	 * The state is then flipped and stored as "1" or "0" under PREF_FULLSCREEN.
	 */
	private void toggleFullscreen() {
		if (AppState.fullScreen) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		AppState.fullScreen = !AppState.fullScreen;
		BookDataStore.putKeyValue(this, "PREF_FULLSCREEN",
				AppState.fullScreen ? "1" : "0");
	}

	/**
	 * Replaces the shown content with an empty UTF-8 page that uses the shelf asset as its base
	 * URL; any failure is ignored.
	 */
	public void loadBlankPage() {
		try {
			webView.loadDataWithBaseURL(
					"file:///android_asset/shelf.html",
					"<html><head>\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body topmargin=0 leftmargin=0></body></html>",
					"text/html", "UTF-8", null);
		} catch (Exception e) {
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids are the ones matched in onOptionsItemSelected; the third argument sets
		// display order.
		menu.add(0, 3, 0, AppState.fullScreen ? R.string.app_screen1
				: R.string.app_screen2).setIcon(R.drawable.icon_setup);
		menu.add(0, 9, 1, R.string.app_screen).setIcon(R.drawable.icon_s);
		menu.add(0, 2, 2, R.string.app_aboutus).setIcon(R.drawable.icon_us);
		menu.add(0, 1, 3, R.string.app_quit).setIcon(R.drawable.icon_close);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any id other than 3, 1 or 9 shows the about screen; of the ids added here, only 2
		// reaches that branch.
		if (item.getItemId() == 3)
			toggleFullscreen();
		else if (item.getItemId() == 1)
			AppState.exitApp(this);
		else if (item.getItemId() == 9)
			toggleOrientation();
		else
			AppState.showAbout(this);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a destroyed House in memory.
	 * Messages that arrive after it is collected are skipped, and every message code falls to the
	 * default case.
	 */
	private static class WeakHandler extends Handler {
		WeakReference<House> activityRef = null;

		WeakHandler(House ac) {
			activityRef = new WeakReference<House>(ac);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				House activity = activityRef.get();
				if (activity != null) {
					switch (msg.what) {
					default:
						break;
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Field initializers run before onCreate, so the handler already exists when onCreate queues
	 * its delayed message.
	 */
	private WeakHandler handler = new WeakHandler(this);
}
