/*
 * Binds a cursor to one spinner and maps between the spinner's selection and the key column of the
 * matching cursor row. cl_ViewUtils is told the key field when the adapter is built.
 */
package info.dataset.commonlib.data;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import info.dataset.commonlib.cl_ViewUtils;

import java.util.Objects;

/**
 * Cursor adapter for the spinner it is given: it sets itself on that spinner and selects rows by
 * the value of the key field.
 */
public class cl_SpinnerCursorAdapter extends SimpleCursorAdapter implements cl_SpinnerAdapter {

    private final Spinner mSpinner;
    private final String mKeyField;

    /**
     * Registers the key field and then installs itself, so the spinner is ready to use once the
     * constructor returns.
     */
    public cl_SpinnerCursorAdapter(Spinner spinner, int layout, Cursor c, String[] from, int[] to, String keyField, int flags) {
        super(spinner.getContext(), layout, c, from, to, flags);
        mSpinner = spinner;
        mKeyField = keyField;
        cl_ViewUtils.setSpinnerKeyField(spinner, keyField);
        spinner.setAdapter(this);
    }

    @Override
    public String getKeyValue() {
        Cursor c = getCursor();
        int position = mSpinner.getSelectedItemPosition();
        // Gives null when there is no cursor, nothing is selected, or the selected position is
        // past the cursor's end.
        if (c == null || position < 0 || !c.moveToPosition(position)) return null;
        return c.getString(c.getColumnIndexOrThrow(mKeyField));
    }

    @Override
    public void setKeyValue(String value) {
        Cursor c = getCursor();
        if (c == null) return;
        int column = c.getColumnIndexOrThrow(mKeyField);
        // Scans from row 0 until moveToPosition fails and selects the first row whose key matches.
        // With no match the selection stays as it was. A null value matches a null key.
        for (int position = 0; c.moveToPosition(position); position++) {
            if (Objects.equals(c.getString(column), value)) {
                mSpinner.setSelection(position);
                return;
            }
        }
    }
}
