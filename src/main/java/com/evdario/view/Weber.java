/*
 * Shows one page of the current book in a WebView, with a toolbar whose buttons appear or hide
 * according to flags read from AppState.bookConfig, and a small word pad that pops up over the
 * page. onCreate reads the "type" extra into pageType, wires the buttons, configures the WebView
 * through setupWebView, and then calls loadPage, which picks what to load from pageType and
 * AppState.languageMode. Book position, chapter list, language mode and screen size all live in
 * static AppState fields shared with other screens, and the reading position is saved through
 * BookDataStore before every exit path. Timed work runs through WeberHandler messages: message 2
 * shows the ad and chains the ad refresh (6) and the scroll restore (3), message 4 hides the word
 * pad, and message 100 repeats an audio segment. onDestroy clears all of these messages.
 */
package com.evdario.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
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
import android.widget.TextView;

import com.evdario.util.AdManager;
import com.evdario.util.ActivityStack;
import com.evdario.util.AppState;
import com.evdario.util.AudioPlayer;
import com.evdario.util.BookDataStore;
import com.evdario.util.DisplayUtil;
import com.evdario.util.JsBridge;
import com.evdario.util.Mp3Downloader;
import com.evdario.util.NetworkUtils;
import com.evdario.util.WordRepository;
import com.evdario.courses.BookApi;
import com.evdario.bean.JsAgent;

import java.lang.ref.WeakReference;

import me.misavex.library.newconceptuu.R;

//显示HTML网页

public class Weber extends Activity {
	
	/**
	 * Selects the branch loadPage takes. It stays 0, the content index page, when the starting
	 * intent carries no extras.
	 */
	private int pageType = 0;             
	/**
	 * Stays -1 until loadPage first reaches the end of its content chain without an exception.
	 * After that it holds the pageIndex that was last loaded.
	 */
	private int lastPageIndex = -1;          
	private WebView webView;                  //网页	
	private RelativeLayout rootLayout;        //窗口布局
	private TextView titleText;         //标题文字框
	private TextView pageText;          //页码
	private Button readButton;          //开始阅读
	private Button wordButton;          //收藏生词
	private Button biButton;            //双语模式
	private Button sceneButton;         //场景
	/**
	 * Filled only when bookConfig exists. loadPage reads index 2, and for the language-dependent
	 * page types index 3. When it is null, those branches throw inside loadPage's try and nothing
	 * new is loaded.
	 */
	private String[] contents;
	private JsAgent jsAgent;
	/**
	 * Delay in milliseconds before message 4 checks whether the word pad should close.
	 */
	private int popupDelay = 8000;         //单词弹出框显示时间
	/**
	 * Set by showWord each time a word is shown. Message 4 compares against it, so a newer word
	 * keeps the pad open.
	 */
	private long lastTouchTime = 0;            //单词弹出时间	
	private String selectedWord = "";
	/**
	 * Chosen once in onCreate from the "UUM" settings. loadPage uses it only to pick the read
	 * button's idle and playing icons.
	 */
	private byte readMode = 0;//0无声音;1MP3LIB;2MP3TXT
	private LinearLayout adLayout;        //广告窗口
	private LinearLayout contentLayout;   //窗口
	private LinearLayout clickPad;        //弹出单词
	/**
	 * Audio positions handed to AudioPlayer.resumeAt. Their difference is used directly as the
	 * repeat delay in milliseconds. For example, 3000 and 5500 seek to 3000 every 2500 ms.
	 */
	private int rangeStart = 0;
	private int rangeEnd = 0;

	//消息处理
	private WeberHandler handler = new WeberHandler(this);
	
	/**
	 * Holds the activity only weakly, so messages delayed by up to two minutes do not keep a
	 * closed screen alive. Every case reaches the activity's fields through that reference, and
	 * any exception is ignored.
	 */
	private static class WeberHandler extends Handler{		
		WeakReference<Weber> weberRef = null; 
    	WeberHandler(Weber activity){
    		weberRef = new WeakReference<Weber>(activity); 
    	}
    	@Override
    	public void handleMessage(Message msg){    		
    		try {
    			Weber weber = weberRef.get();
    			// Drops the message once the activity has been collected, so no case touches a
    			// dead screen.
    			if (weber==null || Thread.currentThread().isInterrupted()){
        			return;
        		}
	    		switch (msg.what){
	    			//内容
	    			case 1:
	    				weber.loadPage();   	          			   			
	    				break;
	    			//广告
	    			case 2:
	    				// Runs one second after onCreate. adLayout is assigned before that message
	    				// is sent, so it is set here.
	    				AppState.showAd(weber, weber.adLayout);
	    				// Starts the refresh loop two minutes after the first ad appears.
	    				weber.handler.sendEmptyMessageDelayed(6, 120000);
	    				// Restores AppState.scrollPosition half a second after the ad is shown,
	    				// which lets the page start loading first.
	    				weber.handler.sendEmptyMessageDelayed(3, 500);
	    				break;
	    		    case 6:
	    		    	// The refresh runs through a posted Runnable. The message then reschedules
	    		    	// itself, so the loop continues until onDestroy removes message 6 and the
	    		    	// callback.
	    		    	weber.handler.post(weber.refreshAdRunnable);
	    				//定时刷新广告
	    				weber.handler.sendEmptyMessageDelayed(6, (AdManager.adCounter + 120) *1000);    					
	    				break;	
	    			//定位
	    			case 3:
	    				// scrollPosition is saved by options item 4 before bookmarks open, so a
	    				// newly created Weber returns to that offset.
	    				weber.webView.scrollTo(0, AppState.scrollPosition);
	    				break;	
	    			//清除单词
	    			case 4:
	    				// A stale message 4 must not close a pad reopened for a newer word. With a
	    				// word at t=0 and another at t=3000, the first message fires at 8000 with
	    				// 5000 ms elapsed, which is under 7800, so it is ignored. The second fires
	    				// at 11000 with 8000 elapsed and hides the pad.
	    				if (System.currentTimeMillis() - weber.lastTouchTime > weber.popupDelay -200){
	    					weber.clickPad.setVisibility(View.GONE);
	    					weber.selectedWord = "";
	    				}
	    				break;	
					//播放段落
					case 100:
						// Each pass seeks back to rangeStart and reposts itself after the segment
						// length, so the segment repeats until stopPlayRange or onDestroy removes
						// message 100. Ranges with end at or below start stop the loop.
						if (weber.rangeStart >= 0 && weber.rangeEnd > weber.rangeStart){
							AudioPlayer.getInstance().resumeAt(weber.rangeStart);
							weber.handler.sendEmptyMessageDelayed(100, weber.rangeEnd -weber.rangeStart);
						}
						break;
					default:
						break;
	    		}
			} catch (Exception e1) {
			}
    	}
	};	
	
	/**
	 * Posted by message 6 rather than run inline, which lets onDestroy cancel it with
	 * removeCallbacks.
	 */
	private Runnable refreshAdRunnable = new Runnable() {
		public void run() {
			AppState.refreshAd(Weber.this);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// A window feature has to be requested before setContentView, so this and the full-screen
		// flag come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (AppState.fullScreen){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.weber);	
		AppState.updateScreenSize(this);		
    	ActivityStack.push(this);

		Intent intent = getIntent();
		Bundle localBundle = intent.getExtras();
		if (localBundle != null) {
			// An absent "type" leaves pageType at 0, the index page.
			pageType = localBundle.getInt("type");
		}	
		titleText = (TextView) findViewById(R.id.weberTitle);
		pageText = (TextView) findViewById(R.id.weberPage);
		
		try {
			//CACHE TOC
			if (AppState.chapters == null){
				WordRepository.loadListItems(this, AppState.bookId);
			}
		}
		catch (Exception e){
		}
		// Without config or chapters the label shows page 1 only. Otherwise it shows a 1-based
		// index over the chapter count, for example pageIndex 4 of 20 gives "No.5/20 page", or the
		// Chinese form when the UI is not English and languageMode is 1.
		if (AppState.bookConfig == null || AppState.chapters == null){
			 pageText.setText("第" + 1 + "页");
		}
		else{
			if ((!AppState.isEnglish) && AppState.languageMode==1){
				pageText.setText("第" + (AppState.pageIndex +1) + "/" +AppState.chapters.size() + "页");
	     	}
	     	else{
	     		pageText.setText("No." + (AppState.pageIndex +1) + "/" +AppState.chapters.size() + " page");
	     	} 
		}
		rootLayout = (RelativeLayout) findViewById(R.id.weberRelativeLayout);

		webView = (WebView) findViewById(R.id.weberView);
		setupWebView();

		webView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event) {
				// On a press, the pad is placed near the finger but left invisible, and showWord
				// later only flips it visible. Returning false lets the WebView still scroll and
				// deliver the tap to the page.
				ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams)clickPad.getLayoutParams();
		        
				switch (event.getAction()) 
		        { 
					case MotionEvent.ACTION_DOWN:
						{                           
			                try {
			                	// Clears the previous word, so the pad buttons never act on a word
			                	// from an earlier touch.
			                	selectedWord = "";
			                	margin.leftMargin = (int)event.getX();
			                	// Keeps the 144 dp pad inside the screen with a 20 px edge. For
			                	// example, on a 1080 px screen with a 432 px pad, a touch at x=800
			                	// gives 1232 > 1060, so leftMargin becomes 628.
			                	if ((margin.leftMargin+ DisplayUtil.dpToPx(Weber.this, 144.0F)) > AppState.screenWidth-20){
			                		margin.leftMargin = AppState.screenWidth-20 -DisplayUtil.dpToPx(Weber.this, 144.0F);
			                	}
			                  	// Places the pad above the finger by its own height plus one text
			                  	// line. If that is closer to the top than textSize, it goes one
			                  	// text line below the touch instead.
			                  	margin.topMargin = (int)(event.getY() -clickPad.getHeight() -AppState.textSize);	                  	
			                  	if (margin.topMargin < AppState.textSize){	                  		
			                  		margin.topMargin = (int)(event.getY()+AppState.textSize);
			                  	}
			                	clickPad.setVisibility(View.VISIBLE);                  	
			                	clickPad.setLayoutParams(margin);
			                	clickPad.requestLayout();
			                	clickPad.invalidate();            	                  	
			                	// INVISIBLE rather than GONE keeps the pad laid out at the new
			                	// position, so getHeight on the next press reflects a measured
			                	// pad.
			                	clickPad.setVisibility(View.INVISIBLE);
			                } catch(Exception e) {
			                }
						}
						break;
					case MotionEvent.ACTION_MOVE:
						break;
					case MotionEvent.ACTION_UP:         
						break;
		        }                         
		        return false;
			}                                                                 
		});        
		
		//查单词      
        Button wordBtn = (Button)findViewById(R.id.searchWordWebBtn);
        wordBtn.setOnClickListener(new OnClickListener() 
        {
			public void onClick(View v) {
				// Each pad button hides the pad and passes selectedWord, which may be empty if no
				// word was shown since the last press.
				clickPad.setVisibility(View.GONE);
				AppState.searchWord(Weber.this, selectedWord);	
        	}
        });
        //保存收藏
        Button pracWordBtn = (Button)findViewById(R.id.pracWordWebBtn);
        pracWordBtn.setOnClickListener(new OnClickListener() 
        {
			public void onClick(View v) {
				clickPad.setVisibility(View.GONE);
				AppState.practiceWord(Weber.this, selectedWord);		
        	}
        });
        Button oralWordBtn = (Button)findViewById(R.id.oralWordWebBtn);
        oralWordBtn.setOnClickListener(new OnClickListener() 
        {
			public void onClick(View v) {
				clickPad.setVisibility(View.GONE);
				AppState.oralWord(Weber.this, selectedWord);		
        	}
        });                
		
  		//菜单-默认打开Option Menu;功能菜单
        Button menuWeberBtn = (Button)findViewById(R.id.weberMenuBtn);
        // In single mode the options menu has no button. onPrepareOptionsMenu also offers only the
        // bookmark item there.
        if (!AppState.singleMode){
	        menuWeberBtn.setOnClickListener(new OnClickListener() 
	        {
				public void onClick(View v) {
					Weber.this.openOptionsMenu();
	        	}
	        });
        }
        else{
        	menuWeberBtn.setVisibility(View.GONE);
        } 
		       
        Button dirWeberBtn = (Button)findViewById(R.id.weberDirBtn);
        dirWeberBtn.setOnClickListener(new OnClickListener() 
        {
			public void onClick(View v) {
				// Saves the position, then reloads the current page with the same pageType and
				// language.
				BookDataStore.saveReadingPosition(AppState.bookId, AppState.pageIndex, 0);
				loadPage();
        	}
        });         
      
		//列表
		Button backWeberBtn = (Button)findViewById(R.id.weberBackBtn);
		backWeberBtn.setVisibility(View.VISIBLE);
		backWeberBtn.setOnClickListener(new OnClickListener() 
        {
			public void onClick(View v) {
				// Both outcomes save the reading position before returning to the list, so the
				// list sees the current pageIndex.
				if (BookApi.getJsonInt(AppState.appConfig, "TYPE_BOOK") >= 4){
					BookDataStore.saveReadingPosition(AppState.bookId, AppState.pageIndex, 0);
					AppState.backToList(Weber.this, Weber.this);
				}
				else{	
					BookDataStore.saveReadingPosition(AppState.bookId, AppState.pageIndex, 0);
					AppState.backToList(Weber.this, Weber.this);
				}
        	}
        });         

		// 测试按钮是否显示?
		boolean isTestShow = true;
		// The test button needs a book config whose "UUT" value is above 0.
		if (AppState.bookConfig == null) {
			isTestShow = false;
		} else {
			if (BookApi.getJsonInt(AppState.bookConfig, "UUT") > 0) {
				isTestShow = true;
			} else {
				isTestShow = false;
			}
		}
		Button testBtn = (Button) findViewById(R.id.weberTestBtn);
		if (isTestShow) {
			testBtn.setVisibility(View.VISIBLE);
			testBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					AppState.openTest(Weber.this);
				}
			});
		} else {
			testBtn.setVisibility(View.GONE);
		}
 
        //生词按钮是否显示?UUW
		boolean isWordShow = true;
		// The word list button shows when "UUW" is above 0, or when BookApi's type code for "UUW"
		// is 100.
		if (AppState.bookConfig == null){
			isWordShow = false;
		}
		else{
			if (BookApi.getJsonInt(AppState.bookConfig, "UUW") > 0){
				isWordShow = true;
			}
			else{
				if (BookApi.getTypeCode("UUW") == 100){
					isWordShow = true;
				}
				else{
					isWordShow = false;
				}
			}
		}		    
        wordButton = (Button)findViewById(R.id.weberWordBtn);
        if (isWordShow){
        	wordButton.setVisibility(View.VISIBLE);
        	wordButton.setOnClickListener(new OnClickListener() 
        	{
				public void onClick(View v) {
					AppState.openWordList(Weber.this);
	        	}
        	});
        }else{
	    	wordButton.setVisibility(View.GONE);
      	}     
        
		//开始阅读测试按钮是否显示?
		int configValue;
		boolean isReadShow = false;       
		readButton = (Button)findViewById(R.id.weberReadBtn);
		if (AppState.bookConfig == null){
			isReadShow = false;
		}
		else{
			configValue = BookApi.getJsonInt(AppState.bookConfig, "UUM");
			try {
				int typeCode = BookApi.getTypeCode("UUM");
				// && binds tighter than ||, so a "UUM" of 2 alone is enough, while type code 2000
				// also needs pageIndex above 0. For example, "UUM" 0, code 2000 and pageIndex 0
				// fail both tests, hide the button and leave readMode 0.
				if (configValue == 2 || typeCode==2000 && AppState.pageIndex>0){
					isReadShow = true;
					readMode = 2;
					readButton.setBackgroundResource(R.drawable.btn_subtitle1);
				}
				else if (configValue == 1 || typeCode==1000 && AppState.pageIndex>0){
					isReadShow = true;
					readMode = 1;
					readButton.setBackgroundResource(R.drawable.btn_mp3a);
				}
				else{
					isReadShow = false;
					readMode = 0;
				}
			}
			catch (Exception e) {
			}			
		}
		if (isReadShow){
			readButton.setVisibility(View.VISIBLE);
			readButton.setOnClickListener(new OnClickListener() 
	        {
				public void onClick(View v) {			        
					// Downloads the current chapter's audio only when book access is granted. The
					// file URL is the "UMU" value inside the chapter's U3 JSON, and Mp3Downloader
					// receives the button it is started from.
					if (AppState.hasBookAccess(Weber.this, AppState.bookId)){					
						String fileUrl = BookApi.getJsonValue(AppState.chapters.get(AppState.pageIndex).getU3().trim(), "UMU");
						new Mp3Downloader(Weber.this, readButton, AppState.bookId, AppState.chapters.get(AppState.pageIndex).getId(), fileUrl).startDownload();			
					}
					else{
						AppState.showMessage(Weber.this, R.string.msg_hint, R.string.msg_needvip);
					}
	        	}
	        });
		}
		else{
			readButton.setVisibility(View.GONE);
			}
		
		//下一个
		Button nextWeberBtn = (Button)findViewById(R.id.weberNextBtn);
		// Without a book config there is no next chapter to open, so the button is hidden.
		if (AppState.bookConfig == null){
			nextWeberBtn.setVisibility(View.GONE);
		}		
		else{
			nextWeberBtn.setVisibility(View.VISIBLE);
			nextWeberBtn.setOnClickListener(new OnClickListener() 
	        {
				public void onClick(View v) {		
					AppState.nextChapter(Weber.this, Weber.this);
				}
	        });             
		}
		
		//双语模式
		boolean isBiShow = true;
		if (AppState.bookConfig == null){
			isBiShow = false;
		}
		else{
			configValue = BookApi.getJsonInt(AppState.bookConfig, "UUC");
			// Only "UUC" values 4, 5 and 7 offer the bilingual toggle. The icon shows the text
			// icon while languageMode is 5.
			if (configValue == 4 || configValue == 5 || configValue == 7){
				isBiShow = true;
			}
			else{
				isBiShow = false;
			}
		}		    
		biButton = (Button)findViewById(R.id.weberBiBtn);
        if (isBiShow){
        	biButton.setVisibility(View.VISIBLE);
        	if (AppState.languageMode == 5){
           	     biButton.setBackgroundResource(R.drawable.btn_textc);
        	}
        	else{
        		biButton.setBackgroundResource(R.drawable.btn_english); 
        	}     	
        	biButton.setOnClickListener(new OnClickListener() 
        	{
				public void onClick(View v) {
					toggleBilingual();
	        	}
        	});
        }else{
	    	biButton.setVisibility(View.GONE);
      	} 
        
		//场景
		boolean isSceneShow = true;
		// The scene button appears when "UUD" is above 0.
		if (BookApi.getJsonInt(AppState.bookConfig, "UUD") > 0){
			isSceneShow = true;
		}
		else{
			isSceneShow = false;
		}		    
        sceneButton = (Button)findViewById(R.id.sceneWeberBtn);
        if (isSceneShow){
        	sceneButton.setVisibility(View.VISIBLE);
        	sceneButton.setOnClickListener(new OnClickListener() 
        	{
				public void onClick(View v) {
					// Does nothing until chapters are cached. Errors from an out-of-range
					// pageIndex or from JsBridge are ignored.
					if (AppState.chapters == null){
						return;
					}
					try {
						JsBridge.loadBookChapters(Weber.this, AppState.bookId, AppState.chapters.get(AppState.pageIndex).getId());					
					}
					catch(Exception e){
					}
				}                			
        	});
        }else{
	    	sceneButton.setVisibility(View.GONE);
      	} 
        
		// These views are looked up only here, after listeners that use them were attached. That
		// works because listeners run later, but it has to happen before loadPage and before
		// message 2 reads adLayout.
		adLayout = (LinearLayout) findViewById(R.id.adWeber);
		contentLayout = (LinearLayout) findViewById(R.id.weberContent);
		clickPad = (LinearLayout) findViewById(R.id.clickWeberPad);
		clickPad.setVisibility(View.GONE);
		if (AppState.bookConfig != null){
			contents = WordRepository.loadCardFields(this);	
		}
		
		loadPage();
		// The ad waits one second so the page load starts first.
		handler.sendEmptyMessageDelayed(2, 1000);

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (lastPageIndex != -1){
			if (lastPageIndex != AppState.pageIndex){
			}
		}
		// Rechecked on every resume, so ads turned off elsewhere disappear when the user returns.
		if (!AppState.isAdEnabled(this)){
        	adLayout.setVisibility(View.GONE);
    	}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean r = true;
        // Back walks the page's own history first. Only at its start does it save the position and
        // leave, to home in single mode or to the list otherwise. Back is always consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK){			
			if (webView.canGoBack()){
				webView.goBack();
			}
			else{
				BookDataStore.saveReadingPosition(AppState.bookId, AppState.pageIndex, 0);
				if (AppState.singleMode){
					AppState.goHome(Weber.this, Weber.this);
				}
				else{
					AppState.backToList(Weber.this, Weber.this);
				}
			}
		}
		else
		{
			r = super.onKeyDown(keyCode, event);
		}		
		return r;		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
		}
		else{
	    }
		// Refreshes AppState.screenWidth, which the word pad's edge clamp relies on after
		// rotation.
		AppState.updateScreenSize(this);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		if (AppState.bookConfig == null){
			BookDataStore.saveReadingPosition(AppState.bookId, AppState.pageIndex, 0);
		}
		else{
			BookDataStore.saveReadingPosition(AppState.bookId, AppState.pageIndex, 0);
		}
		// jsAgent is null if setupWebView failed before creating it, and that exception is
		// ignored.
		try {
			jsAgent.destroy();
			jsAgent = null;
		} catch (Exception ignored) {}

		// 把所有的handler消息清理下
		try{
			handler.removeMessages(6);
			handler.removeCallbacks(refreshAdRunnable);
			handler.removeMessages(100);
			// removeCallbacksAndMessages(null) clears every pending message and Runnable,
			// including the self-repeating 6 and 100 loops. Nothing fires after the screen is
			// gone.
			handler.removeCallbacksAndMessages(null);
		}
		catch (Exception ignored){
		}
		AdManager.getInstance().destroyBaiduBanner(this);
		// The WebView is detached from the layout before destroy is called on it.
		rootLayout.removeAllViews();
		webView.destroy();
		super.onDestroy();
	}

	//双语模式
	private void toggleBilingual()
	{
		// toggleLanguage changes AppState.languageMode. The reload then lets page types 5 and 7
		// switch between contents[2] and contents[3], and lets the title switch between U1 and U2.
		AppState.toggleLanguage();

		if (AppState.languageMode == 5){
       	     biButton.setBackgroundResource(R.drawable.btn_textc);
		}
		else{
			biButton.setBackgroundResource(R.drawable.btn_english); 
  	    }			
		loadPage();
	}
	
	@SuppressWarnings("deprecation")
	public void toggleOrientation() 
	{
		// Only landscape and portrait are swapped. Any other reported orientation leaves the
		// request unchanged.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		AppState.updateScreenSize(this);
	}

	/**
	 * Used by options item 3 and by links to the literal URL "hide". The page number is hidden
	 * together with the content layer.
	 */
	public void hideContent(){
		contentLayout.setVisibility(View.GONE);
		pageText.setVisibility(View.GONE);
	}

	public void showContent(){
		contentLayout.setVisibility(View.VISIBLE);
		pageText.setVisibility(View.VISIBLE);
	}

	/**
	 * A non-empty word shows the pad at the spot set by the last press and starts the popupDelay
	 * timer. Null or empty closes the pad at once.
	 */
	public void showWord(String word){
		if (word !=null && !word.equals("")){
			selectedWord = word;
			try {
				clickPad.setVisibility(View.VISIBLE);
				lastTouchTime = System.currentTimeMillis();
				handler.sendEmptyMessageDelayed(4, popupDelay);
			}
			catch (Exception e) {                        	 
		    }
		}
		else{
			selectedWord = "";
			clickPad.setVisibility(View.GONE);
		}
	}

	/**
	 * Ignored unless 0 <= start < end. A valid range starts message 100 right away, which seeks to
	 * start and repeats every end minus start ms.
	 */
	public void setPlayRange(int start, int end){
		if (start >= 0 && start < end){
			rangeStart = start;
			rangeEnd = end;
			try {
				handler.sendEmptyMessage(100);
			} catch (Exception ignored) {}
		}
	}

	//停止段落播放
	public void stopPlayRange(){
		// Only stops the repeat. Audio already playing continues.
		handler.removeMessages(100);
	}

	/**
	 * Sets the opposite window flags, flips AppState.fullScreen, and stores it as "1" or "0" under
	 * "PREF_FULLSCREEN". onCreate applies the stored state to later screens.
	 */
	private void toggleFullscreen(){
		if (AppState.fullScreen){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		AppState.fullScreen = !AppState.fullScreen;
		BookDataStore.putKeyValue(this, "PREF_FULLSCREEN", AppState.fullScreen?"1":"0");
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void setupWebView(){
		try {
			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.setBackgroundColor(Color.WHITE);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.getSettings().setLoadsImagesAutomatically(true);
			webView.getSettings().setDefaultTextEncodingName("UTF-8");
			jsAgent = new JsAgent(this, webView);
			webView.addJavascriptInterface(jsAgent, "jstool");
			webView.setWebChromeClient(new WebChromeClient(){				
				public void onShowCustomView(View view, CustomViewCallback callback) { 
					super.onShowCustomView(view, callback);
				} 
				
				// Returning true means the app must resolve the JsResult. The dialog is not
				// cancelable, so the script waits until OK or Cancel is pressed.
				public boolean onJsConfirm(WebView view, String url, String message,
						JsResult result) {

					AlertDialog.Builder confirm = new AlertDialog.Builder(
							Weber.this).setIcon(R.drawable.question);

					confirm.setTitle(R.string.msg_hint);
					confirm.setMessage(message);
					confirm.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							});
					confirm.setNeutralButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.cancel();
								}
							});
					confirm.setCancelable(false);
					confirm.create();
					confirm.show();

					return true;
				}

				// The key listener consumes every key, including back. The prompt is answered only
				// through its buttons, and confirm passes no typed value because the dialog has no
				// input field.
				public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Weber.this);
					builder.setTitle(R.string.msg_hint)
					.setMessage(message)
					.setIcon(R.drawable.info)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}
					).setNeutralButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					});
					builder.setOnCancelListener(
							new OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									result.cancel();
								}
							});
					builder.setOnKeyListener(
							new OnKeyListener() {
								public boolean onKey(DialogInterface dialog, 
										int keyCode, KeyEvent event) {
									return true;
								}
							}
							);
					builder.setCancelable(false);
					builder.create().show();
					return true;
				}

				@Override
				public boolean onJsAlert(WebView view, String url,
						String message, JsResult result) {
					AlertDialog.Builder alert = new AlertDialog.Builder(Weber.this)
					.setIcon(R.drawable.info).setTitle(R.string.msg_hint)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							result.confirm();
						}
					});
					alert.setCancelable(false);
					alert.create();
					alert.show();

					return true;
				}

			});

			webView.setWebViewClient(new WebViewClient(){
				private void handleEvdario(WebView view, String url) {}

				@Override
				public void onLoadResource(WebView view, String url) {
					// Resources on the "evdario" host go to handleEvdario instead of the default
					// handling.
					Uri uri = Uri.parse(url);
					if ("evdario".equals(uri.getHost())){
						handleEvdario(view, url);
					}
					else{
						super.onLoadResource(view, url);
					}
				}

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
		            if (url==null || url.length()<1){
		                return true;
		            }
		            
		            if (url.toLowerCase().startsWith("mailto:")){
		                JsBridge.copyToClipboard(Weber.this, url.trim());
		            }
		            else{
			            Uri uri = Uri.parse(url);
			            if ("evdario".equals(uri.getHost())){ 
			            	return true;
			            }
			            else{
			            	//hide the content layer
			            	if (url.equals("hide")){
			            		hideContent();
			            	}
			            	else{
				                if (url.toLowerCase().endsWith(".apk")) {
				                	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									startActivity(intent);
				                }
				                else if (isBookUrl(url)){
				                    view.loadUrl(url);
				                }
				                else{
				                	try {
				                		// Opening a non-book link in another app may fail when no
				                		// app handles it, and that failure is ignored.
				                		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				                		startActivity(intent);
				                	}
				                	catch (Exception ignored) {
				                	}
				                }
			            	}
			            }
		            }		            
		            return true;
				}

				@Override
	            public void onPageStarted(WebView view, String url, Bitmap favicon) {
	                // Stops any navigation to the "evdario" host that was not already caught by
	                // shouldOverrideUrlLoading.
	                Uri uri = Uri.parse(url);
		            if ("evdario".equals(uri.getHost())){
		                view.stopLoading();
		            }
	            }

                @Override
	            public void onPageFinished(WebView view, String url) {
	            }
	            
			    @Override
			    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {    
			    }
	            
			});

			webView.setOnLongClickListener(new OnLongClickListener(){
				public boolean onLongClick(View v){
				    // Consuming long presses stops the WebView's own text selection.
				    return true;//disable long click
				}
			});
	    }
		catch (Exception e) {
	    }
	}
	
	/**
	 * A book URL must start with the book's base URL from NetworkUtils and have no ".." path
	 * segment. With a null or empty base, nothing counts as a book URL.
	 */
	private boolean isBookUrl(String url){
		String base = NetworkUtils.getBaseUrl(AppState.bookId);
		if (base == null || base.length() < 1 || !url.startsWith(base)){
			return false;
		}
		return !Uri.parse(url).getPathSegments().contains("..");
	}

	/**
	 * Sets the title first and then loads content. Both steps catch every exception, so a missing
	 * chapter list or an out-of-range pageIndex leaves the previous content shown instead of
	 * failing.
	 */
	private void loadPage(){
		int resId = 0;
		//页面标题
		try{
			// The Chinese UI with languageMode 1 shows the chapter's U1 and every other mode shows
			// U2. If the chapter lookup throws, the book's U1 is used instead.
			if ((!AppState.isEnglish) && AppState.languageMode==1)
			{
				//中文显示
				titleText.setText(AppState.chapters.get(AppState.pageIndex).getU1());
			}
			else{
				//副标题
				titleText.setText(AppState.chapters.get(AppState.pageIndex).getU2());
			}
		}
		catch(Exception e){
			try {
				titleText.setText(AppState.findBook(AppState.bookId).getU1());
			}
			catch(Exception ignored){
			}
		}
		try{
			// A missing book shows the database error text, and a locked chapter shows a purchase
			// message. Only after both checks does pageType choose the content.
			if (AppState.findBook(AppState.bookId) == null){
				resId = R.string.msg_dberror;
				webView.loadDataWithBaseURL(NetworkUtils.getBaseUrl(AppState.bookId), getResources().getString(resId), "text/html", "UTF-8", null);
			}        
			//VIP检查
			else if (!AppState.isChapterUnlocked((Context)this)){
				resId = R.string.msg_needvip;
				// The page text follows languageMode, msg_needvip for 1 and msg_pay_tobuy
				// otherwise, while the popup always shows msg_needvip.
				webView.loadDataWithBaseURL(NetworkUtils.getBaseUrl(AppState.bookId), getResources().getString(AppState.languageMode==1?resId:R.string.msg_pay_tobuy), "text/html", "UTF-8", null);
				AppState.showMessage(this, R.string.msg_hint, resId);
			}
			else if (pageType == 0){
				//content index
				String url = AppState.resolveHtmlPath(WordRepository.loadValue(this,AppState.bookId,"UU_HTML_INDEX"));
				webView.loadUrl(NetworkUtils.getBaseUrl(AppState.bookId) + url); 
			}
			else if (pageType == 2){
				// Type 2 treats contents[2] as inline HTML, while type 6 treats the same field as
				// a path under the base URL.
				webView.loadDataWithBaseURL(NetworkUtils.getBaseUrl(AppState.bookId), contents[2], "text/html", "UTF-8", null); 
			}
			else if (pageType == 6){
				webView.loadUrl(NetworkUtils.getBaseUrl(AppState.bookId) +  contents[2]); 
			}
			else if (pageType == 9000000){
				//FULL CONTENT
				String url = AppState.resolveHtmlPath(WordRepository.loadValue(this,AppState.bookId,"UU_HTML_CONTENT"));
				webView.loadUrl(NetworkUtils.getBaseUrl(AppState.bookId) + url);
			}
			else if (pageType == 5){
				//中文模式
				if (AppState.languageMode == 1){
					webView.loadDataWithBaseURL(NetworkUtils.getBaseUrl(AppState.bookId), contents[2], "text/html", "UTF-8", null);	
				}
				else{
					webView.loadDataWithBaseURL(NetworkUtils.getBaseUrl(AppState.bookId), contents[3], "text/html", "UTF-8", null);	
				}
			}	
			else if (pageType == 7){
                //url,中文与外文
				if (AppState.languageMode == 1){
					webView.loadUrl(NetworkUtils.getBaseUrl(AppState.bookId) + contents[2]); 	
				}
				else{
					webView.loadUrl(NetworkUtils.getBaseUrl(AppState.bookId) + contents[3]);				
				}
			}
			// Reached even by page types with no branch above, which load nothing new.
			lastPageIndex = AppState.pageIndex;
			// The read button shows its playing variant while AudioPlayer is playing and its idle
			// variant otherwise, for whichever readMode was chosen in onCreate.
			if (AudioPlayer.getInstance().isPlaying()){
				if (readMode == 2){
					readButton.setBackgroundResource(R.drawable.btn_subtitle2);
				}
				else if (readMode == 1){
					readButton.setBackgroundResource(R.drawable.btn_mp3b);
				}
				else{
					readButton.setBackgroundResource(R.drawable.btn_read2);
				}
			}
			else{
				if (readMode == 2){
					readButton.setBackgroundResource(R.drawable.btn_subtitle1);
				}
				else if (readMode == 1){
					readButton.setBackgroundResource(R.drawable.btn_mp3a);
				}
				else{
					readButton.setBackgroundResource(R.drawable.btn_read1);
				}
			}
		}
		catch(Exception e){	
		}
	}
	
	/**
	 * Expects a 1-based page number from 1 to the chapter count; options item 5 checks that
	 * chapters exist first. With 20 chapters, 21 shows msg_inputnum1, text that is not a number
	 * shows msg_inputnum2, and 5 is passed to openChapter as 5.
	 */
	private void showPageDialog(){		
		final EditText input = new EditText(this);
		input.setText("" + (AppState.pageIndex+1));
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		new AlertDialog.Builder(Weber.this).setIcon(R.drawable.icon_page)
		.setTitle("页码从1到" + AppState.chapters.size() + ":")
		.setView(input)
		.setPositiveButton(R.string.str_read, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					int pageNo = Integer.parseInt(input.getText().toString().trim());
					if (pageNo<=0 || pageNo>AppState.chapters.size()){
						AppState.showMessage(Weber.this, R.string.msg_hint, R.string.msg_inputnum1);
					}	
					else{
						AppState.openChapter(Weber.this, Weber.this, pageNo);
					}
				} catch (Exception e) {
					AppState.showMessage(Weber.this, R.string.msg_hint, R.string.msg_inputnum2);
				}
				dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
    	// The menu is rebuilt on every opening, so the hide/show and full-screen labels match the
    	// current state. The item ids are the ones onOptionsItemSelected checks.
    	menu.clear();	    	
    	if (AppState.singleMode){
    		menu.add(0, 4, 1, R.string.go_bookmark2).setIcon(R.drawable.icon_bookmark);
    	}
    	else{
    		menu.add(0, 4, 1, R.string.go_bookmark).setIcon(R.drawable.icon_bookmark);
	        menu.add(0, 5, 2, R.string.go_page).setIcon(R.drawable.icon_page);
	        if (contentLayout.getVisibility() == View.VISIBLE){
	        	menu.add(0, 3, 3, R.string.go_hide).setIcon(R.drawable.refresh);
	        }
	        else{
	        	menu.add(0, 3, 3, R.string.go_hide2).setIcon(R.drawable.refresh);
	        }
	        menu.add(0, 9, 4, R.string.app_screen).setIcon(R.drawable.icon_s);
	        menu.add(0, 7, 7, R.string.go_shelf).setIcon(R.drawable.icon_shelf);
	        
	        //全屏
	        menu.add(0, 10, 9,AppState.fullScreen?R.string.app_screen1:R.string.app_screen2).setIcon(R.drawable.icon_setup);
	        menu.add(0, 1, 12, R.string.app_quit).setIcon(R.drawable.icon_close);
    	}
		return super.onPrepareOptionsMenu(menu);
	}

	//Option Menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The reading position is saved before any item acts, including those that leave the
		// screen.
		BookDataStore.saveReadingPosition(AppState.bookId, AppState.pageIndex, 0);
		if (item.getItemId() == 4){
			// Stores the scroll offset before bookmarks open. Message 3 in a newly created Weber
			// scrolls back to it.
			AppState.scrollPosition = webView.getScrollY();
			AppState.openBookmarks(this);
		}
		else if(item.getItemId() == 9){
			toggleOrientation();
		}
		else if(item.getItemId() == 3){	
			if (contentLayout.getVisibility() == View.VISIBLE){
				hideContent();
	        }
			else{
				showContent();
			}
		}
		else if (item.getItemId() == 7){
			AppState.backToList(Weber.this, Weber.this);
		}
		else if (item.getItemId() == 5){
			if (AppState.bookConfig != null && AppState.chapters != null){
				showPageDialog();
			}
		}
		else if (item.getItemId() == 10){
			toggleFullscreen();
		}
		else{
			// Any id not matched above, including 1, the quit item, exits the app.
			AppState.exitApp(this);		
		}
		return super.onOptionsItemSelected(item);
	}


}
