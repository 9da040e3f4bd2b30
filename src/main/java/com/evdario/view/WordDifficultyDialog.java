/*
 * Dialog for rating how hard one word is. onCreate puts the word in the title and loads its stored
 * value from BookDataStore.getWord into the rating bar. The save button writes the bar's value
 * back with BookDataStore.setWordLevel and then closes.
 */
package com.evdario.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evdario.bean.U7;
import com.evdario.util.AppState;
import com.evdario.util.BookDataStore;

import me.misavex.library.newconceptuu.R;

public class WordDifficultyDialog extends Dialog {

	private Context context;
	private RatingBar ratingBar;
	private String word = "";
	
	public WordDifficultyDialog(Context context, String word) {
		super(context, AppState.getApiLevel() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.context = context;
		this.word = word;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wordstar);
		((TextView) findViewById(R.id.wordstarTitle)).setText("设置" + word
				+ "的难度（从1易到5难）：");

		((Button) findViewById(R.id.uwSaveBtn))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Values below 1 are saved as 0 and values above 5 as 5; for example, 7
						// saves as 5 and 3 stays 3.
						int level = ratingBar.getProgress();
						if (level < 1)
							level = 0;
						else if (level > 5)
							level = 5;
						
						BookDataStore.setWordLevel(context, word, level);
						dismiss();
					}
				});
		((Button) findViewById(R.id.uwCloseBtn))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
					}
				});

		// The save listener reads ratingBar only when it is clicked, so setting the field after
		// the listener is registered is fine.
		ratingBar = (RatingBar) findViewById(R.id.ratingBarUserWord);
		U7 stored = BookDataStore.getWord(context, word);
		ratingBar.setProgress(stored.getU3());
	}
}
