/*
 * Maps GFile objects to rows of the GFILE table, whose column 0 is the autoincrement _id key,
 * followed by FILE_NAME, DOWNLOAD_URL and FILE_URI as text. Writes go through bindValues, which
 * fills 1-based statement slots from the entity. Reads go through readEntity, which takes 0-based
 * cursor columns counted from a given offset. After an insert, updateKeyAfterInsert writes the new
 * row id back into the same object, so later updates and deletes of that object address its row.
 */
package galtezo.com.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import galtezo.com.bean.GFile;

/**
 * DAO for table "GFILE".
 */
public class GFileDao extends AbstractDao<GFile, Long> {

    public static final String TABLENAME = "GFILE";

    /**
     * Properties of entity GFile.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals match the column order in createTable and the cursor positions read in
         * readEntity; the true flag marks the primary key.
         */
        public final static Property _id = new Property(0, Long.class, "_id", true, "_id");
        public final static Property FileName = new Property(1, String.class, "fileName", false, "FILE_NAME");
        public final static Property DownloadUrl = new Property(2, String.class, "downloadUrl", false, "DOWNLOAD_URL");
        public final static Property FileUri = new Property(3, String.class, "fileUri", false, "FILE_URI");
    }

    public GFileDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS turns a second create into a no-op instead of an SQL error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"GFILE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: _id
                "\"FILE_NAME\" TEXT," + // 1: fileName
                "\"DOWNLOAD_URL\" TEXT," + // 2: downloadUrl
                "\"FILE_URI\" TEXT);"); // 3: fileUri
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GFILE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GFile entity) {
        // The statement can be reused across entities, so old bindings are cleared first. Any slot
        // left unbound by a null field then goes in as NULL rather than keeping the previous
        // entity's value.
        stmt.clearBindings();
        Long _id = entity.get_id();
        // With a null id, slot 1 stays NULL and SQLite picks the next autoincrement value.
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
        // Slots are column ordinal plus one: fileName (ordinal 1) goes to slot 2.
        bindString(stmt, 2, entity.getFileName());
        bindString(stmt, 3, entity.getDownloadUrl());
        bindString(stmt, 4, entity.getFileUri());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GFile entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    /**
     * Null values are skipped rather than bound, so they end up as NULL columns after
     * clearBindings.
     */
    private static void bindString(DatabaseStatement stmt, int index, String value) {
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor; with offset 0 the key is read
        // from column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GFile readEntity(Cursor cursor, int offset) {
        GFile entity = new GFile();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GFile entity, int offset) {
        // Each column is checked for NULL so that absent values come back as null rather than 0 or
        // an empty string; with offset 0, FILE_URI is read from column 3.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFileName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDownloadUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFileUri(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(GFile entity, long rowId) {
        entity.set_id(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GFile entity) {
        return entity != null ? entity.get_id() : null;
    }

    @Override
    public boolean hasKey(GFile entity) {
        // True once an id is set, either by the caller or by updateKeyAfterInsert.
        return entity.get_id() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows update() on GFile rows by their key.
        return true;
    }

}
