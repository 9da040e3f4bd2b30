/*
 * Shows a notice dialog with a fixed paused-feature title, a refresh message and an exit button
 * that only dismisses it, and also raises a separate message through AppState when created.
 */
package com.evdario.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evdario.util.AppState;

import me.misavex.library.newconceptuu.R;

/**
 * 功能暂停提示对话框
 */
public class UpdateFailedDialog extends Dialog {
	private Context context = null;	
	private Button exitButton;
	private TextView messageView;
	
	/**
	 * 功能暂停提示对话框
	 * 
	 * @param context  主界面Windows
	 */
	public UpdateFailedDialog(Context context) {
		// API levels above 6 use style dialog1; lower levels use dialog0.
		super(context, AppState.getApiLevel() > 6 ?
				R.style.dialog1 : R.style.dialog0);
		this.context = context;		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vip_refresh);
		
		TextView title = (TextView) findViewById(R.id.vipReTitle);
		title.setText("该功能已暂停。");
		
		messageView = (TextView) findViewById(R.id.vipReMsg);
		messageView.setText("正在刷新VIP信息到本地...");
		
		exitButton = (Button) findViewById(R.id.vipReExitBtn);		
		exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {            	
            	dismiss();
            }
        });
		
		// Runs on every onCreate, in addition to the dialog's own text.
		AppState.showMessage(context, "提示：", "该功能已暂停。");
	}
	
}
