/*
 * Exercises Storage and Database from the woo package directly, on files in the app's files
 * directory. It covers transaction calls made in any order, records modified across transactions,
 * missing tables, files that are not stores, read-only stores, and the predicate strings callers
 * pass to select. Each test opens a fresh file through StorageFactory, adds records with
 * addRecord, reads them back as iterators and closes the storage.
 */
package com.evdario.woo;

import static org.junit.Assert.*;

import com.evdario.bean.Bookmark;
import com.evdario.bean.CatalogItem;
import com.evdario.bean.U7;
import com.evdario.bean.Word;
import com.evdario.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;

/** The store rules the jobs rest on, called as BookDataStore (local store) and WordRepository (book files, dictionary) do. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

    private static File file(String name) {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        f.getParentFile().mkdirs();
        // Deleting first makes every test start from an empty file, even if an earlier run left
        // one behind.
        f.delete();
        return f;
    }

    private static Storage open(File f) {
        Storage s = StorageFactory.getInstance().createStorage();
        // Opens read-write with 512 * 1024; openReadOnly passes the same 524288 through a
        // CompressedFile.
        s.open(f.getPath(), 512 * 1024);
        return s;
    }

    private static Storage openReadOnly(File f) {
        Storage s = StorageFactory.getInstance().createStorage();
        s.open(new CompressedFile(f.getPath()), 524288L);
        return s;
    }

    private static U7 word(String id, boolean known, int u3, int u7, long u8) {
        U7 w = new U7();
        w.id = id;
        w.u1 = "meaning of " + id;
        w.u2 = "";
        w.u3 = u3;
        w.u4 = known;
        w.u7 = u7;
        w.u8 = u8;
        return w;
    }

    private static <T> ArrayList<T> list(Iterator<T> it) {
        ArrayList<T> l = new ArrayList<T>();
        while (it.hasNext()) l.add(it.next());
        return l;
    }

    private static String ids(Iterator<U7> it) {
        StringBuilder sb = new StringBuilder();
        // Joins the ids in iteration order, so an order can be checked as one string such as ace.
        for (U7 w : list(it)) sb.append(w.id);
        return sb.toString();
    }

    @Test
    public void transactionEndsAreSafeWhenNoneIsOpenAndRollbackDiscards() {
        Storage s = open(file("tx.woo"));
        Database db = new Database(s, true);
        // Rollback and commit with no open transaction must not throw, because a caller's catch or
        // a commit after close may call them.
        db.rollbackTransaction();   // a caller's catch before any begin
        db.commitTransaction();
        db.beginTransaction();
        db.addRecord(word("kept", false, 1, 0, 0));
        db.commitTransaction();
        db.rollbackTransaction();   // putKeyValue's catch after its commit
        db.beginTransaction();
        db.addRecord(word("dropped", false, 2, 0, 0));
        db.rollbackTransaction();
        // Only the committed row is left after the rollback.
        assertEquals("kept", ids(db.select(U7.class, "id<>''")));
        s.commit();
        s.close();
        db.commitTransaction();     // commitAndClose, then a late call
        db.rollbackTransaction();
    }

    @Test
    public void recordReadInOneTransactionIsSavedByModifyInALaterOne() {
        File f = file("modify.woo");
        Storage s = open(f);
        Database db = new Database(s, true);
        db.beginTransaction();
        db.addRecord(word("apple", false, 3, 1, 0));
        db.addRecord(word("pear", false, 4, 2, 0));
        db.commitTransaction();
        // saveWord: getWord reads in its own transaction, the caller modifies in the next one
        db.beginTransaction();
        U7 w = db.select(U7.class, "id='apple'", false).next();
        db.commitTransaction();
        db.beginTransaction();
        w.u1 = w.u1 + "\nmore";
        w.u4 = true;
        // modify on a row read in an earlier transaction is written by this commit, as the
        // reopened file below shows.
        w.modify();
        db.commitTransaction();
        s.close();

        s = open(f);
        db = new Database(s, true);
        // order by id fixes the row order for the checks: apple comes first with its change, then
        // pear unchanged.
        ArrayList<U7> rows = list(db.select(U7.class, "id<>'' order by id"));
        s.close();
        assertEquals(2, rows.size());
        assertEquals("meaning of apple\nmore", rows.get(0).u1);
        assertTrue(rows.get(0).u4);
        assertEquals("meaning of pear", rows.get(1).u1);
        assertFalse(rows.get(1).u4);
    }

    @Test
    public void missingTableReadsAsEmptyInLocalStoreAndBookFile() {
        Storage s = open(file("empty.woo"));
        Database db = new Database(s, true);
        db.beginTransaction();
        // No records of this class have been stored, so select and countRecords return empty
        // results instead of failing.
        assertFalse(db.select(U7.class, "u4=true", false).hasNext());
        assertEquals(0, db.countRecords(U7.class, false));
        db.commitTransaction();
        s.close();

        File book = file("data/u77.woo");   // a book file with a catalogue and no bookmarks
        s = open(book);
        db = new Database(s, true);
        CatalogItem c = new CatalogItem();
        c.id = 1;
        c.u1 = "Lesson 1";
        db.addRecord(c);
        s.close();
        // Reopened read-only, the file gives an empty select for a table it never had and still
        // finds the stored catalogue row.
        s = openReadOnly(book);
        db = new Database(s, true);
        db.beginTransaction();
        assertFalse(db.select(Bookmark.class, "id>0").hasNext());
        assertEquals(1, list(db.select(CatalogItem.class, "id>0 order by u4")).size());
        db.commitTransaction();
        s.close();
    }

    @Test
    public void fileThatIsNotAStoreFailsToOpenAndIsKept() throws Exception {
        File f = file("words/local.woo");
        byte[] text = new byte[2048];
        for (int i = 0; i < text.length; i++) text[i] = (byte) ('a' + i % 26);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text);
        out.close();
        try {
            // Both open modes throw on a file that is not a store, and the file's bytes stay as
            // they were written.
            open(f);
            fail("read-write open of a text file");
        } catch (RuntimeException expected) { }
        try {
            openReadOnly(f);
            fail("read-only open of a text file");
        } catch (RuntimeException expected) { }
        assertArrayEquals(text, Files.readAllBytes(f.toPath()));

        File missing = file("data/u78.woo");
        try {
            // A read-only open of a missing file throws without creating the file.
            openReadOnly(missing);
            fail("read-only open of a missing book file");
        } catch (RuntimeException expected) { }
        assertFalse(missing.exists());
    }

    @Test
    public void readOnlyStoresCannotBeWrittenAndTheirRowsOutliveClose() throws Exception {
        File dict = file("db/dict.woo");
        Storage s = open(dict);
        Database db = new Database(s, true);
        Word w = new Word();
        w.id = "apple";
        w.u1 = "'aepl";
        w.u2 = "a fruit";
        db.addRecord(w);
        s.close();
        byte[] before = Files.readAllBytes(dict.toPath());

        s = openReadOnly(dict);
        db = new Database(s, true);
        db.beginTransaction();
        Iterator<Word> it = db.select(Word.class, "id='apple'", true);
        Word read = it.next();
        read.u2 = "changed";
        // modify on a read-only store does not throw, but add and delete do, and the rollback
        // below leaves the change unseen.
        read.modify();
        Word added = new Word();
        added.id = "pear";
        try {
            db.addRecord(added);
            fail("added a row to a read-only store");
        } catch (RuntimeException expected) { }
        try {
            db.deleteRecord(read);
            fail("deleted a row of a read-only store");
        } catch (RuntimeException expected) { }
        db.rollbackTransaction();
        Iterator<Word> later = db.select(Word.class, "id<>''");
        s.commit();
        s.close();
        Word kept = later.next();   // read after close, as callers do
        // The row comes back with its stored values rather than the changed u2, and the file is
        // unchanged byte for byte.
        assertEquals("a fruit", kept.u2);
        assertEquals("'aepl", kept.u1);
        assertFalse(later.hasNext());
        assertArrayEquals(before, Files.readAllBytes(dict.toPath()));
    }

    @Test
    public void callersPredicatesSelectTheRightRows() {
        Storage s = open(file("local.woo"));
        Database db = new Database(s, true);
        db.beginTransaction();
        db.addRecord(word("a", true, 5, 2, 10));
        db.addRecord(word("b", false, 9, 1, 20));
        db.addRecord(word("c", true, 7, 1, 30));
        db.addRecord(word("d", false, 1, 0, 40));
        db.addRecord(word("e", true, 3, 1, 50));
        KeyValue kv = new KeyValue();
        // The key holds an apostrophe and text that looks like a predicate, to exercise the
        // quoting below.
        kv.key = "it's u4=true";
        kv.value = "quoted";
        db.addRecord(kv);
        db.commitTransaction();

        assertEquals("ace", ids(db.select(U7.class, "u4=true order by id")));
        assertEquals("bd", ids(db.select(U7.class, "u4=false order by u3 desc", false)));
        // Among a, c and e, descending u3 gives c (7), a (5), e (3).
        assertEquals("cae", ids(db.select(U7.class, "u4=true order by u3 desc", false)));
        // u7 ascends, then u8 descends within each u7. c and e share u7 1, and e's u8 of 50 puts
        // it before c's 30, with a (u7 2) last, giving eca. Likewise d (u7 0) comes before b,
        // giving db.
        assertEquals("eca", ids(db.select(U7.class, "u4=true order by u7, u8 desc", false)));
        assertEquals("db", ids(db.select(U7.class, "u4=false order by u7, u8 desc", false)));
        // getKeyValue/putKeyValue quote the key; text inside quotes is left as written
        Iterator<KeyValue> it = db.select(KeyValue.class,
                "key='" + StringUtils.replace("it's u4=true", "'", "''") + "'", true);
        assertEquals("quoted", it.next().value);
        s.close();
    }
}
