/*
 * Robolectric tests of the cl_Utils and cl_IntentUtils helpers. They cover SQL literals for
 * strings and dates, a round trip of those literals through the stub server, number formatting,
 * file extensions, string encoding, app version, clipboard, permission checks and requests, and
 * the file intents, which are returned only when something can handle them.
 */
package info.dataset.commonlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSCursor;
import info.dataset.evolutiontexfiera.MainApplication;
import info.dataset.evolutiontexfiera.Screens;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class cl_UtilsTest {

    @Test
    public void sqlLiteralsNumbersExtensionsAndEncoding() throws Exception {
        // Single quotes are doubled, and null becomes an empty literal.
        assertEquals("'it''s'", cl_Utils.QuotedStr("it's"));
        assertEquals("''", cl_Utils.QuotedStr(null));
        // An empty string becomes NULL, but a space stays a quoted value. With true, the result
        // carries its comparison, ready for a WHERE clause.
        assertEquals("NULL", cl_Utils.QuotedStrNull(""));
        assertEquals("' '", cl_Utils.QuotedStrNull(" "));
        assertEquals(" IS NULL", cl_Utils.QuotedStrNull(null, true));
        assertEquals(" = 'a'", cl_Utils.QuotedStrNull("a", true));
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2024, Calendar.MARCH, 5, 21, 7, 8);
        cal.set(Calendar.MILLISECOND, 72);
        // Dates are written month/day/year, and times keep the milliseconds.
        assertEquals("'03/05/2024'", cl_Utils.CalendarToSQLDate(cal));
        assertEquals("'21:07:08.072'", cl_Utils.CalendarToSQLTime(cal));
        assertEquals("'03/05/2024 21:07:08.072'", cl_Utils.CalendarToSQLDateTime(cal));
        assertEquals("NULL", cl_Utils.CalendarToSQLDateTime(null));
        // Latin digits whatever the device's locale.
        Locale.setDefault(new Locale("ar", "EG"));
        assertEquals("'03/05/2024''21:07:08.072''03/05/2024 21:07:08.072'",
                cl_Utils.CalendarToSQLDate(cal) + cl_Utils.CalendarToSQLTime(cal) + cl_Utils.CalendarToSQLDateTime(cal));
        // The locale is reset before anything else formats numbers or dates in this test.
        Locale.setDefault(Locale.US);
        StubServer.startConfigured(MainApplication.getAppContext());
        // The server casts the literals back, so equal milliseconds show that they are read as
        // intended.
        ApolloWSCursor c = new ApolloWS().executeQuery("SELECT CAST(" + cl_Utils.CalendarToSQLDateTime(cal) + " AS TIMESTAMP) AS T, CAST("
                + cl_Utils.CalendarToSQLDate(cal) + " AS DATE) AS D, CAST(" + cl_Utils.CalendarToSQLTime(cal) + " AS TIME) AS H FROM RDB$DATABASE");
        c.moveToFirst();
        assertEquals(cal.getTimeInMillis(), c.getDate(0));
        assertEquals("05/03/2024", c.getStringFormatted(1));
        // The time reads as milliseconds since midnight: (21*60 + 7) * 60000 + 8072 = 76028072.
        assertEquals((21 * 60 + 7) * 60000 + 8072, c.getTime(2));

        // The value is rounded to the given places, and a null Float gives null.
        assertEquals("1234.50", cl_Utils.FormatFloat(1234.5f, 2));
        assertNull(cl_Utils.FormatFloat(null, 2));
        // Only the part after the last dot is taken, lower-cased; a name without a dot, or null,
        // gives null.
        assertEquals("pdf", cl_Utils.getFileExtension("a.B.PDF"));
        assertNull(cl_Utils.getFileExtension("name"));
        assertNull(cl_Utils.getFileExtension(null));
        // The sample holds a colon, a dot, braces, a tilde, an accented letter and a pipe.
        // Encoding changes it, and decoding restores it exactly.
        String s = "Fiera 2024: Ordine n.5 {Via Roma} ~ è|z";
        assertNotEquals(s, cl_Utils.EncodeStr(s));
        assertEquals(s, cl_Utils.DecodeStr(cl_Utils.EncodeStr(s)));
        assertEquals("", cl_Utils.EncodeStr(null));
    }

    @Test
    public void appVersionClipboardAndPermissions() {
        Context ctx = MainApplication.getAppContext();
        // The version is read from the test app's package info.
        assertEquals("1.0", cl_Utils.getAppVersion(ctx));
        cl_Utils.copyToClipboard(ctx, "lbl", "txt");
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("txt", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("lbl", cm.getPrimaryClip().getDescription().getLabel().toString());

        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the request flag a missing permission is only reported, never requested.
        assertFalse(cl_Utils.CheckPermission(a, Manifest.permission.CAMERA));
        assertNull(shadowOf(a).getLastRequestedPermission());
        // Only the missing permission is requested, with request code 0, and the result is false
        // because one permission is still missing.
        assertFalse(cl_Utils.CheckPermissions(a, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, true));
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, r.requestedPermissions);
        assertEquals(0, r.requestCode);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once the permission is granted the check succeeds, so nothing is requested.
        assertTrue(cl_Utils.CheckPermission(a, Manifest.permission.CAMERA, true));
    }

    @Test
    public void fileIntentsOnlyWhenSomethingHandlesThem() {
        Context ctx = MainApplication.getAppContext();
        // The MIME map learns the type for pdf, so the helpers can set the intent type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        String path = "/sdcard/o.pdf";
        Uri uri = Uri.fromFile(new File(path));
        // Gives null until Screens.install has been given a matching intent.
        assertNull(cl_IntentUtils.openFileIntent(ctx, path));
        Screens.install(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf"));
        Intent i = cl_IntentUtils.openFileIntent(ctx, path);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(uri, i.getData());
        assertEquals("application/pdf", i.getType());
        // The only flag set is FLAG_ACTIVITY_NEW_TASK, so the intent can be started from a
        // non-activity context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags());
        assertNull(cl_IntentUtils.editFileIntent(ctx, path));
        Screens.install(new Intent(Intent.ACTION_EDIT).setDataAndType(uri, "application/pdf"));
        assertEquals(Intent.ACTION_EDIT, cl_IntentUtils.editFileIntent(ctx, path).getAction());

        assertNull(cl_IntentUtils.sendEmailFileIntent(ctx, path, "a@b.it", "Ordine", ""));
        Screens.install(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        // An extension with no known MIME type gives null even though a send handler exists.
        assertNull(cl_IntentUtils.sendEmailFileIntent(ctx, "/sdcard/o.qqq", "a@b.it", "Ordine", ""));
        i = cl_IntentUtils.sendEmailFileIntent(ctx, path, "a@b.it", "Ordine", "");
        assertArrayEquals(new String[]{"a@b.it"}, i.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Ordine", i.getStringExtra(Intent.EXTRA_SUBJECT));
        // An empty body adds no EXTRA_TEXT; the file goes in EXTRA_STREAM as a file URI.
        assertFalse(i.hasExtra(Intent.EXTRA_TEXT));
        assertEquals(uri, i.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
