/*
 * Shows one row of ORDINI_RIGHI, an article line of an order, and lets the user edit it, add it or
 * delete it. The two static launchers choose the mode. An existing row id loads the row and its
 * order, while an order id, article code and colour prepare a new row whose price comes from the
 * order's COD_LISTINO. The views are filled from the cursor and read back through a cl_DataBinder.
 * mChanged, set by the listeners, controls saving, the back-press confirmation and the delete menu
 * item. When the order's UPLOAD_FLAG reads 0, mOrdineSent is set and editing is locked.
 */
package info.dataset.evolutiontexfiera;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import info.dataset.commonlib.cl_Dialogs;
import info.dataset.commonlib.cl_Utils;
import info.dataset.commonlib.cl_ViewUtils;
import info.dataset.commonlib.data.cl_DataBinder;

/**
 * The intent extras choose the mode: a positive ID_RIGO_ORDINE opens that row, and without it
 * ID_ORDINE, COD_ART and COLORE are required.
 */
public class OrdiniRighiActivity extends AppCompatActivity {

    //region Variables

    private static final String EXTRA_ID_ORDINE = "ID_ORDINE";
    private static final String EXTRA_ID_RIGO_ORDINE = "ID_RIGO_ORDINE";
    private static final String EXTRA_COD_ART = "COD_ART";
    private static final String EXTRA_COLORE = "COLORE";

    //region Variabili di stato UI
    private boolean mChanged = false;
    /**
     * Set from the order's UPLOAD_FLAG when an existing row is opened. When true it disables the
     * fields, hides both buttons and leaves out the delete menu item.
     */
    private boolean mOrdineSent = false;
    //endregion Variabili di stato UI

    //region Variabili di stato della vista
    private cl_DataBinder mBinder;
    private String mColore;
    /**
     * The order's COD_LISTINO, read in both modes. The new-row path uses it to look up the price.
     */
    private String mCodListino;
    //endregion Variabili di stato della vista

    private int mIDOrdine;
    private String mCodArt;
    private int mIDRigoOrdine;

    //endregion Variables

    //region Activity Lifecycle events

    public static void openRigo(Activity caller, int idRigoOrdine, int RequestCode)
    {
        Intent i = new Intent(caller, OrdiniRighiActivity.class);
        i.putExtra(EXTRA_ID_RIGO_ORDINE, idRigoOrdine);
        if (RequestCode != 0)
            caller.startActivityForResult(i, RequestCode);
        else
            caller.startActivity(i);
    }

    public static void newRigo(Activity caller, int idOrdine, @NonNull String codArt, @NonNull String colore, int RequestCode)
    {
        Intent i = new Intent(caller, OrdiniRighiActivity.class);
        i.putExtra(EXTRA_ID_ORDINE, idOrdine);
        i.putExtra(EXTRA_COD_ART, codArt);
        i.putExtra(EXTRA_COLORE, colore);
        if (RequestCode !=0)
            caller.startActivityForResult(i,RequestCode);
        else
            caller.startActivity(i);
    }

    /**
     * Static, so a caller can remove a row directly on the writable database without opening this
     * screen. The delete menu item calls it too.
     */
    public static void deleteRigo (int idRigoOrdine)
    {
        MainApplication.getAppDataBase().getWritableDatabase().execSQL("DELETE FROM ORDINI_RIGHI WHERE _ID = " + idRigoOrdine);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_ordini_righi);

        mBinder = new cl_DataBinder(this);
        Intent i = getIntent();
        if (i == null)
            throw new RuntimeException("Activity cannot be started without extra parameters");

        // Defaults to 0 when the extra is absent, which sends control to the new-row branch.
        mIDRigoOrdine = i.getIntExtra(EXTRA_ID_RIGO_ORDINE, 0);

        if (mIDRigoOrdine >0) {
            setTitle("Articolo") ;

            String sql =
                    "SELECT" + "\n" +
                    "  R.ID_ORDINE," + "\n" +
                    "  R.COD_ART," + "\n" +
                    "  R.COD_ART || ' - ' || A.DESCRIZIONE AS ARTICOLO, " + "\n" +
                    "  R.COLORE," + "\n" +
                    "  R.QUANTITA," + "\n" +
                    "  R.TIPO," + "\n" +
                    "  R.PREZZO," + "\n" +
                    "  R.NOTE" + "\n" +
                    "FROM" + "\n" +
                    "  ORDINI_RIGHI R" + "\n" +
                    "  LEFT JOIN ARTICOLI A ON (A.CODICE = R.COD_ART)" + "\n" +
                    "WHERE " + "\n" +
                    "  R._ID = "+mIDRigoOrdine;
            try (Cursor c = MainApplication.getAppDataBase().ExecuteQuery(sql))
            {
                // If the row is missing, only the error dialog is shown and the activity finishes
                // once it is dismissed. No listeners are attached.
                if (c != null && c.moveToNext())
                {
                    mIDOrdine = c.getInt(c.getColumnIndexOrThrow("ID_ORDINE"));
                    mCodArt =c.getString(c.getColumnIndexOrThrow( "COD_ART"));
                    mColore =  c.getString(c.getColumnIndexOrThrow("COLORE"));

                    sql = "SELECT COD_LISTINO FROM ORDINI WHERE _ID = " + mIDOrdine;
                    mCodListino = MainApplication.getAppDataBase().ExecuteScalarString(sql);

                    // Reads the flag from the same order as mIDOrdine. The flag is compared with
                    // 0, so a flag of 0 marks the order as sent and locks the screen.
                    sql = "SELECT UPLOAD_FLAG FROM ORDINI WHERE _ID = " + c.getInt(c.getColumnIndexOrThrow("ID_ORDINE"));
                    mOrdineSent = MainApplication.getAppDataBase().ExecuteScalarLong(sql) == 0;

                    // Hands the cursor to the binder, which fills the views. The ARTICOLO alias
                    // gives the view a code - description text. The LEFT JOIN keeps the row even
                    // when the article is missing.
                    mBinder.readContentByViewTag(c);
                    // A ticked TIPO leaves quantity disabled. Otherwise the quantity is shown
                    // with 0 decimals, so 12.0 appears as "12".
                    if (cl_ViewUtils.getViewChecked(this, R.id.fld_Tipo)) {
                        findViewById(R.id.fld_Quantita).setEnabled(false);
                    }
                    else
                        cl_ViewUtils.setViewValue(this, R.id.fld_Quantita, cl_Utils.FormatFloat(c.getFloat(c.getColumnIndexOrThrow("QUANTITA")), 0));

                    // Attached only after the loaded values are in the views, so filling them does
                    // not set mChanged or remove the delete item.
                    setOnChangeListeners();

                    if (mOrdineSent)
                    {
                        findViewById(R.id.fld_Tipo).setEnabled(false);
                        findViewById(R.id.fld_Quantita).setEnabled(false);
                        findViewById(R.id.fld_Note).setEnabled(false);
                    }
                } else
                    cl_Dialogs.ShowMessage(this, "Errore", "Rigo ordine non trovato", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            }
        } else {
            setTitle("Nuovo Articolo");
            // A new row always counts as changed. Pressing OK therefore inserts it, and the delete
            // menu item never appears.
            mChanged = true;
            mIDOrdine = i.getIntExtra(EXTRA_ID_ORDINE, 0);
            // A new row cannot be saved without an order id, so a missing ID_ORDINE extra fails at
            // once rather than later at insert.
            if (mIDOrdine == 0)
                throw new RuntimeException("Impossibile aggiungere rigo ordine senza IDOrdine");

            mCodArt = i.getStringExtra(EXTRA_COD_ART);
            mColore = i.getStringExtra(EXTRA_COLORE);
            String sql = "SELECT COD_LISTINO FROM ORDINI WHERE _ID = " + mIDOrdine;
            mCodListino = MainApplication.getAppDataBase().ExecuteScalarString(sql);

            sql = "SELECT A.CODICE || ' - ' || A.DESCRIZIONE FROM ARTICOLI A WHERE A.CODICE = " + cl_Utils.QuotedStr(mCodArt);
            cl_ViewUtils.setViewValue(this, R.id.fld_Articolo, MainApplication.getAppDataBase().ExecuteScalarString(sql));
            cl_ViewUtils.setViewValue(this, R.id.fld_Colore, mColore);
            // The price is looked up from article, colour and the order's price list, then shown
            // with two decimals.
            cl_ViewUtils.setViewValue(this, R.id.fld_Prezzo, cl_Utils.FormatFloat(MainApplication.getPrezzoArticolo(mCodArt, mColore, mCodListino), 2) );

            // The listeners are attached before the checkbox is ticked. The tick then fires
            // onTipiCartelleChanged, which clears and disables the quantity field.
            setOnChangeListeners();
            // Imposto il tipo=cartelle di default
            ((CheckBox)findViewById(R.id.fld_Tipo)).setChecked(true);
        }

        FloatingActionButton fabCancel = findViewById(R.id.fabCancel);
        fabCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });

        FloatingActionButton fabConferma = findViewById(R.id.fabOK);
        // With no changes, OK just closes without writing or setting a result. If saveData fails,
        // the activity stays open with the error shown.
        fabConferma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChanged)
                {
                    if (saveData())
                    {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
                else finish();
            }
        });

        // For a sent order both buttons are hidden, so leaving the screen is possible only by back
        // press. That gives no confirmation because nothing can change.
        if (mOrdineSent)
        {
            fabConferma.setVisibility(View.INVISIBLE);
            fabCancel.setVisibility(View.INVISIBLE);
        }
    }

    //endregion Activity Lifecycle events

    //region Callback Handlers

    private void setOnChangeListeners ()
    {
        ((CheckBox)findViewById(R.id.fld_Tipo)).setOnCheckedChangeListener(onTipiCartelleChanged);
        ((EditText)findViewById(R.id.fld_Quantita)).addTextChangedListener(onTextFieldChange);
        ((EditText)findViewById(R.id.fld_Note)).addTextChangedListener(onTextFieldChange);
    }

    /**
     * The first change calls invalidateOptionsMenu. onCreateOptionsMenu then runs again with
     * mChanged true, so the delete item disappears once the row has been edited.
     */
    private CompoundButton.OnCheckedChangeListener onTipiCartelleChanged = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (!mChanged) {
                mChanged = true;
                invalidateOptionsMenu();
            }

            // Se il tipo è selezionato non posso impostare alcuna quantità sul dettaglio
            if (isChecked)
            {
                // Ticking TIPO empties the quantity. saveData then lets an empty quantity pass,
                // because TIPO is checked.
                cl_ViewUtils.setViewValue(OrdiniRighiActivity.this, R.id.fld_Quantita, null);
                findViewById(R.id.fld_Quantita).setEnabled(false);
            } else {
                findViewById(R.id.fld_Quantita).setEnabled(true);
            }
        }
    };

    /**
     * Any edit to quantity or notes marks the row as changed, in the same way as the TIPO
     * checkbox.
     */
    private TextWatcher onTextFieldChange = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { ; }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!mChanged) {
                mChanged = true;
                invalidateOptionsMenu();
            }
        }
        public void afterTextChanged(Editable s) { ; }
    };

    @Override
    public void onBackPressed() {
        // Only unsaved changes ask for confirmation. The cancel button closes without asking.
        if (mChanged) {
            cl_Dialogs.Confirm(this,
                    "Conferma",
                    "Annullare le modifiche ?",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) { OrdiniRighiActivity.super.onBackPressed(); }
                    },
                    null);
        } else
            super.onBackPressed();
    }


//endregion Callback Handlers


    private boolean saveData()
    {

        boolean Result = true;

        // Validation failures and database errors are both caught below and shown in one dialog
        // with the exception message. The method then returns false.
        try {
            // Quantity is required only when TIPO is unchecked. With TIPO ticked, an empty
            // quantity is accepted.
            if (!cl_ViewUtils.getViewChecked(this, R.id.fld_Tipo) && cl_Utils.isEmptyOrWhiteSpace(cl_ViewUtils.getViewValue(this, R.id.fld_Quantita)))
                throw new Exception("Quantit\u00e0 \u00e8 un campo obbligatorio");

            mBinder.writeContentByViewTag();
            ContentValues values = mBinder.getContentValues();
            // ID_ORDINE and COD_ART are set here because they are not editable views. ARTICOLO is
            // removed because it is only a display alias from the load query and not a column of
            // ORDINI_RIGHI.
            values.put("ID_ORDINE", mIDOrdine);
            values.put("COD_ART", mCodArt);
            values.remove("ARTICOLO");
            // A positive row id means the row came from openRigo and is updated in place.
            // Otherwise a new row is inserted, and insertOrThrow turns a failed insert into an
            // exception that this method reports.
            if (mIDRigoOrdine > 0) {
                MainApplication.getAppDataBase().getWritableDatabase().update("ORDINI_RIGHI", values, "_ID = " + mIDRigoOrdine, null);
            } else {
                MainApplication.getAppDataBase().getWritableDatabase().insertOrThrow("ORDINI_RIGHI", null, values);
            }
        } catch (Exception ex)
        {
            cl_Dialogs.ShowMessage(OrdiniRighiActivity.this, "Errore", ex.getMessage(), null);
            Result = false;
        }
        return Result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Delete is offered only for an unchanged row of an unsent order. A new row starts with
        // mChanged true, so it is never offered with row id 0.
        if (!mChanged && !mOrdineSent) {
            MenuItem mDelete = menu.add("Elimina");
            mDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mDelete.setIcon(R.drawable.ic_delete_white_24dp);
            mDelete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    cl_Dialogs.Confirm(OrdiniRighiActivity.this, "Conferma", "Eliminare l'articolo dall'ordine ?", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // After the user confirms, the row is deleted and RESULT_OK tells the
                            // caller to refresh before the activity closes.
                            deleteRigo(mIDRigoOrdine);
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }, null);
                    return true;
                }
            });
        }

        return true;
    }
}
