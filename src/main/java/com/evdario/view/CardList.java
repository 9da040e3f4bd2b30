/*
 * Shows a paged list of word cards, 20 per page, in one of three modes: word and meaning, meaning
 * only, or word only. onCreate wires the controls, restores the saved page and sends a delayed
 * message to CardHandler. That handler loads the page, then shows an ad and keeps refreshing it on
 * a timer until onDestroy removes all pending messages. loadPageData works out the page count,
 * clamps and saves the current page, reads that page's words into cardData and builds a new
 * WordCardAdapter, and refreshList only notifies that adapter. Each card's buttons look the word
 * up online, open its detail, read it aloud or add it to the word book, and for non-VIP users
 * purchasedCount limits that last action.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdario.bean.U7;
import com.evdario.bean.Word;
import com.evdario.util.AdManager;
import com.evdario.util.AppState;
import com.evdario.util.ActivityStack;
import com.evdario.util.BookDataStore;
import com.evdario.util.JsBridge;
import com.evdario.util.WordRepository;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.misavex.library.newconceptuu.R;
import com.evdario.util.StringUtils;

/**
 * 单词卡牌列表，每页20张卡牌。
 */
public class CardList extends Activity {
	private TextView pageLabel; // 页标签
	private Button bothButton; // 同时显示单词、词义按钮
	private Button meanButton; // 只显示词义按钮
	private Button wordButton; // 只显示单词按钮
	private LinearLayout adLayout;	//广告布局	
	private ListView cardListView; // 卡片列表视图
	private CardHandler handler = new CardHandler(this); // 事件消息
	/**
	 * Holds one map per card, keyed wl_word, wl_pronounce and wl_meaning. It is replaced on every
	 * loadPageData and read by row position by the adapter and by the card actions.
	 */
	private List<Map<String, Object>> cardData; // 层叠在cardListView的数据
	/**
	 * Created only in loadPageData, so refreshList depends on a page having been loaded first.
	 */
	private WordCardAdapter cardAdapter; // 层叠的适配器
	private Typeface typeface; // 音标字体

	private int currentPage = 1; // 当前页码，从1开始
	/**
	 * Stays 0 until the first loadPageData computes it from totalCount.
	 */
	private int pageTotal = 0; // 页数，从1开始
	/**
	 * Only loadPageData assigns it, setting 10014 whenever it is still 0.
	 */
	private int totalCount; // 记录总数
	/**
	 * Taken from the launching intent's key_para extra; it limits which cards a non-VIP user may
	 * add and is passed on to loadWordPage.
	 */
	private int purchasedCount; // 已购卡牌数

	// 显示模式：1：显示单词、词义，2：只显示词义，3：只显示单词
	private byte displayMode = 1;
	/**
	 * Posted to the handler by message 6 each time the ad refresh timer fires.
	 */
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			AppState.refreshAd(CardList.this);			
		};
	};		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (AppState.fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.cardlist);
		ActivityStack.push(this); // 自己放入Activity栈中

		// 接受外部的参数
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			try {
				// Bundle.getInt returns 0 when the key is absent, so purchasedCount stays 0 in
				// that case as well.
				purchasedCount = bundle.getInt("key_para");
			} catch (Exception e) {				
			}
		}
		
		AppState.bookId = -3456; // 初始化一个id
		typeface = Typeface.createFromAsset(getAssets(), "segoeui.ttf"); // 音标字体
		// 页面标签
		pageLabel = (TextView) findViewById(R.id.mycardTextView);
		// 退出
		Button cardExit = (Button) findViewById(R.id.mycardExit);
		cardExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppState.exitActivity(CardList.this, CardList.this);		
			}
		});
		
		// 显示单词与词义
		bothButton = (Button) findViewById(R.id.mycardBothBtn);
		bothButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen mode's button gets its ...1 background and the other two their ...2
				// background. The adapter reads displayMode again on the redraw that refreshList
				// triggers.
				displayMode = 1;
				bothButton.setBackgroundResource(R.drawable.btn_wordboth1);
				meanButton.setBackgroundResource(R.drawable.btn_wordmean2);
				wordButton.setBackgroundResource(R.drawable.btn_worden2);
				refreshList();
			}
		});

		// 只显示词义
		meanButton = (Button) findViewById(R.id.mycardMeanBtn);
		meanButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				displayMode = 2;
				bothButton.setBackgroundResource(R.drawable.btn_wordboth2);
				meanButton.setBackgroundResource(R.drawable.btn_wordmean1);
				wordButton.setBackgroundResource(R.drawable.btn_worden2);
				refreshList();
			}
		});

		// 只显示单词
		wordButton = (Button) findViewById(R.id.mycardWordBtn);
		wordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				displayMode = 3;
				bothButton.setBackgroundResource(R.drawable.btn_wordboth2);
				meanButton.setBackgroundResource(R.drawable.btn_wordmean2);
				wordButton.setBackgroundResource(R.drawable.btn_worden1);
				refreshList();
			}
		});

		// 向后翻页
		Button nextBtn = (Button) findViewById(R.id.mycardNextBtn);
		nextBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showNextPage();
			}
		});

		// 向前翻页
		Button prevBtn = (Button) findViewById(R.id.mycardPrevBtn);
		prevBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPrevPage();
			}
		});

		// 加载学习卡片
		cardListView = (ListView) findViewById(R.id.mycardListView);
		cardListView.setBackgroundColor(Color.WHITE);
		cardListView.setOnItemClickListener(new OnItemClickListener() {
			// 在卡片列表项被点击
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		// 广告布局
		adLayout = (LinearLayout) findViewById(R.id.adLayout);
		// 读取现在页位置
		String pageString = BookDataStore.getKeyValue(CardList.this, "PREF_PAGE_CARD");
		// The saved page is parsed with 1 as the fallback. loadPageData later clamps it to
		// 1..pageTotal and saves it back.
		currentPage = AppState.parseInt(pageString, 1);
		pageLabel.setText("卡牌列表，第" + currentPage + "页。");
		// 装载学习卡片
		handler.sendEmptyMessageDelayed(1, 500);
	}

	@Override
	protected void onResume() {		
		super.onResume();

		// 移去广告
		if (!AppState.isAdEnabled(CardList.this)) {
			// Checked on every resume; once the ad layout has been hidden, this class does not
			// make it visible again.
			adLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Removing every pending message and callback ends the load, ad and repeating refresh
			// chain, so no message reaches this activity after it is destroyed.
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {			
		}
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue=false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnValue=true; // 返回True，表示已经处理完成
			// Back leaves through AppState.exitActivity and returns true, so the default handling
			// does not run as well.
			AppState.exitActivity(this, this);
		}else{
			returnValue=super.onKeyDown(keyCode, event);
		}
		
		return returnValue;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏
		}

		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * 切换横屏/竖屏
	 */
	private void toggleOrientation() {
		// Only landscape and portrait are handled; any other reported orientation requests
		// nothing.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 切换为竖屏
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);				
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 切换为横屏		
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	/**
	 * 加入生词本
	 * 
	 * @param position
	 *            序号，这里是行号，从0开始
	 */
	private void addToWordBook(int position) {
		// For a non-VIP user, the card's overall number (page-1)*20+position+1 must not exceed
		// purchasedCount+20. With purchasedCount 0, page 1 row 19 gives 20 and is allowed, while
		// page 2 row 0 gives 21 and is refused. So the first 20 cards plus the purchased ones are
		// open.
		if (!AppState.isVip(CardList.this) && ((currentPage - 1) * 20 + position + 1 > purchasedCount + 20)) {
			AppState.showMessage(CardList.this, getResources().getString(R.string.msg_hint),
					"非VIP只能将已购卡牌的单词加入生词本。");			
			return;
		}
		
		// 将当前的单词加入生词本
		String id = StringUtils.defaultString((String)cardData.get(position).get("wl_word"), "");
		String u1 = StringUtils.defaultString((String)cardData.get(position).get("wl_meaning"), "");
		String u2 = StringUtils.defaultString((String)cardData.get(position).get("wl_pronounce"), "");
		U7 userWord = new U7();
		userWord.setId(id);
		userWord.setU1(u1);
		userWord.setU2(u2);
		BookDataStore.saveWord(CardList.this, userWord);
		
		AppState.showMessage(CardList.this, getResources().getString(R.string.msg_hint),
				"“" +  id +  "”" + "已经加入生词本。");
	}
	
	/**
	 * 显示下一页
	 */
	private void showNextPage() {
		currentPage++;

		// Wraps from the last page to the first: with 501 pages, Next on page 501 shows page 1.
		// While pageTotal is still 0, the result is always page 1.
		if (currentPage > pageTotal) {
			currentPage = 1;
		}
		pageLabel.setText("第" + currentPage + "页，共" + pageTotal + "页单词卡牌");

		// 装载页面数据
		loadPageData();

		// 刷新列表
		refreshList();
	}

	/**
	 * 显示上一页
	 */
	private void showPrevPage() {
		currentPage--;

		// Wraps from page 1 to pageTotal. loadPageData then clamps the page again and saves it.
		if (currentPage < 1) {
			currentPage = pageTotal;
		}
		pageLabel.setText("第" + currentPage + "页，共" + pageTotal + "页单词卡牌");

		// 装载页面数据
		loadPageData();

		// 刷新列表
		refreshList();
	}

	/**
	 * 查询指定的词条
	 * 
	 * @param position
	 *            指定行序号
	 */
	private void searchWord(int position) {
		// Connectivity is checked before the lookup dialog opens; without a connection only a hint
		// is shown.
		if (!StringUtils.canConnectEvdario(CardList.this)) {
			AppState.showMessage(CardList.this, R.string.msg_hint,
					R.string.msg_cannotwoolib);			
			return;
		}
		
		String id = StringUtils.defaultString((String)cardData.get(position).get("wl_word"), "");
		JsBridge.showDialog(CardList.this, id);
	}

	/**
	 * 显示词条信息
	 * 
	 * @param position
	 *            指定行序号
	 */
	private void showWordDetail(int position) {
		// 显示词条信息
		String id = StringUtils.defaultString((String)cardData.get(position).get("wl_word"), "");
		String u2 = StringUtils.defaultString((String)cardData.get(position).get("wl_pronounce"), "");
		String u1 = StringUtils.defaultString((String)cardData.get(position).get("wl_meaning"), "");
		Word word = new Word();
		word.setId(id);
		// For Word, U1 holds the pronunciation and U2 the meaning, matching the mapping in
		// loadPageData.
		word.setU1(u2);
		word.setU2(u1);
		StringUtils.openWordDetail(CardList.this, word, null);	
	}

	/**
	 * 朗读指定的词条
	 * 
	 * @param position
	 *            指定行序号
	 */
	private void readWord(int position) {
		// The popup receives the word, then the meaning, then the pronunciation.
		String id = StringUtils.defaultString((String)cardData.get(position).get("wl_word"), "");
		String u2 = StringUtils.defaultString((String)cardData.get(position).get("wl_pronounce"), "");
		String u1 = StringUtils.defaultString((String)cardData.get(position).get("wl_meaning"), "");
		StringUtils.showWordPopup(CardList.this, id, u1, u2, null);		
	}	

	/**
	 * 刷新列表视图
	 */
	private void refreshList() {
		// Only tells the current adapter to redraw. New page data arrives through loadPageData,
		// which also installs a fresh adapter.
		cardAdapter.notifyDataSetChanged();
	}

	/**
	 * 装载页面数据
	 */
	private void loadPageData() {
		try {
			// 记录总数未读出时使用默认值
			if (totalCount == 0) {
				totalCount = 10014;
			}

			// 记录需要的页数总数，pageTotal从1开始
			if (totalCount % 20 > 0) {
				pageTotal = (totalCount / 20) + 1;
			} else {
				pageTotal = totalCount / 20;
			}

			// 当前页码不能小于1
			if (currentPage < 1) {
				currentPage = 1;
			}

			// 当前页码不能超过页数总数
			if (currentPage > pageTotal) {
				currentPage = pageTotal;
			}

			// 记录入应用数据空间
			BookDataStore.putKeyValue(CardList.this, "PREF_PAGE_CARD", "" + currentPage);

			// 读取本页所有卡片数据
			ArrayList<Word> words = WordRepository.loadWordPage(CardList.this, currentPage, 20, purchasedCount >=20 ? purchasedCount : 20);

			// The page is read with size 20, and purchasedCount is raised to at least 20 before it
			// is passed. A null result leaves cardData as an empty list. Word U1 is stored as the
			// pronunciation and U2 as the meaning.
			cardData = new ArrayList<Map<String, Object>>();
			if (words != null) {
				for (Word word : words) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("wl_word", word.getId());
					map.put("wl_pronounce", word.getU1());
					map.put("wl_meaning", word.getU2());
					cardData.add(map);
				}
			}
		} catch (Exception ex) {
		}

		// 重新设置适配器
		cardAdapter = new WordCardAdapter(CardList.this);
		// The adapter is rebuilt even after an exception above, so it uses whatever cardData holds
		// at that point.
		cardListView.setAdapter(cardAdapter);
	}

	/**
	 * 显示窗口界面，翻到指定的页面
	 */
	private void showPageDialog() {
		// The input is prefilled with the current page.
		final EditText pageInput = new EditText(CardList.this); // 要录入的内容
		pageInput.setText("" + currentPage);
		pageInput.setInputType(InputType.TYPE_CLASS_NUMBER);

		new AlertDialog.Builder(CardList.this)
				.setIcon(R.drawable.icon_page)
				.setTitle("页码从1到" + pageTotal + ":")
				.setMessage("每页20个单词卡牌，顺序与万词牌顺序一致。")
				.setView(pageInput)
				.setPositiveButton(R.string.str_read,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
								try {
									// Non-numeric input throws and shows msg_inputnum2. A number
									// outside 1..pageTotal shows msg_inputnum1. The dialog is
									// dismissed in every case.
									int pageNumber = Integer.parseInt(pageInput.getText().toString().trim());

									if (pageNumber > 0 && pageNumber <= pageTotal) {
										currentPage = pageNumber;
										pageLabel.setText("第" + currentPage + "页，共" + pageTotal + "页单词卡牌");

										loadPageData();
										refreshList();
									} else {
										AppState.showMessage(CardList.this, R.string.msg_hint, R.string.msg_inputnum1);
									}
								} catch (Exception ex) {
									AppState.showMessage(CardList.this, R.string.msg_hint, R.string.msg_inputnum2);
								}

								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	// app action begin -------------------------------------
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// 创建系统菜单
		menu.clear();

		// The items are cleared and added again each time the menu is prepared. Ids 5, 6 and 9 are
		// handled in onOptionsItemSelected, and any other id shows help.
		menu.add(Menu.NONE, 5, 1, R.string.go_page).setIcon(
				R.drawable.icon_page);

		menu.add(Menu.NONE, 6, 2,
				R.string.str_searchword).setIcon(R.drawable.icon_word);
		
		menu.add(Menu.NONE, 9, 3,
				R.string.app_screen).setIcon(R.drawable.icon_s);		
	
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 处理系统菜单事件
		if (item.getItemId() == 5) {
			// 翻页
			showPageDialog();
		} else if (item.getItemId() == 6) {
			// 快速搜索
			AppState.searchWord(CardList.this, "");				
		} else if (item.getItemId() == 9) {
			// 切换横屏/竖屏
			toggleOrientation();
		}else {
			AppState.showHelp(this);
		}

		return super.onOptionsItemSelected(item);
	}
	// app action end =====================================

	/**
	 * 静态类加弱引用处理消息，避免内存泄漏。
	 */
	private static class CardHandler extends	Handler {
		// 弱反引用
		WeakReference<CardList> activityRef = null;

		/**
		 * Holding the activity only weakly means pending delayed messages do not keep it
		 * reachable. Messages that arrive after it has been collected are ignored.
		 */
		CardHandler(CardList activity) {
			activityRef = new WeakReference<CardList>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				CardList activity = activityRef.get();
				if (activity != null) {
					switch (msg.what) {
						// Message 1 loads the page and refreshes the list, then schedules message
						// 2 one second later.
						case 1:
							// 装载页面数据
							activity.loadPageData();
							
							// 刷新列表
							activity.refreshList();
							
							// 一秒后显示广告
							activity.handler.sendEmptyMessageDelayed(2, 1000);
							break;
						// Shows the ad in adLayout, then schedules the first refresh 2 * 60 * 1000
						// = 120000 ms later.
						case 2:
							AppState.showAd(activity, activity.adLayout);
							
							// 两分钟后执行定时任务
							activity.handler.sendEmptyMessageDelayed(6, 2 * 60 * 1000);
							break;
						// Posts refreshTask, then reschedules itself after adCounter + 120
						// seconds. With adCounter 30 that is 150 seconds. The loop repeats until
						// onDestroy removes the messages.
						case 6:							
							activity.handler.post(activity.refreshTask);
							
							// 再次重复
							activity.handler.sendEmptyMessageDelayed(6, (AdManager.adCounter + 120) * 1000);
							break;						
						default:
							break;
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * 列表项中的控件
	 */
	private final class CardHolder {
		/**
		 * Keeps one row's views in the row's tag, so a recycled row skips the findViewById calls.
		 */
		public Button knowButton; // 认识按钮
		public Button practiceButton; // 练习按钮
		public Button detailButton; // 搜索按钮
		public Button readButton; // 听读按钮		
		public TextView wordText; // 单词
		public TextView pronounceText; // 音标
		public TextView meaningText; // 词义
	}

	/**
	 * 学习卡片适配器
	 */
	private class WordCardAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public WordCardAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Depends on cardData being non-null, which loadPageData ensures once it has run.
		 */
		public int getCount() {
			return cardData.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			CardHolder holder = null;

			// A row is inflated only when no recycled view is passed in; otherwise its holder is
			// taken back from the tag.
			if (convertView == null) {
				holder = new CardHolder();
				convertView = mInflater.inflate(R.layout.cardlist_item, null);
			
				holder.wordText = (TextView) convertView.findViewById(R.id.wl_word);
				holder.wordText.setBackgroundColor(Color.WHITE);
				holder.pronounceText = (TextView) convertView.findViewById(R.id.wl_pronounce);
				holder.pronounceText.setBackgroundColor(Color.WHITE);				
				holder.pronounceText.setTypeface(typeface);	// 音标字体
				holder.meaningText = (TextView) convertView.findViewById(R.id.wl_meaning);
				holder.meaningText.setBackgroundColor(Color.WHITE);
							
				holder.detailButton = (Button) convertView.findViewById(R.id.wl_detail);
				holder.practiceButton = (Button) convertView.findViewById(R.id.wl_prac);
				holder.readButton = (Button) convertView.findViewById(R.id.wl_read);
				holder.knowButton = (Button) convertView.findViewById(R.id.wl_know);					
				
				// 背景颜色
				convertView.setBackgroundColor(Color.WHITE);
				convertView.setTag(holder);
			} else {				
				// Text is reset for every position, recycled or not. The word is blank in mode 2
				// and the meaning is blank in mode 3. The pronunciation is always shown, wrapped
				// in brackets when it is non-empty.
				holder = (CardHolder) convertView.getTag();
			}
	
			// 设置显示模式
			// 单词
			holder.wordText.setText(displayMode == 2
					? "" : (String) cardData.get(position).get("wl_word"));
			
			// 音标
			holder.pronounceText.setText(((String)cardData.get(position).get("wl_pronounce")).length() > 0 ? "[" + (String) cardData.get(position).get("wl_pronounce") + "]" : "");
		
			// 词义
			holder.meaningText.setText(displayMode == 3
					? "": (String) cardData.get(position).get("wl_meaning"));
			
			// 卡片尾部的按钮事件
			// 详细按钮
			holder.detailButton.setOnClickListener(new OnClickListener() {
				// Listeners are set again on every getView call and capture this call's position,
				// so a recycled row acts on the card it shows now. The detail button runs the
				// online search.
				public void onClick(View v) {
					searchWord(position);
				}
			});
		
			// 练习按钮
			holder.practiceButton.setOnClickListener(new OnClickListener() {
				// The practice button opens the word detail screen.
				public void onClick(View v) {
					showWordDetail(position);
				}
			});
		
			// 听读按钮
			holder.readButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// 朗读指定单词
					readWord(position);
				}
			});
		
			// 认识按钮
			holder.knowButton.setOnClickListener(new OnClickListener() {
				// The know button adds the word to the word book, subject to the non-VIP limit in
				// addToWordBook.
				public void onClick(View v) {
					// 放入生词本
					addToWordBook(position);
				}
			});
			
			return convertView;
		}
	}	// WordCardAdapter end
}
