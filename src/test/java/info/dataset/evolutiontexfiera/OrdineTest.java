/*
 * Walks the order screens through their started-for-result chain using the Screens helpers:
 * creating and reopening orders and keeping sent ones read-only. It also covers adding an article
 * through ListArticoliActivity, ListColoreActivity and ArticoloConfirmActivity, adding one by QR
 * scan, editing and deleting rows in OrdiniRighiActivity, and writing and sharing a PDF. data()
 * resets the local tables before each test to one customer on listino L1 with its agent, three
 * articles, colours and listino prices. Each test reads the intent a screen started, builds that
 * activity with follow(), and returns its result with back().
 */
package info.dataset.evolutiontexfiera;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static info.dataset.evolutiontexfiera.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.Inflater;

import stubs.ShadowPdfDocument;

@RunWith(RobolectricTestRunner.class)
public class OrdineTest {
  @Before public void data() {
    // NOMI_IMG is emptied too, so a business card stored by the PDF test cannot reach other tests.
    for (String t : "NOMI NOMI_IMG NAZIONI ARTICOLI COLORI PREZZI_ARTICOLO ORDINI ORDINI_RIGHI".split(" ")) sql("DELETE FROM " + t);
    // L1 prices A1 ROSSO at 12.5 and A1 with no colour at 10, which the tests expect for A1's
    // other colours; A2 has only an L2 price, so in an L1 order it falls back to 0.00.
    sql("INSERT INTO NAZIONI (CODICE,DESCRIZIONE) VALUES ('IT','Italia')",
      "INSERT INTO NOMI (_ID,CODICE,TIPO,RAGSOC,EMAIL,COD_NAZIONE,COD_AGENTE,COD_LISTINO) VALUES (1,'C1','C','MARIO ROSSI','mario@example.com','IT','AG1','L1'),(2,'AG1','A','ANNA AGENTE',NULL,NULL,NULL,NULL)",
      "INSERT INTO ARTICOLI (CODICE,OBSOLETO,DESCRIZIONE,PREZZO_VENDITA) VALUES ('A1','N','TESSUTO LANA',0),('A2','N','COTONE',0),('B1','N','SETA',0)",
      "INSERT INTO COLORI (COD_ART,COLORE) VALUES ('A1','ROSSO'),('A1','BLU'),('A2','VERDE')",
      "INSERT INTO PREZZI_ARTICOLO (COD_LISTINO,COD_ART,COLORE,PREZZO) VALUES ('L1','A1','ROSSO',12.5),('L1','A1',NULL,10),('L2','A1','BLU',99),('L2','A2',NULL,5)");
  }

  // An order of customer 1 (UPLOAD_FLAG NULL: sent) with rows of A1 ROSSO, quantity 1, 2, ...
  static int order(Integer flag, int rows) {
    // A null flag is concatenated as the text null, which SQL reads as NULL, so order(null, n)
    // makes a sent order.
    sql("INSERT INTO ORDINI (ID_CLIENTE,COD_LISTINO,UPLOAD_FLAG,OGGETTO,REFERENTE) VALUES (1,'L1'," + flag + ",'Uomo','Sig. Bianchi')");
    // The order just inserted holds the highest _ID.
    int id = (int) num("SELECT MAX(_ID) FROM ORDINI");
    // Row i gets quantity i, so rows are told apart by quantity, e.g. 31 rows carry quantities 1
    // to 31.
    for (int i = 1; i <= rows; i++) sql("INSERT INTO ORDINI_RIGHI (ID_ORDINE,COD_ART,COLORE,QUANTITA,PREZZO,TIPO) VALUES (" + id + ",'A1','ROSSO'," + i + ",12.5,'N')");
    return id;
  }
  static OrdineActivity open(int id) {
    Activity caller = caller();
    // Starts from a fresh plain caller, so each open() begins its own chain.
    OrdineActivity.openOrdine(caller, id, 2);
    return follow(caller, OrdineActivity.class);
  }
  static ListView rows(Activity o) { return o.findViewById(R.id.lwOrdiniRighi); }

  @Test public void orderShowsAndSavesItsFieldsAndAnEmptyOneIsDeletedOnBack() {
    Activity caller = caller();
    // A new order for customer 1 is written at once, with the customer's listino L1 and
    // UPLOAD_FLAG 3, before it has any row.
    OrdineActivity.newOrdine(caller, 1, 2);
    OrdineActivity o = follow(caller, OrdineActivity.class);
    assertEquals("L1|3", str("SELECT COD_LISTINO||'|'||UPLOAD_FLAG FROM ORDINI"));
    assertEquals("Ordine (Nuovo)", o.getTitle());
    assertEquals("MARIO ROSSI", text(o, R.id.fld_RagSoc));
    // Leaving an order with no rows deletes it and says so.
    o.onBackPressed();
    assertEquals("Ordine eliminato perché vuoto", ShadowToast.getTextOfLatestToast());
    assertEquals(0, num("SELECT COUNT(*) FROM ORDINI"));
    int id = order(3, 1);
    o = open(id);
    assertEquals("Ordine (da Inviare)", o.getTitle());
    assertEquals("Uomo", text(o, R.id.fld_Dipartimento));
    assertEquals("Sig. Bianchi", text(o, R.id.fld_Referente));
    ((EditText) o.findViewById(R.id.fld_Referente)).setText("Sig.ra Neri");
    // Back saves the edited fields of an existing order.
    o.onBackPressed();
    assertEquals("Uomo|Sig.ra Neri", str("SELECT OGGETTO||'|'||REFERENTE FROM ORDINI WHERE _ID = " + id));
    // An order not found closes with its message; a back pressed meanwhile changes nothing.
    o = open(999);
    // A missing order shows a message; after it is accepted the activity is finishing, and a
    // further back changes nothing.
    assertEquals("Ordine non trovato", msg());
    answer(BUTTON_POSITIVE);
    o.onBackPressed();
    assertTrue(o.isFinishing());
  }

  @Test public void sentOrderIsReadOnlyAndDeletingAsksOnceIfSentTwiceIfNot() {
    int sent = order(null, 1), unsent = order(3, 1);
    OrdineActivity o = open(sent);
    assertEquals("Ordine (Inviato)", o.getTitle());
    // A sent order disables its fields, hides the scan button and drops the add-article item.
    assertFalse(o.findViewById(R.id.fld_Dipartimento).isEnabled());
    assertFalse(o.findViewById(R.id.fld_Referente).isEnabled());
    assertEquals(View.GONE, o.findViewById(R.id.fabScanNewItem).getVisibility());
    assertNull(item(o, "Aggiungi Articolo"));
    click(o, "Elimina Ordine");
    // A sent order is deleted after one confirmation.
    answer(BUTTON_POSITIVE);
    assertTrue(o.isFinishing());
    o = open(unsent);
    click(o, "Elimina Ordine");
    answer(BUTTON_POSITIVE);
    // An unsent order needs a second confirmation before deletion.
    assertEquals("L'ordine non è stato ancora inviato.\nEliminare comunque l'ordine ?", msg());
    assertFalse(o.isFinishing());
    answer(BUTTON_POSITIVE);
    assertTrue(o.isFinishing());
    // Both orders and all their rows must be gone, so the summed count is zero.
    assertEquals(0, num("SELECT COUNT(*) FROM ORDINI") + num("SELECT COUNT(*) FROM ORDINI_RIGHI"));
  }

  @Test public void articleIsAddedThroughItsListColoursConfirmationAndRow() {
    int id = order(3, 0);
    OrdineActivity o = open(id);
    click(o, "Aggiungi Articolo");
    ListArticoliActivity la = follow(o, ListArticoliActivity.class);
    ListView lv = la.findViewById(R.id.lwArticoli);
    assertEquals(3, lv.getAdapter().getCount());
    // The search narrows the three articles to two, then to one.
    search(la, "a");
    assertEquals(2, lv.getAdapter().getCount());
    search(la, "tes");
    assertEquals(1, lv.getAdapter().getCount());
    assertEquals("A1 - TESSUTO LANA", row(lv, 0, R.id.fld_RagSoc));
    tap(lv, 0);
    ListColoreActivity lc = follow(la, ListColoreActivity.class);
    ListView lvc = lc.findViewById(R.id.lwColori);
    assertEquals(2, lvc.getAdapter().getCount());
    // Position 1 is the colour the confirmation then shows as ROSSO.
    tap(lvc, 1);
    back(la, lc);
    // Each choice is passed back down the chain; only then does the order screen start the
    // confirmation.
    back(o, la);
    ArticoloConfirmActivity ac = follow(o, ArticoloConfirmActivity.class);
    assertEquals("A1 - TESSUTO LANA", text(ac, R.id.fld_Articolo));
    assertEquals("ROSSO", text(ac, R.id.fld_Colore));
    // The L1 price for A1 ROSSO, 12.5, shown with two decimals.
    assertEquals("12.50", text(ac, R.id.fld_Prezzo));
    ac.findViewById(R.id.fabOK).performClick();
    back(o, ac);
    OrdiniRighiActivity r = follow(o, OrdiniRighiActivity.class);
    CheckBox tipo = r.findViewById(R.id.fld_Tipo);
    EditText q = r.findViewById(R.id.fld_Quantita);
    // A new row opens with fld_Tipo checked and quantity empty and disabled; unchecking enables
    // quantity, which then becomes required.
    assertTrue(tipo.isChecked());
    assertFalse(q.isEnabled());
    assertEquals("", q.getText().toString());
    tipo.setChecked(false);
    assertTrue(q.isEnabled());
    r.findViewById(R.id.fabOK).performClick();
    assertEquals("Quantità è un campo obbligatorio", msg());
    assertFalse(r.isFinishing());
    q.setText("12");
    r.findViewById(R.id.fabOK).performClick();
    back(o, r);
    assertEquals(1, rows(o).getAdapter().getCount());
    // Unchecking fld_Tipo stores TIPO N, with the confirmed price 12.5 and quantity 12.
    assertEquals("A1|ROSSO|12|12.5|N", str("SELECT COD_ART||'|'||COLORE||'|'||QUANTITA||'|'||PREZZO||'|'||TIPO FROM ORDINI_RIGHI WHERE ID_ORDINE = " + id));
  }

  static void scan(Activity o, String code) {
    o.findViewById(R.id.fabScanNewItem).performClick();
    Intent s = next(o);
    // Expects the ZXing scan action, then answers it with the given text as SCAN_RESULT.
    assertEquals("com.google.zxing.client.android.SCAN", s.getAction());
    shadowOf(o).receiveResult(s, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
  }

  @Test public void scannedQrCodeLeadsToTheConfirmationWithTheListinoPriceOrItsFallback() {
    OrdineActivity o = open(order(3, 1));
    // The article and colour come from the v1 query parameter as article@colour; BLU has no L1
    // price of its own, so A1's colourless 10 is shown.
    scan(o, "http://x/a?v1=A1@BLU");
    ArticoloConfirmActivity ac = follow(o, ArticoloConfirmActivity.class);
    assertEquals("BLU", text(ac, R.id.fld_Colore));
    assertEquals("10.00", text(ac, R.id.fld_Prezzo));
    scan(o, "http://x/a?v1=A2@VERDE");
    assertEquals("0.00", text(follow(o, ArticoloConfirmActivity.class), R.id.fld_Prezzo));
    // One code lacks the @colour part and one lacks the parameter; each must raise a new error
    // dialog and start no screen.
    for (String bad : new String[] {"http://x/a?v1=A1", "A1@BLU"}) {
      AlertDialog before = dialog();
      scan(o, bad);
      assertNotSame(before, dialog());
      assertEquals("Contenuto del QRCode non valido", msg());
      assertNull(shadowOf(o).getNextStartedActivityForResult());
    }
  }

  @Test public void rowIsEditedAskingBeforeDroppingChangesOrDeletedUnlessTheOrderIsSent() {
    int id = order(3, 2);
    OrdineActivity o = open(id);
    tap(rows(o), 0);
    OrdiniRighiActivity r = follow(o, OrdiniRighiActivity.class);
    EditText q = r.findViewById(R.id.fld_Quantita);
    assertEquals("A1 - TESSUTO LANA", text(r, R.id.fld_Articolo));
    assertEquals("1", q.getText().toString());
    assertTrue(q.isEnabled());
    assertFalse(((CheckBox) r.findViewById(R.id.fld_Tipo)).isChecked());
    // Delete is offered on an unchanged row but withdrawn once a field is edited.
    assertNotNull(item(r, "Elimina"));
    q.setText("15");
    assertNull(item(r, "Elimina"));
    r.onBackPressed();
    // Back with unsaved changes asks first; the negative answer keeps the screen open.
    assertEquals("Annullare le modifiche ?", msg());
    answer(BUTTON_NEGATIVE);
    assertFalse(r.isFinishing());
    r.findViewById(R.id.fabOK).performClick();
    back(o, r);
    assertEquals("15", row(rows(o), 0, R.id.fld_Quantita));
    tap(rows(o), 1);
    r = follow(o, OrdiniRighiActivity.class);
    click(r, "Elimina");
    answer(BUTTON_POSITIVE);
    back(o, r);
    assertEquals(1, rows(o).getAdapter().getCount());
    // After editing row 1 to 15 and deleting row 2, only quantity 15 remains.
    assertEquals("15", str("SELECT GROUP_CONCAT(QUANTITA) FROM ORDINI_RIGHI WHERE ID_ORDINE = " + id));

    o = open(order(null, 1));
    tap(rows(o), 0);
    r = follow(o, OrdiniRighiActivity.class);
    // Rows of a sent order open read-only, with OK hidden and no delete item.
    assertFalse(r.findViewById(R.id.fld_Quantita).isEnabled());
    assertFalse(r.findViewById(R.id.fld_Note).isEnabled());
    assertEquals(View.INVISIBLE, r.findViewById(R.id.fabOK).getVisibility());
    assertNull(item(r, "Elimina"));
  }

  static int pages(File f) throws Exception {
    // ISO-8859-1 maps each byte to one char, so binary streams survive; the trailing space keeps
    // "/Type /Pages" out of the count.
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).split("/Type /Page ").length - 1;
  }

  // Dark pixels of the first page's raster image within x0..x1, y0..y1.
  static int ink(File f, int x0, int y0, int x1, int y1) throws Exception {
    String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
    // Finds the first image object and the byte after its "stream" line break, where the
    // compressed data begins.
    int i = s.indexOf("/Subtype /Image"), b = s.indexOf("stream\n", i) + 7, n = 0;
    // The stream's byte count is the number after /Length, read up to the next space.
    int l = Integer.parseInt(s.substring(s.indexOf("/Length ", i) + 8).split(" ")[0]);
    Inflater z = new Inflater();
    z.setInput(s.substring(b, b + l).getBytes(StandardCharsets.ISO_8859_1));
    // Room for a 595-pixel-wide raster at three bytes per pixel; inflation repeats until the
    // stream is finished.
    byte[] px = new byte[595 * 842 * 3];
    while (!z.finished()) n += z.inflate(px, n, px.length - n);
    int c = 0;
    // Counts pixels whose first channel is below 128 in an inclusive box, so 370..560 by 35..145
    // holds 191 by 111 pixels.
    for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) if ((px[(y * 595 + x) * 3] & 255) < 128) c++;
    return c;
  }

  @Test @Config(shadows = ShadowPdfDocument.class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void pdfIsWrittenThirtyRowsAPageAndHandedToAViewerOrAMailApp() throws Exception {
    // A new 400x240 bitmap, never drawn on, stored as customer 1's business card; its area of the
    // page is expected to be entirely dark.
    Bitmap card = Bitmap.createBitmap(400, 240, Bitmap.Config.ARGB_8888);
    ByteArrayOutputStream jpg = new ByteArrayOutputStream();
    card.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
    ContentValues cv = new ContentValues();
    cv.put("_ID", 1);
    cv.put("BUSINESS_CARD", jpg.toByteArray());
    MainApplication.getAppDataBase().getWritableDatabase().insert("NOMI_IMG", null, cv);
    // 31 rows at thirty a page need two pages.
    int id = order(3, 31);
    OrdineActivity o = open(id);
    // The test reads the PDF from this file name in the order activity's external files directory.
    File pdf = new File(o.getExternalFilesDir(null), "acmetessuti.pdf");
    click(o, "Crea PDF");
    assertEquals("Stampare Prezzi ?", msg());
    // Printing without prices records PRINT_FLAG 1, and the price area checked below stays free of
    // ink.
    answer(BUTTON_NEGATIVE);
    assertEquals(1, num("SELECT PRINT_FLAG FROM ORDINI WHERE _ID = " + id));
    assertEquals(2, pages(pdf));
    assertEquals(191 * 111, ink(pdf, 370, 35, 560, 145));
    assertEquals(0, ink(pdf, 500, 190, 530, 700));
    // With no PDF viewer installed, the file is still written, but only a toast follows.
    assertEquals("Nessuna applicazione disponibile per visualizzare files PDF.", ShadowToast.getTextOfLatestToast());
    Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf");
    install(view);
    // Removing row 31 leaves thirty rows, so the PDF fits on one page.
    sql("DELETE FROM ORDINI_RIGHI WHERE QUANTITA = 31");
    click(o, "Crea PDF");
    // Printing with prices records PRINT_FLAG 2 and puts ink in the price area.
    answer(BUTTON_POSITIVE);
    assertEquals(2, num("SELECT PRINT_FLAG FROM ORDINI WHERE _ID = " + id));
    assertEquals(1, pages(pdf));
    assertTrue(ink(pdf, 500, 190, 530, 700) > 0);
    assertTrue(view.filterEquals(shadowOf(o).getNextStartedActivity()));
    click(o, "Invia Mail");
    answer(BUTTON_POSITIVE);
    // With no mail app installed, a toast is shown instead.
    assertEquals("Nessuna applicazione disponibile per inviare EMail.", ShadowToast.getTextOfLatestToast());
    install(new Intent(Intent.ACTION_SEND).setType("text/plain"));
    click(o, "Invia Mail");
    answer(BUTTON_NEGATIVE);
    // The price question is asked for mail too; answering no stores PRINT_FLAG 1 again.
    assertEquals(1, num("SELECT PRINT_FLAG FROM ORDINI WHERE _ID = " + id));
    Intent mail = shadowOf(o).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    // The mail goes to the customer's address with the PDF file attached as EXTRA_STREAM.
    assertArrayEquals(new String[] {"mario@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertEquals("Visit Munich Fabric Start", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals(Uri.fromFile(pdf), mail.getParcelableExtra(Intent.EXTRA_STREAM));
  }
}
