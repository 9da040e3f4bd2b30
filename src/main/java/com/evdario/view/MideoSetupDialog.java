/*
 * Collects playback settings from radio groups and check boxes and packs them into one decimal
 * int, one digit per setting. Start saves that int with courseId and items through
 * AppState.saveMideoSetup and dismisses; Cancel only dismisses. onStop clears
 * AppState.activeDialog and drops the stored references.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.evdario.bean.D1;
import com.evdario.util.AppState;

import java.util.ArrayList;

import me.misavex.library.newconceptuu.R;

public class MideoSetupDialog extends Dialog
{
	private Activity activity;
	private ArrayList<D1>items;
	private long courseId;
	
	public MideoSetupDialog(Activity activity,long courseId,ArrayList<D1>items)
	{
		super(activity,AppState.getApiLevel()>6?R.style.dialog1:R.style.dialog0);
		this.activity=activity;
		this.items=items;
		this.courseId=courseId;
		
		if(AppState.fullScreen)getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,LayoutParams.FLAG_FULLSCREEN);
		getWindow().setLayout(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(AppState.fullScreen)getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mideo_setup);
        
        final RadioGroup modelGroup=(RadioGroup)findViewById(R.id.mideoModelRG);
        final RadioGroup nextGroup=(RadioGroup)findViewById(R.id.mideoNextRG);
        final CheckBox playerEnCheck=(CheckBox)findViewById(R.id.mideoPlayerEnCB);
        final CheckBox playerCnCheck=(CheckBox)findViewById(R.id.mideoPlayerCnCB);
        final RadioGroup actorGroup=(RadioGroup)findViewById(R.id.mideoActorRG);
        final CheckBox actorEnCheck=(CheckBox)findViewById(R.id.mideoActorEnCB);
        final CheckBox actorCnCheck=(CheckBox)findViewById(R.id.mideoActorCnCB);
        final RadioGroup recGroup=(RadioGroup)findViewById(R.id.mideoRecRG);
        final RadioGroup secGroup=(RadioGroup)findViewById(R.id.mideoSecRG);
        
        Button startButton=(Button)findViewById(R.id.mideoStartBtn);
        startButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				int flags=0;
				// Ones digit: 1 for mideoModelPlayer, 2 otherwise. Tens digit: 1 for
				// mideoNextManual, 2 otherwise.
				if(modelGroup.getCheckedRadioButtonId()==R.id.mideoModelPlayer)flags+=1;else flags+=2;
				if(nextGroup.getCheckedRadioButtonId()==R.id.mideoNextManual)flags+=10;else flags+=20;
				// Hundreds digit from the two checkboxes: 1 for En only, 2 for Cn only, 3 for
				// both, 0 for neither.
				if(playerEnCheck.isChecked()){
					if(playerCnCheck.isChecked())flags+=300;else flags+=100;
					}
				else {
					if(playerCnCheck.isChecked())flags+=200;else flags+=0;
					}
				// Thousands digit: 1 for mideoActorA, 2 otherwise; the ten-thousands digit repeats
				// the 0–3 checkbox pattern for the actor boxes.
				if(actorGroup.getCheckedRadioButtonId()==R.id.mideoActorA)flags+=1000;else flags+=2000;
				if(actorEnCheck.isChecked()){
					if(actorCnCheck.isChecked())flags+=30000;else flags+=10000;
					}
				else {
					if(actorCnCheck.isChecked())flags+=20000;else flags+=0;
					}
				// Hundred-thousands digit: 1 for mideoRecYes, 2 otherwise.
				if(recGroup.getCheckedRadioButtonId()==R.id.mideoRecYes)flags+=100000;else flags+=200000;
				// Millions digit: Sec0 to Sec3 give 0 to 3, and any other choice gives 5. Example:
				// player, manual, En only, actor A, both actor boxes, rec yes, Sec1 gives
				// 1+10+100+1000+30000+100000+1000000 = 1131111. The largest value, 5232322, fits
				// in an int.
				if(secGroup.getCheckedRadioButtonId()==R.id.mideoSec0)flags+=0;
				else if(secGroup.getCheckedRadioButtonId()==R.id.mideoSec1)flags+=1000000;
				else if(secGroup.getCheckedRadioButtonId()==R.id.mideoSec2)flags+=2000000;
				else if(secGroup.getCheckedRadioButtonId()==R.id.mideoSec3)flags+=3000000;
				else flags+=5000000;
				
				AppState.saveMideoSetup(activity,courseId,items,flags);
				dismiss();
			}
        });
        Button cancelButton=(Button)findViewById(R.id.mideoCancelBtn);
        cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();
			}
        });
	}
	
	@Override
	protected void onStop() {
		// Clears the activeDialog marker and the held activity and list when the dialog stops.
		AppState.activeDialog=0;
		activity=null;
		items=null;
		super.onStop();
		}
}
