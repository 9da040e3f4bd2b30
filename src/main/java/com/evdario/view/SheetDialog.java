/*
 * Presents a full-screen answer sheet for the questions of one book part and records the result.
 * onCreate loads the questions from WordRepository and wires the submit and close buttons.
 * onStart, which runs after it, has ReviewRenderer build the question views into the container.
 * Both buttons read the answers back from those views, grade and save them with the ids, limit and
 * mode given to the constructor, and then dismiss; only submit also reports to the listener.
 * SheetHandler opens the book on message 2, and onStop removes its pending messages.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evdario.bean.ExamQuestion;
import com.evdario.util.DataCallback;
import com.evdario.util.ReviewRenderer;
import com.evdario.util.WordRepository;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import me.misavex.library.newconceptuu.R;
import com.evdario.util.AppState;

public class SheetDialog extends Dialog {

	private Activity activity = null;
	//用于与Activity的交互.
	
	private long bookId = 0;
	private long unitId = 0;
	private long partId = 0;
	private HashMap<String, String> extras = null;
	private long recordId = 0;
	private long limit = 0;
	//需要在结果处理时使用.
	private ArrayList<ExamQuestion> questions = null;
	//基础问题数据.
	private int mode = 0;

	/**
	 * Set through setListener. Submit calls it with null, so it must be set before the sheet is
	 * submitted.
	 */
	private DataCallback listener = null;
	
	private LinearLayout container = null;

	private SheetHandler handler = new SheetHandler(this);
	
	public SheetDialog(Activity activity, long bookId, long unitId, long partId, HashMap<String, String> extras, long limit, int mode) {
		super(activity, AppState.getApiLevel() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.activity = activity;
		this.bookId = bookId;
		this.unitId = unitId;
		this.partId = partId;
		this.extras = extras;
		// extras must be non-null here. recordId comes from its entry under key "0", with 0 as the
		// fallback passed to parseLongOr.
		this.recordId = AppState.parseLongOr(this.extras.get("0"), 0L);
		this.limit = limit;
		this.mode = mode;
		if(AppState.fullScreen)
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onStart() {
		// On first show this runs after onCreate, so container and questions are already set;
		// questions may be null when the part has none.
		ReviewRenderer.buildQuestionViews(this.activity, container, questions, extras, partId);
		super.onStart();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(AppState.fullScreen)
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.test_sheet);
		
		this.container = (LinearLayout) this.findViewById(R.id.sheetContainer);
		this.container.setOrientation(LinearLayout.VERTICAL);
		
		Button submitBtn =  (Button) this.findViewById(R.id.sheetSubmitBtn);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A null list means the part has no questions; the sheet then stays open and only
				// a toast is shown.
				if(questions == null){
					Toast.makeText(SheetDialog.this.activity, "本分段没有试题！", Toast.LENGTH_LONG).show();
				}else{
					// Answers are read back from the views before grading, so collectAnswers must
					// come first.
					ReviewRenderer.collectAnswers(SheetDialog.this, SheetDialog.this.questions, SheetDialog.this.extras, partId);
					ReviewRenderer.gradeAndSaveTest(SheetDialog.this.activity, SheetDialog.this.questions, SheetDialog.this.extras, bookId, unitId, recordId, limit, partId, mode);
					// The listener receives null as its data, and is called before the dialog is
					// dismissed.
					listener.onResult(null);
					SheetDialog.this.dismiss();
				}
			}
		});
		
		Button sheetCloseBtn =  (Button) this.findViewById(R.id.sheetCloseBtn);
		sheetCloseBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing also collects, grades and saves whatever was answered, but it does not
				// notify the listener.
				ReviewRenderer.collectAnswers(SheetDialog.this, SheetDialog.this.questions, SheetDialog.this.extras, partId);
				ReviewRenderer.gradeAndSaveTest(SheetDialog.this.activity, SheetDialog.this.questions, SheetDialog.this.extras, bookId, unitId, recordId, limit, partId, mode);
				SheetDialog.this.dismiss();
			}
		});

		//试题视图在onStart中生成.
		this.questions = WordRepository.loadQuestions(this.activity, this.bookId, this.partId);
	}

	/* (non-Javadoc)
	 * @see android.app.Dialog#onStop()
	 */
	@Override
	protected void onStop() {
		try	{
			// Drops any queued message, so the handler does not open the book after the dialog
			// stops.
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
		}
		super.onStop();
	}

	/**
	 * 设置接口监听.
	 */
	public void setListener(DataCallback listener) {
		this.listener = listener;
	}
	
	/**
	 * The weak reference keeps queued messages from holding the dialog. Message 2 opens the book
	 * given by the owner's bookId in its activity; other codes, or a cleared owner, are ignored.
	 */
	private static class SheetHandler extends Handler {

		
		WeakReference<SheetDialog> owner = null;
		
		SheetHandler(SheetDialog owner){
			this.owner = new WeakReference<SheetDialog>(owner);
		}
		
		@Override
		public void handleMessage(Message m) {
			try	{
				SheetDialog owner = this.owner.get();
				if(owner != null){
					switch(m.what)
					{
						case 2:
							AppState.openBook(owner.activity, owner.bookId);
							break;
					}
				}
			} catch (Exception e) {
			}
		}
	}	
}
