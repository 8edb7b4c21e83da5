/*
 * Drives MainActivity under Robolectric against a StubServer whose settings and database each test
 * changes. It checks which of three panels (no configuration, locked, query) is visible as
 * settings change, and the toolbar status icon that a background status check sets. It also covers
 * the order list, its delete and new-order actions, and crash reporting. start() builds the
 * activity into ctl and a, and set() writes settings and idles the main looper so listeners react.
 * until() alternates looper idling with real sleeps so work outside the main looper can finish.
 * end() takes the controller down after every test.
 */
package info.dataset.evolutiontexfiera;

import static info.dataset.apolloapi.app.ApolloConfiguration.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import info.dataset.apolloapi.app.ApolloExceptionHandler;
import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSStatusTask;
import info.dataset.commonlib.cl_Utils;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Resource ids compared against the first toolbar item: the tests expect GREY while not
     * configured or before a status result arrives, and ERR after a failed check.
     */
    private static final int GREY = android.R.drawable.presence_invisible, ERR = android.R.drawable.stat_notify_error;
    private ActivityController<MainActivity> ctl;
    private MainActivity a;

    @After
    public void end() {
        // Only tests that called start() have a controller to take through pause, stop and
        // destroy; ctl stays null otherwise.
        if (ctl != null) ctl.pause().stop().destroy();
    }

    private Context ctx() { return MainApplication.getAppContext(); }
    /**
     * Settings go in as alternating key, value pairs; the idle lets change listeners posted to the
     * main looper run before the caller checks panels or icons.
     */
    private void set(String... kv) { StubServer.configure(ctx(), kv); idle(); }
    /**
     * Advances virtual time by 100 ms and runs main-looper tasks due in that window, so short
     * delayed posts fire too.
     */
    private void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }

    private void start() {
        // setup() takes the activity through create, start, resume and visible, so its layout and
        // toolbar menu exist before any lookup.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
    }

    /**
     * Writes a complete configuration with the device enabled, which must put the activity
     * straight on the query panel; the address decides what the status check will reach.
     */
    private void startEnabled(String address) {
        set(KEY_WS_ADDRESS, address, KEY_WS_USERNAME, "fiera", KEY_WS_PASSWORD, "fiera", KEY_DEVICE_ENABLED, "true");
        start();
        assertEquals(R.id.lyQuery, panel());
    }

    private void remote(String sql) throws Exception {
        // Opens a separate connection to the stub server's database for one update;
        // try-with-resources closes it afterwards.
        try (Connection c = StubServer.database().connect()) { c.createStatement().executeUpdate(sql); }
    }

    /** The one visible panel. */
    private int panel() {
        // Records the last visible panel and counts all visible ones, so a state with two panels
        // or none fails here instead of in the caller's comparison.
        int v = 0, n = 0;
        for (int id : new int[] {R.id.lyNoConfig, R.id.lyLocked, R.id.lyQuery})
            if (a.findViewById(id).getVisibility() == View.VISIBLE) { v = id; n++; }
        assertEquals(1, n);
        return v;
    }

    /**
     * Idles first so menu updates posted by the activity are applied before the toolbar menu is
     * read.
     */
    private MenuBuilder menu() { idle(); return (MenuBuilder) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu(); }
    /**
     * Item 0 is the status icon, identified by the drawable resource it was created from.
     */
    private int icon() { return shadowOf(menu().getItem(0).getIcon()).getCreatedFromResId(); }
    /**
     * Chooses a menu item by position; in these tests 0 opens the status dialog and 1 starts
     * AppSyncActivity.
     */
    private void tap(int item) { MenuBuilder m = menu(); m.performItemAction(m.getItem(item), 0); }

    private void until(BooleanSupplier c, int seconds) throws Exception {
        // The deadline is in real milliseconds; seconds = 10 puts it 10000 ms ahead.
        long end = System.currentTimeMillis() + seconds * 1000L;
        for (idle(); !c.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeps in real time because idle() only runs main-looper tasks, while other threads
            // need wall-clock time to progress.
            Thread.sleep(200);
        }
    }

    private String row(ListView lw, int i) {
        // Builds the row view straight from the adapter, so no layout pass of the ListView is
        // needed.
        return ((TextView) lw.getAdapter().getView(i, null, lw).findViewById(R.id.fld_RagSoc)).getText().toString();
    }

    /**
     * Joins the first column of every result row as "value;", so an empty result gives "" and ids
     * 1 and 3 give "1;3;".
     */
    private String ids(String sql) {
        StringBuilder s = new StringBuilder();
        try (Cursor c = MainApplication.getAppDataBase().ExecuteQuery(sql)) {
            while (c.moveToNext()) s.append(c.getString(0)).append(';');
        }
        return s.toString();
    }

    @Test
    public void panelsFollowSettingsAndConfigAppOpensByAction() throws Exception {
        // A listening socket that the test never accepts on, so status requests to it get no
        // answer and the icon stays grey during the panel checks.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            set(KEY_WS_ADDRESS, "127.0.0.1:" + silent.getLocalPort(), KEY_WS_USERNAME, "fiera");
            start();
            assertEquals(R.id.lyNoConfig, panel());
            assertEquals(GREY, icon());
            a.findViewById(R.id.lyNoConfig).performClick();
            // The first tap on the no-config panel asks for the configuration action.
            assertEquals("info.dataset.apollo.action.Config", shadowOf(a.getApplication()).getNextStartedActivity().getAction());
            // Once started activities must resolve and nothing handles that action, the same tap
            // shows a toast instead.
            shadowOf(a.getApplication()).checkActivities(true);
            a.findViewById(R.id.lyNoConfig).performClick();
            assertEquals("Impossibile configurare il dispositivo", ShadowToast.getTextOfLatestToast());
            set(KEY_WS_PASSWORD, "fiera");
            assertEquals(R.id.lyLocked, panel());
            set(KEY_DEVICE_ENABLED, "true");
            assertEquals(R.id.lyQuery, panel());
            set(KEY_WS_PASSWORD, "");
            assertEquals(R.id.lyNoConfig, panel());
            assertEquals(GREY, icon());
        }
        // With the socket closed, the status check has to end, and the icon is expected to settle
        // on presence_offline.
        until(() -> icon() != GREY, 10);
        assertEquals(android.R.drawable.presence_offline, icon());
    }

    @Test
    public void statusTaskWaitsItsIntervalAfterAnErrorWhenNotConfigured() throws Exception {
        set(KEY_WS_USERNAME, "fiera");
        // Only a username is set, so no service address exists; System.err is captured while the
        // activity starts so the status task's logged traces can be counted.
        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream traces = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(traces, true));
        try {
            start();
            // Gives the status task 1.5 s of real time; the finally block restores System.err even
            // if start() fails.
            Thread.sleep(1500);
            idle();
        } finally {
            System.setErr(err);
        }
        assertEquals(R.id.lyNoConfig, panel());
        assertEquals(GREY, icon());
        // Splitting with limit -1 keeps trailing empty parts, so parts minus one is the number of
        // occurrences, e.g. two occurrences give three parts; exactly one trace means one attempt
        // in that time.
        assertEquals(1, traces.toString().split("ApolloWS.getWebserviceUrl", -1).length - 1);
    }

    @Test
    public void statusTaskFiresDeviceEvents() throws Exception {
        StubServer.startConfigured(ctx());
        // Enabled on the server but disabled locally, so the first result must fire
        // EVENT_DEVICE_ENABLED.
        StubServer.database().putDevice(ApolloWS.getDeviceID(), true);
        set(KEY_DEVICE_ENABLED, "false");
        StringBuilder events = new StringBuilder();
        ApolloWSStatusTask task = new ApolloWSStatusTask();
        task.setEventListener(ApolloWSStatusTask.EVENT_DEVICE_ENABLED, i -> events.append("enabled;"));
        task.setEventListener(ApolloWSStatusTask.EVENT_DEVICE_DISABLED, i -> events.append("disabled;"));
        task.Start(500, i -> { });
        until(() -> events.indexOf("enabled") >= 0, 10);
        // Flipping the server copy must then fire EVENT_DEVICE_DISABLED; the final check requires
        // the two events in that order.
        StubServer.database().putDevice(ApolloWS.getDeviceID(), false);
        until(() -> events.indexOf("disabled") >= 0, 10);
        task.Stop();
        assertTrue(events.toString().startsWith("enabled;disabled;"));
    }

    @Test
    public void serverStatusEnablesAfterTwoPollsDisablesAtOnceAndStoresKey() throws Exception {
        StubServer.startConfigured(ctx());
        StubServer.database().putUser(StubServer.USER, StubServer.PASSWORD);
        StubServer.database().putDevice(ApolloWS.getDeviceID(), true);
        remote("DELETE FROM SYSTEM_CFG");
        // The activation code the status check must read and store as the activation key.
        remote("INSERT INTO SYSTEM_CFG (DB_VERSION, DB_ACTIVATION_CODE) VALUES (1, 'ABCDEFGHIJ')");
        start();
        // The icon turns online while the panel stays locked, because one enabled result alone
        // does not enable the device.
        until(() -> icon() != GREY, 10);
        assertEquals(android.R.drawable.presence_online, icon());
        assertEquals(R.id.lyLocked, panel());
        // Enabling happens only after a later check; 12 s leaves room for it.
        until(() -> getDeviceEnabled(), 12);
        assertEquals(R.id.lyQuery, panel());
        // The stored key is the ten-character code in groups of four joined by dashes, the last
        // group holding the remaining two.
        assertEquals("ABCD-EFGH-IJ", getActivationKey());

        StubServer.database().putDevice(ApolloWS.getDeviceID(), false);
        // Disabling is expected within a shorter window, as one check suffices.
        until(() -> !getDeviceEnabled(), 7);
        assertEquals(R.id.lyLocked, panel());
        // Waits for a non-grey icon and expects ERR while the server reports the device disabled.
        until(() -> icon() != GREY, 12);
        assertEquals(ERR, icon());

        StubServer.database().putDevice(ApolloWS.getDeviceID(), true);
        set(KEY_WS_PASSWORD, "wrong");
        until(() -> statusDialog().contains("Utente : Invalid"), 12);
        assertEquals(ERR, icon());
    }

    private String statusDialog() {
        // Dismissed right away so repeated calls from until() do not stack dialogs; the message is
        // read from the shadow afterwards.
        tap(0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.dismiss();
        return shadowOf(d).getMessage().toString();
    }

    @Test
    public void orderListNewestFirstOpensOrderAndReloads() throws Exception {
        Screens.sql("INSERT INTO NOMI (_ID, CODICE, TIPO, RAGSOC) VALUES (7, 'C7', 'C', 'Rossi Spa')");
        Screens.sql("INSERT INTO ORDINI (_ID, ID_CLIENTE) VALUES (1, 7)");
        // Customer 99 is not in NOMI, so this order's row shows "<Cliente Eliminato>"; being
        // newer, it is listed first.
        Screens.sql("INSERT INTO ORDINI (_ID, ID_CLIENTE) VALUES (2, 99)");
        // The status check fails against this path on the stub server, which the final ERR icon
        // check relies on.
        startEnabled(StubServer.start() + "/none");
        ListView lw = a.findViewById(R.id.lwOrdini);
        assertEquals("<Cliente Eliminato>", row(lw, 0));
        assertEquals("Rossi Spa", row(lw, 1));
        // Position 1 is the older order, so OrdineActivity must be asked for IDORDINE 1.
        lw.performItemClick(null, 1, 0);
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(OrdineActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(1, i.getIntExtra("IDORDINE", 0));
        // Added while the order screen is open, order 3 shows up only after the result comes back,
        // proving the list reloads even on RESULT_CANCELED.
        Screens.sql("INSERT INTO ORDINI (_ID, ID_CLIENTE) VALUES (3, 7)");
        shadowOf(a).receiveResult(i, Activity.RESULT_CANCELED, null);
        assertEquals("Rossi Spa", row(lw, 0));
        assertEquals(3, lw.getAdapter().getCount());
        // a service error shows the error icon
        until(() -> icon() != GREY, 10);
        assertEquals(ERR, icon());
    }

    @Test
    public void deleteSentOrdersKeepsUnsentOnes() {
        // UPLOAD_FLAG NULL marks a sent order and 3 an unsent one, so orders 1 and 3 and their
        // rows must go while order 2 and its row stay.
        Screens.sql("INSERT INTO ORDINI (_ID, ID_CLIENTE, UPLOAD_FLAG) VALUES (1, 7, NULL), (2, 7, 3), (3, 7, NULL)");
        Screens.sql("INSERT INTO ORDINI_RIGHI (ID_ORDINE, COD_ART, COLORE) VALUES (1, 'A', 'R'), (2, 'A', 'R'), (3, 'B', 'G')");
        startEnabled("127.0.0.1:1");
        a.findViewById(R.id.fabDeleteAll).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Eliminare tutti gli ordini già inviati ?", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2;", ids("SELECT _ID FROM ORDINI"));
        assertEquals("2;", ids("SELECT ID_ORDINE FROM ORDINI_RIGHI"));
        assertEquals(1, ((ListView) a.findViewById(R.id.lwOrdini)).getAdapter().getCount());
    }

    @Test
    public void newOrderForChosenCustomerAndSyncMenu() {
        Screens.sql("INSERT INTO NOMI (_ID, CODICE, TIPO, RAGSOC, COD_LISTINO) VALUES (7, 'C7', 'C', 'Rossi Spa', 'L2')");
        startEnabled("127.0.0.1:1");
        a.findViewById(R.id.fabNewItem).performClick();
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ListClientiActivity.class.getName(), r.intent.getComponent().getClassName());
        // Answers the customer list with customer 7, whose COD_LISTINO L2 the new order must copy,
        // marked unsent with UPLOAD_FLAG 3.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("ID", 7));
        String id = ids("SELECT _ID FROM ORDINI");
        assertEquals(id, ids("SELECT _ID FROM ORDINI WHERE ID_CLIENTE = 7 AND COD_LISTINO = 'L2' AND UPLOAD_FLAG = 3"));
        Intent o = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(OrdineActivity.class.getName(), o.getComponent().getClassName());
        // ids() ends with ";", so the extra is compared with one appended.
        assertEquals(id, o.getIntExtra("IDORDINE", 0) + ";");
        tap(1);
        assertEquals(AppSyncActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void crashIsReportedToServerThenDefaultHandlerRuns() throws Exception {
        Thread.UncaughtExceptionHandler app = Thread.getDefaultUncaughtExceptionHandler();
        // The application has already installed ApolloExceptionHandler as the default handler; it
        // is put back in the finally block.
        assertTrue(app instanceof ApolloExceptionHandler);
        StubServer.startConfigured(ctx());
        set(KEY_ACTIVATION_KEY, "ABCD-EFGH");
        // Empties the report table so the body read later can only come from this crash.
        remote("DELETE FROM STUB_CRASH_REPORTS");
        // One-element arrays carry results out of the lambda, which can only capture effectively
        // final locals.
        Throwable[] seen = new Throwable[1];
        String[] body = new String[1];
        // The connection stays open for the recording handler and closes only after join().
        try (Connection db = StubServer.database().connect()) {
            // The report is already stored when the default handler, which ends the process, runs.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                seen[0] = e;
                try (ResultSet rs = db.createStatement().executeQuery("SELECT BODY FROM STUB_CRASH_REPORTS")) {
                    if (rs.next()) body[0] = rs.getString(1);
                } catch (Exception ex) { throw new RuntimeException(ex); }
            });
            // Created after the recording handler is installed; seen[0] and body[0] show that
            // handler runs after the report is stored.
            Thread.setDefaultUncaughtExceptionHandler(new ApolloExceptionHandler(ctx().getString(R.string.app_name), cl_Utils.getAppVersion(ctx())));
            Thread t = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker-x");
            t.start();
            // The uncaught handler runs on the dying thread before it ends, so join() returns only
            // after both handlers finish.
            t.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(app);
        }
        assertEquals("boom", seen[0].getMessage());
        assertNotNull(body[0]);
        // The stored body is a JSON report holding device, user, key, application, exception,
        // thread and stack trace.
        JSONObject j = new JSONObject(body[0]);
        assertEquals(ApolloWS.getDeviceID(), j.getString("DeviceID"));
        assertEquals("fiera", j.getString("UserName"));
        assertEquals("ABCD-EFGH", j.getString("ActivationKey"));
        assertEquals(ctx().getString(R.string.app_name), j.getString("ApplicationName"));
        assertEquals(cl_Utils.getAppVersion(ctx()), j.getString("ApplicationVersion"));
        assertEquals("java.lang.IllegalStateException: boom", j.getString("Exception"));
        assertEquals("worker-x", j.getString("ThreadName"));
        // The throwing lambda is defined in this class, so its frames name MainActivityTest.
        assertTrue(j.getString("StackTrace").contains("MainActivityTest"));
    }
}
