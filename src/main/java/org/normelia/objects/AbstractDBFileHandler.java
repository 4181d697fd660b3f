package org.normelia.objects;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Base for one SQLite file per handler, stored as dbName + ".db" under the given directory; the
 * table looked up is "geoNames".
 */
public abstract class AbstractDBFileHandler {
    private static final String TAG_LOG = "GenericDatabase";

    protected SQLiteDatabase db;
    protected Context context;
    protected String tableName;
    protected String dbName;

    private File dbDir;
    private File dbFile;

	public AbstractDBFileHandler(Context pContext, File pDbDir, String pFileName) {
        context = pContext;
        dbDir = pDbDir;
        dbName = pFileName;
        tableName = "geoNames";
        dbFile = new File(dbDir, dbName + ".db");
        // Opening runs here, so createTables() may be called before any subclass field initializer
        // has run.
        open();
	}

    /**
     * Returns one more than the largest id, e.g. 41 when the highest stored id is 40, and 1 when
     * no row comes back.
     */
    protected int getNextId() {
        int result = 1;
        Cursor cc;
        cc = db.rawQuery("select max(id) maxId from " + tableName, null);
        try {
            if (cc.moveToNext()) {
                int idx = cc.getColumnIndex("maxId");
                if (idx != -1) {
                    result = cc.getInt(idx) + 1;
                }
            }
        } finally {
            if (cc != null) {
                cc.close();
            }
        }
        return result;
    }

    private boolean checkDb() {
        return (db != null);
    }

    /**
     * Obre la base de dades, i en fa un preparament inicial si és la primera vegada que s'accedeix.
     */
    private void open() {
        // A missing file is first created empty and then opened; if creating it throws, db stays
        // null and isClosed() returns true.
        if (checkDatabase()) {
            openDatabase();
        } else {
            try {
                createDatabase();
            } catch (final IOException e) {
                return;
            }
            openDatabase();
        }
    }

    /**
     * Crea el fitxer de la base de dades (i el seu directori, si no existeix).
     * 
     * @throws IOException
     */
    private void createDatabase() throws IOException {
        if (!dbDir.exists()) {
            dbDir.mkdirs();
        }
        dbFile.createNewFile();
    }

    /**
     * Connecta amb el fitxer de la base de dades.
     */
    private void openDatabase() {
        // Any earlier connection is closed before the field is replaced.
        if (db != null && db.isOpen()) {
            db.close();
        }
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile.getAbsolutePath(), null);
        } catch (Exception e) {
            // On an open failure the directory and file are created and the open is tried once
            // more.
            try {
                createDatabase();
                db = SQLiteDatabase.openOrCreateDatabase(dbFile.getAbsolutePath(), null);
            } catch (IOException e1) {
                Log.e(TAG_LOG, "Couldn't create DB file.", e);
            }
        }
        // Tables are created only when tableName is absent from sqlite_master, so an existing file
        // keeps its data.
        if (!isTableExists(db, tableName)) {
            createTables();
        }
    }

    protected abstract void createTables();

    protected abstract void clearTables();

    /**
     * Verifica que el fitxer de la base de dades existeixi.
     * 
     * @return True si existeix.
     */
    private boolean checkDatabase() {

        try {
            return dbFile.exists();
        } catch (SQLiteException e) {
            Log.d(TAG_LOG, "DB file doesn't exist.");
            return false;
        }
    }

    /**
     * Also false when db is null or closed, so an unopened database counts as having no table.
     */
    boolean isTableExists(SQLiteDatabase db, String tableName) {
        if (tableName == null || db == null || !db.isOpen()) {
            return false;
        }
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
                new String[]{"table", tableName});
        if (!cursor.moveToFirst()) {
            return false;
        }
        int count = cursor.getInt(0);
        cursor.close();
        return count > 0;
    }

    /**
     * Esborra TOTES les entrades de la base de dades!
     */
    public void clear() {
        // Does nothing without an open connection; SQLite errors from the subclass are logged, not
        // thrown.
        if (db != null && db.isOpen()) {
            try {
                clearTables();
            } catch (SQLiteException e) {
                Log.d(TAG_LOG, "got: ", e);
            }
        }
    }

    public boolean isClosed() {

        return !(db != null && db.isOpen());
    }

    /**
     * Esborra el fitxer de la base de dades.
     */
    public void delete() {
        // Only the file is removed; an open connection is left as it is.
        if (dbFile.exists()) {
            dbFile.delete();
        }
    }

    /**
     * Tanca la connexió amb la base de dades.
     */
    public void close() {
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    public String getDbName() {
        return dbName;
    }
}
