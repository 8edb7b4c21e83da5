package info.dataset.commonlib;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import info.dataset.commonlib.data.cl_SpinnerAdapter;
import info.dataset.commonlib.data.cl_SpinnerCursorAdapter;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Common utility class that will help manage generic tasks like values and content of controls.
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue", "SpellCheckingInspection"})
public class cl_ViewUtils {

    /**
     * @param activity Activity containing the views
     * @param viewId   ID of the view (TextView, inherited Spinner or CheckBox) for which to return value (if available)
     * @return Value of the view, null if there's no support available for this (generic) type of view
     * For support of CheckBox the flags represent the string values stored in cl_ViewUtils.checkBoxValueChecked (or cl_ViewUtils.checkBoxValueUnChecked for false)
     */
    @SuppressWarnings("unused")
    public static String getViewValue(Activity activity, final int viewId) {
        // The root is the first child of android.R.id.content, the inflated layout. It exists only
        // after setContentView.
        ViewGroup rootView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return getViewValue(rootView, viewId);
    }

    /**
     * @param rootView ViewGroup containing the views
     * @param viewId   ID of the view (TextView, inherited Spinner or CheckBox) for which to return value (if available)
     * @return Value of the view, null if there's no support available for this (generic) type of view
     * For support of CheckBox the flags represent the string values stored in cl_ViewUtils.checkBoxValueChecked (or cl_ViewUtils.checkBoxValueUnChecked for false)
     */
    @SuppressWarnings("unused")
    public static String getViewValue(ViewGroup rootView, final int viewId) {
        // An id that isn't found gives a null view, so the result is null.
        View v = rootView.findViewById(viewId);
        return getViewValue(v);
    }

    // These are mutable statics shared by every read and write. Changing them changes the flags
    // stored for all checkboxes, so both directions must use the same values.
    public static String checkBoxValueChecked = "S";
    public static String checkBoxValueUnChecked = "N";

    /**
     * @param v View for which to return value (if available)
     * @return Value of the view, null if there's no support available for this (generic) type of view
     * For support of CheckBox the flags represent the string values stored in cl_ViewUtils.checkBoxValueChecked (or cl_ViewUtils.checkBoxValueUnChecked for false)
     */
    public static String getViewValue(View v) {
        String Result = null;
        if( v instanceof CheckBox ) {
            // Checkbox is descendant of TextView, so TextView is tested after
            Result = checkBoxValueUnChecked;
            if( ((CheckBox) v).isChecked() )
                Result = checkBoxValueChecked;
        } else if( v instanceof Spinner ) {
            Spinner spinner = (Spinner) v;
            SpinnerAdapter adapter = spinner.getAdapter();
            // Only spinners backed by cl_SpinnerAdapter give a value. Any other adapter gives
            // null.
            if( adapter instanceof cl_SpinnerAdapter) {
                Result = ((cl_SpinnerAdapter) adapter).getKeyValue();
            }
        } else if( v instanceof TextView ) {
            // Uses String.valueOf, so an empty field gives "" rather than null.
            Result = String.valueOf(((TextView) v).getText());
        }
        return Result;
    }

    /**
     * @param activity Activity containing the views
     * @param viewId ID of the view (TextView, inherited Spinner or CheckBox) for which to set value
     * @param Text Text to display
     * @return true if it was possible to find a view of the requested type
     */
    @SuppressWarnings("unused")
    public static boolean setViewValue(Activity activity, final int viewId, CharSequence Text) {
        ViewGroup rootView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return setViewValue(rootView, viewId, Text);
    }

    /**
     * @param rootView ViewGroup containing the views
     * @param viewId ID of the view (TextView, inherited Spinner or CheckBox) for which to set value
     * @param Text Text to display
     * @return true if it was possible to find a view of the requested type
     */
    @SuppressWarnings("unused")
    public static boolean setViewValue(ViewGroup rootView, final int viewId, CharSequence Text) {
        View v = rootView.findViewById(viewId);
        return setViewValue(v, Text);
    }

    /**
     *
     * @param v View for which to set value
     * @param Text  Text to display
     * @return true if it was possible to find a view of the requested type
     */
    public static boolean setViewValue(View v, CharSequence Text) {
        // True for any CheckBox, Spinner or TextView, even when a spinner's adapter accepts
        // nothing. False for null and for other view types.
        boolean Result = true;
        if( v instanceof CheckBox ) {
            // Anything but a String equal to checkBoxValueChecked unchecks the box. That includes
            // null and non-String CharSequences such as spans.
            if( Objects.equals(Text, checkBoxValueChecked) ) {
                ((CheckBox) v).setChecked(true);
            } else {
                ((CheckBox) v).setChecked(false);
            }
        } else if( v instanceof Spinner ) {
            Spinner spinner = (Spinner) v;
            Adapter adapter = spinner.getAdapter();
            // Text must be a String here. The cast throws ClassCastException for other
            // CharSequence types.
            if( adapter instanceof cl_SpinnerAdapter) {
                ((cl_SpinnerAdapter) adapter).setKeyValue((String) Text);
            }
        } else if( v instanceof TextView ) {
            ((TextView) v).setText(Text);
        } else {
            Result = false;
        }
        return Result;
    }

    /**
     * @param activity Activity containing the views
     * @param id Id of the checkbox to set
     * @param checked Checked status
     */
    public static void setViewChecked(Activity activity, int id, boolean checked) {
        // Searches the whole activity. A missing id or a view that isn't a CheckBox is ignored.
        View v = activity.findViewById(id);
        if( v instanceof CheckBox ) {
            ((CheckBox) v).setChecked(checked);
        }
    }

    /**
     * Fills data for a Spinner, using a {@link cl_SpinnerCursorAdapter}.
     *
     * @param activity Activity containing or descending from ViewGroup
     * @param spinnerId ID of Spinner
     * @param data Cursor result to get data from
     * @param keyField Field in table which is a primary/unique key
     * @param displayField Field with data to be displayed
     */
    public static void setSpinnerSource(Activity activity, int spinnerId, Cursor data, String keyField, String displayField) {
        ViewGroup rootView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        setSpinnerSource(rootView, spinnerId, data, keyField, displayField);
    }

    /**
     * Fills data for a Spinner, using a {@link cl_SpinnerCursorAdapter}.
     *
     * @param rootView ViewGroup containing or descending from ViewGroup
     * @param spinnerId ID of Spinner
     * @param data Cursor result to get data from
     * @param keyField Field in table which is a primary/unique key
     * @param displayField Field with data to be displayed
     */
    public static void setSpinnerSource(ViewGroup rootView, int spinnerId, Cursor data, String keyField, String displayField) {
        View v = rootView.findViewById(spinnerId);

        // An id that isn't a Spinner does nothing, and the cursor is left untouched.
        if( v instanceof Spinner ) {
            cl_SpinnerCursorAdapter adapt = new cl_SpinnerCursorAdapter((Spinner) v, android.R.layout.simple_spinner_item, data, new String[]{displayField}, new int[]{android.R.id.text1}, keyField, 0);
            adapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
    }

    /**
     * Sets the key field (unique identifier) for a Spinner, stored as a tag keyed by the Spinner's own ID
     *
     * @param spinner Spinner
     * @param keyField Field name to be used as key field
     */
    public static void setSpinnerKeyField(Spinner spinner, String keyField) {
        if( spinner != null && spinner.getId() != View.NO_ID ) {
            // setTag(int, Object) throws IllegalArgumentException unless the key is an application
            // resource id, so the spinner's id must come from resources. NO_ID is excluded up
            // front.
            spinner.setTag(spinner.getId(), keyField);
        }
    }

    /**
     * @param activity Activity containing the views
     * @param id Id of the checkbox to read
     * @return Checked status
     */
    public static boolean getViewChecked(Activity activity, int id) {
        boolean Result = false;
        View v = activity.findViewById(id);
        if( v instanceof CheckBox ) {
            Result = ((CheckBox) v).isChecked();
        }
        return Result;
    }

    /**
     * Enumeration for Content flags (of content types)
     */
    @SuppressWarnings("EnumeratedValuesShouldUseIntDef")
    public enum ContentType {
        UNKNOWN,
        TEXT,
        INTEGER,
        DECIMAL
    }

    /**
     * Get type of content.<P>
     * Method has to be expanded based on a more complete TextView inheritance test structure.
     *
     * @param view Control containing text
     * @return Type of content from enum ContentType
     */
    @SuppressWarnings("WeakerAccess")
    public static ContentType getViewContentType(View view) {
        ContentType Result = ContentType.UNKNOWN;
        if( view instanceof TextView ) {
            Result = ContentType.TEXT;
            int inputType = ((TextView) view).getInputType();
            // Only a number input class can be INTEGER or DECIMAL. Other classes, such as phone,
            // and the default text class, stay TEXT.
            if( (inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER ) {
                Result = ContentType.INTEGER;
                // Only the decimal flag is read. A signed-only input stays INTEGER.
                if( (inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) == InputType.TYPE_NUMBER_FLAG_DECIMAL ) {
                    Result = ContentType.DECIMAL;
                }
            }
        }
        return Result;
    }

    /**
     * Load a bitmap to its own ImageView from the given Activity
     * @param activity Activity containing the view
     * @param viewId ID of the ImageView to set - if not ImageView, "nothing happens"
     * @param bmp Bitmap to display
     */
    @SuppressWarnings("unused")
    public static void setViewImageBitmap(Activity activity, final int viewId, Bitmap bmp) {
        ViewGroup rootView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        setViewImageBitmap(rootView, viewId, bmp);
    }

    /**
     * Load an bitmap to its own ImageView from the given ViewGroup
     * @param rootView ViewGroup containing the view
     * @param id ID of the ImageView to set - if not ImageView, "nothing happens"
     * @param bmp Bitmap to display
     */
    public static void setViewImageBitmap(ViewGroup rootView, final int id, Bitmap bmp) {
        View v = rootView.findViewById(id);
        if( v instanceof ImageView ) {
            ((ImageView) v).setImageBitmap(bmp);
        }
    }

    /**
     * Find views matching a given tag.<P>
     *
     * @param outViews ArrayList that will be filled with Views matching tag (by reference)
     * @param tag Tag identifying the view(s)
     * @param startView View to start the search
     */
    public static void findViewsWithTag(@NonNull ArrayList<View> outViews, @NonNull String tag, View startView) {
        if( startView != null ) {
            // Only a tag equal to this String matches, so non-String tags never match. The start
            // view itself is tested, and a null start view is skipped.
            if( Objects.equals(tag, startView.getTag()) ) {
                outViews.add(startView);
            }
        }

        // Depth-first in child order, appending to outViews without clearing it. A null or leaf
        // view stops the recursion.
        if( startView instanceof ViewGroup ) {
            final int childCount = ((ViewGroup) startView).getChildCount();
            for( int i = 0; i < childCount; i++ ) {
                final View child = ((ViewGroup) startView).getChildAt(i);
                findViewsWithTag(outViews, tag, child);
            }
        }
    }

}
