/*
 * Builds lists of D1 chapter records from two sources: a book's local compressed database, queried
 * by unit, and a JSON catalog fetched over the network. Neither method throws. loadChapters
 * signals failure with null or a short list, and parseCatalog signals it with a negative code.
 */
package com.evdario.util;

import android.content.Context;

import com.evdario.bean.D1;
import com.evdario.bean.U5;
import com.evdario.woo.CompressedFile;
import com.evdario.woo.Database;
import com.evdario.woo.Storage;
import com.evdario.woo.StorageFactory;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookLoader
{
	public static ArrayList<D1> loadChapters(Context context,long bookId,long unitId)
	{
		ArrayList<D1> chapters = null;
		boolean isSecured = true;
		Storage storage = null;
		Database database = null;

		try
		{
			U5 book = BookDataStore.getBookById(context, bookId);
			// The file path comes from a stored preference keyed by the book's jet and woo names.
			// When it is null the book file is absent, and null is returned before any storage is
			// opened.
			String filepath = BookDataStore.getPreference(context, StoragePaths.getBookJetName(book),StoragePaths.getBookWooName(book), book.getU7() == 100);

			if(filepath == null)
				return chapters;

			storage = StorageFactory.getInstance().createStorage();
			if (storage == null)
				return chapters;

			storage.open(new CompressedFile(filepath), 512 * 1024);

			database = new Database(storage, isSecured);
			chapters = new ArrayList<D1>();

			database.beginTransaction();

			try
			{
				// 读取章节
				for (Iterator iterator = database.select(D1.class, "u1=" + unitId + " order by u2").iterator(); iterator.hasNext();)
				{
					D1 chapter = (D1) iterator.next();
					D1 node = (D1) chapter.clone();

					chapters.add(node);
				}

				database.commitTransaction();
			}
			catch (Exception e)
			{
				// After a failed read the transaction is rolled back, but rows already added stay
				// in the list, so callers may get a partial result.
				database.rollbackTransaction();
			}

			storage.commit();
			storage.close();

		}
		catch (Exception e)
		{

		}

		// Returns null when setup failed before the list was created, otherwise a possibly empty
		// or partial list.
		return chapters;
	}
	
	public static long parseCatalog(Context context, String catalogUrl,ArrayList<D1> chapters)
	{
		// Returns the catalog's wooid on success (0 if that key is absent, per optLong). It
		// returns -1 when nothing was fetched, -2 for an empty woos array, and -3 for a parse
		// error such as malformed JSON or a missing woos key.
		long result = -1;

		try
		{
			String jsonString = NetworkUtils.fetchText(catalogUrl);
			if (jsonString == null)
			{
				result = -1;
			}
			else
			{
				JSONObject catalogObject = new JSONObject(jsonString);
				result = catalogObject.optLong("wooid");

				JSONArray catalogArray = catalogObject.getJSONArray("woos");
				if (catalogArray.length() < 1)
				{
					result = -2;
				}
				else
				{
					// Entries are appended to the caller's list without clearing it. Non-object
					// entries are skipped, and absent fields take the optInt/optLong zero or
					// optString empty-string defaults.
					for (int i = 0; i < catalogArray.length(); i++)
					{
						JSONObject chapterObject = catalogArray.optJSONObject(i);
						if (chapterObject != null)
						{
							
							D1 node = new D1();
							
							node.setId(chapterObject.optLong("id"));
							node.setU1(chapterObject.optLong("u1"));
							
							node.setU2(chapterObject.optInt("u2"));
							node.setU3(chapterObject.optInt("u3"));
							node.setU4(chapterObject.optString("u4"));
							node.setU5(chapterObject.optString("u5"));
							
							node.setU6(chapterObject.optInt("u6"));
							node.setU7(chapterObject.optInt("u7"));
							node.setU8(chapterObject.optInt("u8"));
							node.setU9(chapterObject.optString("u9"));
							
							node.setU10(chapterObject.optString("u10"));
							node.setU11(chapterObject.optString("u11"));
							node.setU12(chapterObject.optInt("u12"));
							node.setU13(chapterObject.optInt("u13"));
							
							node.setU14(chapterObject.optLong("u14"));
							node.setU15(chapterObject.optString("u15"));

							chapters.add(node);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Nodes appended before the exception stay in chapters.
			result = -3;
		}

		return result;
	}
}
