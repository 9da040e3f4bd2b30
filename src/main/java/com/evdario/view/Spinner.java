/*
 * Shows one book page that is unpacked from a ZIP archive into the temp folder and displayed in a
 * WebView, with a toolbar, an ad banner and a small word pad on top. The page's script gets a
 * JsAgent under the name "evdario". The public methods showWord, setPlayRange and stopProgress are
 * not called from this class, so they are entry points for other code; they store state in fields
 * and queue messages on SpinnerHandler. SpinnerHandler also drives page reloads, repeated ad
 * refreshes, scroll restore and the word pad's timeout. Shared AppState fields (book id, page
 * index, chapters, screen size, full-screen flag) link toolbar actions to the current chapter.
 * onCreate must create every view before the first reload and the ad message, and onDestroy clears
 * all pending messages before it destroys the WebView.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evdario.archive.BookLoader;
import com.evdario.courses.BookApi;
import com.evdario.util.ActivityStack;
import com.evdario.util.AdManager;
import com.evdario.util.AppState;
import com.evdario.util.AudioPlayer;
import com.evdario.util.BookDataStore;
import com.evdario.util.DisplayUtil;
import com.evdario.util.JsBridge;
import com.evdario.util.Mp3Downloader;
import com.evdario.util.StoragePaths;
import com.evdario.bean.JsAgent;

import java.io.File;
import java.lang.ref.WeakReference;

import me.misavex.library.newconceptuu.R;

public class Spinner extends Activity {

	private WebView webView = null;
	private RelativeLayout rootLayout = null;

	private LinearLayout adLayout = null;
	private LinearLayout contentLayout = null;
	private LinearLayout clickPad = null;

	private Button readButton = null;
	private Button wordButton = null;
	private Button sceneButton = null;

	// JavaScript agent
	private JsAgent jsAgent = null;
	// click screen timeout, default is 8 seconds
	private int popupDelay = 8000;
	// time the click pad was last shown
	private long lastTouchTime = 0L;
	// word
	private String selectedWord = "";

	private int previousIndex = -1;
	/**
	 * Both values are audio positions. Their difference is used as a delay in milliseconds, so a
	 * range of 3000 to 5500 seeks back to 3000 every 2500 ms.
	 */
	private int startPosition = 0;
	private int endPosition = 0;
	private byte pendingFlag = 0;

	/**
	 * Set from the intent extras or by loadZip; reloadPage reuses them, so they always describe
	 * the page now shown.
	 */
	private String zipPath = null;
	private String indexPage = null;

	 /**
	  * Message codes: 1 reloads the page, 2 shows the ad, 3 restores the scroll position, 4 may
	  * hide the word pad, 6 refreshes the ad and reschedules itself, 100 loops the audio range.
	  */
	 private SpinnerHandler handler = new SpinnerHandler(this);

	/**
	 * Static and holding only a weak reference, so delayed messages queued for up to two minutes
	 * do not keep a finished activity reachable.
	 */
	private static class SpinnerHandler extends Handler {
		WeakReference<Spinner> spinnerRef = null;

		SpinnerHandler(Spinner spinner) {
			spinnerRef = new WeakReference<Spinner>(spinner);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				Spinner spinner = spinnerRef.get();
				if (spinner != null) {
					if (Thread.currentThread().isInterrupted()) {
						return;
					}

					switch (msg.what) {
					case 1:
						spinner.reloadPage();
						break;
					case 2:
						// show ad
						AppState.showAd(spinner, spinner.adLayout);
						// Starts the refresh cycle 120 s later and restores the saved scroll
						// offset half a second after the banner is added.
						spinner.handler.sendEmptyMessageDelayed(6, 120000L);
						spinner.handler.sendEmptyMessageDelayed(3, 500);
						break;

					case 3:
						spinner.webView.scrollTo(0, AppState.scrollPosition);
						break;

					case 4:
						// Every showWord records lastTouchTime and queues its own message, so only
						// the newest one hides the pad. A message from an older word arriving 3000
						// ms after a newer tap sees 3000, which is not above 7800, and leaves the
						// pad shown; the newest message sees about 8000 and hides it. The 200 ms
						// absorbs delivery delay.
						if (System.currentTimeMillis() - spinner.lastTouchTime > spinner.popupDelay - 200) {
							spinner.clickPad.setVisibility(View.GONE);
							spinner.selectedWord = "";
						}
						break;

					case 6:
						spinner.handler.post(spinner.refreshAdRunnable);
						// Reschedules itself in (adCounter + 120) seconds, for example 150000 ms
						// when adCounter is 30; only onDestroy ends this loop.
						spinner.handler.sendEmptyMessageDelayed(6, (AdManager.adCounter + 120) * 1000);
						break;

					case 100:
						// Seeks to the range start and queues itself again after the range length,
						// so the range repeats until stopProgress or onDestroy removes message
						// 100.
						if ((spinner.startPosition >= 0)
								&& (spinner.endPosition > spinner.startPosition)) {

							AudioPlayer.getInstance().resumeAt(spinner.startPosition);

							spinner.handler.sendEmptyMessageDelayed(100,
									spinner.endPosition
											- spinner.startPosition);

						}
						break;

					default:
						break;
					}
				}
			} catch (Exception e) {
			}
		}
	}

	private Runnable refreshAdRunnable = new Runnable() {
		@Override
		public void run() {
			AppState.refreshAd(Spinner.this);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (AppState.fullScreen) {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.spinner);

		// The cached screen width is what the touch listener uses to keep the word pad on screen.
		AppState.updateScreenSize(this);

		ActivityStack.push(this);

		Bundle bundle = this.getIntent().getExtras();

		if (bundle != null) {
			this.zipPath = AppState.normalizePath(bundle.getString("zip"));
			this.indexPage = AppState.normalizePath(bundle.getString("index"));
		}

		// get root layout
		rootLayout = (RelativeLayout) findViewById(R.id.spinnerRelativeLayout);
		// get web view
		webView = (WebView) findViewById(R.id.spinnerView);
		// setup web view
		setupWebView();

		// setup events
		webView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				// clickPad is assigned later in onCreate, but this listener runs only on touches,
				// which come after onCreate has finished.
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) clickPad.getLayoutParams();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					try {
						selectedWord = "";

						lp.leftMargin = (int) (event.getX());
						// Keeps the 144 dp pad 20 px from the right edge. With width 1080 and a
						// 432 px pad, a touch at x 800 gives 1232 > 1060, so the margin becomes
						// 628.
						if ((lp.leftMargin + DisplayUtil.dpToPx(Spinner.this, 144.0F)) > (AppState.screenWidth - 20)) {
							lp.leftMargin = AppState.screenWidth - 20 - DisplayUtil.dpToPx(Spinner.this, 144.0F);
						}

						lp.topMargin = (int) (event.getY() - clickPad.getHeight() - AppState.textSize);
						// Places the pad above the finger; if that leaves less than textSize of
						// room, it goes below instead. For example y 100, pad height 150, textSize
						// 40 gives -90, which becomes 140.
						if (lp.topMargin < AppState.textSize) {
							lp.topMargin = (int) (event.getY() + AppState.textSize);
						}

						clickPad.setVisibility(View.VISIBLE);
						clickPad.setLayoutParams(lp);
						clickPad.requestLayout();
						clickPad.invalidate();

						// The pad keeps its new position but stays hidden until showWord makes it
						// visible.
						clickPad.setVisibility(View.INVISIBLE);
						break;
					} catch (Exception e) {
					}
				}
				}
				// Returning false lets the WebView still handle the touch for scrolling and taps.
				return false;
			}
		});

		Button searchWordWebBtn = (Button) findViewById(R.id.searchWordWebBtn);
		searchWordWebBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickPad.setVisibility(View.GONE);
				// The three pad buttons hide the pad first and then pass the word that showWord
				// stored.
				AppState.searchWord(Spinner.this, selectedWord);
			}
		});

		Button pracWordWebBtn = (Button) findViewById(R.id.pracWordWebBtn);
		pracWordWebBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickPad.setVisibility(View.GONE);
				AppState.practiceWord(Spinner.this, selectedWord);
			}
		});

		Button oralWordWebBtn = (Button) findViewById(R.id.oralWordWebBtn);
		oralWordWebBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickPad.setVisibility(View.GONE);
				AppState.oralWord(Spinner.this, selectedWord);
			}
		});

		Button spinnerMenuBtn = (Button) findViewById(R.id.spinnerMenuBtn);

		spinnerMenuBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		Button spinnerDirBtn = (Button) findViewById(R.id.spinnerDirBtn);
		spinnerDirBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reloading extracts the archive again and reopens the index page.
				reloadPage();
			}
		});

		Button spinnerBackBtn = (Button) findViewById(R.id.spinnerBackBtn);
		spinnerBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uses the page history first and leaves for the list only when there is none; the
				// back key does the same.
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					AppState.backToList(Spinner.this, Spinner.this);
				}
			}
		});
		
		
		Button spinnerDownBtn = (Button) findViewById(R.id.spinnerDownBtn);
		spinnerDownBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webView.scrollBy(0, webView.getHeight() - 40);
			}
		});


		Button spinnerTestBtn = (Button) findViewById(R.id.spinnerTestBtn);
		spinnerTestBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 AppState.openTest(Spinner.this);
			}
		});

		wordButton = (Button) findViewById(R.id.spinnerWordBtn);
		wordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppState.openWordList(Spinner.this);
			}
		});

		readButton = (Button) findViewById(R.id.spinnerReadBtn);
		readButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Assumes AppState.chapters is loaded and pageIndex is in range, because this
				// branch has no null check or catch. The audio URL is the "UMU" value of the
				// chapter's U3 JSON.
				if (!AppState.hasBookAccess(Spinner.this, AppState.bookId)) {
					AppState.showMessage(Spinner.this, R.string.msg_hint, R.string.msg_needvip);
				} else {
					String urlPath = BookApi.getJsonValue(AppState.chapters.get(AppState.pageIndex).getU3().trim(), "UMU");

					new Mp3Downloader(Spinner.this, readButton, AppState.bookId, AppState.chapters.get(AppState.pageIndex).getId(), urlPath).startDownload();

				}
			}
		});

		sceneButton = (Button) findViewById(R.id.sceneSpinnerBtn);
		sceneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (AppState.chapters != null) {
					try {
						// A missing chapter list or a bad index is ignored here.
						JsBridge.loadBookChapters(Spinner.this, AppState.bookId, AppState.chapters.get(AppState.pageIndex).getId());
					} catch (Exception e) {
					}
				}
			}
		});

		Button spinnerHelpBtn = (Button) findViewById(R.id.spinnerHelpBtn);
		spinnerHelpBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				webView.scrollBy(0, webView.getHeight() - 40);
			}
		});

		adLayout = (LinearLayout) findViewById(R.id.adSpinner);
		contentLayout = (LinearLayout) findViewById(R.id.spinnerContent);
		clickPad = (LinearLayout) findViewById(R.id.clickSpinnerPad);

		// Hidden until a word arrives through showWord.
		clickPad.setVisibility(View.GONE);

		// clear tmp folder
		StoragePaths.clearTempDir();

		// Needs the WebView set up and zipPath read from the extras; the ad message goes out one
		// second after this first load.
		this.reloadPage();
		// show ad banner 1 second later
		handler.sendEmptyMessageDelayed(2, 1000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (previousIndex != -1) {
			if (previousIndex != AppState.pageIndex) {
			}
		}

		// Checked on every resume, so a banner shown earlier is hidden again once ads are turned
		// off.
		if (!AppState.isAdEnabled((Context) this)) {
			adLayout.setVisibility(View.GONE);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Returns true for the back key in both cases, so the default handler never finishes the
		// activity directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				AppState.backToList(Spinner.this, Spinner.this);
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}
		// Called instead of recreating the activity when the manifest declares these changes, so
		// the cached screen size must be refreshed here.
		AppState.updateScreenSize(this);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		// clear tmp file
		StoragePaths.clearTempDir();

		// destroy JavaScript agent
		try {
			// jsAgent is null if setupWebView failed early; the catch absorbs that.
			jsAgent.destroy();
			jsAgent = null;
		} catch (Exception ex) {
		}

		try {
			handler.removeMessages(6);
			handler.removeCallbacks(refreshAdRunnable);
			handler.removeMessages(100);
			// Clears every pending message and callback, including codes 2, 3 and 4, so none of
			// them reaches views after destruction.
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
		}

		// hide ad banner
		AdManager.getInstance().destroyBaiduBanner(this);

		// remove all controls from root layout
		rootLayout.removeAllViews();

		// destroy web view
		webView.destroy();

		// Views are removed from the root layout first, so the WebView is detached before it is
		// destroyed.
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	public void loadZip(String zipPath, String indexPage) {

		// Paths shorter than five characters are ignored. An index name shorter than five
		// characters becomes index.html, so "a.htm" is kept and "a.ht" is replaced.
		if ((zipPath == null) || (zipPath.length() < 5)) {
			return;
		}

		String localFile = "";

		if ((indexPage == null) || (indexPage.length() < 5)) {
			indexPage = "index.html";
		}

		try {
			// set local file path and HTML file name
			this.zipPath = zipPath;
			// Stored before extraction so a later reloadPage reopens the same archive.
			this.indexPage = indexPage;

			// clear tmp folder
			StoragePaths.clearTempDir();

			// load ZIP
			new BookLoader().load(this.zipPath, StoragePaths.getTempDir());

			// show web page
			localFile = StoragePaths.getTempDir() + indexPage;

			// A missing index file shows only a short toast. Any failure in extraction is
			// swallowed and the previous page stays.
			if (new File(localFile).exists()) {
				localFile = "file://" + localFile;
				webView.loadUrl(localFile);
			} else {
				Toast.makeText(this, "指定的首页文件不存在！", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception exc) {
		}

	}

	public void toggleOrientation() {
		// Only portrait and landscape are swapped; any other reported orientation leaves the
		// request unchanged.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		AppState.updateScreenSize(this);
	}

	public void hideContent() {
		contentLayout.setVisibility(View.GONE);
	}

	public void showWord(String str) {
		// null or "" clears the word and hides the pad at once. Otherwise the pad appears where
		// the last touch placed it, and message 4 may hide it popupDelay later.
		if ((str == null) || str.equals("")) {
			selectedWord = "";
			clickPad.setVisibility(View.GONE);
		} else {
			selectedWord = str;
			try {
				clickPad.setVisibility(View.VISIBLE);

				lastTouchTime = System.currentTimeMillis();
				handler.sendEmptyMessageDelayed(4, popupDelay);
			} catch (Exception ex) {
			}
		}
	}

	public void stopProgress() {
		// Only stops the loop from being queued again; the AudioPlayer call already made is not
		// undone.
		handler.removeMessages(100);
	}

	/** Plays [start,end] of the prepared audio in a loop (msg 100), as Weber.setPlayRange. */
	public void setPlayRange(int start, int end) {
		// Invalid ranges such as (5000, 5000) or a negative start are ignored without notice.
		if (start >= 0 && start < end) {
			startPosition = start;
			endPosition = end;
			handler.sendEmptyMessage(100);
		}
	}

	private void toggleFullscreen() {
		// Sets one of the two window flags and clears the other, so the window state follows the
		// new value exactly.
		if (AppState.fullScreen) {
			// exit full screen mode
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			// enter full screen mode
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}

		// reverse the status
		AppState.fullScreen = !AppState.fullScreen;
		// save the flag
		BookDataStore.putKeyValue(this, "PREF_FULLSCREEN", AppState.fullScreen ? "1" : "0");
	}

	private void setupWebView() {
		try {
			// set scroll bar style and background
			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.setBackgroundColor(Color.WHITE);

			// enable support of JavaScript
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.getSettings().setLoadsImagesAutomatically(true);

			// set text encoding
			webView.getSettings().setDefaultTextEncodingName("UTF-8");

			// create JavaScript agent and register it with JavaScript
			jsAgent = new JsAgent(this, webView);
			// Page script reaches the agent as window.evdario.
			webView.addJavascriptInterface(jsAgent, "evdario");

			// setup Web Chrome
			webView.setWebChromeClient(new WebChromeClient() {
				public void onShowCustomView(View view,
						android.webkit.WebChromeClient.CustomViewCallback callback) {
					super.onShowCustomView(view, callback);
				}

				// Returning true means the app owns the dialog; the non-cancelable dialog always
				// ends in confirm() or cancel(), which the page's script waits for.
				public boolean onJsConfirm(WebView view,
						String url,
						String message,
						final JsResult result) {

					android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(Spinner.this)
							.setIcon(R.drawable.question);

					b.setTitle(R.string.msg_hint);
					b.setMessage(message);
					b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// JavaScript返回
							result.confirm();
						}
					});

					b.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// JavaScript返回
							result.cancel();
						}
					});

					b.setCancelable(false);
					b.create();
					b.show();

					return true;
				}

				public boolean onJsPrompt(WebView view,
						String url,
						String message,
						String defaultValue,
						final JsPromptResult result) {

					AlertDialog.Builder b = new AlertDialog.Builder(Spinner.this);
					b.setTitle(R.string.msg_hint)
							.setMessage(message)
							.setIcon(R.drawable.info)
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
														 int whichButton) {
											// JavaScript返回
											result.confirm();
										}
									})

							.setNeutralButton(android.R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
														 int whichButton) {
											// JavaScript返回
											result.cancel();
										}
									});

					b.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							result.cancel();
						}
					});

					// Consumes every key, including back, so the prompt closes only through its
					// buttons; the cancel listener calls cancel() as well.
					b.setOnKeyListener(new DialogInterface.OnKeyListener() {
						// consume all keys
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							return true;
						}
					});

					b.setCancelable(false);
					b.create().show();

					return true;
				}

				// Only one button, so the alert always ends with confirm().
				public boolean onJsAlert(WebView view,
						String url,
						String message,
						final JsResult result) {

					android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(Spinner.this).setIcon(R.drawable.info).setTitle(
							R.string.msg_hint).setMessage(message).setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// JavaScript返回
									result.confirm();
								}
							});
					b.setCancelable(false);
					b.create();
					b.show();
					return true;
				}
			});

			// setup web client
			webView.setWebViewClient(new WebViewClient() {
				private void handleEvdarioUrl(WebView view, String url) {
				}

				// Resources whose host is "evdario" go to handleEvdarioUrl and not to the default
				// handler.
				public void onLoadResource(WebView view, String url) {
					String host = Uri.parse(url).getHost();
					if ("evdario".equals(host)) {
						handleEvdarioUrl(view, url);
					} else {
						if (url.trim().startsWith("file://" + StoragePaths.getTempDir())) {
						}
						super.onLoadResource(view, url);
					}
				}

				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					// The method returns true on every path, so the WebView never navigates by
					// itself; only files in the temp folder are loaded here, through view.loadUrl.
					// Empty URLs are dropped.
					if ((url == null) || (url.length() < 1)) {
						return true;
					}

					if (url.toLowerCase().startsWith("mailto:")) {
						// Email links are copied to the clipboard and not opened.
						JsBridge.copyToClipboard(Spinner.this, url.trim());

					} else {
						String host = Uri.parse(url).getHost();
						if ("evdario".equals(host)) {
							// ********************
							// 内部功能(低字连接:http://evdario)
							// ********************
						} else {
							// ********************
							// 正常连接
							// ********************
							if (url.trim().startsWith("file://" + StoragePaths.getTempDir())) {
							} else if (url.equals("hide")) {
								// A link whose URL is exactly "hide" hides the content layout
								// instead of navigating.
								hideContent();
								return true;
							} else if (url.toLowerCase().endsWith(".apk")) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(intent);
								return true;
							} else {
								// pages outside the book are opened by the system
								try {
									// Any other URL goes to the system through ACTION_VIEW; a
									// missing handler is ignored.
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									startActivity(intent);
								} catch (Exception e) {
								}
								return true;
							}
							view.loadUrl(url);
						}
					}
					return true;
				}

				public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {

					String host = Uri.parse(url).getHost();
					// Stops loads whose host is "evdario", so such links never replace the book
					// page.
					if ("evdario".equals(host)) {
						view.stopLoading();
					}
				}

				public void onPageFinished(WebView view, String url) {
				}

				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				}

			});

			webView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Consuming the long click keeps the WebView from running its own long-press
					// handling.
					return true; // Disable Long Click
				}
			});
		} catch (Exception ex) {
		}
	}

	private void reloadPage() {
		try {
			// reload web page by using current local file path and HTML file
			// name
			if ((this.zipPath != null) && (this.zipPath.length() >= 5)) {
				loadZip(this.zipPath, this.indexPage);
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt each time the menu opens, so the full-screen label matches the current state. In
		// single mode the menu is empty.
		menu.clear();
		if (!AppState.singleMode) {
			menu.add(0, 7, 0, R.string.go_shelf).setIcon(R.drawable.icon_shelf);
			menu.add(0, 9, 4, R.string.app_screen).setIcon(R.drawable.icon_s);
			menu.add(0, 10, 9, (AppState.fullScreen ? R.string.app_screen1 : R.string.app_screen2)).setIcon(R.drawable.icon_setup);
			menu.add(0, 1, 12, R.string.app_quit).setIcon(R.drawable.icon_close);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// clear read position when user click the option menu
		BookDataStore.saveReadingPosition(AppState.bookId, AppState.pageIndex, 0);
		if (item.getItemId() == 9) {
			toggleOrientation();
		} else if (item.getItemId() == 7) {
			AppState.backToList(Spinner.this, Spinner.this);

		} else if (item.getItemId() == 10) {
			toggleFullscreen();
		} else {
			// Every id other than 9, 7 and 10 quits; item 1 reaches this branch.
			AppState.exitApp(this);
		}

		return super.onOptionsItemSelected(item);
	}
}
