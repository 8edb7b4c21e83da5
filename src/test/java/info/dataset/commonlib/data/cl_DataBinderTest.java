/*
 * Tests how cl_DataBinder moves values between cursor columns, views tagged with those column
 * names, and ContentValues, using real layouts in Robolectric. readContentByViewTag fills the
 * views and returns a snapshot of what was shown. writeContentByViewTag reads the views back into
 * the binder's own ContentValues, and when given a snapshot it returns whether anything changed.
 * The first test covers text, checkbox and decimal fields and locale parsing. The second covers
 * spinners keyed by a code column and image blobs. Each test builds its own activity, so no view
 * state carries over between them.
 */
package info.dataset.commonlib.data;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import info.dataset.commonlib.cl_ViewUtils;
import info.dataset.evolutiontexfiera.R;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class cl_DataBinderTest {

    /**
     * Builds a started AppCompatActivity and inflates the given layout into it, so the binder
     * finds views by id and by tag just as the app screen does.
     */
    static AppCompatActivity activity(int layout) {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        a.setContentView(layout);
        return a;
    }

    @Test
    public void readsAndWritesTaggedViewsWithDecimalsAndChanges() {
        AppCompatActivity a = activity(R.layout.activity_ordini_righi);
        cl_DataBinder b = new cl_DataBinder(a);
        // The cursor holds _id, but the asserts below show that _id is left out of the snapshot.
        // NOTE is null in the row and is kept as a key with a null value.
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "ARTICOLO", "COLORE", "TIPO", "QUANTITA", "PREZZO", "NOTE"});
        // TIPO "S" shows as a checked checkbox. QUANTITA 1500 stays "1500", with no grouping.
        // PREZZO 1250.0 is shown and stored as "1250.00".
        c.addRow(new Object[]{1, "A1", "ROSSO", "S", 1500, 1250.0, null});
        c.moveToFirst();
        // The returned snapshot is kept as the baseline that the later change checks compare
        // against.
        ContentValues old = b.readContentByViewTag(c);
        assertEquals("A1", ((TextView) a.findViewById(R.id.fld_Articolo)).getText().toString());
        assertTrue(((CheckBox) a.findViewById(R.id.fld_Tipo)).isChecked());
        assertEquals("1500", cl_ViewUtils.getViewValue(a, R.id.fld_Quantita));
        assertEquals("1250.00", cl_ViewUtils.getViewValue(a, R.id.fld_Prezzo));
        assertFalse(old.containsKey("_id"));
        assertTrue(old.containsKey("NOTE") && old.get("NOTE") == null);
        assertEquals("1250.00", old.getAsString("PREZZO"));
        // A shown value reads back as itself, with either locale's decimal separator.
        for (Locale l : new Locale[]{Locale.US, Locale.ITALY}) {
            // Each pass rereads the row under that locale and writes it back. The parsed price
            // must be 1250 and the quantity "1500", whichever decimal separator the view was
            // given.
            Locale.setDefault(l);
            b.readContentByViewTag(c);
            b.writeContentByViewTag();
            assertEquals("1500", b.getContentValues().getAsString("QUANTITA"));
            assertEquals(1250f, b.getContentValues().getAsFloat("PREZZO"), 0);
        }
        // Sets the default back to US, so the rest of this test runs under a known locale.
        Locale.setDefault(Locale.US);
        b.readContentByViewTag(c);

        ((EditText) a.findViewById(R.id.fld_Prezzo)).setText("");
        // An empty price field against a null snapshot value counts as unchanged, so the write
        // reports false.
        old.putNull("PREZZO");
        assertFalse(b.writeContentByViewTag(old));
        // A key missing from the snapshot also matches a null view value, so there is still no
        // change.
        old.remove("NOTE");
        assertFalse(b.writeContentByViewTag(old));
        ((EditText) a.findViewById(R.id.fld_Prezzo)).setText("7,25");
        cl_ViewUtils.setViewValue(a, R.id.fld_Tipo, "N");
        assertTrue(b.writeContentByViewTag(old));
        ContentValues v = b.getContentValues();
        assertEquals("7.25", v.getAsString("PREZZO"));
        assertEquals("N", v.getAsString("TIPO"));
        assertTrue(v.containsKey("NOTE") && v.get("NOTE") == null);
        // Six keys are the seven cursor columns minus _id. NOTE is written as an explicit null
        // even though it was removed from the snapshot.
        assertEquals(6, v.size());
        // v still sees the key written after clearContentValues, which shows that getContentValues
        // hands back the binder's live instance rather than a copy.
        b.clearContentValues();
        b.writeContent("P", R.id.fld_Prezzo);
        assertEquals("7.25", v.getAsString("P"));
    }

    @Test
    public void spinnersByKeyAndImages() {
        AppCompatActivity a = activity(R.layout.activity_cliente);
        MatrixCursor n = new MatrixCursor(new String[]{"_id", "CODICE", "DESCRIZIONE"});
        n.addRow(new Object[]{1, "IT", "Italia"});
        n.addRow(new Object[]{2, "FR", "Francia"});
        cl_ViewUtils.setSpinnerSource(a, R.id.fld_CodNazione, n, "CODICE", "DESCRIZIONE");
        Spinner sp = a.findViewById(R.id.fld_CodNazione);
        assertTrue(sp.getAdapter() instanceof cl_SpinnerCursorAdapter);
        // With no value set yet, the spinner selects its first row, so its value reads as "IT".
        assertEquals("IT", cl_ViewUtils.getViewValue(sp));

        // A small 4x3 PNG is used, so the decoded drawable's width of 4 proves the blob reached
        // the ImageView intact.
        Bitmap bmp = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        MatrixCursor c = new MatrixCursor(new String[]{"RAGSOC", "COD_NAZIONE", "BUSINESS_CARD"});
        c.addRow(new Object[]{"ROSSI SPA", "FR", png.toByteArray()});
        c.moveToFirst();
        cl_DataBinder b = new cl_DataBinder(a);
        ContentValues old = b.readContentByViewTag(c);
        // The row's COD_NAZIONE "FR" matches the second cursor row, so the selection moves to
        // position 1.
        assertEquals(1, sp.getSelectedItemPosition());
        assertEquals("FR", old.getAsString("COD_NAZIONE"));
        assertArrayEquals(png.toByteArray(), old.getAsByteArray("BUSINESS_CARD"));
        ImageView img = a.findViewById(R.id.img_BusinessCard);
        assertEquals(4, img.getDrawable().getIntrinsicWidth());
        // A phone number is text, not a number.
        assertEquals(cl_ViewUtils.ContentType.TEXT, cl_ViewUtils.getViewContentType(a.getWindow().getDecorView().findViewWithTag("fld_TELEFONO")));

        // A code that no adapter row holds leaves the current selection unchanged.
        cl_ViewUtils.setViewValue(sp, "XX");
        assertEquals("FR", cl_ViewUtils.getViewValue(sp));
        cl_ViewUtils.setViewValue(sp, "IT");
        b.writeContentByViewTag(old);
        ContentValues v = b.getContentValues();
        assertEquals("IT", v.getAsString("COD_NAZIONE"));
        assertEquals("ROSSI SPA", v.getAsString("RAGSOC"));
        // COD_AGENTE has no column in the cursor and is written back with no value.
        assertNull(v.getAsString("COD_AGENTE"));
        // The image is encoded again from the view, so only a non-empty result is checked, not
        // equality with the original bytes.
        assertTrue(v.getAsByteArray("BUSINESS_CARD").length > 0);
        // Once the drawable is removed, BUSINESS_CARD is written as an explicit null rather than
        // being left out.
        img.setImageDrawable(null);
        b.writeContentByViewTag();
        assertTrue(v.containsKey("BUSINESS_CARD") && v.get("BUSINESS_CARD") == null);
    }
}
