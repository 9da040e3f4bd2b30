/*
 * Dialog that takes an exchange-card string, checks connectivity, cleans the text with
 * AppState.cleanCardCode and, when the result is non-empty, locks both buttons and reports through
 * AppState.showMessage that the feature is paused. The code passed to the constructor pre-fills
 * the input in onCreate, and each submit overwrites it with the cleaned text. A static handler
 * holds the dialog only through a weak reference. Message 1 re-enables the buttons, and message 3
 * shows the JsBridge info dialog and then closes. onStop drops queued messages so none reach a
 * stopped dialog.
 */
package com.evdario.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evdario.util.AppState;
import com.evdario.util.JsBridge;

import java.lang.ref.WeakReference;

import me.misavex.library.newconceptuu.R;
import com.evdario.util.StringUtils;

public class CardExchangeDialog extends Dialog{

	
	private Context context;
	private TextView messageView;
	private EditText codeInput;
	private Button exchangeButton;
	private Button cancelButton;
	/**
	 * Created with the dialog, so it already exists before onCreate runs. The weak reference means
	 * a queued message cannot keep the dialog alive.
	 */
	private CardExchangeHandler handler = new CardExchangeHandler(this);
	private String cardCode;
	
	public CardExchangeDialog(Context context, String cardCode) {
		super(context, AppState.getApiLevel() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.context = context;
		this.cardCode = cardCode;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_exchange);
		messageView = (TextView) findViewById(R.id.cardExMsg);
		codeInput = (EditText) findViewById(R.id.cardExCode);
		// A null code leaves the field empty.
		codeInput.setText(this.cardCode == null ? "" : this.cardCode);
		exchangeButton = (Button) findViewById(R.id.cardExExchangeBtn);
		exchangeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				exchangeCard();
			}
			
		});
		cancelButton = (Button) findViewById(R.id.cardExCancelBtn);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
			}
			
		});
	}
	
	@Override
	protected void onStop() {
		try{
			// Passing null removes every pending callback and message of this handler.
			this.handler.removeCallbacksAndMessages(null);
		}catch(Exception e){}
		super.onStop();
	}

	/**
	 * 兑换点卡提交
	 */
	private void exchangeCard() {
		// The connectivity check runs first, so when offline nothing is cleaned, no field changes
		// and the buttons stay as they are.
		if(!StringUtils.canConnectEvdario(context)){
			AppState.showMessage(context, R.string.msg_hint, R.string.msg_cannotwoolib);
			return;
		}
		try{
			cardCode = AppState.cleanCardCode(codeInput.getText().toString());
		    // An empty result after cleaning only changes the message text, and both buttons stay
		    // enabled.
		    if("".equals(cardCode)){
		    	messageView.setText("请输入兑换卡字符串。");
		    }else{
		    	exchangeButton.setEnabled(false);
		    	cancelButton.setEnabled(false);
		    	messageView.setText("正在向服务器提交数据，请等待。");
		    	AppState.showMessage(context, "提示：", "该功能已暂停。");
		    }
		}catch(Exception ex){
			AppState.showMessage(context, R.string.msg_hint, R.string.msg_servererror);
		}
	}
	
	/**
	 * 处理对话框消息
	 *
	 */
    private static class CardExchangeHandler extends Handler {
	
		WeakReference<CardExchangeDialog> dialogRef = null;
		
    	CardExchangeHandler(CardExchangeDialog theDialog){
    		dialogRef = new WeakReference<CardExchangeDialog>(theDialog);
    	}
    	
		@Override
		public void handleMessage(Message msg) {
			try{
				CardExchangeDialog dialog = dialogRef.get();
				// If the dialog has already been collected, the message is ignored.
				if(dialog != null){
					switch (msg.what) {
					case 1:
						dialog.exchangeButton.setEnabled(true);
				    	dialog.cancelButton.setEnabled(true);
						break;
					case 3:
						JsBridge.showInfoDialog(dialog.context);
						dialog.dismiss();
						break;
					}
				}
			}catch(Exception ex){}
		}
		
	};
}
