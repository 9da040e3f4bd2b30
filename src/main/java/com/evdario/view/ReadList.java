/*
 * Shows a screen where the user picks a book, ticks its units and chooses a reading order and
 * repeat flag, then turns the ticked units into a list of audio file paths for the shared
 * AudioPlayer. Choosing a book reloads the unit texts through loadItems. The select-all, clear and
 * invert buttons and row clicks edit the static checked-state map in ChecklistAdapter and keep
 * selectedCount in step with it. Each refreshSelection call also posts a delayed message to
 * ReadHandler, which opens the book stored in AppState.selectedBookId. Starting playback, pressing
 * back or choosing the return menu item all leave through AppState.exitActivity.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evdario.bean.U5;
import com.evdario.courses.BookApi;
import com.evdario.module.ChecklistAdapter;
import com.evdario.module.ViewHolder;
import com.evdario.util.ActivityStack;
import com.evdario.util.AppState;
import com.evdario.util.AudioPlayer;
import com.evdario.util.BookDataStore;
import com.evdario.util.StoragePaths;
import com.evdario.util.WordRepository;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.misavex.library.newconceptuu.R;

/**
 * 连续朗读的设置窗口
 *
 */
public class ReadList extends Activity {

	private Spinner bookSpinner, readWaySpinner;
	private ListView listView = null;
	private ChecklistAdapter adapter;
	private ArrayList<String> itemTexts;
	private Button exitButton, selectAllButton,
				cancelSelectAllButton, invertSelectionButton, readButton;
	private CheckBox readCheckBox;
	private TextView countLabel;
	/**
	 * 已选中的课文单元数
	 */
	private int selectedCount;
	
	/**
	 * Books offered in bookSpinner, in the same order as its entries, so a spinner position is
	 * also an index into this list.
	 */
	private ArrayList<U5> books;
	
	/**
	 * The handler holds only a weak reference to this activity; onDestroy clears its pending
	 * messages.
	 */
	private ReadHandler handler = new ReadHandler(this);

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题
		if (AppState.fullScreen) // 是否全屏
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.readlist);
		// selectedBookId is overwritten before loadBookList runs, so the book lookup in
		// loadBookList compares against this value.
		ActivityStack.push(this);
		AppState.selectedBookId = -3456; //标记进入朗读
		
		bookSpinner = (Spinner) findViewById(R.id.readlistSpinner);
		readWaySpinner = (Spinner) findViewById(R.id.readwaySpinner);
		readCheckBox = (CheckBox) findViewById(R.id.readlistCheckBox);
		listView = (ListView) findViewById(R.id.readListView);
		selectAllButton = (Button) findViewById(R.id.bt_selectall);
		cancelSelectAllButton = (Button) findViewById(R.id.bt_cancelselectall);
		invertSelectionButton = (Button) findViewById(R.id.bt_deselectall);
		countLabel = (TextView) findViewById(R.id.readlistTextView);
		itemTexts = new ArrayList<String>();

		// 按钮[返回点读]
		exitButton = (Button) findViewById(R.id.readlistExit);
		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppState.exitActivity(ReadList.this, ReadList.this);
			}
		});
		
		// Must run before the adapter is built and the listeners are set, because they read books
		// and itemTexts.
		loadBookList();

		adapter = new ChecklistAdapter(itemTexts, ReadList.this);
		listView.setAdapter(adapter);

		// 【全选】
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				for (int i = 0; i < itemTexts.size(); i++) {
					// Ticks every row whether or not it was ticked before, so the count is simply
					// set to the row total.
					ChecklistAdapter.getCheckedStates().put(i, true);
				}
				selectedCount = itemTexts.size();
				refreshSelection();
			}
		});

		// 【取消全选】
		cancelSelectAllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				for (int i = 0; i < itemTexts.size(); i++) {
					// Only rows that are currently ticked reduce the count, so selectedCount
					// reaches zero only if it matched the map beforehand.
					if (ChecklistAdapter.getCheckedStates().get(i)) {
						ChecklistAdapter.getCheckedStates().put(i, false);
						selectedCount -= 1;
					}
				}
				refreshSelection();
			}
		});

		// 【反选】
		invertSelectionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each row flips and moves the count by one. For example, 2 of 5 rows ticked gives
				// 3 of 5 after inverting.
				for (int i = 0; i < itemTexts.size(); i++) {
					if (ChecklistAdapter.getCheckedStates().get(i)) {
						ChecklistAdapter.getCheckedStates().put(i, false);
						selectedCount -= 1;
					} else {
						ChecklistAdapter.getCheckedStates().put(i, true);
						selectedCount += 1;
					}
				}
				refreshSelection();
			}
		});
		
		// 选择一本教材
		bookSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// refreshSelection sets the count text, but the next line replaces it with the app
				// name.
				loadItems(position);
				refreshSelection();
				countLabel.setText(R.string.app_name);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// 选择列表
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row view's tag must be a ViewHolder, as set up by ChecklistAdapter, or this
				// cast fails.
				ViewHolder vh = (ViewHolder) view.getTag();
				vh.checkBox.toggle();

				ChecklistAdapter.getCheckedStates().put(position,
						vh.checkBox.isChecked());
				if (vh.checkBox.isChecked()) {
					selectedCount += 1;
				} else {
					selectedCount -= 1;
				}
				// Unlike the buttons, a row click updates only the label and does not post the
				// delayed open-book message.
				countLabel.setText("已选中" + selectedCount + "项");
			}
		});

		// 按钮[开始朗读]
		readButton = (Button) findViewById(R.id.readlistReadBtn);
		readButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				List<String> list = new ArrayList<String>();
				// Any exception in this block, such as an empty book list, is swallowed, so the
				// screen stays as it is and nothing plays.
				try {
					long bookId = 0;
					int bookIndex = bookSpinner.getSelectedItemPosition();
					int mp3Type = BookApi.extractTypeValue(books.get(bookIndex).getU3(), "TYPE_MP3");
					// When the book's TYPE_MP3 value is 1000 or 2000, row 0 is left out. For
					// example, with 5 rows only rows 1 to 4 can be queued.
					int firstIndex = (mp3Type == 1000 || mp3Type == 2000) ? 1 : 0;
					bookId = books.get(bookIndex).getId();

					// Index i is the unit's position in the book (AppState.chapters) and its unit index.
					for (int i = firstIndex; i < itemTexts.size(); i++) {
						if (ChecklistAdapter.getCheckedStates().get(i)) {
							// AppState.chapters must line up with itemTexts row by row. Units
							// whose path comes back null are dropped from the playlist.
							String mp3file = StoragePaths.getUnitAudioPath(bookId,
									(int) AppState.chapters.get(i).getId(),
									3, i);
							if (mp3file != null) {
								list.add(mp3file);
							}
						}
					}

					// The playlist is loaded before the missing-file check, so it stays loaded
					// even if the user cancels the dialog.
					AudioPlayer.getInstance().reset();
					AudioPlayer.getInstance().setRepeat(readCheckBox.isChecked());
					// The order mode is the read-way spinner position: 0 in order, 1 reverse, 2
					// shuffled, following the labels built in loadBookList.
					AudioPlayer.getInstance().setPlaylist(list,
							readWaySpinner.getSelectedItemPosition());
					final int count = list.size();

					if (AppState.hasMissingFiles(ReadList.this)) { // 含非MP3
						new AlertDialog.Builder(ReadList.this).setIcon(R.drawable.question)
									.setTitle(R.string.msg_hint).setMessage(R.string.msg_mp3lack)
									.setPositiveButton(R.string.str_yes, new
											DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// The player is started only when at least one path
											// was queued; the screen closes in either case.
											if (count > 0) {
												AudioPlayer.getInstance().playNext();
											}
											AppState.exitActivity(ReadList.this, ReadList.this);
										}
									}).setNegativeButton(R.string.str_cancel, new
											DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).create().show();
					} else { // 全为MP3
						if (count > 0) {
							AudioPlayer.getInstance().playNext();
						}
						AppState.exitActivity(ReadList.this, ReadList.this);
					}
				} catch (Exception e) {
					/* ignore */
				}
			}
		});// END 按钮[开始朗读]

	}

	@Override
	protected void onDestroy() {
		try {
			// Drops the pending open-book message so it is not handled after the activity is gone.
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
			/* ignore */
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AppState.exitActivity(ReadList.this, ReadList.this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏
		} else {
			// 竖屏
		}
		// The exit button is shown only when AppState.screenWidth is over 320; orientation itself
		// changes nothing here.
		if (AppState.screenWidth > 320) {
			exitButton.setVisibility(View.VISIBLE);
		} else {
			exitButton.setVisibility(View.GONE);
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 加载列表项目
	 *
	 * @param bookIndex
	 *            教材在列表中的位置
	 */
	private void loadItems(int bookIndex) {
		try {
			List<Map<String, String>> list = WordRepository
						.loadListItems(ReadList.this, books.get(bookIndex).getId());
			// When the book file cannot be read, the previous rows and adapter stay in place.
			if (list == null) {
				AppState.showMessage(ReadList.this, R.string.msg_hint, R.string.msg_nobookfile);
				return;
			}				
			itemTexts.clear();
			for (int i = 0; i < list.size(); i++) {
				Map<String, String> map = list.get(i);
				// Each row's label is the value under the key "text"; a missing key adds a null
				// entry.
				String s = map.get("text");
				itemTexts.add(s);
			}
			if (adapter != null) {
				// Replacing the adapter resets the count to zero for the newly loaded rows.
				selectedCount = 0;
				adapter = new ChecklistAdapter(itemTexts, ReadList.this);
				listView.setAdapter(adapter);
			}
		} catch (Exception e) {
			/* ignore */
		}
	}
	
	/**
	 * 加载可点读的教材清单
	 */
	private void loadBookList() {
		String[] values;
		try {
			books = BookDataStore.listAvailableBooks(this);
			// Returns before any spinner adapter is set, so with no books both spinners stay
			// empty.
			if (books == null || books.size() < 1) {
				AppState.showMessage(ReadList.this, R.string.msg_hint, R.string.msg_nomp3book);
				return;
			}
			// 加载书名列表
			values = new String[books.size()];
			for (int j = 0; j < values.length; j++) {
				values[j] = books.get(j).getU1();
			}

			ArrayAdapter<String> bookAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item, values);
			bookAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			bookSpinner.setAdapter(bookAdapter);
			int idx = 0;
			// Because onCreate has just set selectedBookId to -3456, this finds a match only if a
			// book has that id; otherwise the first book is selected.
			for (int j = 0; j < values.length; j++) {
				if (AppState.selectedBookId == books.get(j).getId()) {
					idx = j;
					break;
				}
			}
			bookSpinner.setSelection(idx);

			// 加载朗读方式选中项目
			final String[] strs = new String[] { "顺序朗读", "倒序朗读", "乱序朗读" };
			ArrayAdapter<String> readwayAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item, strs);
			readwayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			readWaySpinner.setAdapter(readwayAdapter);
		} catch (Exception e) {
			/* ignore */
		}
	}
	
	/** 刷新选中项信息 */
	private void refreshSelection() {
		// Redraws the rows so their checkboxes match the checked-state map.
		adapter.notifyDataSetChanged();
		countLabel.setText("已选中" + selectedCount +"项");
		//延时1秒发送消息
		handler.sendEmptyMessageDelayed(1, 1000);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		// Adds a single item with id 1, which onOptionsItemSelected treats as return.
		menu.add(0, 1, 1, R.string.str_return).setIcon(R.drawable.undo);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Id 1 closes this screen; any other id goes to the home screen.
		if(item.getItemId() == 1) {
			AppState.exitActivity(this, this);
		} else {
			AppState.goHome(this);
		}
		return super.onOptionsItemSelected(item);
	}
	
	private static class ReadHandler extends Handler {
		WeakReference<ReadList> activityRef = null;

		ReadHandler(ReadList readList) {
			activityRef = new WeakReference<ReadList>(readList);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				// If the activity has already been collected, the message is ignored.
				ReadList activity = activityRef.get();
				if (activity != null) {
					switch (msg.what) {
					// Message 1 is the delayed one posted by refreshSelection, and it opens the
					// book with id AppState.selectedBookId.
					case 1:
						AppState.openBook(activity, AppState.selectedBookId);
						break;
					}
				}
			} catch (Exception e) {
				/* ignore */
			}
		}
	}
	
} // END
