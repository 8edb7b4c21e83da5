/*
 * Lists the colours stored in COLORI for the article code given in the COD_ART extra. When started
 * for a result, it returns that code with the tapped colour in the COD_ART and COLORE extras. The
 * cursor comes from getData, which the adapter constructor runs, so the article code must be read
 * before the adapter is built.
 */
package info.dataset.evolutiontexfiera;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import info.dataset.commonlib.cl_Utils;

public class ListColoreActivity extends AppCompatActivity {

  private MyAdapter mAdapter;
  public static final String EXTRA_COD_ART = "COD_ART";
  public static final String EXTRA_COLORE  = "COLORE";

  private String mCodArt;
  private String mColore;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_list_colore);
    setTitle("Seleziona Colore/Disegno");
    Intent i = getIntent();
    // Throws only when there is no intent at all. A missing COD_ART extra is not rejected and
    // leaves mCodArt null.
    if (i==null)
      throw new RuntimeException("Activity cannot be started without extra parameters");
    else {
      mCodArt = i.getStringExtra(EXTRA_COD_ART);
    }
    // Must come after mCodArt is read, because this constructor runs getData, which filters on it.
    mAdapter = new MyAdapter(this);
    ListView lwColori = findViewById(R.id.lwColori);
    lwColori.setAdapter(mAdapter);
    lwColori.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mAdapter.getCursor().moveToPosition(position);
        // With no caller waiting for a result, the tap does nothing and the screen stays open.
        if (getCallingActivity()!=null) {
          Intent i = new Intent();
          i.putExtra(EXTRA_COD_ART, mCodArt);
          i.putExtra(EXTRA_COLORE,  mAdapter.getCursor().getString( mAdapter.getCursor().getColumnIndex("COLORE") ) );
          setResult(RESULT_OK, i);
          finish();
        }
      }
    });
  }

  @Override
  protected void onDestroy() {
    // Closes the cursor held by the adapter by replacing it with null.
    mAdapter.changeCursor(null);
    super.onDestroy();
  }

  private class MyAdapter extends SimpleCursorAdapter {
    public MyAdapter(Context context) {
      super(context,
        R.layout.list_item_ordini,
        getData(),
        new String[] { "COLORE" },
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

  private Cursor getData() {
    return MainApplication.getAppDataBase()
      .ExecuteQuery("SELECT \n" +
        "  0 _id,\n" +
        "  C.COLORE\n" +
        "FROM\n" +
        "  COLORI C\n" +
        "WHERE\n" +
        "  C.COD_ART = " + cl_Utils.QuotedStr(mCodArt) + "\n"+
      "ORDER BY\n" +
        "  C.COLORE");
  }
}
