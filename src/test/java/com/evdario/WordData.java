/*
 * Writes the fixtures for the word jobs with Storage and Database directly. These are a dictionary
 * store of Word rows, a word book made of a shelf record plus a store of CatalogItem and Exercise
 * rows, and files under AppRun.serverData for the test content server. Each store file is deleted
 * and rebuilt in one transaction.
 */
package com.evdario;

import android.content.Context;

import com.evdario.bean.CatalogItem;
import com.evdario.bean.Exercise;
import com.evdario.bean.U5;
import com.evdario.bean.Word;
import com.evdario.courses.AppConfig;
import com.evdario.util.BookDataStore;
import com.evdario.util.StoragePaths;
import com.evdario.woo.Database;
import com.evdario.woo.Storage;
import com.evdario.woo.StorageFactory;

import java.io.File;
import java.io.FileOutputStream;

import me.misavex.library.newconceptuu.AppRun;

/** Test data for the word jobs, written through the app's own store classes. */
public final class WordData {
    private WordData() { }

    /** Writes the read-only dictionary store; rows are {word, phonetic, meaning}. */
    public static String dictionary(String[]... rows) {
        String path = StoragePaths.getDatabaseDir() + AppConfig.wordDbDefault;
        // Deleting first keeps rows from an earlier call out of the rebuilt store.
        new File(path).delete();
        Storage s = StorageFactory.getInstance().createStorage();
        s.open(path, 524288L);
        Database db = new Database(s, true);
        db.beginTransaction();
        for (int i = 0; i < rows.length; i++) {
            Word w = new Word();
            w.setId(rows[i][0]);
            w.setU1(rows[i][1]);
            w.setU2(rows[i][2]);
            // u9 is the 1-based row number: the first row gets 1.
            w.u9 = i + 1;
            db.addRecord(w);
        }
        db.commitTransaction();
        s.close();
        return path;
    }

    /** A book record in the local store plus its file with chapters and their words {word, meaning, phonetic}. */
    public static U5 book(Context ctx, long id, String[] chapters, String[]... words) {
        U5 b = new U5();
        b.setId(id);
        b.setU1("Word book " + id);
        b.setU2("");
        BookDataStore.saveBook(ctx, b);
        // The book's store lives in the database directory, under the name StoragePaths derives
        // from the saved record.
        String path = StoragePaths.getDatabaseDir() + StoragePaths.getBookWooName(b);
        new File(path).delete();
        Storage s = StorageFactory.getInstance().createStorage();
        s.open(path, 524288L);
        Database db = new Database(s, true);
        db.beginTransaction();
        for (int i = 0; i < chapters.length; i++) {
            CatalogItem c = new CatalogItem();
            // Chapter ids start at 100 (100, 101, ...) while u4 holds the 0-based order; exercise
            // ids count from 1.
            c.setId(100 + i);
            c.setU1(chapters[i]);
            c.setU2("");
            c.setU3("");
            c.u4 = i;
            db.addRecord(c);
        }
        for (int i = 0; i < words.length; i++) {
            Exercise e = new Exercise();
            e.setId(i + 1);
            e.setU1(words[i][0]);
            e.setU2(words[i][1]);
            e.setU3(words[i][2]);
            db.addRecord(e);
        }
        db.commitTransaction();
        s.close();
        return b;
    }

    /** The content server's cards for a word (words/<word>.json); each card {u1 index, u2 text, u3 meaning, u4 phonetic, u5 audio}. */
    public static void serverCards(String word, String json) throws Exception {
        File dir = new File(AppRun.serverData, "words");
        dir.mkdirs();
        write(new File(dir, word + ".json"), json.getBytes("UTF-8"));
    }

    /** A file served at http://host/path. */
    public static String serverFile(String path, byte[] data) throws Exception {
        File f = new File(AppRun.serverData, "files/" + path);
        f.getParentFile().mkdirs();
        write(f, data);
        // Returns the URL the app should fetch, with the host taken from the app.host system
        // property or a built-in default when that is unset.
        return "http://" + System.getProperty("app.host", "127.0.0.1:18731") + "/" + path;
    }

    private static void write(File f, byte[] data) throws Exception {
        // Does not create folders: both callers make the parent directory first.
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }
}
