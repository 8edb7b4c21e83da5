/*
 * Stores and reads app settings through a content provider at CONTENT_URI, one value per key, and
 * passes change notifications on to registered listeners. Initialize must run first: it keeps the
 * Context that every read and write uses and registers one ContentObserver for the whole URI tree.
 * Until then getters return null and setters do nothing. A write puts the key and value into the
 * update URI's query string, and the observer turns each query parameter name of a notified URI
 * into one listener call with that key. Show opens the settings screen through an implicit intent.
 */
package info.dataset.apolloapi.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;

public class ApolloConfiguration {
    /**
     * Set only by Initialize; while it is null every get returns null and every set is skipped
     * without an error.
     */
    private static Context mContext;
    public static final String CONTENT_AUTHORITY = "info.dataset.apollo.provider.settings";
    public static final Uri CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static String ACTION_SHOW = "info.dataset.apollo.action.Config";
    public static String EXTRA_SECTION_WEBSERVICE = "info.dataset.apollo.SettingsActivity$WebServicePreferenceFragment";
    public static final String KEY_WS_ADDRESS = "ws_address";
    public static final String KEY_WS_USERNAME = "ws_user_name";
    public static final String KEY_WS_PASSWORD = "ws_password";
    public static final String KEY_DEVICE_ENABLED = "device_enabled";
    public static final String KEY_ACTIVATION_KEY = "activation_key";

    /**
     * Kept in registration order; adding the same listener twice makes it notified twice per
     * change, and remove takes out only the first copy.
     */
    private static ArrayList< OnConfigChangeListener> mChangeListeners = new ArrayList<>();

    /**
     * new Handler() binds to the looper of the thread that loads this class, so observer callbacks
     * are delivered on that thread.
     */
    private static ContentObserver mChangeObserver = new ContentObserver(new Handler()){
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            // Only parameter names are used, so a notified URI shaped like the one
            // setConfigurationValue builds, such as ?device_enabled=true, gives one call with
            // "device_enabled", and a URI without a query gives none.
            Set<String> keys = uri.getQueryParameterNames();
            for (String key : keys) {
                NotifyListeners(key);
            }
        }
    };

    public static void Initialize(@NonNull Context context) {
        mContext = context;
        // notifyForDescendants is true, so changes to any path or query under CONTENT_URI reach
        // the observer.
        context.getContentResolver().registerContentObserver(CONTENT_URI, true, mChangeObserver);
    }

    public static void registerChangeListener(OnConfigChangeListener listener) {
        mChangeListeners.add(listener);
    }

    public static void unregisterChangeListener(OnConfigChangeListener listener) {
        mChangeListeners.remove(listener);
    }

    /**
     * TextUtils.isEmpty treats null as empty, so the check also fails before Initialize has run.
     */
    public static boolean isConfigurationValid() {
        boolean Result = true;

        if (TextUtils.isEmpty(getWSAddress())) Result = false;
        if (TextUtils.isEmpty(getWSUserName())) Result = false;
        if (TextUtils.isEmpty(getWSPassword())) Result = false;

        return Result;
    }

    /**
     * Any non-empty sectionName opens the web-service fragment without headers, whatever the name.
     * It returns false when startActivity throws, for example when no activity handles
     * ACTION_SHOW.
     */
    public static boolean Show(Context context, String sectionName) {
        boolean Result = true;
        Intent i = new Intent(ApolloConfiguration.ACTION_SHOW);
        if (!TextUtils.isEmpty(sectionName))
        {
            i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ApolloConfiguration.EXTRA_SECTION_WEBSERVICE);
            i.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        }
        try {
            context.startActivity(i);
        } catch (Exception ex) {
            ex.printStackTrace();
            Result = false;
        }
        return  Result;
    }

    public static String getWSAddress() {return getConfigurationValue(KEY_WS_ADDRESS);}
    public static String getWSUserName() {return getConfigurationValue(KEY_WS_USERNAME);}
    public static String getWSPassword() {return getConfigurationValue(KEY_WS_PASSWORD);}

    /**
     * The value is stored as text; only exactly "true" counts, so null, a missing row or "True"
     * all give false.
     */
    public static boolean getDeviceEnabled() {
        boolean Result = false;
        if (Objects.equals(getConfigurationValue(KEY_DEVICE_ENABLED), "true"))
            Result = true;
        return Result;
    }

    public static void setDeviceEnabled(boolean value)
    {
        // String.valueOf turns the boolean into "true" or "false", which matches the comparison in
        // getDeviceEnabled.
        setConfigurationValue(KEY_DEVICE_ENABLED, value);
    }

    public static String getActivationKey() {return getConfigurationValue(KEY_ACTIVATION_KEY);}
    public static void setActivationKey(String value)
    {
        setConfigurationValue(KEY_ACTIVATION_KEY, value);
    }

    /**
     * Reads CONTENT_URI with the key appended as a path segment and takes the "value" column of
     * the first row. It gives null when not initialized, when there is no row, or when anything
     * throws, including a missing column.
     */
    private static String getConfigurationValue(String key) {
        String Result = null;
        try {
            if (mContext != null) {
                Uri uri = CONTENT_URI.buildUpon().appendPath(key).build();
                Cursor c = mContext.getContentResolver().query(uri, null, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        Result = c.getString(c.getColumnIndexOrThrow("value"));
                    }
                    c.close();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return Result;
    }

    /**
     * The value goes both into the query string, which the observer reads back as the changed key,
     * and into the ContentValues. A null value is stored as the text "null" by String.valueOf.
     */
    private static void setConfigurationValue(String key, Object value) {
        try {
            if (mContext != null) {
                Uri uri = CONTENT_URI.buildUpon().appendQueryParameter(key, String.valueOf(value)).build();
                ContentValues CV = new ContentValues();
                CV.put(key, String.valueOf(value));
                mContext.getContentResolver().update(uri, CV, null, null);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each listener's exception is printed and swallowed, so one failing listener does not stop
     * the rest.
     */
    public static void NotifyListeners(String key) {
        // A copy, so a listener may unregister itself while it is notified.
        for (OnConfigChangeListener l : new ArrayList<>(mChangeListeners)) {
            try {
                l.onChange(key);
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    /**
     * Receives the name of the key that changed; when the change comes from the observer it runs
     * on the observer's Handler thread.
     */
    public interface  OnConfigChangeListener {
        void onChange(String key);
    }
}
