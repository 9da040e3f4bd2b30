/*
 * Lets the user manage the books stored by BookDataStore: pick one in a list, then move it to the
 * top, delete it, check it for an upgrade or pack it. The list is rebuilt by reloadBooks, whose
 * fresh SortAdapter tracks the chosen row as a position into books. After a change, the dialog
 * reloads its own list and then refreshes what lies behind it: it calls reloadBooks on the
 * activity when that activity is exactly a Shelf, and otherwise reloads AppState.currentPage into
 * the given WebView. The upgrade check runs off the UI thread in UpgradeTask, and its result code
 * decides whether the upgrade starts. onStop clears the shared fields and the
 * AppState.activeDialog marker.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evdario.bean.U5;
import com.evdario.util.BookActions;
import com.evdario.util.BookDataStore;
import com.evdario.util.WebPageLoader;

import java.util.ArrayList;

import me.misavex.library.newconceptuu.R;
import com.evdario.util.AppState;

public class SortDialog extends Dialog {

	private Activity activity = null;
	/**
	 * After a change, this view is reloaded with AppState.currentPage whenever the activity is not
	 * a Shelf.
	 */
	private WebView webView = null;
	private ListView sortList;
	private SortAdapter adapter;
	private ArrayList<U5> books;
	/**
	 * Id of the book being checked; UpgradeTask.doInBackground writes it and onPostExecute reads
	 * it.
	 */
	private long selectedId = 0;

	public SortDialog(Activity activity, WebView webView) {
		super(activity, AppState.getApiLevel() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.activity = activity;
		this.webView = webView;
		if(AppState.fullScreen)
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(AppState.fullScreen)
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.shelf_sort);

		Button sTopBtn =  (Button) this.findViewById(R.id.sortsTopBtn);
		sTopBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A selection of -1 means no row has been chosen since the last reload, so a hint
				// is shown instead.
				if(adapter.getSelected() < 0){
					AppState.showMessage(SortDialog.this.activity, R.string.msg_hint, R.string.msg_sortsnone);
				}else{
					// Finds the largest U6 value, never below 0. For example, with values 2, 5 and
					// 3 the selected book gets 6, one above every other book; if all values are 0
					// or less, it gets 1.
					int highest = 0;
					for(int i = 0; i < books.size(); i++){
						if(highest < books.get(i).getU6())
							highest = books.get(i).getU6();
					}
					U5 book = books.get(adapter.getSelected());
					book.setU6(highest + 1);
					BookDataStore.saveBook(SortDialog.this.activity, book);
					// Reloading also resets the selection to none, because reloadBooks installs a
					// new adapter.
					reloadBooks();
					// This is an exact class match, so a subclass of Shelf takes the WebView
					// branch instead.
					if(SortDialog.this.activity.getClass().equals(Shelf.class)){
						((Shelf)activity).reloadBooks();
					}else{
						WebPageLoader.load(SortDialog.this.activity, SortDialog.this.webView, AppState.currentPage);
					}
				}
			}
		});
		
		Button sDeleteBtn =  (Button) this.findViewById(R.id.sortsDelBtn);
		sDeleteBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(adapter.getSelected() < 0){
					AppState.showMessage(SortDialog.this.activity, R.string.msg_hint, R.string.msg_sortsnone);
				}else{
					// Offers three choices: the positive button calls removeBookData with the flag
					// true, the neutral one calls removeBook, and the negative one only closes the
					// prompt.
					new AlertDialog.Builder(SortDialog.this.activity).setIcon(R.drawable.openbook)
					.setTitle(R.string.msg_hint)
					.setMessage(R.string.msg_confirmbook)
					.setPositiveButton(R.string.str_deleteall, new DialogInterface.OnClickListener(){
						
						public void onClick(DialogInterface dialog, int which) {
							try	{
								// The selected position is read again when the button is pressed.
								// Any exception is swallowed, and the lists are then not
								// refreshed.
								BookDataStore.removeBookData(SortDialog.this.activity, books.get(adapter.getSelected()).getId(), true);
								reloadBooks();
								if(SortDialog.this.activity.getClass().equals(Shelf.class)){
									((Shelf)activity).reloadBooks();
								}else{
									WebPageLoader.load(SortDialog.this.activity, SortDialog.this.webView, AppState.currentPage);
								}
							} catch (Exception e) {
							}
						}
					}).setNeutralButton(R.string.str_delete, new DialogInterface.OnClickListener(){
						
						public void onClick(DialogInterface dialog, int which) {
							try	{
								BookDataStore.removeBook(SortDialog.this.activity, books.get(adapter.getSelected()).getId());
								reloadBooks();
								if(SortDialog.this.activity.getClass().equals(Shelf.class)){
									((Shelf)activity).reloadBooks();
								}else{
									WebPageLoader.load(SortDialog.this.activity, SortDialog.this.webView, AppState.currentPage);
								}
							} catch (Exception e) {
							}
						}
					}).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener(){
						
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
				}
			}
		});
		
		Button sUpgradeBtn =  (Button) this.findViewById(R.id.sortsUpdateBtn);
		sUpgradeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(adapter.getSelected() < 0){
					AppState.showMessage(SortDialog.this.activity, R.string.msg_hint, R.string.msg_sortsnone);
				}else{
					new AlertDialog.Builder(SortDialog.this.activity).setIcon(R.drawable.openbook)
					.setTitle(R.string.msg_hint)
					.setMessage(R.string.msg_confirmupgrade)
					.setPositiveButton(R.string.str_upgrade, new DialogInterface.OnClickListener(){
						
						public void onClick(DialogInterface dialog, int which) {
							// Starts the background check for the selected book; the outcome is
							// handled in UpgradeTask.onPostExecute.
							startUpgrade();
						}
					}).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener(){
						
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
				}
			}
		});
		
		Button sPackBtn =  (Button) this.findViewById(R.id.sortsPackBtn);
		sPackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(adapter.getSelected() < 0){
					AppState.showMessage(SortDialog.this.activity, R.string.msg_hint, R.string.msg_sortsnone);
				}else{
					// The book handed to packBook is looked up by id through AppState, rather than
					// taken from this dialog's list.
					U5 book = AppState.findBook(books.get(adapter.getSelected()).getId());
					AppState.packBook(SortDialog.this.activity, book);
				}
			}
		});
		
		Button sCloseBtn =  (Button) this.findViewById(R.id.sortsCloseBtn);
		sCloseBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SortDialog.this.dismiss();
			}
		});

		this.sortList = (ListView) this.findViewById(R.id.sortsList);
		this.sortList.setCacheColorHint(Color.TRANSPARENT);
		this.sortList.setBackgroundColor(Color.WHITE);
		initList();
	}

	/* (non-Javadoc)
	 * @see android.app.Dialog#onStop()
	 */
	@Override
	protected void onStop() {
		// Resets the AppState.activeDialog marker to 0, as PicDialog does, and releases the
		// references to the activity, list, adapter, books and WebView.
		AppState.activeDialog = 0;
		this.activity = null;
		this.sortList = null;
		this.adapter = null;
		this.books = null;
		this.webView = null;
		super.onStop();
	}

	/**
	 * Adapter over books by position. selected holds the chosen position, or -1 for none, and it
	 * drives which radio button is checked.
	 */
	private class SortAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		private int selected = -1;
		
		public SortAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);		
		}

		/**
		 * notifyDataSetChanged redraws the rows, so the previously checked radio button clears and
		 * the new one is checked.
		 */
		public void setSelected(int selected) {
			this.selected = selected;
			this.notifyDataSetChanged();
		}

		public int getSelected() {
			return this.selected;
		}

		@Override
		public int getCount() {
			return SortDialog.this.books.size();
		}

		@Override
		public Object getItem(int position) {
			// No item objects or ids are exposed; callers read books by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final View view;
			// Rows are recycled. A new row is inflated and its child views are cached in a
			// ViewHolder tag; a reused row supplies its holder instead.
			if (convertView == null) {
				holder = new ViewHolder();
				view = this.inflater.inflate(R.layout.row_shelfsort, null);
				holder.cover = (ImageView) view.findViewById(R.id.sortsImageView);
				holder.title = (TextView) view.findViewById(R.id.sortsTitle);
				holder.title.setBackgroundColor(Color.WHITE);
				holder.subtitle = (TextView) view.findViewById(R.id.sortsTitle2);
				holder.subtitle.setBackgroundColor(Color.WHITE);
				holder.version = (TextView) view.findViewById(R.id.sortsVersion);
				holder.version.setBackgroundColor(Color.WHITE);
				holder.radio = (RadioButton) view.findViewById(R.id.sortsRadioButton);
				view.setBackgroundColor(Color.WHITE);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}	
			
			// Listeners are attached again on every bind, because a recycled row may now show a
			// different position. Each child view of the row selects that row's position.
			holder.cover.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setSelected(position);
				}
			});
			
			holder.title.setText(SortDialog.this.books.get(position).getU1());
			holder.title.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setSelected(position);
				}
			});
			
			holder.subtitle.setText(SortDialog.this.books.get(position).getU2());
			holder.subtitle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setSelected(position);
				}
			});
			
			holder.version.setText("[" + SortDialog.this.books.get(position).getU4() + "]");
			holder.version.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setSelected(position);
				}
			});
			
			// The radio button's view id is set to its position in the list.
			holder.radio.setId(position);
			holder.radio.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setSelected(position);
				}
			});
			// Recomputed on every bind, so a recycled row does not keep a stale check.
			holder.radio.setChecked(this.selected == position);
			
			return view;
		}

	}

	/**
	 * Child views of one row, stored as the row's tag so that a recycled row needs no findViewById
	 * lookups.
	 */
	private final class ViewHolder {
		public ImageView cover;
		public TextView title;
		public TextView subtitle;
		public TextView version;
		public RadioButton radio;
	}

	/**
	 * Must run after sortList is assigned. A plain item click on the list only shows a hint
	 * message; choosing a book goes through the child listeners set in getView.
	 */
	private void initList() {
		reloadBooks();
		this.sortList.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppState.showMessage(SortDialog.this.activity, R.string.msg_hint, R.string.msg_sorts01);
			}
		});
	}
	
	/**
	 * A new adapter on each reload also clears the selection. When listBooks returns null, the
	 * list shows no books.
	 */
	private void reloadBooks(){
		this.books = BookDataStore.listBooks(this.activity);
		if(this.books == null) this.books = new ArrayList<U5>();
		if(this.books != null){
			this.adapter = new SortAdapter(this.activity);
			this.sortList.setAdapter(adapter);
		}
	}

	private void startUpgrade(){
		// Passes the id of the selected book, so the selection must be a valid position into
		// books.
		new UpgradeTask().execute(new Long[]{this.books.get(this.adapter.getSelected()).getId()});
	}
	
	/**
	 * Per AsyncTask, onPreExecute and onPostExecute run on the UI thread, while doInBackground
	 * runs on a worker thread.
	 */
	private class UpgradeTask extends AsyncTask<Long, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			Toast.makeText(SortDialog.this.activity, "正在检查读物新版本，请稍等。", Toast.LENGTH_SHORT).show();
		}
		

		@Override
		protected Integer doInBackground(Long... params) {
			Integer result = 0;
			
			//获得参数ID.
			SortDialog.this.selectedId = params[0];
			// Runs the book state check off the UI thread; the integer code it returns is passed
			// to onPostExecute.
			result = BookActions.checkBookState(SortDialog.this.activity, SortDialog.this.selectedId);
			
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(Integer result) {
			try	{
				// Code 6 refreshes the views behind the dialog, passes the id to
				// AppState.upgradeBook and closes the dialog. Code 5 reloads both lists and leaves
				// the dialog open. Codes 1 to 4, and any other value, only show a message.
				if(result == 6){
					Toast.makeText(SortDialog.this.activity, "开始升级当前读物，请稍等。", Toast.LENGTH_SHORT).show();
					if(SortDialog.this.activity.getClass().equals(Shelf.class)){
						((Shelf)activity).reloadBooks();
					}else{
						WebPageLoader.load(SortDialog.this.activity, SortDialog.this.webView, AppState.currentPage);
					}
					AppState.upgradeBook(SortDialog.this.activity, SortDialog.this.selectedId);
					SortDialog.this.dismiss();
				}else if(result == 5){
					Toast.makeText(SortDialog.this.activity, "当前读物不需升级，请继续使用。", Toast.LENGTH_LONG).show();
					reloadBooks();
					if(SortDialog.this.activity.getClass().equals(Shelf.class)){
						((Shelf)activity).reloadBooks();
					}else{
						WebPageLoader.load(SortDialog.this.activity, SortDialog.this.webView, AppState.currentPage);
					}
				}else if(result == 1){
					AppState.showMessage(SortDialog.this.activity, R.string.msg_hint, R.string.msg_cannotwoolib);
				}else if(result == 2){
					Toast.makeText(SortDialog.this.activity, "获取本地读物数据出错，请重试。", Toast.LENGTH_LONG).show();
				}else if(result == 3){
					Toast.makeText(SortDialog.this.activity, "获取服务器读物数据出错，请重试。", Toast.LENGTH_LONG).show();
				}else if(result == 4){
					Toast.makeText(SortDialog.this.activity, "数据处理出错，请重试。", Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(SortDialog.this.activity, "处理出现异常，请重试。", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e){
			}
		}

		@Override
		protected void onCancelled() {

		}
	}
}
