/*
 * Shows a payment prompt: confirming shows a long toast saying mobile payment is not supported in
 * this version and closes the dialog, and cancelling only closes it.
 */
package com.evdario.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.evdario.util.AppState;

import me.misavex.library.newconceptuu.R;

public class PayDialog extends Dialog
{
	private Context context;

	public PayDialog(Context context, float price, String phone)
	{
		// The theme depends on the API level: above 6 uses dialog1, otherwise dialog0.
		super(context, AppState.getApiLevel() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_dialog);

		((Button)findViewById(R.id.payYesBtn)).setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View v)
			{
				Toast.makeText(context, "当前版本暂不支持移动支付功能。", Toast.LENGTH_LONG).show();
				dismiss();
			}
		});

		((Button)findViewById(R.id.payCancelBtn)).setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}

}
