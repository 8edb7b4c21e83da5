/*
 * Shows one article with a requested colour and its price, and returns the article, colour and
 * price-list codes as a result when confirmed. openArticolo packs the three codes into the Intent.
 * onCreate reads them back, queries the article, fills the tagged views through cl_DataBinder and
 * wires the cancel and confirm buttons. An unknown article shows a message and closes.
 */
package info.dataset.evolutiontexfiera;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import info.dataset.commonlib.cl_Dialogs;
import info.dataset.commonlib.cl_Utils;
import info.dataset.commonlib.cl_ViewUtils;
import info.dataset.commonlib.data.cl_DataBinder;

public class ArticoloConfirmActivity extends AppCompatActivity {

  public  static final String EXTRA_COD_ART = "COD_ART";
  public  static final String EXTRA_COLORE = "COLORE";
  public  static final String EXTRA_COD_LISTINO = "COD_LISTINO";

  private String mCodArt;
  private String mColore;
  private String mCodListino;

  /**
   * A RequestCode of 0 starts the activity without asking for a result, so no result comes back to
   * the caller.
   */
  public static void openArticolo(Activity caller, String codArt, String Colore, String CodListino, int RequestCode) {
      Intent i = new Intent(caller,ArticoloConfirmActivity.class);
      i.putExtra(EXTRA_COD_ART,codArt);
      i.putExtra(EXTRA_COLORE,Colore);
      i.putExtra(EXTRA_COD_LISTINO,CodListino);
      if(RequestCode!=0)
        caller.startActivityForResult(i,RequestCode);
      else
        caller.startActivity(i);


  }
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setContentView(R.layout.activity_articolo_confirm);


    Intent i = getIntent();
    if(i==null)
      throw  new RuntimeException("Activity cannot be started without extra parameters");

    mCodArt = i.getStringExtra(EXTRA_COD_ART);
    mColore = i.getStringExtra(EXTRA_COLORE);
    mCodListino = i.getStringExtra(EXTRA_COD_LISTINO);

    // The LEFT JOIN keeps the article row when no COLORI row matches the colour, with C.COLORE
    // then null. The names CODICE, ARTICOLO and COLORE are matched against views tagged
    // "fld_CODICE", "fld_ARTICOLO" and "fld_COLORE". For example, code "A1" with description
    // "Shirt" gives ARTICOLO "A1 - Shirt".
    String sql = "SELECT \n" +
                 "  A.CODICE,\n" +
                 "  A.CODICE || ' - ' || A.DESCRIZIONE AS ARTICOLO,\n" +
                 "  C.COLORE\n" +
                 "FROM\n" +
                 "  ARTICOLI A\n" +
                 "  LEFT JOIN COLORI C ON (C.COD_ART = A.CODICE AND C.COLORE = " + cl_Utils.QuotedStr(mColore) +")\n" +
                 "WHERE\n" +
                 "  A.CODICE = " + cl_Utils.QuotedStr(mCodArt);

    // try-with-resources closes the cursor, and only the first row is used.
    try (Cursor cArt = MainApplication.getAppDataBase().ExecuteQuery(sql);){
      if (cArt.moveToNext()) {
        // setContentView ran above, so the binder can find the layout root.
        new cl_DataBinder(this).readContentByViewTag(cArt);

        // The price comes from MainApplication.getPrezzoArticolo for the three codes, not from the
        // query.
        cl_ViewUtils.setViewValue(this, R.id.fld_Prezzo, cl_Utils.FormatFloat(MainApplication.getPrezzoArticolo(mCodArt, mColore, mCodListino), 2));

        // Annulla
        FloatingActionButton fabCancel = findViewById(R.id.fabCancel);
        fabCancel.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Finishing without setResult delivers RESULT_CANCELED to a caller that asked for a
            // result.
            finish();
          }
        });

        // OK
        FloatingActionButton fabConferma = findViewById(R.id.fabOK);
        fabConferma.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent i = new Intent();
            i.putExtra(EXTRA_COD_ART, mCodArt);
            i.putExtra(EXTRA_COLORE, mColore);
            i.putExtra(EXTRA_COD_LISTINO, mCodListino);

            // Echoes the incoming codes back unchanged, so the caller learns which item was
            // confirmed.
            setResult(RESULT_OK, i);
            finish();
          }
        });

      } else {
        // finish runs only from the listener passed to the message dialog.
        cl_Dialogs.ShowMessage(this,"Errore","Articolo non trovato.",new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        });
      }
    }
  }
}
