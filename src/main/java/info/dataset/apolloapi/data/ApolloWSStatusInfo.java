/*
 * Value object for comparing and showing server status. Equality covers all four fields, so a new
 * result can be checked against the previous one to see whether anything changed. Show builds a
 * one-button dialog from it.
 */
package info.dataset.apolloapi.data;

import android.app.AlertDialog;
import android.content.Context;

import java.util.Objects;

/**
 * One result of ApolloWSStatusTask: the web service address and the service, device and user
 * status read from it.
 */
public class ApolloWSStatusInfo {

    public String WebServiceName = "";
    public ApolloWS.ServiceStatus ServiceStatus = ApolloWS.ServiceStatus.Unknown;
    public ApolloWS.DeviceStatus DeviceStatus = ApolloWS.DeviceStatus.Unknown;
    public ApolloWS.UserStatus UserStatus = ApolloWS.UserStatus.Unknown;

    /**
     * Two infos are equal when the address and the three statuses all match; the enum fields are
     * compared by identity.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApolloWSStatusInfo)) return false;
        ApolloWSStatusInfo other = (ApolloWSStatusInfo) o;
        // Objects.equals makes a null WebServiceName equal only to another null.
        return Objects.equals(WebServiceName, other.WebServiceName)
                && ServiceStatus == other.ServiceStatus
                && DeviceStatus == other.DeviceStatus
                && UserStatus == other.UserStatus;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal infos hash alike in sets and
        // maps.
        return Objects.hash(WebServiceName, ServiceStatus, DeviceStatus, UserStatus);
    }

    /**
     * Shows the status in a dialog; a null info means no status has arrived yet.
     */
    public static void Show(Context context, ApolloWSStatusInfo info) {
        // Each status enum prints through its toString, one per line after its label.
        String message;
        if (info == null) {
            message = "Stato del server non ancora disponibile.";
        } else {
            message = "Server : " + info.WebServiceName +
                    "\nServizio : " + info.ServiceStatus +
                    "\nDispositivo : " + info.DeviceStatus +
                    "\nUtente : " + info.UserStatus;
        }
        // The dialog is built on the given context, so it needs a context that can show windows.
        // The OK button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle("Stato del Server")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
