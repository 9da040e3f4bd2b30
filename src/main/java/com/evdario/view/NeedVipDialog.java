/*
 * Shows a message with three buttons. The second button shows a notice through
 * JsBridge.showMobilePayUnsupported, using the constructor's context, before dismissing; the first
 * and third only dismiss.
 */
package com.evdario.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evdario.util.AppState;
import com.evdario.util.JsBridge;

import me.misavex.library.newconceptuu.R;

public class NeedVipDialog extends Dialog
{
	private Context context;
	private String message;
	
	public NeedVipDialog(Context context,String message)
	{
		// Dialog style is dialog1 above API level 6, dialog0 otherwise.
		super(context,AppState.getApiLevel()>6?R.style.dialog1:R.style.dialog0);
		this.context=context;
		this.message=message;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Unlike the package's other dialogs, this one requests no untitled or full-screen window.
        setContentView(R.layout.needvip);
        
        TextView msgView=(TextView)findViewById(R.id.needvipMsg);
        msgView.setText(message);
        
        Button alipayButton=(Button)findViewById(R.id.needvipAdBtn);
        alipayButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();
			}
        });
        Button mobilepayButton=(Button)findViewById(R.id.needvipMoBtn);
        mobilepayButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The notice is shown before dismiss and uses the stored context, not the dialog.
				JsBridge.showMobilePayUnsupported(context);
				dismiss();
			}
        });
        Button cancelButton=(Button)findViewById(R.id.needvipCancelBtn);
        cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();
			}
        });
	}
}
