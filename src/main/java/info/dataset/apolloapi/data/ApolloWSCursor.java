/*
 * Wraps a JSON query result from the web service as an Android cursor, so code written for SQLite
 * cursors can read it by position and column index. The constructor takes the "Fields" list of
 * name/type objects and the "Data" list of row objects keyed by column name. It builds a name
 * array whose order defines the column indexes. Every typed getter reads the row at the cursor's
 * current position through getCurrentRow, so a move call such as moveToFirst must come first. Rows
 * can be inserted, appended from another page of results, edited, formatted for display by
 * web-service type, or bound to views.
 */
package info.dataset.apolloapi.data;

import android.database.AbstractCursor;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import info.dataset.commonlib.cl_ViewUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Emulates SQLite Cursor based on ApolloWS query result
 *
 */

public class ApolloWSCursor extends AbstractCursor {

    /**
     * Type names as they appear in each field's "Type" entry; getWSColumnType returns them, and
     * getType and getStringFormatted switch on them.
     */
    public  static final String COLUMN_TYPE_STRING   = "String";
    public  static final String COLUMN_TYPE_BLOB     = "Byte[]";
    public  static final String COLUMN_TYPE_INT      = "Int32";
    public  static final String COLUMN_TYPE_DATETIME = "DateTime";
    public  static final String COLUMN_TYPE_TIMESPAN = "TimeSpan";
    public  static final String COLUMN_TYPE_DECIMAL  = "Decimal";

    private JSONArray mRows;
    private JSONArray mColumns;
    /**
     * Both timings stay 0 when the result omits them; getInfoStr prints them as milliseconds.
     */
    private long mDatabaseConnectionTime = 0;
    private long mQueryExecutionTime = 0;
    private String[] mColumnNames;

    /**
     * Paging info set by the caller. getInfoStr shows the requested range only when startRow is
     * above 0, and appendFrom replaces all three with the appended page's values.
     */
    public int startRow = 0;
    public int endRow = 0;
    public boolean hasMoreData = false;

    public ApolloWSCursor(JSONObject cursorData) {

        super();

        try {

            // Both timing entries are optional, but "Fields" and "Data" must exist. A missing one
            // raises JSONException, which is rethrown as a RuntimeException, so construction never
            // returns a half-built cursor.
            if (cursorData.has("ConnectionTime"))
                mDatabaseConnectionTime = cursorData.getLong("ConnectionTime");

            if (cursorData.has("ExecutionTime"))
                mQueryExecutionTime = cursorData.getLong("ExecutionTime");

            mColumns = cursorData.getJSONArray("Fields");
            mRows = cursorData.getJSONArray("Data");


            // Add _id field if not returned by database

            boolean createIDField = true;
            int i = 0;

            // Android cursor adapters need an _id column, so the fields are scanned for one. The
            // match is exact and case-sensitive.
            for (i = 0; i < mColumns.length(); i++) {
                if (Objects.equals(mColumns.getJSONObject(i).getString("Name"), "_id")) {
                    createIDField = false;
                }
            }

            // The synthetic column is appended last and numbers rows by their array index; for
            // example, three rows get _id 0, 1 and 2.
            if (createIDField) {

                JSONObject newColInfo = new JSONObject();
                newColInfo.put("Name", "_id");
                newColInfo.put("Type", COLUMN_TYPE_INT);

                mColumns.put(newColInfo);

                for (i = 0; i < mRows.length(); i++) {
                    mRows.getJSONObject(i).put("_id", i);
                }

            }


            // --- create columns map

            mColumnNames = new String[mColumns.length()];
            // Index i in mColumnNames is the same field as index i in mColumns, which lets a
            // getter's int column argument address both the name and the type.
            for (i = 0; i < mColumns.length(); i++) {

                mColumnNames[i] = mColumns.getJSONObject(i).getString("Name");

            }

        }
        catch (org.json.JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to create ApolloWSCursor " + e.getMessage());
        }

    }

    /**
     * Returns the new row's index, which is the old row count.
     */
    public int appendRow() {
        return insertRow(this.getCount());
    }

    /**
     * Inserts an empty row and returns its index, or -1 if a JSON error occurs; positions outside
     * 0..getCount() throw instead. The cursor's current position is not adjusted, so rows at or
     * after the insert point move one index down under it.
     */
    public int insertRow(int position) {

        int Result = -1;

        try {

            if (position < 0 || position > this.getCount())
                throw new RuntimeException("Invalid position");

            // --- create new Row Object

            JSONObject newRow = new JSONObject();
            for (String columnName : mColumnNames) {
                // Columns without an entry in the row object still read as null, because isNull
                // treats a missing key as null.
                newRow.put(columnName, null);
            }

            // For example, inserting into a 3-row cursor gives the new row _id 4.
            newRow.put("_id", this.getCount() + 1);


            // ---- insert in Rows array

            for (int i = mRows.length(); i > position; i--) {

                mRows.put(i, mRows.get(i-1));

            }

            mRows.put(position, newRow);


            Result = position;

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return Result;

    }

    /**
     * Appends every row of another page, walking the source with moveToFirst/moveToNext, so the
     * source's position ends past its last row. The source's row objects are put straight into
     * this cursor's array, not rebuilt. Timing and paging fields are replaced by the source's
     * values, not summed. A null source, or the cursor itself, is ignored.
     */
    public void appendFrom(ApolloWSCursor source) {

        if (source != null && source != this) {

            if (source.moveToFirst()) {
                do {

                    mRows.put(source.getCurrentRow());

                } while (source.moveToNext());

            }

            mDatabaseConnectionTime = source.getDatabaseConnectionTime();
            mQueryExecutionTime = source.getQueryExecutionTime();

            startRow = source.startRow;
            endRow = source.endRow;
            hasMoreData = source.hasMoreData;

        }


    }


    private JSONObject getCurrentRow() {
        return getCurrentRow(false);
    }

    /**
     * With asTable false, returns the live row object, so changing it changes the cursor's data.
     * With asTable true, wraps that row with the column list in the same "Fields"/"Data" shape the
     * constructor reads, so it can feed a new one-row cursor; since the fields already include
     * _id, no second _id is added. A position off the rows, such as -1 before any move, makes
     * getJSONObject fail, and this surfaces as a RuntimeException.
     */
    public JSONObject getCurrentRow(boolean asTable) {

        JSONObject Result;

        try {

            if (asTable) {

                Result = new JSONObject();
                Result.put("Fields", mColumns);

                JSONArray rows = new JSONArray();
                rows.put(mRows.getJSONObject(this.getPosition()));

                Result.put("Data", rows);

            } else {

                Result = mRows.getJSONObject(this.getPosition());

            }

        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("Cannot get current row : " + e.getMessage());
        }

        return Result;

    }



    /**
     * Builds one JavaScript assignment per column of the current row; for example, a column "name"
     * holding O'Neil becomes name = 'O\'Neil'; and with asLocalVars each line starts with "var ".
     * Null values become null. Every other value is emitted as a quoted string whatever its type,
     * using the raw getString text rather than the formatted form.
     */
    public String getJsVarDeclaration(boolean asLocalVars) {

        String Result = "";

        for (int i = 0; i < this.getColumnCount(); i++) {

            if (asLocalVars)
                Result  += "var ";

            if (this.isNull(i)) {
                Result += this.getColumnName(i) + " = null;\n";
            } else {
                // --- escape the value so it stays inside the JavaScript string literal
                String escaped = this.getString(i).replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                Result += this.getColumnName(i) + " = '" + escaped + "';\n";
            }

        }

        return Result;

    }



    public long getDatabaseConnectionTime() {
        return mDatabaseConnectionTime;
    }
    public long getQueryExecutionTime() {
        return mQueryExecutionTime;
    }

    /**
     * Each part ends with the separator, the last one included, so "\n" yields one line per item.
     */
    public String getInfoStr(String separator) {

        return "Database Connection Time " + this.getDatabaseConnectionTime() + " ms." + separator +
                "Query Execution Time " + this.getQueryExecutionTime() + " ms." + separator +
                (this.startRow > 0 ? "Requested Records (" + this.startRow + "-" + this.endRow + ")" + separator : "")+
                "Records : " + this.getCount() + separator +
                "Has More Data : " + this.hasMoreData + separator;

    }



    /**
     * Returns "" when the index has no field or no Type entry, which makes the switches in getType
     * and getStringFormatted fall to their default branch.
     */
    public String getWSColumnType(int column) {

        String Result = "";

        try {

            Result = mColumns.getJSONObject(column).getString("Type");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return Result;

    }

    /**
     * Blobs arrive as JSON arrays of numbers, and each number is narrowed to a byte, so 255
     * becomes -1. A null column returns null.
     */
    @Override
    public byte[] getBlob(int column) {

        byte[] Result = null;

        if (!isNull(column)) {

            try {

                JSONArray r = getCurrentRow().getJSONArray(mColumnNames[column]);
                Result = new byte[r.length()];

                for (int i = 0; i < r.length(); i++) {
                    Result[i] = (byte) r.getInt(i);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                throw new RuntimeException("Cannot get blob value for column " + column + " : " + e.getMessage());
            }

        }

        return Result;

    }

    @Override
    public  int getCount() {
        return mRows.length();
    }

    @Override
    public String[] getColumnNames() {
        // Returns the internal array itself, so callers must not change it.
        return mColumnNames;
    }

    /**
     * Binds multiple view values to cursor data.
     */

    public void bindViews(ArrayList<View> multipleViews, int column) {

        for (View view : multipleViews) {
            bindView(view, column);
        }

    }

    /**
     * Binds a single view value to cursor data.
     */

    public void bindView(View view, int column) {
        bindView(view, column, new FormatOptions());
    }

    /**
     * For an ImageView, the raw column value, not the formatted text, is used as the image name.
     * The old drawable is cleared first so a reused view does not show its previous image while
     * the download runs; an empty value leaves the view blank.
     */
    public void bindView(View fieldView, int column, @NonNull FormatOptions options) {

        // --- set view value

        cl_ViewUtils.setViewValue(fieldView, this.getStringFormatted(column, options));

        // --- update image

        if (fieldView instanceof ImageView) {

            ((ImageView) fieldView).setImageDrawable(null);

            String sValue = this.getString(column);
            if (!TextUtils.isEmpty(sValue)) {

                new ApolloWSImageLoader((ImageView) fieldView, sValue).Start();

            }

        }

    }

    public String getStringFormatted(int column) {
        return this.getStringFormatted(column, new FormatOptions());
    }

    /**
     * Null columns give "". DateTime and TimeSpan values of 0 or less also give "", since their
     * branches only format positive values. Unknown types fall back to the raw string.
     */
    public String getStringFormatted(int column, @NonNull FormatOptions options) {

        String Result = "";

        if (!isNull(column)) {

            String formatStr;

            switch (this.getWSColumnType(column)) {
                case COLUMN_TYPE_DATETIME:

                    long dValue = this.getDate(column);

                    if (dValue > 0) {

                        // A copy is truncated to local midnight; if that changes the value, the
                        // stamp carries a time of day. A value exactly at midnight prints the date
                        // only unless IncludeTimeIfEmpty is set, and ExcludeTime always suppresses
                        // the time.
                        Calendar T = Calendar.getInstance();
                        T.setTimeInMillis(dValue);
                        T.set(Calendar.HOUR_OF_DAY, 0);
                        T.set(Calendar.MINUTE, 0);
                        T.set(Calendar.SECOND, 0);
                        T.set(Calendar.MILLISECOND, 0);

                        boolean hasTimeInfo = T.getTimeInMillis() != dValue;

                        formatStr = "dd/MM/yyyy";
                        if (!options.ExcludeTime && (hasTimeInfo || options.IncludeTimeIfEmpty)) {

                            formatStr = "dd/MM/yyyy HH:mm";

                            if (options.IncludeSeconds)
                                formatStr += ":ss";

                            if (options.IncludeMilliseconds)
                                formatStr += ".SSS";

                        }

                        DateFormat dateFormat = new SimpleDateFormat(formatStr, Locale.getDefault());
                        Result = dateFormat.format(new Date(dValue));

                    }

                    break;

                case COLUMN_TYPE_TIMESPAN:

                    long tValue = this.getTime(column);

                    if (tValue > 0) {

                        formatStr = "HH:mm";

                        if (options.IncludeSeconds)
                            formatStr += ":ss";

                        if (options.IncludeMilliseconds)
                            formatStr += ".SSS";

                        // The millisecond count is formatted as a clock time in UTC, so no zone
                        // offset is added; for example, 5400000 ms prints 01:30.
                        DateFormat dateFormat = new SimpleDateFormat(formatStr, Locale.getDefault());
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Result = dateFormat.format(new Date(tValue));

                    }

                    break;

                case COLUMN_TYPE_INT:

                    // Grouping follows the default locale, so 1234567 may print as 1,234,567 or as
                    // 1.234.567.
                    NumberFormat numberFormat = DecimalFormat.getInstance(Locale.getDefault());

                    numberFormat.setGroupingUsed(options.IncludeThousandSeparator);

                    Result = numberFormat.format(this.getInt(column));

                    break;

                case COLUMN_TYPE_DECIMAL:

                    numberFormat = DecimalFormat.getInstance(Locale.getDefault());

                    numberFormat.setGroupingUsed(options.IncludeThousandSeparator);
                    // Setting both bounds fixes the digit count; with the default 2 places,
                    // 3.14159 prints 3.14 and 3 prints 3.00.
                    numberFormat.setMinimumFractionDigits(options.DecimalPlaces);
                    numberFormat.setMaximumFractionDigits(options.DecimalPlaces);

                    Result = numberFormat.format(this.getDouble(column));

                    break;

                default:
                    Result = this.getString(column);
            }

        }

        return Result;

    }

    /**
     * Strips the "/Date(" prefix and the ")/" suffix and parses what is left as milliseconds; for
     * example, "/Date(1500)/" gives 1500. A null column gives 0, and text that is not a plain
     * number after stripping throws NumberFormatException.
     */
    public long getDate(int column) {

        long Result = 0;

        if (!isNull(column)) {

            Result = Long.valueOf(getString(column).replace("/Date(", "").replace(")/", ""));

        }

        return Result;

    }

    /**
     * A null column gives null, not a Calendar at 0. Otherwise the result is a Calendar in the
     * default zone set to getDate's milliseconds.
     */
    public Calendar getCalendar(int column) {

        Calendar Result = null;

        if (!isNull(column)) {

            Result = Calendar.getInstance();
            Result.setTimeInMillis(this.getDate(column));

        }

        return Result;

    }


    /**
     * A null column gives 0. Otherwise the value must be a JSON object with a TotalMilliseconds
     * entry, or a RuntimeException is thrown.
     */
    public long getTime(int column) {

        long Result = 0;

        if (!isNull(column)) {

            try {

                // --- TimeSpan is stored as an object holding TotalMilliseconds

                Result = getCurrentRow().getJSONObject(mColumnNames[column]).getLong("TotalMilliseconds");

            } catch (JSONException e) {
                e.printStackTrace();
                throw new RuntimeException("Cannot get value for column " + column + " : " + e.getMessage());
            }

        }

        return Result;

    }

    /**
     * A null column gives FIELD_TYPE_NULL. TimeSpan counts as an integer because
     * getTime returns milliseconds, and DateTime falls to string because it arrives as
     * "/Date(...)/" text.
     */
    @Override
    public int getType(int column) {

        int Result = FIELD_TYPE_NULL;

        if (!isNull(column)) {

            switch (this.getWSColumnType(column)) {
                case COLUMN_TYPE_INT:
                case COLUMN_TYPE_TIMESPAN:
                    Result = FIELD_TYPE_INTEGER;
                    break;

                case COLUMN_TYPE_DECIMAL:
                    Result = FIELD_TYPE_FLOAT;
                    break;

                case COLUMN_TYPE_BLOB:
                    Result = FIELD_TYPE_BLOB;
                    break;

                default:
                    Result = FIELD_TYPE_STRING;
            }

        }

        return Result;

    }

    /**
     * JSONObject.getString turns non-string values into their text form, so numbers and nested
     * objects also come back as strings.
     */
    @Override
    public String getString(int column) {

        String Result = "";

        try {

            if (!isNull(column))
                Result = getCurrentRow().getString(mColumnNames[column]);

        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("Cannot get value for column " + column + " : " + e.getMessage());
        }

        return Result;

    }

    /**
     * Writes into the current row in place and stores a string whatever the column type. A null
     * value removes the entry, which then reads as null.
     */
    public void setString(int column, String value) {

        try {

            this.getCurrentRow().put(mColumnNames[column], value);

        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("Cannot get value for column " + column + " : " + e.getMessage());
        }

    }

    /**
     * The int is narrowed with a cast, so values out of short range wrap; for example, 70000
     * becomes 4464.
     */
    @Override
    public short getShort(int column) {

        try {

            return (short) this.getCurrentRow().getInt(mColumnNames[column]);

        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("Cannot get value for column " + column + " : " + e.getMessage());
        }

    }

    /**
     * Unlike getString, the numeric getters do not check isNull first, so a null or missing value
     * throws a RuntimeException instead of returning 0.
     */
    @Override
    public int getInt(int column) {

        try {

            return this.getCurrentRow().getInt(mColumnNames[column]);

        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("Cannot get value for column " + column + " : " + e.getMessage());
        }

    }

    @Override
    public long getLong(int column) {

        try {

            return this.getCurrentRow().getLong(mColumnNames[column]);

        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("Cannot get value for column " + column + " : " + e.getMessage());
        }

    }

    @Override
    public float getFloat(int column) {

        try {

            return (float) this.getCurrentRow().getDouble(mColumnNames[column]);

        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("Cannot get value for column " + column + " : " + e.getMessage());
        }

    }

    @Override
    public double getDouble(int column) {

        try {

            return this.getCurrentRow().getDouble(mColumnNames[column]);

        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("Cannot get value for column " + column + " : " + e.getMessage());
        }

    }

    /**
     * Needs the cursor on a valid row. Both a missing key and a JSON null count as null.
     */
    @Override
    public boolean isNull(int column) {
        return this.getCurrentRow().isNull(mColumnNames[column]);
    }



    /**
     * A non-static inner class, so code outside the cursor creates it as cursor.new
     * FormatOptions(). The defaults give two decimal places, grouping on, and the time shown only
     * when present.
     */
    public class FormatOptions {

        public int DecimalPlaces               = 2;
        public boolean IncludeThousandSeparator= true;
        public boolean ExcludeTime             = false;
        public boolean IncludeTimeIfEmpty      = false;
        public boolean IncludeSeconds          = false;
        public boolean IncludeMilliseconds     = false;

    }

}
