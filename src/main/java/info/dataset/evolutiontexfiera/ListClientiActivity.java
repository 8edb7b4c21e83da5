/*
 * Shows client records from the NOMI table in a searchable list and, when started for a result,
 * hands back the ID of the chosen or newly created client. Tapping a row or the add button opens
 * ClienteActivity for a result. onActivityResult then passes the returned ID to returnSelection,
 * which ends this screen. Typed search text rebuilds the cursor through getData. closeSearchView
 * sets mSkipSearch so that collapsing the search box does not swap a filtered list for an
 * unfiltered one.
 */
package info.dataset.evolutiontexfiera;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import info.dataset.commonlib.cl_Utils;

public class ListClientiActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

  private MyAdapter mAdapter;
  private static final int REQUEST_NEW_CLIENTE    = 1;
  private static final int REQUEST_SHOW_CLIENTE = 2;
  private MenuItem mSearchMenu;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setTitle("Seleziona Cliente");
    setContentView(R.layout.activity_list_clienti);

    FloatingActionButton fabNewCliente = findViewById(R.id.fabNewItem);
    fabNewCliente.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ClienteActivity.newCliente(ListClientiActivity.this, REQUEST_NEW_CLIENTE );
      }
    });

    mAdapter = new MyAdapter(this);
    ListView lwClienti = findViewById(R.id.lwClienti);
    lwClienti.setAdapter(mAdapter);
    lwClienti.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        closeSearchView();
        // Moves the adapter's cursor to the tapped row so the _id read below belongs to that row.
        mAdapter.getCursor().moveToPosition(position);
        // The client is opened only when a caller is waiting for a result; on a plain launch the
        // tap does nothing.
        if (getCallingActivity()!=null)
          ClienteActivity.openCliente(ListClientiActivity.this, mAdapter.getCursor().getInt( mAdapter.getCursor().getColumnIndex("_id") ), REQUEST_SHOW_CLIENTE );
      }
    });
  }

  @Override
  protected void onDestroy() {
    // changeCursor closes the previous cursor, so passing null releases the query result held by
    // the list.
    mAdapter.changeCursor(null);
    super.onDestroy();
  }

  /**
   * Sends the client ID back under the "ID" extra and closes the list, so the caller receives a
   * single selection.
   */
  private void returnSelection(int IDCliente) {
    Intent Data = new Intent();
    Data.putExtra("ID", IDCliente);
    setResult(RESULT_OK, Data);
    finish();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.menu_select, menu);

    mSearchMenu = menu.findItem(R.id.sql_search);
    SearchView searchView = (SearchView)MenuItemCompat.getActionView(mSearchMenu);
    searchView.setOnQueryTextListener(this);
    MenuItemCompat.setOnActionExpandListener(mSearchMenu, new MenuItemCompat.OnActionExpandListener() {
      // Expanding the search box reloads the full client list. Returning true on collapse lets the
      // box close.
      @Override public boolean onMenuItemActionExpand(MenuItem menuItem) { mAdapter.changeCursor(getData(null)); return true; }
      @Override public boolean onMenuItemActionCollapse(MenuItem menuItem) { return true; }
    });
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Both branches need a caller waiting for a result and a non-null reply. A missing "ID" extra
    // is passed on as 0.
    if ((requestCode == REQUEST_NEW_CLIENTE) && (resultCode == RESULT_OK) && (getCallingActivity()!=null) && (data!=null))
      returnSelection( data.getIntExtra("ID", 0) );
    if ((requestCode == REQUEST_SHOW_CLIENTE) && (resultCode == RESULT_OK) && (getCallingActivity()!=null) && (data!=null))
      returnSelection( data.getIntExtra("ID", 0) );
  }

  /**
   * The box is collapsed first while mSkipSearch is set, so the collapse does not reload the list.
   * The submitted text is then applied as the filter.
   */
  @Override public boolean onQueryTextSubmit(String s) { closeSearchView(); mAdapter.changeCursor(getData(s)); return true; }
  @Override public boolean onQueryTextChange(String s) { if (!mSkipSearch) mAdapter.changeCursor(getData(s)); return true; }

  /**
   * Set only inside closeSearchView; while it is true, text changes leave the list untouched.
   */
  private boolean mSkipSearch = false;
  // Collapses the search view without reloading the list on the resulting text change
  private void closeSearchView() {
    // The old value is saved and restored in finally, so the flag stays right even if collapsing
    // throws or closeSearchView is re-entered during the collapse.
    boolean previousSkipSearch = mSkipSearch;
    mSkipSearch = true;
    try {
      if (mSearchMenu!=null)
        mSearchMenu.collapseActionView();
    } finally {
      mSkipSearch = previousSkipSearch;
    }
  }

  private class MyAdapter extends SimpleCursorAdapter {
    public MyAdapter(Context context) {
      // Flag 0 registers no content observer, so the list changes only through explicit
      // changeCursor calls.
      super(context,
        R.layout.list_item_clienti,
        getData(null),
        new String[] { "RAGSOC",           "INDIRIZZO",          "CITTA" },
        new int[] {    R.id.fld_RagSoc,    R.id.fld_Indirizzo,   R.id.fld_CapCittaProv },
      0);
    }
  }

  protected Cursor getData(String filter) {
    // Only rows with TIPO 'C' are listed, with or without a filter.
    String SQLFilter = "WHERE (TIPO = 'C')";
    if (!TextUtils.isEmpty(filter)) {
      // Each space-separated word must match, in upper case, either the start of RAGSOC or the
      // start of a word inside it. For "ros bia", "BIANCHI ROSA" passes because it matches both
      // "BIA%" and "% ROS%". An empty part from doubled spaces adds LIKE '%', which any non-null
      // name passes.
      String[] FilterParts = filter.split(" ");
      for (String s : FilterParts) {
        SQLFilter += " AND ( UPPER(RAGSOC) LIKE " + cl_Utils.QuotedStr(s.toUpperCase() + "%") + " OR UPPER(RAGSOC) LIKE " + cl_Utils.QuotedStr("% " + s.toUpperCase() + "%") + " )";
      }
    }
    // _ID is aliased to _id because the cursor adapter requires that column. CITTA is rebuilt as
    // CAP, city and province joined by spaces, with each null part taken as empty, and it fills
    // fld_CapCittaProv.
    return MainApplication.getAppDataBase()
      .ExecuteQuery("SELECT _ID AS _id, TIPO, CODICE, RAGSOC, INDIRIZZO, COALESCE(CAP,'') || ' ' || COALESCE(CITTA,'') || ' ' || COALESCE(PROVINCIA,'') AS CITTA FROM NOMI " + SQLFilter + " ORDER BY RAGSOC");
  }
}
