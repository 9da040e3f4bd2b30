/*
 * Full-screen word lookup dialog built on a WebView. It shows local results from
 * WordRepository.searchHtml, or the help text, on the asset base page. It can also load two online
 * dictionary pages built from the typed word. Every navigation first goes through updateJsBridge,
 * which attaches the jstool JsAgent and enables JavaScript only for pages under the android_asset
 * path. The Back key walks the WebView history before closing, and each exit path clears
 * AppState.lastSearch.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evdario.bean.JsAgent;
import com.evdario.util.AppState;
import com.evdario.util.NetworkUtils;
import com.evdario.util.WordRepository;

import me.misavex.library.newconceptuu.R;
import com.evdario.util.StringUtils;

public class WordSearchDialog extends Dialog {

	private EditText wordInput;
	private String word;
	private WebView webView;
	private Activity activity;
	
	// 查词帮助信息
	private String helpText = "单词查询：<br>输入查询单词或词组，点击下部的Bing查词或词霸查词按钮，等待结果网页显示即可。";
	
	// 本地查词页面地址
	private static final String LOCAL_BASE_URL = "file:///android_asset/wordSearch.html";
	
	public WordSearchDialog(Activity activity, String word) {
		super(activity, AppState.getApiLevel() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.activity = activity;
		// The word is cleaned only here. Later lookups take the trimmed text from the input field
		// instead.
		this.word = AppState.cleanWord(word);
		if(AppState.fullScreen){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
	}
	
	@Override
	protected void onStart() {
		// onStart runs after onCreate, so wordInput and webView already exist. Local results are
		// reloaded from the input field each time the dialog starts.
		loadDefinition();
		super.onStart();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(AppState.fullScreen){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.word_search);
		wordInput = (EditText) this.findViewById(R.id.editTextWord);
		wordInput.setText(word);
		webView = (WebView) this.findViewById(R.id.webViewWordSearch);
		WebSettings webSettings = webView.getSettings();  
		webSettings.setJavaScriptEnabled(true);
		// The bridge is registered before any page loads; updateJsBridge then adjusts it for each
		// URL.
		webView.addJavascriptInterface(new JsAgent(activity, webView), "jstool");
		try{
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Links ending in .apk go to the system through ACTION_VIEW, and all other
					// links load inside the WebView. Returning true stops the WebView loading the
					// page itself, so the bridge is updated before the explicit loadUrl call.
					if (url.toLowerCase().endsWith(".apk")){//判断访问地址是否以.apk结尾
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						activity.startActivity(intent);
					}else{
						updateJsBridge(url);
						view.loadUrl(url);
					}
					return true;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
				}

				@Override
				public void onPageFinished(WebView view, String url) {
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
				}
			});
		}catch(Exception ex){
		}

		// 设置查词按钮点击事件
		Button btn = (Button) this.findViewById(R.id.wordSearchBtn);
		btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty input shows the help text instead of a lookup.
				if (wordInput.getText() != null
						&& wordInput.getText().length() > 0) {
					word = wordInput.getText().toString().trim();
					loadDefinition();
				} else {
					showLocalHtml(helpText);
				}
			}
		});
		
		// 设置词霸查词按钮点击事件
		btn = (Button) this.findViewById(R.id.wordWebBtn);
		btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppState.lastSearch = null;
				if (!NetworkUtils.isNetworkAvailable(activity)) {
					AppState.showMessage(activity,R.string.msg_hint, R.string.msg_notconnect);
				} else
					try {
						if (wordInput.getText() != null
								&& wordInput.getText().length() >= 1) {
							word = wordInput.getText().toString().trim();
							Toast.makeText(activity,"正在向词霸网站查询...", Toast.LENGTH_SHORT)
									.show();
							// Spaces are replaced first, then "..."; for example, "a ... b"
							// becomes "a_..._b" and then "a___b".
							String query = StringUtils.replace(StringUtils.replace(word, " ", "_"), "...", "_");
							String searchUrl = "http://wap.iciba.com/cword/" + query;
							updateJsBridge(searchUrl);
							webView.loadUrl(searchUrl);
						} else {
							showLocalHtml(helpText);
						}
					} catch (Exception e) {
					}
			}
		});
		
		// 设置Bing查词按钮点击事件
		btn = (Button) this.findViewById(R.id.wordBingBtn);
		btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppState.lastSearch = null;
				if (!NetworkUtils.isNetworkAvailable(activity)) {
					AppState.showMessage(activity,R.string.msg_hint, R.string.msg_notconnect);
				} else
					try {
						if (wordInput.getText() != null
								&& wordInput.getText().length() >= 1) {
							word = wordInput.getText().toString().trim();
							Toast.makeText(activity,"正在向Bing.com查询...", Toast.LENGTH_SHORT)
									.show();
							String query = StringUtils.replace(
									StringUtils.replace(word, " ", "_"), "...", "_");
							// The same converted query is used for both URL parameters.
							String searchUrl = "http://cn.bing.com/dict/search?q=" + query + "&pq=" + query;
							updateJsBridge(searchUrl);
							webView.loadUrl(searchUrl);
						} else {
							showLocalHtml(helpText);
						}
					} catch (Exception e) {
					}
			}
		});
		
		// 设置关闭按钮点击事件
		btn = (Button) this.findViewById(R.id.wordCloseBtn);
		btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppState.lastSearch = null;
				dismiss();
			}
		});
		
		AppState.lastSearch = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The bridge is set for the previous history entry, at index current-1 of a copied
			// list, before goBack, so that page loads with the matching JavaScript setting.
			if(webView.canGoBack()){
				WebBackForwardList history = webView.copyBackForwardList();
				WebHistoryItem previous = history.getItemAtIndex(history.getCurrentIndex() - 1);
				updateJsBridge(previous == null ? null : previous.getUrl());
				webView.goBack();
			}else{
				// 关闭查词窗口
				AppState.lastSearch = null;
				dismiss();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 载入单词定义并显示
	 */
	private void loadDefinition() {
		try {
			if (wordInput.getText() != null
					&& wordInput.getText().length() >= 1) {
				String searchWord = wordInput.getText().toString().trim();
				showLocalHtml(WordRepository.searchHtml(activity, searchWord));
			}else{		
				showLocalHtml(helpText);
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * 以本地页面为基础地址显示HTML内容
	 */
	private void showLocalHtml(String html) {
		updateJsBridge(LOCAL_BASE_URL);
		// The base URL is also passed as the history URL, so this content is recorded under the
		// local page address.
		webView.loadDataWithBaseURL(LOCAL_BASE_URL, html, "text/html", "UTF-8", LOCAL_BASE_URL);
	}
	
	/**
	 * 仅对本地页面提供jstool接口；API 11以下不能移除接口，外部页面不运行脚本
	 */
	private void updateJsBridge(String url) {
		// The check is a prefix test, and a null URL counts as external.
		boolean local = url != null && url.startsWith("file:///android_asset/");
		if (local) {
			webView.addJavascriptInterface(new JsAgent(activity, webView), "jstool");
		} else if (android.os.Build.VERSION.SDK_INT >= 11) {
			webView.removeJavascriptInterface("jstool");
		}
		// Example: on API 8 an external page runs with JavaScript off while jstool stays
		// registered. On API 19 it runs with JavaScript on and no jstool interface.
		webView.getSettings().setJavaScriptEnabled(local || android.os.Build.VERSION.SDK_INT >= 11);
	}
}
