/*
 * Shows a full-window dialog that looks up one word on online dictionary pages inside a WebView.
 * Creation cleans the word, builds the layout and posts message 1 after 100 ms, which runs
 * searchWord. The two buttons load one dictionary or the other, or a bundled local page when the
 * word is empty. The jstool JavaScript bridge is attached only while local content is shown, and
 * it is removed before any web address loads and before back navigation. Page JavaScript alerts,
 * confirms and prompts become native alert dialogs, and link clicks pass through
 * shouldOverrideUrlLoading.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evdario.bean.JsAgent;
import com.evdario.util.AppState;
import com.evdario.util.NetworkUtils;

import java.lang.ref.WeakReference;

import me.misavex.library.newconceptuu.R;
import com.evdario.util.StringUtils;

/**
 * 单词详解对话框
 */
public class WordDetailDialog extends Dialog {	
	private Activity activity = null;	
	private WebView webView;	
	/**
	 * Holds the cleaned, trimmed word. If it ends up empty, both buttons show the local page
	 * instead of a web lookup.
	 */
	private String word = "";
	/**
	 * Created at field initialisation, so it binds to the looper of the constructing thread.
	 */
	private MessageHandler handler = new MessageHandler(this);

	/**
	 * 消息列表：
	 * 1.网上搜索单词
	 * 2.显示提示
	 */
	private static class MessageHandler extends Handler {		
		/**
		 * Weak, so a delayed search message does not keep a closed dialog alive.
		 */
		WeakReference<WordDetailDialog> ownerRef = null;
	
		MessageHandler(WordDetailDialog owner) {
			this.ownerRef = new WeakReference<WordDetailDialog>(owner);
		}
	
		@Override
		public void handleMessage(Message msg) {
			try {
				WordDetailDialog owner = ownerRef.get();
				if (owner == null) { return; }				
				switch (msg.what) {
					case 1:
						owner.searchWord();
						break;
					case 2:
						// Shows whatever text AppState.noticeMessage holds at the moment the
						// message is handled.
						AppState.showNotice(owner.activity, AppState.noticeMessage);
						break;			
				}

			} catch (Exception e) { }			
		}
	}

	/**
	 * 单词对话框
	 * @param activity  主界面Windows
	 * @param word  选中的单词
	 */
	public WordDetailDialog(Activity activity, String word) {
		super(activity, AppState.getApiLevel() > 6 ?
				R.style.dialog1 : R.style.dialog0);
		this.activity = activity;
		// The word is cleaned by AppState first and then trimmed, so surrounding spaces never
		// reach the query.
		this.word = AppState.cleanWord(word).trim();
		// Applied here and again in onCreate, so the flag is set both before and after the window
		// content is built.
		if (AppState.fullScreen) {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
            		                  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
		// Fills the whole screen rather than using the style's default size.
		this.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, 
				                   WindowManager.LayoutParams.FILL_PARENT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (AppState.fullScreen) {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
            		                  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
		
		setContentView(R.layout.worddetail);	
		
		TextView t = (TextView) findViewById(R.id.wordDetailTitle);
		t.setText("[" + this.word + "]的单词详解：");
		
		Button webBtn = (Button) findViewById(R.id.worddWebBtn);
		webBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				try {				
					// Every button action and the close path reset lastSearch.
					AppState.lastSearch = null;
					if (!NetworkUtils.isNetworkAvailable(activity)) {
						AppState.showMessage(activity, R.string.msg_hint, R.string.msg_notconnect);
					} else {
					   // An empty word gets a local message page with the bridge enabled instead
					   // of a web lookup.
					   if (word == null || word.length() < 1) {
						   setJsAgentEnabled(true);
						   webView.loadDataWithBaseURL("file:///android_asset/wordSearch.html", 
								                       "查询单词请使用我书馆的相关功能。", "text/html", "UTF-8", null);	
					   } else {					    
						// 显示查询内容
						   String query = StringUtils.replace(
								   StringUtils.replace(word, " ", "_"), "...", "_");						   					   
						   // Spaces and "..." become underscores, so "give up" becomes give_up,
						   // appended to the first dictionary's path.
						   String requestAddress = "http://wap.iciba.com/cword/" +
								                   query;					   
						   // The bridge is removed before a remote page loads, so web content
						   // cannot call jstool.
						   setJsAgentEnabled(false);
						   webView.loadUrl(requestAddress);
					   }
					}
				} catch (Exception e) { }				
			}			
		});
		
		Button wordCardBtn = (Button) findViewById(R.id.wordCardBtn);
		wordCardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	try {
            		AppState.lastSearch = null;
	            	if (!NetworkUtils.isNetworkAvailable(activity)) {
	            		AppState.showMessage(activity, R.string.msg_hint, R.string.msg_notconnect);
	            	} else {
	            		if (word == null || word.length() < 1) {
							 setJsAgentEnabled(true);
							 webView.loadDataWithBaseURL("file:///android_asset/wordSearch.html", 
							                             "查询单词请使用我书馆的相关功能。", "text/html", "UTF-8", null);	
						} else {
				            String query = StringUtils.replace(
				            		StringUtils.replace(word, " ", "_"), "...", "_");
				            // The same query fills both the q and pq parameters, so "give up"
				            // yields q=give_up&pq=give_up.
				            String requestAddress = "http://cn.bing.com/dict/search?q=" + 
				                                    query + "&pq=" + query;		            			                                  
				            setJsAgentEnabled(false);
				            webView.loadUrl(requestAddress);
						}
	            	}
            	} catch (Exception e) { }				
            }
        });

		Button closeBtn = (Button) findViewById(R.id.wdCloseBtn);
		closeBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AppState.lastSearch = null;
                dismiss();				
			}			
		});

		this.webView = (WebView)findViewById(R.id.wordDetailView);
        setupWebView();
        
        // 进行词典网站查找
        AppState.lastSearch = null;
        // Posted rather than called, so onCreate finishes and the view is laid out before loading
        // starts.
        handler.sendEmptyMessageDelayed(1, 100);
	}

	@Override
	protected void onStop() {
		try {
			// Removes a pending search, so no load starts after the dialog stops.
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) { }
		super.onStop();
	}

	/**
	 * 本地页面启用jstool接口，网络页面不提供该接口
	 */
	private void setJsAgentEnabled(boolean enabled) {
		// Enabling attaches a fresh JsAgent under the name jstool. Disabling removes that name.
		if (enabled) {
			this.webView.addJavascriptInterface(new JsAgent(this.activity, this.webView), "jstool");
		} else {
			this.webView.removeJavascriptInterface("jstool");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;		
		// Back navigates the WebView history first and dismisses only when there is nothing to go
		// back to. Returning true consumes the key either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
		    	// The previous page may be remote, so the bridge is dropped before going back.
		    	setJsAgentEnabled(false);
		    	webView.goBack();
		    } else {
		    	AppState.lastSearch = null;
				this.dismiss();
		    }
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
    }
	
	/**
	 * Always uses the second dictionary, without the empty-word check the buttons make. With no
	 * network it shows a different hint than the buttons do.
	 */
	private void searchWord() {
		try {
			if (NetworkUtils.isNetworkAvailable(activity)) {	
				setJsAgentEnabled(false);
				// 显示查询内容
				String query = StringUtils.replace(
						StringUtils.replace(word, " ", "_"), "...", "_");
				String requestAddress = "http://cn.bing.com/dict/search?q=" + 
		                                query + "&pq=" + query;			
				webView.loadUrl(requestAddress);				
			} else {
				AppState.showMessage(activity, R.string.msg_hint, R.string.msg_cannotwoolib);
			}
		} catch (Exception e) { }		
	}
		
	private void setupWebView() {	
		try {
			this.webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			this.webView.setBackgroundColor(Color.rgb(255, 255, 255));
			this.webView.setHorizontalScrollBarEnabled(false);
			this.webView.setVerticalScrollBarEnabled(false);		
			// JavaScript is required both by the dictionary pages and by the local page's bridge.
			this.webView.getSettings().setJavaScriptEnabled(true);
			this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			// The bridge starts attached, but searchWord or a button removes it before the first
			// remote load.
			this.webView.addJavascriptInterface(new JsAgent(this.activity, this.webView), "jstool");
					
			// webView的回调，处理JS对话框
			this.webView.setWebChromeClient(new WebChromeClient() {		
				/**
				 * 处理JS确认框
				 */			
				public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {						
					// Returning true tells the WebView this dialog handles the confirm. The
					// JsResult must receive confirm or cancel, and a non-cancelable dialog forces
					// one of the two buttons.
					AlertDialog.Builder builder = new AlertDialog.Builder(activity)
					        	.setIcon(R.drawable.question);
					builder.setTitle(R.string.msg_hint);
					builder.setMessage(message);
					
					// 确定
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				          public void onClick(DialogInterface dialog, int which) {                                
				        	    result.confirm();	
				          }
				    });
					
					// 取消
					builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {                                
	                    public void onClick(DialogInterface dialog, int which) {                                
	                    	result.cancel();
	                    }
	                });
					builder.setCancelable(false);	
					builder.create();
					builder.show();
					
					return true;
				}
				
				/**
				 * 处理JS输入框
				 */
				public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
			        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			        // The input starts with the page's default value, and OK returns the edited
			        // text.
			        final EditText input = new EditText(activity);
			        input.setText(defaultValue);
			        builder.setTitle(R.string.msg_hint)
			        	  .setMessage(message)
			        	  .setIcon(R.drawable.info)
			        	  .setView(input)
			        	  .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int which) {
			                        result.confirm(input.getText().toString());
			                    }
				          })
				          .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int which) {
			                        result.cancel();
			                    }
			          });
			        
			        // A cancel still calls result.cancel so the page's prompt call returns.
			        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {				                
			                public void onCancel(DialogInterface dialog) {				                    
			                    result.cancel();
			                }
			        });
			        
			        // 拦截所有按键
			        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			            // Every key is consumed, including back, so only the two buttons can close
			            // the prompt.
			            public boolean onKey(DialogInterface dialog,int keyCode, KeyEvent event) {
			                return true;
			            }
			        });
			        builder.setCancelable(false); 
			        final AlertDialog alertDialog = builder.create();
			        alertDialog.show();
			        
			        return true; 
			    }
				
				public boolean onJsAlert(WebView view, String url, String message,
						final JsResult result) {
					// Only OK is offered and the dialog cannot be cancelled, so confirm is always
					// what the page receives.
					AlertDialog.Builder builder = new AlertDialog.Builder(activity)
							     .setIcon(R.drawable.info)
					             .setTitle(R.string.msg_hint);
					builder.setMessage(message).setPositiveButton(android.R.string.ok,
					              new AlertDialog.OnClickListener() {
					                  public void onClick(DialogInterface dialog, int which) {
					                	  result.confirm();
					                  }
					              });
					builder.setCancelable(false);
					builder.create();
					builder.show();										
					return true;
				}
		    });
			
			this.webView.setWebViewClient(new WebViewClient() {
				
				/**
				 * 加载网络资源时（图片、js）触发的方法。
				 */
				public void onLoadResource(WebView view, String url) {		
					super.onLoadResource(view, url);
				}

				/**
				 * webview点击后被触发的方法。
				 */			
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// A null host, as on URLs without one, does not equal evdario and is handled
					// as an external link. evdario links are swallowed: returning true without
					// loading keeps the current page.
					String host = Uri.parse(url).getHost();
					if (!"evdario".equals(host)) {
						setJsAgentEnabled(false);
						// .apk links go to the system through a VIEW intent; everything else loads
						// in this WebView with the bridge removed.
						if (url.toLowerCase().endsWith(".apk")) {
							Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
							activity.startActivity(intent);
						} else {
							view.loadUrl(url);							
						}						
					}
					
					return true;
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {					
					// A page starting on the evdario host is stopped; any other host loads
					// normally.
					String host = Uri.parse(url).getHost();
					if (!"evdario".equals(host)) {
						return;
					}
					view.stopLoading();
				}

				@Override
				public void onPageFinished(WebView view, String url) {					
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {	
					
				}
			});	
			
			// Long presses are consumed, so the WebView's own long-press handling never runs.
			this.webView.setOnLongClickListener(new View.OnLongClickListener() {				
				@Override
				public boolean onLongClick(View v) {					
					return true;
				}
			});			
		} catch (Exception e) { }		
	}
		
}
