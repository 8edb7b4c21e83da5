/*
 * Defines the app's SQLite schema. onCreate builds nine tables inside a single transaction, and
 * UpdateDBStep performs the change for one target version number, returning false instead of
 * throwing when that step fails. Each reCreate_ method builds only the column definitions and
 * hands them, with the table name, to the inherited reCreateTable, so creation and upgrade steps
 * share the same definitions. DATABASE_VERSION and the cases handled in UpdateDBStep must move
 * together.
 */
package info.dataset.evolutiontexfiera;

import android.database.sqlite.SQLiteDatabase;

import info.dataset.apolloapi.data.ApolloSQLiteDB;

public class AppDataBase extends ApolloSQLiteDB {
  public static final String DATABASE_NAME = "AppFiera";
  private static final int DATABASE_VERSION = 2;  // v.2  = Aggiunta tabella Listini

  public AppDataBase(){
    // Uses the application context from MainApplication, so the database can be opened without an
    // Activity.
    super(MainApplication.getAppContext(),DATABASE_NAME,DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // If any reCreate_ call throws, setTransactionSuccessful is skipped. endTransaction then rolls
    // back every table created so far, and the exception propagates out of onCreate.
    db.beginTransaction();
    try {
      reCreate_Nazioni(db);
      reCreate_Nomi(db);
      reCreate_ImgNomi(db);
      reCreate_Listini(db);
      reCreate_PrezziArticolo(db);
      reCreate_Articoli(db);
      reCreate_Colori(db);
      reCreate_Ordini(db);
      reCreate_OrdiniRighi(db);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  //region Create & Update Tables

  private void reCreate_Nomi(SQLiteDatabase db) {
    // SQLite does not enforce VARCHAR lengths. DECIMAL(18,6) and TIMESTAMP only give a column
    // numeric affinity.
    String SQL = "    _ID                        INTEGER PRIMARY KEY,";
    SQL += "    UPLOAD_FLAG                INTEGER,";
    SQL += "    CODICE                     VARCHAR(10) NOT NULL,";
    SQL += "    TIPO                       CHAR(1) NOT NULL,";
    SQL += "    RAGSOC                     VARCHAR(50) NOT NULL,";
    SQL += "    INDIRIZZO                  VARCHAR(50),";
    SQL += "    INDIRIZZO2                 VARCHAR(50),";
    SQL += "    CAP                        VARCHAR(5),";
    SQL += "    CITTA                      VARCHAR(35),";
    SQL += "    PROVINCIA                  VARCHAR(5),";
    SQL += "    COD_NAZIONE                VARCHAR(5),";
    SQL += "    TELEFONO                   VARCHAR(20),";
    SQL += "    EMAIL                      VARCHAR(100),";
    SQL += "    COD_AGENTE                 VARCHAR(10),";
    SQL += "    COD_LISTINO                VARCHAR(5),";
    SQL += "    NOTE                       TEXT,";
    SQL += "    NOTE_ALPHA                 VARCHAR(50),";

    // Libcampi Commerciale:
    SQL += "    FREE_N1                    DECIMAL(18,6),";
    SQL += "    FREE_N2                    DECIMAL(18,6),";
    SQL += "    FREE_N3                    DECIMAL(18,6),";
    SQL += "    FREE_C1                    VARCHAR(50),";
    SQL += "    FREE_C2                    VARCHAR(50),";
    // The last definition has no trailing comma, so adding a column means adding a comma to the
    // current last line.
    SQL += "    FREE_C3                    VARCHAR(50)";

    reCreateTable(db,"NOMI",SQL);


  }

  /**
   * A plain INTEGER PRIMARY KEY aliases the rowid. Without AUTOINCREMENT, SQLite may hand out
   * again the id of a deleted highest row.
   */
  private void reCreate_ImgNomi(SQLiteDatabase db) {
    String SQL = "  _ID   INTEGER PRIMARY KEY,\n" +
                 "  BUSINESS_CARD BLOB" ;

    reCreateTable(db,"NOMI_IMG",SQL);


  }
  private void reCreate_Nazioni(SQLiteDatabase db) {
    // AUTOINCREMENT keeps ids from ever being reused after deletion, tracked by SQLite in its
    // sqlite_sequence table.
    String SQL = "    _ID                        INTEGER PRIMARY KEY AUTOINCREMENT,";
    SQL += "    CODICE                     VARCHAR(5) NOT NULL,";
    SQL += "    DESCRIZIONE                VARCHAR(50) NOT NULL";

    reCreateTable(db,"NAZIONI",SQL);


  }
  private void reCreate_Listini(SQLiteDatabase db) {
    // The "\n" separators only affect readability. Tokens are split by any whitespace, so mixing
    // styles across methods does not change the schema.
    String SQL =
                 "    _ID                 INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                 "    CODICE              VARCHAR(5) NOT NULL,\n" +
                 "    DESCRIZIONE         VARCHAR(50) NOT NULL,\n" +
                 "    MAGGIORAZIONE       DECIMAL(18,2),\n" +
                 "    COD_VALUTA          VARCHAR(5) NOT NULL,\n" +
    // Libcampi
                 "    FREE_N1             DECIMAL(18,6),\n" +
                 "    FREE_N2             DECIMAL(18,6),\n" +
                 "    FREE_N3             DECIMAL(18,6),\n" +
                 "    FREE_C1             VARCHAR(50),\n" +
                 "    FREE_C2             VARCHAR(50),\n" +
                 "    FREE_C3             VARCHAR(50)";

    reCreateTable(db,"LISTINI",SQL);


  }

  /**
   * Apart from _ID, only PREZZO is NOT NULL. COD_NOME, COD_LISTINO, COD_ART and COLORE may each be
   * null.
   */
  private void reCreate_PrezziArticolo(SQLiteDatabase db) {
    String SQL =
                 "    _ID                 INTEGER PRIMARY KEY,\n" +
                 "    COD_NOME           VARCHAR(10),\n" +
                 "    COD_LISTINO        VARCHAR(5),\n" +
                 "    COD_ART            VARCHAR(25),\n" +
                 "    COLORE             VARCHAR(25),\n" +
                 "    PREZZO             DECIMAL(18,6) NOT NULL,\n" +
    // Libcampi
                 "    FREE_N1            DECIMAL(18,6),\n" +
                 "    FREE_N2            DECIMAL(18,6),\n" +
                 "    FREE_N3            DECIMAL(18,6),\n" +
                 "    FREE_C1            VARCHAR(50),\n" +
                 "    FREE_C2            VARCHAR(50),\n" +
                 "    FREE_C3            VARCHAR(50),\n" +
                 "    SYS_CHANGED_TS     TIMESTAMP";

    reCreateTable(db,"PREZZI_ARTICOLO",SQL);
  }

  /**
   * CODICE is not declared UNIQUE, so the schema allows duplicate article codes.
   * ArticoloConfirmActivity reads only the first matching row.
   */
  private void reCreate_Articoli(SQLiteDatabase db) {
    String SQL =
                 "   _ID                       INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                 "    CODICE                     VARCHAR(25) NOT NULL,\n" +
                 "    OBSOLETO                   CHAR(1) NOT NULL,\n" +
                 "    DESCRIZIONE                VARCHAR(60) NOT NULL,\n" +
                 "    COD_UM                     VARCHAR(5),\n" +
                 "    PREZZO_VENDITA             DECIMAL(18,6) NOT NULL,\n" +
                 "    DESCR_INT                  VARCHAR(50),\n" +
    // Libcampi
                 "    FREE_N1                    DECIMAL(18,6),\n" +
                 "    FREE_N2                    DECIMAL(18,6),\n" +
                 "    FREE_N3                    DECIMAL(18,6),\n" +
                 "    FREE_C1                    VARCHAR(50),\n" +
                 "    FREE_C2                    VARCHAR(50),\n" +
                 "    FREE_C3                    VARCHAR(50),\n" +
                 "    SYS_CHANGED_TS             TIMESTAMP";

    reCreateTable(db,"ARTICOLI",SQL);
  }

  private void reCreate_Colori(SQLiteDatabase db) {

    // No foreign key ties COD_ART to ARTICOLI.CODICE. The join in ArticoloConfirmActivity matches
    // on these text columns alone.
    String SQL = "   _ID                       INTEGER PRIMARY KEY,\n" +
                 "    COD_ART           VARCHAR(25) NOT NULL,\n" +
                 "    COLORE            VARCHAR(25) NOT NULL,\n" +
                 "    PREZZO_VEND       DECIMAL(18,6),\n" +
    // Libcampi
                 "    FREE_N1           DECIMAL(18,6),\n" +
                 "    FREE_N2           DECIMAL(18,6),\n" +
                 "    FREE_N3           DECIMAL(18,6),\n" +
                 "    FREE_C1           VARCHAR(50),\n" +
                 "    FREE_C2           VARCHAR(50),\n" +
                 "    FREE_C3           VARCHAR(50),\n" +
                 "    SYS_CHANGED_TS    TIMESTAMP";

    reCreateTable(db,"COLORI",SQL);
  }

  private void reCreate_Ordini(SQLiteDatabase db) {
    String SQL = "_ID          INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                 "UPLOAD_FLAG       INTEGER,\n" +
                 "PRINT_FLAG        INTEGER,\n" +
                 "ID_CLIENTE        INTEGER NOT NULL,\n" +
                 "COD_LISTINO       VARCHAR(5),\n" +
                 "OGGETTO           VARCHAR(100),\n" +
                 "REFERENTE         VARCHAR(100),\n" +
                 "NOTE              VARCHAR(2048)\n";

    reCreateTable(db,"ORDINI",SQL);
  }

  private void reCreate_OrdiniRighi(SQLiteDatabase db) {
    String SQL = "_ID          INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "ID_ORDINE         INTEGER NOT NULL,\n" +
            "COD_ART           VARCHAR(25) NOT NULL,\n" +
            "COLORE            VARCHAR(25) NOT NULL,\n" +
            "QUANTITA          DECIMAL(18,2),\n" +
            "PREZZO            DECIMAL(18,2),\n" +
            "TIPO              CHAR(1),\n" +
            "NOTE              VARCHAR(1024)\n";

    reCreateTable(db,"ORDINI_RIGHI",SQL);
  }

  //endregion Create & Update Tables

  @Override
  protected boolean UpdateDBStep(SQLiteDatabase db, int NewVersion) {
    // Step 2 recreates LISTINI and calls AppSyncActivity.clearSyncDate for it, both before the
    // commit. Any other version throws inside the try, is caught by the outer catch and yields
    // false, with nothing committed.
    boolean Result;
    try {

      Result = true;
      db.beginTransaction();
      try {
        switch (NewVersion) {
          case 2:
            // setTransactionSuccessful must follow every statement of a step. Anything thrown
            // before it leaves the step rolled back by the finally below.
            reCreate_Listini(db);
            AppSyncActivity.clearSyncDate("LISTINI");
            db.setTransactionSuccessful();
            break;
          default:
            throw new RuntimeException("Missing Update Step " + NewVersion);


        }
      } finally {
        // Runs on every path, committing only if setTransactionSuccessful was reached.
        db.endTransaction();
      }
    } catch (Exception e) {
      Result = false;
      e.printStackTrace();
    }
    return Result;
  }
}
