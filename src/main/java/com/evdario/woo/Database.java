/*
 * Maps plain Java objects onto SQLite tables through reflection. fields() picks the public
 * instance fields, createTable turns them into columns, and values() and read() copy field values
 * to and from rows. hasTable keeps a per-instance cache of tables known to exist, so select and
 * countRecords return empty results for a class never stored, while addRecord creates the table on
 * first insert. Records that extend Record are bound to their rowid and to this Database, which
 * lets Record.modify call update. Transactions are begun and ended here on the Storage's shared
 * handle.
 */
package com.evdario.woo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Record access on a Storage: one table per record class (its simple name), one column per public
 * instance field, the row id in SQLite's rowid. Predicates are SQL WHERE text.
 */
public class Database {
    // "=true"/"=false" outside quoted text, for SQLite versions without TRUE/FALSE
    private static final Pattern TRUE = Pattern.compile("(?i)=\\s*true\\b(?=([^']*'[^']*')*[^']*$)");
    /**
     * The lookahead demands an even number of quotes after the match, so only text outside a
     * literal is rewritten: "u7=true AND u1='x=true'" becomes "u7=1 AND u1='x=true'".
     */
    private static final Pattern FALSE = Pattern.compile("(?i)=\\s*false\\b(?=([^']*'[^']*')*[^']*$)");

    private final Storage storage;
    /**
     * Names of tables already seen to exist; only positive lookups are stored, so a table made
     * later is still found.
     */
    private final Set<String> tables = new HashSet<String>();

    public Database(Storage storage, boolean multithreaded) {
        this.storage = storage;
    }

    public void beginTransaction() {
        // Read-only stores never start a transaction; commit and rollback then find none and do
        // nothing.
        if (!storage.readOnly) {
            storage.db.beginTransaction();
        }
    }

    public void commitTransaction() {
        SQLiteDatabase db = storage.db;
        // These checks make the call a no-op when no transaction is open, so it can follow a
        // read-only open.
        if (db != null && db.isOpen() && db.inTransaction()) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    public void rollbackTransaction() {
        SQLiteDatabase db = storage.db;
        // Ending without setTransactionSuccessful discards every change since beginTransaction.
        if (db != null && db.isOpen() && db.inTransaction()) {
            db.endTransaction();
        }
    }

    public <T> Result<T> select(Class<T> cls, String predicate) {
        return select(cls, predicate, false);
    }

    public <T> Result<T> select(Class<T> cls, String predicate, boolean forUpdate) {
        ArrayList<T> rows = new ArrayList<T>();
        String table = cls.getSimpleName();
        // A class never stored has no table and yields an empty Result instead of an SQL error.
        if (hasTable(table)) {
            // The predicate goes in as WHERE text after the boolean rewrite, so it must be a
            // non-empty SQLite condition.
            String where = FALSE.matcher(TRUE.matcher(predicate).replaceAll("=1")).replaceAll("=0");
            Cursor c = storage.db.rawQuery("SELECT rowid AS _oid, * FROM " + table + " WHERE " + where, null);
            try {
                Field[] fields = fields(cls);
                while (c.moveToNext()) {
                    // cls needs a public no-argument constructor; otherwise the reflective
                    // exception is rethrown wrapped in a RuntimeException.
                    T row = cls.newInstance();
                    for (Field f : fields) {
                        int i = c.getColumnIndex(f.getName());
                        // Column 0 is _oid, so i > 0 skips it and also the -1 returned for a field
                        // without a column; NULL columns leave the field as the constructor set
                        // it.
                        if (i > 0 && !c.isNull(i)) {
                            read(row, f, c, i);
                        }
                    }
                    // Binding the row to its rowid and this Database lets a later modify() write
                    // it back.
                    if (row instanceof Record) {
                        ((Record) row).oid = c.getLong(0);
                        ((Record) row).owner = this;
                    }
                    rows.add(row);
                }
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } finally {
                c.close();
            }
        }
        return new Result<T>(rows);
    }

    public int countRecords(Class<?> cls) {
        String table = cls.getSimpleName();
        if (!hasTable(table)) {
            return 0;
        }
        Cursor c = storage.db.rawQuery("SELECT count(*) FROM " + table, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public int countRecords(Class<?> cls, boolean forUpdate) {
        return countRecords(cls);
    }

    /** Inserts a new row and binds the record to it. */
    public boolean addRecord(Object record) {
        String table = record.getClass().getSimpleName();
        // The first insert of a class in this store creates its table from the class's fields; the
        // column set stays as it was made then.
        createTable(record.getClass());
        // insertOrThrow raises an SQLException on a failed insert instead of returning -1.
        long oid = storage.db.insertOrThrow(table, null, values(record));
        if (record instanceof Record) {
            ((Record) record).oid = oid;
            ((Record) record).owner = this;
        }
        return oid > 0;
    }

    public boolean deleteRecord(Object record) {
        // Only a bound Record can be deleted: plain objects and unsaved or cloned records return
        // false.
        if (!(record instanceof Record) || ((Record) record).oid <= 0) {
            return false;
        }
        Record r = (Record) record;
        // Deletes by rowid; the record is unbound afterwards even if no row matched, so modify()
        // on it does nothing.
        int n = storage.db.delete(record.getClass().getSimpleName(), "rowid=?", new String[] {"" + r.oid});
        r.oid = 0;
        r.owner = null;
        return n > 0;
    }

    void update(Record record) {
        if (storage.readOnly) {
            return;
        }
        // Every column is rewritten from the current field values, not just the changed ones.
        storage.db.update(record.getClass().getSimpleName(), values(record), "rowid=?",
                new String[] {"" + record.oid});
    }

    private boolean hasTable(String table) {
        synchronized (tables) {
            if (tables.contains(table)) {
                return true;
            }
        }
        // The cache is read and filled under the lock, but this lookup runs outside it, so two
        // threads may both query and add the same name.
        Cursor c = storage.db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?",
                new String[] {table});
        try {
            if (!c.moveToFirst()) {
                return false;
            }
        } finally {
            c.close();
        }
        synchronized (tables) {
            tables.add(table);
        }
        return true;
    }

    private void createTable(Class<?> cls) {
        String table = cls.getSimpleName();
        if (hasTable(table)) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (");
        Field[] fields = fields(cls);
        for (int i = 0; i < fields.length; i++) {
            Class<?> t = fields[i].getType();
            // long, int, boolean and any other type get INTEGER; booleans are stored as 0 or 1.
            String type = t == String.class ? "TEXT" : t == byte[].class ? "BLOB"
                    : t == float.class || t == double.class ? "REAL" : "INTEGER";
            // Field names are double-quoted, so a name such as key, which SQLite treats as a
            // keyword, is accepted as a column.
            sql.append(i > 0 ? ", \"" : "\"").append(fields[i].getName()).append("\" ").append(type);
        }
        storage.db.execSQL(sql.append(")").toString());
    }

    private static Field[] fields(Class<?> cls) {
        ArrayList<Field> list = new ArrayList<Field>();
        // getFields returns public fields, inherited ones included, so Record's package-private
        // oid and owner never become columns; the order of the fields is unspecified.
        for (Field f : cls.getFields()) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) && !Modifier.isTransient(m)) {
                list.add(f);
            }
        }
        return list.toArray(new Field[list.size()]);
    }

    private static void read(Object row, Field f, Cursor c, int i) throws IllegalAccessException {
        Class<?> t = f.getType();
        // Booleans come back from 0/1 integers; fields of types not listed here keep their
        // default.
        if (t == String.class) f.set(row, c.getString(i));
        else if (t == long.class) f.setLong(row, c.getLong(i));
        else if (t == int.class) f.setInt(row, c.getInt(i));
        else if (t == boolean.class) f.setBoolean(row, c.getInt(i) != 0);
        else if (t == float.class) f.setFloat(row, c.getFloat(i));
        else if (t == double.class) f.setDouble(row, c.getDouble(i));
        else if (t == byte[].class) f.set(row, c.getBlob(i));
    }

    private static ContentValues values(Object record) {
        ContentValues cv = new ContentValues();
        try {
            for (Field f : fields(record.getClass())) {
                Object v = f.get(record);
                String name = f.getName();
                // Primitive fields arrive boxed from Field.get; null gives SQL NULL, and values of
                // unlisted types are left out of the row.
                if (v == null) cv.putNull(name);
                else if (v instanceof String) cv.put(name, (String) v);
                else if (v instanceof Long) cv.put(name, (Long) v);
                else if (v instanceof Integer) cv.put(name, (Integer) v);
                else if (v instanceof Boolean) cv.put(name, ((Boolean) v) ? 1 : 0);
                else if (v instanceof Float) cv.put(name, (Float) v);
                else if (v instanceof Double) cv.put(name, (Double) v);
                else if (v instanceof byte[]) cv.put(name, (byte[]) v);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return cv;
    }
}
