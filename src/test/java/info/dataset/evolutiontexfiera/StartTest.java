/*
 * Checks under Robolectric that the app database holds all nine expected tables, then starts
 * MainActivity with a settings provider stub registered. With that stub, the activity is expected
 * to show the not-configured panel, hide the query panel and have an action bar. The database is
 * read before any activity exists, because Robolectric creates the application before the test
 * method runs.
 */
package info.dataset.evolutiontexfiera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import info.dataset.apolloapi.app.ApolloConfiguration;
import stubs.SettingsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void programStartsWithItsDatabaseAndMainScreen() {
        // COUNT(*) over the listed names gives 9 only when every table exists. A missing table
        // lowers the count, and a name listed twice would still be counted once.
        try (Cursor c = MainApplication.getAppDataBase().ExecuteQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name IN ('NAZIONI','NOMI','NOMI_IMG','LISTINI','PREZZI_ARTICOLO','ARTICOLI','COLORI','ORDINI','ORDINI_RIGHI')")) {
            c.moveToFirst();
            assertEquals(9, c.getInt(0));
        }
        // The provider is registered before the activity is built, so the activity's settings
        // reads reach this stub. A fresh stub holds no values, so every key query returns an empty
        // cursor.
        Robolectric.setupContentProvider(SettingsProviderStub.class, ApolloConfiguration.CONTENT_AUTHORITY);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyNoConfig).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lyQuery).getVisibility());
        assertTrue(activity.getSupportActionBar() != null);
        // The controller takes the activity through pause, stop and destroy in lifecycle order, so
        // it is released at the end of the test.
        controller.pause().stop().destroy();
    }
}
