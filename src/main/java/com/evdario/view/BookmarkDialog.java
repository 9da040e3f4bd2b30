/*
 * Lists the read records returned by BookDataStore.listReadRecords in a full-screen dialog, with
 * one radio button per row, and lets the user act on the one selected row. The inner adapter holds
 * the selected position and reads rows straight from the dialog's bookmarks list. Each
 * loadBookmarks call replaces both the list and the adapter, which also resets the selection to
 * -1. The top, delete and load buttons do nothing but show a hint until a row is selected. Delete
 * asks for confirmation first, and load opens the record and closes the dialog.
 */
package com.evdario.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evdario.bean.U6;
import com.evdario.util.BookDataStore;
import com.evdario.util.StringUtils;

import java.util.ArrayList;

import me.misavex.library.newconceptuu.R;
import com.evdario.util.AppState;

/*
 * Bookmark Dialog Screen
 */
public class BookmarkDialog extends Dialog {
	/**
	 * Used by the button handlers and the adapter; onStop sets it to null along with every other
	 * field.
	 */
	private Context context = null;
	private ListView bookmarkList;
	private BookmarkAdapter adapter;
	/**
	 * Rows shown by the adapter, indexed by list position; getCount and getView read this field
	 * directly, so it must hold the list the current adapter was built for.
	 */
	private ArrayList<U6> bookmarks = null;

	public BookmarkDialog(Context context) {
		// API levels above 6 get R.style.dialog1, older ones get R.style.dialog0.
		super(context, AppState.getApiLevel() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.context = context;

		if (AppState.fullScreen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Filling both dimensions makes the dialog cover the whole screen instead of wrapping its
		// content.
		getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call
		// must stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (AppState.fullScreen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.bookmarks);

		Button goTopBtn = (Button) findViewById(R.id.bmTopBtn);
		goTopBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// selected stays -1 until a row's text or radio is tapped, and a fresh adapter
				// from loadBookmarks starts at -1 again.
				if (adapter.getSelected() < 0) {
					AppState.showMessage(context, R.string.msg_hint,
							R.string.msg_bmnone);
					return;
				}

				// Passes the selected record's id and U1, with U7 taken from the first record in
				// the list, then reloads the list from the store.
				BookDataStore.updateReadCount(
						context,
						BookmarkDialog.this.bookmarks.get(
								BookmarkDialog.this.adapter.getSelected())
								.getId(),
						BookmarkDialog.this.bookmarks.get(
								BookmarkDialog.this.adapter.getSelected()).getU1(),
						BookmarkDialog.this.bookmarks.get(0).getU7());
				loadBookmarks();
			}
		});

		Button deleteBtn = (Button) findViewById(R.id.bmDelBtn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (adapter.getSelected() < 0) {
					AppState.showMessage(context, R.string.msg_hint,
							R.string.msg_bmnone);
					return;
				}

				// The selected index is read again when the user confirms, not when this dialog
				// opens.
				new AlertDialog.Builder(context)
						.setIcon(R.drawable.icon_bookmark)
						.setTitle(R.string.msg_confirmbookmark)
						.setPositiveButton(R.string.str_delete,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										BookDataStore
												.deleteReadRecord(context,
														bookmarks.get(
																adapter.getSelected()).getId(),
														bookmarks.get(
																adapter.getSelected())
																.getU1());
										// Reloading installs a new adapter, so after a delete no
										// row is selected.
										loadBookmarks();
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
		});

		Button loadBtn = (Button) findViewById(R.id.bmLoadBtn);
		loadBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (adapter.getSelected() < 0) {
					AppState.showMessage(context, R.string.msg_hint,
							R.string.msg_bmnone);
					return;
				}

				StringUtils.openReadRecord(context, null,
						bookmarks.get(adapter.getSelected()));

				// The list is dropped before dismissing; onStop also sets it to null.
				bookmarks = null;

				BookmarkDialog.this.dismiss();
			}
		});

		Button closeBtn = (Button) findViewById(R.id.bmCloseBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BookmarkDialog.this.dismiss();
			}

		});

		bookmarkList = (ListView) findViewById(R.id.bookmarkList);
		// With a transparent cache hint the white background shows through while the list scrolls.
		bookmarkList.setCacheColorHint(Color.TRANSPARENT);
		bookmarkList.setBackgroundColor(Color.WHITE);

		setupList();
	}

	/**
	 * Resets AppState.activeDialog to 0 and releases the context, views and data before the
	 * superclass stops the dialog.
	 */
	protected void onStop() {
		AppState.activeDialog = 0;
		context = null;
		bookmarkList = null;
		adapter = null;
		bookmarks = null;
		super.onStop();
	}

	/**
	 * The item click only shows a hint; selection comes from the listeners getView puts on each
	 * row's text and radio button.
	 */
	private void setupList() {
		loadBookmarks();

		bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				AppState.showMessage(context,
						R.string.msg_hint, R.string.msg_hint);
			}

		});
	}

	private void loadBookmarks() {

		// Only a non-null result gets a new adapter and with it a cleared selection.
		bookmarks = BookDataStore.listReadRecords(context, 0L);

		if (bookmarks != null) {
			adapter = new BookmarkAdapter(context);
			bookmarkList.setAdapter(adapter);
		}
	}

	// Bookmark item adapter
	private class BookmarkAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		/**
		 * -1 means no row is selected; otherwise a position in bookmarks.
		 */
		private int selected = -1;

		public BookmarkAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);

		}

		/**
		 * notifyDataSetChanged rebinds the visible rows, so each radio is redrawn as checked only
		 * when its position equals the new value, keeping one row checked.
		 */
		public void setSelected(int position) {
			selected = position;
			notifyDataSetChanged();
		}

		public int getSelected() {
			return selected;
		}

		public int getCount() {
			return BookmarkDialog.this.bookmarks.size();
		}

		/**
		 * Rows read bookmarks directly, so neither getItem nor getItemId is used to bind them.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses a recycled row through its holder, and binds text, click listeners and check
		 * state again on every call because a reused view may now stand at a different position.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			BookmarkHolder holder;

			if (convertView == null) {
				holder = new BookmarkHolder();

				convertView = inflater.inflate(R.layout.row_bookmark, null);

				holder.nameText = (TextView) convertView
						.findViewById(R.id.tvbook);
				holder.nameText.setBackgroundColor(Color.WHITE);

				holder.chapterText = (TextView) convertView
						.findViewById(R.id.tvchapter);
				holder.chapterText.setBackgroundColor(Color.WHITE);

				holder.radio = (RadioButton) convertView
						.findViewById(R.id.bmRadioButton);

				convertView.setBackgroundColor(Color.WHITE);
				convertView.setTag(holder);

			} else {
				holder = (BookmarkHolder) convertView.getTag();
			}

			holder.nameText.setText(bookmarks.get(position).getU3());
			holder.nameText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setSelected(position);
				}

			});
			holder.chapterText.setText(bookmarks.get(position).getU4());
			holder.chapterText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setSelected(position);
				}

			});
			holder.radio.setId(position);
			holder.radio.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setSelected(position);
				}

			});
			// Set on every bind so a recycled row does not keep the check of the row it showed
			// before.
			holder.radio.setChecked(selected == position);

			return convertView;
		}

	}

	/**
	 * Caches the row's child views in the row's tag so getView skips findViewById on reuse.
	 */
	private final class BookmarkHolder {
		public TextView nameText;
		public TextView chapterText;
		public RadioButton radio;
	}

}
