/*
 * Pages through the words kept by BookDataStore, twenty per page, showing the set counted under
 * filter 1 when learned is true and under filter 2 otherwise. Each loadWords call recounts the
 * words to derive pageCount, clamps page, picks a sort order, copies the U7 records into maps
 * keyed wl_word, wl_pronounce and wl_meaning, and installs a fresh adapter. refreshView then
 * redraws the rows and the page caption. The mode field only changes what the rows show, while row
 * buttons act on the map at their position. A weakly held handler shows a notice two seconds after
 * creation.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdario.bean.U7;
import com.evdario.bean.Word;
import com.evdario.util.ActivityStack;
import com.evdario.util.BookDataStore;
import com.evdario.util.JsBridge;
import com.evdario.util.NetworkUtils;
import com.evdario.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.misavex.library.newconceptuu.R;
import com.evdario.util.AppState;

public class WordPad extends Activity {
	private ListView wordListView = null;
	private boolean learned = false;
	private TextView statusText = null;
	private Button bothButton, meanButton, wordButton;
	/**
	 * 1-based page number; loadWords clamps it into 1..pageCount.
	 */
	private int page = 1;
	/**
	 * Recomputed by every loadWords call from the current word count.
	 */
	private int pageCount = 0;
	private Typeface pronounceTypeface;
	private WordListAdapter adapter;
	/**
	 * One map per word on the current page, at most 20, keyed wl_word, wl_pronounce and
	 * wl_meaning.
	 */
	private List<Map<String, Object>> items;
	/**
	 * 1 shows word and meaning, 2 blanks the meaning, 3 blanks the word; getView reads it on every
	 * bind.
	 */
	private byte mode = 1;
	private PadHandler handler = new PadHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (AppState.fullScreen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.setContentView(R.layout.wordpad);
		// Registered with ActivityStack before any row is loaded.
		ActivityStack.push(this);

		// Applied only to the pronunciation text in each row.
		pronounceTypeface = Typeface.createFromAsset(WordPad.this.getAssets(),
				"segoeui.ttf");

		statusText = (TextView) findViewById(R.id.wordpadTextView);

		Button goback = (Button) findViewById(R.id.wordpadExit);
		goback.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AppState.exitActivity(WordPad.this, WordPad.this);
			}
		});

		Button menubtn = (Button) findViewById(R.id.menuBtnwordpad);
		menubtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				WordPad.this.openOptionsMenu();
			}
		});

		bothButton = (Button) findViewById(R.id.wordpadBothBtn);
		bothButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Each mode button shows its own drawable in the "1" state and the other two in
				// the "2" state.
				mode = 1;
				bothButton.setBackgroundResource(R.drawable.btn_wordboth1);
				meanButton.setBackgroundResource(R.drawable.btn_wordmean2);
				wordButton.setBackgroundResource(R.drawable.btn_worden2);
				refreshView();
			}
		});

		meanButton = (Button) findViewById(R.id.wordpadMeanBtn);
		meanButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mode = 2;
				bothButton.setBackgroundResource(R.drawable.btn_wordboth2);
				meanButton.setBackgroundResource(R.drawable.btn_wordmean1);
				wordButton.setBackgroundResource(R.drawable.btn_worden2);
				refreshView();
			}
		});

		wordButton = (Button) findViewById(R.id.wordpadWordBtn);
		wordButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mode = 3;
				bothButton.setBackgroundResource(R.drawable.btn_wordboth2);
				meanButton.setBackgroundResource(R.drawable.btn_wordmean2);
				wordButton.setBackgroundResource(R.drawable.btn_worden1);
				refreshView();
			}
		});

		Button nextButton = (Button) findViewById(R.id.wordpadNextBtn);
		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				nextPage();
			}
		});

		Button prevButton = (Button) findViewById(R.id.wordpadPrevBtn);
		prevButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				prevPage();
			}
		});

		wordListView = (ListView) findViewById(R.id.wordpadListView);
		wordListView.setBackgroundColor(Color.WHITE);

		wordListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		// loadWords must run first: refreshView calls notifyDataSetChanged on the adapter that
		// loadWords creates, and the field is null until then.
		loadWords(learned);
		refreshView();

		// Message 1 makes PadHandler show AppState.noticeMessage two seconds after the screen
		// opens.
		handler.sendEmptyMessageDelayed(1, 2000);
	}

	protected void onDestroy() {
		try {
			// Drops the pending notice message so it cannot run after the activity is destroyed.
			handler.removeCallbacksAndMessages(null);
		} catch (Exception ex1) {
		}

		super.onDestroy();
	}

	/**
	 * Back goes through AppState.exitActivity like the exit button, and the key is reported as
	 * handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AppState.exitActivity(WordPad.this, WordPad.this);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Holding the activity through a WeakReference keeps a pending message from keeping a
	 * destroyed activity alive; if it was collected the message is ignored, and any exception is
	 * swallowed.
	 */
	private static class PadHandler extends Handler {
		WeakReference<WordPad> activityRef = null;

		PadHandler(WordPad activity) {
			this.activityRef = new WeakReference<WordPad>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				WordPad activity = activityRef.get();
				if (activity != null) {
					switch (msg.what) {
					case 1:
						AppState.showNotice(activity, AppState.noticeMessage);
						break;
					}

				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * The other set may have fewer pages, so paging restarts at page 1.
	 */
	private void toggleFilter() {
		learned = (!learned);
		page = 1;
		loadWords(learned);
		refreshView();
	}

	/**
	 * Wraps past the end: with pageCount 3, page 3 becomes 4 and then 1.
	 */
	private void nextPage() {
		page++;
		if (page > pageCount)
			page = 1;
		loadWords(learned);
		refreshView();
	}

	/**
	 * Wraps before the start: page 1 becomes 0 and then pageCount.
	 */
	private void prevPage() {
		page--;
		if (page < 1)
			page = pageCount;
		loadWords(learned);
		refreshView();
	}

	/**
	 * The flag is written only when the store already has the word, and is set to the opposite of
	 * the list being viewed, so the word leaves the current list on reload; the hint text differs
	 * by which list was shown.
	 */
	private void toggleWord(int which) {
		String strWord = StringUtils.defaultString(
				(String) items.get(which).get("wl_word"), "");
		if (BookDataStore.getWord(this, strWord) != null) {
			BookDataStore.setWordFlag(this, strWord, !learned);
		}

		loadWords(learned);
		refreshView();

		if (learned) {
			AppState.showMessage(
					this,
					getResources().getString(R.string.msg_hint),
					"“" + strWord + "”"
							+ "已经加入生词本。");
		} else {
			AppState.showMessage(
					this,
					getResources().getString(R.string.msg_hint),
					"“" + strWord + "”"
							+ "已经在生词本中标记为学会。");
		}
	}

	private void showDifficultyDialog(int which) {
		String strWord = StringUtils.defaultString(
				(String) items.get(which).get("wl_word"), "");
		WordDifficultyDialog dialog = new WordDifficultyDialog(this,
				strWord);
		dialog.show();
	}

	/**
	 * Checks the network before opening the lookup dialog and only shows a hint when there is
	 * none.
	 */
	private void lookupWord(int which) {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			AppState.showMessage(this, R.string.msg_hint, R.string.msg_notconnect);
			return;
		}

		String strWord = StringUtils.defaultString(
				(String) items.get(which).get("wl_word"), "");
		JsBridge.showDialog(WordPad.this, strWord);
	}

	/**
	 * Word takes the pronunciation in U1 and the meaning in U2. loadWords filled these from
	 * U7 U2 and U1.
	 */
	private void openPractice(int which) {
		String w = StringUtils.defaultString(
				(String) items.get(which).get("wl_word"), "");
		String p = StringUtils.defaultString(
				(String) items.get(which).get("wl_pronounce"), "");
		String m = StringUtils.defaultString(
				(String) items.get(which).get("wl_meaning"), "");
		Word word = new Word();
		word.setId(w);
		word.setU1(p);
		word.setU2(m);

		StringUtils.openWordDetail(this, word, null);
	}

	private void playWord(int which) {
		String w = StringUtils.defaultString(
				(String) items.get(which).get("wl_word"), "");
		String p = StringUtils.defaultString(
				(String) items.get(which).get("wl_pronounce"), "");
		String m = StringUtils.defaultString(
				(String) items.get(which).get("wl_meaning"), "");
		// showWordPopup takes the word, then the meaning, then the pronunciation.
		StringUtils.showWordPopup(this, w, m, p, null);
	}

	/**
	 * Needs an adapter installed by loadWords; the caption shows the page number and page count,
	 * with a prefix chosen by learned.
	 */
	private void refreshView() {
		adapter.notifyDataSetChanged();

		if (learned) {
			statusText.setText("已会单词：" + "第" + page + "页，" + "共" + pageCount
					+ "页");
		} else {
			statusText.setText("不会单词：" + "第" + page + "页，" + "共" + pageCount
					+ "页");
		}

	}

	/**
	 * Example: 45 words gives 45 % 20 = 5, so pageCount is 2 + 1 = 3; 40 words gives exactly 2.
	 * With no words pageCount is 0, and the second clamp leaves page at 0.
	 */
	private void loadWords(boolean learned) {
		int order = 2;

		try {
			int count = BookDataStore.countWords(WordPad.this,
					learned ? 1 : 2);
			if ((count % 20) > 0) {
				pageCount = (count / 20) + 1;
			} else {
				pageCount = count / 20;
			}

			if (page < 1)
				page = 1;
			if (page > pageCount)
				page = pageCount;

			// With sorting enabled the order is 3 for the learned list and 2 otherwise; with it
			// disabled the order is 1 for learned and 0 otherwise.
			if (StringUtils.isSortEnabled(this)) {
				if (learned)
					order = 3;
			} else {
				order = learned ? 1 : 0;
			}

			ArrayList<U7> data = BookDataStore.listWords(
					WordPad.this, page, 20, order);

			// A null result still leaves an empty list, so the adapter's getCount has a list to
			// read.
			items = new ArrayList<Map<String, Object>>();

			if (data != null)
				for (U7 word : data) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("wl_word", word.getId());
					map.put("wl_pronounce", word.getU2());
					map.put("wl_meaning", word.getU1());
					items.add(map);

				}
		} catch (Exception ex) {
		}

		// Runs even after a swallowed exception, so the list shows whatever items holds at that
		// point.
		adapter = new WordListAdapter(WordPad.this);
		wordListView.setAdapter(adapter);
	}

	/**
	 * Accepts only 1..pageCount; with pageCount 5, input 7 shows msg_inputnum1 and blank input
	 * fails to parse and shows msg_inputnum2; the dialog is dismissed in every case.
	 */
	private void showPageDialog() {
		final EditText input = new EditText(this);
		input.setText(page + "");
		input.setInputType(InputType.TYPE_CLASS_NUMBER);

		new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon_page)
				.setTitle("页码从1到" + pageCount + ":")
				.setView(input)
				.setPositiveButton(R.string.str_read,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									String strPage = input.getText().toString()
											.trim();
									int npage = Integer.parseInt(strPage);
									if ((npage > 0) && (npage <= pageCount)) {
										page = npage;
										loadWords(learned);
										refreshView();
									} else {
										AppState.showMessage(WordPad.this,
												R.string.msg_hint,
												R.string.msg_inputnum1);
									}

								} catch (Exception ex) {
									AppState.showMessage(WordPad.this,
											R.string.msg_hint,
											R.string.msg_inputnum2);
								}

								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.str_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).create().show();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens, so item 1's label follows the current value of
		// learned.
		menu.clear();
		menu.add(0, 1, 0,
				learned ? R.string.go_wordno
						: R.string.go_wordyes)
				.setIcon(R.drawable.revert);
		menu.add(0, 5, 3, R.string.go_page).setIcon(
				R.drawable.icon_page);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any id other than 1 or 5 sends the user home.
		if (item.getItemId() == 1) {
			toggleFilter();
		}  else if (item.getItemId() == 5) {
			showPageDialog();
		} else {
			AppState.goHome(WordPad.this);
		}

		return super.onOptionsItemSelected(item);
	}

	// Wordpad item adapter
	private class WordListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public WordListAdapter(Context context) {

			this.inflater = LayoutInflater.from(context);

		}

		public int getCount() {
			return WordPad.this.items.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			WordItemHolder holder;

			if (convertView == null) {
				holder = new WordItemHolder();

				convertView = inflater.inflate(R.layout.wordpad_item, null);

				holder.wordText = (TextView) convertView
						.findViewById(R.id.wl_word);
				holder.wordText.setBackgroundColor(Color.WHITE);

				holder.pronounceText = (TextView) convertView
						.findViewById(R.id.wl_pronounce);
				holder.pronounceText.setBackgroundColor(Color.WHITE);
				holder.pronounceText.setTypeface(pronounceTypeface);

				holder.meaningText = (TextView) convertView
						.findViewById(R.id.wl_meaning);
				holder.meaningText.setBackgroundColor(Color.WHITE);

				holder.detailBtn = (Button) convertView
						.findViewById(R.id.wl_detail);
				holder.readBtn = (Button) convertView.findViewById(R.id.wl_Read);
				holder.practiceBtn = (Button) convertView
						.findViewById(R.id.wl_prac);
				holder.knowBtn = (Button) convertView.findViewById(R.id.wl_know);
				holder.setupBtn = (Button) convertView
						.findViewById(R.id.wl_setup);

				convertView.setBackgroundColor(Color.WHITE);

				convertView.setTag(holder);

				// Set only when a row is inflated, not on rebind; changing the list goes through
				// loadWords, which installs a new adapter.
				if (learned) {
					holder.knowBtn.setBackgroundResource(R.drawable.add);
				} else {
					holder.knowBtn.setBackgroundResource(R.drawable.accept);
				}
			} else {

				holder = (WordItemHolder) convertView.getTag();
			}

			holder.wordText
					.setText(mode == 3 ? "" : (String) items.get(position)
							.get("wl_word"));

			// The pronunciation is wrapped in brackets only when it is non-empty, e.g. "abc"
			// becomes "[abc]"; an empty value leaves the field blank.
			holder.pronounceText.setText(
					((String) items.get(position).get("wl_pronounce")).length() > 0 ? "["
							+ (String) items.get(position).get("wl_pronounce")
							+ "]" : "");

			holder.meaningText.setText((mode == 2) ? "" : (String) items.get(
					position).get("wl_meaning"));

			// Listeners are set again on every bind because each one captures this call's
			// position.
			holder.detailBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					lookupWord(position);
				}
			});

			holder.practiceBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					openPractice(position);
				}
			});

			holder.readBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					playWord(position);
				}
			});

			holder.knowBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					toggleWord(position);
				}
			});

			holder.setupBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showDifficultyDialog(position);
				}
			});

			// Tapping the word or meaning text opens the same difficulty dialog as the setup button.
			holder.wordText.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showDifficultyDialog(position);
				}
			});

			holder.meaningText.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showDifficultyDialog(position);
				}
			});

			return convertView;
		}

	}

	// Wordpad item holder
	private final class WordItemHolder {
		public TextView wordText;
		public TextView pronounceText;
		public TextView meaningText;
		public Button readBtn;
		public Button practiceBtn;
		public Button detailBtn;
		public Button knowBtn;
		public Button setupBtn;
	}
}
