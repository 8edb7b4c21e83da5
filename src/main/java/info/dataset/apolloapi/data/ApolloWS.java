/*
 * Client for an HTTP web service. Every call POSTs form-encoded parameters to a page relative to
 * the configured base URL, with retries, cancellation and statistics for each call. CallWS does
 * the transport. The service methods build the parameters (device ID, user name, password and
 * fields for the call), call it, and check mStats to decide whether the text response can be used.
 * Each call replaces mStats, so getStatistics describes only the latest call and must be read
 * before the next one. Static debug fields override the configured URL, credentials and device ID,
 * and can send writes to the log instead of the server.
 */
package info.dataset.apolloapi.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import info.dataset.apolloapi.app.ApolloConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ApolloWS {

    /**
     * When non-null these replace the values from ApolloConfiguration; being static, they affect
     * every instance.
     */
    public static String debugWebServiceUrl = null;
    public static String debugUserName = null;
    public static String debugPassword = null;

    /**
     * When true, getDeviceID returns a fixed literal instead of Build.SERIAL.
     */
    public static boolean debugUseDatasetLegacyDeviceID = false;
    /**
     * When true, ExecuteStatements and updateBlob only log and report Success without contacting
     * the server.
     */
    public static boolean debugExecuteStatementsToLog = false;

    public enum ServiceStatus {Unknown, Canceled, Error, ErrorInWebService, Success}
    public enum UserStatus { Unknown, Valid, Invalid }
    public enum DeviceStatus { Unknown, Enabled, Disabled };

    /**
     * Total number of attempts, not extra retries: 1 means a single attempt, and 0 means no
     * attempt, so a call returns an empty result with fresh statistics. The timeouts are in
     * milliseconds.
     */
    private int mRetryCount = 1;
    private int mConnectionTimeout = 10000;
    private int mReadTimeout = 60000;

    /**
     * Volatile so an Abort from another thread is seen inside the read loops. Each call resets it
     * to false, so an Abort made before a call starts has no effect.
     */
    private volatile boolean mCanceled = false;
    private String lTAG = "ApolloWS";

    private ApolloWSStatistics mStats = new ApolloWSStatistics();
    /**
     * Read once when the instance is built, so changing debugUseDatasetLegacyDeviceID later
     * affects only new instances.
     */
    private String mDeviceID=getDeviceID();

    @SuppressLint("HardwareIds")
    public static String getDeviceID() {
        String Result;
        if (!debugUseDatasetLegacyDeviceID) {
            try {
                Result = Build.SERIAL;
            } catch (Exception ex) {
                ex.printStackTrace();
                Result = "*NO-DEVICE-ID*";
            }
        } else
            Result = "DATASET_LEGACY";

        return Result;
    }

    /**
     * Every service call except getDeviceStatus sends these three fields; later puts with other
     * names add to them.
     */
    private ContentValues createStandardParams(){
        ContentValues Result = new ContentValues();
        Result .put("deviceid", mDeviceID);
        Result .put("username", getUserName());
        Result .put("password", getPassword());
        return Result;
    }

    public String getWebserviceUrl() {
        String Result;

        if (debugWebServiceUrl == null)
            Result = ApolloConfiguration.getWSAddress().trim();
        else
            Result = debugWebServiceUrl;

        String lowerResult = Result.toLowerCase();
        if (!lowerResult.startsWith("http://") && !lowerResult.startsWith("https://"))
            Result = "http://" + Result;

        if (!Result.endsWith("/"))
            Result = Result + "/";

        return Result;
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    public void setRetryCount(int mRetryCount) {
        this.mRetryCount = mRetryCount;
    }

    public int getConnectionTimeout() {
        return mConnectionTimeout;
    }

    public void setConnectionTimeout(int mConnectionTimeout) {
        this.mConnectionTimeout = mConnectionTimeout;
    }

    public int getReadTimeout() {
        return mReadTimeout;
    }

    public void setReadTimeout(int mReadTimeout) {
        this.mReadTimeout = mReadTimeout;
    }

    private String getUserName() {
        String Result;

        if (debugUserName == null)
            Result = ApolloConfiguration.getWSUserName();
        else
            Result = debugUserName;

        return Result;
    }

    private String getPassword() {
        String Result;

        if (debugPassword == null)
            Result = ApolloConfiguration.getWSPassword();
        else
            Result = debugPassword;

        return Result;
    }

    public void Abort() { mCanceled = true; }

    @NonNull
    private String CallWS(String serviceUrl, ContentValues serviceParams) {
        String Result = "";
        int TryLeft = mRetryCount;
        mStats = new ApolloWSStatistics();

        mCanceled = false;
        while ((TryLeft != 0) && (!mCanceled)) {
            try {
                // TryLeft equals mRetryCount only on the first attempt, so the pause comes before
                // the second and later attempts only.
                if (TryLeft != mRetryCount) Thread.sleep(200); //Wait 200 ms before a retry

                // Cleared on each attempt so an earlier attempt's error body does not remain after
                // a failure that has no body.
                Result = "";
                mStats.resetTime();
                mStats.ResponseSize = 0;
                mStats.RequestAttempts++;

                URL url = new URL(getWebserviceUrl() + serviceUrl);

                StringBuilder responseData = new StringBuilder();
                InputStream in;
                Date startTime = new Date();

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(mConnectionTimeout);
                urlConnection.setReadTimeout(mReadTimeout);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                boolean firstParam = true;
                OutputStream oStream = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(oStream, "UTF-8"));
                String requestParams = "";
                // Builds name=value pairs joined by "&" in key-set order. Values are URL-encoded
                // as UTF-8 and names are not, so SQL "a b" is sent as "SQL=a+b".
                for (String pName : serviceParams.keySet())
                {
                    if (firstParam)
                        firstParam =false;
                    else
                        requestParams = requestParams + "&";
                    requestParams = requestParams +
                            pName + "=" + URLEncoder.encode(serviceParams.getAsString(pName), "UTF-8");
                }
                writer.write(requestParams);
                writer.flush();
                writer.close();
                oStream.close();

                Date endTime = new Date();
                // RequestTime covers connecting and sending the body; startTime then moves, so
                // ResponseTime runs from the end of the upload to the end of reading.
                mStats.RequestTime = endTime.getTime()-startTime.getTime();
                startTime = endTime;

                int responseCode = urlConnection.getResponseCode();
                // For a non-200 code the error stream is read, so the server's error text is kept
                // for the status text.
                if (responseCode == HttpURLConnection.HTTP_OK)
                    in = new BufferedInputStream(urlConnection.getInputStream());
                else
                    in = new BufferedInputStream(urlConnection.getErrorStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String responseLine;

                try {
                    // An Abort stops reading between lines; the partial text stays in Result and
                    // the status later becomes Canceled.
                    while (!mCanceled) {
                        if ((responseLine = reader.readLine()) == null) break;
                        mStats.ResponseSize += responseLine.length();
                        // readLine drops line breaks, so a multi-line body is joined without them
                        // and ResponseSize counts characters without the breaks.
                        responseData.append(responseLine);
                    }
                } finally {
                    reader.close();
                }

                Result = responseData.toString();

                endTime = new Date();
                mStats.ResponseTime = endTime.getTime()-startTime.getTime();

                // Thrown only after Result holds the body, so the catch can add it to the status
                // text.
                if (responseCode != HttpURLConnection.HTTP_OK)
                    throw new RuntimeException("SyncError "+responseCode);

                TryLeft = 0;
                mStats.setStatus(ServiceStatus.Success);

            } catch (Exception ex) {
                // For example, HTTP 500 with body "ApolloWsError Bad SQL" gives status
                // ErrorInWebService, text "SyncError 500 - Bad SQL", and a returned result of "Bad
                // SQL".
                mStats.setStatus(ServiceStatus.Error);
                mStats.setStatusText(ex.getMessage());
                if (!TextUtils.isEmpty(Result)) {
                    if (Result.startsWith("ApolloWsError ")) {
                        Result = Result.substring("ApolloWsError ".length());
                        mStats.setStatus(ServiceStatus.ErrorInWebService);
                    }
                    mStats.setStatusText(mStats.getStatusText() + " - " + Result );
                }
                TryLeft -= 1;
            }
        }

        // Canceled overrides any Success or Error that the last attempt set.
        if (mCanceled) mStats.setStatus(ServiceStatus.Canceled);

        return Result;
    }


    //<editor-fold desc="ServiceMethods">
    public boolean Ping(){
        // Success here means only that the server answered with 200 to the status request,
        // whatever device status it returned.
        getDeviceStatus();
        return mStats.getStatus() == ServiceStatus.Success;
    }

    /**
     * Sends only the device ID, without credentials. "1" maps to Disabled, "2" to Enabled, and any
     * other text or a failed call to Unknown.
     */
    public DeviceStatus getDeviceStatus() {
        DeviceStatus Result = DeviceStatus.Unknown;

        ContentValues params = new ContentValues();
        params.put("deviceid", mDeviceID);
        String response = CallWS("JSON/GetDeviceStatus.aspx", params);
        if (mStats.getStatus() == ServiceStatus.Success) {
            if (Objects.equals(response, "1")) Result = DeviceStatus.Disabled;
            if (Objects.equals(response, "2")) Result = DeviceStatus.Enabled;
        }

        return Result;
    }

    /**
     * Same mapping as getDeviceStatus, but the request carries the credentials.
     */
    public UserStatus getUserStatus() {
        UserStatus Result = UserStatus.Unknown;
        ContentValues params = createStandardParams();
        String response = CallWS("JSON/GetUserStatus.aspx", params);
        if (mStats.getStatus() == ServiceStatus.Success) {
            if (Objects.equals(response, "1")) Result = UserStatus.Invalid;
            if (Objects.equals(response, "2")) Result = UserStatus.Valid;
        }
        return Result;
    }

    /**
     * Asks the server for the generator's next value, incremented by 1, and reads the ID column of
     * the first row. It returns 0 when the call fails or no row comes back; a null cursor is
     * allowed because try-with-resources skips closing it.
     */
    public long genID(String generatorName)
    {
        long Result = 0;
        try (ApolloWSCursor c = executeQuery("SELECT GEN_ID(" + generatorName + ",1) AS ID FROM RDB$DATABASE")) {
            if (this.getStatistics().getStatus() == ServiceStatus.Success && c != null) {
                if (c.moveToNext())
                    Result = c.getLong(c.getColumnIndexOrThrow("ID"));
            }
        }

        return Result;
    }

    /**
     * Appends " ROWS startRow TO endRow" to the query. hasMoreData is true only for a full page:
     * rows 1 to 50 with 50 rows returned gives true, and 37 rows gives false. A full last page
     * also gives true, and the next page then comes back empty.
     */
    public ApolloWSCursor executeQuery(String sqlQuery, int startRow, int endRow) {
        ApolloWSCursor Result = executeQuery(sqlQuery + " ROWS " + startRow + " TO " + endRow);
        if (Result != null && getStatistics().getStatus() == ServiceStatus.Success){
            Result.startRow = startRow;
            Result.endRow = endRow;
            Result.hasMoreData = Result.getCount() > 0 && Result.getCount() == endRow - startRow + 1;
        }
        return Result;
    }

    /**
     * The SQL travels as the "SQL" parameter. If the JSON cannot be parsed, the status is set to
     * Error and null is returned, so callers that only check the status still see the failure.
     */
    public ApolloWSCursor executeQuery(String sqlQuery) {
        ApolloWSCursor Result = null;

        ContentValues params = createStandardParams();
        params.put("SQL", sqlQuery);
        String wsResult = CallWS("JSON/ExecuteQueryEx.aspx",params);
        if (mStats.getStatus() == ServiceStatus.Success){
            try {
                Date startTime = new Date();
                JSONObject json = new JSONObject(wsResult);
                Result = new ApolloWSCursor(json);
                mStats.ParseTime = new Date().getTime()-startTime.getTime();
            } catch (JSONException ex) {
                ex.printStackTrace();
                mStats.setStatus(ServiceStatus.Error);
                mStats.setStatusText(ex.getMessage());
            }
        }
        return Result;
    }

    public void ExecuteStatement(String statement){
        ArrayList<String> statements = new ArrayList<String>();
        statements.add(statement);
        ExecuteStatements(statements);
    }

    /**
     * Statements are sent as Statements[0], Statements[1] and so on. dStatements builds numbered
     * 1-based log text such as "[1/2] stmt;" with newlines turned into spaces, and only the debug
     * branch uses it. The result is available only through getStatistics.
     */
    public void ExecuteStatements(ArrayList<String> statements){
        String dStatements = "";
        ContentValues params = createStandardParams();
        for (int i = 0; i< statements.size(); i++) {
            params.put("Statements["+i+"]", statements.get(i));
            dStatements += "\n[" + (i+1) + "/" + statements.size() + "] " + statements.get(i).replace("\n", " ") + ";";
        }
        if (!debugExecuteStatementsToLog)
            CallWS("JSON/ExecuteStatementsEx.aspx",params);
        else {
            // Fresh statistics marked Success let callers go on as if the server had accepted the
            // statements.
            mStats = new ApolloWSStatistics();
            mStats.setStatus(ServiceStatus.Success);
            Log.d(lTAG, "ExecuteStatements (DebugMode)" + dStatements);
        }
    }

    /**
     * Base64.DEFAULT wraps the encoded text with line breaks. Null data leaves the Base64Data
     * parameter out entirely.
     */
    public void updateBlob(String tableName,String fieldName, String whereClause, byte[] data)
    {
        ContentValues params = createStandardParams();
        params.put("TableName", tableName);
        params.put("FieldName", fieldName);
        params.put("WhereClause", whereClause);
        if (data != null)
            params.put("Base64Data", Base64.encodeToString(data,Base64.DEFAULT));

        if (!debugExecuteStatementsToLog)
            CallWS("JSON/UpdateBlobField.aspx",params);
        else {
            mStats = new ApolloWSStatistics();
            mStats.setStatus(ServiceStatus.Success);
            Log.d(lTAG, "UpdateBlob (DebugMode) Table : " + tableName + " - BlobField : " + fieldName + " - Where : " + whereClause + " - Value : " + (data==null?"null":"not null"));
        }
    }

    /**
     * Fetches fileName relative to the base URL with the connection's default method, with no
     * parameters or credentials, and reads raw bytes in 4096-byte chunks. Unlike CallWS there is
     * no pause between attempts. A non-200 code reads no body and leaves Result null.
     */
    public byte[] executeDownload(String fileName)
    {
        byte[] Result = null;
        int TryLeft = mRetryCount;
        mStats = new ApolloWSStatistics();

        mCanceled = false;
        while ((TryLeft != 0) && (!mCanceled)) {
            try {
                Result = null;
                mStats.resetTime();
                mStats.ResponseSize = 0;
                mStats.RequestAttempts++;

                URL url = new URL(getWebserviceUrl() + fileName);

                InputStream in;
                Date startTime = new Date();

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(mConnectionTimeout);
                urlConnection.setReadTimeout(mReadTimeout);
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    in = urlConnection.getInputStream();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] data = new byte[4096];
                    int readed;
                    try {
                        while(!mCanceled) {
                            if ((readed = in.read(data)) == -1) break;
                            buffer.write(data,0,readed);
                        }
                    } finally {
                        in.close();
                    }

                    // After an Abort this holds only the bytes read so far, and the status ends as
                    // Canceled.
                    Result = buffer.toByteArray();
                    mStats.ResponseSize = Result.length;
                }
                Date endTime = new Date();
                mStats.ResponseTime = endTime.getTime()-startTime.getTime();

                if (responseCode != HttpURLConnection.HTTP_OK)
                    throw new RuntimeException("SyncError "+responseCode);

                TryLeft = 0;
                mStats.setStatus(ServiceStatus.Success);

            } catch (Exception ex) {
                mStats.setStatus(ServiceStatus.Error);
                // Appends each attempt's message to the earlier text, so after three failed
                // attempts all three messages are kept.
                mStats.setStatusText(mStats.getStatusText() + " - " + ex.getMessage());
                TryLeft -= 1;
            }
        }

        if (mCanceled) mStats.setStatus(ServiceStatus.Canceled);

        return Result;
    }

    /**
     * Each call replaces the object, so a reference held from an earlier call keeps that call's
     * values.
     */
    public ApolloWSStatistics getStatistics(){
        return mStats;
    }
    //</editor-fold>
}
