/*
 * Drives the customer list and the customer editor through the Screens helpers. data empties NOMI,
 * NOMI_IMG, NAZIONI and LISTINI before every test, seeds two nations, one listino, three customers
 * and two agents, and opens the list. Each flow goes from the list into ClienteActivity and back,
 * and the list's result intent carries the chosen customer's ID. The tests cover search, required
 * fields, temporary negative IDs, the upload flags, and the camera-based business card.
 */
package info.dataset.evolutiontexfiera;

import static info.dataset.evolutiontexfiera.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ClientiTest {
  ListClientiActivity list;

  /**
   * Only TIPO 'C' rows appear in the list, which gives 3 rows. The two agents feed the agent
   * spinner instead.
   */
  @Before public void data() {
    sql("DELETE FROM NOMI", "DELETE FROM NOMI_IMG", "DELETE FROM NAZIONI", "DELETE FROM LISTINI",
      "INSERT INTO NAZIONI (CODICE,DESCRIZIONE) VALUES ('IT','Italia'),('FR','Francia')",
      "INSERT INTO LISTINI (CODICE,DESCRIZIONE,MAGGIORAZIONE,COD_VALUTA) VALUES ('L1','Base',10,'EUR')",
      "INSERT INTO NOMI (_ID,CODICE,TIPO,RAGSOC,CAP,CITTA,PROVINCIA,COD_NAZIONE,COD_AGENTE,COD_LISTINO) VALUES"
        + " (5,'C5','C','MARIO ROSSI','20100','MILANO','MI','IT','AG1','L1'),(6,'C6','C','PAOLO MAROSI',NULL,NULL,NULL,NULL,NULL,NULL),"
        + " (7,'C7','C','AMARO ROSSI',NULL,NULL,NULL,NULL,NULL,NULL),(8,'AG1','A','MARIO ROSSETTI',NULL,NULL,NULL,NULL,NULL,NULL),"
        + " (9,'AG2','A','BRUNO AGENTE',NULL,NULL,NULL,NULL,NULL,NULL)");
    list = open(ListClientiActivity.class, new Intent(caller(), ListClientiActivity.class));
  }

  ListView lv() { return list.findViewById(R.id.lwClienti); }
  Spinner sp(Activity a, int id) { return a.findViewById(id); }
  /**
   * Reads CODICE from the spinner's cursor row at position p. Position 0 is a blank entry whose
   * key is null.
   */
  static String key(Spinner s, int p) { Cursor c = (Cursor) s.getItemAtPosition(p); return c.getString(c.getColumnIndexOrThrow("CODICE")); }
  /**
   * openCliente starts the editor from caller, and the started intent is then picked up and built.
   * This lets an existing or temporary ID be opened without going through the list.
   */
  static ClienteActivity reopen(int id) {
    Activity caller = caller();
    ClienteActivity.openCliente(caller, id, 0);
    return Robolectric.buildActivity(ClienteActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
  }

  @Test public void listFindsCustomersByWordStartsAndReturnsTheConfirmedOne() {
    assertEquals(3, lv().getAdapter().getCount());
    // Every word must start a word of the name. MARIO ROSSI matches both "ros" and "ma". PAOLO
    // MAROSI has no word starting with "ros". AMARO ROSSI has none starting with "ma".
    search(list, "ros ma");
    assertEquals(1, lv().getAdapter().getCount());
    assertEquals("MARIO ROSSI", row(lv(), 0, R.id.fld_RagSoc));
    assertEquals("20100 MILANO MI", row(lv(), 0, R.id.fld_CapCittaProv));
    tap(lv(), 0);
    ClienteActivity c = follow(list, ClienteActivity.class);
    assertEquals("MARIO ROSSI", text(c, R.id.fld_RagSoc));
    // Confirming the unchanged customer finishes the editor, and the list then finishes with ID 5
    // as its result.
    c.findViewById(R.id.fabOK).performClick();
    back(list, c);
    assertTrue(list.isFinishing());
    assertEquals(5, shadowOf(list).getResultIntent().getIntExtra("ID", 0));
  }

  /**
   * A null name presses OK on an empty form. Otherwise each spinner is set to position 1, the
   * first real entry after the blank one.
   */
  ClienteActivity newCliente(String name) {
    list.findViewById(R.id.fabNewItem).performClick();
    ClienteActivity c = follow(list, ClienteActivity.class);
    if (name != null) {
      ((EditText) c.findViewById(R.id.fld_RagSoc)).setText(name);
      for (int id : new int[] {R.id.fld_CodNazione, R.id.fld_CodAgente, R.id.fld_CodListino}) sp(c, id).setSelection(1);
    }
    c.findViewById(R.id.fabOK).performClick();
    return c;
  }

  @Test public void newCustomerNeedsItsFieldsAndGetsTheNextTemporaryId() {
    ClienteActivity c = newCliente(null);
    assertEquals("I seguenti campi sono obbligatori:\n\n- Ragione Sociale\n- Nazione\n- Agente\n- Listino", msg());
    assertFalse(c.isFinishing());
    Spinner naz = sp(c, R.id.fld_CodNazione), ag = sp(c, R.id.fld_CodAgente), lis = sp(c, R.id.fld_CodListino);
    // Each spinner has its blank entry plus the seeded rows: two nations, two agents, one listino.
    assertEquals(3, naz.getCount());
    assertEquals(3, ag.getCount());
    assertEquals(2, lis.getCount());
    assertNull(key(naz, 0)); assertNull(key(ag, 0)); assertNull(key(lis, 0));
    assertEquals("FR", key(naz, 1)); assertEquals("AG2", key(ag, 1)); assertEquals("L1", key(lis, 1));
    c = newCliente("NUOVO UNO");
    assertTrue(c.isFinishing());
    back(list, c);
    assertEquals(-1, shadowOf(list).getResultIntent().getIntExtra("ID", 0));
    // A new customer gets the next negative ID, its own ID as text in CODICE, TIPO 'C' and
    // UPLOAD_FLAG 1. The next one gets -2.
    assertEquals("-1|C|1|NUOVO UNO|FR|AG2|L1", str("SELECT CODICE||'|'||TIPO||'|'||UPLOAD_FLAG||'|'||RAGSOC||'|'||COD_NAZIONE||'|'||COD_AGENTE||'|'||COD_LISTINO FROM NOMI WHERE _ID = -1"));
    assertEquals(-2, shadowOf(newCliente("NUOVO DUE")).getResultIntent().getIntExtra("ID", 0));
    assertEquals("-2", str("SELECT CODICE FROM NOMI WHERE _ID = -2"));
  }

  @Test public void editedCustomerNeedsAgentAndListinoAndIsMarkedUpdated() {
    tap(lv(), 1);
    ClienteActivity c = follow(list, ClienteActivity.class);
    // Tapping row 1 opens customer 5. Its spinners select IT at 2, AG1 at 2 and L1 at 1, each one
    // past the blank entry.
    assertEquals("20100 MILANO MI", text(c, R.id.fld_CapCittaProv));
    assertEquals("Italia", text(c, R.id.fld_Nazione));
    assertEquals(2, sp(c, R.id.fld_CodNazione).getSelectedItemPosition());
    assertEquals(2, sp(c, R.id.fld_CodAgente).getSelectedItemPosition());
    assertEquals(1, sp(c, R.id.fld_CodListino).getSelectedItemPosition());
    sp(c, R.id.fld_CodAgente).setSelection(0);
    sp(c, R.id.fld_CodListino).setSelection(0);
    c.findViewById(R.id.fabOK).performClick();
    // Only agent and listino are reported, because name and nation are still filled.
    assertEquals("I seguenti campi sono obbligatori:\n\n- Agente\n- Listino", msg());
    assertFalse(c.isFinishing());
    sp(c, R.id.fld_CodAgente).setSelection(1);
    sp(c, R.id.fld_CodListino).setSelection(1);
    ((EditText) c.getWindow().getDecorView().findViewWithTag("fld_TELEFONO")).setText("02 123");
    c.findViewById(R.id.fabOK).performClick();
    back(list, c);
    assertEquals(5, shadowOf(list).getResultIntent().getIntExtra("ID", 0));
    // The edit sets UPLOAD_FLAG 2 and keeps fields that were not touched, such as CAP and CITTA.
    assertEquals("2|AG2|02 123|20100|MILANO", str("SELECT UPLOAD_FLAG||'|'||COD_AGENTE||'|'||TELEFONO||'|'||CAP||'|'||CITTA FROM NOMI WHERE _ID = 5"));

    // A customer still on its temporary ID stays a new one when edited before its first sync.
    back(list, newCliente("NUOVO"));
    c = reopen(-1);
    ((EditText) c.findViewById(R.id.fld_RagSoc)).setText("NUOVO CORRETTO");
    c.findViewById(R.id.fabOK).performClick();
    assertTrue(c.isFinishing());
    // Editing the temporary customer keeps UPLOAD_FLAG 1 rather than switching it to 2.
    assertEquals("1|NUOVO CORRETTO", str("SELECT UPLOAD_FLAG||'|'||RAGSOC FROM NOMI WHERE _ID = -1"));
  }

  @Test public void businessCardIsTakenByTheCameraSavedAndShown() throws Exception {
    // Registers Media under the "media" authority, so the app's scan of the captured file returns
    // a file uri.
    Robolectric.setupContentProvider(Media.class, "media");
    tap(lv(), 1);
    ClienteActivity c = follow(list, ClienteActivity.class);
    click(c, "Acquisisci biglietto da visita");
    Intent cam = next(c);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
    Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("bcard.jpg", out.getLastPathSegment());
    // Writes a 2000x1200 JPEG where the camera would have saved it, then reports success.
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2000, 1200, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
    shadowOf(c).receiveResult(cam, Activity.RESULT_OK, null);
    ImageView img = c.findViewById(R.id.img_BusinessCard);
    // The shown and stored card is scaled by half, 2000x1200 to 1000x600, keeping its 5:3 ratio.
    assertEquals(1000, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
    c.findViewById(R.id.fabOK).performClick();
    assertTrue(c.isFinishing());
    byte[] card = blob("SELECT BUSINESS_CARD FROM NOMI_IMG WHERE _ID = 5");
    assertEquals(600, BitmapFactory.decodeByteArray(card, 0, card.length).getHeight());

    c = reopen(5);
    // Once a card exists, the capture menu item is not offered.
    assertNull(item(c, "Acquisisci biglietto da visita"));
    img = c.findViewById(R.id.img_BusinessCard);
    img.performClick();
    assertEquals("Non è installata nessuna applicazione per visualizzare le immagini.", ShadowToast.getTextOfLatestToast());
    // The tap opens a view intent for bcard.jpg in the external files dir, and a toast appears
    // when no activity can handle it.
    Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(c.getExternalFilesDir(null), "bcard.jpg")), "image/jpeg");
    install(view);
    img.performClick();
    assertTrue(view.filterEquals(shadowOf(c).getNextStartedActivity()));

    // Saved unchanged, the customer with its card is not marked to be sent again.
    sql("UPDATE NOMI SET UPLOAD_FLAG = NULL WHERE _ID = 5");
    c = reopen(5);
    c.findViewById(R.id.fabOK).performClick();
    assertTrue(c.isFinishing());
    assertNull(str("SELECT UPLOAD_FLAG FROM NOMI WHERE _ID = 5"));
  }

  // The platform's media provider: asked to scan the camera's output file, it gives back its uri.
  public static class Media extends android.content.ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Returns the path passed as the argument, as a file uri under EXTRA_STREAM. The other
     * operations return null or 0.
     */
    @Override public android.os.Bundle call(String m, String a, android.os.Bundle e) {
      android.os.Bundle b = new android.os.Bundle();
      b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(a)));
      return b;
    }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, android.content.ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
  }
}
