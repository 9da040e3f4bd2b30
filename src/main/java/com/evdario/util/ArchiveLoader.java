/*
 * Reads one named resource out of a book archive and returns its bytes, or a Bitmap or file built
 * from them. loadBytes strips a .jet or .woo suffix from the book name and serves banner names
 * from an app drawable. Otherwise it finds the archive path through BookDataStore, opens it via
 * StorageFactory and looks up U8 rows by id, trying the exact name first and then index.html and
 * index.htm variants. A matching row's first part is decrypted with a key built from the book id,
 * and its second part is appended as stored. loadBitmap and loadFile build on loadBytes, and
 * errors are caught and reported as a null or partial result rather than thrown.
 */
package com.evdario.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.evdario.bean.U8;
import com.evdario.io.FileOps;
import com.evdario.crypto.StreamCipher;
import com.evdario.woo.CompressedFile;
import com.evdario.woo.Database;
import com.evdario.woo.Storage;
import com.evdario.woo.StorageFactory;

import java.io.File;
import java.util.Iterator;

import me.misavex.library.newconceptuu.R;

/**
 * 从书本文件中读取数据
 */
public class ArchiveLoader {
	/**
	 * 加载书本中的资源
	 * @param context 上下文环境
	 * @param bookName 书本名称
	 * @param fragmentName 资源名称
	 * @return 字节数组
	 */
	public static byte[] loadBytes(Context context, String bookName, String fragmentName, long bookId) {
		byte[] bytes = null;
		try {
			if (bookName.trim().endsWith(".jet") || bookName.trim().endsWith(".woo")) {
				// The result is the trimmed name minus four characters, so " Lesson1.woo " becomes
				// "Lesson1".
				bookName = bookName.trim().substring(0, bookName.trim().length() - 4);
			}
			// Banner names are answered before any archive access, so they work even when no book
			// file is known.
			byte[] bannerBytes = loadBannerBytes(context, fragmentName);
			if (bannerBytes != null) {
				return bannerBytes;
			}
		} catch (Exception ex) {
			return bytes;
		}
			
		/*** 对文件进行解密 BEGIN ***/
		Storage store = null;
		try {
			// 将文件读入内存
			String filename = BookDataStore.getPreference(context, bookName + ".jet", bookName + ".woo");
			// A null path or a zero book id returns null before any storage is opened.
			if (filename == null) {
				return bytes;
			}
			if (bookId == 0) {
				return bytes;
			}
			store = StorageFactory.getInstance().createStorage();
			if (filename != null) {
				store.open(new CompressedFile(filename), 524288L);
				// All lookups share one transaction. If a select or decrypt throws, it is rolled
				// back, but the store is still committed and closed, and any bytes already found
				// are returned.
				Database db = new Database(store, true);
				db.beginTransaction();
				try {
					// Single quotes are doubled so a name such as "it's.mp3" stays inside the
					// quoted literal as "it''s.mp3".
					String key = quoteLiteral(fragmentName);
					Iterator<?> it = db.select(U8.class, "id='" + key + "'", false);
					if (it.hasNext()) {
						U8 entry = (U8)it.next();
						bytes = decryptAndJoin(entry.getU1(), entry.getU2(), bookId);
					}
					
					// Lookup order for "unit1/" is "unit1/", "unit1/index.html",
					// "unit1/index.htm", "unit1//index.html", "unit1//index.htm". For "unit1" it
					// is "unit1", "unit1/index.html", "unit1/index.htm". The first row that
					// decodes wins.
					if (bytes == null && fragmentName.endsWith("/")) {
						it = db.select(U8.class, "id='" + key + "index.html'", false);
						if (it.hasNext()) {
							U8 entry = (U8)it.next();
							bytes = decryptAndJoin(entry.getU1(), entry.getU2(), bookId);
						}
					}
					
					if (bytes == null && fragmentName.endsWith("/")) {
						it = db.select(U8.class, "id='" + key + "index.htm'", false);
						if (it.hasNext()) {
							U8 entry = (U8)it.next();
							bytes = decryptAndJoin(entry.getU1(), entry.getU2(), bookId);
						}
					}
					
					if (bytes == null) {
						it = db.select(U8.class, "id='" + key + "/index.html'", false);
						if (it.hasNext()) {
							U8 entry = (U8)it.next();
							bytes = decryptAndJoin(entry.getU1(), entry.getU2(), bookId);
						}
					}
					
					if (bytes == null) {
						it = db.select(U8.class, "id='" + key + "/index.htm'", false);
						if (it.hasNext()) {
							U8 entry = (U8)it.next();
							bytes = decryptAndJoin(entry.getU1(), entry.getU2(), bookId);
						}
					}
					db.commitTransaction();
				} catch (Exception e) {
					db.rollbackTransaction();
				}
				store.commit();
				store.close();
			}
		} catch (Exception ex) {
			// Close errors are ignored here, and the trailing gc step is skipped on this path.
			try { if (store != null) store.close(); } catch (Exception e) { }
			return bytes;
		}
		/*** 对文件进行解密 END ***/
		try {
			// store.gc() runs after close, and any exception from it leaves the result unchanged.
			store.gc();
		} catch (Exception ignored) {}
		return bytes;
	}
	
	// 将文本写成查询条件中的字符串常量内容
	private static String quoteLiteral(String value) {
		return value.replace("'", "''");
	}
	
	// 横幅图片从应用资源中读取
	private static byte[] loadBannerBytes(Context context, String fragmentName) {
		// Only the last path segment is matched, in lower case: "img/Woo_Banner1.png" becomes
		// "woo_banner1.png" and gets the drawable. A name ending in "/" is kept whole.
		String lowName = fragmentName.toLowerCase();
		int index = lowName.lastIndexOf("/");
		if (index > -1 && index < lowName.length() - 1) {
			lowName = lowName.substring(index + 1);
		}
		if (lowName.contains("woo_banner1") || lowName.contains("woo_banner2")) {
			return FileOps.readResourceBytes(context, R.drawable.woo_banner);
		}
		return null;
	}
	
	/**
	 * 数据解密并拼接
	 * @param part1 文件片段1
	 * @param part2 文件片段2
	 * @return 解密后的文件数组
	 */
	private static byte[] decryptAndJoin(byte[] part1, byte[] part2, long bookId) {
		// A null first part gives null whatever the second part holds. Any exception also gives
		// null, so a corrupt row looks missing and loadBytes goes on to its next candidate id.
		if (part1 != null) {
			try {
				StreamCipher cipher = new StreamCipher(StreamCipher.keyFromId(bookId));
				byte[] bytes = cipher.decrypt(part1);
				if (part2 != null) {
					// A decrypted first part of 10 bytes plus a 5-byte second part gives a 15-byte
					// array, with the decrypted bytes first.
					final byte[] result = new byte[bytes.length + part2.length];
					System.arraycopy(bytes, 0, result, 0, bytes.length);
					System.arraycopy(part2, 0, result, bytes.length, part2.length);
					bytes = null;
					System.gc();
					return result;
				} else {
					final byte[] result = new byte[bytes.length];
					System.arraycopy(bytes, 0, result, 0, bytes.length);
					bytes = null;
					System.gc();
					return result;
				}
			} catch (Exception ignored) {}
		}
		return null;
	}

	public static Bitmap loadBitmap(Context context, String bookName, String fragmentName, long bookId) {
		Bitmap bitmap = null;
		try {
			byte[] bytes = loadBytes(context, bookName, fragmentName, bookId);
			if (bytes != null) {
				bitmap = FileOps.decodeBitmap(bytes);
			}
		} catch (Exception ignored) {}
		return bitmap;
	}
	
	public static File loadFile(Context context, String bookName, String fragmentName, String fileName, long bookId) {
		File file = null;
		try {
			byte[] bytes = loadBytes(context, bookName, fragmentName, bookId);
			if (bytes != null) {
				file = FileOps.writeToFile(bytes, fileName);
			}
		} catch (Exception ignored) {}
		return file;
	}
}
