/*
 * Polls the web service at a fixed interval on the thread pool, reporting service, device and user
 * status and refreshing the stored activation key. Start must be called with an interval and a
 * callback. The loop in doInBackground runs until Stop cancels it; while paused it skips its work
 * but still sleeps. Each status snapshot goes through publishProgress to onProgressUpdate on the
 * UI thread, which updates the stored device-enabled flag, fires the optional enable/disable
 * listeners, then calls the main callback.
 */
package info.dataset.apolloapi.data;

import android.os.AsyncTask;
import android.text.TextUtils;

import info.dataset.apolloapi.app.ApolloConfiguration;

/**
 * Checks ApolloWS status info in background and fires events on changes, response time updates etc.
 */

public class ApolloWSStatusTask extends AsyncTask<String, ApolloWSStatusInfo, Void> {

    public interface NotifyResult {
        public void onWSStatusResult(ApolloWSStatusInfo wsInfo);
    }

    private ApolloWS WS;

    private boolean mPaused = false;
    private int     mInterval = 0;
    private NotifyResult mCallBack;

    private NotifyResult eventDeviceEnabled = null;
    private NotifyResult eventDeviceDisabled = null;

    private int mDeviceEnableCheckCount = 0;

    public static final int EVENT_DEVICE_DISABLED = 0;
    public static final int EVENT_DEVICE_ENABLED = 1;

    /**
     * The interval is in milliseconds, from 500 to 60000 inclusive. Both checks run before the
     * task is launched, so a bad call never starts polling.
     */
    public void Start(int interval, NotifyResult callBack) {

        if (interval < 500 || interval > 60000) throw new RuntimeException("Invalid interval. Interval must be between 500 and 60000");
        if (callBack == null) throw new RuntimeException("Callback is required.");

        mInterval = interval;
        mCallBack = callBack;

        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

    }

    /**
     * Passing null clears a listener; any event code other than the two constants throws.
     */
    public void setEventListener(int eventType, NotifyResult callBack) {

        switch (eventType) {
            case EVENT_DEVICE_DISABLED:
                eventDeviceDisabled = callBack;
                break;
            case EVENT_DEVICE_ENABLED:
                eventDeviceEnabled = callBack;
                break;
            default:
                throw new RuntimeException("Unknown Event type");
        }

    }

    /**
     * Pausing does not end the loop; it keeps sleeping and skips checks until Resume.
     */
    public void Pause() {
        mPaused = true;
    }

    public void Resume() {
        mPaused = false;
    }

    /**
     * Abort interrupts a request in progress, and cancel(true) interrupts the sleep, so the loop
     * exits at its next isCancelled check.
     */
    public void Stop() {

        if (WS!=null) {
            WS.Abort();
        }

        this.cancel(true);

    }

    @Override
    protected Void doInBackground(String... params) {

        WS = new ApolloWS();

        // Start always sets an interval of at least 500, so once started this loop runs until the
        // task is cancelled.
        while(!isCancelled() && mInterval > 0) {

            try {

                if (!mPaused) {

                    ApolloWSStatusInfo ssInfo = new ApolloWSStatusInfo();

                    // --- get connection status info from ws

                    ssInfo.WebServiceName = WS.getWebserviceUrl();
                    ssInfo.DeviceStatus   = WS.getDeviceStatus();
                    ssInfo.ServiceStatus  = WS.getStatistics().getStatus();

                    // User status is only queried when the service answered and the device is
                    // enabled. The service status is read again afterwards so it reflects that
                    // later call.
                    if (ssInfo.ServiceStatus == ApolloWS.ServiceStatus.Success &&
                            ssInfo.DeviceStatus == ApolloWS.DeviceStatus.Enabled) {

                        ssInfo.UserStatus = WS.getUserStatus();
                        ssInfo.ServiceStatus = WS.getStatistics().getStatus();

                    }

                    // --- update status info UI

                    this.publishProgress(ssInfo);

                    // --- Check for device changes

                    ApolloWSCursor c = WS.executeQuery("SELECT FIRST 1 DB_ACTIVATION_CODE FROM SYSTEM_CFG");

                    // The key is refreshed only after a successful query that returned at least
                    // one row; an empty key leaves the stored value as it was.
                    if (WS.getStatistics().getStatus() == ApolloWS.ServiceStatus.Success && c!= null && c.moveToFirst()) {

                        String activationKey = c.getString(c.getColumnIndexOrThrow("DB_ACTIVATION_CODE"));

                        if (!TextUtils.isEmpty(activationKey)) {

                            String fmtActivationKey = "";
                            // Inserts a dash before every fourth character; for example,
                            // "0123456789" becomes "0123-4567-89".
                            for (int i = 0; i < activationKey.length(); i++) {

                                if (i > 0 && i % 4 == 0) {
                                    fmtActivationKey += "-";
                                }
                                fmtActivationKey += activationKey.charAt(i);
                            }

                            ApolloConfiguration.setActivationKey(fmtActivationKey);

                        }

                    }
                    if (c != null) c.close();

                }

            } catch (Exception e) {
                // Exceptions are logged per round, so one failed poll does not end the loop.
                e.printStackTrace();
            }

            try {
                // cancel(true) interrupts this sleep; the exception is ignored and the loop
                // condition then ends the task.
                Thread.sleep(mInterval);
            } catch (Exception e) {}

        }

        return null;

    }

    @Override
    protected void onProgressUpdate(ApolloWSStatusInfo... values) {

        try {

            super.onProgressUpdate(values);

            ApolloWSStatusInfo wsInfo = values[0];

            // --- check device action

            if (wsInfo.DeviceStatus == ApolloWS.DeviceStatus.Disabled) {
                // The disabled state is applied, and its listener fired, on every Disabled report,
                // not only on a change.
                ApolloConfiguration.setDeviceEnabled(false);
                if (eventDeviceDisabled != null) eventDeviceDisabled.onWSStatusResult(wsInfo);
            }

            if (wsInfo.DeviceStatus == ApolloWS.DeviceStatus.Enabled) {

                if (! ApolloConfiguration.getDeviceEnabled()) {

                    // Enabling needs two Enabled reports while the stored flag is off, and the
                    // count resets only when the flag flips, so a single report does not re-enable
                    // the device.
                    mDeviceEnableCheckCount++;

                    if (mDeviceEnableCheckCount >= 2) {
                        mDeviceEnableCheckCount = 0;
                        ApolloConfiguration.setDeviceEnabled( true );
                        if (eventDeviceEnabled != null) eventDeviceEnabled.onWSStatusResult(wsInfo);
                    }
                }
            }

            // The main callback runs after the device handling, for every report; an exception
            // from any callback here is caught and logged.
            mCallBack.onWSStatusResult(wsInfo);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
