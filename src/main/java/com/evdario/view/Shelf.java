/*
 * Shows a full-screen shelf screen: a list of rows, each with three cover buttons. Rows 0, 1 and
 * the last row hold fixed entries that open dialogs or other screens through AppState, and row 2
 * shows the first three visible books that BookDataStore returns into the books field. Each open
 * action shows the progress bar and posts message 2 to ShelfHandler, which hides the bar 2000 ms
 * later through a weak reference to the activity. onResume restores AppState and rebuilds the list
 * when its session or book list is null. Back and the quit menu item both leave through
 * AppState.exitApp.
 */
package com.evdario.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdario.bean.U5;
import com.evdario.courses.BookApi;
import com.evdario.util.ActivityStack;
import com.evdario.util.AppState;
import com.evdario.util.BookDataStore;
import com.evdario.util.JsBridge;

import java.lang.ref.WeakReference;
import java.util.List;

import me.misavex.library.newconceptuu.R;

public class Shelf extends Activity {
	/**
	 * Hidden in onCreate, shown by openBook and openBookById, and hidden again only by message 2
	 * in ShelfHandler.
	 */
	private ProgressBar progressBar;
	private ListView listView;
	private ShelfAdapter adapter;
	/**
	 * Read by getView, bindBookSlot and openBook on every call; null or short lists leave the book
	 * slots of row 2 blank.
	 */
	private List<U5> books ;
	
	/**
	 * Built when the field is initialised, so it is bound to the thread that creates the activity;
	 * it holds the activity only weakly.
	 */
	private ShelfHandler handler = new ShelfHandler(this);	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.shelf);							
		// AppState is initialised before anything below calls into it, and the screen is pushed
		// onto ActivityStack so it can be tracked with the others.
		AppState.initialize(this);
		ActivityStack.push(this);		
		final Button btnLib = (Button) findViewById(R.id.shelfLibBtn);
		btnLib.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {							
				AppState.openLibrary(Shelf.this);				
			}
		});							
		final Button btnHouse = (Button) findViewById(R.id.shelfHouseBtn);
		btnHouse.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {							
			    AppState.openHouse(Shelf.this, Shelf.this, 0);			
			}
		});
		
		this.progressBar=(ProgressBar)this.findViewById(R.id.shelfPB);		
		// The bar starts hidden and appears only while a book is being opened.
		progressBar.setVisibility(View.GONE);		
		
		
		this.listView = (ListView) findViewById(R.id.shelf_list);
		// Books must be loaded before the adapter is set, because getView reads the books field as
		// soon as the list lays out its rows.
		this.loadBooks();
		this.adapter = new ShelfAdapter(this);		
		listView.setAdapter(adapter);
	}
	@Override
	protected void onResume() {
		// When AppState has lost its session or its book list, state is restored and the adapter
		// rebuilt so the shelf reflects the restored data.
		if(AppState.session==null||AppState.books==null){
			AppState.restore(this);
			this.reloadBooks();
	    } 
	    super.onResume();
	}	
	
	@Override
	protected void onDestroy() {
		try {		
			// Drops every pending message and callback, so a delayed hide message cannot reach
			// this activity after it is destroyed; any failure here is ignored so super.onDestroy
			// still runs.
			this.handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {}		
		super.onDestroy();
	}	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back quits through AppState.exitApp instead of only finishing this screen, and the key is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	AppState.exitApp(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	    	
	    }		
		super.onConfigurationChanged(newConfig);
	}

	private void toggleOrientation() {
		// Requests the opposite orientation; any other orientation value leaves the current
		// request unchanged.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	private void toggleFullscreen() {
		// When full screen is on, it forces the non-full-screen flag and clears FLAG_FULLSCREEN;
		// otherwise it does the reverse. Each branch clears the opposing flag so the two are never
		// set together.
		if (AppState.fullScreen) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow()
					.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		// The flag is flipped only after the window has changed, then stored as "1" or "0" under
		// PREF_FULLSCREEN.
		AppState.fullScreen = !AppState.fullScreen;
		BookDataStore
				.putKeyValue(this, "PREF_FULLSCREEN",
						"" + (AppState.fullScreen ? 1 : 0));
	}
    
	
   private void loadBooks(){
	   // Called once from onCreate before the adapter exists; reloadBooks repeats the same query
	   // later.
	   this.books=BookDataStore.listVisibleBooks(this,3);
   }
   
	public void reloadBooks(){
		try{		
			this.books=null;
		    // The same query as loadBooks; a fresh adapter is then set so every row is inflated
		    // again from the new list. If the query throws, books stays null and the book slots
		    // render blank.
		    this.books=BookDataStore.listVisibleBooks(this,3);
			this.adapter = new ShelfAdapter(this);		
			listView.setAdapter(adapter); 
			listView.invalidate();
		}catch(Exception e){
        	
        }
	}
	private void showDialog(byte which) {
		try { 	
			// The dialog is sized to the width and height settings of this activity's window.
			DirListDialog dlg=new DirListDialog(this, which);				
			WindowManager.LayoutParams params=new WindowManager.LayoutParams();
			params.copyFrom(dlg.getWindow().getAttributes());		
			params.width=this.getWindow().getAttributes().width;
			params.height=this.getWindow().getAttributes().height;			 			
		    // The copied attributes are applied after show().
		    dlg.show();
			dlg.getWindow().setAttributes(params);
		} catch (Exception e) {}
	}	
	
	
    private void openBook(int idx){		  
		// An index past the end, or a null list, returns before the progress bar is shown, so
		// nothing needs hiding.
		if(books==null||idx>books.size()-1) return;
	    this.progressBar.setVisibility(View.VISIBLE);	    
	    try {
	    	// Failures while opening are swallowed; the delayed message below still hides the bar.
	    	AppState.openBook(this, books.get(idx));
		} catch (Exception e) {}	
	    // Hides the progress bar after two seconds whatever the result, because nothing here
	    // reports when the book has finished opening.
	    this.handler.sendEmptyMessageDelayed(2,2000);
    }
    
    
    private void openBookById(final int bookId){		  					
	    this.progressBar.setVisibility(View.VISIBLE);	    		
	    try {
            // The bridge call runs off the main thread, so this method returns at once and the bar
            // is hidden on the same two-second timer as openBook.
            new Thread(){
    	    	@Override
    	    	public void run() {  		   	  	
    	    		JsBridge.openBookById(Shelf.this, bookId);
    	    	}
            }.start();         
        } catch (Exception e) {} 
		this.handler.sendEmptyMessageDelayed(2,2000);
    }
    
	/**
	 * Fills one column of a row: the title, the cover button and up to four type icons, each
	 * chosen from one field of the book's type value. With enabled false the column is blanked
	 * and its button made invisible, so the button's space stays reserved.
	 */
	private void bindBookSlot(TextView titleTV,  Button bookBtn, ImageView bookIcon, ImageView wordsIcon, ImageView mp3Icon, ImageView testIcon, boolean enabled,final int idx) {
		try {
			if(enabled){
				// An enabled call with an index out of range changes nothing, so the column keeps
				// the state it was inflated with.
				if(!(books==null||idx>books.size()-1)){						
					// The value of getU1 becomes the title text.
					titleTV.setText(books.get(idx).getU1());
					bookBtn.setVisibility(View.VISIBLE);
					// Each click listener captures its own idx, so the button opens the book it
					// was bound to.
					bookBtn.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {							
							Shelf.this.openBook(idx);
						}
					});
					// The one type value is read by four separate extractTypeValue calls, one per
					// field name.
					int type=books.get(idx).getU3();				
					int typeValue=BookApi.extractTypeValue(type, "TYPE_WORD");
				    // Cover choice: 20, 30 and 90 each have their own cover, and every other
				    // value, for example 10 or 25, falls back to default_cover.
				    if(typeValue<=10){
				    	bookBtn.setBackgroundResource(R.drawable.default_cover);
				    }else if(typeValue==20){
				    	bookBtn.setBackgroundResource(R.drawable.default_cover2);
				    }else if(typeValue==30){
				    	bookBtn.setBackgroundResource(R.drawable.default_cover1);
				    }else if(typeValue==90){
				    	bookBtn.setBackgroundResource(R.drawable.default_cover5);
				    }else{
				    	bookBtn.setBackgroundResource(R.drawable.default_cover);
				    }			    		
				    bookIcon.setVisibility(View.VISIBLE);
					// Values of 1 or less show booktype1b, 2 shows booktype1c, and every other
					// value shows booktype1a.
					typeValue=BookApi.extractTypeValue(type, "TYPE_BOOK");
					if(typeValue<=1){
						bookIcon.setImageResource(R.drawable.booktype1b);
					}else if(typeValue==2){
						bookIcon.setImageResource(R.drawable.booktype1c);
					}else if(typeValue==3){
						bookIcon.setImageResource(R.drawable.booktype1a);
					}else if(typeValue==4||typeValue==5||typeValue==6){
						bookIcon.setImageResource(R.drawable.booktype1a);
					}else if(typeValue==7||typeValue==8){
						bookIcon.setImageResource(R.drawable.booktype1a);
					}else if(typeValue==9){
						bookIcon.setImageResource(R.drawable.booktype1a);
					}else{
						bookIcon.setImageResource(R.drawable.booktype1a);
					}					
					typeValue=BookApi.extractTypeValue(type, "TYPE_WORDS");
				    // The words and test icons follow the same rule: any positive value shows the
				    // icon, and zero or below hides it.
				    if(typeValue>0){
				    	wordsIcon.setVisibility(View.VISIBLE);
				    	wordsIcon.setImageResource(R.drawable.booktype2a);
				    }else{
				    	wordsIcon.setVisibility(View.GONE);
				    }
					typeValue=BookApi.extractTypeValue(type, "TYPE_MP3");				
					// 1000 and 6000 share booktype3a, 2000 and 7000 share booktype3b, 8000 shows
					// booktype3c and 9000 booktype3d; any other value, such as 3000, hides the
					// icon.
					if(typeValue<=0){					
						mp3Icon.setVisibility(View.GONE);
					}else if(typeValue==9000){
						mp3Icon.setVisibility(View.VISIBLE);
						mp3Icon.setImageResource(R.drawable.booktype3d);
					}else if(typeValue==1000){
						mp3Icon.setVisibility(View.VISIBLE);
						mp3Icon.setImageResource(R.drawable.booktype3a);
					}else if(typeValue==2000){
						mp3Icon.setVisibility(View.VISIBLE);
						mp3Icon.setImageResource(R.drawable.booktype3b);
					}else if(typeValue==6000){
						mp3Icon.setVisibility(View.VISIBLE);
						mp3Icon.setImageResource(R.drawable.booktype3a);
					}else if(typeValue==7000){
						mp3Icon.setVisibility(View.VISIBLE);
						mp3Icon.setImageResource(R.drawable.booktype3b);
					}else if(typeValue==8000){
						mp3Icon.setVisibility(View.VISIBLE);
						mp3Icon.setImageResource(R.drawable.booktype3c);
					}else{
						mp3Icon.setVisibility(View.GONE);
					}
				    typeValue=BookApi.extractTypeValue(type, "TYPE_TEST");
				    if(typeValue>0){
				    	testIcon.setVisibility(View.VISIBLE);
				    	testIcon.setImageResource(R.drawable.booktype4a);
				    }else{
				    	testIcon.setVisibility(View.GONE);
				    }
				}
			}else{
				// INVISIBLE rather than GONE keeps the button's space, so the other columns stay
				// where they are in the row.
				titleTV.setText("");
				bookBtn.setVisibility(View.INVISIBLE);
				bookIcon.setVisibility(View.GONE);
			    wordsIcon.setVisibility(View.GONE);
			    mp3Icon.setVisibility(View.GONE);
			    testIcon.setVisibility(View.GONE);
			}
		} catch (Exception e) {} 
	}  
	
	
	/**
	 * Holds the views of one row: three titles and three buttons, plus four icons per column. The
	 * A, B, C and D icons are passed to bindBookSlot as the book, words, mp3 and test icons, in
	 * that order.
	 */
	private final class ItemHolder {
        public TextView titleView1, titleView2, titleView3;
        public Button button1, button2, button3;
        public ImageView iconA1,iconA2,iconA3;
        public ImageView iconB1,iconB2,iconB3;
        public ImageView iconC1,iconC2,iconC3;
        public ImageView iconD1,iconD2,iconD3;
    }
	
    public class ShelfAdapter extends BaseAdapter {    	
        private LayoutInflater inflater;        
        /**
         * Only the length and the element values are read; nothing writes the array, so every
         * element stays 0.
         */
        int[] slots=new int[4];
        public ShelfAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);        
        }

        public int getCount() {
        	// With four slots this returns 4, so the list always has rows 0 to 3 whatever the
        	// number of books.
        	return (slots.length>3?slots.length:3);
        }

        public Object getItem(int position) {
            // Returns the array element for the row, which is 0 for every row.
            return slots[position];
        }
        public long getItemId(int position) {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
        	View rowView=null;
        	// The first book index for this row, at three per row; the 6 subtracted below skips
        	// the two rows that hold no books. For example, position 2 gives 6, so its columns
        	// read books 0, 1 and 2.
        	int idx=position*3;
            try {        	
                ItemHolder holder = null;    
                // rowView starts null, so a new row is inflated and its holder filled on every call.
                // convertView is never reused, which is why each branch below sets every view of
                // its columns.
                if (rowView == null) {  
                    holder = new ItemHolder();       
                   	rowView = this.inflater.inflate(R.layout.shelf_list_item, null);                                          
                    holder.titleView1 = (TextView)rowView.findViewById(R.id.shefTV1);
                    holder.titleView2 = (TextView)rowView.findViewById(R.id.shefTV2);
                    holder.titleView3 = (TextView)rowView.findViewById(R.id.shefTV3);
                    holder.button1 = (Button)rowView.findViewById(R.id.shefBtn1);
                    holder.button2 = (Button)rowView.findViewById(R.id.shefBtn2);
                    holder.button3 = (Button)rowView.findViewById(R.id.shefBtn3);
                    holder.iconA1 = (ImageView) rowView.findViewById(R.id.bookTypeIVa1);
                    holder.iconA2 = (ImageView) rowView.findViewById(R.id.bookTypeIVa2);
                    holder.iconA3 = (ImageView) rowView.findViewById(R.id.bookTypeIVa3);
                    holder.iconB1 = (ImageView) rowView.findViewById(R.id.bookTypeIVb1);
                    holder.iconB2 = (ImageView) rowView.findViewById(R.id.bookTypeIVb2);
                    holder.iconB3 = (ImageView) rowView.findViewById(R.id.bookTypeIVb3);
                    holder.iconC1 = (ImageView) rowView.findViewById(R.id.bookTypeIVc1);
                    holder.iconC2 = (ImageView) rowView.findViewById(R.id.bookTypeIVc2);
                    holder.iconC3 = (ImageView) rowView.findViewById(R.id.bookTypeIVc3);
                    holder.iconD1 = (ImageView) rowView.findViewById(R.id.bookTypeIVd1);
                    holder.iconD2 = (ImageView) rowView.findViewById(R.id.bookTypeIVd2);
                    holder.iconD3 = (ImageView) rowView.findViewById(R.id.bookTypeIVd3);
                    rowView.setTag(holder);                  
                }
                // Rows 0, 1 and the last row hold fixed entries; row 2 shows the first three shelf books.
                if(position==0){       
                	// Row 0 holds three fixed covers that open dialogs 4, 0 and 1; their icons are
                	// hidden because they are not books.
                	holder.titleView1.setText("");
                	holder.button1.setVisibility(View.VISIBLE); 
                	holder.button1.setBackgroundResource(R.drawable.oralbook0);                	
                	holder.button1.setOnClickListener(new OnClickListener(){						
    					@Override
    					public void onClick(View v) {							
    						Shelf.this.showDialog((byte)4);
    					}
                	 });
                	holder.iconA1.setVisibility(View.GONE); 
                	holder.iconB1.setVisibility(View.GONE); 
                	holder.iconC1.setVisibility(View.GONE); 
                	holder.iconD1.setVisibility(View.GONE);
                	holder.titleView2.setText("");                	
                	holder.button2.setVisibility(View.VISIBLE); 
                	holder.button2.setBackgroundResource(R.drawable.ncbooka);                	
                	holder.button2.setOnClickListener(new OnClickListener(){						
    					@Override
    					public void onClick(View v) {							
    						Shelf.this.showDialog((byte)0);
    					}
                	 });                	                	                	
                	holder.iconA2.setVisibility(View.GONE); 
                	holder.iconB2.setVisibility(View.GONE); 
                	holder.iconC2.setVisibility(View.GONE); 
                	holder.iconD2.setVisibility(View.GONE);
                	holder.titleView3.setText("");
                	holder.button3.setVisibility(View.VISIBLE); 
                	holder.button3.setBackgroundResource(R.drawable.ncbookb);                                	
                	holder.button3.setOnClickListener(new OnClickListener(){						
    					@Override
    					public void onClick(View v) {							
    						Shelf.this.showDialog((byte)1);
    					}
                	 });                	
                	holder.iconA3.setVisibility(View.GONE); 
                	holder.iconB3.setVisibility(View.GONE); 
                	holder.iconC3.setVisibility(View.GONE); 
                	holder.iconD3.setVisibility(View.GONE);
                }else if(position<3){  
                	// Row 1 is fixed as well: its first two columns open dialogs 2 and 3, and the
                	// third opens a book by id on a background thread.
                	if(position==1){
	                	holder.titleView1.setText("");
	                	holder.button1.setVisibility(View.VISIBLE); 
	                	holder.button1.setBackgroundResource(R.drawable.ncbookc);
	                	holder.button1.setOnClickListener(new OnClickListener(){						
	    					@Override
	    					public void onClick(View v) {							
	    						Shelf.this.showDialog((byte)2);
	    					}
	                	 });
	                	holder.iconA1.setVisibility(View.GONE); 
	                	holder.iconB1.setVisibility(View.GONE); 
	                	holder.iconC1.setVisibility(View.GONE); 
	                	holder.iconD1.setVisibility(View.GONE);
                	}else if(books!=null&&books.size()>idx+0-6){			                	
                		bindBookSlot(holder.titleView1, holder.button1, holder.iconA1, holder.iconB1, holder.iconC1, holder.iconD1, true,idx+0-6);
                	}else{			                		
                		bindBookSlot(holder.titleView1, holder.button1, holder.iconA1, holder.iconB1, holder.iconC1, holder.iconD1, false,idx+0-6);
                	}					           		  
                	if(position==1){
	                	holder.titleView2.setText("");
	                	holder.button2.setVisibility(View.VISIBLE); 
	                	holder.button2.setBackgroundResource(R.drawable.ncbookd);
	                	holder.button2.setOnClickListener(new OnClickListener(){						
	    					@Override
	    					public void onClick(View v) {							
	    						Shelf.this.showDialog((byte)3);
	    					}
	                	 });
	                	holder.iconA2.setVisibility(View.GONE); 
	                	holder.iconB2.setVisibility(View.GONE); 
	                	holder.iconC2.setVisibility(View.GONE); 
	                	holder.iconD2.setVisibility(View.GONE);
                	}else if(books!=null&&books.size()>idx+1-6){			                	
                		bindBookSlot(holder.titleView2, holder.button2, holder.iconA2, holder.iconB2, holder.iconC2, holder.iconD2, true,idx+1-6);
                	}else{			                		
                		bindBookSlot(holder.titleView2, holder.button2, holder.iconA2, holder.iconB2, holder.iconC2, holder.iconD2, false,idx+1-6);
                	}  
                	if(position==1){
	                	holder.titleView3.setText("");
	                	holder.button3.setVisibility(View.VISIBLE); 
	                	holder.button3.setBackgroundResource(R.drawable.ncbooks);                                	
	                	holder.button3.setOnClickListener(new OnClickListener(){						
	    					@Override
	    					public void onClick(View v) {							
	    						// The id is passed to the bridge unchanged.
	    						Shelf.this.openBookById(10272);
	    					}
	                	 });                	
	                	holder.iconA3.setVisibility(View.GONE); 
	                	holder.iconB3.setVisibility(View.GONE); 
	                	holder.iconC3.setVisibility(View.GONE); 
	                	holder.iconD3.setVisibility(View.GONE);
                	}else if(books!=null&&books.size()>idx+2-6){						
                		bindBookSlot(holder.titleView3, holder.button3, holder.iconA3, holder.iconB3, holder.iconC3, holder.iconD3, true,idx+2-6);            		
                	}else{			                		
                		bindBookSlot(holder.titleView3, holder.button3, holder.iconA3, holder.iconB3, holder.iconC3, holder.iconD3, false,idx+2-6);
                	} 	
                }else{       
                	// Every other row, which with getCount at 4 means row 3 only, holds the card
                	// list, catalog and sort entries.
                	holder.titleView1.setText("");
                	holder.button1.setVisibility(View.VISIBLE); 
                	holder.button1.setBackgroundResource(R.drawable.cardlist);                	
                	holder.button1.setOnClickListener(new OnClickListener(){						
						@Override
						public void onClick(View v) {							
							AppState.openCardList(Shelf.this);
						}
                	 });
                	holder.iconA1.setVisibility(View.GONE); 
                	holder.iconB1.setVisibility(View.GONE); 
                	holder.iconC1.setVisibility(View.GONE); 
                	holder.iconD1.setVisibility(View.GONE);
                	holder.titleView2.setText("");
                	holder.button2.setVisibility(View.VISIBLE); 
                	holder.button2.setBackgroundResource(R.drawable.default_cover7);
                	holder.button2.setOnClickListener(new OnClickListener(){						
						@Override
						public void onClick(View v) {	
							AppState.openCatalog(Shelf.this);
						}
                	 });                	                	                	
                	holder.iconA2.setVisibility(View.GONE); 
                	holder.iconB2.setVisibility(View.GONE); 
                	holder.iconC2.setVisibility(View.GONE); 
                	holder.iconD2.setVisibility(View.GONE);
                	holder.titleView3.setText("");
                	holder.button3.setVisibility(View.VISIBLE); 
                	holder.button3.setBackgroundResource(R.drawable.default_cover4);
                	holder.button3.setOnClickListener(new OnClickListener(){						
						@Override
						public void onClick(View v) {	
							AppState.openSortDialog(Shelf.this, null);
						}
                	 });                	
                	holder.iconA3.setVisibility(View.GONE); 
                	holder.iconB3.setVisibility(View.GONE); 
                	holder.iconC3.setVisibility(View.GONE); 
                	holder.iconD3.setVisibility(View.GONE);
                }                  
             } catch (Exception e) {  	
             }           
             // If anything above throws, the row is returned as far as it was filled, or null if
             // inflation itself failed.
             return rowView;  
        }      
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The third argument sets the display order, so bookmarks, screen, about and quit appear
		// in that order; the second is the id that onOptionsItemSelected matches.
		menu.add(0, 4, 0, R.string.msg_bmlist).setIcon(
				R.drawable.icon_bookmark);
		menu.add(0, 9, 1, R.string.app_screen).setIcon(
				R.drawable.icon_s);
		menu.add(0, 2, 2, R.string.app_aboutus).setIcon(
				R.drawable.icon_us);		
		menu.add(0, 1, 3, R.string.app_quit).setIcon(
				R.drawable.icon_close);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Id 3 toggles full screen, 1 quits, 9 toggles orientation and 4 opens bookmarks; any
		// other id, including the about item's 2, shows the about screen.
		if (item.getItemId() == 3) {
			this.toggleFullscreen();
		} else if (item.getItemId() == 1) {
			AppState.exitApp(this);
		} else if (item.getItemId() == 9) {
			this.toggleOrientation();
		} else if (item.getItemId() == 4) {
			AppState.openBookmarks(this);
		} else {
			AppState.showAbout(this);
		}
		// The superclass result is returned after the action has run.
		return super.onOptionsItemSelected(item);
	}
	
	
	private static class ShelfHandler extends Handler { 
		/**
		 * A weak reference lets a delayed message stay queued without keeping a finished activity
		 * in memory; handleMessage checks for null before using it.
		 */
		WeakReference<Shelf> activityRef = null;		
	    ShelfHandler(Shelf activity) {
	    	activityRef = new WeakReference<Shelf>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
        	try {
        		final Shelf activity = activityRef.get(); 
				if (activity != null) {					
					// Only message 2, the two-second hide posted by openBook and openBookById, is
					// handled; any other message is ignored.
					switch (msg.what) {
					case 2:
						activity.progressBar.setVisibility(View.GONE);
						break;					
					}				
				}
			} catch (Exception e) {
			    
			}
		}
	};
   
}
