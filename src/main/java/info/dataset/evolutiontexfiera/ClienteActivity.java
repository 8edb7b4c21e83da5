/*
 * Edits one customer row of NOMI, or creates a new one, through a cl_DataBinder that reads and
 * writes layout views by their tags. Callers start it with openCliente or newCliente. onCreate
 * picks the layout, fills the nation, price-list and agent spinners, and for an existing customer
 * loads its values plus the business-card image stored in NOMI_IMG. saveData writes NOMI, replaces
 * the NOMI_IMG row when an image is present, and returns the customer ID to the caller. The camera
 * action, onActivityResult and openBusinessCard all share one bcard.jpg file in the app's external
 * files directory.
 */
package info.dataset.evolutiontexfiera;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import info.dataset.commonlib.cl_Dialogs;
import info.dataset.commonlib.cl_IntentUtils;
import info.dataset.commonlib.cl_ViewUtils;
import info.dataset.commonlib.data.cl_DataBinder;
import info.dataset.commonlib.data.cl_SpinnerCursorAdapter;

import java.io.File;
import java.io.FileOutputStream;

public class ClienteActivity extends AppCompatActivity {

    /**
     * Extra keys read back in onCreate; an intent carrying neither of them opens the customer with
     * ID 0 in edit mode.
     */
    private static final String EXTRA_ID_CLIENTE = "IDCLIENTE";
    private static final String EXTRA_INSERT_NEW = "NEW";

    /**
     * A RequestCode of 0 starts the screen without expecting a result, so the ID set by saveData
     * reaches no one and the camera menu item is not added; any other value delivers it to the
     * caller's onActivityResult.
     */
    public static void openCliente(final Activity caller, int idCliente, int RequestCode) {
        Intent i = new Intent(caller, ClienteActivity.class);
        i.putExtra(EXTRA_ID_CLIENTE, idCliente);

        if (RequestCode != 0) {
            caller.startActivityForResult(i, RequestCode);
        } else {
            caller.startActivity(i);
        }
    }

    /**
     * Uses the same launch rule as openCliente; only the insert flag is sent, because the
     * temporary ID is chosen in onCreate.
     */
    public static void newCliente(final Activity caller, int RequestCode) {
        Intent i = new Intent(caller, ClienteActivity.class);
        i.putExtra(EXTRA_INSERT_NEW, true);

        if (RequestCode != 0) {
            caller.startActivityForResult(i, RequestCode);
        } else {
            caller.startActivity(i);
        }
    }

    /**
     * _ID of the row being edited; it is negative for a customer created on this device.
     */
    private int mIDCliente;
    private boolean isNewCliente = false;

    private cl_DataBinder mBinder;
    /**
     * ContentValues read from the database when the screen opened, later handed to
     * writeContentByViewTag; it stays null for a new customer.
     */
    private ContentValues mBinderOldValues;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent i = getIntent();

        setTitle("Cliente");

        if (i == null) throw new RuntimeException("Activity cannot be started without extra parameters");

        mIDCliente = i.getIntExtra(EXTRA_ID_CLIENTE, 0);
        isNewCliente = i.getBooleanExtra(EXTRA_INSERT_NEW, false);

        if (isNewCliente) {

            // New customers get a negative temporary ID below the current minimum
            mIDCliente = (int)MainApplication.getAppDataBase().ExecuteScalarLong("SELECT MIN(_ID) FROM NOMI");
            // Keeps the new ID below every existing _ID: a MIN of 42 is clamped to 0 and becomes
            // -1, while a MIN of -3 becomes -4.
            if (mIDCliente > 0) mIDCliente = 0;
            mIDCliente -= 1;

            setTitle("Nuovo Cliente");

            // The layout must be set before the binder is built and the spinners filled, since
            // both look up views in the current content view.
            setContentView(R.layout.activity_cliente_new);
            mBinder = new cl_DataBinder(this);
            setSpinnerAdapters();

        } else {

            // CAP_CITTA_PROV and NAZIONE are display-only columns, which saveData removes before
            // updating. COALESCE keeps a missing part from turning the whole concatenation NULL,
            // and the LEFT JOIN keeps customers with no matching nation, shown as '<Non
            // Impostata>'.
            try(Cursor cursor = MainApplication.getAppDataBase().ExecuteQuery("SELECT \n  C.*,\n  COALESCE(C.CAP,'') || ' ' || COALESCE(C.CITTA,'') || ' ' || COALESCE(C.PROVINCIA,'') AS CAP_CITTA_PROV,\n  COALESCE(N.DESCRIZIONE,'<Non Impostata>') AS NAZIONE\nFROM \n  NOMI C \n  LEFT JOIN NAZIONI N ON (N.CODICE = C.COD_NAZIONE) \nWHERE \n  C._ID = " + mIDCliente)) {
                if (cursor != null && cursor.moveToNext()) {

                    setContentView(R.layout.activity_cliente);
                    mBinder = new cl_DataBinder(this);
                    setSpinnerAdapters();

                    // The values returned here become the baseline passed to writeContentByViewTag
                    // on save; the image query's values are merged into the same set, so it also
                    // covers BUSINESS_CARD.
                    mBinderOldValues = mBinder.readContentByViewTag(cursor);

                    try(Cursor cCard = MainApplication.getAppDataBase().ExecuteQuery("SELECT BUSINESS_CARD FROM NOMI_IMG WHERE _ID = " + mIDCliente)) {
                        if (cCard != null && cCard.moveToNext()) {
                            mBinderOldValues.putAll(mBinder.readContentByViewTag(cCard));
                        }
                    }

                } else {
                    cl_Dialogs.ShowMessage(this, "Errore", "Cliente non trovato", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    // No layout was loaded, so the views below do not exist
                    return;
                }
            }
        }

        // These listeners are set after both branches, so both layouts must contain
        // img_BusinessCard, fabCancel and fabOK. Cancel finishes without setting a result, so the
        // caller sees RESULT_CANCELED.
        findViewById(R.id.img_BusinessCard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClienteActivity.this.openBusinessCard(v);
            }
        });

        findViewById(R.id.fabCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.fabOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClienteActivity.this.saveData();
            }
        });
    }

    /**
     * Acts only on an ImageView that holds a drawable, and the cast expects a BitmapDrawable. The
     * bitmap is written at JPEG quality 100 to bcard.jpg, replacing any earlier camera capture
     * there, and a viewer is launched on it. A null intent means no viewer is available; any
     * exception is only logged.
     */
    public void openBusinessCard(View v) {
        if (v instanceof ImageView) {
            ImageView imgV = (ImageView) v;
            Drawable drawable = imgV.getDrawable();
            if (drawable != null) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                Bitmap bitmap = bitmapDrawable .getBitmap();

                File f = getExternalFilesDir(null);

                try {
                    try(FileOutputStream out = new FileOutputStream( f + "/bcard.jpg")) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    }

                    Intent i = cl_IntentUtils.openFileIntent(this, f + "/bcard.jpg");

                    if (i != null) {
                        startActivity(i);
                    } else {
                        Toast.makeText(this, "Non è installata nessuna applicazione per visualizzare le immagini.", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * When writeContentByViewTag returns false, no table is written, yet the activity still
     * returns RESULT_OK with the ID and finishes. A failed required-field check throws, lands in
     * the catch below, and keeps the screen open.
     */
    public void saveData() {
        try {
            if (mBinder.writeContentByViewTag(mBinderOldValues)) {
                ContentValues values = mBinder.getContentValues();

                // BUSINESS_CARD è salvato su una tabella separata (NOMI_IMG):
                // estraggo il blob e lo tolgo dai valori di NOMI
                byte[] bCardData = values.getAsByteArray("BUSINESS_CARD");
                values.remove("BUSINESS_CARD");

                if (isNewCliente) {
                    // A new customer needs four fields, while an edit checks only the agent and
                    // the price list; the missing names are joined into a single message.
                    String sErrors = "";
                    if (mBinder.isContentEmpty("RAGSOC")) sErrors += "\n- Ragione Sociale";
                    if (mBinder.isContentEmpty("COD_NAZIONE")) sErrors += "\n- Nazione";
                    if (mBinder.isContentEmpty("COD_AGENTE")) sErrors += "\n- Agente";
                    if (mBinder.isContentEmpty("COD_LISTINO")) sErrors += "\n- Listino";

                    if (!TextUtils.isEmpty(sErrors)) throw new RuntimeException("I seguenti campi sono obbligatori:\n" + sErrors);

                    values.put("UPLOAD_FLAG", AppSyncActivity.UPLOAD_FLAG_CLIENTE_NEW);
                    // CODICE is derived from the temporary ID, so -4 gives "-4". TIPO 'C' sets the
                    // row apart from the agent rows that getElencoAgenti selects with TIPO = 'A'.
                    values.put("_ID", mIDCliente);
                    values.put("TIPO", "C");
                    values.put("CODICE", "-" + Math.abs(mIDCliente));
                    MainApplication.getAppDataBase().getWritableDatabase().insertOrThrow("NOMI", null, values);

                } else {
                    String sErrors = "";
                    if (mBinder.isContentEmpty("COD_AGENTE")) sErrors += "\n- Agente";
                    if (mBinder.isContentEmpty("COD_LISTINO")) sErrors += "\n- Listino";

                    if (!TextUtils.isEmpty(sErrors))
                        throw new RuntimeException("I seguenti campi sono obbligatori:\n" + sErrors);

                    // A customer still on its temporary ID stays a new one until it is sent.
                    values.put("UPLOAD_FLAG", mIDCliente < 0 ? AppSyncActivity.UPLOAD_FLAG_CLIENTE_NEW : AppSyncActivity.UPLOAD_FLAG_CLIENTE_UPDATE);

                    // Campi non aggiornabili
                    values.remove("CAP_CITTA_PROV");
                    values.remove("NAZIONE");
                    values.remove("BUSINESS_CARD");

                    // The update matches by _ID and writes only the binder's columns plus
                    // UPLOAD_FLAG.
                    MainApplication.getAppDataBase().getWritableDatabase().update("NOMI", values, "_ID = " + mIDCliente, null);
                }

                // The image is replaced by a delete followed by an insert, leaving one NOMI_IMG
                // row for this _ID. When bCardData is null, the stored image is left as it was.
                if (bCardData != null) {
                    ContentValues cardValues = new ContentValues();
                    cardValues.put("_ID", mIDCliente);
                    cardValues.put("BUSINESS_CARD", bCardData);
                    MainApplication.getAppDataBase().getWritableDatabase().delete("NOMI_IMG", "_ID = " + mIDCliente, null);
                    MainApplication.getAppDataBase().getWritableDatabase().insertOrThrow("NOMI_IMG", null, cardValues);
                }
            }

            Intent i = new Intent();
            // The caller reads the customer under "ID"; it is negative for a customer just
            // inserted here.
            i.putExtra("ID", mIDCliente);
            setResult(RESULT_OK, i);

            finish();

        } catch(Exception e) {
            // No result is set on failure, so the user can correct the fields and press OK again.
            e.printStackTrace();
            cl_Dialogs.ShowMessage(this, "Errore", e.getMessage(), null);
        }
    }


    /**
     * Each source cursor opens with a row whose _id is 0 and whose code is NULL, which gives the
     * spinner a blank choice.
     */
    private void setSpinnerAdapters() {
        cl_ViewUtils.setSpinnerSource(this, R.id.fld_CodNazione, getElencoNazioni(), "CODICE", "DESCRIZIONE");
        Spinner spinner = findViewById(R.id.fld_CodListino);
        new myElencoListiniAdapter(spinner);

        cl_ViewUtils.setSpinnerSource(this, R.id.fld_CodAgente, getElencoAgenti(), "CODICE", "RAGSOC");
    }

    /**
     * Price-list rows show DESCRIZIONE together with the DESCR_ALT text, and the selected value is
     * CODICE. bindView re-enables the code field after the base binding, for every row.
     */
    private class myElencoListiniAdapter extends cl_SpinnerCursorAdapter {

        public myElencoListiniAdapter(Spinner spinner) {
            super(spinner, R.layout.list_item_listini, getElencoListini(),
                    new String[] {"DESCRIZIONE", "DESCR_ALT"}, new int[] {R.id.fld_Descrizione, R.id.fld_CodListino},
                    "CODICE", 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            view.findViewById(R.id.fld_CodListino).setEnabled(true);
        }
    }

    private Cursor getElencoListini() {
        // Example: CODICE 5 with MAGGIORAZIONE 10 gives DESCR_ALT 'Cod. 5 (10)'. The ORDER BY
        // sorts the whole UNION, and SQLite sorts NULLs first, so the blank row leads.
        return MainApplication.getAppDataBase().ExecuteQuery("SELECT 0 as _id, NULL AS CODICE, NULL AS DESCRIZIONE, NULL AS DESCR_ALT \nUNION ALL \n  SELECT _ID AS _id, CODICE, DESCRIZIONE, 'Cod. '|| CODICE || ' (' || CAST(MAGGIORAZIONE AS VARCHAR(10)) || ')' AS DESCR_ALT FROM LISTINI ORDER BY DESCRIZIONE");
    }

    private Cursor getElencoAgenti() {
        // Agents are NOMI rows with TIPO 'A', listed by RAGSOC.
        return MainApplication.getAppDataBase().ExecuteQuery("SELECT 0 as _id, NULL AS CODICE, NULL AS RAGSOC \nUNION ALL \nSELECT _ID as _id, CODICE, RAGSOC FROM NOMI WHERE TIPO = 'A' ORDER BY RAGSOC");
    }

    private Cursor getElencoNazioni() {
        return MainApplication.getAppDataBase().ExecuteQuery("SELECT 0 as _id, NULL AS CODICE, NULL AS DESCRIZIONE \nUNION ALL \n  SELECT _ID AS _id, CODICE, DESCRIZIONE FROM NAZIONI ORDER BY DESCRIZIONE");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The capture item appears only when the screen was started for a result.
        if (getCallingActivity() != null) {

            MenuItem mTakePicture = menu.add("Acquisisci biglietto da visita");
            mTakePicture.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mTakePicture.setIcon(R.drawable.ic_add_a_photo_white_24dp);

            mTakePicture.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    File f = getExternalFilesDir(null);
                    // EXTRA_OUTPUT makes the camera app write the full image to bcard.jpg, the
                    // same path that onActivityResult decodes.
                    i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(f + "/bcard.jpg")));

                    startActivityForResult(i, REQUEST_BUSINESS_CARD_IMAGE);

                    return false;
                }
            });
        }

        return true;
    }

    /**
     * Request code used only between the camera action and onActivityResult of this activity.
     */
    private static final int REQUEST_BUSINESS_CARD_IMAGE = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The file is decoded twice. The first pass reads only the dimensions, and the second
        // decodes the pixels downsampled by calculateInSampleSize, so the full-size photo is never
        // loaded into memory.
        if (requestCode == REQUEST_BUSINESS_CARD_IMAGE && resultCode == RESULT_OK) {

            try {
                File f = getExternalFilesDir(null);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(f + "/bcard.jpg", options);

                options.inSampleSize = calculateInSampleSize(options, 1024, 576);
                options.inJustDecodeBounds = false;

                Bitmap cameraBitmap = BitmapFactory.decodeFile(f + "/bcard.jpg", options);
                Bitmap.createBitmap(cameraBitmap);

                ((ImageView) findViewById(R.id.img_BusinessCard)).setImageBitmap(cameraBitmap);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * A 4000 wide by 3000 high image takes the landscape branch: 3000/576 ≈ 5.21, which rounds to
     * 5. A 3000 wide by 4000 high image gives 3000/1024 ≈ 2.93, which rounds to 3. An image within
     * 1024x576 keeps 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            if (width > height){
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        return inSampleSize;
    }

}
