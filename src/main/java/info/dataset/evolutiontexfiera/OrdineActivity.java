/*
 * Shows one order from the local SQLite database, lets the user add and edit its rows, and renders
 * it to a PDF that is opened or mailed. Static helpers create, open and delete orders; onCreate
 * loads the order and its customer into tagged views, and MyAdapter lists the rows returned by
 * getData. New rows come from a chain of activity results: a scan or a list selection, then
 * article confirmation, then the row editor, and finally a cursor refresh. mOrdineSent decides
 * whether edits are saved and whether adding rows is offered, and onBackPressed saves the order
 * and drops it if it has no rows.
 */
package info.dataset.evolutiontexfiera;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import info.dataset.commonlib.cl_Dialogs;
import info.dataset.commonlib.cl_IntentUtils;
import info.dataset.commonlib.cl_Utils;
import info.dataset.commonlib.cl_ViewUtils;
import info.dataset.commonlib.data.cl_DataBinder;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Hosts a single order, identified by the int extra EXTRA_ID_ORDINE, and is the screen that starts
 * every row-related sub-activity and handles its result.
 */
public class OrdineActivity extends AppCompatActivity {
    /**
     * The REQUEST_* codes are distinct, so at most one branch in onActivityResult matches any
     * result.
     */
    private static final int REQUEST_SCAN_BARCODE = 1;
    private static final int REQUEST_ADD_ROW = 2;
    private static final int REQUEST_OPEN_ROW = 3;
    private static final String EXTRA_ID_ORDINE = "IDORDINE";
    private static final int REQUEST_CONFIRM_ARTICOLO = 4;
    private static final int REQUEST_SELECT_ARTICOLO = 5;

    private cl_DataBinder mBinder;
    /**
     * Baseline values read at load time from the order row and the customer row, handed back to
     * writeContentByViewTag in saveData.
     */
    private ContentValues mBinderOldValues;
    private int mIDOrdine;
    private MyAdapter mAdapter;
    /**
     * True when the order row's UPLOAD_FLAG is NULL; it locks the header fields, hides the scan
     * button and the add-item menu entry, and skips saving.
     */
    private boolean mOrdineSent = false;

    /**
     * A RequestCode of 0 starts the screen without expecting a result; any other value routes the
     * result back to the caller's onActivityResult.
     */
    static public void openOrdine(Activity Caller, int idOrdine, int RequestCode) {
        Intent i = new Intent(Caller, OrdineActivity.class);

        i.putExtra(EXTRA_ID_ORDINE, idOrdine);

        if (RequestCode != 0) {
            Caller.startActivityForResult(i, RequestCode);
        }else{
            Caller.startActivity(i);
        }
    }

    /**
     * Inserts a header row that takes the customer's current COD_LISTINO and the new-order upload
     * flag, then opens it; insertOrThrow raises an exception instead of returning -1 on failure,
     * so a bad id is never opened.
     */
    static public void newOrdine(Activity Caller, int ID_Cliente, int RequestCode) {
        ContentValues cv = new ContentValues();

        cv.put("ID_CLIENTE", ID_Cliente);
        cv.put("COD_LISTINO", MainApplication.getAppDataBase().ExecuteScalarString("SELECT COD_LISTINO FROM NOMI WHERE _ID = " + ID_Cliente ));
        cv.put("UPLOAD_FLAG",AppSyncActivity.UPLOAD_FLAG_ORDINE_NEW);
        // The returned long row id is narrowed to int because the order id is passed around as an
        // int extra.
        long ID_Ordine = MainApplication.getAppDataBase().getWritableDatabase().insertOrThrow("ORDINI",null,cv);

        openOrdine(Caller, (int)ID_Ordine, RequestCode);
    }

    /**
     * Deletes the order's rows before the header in one transaction; if either statement throws,
     * endTransaction runs without setTransactionSuccessful and both deletes are rolled back.
     */
    static public void deleteOrdine(int ID_Ordine) {
        SQLiteDatabase DB =  MainApplication.getAppDataBase().getWritableDatabase();

        DB.beginTransaction();
        try {
            DB.execSQL("DELETE FROM ORDINI_RIGHI WHERE ID_ORDINE = " + ID_Ordine);
            DB.execSQL("DELETE FROM ORDINI WHERE _ID = " + ID_Ordine);

            DB.setTransactionSuccessful();
        } finally {
            DB.endTransaction();
        }
    }

    @Override
    public void onBackPressed() {
        // Without its order or its customer the screen has no rows and nothing to save.
        if (mAdapter == null) {
            super.onBackPressed();
            return;
        }

        // A sent order is read-only, so its field values are not written back.
        if (! mOrdineSent) {
            saveData();
        }

        // Runs after saving, so an order left with no rows is removed along with whatever header
        // data was just saved.
        if ( mAdapter.getCount() == 0 ) {
            deleteOrdine(mIDOrdine);
            Toast.makeText(this, "Ordine eliminato perché vuoto", Toast.LENGTH_SHORT).show();
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Passing null makes the adapter close its current cursor, because changeCursor closes the
        // cursor it replaces.
        if (mAdapter != null) mAdapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * Customer email captured in onCreate and used as the recipient when the PDF is mailed.
     */
    private String mEmailAddress;
    /**
     * Price list code of the order, passed to article confirmation so prices come from the list
     * stored on the order rather than the customer's current one.
     */
    private String mCodListino;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle("Ordine");

        Intent I = getIntent();
        if (I == null) {
            throw new RuntimeException("Activity cannot be started without extra parameters");
        }

        // A missing extra yields id 0, which matches no row and falls into the "Ordine non
        // trovato" branch.
        mIDOrdine = I.getIntExtra(EXTRA_ID_ORDINE, 0);

        try (Cursor c = MainApplication.getAppDataBase().ExecuteQuery("SELECT * FROM ORDINI WHERE _ID = " + mIDOrdine)) {
            if (c != null && c.moveToNext()) {
                // The layout is inflated only when the order exists; otherwise mAdapter stays
                // null, which onBackPressed checks.
                setContentView(R.layout.activity_ordine);

                mBinder = new cl_DataBinder(this);

                // Order values are read first and customer values merged on top with putAll, so a
                // column read from both rows keeps the customer's value.
                mBinderOldValues = mBinder.readContentByViewTag(c);

                mOrdineSent = c.isNull(c.getColumnIndexOrThrow("UPLOAD_FLAG"));
                mCodListino = c.getString(c.getColumnIndexOrThrow("COD_LISTINO"));

                try (Cursor cCliente = MainApplication.getAppDataBase().ExecuteQuery("SELECT RAGSOC, EMAIL, COD_LISTINO, COD_NAZIONE FROM NOMI WHERE _ID = " + c.getInt(c.getColumnIndexOrThrow("ID_CLIENTE")))) {
                    if (cCliente != null && cCliente.moveToNext()) {

                        mEmailAddress = cCliente.getString(cCliente.getColumnIndexOrThrow("EMAIL"));

                        mBinderOldValues.putAll(mBinder.readContentByViewTag(cCliente));

                        FloatingActionButton btScanArticolo = findViewById(R.id.fabScanNewItem);
                        btScanArticolo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                scanQRCode();
                            }
                        });

                        mAdapter = new MyAdapter();

                        // The title depends on whether rows already exist; a sent order overrides
                        // it further down, so this order of steps decides the final title.
                        if (mAdapter.getCount() == 0) {
                            setTitle("Ordine (Nuovo)");
                        } else {
                            setTitle("Ordine (da Inviare)");
                        }

                        ListView lwOrdiniRighi = findViewById(R.id.lwOrdiniRighi);
                        lwOrdiniRighi.setAdapter(mAdapter);

                        lwOrdiniRighi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The id handed to onItemClick is the _id column of the cursor,
                                // which getData sets to ORDINI_RIGHI._ID, so the row editor opens
                                // that exact row.
                                OrdiniRighiActivity.openRigo(OrdineActivity.this, (int) id, REQUEST_OPEN_ROW);
                            }

                        });

                        if (mOrdineSent) {
                            setTitle("Ordine (Inviato)");
                            findViewById(R.id.fld_Dipartimento).setEnabled(false);
                            findViewById(R.id.fld_Referente).setEnabled(false);

                            btScanArticolo.setVisibility(View.GONE);
                        }
                    } else {
                        // A customer that no longer exists in NOMI makes the order unusable, so it
                        // is deleted once the message is dismissed.
                        cl_Dialogs.ShowMessage(this, "Errore", "Il cliente dell'ordine non esiste più. L'ordine verrà eliminato.", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteOrdine(mIDOrdine);
                                finish();
                            }
                        });
                    }
                }
            } else {
                cl_Dialogs.ShowMessage(this, "Errore", "Ordine non trovato", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        }
    }

    /**
     * The chosen article comes back in onActivityResult under REQUEST_SELECT_ARTICOLO.
     */
    private void selectArticolo() {
        Intent I = new Intent(this, ListArticoliActivity.class);
        startActivityForResult(I, REQUEST_SELECT_ARTICOLO);
    }

    /**
     * The update runs only when writeContentByViewTag reports a change against the baseline, so an
     * unchanged order causes no database write.
     */
    private void saveData() {
        if (mBinder.writeContentByViewTag(mBinderOldValues)) {
            ContentValues cv = mBinder.getContentValues();

            // RAGSOC was loaded from the customer row in NOMI, not from ORDINI, so it is dropped
            // before the update on ORDINI.
            cv.remove("RAGSOC");

            MainApplication.getAppDataBase().getWritableDatabase().update("ORDINI",cv,"_ID = " + mIDOrdine,null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built after onCreate, so mOrdineSent already holds its final value when the
        // add-item entry is decided.
        super.onCreateOptionsMenu(menu);

        MenuItem mSendMailPDF = menu.add("Invia Mail");
        mSendMailPDF.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mSendMailPDF.setIcon(R.drawable.ic_mail_white_24dp);
        mSendMailPDF.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The positive answer to the prices question produces the PDF with prices and the
                // negative answer produces it without; both paths mail it.
                cl_Dialogs.Confirm(OrdineActivity.this,
                        "Conferma",
                        "Stampare Prezzi ?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                createPDF(true,true);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                createPDF(true,false);
                            }
                        });
                return true;
            }
        });

        MenuItem mCreatePDF = menu.add("Crea PDF");
        mCreatePDF.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mCreatePDF.setIcon(R.drawable.ic_picture_as_pdf_white_24dp);
        mCreatePDF.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                cl_Dialogs.Confirm(OrdineActivity.this,
                        "Conferma",
                        "Stampare Prezzi ?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                createPDF(false,true);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                createPDF(false,false);
                            }
                        });
                return true;
            }
        });

        // Rows can be added only to an unsent order; scanning is blocked for sent orders by hiding
        // the floating button in onCreate.
        if (! mOrdineSent) {
            MenuItem mSelectArticolo = menu.add("Aggiungi Articolo");
            mSelectArticolo.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            mSelectArticolo.setIcon(R.drawable.ic_add_white_24dp);
            mSelectArticolo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    selectArticolo();
                    return true;
                }
            });
        }

        MenuItem mDelete = menu.add("Elimina Ordine");
        mDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        mDelete.setIcon(R.drawable.ic_delete_white_24dp);
        mDelete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                cl_Dialogs.Confirm(OrdineActivity.this, "Conferma", "Eliminare l'ordine ?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unsent orders need a second confirmation before deletion; sent ones are
                        // deleted after the first.
                        if (! mOrdineSent) {
                            cl_Dialogs.Confirm(OrdineActivity.this, "Attenzione", "L'ordine non è stato ancora inviato.\nEliminare comunque l'ordine ?", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteOrdine(mIDOrdine);
                                    finish();
                                }
                            }, null);
                        }else{
                            deleteOrdine(mIDOrdine);
                            finish();
                        }
                    }
                }, null);

                return true;
            }
        });

        return true;
    }

    /**
     * Saves the order and records the print mode before reading the order back, so the PDF shows
     * the values on screen. Rows are laid out 30 per page on fresh copies of the pdf_ordine
     * layout, each drawn onto its own page.
     */
    public void createPDF(boolean sendMail, boolean includiPrezzi) {

        if (! mOrdineSent) {
            saveData();
            // PRINT_FLAG is set to 1 for a printout without prices and 2 for one with prices, and
            // only while the order is unsent.
            int pFlag = 1;

            if (includiPrezzi) {
                pFlag = 2;
            }
            MainApplication.getAppDataBase().getWritableDatabase().execSQL("UPDATE ORDINI SET PRINT_FLAG = " + pFlag + " WHERE _ID = " + mIDOrdine);
        }

        try (Cursor c = MainApplication.getAppDataBase().ExecuteQuery("SELECT * FROM ORDINI WHERE _ID = " + mIDOrdine)) {
            if (c != null && c.moveToNext()) {

                // The LEFT JOIN keeps the customer even when no NOMI_IMG row exists, in which case
                // BUSINESS_CARD is NULL and no image is drawn.
                try (Cursor cCliente = MainApplication.getAppDataBase().ExecuteQuery(

                        "SELECT \n" +
                                "  N.RAGSOC,\n" +
                                "  N.INDIRIZZO,\n" +
                                "  N.COD_NAZIONE,\n" +
                                "  N.COD_AGENTE,\n"+
                                "  COALESCE(N.CAP,'') || ' ' || COALESCE(N.CITTA,'') || ' ' || COALESCE(N.PROVINCIA,'') AS CAP_CITTA_PROV,\n" +
                                "  I.BUSINESS_CARD\n" +
                                "FROM\n" +
                                "  NOMI N\n" +
                                "  LEFT JOIN NOMI_IMG I ON (I._ID = N._ID)" +
                                "WHERE\n" +
                                "  N._ID = " + c.getInt(c.getColumnIndexOrThrow("ID_CLIENTE"))

                )) {
                    if (cCliente != null && cCliente.moveToNext()) {

                        PdfDocument fileDoc = new PdfDocument();
                        try {
                            // Each page is 595 by 842 points, and the same PageInfo is reused for
                            // every page started below.
                            PdfDocument.PageInfo pgI = new PdfDocument.PageInfo.Builder(595, 842, 1).create();
                            PdfDocument.Page page = fileDoc.startPage(pgI);
                            try {
                                // Exact measure specs force the inflated layout to the page canvas
                                // size before it is drawn.
                                int widthSpec = View.MeasureSpec.makeMeasureSpec(page.getCanvas().getWidth(), View.MeasureSpec.EXACTLY);
                                int heightSpec = View.MeasureSpec.makeMeasureSpec(page.getCanvas().getHeight(), View.MeasureSpec.EXACTLY);

                                int nPage = 1;
                                View content = createPDFContentPage(c,cCliente);

                                TextView txtNumPage = content.findViewById(R.id.fld_Page);
                                txtNumPage.setText("Pag." + nPage);

                                TableLayout lstContent = content.findViewById(R.id.table_Articoli);

                                //nascondi prezzo se include prezzi == false
                                if (!includiPrezzi) {
                                    // INVISIBLE rather than GONE keeps the price header taking its
                                    // space, so the remaining header cells stay over their
                                    // columns.
                                    lstContent.findViewById(R.id.fld_Prezzo).setVisibility(View.INVISIBLE);
                                }

                                int nRiga = 0;

                                try (Cursor cArticoli = getData()) {
                                    // Example with 65 rows: rows 1 to 30 fill page 1; on row 31
                                    // nRiga is 30, so page 1 is drawn and page 2 started; row 61
                                    // starts page 3, which gets the last 5 rows.
                                    while (cArticoli.moveToNext()) {

                                        // 30 righe per pagina: chiude la pagina corrente e ne apre una nuova
                                        if (nRiga >= 30) {
                                            nRiga = 0;
                                            nPage = nPage + 1;

                                            // The finished page must be measured, laid out and
                                            // drawn before finishPage, since PdfDocument only
                                            // keeps what has been drawn on the canvas.
                                            content.measure(widthSpec, heightSpec);
                                            content.layout(0, 0, page.getCanvas().getWidth(), page.getCanvas().getHeight());
                                            content.draw(page.getCanvas());

                                            fileDoc.finishPage(page);

                                            page = fileDoc.startPage(pgI);

                                            // Each new page gets a freshly inflated layout with
                                            // the header repeated and an empty table.
                                            content = createPDFContentPage(c,cCliente);
                                            txtNumPage = content.findViewById(R.id.fld_Page);
                                            txtNumPage.setText("Pag." + nPage);

                                            lstContent = content.findViewById(R.id.table_Articoli);
                                            //nascondi prezzo se include prezzi == false
                                            if (!includiPrezzi) {
                                                lstContent.findViewById(R.id.fld_Prezzo).setVisibility(View.INVISIBLE);
                                            }
                                        }

                                        TableRow newRow = new TableRow(this);

                                        TextView tfield = new TextView(this);
                                        // Sizes are in raw pixels of the PDF canvas, so text size
                                        // does not depend on the device screen density.
                                        tfield.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12);
                                        tfield.setTextColor(getResources().getColor(android.R.color.black));
                                        tfield.setText(cArticoli.getString(cArticoli.getColumnIndexOrThrow("COD_ART")));
                                        newRow.addView(tfield);

                                        tfield = new TextView(this);
                                        tfield.setText(cArticoli.getString(cArticoli.getColumnIndexOrThrow("COLORE")));
                                        tfield.setTextColor(getResources().getColor(android.R.color.black));
                                        tfield.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12);
                                        newRow.addView(tfield);

                                        tfield = new TextView(this);
                                        tfield.setText(cArticoli.getString(cArticoli.getColumnIndexOrThrow("QUANTITA")));
                                        tfield.setTextColor(getResources().getColor(android.R.color.black));
                                        tfield.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                                        tfield.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12);
                                        newRow.addView(tfield);

                                        //incldui Prezzi dipede dalla voce di menù
                                        tfield = new TextView(this);
                                        if (includiPrezzi) {
                                            tfield.setText(cl_Utils.FormatFloat(cArticoli.getFloat(cArticoli.getColumnIndexOrThrow("PREZZO")), 2));
                                        }
                                        tfield.setTextColor(getResources().getColor(android.R.color.black));
                                        tfield.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                                        tfield.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12);
                                        newRow.addView(tfield);

                                        tfield = new TextView(this);
                                        // NOTE is only flagged with an asterisk; its text is not
                                        // printed.
                                        if (!cArticoli.isNull(cArticoli.getColumnIndexOrThrow("NOTE"))) {
                                            tfield.setText("*");
                                        }
                                        tfield.setTextColor(getResources().getColor(android.R.color.black));
                                        tfield.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                        tfield.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12);
                                        newRow.addView(tfield);

                                        lstContent.addView(newRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                                        nRiga = nRiga + 1;
                                    }
                                }

                                // Draws the last page, partly filled, after the loop; a row-less
                                // order still gets one page with only the header.
                                content.measure(widthSpec, heightSpec);
                                content.layout(0, 0, page.getCanvas().getWidth(), page.getCanvas().getHeight());
                                content.draw(page.getCanvas());
                            } finally {
                                // finishPage sits in finally so the open page is closed even when
                                // building the content throws, before the document is closed.
                                fileDoc.finishPage(page);
                            }

                            // Always the same file name in the app's external files directory, so
                            // each run overwrites the previous PDF.
                            File f = new File(getExternalFilesDir(null), "acmetessuti.pdf");
                            try (FileOutputStream fs = new FileOutputStream(f)) {
                                fileDoc.writeTo(fs);

                                if (sendMail) {
                                    //invia mail con PDF
                                    Intent I = cl_IntentUtils.sendEmailFileIntent(this,
                                            f.getAbsolutePath(),
                                            mEmailAddress, "Visit Munich Fabric Start",
                                            "Gentile cliente le inviamo in allegato il documento in oggetto in formato PDF.\n" +
                                                    "Sarà Vs. cura la stampa su supporto cartaceo per gli usi previsti ai fini fiscali e non.\n\n" +
                                                    "Cordiali saluti.\n\n\n" +
                                                    "Dear customer, we are attaching the document with PDF format. It will be your responsibility the print of this document for tax or other purposes.\n" +
                                                    "Regards.\n\n\n" +
                                                    "Acme Tessuti s.r.l.\n\n");

                                    // The helper returns null when it cannot build an intent,
                                    // reported here as no mail application being available.
                                    if (I != null) {
                                        startActivity(I);
                                    } else {
                                        Toast.makeText(this, "Nessuna applicazione disponibile per inviare EMail.", Toast.LENGTH_LONG).show();
                                    }

                                } else {

                                    Intent I = cl_IntentUtils.openFileIntent(this, f.getAbsolutePath());
                                    if (I != null) {
                                        startActivity(I);
                                    } else {
                                        Toast.makeText(this, "Nessuna applicazione disponibile per visualizzare files PDF.", Toast.LENGTH_LONG).show();
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any failure writing the file or starting the viewer or mail app
                                // is shown as a message rather than ending the activity.
                                cl_Dialogs.ShowMessage(this, "Errore", e.getMessage(), null);
                            }
                        } finally {
                            fileDoc.close();
                        }

                    } else {
                        // Unlike onCreate, a missing customer here throws instead of deleting the
                        // order.
                        throw new RuntimeException("Cliente non trovato");
                    }
                }
            } else {
                cl_Dialogs.ShowMessage(this, "Errore", "Ordine non trovato", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private View createPDFContentPage(Cursor c, Cursor cCliente) {
        // Inflated with no parent, because the view is only measured and drawn onto a PDF canvas,
        // never attached to the window.
        ViewGroup content = (ViewGroup) getLayoutInflater().inflate(R.layout.pdf_ordine, null);

        cl_ViewUtils.setViewValue(content, R.id.fld_RagSoc, cCliente.getString(cCliente.getColumnIndexOrThrow("RAGSOC")));
        cl_ViewUtils.setViewValue(content, R.id.fld_Indirizzo, cCliente.getString(cCliente.getColumnIndexOrThrow("INDIRIZZO")));
        cl_ViewUtils.setViewValue(content, R.id.fld_CapCittaProv, cCliente.getString(cCliente.getColumnIndexOrThrow("CAP_CITTA_PROV")));

        // The nation label falls back to a placeholder when the matching NAZIONI row has a NULL
        // DESCRIZIONE.
        cl_ViewUtils.setViewValue(content, R.id.fld_Nazione, MainApplication.getAppDataBase().ExecuteScalarString("SELECT COALESCE(DESCRIZIONE,'<Non Impostata>') FROM NAZIONI WHERE CODICE = " + cl_Utils.QuotedStr(cCliente.getString(cCliente.getColumnIndexOrThrow("COD_NAZIONE")))));

        cl_ViewUtils.setViewValue(content, R.id.fld_Agente,  "Agente : " + MainApplication.getAppDataBase().ExecuteScalarString("SELECT RAGSOC FROM NOMI WHERE CODICE = " + cl_Utils.QuotedStr(cCliente.getString(cCliente.getColumnIndexOrThrow("COD_AGENTE")))));

        // REFERENTE and OGGETTO are written only when non-NULL, otherwise the layout's own text
        // for those fields stays.
        if (! c.isNull(c.getColumnIndexOrThrow("REFERENTE"))) {
            cl_ViewUtils.setViewValue(content, R.id.fld_Referente, "Referente: " + c.getString(c.getColumnIndexOrThrow("REFERENTE")));
        }
        if (! c.isNull(c.getColumnIndexOrThrow("OGGETTO"))) {
            cl_ViewUtils.setViewValue(content, R.id.fld_Oggetto, "Dipartimento: " + c.getString(c.getColumnIndexOrThrow("OGGETTO")));
        }

        // The image view is set only when the customer has a stored business card blob.
        byte imgBusinessCard[] = cCliente.getBlob(cCliente.getColumnIndexOrThrow("BUSINESS_CARD"));
        Bitmap img;

        if (imgBusinessCard != null) {
            img = BitmapFactory.decodeByteArray(imgBusinessCard, 0, imgBusinessCard.length);
            cl_ViewUtils.setViewImageBitmap(content, R.id.img_BusinessCard, img);
        }

        return content;
    }

    /**
     * Starts an external QR scanner activity by explicit package and class, with no history and no
     * result delay; the decoded text returns under REQUEST_SCAN_BARCODE.
     */
    private void scanQRCode() {
        Intent I = new Intent("com.google.zxing.client.android.SCAN");
        I.setClassName("com.google.zxing.client.android","com.google.zxing.client.android.CaptureActivity");

        I.putExtra("SCAN_WIDTH", 300);
        I.putExtra("SCAN_HEIGHT", 300);

        I.putExtra("RESULT_DISPLAY_DURATION_MS", 0L);
        I.putExtra("SAVE_HISTORY", false);

        I.putExtra("PROMPT_MESSAGE", "Acme Tessuti Expo");
        I.putExtra("SCAN_MODE", "QR_CODE_MODE");

        startActivityForResult(I, REQUEST_SCAN_BARCODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The scanned text must be a URI whose v1 query parameter holds article code and colour
        // separated by '@'; for example a value "X@Y" yields code X and colour Y. A missing
        // parameter or fewer than two parts throws and is reported as an invalid QR code.
        if (requestCode ==  REQUEST_SCAN_BARCODE && resultCode == Activity.RESULT_OK) {
            try {
                String contents = data.getStringExtra("SCAN_RESULT");
                String cParts[] = Uri.parse(contents).getQueryParameter("v1").split("@");

                ArticoloConfirmActivity.openArticolo(this, cParts[0], cParts[1], mCodListino, REQUEST_CONFIRM_ARTICOLO);

            }catch (Exception e) {
                cl_Dialogs.ShowMessage(this, "Errore", "Contenuto del QRCode non valido", null);
            }
        }

        // A scanned or listed article both go through the same confirmation step before a row is
        // created.
        if (requestCode ==  REQUEST_SELECT_ARTICOLO && resultCode == Activity.RESULT_OK) {
            ArticoloConfirmActivity.openArticolo(this, data.getStringExtra(ListArticoliActivity.EXTRA_COD_ART), data.getStringExtra(ListArticoliActivity.EXTRA_COLORE), mCodListino, REQUEST_CONFIRM_ARTICOLO);
        }

        // After confirmation a new row is created for this order and opened in the row editor,
        // which reports back under REQUEST_ADD_ROW.
        if (requestCode ==  REQUEST_CONFIRM_ARTICOLO && resultCode == Activity.RESULT_OK) {
            OrdiniRighiActivity.newRigo(this, mIDOrdine, data.getStringExtra(ArticoloConfirmActivity.EXTRA_COD_ART), data.getStringExtra(ArticoloConfirmActivity.EXTRA_COLORE), REQUEST_ADD_ROW);
        }

        if (requestCode ==  REQUEST_ADD_ROW && resultCode == Activity.RESULT_OK) {
            // changeCursor swaps in a fresh query and closes the old cursor, since the adapter
            // does not requery on its own.
            mAdapter.changeCursor(getData());
        }

        if (requestCode ==  REQUEST_OPEN_ROW && resultCode == Activity.RESULT_OK) {
            mAdapter.changeCursor(getData());
        }
    }

    /**
     * The row id is aliased to _id because a cursor adapter needs that column. A NULL QUANTITA is
     * shown as 'C/C'. If no ARTICOLI row matches, the || concatenation with a NULL description
     * gives NULL in SQLite, so the code cell is empty. Rows keep insertion order by _ID, both in
     * the list and in the PDF.
     */
    protected Cursor getData() {
        return MainApplication.getAppDataBase().ExecuteQuery("SELECT " +
                "O._ID AS _id, " +
                "O.COD_ART || ' - ' || A.DESCRIZIONE AS COD_ART, " +
                "O.COLORE, " +
                "COALESCE(O.QUANTITA,'C/C') AS QUANTITA, " +
                "O.PREZZO, " +
                "O.NOTE " +
                "FROM ORDINI_RIGHI O " +
                "LEFT JOIN ARTICOLI A ON (A.CODICE = O.COD_ART) " +
                "WHERE O.ID_ORDINE = " + mIDOrdine + " " +
                "ORDER BY O._ID");
    }

    /**
     * Flags 0 means the cursor is not requeried automatically. The list is refreshed only by
     * changeCursor in onActivityResult, which closes the old cursor.
     */
    private class MyAdapter extends SimpleCursorAdapter {
        /**
         * Maps the COD_ART, COLORE, QUANTITA and PREZZO columns from getData onto the four text
         * views of each list item, taking its first cursor straight from getData.
         */
        public MyAdapter() {
            super(OrdineActivity.this,
                    R.layout.list_item_ordini_righi,
                    getData(),
                    new String[]{"COD_ART", "COLORE", "QUANTITA", "PREZZO"},
                    new int[]{R.id.fld_Cod_Art, R.id.fld_Colore, R.id.fld_Quantita, R.id.fld_Prezzo},
                    0);
        }
    }
}
