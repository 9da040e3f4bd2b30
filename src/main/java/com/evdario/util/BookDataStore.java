/*
 * Keeps the app's persistent data in one lazily opened embedded database: books (U5), reading
 * records (U6), download specs (V1) and their blocks (V2), words (U7), test results (T3), licence
 * rows (P1) and a string key-value table used for preferences. The storage and database handles
 * are shared statics; every public method opens them on first use, runs its own begin/commit
 * transaction, then commits the storage, so each call is persisted on its own. Errors are mostly
 * swallowed: a failed read returns null, 0, false or an empty list, and a failed write rolls back.
 * Book titles (u1) are stored encrypted with AppState.deviceKey and decrypted only on the list
 * methods' copies. On startup, importLegacyPrefs moves old SharedPreferences values into the
 * key-value table once, then loads the saved settings into AppState.
 */
package com.evdario.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdario.bean.P1;
import com.evdario.bean.Bookmark;
import com.evdario.bean.ExamQuestion;
import com.evdario.bean.T3;
import com.evdario.bean.U5;
import com.evdario.bean.U6;
import com.evdario.bean.U7;
import com.evdario.bean.V1;
import com.evdario.bean.V2;
import com.evdario.courses.AppConfig;
import com.evdario.courses.BookApi;
import com.evdario.io.FileOps;
import com.evdario.woo.Database;
import com.evdario.woo.KeyValue;
import com.evdario.woo.Storage;
import com.evdario.woo.StorageFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class BookDataStore {
    /**
     * Set only on the first initDatabase call and kept after commitAndClose; methods with no
     * context argument (getMaxSortKey, saveReadingPosition, resetDailyStats, listReadRecords) use
     * it.
     */
    private static Context appContext;
    /**
     * Cached full database file path; once set, getStoragePath returns it without building or
     * migrating again.
     */
    private static String storagePath = null;
    /**
     * Opened storage handle; null means not yet opened or closed by commitAndClose, and every
     * accessor tests it to decide whether to call initDatabase.
     */
    private static Storage storage = null;
    /**
     * Record-level view over storage, created with it and cleared with it, so the two are always
     * null or non-null together after initDatabase or commitAndClose.
     */
    private static Database database = null;
    /**
     * Synchronized so two threads hitting a null storage at once cannot both open it. Each handle
     * is created only if missing, so calling this again is harmless. The storage is opened at the
     * path from getStoragePath with a size argument of 512 * 1024 = 524288.
     */
    private static synchronized void initDatabase(Context context)
    {
        if(BookDataStore.storage==null)
        {
            BookDataStore.storage = StorageFactory.getInstance().createStorage();
            BookDataStore.storage.open(BookDataStore.getStoragePath(context), 512 * 1024);
        }
        if(BookDataStore.database==null)
        {
            BookDataStore.database = new Database(BookDataStore.storage, true);
        }
        if(BookDataStore.appContext==null)
        {
            BookDataStore.appContext = context;
        }
    }
    /**
     * Exceptions from commit or close are discarded, so a failed commit is not reported to the
     * caller. A closed store is forgotten, so the next call opens it again.
     */
    public static void commitAndClose(){
        try
        {
            if(storage !=null) {
                storage.commit();
                storage.close();
                storage = null;
                database = null;
            }
        } catch(Exception e) { }
    }
    /**
     * Returns whatever StoragePaths.findOrFetchFile gives for the key and default. The key-value
     * table is not consulted. This overload passes false for the skip flag.
     */
    public static String getPreference(Context context, String key, String defaultValue) {
        return StoragePaths.findOrFetchFile(context, key, defaultValue, false);
    }
    /**
     * Same delegation as the three-argument form, with the caller choosing the skipTtsStorage
     * flag.
     */
    public static String getPreference(Context context, String key, String defaultValue, boolean skipTtsStorage) {
        return StoragePaths.findOrFetchFile(context, key, defaultValue, skipTtsStorage);
    }
    private static String getStoragePath(Context context)
    {
        // Cached after the first call, so the directory is created and migrateLegacyFile runs at
        // most once per process, unless the path was never set.
        if(BookDataStore.storagePath!=null) return BookDataStore.storagePath;
        String dir = StoragePaths.getDatabaseDir();
        // A failure to create the directory is ignored here; any real problem shows up when the
        // storage is opened at this path.
        try { StringUtils.ensureDir(dir); } catch(Exception e) {}
        // In standalone mode the file name comes from the app's own database name plus ".woo".
        // Otherwise the shared AppConfig.DB_FILE_NAME is used.
        BookDataStore.storagePath = dir + (AppState.standalone? AppState.getDatabaseName(context)+".woo" : AppConfig.DB_FILE_NAME);
        StoragePaths.migrateLegacyFile(BookDataStore.storagePath);
        return BookDataStore.storagePath;
    }

    /**
     * Runs once at startup. If the legacy "book" preferences are not marked done, it copies each
     * old setting into both AppState and the key-value table. Otherwise it reads the settings back
     * from the key-value table. Each copy step has its own try, so one bad value does not stop the
     * rest. The whole method never throws.
     */
    public static void importLegacyPrefs(Context context) {
        try{
            SharedPreferences p1 = context.getSharedPreferences("book", Context.MODE_PRIVATE);
            // The "hasdone" flag is written only at the end of the migration branch, so an
            // exception before that means the migration is tried again on the next launch.
            if(!p1.getBoolean("hasdone", false)) {//old data
                // loadBooks also upserts every bundled book, so the book rows exist before reading
                // positions are copied onto them below.
                U5[] books = BookDataStore.loadBooks(context);
                BookDataStore.putKeyValue(context,"PREF_DEVICEID", AppState.computeDeviceId(AppState.deviceKey));
                try { AppState.fullScreen = p1.getBoolean("fullScreen", false); BookDataStore.putKeyValue(context,"PREF_FULLSCREEN", AppState.fullScreen?"1":"0"); } catch(Exception e) { }
                try { AppState.textSize = p1.getInt("textSize", 28); BookDataStore.putKeyValue(context,"PREF_TEXTSIZE", AppState.textSize +""); } catch(Exception e) { }
                try { AppState.styleIndex = p1.getInt("styleIndex", 1); BookDataStore.putKeyValue(context,"PREF_STYLEINDEX", AppState.styleIndex +""); } catch(Exception e) { }
                // When any bundled book exists, the first one replaces the saved last-book id. The
                // stored old value is then ignored.
                try { AppState.lastBookId = p1.getLong("lastBook", 0); if(books.length>0) AppState.lastBookId = books[0].getId(); BookDataStore.putKeyValue(context,"PREF_LASTBOOK", AppState.lastBookId +""); } catch(Exception e) { }
                try { AppState.lastChapter = p1.getInt("lastRead", 0); BookDataStore.putKeyValue(context,"PREF_LASTCHAPTER", AppState.lastChapter +""); } catch(Exception e) { }
                try { AppState.lastWord = p1.getInt("lastWord", 0); BookDataStore.putKeyValue(context,"PREF_LASTWORD", AppState.lastWord +""); } catch(Exception e) { }
                try{
                    // Old entries are keyed "n" plus the book's index in the loadBooks array, with
                    // value "chapter^word". For example, "3^120" for books[0] saves chapter 3,
                    // word 120 on that book. A missing "^" part throws and skips only that entry.
                    for (int i = 0; i < books.length; i++) {
                        String data = p1.getString("n" + i, "");
                        if(!"".equals(data)){
                            try {
                                String[] p = data.split("\\^");
                                int k1 = AppState.parseInt(p[0], 0);
                                int k2 = AppState.parseInt(p[1], 0);
                                BookDataStore.saveReadingPosition(books[i].getId(), k1, k2);
                            } catch(Exception e) { }
                        }
                    }
                } catch(Exception e) { }
                // Up to ten old read records under keys "u0" to "u9", each "id^u1^u2^u4" split on
                // "^". A blank id, u1 or u2 skips the entry through continue. Fewer than four
                // parts, or an id with no matching book, throws inside the inner try and also
                // skips only that entry.
                for(int i=0; i < 10; i++){
                    try{
                        String data = p1.getString("u" + i, "");
                        if(!"".equals(data)){
                            try {
                                String[] p = data.split("\\^");
                                U6 record = new U6();
                                String tmp = StringUtils.defaultString(p[0].trim(), "");
                                if(tmp.equals("")) continue;
                                record.setId(Long.parseLong(tmp));
                                tmp = StringUtils.defaultString(p[1].trim(), "");
                                if(tmp.equals("")) continue;
                                record.setU1(Integer.parseInt(tmp));
                                tmp = StringUtils.defaultString(p[2].trim(), "");
                                if(tmp.equals("")) continue;
                                record.setU2(Integer.parseInt(tmp));
                                U5 book = AppState.findBook(record.getId());
                                // The record's u3 is built from the matching book's u1 and u2
                                // joined by a space and trimmed. For example, "Title" and "" give
                                // "Title".
                                record.setU3((book.getU1()+" "+book.getU2()).trim());
                                record.setU4(StringUtils.defaultString(p[3].trim(), ""));
                                BookDataStore.saveReadRecord(context, record);
                            } catch(Exception e) { }
                        }
                    } catch(Exception e) { break; }
                }
                // The done flag is written last, after all copies. commit() writes synchronously,
                // so the flag is saved before the method goes on.
                SharedPreferences.Editor editor = p1.edit();
                editor.putBoolean("hasdone", true);
                editor.commit();
            } else {//already converted to KeyValue table
                // Sort keys are renumbered from the bundled book order on every launch after
                // migration, before the settings are read.
                BookDataStore.reorderBooks(context);
                AppState.fullScreen = AppState.parseBoolean(BookDataStore.getKeyValue(context, "PREF_FULLSCREEN"), false);
                // Missing or unparsable values fall back to the same defaults as the migration
                // branch: text size 28, style index 1, and 0 for the last book, chapter and word.
                AppState.textSize = AppState.parseInt(BookDataStore.getKeyValue(context, "PREF_TEXTSIZE"), 28);
                AppState.styleIndex = AppState.parseInt(BookDataStore.getKeyValue(context, "PREF_STYLEINDEX"), 1);
                AppState.lastBookId = AppState.parseLongOr(BookDataStore.getKeyValue(context, "PREF_LASTBOOK"), 0L);
                // Must run after lastBookId is loaded, because it replaces an id with no matching
                // book by the first stored book id, or 0 when there are none.
                ensureLastBook(context);
                AppState.lastChapter = AppState.parseInt(BookDataStore.getKeyValue(context, "PREF_LASTCHAPTER"), 0);
                AppState.lastWord = AppState.parseInt(BookDataStore.getKeyValue(context, "PREF_LASTWORD"), 0);
            }

            // Both branches then fall through to here. The old word file is cleaned up, the
            // bundled books are reloaded when the book table reads as empty or failed, and
            // WordRepository is reset.
            BookDataStore.cleanupOldWordFile(context);
            ArrayList<U5> books = BookDataStore.listBooks(context);
            if(books==null || books.size()<1) BookDataStore.loadBooks(context);
            WordRepository.resetDatabase();
        } catch(Exception e) { }
    }
    /**
     * AppState.findBook decides whether the id still exists. Only a miss triggers the database
     * lookup in findFirstBookId.
     */
    private static void ensureLastBook(Context context) {
        if(AppState.findBook(AppState.lastBookId)==null) AppState.lastBookId = findFirstBookId(context);
    }
    /**
     * The value is stored as text encrypted with the app's secret key, not as a plain number.
     * Readers must decrypt it with the same key before parsing.
     */
    public static void setVipUntil(Context context, int vipUntil){
        BookDataStore.putKeyValue(context,"PREF_VIPUNTIL", AppState.encrypt(AppState.getSecretKey(context), ""+vipUntil));
    }
    /**
     * Returns the id given to the inserted spec, or 0 when nothing was inserted or an error
     * occurred. Ids are the current highest id plus one, starting at 1.
     */
    public static int saveDownload(Context context, V1 spec){
        int id = 0;
        try{
            if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
            BookDataStore.database.beginTransaction();
            try {
                // With an existing id, a new record is added only when no spec matches the same
                // u1, u2 and u3. A match leaves the stored spec unchanged and returns 0.
                if (spec.getId() > 0) {//update
                    // The filter is built from three integer fields. The third argument, true here
                    // and in other lookups that modify or delete, is passed to select for rows
                    // that may be changed.
                    Iterator<V1> it = BookDataStore.database.select(V1.class, "u1="+spec.getU1()+" and u2="+spec.getU2()+" and u3="+spec.getU3(), true);
                    if (it==null || !it.hasNext()) {
                        // Picks the highest existing id by sorting id descending and reading the
                        // first row. For example, stored ids 1, 2 and 5 give nextId 6, and an
                        // empty table gives 1.
                        it = BookDataStore.database.select(V1.class, "id>0 order by id desc", true);
                        int nextId;
                        if (it != null && it.hasNext()) {
                            V1 f = it.next();
                            nextId = f.getId() + 1;
                        } else nextId = 1;
                        // The transaction used for the lookups is committed, and a fresh one is
                        // begun for the insert. The commit at the end then covers only the added
                        // record.
                        BookDataStore.database.commitTransaction();
                        BookDataStore.database.beginTransaction();
                        id = nextId;
                        spec.setId(id);
                        // A fresh V1 is stored instead of the caller's object. The caller's spec
                        // only gets its id updated.
                        V1 record = new V1();
                        record.setId(id);
                        record.setU1(spec.getU1());
                        record.setU2(spec.getU2());
                        record.setU3(spec.getU3());
                        record.setU4(spec.getU4());
                        record.setU5(spec.getU5());
                        BookDataStore.database.addRecord(record);
                    }
                } else {
                    // A spec with no id is always inserted, even if another spec with the same u1,
                    // u2 and u3 exists. Only the id>0 branch checks for that match.
                    Iterator<V1> it = BookDataStore.database.select(V1.class, "id>0 order by id desc", true);
                    int nextId;
                    if (it != null && it.hasNext()) {
                        V1 f = it.next();
                        nextId = f.getId() + 1;
                    } else nextId = 1;
                    BookDataStore.database.commitTransaction();
                    BookDataStore.database.beginTransaction();
                    id = nextId;
                    spec.setId(id);
                    V1 record = new V1();
                    record.setId(id);
                    record.setU1(spec.getU1());
                    record.setU2(spec.getU2());
                    record.setU3(spec.getU3());
                    record.setU4(spec.getU4());
                    record.setU5(spec.getU5());
                    BookDataStore.database.addRecord(record);
                }
                BookDataStore.database.commitTransaction();
            } catch (Exception e) {
                // Rolls back only the database transaction. The storage commit below still runs,
                // so work committed before the failure stays saved.
                BookDataStore.database.rollbackTransaction();
            }
            BookDataStore.storage.commit();
        } catch(Exception e) { }
        return id;
    }
    /**
     * Returns an empty list, never null, when there are no downloads or the read fails. On a
     * failure mid-read the rows gathered so far are returned.
     */
    public static ArrayList<V1> listDownloads(Context context){
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        ArrayList<V1> list = new ArrayList<V1>();
        try
        {
            BookDataStore.database.beginTransaction();
            // Downloads with id 0 or below are never listed.
            Iterator<V1> it = BookDataStore.database.select(V1.class, "id>0", false);
            while(it.hasNext()){
                list.add(it.next());
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
        return list;
    }
    /**
     * Returns 0 when no spec matches, which is never a real id because saveDownload numbers from 1.
     */
    public static int findDownloadId(Context context, int bookId, int unitId, int fileType){
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        int downloadId = 0;
        try
        {
            BookDataStore.database.beginTransaction();
            // Matches the same three fields that saveDownload uses to detect an existing spec.
            Iterator<V1> it = BookDataStore.database.select(V1.class, "u1="+bookId+" and u2="+unitId+" and u3="+fileType, false);
            if(it.hasNext()){
                V1 record = it.next();
                downloadId = record.getId();
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
        return downloadId;
    }
    /**
     * Returns null when no spec has this id or the read fails.
     */
    public static V1 getDownload(Context context, int id){
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        V1 spec = null;
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<V1> it = BookDataStore.database.select(V1.class, "id="+id, false);
            if(it.hasNext()) spec = it.next();
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
        return spec;
    }
    /**
     * Deletes at most one spec, the first whose id matches. The spec's blocks in V2 are not
     * touched here; deleteDownloadBlocks removes them.
     */
    public static void deleteDownload(Context context, int id){
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<V1> it = BookDataStore.database.select(V1.class, "id="+id, true);
            if(it.hasNext()){
                V1 record = it.next();
                BookDataStore.database.deleteRecord(record);
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
    }
    /**
     * V2 rows store the download task id in their id field, so one task can have several rows, one
     * per block. This reports whether at least one exists.
     */
    public static boolean hasDownloadBlocks(Context context, int taskId){
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        boolean has = false;
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<V2> it = BookDataStore.database.select(V2.class, "id=" + taskId, false);
            if(it.hasNext()){
                has = true;
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
        return has;
    }
    /**
     * Adds every block in one transaction. Any failure rolls back all of them, so a task gets
     * either all its blocks or none from this call.
     */
    public static void addDownloadBlocks(Context context, List<V2> list) {
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        try {
            BookDataStore.database.beginTransaction();
            for(V2 b : list){
                BookDataStore.database.addRecord(b);
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
    }
    /**
     * A block is found by task id plus block index in u1, and its downloaded amount is written to
     * u4. A missing block changes nothing.
     */
    public static void updateBlockProgress(Context context, int taskId, int blockIndex, int downloaded){
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        try
        {
            BookDataStore.database.beginTransaction();
            // Only the first record matching both task id and u1 is updated.
            Iterator<V2> it = BookDataStore.database.select(V2.class, "id=" + taskId + " and u1="+blockIndex, true);
            if(it.hasNext()){
                V2 b = it.next();
                b.setU4(downloaded);
                b.modify();
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
    }

    /**
     * Returns the task's blocks in whatever order select gives for this filter. The list is empty,
     * not null, when none exist or the read fails.
     */
    public static List<V2> getDownloadBlocks(Context context, int taskId) {
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        List<V2> list = new ArrayList<V2>();
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<V2> it = BookDataStore.database.select(V2.class, "id=" + taskId, false);
            while (it.hasNext()){
                list.add(it.next());
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
        return list;
    }

    /**
     * Removes every block row of the task in one transaction.
     */
    public static void deleteDownloadBlocks(Context context, int taskId) {
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<V2> it = BookDataStore.database.select(V2.class, "id=" + taskId, true);
            while (it.hasNext()){
                BookDataStore.database.deleteRecord(it.next());
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
    }

    //*******keyValue********//
    public static String getKeyValue(Context context, String key){
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        String value = null;
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<KeyValue> it = BookDataStore.database.select(KeyValue.class, "key='"+ StringUtils.replace(key, "'", "''")+"'", true);
            if(it!=null && it.hasNext()){
                KeyValue kv = it.next();
                value = kv.getValue();
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
        return value;
    }
    /**
     * Updates the value of an existing row in place, or adds a new row. Either way there is one
     * row per key afterwards, as long as keys are only written through here.
     */
    public static void putKeyValue(Context context, String key, String value) {
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<KeyValue> it = BookDataStore.database.select(KeyValue.class, "key='"+StringUtils.replace(key, "'", "''")+"'", true);
            if(it!=null && it.hasNext()){
                KeyValue kv = it.next();
                kv.setValue(value);
                kv.modify();
            }else{
                // As in saveDownload, the lookup transaction is committed and a new one begun, so
                // the insert is committed on its own.
                BookDataStore.database.commitTransaction();
                BookDataStore.database.beginTransaction();
                KeyValue kv = new KeyValue();
                kv.setKey(key);
                kv.setValue(value);
                BookDataStore.database.addRecord(kv);
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
    }
    /**
     * Removes only the first row matching the key. A missing key is a no-op.
     */
    public static void removeKeyValue(Context context, String key) {
        if (BookDataStore.storage == null) BookDataStore.initDatabase(context);
        try {
            BookDataStore.database.beginTransaction();
            Iterator<KeyValue> it = BookDataStore.database.select(KeyValue.class, "key='" + StringUtils.replace(key, "'", "''") + "'", true);
            if (it != null && it.hasNext()) {
                KeyValue kv = it.next();
                BookDataStore.database.deleteRecord(kv);
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch (Exception e) {
            BookDataStore.database.rollbackTransaction();
        }
    }
    //*******keyValue********//

    public static U6 getReadRecord(Context context, long bookId, int u1) {
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        U6 rr = null;
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<U6> it = BookDataStore.database.select(U6.class, "id="+bookId+" and u1=" + u1, false);
            if(it!=null && it.hasNext()){
                rr = it.next();
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
        return rr;
    }
    /**
     * For a positive bookId, returns null if AppState does not know the book, else that book's
     * records. For 0 or below, returns the records of every stored book, newest first by u7
     * descending. The id list starts with "0", so the IN clause is never empty.
     */
    public static ArrayList<U6> listReadRecords(Context context, long bookId){
        String whereClause;
        if(bookId>0){
            if(AppState.findBook(bookId)==null) return null;
            whereClause = "id="+bookId;
        }else {
            // Uses the stored appContext, not the context argument, to list the books.
            ArrayList<U5> books = BookDataStore.listBooks(BookDataStore.appContext);
            String strBooks = "0";
            for (int i = 0; i < books.size(); i++) {
                strBooks = AppState.appendToList(books.get(i).getId() + "", strBooks);
            }
            whereClause = "id IN (" + strBooks + ") order by u7 desc";
        }
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);

        ArrayList<U6> list = null;
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<U6> it = BookDataStore.database.select(U6.class, whereClause, false);
            if(it!=null) {
                list = new ArrayList<U6>();
                while (it.hasNext()) {
                    list.add(it.next());
                }
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
        return list;
    }
    /**
     * Ignores null records and ids below 1. An existing record takes the caller's u2 to u6. Its u7
     * only ever rises: stored u7 5 with incoming 3 stays 5, and incoming 8 makes it 8.
     */
    public static void saveReadRecord(Context context, U6 rr) {
        try{
            if(rr==null || rr.getId()<1) return;
            // The lookup runs in its own transaction before this method begins the write
            // transaction. The record found is then changed through modify().
            U6 rr0 = getReadRecord(context, rr.getId(), rr.getU1());
            if (BookDataStore.storage == null) BookDataStore.initDatabase(context);
            BookDataStore.database.beginTransaction();
            try {
                if (rr0 != null) {
                    rr0.setU2(rr.getU2());
                    rr0.setU3(rr.getU3());
                    rr0.setU4(rr.getU4());
                    rr0.setU5(rr.getU5());
                    rr0.setU6(rr.getU6());
                    if (rr0.getU7() < rr.getU7()) rr0.setU7(rr.getU7());
                    rr0.modify();
                } else {
                    BookDataStore.database.addRecord(rr);
                }
                BookDataStore.database.commitTransaction();
                BookDataStore.storage.commit();
            } catch (Exception e) {
                BookDataStore.database.rollbackTransaction();
            }
        } catch(Exception e) { }
    }

    public static void deleteReadRecord(Context context, long bookId, int u1) {
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<U6> it = BookDataStore.database.select(U6.class, "id="+bookId+" and u1=" + u1, true);
            if(it!=null && it.hasNext()){
                U6 rr = it.next();
                BookDataStore.database.deleteRecord(rr);
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
    }

    /**
     * Stores count + 1 in u7. For example, count 4 gives u7 5. A missing record is left absent; no
     * new one is created.
     */
    public static void updateReadCount(Context context, long bookId, int u1, int count) {
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<U6> it = BookDataStore.database.select(U6.class, "id="+bookId+" and u1=" + u1, true);
            if(it!=null && it.hasNext()){
                U6 rr = it.next();
                rr.setU7(count+1);
                rr.modify();
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
    }

    //***********book*****************//
    protected static U5 getBookById(Context context, long id){
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        U5 book = null;
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<U5> it = BookDataStore.database.select(U5.class, "id="+id, false);
            if(it!=null && it.hasNext()) book = it.next();
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
        return book;
    }
    // returns true only when the book was newly added
    public static boolean saveBook(Context context, U5 b) {
        // Ignores null books and ids below 1. When updating, u1, u2, u3, u7 and u15 are always
        // overwritten, and u4, u5 and u10 are only raised. For example, stored u4 3 with incoming
        // 2 stays 3.
        boolean r = false;
        try {
            if (b == null || b.getId() < 1) return r;
            U5 b0 = getBookById(context, b.getId());
            if (BookDataStore.storage == null) BookDataStore.initDatabase(context);
            BookDataStore.database.beginTransaction();
            try {
                if (b0 != null) {
                    // u1 is encrypted again from the caller's plain value on every save, so
                    // callers must pass a decrypted title.
                    b0.setU1(AppState.encrypt(AppState.deviceKey, b.getU1()));
                    b0.setU2(b.getU2());
                    b0.setU3(b.getU3());
                    if (b.getU4() > b0.getU4()) b0.setU4(b.getU4());
                    if (b.getU5() > b0.getU5()) b0.setU5(b.getU5());
                    if (b.getU6() > 0) b0.setU6(b.getU6());//sortKey
                    b0.setU7(b.getU7());
                    // u6, u8 and u9 are copied only when positive, so an incoming 0 keeps the saved
                    // sort key, chapter and word.
                    if (b.getU8() > 0) b0.setU8(b.getU8());//chapter
                    if (b.getU9() > 0) b0.setU9(b.getU9());//word
                    if (b.getU10() > b0.getU10()) b0.setU10(b.getU10());
                    // Empty strings do not overwrite u11, u12, u13 or u14.
                    if (!"".equals(b.getU11())) b0.setU11(b.getU11());
                    if (!"".equals(b.getU12())) b0.setU12(b.getU12());
                    if (!"".equals(b.getU13())) b0.setU13(b.getU13());//url
                    if (!"".equals(b.getU14())) b0.setU14(b.getU14());//extra
                    b0.setU15(b.getU15());
                    b0.modify();
                } else {
                    r = true;
                    // A clone is encrypted and stored, so the caller's object keeps its plain u1.
                    U5 book = (U5) b.clone();
                    book.setU1(AppState.encrypt(AppState.deviceKey, book.getU1()));
                    BookDataStore.database.addRecord(book);
                }
                BookDataStore.database.commitTransaction();
            } catch (Exception e) {
                BookDataStore.database.rollbackTransaction();
            }
            BookDataStore.storage.commit();
        } catch(Exception e) { }
        return r;
    }
    /**
     * Deletes the book's record and its first type-0 unit file. If deleting the file throws, the
     * file is renamed with ".old" appended instead. A plain false result from delete() leaves the
     * file in place.
     */
    public static void deleteBookFile(Context context, long bookId){
        if(bookId<1) return;
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<U5> it = BookDataStore.database.select(U5.class, "id=" + bookId, true);
            if(it.hasNext()){
                U5 book = it.next();
                BookDataStore.database.deleteRecord(book);
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
        try{
            File f = new File(StoragePaths.getTypeDir(bookId, 0) + StoragePaths.getUnitFileName(bookId, 0L, 0));
            try { if(f.exists()) f.delete(); } catch(Exception e2){ if(f.exists()) f.renameTo(new File(f.getAbsoluteFile()+".old")); }
        } catch(Exception e) { }
    }
    public static void removeBook(Context context, long bookId) {
        BookDataStore.removeBookData(context, bookId, false);
    }
    /**
     * The file, the book record and the downloads are removed in separate steps and transactions. A
     * failure in one does not undo the others.
     */
    public static void removeBookData(Context context, long bookId, boolean isGarbage) {
        if(bookId<1) return;
        if (AppState.currentBook != null && bookId == AppState.currentBook.getId()) AppState.currentBook = null;
        if (BookDataStore.storage == null) BookDataStore.initDatabase(context);
        try {
            File f1 = new File(StoragePaths.getTypeDir(bookId, 0) + StoragePaths.getUnitFileName(bookId, 0L, 0));
            if(f1.exists()) f1.delete();
        } catch(Exception e) { }
        try {
            BookDataStore.database.beginTransaction();
            Iterator<U5> it = BookDataStore.database.select(U5.class, "id=" + bookId, true);
            if (it.hasNext()) {
                U5 book = it.next();
                BookDataStore.database.deleteRecord(book);
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch (Exception e) {
            BookDataStore.database.rollbackTransaction();
        }
        try {
            BookDataStore.database.beginTransaction();
            // Downloads are matched to the book by their u1 field.
            Iterator<V1> it = BookDataStore.database.select(V1.class, "u1=" + bookId, true);
            while (it.hasNext()) {
                V1 spec = it.next();
                BookDataStore.database.deleteRecord(spec);
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch (Exception e) {
            BookDataStore.database.rollbackTransaction();
        }
        if(isGarbage){
            try{
                FileOps.deleteDir(new File(StoragePaths.getTypeDir(bookId, 3)));
            } catch(Exception e) { }
        }
    }
    /**
     * The first unit file for the book's type is deleted before any other check, so it goes even
     * when the method then returns early. No database change is made in standalone mode or when u7
     * is above 1.
     */
    public static void upsertBook(Context context, U5 b) {
        try {
            if (b == null || b.getId() < 1) return;
            int type = StoragePaths.getBookTypeCode(b.getU3());
            String dir = StoragePaths.getTypeDir(b.getId(), type);
            try{
                String firstfile = StoragePaths.getUnitFileName(b.getId(), 0, type);
                File f = new File(dir+firstfile);
                if(f.exists()) f.delete();
            } catch(Exception e) {}
            if(AppState.standalone || b.getU7()>1) return;
            U5 b0 = getBookById(context, b.getId());
            if (BookDataStore.storage == null) BookDataStore.initDatabase(context);
            BookDataStore.database.beginTransaction();
            try {
                if (b0 != null) {
                    // An existing record is replaced field by field only when the incoming u4 is
                    // at least the stored one. For example, stored 4 with incoming 4 or 5
                    // overwrites, and with incoming 3 changes nothing.
                    if(b0.getU4() <= b.getU4()) {
                        b0.setU1(AppState.encrypt(AppState.deviceKey, b.getU1()));
                        b0.setU2(b.getU2());
                        b0.setU3(b.getU3());
                        b0.setU4(b.getU4());
                        b0.setU5(b.getU5());
                        b0.setU6(b.getU6());//sortKey
                        b0.setU7(b.getU7());
                        b0.setU8(b.getU8());//chapter
                        b0.setU9(b.getU9());//word
                        b0.setU10(b.getU10());
                        b0.setU11(b.getU11());
                        b0.setU12(b.getU12());
                        b0.setU13(b.getU13());//url
                        b0.setU14(b.getU14());//extra
                        b0.setU15(b.getU15());
                        b0.modify();
                    }
                } else {
                    // Unlike saveBook, no clone is made, so the caller's object itself has its u1
                    // replaced by the encrypted value before it is added.
                    b.setU1(AppState.encrypt(AppState.deviceKey, b.getU1()));
                    BookDataStore.database.addRecord(b);
                }
                BookDataStore.database.commitTransaction();
            } catch (Exception e) {
                BookDataStore.database.rollbackTransaction();
            }
            BookDataStore.storage.commit();
        } catch(Exception e) { }
    }
    /**
     * Sorted by sort key u6 descending, ties by id. Each row is cloned before u1 is decrypted, so
     * the stored record keeps its encrypted title. Returns null only if select gives null or fails
     * before the list is made.
     */
    public static ArrayList<U5> listBooks(Context context){
        ArrayList<U5> list = null;
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<U5> it = BookDataStore.database.select(U5.class, "id>0 order by u6 desc, id", false);
            if(it!=null){
                list = new ArrayList<U5>();
                while(it.hasNext()){
                    U5 book = (U5)(it.next().clone());
                    book.setU1(AppState.decrypt(AppState.deviceKey, book.getU1()));
                    list.add(book);
                }
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
        return list;
    }
    /**
     * Books whose id is in WordRepository.joinIds() are skipped before counting, so hidden books
     * do not use up the limit. For example, limit 3 with the second book hidden returns the first,
     * third and fourth. A limit of 0 or below returns an empty list.
     */
    public static ArrayList<U5> listVisibleBooks(Context context, int limit){
        ArrayList<U5> list = null;
        String hideIds = WordRepository.joinIds();
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<U5> it = BookDataStore.database.select(U5.class, "id>0 order by u6 desc, id", false);
            if(it!=null){
                list = new ArrayList<U5>();
                int i=0;
                while(it.hasNext() && (i<=limit-1)){
                    U5 book = (U5)(it.next().clone());
                    if(AppState.listContains(""+book.getId(), hideIds)) continue;
                    book.setU1(AppState.decrypt(AppState.deviceKey, book.getU1()));
                    list.add(book);
                    i++;
                }
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
        return list;
    }
    /**
     * Pages are 1-based, and a page below 1 is treated as 1. With page 2 and pageSize 10, rows 0
     * to 9 are stepped over, rows 10 to 19 are copied and decrypted, and the loop stops at row 20.
     * A pageSize of 0 or below gives an empty list.
     */
    public static ArrayList<U5> listBooksPage(Context context, int page, int pageSize){
        ArrayList<U5> list = null;
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<U5> it = BookDataStore.database.select(U5.class, "id>0 order by u6 desc, id", false);
            if(it!=null){
                list = new ArrayList<U5>();
                if(page<1) page = 1;
                int i = 0;
                while(it.hasNext()){
                    if(i<(page-1)*pageSize) { i++; it.next(); continue; }
                    if(i<page*pageSize) {
                        U5 book = (U5) (it.next().clone());
                        book.setU1(AppState.decrypt(AppState.deviceKey, book.getU1()));
                        list.add(book);
                        i++;
                    }else break;
                }
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
        return list;
    }
    /**
     * Counts every U5 record, without the id>0 filter that the list methods use.
     */
    public static int countBooks(Context context) {
        int count = 0;
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        try
        {
            BookDataStore.database.beginTransaction();
            count = BookDataStore.database.countRecords(U5.class);
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
        return count;
    }
    /**
     * Reads the top row by u6 descending. A negative top key yields 0, as does an empty table. For
     * example, a top key of 7 returns 7, and a top key of -2 returns 0.
     */
    public static int getMaxSortKey(){
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(BookDataStore.appContext);
        int max = 0;
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<U5> it = BookDataStore.database.select(U5.class, "id>0 order by u6 desc, id", false);
            if(it!=null && it.hasNext()){
                U5 book = it.next();
                max = 0>book.getU6()? max : book.getU6();
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
        return max;
    }
    /**
     * The book's sort key is set to one above the current maximum. Because saveBook copies a
     * positive u6 onto an existing record, this also moves an existing book to the top.
     */
    public static void addBookAtTop(Context context, U5 book){
        try{
            book.setU6(BookDataStore.getMaxSortKey()+1);
            BookDataStore.saveBook(context, book);
        } catch(Exception e) { }
    }
    public static ArrayList<U5> listAvailableBooks(Context context){
        ArrayList<U5> list = null;
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<U5> it = BookDataStore.database.select(U5.class, "id>0 order by u6 desc", false);
            if(it!=null){
                list = new ArrayList<U5>();
                while(it.hasNext()){
                    U5 book = (U5)(it.next().clone());
                    if(AppState.isBookHidden(context, book)) continue;
                    book.setU1(AppState.decrypt(AppState.deviceKey, book.getU1()));
                    list.add(book);
                }
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
        return list;
    }
    /**
     * Every book from WordRepository.getAll() is passed through upsertBook, and the same array is
     * returned.
     */
    public static U5[] loadBooks(Context context) {
        U5[] books = WordRepository.getAll();
        for (int i = 0; i < books.length; i++) {
            BookDataStore.upsertBook(context, books[i]);
        }
        return books;
    }
    /**
     * Renumbers sort keys so the bundled order shows first-to-last under u6 descending. With 3
     * books and the last having u6 5, they get 8, 7 and 6. An empty array throws at index -1,
     * which is caught, so nothing changes.
     */
    public static void reorderBooks(Context context) {
        try{
            U5[] books = WordRepository.getAll();
            int maxSortKey = books[books.length-1].getU6();
            for(int i=0; i<books.length; i++){
                books[i].setU6(books.length+maxSortKey-i);
                BookDataStore.saveBook(context, books[i]);
            }
        } catch(Exception e){  }
    }
    /**
     * Negative chapter or word indexes and ids below 1 are ignored. The book's u8 and u9 are
     * updated only if it is stored. The last-read key-value entries are written even when it is
     * not.
     */
    public static void saveReadingPosition(long bookId, int chapterIndex, int wordIndex) {
        if(bookId<1 || chapterIndex<0 || wordIndex<0) return;
        try{
            U5 book = BookDataStore.getBookById(BookDataStore.appContext, bookId);
            if (BookDataStore.storage == null) BookDataStore.initDatabase(BookDataStore.appContext);
            BookDataStore.database.beginTransaction();
            try {
                if (book != null) {
                    book.setU8(chapterIndex);
                    book.setU9(wordIndex);
                    book.modify();
                }
                BookDataStore.database.commitTransaction();
            } catch (Exception e) {
                BookDataStore.database.rollbackTransaction();
            }
            BookDataStore.storage.commit();
        } catch(Exception e) { }
        try{
            BookDataStore.putKeyValue(BookDataStore.appContext,"PREF_LASTBOOK", bookId+"");
            BookDataStore.putKeyValue(BookDataStore.appContext,"PREF_LASTCHAPTER", chapterIndex+"");
            BookDataStore.putKeyValue(BookDataStore.appContext,"PREF_LASTWORD", wordIndex+"");
            // Drops the cached current book when the saved position belongs to the last-opened
            // book.
            if(bookId== AppState.lastBookId) AppState.currentBook = null;
        } catch(Exception e) { }
    }
    /**
     * Returns the first id above 0 in select's default order, or 0 when there are no books or the
     * read fails.
     */
    public static long findFirstBookId(Context context){
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        long id = 0;
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<U5> it = BookDataStore.database.select(U5.class, "id>0", false);
            if(it!=null && it.hasNext()){
                U5 book = it.next();
                id = book.getId();
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
        return id;
    }
    /**
     * Creates a book only when AppState does not already know the id. It gets a sort key above all
     * others, so it lists first. Returns true whether or not a book was added, and false only when
     * an exception occurs.
     */
    public static boolean addLocalBook(Context context, int libraryId, int paidBook, long id, String name, String audioPath){
        boolean r = false;
        try{
            if(AppState.findBook(id)==null){
                int maxSortKey = BookDataStore.getMaxSortKey()+1;
                U5 book = new U5();
                book.setId(id);
                book.setU1(name);
                book.setU2(audioPath);
                book.setU15(0);
                book.setU3(1019935);
                book.setU4(0);
                book.setU7(1);
                book.setU5(50);
                book.setU6(maxSortKey);
                book.setU12(AppState.deviceKey);
                book.setU13("");
                book.setU11("");
                book.setU10(0);
                JSONObject extra = new JSONObject();
                extra.put("ad", 50);
                book.setU14(extra.toString());//extra
                // currentBook is switched to the new book only when saveBook reports a fresh
                // insert. It holds the plain-title object, because saveBook stores an encrypted
                // clone.
                if(BookDataStore.saveBook(BookDataStore.appContext, book)) AppState.currentBook = book;
            }
            r = true;
        } catch(Exception e){ }
        return r;
    }


    /**
     * Only ids of at least 1 are applied. The matching book's u10 is set to userid and its u12 to
     * the current deviceKey. The result is true in every case, including no match or a failure.
     */
    public static boolean updateBookExtra(Context context, long videoid, long userid){
        if(videoid>=1 && userid>=1){
            try{
                if (BookDataStore.storage == null) BookDataStore.initDatabase(context);
                BookDataStore.database.beginTransaction();
                try {
                    Iterator<U5> it = BookDataStore.database.select(U5.class, "id=" + videoid, true);
                    if (it != null && it.hasNext()) {
                        U5 b0 = it.next();
                        b0.setU10(userid);
                        b0.setU12(AppState.deviceKey);
                        b0.modify();
                    }
                    BookDataStore.database.commitTransaction();
                } catch (Exception e) {
                    BookDataStore.database.rollbackTransaction();
                }
                BookDataStore.storage.commit();
            } catch(Exception e) { }
        }
        return true;
    }
    /**
     * PREF_WORDFILE acts as a one-time marker. When it is missing, or parses below the fixed value
     * written here, the file at the storage path with "local" replaced by "wordsenmini" is deleted
     * and the marker is set, so later calls skip the deletion. A non-numeric marker parses to 0
     * and triggers the deletion again.
     */
    public static void cleanupOldWordFile(Context context){
        try{
            String file = BookDataStore.getKeyValue(context,"PREF_WORDFILE");
            if(file==null || AppState.parseInt(file, 0)<20160606){
                String path = StringUtils.replace(BookDataStore.getStoragePath(context), "local", "wordsenmini");
                File f = new File(path);
                if(f.exists()) f.delete();
                BookDataStore.putKeyValue(context, "PREF_WORDFILE", ""+20160606);
            }
        } catch(Exception e) { }
    }

    /**
     * A word's id is the word text itself, with single quotes doubled inside the quoted filter.
     * Returns null when the word is not stored.
     */
    public static U7 getWord(Context context, String word){
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        U7 w = null;
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<U7> it = BookDataStore.database.select(U7.class, "id='"+StringUtils.replace(word, "'", "''")+"'", false);
            if(it!=null && it.hasNext()){
                w = it.next();
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
        return w;
    }
    /**
     * Types 1 and 2 walk the matching rows one by one to count them. Any other type uses
     * countRecords over all words.
     */
    public static int countWords(Context context, int type){//type: 1 - u4=true, 2 - u4=false, otherwise all
        int count = 0;
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        try
        {
            BookDataStore.database.beginTransaction();
            if(type==1){
                Iterator<U7> it = BookDataStore.database.select(U7.class, "u4=true", false);
                if(it!=null ){
                    while(it.hasNext()){
                        it.next();
                        count ++;
                    }
                }
            }else if(type==2){
                Iterator<U7> it = BookDataStore.database.select(U7.class, "u4=false", false);
                if(it!=null ){
                    while(it.hasNext()){
                        it.next();
                        count ++;
                    }
                }
            }else {
                count = BookDataStore.database.countRecords(U7.class, false);
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
        return count;
    }
    /**
     * max is the number of words matching the chosen flag. With max 25 and pageSize 10, pageCount
     * is 3, pageId 5 is clamped to 3, and the loop skips 20 rows and returns 5. No matching words
     * returns null. pageSize must be non-zero, because it divides max outside the try.
     */
    public static ArrayList<U7> listWords(Context context, int pageId, int pageSize, int type){//type: 0/2 - u4=false, 1/3 - u4=true; 0/1 ordered by u3, 2/3 by u7, u8
        String order = "";
        int max = 0;
        if(type==0){
            order = "u4=false order by u3 desc";
            max = countWords(context, 2);
        } else if(type==1){
            order = "u4=true order by u3 desc";
            max = countWords(context, 1);
        }else if(type==2){
            order = "u4=false order by u7, u8 desc";
            max = countWords(context, 2);
        }else{
            order = "u4=true order by u7, u8 desc";
            max = countWords(context, 1);
        }
        int pageCount = 0, page = pageId;
        if(max%pageSize>0) pageCount = max/pageSize + 1;
        else pageCount = max/pageSize;
        if(pageId<1) page = 1;
        if(pageId>pageCount) page = pageCount;
        if(pageCount<1) return null;

        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);

        ArrayList<U7> list = null;
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<U7> it = BookDataStore.database.select(U7.class, order, false);
            if(it!=null){
                list = new ArrayList<U7>();
                int i = 0;
                while(it.hasNext() && i<page*pageSize){
                    if(i<(page-1)*pageSize){ i++; it.next(); continue; }
                    list.add(it.next());
                    i++;
                }
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
        return list;
    }
    /**
     * Merges into an existing word. The new u1 text is appended on a new line unless it is already
     * contained. u2 is filled only if empty. u5 and u6 are summed, and u7 becomes their
     * difference. For example, stored 3 and 1 plus incoming 2 and 0 give u5 5, u6 1 and u7 4.
     */
    public static void saveWord(Context context, U7 w) {
        if(w==null) return;
        try {
            U7 w0 = BookDataStore.getWord(context, w.getId());
            if (BookDataStore.storage == null) BookDataStore.initDatabase(context);
            BookDataStore.database.beginTransaction();
            try {
                if (w0 != null) {
                    if(w0.getU1().indexOf(w.getU1())<0)  w0.setU1(w0.getU1()+"\n"+w.getU1());
                    if(w0.getU2().length()<1 && w.getU2().length()>0) w0.setU2(w.getU2());
                    w0.setU5(w0.getU5()+w.getU5());
                    w0.setU6(w0.getU6()+w.getU6());
                    w0.setU7(w0.getU5()-w0.getU6());
                    w0.modify();
                } else {
                    BookDataStore.database.addRecord(w);
                }
                BookDataStore.database.commitTransaction();
            } catch (Exception e) {
                BookDataStore.database.rollbackTransaction();
            }
            BookDataStore.storage.commit();
        } catch(Exception e) { }
    }
    /**
     * The level is clamped to 1 to 5 before saving. For example, 0 saves 1 and 9 saves 5. A word
     * that is not stored is ignored.
     */
    public static void setWordLevel(Context context, String id, int level){
        try{
            if (level < 1) level = 1;
            else if(level > 5) level = 5;
            U7 w0 = BookDataStore.getWord(context, id);
            if(w0!=null){
                if (BookDataStore.storage == null) BookDataStore.initDatabase(context);
                BookDataStore.database.beginTransaction();
                try {
                    w0.setU3(level);
                    w0.modify();
                    BookDataStore.database.commitTransaction();
                } catch (Exception e) {
                    BookDataStore.database.rollbackTransaction();
                }
                BookDataStore.storage.commit();
            }
        } catch(Exception e) { }
    }
    /**
     * Sets the u4 flag that countWords and listWords filter on. A word that is not stored is
     * ignored.
     */
    public static void setWordFlag(Context context, String id, boolean flag){
        try{
            U7 w0 = BookDataStore.getWord(context, id);
            if(w0!=null){
                if (BookDataStore.storage == null) BookDataStore.initDatabase(context);
                BookDataStore.database.beginTransaction();
                try {
                    w0.setU4(flag);
                    w0.modify();
                    BookDataStore.database.commitTransaction();
                } catch (Exception e) {
                    BookDataStore.database.rollbackTransaction();
                }
                BookDataStore.storage.commit();
            }
        } catch(Exception e) { }
    }

    /**
     * Uses the stored appContext for every key-value call, not the context argument. When the
     * saved day differs from AppState.today(), the day is written and both daily counters are
     * reset to 0. A missing day parses to 0 and so also triggers the reset.
     */
    public static void resetDailyStats(Context context){
        int today = AppState.parseInt(BookDataStore.getKeyValue(BookDataStore.appContext,"PREF_TODAY"), 0);
        int now = AppState.today();
        if(today!= now){
            BookDataStore.putKeyValue(BookDataStore.appContext,"PREF_TODAY", "" + AppState.today());
            BookDataStore.putKeyValue(BookDataStore.appContext,"PREF_TODAYWORDS", "" + 0);
            BookDataStore.putKeyValue(BookDataStore.appContext,"PREF_TODAY_VIDEO", "" + 0);
        }
    }
    /**
     * Results are identified by u2 together with id. Both must match.
     */
    public static T3 getTestResult(Context context, long bookId, long chapterId){
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        T3 result = null;
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<T3> it = BookDataStore.database.select(T3.class, "u2="+bookId+" and id="+chapterId+" order by u2, id desc", false);
            if(it!=null && it.hasNext()){
                result = it.next();
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
        return result;
    }
    /**
     * Null input is ignored. A result with no stored match for its u2 and id is added as a whole
     * object.
     */
    public static void saveTestResult(Context context, T3 c){
        try{
            if(c==null) return;
            // Only u3, u4, u5 and u7 are updated on an existing result. The other fields keep
            // their stored values.
            T3 c0 = getTestResult(context, c.getU2(), c.getId());
            if (BookDataStore.storage == null) BookDataStore.initDatabase(context);
            BookDataStore.database.beginTransaction();
            try {
                if (c0 != null) {
                    c0.setU3(c.getU3());
                    c0.setU4(c.getU4());
                    c0.setU5(c.getU5());
                    c0.setU7(c.getU7());
                    c0.modify();
                } else {
                    BookDataStore.database.addRecord(c);
                }
                BookDataStore.database.commitTransaction();
            } catch (Exception e) { BookDataStore.database.rollbackTransaction(); }
            BookDataStore.storage.commit();
        } catch(Exception e) { }
    }

    /**
     * Returns every result whose u2 equals the given id, ordered by id descending. The list is
     * empty if none match, and null if select gives null.
     */
    public static ArrayList<T3> listTestResults(Context context, long id){
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        ArrayList<T3> list = null;
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<T3> it = BookDataStore.database.select(T3.class, "u2="+id+" order by u2, id desc", false);
            if(it!=null){
                list = new ArrayList<T3>();
                while(it.hasNext()){
                    list.add(it.next());
                }
            }
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
        return list;
    }
    /**
     * Deletes only when a result with both u2 = bookId and this id exists. Otherwise nothing is
     * done.
     */
    public static void deleteTestResult(Context context, long bookId, long id){
        try{
            T3 c0 = BookDataStore.getTestResult(context, bookId, id);
            if(c0!=null){
                if (BookDataStore.storage == null) BookDataStore.initDatabase(context);
                BookDataStore.database.beginTransaction();
                try {
                    BookDataStore.database.deleteRecord(c0);
                    BookDataStore.database.commitTransaction();
                } catch (Exception e) { BookDataStore.database.rollbackTransaction(); }
                BookDataStore.storage.commit();
            }
        } catch(Exception e) { }
    }

    public static void clearSavedAnswers(Context context, ArrayList<Bookmark> papers, long bookid, long chapterId, long sectionId){
        try {
            for (int i = 0; i < papers.size(); i++) {
                ArrayList<ExamQuestion> questions = WordRepository.loadQuestions(context, bookid, papers.get(i).getId());
                if(questions!=null) {
                    for (int j = 0; j < questions.size(); j++) {
                        BookDataStore.removeKeyValue(context, chapterId + "." + sectionId + "." + papers.get(i).getId() + "." + j);
                    }
                }
            }
        } catch(Exception e) { }
    }

    /**
     * For example, book 42 gives "com.evdario.42". isLicensed looks up P1 rows under this key.
     */
    public static String buildPackageKey(long bookId) {
        return "com.evdario."+bookId;
    }

    /**
     * Always adds a new row, without looking for an existing one with the same id. Lookups then
     * read only the first match.
     */
    public static void saveLicense(Context context, P1 license) {
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        try
        {
            BookDataStore.database.beginTransaction();
            BookDataStore.database.addRecord(license);
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
    }

    /**
     * True only when a P1 row exists under buildPackageKey(bookid) and its u7 equals
     * SignatureUtils.computeSignature of that row. A missing row, a mismatch or a read failure
     * gives false.
     */
    public static boolean isLicensed(Context context, long bookid) {
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        boolean r = false;
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<P1> it = BookDataStore.database.select(P1.class, "id='"+BookDataStore.buildPackageKey(bookid)+"'", false);
            if(it!=null && it.hasNext()){
                P1 c = it.next();
                String expect =  SignatureUtils.computeSignature(c);
                String value = c.getU7();
                if(expect.equals(value)){
                    r = true;
                }else r = false;
            }else r = false;
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
        return r;
    }

    /**
     * Same check as isLicensed, but the row is looked up under the app's own package name.
     */
    public static boolean isPackageLicensed(Context context) {
        if(BookDataStore.storage ==null) BookDataStore.initDatabase(context);
        boolean r = false;
        try
        {
            BookDataStore.database.beginTransaction();
            Iterator<P1> it = BookDataStore.database.select(P1.class, "id='"+context.getPackageName()+"'", false);
            if(it!=null && it.hasNext()){
                P1 c = it.next();
                String expect =  SignatureUtils.computeSignature(c);
                String value = c.getU7();
                if(expect.equals(value)){
                    r = true;
                }else r = false;
            }else r = false;
            BookDataStore.database.commitTransaction();
            BookDataStore.storage.commit();
        } catch(Exception e) { BookDataStore.database.rollbackTransaction(); }
        return r;
    }
    /**
     * Returns null when u1 or u4 is null or the decoded info is null. decodeBookInfo gets id / 16
     * as its second argument, so id 100 passes 6. Once the book is created, a missing JSON key
     * throws and is caught, and the partly filled book is returned, not null.
     */
    public static U5 parseBook(long id, String u1, String u4) {
        U5 book = null;
        if(u1==null || u4==null) return book;
        String u4_ = AppState.decodeBookInfo(id, id/16, u4);
        if(u4_==null) return book;
        try{
            JSONObject json = new JSONObject(u4_);
            JSONObject extra = new JSONObject();
            book = new U5();
            book.setId(id);
            book.setU1(u1);
            book.setU2(AppState.decodeText(json.getString("u2")));
            int state = AppState.parseInt(json.getString("u3"), 0);
            // Adds 30 when the tens digit of the state is 0. For example, 1205 becomes 1235, while
            // 1245 is left unchanged.
            if(state%100/10==0) state+=30;
            book.setU3(state);
            book.setU4(AppState.parseInt(json.getString("u5"), 0));
            book.setU5(AppState.parseInt(json.getString("price"), 0));//price
            book.setU6(BookDataStore.getMaxSortKey()+1);//sort key
            book.setU7(AppState.parseInt(json.getString("u7"), 1));
            book.setU11(AppState.decodeText(json.getString("u11")));
            book.setU12(StringUtils.defaultString(AppState.deviceKey, ""));
            String url = AppState.decodeText(json.getString("url"));
            String url2;
            // A URL shorter than 8 characters is replaced by BookApi.buildBookUrl. Otherwise two
            // fixed hosts in it are rewritten to AppConfig.SERVER_HOST. The result goes both to
            // u13 and to the "url" field of the extra JSON.
            if(url.length()<8) url2=BookApi.buildBookUrl(book);
            else url2 = StringUtils.replace(StringUtils.replace(url, "203.0.113.10", AppConfig.SERVER_HOST), "203.0.113.11", AppConfig.SERVER_HOST);
            book.setU13(url2);//url
            book.setU15(0);
            extra.put("author", AppState.decodeText(json.getString("author")));
            extra.put("pub", AppState.decodeText(json.getString("pub")));
            extra.put("isbn", AppState.decodeText(json.getString("isbn")));
            extra.put("url", url2);
            book.setU14(extra.toString());
        }catch(Exception e) {}
        return book;
    }

}
