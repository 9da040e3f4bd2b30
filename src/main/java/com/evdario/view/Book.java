/*
 * Shows the cover screen of the current book in full screen and sends the user on from it.
 * onCreate wires the buttons in turn: exit the app, set the interface language, open the book, and
 * pay, which is hidden when the package is already licensed. It then fills price, productId and
 * pageCount from the book found by AppState.bookId, loads the cover into the image view and clears
 * the cache directory. The options menu either toggles full screen, saving the choice, or exits
 * the app.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.evdario.bean.U5;
import com.evdario.util.ActivityStack;
import com.evdario.util.AppState;
import com.evdario.util.BookActions;
import com.evdario.util.BookDataStore;
import com.evdario.util.StoragePaths;

import me.misavex.library.newconceptuu.R;

/**
 * 主窗口，显示图书封面。
 */
public class Book extends Activity {
	private ImageView imageView;		// 图书封面图控件
	/**
	 * Set from the book's U7 value by loadBookInfo and left at 0 if that lookup throws.
	 */
	private int pageCount;
	private float price;				// 图书价格
	private String productId;			// 产品ID
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, which comes after it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		
		setContentView(R.layout.book);
		ActivityStack.push(this);				// 自己放入Activity栈中

		// 绑定控件与事件
		// 退出
		Button bookExit = (Button) findViewById(R.id.bookExit);
		bookExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 退出应用程序
				AppState.exitApp(Book.this);
			}
		});
		
		// English
		Button bookEnglish = (Button) findViewById(R.id.bookEnglish);
		bookEnglish.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 设置本次运行中的英语界面语言
				AppState.languageMode = 5;
				// languageMode is assigned first so that chooseLanguage, given this activity for
				// both arguments, works with the newly chosen mode.
				AppState.chooseLanguage(Book.this, Book.this);
			}
		});
		
		// 中文
		Button bookChinese = (Button) findViewById(R.id.bookChinese);
		bookChinese.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 设置本次运行中的中文界面语言
				AppState.languageMode = 1;
				AppState.chooseLanguage(Book.this, Book.this);			
			}
		});
		
		// 开始
		Button bookGo = (Button) findViewById(R.id.bookGo);
		bookGo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				// 打开图书入口				
				AppState.openBook(Book.this, Book.this);	
			}
		});
		
		// 购买		
		Button bookPay = (Button) findViewById(R.id.bookPay);
		// The licence is checked once, at creation, so the pay button keeps the state it got here
		// until the activity is created again.
		final boolean isPaid = BookDataStore.isPackageLicensed(Book.this);
		if (!isPaid) {
			// The listener reads price and productId only when clicked, so it passes the values
			// that loadBookInfo sets further down, not the values the fields held when the
			// listener was made.
			bookPay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 显示购买窗口
					BookActions.showPayDialog(Book.this, price, productId);					
				}
			});
		} else {
			// 如果不需要购买，则彻底隐藏该按钮
			bookPay.setVisibility(View.GONE);
		}

		// The image view has to be found before loadCover below, which draws the cover into it.
		imageView = (ImageView) findViewById(R.id.bookImageView);
		// 装载图书相关信息
		loadBookInfo();				
		// 装载封面图片
		BookActions.loadCover(Book.this, imageView);		
		
		// Runs on every creation of this screen, after the cover load has been requested.
		StoragePaths.clearCacheDir();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)	{
		boolean returnValue=false;
		
		// Back leaves the whole app through AppState.exitApp and returns true, so the default
		// finish does not run as well; every other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnValue=true; // 返回true，意味消费掉了该按键事件
			AppState.exitApp(this);
		}else{
			//返回false，让系统去处理（比如菜单按键的响应）
			returnValue=super.onKeyDown(keyCode, event);
		}
		
		return returnValue;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {	
		// 屏幕方向改变时被调用
		super.onConfigurationChanged(newConfig);		
		
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}
	}

	/**
	 * 切换全屏幕/非全屏幕
	 */
	private void toggleFullScreen() {
		// The flags are chosen from the state before the flip: when full screen,
		// force-not-fullscreen is set and fullscreen cleared, and the reverse otherwise.
		if (AppState.fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);			
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		// The shared flag is inverted only after the window flags change, then stored as "1" or
		// "0" under PREF_FULLSCREEN so later screens and runs read the new state.
		AppState.fullScreen = !AppState.fullScreen;			
		BookDataStore.putKeyValue(this, "PREF_FULLSCREEN", AppState.fullScreen ? "1" : "0");
	}	
	
	
	/**
	 * 装载图书相关信息
	 */
	private void loadBookInfo() {
		// Any exception is swallowed so that onCreate always goes on to load the cover.
		try {
			U5 book = AppState.findBook(AppState.bookId);
			// The price is fixed at 2.0 for every book. It is set after findBook, which gives null
			// for an unknown book, so then price keeps 2.0 while productId stays null and pageCount 0.
			price = 2.0f;				
			productId = book.getU1();
			pageCount = book.getU7();
		} catch (Exception e) {			
		}	
	}

	// app action begin -------------------------------------
	@Override
    protected Dialog onCreateDialog(int id) {		

		return super.onCreateDialog(id);
	}

	/**
	 * The full-screen item's label is picked from AppState.fullScreen when the menu is built; id 2
	 * toggles and id 1 quits in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 创建系统菜单
		menu.add(Menu.NONE, 2, 2, AppState.fullScreen ? R.string.app_screen1 : R.string.app_screen2).setIcon(R.drawable.icon_setup);
		menu.add(Menu.NONE, 1, 3, R.string.app_quit).setIcon(R.drawable.icon_close);
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 处理系统菜单事件
		switch (item.getItemId()) {
			// Only id 2 toggles; any other id, which here can only be the quit item 1, exits the
			// app.
			case 2:
				// 切换全屏幕/非全屏幕
				toggleFullScreen();
				break;
			default:
				// 退出应用
				AppState.exitApp(Book.this);
		}

		return super.onOptionsItemSelected(item);
	}
	// app action end =====================================
}
