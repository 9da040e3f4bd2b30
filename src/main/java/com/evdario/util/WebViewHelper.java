package com.evdario.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdario.bean.CatalogItem;
import com.evdario.bean.U5;
import com.evdario.bean.JsAgent;
import com.evdario.courses.BookApi;
import com.evdario.view.Weber;

import java.util.ArrayList;

import me.misavex.library.newconceptuu.R;

public class WebViewHelper
{
	public static void setupWebView(final Activity activity, final WebView webView, JsAgent jsTool)
	{
		try
		{
			webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.setBackgroundColor(Color.rgb(8, 48, 57));
			
			
			// 开启脚本支持
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			
			// Page scripts reach a new JsAgent for this activity and view through the global name
			// jstool.
			webView.addJavascriptInterface(new JsAgent(activity, webView), "jstool");
			
			webView.setWebChromeClient(new WebChromeClient(){
				
				// Returning true means the app owns this confirm. The script waits until
				// result.confirm or result.cancel runs, and the non-cancelable dialog leaves its
				// two buttons as the way to resolve it.
				@Override
				public boolean onJsConfirm(WebView view, String url,
						final String message, final JsResult result)
				{
					final AlertDialog.Builder confirmDialog = new AlertDialog.Builder(activity).setIcon(R.drawable.question);
					confirmDialog.setTitle(R.string.msg_hint);
					confirmDialog.setMessage(message);
					
					confirmDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							result.confirm();
						}
					});
					
					confirmDialog.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							result.cancel(); // 用户选择了取消按钮
						}
					});
					
					confirmDialog.setCancelable(false);
					confirmDialog.create();
					confirmDialog.show();
					
					return true;
				}
				
				// No input field is shown; confirm is called without a value.
				@Override
				public boolean onJsPrompt(WebView view, String url,
						final String message, String defaultValue,
						final JsPromptResult result)
				{
					AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
					dialog.setTitle(R.string.msg_hint).setMessage(message).setIcon(R.drawable.info).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							result.confirm();
						}
						
					}).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							result.cancel();
						}
						
					});
					
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

						@Override
						public void onCancel(DialogInterface dialog)
						{
							result.cancel();
						}
					});
					
					// Consuming every key, including Back, leaves the two buttons as the way to
					// close the dialog and resolve the prompt.
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
						{
							return true;
						}
						
					});
					
					dialog.setCancelable(false);

					dialog.create().show();

					return true;
				}
				
				// There is a single OK button and the dialog is not cancelable, so the script
				// resumes through result.confirm.
				@Override
				public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
				{
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity).setIcon(R.drawable.info).setTitle(R.string.msg_hint).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
						 
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							result.confirm();
						}
					});
					alertDialog.setCancelable(false);
					alertDialog.create();
					alertDialog.show();
					
					return true;
				}
			});
			
			webView.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon)
				{
				}
				 
				@Override
				public void onPageFinished(WebView view, String url)
				{
				}
				
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl)
				{
				}
				
				// Returning true on every path means the WebView never navigates on its own; each
				// branch decides what happens, including reloading file: URLs itself.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					if (url.equals("file:///android_asset/lasttime"))
					{
						AppState.goToLearn(activity, activity);
					}
					else if (url.startsWith("file:///android_asset/book="))
					{
						// For example, book=12&page=3 gives book 12 and page 3. book=12 alone
						// leaves page 0, which showCatalog maps to the page holding the last-read
						// entry. A parse error keeps whatever was parsed before it, starting from
						// zeros.
						String urlData = url.substring("file:///android_asset/book=".length());

						int page = 0;
						long bookId = 0;
						try
						{
							int index = urlData.indexOf("&page=");
							if(index > -1)
							{
								bookId = Long.parseLong(urlData.substring(0, index));
								page = Integer.parseInt(urlData.substring(index + "&page=".length()));
							}
							else
							{
								bookId = Long.parseLong(urlData);
							}
						}
						catch(Exception e){}

						showCatalog(activity, webView, bookId, page);
						
						view.scrollTo(0, 0);
					}
					else if (url.startsWith("file:///android_asset/dir="))
					{
						// For example, dir=7&book=12 selects entry 7 of book 12, while dir=7 alone
						// keeps the current AppState.bookId. On a parse error the zero defaults,
						// or the parts parsed so far, are still written to AppState below.
						String urlData = url.substring("file:///android_asset/dir=".length());
						
						int pageIndex = 0;
						long bookId = 0;
						try
						{
							int index = urlData.indexOf("&book=");
							if(index > -1)
							{
								pageIndex = Integer.parseInt(urlData.substring(0, index));
								bookId = Long.parseLong(urlData.substring(index + "&book=".length()));
							}
							else
							{
								pageIndex = Integer.parseInt(urlData);
								bookId = AppState.bookId;
							}
						}
						catch(Exception e){}
						
						AppState.bookId = bookId;
						AppState.pageIndex = pageIndex;
						
						// bookId and pageIndex are set first because openBook is given no other
						// argument naming the book or entry.
						AppState.openBook(activity, activity);
					}
					else if (url.startsWith("file:"))
					{
						view.loadUrl(url);
					}
					else
					{
						// 外部链接交给系统浏览器打开
						try
						{
							// Non-file URLs go to whatever app handles ACTION_VIEW. If none can,
							// the exception is ignored and nothing happens.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							activity.startActivity(intent);
						}
						catch (Exception e)
						{
						}
					}

					return true;
				}
			});

			// Consuming long clicks stops the WebView's default long-press handling.
			webView.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View view)
				{
					return true;
				}
			});

		}
		catch (Exception e)
		{
		}
	}
	
	public static void showCatalog(Activity activity, WebView target, long bookId, int page)
	{
		try
		{
			final int ITEM_PER_PAGE = 20;
	
			U5 book = AppState.findBook(bookId);
	
			//是否WEB程序
			if (book != null)
			{
				// When the book's TYPE_CONTENT value is 9000000 the catalog is skipped: Weber
				// starts with that value as its type extra, and this activity finishes.
				if (BookApi.extractTypeValue(book.getU3(), "TYPE_CONTENT") == 9000000)
				{
					Intent intent = new Intent();
					intent.setClass(activity, Weber.class);
					Bundle bundle = new Bundle();
					bundle.putInt("type", 9000000);
					intent.putExtras(bundle);
					activity.startActivity(intent);
	
					if (activity != null)
						activity.finish();
					
					return;
				}
	
				String linkString = "";
	
				// A null list means the catalog could not be read. The book file is then read if
				// present, otherwise a missing-file message is shown, and no page is rendered
				// either way.
				ArrayList<CatalogItem> entries = WordRepository.loadEntries(activity, book);
	
				if (entries == null)
				{
					if (StringUtils.hasBookFile(activity, book) == true)
					{
						StringUtils.readBook(activity, book);
					}
					else
						AppState.showMessage(activity, R.string.msg_hint, R.string.msg_nobookfile);
	
					return;
				}
	
				// The dir= row indexes written below are positions in this same list.
				AppState.chapters = entries;
	
				// languageMode 5 selects the English strings throughout the page; any other value
				// selects the Chinese ones.
				String title = AppState.languageMode == 5 ? "Library - Catalog" : "示例文库 - 读物目录";
	
				// The last-read link targets entry getU8(), the same index that highlights a row
				// below.
				String html = "<html>" + "<head>" + "\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" + "\t<title>" + title + "</title>" + "\t<link href=\"image/style.css\" rel=\"stylesheet\" type=\"text/css\" />" + "</head>" + "" + "<body topmargin=0 leftmargin=0>"
						+ "<!--头开始 --><a name=\"top\"></a>" + "<div class=\"nav\">" + "\t<div class=\"navCon\">" + "\t\t<a href=\"#\" class=\"catalog\" title=\"catalog\"></a>" + "\t</div>" + "</div>" + "\t<div class=\"wrapper\">" + "\t\t<div class=\"space\">" + "\t\t\t<div class=\"spaceTit\">"
						+ (AppState.languageMode == 5 ? "Catalog" : "读物目录") + "</div>" + "\t\t\t<div class=\"spaceSay\">" + TextUtils.htmlEncode(AppState.languageMode == 5 ? (book.getU2().length() > 0 ? book.getU2() : "") : book.getU1()) + "</div>" + "\t\t\t<div class=\"spaceCon\">"
						+ "\t\t\t\t<div class=\"spaceConR\">" + "\t\t\t\t\t<ul class=\"bList1\">" + "\t\t\t\t\t<li><a href=\"dir=" + book.getU8() + "&book=" + bookId + "\"><strong class=\"orangeText\"><div id=\"lastbook\">"
						+ (AppState.languageMode == 5 ? "Read the last time." : "打开上次阅读章节") + "</div></strong></a></li><br>" + "\t\t\t\t\t</ul>" + "\t      \t\t</div>" + "\t\t\t\t<div class=\"spaceConL\">"
						+ "\t<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"1\">";
	
				if (entries == null || entries.size() == 0)
				{
					html += "" + "\t\t\t\t\t<tr>" 
								+ "\t\t\t\t\t\t<td>&nbsp;</td>"
								+ "\t\t\t\t\t\t<td>" + (AppState.languageMode == 5 ? "No content now." : "当前读物暂时没有内容。") + "</td>"
								+ "\t\t\t\t\t</tr>";
				}
				else
				{
					int totalItems = entries.size();
					// Ceiling division: 45 entries at 20 per page give (45 + 19) / 20 = 3 pages.
					int totalPages = (totalItems + ITEM_PER_PAGE - 1) / ITEM_PER_PAGE;
	
					// A page of 0 or below selects the page holding entry getU8(): index 45 gives
					// (45 + 20) / 20 = 3. Pages past the end wrap to 1.
					if (page < 1)
						page = (book.getU8() + ITEM_PER_PAGE) / ITEM_PER_PAGE;
	
					if (page > totalPages)
						page = 1;
	
					linkString = StringUtils.buildPager("book=" + bookId, totalItems, page, ITEM_PER_PAGE);
	
					// Entries are 0-based and pages 1-based, so page 3 spans indexes 40 to 59, and
					// the loop stops early at the last entry.
					int begin = (page - 1) * ITEM_PER_PAGE;
					int end = page * ITEM_PER_PAGE;
	
					for (int i = begin; i < end; i++)
					{
						if (i > entries.size() - 1)
							break;
	
						String rowColor = "ffffff";
	
						// 当前章节
						if (i == book.getU8())
						{
							rowColor = "eeeeff";
						}
	
						String spaces = "";
						// An entry whose getU5() is 2 is indented by two "&nbsp; " pairs.
						for (int j = 0; j < entries.get(i).getU5(); j++)
							spaces += "&nbsp; ";
	
						// The row, its title and its arrow all lead to dir=i&book=bookId, so a tap
						// anywhere in the row opens that entry.
						html += "\t\t\t\t\t<tr bgcolor=\"#" + rowColor + "\" onclick='javascript: location.href=\"dir=" + i + "&book=" + bookId + "\";'>" 
								+ "\t\t\t\t\t\t<td valign=\"top\">"
								+ "\t\t\t\t\t\t\t<table width=\"100%\" height=100% border=\"0\" cellpadding=\"0\" cellspacing=\"0\">"
								+ "\t\t\t\t\t\t\t<tr>"
								+ "\t\t\t\t\t\t\t\t<td colspan=2><a href=\"dir=" + i + "&book=" + bookId + "\"><big><strong><font color='#000000'>" + spaces + TextUtils.htmlEncode(AppState.languageMode == 5 ? entries.get(i).getU2() : entries.get(i).getU1()) + "</font></strong></big></a></td>"
								+ "\t\t\t\t\t\t\t</tr>"
								+ "\t\t\t\t\t\t\t<tr><td>&nbsp;</td>" 
								+ "\t\t\t\t\t\t\t</table>" 
								+ "\t\t\t\t\t\t</td>"
								+ "\t\t\t\t\t\t<td width=\"18\"><a href=\"dir=" + i + "&book=" + bookId + "\"><img src=\"image/arrow.png\" border=0></a></td>" 
								+ "\t\t\t\t\t</tr>"
								+ "\t\t\t\t\t<tr>" + "\t\t\t\t\t\t<td colspan=2><hr width=100%></td>"
								+ "\t\t\t\t\t</tr>";
					}
	
				}
	
				html += "\t\t\t\t\t<tr>" 
						+ "\t\t\t\t\t\t<td colspan=2>&nbsp;</td>"
						+ "\t\t\t\t\t</tr>" 
						+ "\t</table>" 
						
						+ "\t<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">" 
						+ "    <tr><td>" + "<div class=\"leaf\">" + linkString + "</div></td></tr>" 
						+ "    <tr><td>&nbsp;</td></tr>" 
						+ "\t<tr><td align=right><a href=\"#top\">" + (AppState.languageMode == 5 ? "To Top" : "返回顶部") + "</a></td></tr>" 
						+ "\t</table>" + "\t\t\t</div>"
						+ "      \t\t<div class=\"clear\"></div>" + "  \t\t</div>" + "\t\t</div>" + "\t</div>"
						+ "<div class=\"footer\">" + (AppState.languageMode == 5 ? "Copyright: bookshelf.example" : "版权所有 示例文库")
						+ " &copy;<a href=\"mailto:customer@bookshelf.example\">bookshelf.example</a></div>" + "</body>" + "</html>";
				
				target.loadDataWithBaseURL("file:///android_asset/cover.html", html, "text/html", "UTF-8", null);		
			}
		}
		catch(Exception e){}
	}
}
