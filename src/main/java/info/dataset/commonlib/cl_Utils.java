package info.dataset.commonlib;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Common utility class that will have convenience methods for app specific tasks.
 */
public final class cl_Utils {

    /**
     * Returns a String quoted and with single quotes duplicated and ready for a SQL
     *
     * @param Value Value
     * @return String
     */
    public static String QuotedStr(String Value) {
        // Null becomes an empty quoted literal ''. Embedded quotes are doubled, so it's becomes
        // 'it''s'.
        String Result = Value == null ? "" : Value;
        return "'" + Result.replace("'", "''") + "'";
    }

    /**
     * @param value String to be tested for null or whitespaces
     * @return True if String is null or whitespaces (empty)
     */
    public static boolean isEmptyOrWhiteSpace(String value) {
        // trim() strips every char up to and including space, so null, "" and " \t\n" all count as
        // empty.
        return value == null || TextUtils.isEmpty(value.trim());
    }

    /**
     * Convenience method that returns a String quoted and with single quotes duplicated and ready for a SQL field assignment.
     * Word 'NULL' instead of quoted value will be used for null or empty strings. {@link #QuotedStrNull(String, boolean)}
     *
     * @param Value Value
     * @return String
     */
    public static String QuotedStrNull(String Value) {
        return QuotedStrNull(Value, false);
    }

    /**
     * Convenience method that returns a String quoted and with single quotes duplicated and ready for a SQL field assignment or comparison.
     * Word 'NULL' instead of quoted value will be used for null or empty strings and optionally use 'IS' instead of '='
     *
     * @param Value        Value
     * @param IncludeIS_EQ Boolean that indicates whether '=' or 'IS' will be used on comparison
     * @return String
     */
    public static String QuotedStrNull(String Value, boolean IncludeIS_EQ) {
        String Result;
        // Null and "" give an unquoted NULL, while whitespace-only input is quoted. With
        // IncludeIS_EQ, "" gives " IS NULL" and "a" gives " = 'a'".
        if( TextUtils.isEmpty(Value) ) {
            Result = "NULL";
            if( IncludeIS_EQ ) Result = " IS " + Result;
        } else {
            Result = QuotedStr(Value);
            if( IncludeIS_EQ ) Result = " = " + Result;
        }
        return Result;
    }

    /**
     * Returns a String quoted, ready for a SQL field assignment, with date in sql safe format 'MM/dd/yyyy',
     * @param date Calendar object representing the date/time
     * @return String
     */
    @SuppressWarnings("WeakerAccess")
    public static String CalendarToSQLDate(Calendar date) {
        String Result = null;
        if( date != null ) {
            // Locale.US keeps the digits Latin whatever the device's locale. Each call builds its
            // own formatter, so no instance is shared between threads.
            SimpleDateFormat DF = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            Result = DF.format(date.getTime());
        }
        // A null date yields an unquoted NULL, never 'null'.
        return QuotedStrNull(Result);
    }

    /**
     * Returns a String quoted, ready for a SQL field assignment, with time in sql safe format 'HH:mm:ss.SSS',
     * @param date Calendar object representing the date/time
     * @return String
     */
    @SuppressWarnings("WeakerAccess")
    public static String CalendarToSQLTime(Calendar date) {
        String Result = null;
        if( date != null ) {
            // Three S letters write milliseconds as the fraction of a second: 5 ms gives "005"
            // and 123 ms gives "123".
            SimpleDateFormat TF = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
            Result = TF.format(date.getTime());
        }
        return QuotedStrNull(Result);
    }

    /**
     * Returns a String quoted, ready for a SQL field assignment, with date in sql safe format 'MM/dd/yyyy HH:mm:ss.SSS',
     * @param date Calendar object representing the date/time
     * @return String
     */
    @SuppressWarnings("WeakerAccess")
    public static String CalendarToSQLDateTime(Calendar date) {
        String Result = null;
        if( date != null ) {
            SimpleDateFormat DF = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            SimpleDateFormat TF = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
            // Both parts format the same getTime() value, so date and time come from one instant,
            // joined by a single space.
            Result = DF.format(date.getTime()) + " " + TF.format(date.getTime());
        }
        return QuotedStrNull(Result);
    }

    /**
     * Check permission to use a feature, without requesting it
     * Requires the permission to be declared in AndroidManifest
     * @param activity    Activity from where the check is done
     * @param permission  String representing the permission as defined by constant fields in {@link android.Manifest.permission}
     * @return true if all permissions are already granted
     */
    @SuppressWarnings("SameParameterValue")
    public static boolean CheckPermission(@NonNull Activity activity, @NonNull final String permission) {
        return CheckPermissions(activity, new String[]{permission});
    }

    /**
     * Check and request permission to use a feature
     * Requires the permission to be declared in AndroidManifest
     * The resulting message (by override of {@link android.app.Activity#onRequestPermissionsResult(int, String[], int[])}) should call method {@link #CheckPermission(Activity, String)}
     * @param activity      Activity from where the request is done
     * @param permission    String representing the permission to be requested as defined by constant fields in {@link android.Manifest.permission}
     * @param askPermission If true the request for permission is done, otherwise only a check is done
     * @return true if all permissions are already granted
     */
    public static boolean CheckPermission(@NonNull Activity activity, @NonNull final String permission, boolean askPermission) {
        return CheckPermissions(activity, new String[]{permission}, askPermission);
    }

    /**
     * Check array of permissions to use a feature, without requesting them
     * @param activity      Activity from where the check is done
     * @param permissions   String[] representing the permissions as defined by constant fields in {@link android.Manifest.permission}
     * @return true if all permissions are already granted
     */
    @SuppressWarnings("SameParameterValue")
    public static boolean CheckPermissions(@NonNull Activity activity, @NonNull final String[] permissions) {
        // askPermissions false makes this a pure check with no prompt.
        return CheckPermissions(activity, permissions, false);
    }

    /**
     * Check and request array of permissions to use a feature
     * The resulting message (by override of {@link android.app.Activity#onRequestPermissionsResult(int, String[], int[])}) should call method {@link #CheckPermissions(Activity, String[])}
     * @param activity       Activity from where the request is done
     * @param permissions    String[] representing the permissions to be requested as defined by constant fields in {@link android.Manifest.permission}
     * @param askPermissions If true the request for permission is done, otherwise only a check is done
     * @return true if all permissions are already granted
     */
    public static boolean CheckPermissions(@NonNull Activity activity, @NonNull final String[] permissions, boolean askPermissions) {
        // Only denied permissions are collected. An empty array returns true.
        ArrayList<String> MissingPermissions = new ArrayList<>();
        for( String permission : permissions ) {
            if( ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED ) MissingPermissions.add(permission);
        }
        if( MissingPermissions.size() > 0 && askPermissions ) {
            // requestPermissions returns at once and reports later through
            // onRequestPermissionsResult with request code 0. The caller checks again there.
            ActivityCompat.requestPermissions(activity, MissingPermissions.toArray(new String[1]), 0);
            MissingPermissions.clear();
            for( String permission : permissions ) {
                if( ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED ) MissingPermissions.add(permission);
            }
        }
        // True only when every permission was granted at the last check.
        return MissingPermissions.size() == 0;
    }

    /**
     * Utility method to obtain the extension portion of a file name
     * @param FileName Complete file name
     * @return Extension portion
     */
    public static String getFileExtension(String FileName) {
        String Result = null;
        if( !TextUtils.isEmpty(FileName) ) {
            // Splits on a literal dot. "a.B.PDF" gives "pdf". "name" and "name." give null,
            // because split drops trailing empty parts. ".bashrc" gives "bashrc".
            String[] filenameArray = FileName.split("\\.");
            if( filenameArray.length > 1 ) {
                Result = filenameArray[filenameArray.length - 1].toLowerCase();
            }
        }
        return Result;
    }

    /**
     * Obtains appropriate available app icon for this type of file
     * @param context       Application context where the icon will be displayed
     * @param fileExtension Extension of the file
     * @return drawable for the file type, null if not available
     */
    public static Drawable getFileTypeIcon(Context context, final String fileExtension) {
        Drawable Result = null;
        final MimeTypeMap mime = MimeTypeMap.getSingleton();
        final String type = mime.getMimeTypeFromExtension(fileExtension);
        if( !TextUtils.isEmpty(type) ) {
            Intent I = new Intent();
            I.setAction(android.content.Intent.ACTION_VIEW);
            // The placeholder name only carries the extension, so the intent can resolve; the file
            // need not exist.
            I.setDataAndType(Uri.fromFile(new File("dummy_name." + fileExtension)), type);
            I.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> matches = pm.queryIntentActivities(I, 0);
            if( matches.size() > 0 ) {
                // The icon of the first match is used, in the order PackageManager returns them.
                ResolveInfo res = matches.get(0);
                Result = res.loadIcon(pm);
            }
        }
        return Result;
    }

    /**
     * Returns String representation of a floating point value
     * @param value     number to be represented as String
     * @param nDecimals Number of decimals to show
     * @return String representation of value
     */
    public static String FormatFloat(Float value, int nDecimals) {
        String Result = null;
        if( value != null ) {
            // The decimal separator follows the default locale, without grouping, so the text
            // reads back as the same value. For 1234.5 with 2 decimals: "1234.50" in US English,
            // "1234,50" in German. Equal min and max fix the decimal count. Null input returns null.
            DecimalFormat NumFmt = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
            NumFmt.setGroupingUsed(false);
            NumFmt.setMinimumFractionDigits(nDecimals);
            NumFmt.setMaximumFractionDigits(nDecimals);
            Result = NumFmt.format(value);
        }
        return Result;
    }

    /**
     * Get App version (from app manifest), to be shown in the app/UI
     * @param context       Context
     * @return Package version name
     */
    public static String getAppVersion(Context context) {
        String Result = "";

        PackageManager manager = context.getPackageManager();
        try {
            // Falls back to versionCode when versionName is empty. Any lookup failure leaves "".
            PackageInfo apkInfo = manager.getPackageInfo(context.getPackageName(), 0);
            Result = apkInfo.versionName;
            if( TextUtils.isEmpty(Result) ) {
                Result = String.valueOf(apkInfo.versionCode);
            }
        } catch( Exception ignored ) {
            // No need to inform, just throw this info
        }

        return Result;
    }

    /**
     * Text String to Clipboard.
     *
     * @param context  Context
     * @param label    Label to be used by Clipboard display.
     * @param textToCopy Text to be copied to Clipboard.
     */
    @SuppressWarnings("WeakerAccess")
    public static void copyToClipboard(Context context, String label, String textToCopy) {
        // The label is what clipboard UIs show. Only plain text is stored.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, textToCopy);
        //noinspection ConstantConditions
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Returns a String with information encoded in a "plain" representation.
     * Method {@link #DecodeStr(String)} shall be used to convert back to "normal" string.
     * This is not a protection mechanism for information but rather a means for this information
     * to be "hidden" from casual observation.
     * @param AString String to be encoded
     * @return encoded String
     */
    public static String EncodeStr(final String AString) {
        return cryptStr(AString, true);
    }

    /**
     * Decodes a "plain" encoded string. {@link #EncodeStr(String)}
     * @param AString String to be decoded
     * @return decoded String
     */
    public static String DecodeStr(final String AString) {
        return cryptStr(AString, false);
    }

    /**
     * Encode offsets each char from '0', shifts it by a position-dependent Sh and maps it into
     * Key. Decode finds the char in Key and undoes the shift. Chars outside the mapping pass
     * through unchanged. Encoder and decoder must share Key and the Sh formula.
     */
    private static String cryptStr( final String AString, final boolean Crypt ) {
        final String Key = "ZC;VN<:MueL0K>JHyt8rGFD91S+AER]TY?2U=I)OPzx*cv3\\bn[mp4oiXwq@as_5d(fQWghBj6k7l";
        final int KeyLen = Key.length();
        String Result = "";
        // Null input encodes and decodes to "".
        String TempStr = (AString == null ? "" : AString);
        // Marker handling is mirrored. Decode restores "$-" and "-$" before the loop, and encode
        // writes them after it.
        if( !Crypt ) {
            // Recover blanks and fullstops
            TempStr = TempStr.replace("$-"," ").replace("-$",".");
        }

        final int SLen = TempStr.length();
        for( int i = 0; i < SLen; i++ ) {
            // Sh = floor(sqrt(2*(i+1))). For positions 0 to 4 this is 1, 2, 2, 2, 3, so one char
            // encodes differently depending on where it sits.
            final int Sh = (int)Math.sqrt(2*(i+1));
            if( Crypt ) {
                // Chars below '0' give a negative Index and are copied as they are.
                int Index = ((int)TempStr.charAt(i))-((int)'0');
                if( (Index >= 0) && (Index < KeyLen) ) {
                    Result = Result + Key.charAt( (Index+Sh) % KeyLen );
                } else {
                    Result = Result + TempStr.charAt(i);
                }
            } else {
                int Index = Key.indexOf( TempStr.charAt(i) );
                // Adding KeyLen before subtracting keeps the value non-negative before the modulo.
                // Sh % KeyLen keeps the subtraction within range on long strings.
                int Shifted = (Index + KeyLen - (Sh % KeyLen)) % KeyLen;
                char c = (char)(((int)'0')+Shifted);
                // Characters not found in the key are kept unchanged
                if( (Index >= 0) && (Index < KeyLen) ) {
                    Result = Result + c;
                } else {
                    Result = Result + TempStr.charAt(i);
                }
            }
        }

        // Spaces and dots in the output become two-char markers, so encoded text is longer than
        // its input.
        if( Crypt ) {
            // Replace blanks and fullstops
            Result = Result.replace(" ", "$-").replace(".", "-$");
        }
        return Result;
    }
}
