/*
 * Offers the purchase dialog unless the package license is already held, shows the current book's
 * cover, and compares a book's license level with the server's. All three read and update the
 * shared AppState. checkBookState reports its outcome as an int code and replaces the stored book
 * when the server grants a higher level.
 */
package com.evdario.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.evdario.bean.U5;
import com.evdario.courses.BookApi;
import com.evdario.view.PayDialog;

import me.misavex.library.newconceptuu.R;

public class BookActions
{
	private static int[][] hotspots = new int[][]
	{
	{ 173, 368 },
	{ 319, 390 },
	{ 479, 390 },
	{ 196, 497 },
	{ 273, 470 },
	{ 378, 470 },
	{ 451, 506 },
	{ 174, 600 },
	{ 345, 600 },
	{ 443, 600 } };

	public static void showPayDialog(Activity activity, float price, String tag)
	{
		// 如果已经购买PACKAGE，则不需要再购买
		if (BookDataStore.isPackageLicensed(activity) == false)
		{
			PayDialog payDialog = new PayDialog(activity, price, tag);
			payDialog.show();
		}
		else
		{
			AppState.showMessage(activity, R.string.msg_pay_title, R.string.msg_pay_success);
		}
	}

	public static void loadCover(Activity activity, ImageView imageView)
	{
		// With no selected book (id below 1) there is no archive to read, so the book-opening flow
		// runs instead. Any failure while loading the cover falls back the same way.
		if (AppState.bookId < 1)
		{
			AppState.openBook(activity, activity);
		}
		else
		{
			try
			{
				Bitmap bitmap = ArchiveLoader.loadBitmap(
						activity, 
						StoragePaths.getUnitName(AppState.bookId), 
						WordRepository.loadValue(activity, AppState.bookId, "UU_HTML_COVER"), 
						AppState.bookId);

				imageView.setImageBitmap(bitmap);

			}
			catch (Exception e)
			{
				AppState.openBook(activity, activity);
			}
		}
	}

	public static int checkBookState(Activity activity, long bookId)
	{
		// The result stays 7 only when an exception is swallowed below. Otherwise it is 1 with no
		// connection, 2 with no local book, 3 with no server record, 4 for a negative server
		// level, 5 when unchanged and 6 when upgraded.
		int result = 7;

		if(StringUtils.canConnectEvdario(activity) == false)
			return 1;

		// The cached currentBook is cleared before any check runs, so it is gone even when the
		// method returns early.
		if (AppState.currentBook != null && bookId == AppState.currentBook.getId())
		{
			AppState.currentBook = null;
		}

		try {
			
			U5 localBook = AppState.findBook(bookId);
			if (localBook == null)
				return 2;
	
			int localLevel = localBook.getU4();
			
			U5 serverBook = BookApi.parseBookInfo(ServerClient.queryBook(activity, bookId));
			if (serverBook == null)
				return 3;
	
			if (serverBook.getU4() < 0)
				return 4;
	
			// 如果获得了新的授权，当前等级非零而且大于本地的授权等级
			if (serverBook.getU4() != 0 && serverBook.getU4() > localLevel)
			{
				// For example, local level 2 and server level 3 delete the old file and save the
				// server record, giving 6. A server level of 0 or 2 gives 5.
				BookDataStore.deleteBookFile(activity, bookId);
				BookDataStore.saveBook(activity, serverBook);
				
				result = 6;
			}
			else
			{
				result = 5;
			}
		}
		catch(Exception e){}

		return result;

	}
}
