/*
 * Opens the file "base.sqlite" through SQLiteOpenHelper, whose onCreate and onUpgrade do nothing,
 * so the schema and data come from a bundled asset file rather than SQL. isNeedUpgradeDatabase
 * compares the db_version row in the settings table with DB_VERSION and returns the file path when
 * they differ. upgradeDataBase then overwrites that file with the asset.
 * DatabaseHelper.getInstance makes these two calls in that order.
 */
package kz.fennovia.arabus.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DatabaseManager extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper and also compared with settings.db_version. Raising it makes the
     * next check request a fresh copy of the asset.
     */
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "base.sqlite";

    protected final Context mContext;

    public DatabaseManager(final Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns the database path when the bundled database has to be copied,
     * or null when the stored version matches.
     */
    @Nullable
    public String isNeedUpgradeDatabase() {
        final SQLiteDatabase db = this.getReadableDatabase();
        try {
            // When the settings table is missing, for example in a newly created empty file, or
            // has no matching db_version, control falls through and the path is returned.
            final Cursor cursor = db.rawQuery("select count(*) from sqlite_master m where m.type = ? and m.name = ?", new String[]{"table", "settings"});
            try {
                if (cursor.moveToFirst()) {
                    final int count = cursor.getInt(0);
                    if (count > 0) {
                        final Cursor cursorVersion = db.rawQuery("select s.value from settings s where s.name = ?", new String[]{"db_version"});
                        try {
                            if (cursorVersion.moveToFirst()) {
                                final int versionNew = cursorVersion.getInt(0);
                                if (DB_VERSION == versionNew) {
                                    return null;
                                }
                            }
                        } finally {
                            cursorVersion.close();
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }

        return db.getPath();
    }

    protected void upgradeDataBase(@NonNull final String path) throws IOException {
        // Reads the asset with the same name as the database file and writes it to the given path,
        // replacing the existing contents.
        InputStream myInput = mContext.getAssets().open(DB_NAME);
        try {
            FileOutputStream myOutput = new FileOutputStream(path);
            try {
                byte[] buffer = new byte[1024];
                int length;
                // The loop stops when read returns 0 or -1. Both streams are closed in finally
                // blocks, the output before the input.
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }

                myOutput.flush();
            } finally {
                myOutput.close();
            }
        } finally {
            myInput.close();
        }
    }
}
