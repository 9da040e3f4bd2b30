/*
 * Full-screen table-of-contents dialog that lists AppState.chapters with a radio button on each
 * row and opens the chosen chapter. The adapter's selectedPosition starts at AppState.pageIndex
 * and changes when any part of a row is tapped. The load button reads it and calls
 * AppState.openChapter with the one-based chapter number, but only when the selection differs from
 * the current index, then closes. onStop resets AppState.activeDialog to 0 and clears the
 * activity, list and adapter references.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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

import com.evdario.util.AppState;

import me.misavex.library.newconceptuu.R;

public class ContentsDialog extends Dialog {

	private ListView contentsList;
	private Activity activity;
	private ContentsAdapter adapter;
	
	public ContentsDialog(Activity context) {
		super(context, AppState.getApiLevel() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.activity = context;
		// The window fills the screen, and it also hides the status bar when the app runs full
		// screen.
		if(AppState.fullScreen){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; Android rejects the request
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(AppState.fullScreen){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.contents);
		
		((Button) findViewById(R.id.contentsLoadBtn))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// -1 is the adapter's "nothing selected" default; a negative pageIndex
						// also ends up here.
						if (adapter.getSelectedPosition() < 0) {
							AppState.showMessage(activity, R.string.msg_hint,
									R.string.msg_bmnone);
						} else {
							// Example: with pageIndex 2 and row 4 selected, chapter 5 opens.
							// Selecting row 2 only closes the dialog, so the current chapter is
							// not reloaded.
							if (adapter.getSelectedPosition() != AppState.pageIndex) {
								AppState.openChapter(activity, activity, adapter
										.getSelectedPosition() + 1);
							}

							dismiss();
						}
					}
				});
		
		((Button) findViewById(R.id.contentsCloseBtn))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
					}
				});
		
		contentsList = (ListView) findViewById(R.id.contentsList);
		// A transparent cache hint stops the list from drawing its default dark background while
		// it scrolls over the white rows.
		contentsList.setCacheColorHint(Color.TRANSPARENT);
		contentsList.setBackgroundColor(Color.WHITE);
		setupList();
	}

	@Override
	protected void onStop() {
		AppState.activeDialog = 0;
		activity = null;
		contentsList = null;
		adapter = null;
		super.onStop();
	}

	private void setupList() {
		loadAdapter();
		// 处理点击列表某一项事件
		contentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps elsewhere on the row only show a hint. Selection changes come from the
				// listeners that getView sets on each text view and radio button.
				AppState.showMessage(activity, R.string.msg_hint, R.string.msg_hint);
			}
		});
	}

	/**
	 * 加载目录列表中的数据
	 */
	private void loadAdapter() {
		// With no chapters loaded, no adapter is attached and the list stays empty.
		if (AppState.chapters != null) {
			adapter = new ContentsAdapter(activity);
			adapter.setSelectedPosition(AppState.pageIndex);
			contentsList.setAdapter(adapter);
		}
	}

	private final class ContentsViewHolder {
		public TextView pageText;
		public TextView titleText;
		public TextView subtitleText;
		public RadioButton radioButton;
	}

	private class ContentsAdapter extends BaseAdapter {
		/**
		 * -1 means no row is selected.
		 */
		private int selectedPosition = -1;
		private LayoutInflater inflater;

		public ContentsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
			// Notifying the list makes it call getView again, so only the newly selected row's
			// radio button is drawn checked.
			notifyDataSetChanged();
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		@Override
		public int getCount() {
			// AppState.chapters is non-null here because loadAdapter creates the adapter only when
			// it is.
			return AppState.chapters.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows read AppState.chapters by position directly instead of going through getItem or
			// getItemId.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ContentsViewHolder holder;

			// The row is inflated only when there is no recycled view. Its child views are cached
			// in the tag so later binds skip findViewById.
			if (convertView == null) {
				holder = new ContentsViewHolder();
				convertView = inflater.inflate(R.layout.row_contents, null);
				holder.pageText = (TextView) convertView
						.findViewById(R.id.tvcPage);
				holder.pageText.setBackgroundColor(Color.WHITE);
				holder.titleText = (TextView) convertView
						.findViewById(R.id.tvcTitle1);
				holder.titleText.setBackgroundColor(Color.WHITE);
				holder.subtitleText = (TextView) convertView
						.findViewById(R.id.tvcTitle2);
				holder.subtitleText.setBackgroundColor(Color.WHITE);
				holder.radioButton = (RadioButton) convertView
						.findViewById(R.id.rbContents);

				convertView.setBackgroundColor(Color.WHITE);
				convertView.setTag(holder);
			} else {
				holder = (ContentsViewHolder) convertView.getTag();
			}
			// Row numbers are one-based: position 0 shows "1.". The listeners are rebound on every
			// call because a recycled view can show a different position.
			holder.pageText.setText((position + 1) + ".");
			holder.pageText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setSelectedPosition(position);
				}
			});
			holder.titleText.setText(AppState.chapters.get(position).getU1());
			holder.titleText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setSelectedPosition(position);
				}
			});
			holder.subtitleText.setText(AppState.chapters.get(position)
					.getU2());
			holder.subtitleText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setSelectedPosition(position);
				}
			});
			// The radio button's id is set to the row position.
			holder.radioButton.setId(position);
			holder.radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setSelectedPosition(position);
				}
			});
			// The checked state is recomputed on every bind, so a recycled row does not keep the
			// check from its previous position.
			holder.radioButton.setChecked(selectedPosition == position);
			return convertView;
		}
	}
}
