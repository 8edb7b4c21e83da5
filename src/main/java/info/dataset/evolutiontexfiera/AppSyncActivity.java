/*
 * Lets the user choose which local tables to synchronise with a remote web service, shows each
 * table's state in a list, and runs the chosen ones. onCreate fills MyAdapter with one
 * AppSyncTable subclass per table, and the adapter registers itself as each table's change
 * listener so any status change redraws the list. startSync drops the unselected entries and
 * starts the rest. Each subclass supplies a local table name, key fields and a remote query
 * filtered by the last sync date, while SyncNomi and SyncOrdini also push flagged local rows
 * upstream as SQL statements. SyncOrdini holds the SyncNomi instance, so orders can only be
 * selected once customers need no sync.
 */
package info.dataset.evolutiontexfiera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSCursor;
import info.dataset.apolloapi.data.ApolloWSSyncTable;
import info.dataset.commonlib.cl_Dialogs;
import info.dataset.commonlib.cl_Utils;

import java.util.ArrayList;
import java.util.Objects;

public class AppSyncActivity extends AppCompatActivity {


    /**
     * Codes read from the UPLOAD_FLAG column of local rows; SyncNomi.doUploadCursorRowBg picks its
     * branch from the first two values.
     */
    public static final int UPLOAD_FLAG_CLIENTE_NEW = 1;
    public static final int UPLOAD_FLAG_CLIENTE_UPDATE = 2;
    public static final int UPLOAD_FLAG_ORDINE_NEW = 3;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locking portrait keeps a rotation from recreating the activity, since recreation runs
        // onDestroy and that aborts every running table; keeping the screen on stops the device
        // sleeping during a long sync.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_sync);

        // Any DEBUG_SYNC value other than "N" marks the title as debug; the same value is written
        // into the "DEBUG" column of every row uploaded below.
        if (Objects.equals(MainApplication.DEBUG_SYNC, "N")) {
            setTitle("Sincronizzazione");
        } else setTitle("Sincronizzazione (DEBUG)");

        // Insertion order is both display order and the order in which startSync starts the
        // tables.
        mAdapter = new MyAdapter(this);
        ((ListView)findViewById(R.id.lwSyncItems)).setAdapter(mAdapter);

        // Kept in a local so that SyncOrdini receives this same instance and can read its live
        // status and pending counts.
        AppSyncTable sNomi =  new SyncNomi();
        mAdapter.add(sNomi);
        mAdapter.add(new SyncNazioni());
        mAdapter.add(new SyncArticoli());
        mAdapter.add(new SyncColori());
        mAdapter.add(new SyncListini());
        mAdapter.add(new SyncPrezziArticolo());
        mAdapter.add(new SyncOrdini(sNomi));

    }

    @Override
    protected void onDestroy() {
        // Asks every table still held by the adapter to abort its tasks before the activity goes
        // away.
        mAdapter.abortTasks();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Closing goes straight through only when no table is in SyncRunning; with one or more
        // running, the user must confirm first, and a null second listener means declining does
        // nothing here.
        int SyncCount = 0;
        for(int i=0; i<mAdapter.getCount();i++) {
            if (mAdapter.getItem(i).getStatus() == ApolloWSSyncTable.SyncStatus.SyncRunning) SyncCount ++;
        }
        if (SyncCount == 0) {
            super.finish();
        } else {
            cl_Dialogs.Confirm(this, "Conferma", "Interrompere la sincronizzazione ?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The qualified super call is needed because a plain finish() would enter this
                    // override again and show the prompt a second time.
                    AppSyncActivity.super.finish();
                }
            }, null );
        }
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The "Avvia" button exists only while no sync has started; startSync sets the flag and
        // invalidates the menu, so this method runs again and leaves the button out.
        if (!mAdapter.isRunning()) {
            MenuItem mSync = menu.add("Avvia");
            mSync.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mSync.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    mAdapter.startSync();
                    return true;
                }
            });
        }

        // Returning true keeps the menu displayed even when no item was added.
        return true;
    }






    //region Adapter
    private MyAdapter mAdapter;
    /**
     * Holds the table objects shown in the list and receives their change notifications through
     * SyncChangeEvent.
     */
    private class MyAdapter extends ArrayAdapter<AppSyncTable> implements ApolloWSSyncTable.SyncChangeEvent {


        /**
         * Set to true only by startSync; nothing in this class sets it back to false.
         */
        private boolean mSyncRunning = false;
        public boolean isRunning() { return mSyncRunning; }

        public MyAdapter(Context context) {
            super(context, R.layout.list_item_sync);
        }

        /**
         * Tables must be added through this overload so the adapter becomes their change listener;
         * without it, status changes would not redraw the list.
         */
        public void add (AppSyncTable object) {
            super.add(object);
            object.setChangeEvent(this);
        }

        /**
         * Reaches only the tables still in the adapter, which is why startSync aborts everything
         * before removing the unselected ones.
         */
        public void abortTasks() {
            for(int i=0; i < getCount(); i ++) {
                getItem(i).AbortTasks();
            }
        }

        /**
         * Counts the selected tables first; with none selected it only shows a toast and leaves
         * mSyncRunning false, so the start button stays.
         */
        public void startSync() {
            // controllo elementi da sincronizzare
            int SelCount = 0;
            for(int i=0; i < getCount(); i ++) {
                if (getItem(i).isSelected()) SelCount ++;
            }
            if (SelCount > 0) {

                mSyncRunning = true;
                invalidateOptionsMenu();

                // Stops whatever each table has under way, including tables about to be removed,
                // because after removal neither this method nor onDestroy can reach them.
                abortTasks();

                // rimuove dalla lista gli elementi non selezionati
                for(int i=getCount()-1; i>=0;i --) {
                    AppSyncTable T = getItem(i);
                    if (!T.isSelected()) remove(T);
                }
                notifyDataSetChanged();

                // After the removal pass every remaining item is selected, so each one is started
                // in list order.
                for(int i=0; i < getCount(); i ++) {
                    AppSyncTable T = getItem(i);
                    if (T.isSelected()) T.startSync();
                }
            } else {
                Toast.makeText(AppSyncActivity.this,"Non è stato selezionato nessun elemento", Toast.LENGTH_SHORT).show();
            }

        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when given one; otherwise inflates with no parent.
            View Result = convertView;
            if (Result == null) Result = getLayoutInflater().inflate(R.layout.list_item_sync, null);

            AppSyncTable sItem = getItem(position);

            // nome oggetto sincronizzazione
            ((TextView)Result.findViewById(R.id.fld_SyncName)).setText(sItem.getDisplayName());

            // dettagli
            TextView lDetails = Result.findViewById(R.id.fld_SyncDetails);

            ProgressBar pbRunning = Result.findViewById(R.id.pbRunning);
            ProgressBar pbProgress = Result.findViewById(R.id.pbProgress);

            CheckBox cbSelection = Result.findViewById(R.id.cbListSelection);

            // The listener is replaced on every bind so it always acts on the item at this row's
            // current position.
            cbSelection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppSyncTable tmpItem = getItem(position);
                    tmpItem.setSelected( ((CheckBox)v).isChecked());
                    // SyncOrdini.setSelected may refuse a true value, so a mismatch between the
                    // stored selection and the box means the request was rejected and the box is
                    // cleared again.
                    if ((tmpItem instanceof SyncOrdini) && (tmpItem.isSelected() != ((CheckBox)v).isChecked())) {
                        ((CheckBox)v).setChecked(false); // Rimuove check se sync non selezionabile
                        Toast.makeText(AppSyncActivity.this, "Non ci sono ordini da inviare oppure è necessario inviare prima i clienti", Toast.LENGTH_LONG).show();
                    }
                    // Redraws because the Ready details text depends on the selection state.
                    notifyDataSetChanged();
                }
            });

            // setChecked does not fire the click listener, so binding a row never changes a
            // table's selection.
            cbSelection.setChecked(sItem.isSelected());
            lDetails.setText(null);

            // The checkbox is visible only in Ready, so selection can change only while a table is
            // ready.
            switch (sItem.getStatus()) {
                case Checking: {
                    pbProgress.setVisibility(View.GONE);
                    pbRunning.setVisibility(View.VISIBLE);
                    cbSelection.setVisibility(View.GONE);
                    lDetails.setText("Controllo in corso...");
                    break;
                }

                case Ready: {
                    pbProgress.setVisibility(View.GONE);
                    pbRunning.setVisibility(View.GONE);
                    cbSelection.setVisibility(View.VISIBLE);
                    // With pending records the text shows the download count and appends the
                    // upload count only when it is positive, e.g. 12 and 3 give "Da scaricare : 12
                    // - Da Inviare : 3"; with none, the text depends on whether the table is
                    // selected.
                    if (sItem.getRecordToSync() > 0 ) {
                        String sMessage = "Da scaricare : " + sItem.getRecordToDownload();
                        if (sItem.getRecordToUpload() > 0) {
                            sMessage = sMessage + " - Da Inviare : " + sItem.getRecordToUpload();
                        }
                        lDetails.setText(sMessage);
                    } else {
                        if (!sItem.isSelected())
                            lDetails.setText("Sincronizzazione non necessaria");
                        else lDetails.setText("Verrà effettuata una sincronizzazione completa.");
                    }
                    break;
                }
                case ErrorChecking: {
                    pbProgress.setVisibility(View.GONE);
                    pbRunning.setVisibility(View.GONE);
                    cbSelection.setVisibility(View.GONE);
                    lDetails.setText("Non è stato possibile contattare il server.");
                    break;
                }
                case SyncRunning: {
                    pbProgress.setVisibility(View.VISIBLE);
                    pbRunning.setVisibility(View.VISIBLE);
                    cbSelection.setVisibility(View.GONE);
                    // Progress is clamped to the total so the bar never exceeds its maximum, while
                    // the text shows the raw step, e.g. step 130 of 120 gives a full bar and "130
                    // / 120".
                    pbProgress.setMax(sItem.getRecordToSync());
                    pbProgress.setProgress(Math.min(sItem.getCurrentStep(),sItem.getRecordToSync()));
                    lDetails.setText("Sincronizzazione in corso... ( " + sItem.getCurrentStep() + " / " + sItem.getRecordToSync() + ")");
                    break;
                }
                case SyncDone: {
                    pbProgress.setVisibility(View.GONE);
                    pbRunning.setVisibility(View.GONE);
                    cbSelection.setVisibility(View.GONE);
                    lDetails.setText("Sincronizzazione completata.");
                    break;
                }
                case SyncError: {
                    pbProgress.setVisibility(View.GONE);
                    pbRunning.setVisibility(View.GONE);
                    cbSelection.setVisibility(View.GONE);
                    lDetails.setText("Sincronizzazione non riuscita. (" + sItem.getErrorCount() + " errori)");
                    break;
                }
                case SyncCanceled: {
                    pbProgress.setVisibility(View.GONE);
                    pbRunning.setVisibility(View.GONE);
                    cbSelection.setVisibility(View.GONE);
                    lDetails.setText("Sincronizzazione Interrotta dall' utente.");
                    break;
                }
                // Any other status hides all controls and leaves the details empty from the
                // setText(null) above.
                default: {
                    pbProgress.setVisibility(View.GONE);
                    pbRunning.setVisibility(View.GONE);
                    cbSelection.setVisibility(View.GONE);
                }
            }

            return Result;
        }


        @Override
        public void onSyncNotifyChanges(ApolloWSSyncTable sender) {
            // Any table's change redraws the whole list, since each row reads its state directly
            // from its table.
            notifyDataSetChanged();
        }

    }
    //endregion

    //region Basic sync
    private abstract class AppSyncTable extends ApolloWSSyncTable {
        /**
         * Every table uses the same application-wide database helper.
         */
        protected SQLiteOpenHelper getLocalDataBase() {
            return MainApplication.getAppDataBase();
        }
        protected SharedPreferences getActivityPreferences() {
            // One preferences file for all tables, named after AppSyncActivity, as clearSyncDate reads it.
            return getSharedPreferences(AppSyncActivity.class.getName(), MODE_PRIVATE);
        }
    }
    //endregion


    //region SyncTypes
    private class SyncNomi extends AppSyncTable  {
        @Override
        public String getDisplayName() {
            return "Anagrafiche Clienti/Agenti";
        }
        @Override
        protected String getLocalTableName() {
            return "NOMI";
        }

        @Override
        protected String getKeyFieldNames() {
            return "_ID";
        }

        /**
         * Besides whatever the base class clears, also empties NOMI_IMG, which holds images keyed
         * by the same _ID as NOMI.
         */
        @Override
        protected void deleteLocalTable(SQLiteDatabase db) {
            super.deleteLocalTable(db);
            db.execSQL("DELETE FROM NOMI_IMG");
        }

        @Override
        protected boolean isRecordDeleted(ApolloWSCursor c) {
            return super.isRecordDeleted(c);
        }

        /**
         * Downloads only customers and agents (TIPO C or A) changed after the last sync date;
         * ID_NOME is aliased to _ID so it matches the key field.
         */
        @Override
        protected String getRemoteSQLQuery() {
            return  " SELECT   ID_NOME AS \"_ID\",   CODICE,  SYS_CHANGED_TS,  OBSOLETO,  TIPO,  RAGSOC,  INDIRIZZO,  INDIRIZZO2,  CAP,  CITTA,  PROVINCIA,  COD_NAZIONE,  TELEFONO,  EMAIL,  COD_AGENTE,  COD_LISTINO,  NOTE,  NOTE_ALPHA,  FREE_N1,  FREE_N2,  FREE_N3,  FREE_C1,  FREE_C2,  FREE_C3 FROM    NOMI WHERE   TIPO IN ('C','A')   AND SYS_CHANGED_TS > " + cl_Utils.CalendarToSQLDateTime(getLastSyncDate());
        }

        @Override
        public Cursor getUploadCursor() {
            // Every customer row carrying any upload flag is sent, whether it is new or edited.
            return MainApplication.getAppDataBase().ExecuteQuery("SELECT * FROM NOMI WHERE UPLOAD_FLAG IS NOT NULL");
        }
        @Override
        public void doUploadCursorRowBg(ApolloWS WebService, Cursor C, SQLiteDatabase db) {
            // Clears the row's flag locally first, then uploads according to the flag; a
            // RuntimeException thrown by a failed remote step ends this row's processing.
            super.doUploadCursorRowBg(WebService, C, db);

            int uploadFlag        =  C.getInt(C.getColumnIndexOrThrow("UPLOAD_FLAG"));
            int idCliente         =  C.getInt(C.getColumnIndexOrThrow("_ID"));

            // rimuove uploadflag
            db.execSQL("UPDATE NOMI SET UPLOAD_FLAG = NULL WHERE _ID = " + idCliente);

            // Costruisce statement di inserimento (vedi sotto)
            //
            // 1 - inserimento nuovo cliente
            // 2 - aggiornamento dati cliente esistente
            // 3 - inserimento nuovo ordine
            //
            String sStatement = "";
            switch(uploadFlag) {
                // New customer: a remote ID from generator NOMI replaces the local _ID in NOMI,
                // NOMI_IMG and ORDINI, so the customer's orders follow it.
                case UPLOAD_FLAG_CLIENTE_NEW: {

                    int newID = (int)WebService.genID("NOMI");
                    // A zero from the generator counts as failure, so no row is renamed or sent.
                    if (newID == 0) throw new RuntimeException("Failed to get new ID from generator NOMI");
                    // aggiorna i record della tabella locale + collegate
                    db.execSQL("UPDATE NOMI SET _ID = " + newID + " WHERE _ID = " + idCliente);
                    db.execSQL("UPDATE NOMI_IMG SET _ID = " + newID + " WHERE _ID = " + idCliente);
                    db.execSQL("UPDATE ORDINI SET ID_CLIENTE = " + newID + " WHERE ID_CLIENTE = " + idCliente);

                    // New customers go up with the negated ID, e.g. generated 57 becomes ID -57,
                    // and the image update below targets "ID = -57".
                    sStatement = "INSERT INTO USR$_FIERA_NOMI (ID, \"DEBUG\", RAGSOC, COD_NAZIONE, COD_AGENTE, COD_LISTINO, TELEFONO, EMAIL) VALUES (\n" +
                            "-" + newID + ",\n" +
                            cl_Utils.QuotedStr(MainApplication.DEBUG_SYNC) + ",\n" +
                            cl_Utils.QuotedStrNull(C.getString(C.getColumnIndexOrThrow("RAGSOC"))) + ",\n" +
                            cl_Utils.QuotedStrNull(C.getString(C.getColumnIndexOrThrow("COD_NAZIONE"))) + ",\n" +
                            cl_Utils.QuotedStrNull(C.getString(C.getColumnIndexOrThrow("COD_AGENTE"))) + ",\n" +
                            cl_Utils.QuotedStrNull(C.getString(C.getColumnIndexOrThrow("COD_LISTINO"))) + ",\n" +
                            cl_Utils.QuotedStrNull(C.getString(C.getColumnIndexOrThrow("TELEFONO"))) + ",\n" +
                            cl_Utils.QuotedStrNull(C.getString(C.getColumnIndexOrThrow("EMAIL"))) + ")";

                    WebService.ExecuteStatement(sStatement);
                    // Success is read from the web service statistics after the call; any other
                    // status becomes an exception carrying the service's status text.
                    if (WebService.getStatistics().getStatus() != ApolloWS.ServiceStatus.Success) {
                        throw new RuntimeException(WebService.getStatistics().getStatusText());
                    }

                    // Must run after NOMI_IMG was renamed above, since it looks the image up by
                    // the new ID; the image is optional and a failed upload is only logged, so the
                    // customer still counts as sent.
                    try (Cursor cCard = db.rawQuery("SELECT BUSINESS_CARD FROM NOMI_IMG WHERE _ID = " + newID, null)) {
                        if (cCard != null) {
                            if (cCard.moveToNext()) {
                                WebService.updateBlob("USR$_FIERA_NOMI", "BCARD", "ID = -" + newID, cCard.getBlob(cCard.getColumnIndexOrThrow("BUSINESS_CARD")) );
                                if (WebService.getStatistics().getStatus() != ApolloWS.ServiceStatus.Success) {
                                    Log.e("SyncNomi", "Business card upload failed." + WebService.getStatistics().getStatusText() );
                                }
                            }
                        }
                    }
                    break;
                }
                case UPLOAD_FLAG_CLIENTE_UPDATE: {
                    // Edits are also sent as an INSERT, but with the positive existing ID, e.g. 42
                    // stays 42; the sign of ID is what separates edited rows from new ones.
                    sStatement = "INSERT INTO USR$_FIERA_NOMI (ID, \"DEBUG\", RAGSOC, COD_NAZIONE, COD_AGENTE, COD_LISTINO, TELEFONO, EMAIL) VALUES (\n" +
                            idCliente + ",\n" +
                            cl_Utils.QuotedStr(MainApplication.DEBUG_SYNC) + ",\n" +
                            cl_Utils.QuotedStrNull(C.getString(C.getColumnIndexOrThrow("RAGSOC"))) + ",\n" +
                            cl_Utils.QuotedStrNull(C.getString(C.getColumnIndexOrThrow("COD_NAZIONE"))) + ",\n" +
                            cl_Utils.QuotedStrNull(C.getString(C.getColumnIndexOrThrow("COD_AGENTE"))) + ",\n" +
                            cl_Utils.QuotedStrNull(C.getString(C.getColumnIndexOrThrow("COD_LISTINO"))) + ",\n" +
                            cl_Utils.QuotedStrNull(C.getString(C.getColumnIndexOrThrow("TELEFONO"))) + ",\n" +
                            cl_Utils.QuotedStrNull(C.getString(C.getColumnIndexOrThrow("EMAIL"))) + ")";
                    WebService.ExecuteStatement(sStatement);
                    if (WebService.getStatistics().getStatus() != ApolloWS.ServiceStatus.Success) {
                        throw new RuntimeException(WebService.getStatistics().getStatusText());
                    }
                    // Same optional image upload as above, keyed by the unchanged ID, again only
                    // logging a failure.
                    try (Cursor cCard = db.rawQuery("SELECT BUSINESS_CARD FROM NOMI_IMG WHERE _ID = " + idCliente, null)) {
                        if (cCard != null) {
                            if (cCard.moveToNext()) {
                                WebService.updateBlob("USR$_FIERA_NOMI", "BCARD", "ID = " + idCliente, cCard.getBlob(cCard.getColumnIndexOrThrow("BUSINESS_CARD")) );
                                if (WebService.getStatistics().getStatus() != ApolloWS.ServiceStatus.Success) {
                                    Log.e("SyncNomi", "Business card upload failed." + WebService.getStatistics().getStatusText());
                                }
                            }
                        }
                    }
                    break;
                }
            }


        }



    }//endregion

    private class SyncArticoli extends AppSyncTable  {
        @Override
        public String getDisplayName() {
            return "Articoli";
        }
        @Override
        protected String getLocalTableName() {
            return "ARTICOLI";
        }

        @Override
        protected String getKeyFieldNames() { return "CODICE"; }

        /**
         * Objects.equals treats a null OBSOLETO as not deleted; only the exact value "S" marks a
         * deletion.
         */
        @Override
        protected boolean isRecordDeleted(ApolloWSCursor c) {
            return Objects.equals(c.getString(c.getColumnIndexOrThrow("OBSOLETO")), "S");
        }

        @Override
        protected String getRemoteSQLQuery() {
            // Fetches every article changed after the last sync date; OBSOLETO is included so
            // isRecordDeleted can read it.
            return "SELECT CODICE, \n" +
                    "  OBSOLETO, \n" +
                    "  DESCRIZIONE, \n" +
                    "  COD_UM, \n" +
                    "  PREZZO_VENDITA, \n" +
                    "  DESCR_INT, \n" +
                    "  FREE_N1, \n" +
                    "  FREE_N2, \n" +
                    "  FREE_N3, \n" +
                    "  FREE_C1, \n" +
                    "  FREE_C2, \n" +
                    "  FREE_C3, \n" +
                    "  SYS_CHANGED_TS\n" +
                    "FROM\n" +
                    "  ARTICOLI\n" +
                    "WHERE \n  SYS_CHANGED_TS > " + cl_Utils.CalendarToSQLDateTime(getLastSyncDate());
        }
    }
    private class SyncNazioni extends AppSyncTable  {
        @Override
        public String getDisplayName() {
            return "Nazioni";
        }
        @Override
        protected String getLocalTableName() {
            return "NAZIONI";
        }

        @Override
        protected String getKeyFieldNames() { return "CODICE"; }

        /**
         * No isRecordDeleted override here, so the base class rule decides deletions for
         * countries.
         */
        @Override
        protected String getRemoteSQLQuery() {
            return "SELECT CODICE, DESCRIZIONE, SYS_CHANGED_TS FROM NAZIONI WHERE SYS_CHANGED_TS > " + cl_Utils.CalendarToSQLDateTime(getLastSyncDate());
        }
    }
    private class SyncColori extends AppSyncTable  {
        @Override
        public String getDisplayName() {
            return "Disegni/Colori";
        }
        @Override
        protected String getLocalTableName() {
            return "COLORI";
        }

        @Override
        protected String getKeyFieldNames() {
            return "_ID";
        }

        @Override
        protected boolean isRecordDeleted(ApolloWSCursor c) {
            return Objects.equals(c.getString(c.getColumnIndexOrThrow("OBSOLETO")), "S");
        }

        /**
         * Reads the remote ART_COLORI table into local COLORI, aliasing ID to _ID to match the key
         * field.
         */
        @Override
        protected String getRemoteSQLQuery() {
            return "SELECT ID AS \"_ID\",\n" +
                    "       COD_ART, \n" +
                    "       COLORE, \n" +
                    "       PREZZO_VEND, \n" +
                    "       FREE_N1, \n" +
                    "       FREE_N2, \n" +
                    "       FREE_N3, \n" +
                    "       FREE_C1, \n" +
                    "       FREE_C2, \n" +
                    "       FREE_C3, \n" +
                    "       SYS_CHANGED_TS, \n" +
                    "       OBSOLETO\n" +
                    "FROM\n" +
                    "  ART_COLORI\n" +
                    "WHERE\n" +
                    "  SYS_CHANGED_TS > " + cl_Utils.CalendarToSQLDateTime(getLastSyncDate());
        }
    }

    private class SyncPrezziArticolo extends AppSyncTable  {
        @Override
        public String getDisplayName() {
            return "Prezzi Articolo";
        }
        @Override
        protected String getLocalTableName() {
            return "PREZZI_ARTICOLO";
        }

        @Override
        protected String getKeyFieldNames() {
            return "_ID";
        }

        /**
         * Reads remote PREZZIARTICOLO into local PREZZI_ARTICOLO, skipping rows with no
         * COD_LISTINO.
         */
        @Override
        protected String getRemoteSQLQuery() {
            return "SELECT ID AS \"_ID\",\n" +
                    "  COD_NOME, \n" +
                    "  COD_LISTINO, \n" +
                    "  COD_ART, \n" +
                    "  COLORE, \n" +
                    "  PREZZO, \n" +
                    "  FREE_N1, \n" +
                    "  FREE_N2, \n" +
                    "  FREE_N3, \n" +
                    "  FREE_C1, \n" +
                    "  FREE_C2, \n" +
                    "  FREE_C3, \n" +
                    "  SYS_CHANGED_TS\n" +
                    "FROM \n" +
                    "  PREZZIARTICOLO\n" +
                    "WHERE \n" +
                    "  COD_LISTINO IS NOT NULL\n" +
                    "  AND SYS_CHANGED_TS > " + cl_Utils.CalendarToSQLDateTime(getLastSyncDate());
        }
    }

    private class SyncListini extends AppSyncTable  {
        @Override
        public String getDisplayName() {
            return "Listini";
        }
        @Override
        protected String getLocalTableName() {
            return "LISTINI";
        }

        @Override
        protected String getKeyFieldNames() { return "CODICE"; }

        @Override
        protected boolean isRecordDeleted(ApolloWSCursor c) {
            return Objects.equals(c.getString(c.getColumnIndexOrThrow("OBSOLETO")), "S");
        }

        /**
         * The LEFT JOIN keeps price lists that have no USR$_LISTINI row, which then arrive with a
         * null MAGGIORAZIONE; the date filter applies to L only.
         */
        @Override
        protected String getRemoteSQLQuery() {
            return "SELECT \n" +
                    "  L.CODICE, \n" +
                    "  L.DESCRIZIONE, \n" +
                    "  L.OBSOLETO,\n" +
                    "  L.COD_VALUTA, \n" +
                    "  L.FREE_N1, \n" +
                    "  L.FREE_N2, \n" +
                    "  L.FREE_N3, \n" +
                    "  L.FREE_C1, \n" +
                    "  L.FREE_C2, \n" +
                    "  L.FREE_C3, \n" +
                    "  UL.MAGGIORAZIONE,\n" +
                    "  L.SYS_CHANGED_TS\n" +
                    "FROM \n" +
                    "  LISTINI L\n" +
                    "  LEFT JOIN USR$_LISTINI UL ON (L.CODICE = UL.COD_LISTINO)\n" +
                    "WHERE \n" +
                    "  L.SYS_CHANGED_TS > " + cl_Utils.CalendarToSQLDateTime(getLastSyncDate());
        }
    }

    /**
     * Upload-only table: its remote query returns no rows, so only the upload cursor moves data.
     */
    private class SyncOrdini extends AppSyncTable {


        /**
         * The same SyncNomi instance created in onCreate, read by setSelected.
         */
        AppSyncTable mSyncNomi;
        public SyncOrdini(AppSyncTable syncNomi) {
            super();
            this.mSyncNomi = syncNomi;
        }

        @Override
        public String getDisplayName() {
            return "Ordini Fiera";
        }
        @Override
        protected String getLocalTableName() {
            return "ORDINI";
        }

        @Override
        protected String getKeyFieldNames() {
            // Matches the only column of the empty remote query below.
            return "DB_VERSION";
        }

        /**
         * Left empty so local orders are never cleared by this table.
         */
        @Override
        protected void deleteLocalTable(SQLiteDatabase db) {
        }


        /**
         * Selecting is accepted only when customers are Ready with nothing left to sync and at
         * least one order is waiting, e.g. two customer records pending force false; deselecting
         * is always accepted.
         */
        @Override
        public void setSelected(boolean selected) {
            // Abilita selezione ordini se ci sono ordini da inviare e se la sincro clienti è completata
            super.setSelected((mSyncNomi.getStatus() == SyncStatus.Ready
                            && mSyncNomi.getRecordToSync() == 0
                            && getRecordToUpload() != 0) ? selected : false);
        }


        @Override
        protected String getRemoteSQLQuery() {
            // WHERE 0=1 always yields an empty result, so nothing is downloaded into ORDINI.
            return "SELECT DB_VERSION FROM SYSTEM_CFG WHERE 0=1";
        }

        @Override
        public void startSync() {
            super.startSync();
        }

        public Cursor getUploadCursor() {
            // Only orders with a positive ID_CLIENTE are picked; for a new customer, SyncNomi
            // rewrites ID_CLIENTE to the generated ID when it uploads it.
            return MainApplication.getAppDataBase().ExecuteQuery("SELECT * FROM ORDINI WHERE ID_CLIENTE > 0 AND UPLOAD_FLAG IS NOT NULL");
        }


        @Override
        public void doUploadCursorRowBg(ApolloWS WebService, Cursor C, SQLiteDatabase db) {
            // Clears the order's flag, takes a remote order ID, then builds one header insert plus
            // one insert per line of ORDINI_RIGHI, all carrying that ID, e.g. an order with three
            // lines gives four statements.
            super.doUploadCursorRowBg(WebService, C, db);

            int idOrdine =  C.getInt(C.getColumnIndexOrThrow("_ID"));

            db.execSQL("UPDATE ORDINI SET UPLOAD_FLAG = NULL WHERE _ID = " + idOrdine);

            ArrayList<String> statements = new ArrayList<>();

            int idOrdineApollo = (int)WebService.genID("USR$_FIERA_ORDINI_ID");
            // A zero from the generator counts as failure, so nothing is sent for this order.
            if (idOrdineApollo == 0) throw new RuntimeException("Impossibile acquisire il valore dal generatore USR$_FIERA_ORDINI");

            statements.add("INSERT INTO USR$_FIERA_ORDINI (ID, " +
                    "\"DEBUG\", " +
                    "PRINT_FLAG, " +
                    "ID_CLIENTE, " +
                    "COD_LISTINO, " +
                    "OGGETTO, " +
                    "REFERENTE) VALUES(\n" +
                    idOrdineApollo + ",\n" +
                    cl_Utils.QuotedStr(MainApplication.DEBUG_SYNC) + ",\n" +
                    C.getInt(C.getColumnIndexOrThrow("PRINT_FLAG")) + ",\n" +
                    C.getInt(C.getColumnIndexOrThrow("ID_CLIENTE")) + ",\n" +
                    cl_Utils.QuotedStrNull(C.getString(C.getColumnIndexOrThrow("COD_LISTINO"))) + ",\n" +
                    cl_Utils.QuotedStrNull(C.getString(C.getColumnIndexOrThrow("OGGETTO"))) + ",\n" +
                    cl_Utils.QuotedStrNull(C.getString(C.getColumnIndexOrThrow("REFERENTE"))) + ")");

            try (Cursor cRow = db.rawQuery("SELECT * FROM ORDINI_RIGHI WHERE ID_ORDINE = " + idOrdine, null)) {
                while (cRow.moveToNext()) {
                    statements.add("INSERT INTO USR$_FIERA_ORDINI_RIGHI (ID_ORDINE, COD_ART, COLORE, QUANTITA, PREZZO, TIPO, NOTE) VALUES (\n" +
                    idOrdineApollo + ",\n" +
                    cl_Utils.QuotedStrNull(cRow.getString(cRow.getColumnIndexOrThrow("COD_ART"))) + ",\n" +
                    cl_Utils.QuotedStrNull(cRow.getString(cRow.getColumnIndexOrThrow("COLORE"))) + ",\n" +
                    cRow.getInt(cRow.getColumnIndexOrThrow("QUANTITA")) + ",\n" +
                    cRow.getFloat(cRow.getColumnIndexOrThrow("PREZZO")) + ",\n" +
                    cl_Utils.QuotedStrNull(cRow.getString(cRow.getColumnIndexOrThrow("TIPO"))) + ",\n" +
                    cl_Utils.QuotedStrNull(cRow.getString(cRow.getColumnIndexOrThrow("NOTE"))) + ")");
                }
            }

            // The header and its lines go in one ExecuteStatements call, and the status is checked
            // once for the whole batch.
            WebService.ExecuteStatements(statements);
            if (WebService.getStatistics().getStatus() != ApolloWS.ServiceStatus.Success) {
                throw new RuntimeException(WebService.getStatistics().getStatusText());
            }

        }




    }


    /**
     * Static so it can be called without an activity instance; it opens the same preferences file
     * as getActivityPreferences and removes the key that getSyncDateKey builds for the table name.
     */
    public static void clearSyncDate(String TableName) {
        // Rimuove la data di ultima sincronizzazione per forzare una sincronizzazione completa
        SharedPreferences P = MainApplication.getAppContext().getSharedPreferences(AppSyncActivity.class.getName(), MODE_PRIVATE);
        SharedPreferences.Editor E = P.edit();
        E.remove(ApolloWSSyncTable.getSyncDateKey(TableName));
        // commit writes synchronously, so a sync started right after this call already sees the
        // date removed.
        E.commit();
    }



}
