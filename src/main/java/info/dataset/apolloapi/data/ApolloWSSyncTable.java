/*
 * Status moves from Checking to Ready or ErrorChecking. startSync then moves it to SyncRunning and
 * on to SyncDone or SyncError, and AbortTasks can move it to SyncCanceled. Each check or sync runs
 * on the AsyncTask thread pool and takes a new value of mGeneration. Work whose generation is
 * stale has its status updates dropped and stops at the next row. The caller is expected to show
 * the counts from the check before calling startSync, because a zero total switches the sync to a
 * full reload.
 */
package info.dataset.apolloapi.data;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Keeps one local table in step with the rows of a remote query: counts what there is to send
 * and to download, then uploads the local changes and downloads the remote ones, in the
 * background. Every change of status or progress is reported on the UI thread.
 */
public abstract class ApolloWSSyncTable {

    public enum SyncStatus { Checking, Ready, ErrorChecking, SyncRunning, SyncDone, SyncError, SyncCanceled }

    /**
     * Always invoked on the main thread, through notifyChanges.
     */
    public interface SyncChangeEvent {
        void onSyncNotifyChanges(ApolloWSSyncTable sender);
    }

    /**
     * Rows asked per remote request: the first page is rows 1 to 500, the next 501 to 1000.
     */
    private static final int PAGE_SIZE = 500;
    private static final String TAG = "ApolloWSSyncTable";

    /**
     * Every listener call and the first check are posted through this main-looper handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SyncChangeEvent mChangeEvent;
    /**
     * Only stored here for callers; nothing in this class reads it.
     */
    private boolean mSelected = false;

    /**
     * These fields are volatile because pool threads write them while the UI thread reads them
     * through the getters.
     */
    private volatile SyncStatus mStatus = SyncStatus.Checking;
    private volatile int mRecordToDownload = 0;
    private volatile int mRecordToUpload = 0;
    private volatile int mCurrentStep = 0;
    private volatile int mErrorCount = 0;

    // Each check or sync gets a new generation; AbortTasks ends the current one, so a task that
    // was aborted no longer changes what is shown.
    private volatile int mGeneration = 0;
    /**
     * Kept so that AbortTasks, called from another thread, can abort the request in flight.
     */
    private volatile ApolloWS mWebService;
    // Set while a full sync builds its query, so that it asks for every row.
    private volatile boolean mFullSync = false;

    public ApolloWSSyncTable() {
        // The check starts once the UI thread is free, after the subclass constructor is done.
        final int generation = mGeneration;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // If AbortTasks or a sync ran first, the generation has moved on and this first
                // check is skipped.
                if (generation == mGeneration) startCheck();
            }
        });
    }

    //region Hooks
    public abstract String getDisplayName();
    protected abstract String getLocalTableName();
    protected abstract String getKeyFieldNames();
    protected abstract String getRemoteSQLQuery();
    protected abstract SQLiteOpenHelper getLocalDataBase();
    protected abstract SharedPreferences getActivityPreferences();

    /**
     * With the default false, every downloaded row is reinserted. Returning true keeps the local
     * delete and skips the insert, so the remote row removes its local copy.
     */
    protected boolean isRecordDeleted(ApolloWSCursor c) {
        return false;
    }

    /**
     * Called only on a full sync, inside the download transaction, so the wipe is rolled back if
     * the download fails.
     */
    protected void deleteLocalTable(SQLiteDatabase db) {
        db.execSQL("DELETE FROM " + getLocalTableName());
    }

    /**
     * Null means nothing to upload. The cursor is asked for twice, once to count in startCheck and
     * once to send in upload, and is closed after each use, so each call must return a new cursor.
     */
    public Cursor getUploadCursor() {
        return null;
    }

    /**
     * Runs on a pool thread inside a transaction for this one row. Throwing rolls back that row's
     * local changes and counts one error.
     */
    public void doUploadCursorRowBg(ApolloWS WebService, Cursor C, SQLiteDatabase db) {
    }
    //endregion

    public void setChangeEvent(SyncChangeEvent changeEvent) { mChangeEvent = changeEvent; }

    public boolean isSelected() { return mSelected; }
    public void setSelected(boolean selected) { mSelected = selected; }

    public SyncStatus getStatus() { return mStatus; }
    public int getRecordToDownload() { return mRecordToDownload; }
    public int getRecordToUpload() { return mRecordToUpload; }
    /**
     * startSync treats a total of zero as the signal for a full sync.
     */
    public int getRecordToSync() { return mRecordToDownload + mRecordToUpload; }
    public int getCurrentStep() { return mCurrentStep; }
    public int getErrorCount() { return mErrorCount; }

    /** The preferences key under which the last sync date of a local table is kept. */
    public static String getSyncDateKey(String localTableName) {
        return "SYNC_DATE_" + localTableName;
    }

    /**
     * The time the last successful sync began; with none stored, or while a full sync builds its
     * query, a date before all data.
     */
    public Calendar getLastSyncDate() {
        Calendar Result = Calendar.getInstance();
        SharedPreferences P = getActivityPreferences();
        // While mFullSync is set, a remote query that filters by this date gets every row.
        if (!mFullSync && P.contains(getSyncDateKey(getLocalTableName()))) {
            Result.setTimeInMillis(P.getLong(getSyncDateKey(getLocalTableName()), 0));
        } else {
            Result.clear();
            Result.set(1899, Calendar.DECEMBER, 31);
        }
        return Result;
    }

    private void setLastSyncDate(Calendar date) {
        // commit writes synchronously; it runs on the worker thread, not the UI thread.
        getActivityPreferences().edit().putLong(getSyncDateKey(getLocalTableName()), date.getTimeInMillis()).commit();
    }

    private void setStatus(int generation, SyncStatus status) {
        // Updates from a superseded check or sync are dropped, so they never overwrite what a
        // newer task shows.
        if (generation != mGeneration) return;
        mStatus = status;
        notifyChanges();
    }

    private void notifyChanges() {
        // Posting to the handler puts the listener on the UI thread even when this is called from
        // the pool.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mChangeEvent != null) mChangeEvent.onSyncNotifyChanges(ApolloWSSyncTable.this);
            }
        });
    }

    public void AbortTasks() {
        // Raising the generation makes the running task's setStatus calls no-ops and makes its
        // next stepDone throw.
        mGeneration++;
        ApolloWS ws = mWebService;
        if (ws != null) ws.Abort();
        // Only a running sync is marked canceled; an aborted check keeps its Checking status. The
        // status is set directly because setStatus would reject the already advanced generation.
        if (mStatus == SyncStatus.SyncRunning) {
            mStatus = SyncStatus.SyncCanceled;
            notifyChanges();
        }
    }

    private void startCheck() {
        // The pre-increment gives this check its own generation and invalidates any earlier task.
        final int generation = ++mGeneration;
        setStatus(generation, SyncStatus.Checking);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ApolloWS ws = new ApolloWS();
                    mWebService = ws;
                    int toDownload = 0;
                    // Wrapping the remote query in COUNT(*) counts exactly the rows the download
                    // would fetch, including any date filter the query applies.
                    try (ApolloWSCursor c = ws.executeQuery("SELECT COUNT(*) AS RECORD_COUNT FROM (" + getRemoteSQLQuery() + ")")) {
                        // A null cursor or a status other than Success becomes an exception, which
                        // ends in ErrorChecking.
                        if (ws.getStatistics().getStatus() != ApolloWS.ServiceStatus.Success || c == null)
                            throw new RuntimeException(ws.getStatistics().getStatusText());
                        if (c.moveToFirst()) toDownload = c.getInt(c.getColumnIndexOrThrow("RECORD_COUNT"));
                    }
                    int toUpload = 0;
                    try (Cursor c = getUploadCursor()) {
                        if (c != null) toUpload = c.getCount();
                    }
                    // A check superseded while it ran leaves the counts alone.
                    if (generation != mGeneration) return;
                    mRecordToDownload = toDownload;
                    mRecordToUpload = toUpload;
                    setStatus(generation, SyncStatus.Ready);
                } catch (Exception e) {
                    Log.e(TAG, getDisplayName() + " check failed: " + e.getMessage());
                    setStatus(generation, SyncStatus.ErrorChecking);
                }
            }
        });
    }

    /**
     * Uploads the rows of getUploadCursor, each in a local transaction of its own, then
     * downloads: everything when nothing was pending, else the rows changed since the last sync.
     */
    public void startSync() {
        final int generation = ++mGeneration;
        // Decided from the last counts. Before any check completes, both counts are 0, so the
        // first sync is a full one that wipes and reloads the table.
        final boolean fullSync = getRecordToSync() == 0;
        mCurrentStep = 0;
        mErrorCount = 0;
        setStatus(generation, SyncStatus.SyncRunning);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Taken before uploading, so remote rows that change while the sync runs fall
                // inside the next incremental window.
                Calendar syncStart = Calendar.getInstance();
                ApolloWS ws = new ApolloWS();
                mWebService = ws;
                // The same database serves both the upload and the download.
                SQLiteDatabase db = getLocalDataBase().getWritableDatabase();
                try {
                    upload(generation, ws, db);
                    download(generation, ws, db, fullSync);
                } catch (Exception e) {
                    Log.e(TAG, getDisplayName() + " sync failed: " + e.getMessage());
                    // A download failure, including the abort thrown by stepDone, counts as one
                    // error; the download transaction has already rolled back.
                    mErrorCount++;
                }
                // An aborted sync stores nothing, because AbortTasks has already set SyncCanceled.
                if (generation != mGeneration) return;
                // The date advances only after an error-free sync, so the next incremental sync
                // covers the same window again.
                if (mErrorCount == 0) setLastSyncDate(syncStart);
                setStatus(generation, mErrorCount == 0 ? SyncStatus.SyncDone : SyncStatus.SyncError);
            }
        });
    }

    private void stepDone(int generation) {
        // The exception unwinds upload or download back to the catch in startSync's runnable. In
        // upload it is raised outside the per-row catch, so it is not swallowed there.
        if (generation != mGeneration) throw new RuntimeException("Sync aborted");
        mCurrentStep++;
        notifyChanges();
    }

    private void upload(int generation, ApolloWS ws, SQLiteDatabase db) {
        try (Cursor c = getUploadCursor()) {
            if (c == null) return;
            while (c.moveToNext()) {
                // Each row gets its own transaction, so one failing row rolls back only its own
                // changes and the loop goes on to the next.
                db.beginTransaction();
                try {
                    doUploadCursorRowBg(ws, c, db);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Log.e(TAG, getDisplayName() + " upload failed: " + e.getMessage());
                    mErrorCount++;
                } finally {
                    db.endTransaction();
                }
                stepDone(generation);
            }
        }
    }

    private void download(int generation, ApolloWS ws, SQLiteDatabase db, boolean fullSync) {
        String table = getLocalTableName();
        ArrayList<String> localColumns = new ArrayList<>();
        // The local column names are upper-cased so getLocalValues can match remote columns
        // whatever their case.
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) localColumns.add(c.getString(c.getColumnIndexOrThrow("name")).toUpperCase());
        }
        // Key names are comma separated: "ID, ROW" gives the WHERE clause "ID = ? AND ROW = ?",
        // bound in the same order.
        String[] keyFields = getKeyFieldNames().split(",");
        String where = "";
        for (String k : keyFields) where += (where.isEmpty() ? "" : " AND ") + k.trim() + " = ?";

        // One transaction covers the wipe and every page, so the table changes only when the whole
        // download succeeds.
        db.beginTransaction();
        try {
            if (fullSync) deleteLocalTable(db);
            // The flag is reset right after the query is built, so later reads of getLastSyncDate
            // return the stored date.
            mFullSync = fullSync;
            String sql = getRemoteSQLQuery();
            mFullSync = false;
            // Rows are numbered from 1, and each page asks for first to first + PAGE_SIZE - 1.
            int first = 1;
            boolean hasMoreData = true;
            while (hasMoreData) {
                try (ApolloWSCursor c = ws.executeQuery(sql, first, first + PAGE_SIZE - 1)) {
                    if (ws.getStatistics().getStatus() != ApolloWS.ServiceStatus.Success || c == null)
                        throw new RuntimeException(ws.getStatistics().getStatusText());
                    while (c.moveToNext()) {
                        String[] keyValues = new String[keyFields.length];
                        for (int i = 0; i < keyFields.length; i++)
                            keyValues[i] = c.getString(c.getColumnIndexOrThrow(keyFields[i].trim()));
                        // Deleting by key and then inserting acts as an upsert; for a new key the
                        // delete removes nothing.
                        db.delete(table, where, keyValues);
                        // insertOrThrow makes a failed insert abort the whole download
                        // transaction.
                        if (!isRecordDeleted(c)) db.insertOrThrow(table, null, getLocalValues(c, localColumns));
                        stepDone(generation);
                    }
                    // The server's hasMoreData flag, not the row count, decides whether another
                    // page is requested.
                    hasMoreData = c.hasMoreData;
                }
                first += PAGE_SIZE;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private ContentValues getLocalValues(ApolloWSCursor c, ArrayList<String> localColumns) {
        ContentValues Result = new ContentValues();
        // Only columns that exist in the local table are copied; extra remote columns are ignored.
        for (int i = 0; i < c.getColumnCount(); i++) {
            String column = c.getColumnName(i);
            // "_id" is the row index ApolloWSCursor adds of itself; remote keys come as "_ID".
            if (column.equals("_id") || !localColumns.contains(column.toUpperCase())) continue;
            // Each value keeps its cursor type, so SQLite stores integers, reals and blobs as
            // such; any other type is stored as text.
            switch (c.getType(i)) {
                case Cursor.FIELD_TYPE_NULL: Result.putNull(column); break;
                case Cursor.FIELD_TYPE_INTEGER: Result.put(column, c.getLong(i)); break;
                case Cursor.FIELD_TYPE_FLOAT: Result.put(column, c.getDouble(i)); break;
                case Cursor.FIELD_TYPE_BLOB: Result.put(column, c.getBlob(i)); break;
                default: Result.put(column, c.getString(i));
            }
        }
        return Result;
    }
}
