/*
 * Shows a book's catalog in a WebView, registers a JsAgent with page scripts under the name
 * "jstool", and loads the page through WebViewHelper.showCatalog with AppState.bookId. onCreate
 * sets up the window, pushes the activity onto ActivityStack, wires the back, language and go
 * buttons, and only then loads the catalog. AppState holds the shared state: fullScreen sets the
 * window flags at creation and the menu label, and languageMode picks the language button image.
 * On destroy, releaseResources blanks the page, destroys the agent and the WebView, and nulls both
 * fields.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.evdario.bean.JsAgent;
import com.evdario.util.ActivityStack;
import com.evdario.util.AppState;
import com.evdario.util.BookDataStore;
import com.evdario.util.WebViewHelper;

import me.misavex.library.newconceptuu.R;

/**
 * 书籍目录页（内嵌于WebView）。
 */
public class Catalog extends Activity{
	
	/**
	 * Root layout found by id; releaseResources calls removeAllViews on it before destroying the
	 * WebView.
	 */
	private RelativeLayout relativeLayout;
	private WebView webView;
	private JsAgent jsAgent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android requires requestWindowFeature before setContentView and throws if it is called
		// afterwards, so this order must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);         // 去除标题栏
		if(AppState.fullScreen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);        // 设置全屏模式
		setContentView(R.layout.catalog);
		ActivityStack.push(this);
		
		relativeLayout = (RelativeLayout) this.findViewById(R.id.relativeLayoutCata);
		
		webView = (WebView)findViewById(R.id.cataView);
		
                WebViewHelper.setupWebView(this, webView, jsAgent);
		// The agent gets this activity and the WebView. The same instance is registered as jstool,
		// so page scripts call into it until releaseResources destroys it.
		jsAgent = new JsAgent(this, webView);
		webView.addJavascriptInterface(jsAgent, "jstool");
		
		Button cataBack = (Button)findViewById(R.id.cataBackBtn);
		cataBack.setOnClickListener(new OnClickListener(){
    		public void onClick(View v) {
	    	   	AppState.exitActivity(Catalog.this, Catalog.this); 
    		}
   		});
		
   		final Button langButton = (Button)findViewById(R.id.cataLangBtn);
   		
   		// The language button shows btn_textc only when AppState.languageMode is 5, and btn_english
   		// for any other value.
   		if(AppState.languageMode == 5)
   		    langButton.setBackgroundResource(R.drawable.btn_textc);
   		else {
   		    langButton.setBackgroundResource(R.drawable.btn_english);
   		}
   		
		langButton.setOnClickListener(new OnClickListener(){
	 		public void onClick(View v){
	 	            // The toggle changes AppState.languageMode first, so the image check below and
	 	            // the catalog reload both see the new mode. The reload passes 0 as the last
	 	            // argument, as the first load does.
	 	            AppState.toggleLanguage();
	 	            if(AppState.languageMode == 5)
	 			langButton.setBackgroundResource(R.drawable.btn_textc);
			    else {
				langButton.setBackgroundResource(R.drawable.btn_english);
			    }
				WebViewHelper.showCatalog(Catalog.this, webView, AppState.bookId, 0);
		   	}
	   	});
		
		Button cataGo = (Button)findViewById(R.id.cataGoBtn);
		cataGo.setOnClickListener(new OnClickListener(){
 			public void onClick(View v){
	 	   		AppState.goToLearn(Catalog.this, Catalog.this);
		   	}	
	   	});
		// The first load comes after every listener is set and uses the book id held in AppState.
		WebViewHelper.showCatalog(this, webView, AppState.bookId, 0);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and routed through AppState.exitActivity instead of the default finish.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			AppState.exitActivity(this, this); 
    		return true;
    	}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Both orientation branches are empty, so only the superclass handling runs.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
 			
 		}else{
 			
 		}
		super.onConfigurationChanged(newConfig);
	}
	
	
	@Override
	protected void onDestroy(){
		// Any teardown exception is swallowed so that super.onDestroy still runs, which Android
		// requires of every onDestroy override.
		try{
			releaseResources();
		}catch (Exception e){
			
		}
		super.onDestroy();
	}
	
	/**
	 * Needs webView still set. It blanks the page, destroys and drops the agent, empties the
	 * layout, then destroys the WebView and clears the field. It runs from onDestroy, whose catch
	 * absorbs any failure.
	 */
	public void releaseResources(){	
		clearPage();
		
    	if(jsAgent != null){
    		jsAgent.destroy();
    		jsAgent = null;
    	}
    
        relativeLayout.removeAllViews();
        webView.addJavascriptInterface(null, null);
        webView.destroy();
        webView = null;
	}
	
	/**
	 * Requests the opposite of the current orientation. Any other reported value, such as
	 * undefined, leaves the request unchanged.
	 */
	private void toggleOrientation(){
		 if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		 }else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		 }
	}
	
        /**
         * Leaving full screen sets FORCE_NOT_FULLSCREEN and clears FULLSCREEN, and entering does
         * the reverse, so this method never leaves both flags set by itself.
         */
        private void toggleFullscreen(){
                if(AppState.fullScreen){
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }else{
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                }
                // The flag flips only after the window change and is stored as "1" or "0", so
                // onCreate of the next screen reads the new AppState.fullScreen.
                AppState.fullScreen = !AppState.fullScreen;
                BookDataStore.putKeyValue(this, "PREF_FULLSCREEN", AppState.fullScreen?"1":"0");
        }
	
	public void clearPage(){
		try{
			 // An empty body with zero margins replaces the catalog. The asset URL only serves as
			 // the base for resolving relative links, and the markup comes from this string.
			 String html = "<html><head>" +
				"\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" +
				"</head><body topmargin=0 leftmargin=0></body></html>";
			 webView.loadDataWithBaseURL("file:///android_asset/clean.html", html, "text/html", "UTF-8", null);			
        }catch (Exception e){
        	
        }
	}
	
	@Override  
    protected Dialog onCreateDialog(int id){	
		return super.onCreateDialog(id);  
	}
	
	//====================设置系统菜单================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The ids are Menu.FIRST offsets (Menu.FIRST is 1, so full screen is 3, rotate is 9, quit
    	// is 1) and are matched in onOptionsItemSelected. The full-screen label is read only when
    	// this method runs.
    	menu.add(Menu.NONE, Menu.FIRST + 2, 0, AppState.fullScreen?R.string.app_screen1:R.string.app_screen2).setIcon(R.drawable.icon_setup);
      	menu.add(Menu.NONE, Menu.FIRST + 8, 1, R.string.app_screen).setIcon(R.drawable.icon_s);
      	menu.add(Menu.NONE, Menu.FIRST, 3, R.string.app_quit).setIcon(R.drawable.icon_close);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){ 
    	// Any id other than the three built here falls through to AppState.goHome.
    	if(item.getItemId() == Menu.FIRST + 2){
    		toggleFullscreen();
      	}else if(item.getItemId() == Menu.FIRST){
      		AppState.exitApp(this);
      	}else if(item.getItemId()== Menu.FIRST + 8){
      		toggleOrientation();
      	}else{
      		AppState.goHome(this);
      	}
    	return super.onOptionsItemSelected(item);
    }
    //============================================================
}
