/*
 * Robolectric tests of ApolloWS and ApolloWSCursor against StubServer. Each test starts the stub
 * configured for the app context. The helpers read the stub's database directly, reset a scratch
 * table and build cursors from inline JSON. They cover typed reads and formatting, paging, batched
 * statements, blobs, downloads, generators, ping, errors, retries, abort, row editing and binding
 * to views.
 */
package info.dataset.apolloapi.data;

import static info.dataset.apolloapi.data.ApolloWS.ServiceStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.evolutiontexfiera.MainApplication;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ApolloWSTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so the service address points at the stub again even after a
        // test has reconfigured it.
        StubServer.startConfigured(MainApplication.getAppContext());
    }

    /**
     * Reads the stub's database directly, without ApolloWS, so the asserts check what was really
     * stored. Gives "-" when there is no row.
     */
    static String q(String sql) throws Exception {
        try (Connection c = StubServer.database().connect(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : "-";
        }
    }

    /**
     * Creates CL_T the first time and ignores the error once it exists. It then resets the table
     * to the single row (1, 'a').
     */
    static void table() throws Exception {
        try (Connection c = StubServer.database().connect()) {
            try {
                c.createStatement().execute("CREATE TABLE CL_T (ID INTEGER, S VARCHAR(20), B BLOB SUB_TYPE 0)");
            } catch (Exception alreadyThere) { }
            c.createStatement().execute("DELETE FROM CL_T");
            c.createStatement().execute("INSERT INTO CL_T (ID, S) VALUES (1, 'a')");
        }
    }

    static ApolloWSCursor cursor(String json) throws Exception {
        // Backticks become double quotes, so the JSON can be written inside Java strings without
        // escapes.
        return new ApolloWSCursor(new JSONObject(json.replace('`', '"')));
    }

    @Test
    public void queryGivesTypedCursorAndPages() {
        ApolloWS ws = new ApolloWS();
        // One row with a column of each kind: text holding a quote and a newline, a null, an
        // integer, a decimal, a timestamp, a time and binary data.
        ApolloWSCursor c = ws.executeQuery("SELECT CAST('it''s' || ASCII_CHAR(10) || 'ok' AS VARCHAR(20)) AS S, CAST(NULL AS INTEGER) AS N, 12345 AS I,"
                + " CAST(1234.5 AS DECIMAL(9,2)) AS D, TIMESTAMP '2024-03-05 10:30:15' AS T, TIME '10:30:15' AS TS, X'FF01' AS B FROM RDB$DATABASE");
        assertEquals(Success, ws.getStatistics().getStatus());
        assertTrue(c.moveToFirst());
        // The cursor adds "_id" after the seven query columns, at index 7, holding the row
        // position 0.
        assertEquals(7, c.getColumnIndexOrThrow("_id"));
        assertEquals(0, c.getInt(7));
        assertEquals("it's\nok", c.getString(0));
        assertTrue(c.isNull(1));
        // A null reads as the empty string through both getString and getStringFormatted, while
        // isNull and getType still report the null.
        assertEquals("", c.getString(1));
        assertEquals("", c.getStringFormatted(1));
        assertEquals(Cursor.FIELD_TYPE_NULL, c.getType(1));
        // Formatting adds thousands separators, and the decimal shows two places.
        assertEquals("12,345", c.getStringFormatted(2));
        assertEquals(Cursor.FIELD_TYPE_INTEGER, c.getType(2));
        assertEquals(1234.5, c.getDouble(3), 0);
        assertEquals("1,234.50", c.getStringFormatted(3));
        assertEquals(Cursor.FIELD_TYPE_FLOAT, c.getType(3));
        assertEquals("05/03/2024 10:30", c.getStringFormatted(4));
        assertEquals(10, c.getCalendar(4).get(Calendar.HOUR_OF_DAY));
        // A TIME value reads as milliseconds since midnight: (10*3600 + 30*60 + 15) * 1000 =
        // 37815000.
        assertEquals(37815000, c.getTime(5));
        // The bytes come back signed, so 0xFF reads as -1.
        assertArrayEquals(new byte[]{-1, 1}, c.getBlob(6));
        assertEquals(Cursor.FIELD_TYPE_BLOB, c.getType(6));
        String js = c.getJsVarDeclaration(true);
        // Strings are single-quoted with the quote and newline escaped, null is left bare, and
        // numbers are quoted as text. With false the "var " prefix is dropped.
        assertTrue(js, js.startsWith("var S = 'it\\'s\\nok';\nvar N = null;\nvar I = '12345';\n"));
        assertTrue(c.getJsVarDeclaration(false).startsWith("S = "));

        String sql = "SELECT RDB$RELATION_NAME FROM RDB$RELATIONS ORDER BY 1";
        // Rows 2 to 4 are inclusive, so 3 rows come back with hasMoreData set. A range up to 10000
        // covers every row, so the full query reports no more data.
        ApolloWSCursor p = ws.executeQuery(sql, 2, 4), all = ws.executeQuery(sql, 1, 10000);
        assertEquals(3, p.getCount());
        assertTrue(p.hasMoreData);
        // getInfoStr ends each line with the given separator, including the last one.
        assertTrue(p.getInfoStr("|"), p.getInfoStr("|").endsWith(" ms.|Requested Records (2-4)|Records : 3|Has More Data : true|"));
        assertFalse(all.hasMoreData);
        assertTrue(all.getCount() > 4);
        p.moveToFirst();
        all.moveToPosition(1);
        // The page's first row equals the full result's second row, which shows that the range is
        // counted from 1.
        assertEquals(all.getString(0), p.getString(0));
    }

    @Test
    public void statementsBlobsDownloadGenIdAndPing() throws Exception {
        table();
        ApolloWS ws = new ApolloWS();
        ws.ExecuteStatements(new ArrayList<>(Arrays.asList("INSERT INTO CL_T (ID, S) VALUES (2, 'b')", "UPDATE CL_T SET S = 'c' WHERE ID = 1")));
        assertEquals(Success, ws.getStatistics().getStatus());
        assertEquals("c2", q("SELECT S FROM CL_T WHERE ID = 1") + q("SELECT COUNT(*) FROM CL_T"));
        // The second statement fails, so the status is ErrorInWebService and the first update is
        // not kept: S stays 'c' and the batch is all or nothing.
        ws.ExecuteStatements(new ArrayList<>(Arrays.asList("UPDATE CL_T SET S = 'd' WHERE ID = 1", "UPDATE CL_NOPE SET X = 1")));
        assertEquals(ErrorInWebService, ws.getStatistics().getStatus());
        assertEquals("c", q("SELECT S FROM CL_T WHERE ID = 1"));

        // Values 0 to 299 cast to byte wrap around, so every byte value appears, negatives
        // included.
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        ws.updateBlob("CL_T", "B", "ID = 1", data);
        assertEquals(Success, ws.getStatistics().getStatus());
        ApolloWSCursor c = ws.executeQuery("SELECT B FROM CL_T WHERE ID = 1");
        c.moveToFirst();
        assertArrayEquals(data, c.getBlob(0));
        // A null array sets the blob column to NULL.
        ws.updateBlob("CL_T", "B", "ID = 1", null);
        assertEquals("1", q("SELECT COUNT(*) FROM CL_T WHERE ID = 1 AND B IS NULL"));

        Files.write(new File(StubServer.FILES_DIR, "cl_dl.bin").toPath(), data);
        assertArrayEquals(data, ws.executeDownload("cl_dl.bin"));
        // A missing file gives null with status Error, not ErrorInWebService.
        assertNull(ws.executeDownload("cl_none.bin"));
        assertEquals(Error, ws.getStatistics().getStatus());

        long id = ws.genID("NOMI");
        assertTrue(id > 0);
        // Two calls on the same generator return consecutive values.
        assertEquals(id + 1, ws.genID("NOMI"));
        assertTrue(ws.Ping());
    }

    @Test
    public void serviceErrorUnreachableServerAndAbort() throws Exception {
        ApolloWS ws = new ApolloWS();
        // A server-side SQL error gives a null cursor. The status text names the bad column but
        // not the ApolloWsError marker.
        assertNull(ws.executeQuery("SELECT CL_NOPE FROM RDB$DATABASE"));
        assertEquals(ErrorInWebService, ws.getStatistics().getStatus());
        String text = ws.getStatistics().getStatusText();
        assertTrue(text, text.contains("CL_NOPE") && !text.contains("ApolloWsError"));

        table();
        // This connection holds an uncommitted update on row 1, so the ApolloWS update blocks. The
        // loop waits up to 10 s for the first attempt. The thread still being alive 300 ms later
        // shows it is blocked when Abort is called.
        try (Connection lock = StubServer.database().connect()) {
            lock.setAutoCommit(false);
            lock.createStatement().executeUpdate("UPDATE CL_T SET S = 'l' WHERE ID = 1");
            Thread t = new Thread(() -> ws.ExecuteStatement("UPDATE CL_T SET S = 'w' WHERE ID = 1"));
            t.start();
            for (long end = System.currentTimeMillis() + 10000; ws.getStatistics().RequestAttempts == 0 && System.currentTimeMillis() < end; ) Thread.sleep(20);
            Thread.sleep(300);
            assertTrue(t.isAlive());
            ws.Abort();
            // Rolling back releases the row lock, so the blocked statement can end and the thread
            // can be joined.
            lock.rollback();
            t.join(10000);
        }
        assertEquals(Canceled, ws.getStatistics().getStatus());

        int port;
        // The port is closed again at once, so nothing listens on it and every connection is
        // refused.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        StubServer.configure(MainApplication.getAppContext(), ApolloConfiguration.KEY_WS_ADDRESS, "127.0.0.1:" + port);
        ws.setRetryCount(3);
        assertNull(ws.executeQuery("SELECT 1 FROM RDB$DATABASE"));
        assertEquals(Error, ws.getStatistics().getStatus());
        // With a retry count of 3, exactly 3 attempts are made before the call gives up with
        // Error.
        assertEquals(3, ws.getStatistics().RequestAttempts);
        assertFalse(ws.Ping());
    }

    @Test
    public void cursorFormatsAndEditsRows() throws Exception {
        TimeZone tz = TimeZone.getDefault();
        // Formatting depends on the default time zone. It is restored in the finally block so
        // other tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        try {
            Calendar day = Calendar.getInstance();
            day.clear();
            day.set(2024, Calendar.MARCH, 5);
            long ms = day.getTimeInMillis();
            // Fields lists the name and type of each column. Data rows are keyed by name, and
            // missing keys read as null. A TimeSpan is given as TotalMilliseconds and a DateTime
            // as /Date(ms)/.
            ApolloWSCursor c = cursor("{`ConnectionTime`:7,`Fields`:[{`Name`:`S`,`Type`:`String`},{`Name`:`TS`,`Type`:`TimeSpan`},{`Name`:`T`,`Type`:`DateTime`},{`Name`:`D`,`Type`:`Decimal`}],"
                    + "`Data`:[{`S`:`a`,`TS`:{`TotalMilliseconds`:37815000},`T`:`/Date(" + ms + ")/`,`D`:1234.567},{`S`:`b`,`T`:`/Date(" + (ms + 37815000) + ")/`},{`S`:`c`}]}");
            ApolloWSCursor.FormatOptions o = c.new FormatOptions();
            c.moveToFirst();
            // The defaults drop seconds and omit a midnight time. The next row's non-midnight time
            // is shown with hours and minutes.
            assertEquals("10:30", c.getStringFormatted(1));
            assertEquals("05/03/2024", c.getStringFormatted(2));
            // 1234.567 rounds to 1,234.57 by default; with one decimal place and no separator it
            // becomes 1234.6.
            assertEquals("1,234.57", c.getStringFormatted(3));
            o.IncludeTimeIfEmpty = true;
            o.IncludeSeconds = true;
            o.DecimalPlaces = 1;
            o.IncludeThousandSeparator = false;
            assertEquals("10:30:15", c.getStringFormatted(1, o));
            // IncludeTimeIfEmpty prints the midnight time as 00:00:00 when IncludeSeconds is also
            // set.
            assertEquals("05/03/2024 00:00:00", c.getStringFormatted(2, o));
            assertEquals("1234.6", c.getStringFormatted(3, o));
            c.moveToNext();
            assertEquals("05/03/2024 10:30", c.getStringFormatted(2));
            o.ExcludeTime = true;
            assertEquals("05/03/2024", c.getStringFormatted(2, o));

            // insertRow returns the new index and fills the row with nulls; the old row 1 ('b')
            // moves down to 2. Its "_id", column 4, reads 4 rather than its position.
            assertEquals(1, c.insertRow(1));
            assertEquals(4, c.getCount());
            c.moveToPosition(1);
            assertTrue(c.isNull(0) && c.isNull(1));
            assertEquals(4, c.getInt(4));
            c.setString(0, "x");
            assertEquals("x", c.getString(0));
            c.moveToNext();
            assertEquals("b", c.getString(0));
            // After the insert the count is 4, so the appended row gets index 4.
            assertEquals(4, c.appendRow());
            try {
                // Index 6 is past the 5 rows, so the insert throws.
                c.insertRow(6);
                fail();
            } catch (RuntimeException expected) { }

            ApolloWSCursor d = cursor("{`Fields`:[{`Name`:`S`,`Type`:`String`}],`Data`:[{`S`:`z`}]}");
            d.startRow = 3;
            d.endRow = 3;
            d.hasMoreData = true;
            // Appending d adds its row and takes its hasMoreData. Appending the cursor to itself
            // adds nothing, so the count goes from 5 to 6, not more.
            c.appendFrom(d);
            c.appendFrom(c);
            assertEquals(6, c.getCount());
            assertTrue(c.moveToLast());
            assertEquals("z", c.getString(0));
            assertTrue(c.hasMoreData);
            // After the appends the connection time reads 0, although the first JSON carried 7.
            assertEquals(0, c.getDatabaseConnectionTime());

            c.moveToFirst();
            // The row taken with true rebuilds a one-row cursor with all five columns, "_id"
            // included, and its TimeSpan is kept.
            ApolloWSCursor one = new ApolloWSCursor(c.getCurrentRow(true));
            assertEquals(1, one.getCount());
            assertEquals(5, one.getColumnCount());
            one.moveToFirst();
            assertEquals(37815000, one.getTime(1));
        } finally {
            TimeZone.setDefault(tz);
        }
    }

    @Test
    public void bindViewShowsTextAndDownloadedImage() throws Exception {
        // Writes a 3x2 PNG where the stub serves files. bindView on an ImageView loads it
        // asynchronously, so the loop idles the main looper for up to 10 s. A width of 3 proves it
        // is this image.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", new File(StubServer.FILES_DIR, "cl_img.png"));
        ApolloWSCursor c = cursor("{`Fields`:[{`Name`:`T`,`Type`:`String`}],`Data`:[{`T`:`cl_img.png`}]}");
        c.moveToFirst();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        TextView tv = new TextView(a);
        ImageView iv = new ImageView(a);
        c.bindView(tv, 0);
        assertEquals("cl_img.png", tv.getText().toString());
        ApolloWSCursor d = cursor("{`Fields`:[{`Name`:`D`,`Type`:`DateTime`}],`Data`:[{`D`:`/Date(1709631015000)/`}]}");
        d.moveToFirst();
        ApolloWSCursor.FormatOptions dateOnly = d.new FormatOptions();
        dateOnly.ExcludeTime = true;
        // ExcludeTime leaves only the date in the bound text.
        d.bindView(tv, 0, dateOnly);
        assertEquals("05/03/2024", tv.getText().toString());
        c.bindView(iv, 0);
        for (long end = System.currentTimeMillis() + 10000; iv.getDrawable() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
    }
}
