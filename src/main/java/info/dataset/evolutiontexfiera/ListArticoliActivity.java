/*
 * Lists the articles in ARTICOLI with a prefix search in the action bar. When started for a
 * result, it chains into ListColoreActivity so the caller gets back both an article code and a
 * colour. Each query text change, submit or search expand swaps the adapter's cursor for a new
 * getData query. mSkipSearch suppresses the text-change query while the search view collapses.
 */
package info.dataset.evolutiontexfiera;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import info.dataset.commonlib.cl_Utils;

public class ListArticoliActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Keys for the returned result, also used to pass the article code to ListColoreActivity and
     * to read its reply.
     */
    public static final String EXTRA_COD_ART = "COD_ART";
    public static final String EXTRA_COLORE = "COLORE";

    private static final int REQUEST_SELECT_COLORE = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_articoli);

        this.setTitle("Seleziona Articolo");

        mAdapter = new MyAdapter(this);

        ListView lwArticoli = findViewById(R.id.lwArticoli);
        lwArticoli.setAdapter(mAdapter);

        lwArticoli.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every row has _id 0, so the row is found by position: the cursor is moved there
                // before CODICE is read. When the screen was opened with plain startActivity, a
                // tap does nothing.
                mAdapter.getCursor().moveToPosition(position);

                if (getCallingActivity() != null) {
                    Intent i = new Intent(ListArticoliActivity.this, ListColoreActivity.class);
                    i.putExtra(EXTRA_COD_ART, mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndex("CODICE")) );
                    startActivityForResult(i, REQUEST_SELECT_COLORE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Replacing the cursor with null also closes the current one.
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    private MenuItem mSearchMenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_select, menu);

        this.mSearchMenu = menu.findItem(R.id.sql_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(mSearchMenu);
        searchView.setOnQueryTextListener(this);

        MenuItemCompat.setOnActionExpandListener(mSearchMenu,
            new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Expanding the search resets the list to all articles.
                    mAdapter.changeCursor(getData(null));
                    return true;
                }
            });

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SELECT_COLORE && resultCode == RESULT_OK) {
            Intent i = new Intent();

            // The colour screen's reply is forwarded unchanged and this screen finishes, so both
            // close together. A cancelled colour choice leaves the list open.
            i.putExtra(EXTRA_COD_ART, data.getStringExtra(EXTRA_COD_ART));
            i.putExtra(EXTRA_COLORE, data.getStringExtra(EXTRA_COLORE));

            setResult(RESULT_OK, i);

            finish();
        }
    }

    private MyAdapter mAdapter;

    /**
     * Shows ARTICOLO in the fld_RagSoc view of the list_item_ordini layout; the constructor runs
     * getData(null), so the list starts unfiltered.
     */
    private class MyAdapter extends SimpleCursorAdapter {

        public MyAdapter(Context context) {
            super(context, R.layout.list_item_ordini,
                    getData(null),
                    new String[] {"ARTICOLO"},
                    new int[] {R.id.fld_RagSoc},
                    0);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Move the cursor to the corresponding row:
            getCursor().moveToPosition(position);

            return super.getView(position, convertView, parent);
        }

    }

    private Cursor getData(String filter) {
        String s;

        if (cl_Utils.isEmptyOrWhiteSpace(filter)) {
            // Null, empty or whitespace-only filters match every row.
            s = "0 = 0";
        } else {
            // Filter "ab" becomes LIKE 'AB%' on both columns: a case-insensitive prefix match on
            // either the code or the description.
            s =   "UPPER(A.CODICE) LIKE " + cl_Utils.QuotedStr(filter.toUpperCase() + "%")
                + "\nOR UPPER(A.DESCRIZIONE) LIKE " + cl_Utils.QuotedStr(filter.toUpperCase() + "%");
        }

        return MainApplication.getAppDataBase().ExecuteQuery(
            "SELECT \n" +
                "  0 _id,\n" +
                "  A.CODICE,\n" +
                "  A.CODICE || ' - ' || A.DESCRIZIONE AS ARTICOLO\n" +
                "FROM\n" +
                "  ARTICOLI A\n" +
                "WHERE\n" +
                "  " + s + "\n" +
                "ORDER BY\n" +
                "  A.CODICE");
    }

    /**
     * True only while closeSearchView is running.
     */
    private boolean mSkipSearch = false;

    @Override
    public boolean onQueryTextSubmit(String query) {
        closeSearchView();
        mAdapter.changeCursor(getData(query));
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (!mSkipSearch) {
            mAdapter.changeCursor(getData(newText));
        }

        return true;
    }

    /**
     * Collapsing the action view may fire onQueryTextChange, and the flag stops that from running
     * its own query; onQueryTextSubmit then loads the submitted text. The finally block restores
     * the flag even if the collapse throws.
     */
    private void closeSearchView() {
        boolean previousSkipSearch = mSkipSearch;
        mSkipSearch = true;
        try {
            if (mSearchMenu != null) {
                mSearchMenu.collapseActionView();
            }
        } finally {
            mSkipSearch = previousSkipSearch;
        }
    }

}
