/*
 * Uncaught-exception handler that posts a JSON crash report, then passes the exception to the
 * handler that was the default when this object was built. The report holds the device ID, the
 * configured user name and activation key, the app name and version, the exception text, the
 * thread name and the full stack trace. The POST runs on a new thread that the crashing thread
 * waits on for at most 20 seconds. Any failure while building or sending the report is swallowed,
 * so the default handler always gets the exception.
 */
package info.dataset.apolloapi.app;

import info.dataset.apolloapi.data.ApolloWS;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ApolloExceptionHandler implements Thread.UncaughtExceptionHandler {
        private static final String ERROR_REPORT_URL = "http://updates.vendor.example/Crash_Report/Android_Report.aspx";
        /**
         * Captured at construction, so it is whichever handler was default then. A second instance
         * built after the first was installed would chain to the first.
         */
        private Thread.UncaughtExceptionHandler mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        private String mAppName = "";
        private String mAppVersion = "";

        public ApolloExceptionHandler(String appName, String appVersion) {
            mAppName = appName;
            mAppVersion = appVersion;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            try {
                // These values come from ApolloConfiguration, so they are null if it was never
                // initialized. JSONObject.put with a null value leaves that field out of the
                // report.
                final String deviceID = ApolloWS.getDeviceID();
                final String userName =ApolloConfiguration.getWSUserName();
                final String activationKey = ApolloConfiguration.getActivationKey();

                final StringWriter sw = new StringWriter();
                // Printing into a StringWriter keeps the whole trace, including causes, as one
                // string.
                try (PrintWriter pw = new PrintWriter(sw)) {
                    e.printStackTrace(pw);
                }

                final JSONObject crashData = new JSONObject();
                crashData.put("DeviceID", deviceID);
                crashData.put("UserName", userName);
                crashData.put("ActivationKey", activationKey);
                crashData.put("ApplicationName", mAppName);
                crashData.put("ApplicationVersion", mAppVersion);
                crashData.put("Exception", e.toString());
                crashData.put("ThreadName", t.getName());
                crashData.put("StackTrace", sw.toString());

                // The Runnable reads crashData, which is final, so the report is fully built
                // before the thread starts.
                Thread sendCrashReportThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            URL url = new URL(ERROR_REPORT_URL);
                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setDoOutput(true);
                            urlConnection.setRequestMethod("POST");
                            urlConnection.setUseCaches(false);
                            urlConnection.setConnectTimeout(10000);
                            urlConnection.setReadTimeout(10000);
                            urlConnection.setRequestProperty("Content-Type", "application/json");
                            urlConnection.connect();
                            // No charset is given, so the JSON text is written in the platform
                            // default charset.
                            OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                            out.write(crashData.toString());
                            out.close();
                            // Reading the response code finishes the request; the server's answer
                            // is not used.
                            urlConnection.getResponseCode();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                sendCrashReportThread.start();
                // The default handler ends the process, so the report is waited for first, at
                // most as long as its connect and read timeouts.
                sendCrashReportThread.join(20000);
            } catch (Exception ignored) {
            }
            // Reached even after a failed report, because the outer catch also swallows an
            // InterruptedException from join.
            mDefaultHandler.uncaughtException(t, e);

        }
    }
