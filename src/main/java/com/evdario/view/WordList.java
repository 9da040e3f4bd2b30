/*
 * Shows the word list of one chapter of a book and lets the user move between chapters. onCreate
 * takes the book and chapter ids from the extras and wires the buttons. populateChapters then
 * fills the chapter spinner from WordRepository, picks the starting index and loads that chapter's
 * words into wordItems through loadWordList. WordAdapter reads wordItems and mode on every bind,
 * so a change to either only shows after refreshList. Each row's buttons pass their position to
 * markKnown, addToWordbook, lookupWord, openPractice or playWord, which read that row's map by
 * position.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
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
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evdario.bean.Exercise;
import com.evdario.bean.U7;
import com.evdario.bean.Word;
import com.evdario.courses.BookApi;
import com.evdario.util.ActivityStack;
import com.evdario.util.BookDataStore;
import com.evdario.util.JsBridge;
import com.evdario.util.NetworkUtils;
import com.evdario.util.StringUtils;
import com.evdario.util.WordRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.misavex.library.newconceptuu.R;
import com.evdario.util.AppState;

public class WordList extends Activity {
	private Button bothButton;
	private Button meanButton;
	private Button wordButton;
	// 1=word and meaning; 2=word hidden; 3=meaning hidden
	private byte mode = 1;

	private ListView listView;
	/**
	 * Each entry maps "wl_word", "wl_pronounce" and "wl_meaning" to strings. loadWordList replaces
	 * the whole list instead of clearing it; the adapter still sees the new one because it reads
	 * this field on every call.
	 */
	private List<Map<String, Object>> wordItems = new ArrayList<Map<String, Object>>();
	private WordAdapter adapter;

	private android.widget.Spinner spinner;
	private Typeface typeface;

	private long bookId;
	private long chapterId;
	/**
	 * Spinner position of the shown chapter, also used as the index into AppState.chapters.
	 */
	private int currentIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		// Full screen follows the shared AppState.fullScreen setting at creation; the flag is not
		// read again later.
		if (AppState.fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		setContentView(R.layout.wordlist);
		ActivityStack.push(WordList.this);
		
		// The typeface is loaded once and reused for every row's pronunciation text.
		typeface = Typeface.createFromAsset(this.getAssets(), "segoeui.ttf");

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// AppState.parseLongOr gets StringUtils.defaultBookId as its fallback; a missing
			// chapter id becomes 0, and without extras both ids stay 0. A negative chapter id is
			// read by populateChapters as a spinner index.
			bookId = AppState.parseLongOr(bundle.getString("key_bookid"),
					StringUtils.defaultBookId);
			chapterId = Integer.parseInt(StringUtils.defaultString(
					bundle.getString("key_chapterid"), "0"));
		}

		Button backButton = (Button) findViewById(R.id.wordlistExit);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				exit();
			}
		});

		bothButton = (Button) findViewById(R.id.wordlistBothBtn);
		bothButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Each mode button sets mode, shows its own highlighted drawable with the other
				// two plain, and redraws the rows; the adapter does the actual hiding.
				mode = 1;
				bothButton.setBackgroundResource(R.drawable.btn_wordboth1);
				meanButton.setBackgroundResource(R.drawable.btn_wordmean2);
				wordButton.setBackgroundResource(R.drawable.btn_worden2);
				refreshList();
				return;
			}
		});

		meanButton = (Button) findViewById(R.id.wordlistMeanBtn);
		meanButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mode = 2;
				bothButton.setBackgroundResource(R.drawable.btn_wordboth2);
				meanButton.setBackgroundResource(R.drawable.btn_wordmean1);
				wordButton.setBackgroundResource(R.drawable.btn_worden2);
				refreshList();
				return;
			}
		});

		wordButton = (Button) findViewById(R.id.wordlistWordBtn);
		wordButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mode = 3;
				bothButton.setBackgroundResource(R.drawable.btn_wordboth2);
				meanButton.setBackgroundResource(R.drawable.btn_wordmean2);
				wordButton.setBackgroundResource(R.drawable.btn_worden1);
				refreshList();
				return;
			}
		});

		Button nextButton = (Button) findViewById(R.id.wordlistNextBtn);
		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				nextChapter();
			}
		});

		Button prevButton = (Button) findViewById(R.id.wordlistPrevBtn);
		prevButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				previousChapter();
			}
		});

		listView = (ListView) findViewById(R.id.wordListView);
		listView.setBackgroundColor(Color.WHITE);
				
		spinner = (android.widget.Spinner) findViewById(R.id.wordlistSpinner);

		// populateChapters runs before the adapter exists, so it only fills wordItems; the adapter
		// created next reads that list when the view first asks for its count.
		populateChapters();

		adapter = new WordAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				currentIndex = position;
				// Every spinner selection, including changes made by setSelection in nextChapter
				// and previousChapter, reloads the words of the chapter at that position and
				// redraws the list.
				loadWordList(bookId, AppState.chapters.get(position).getId(), position);
				refreshList();
				return;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Back goes through exit, the same path as the on-screen back button, and is consumed by
	 * returning true.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			exit();
			flag = true;
			break;

		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}

		return flag;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Flips the requested orientation to the opposite of the current one; any other configuration
	 * value leaves it unchanged. It is reached only from options item 9.
	 */
	private void adjustOrientation() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	private void exit() {
		finish();
	}

	private void nextChapter() {
		// Wraps past the last chapter back to index 0, e.g. with 5 chapters index 4 goes to 0.
		// Setting the spinner selection is what triggers the reload.
		currentIndex = currentIndex + 1;
		if (currentIndex >= AppState.chapters.size()) {
			currentIndex = 0;
		}

		spinner.setSelection(currentIndex);
	}

	private void previousChapter() {
		currentIndex = currentIndex - 1;
		if (currentIndex < 1) {
			currentIndex = AppState.chapters.size() - 1;
		}

		spinner.setSelection(currentIndex);
	}

	/**
	 * Flags the row's word in the word book: an unknown word is saved as a new record with
	 * setU4(true), a stored one only has its flag set through setWordFlag, and a message naming
	 * the word is shown either way.
	 */
	private void markKnown(int pos) {
		String wordid = StringUtils.defaultString(
				(String) wordItems.get(pos).get("wl_word"), "");
		String meaning = StringUtils.defaultString(
				(String) wordItems.get(pos).get("wl_meaning"), "");
		String pronounce = StringUtils.defaultString(
				(String) wordItems.get(pos).get("wl_pronounce"), "");

		if (BookDataStore.getWord(WordList.this, wordid) == null) {
			U7 bean = new U7();
			bean.setId(wordid);
			bean.setU1(meaning);
			bean.setU2(pronounce);
			bean.setU4(true);

			BookDataStore.saveWord(WordList.this, bean);
		} else {
			BookDataStore.setWordFlag(WordList.this, wordid, true);
		}

		AppState.showMessage(WordList.this, getResources().getString(
				R.string.msg_hint), "“" + wordid + "”已经在生词本中标记为学会。");

		return;
	}

	/**
	 * Saves the row's word, meaning and pronunciation as a word book record without setting setU4,
	 * then shows a message naming the word.
	 */
	private void addToWordbook(int pos) {
		String wordid = StringUtils.defaultString(
				(String) wordItems.get(pos).get("wl_word"), "");
		String meaning = StringUtils.defaultString(
				(String) wordItems.get(pos).get("wl_meaning"), "");
		String pronounce = StringUtils.defaultString(
				(String) wordItems.get(pos).get("wl_pronounce"), "");

		U7 bean = new U7();
		bean.setId(wordid);
		bean.setU1(meaning);
		bean.setU2(pronounce);

		BookDataStore.saveWord(WordList.this, bean);
		AppState.showMessage(WordList.this, getResources().getString(
				R.string.msg_hint), "“" + wordid + "”已经加入生词本。");

		return;
	}

	private void lookupWord(int pos) {
		// Without a network connection only a notice is shown and no dialog is opened.
		if (!NetworkUtils.isNetworkAvailable(WordList.this)) {
			AppState.showMessage(this, R.string.msg_hint,R.string.msg_notconnect);
			return;
		}

		String wordid = StringUtils.defaultString(
				(String) wordItems.get(pos).get("wl_word"), "");
		JsBridge.showDialog(WordList.this, wordid);
	}

	private void openPractice(int pos) {
		String wordid = StringUtils.defaultString(
				(String) wordItems.get(pos).get("wl_word"), "");
		String pronounce = StringUtils.defaultString(
				(String) wordItems.get(pos).get("wl_pronounce"), "");
		String meaning = StringUtils.defaultString(
				(String) wordItems.get(pos).get("wl_meaning"), "");

		// Word and U7 take these fields in opposite slots: here setU1 gets the pronunciation and
		// setU2 the meaning, while markKnown and addToWordbook do the reverse on U7.
		Word word = new Word();
		word.setId(wordid);
		word.setU1(pronounce);
		word.setU2(meaning);

		StringUtils.openWordDetail(WordList.this, word, null);
	}

	private void playWord(int pos) {
		String wordid = StringUtils.defaultString(
				(String) wordItems.get(pos).get("wl_word"), "");
		String pronounce = StringUtils.defaultString(
				(String) wordItems.get(pos).get("wl_pronounce"), "");
		String meaning = StringUtils.defaultString(
				(String) wordItems.get(pos).get("wl_meaning"), "");
		// The popup gets the row's values in word, meaning, pronunciation order, with null as the
		// last argument.
		StringUtils.showWordPopup(WordList.this, wordid, meaning, pronounce,
				null);

		return;
	}

	private void refreshList() {
		// Only tells the list view to rebind; it does not reload data, so a chapter change must
		// call loadWordList first.
		adapter.notifyDataSetChanged();
	}

	private void populateChapters() {
		try {
			String[] items;
			List<Map<String, String>> listItems = WordRepository.loadListItems(WordList.this,
					bookId);

			if (listItems == null) {
				AppState.showMessage(WordList.this, R.string.msg_hint,
						R.string.msg_nobookfile);
			} else {
				items = new String[listItems.size()];
				this.currentIndex = 0;
				// A negative chapterId is taken as a spinner index, e.g. -3 starts at index 3
				// unless the loop below finds a chapter whose id equals it.
				if (this.chapterId < 0)
					this.currentIndex = (int) (-this.chapterId);

				for (int i = 0; i < listItems.size(); i++) {
					items[i] = listItems.get(i).get("text");
					// AppState.chapters is read with the same index as listItems, so it must
					// have at least as many entries, in the same order.
					if (this.chapterId == AppState.chapters.get(i).getId()) {
						this.currentIndex = i;
					}
				}

				// The type comes from the TYPE_MP3 key of the current book's getU3 value, not from
				// bookId.
				int bookType = BookApi.extractTypeValue(AppState.findBook(AppState.bookId).getU3(), "TYPE_MP3");
				// For book types 1000 and 2000, a missing or zero chapterId starts at index 1 (index 0
				// when there is only one chapter), and a negative one keeps its index. Either way
				// chapterId becomes that chapter's real id, e.g. -2 gives chapters.get(2).getId().
				if (this.chapterId <= 0 && AppState.chapters.size() > 0
						&& (bookType == 1000 || bookType == 2000)) {
					if (this.chapterId == 0 && AppState.chapters.size() > 1)
						this.currentIndex = 1;
					this.chapterId = AppState.chapters.get(this.currentIndex)
							.getId();
				}

				ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
						WordList.this,
						android.R.layout.select_dialog_singlechoice, items);
				spinnerAdapter
						.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
				spinner.setAdapter(spinnerAdapter);
				// This sets the spinner's shown chapter; the explicit loadWordList call below
				// loads its words using chapterId, which the block above may have replaced with
				// the real id.
				spinner.setSelection(this.currentIndex);

				loadWordList(this.bookId, this.chapterId, this.currentIndex);
			}
		} catch (Exception xe) {

		}

		return;
	}

	private void loadWordList(long bookid, long chapterId, int position) {
		try {
			// A fresh list is built on each call; if the repository or a bean throws, the catch
			// keeps whatever rows were added before the failure.
			wordItems = new ArrayList<Map<String, Object>>();
			List<Exercise> beans = WordRepository.loadExamples(
					WordList.this, bookid, chapterId);

			if (beans != null) {
				for (Exercise example : beans) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("wl_word", example.getU1());
					map.put(
							"wl_pronounce",
							example.getU3().length() > 0 ? example
									.getU3() : "");
					map.put("wl_meaning", example.getU2());
					wordItems.add(map);
				}
			}
		} catch (Exception xe) {

		}

		return;
	}

	@Override
	protected Dialog onCreateDialog(int index) {
		return super.onCreateDialog(index);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item 1 leaves through AppState.exitActivity and item 9 toggles the orientation;
		// onOptionsItemSelected dispatches on these ids and sends any other id home.
		menu.add(0, 1, 1, R.string.str_return).setIcon(R.drawable.undo);
		menu.add(0, 9, 3, R.string.app_screen).setIcon(R.drawable.icon_s);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			AppState.exitActivity(WordList.this, WordList.this);
		} else if (item.getItemId() == 9) {
			adjustOrientation();
		} else {
			AppState.goHome(WordList.this);

		}

		return super.onOptionsItemSelected(item);
	}

	private class WordAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public WordAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reads the current wordItems field each time, so a list replaced by loadWordList is
			// counted once notifyDataSetChanged runs.
			return WordList.this.wordItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;

			// Rows are recycled: views are inflated and looked up once and kept in a ViewHolder
			// tag, and later bindings only fetch the holder.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.wordlist_item, null);
				holder.wordView = (TextView) convertView
						.findViewById(R.id.wl_word);
				holder.wordView.setBackgroundColor(Color.WHITE);
				
				holder.pronounceView = (TextView) convertView
						.findViewById(R.id.wl_pronounce);
				holder.wordView.setBackgroundColor(Color.WHITE);
				holder.pronounceView.setTypeface(WordList.this.typeface);

				holder.meaningView = (TextView) convertView
						.findViewById(R.id.wl_meaning);
				holder.wordView.setBackgroundColor(Color.WHITE);

				holder.detailButton = (Button) convertView
						.findViewById(R.id.wl_detail);

				holder.practiceButton = (Button) convertView
						.findViewById(R.id.wl_prac);

				holder.readButton = (Button) convertView
						.findViewById(R.id.wl_Read);

				holder.knowButton = (Button) convertView
						.findViewById(R.id.wl_know);

				holder.addButton = (Button) convertView.findViewById(R.id.wl_Add);
				
				convertView.setBackgroundColor(Color.WHITE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Mode 2 (meaning only) blanks the word and mode 3 (word only) blanks the meaning. Mode 1
			// shows both.
			holder.wordView
					.setText(WordList.this.mode == 2 ? "" : (String) wordItems
							.get(position).get("wl_word"));
			// A non-empty pronunciation is shown in brackets, e.g. "ha" becomes "[ha]"; an empty
			// one leaves the view blank.
			holder.pronounceView
					.setText(((String) wordItems
							.get(position).get("wl_pronounce")).length() > 0 ? "["
							+ (String) wordItems.get(position).get(
									"wl_pronounce") + "]"
							: "");
			holder.meaningView
					.setText(WordList.this.mode == 3 ? "" : (String) wordItems
							.get(position).get("wl_meaning"));
			// Listeners are set again on every bind because a recycled row may now show another
			// position; each one captures the position it was bound with.
			holder.detailButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					WordList.this.lookupWord(position);
				}
			});

			holder.practiceButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					WordList.this.openPractice(position);
				}
			});

			holder.readButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					WordList.this.playWord(position);
				}
			});

			holder.knowButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					WordList.this.markKnown(position);
				}
			});

			holder.addButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					WordList.this.addToWordbook(position);
				}
			});

			return convertView;
		}
	}

	/**
	 * Holds the looked-up views of one row so recycled rows skip findViewById.
	 */
	private final class ViewHolder {
		public TextView wordView;
		public TextView pronounceView;
		public TextView meaningView;
		public Button detailButton;
		public Button practiceButton;
		public Button readButton;
		public Button knowButton;
		public Button addButton;
	}
}
