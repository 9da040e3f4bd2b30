/*
 * Shows a full-screen dialog with a text line and a WebView that loads either a URL or fallback
 * HTML. The page can call a JsAgent registered as "jstool". onStop clears AppState.activeDialog,
 * drops the stored strings, and destroys the agent and the WebView.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.evdario.bean.JsAgent;
import com.evdario.util.AppState;
import com.evdario.util.WebPageLoader;

import me.misavex.library.newconceptuu.R;

public class MessageDialog extends Dialog
{
	private Activity activity;
	private WebView webView;
	private JsAgent jsAgent;
	private String url,content,fallbackText;
	
	public MessageDialog(Activity activity,String url,String content,String fallback)
	{
		super(activity,AppState.getApiLevel()>6?R.style.dialog1:R.style.dialog0);
		
		this.activity=activity;
		this.url=url;
		// The text is formatted once, here, and set on the text view in onCreate.
		this.content=AppState.formatText(content);
		this.fallbackText=fallback;
		
		if(AppState.fullScreen)getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,LayoutParams.FLAG_FULLSCREEN);
		getWindow().setLayout(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(AppState.fullScreen)getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.message);
        
        TextView textView=(TextView)findViewById(R.id.messageTextView);
        textView.setText(content);
   
		webView=(WebView)findViewById(R.id.messageWebView);
		WebPageLoader.setupWebView(activity,webView,jsAgent);
		jsAgent=new JsAgent(activity,webView);
		webView.addJavascriptInterface(jsAgent,"jstool");

		Button closeButton=(Button)findViewById(R.id.messageCloseBtn);
        closeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){ dismiss(); }
        	});
        
        try{
	        // Only a non-null url of at least four characters is loaded; anything else shows
	        // fallbackText as HTML.
	        if(url!=null&&url.length()>=4){
				webView.loadUrl(url);
				}
			else{
				// An empty or null fallback is replaced with a fixed message, so the page is never
				// blank.
				if(fallbackText==null||fallbackText.length()<1)fallbackText="出错了？没有内容啊。";
				// The bundled asset base URL lets relative references in the fallback HTML resolve
				// against app assets.
				webView.loadDataWithBaseURL("file:///android_asset/wolib.html",fallbackText,"text/html","UTF-8",null);
				}
        	}
        catch(Exception ex){}
		}
	
	@Override
	protected void onStop(){
		// Resets AppState.activeDialog to 0 when the dialog stops.
		AppState.activeDialog=0;		
		
		activity=null;
		url=null;
		content=null;
		fallbackText=null;
		
		if(jsAgent!=null){
			jsAgent.destroy();
			jsAgent=null;
			}
		webView.addJavascriptInterface(null,null);
		// The WebView is destroyed and the field nulled; onStop is where this dialog releases it.
		webView.destroy();
		webView=null;
		
		super.onStop();
		}
	}
