/*
 * Stand-in for the settings provider of the vendor's configuration app (authority
 * info.dataset.apollo.provider.settings), written from ApolloConfiguration's calls: a query of
 * content://<authority>/<key> gives a cursor with one "value" row (none when unset); an update of
 * content://<authority>?<key>=<value> stores the values and, when one changed, notifies observers with that uri.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;

public class SettingsProviderStub extends ContentProvider {

    private final HashMap<String, String> mValues = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor Result = new MatrixCursor(new String[] {"value"});
        String key = uri.getLastPathSegment();
        if (mValues.containsKey(key)) Result.addRow(new Object[] {mValues.get(key)});
        return Result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Observers hear of a change only, as ApolloConfiguration's callers expect (MainActivity
        // drops its cached server status on every device_enabled notification).
        boolean changed = false;
        for (String key : values.keySet())
            if (!java.util.Objects.equals(mValues.put(key, values.getAsString(key)), values.getAsString(key))) changed = true;
        if (changed) getContext().getContentResolver().notifyChange(uri, null);
        return values.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
