/*
 * Keeps the application context and a single AppDataBase in static fields set in onCreate, reached
 * through static getters, and looks up article prices from that database. Both getters return null
 * until onCreate has run.
 */
package info.dataset.evolutiontexfiera;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.apolloapi.app.ApolloExceptionHandler;
import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.commonlib.cl_Utils;

public class MainApplication extends Application {
  @SuppressLint("StaticFieldLeak")
  private static AppDataBase mDataBase;

  public static String DEBUG_SYNC = "N";
	public static boolean DEBUG_WS = false;
  @SuppressLint("StaticFieldLeak")
  private static Context mContext = null;

  public static Context getAppContext() {
    return mContext;
  }

  public static AppDataBase getAppDataBase() {
    return mDataBase;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    mContext = getApplicationContext();

    // Installed before anything else, so errors later in startup also reach
    // ApolloExceptionHandler.
    Thread.setDefaultUncaughtExceptionHandler(new ApolloExceptionHandler(getResources().getString(R.string.app_name), cl_Utils.getAppVersion(mContext)));

		// The web service debug settings are set and a toast shown only when DEBUG_WS is true.
		if (DEBUG_WS) {
			ApolloWS.debugWebServiceUrl = "203.0.113.10:8080";
			ApolloWS.debugUserName = "administrator";
			ApolloWS.debugPassword = "DEBUG_PASSWORD";
			Toast.makeText(mContext, "Using ApolloWS in debug mode", Toast.LENGTH_LONG).show();
		}

    // Created before the configuration is initialised; every getAppDataBase caller relies on this
    // having run.
    mDataBase = new AppDataBase();

    ApolloConfiguration.Initialize(mContext);
  }

  public static float getPrezzoArticolo(String codArt, String colore, String codListino) {
    // Looks up the price by price list, article and colour.
    float Result = getAppDataBase().ExecuteScalarFloat("SELECT PREZZO FROM PREZZI_ARTICOLO WHERE COD_LISTINO = " + cl_Utils.QuotedStr(codListino) + " AND COD_ART = " + cl_Utils.QuotedStr(codArt) + " AND COLORE = "+cl_Utils.QuotedStr(colore));
    // Fall back to the article price without a specific colour
    if (Result==0F)
      Result = getAppDataBase().ExecuteScalarFloat("SELECT PREZZO FROM PREZZI_ARTICOLO WHERE COD_LISTINO = " + cl_Utils.QuotedStr(codListino) + " AND COD_ART = " + cl_Utils.QuotedStr(codArt) + " AND COLORE IS NULL");
    return Result;
  }
}
