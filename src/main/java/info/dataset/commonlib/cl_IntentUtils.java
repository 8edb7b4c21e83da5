package info.dataset.commonlib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Intent related Utils
 */
public class cl_IntentUtils {

    /**
     * {@link android.content.Intent} to open an existing file, by choosing the correct package by file extension
     * @param context app context
     * @param filePathName File to open
     * @return null if no handling application exists for the specific file
     */
    public static Intent openFileIntent(Context context, final String filePathName) {
        // Null comes back in two cases: the extension has no known MIME type, or no installed
        // activity resolves the intent. Callers must check before calling startActivity.
        Intent Result = null;
        // The extension comes back lowercased. A name without a dot gives a null extension.
        final String fileExtension = cl_Utils.getFileExtension(filePathName);
        final MimeTypeMap mime = MimeTypeMap.getSingleton();
        final String type = mime.getMimeTypeFromExtension(fileExtension);
        if( !TextUtils.isEmpty(type) ) {
            Intent I = new Intent();
            I.setAction(android.content.Intent.ACTION_VIEW);
            I.setDataAndType(Uri.fromFile(new File(filePathName)), type);
            // setFlags replaces any earlier flags. NEW_TASK lets the intent be started from a
            // non-Activity context.
            I.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The intent checked here is the one returned, so action, data, type and flags must
            // all be set before this check.
            if( context.getPackageManager().queryIntentActivities(I, 0).size() > 0 ) {
                Result = I;
            }
        }
        return Result;
    }

    /**
     * {@link android.content.Intent} to edit an existing file, by choosing the correct package by file extension
     * @param context app context
     * @param filePathName File to edit
     * @return null if no handling application exists for the specific file
     */
    public static Intent editFileIntent(Context context, final String filePathName) {
        Intent Result = null;
        final String fileExtension = cl_Utils.getFileExtension(filePathName);
        final MimeTypeMap mime = MimeTypeMap.getSingleton();
        final String type = mime.getMimeTypeFromExtension(fileExtension);
        if( !TextUtils.isEmpty(type) ) {
            Intent I = new Intent();
            I.setAction(android.content.Intent.ACTION_EDIT);
            I.setDataAndType(Uri.fromFile(new File(filePathName)), type);
            I.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if( context.getPackageManager().queryIntentActivities(I, 0).size() > 0 ) {
                Result = I;
            }
        }
        return Result;
    }

    /**
     * {@link android.content.Intent} to send an existing file, by choosing the correct email app
     * @param context app context
     * @param filePathName File to send
     * @param emailAddress Address to use as default, non-empty string required in order to add it
     * @param subject Subject of email, non-empty string required in order to add it
     * @param body Text in the body of the mail, non-empty string required in order to add it
     * @return null if no handling application exists for the specific file
     */
    public static Intent sendEmailFileIntent(Context context, final String filePathName, final String emailAddress, final String subject, final String body) {
        Intent Result = null;
        final String fileExtension = cl_Utils.getFileExtension(filePathName);
        final MimeTypeMap mime = MimeTypeMap.getSingleton();
        final String type = mime.getMimeTypeFromExtension(fileExtension);
        if( !TextUtils.isEmpty(type) ) {
            Intent I = new Intent();
            // The extension's MIME type only decides whether an intent is built at all. The intent
            // itself is typed text/plain.
            I.setType("text/plain");
            I.setAction(android.content.Intent.ACTION_SEND);
            // Each extra is added only when it is non-empty. EXTRA_EMAIL takes a String array, not
            // a single String.
            if( !TextUtils.isEmpty(emailAddress) ) {
                I.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
            }
            if( !TextUtils.isEmpty(subject) ) {
                I.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            }
            if( !TextUtils.isEmpty(body) ) {
                I.putExtra(android.content.Intent.EXTRA_TEXT, body);
            }
            I.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(filePathName)));
            I.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PackageManager pm = context.getPackageManager();
            if( pm.queryIntentActivities(I, 0).size() > 0 ) {
                Result = I;
            }
        }
        return Result;
    }
}
