/*
 * Stand-in for the device that hosts the app: runs it under Robolectric as Android would start it
 * (MainApplication.onCreate, then the launcher activity MainActivity) against the web service
 * stand-in with its sample data, prints what the screen shows and saves a screenshot.
 * Run: see README ("Start").
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.evolutiontexfiera.MainActivity;
import info.dataset.evolutiontexfiera.MainApplication;
import info.dataset.evolutiontexfiera.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfDocument.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StubServer.startConfigured(MainApplication.getAppContext(), "--seed");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The status task polls every 5 s; the device is enabled after two enabled answers, and
        // the status icon shows again at the poll after that.
        int polls = 0;
        for (int i = 0; i < 30 && polls < 7; i++) {
            Thread.sleep(1000);
            // On a device the main looper runs posted work as it comes due. Under Robolectric's
            // paused looper that work runs only when idled, so here the answers are handled once a
            // second.
            shadowOf(Looper.getMainLooper()).idle();
            if (ApolloConfiguration.getDeviceEnabled()) polls++;
        }

        System.out.println("Title : " + activity.getTitle());
        int[] panels = {R.id.lyNoConfig, R.id.lyLocked, R.id.lyQuery};
        String[] names = {"not configured", "device locked", "order list"};
        for (int i = 0; i < panels.length; i++)
            if (activity.findViewById(panels[i]).getVisibility() == View.VISIBLE) System.out.println("Panel : " + names[i]);
        // On Android the framework builds the options menu and calls onCreateOptionsMenu itself.
        // Here a RoboMenu is filled by a direct call so its titles can be listed.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) System.out.println("Menu  : " + menu.getItem(i).getTitle());
        ListView orders = activity.findViewById(R.id.lwOrdini);
        for (int i = 0; i < orders.getAdapter().getCount(); i++) {
            TextView row = orders.getAdapter().getView(i, null, orders).findViewById(R.id.fld_RagSoc);
            System.out.println("Order : " + row.getText());
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot : target/screenshot.png");
        controller.pause().stop().destroy();
    }
}
