/*
 * Builds reader-test fixtures under Robolectric: prepare resets shared state, then book or zipBook
 * put a record on the shelf and write the file the reader opens. Both go through shelfRecord, so
 * the stored record and the file paths derive from the same id. Call prepare first, since it sets
 * up the storage root and shelf store these paths use.
 */
package com.evdario.read;

import android.content.Context;

import com.evdario.BookData;
import com.evdario.bean.CatalogItem;
import com.evdario.bean.Question;
import com.evdario.bean.U5;
import com.evdario.util.AppState;
import com.evdario.util.AudioPlayer;
import com.evdario.util.BookDataStore;
import com.evdario.util.StoragePaths;
import com.evdario.woo.Database;
import com.evdario.woo.Storage;
import com.evdario.woo.StorageFactory;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


/** Books for the reader tests: a shelf record (BookDataStore) and its book file, made at test time. */
public final class ReadBooks {
    private ReadBooks() { }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** BookData.prepare (context, storage root, device key, a fresh shelf store), settings read as at
     *  start, reader state reset. */
    public static void prepare() throws Exception {
        BookData.prepare();
        BookDataStore.importLegacyPrefs(app()); // as Cover does at each start
        AppState.initDefaults();
        // Set after initDefaults so these values win over whatever it loaded, and a position left
        // by an earlier test cannot move the reader.
        AppState.scrollPosition = 0;
        AppState.readPosition = 0;
        AppState.bookConfig = null;
        AppState.isEnglish = false;
    }

    /** A chapter: {cn title, en title, text (field 2), second text (field 3), feature JSON}. */
    public static String[] ch(String cn, String en, String text, String text2) {
        // The feature JSON is always empty here.
        return new String[] {cn, en, text, text2, ""};
    }

    /**
     * Saves book id (type code, price u5: 0 = free) at the top of the shelf and writes its book file
     * (catalog rows id*100+n, one card per row) where the app looks for it.
     */
    public static U5 book(long id, String name, int type, int price, String[]... chapters) throws Exception {
        U5 b = shelfRecord(id, name, type, price);
        String path = StoragePaths.getDatabaseDir() + StoragePaths.getBookWooName(b);
        // Starts from a fresh file so the book holds only the chapters passed in.
        new File(path).delete();
        Storage s = StorageFactory.getInstance().createStorage();
        s.open(path, 524288L);
        Database db = new Database(s, false);
        db.beginTransaction();
        for (int i = 0; i < chapters.length; i++) {
            CatalogItem c = new CatalogItem();
            // Ids are id*100 plus a 1-based index, e.g. id 42, second chapter gives 4202; the
            // Question reuses that id to pair the text with its card.
            c.setId(id * 100 + i + 1);
            c.setU1(chapters[i][0]);
            c.setU2(chapters[i][1]);
            c.setU3(chapters[i][4]);
            // One-based chapter order.
            c.u4 = i + 1;
            db.addRecord(c);
            Question q = new Question();
            q.setId(c.getId());
            q.setU1(chapters[i][2]);
            q.setU2(chapters[i][3]);
            q.setU3("");
            q.setU4("");
            db.addRecord(q);
        }
        // Commits all cards and texts as one transaction before the storage is closed.
        db.commitTransaction();
        s.close();
        return b;
    }

    /** A zipped HTML book (type digit 7/8): its package file with the given entries {name, text}. */
    public static U5 zipBook(long id, String name, int type, String[]... entries) throws Exception {
        U5 b = shelfRecord(id, name, type, 0);
        File f = new File(StoragePaths.getTypeDir(id, 4) + StoragePaths.getUnitFileName(id, 0, 4));
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
        for (String[] e : entries) {
            z.putNextEntry(new ZipEntry(e[0]));
            z.write(e[1].getBytes("UTF-8"));
            z.closeEntry();
        }
        // Closing writes the archive's central directory; without it the package cannot be read.
        z.close();
        return b;
    }

    private static U5 shelfRecord(long id, String name, int type, int price) {
        U5 b = BookData.book(id, name, type);
        // Price is set before saving so the stored record carries it.
        b.setU5(price);
        BookDataStore.saveBook(app(), b);
        return b;
    }
}
