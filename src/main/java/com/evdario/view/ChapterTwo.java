/*
 * Shows one chapter of the current book, either as selectable plain text in a scrolling
 * PageTextView (when AppState.pageIndex is positive) or as HTML in a WebView (otherwise), and
 * wires the reader's buttons, menu and dialogs. onCreate builds the views and decides which
 * buttons appear from AppState.bookConfig; onResume then calls refreshPage, which picks the text
 * or web path from pageType and the sign of pageIndex. Negating pageIndex switches between the two
 * paths, and Math.abs(pageIndex) is always the chapter index. Delayed PageHandler messages hide
 * the word popup, show and refresh the ad bar, restore the scroll position and replay an audio
 * range. Reading position is saved before most navigation and on destroy.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdario.bean.JsAgent;
import com.evdario.courses.BookApi;
import com.evdario.module.PageTextView;
import com.evdario.util.ActivityStack;
import com.evdario.util.AdManager;
import com.evdario.util.AppState;
import com.evdario.util.AudioPlayer;
import com.evdario.util.BookDataStore;
import com.evdario.util.DisplayUtil;
import com.evdario.util.JsBridge;
import com.evdario.util.Mp3Downloader;
import com.evdario.util.NetworkUtils;
import com.evdario.util.WordRepository;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import me.misavex.library.newconceptuu.R;

// 双语课文阅读
public class ChapterTwo extends Activity {
	/**
	 * adLayout is assigned only when the book has chapter data, so a null adLayout tells onResume
	 * that onCreate took the no-file branch.
	 */
	private LinearLayout adLayout, contentLayout, paddingLayout, wordPopupLayout;
	private Button menuButton, nextButton, downButton, wordButton, readButton, sceneButton,switchButton;
	/**
	 * Index 2 holds the content used when languageMode is 1 or useEN is true, and index 3 holds
	 * the other one; if both index 0 and index 2 are blank the chapter counts as empty and is
	 * skipped.
	 */
	private String[] pageContents;// 缓存课文文件
	private WebView webView;
	private RelativeLayout rootLayout;
	private JsAgent jsAgent;
	private PageTextView contentView;// 课文段落区域
	private TextView titleView, pageView;// 顶部课文标题和底部页码
	private ScrollView scrollView;
	/**
	 * selectedStyle holds the dialog's choice until the positive button copies it to
	 * AppState.styleIndex; autoHideDelay is both the popup hide delay in milliseconds and, minus
	 * 200, the idle threshold checked by message 1.
	 */
	private int selectedStyle = 0, autoHideDelay = 8 * 1000;// 延时8秒
	/**
	 * Time of the latest popup show; message 1 hides the popup only if no newer show happened
	 * within the threshold.
	 */
	private long lastTouchTime = 0;
	/**
	 * An empty string means no word is selected; it is reset whenever the popup auto-hides.
	 */
	private String selectedWord = "";
	private Typeface typeface;
	/**
	 * -199999 is a sentinel for "nothing shown yet"; showPageText and loadPage overwrite
	 * lastPageIndex, and onResume reloads when it differs from AppState.pageIndex. rangeStart and
	 * rangeEnd bound the audio range replayed by message 100.
	 */
	private int lastPageIndex = -199999, pageType = 0, rangeStart = 0,rangeEnd = 0;
	/**
	 * Chosen once in onCreate from the book config and used by showPageText to pick the read
	 * button image.
	 */
	private byte readMode = 0;// 0=普通模式，1=MP3读课，2=字幕播放
	/**
	 * Created with the activity so delayed messages can be posted from onCreate onward.
	 */
	private PageHandler handler = new PageHandler(this);

	/**
	 * Views that both branches need (title, scroll view, content view, search button) are built
	 * before the book-file check; everything else is built only in the else branch, so on the
	 * no-file branch those fields stay null and onResume and onDestroy rely on that.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 全屏显示
		if (AppState.fullScreen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.chaptertwo);
		AppState.updateScreenSize(this);
		ActivityStack.push(this);// 入栈
		// The optional "type" extra selects the display variant that refreshPage switches on;
		// without extras pageType stays 0 and refreshPage loads nothing.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
			pageType = bundle.getInt("type");// 获取参数

		// 课文标题和正文
		typeface = Typeface.createFromAsset(getAssets(), "segoeui.ttf");
		titleView = (TextView) findViewById(R.id.chapterTwoTitle);

		Button searchButton = (Button) findViewById(R.id.searchWordTwoBtn);
		// Hides the popup before starting the lookup so it does not linger over the result screen.
		searchButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				wordPopupLayout.setVisibility(View.GONE);
				AppState.searchWord(ChapterTwo.this, selectedWord);// 查询单词
			}
		});

		scrollView = (ScrollView) findViewById(R.id.chapterTwoScrollView);
		scrollView.setBackgroundColor(Color.WHITE);
		scrollView.removeAllViews();
		contentView = new PageTextView(this);
		contentView.setTextColor(Color.BLACK);
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppState.textSize);
		contentView.setTypeface(typeface);
		scrollView.addView(contentView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		contentView.requestFocus();
		// Only positions the word popup and reads the word under the selection; returning false
		// leaves touch handling and text selection to PageTextView itself.
		contentView.setOnTouchListener(new OnTouchListener() {// 监听触摸事件，用于定位单词点击事件
					public boolean onTouch(View v, MotionEvent event) {
						// wordPopupLayout is assigned near the end of onCreate's else branch, so
						// touches before that, or on a book with no chapter file, are ignored.
						if (wordPopupLayout == null)// 没有课文文件
							return false;
						ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) wordPopupLayout.getLayoutParams();
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Places the popup at the touch x, clamped so a 144 dp wide box ends
							// 20 px before the right edge; for example with screenWidth 720 and
							// dpToPx giving 288, a touch at x 600 gives 888 > 700, so leftMargin
							// becomes 412.
							try {
								// 单词浮动框的水平位置
								margin.leftMargin = (int) (event.getX() - scrollView.getScrollX());
								// 当点击过于靠近屏幕右方时
								if ((margin.leftMargin
										+ DisplayUtil.dpToPx(ChapterTwo.this, 144.0F) > AppState.screenWidth - 20))
									margin.leftMargin = AppState.screenWidth
											- 20
											- DisplayUtil
													.dpToPx(ChapterTwo.this,
															144.0F);
								// Puts the popup above the touched line by its height plus one
								// text line; when that would be within one text size of the top,
								// it goes one text line below the touch instead.
								margin.topMargin = (int) (event.getY() - wordPopupLayout.getHeight() - contentView.getTextSize() - scrollView.getScrollY());
								if (margin.topMargin < contentView.getTextSize())// 当点击单词过于靠近屏幕上方时
									margin.topMargin = (int) (event.getY() + contentView.getTextSize() - scrollView.getScrollY());
							} catch (Exception e) {
							}
							break;
						// Both lifting the finger and dragging re-read the word, so the popup
						// follows the selection as it changes.
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_MOVE:// 如果正在选中
							// The word is looked up in the same content string that showPageText
							// displays for this languageMode, at the current selection start.
							selectedWord = AppState.wordAt(AppState.languageMode == 1 ? pageContents[2] : pageContents[3], contentView.getSelectionStart());
							try {
								if (!selectedWord.equals("")) {
									wordPopupLayout.setVisibility(View.VISIBLE);
									wordPopupLayout.setLayoutParams(margin);
									wordPopupLayout.requestLayout();
									wordPopupLayout.invalidate();
									lastTouchTime = System.currentTimeMillis();
									// Each show posts its own hide message; older messages find
									// lastTouchTime too recent and do nothing, so the popup closes
									// 8 seconds after the last show, not the first.
									handler.sendEmptyMessageDelayed(1, autoHideDelay);// 8秒后自动隐藏
								}
							} catch (Exception e) {
							}
							break;
						}
						return false;
					}
				});

		// 课文页码
		pageView = (TextView) findViewById(R.id.chapterTwoPage);
		// Shows the missing-file message and skips building the reader when no chapter list is in
		// AppState and none can be loaded for the book.
		if (AppState.chapters == null &&  WordRepository.loadListItems(this, AppState.bookId) == null)
			AppState.showMessage(this, R.string.msg_hint,R.string.msg_nobookfile);// 当前书无页面文件提示
		else {
			// The label is one-based: pageIndex -3 with 20 chapters gives "4/20", and languageMode
			// 5 appends " page".
			pageView.setText((AppState.languageMode == 5) ? ("" + (Math.abs(AppState.pageIndex) + 1) + "/" + AppState.chapters.size() + " page")
					: ("" + (Math.abs(AppState.pageIndex) + 1) + "/"+ AppState.chapters.size() + ""));
			// Applies the saved colour style to contentView before any text is shown.
			applyStyle();
			
			rootLayout = (RelativeLayout) findViewById(R.id.chapterTwoRelativeLayout);
			webView = (WebView) findViewById(R.id.chapterTwoWebView);
			// The WebView is configured before its touch listener is added and before refreshPage
			// loads anything into it.
			setupWebView();
			webView.setOnTouchListener(new OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							// Touches on HTML pages only move the popup to the touch point; the
							// word itself comes later through showWord.
							ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) wordPopupLayout.getLayoutParams();
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								try {
									selectedWord = "";
									margin.leftMargin = (int) event.getX();
									if (margin.leftMargin
											+ wordPopupLayout.getWidth() > AppState.screenWidth - 10)
										margin.leftMargin = AppState.screenWidth
												- 10
												- wordPopupLayout.getWidth();
									margin.topMargin = (int) (event.getY()
											- wordPopupLayout.getHeight() - AppState.textSize);
									if (margin.topMargin < AppState.textSize)
										margin.topMargin = (int) (event.getY() + AppState.textSize);
									wordPopupLayout.setVisibility(View.VISIBLE);
									wordPopupLayout.setLayoutParams(margin);
									wordPopupLayout.requestLayout();
									wordPopupLayout.invalidate();
									// The popup is laid out at the new place but kept INVISIBLE,
									// so a later showWord call makes it VISIBLE where the last
									// touch was.
									wordPopupLayout
											.setVisibility(View.INVISIBLE);
								} catch (Exception e) {
								}
							}
							// Returning false lets the WebView handle the touch normally,
							// including scrolling and taps on page links.
							return false;
						}
					});

			// 设置主页按钮事件
			menuButton = (Button) findViewById(R.id.chapterTwoMenuBtn);
			// In single mode the menu button is hidden and the options menu offers only bookmark
			// and text size.
			if (AppState.singleMode == false) {// 启用或禁用主页选项
				menuButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						ChapterTwo.this.openOptionsMenu();
					}
				});
			} else
				menuButton.setVisibility(View.GONE);

			// 目录按钮
			Button dirButton = (Button) findViewById(R.id.chapterTwoDirBtn);
			dirButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Progress is saved before leaving so the directory and later reopenings start
					// at the current scroll offset.
					BookDataStore.saveReadingPosition(AppState.bookId,
							AppState.pageIndex, scrollView.getScrollY());// 保存当前的阅读进度
					AppState.openDirectory(ChapterTwo.this);// 打开书籍目录
				}
			});

			// 返回按钮
			Button backButton = (Button) findViewById(R.id.chapterTwoBackBtn);
			if (AppState.languageMode == 5)
				backButton.setBackgroundResource(R.drawable.btn_undo2);
			else
				backButton.setBackgroundResource(R.drawable.btn_undo);
			backButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Same save-then-leave order as the back key in onKeyDown.
					BookDataStore.saveReadingPosition(AppState.bookId, AppState.pageIndex, scrollView.getScrollY());// 保存当前的阅读进度
					if (AppState.singleMode)
						AppState.exitReader(ChapterTwo.this, ChapterTwo.this);// 退出阅读到课文目录
					else
						AppState.backToList(ChapterTwo.this,ChapterTwo.this);// 返回主界面书架
				}
			});

			// 下一章按钮
			nextButton = (Button) findViewById(R.id.chapterTwoNextBtn);
			nextButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Moves to the following chapter; the reload happens through onResume's
					// page-index check or a new activity, not here.
					AppState.nextChapter(ChapterTwo.this, ChapterTwo.this);// 下一页
				}
			});

			// 下一屏
			downButton = (Button) findViewById(R.id.chapterTwoDownBtn);
			// Shown on wide screens or in single mode; otherwise the button keeps the visibility
			// from the layout file.
			if (AppState.screenWidth > 370 || AppState.singleMode)// 大屏或单本模式时显示下页按钮
				downButton.setVisibility(View.VISIBLE);
			downButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					scrollPageDown();// 向下滚页
				}
			});

			// 练习按钮
			boolean testFound = BookApi.getJsonInt(AppState.bookConfig, "UUT") > 0;
			// testFound is true when the book config value for key UUT is positive.
			Button testButton = (Button) findViewById(R.id.chapterTwoTestBtn);
			if (testFound) {
				testButton.setVisibility(View.VISIBLE);
				testButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						AppState.openTest(ChapterTwo.this);// 打开留言或练习
					}
				});
			} else
				testButton.setVisibility(View.GONE);
			// 字典或单词
			boolean wordFound = BookApi.getJsonInt(AppState.bookConfig, "UUW") > 0
					|| (BookApi.getTypeCode("UUW") == 100 && Math.abs(AppState.pageIndex) > 0);
			// wordFound is true when key UUW is positive in the config, or its type code is 100
			// and this is not the first chapter.
			wordButton = (Button) findViewById(R.id.chapterTwoWordBtn);
			if (wordFound) {
				wordButton.setVisibility(View.VISIBLE);
				wordButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						AppState.openWordList(ChapterTwo.this);// 打开单词
					}
				});
			} else
				wordButton.setVisibility(View.GONE);

			// 播读或音标播读
			readButton = (Button) findViewById(R.id.chapterTwoReadBtn);
			// A book-level audio type of 2 or a chapter-level type code of 2000 wins over 1 or
			// 1000, so subtitle reading takes priority over plain MP3 reading; the type codes
			// count only when pageIndex is positive.
			int audioType = BookApi.getJsonInt(AppState.bookConfig, "UUM");
			boolean readFound = false;
			try {
				int typeCode = BookApi.getTypeCode("UUM");
				if (audioType == 2|| (typeCode == 2000 && AppState.pageIndex > 0)) {			
					readMode = 2;// 字幕读课
					readFound = true;
					readButton.setBackgroundResource(R.drawable.btn_subtitle1);
				} else if (audioType == 1 
						|| (typeCode == 1000 && AppState.pageIndex > 0)) {
					readMode = 1;// mp3读课
					readFound = true;
					readButton.setBackgroundResource(R.drawable.btn_mp3a);
				} else {
					readMode = 0;// 课文播读
				}
			} catch (Exception e) {
			}
			// If no audio mode matched, or getTypeCode threw, readFound stays false and the button
			// is hidden.
			if (readFound) {
				readButton.setVisibility(View.VISIBLE);
				readButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Playback needs book access; otherwise only the membership hint is shown.
						if (AppState.hasBookAccess(ChapterTwo.this,AppState.bookId) == false) 
							AppState.showMessage(ChapterTwo.this,R.string.msg_hint, R.string.msg_needvip);// 非会员提示激活
						else {
							// The audio URL is the UMU value inside the current chapter's getU3
							// JSON, with surrounding whitespace trimmed first.
							String urlPath = BookApi.getJsonValue(AppState.chapters
									.get(Math.abs(AppState.pageIndex))
									.getU3().trim(), "UMU");
							// The downloader gets readButton as well as the book and chapter ids,
							// and the download starts right away.
							new Mp3Downloader(ChapterTwo.this,readButton, AppState.bookId, AppState.chapters.get(Math.abs(AppState.pageIndex)).getId(),urlPath).startDownload();
						}
					}
				});
			} else
				readButton.setVisibility(View.GONE);

			//单纯切换按钮
			 switchButton=(Button)findViewById(R.id.chapterTwoSwitchBtn);
			// The switch icon shows which of the two views refreshPage will pick for the current
			// sign of pageIndex.
			if(AppState.pageIndex>0)
			switchButton.setBackgroundResource(R.drawable.btn_two2);
			else
			switchButton.setBackgroundResource(R.drawable.btn_two1);
			switchButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Each click negates pageIndex and reloads, toggling between the text and web
					// views.
					flipPageDirection();
				}
			});

			// 跳转到场景课文列表
			boolean sceneFound=BookApi.getJsonInt(AppState.bookConfig,"")>0;
			sceneButton=(Button)findViewById(R.id.sceneTwoBtn);
			if(sceneFound){
			sceneButton.setVisibility(View.VISIBLE);
			sceneButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Opens the chapter list for the current chapter id through JsBridge.
					JsBridge.loadBookChapters(ChapterTwo.this,AppState.bookId,AppState.chapters.get(Math.abs(AppState.pageIndex)).getId());
				}
			});
			}else
			sceneButton.setVisibility(View.GONE);
			
			// 加载广告栏
			adLayout = (LinearLayout) findViewById(R.id.adTwo);
			contentLayout = (LinearLayout) findViewById(R.id.chapterTwoRL);
			paddingLayout = (LinearLayout) findViewById(R.id.chapterTwoPadding);
			wordPopupLayout = (LinearLayout) findViewById(R.id.clickTwoPad);
			// Hidden until a touch or showWord shows it; pageContents is then loaded, and message
			// 2 fires after 1000 ms to show the ad and later restore the scroll position.
			wordPopupLayout.setVisibility(View.GONE);

			// 读取课文内容
			pageContents = WordRepository.loadCardFields(this);

			// 触发主线程显示广告
			handler.sendEmptyMessageDelayed(2, 1000);// 1秒后显示广告栏
		}
	}

	/**
	 * Reloads the page on the first resume and whenever AppState.pageIndex was changed elsewhere
	 * while this activity was in the background.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// onCreate took the no-file branch, so none of the reader views exist.
		if (adLayout == null)// 没有课文文件时onCreate未建立页面
			return;

		// 第一次阅读指定页面
		if (lastPageIndex == -199999 || lastPageIndex != AppState.pageIndex)
			refreshPage();
		// The ad bar is hidden on every resume when ads are disabled, even if message 2 already
		// showed it.
		if (!AppState.isAdEnabled(this))// 非会员则取消广告栏显示
			adLayout.setVisibility(View.GONE);
	}

	/**
	 * Teardown runs in a fixed order: the JS agent is released, all pending handler work is
	 * dropped so no delayed message touches freed views, the banner is destroyed, then position is
	 * saved and the WebView destroyed.
	 */
	@Override
	protected void onDestroy() {
		try {
			// jsAgent is null when setupWebView never ran; the resulting exception is caught here.
			jsAgent.destroy();
			jsAgent = null;
		} catch (Exception e) {
		}
		
		try {// 停止广告计数器
			handler.removeMessages(6);
			handler.removeCallbacks(refreshAdRunnable);
			handler.removeMessages(100);// 停止播放
			// Passing null removes every remaining callback and message, including any not removed
			// by the calls above.
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
		}

		// 销毁广告栏实例
		AdManager.getInstance().destroyBaiduBanner(ChapterTwo.this);

		if (webView != null) {// 没有课文文件时未建立页面
			// The scroll offset is taken from whichever view is currently visible, so HTML pages
			// save the WebView offset.
			BookDataStore.saveReadingPosition(AppState.bookId, AppState.pageIndex,
					(webView.getVisibility() == View.VISIBLE ? webView : scrollView).getScrollY());
			// The WebView is detached from its parent before destroy() is called on it.
			rootLayout.removeAllViews();
			webView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Only the back key is intercepted; other keys keep the default Activity handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back saves the scroll offset and leaves to the chapter directory in single mode or to
		// the shelf otherwise.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// 保存阅读进度
			BookDataStore.saveReadingPosition(AppState.bookId,
					AppState.pageIndex, scrollView.getScrollY());

			// 返回目录界面
			if (AppState.singleMode)
				AppState.exitReader(this, this);
			else
				AppState.backToList(this, this);
			// Returning true consumes back so the default finish is not also run.
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * The landscape branch is empty; only the screen size update and the down-button rule run on
	 * any configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {// 横屏处理
		}
		// Screen size is refreshed first because the down-button rule below reads
		// AppState.screenWidth.
		AppState.updateScreenSize(this);

		// 控制向下滚动按钮的显示
		if (AppState.screenWidth > 320)
			downButton.setVisibility(View.VISIBLE);
		else
			downButton.setVisibility(View.GONE);
		super.onConfigurationChanged(newConfig);
	}

	/** 切换横竖屏 */
	public void toggleOrientation() {
		// Requests the opposite of the current orientation; if the orientation is neither
		// landscape nor portrait nothing is requested.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 切换到竖屏
		else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 切换到横屏
		// Screen size is refreshed right away, before the rotation has happened.
		AppState.updateScreenSize(this);
	}

	/**
	 * Scrolls by one view height minus one line so the last visible line stays on screen; a 1000
	 * px view with 40 px lines moves 960 px.
	 */
	private void scrollPageDown() {
		scrollView.scrollBy(0, scrollView.getHeight()
				- contentView.getLineHeight());
		BookDataStore.saveReadingPosition(AppState.bookId, AppState.pageIndex,
				scrollView.getScrollY());// 保存进度
	}

	// 加载空白页面
	private void loadBlankPage() {
		// Clearing the WebView first keeps the previous chapter's HTML from showing while the new
		// content loads or when the text view is chosen.
		try {
			String html = "<html><head>\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" + "</head><body topmargin=0 leftmargin=0>" + "</body></html>";
			webView.loadDataWithBaseURL("file:///android_asset/shelf.html",
					html, "text/html", "UTF-8", null);
		} catch (Exception e) {
		}
	}

	/** 重新加载当前课文，主要在翻转页面时用 */
	private void refreshPage() {
		// pageType 10 and 11 show the btn_two2 icon for the text view, while 12 and 13 show it for
		// the web view; the text view is used whenever pageIndex is positive, and the web view
		// otherwise, with loadPage arguments (bookUrl, useEN) of 10 = (false,false), 11 =
		// (true,false), 12 = (false,true), 13 = (true,true). Any other pageType only clears the
		// WebView.
		loadBlankPage();
		if (pageType == 10 ) {
			if(AppState.pageIndex>0 ){
				switchButton.setBackgroundResource(R.drawable.btn_two2);
				showPageText();
			}else{
				switchButton.setBackgroundResource(R.drawable.btn_two1);
				loadPage(false, false);
			}
		}
		else if(pageType==11){
			if(AppState.pageIndex>0 ){
				switchButton.setBackgroundResource(R.drawable.btn_two2);
				showPageText();
			}else{
				switchButton.setBackgroundResource(R.drawable.btn_two1);
				loadPage(true, false);
			}
		}
		else if(pageType==12){
			if(AppState.pageIndex>0 ){
				switchButton.setBackgroundResource(R.drawable.btn_two1);
				showPageText();
			}else{
				switchButton.setBackgroundResource(R.drawable.btn_two2);
				loadPage(false, true);
			}
		}else if(pageType==13){
			if(AppState.pageIndex>0){
				switchButton.setBackgroundResource(R.drawable.btn_two1);
				showPageText();
			}else{
				switchButton.setBackgroundResource(R.drawable.btn_two2);
				loadPage(true, true);
			}
		}
	}

	/** 翻转阅读方向 */
	private void flipPageDirection() {
		// On the first chapter index 0 stays 0 after negation, so the web view is chosen both
		// before and after the flip.
		AppState.pageIndex *= -1;
		refreshPage();// 重新加载课文
	}

	/** 隐藏目录面板 */
	public void hideContentPanel() {
		// Hiding the panel shows the bottom padding area in its place.
		contentLayout.setVisibility(View.GONE);// 隐藏目录项
		pageView.setVisibility(View.GONE);// 隐藏页面编号
		// 显示课文下面的占位区域
		paddingLayout.setVisibility(View.VISIBLE);
	}

	/** 显示目录面板 */
	public void showContentPanel() {
		// The reverse of hideContentPanel: panel and page label back, padding area gone.
		contentLayout.setVisibility(View.VISIBLE);// 显示目录项
		pageView.setVisibility(View.VISIBLE);// 显示页面编号
		// 隐藏课文下面的占位区域
		paddingLayout.setVisibility(View.GONE);
	}

	/** 显示单词浮动框 */
	public void showWord(String word) {
		// A null or empty word only clears the selection and leaves the popup as it is.
		if (word == null || word.equals(""))
			selectedWord = "";
		else {
			selectedWord = word;
			try {
				wordPopupLayout.setVisibility(View.VISIBLE);
				lastTouchTime = System.currentTimeMillis();
				// Uses the same stamp-and-delay scheme as the touch path, so repeated calls keep
				// extending the popup's life.
				handler.sendEmptyMessageDelayed(1, autoHideDelay);// delay毫秒后才执行task
			} catch (Exception e) {
			}
		}
	}

	/** 播放指定片断 */
	public void startRangePlay(int start, int end) {
		// Ranges with a negative start or an end not after the start are ignored and keep the
		// previous range.
		if (start >= 0 && start < end) {
			rangeStart = start;
			rangeEnd = end;// 记录片段区域
			try {
				handler.sendEmptyMessage(100);// 播放
			} catch (Exception e) {
			}
		}
	}

	/** 停止播放 */
	public void stopRangePlay() {
		// Removing pending message 100 ends the replay loop; audio already playing is not stopped
		// here.
		handler.removeMessages(100);// 停止播放
	}

	/**
	 * Posts message 1 through the handler so the popup hide always runs on the main thread, not on
	 * the timer thread.
	 */
	private class WordHideTask extends TimerTask {
		public void run() {
			Message message = new Message();
			message.what = 1;// 隐藏单词框
			handler.sendMessage(message);
		}
	}

	/**
	 * Static with a weak reference so delayed messages, some up to 120 seconds, do not keep a
	 * destroyed activity in memory; it returns quietly once the activity is collected.
	 */
	private static class PageHandler extends Handler {
		WeakReference<ChapterTwo> activityRef = null;

		PageHandler(ChapterTwo activity) {
			activityRef = new WeakReference<ChapterTwo>(activity);
		}

		public void handleMessage(Message msg) {
			try {
				ChapterTwo activity = activityRef.get();
				if (activity == null || Thread.currentThread().isInterrupted())
					return;

				try {
					switch (msg.what) {
					// With the 8000 ms delay the threshold is 7800 ms: a show at 0 s and another
					// at 3 s make the 8 s message see 5000 ms and do nothing, while the 11 s
					// message hides.
					case 1:// 隐藏单词框
							// 如果8秒内没有单击屏幕，则自动隐藏单词框
						if (System.currentTimeMillis()
								- activity.lastTouchTime > activity.autoHideDelay - 200) {
							activity.wordPopupLayout.setVisibility(View.GONE);
							activity.selectedWord = "";
						}
						break;
					// After showing the ad, message 6 starts the refresh cycle in 120 s and
					// message 3 restores the scroll position 500 ms later, once the text has had
					// time to lay out.
					case 2:// 显示广告栏
						AppState.showAd(activity, activity.adLayout);
						// 120秒后刷新广告条
						this.sendEmptyMessageDelayed(6, 120 * 1000);
						// 滚动scrollView
						this.sendEmptyMessageDelayed(3, 500);
						break;
					// Jumps to AppState.scrollPosition, the offset kept in AppState, such as the
					// one recorded when opening bookmarks.
					case 3:// 恢复阅读位置
						activity.scrollView.scrollTo(0, AppState.scrollPosition);
						break;
					case 6:// 广告计数器
						// Refreshes the banner, then reschedules itself after (AdManager.adCounter
						// + 120) seconds; with adCounter 30 the next refresh comes in 150000 ms.
						activity.handler.post(activity.refreshAdRunnable);
						// 刷新广告栏
						activity.handler.sendEmptyMessageDelayed(6,(AdManager.adCounter + 120) * 1000);
						break;
					case 100:
					    //播放课文
						if(activity.rangeStart >=0 &&  activity.rangeEnd >activity.rangeStart){
							AudioPlayer.getInstance().resumeAt(activity.rangeStart);
							// 设定延时播放与当前片段播放时长相关
							activity.handler.sendEmptyMessageDelayed(100, (activity.rangeEnd - activity.rangeStart));											
						}
						break;
					default:
						break;
					}
				} catch (Exception ex) {
				}

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs AppState.refreshAd on the main thread when message 6 posts it; onDestroy removes it by
	 * reference.
	 */
	private Runnable refreshAdRunnable = new Runnable() {
		public void run() {
			AppState.refreshAd(ChapterTwo.this);
		}
	};

	/** 切换全屏 */
	private void toggleFullscreen() {
		// The fullscreen bit is cleared by masking it out of the current flags, leaving the other
		// window flags unchanged.
		if (AppState.fullScreen) {// 切换为普通屏幕
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags = (~WindowManager.LayoutParams.FLAG_FULLSCREEN & attrs.flags);
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {// 切换为全屏显示
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// The flag is flipped after the window change and stored as "1" or "0", so the menu label
		// and later onCreate calls follow the new state.
		AppState.fullScreen = !AppState.fullScreen;
		// 存储阅读偏好记录
		BookDataStore.putKeyValue(this, "PREF_FULLSCREEN",AppState.fullScreen ? "1" : "0");// 全屏显示
	}

	/** 设置样式 */
	private void showStyleDialog() {
		String[] items = new String[] { "","","","","","","" };
		// Starts from the current style so pressing update without a new pick keeps it.
		selectedStyle = AppState.styleIndex;// 传递选中项
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon_font)//图标
				.setTitle(R.string.str_style)//标题
				// 单选框，一项要默认选中
				.setSingleChoiceItems(items, AppState.styleIndex,new DialogInterface.OnClickListener() {// 选中事件	
					// Only records the pick; nothing changes until the positive button.
					public void onClick(DialogInterface d, int which) {//which=选中项索引值
						selectedStyle = which;
					}
				})
				.setPositiveButton(R.string.str_update,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								// Applies the style at once and persists its index as text; cancel
								// discards selectedStyle.
								AppState.styleIndex = selectedStyle;
								applyStyle();//局部刷新
								BookDataStore.putKeyValue(ChapterTwo.this,"PREF_STYLEINDEX", "" + AppState.styleIndex);// 样式索引值
								dialog.dismiss();
							}
				})
				.setNegativeButton(R.string.str_cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/** 根据索引值更换样式 */
	private void applyStyle() {
		// Applies AppState.styleIndex to the content view's background and text colours.
		switch (AppState.styleIndex) {
		case 0:
			contentView.setBackgroundColor(Color.LTGRAY);// 浅灰色背景
			contentView.setTextColor(Color.BLACK);
			break;
		case 1:
			contentView.setBackgroundColor(Color.WHITE);// 白底黑字
			contentView.setTextColor(Color.BLACK);
			break;
		case 2:
			contentView.setBackgroundColor(Color.BLACK);// 黑底白字
			contentView.setTextColor(Color.WHITE);
			break;
		case 3:
			contentView.setBackgroundColor(Color.parseColor(""));
			contentView.setTextColor(Color.BLACK);
			break;
		case 4:
			contentView.setBackgroundColor(Color.BLACK);
			contentView.setTextColor(Color.LTGRAY);// 灰色字
			break;
		case 5:
			contentView.setBackgroundColor(Color.parseColor(""));
			contentView.setTextColor(Color.parseColor(""));
			break;
		case 6:
			contentView.setBackgroundColor(Color.parseColor(""));
			contentView.setTextColor(Color.BLACK);
			break;
		// Indexes outside 0 to 6 fall back to black text on white.
		default:
			contentView.setBackgroundColor(Color.WHITE);// 白底黑字
			contentView.setTextColor(Color.BLACK);
			break;
		}

	}

	/** 初始化WebView */
	private void setupWebView() {
		// Any exception during setup is caught, which can leave the WebView only partly
		// configured.
		try {
			// 滚动条位于内容区域外
			webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
			webView.setBackgroundColor(Color.WHITE);
			webView.getSettings().setJavaScriptEnabled(true);
			// 允许javascript自动打开窗口
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.getSettings().setLoadsImagesAutomatically(true);
			webView.getSettings().setDefaultTextEncodingName("UTF-8");

			// Web调用本地的JAVA方法函数名为jstool
			jsAgent = new JsAgent(this, webView);
			// Page scripts reach the JsAgent object under the name jstool; onDestroy releases it.
			webView.addJavascriptInterface(jsAgent, "jstool");

			webView.setWebChromeClient(new WebChromeClient() {// 建立WebChromeClient及处理alert弹出框
				public void onShowCustomView(View view,
						WebChromeClient.CustomViewCallback callback) {
					super.onShowCustomView(view, callback);
				}

				// Script confirm dialogs become native dialogs that cannot be cancelled, and each
				// button settles the JsResult, which the page waits on.
				@Override
				public boolean onJsConfirm(WebView view, String url,
						String message, final JsResult result) {
					AlertDialog.Builder ab = new AlertDialog.Builder(
							ChapterTwo.this).setIcon(R.drawable.question);
					ab.setTitle(R.string.msg_hint);
					ab.setMessage(message);
					ab.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									result.confirm();
								}
							});
					ab.setNeutralButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									result.cancel();
								}
							});
					ab.setCancelable(false);
					ab.create();
					ab.show();
					return true;
				};

				// The prompt shows only the message with no input field, so yes confirms without
				// any text value.
				@Override
				public boolean onJsPrompt(WebView view, String url,
						String message, String defaultValue, final JsPromptResult result) {
					AlertDialog.Builder b = new AlertDialog.Builder(ChapterTwo.this);
					b.setTitle(R.string.msg_hint).setMessage(message)
							.setIcon(R.drawable.info).setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									result.confirm();
								}
							}).setNeutralButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									result.cancel();
								}
							});
					b.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							result.cancel();
						}
					});
					// Swallowing every key, back included, means the prompt closes only through
					// one of its buttons.
					b.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return true;
						}
					});
					b.setCancelable(false);
					b.create().show();
					return true;
				}

				// Alerts get a single OK button that confirms, and the dialog cannot be cancelled
				// without it.
				@Override
				public boolean onJsAlert(WebView view, String url,
						String message, final JsResult result) {
					AlertDialog.Builder b = new AlertDialog.Builder(
							ChapterTwo.this).setIcon(R.drawable.info);
					b.setTitle(R.string.msg_hint).setMessage(message)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(	DialogInterface dialog, int which) {
											result.confirm();
										}
									});
					b.setCancelable(false);
					b.create();
					b.show();
					return true;

				}
			});

			// WebViewClient负责页面处理，URL，错误处理等事件回调接口
			webView.setWebViewClient(new WebViewClient() {

				public void onLoadResource(WebView view, String url) {
					super.onLoadResource(view, url);
				}

				// URL重定向回调接口
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Checked in this order: empty URLs are ignored, mailto links are copied to
					// the clipboard, the own-host scheme is dropped, .apk links and off-site links
					// go to the system, and only same-origin links load in this WebView.
					if (url == null || url.length() < 1)
						;
					else if (url.toLowerCase().startsWith("mailto:"))// 邮件链接
						JsBridge.copyToClipboard(ChapterTwo.this,url.trim());
					else if ("evdario".equals(Uri.parse(url).getHost()))
						;
					else if (url.toLowerCase().endsWith(".apk")) {// APK链接交给系统打开
						Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
						startActivity(intent);
					} else if (isBookUrl(url))
						view.loadUrl(url);
					else {// 其他站点的链接交给系统打开
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
							startActivity(intent);
						} catch (Exception e) {
						}
					}
					// Returning true always means the WebView never navigates by itself;
					// same-origin links load only through the explicit loadUrl above.
					return true;
				}

				// WebView开始加载页面时回调接口
				public void onPageStarted(WebView view, String url,Bitmap favicon) {
					// 主机为evdario的页面终止加载
					if ("evdario".equals(Uri.parse(url).getHost())) {
						// Pages on the same host that shouldOverrideUrlLoading ignores are also
						// stopped if loading starts by another route.
						view.stopLoading();
					}
				}

				// WebView加载完毕后回调接口
				public void onPageFinished(WebView view, String url) {
				}

				// Webiew加载错误时回调接口
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
				}

			});

			// 屏蔽webview的长按面板
			webView.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					return true;
				}
			});

		} catch (Exception e) {
		}
	}

	/** 判断链接是否与当前课文页面同源 */
	private boolean isBookUrl(String url) {
		// Same origin means scheme and authority (host and port) match ignoring case, with null
		// matching only null; paths and queries are not compared.
		try {
			Uri target = Uri.parse(url);
			Uri base = Uri.parse(NetworkUtils.getBaseUrl(AppState.bookId));
			String ts = target.getScheme(), bs = base.getScheme();
			String ta = target.getAuthority(), ba = base.getAuthority();
			boolean sameScheme = ts == null ? bs == null : ts.equalsIgnoreCase(bs);
			boolean sameAuthority = ta == null ? ba == null : ta.equalsIgnoreCase(ba);
			return sameScheme && sameAuthority;
		} catch (Exception e) {
			// An unparsable URL or base counts as a different origin and goes to the system
			// handler.
			return false;
		}
	}

	/** 显示文本内容 */
	private void showPageText() {
		try {
			// An empty chapter makes the reader move straight on to the next one instead of
			// showing a blank page.
			if (pageContents == null|| ("".equals(pageContents[0].trim()) && "".equals(pageContents[2].trim())))
				AppState.nextChapter(this, this);
			else {
				// 设置读课按钮状态
				if (AudioPlayer.getInstance().isPlaying()) {
					// The read button shows the playing state for the current readMode, read anew
					// on every page load.
					if (readMode == 2)
						readButton.setBackgroundResource(R.drawable.btn_subtitle2);// 字幕续读
					else if (readMode == 1)
						readButton.setBackgroundResource(R.drawable.btn_mp3b);// mp3读课
					else
						readButton.setBackgroundResource(R.drawable.btn_read2);// 正文读课
				} else {
					if (readMode == 2)
						readButton.setBackgroundResource(R.drawable.btn_subtitle1);// 字幕播读
					else if (readMode == 1)
						readButton.setBackgroundResource(R.drawable.btn_mp3a);// mp3读课
					else
						readButton.setBackgroundResource(R.drawable.btn_read1);// 正文读课
				}

				// The text view and the WebView are mutually exclusive; this path hides the
				// WebView.
				scrollView.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);

				// 显示标题
				titleView.setText(AppState.languageMode == 1 ? AppState.chapters
						.get(Math.abs(AppState.pageIndex)).getU1() : AppState.chapters.get(Math.abs(AppState.pageIndex)).getU2());
				// Text is shown only when the book is found and the chapter is unlocked; otherwise
				// an error or pay hint takes its place.
				if (AppState.findBook(AppState.bookId) == null)
					contentView.setText(R.string.msg_dberror);// 数据库错误提示
				else if (AppState.isChapterUnlocked(this)== false) { 
					contentView.setText(AppState.languageMode == 1 ? R.string.msg_needvip: R.string.msg_pay_tobuy);
					AppState.showMessage(this, R.string.msg_hint,R.string.msg_needvip);// 非会员提示激活
				} else// 显示页面内容
					contentView.setText(AppState.languageMode == 1 ? new String(pageContents[2]) : new String(pageContents[3]));
				// Recording the index lets onResume skip reloading the same page; afterwards, a
				// selection start below 2 is reset to the first character.
				lastPageIndex = AppState.pageIndex;// 记录最后1次阅读value

				// 调整光标位置
				if (contentView.getSelectionStart() < 2)
					contentView.setSelection(0, 1);

			}
		} catch (Exception e) {
		}
	}

	/** 加载指定课文HTML内容，bookUrl=true时以URL方式加载，否则以HTML内容加载 */
	private void loadPage(boolean bookUrl, boolean useEN) {
		try {
			// Same empty-chapter check as showPageText, but here the chosen content is HTML for
			// the WebView.
			if (pageContents == null
					|| ("".equals(pageContents[0].trim()) && "".equals(pageContents[2]
							.trim())))
				AppState.nextChapter(this, this);
			else {
				// 设置读课按钮状态
				if (AudioPlayer.getInstance().isPlaying())
					readButton.setBackgroundResource(R.drawable.btn_read2);// 正文读课
				else
					readButton.setBackgroundResource(R.drawable.btn_read1);// 正文读课

				// This path hides the text view, so the error and pay texts written to contentView
				// below are not visible.
				scrollView.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);

				// 显示标题
				titleView.setText(useEN ? AppState.chapters.get(Math.abs(AppState.pageIndex)).getU1() : AppState.chapters.get(Math.abs(AppState.pageIndex)).getU2());
				if (AppState.findBook(AppState.bookId) == null)
					contentView.setText(R.string.msg_dberror);// 数据库错误提示
				else if (AppState.isChapterUnlocked(this)== false) { // 非会员提示激活
					contentView.setText(R.string.msg_needvip);
					AppState.showMessage(this, R.string.msg_hint,R.string.msg_needvip);// 非会员提示激活
				} else if (bookUrl)// 显示页面内容
					webView.loadUrl(NetworkUtils.getBaseUrl(AppState.bookId)+ (useEN ? pageContents[2] : pageContents[3]));
				else
					webView.loadDataWithBaseURL(NetworkUtils.getBaseUrl(AppState.bookId),useEN ? pageContents[2] : pageContents[3], "text/html","UTF-8", null);
				// Set even on error or lock, so onResume does not retry until pageIndex changes.
				lastPageIndex = AppState.pageIndex;// 记录最后阅读页面
			}
		} catch (Exception e) {
		}
	}

	/** 显示页面跳转对话框 */
	private void showPageDialog() {
		final EditText input = new EditText(this);
		// The dialog starts at the current one-based page number, with the chapter count as its
		// title.
		input.setText("" + (Math.abs(AppState.pageIndex) + 1));
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		new AlertDialog.Builder(this).setIcon(R.drawable.icon_page)// 图标
				.setTitle("" + AppState.chapters.size() + ":") // 标题
				.setView(input)// 传入输入框
				.setPositiveButton(R.string.str_read,new DialogInterface.OnClickListener() {// 按钮
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							int pageNo = Integer.parseInt(input.getText().toString().trim());
							// Accepts 1 through the chapter count; for 20 chapters 0 and 21 show
							// the range hint, and text that is not a number shows the
							// invalid-input hint.
							if (pageNo > 0 && pageNo <= AppState.chapters.size())
								AppState.openChapter(ChapterTwo.this,ChapterTwo.this, pageNo);// 跳转到指定页码
							else
								AppState.showMessage(ChapterTwo.this,R.string.msg_hint,R.string.msg_inputnum1);// 不在范围内
						} catch (Exception e) {
							AppState.showMessage(ChapterTwo.this,R.string.msg_hint,R.string.msg_inputnum2);// 非法的页码
						}
						dialog.dismiss();// 关闭
					}
				})
				// 按钮
				.setNegativeButton(R.string.str_cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();// 关闭
					}
				}).create().show();
	}

	/** 显示字体大小对话框 */
	@Override
	protected Dialog onCreateDialog(int id) {// showDialog()调用时会自动执行
		Dialog dialog;
		switch (id) {
		// The Activity caches managed dialogs per id, so this builder runs only on the first
		// showDialog(3) and the field keeps the size from that time.
		case 3: {
			final EditText input = new EditText(this);
			input.setText("" + AppState.textSize);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon_font)
					.setTitle(R.string.str_setupsize).setView(input)
					.setPositiveButton(R.string.str_update,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int whichButton) {
									try {
										int newSize = Integer.parseInt(input.getText().toString().trim());
										// Sizes from 12 to 100 px inclusive are applied at once
										// and persisted; others show the range hint.
										if (newSize >= 12 && newSize <= 100) {
											AppState.textSize = newSize;
											contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX,AppState.textSize);
											BookDataStore.putKeyValue(ChapterTwo.this,"PREF_TEXTSIZE", ""+ AppState.textSize);// 设置字体大小属性
										} else
											AppState.showMessage(ChapterTwo.this,R.string.msg_hint,R.string.msg_inputnum1);// "不在范围内"
									} catch (Exception e) {
										AppState.showMessage(ChapterTwo.this,R.string.msg_hint,R.string.msg_inputnum2);// "非法字体的大小"
									}
									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.str_cancel,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int whichButton) {
									dialog.dismiss();
								}
							}).create();
			break;
		}

		default:
			// Unknown ids fall through to the Activity default.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/** 当菜单弹出时触发 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first rebuilds the menu each time it opens, so the panel and fullscreen labels
		// match the current state.
		menu.clear();
		if (AppState.singleMode) {
			menu.add(0, 4, 1, R.string.go_bookmark2).setIcon(R.drawable.icon_bookmark);
			menu.add(0, 3, 2, R.string.go_textsize2).setIcon(R.drawable.icon_font);
		} else {
			menu.add(0, 4, 1, R.string.go_bookmark).setIcon(R.drawable.icon_bookmark);
			menu.add(0, 3, 2, R.string.go_textsize).setIcon(R.drawable.icon_font);
			menu.add(0, 5, 3, R.string.go_page).setIcon(R.drawable.icon_page);
			// The label shows whichever action will toggle the content panel from its current
			// visibility.
			if (contentLayout.getVisibility() == View.VISIBLE)// 隐藏目录
				menu.add(0, 2, 3, R.string.go_hide).setIcon(R.drawable.refresh);
			else// 显示目录
				menu.add(0, 2, 3, R.string.go_hide2).setIcon(R.drawable.refresh);
			menu.add(0, 9, 4, R.string.app_screen).setIcon(R.drawable.icon_s);
			menu.add(0, 7, 7, R.string.go_shelf).setIcon(R.drawable.icon_shelf);
			menu.add(0, 11, 8, R.string.str_style).setIcon(R.drawable.icon_setup);
			menu.add(0, 10, 9,AppState.fullScreen ? R.string.app_screen1 : R.string.app_screen2).setIcon(R.drawable.icon_setup);
			// Id 1 has no branch of its own in onOptionsItemSelected; it reaches the final else,
			// which exits the app.
			menu.add(0, 1, 12, R.string.app_quit).setIcon(R.drawable.icon_close);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/** 菜单项选中事件 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//保存阅读进度
		BookDataStore.saveReadingPosition(AppState.bookId,AppState.pageIndex, scrollView.getScrollY());
		
		// Every menu choice, even exit, saves the scroll offset first; any id not listed below
		// exits the app.
		if (item.getItemId() == 3)
			showDialog(3);// 当前item对象中包含了所点击item的ID
		else if (item.getItemId() == 4) {
			// 记录书签
			AppState.scrollPosition = scrollView.getScrollY();
			// The current offset goes into AppState.scrollPosition, which message 3 restores,
			// before the bookmark screen opens.
			AppState.openBookmarks(this);
		} else if (item.getItemId() == 2) {
			// 隐藏/显示课文标题内容面板
			if (contentLayout.getVisibility() == View.VISIBLE)
				hideContentPanel();// 隐藏目录
			else
				showContentPanel();// 显示目录
		} else if (item.getItemId() == 9) {
			// 切换横竖屏状态
			toggleOrientation();
		} else if (item.getItemId() == 7) {
			// 返回书架
			AppState.backToList(this, this);
		} else if (item.getItemId() == 5) {
			// 显示页面跳转对话框
			showPageDialog();
		} else if (item.getItemId() == 10) {
			// 切换全屏显示模式
			toggleFullscreen();
		} else if (item.getItemId() == 11) {
			// 切换样式
			showStyleDialog();
		} else
			AppState.exitApp(this);// 退出阅读器
		// The result is whatever the default handler returns, even after the item was handled
		// here.
		return super.onOptionsItemSelected(item);
	}

}
