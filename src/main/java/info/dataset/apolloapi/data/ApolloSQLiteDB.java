/*
 * Base for an app's local SQLite store. A subclass supplies one schema change per version number,
 * and the helpers run raw SQL on the database this helper opens.
 */
package info.dataset.apolloapi.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local SQLite database of an app: table re-creation, queries and scalar reads, and the upgrade
 * run one version step at a time through UpdateDBStep.
 */
public abstract class ApolloSQLiteDB extends SQLiteOpenHelper {

    public ApolloSQLiteDB(Context context, String name, int version) {
        // Passing null gives no cursor factory, so queries return the platform's default cursors.
        super(context, name, null, version);
    }

    /**
     * Applies the change that brings the schema to NewVersion; false stops the upgrade.
     */
    protected abstract boolean UpdateDBStep(SQLiteDatabase db, int NewVersion);

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps run in ascending order, one per version. Going from 3 to 5 calls UpdateDBStep with
        // 4 and then 5, and each step sees the schema the previous one left.
        for (int v = oldVersion + 1; v <= newVersion; v++) {
            // SQLiteOpenHelper runs onUpgrade inside a transaction, so this exception rolls back
            // every step and leaves the stored version unchanged.
            if (!UpdateDBStep(db, v))
                throw new RuntimeException("Database upgrade to version " + v + " failed");
        }
    }

    protected void reCreateTable(SQLiteDatabase db, String tableName, String columnList) {
        // Dropping first discards every old row. IF EXISTS lets the same call create the table the
        // first time.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        db.execSQL("CREATE TABLE " + tableName + " (" + columnList + ")");
    }

    /**
     * The caller owns the returned cursor and must close it; the scalar readers below do so.
     */
    public Cursor ExecuteQuery(String sql) {
        return getReadableDatabase().rawQuery(sql, null);
    }

    public void ExecuteSQL(String sql) {
        getWritableDatabase().execSQL(sql);
    }

    public String ExecuteScalarString(String sql) {
        try (Cursor c = ExecuteQuery(sql)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public long ExecuteScalarLong(String sql) {
        try (Cursor c = ExecuteQuery(sql)) {
            // An empty result gives 0, so it reads the same as a stored zero.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    public float ExecuteScalarFloat(String sql) {
        try (Cursor c = ExecuteQuery(sql)) {
            return c.moveToFirst() ? c.getFloat(0) : 0;
        }
    }
}
