/*
 * Shows one course's lesson list full screen and opens the lesson whose icon is tapped. The kind
 * given to the constructor picks the header text from titles, and loadRows uses it to choose which
 * LessonCatalog list fills rows. DirAdapter draws each row straight from rows. A tap on a row's
 * icon calls openItem, which may record the lesson with BookDataStore, opens it on a background
 * thread, and then refreshes the Shelf on the UI thread. onStop resets AppState.activeDialog to 0
 * and nulls the shared fields.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdario.util.AppState;
import com.evdario.util.BookDataStore;
import com.evdario.util.JsBridge;
import com.evdario.util.StoragePaths;
import com.evdario.courses.LessonCatalog;

import me.misavex.library.newconceptuu.R;

public class DirListDialog extends Dialog
{
	private Activity activity;
	/**
	 * Selects the course; onCreate reads titles[kind], so only 0 to 4 have a header, and loadRows
	 * maps the same value to a catalog list.
	 */
	private byte kind;
	private ListView listView;
	/**
	 * One entry per lesson: element 0 is parsed as the numeric id, 1 is the title and 2 the
	 * subtitle.
	 */
	private String[][] rows;
	private DirAdapter adapter;
	private String[] titles =
	{ "新概念英语第一册", "新概念英语第二册", "新概念英语第三册", "新概念英语第四册", "ABC基础发音" };

	public DirListDialog(Activity activity, byte kind)
	{
		// The theme depends on the API level: above 6 uses dialog1, otherwise dialog0.
		super(activity, AppState.getApiLevel() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.activity = activity;
		this.kind = kind;
		if (AppState.fullScreen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (AppState.fullScreen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.dir_list);

		TextView tv = (TextView)findViewById(R.id.dirTitle);
		tv.setText(titles[kind]);

		Button btn = (Button)findViewById(R.id.dirCloseBtn);
		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dismiss();
			}
		});

		listView = (ListView)findViewById(R.id.dirList);
		// A cache colour hint of 0 is transparent, which turns off the list's scrolling fill so
		// the white background set next stays visible while scrolling.
		listView.setCacheColorHint(0);
		listView.setBackgroundColor(Color.WHITE);

		refresh();
	}

	@Override
	protected void onStop()
	{
		// openItem, loadRows and getView all read fields cleared here, so this instance is not
		// refreshed or reopened after it stops.
		AppState.activeDialog = 0;
		activity = null;
		listView = null;
		adapter = null;
		rows = null;
		titles = null;
		super.onStop();
	}

	private void refresh()
	{
		loadRows();
	}

	private void openItem(final int index)
	{
		try
		{
			// A non-numeric id makes parseLong throw; the empty catch below swallows it, so
			// nothing opens and nothing is recorded.
			final long id = Long.parseLong(rows[index][0]);

			// Only an available book is recorded with BookDataStore, under its course kind, its
			// row index, its lesson title and the course title; the open below runs either way.
			if (StoragePaths.isBookAvailable(id))
			{
				BookDataStore.addLocalBook(activity, kind, index, id, rows[index][1], titles[kind]);
			}

			// The book opens off the UI thread, and the shelf refresh is posted back to the UI
			// thread. The thread keeps its own reference, since onStop clears the field.
			final Activity activity = this.activity;
			new Thread()
			{
				public void run()
				{
					JsBridge.openBookById(activity, id);
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							// The check compares the exact class, so a subclass of Shelf is not
							// reloaded.
							if (activity.getClass().equals(Shelf.class))
								((Shelf)activity).reloadBooks();
						}
					});
				}
			}.start();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Mapping of kind to list: 0 beginner, 1 elementary, 2 intermediate, 4 pronunciation, and any
	 * other value, including 3, advanced.
	 */
	private void loadRows()
	{
		rows = null;
		LessonCatalog catalog = new LessonCatalog();
		if (kind == 0)
		{
			rows = catalog.getBeginnerLessons();
		}
		else if (kind == 1)
		{
			rows = catalog.getElementaryLessons();
		}
		else if (kind == 2)
		{
			rows = catalog.getIntermediateLessons();
		}
		else if (kind == 4)
		{
			rows = catalog.getPronunciationCourses();
		}
		else
		{
			rows = catalog.getAdvancedLessons();
		}

		// When the catalog returns null, no adapter is set and the list stays empty.
		if (rows != null)
		{
			adapter = new DirAdapter(activity);
			listView.setAdapter(adapter);
		}
	}

	private final class RowHolder
	{
		public TextView indexView;
		public TextView titleView;
		public TextView subtitleView;
		public ImageView iconView;
	}

	private class DirAdapter extends BaseAdapter
	{

		private LayoutInflater inflater;
		private int selected = -1;

		public DirAdapter(Context context)
		{
			this.inflater = LayoutInflater.from(context);
		}

		/**
		 * The count comes straight from rows, which loadRows has already checked for null; getItem
		 * and getItemId return fixed values because rows are read directly by position.
		 */
		public int getCount()
		{
			return rows.length;
		}

		public Object getItem(int position)
		{
			return null;
		}

		public long getItemId(int position)
		{
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			RowHolder holder;

			if (convertView == null)
			{
				holder = new RowHolder();
				// A new row is inflated only when there is no recycled view; its views go into a
				// RowHolder stored as the tag, so a reused row skips the lookups.
				convertView = inflater.inflate(R.layout.dir_row, null);

				holder.indexView = (TextView)convertView.findViewById(R.id.dirIndex);
				holder.indexView.setBackgroundColor(Color.WHITE);
				holder.titleView = (TextView)convertView.findViewById(R.id.dirTitle);
				holder.titleView.setBackgroundColor(Color.WHITE);
				holder.subtitleView = (TextView)convertView.findViewById(R.id.dirTitle2);
				holder.subtitleView.setBackgroundColor(Color.WHITE);

				holder.iconView = (ImageView)convertView.findViewById(R.id.dirImageView);
				convertView.setBackgroundColor(Color.WHITE);
				convertView.setTag(holder);
			}
			else
			{
				holder = (RowHolder)convertView.getTag();
			}

			// Numbering starts at 1, so position 0 shows "1.".
			holder.indexView.setText(position + 1 + ".");
			holder.titleView.setText(rows[position][1]);
			holder.subtitleView.setText(rows[position][2]);

			holder.iconView.setId(position);
			// A new listener is set on every bind, so a recycled icon opens the lesson at its
			// current position, not the one it was first drawn for.
			holder.iconView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					openItem(position);
				}
			});

			return convertView;
		}

	}
}
