/*
 * Static helpers used by the screen tests to read and write the local database, walk
 * started-for-result chains, and reach menus, dialogs and list rows. follow() checks which class
 * the next started-for-result intent targets and builds that activity with a calling activity, so
 * its result is recorded. back() then hands that recorded code and intent to the opener. Most
 * helpers idle the main looper after acting, so posted work has run before the test reads
 * anything.
 */
package info.dataset.evolutiontexfiera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

// Shared steps of the screen tests: local data, the started-for-result chain, menus and dialogs.
public final class Screens {
  static void sql(String... s) { for (String q : s) MainApplication.getAppDataBase().ExecuteSQL(q); }
  static long num(String q) { return MainApplication.getAppDataBase().ExecuteScalarLong(q); }
  static String str(String q) { return MainApplication.getAppDataBase().ExecuteScalarString(q); }
  /**
   * Returns the first column of the first row, or null when the query finds no rows.
   */
  static byte[] blob(String q) { try (Cursor c = MainApplication.getAppDataBase().ExecuteQuery(q)) { return c.moveToFirst() ? c.getBlob(0) : null; } }
  /**
   * Runs the main-looper tasks already due, without advancing virtual time.
   */
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
  static Activity caller() { return Robolectric.setupActivity(Activity.class); }

  // Builds the activity from the intent as if started for a result.
  static <T extends Activity> T open(Class<T> c, Intent i) {
    ActivityController<T> ac = Robolectric.buildActivity(c, i);
    // The calling activity is set before setup, so the screen counts as started for a result from
    // its first callback.
    shadowOf(ac.get()).setCallingActivity(new ComponentName(RuntimeEnvironment.getApplication(), Activity.class));
    return ac.setup().get();
  }
  static Intent next(Activity a) { return shadowOf(a).getNextStartedActivityForResult().intent; }
  static <T extends Activity> T follow(Activity from, Class<T> c) {
    Intent i = next(from);
    assertEquals(c.getName(), i.getComponent().getClassName());
    return open(c, i);
  }
  static void back(Activity to, Activity from) {
    // Sends from's own intent back as the request, with the code and data that from set as its
    // result.
    shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    idle();
  }
  /**
   * Passes the adapter's id for the position, so listeners that use the id get the row's real id.
   */
  static void tap(ListView lv, int p) { lv.performItemClick(null, p, lv.getAdapter().getItemId(p)); idle(); }
  static String row(ListView lv, int p, int id) { return text(lv.getAdapter().getView(p, null, lv), id); }
  static String text(Object o, int id) {
    // Works on an activity or on a single view, such as a row built from an adapter.
    return String.valueOf(((TextView) (o instanceof Activity ? ((Activity) o).findViewById(id) : ((android.view.View) o).findViewById(id))).getText());
  }
  static void search(Activity a, String q) {
    MenuItem s = shadowOf(a).getOptionsMenu().findItem(R.id.sql_search);
    s.expandActionView();
    ((SearchView) s.getActionView()).setQuery(q, true);
  }
  static MenuItem item(Activity a, String t) {
    idle();
    Menu m = shadowOf(a).getOptionsMenu();
    // Titles are compared by content; an absent item gives null, so tests can assert that an item
    // is missing.
    for (int i = 0; i < m.size(); i++) if (t.contentEquals(m.getItem(i).getTitle())) return m.getItem(i);
    return null;
  }
  static void click(Activity a, String t) { ((MenuBuilder) shadowOf(a).getOptionsMenu()).performItemAction(item(a, t), 0); idle(); }
  static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
  static String msg() { return String.valueOf(shadowOf(dialog()).getMessage()); }
  static void answer(int button) { dialog().getButton(button).performClick(); idle(); }
  // Makes an app that handles this intent "installed".
  public static void install(Intent i) {
    ResolveInfo r = new ResolveInfo();
    r.activityInfo = new ActivityInfo();
    r.activityInfo.packageName = "other.app";
    r.activityInfo.name = "other.app.Main";
    // Registers the entry for this exact intent, so resolving it finds one activity.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(i, r);
  }
}
