/*
 * Shows a confirmation dialog for leaving the app: the confirm button calls AppState.exitApp with
 * the stored context and then dismisses, while the cancel button only dismisses.
 */
package com.evdario.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import me.misavex.library.newconceptuu.R;

import com.evdario.util.StringUtils;
import com.evdario.util.AppState;

/**
 * 提示是否退出程序的窗口
 */
public class ExitDialog extends Dialog {
	private Context context;

	public ExitDialog(Context context) {
		// Style dialog1 is used above API level 6, dialog0 otherwise, as in the other dialogs.
		super(context, AppState.getApiLevel() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exit_dialog);

		Button okButton = (Button) findViewById(R.id.exitYesBtn);
		okButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				AppState.exitApp(context);
				dismiss();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.exitCancelBtn);
		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
