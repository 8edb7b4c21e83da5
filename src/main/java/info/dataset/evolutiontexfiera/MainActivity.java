/*
 * Main screen listing every stored order, newest first, with buttons to delete orders whose
 * UPLOAD_FLAG is null and to start a new order. A new order takes two steps: ListClientiActivity
 * returns a client ID, then onActivityResult opens OrdineActivity.newOrdine for it. Any return
 * from OrdineActivity reloads the list. A status task started in onCreate reports web service
 * state to wsStatusResult, which caches it in mWebServiceStatus and rebuilds the menu so its icon
 * reflects it. Configuration change callbacks refresh the three status panels, and onDestroy stops
 * the task, unregisters the listener and closes the cursor.
 */
package info.dataset.evolutiontexfiera;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSStatusInfo;
import info.dataset.apolloapi.data.ApolloWSStatusTask;
import info.dataset.commonlib.cl_Dialogs;
import info.dataset.commonlib.cl_Utils;

import java.util.Objects;

public class MainActivity extends AppCompatActivity {
  private MyAdapter mAdapter;
  private View mQueryProviderView;
  private View mWrongConfigView;
  private View mDeviceDisabledView;
  /**
   * Driven by the lifecycle: Start in onCreate, Pause and Resume with the activity, Stop in
   * onDestroy.
   */
  private ApolloWSStatusTask wsStatusTask  = new ApolloWSStatusTask();
  /**
   * Last status received. It is null before the first result and after the device-enabled setting
   * changes; onCreateOptionsMenu picks the status icon from it.
   */
  private ApolloWSStatusInfo mWebServiceStatus = null;
  private static final int REQUEST_SELECT_CLIENTE = 1;
  private static final int REQUEST_OPEN_ORDINE = 2;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    cl_Utils.CheckPermissions(this, new String[] {
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.CAMERA
    }, true);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setContentView(R.layout.activity_main);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    FloatingActionButton fabClearSent = findViewById(R.id.fabDeleteAll);
    fabClearSent.setOnClickListener(new View.OnClickListener() { @Override
      public void onClick(View view)
      {
        cl_Dialogs.Confirm(MainActivity.this, "Conferma", "Eliminare tutti gli ordini già inviati ?", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // try-with-resources closes the cursor even if a delete throws. Each order's lines in
            // ORDINI_RIGHI are deleted before the order row, so no lines are left pointing at a
            // removed order.
            try (Cursor c = MainApplication.getAppDataBase().ExecuteQuery("SELECT _ID FROM ORDINI WHERE UPLOAD_FLAG IS NULL")) {
              while (c.moveToNext()) {
                int idOrdine = c.getInt(c.getColumnIndexOrThrow("_ID"));
                MainApplication.getAppDataBase().ExecuteSQL("DELETE FROM ORDINI_RIGHI WHERE ID_ORDINE = " + idOrdine);
                MainApplication.getAppDataBase().ExecuteSQL("DELETE FROM ORDINI WHERE _ID = " + idOrdine);
              }
            }
            // The adapter's cursor was loaded before the deletes, so a fresh one is needed for the
            // list to drop them.
            mAdapter.changeCursor(getData());
          }
        }, null);
      }
    });

    FloatingActionButton fabNewOrdine = findViewById(R.id.fabNewItem);
    fabNewOrdine.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent i = new Intent(MainActivity.this, ListClientiActivity.class);
        // The chosen client comes back in onActivityResult under REQUEST_SELECT_CLIENTE.
        startActivityForResult(i, REQUEST_SELECT_CLIENTE );
      }
    });

    mQueryProviderView  = findViewById(R.id.lyQuery);
    mDeviceDisabledView = findViewById(R.id.lyLocked);
    mWrongConfigView    = findViewById(R.id.lyNoConfig);
    mWrongConfigView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A false return from Show means the configuration screen could not be opened, which is
        // reported with a toast.
        if (! ApolloConfiguration.Show(MainActivity.this, ApolloConfiguration.EXTRA_SECTION_WEBSERVICE))
          Toast.makeText(MainActivity.this, "Impossibile configurare il dispositivo", Toast.LENGTH_LONG).show();
      }
    });
    // configChange and wsStatusResult are field initialisers, so they already exist here even
    // though they are declared further down.
    ApolloConfiguration.registerChangeListener(configChange);
    // Sets the panels from the current configuration before any status result arrives.
    updateContentMain();
    wsStatusTask.Start(5000, wsStatusResult);

    mAdapter = new MyAdapter(this);
    ListView lwOrdini = findViewById(R.id.lwOrdini);
    lwOrdini.setAdapter(mAdapter);
    lwOrdini.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mAdapter.getCursor().moveToPosition(position);
        // Opening an order uses REQUEST_OPEN_ORDINE, so the list is reloaded when that activity
        // returns.
        OrdineActivity.openOrdine(MainActivity.this, mAdapter.getCursor().getInt(mAdapter.getCursor().getColumnIndex("_id")), REQUEST_OPEN_ORDINE);
      }
    });
  }

  @Override
  protected void onPause() {
    wsStatusTask.Pause();
    super.onPause();
  }

  @Override
  protected void onResume() {
    wsStatusTask.Resume();
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    wsStatusTask.Stop();
    ApolloConfiguration.unregisterChangeListener(configChange);
    mAdapter.changeCursor(null);
    super.onDestroy();
  }

  private ApolloConfiguration.OnConfigChangeListener configChange = new ApolloConfiguration.OnConfigChangeListener() {
    @Override
    public void onChange(String key) {
      // A change to the enabled flag drops the cached status, so the menu shows the neutral icon
      // until a new result arrives. The panels are also re-evaluated.
      if (Objects.equals(key, ApolloConfiguration.KEY_DEVICE_ENABLED)) {
        mWebServiceStatus = null;
        invalidateOptionsMenu();
        updateContentMain();
      }
      // For address and credential changes only the panels are refreshed; the cached status and
      // the menu are left as they are.
      if (Objects.equals(key, ApolloConfiguration.KEY_WS_ADDRESS))  updateContentMain();
      if (Objects.equals(key, ApolloConfiguration.KEY_WS_USERNAME)) updateContentMain();
      if (Objects.equals(key, ApolloConfiguration.KEY_WS_PASSWORD)) updateContentMain();
    }
  };

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The menu is built in code on every invalidateOptionsMenu call, so the icon follows whatever
    // mWebServiceStatus holds at that moment.
    MenuItem mnuStatus = menu.add("Stato del Server");
    int ImgResource = android.R.drawable.presence_invisible;
    // No status gives presence_invisible. Otherwise Success gives online, ErrorInWebService gives
    // the error icon and any other service state gives offline. A disabled device or invalid user
    // then overrides this with the error icon, so Success with DeviceStatus Disabled still shows
    // an error.
    if (mWebServiceStatus!=null) {
      if (mWebServiceStatus.ServiceStatus == ApolloWS.ServiceStatus.Success) {
        ImgResource = android.R.drawable.presence_online;
      } else if (mWebServiceStatus.ServiceStatus == ApolloWS.ServiceStatus.ErrorInWebService) {
        ImgResource = android.R.drawable.stat_notify_error;
      } else {
        ImgResource = android.R.drawable.presence_offline;
      }
      if (mWebServiceStatus.DeviceStatus == ApolloWS.DeviceStatus.Disabled)
        ImgResource = android.R.drawable.stat_notify_error;
      if (mWebServiceStatus.UserStatus == ApolloWS.UserStatus.Invalid)
        ImgResource = android.R.drawable.stat_notify_error;
    }
    mnuStatus.setIcon(ImgResource);
    mnuStatus.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    mnuStatus.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // Passes null when no status result has arrived yet.
        ApolloWSStatusInfo.Show(MainActivity.this, mWebServiceStatus);
        return true;
      }
    });

    MenuItem mnuSync = menu.add("Sincronizzazione");
    mnuSync.setIcon(android.R.drawable.stat_notify_sync);
    mnuSync.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    mnuSync.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        Intent i = new Intent(MainActivity.this, AppSyncActivity.class);
        startActivity(i);
        return true;
      }
    });

    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A missing "ID" extra becomes 0 and is still passed to newOrdine.
    if ((requestCode == REQUEST_SELECT_CLIENTE) && (resultCode == RESULT_OK) && (data!=null))
      OrdineActivity.newOrdine(this, data.getIntExtra("ID", 0), REQUEST_OPEN_ORDINE);
    // Any return from an order, whatever its result code, reloads the list.
    if (requestCode == REQUEST_OPEN_ORDINE)
      mAdapter.changeCursor(getData());
  }

  private ApolloWSStatusTask.NotifyResult wsStatusResult = new ApolloWSStatusTask.NotifyResult() {
    @Override
    public void onWSStatusResult(ApolloWSStatusInfo wsInfo) {
      // Panels are refreshed on every result, but the menu only when the status differs from the
      // cached one. With nothing cached, equals(null) is false, so the first result always
      // rebuilds the menu.
      updateContentMain();
      if (!wsInfo.equals(mWebServiceStatus)) {
        mWebServiceStatus = wsInfo;
        invalidateOptionsMenu();
      }
    }
  };

  private void updateContentMain() {
    // All three panels are hidden first so exactly one ends up visible. Invalid configuration
    // takes precedence, then an enabled device shows the query panel; otherwise the disabled panel
    // is shown.
    mWrongConfigView.setVisibility(View.GONE);
    mQueryProviderView.setVisibility(View.GONE);
    mDeviceDisabledView.setVisibility(View.GONE);
    if (!ApolloConfiguration.isConfigurationValid()) {
      mWrongConfigView.setVisibility(View.VISIBLE);
    } else if (ApolloConfiguration.getDeviceEnabled()) {
      mQueryProviderView.setVisibility(View.VISIBLE);
    } else
      mDeviceDisabledView.setVisibility(View.VISIBLE);
  }

  private class MyAdapter extends SimpleCursorAdapter {
    public MyAdapter(Context context) {
      // Flag 0 means no content observer, so after deletes or order edits the list updates only
      // through changeCursor with a fresh getData.
      super(context,
        R.layout.list_item_ordini,
        getData(),
        new String[] { "RAGSOC" },
        new int[] { R.id.fld_RagSoc },
      0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Puts the shared cursor on the requested row before the base class builds the view.
      getCursor().moveToPosition(position);
      return super.getView(position, convertView, parent);
    }
  }

  protected Cursor getData() {
    // LEFT JOIN keeps orders whose client row no longer exists, labelled '<Cliente Eliminato>' in
    // place of RAGSOC. Sorting by _ID descending puts the newest order first.
    return MainApplication.getAppDataBase().ExecuteQuery("SELECT \n" +
      "  O._ID AS _id,\n" +
      "  O.UPLOAD_FLAG,\n"+
      "  COALESCE(N.RAGSOC,'<Cliente Eliminato>') AS RAGSOC\n" +
      " FROM\n" +
      "  ORDINI O\n" +
      "  LEFT JOIN NOMI N ON (N._ID = O.ID_CLIENTE)\n" +
      "ORDER BY\n" +
      "  O._ID DESC");
  }
}
