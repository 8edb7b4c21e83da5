/*
 * Runs AppSyncActivity end to end against StubServer. Remote tables are seeded and read over JDBC
 * through remote and rq. Local tables are seeded through Screens.sql and read through lq. setUp
 * restarts the configured stub and empties every remote table the tests use. open builds the
 * activity and waits until no row is still Checking. sync ticks rows, clicks "Avvia" and waits
 * until no row is SyncRunning. waitFor keeps idling the main looper, so status updates posted by
 * background work get applied while it polls. Row indexes follow the order listed in the comment
 * above the class.
 */
package info.dataset.evolutiontexfiera;

import static info.dataset.apolloapi.app.ApolloConfiguration.KEY_WS_ADDRESS;
import static info.dataset.apolloapi.data.ApolloWSSyncTable.SyncStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import info.dataset.apolloapi.data.ApolloWSSyncTable;
import info.dataset.apolloapi.data.ApolloWSSyncTable.SyncStatus;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

// Rows: 0 Clienti/Agenti, 1 Nazioni, 2 Articoli, 3 Colori, 4 Listini, 5 Prezzi, 6 Ordini
@RunWith(RobolectricTestRunner.class)
public class AppSyncTest {
    /**
     * OLD is a SQL timestamp literal in the past. After a sync, rows stamped with it are not
     * counted again, unlike the far-future row inserted later. NONE and DONE are the row texts the
     * asserts compare against.
     */
    static final String OLD = "'2020-01-01 00:00:00'", NONE = "Sincronizzazione non necessaria", DONE = "Sincronizzazione completata.";
    Context ctx;
    AppDataBase L;
    Connection db;
    /**
     * Holds the controller of the most recently built activity, so a test can drive its pause,
     * stop and destroy.
     */
    ActivityController<AppSyncActivity> ctl;

    @Before
    public void setUp() throws Exception {
        ctx = MainApplication.getAppContext();
        StubServer.startConfigured(ctx);
        L = MainApplication.getAppDataBase();
        db = StubServer.database().connect();
        // Only the remote side is emptied here. Each test clears or seeds the local tables it
        // relies on.
        remote("DELETE FROM USR$_FIERA_ORDINI_RIGHI", "DELETE FROM USR$_FIERA_ORDINI", "DELETE FROM USR$_FIERA_NOMI", "DELETE FROM NOMI", "DELETE FROM NAZIONI",
                "DELETE FROM ARTICOLI", "DELETE FROM ART_COLORI", "DELETE FROM USR$_LISTINI", "DELETE FROM LISTINI", "DELETE FROM PREZZIARTICOLO");
    }

    @After
    public void tearDown() throws Exception { db.close(); }

    /**
     * Runs the statements in order on one Statement. The first one that fails throws, and the rest
     * are skipped.
     */
    void remote(String... sql) throws Exception {
        try (Statement s = db.createStatement()) { for (String q : sql) s.execute(q); }
    }

    /**
     * Returns only the first row, with its columns joined by "|", or null when there is no row.
     * byte[] columns become uppercase hex, so a blob compares as text such as "CAFE". A null
     * column is appended as the word "null".
     */
    String rq(String sql) throws Exception {
        try (Statement s = db.createStatement(); ResultSet r = s.executeQuery(sql)) {
            if (!r.next()) return null;
            StringBuilder b = new StringBuilder();
            for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) {
                Object o = r.getObject(i);
                b.append(i > 1 ? "|" : "").append(o instanceof byte[] ? HexFormat.of().withUpperCase().formatHex((byte[]) o) : o);
            }
            return b.toString();
        }
    }

    /**
     * The local counterpart of rq, reading through the app database. A null column comes back from
     * getString as null, and string concatenation turns it into "null".
     */
    String lq(String sql) {
        try (Cursor c = L.ExecuteQuery(sql)) {
            if (!c.moveToFirst()) return null;
            String s = c.getString(0);
            for (int i = 1; i < c.getColumnCount(); i++) s += "|" + c.getString(i);
            return s;
        }
    }

    void waitFor(BooleanSupplier done) throws Exception {
        // Gives up after 60 seconds. The check follows the idle call, so a result posted just
        // before the deadline is still seen.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timeout", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    ListView list(AppSyncActivity a) { return a.findViewById(R.id.lwSyncItems); }

    ApolloWSSyncTable item(AppSyncActivity a, int i) { return (ApolloWSSyncTable) list(a).getAdapter().getItem(i); }

    String text(AppSyncActivity a, int i) {
        // Builds a fresh row view from the adapter each time, so the text reflects the adapter's
        // current state rather than a recycled view.
        return ((TextView) list(a).getAdapter().getView(i, null, list(a)).findViewById(R.id.fld_SyncDetails)).getText().toString();
    }

    /**
     * The click goes through the checkbox's own listener. The returned box shows whether the
     * selection was accepted or undone.
     */
    CheckBox tick(AppSyncActivity a, int i) {
        CheckBox cb = list(a).getAdapter().getView(i, null, list(a)).findViewById(R.id.cbListSelection);
        cb.performClick();
        return cb;
    }

    boolean none(AppSyncActivity a, SyncStatus s) {
        for (int i = 0; i < list(a).getAdapter().getCount(); i++) if (item(a, i).getStatus() == s) return false;
        return true;
    }

    AppSyncActivity open() throws Exception {
        AppSyncActivity a = (ctl = Robolectric.buildActivity(AppSyncActivity.class).setup()).get();
        waitFor(() -> none(a, Checking));
        return a;
    }

    /**
     * Fills a fresh menu by calling onCreateOptionsMenu directly. After a finished sync, the
     * activity adds no items, which the size-0 assert relies on.
     */
    RoboMenu menu(AppSyncActivity a) {
        RoboMenu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        return m;
    }

    /**
     * With no rows given, only the click happens, so rows ticked earlier are the ones synced.
     */
    void sync(AppSyncActivity a, int... rows) throws Exception {
        for (int i : rows) tick(a, i);
        menu(a).findMenuItem("Avvia").click();
        waitFor(() -> none(a, SyncRunning));
    }

    @Test
    public void checkShowsProgressErrorAndCounts() throws Exception {
        // The socket listens but never replies, so all seven checks stay in progress until it is
        // closed, and then they fail with the connection error.
        try (ServerSocket hung = new ServerSocket(0)) {
            StubServer.configure(ctx, KEY_WS_ADDRESS, "127.0.0.1:" + hung.getLocalPort());
            AppSyncActivity a = Robolectric.buildActivity(AppSyncActivity.class).setup().get();
            for (int i = 0; i < 7; i++) assertEquals("Controllo in corso...", text(a, i));
            hung.close();
            waitFor(() -> none(a, Checking));
            for (int i = 0; i < 7; i++) assertEquals("Non è stato possibile contattare il server.", text(a, i));
        }
        // The remote seed holds one customer, one agent and one supplier, and only two of them are
        // counted for download on row 0. It also holds two price rows, one per listino and one per
        // customer, and row 5 counts only 1.
        StubServer.startConfigured(ctx);
        remote("INSERT INTO NOMI (ID_NOME, CODICE, TIPO, RAGSOC) VALUES (1, 'C1', 'C', 'Cliente')", "INSERT INTO NOMI (ID_NOME, CODICE, TIPO, RAGSOC) VALUES (2, 'A1', 'A', 'Agente')",
                "INSERT INTO NOMI (ID_NOME, CODICE, TIPO, RAGSOC) VALUES (3, 'F1', 'F', 'Fornitore')", "INSERT INTO NAZIONI (CODICE, DESCRIZIONE) VALUES ('IT', 'Italia')",
                "INSERT INTO PREZZIARTICOLO (COD_LISTINO, COD_ART, PREZZO) VALUES ('L1', 'A1', 1)", "INSERT INTO PREZZIARTICOLO (COD_NOME, COD_ART, PREZZO) VALUES ('C1', 'A1', 1)",
                "INSERT INTO LISTINI (CODICE, DESCRIZIONE, COD_VALUTA, SYS_CHANGED_TS) VALUES ('L1', 'Listino', 'EUR', '2030-01-01 10:00:00.500')");
        // The price lists were last synced later in the same second as that change.
        ctx.getSharedPreferences(AppSyncActivity.class.getName(), Context.MODE_PRIVATE).edit()
                .putLong("SYNC_DATE_LISTINI", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2030-01-01 10:00:00.872").getTime()).commit();
        // A new local customer on temporary ID -1 and two pending orders. Row 0 shows one customer
        // to send, and row 6 counts one of the two orders.
        Screens.sql("INSERT INTO NOMI (_ID, UPLOAD_FLAG, CODICE, TIPO, RAGSOC) VALUES (-1, 1, '', 'C', 'Nuovo')",
                "INSERT INTO ORDINI (UPLOAD_FLAG, ID_CLIENTE) VALUES (3, 5)", "INSERT INTO ORDINI (UPLOAD_FLAG, ID_CLIENTE) VALUES (3, -1)");
        AppSyncActivity a = open();
        String[] expected = {"Da scaricare : 2 - Da Inviare : 1", "Da scaricare : 1", NONE, NONE, NONE, "Da scaricare : 1", "Da scaricare : 0 - Da Inviare : 1"};
        for (int i = 0; i < 7; i++) assertEquals(expected[i], text(a, i));
    }

    @Test
    public void selectionRules() throws Exception {
        // Clicking "Avvia" with nothing ticked only shows a toast and leaves the rows Ready.
        AppSyncActivity a = open();
        menu(a).findMenuItem("Avvia").click();
        assertEquals("Non è stato selezionato nessun elemento", ShadowToast.getTextOfLatestToast());
        assertEquals(Ready, item(a, 0).getStatus());
        tick(a, 1);
        // Nazioni has no previous sync, so ticking it announces a full sync.
        assertEquals("Verrà effettuata una sincronizzazione completa.", text(a, 1));
        String refused = "Non ci sono ordini da inviare oppure è necessario inviare prima i clienti";
        ShadowToast.reset();
        // With no orders pending, the tick is refused: the box is unchecked again and the item is
        // not selected.
        CheckBox cb = tick(a, 6);
        assertFalse(cb.isChecked() || item(a, 6).isSelected());
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // An order now exists, but its customer 5 still has UPLOAD_FLAG 2 pending, and the tick is
        // still refused with the same message.
        Screens.sql("INSERT INTO NOMI (_ID, UPLOAD_FLAG, CODICE, TIPO, RAGSOC) VALUES (5, 2, 'C5', 'C', 'Cliente')", "INSERT INTO ORDINI (UPLOAD_FLAG, ID_CLIENTE) VALUES (3, 5)");
        a = open();
        ShadowToast.reset();
        cb = tick(a, 6);
        assertFalse(cb.isChecked() || item(a, 6).isSelected());
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadReplacesByKeyDeletesObsoleteThenFullOrIncremental() throws Exception {
        remote("INSERT INTO NOMI (ID_NOME, CODICE, TIPO, RAGSOC, OBSOLETO, SYS_CHANGED_TS) VALUES (10, 'C10', 'C', 'Cliente', 'S', " + OLD + ")",
                "INSERT INTO NOMI (ID_NOME, CODICE, TIPO, RAGSOC, SYS_CHANGED_TS) VALUES (11, 'A11', 'A', 'Agente', " + OLD + ")",
                "INSERT INTO NOMI (ID_NOME, CODICE, TIPO, RAGSOC, SYS_CHANGED_TS) VALUES (12, 'F12', 'F', 'Fornitore', " + OLD + ")",
                "INSERT INTO NAZIONI (CODICE, DESCRIZIONE, SYS_CHANGED_TS) VALUES ('IT', 'Italia', " + OLD + ")",
                "INSERT INTO ARTICOLI (CODICE, DESCRIZIONE, SYS_CHANGED_TS) VALUES ('A1', 'Nuova', " + OLD + ")",
                "INSERT INTO ARTICOLI (CODICE, DESCRIZIONE, OBSOLETO, SYS_CHANGED_TS) VALUES ('A2', 'Vecchio', 'S', " + OLD + ")",
                "INSERT INTO ART_COLORI (ID, COD_ART, COLORE, SYS_CHANGED_TS) VALUES (100, 'A1', 'BLU', " + OLD + ")",
                "INSERT INTO ART_COLORI (ID, COD_ART, COLORE, OBSOLETO, SYS_CHANGED_TS) VALUES (101, 'A1', 'ROSSO', 'S', " + OLD + ")",
                "INSERT INTO LISTINI (CODICE, DESCRIZIONE, COD_VALUTA, SYS_CHANGED_TS) VALUES ('L1', 'Listino', 'EUR', " + OLD + ")",
                "INSERT INTO USR$_LISTINI (COD_LISTINO, MAGGIORAZIONE) VALUES ('L1', 10)",
                "INSERT INTO PREZZIARTICOLO (ID, COD_LISTINO, COD_ART, PREZZO, SYS_CHANGED_TS) VALUES (200, 'L1', 'A1', 5.5, " + OLD + ")",
                "INSERT INTO PREZZIARTICOLO (ID, COD_NOME, COD_ART, PREZZO, SYS_CHANGED_TS) VALUES (201, 'C10', 'A1', 4, " + OLD + ")");
        Screens.sql("INSERT INTO ARTICOLI (CODICE, OBSOLETO, DESCRIZIONE, PREZZO_VENDITA) VALUES ('A1', 'N', 'Vecchia', 1)",
                "INSERT INTO ARTICOLI (CODICE, OBSOLETO, DESCRIZIONE, PREZZO_VENDITA) VALUES ('A2', 'N', 'A2', 1)",
                "INSERT INTO ARTICOLI (CODICE, OBSOLETO, DESCRIZIONE, PREZZO_VENDITA) VALUES ('A3', 'N', 'Locale', 1)",
                "INSERT INTO COLORI (_ID, COD_ART, COLORE) VALUES (101, 'A1', 'ROSSO')", "INSERT INTO NAZIONI (CODICE, DESCRIZIONE) VALUES ('XX', 'Locale')",
                "INSERT INTO NOMI_IMG (_ID, BUSINESS_CARD) VALUES (10, X'01')");
        AppSyncActivity a = open();
        sync(a, 0, 1, 2, 3, 4, 5);
        // Once the sync starts, the list keeps only the ticked rows, here six.
        assertEquals(6, list(a).getAdapter().getCount());
        for (int i = 0; i < 6; i++) assertEquals(DONE, text(a, i));
        assertEquals(0, menu(a).size());
        // The supplier 12 is not stored, while customer 10 is kept even though it is marked
        // obsolete.
        assertEquals("10:Cliente,11:Agente", lq("SELECT GROUP_CONCAT(_ID || ':' || RAGSOC) FROM (SELECT * FROM NOMI ORDER BY _ID)"));
        // A1 is replaced by key with the remote description, obsolete A2 is deleted, and
        // local-only A3 survives.
        assertEquals("A1:Nuova,A3:Locale", lq("SELECT GROUP_CONCAT(CODICE || ':' || DESCRIZIONE) FROM (SELECT * FROM ARTICOLI ORDER BY CODICE)"));
        assertEquals("100", lq("SELECT GROUP_CONCAT(_ID) FROM COLORI"));
        // MAGGIORAZIONE comes from USR$_LISTINI, joined to the listino by code.
        assertEquals("L1|Listino|10", lq("SELECT CODICE, DESCRIZIONE, MAGGIORAZIONE FROM LISTINI"));
        // Only the listino price 200 is stored. The per-customer price 201 is not.
        assertEquals("200|5.5", lq("SELECT GROUP_CONCAT(_ID), GROUP_CONCAT(PREZZO) FROM PREZZI_ARTICOLO"));
        assertEquals("IT,XX", lq("SELECT GROUP_CONCAT(CODICE) FROM (SELECT * FROM NAZIONI ORDER BY CODICE)"));
        // The far-future timestamp is newer than any sync date, so only Articoli (row 2) has
        // something to download.
        remote("INSERT INTO ARTICOLI (CODICE, DESCRIZIONE, SYS_CHANGED_TS) VALUES ('A4', 'Dopo', '2999-01-01 00:00:00')");
        a = open();
        assertEquals(NONE, text(a, 0));
        assertEquals(NONE, text(a, 1));
        assertEquals("Da scaricare : 1", text(a, 2));
        sync(a, 0, 1, 2);
        // After the second run, local-only XX is gone from NAZIONI, NOMI_IMG is empty while both
        // NOMI rows remain, and only A4 is added to ARTICOLI.
        assertEquals("IT", lq("SELECT GROUP_CONCAT(CODICE) FROM NAZIONI"));
        assertEquals("0|2", lq("SELECT (SELECT COUNT(*) FROM NOMI_IMG), COUNT(*) FROM NOMI"));
        assertEquals("A1,A3,A4", lq("SELECT GROUP_CONCAT(CODICE) FROM (SELECT * FROM ARTICOLI ORDER BY CODICE)"));
    }

    @Test
    public void leavingWhileRunningAsksThenCancels() throws Exception {
        AppSyncActivity a = open();
        // The hung server keeps the sync running, so the progress text still reads "( 0 / 0)" when
        // leaving is attempted.
        try (ServerSocket hung = new ServerSocket(0)) {
            StubServer.configure(ctx, KEY_WS_ADDRESS, "127.0.0.1:" + hung.getLocalPort());
            tick(a, 1);
            menu(a).findMenuItem("Avvia").click();
            assertEquals("Sincronizzazione in corso... ( 0 / 0)", text(a, 0));
            // finish is intercepted by a confirmation dialog, and the activity does not finish
            // until the positive button is pressed.
            a.finish();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Interrompere la sincronizzazione ?", shadowOf(d).getMessage().toString());
            assertFalse(a.isFinishing());
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(a.isFinishing());
            ctl.pause().stop().destroy();
            // The only listed row is the ticked Nazioni row, now at index 0, and it ends as
            // SyncCanceled.
            assertEquals(SyncCanceled, item(a, 0).getStatus());
            assertEquals("Sincronizzazione Interrotta dall' utente.", text(a, 0));
        }
    }

    @Test
    public void uploadCustomersNewAndEditedEachRowRolledBackOnFailure() throws Exception {
        // There are three customers to send. -2 is new, with a card and an order. -1 is new, with
        // a 60-character RAGSOC and its own card and order. 7 is an edited one with a card. The
        // asserts show -1 fails while the other two go through.
        Screens.sql("INSERT INTO NOMI (_ID, UPLOAD_FLAG, CODICE, TIPO, RAGSOC, COD_NAZIONE, EMAIL) VALUES (-2, 1, '', 'C', 'Nuovo', 'IT', 'n@x.it')",
                "INSERT INTO NOMI_IMG VALUES (-2, X'CAFE')", "INSERT INTO ORDINI (UPLOAD_FLAG, ID_CLIENTE) VALUES (3, -2)",
                "INSERT INTO NOMI (_ID, UPLOAD_FLAG, CODICE, TIPO, RAGSOC) VALUES (-1, 1, '', 'C', '" + "X".repeat(60) + "')",
                "INSERT INTO NOMI_IMG VALUES (-1, X'01')", "INSERT INTO ORDINI (UPLOAD_FLAG, ID_CLIENTE) VALUES (3, -1)",
                "INSERT INTO NOMI (_ID, UPLOAD_FLAG, CODICE, TIPO, RAGSOC, TELEFONO) VALUES (7, 2, 'C7', 'C', 'Modificato', '123')", "INSERT INTO NOMI_IMG VALUES (7, X'BEEF')");
        AppSyncActivity a = open();
        assertEquals("Da scaricare : 0 - Da Inviare : 3", text(a, 0));
        sync(a, 0);
        assertEquals("Sincronizzazione non riuscita. (1 errori)", text(a, 0));
        // The uploaded new customer moves to a positive ID no greater than the remote NOMI
        // generator. Its flag is cleared, and its card and its order follow it to the new ID.
        int id = Integer.parseInt(lq("SELECT _ID FROM NOMI WHERE RAGSOC = 'Nuovo' AND UPLOAD_FLAG IS NULL"));
        assertTrue(id > 0 && id <= Integer.parseInt(rq("SELECT GEN_ID(NOMI, 0) FROM RDB$DATABASE")));
        assertEquals("CAFE|1", lq("SELECT HEX(BUSINESS_CARD), (SELECT COUNT(*) FROM ORDINI WHERE ID_CLIENTE = " + id + ") FROM NOMI_IMG WHERE _ID = " + id));
        // The remote staging row for a new customer is keyed by the negated new ID, and the card
        // is stored there as BCARD.
        assertEquals("N|Nuovo|IT|n@x.it|CAFE", rq("SELECT \"DEBUG\", RAGSOC, COD_NAZIONE, EMAIL, BCARD FROM USR$_FIERA_NOMI WHERE ID = " + -id));
        assertEquals("Modificato|123|BEEF", rq("SELECT RAGSOC, TELEFONO, BCARD FROM USR$_FIERA_NOMI WHERE ID = 7"));
        assertEquals("2", rq("SELECT COUNT(*) FROM USR$_FIERA_NOMI"));
        assertNull(lq("SELECT UPLOAD_FLAG FROM NOMI WHERE _ID = 7"));
        // The failed customer is left exactly as before: flag 1, its card and its order all still
        // on -1.
        assertEquals("1|01|1", lq("SELECT UPLOAD_FLAG, (SELECT HEX(BUSINESS_CARD) FROM NOMI_IMG WHERE _ID = -1), (SELECT COUNT(*) FROM ORDINI WHERE ID_CLIENTE = -1) FROM NOMI WHERE _ID = -1"));
    }

    @Test
    public void uploadOrdersHeaderAndRowsInOneCall() throws Exception {
        // Orders 1 to 3 carry UPLOAD_FLAG 3 and order 4 does not. Order 3 belongs to the unsent
        // customer -4, so row 6 counts 2. Order 2 holds a 30-character colour and is the one that
        // fails.
        Screens.sql("INSERT INTO ORDINI VALUES (1, 3, 1, 7, 'L1', 'Ogg', 'Ref', NULL)", "INSERT INTO ORDINI VALUES (2, 3, 0, 7, NULL, NULL, NULL, NULL)",
                "INSERT INTO ORDINI VALUES (3, 3, 0, -4, NULL, NULL, NULL, NULL)", "INSERT INTO ORDINI VALUES (4, NULL, 0, 7, NULL, NULL, NULL, NULL)",
                "INSERT INTO ORDINI_RIGHI (ID_ORDINE, COD_ART, COLORE, QUANTITA, PREZZO, TIPO, NOTE) VALUES (1, 'A1', 'BLU', 2, 5.5, 'C', 'n1')",
                "INSERT INTO ORDINI_RIGHI (ID_ORDINE, COD_ART, COLORE, QUANTITA, PREZZO) VALUES (1, 'A2', 'ROSSO', 3, 4)",
                "INSERT INTO ORDINI_RIGHI (ID_ORDINE, COD_ART, COLORE) VALUES (2, 'A1', '" + "X".repeat(30) + "')");
        // The generator is read before the sync, so the uploaded order's remote ID is predicted as
        // gen + 1.
        long gen = Long.parseLong(rq("SELECT GEN_ID(USR$_FIERA_ORDINI_ID, 0) FROM RDB$DATABASE"));
        AppSyncActivity a = open();
        assertEquals("Da scaricare : 0 - Da Inviare : 2", text(a, 6));
        assertTrue(tick(a, 6).isChecked() && item(a, 6).isSelected());
        sync(a);
        assertEquals(1, list(a).getAdapter().getCount());
        assertEquals("Sincronizzazione non riuscita. (1 errori)", text(a, 0));
        assertEquals((gen + 1) + "|N|1|7|L1|Ogg|Ref", rq("SELECT ID, \"DEBUG\", PRINT_FLAG, ID_CLIENTE, COD_LISTINO, OGGETTO, REFERENTE FROM USR$_FIERA_ORDINI"));
        assertEquals("1", rq("SELECT COUNT(*) FROM USR$_FIERA_ORDINI"));
        // The header and both of its rows arrive under the same remote ID, with quantity and price
        // shown to two decimals.
        assertEquals("2|A1|BLU|2.00|5.50|C|n1", rq("SELECT COUNT(*) OVER (), COD_ART, COLORE, QUANTITA, PREZZO, TIPO, NOTE FROM USR$_FIERA_ORDINI_RIGHI WHERE ID_ORDINE = " + (gen + 1) + " ORDER BY COD_ART"));
        // Only order 1 loses its flag. Orders 2 and 3 keep 3, and all three local order rows
        // remain.
        assertEquals("1:null,2:3,3:3,4:null|3", lq("SELECT GROUP_CONCAT(_ID || ':' || IFNULL(UPLOAD_FLAG, 'null')), (SELECT COUNT(*) FROM ORDINI_RIGHI) FROM (SELECT * FROM ORDINI ORDER BY _ID)"));
    }

    @Test
    public void upgradeFromVersion1RecreatesListiniAndClearsItsSyncDate() throws Exception {
        remote("INSERT INTO LISTINI (CODICE, DESCRIZIONE, COD_VALUTA, SYS_CHANGED_TS) VALUES ('L1', 'Listino', 'EUR', " + OLD + ")");
        sync(open(), 4);
        assertEquals(NONE, text(open(), 4));
        // Everything holding the database is shut down before the file is rewritten to a version-1
        // LISTINI without MAGGIORAZIONE, holding one row.
        ctl.pause().stop().destroy();
        L.close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath(AppDataBase.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DROP TABLE LISTINI");
        db.execSQL("CREATE TABLE LISTINI (_ID INTEGER PRIMARY KEY, CODICE VARCHAR(5))");
        db.execSQL("INSERT INTO LISTINI (CODICE) VALUES ('L0')");
        db.setVersion(1);
        db.close();
        // The next query goes through L again. The empty table with a MAGGIORAZIONE column shows
        // that the old LISTINI was dropped and recreated.
        assertEquals("0|1", lq("SELECT COUNT(*), (SELECT COUNT(*) FROM pragma_table_info('LISTINI') WHERE name = 'MAGGIORAZIONE') FROM LISTINI"));
        // With the listini sync date cleared, the remote listino counts as a download again
        // instead of showing NONE.
        assertEquals("Da scaricare : 1", text(open(), 4));
    }
}
