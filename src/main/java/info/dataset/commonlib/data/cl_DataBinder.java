/*
 * Copies values between the views of one layout and ContentValues, matching views by id or by a
 * tag of the form "fld_" plus a column name. readContentByViewTag fills tagged views from a Cursor
 * row and returns what it showed. writeContentByViewTag walks the view tree into the shared
 * mContentValues and can compare the result with that earlier map. Images travel as byte arrays,
 * and mLoadedImages lets a loaded bitmap that was left untouched be written back as its original
 * bytes.
 */
package info.dataset.commonlib.data;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import info.dataset.commonlib.cl_Utils;
import info.dataset.commonlib.cl_ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Objects;

public class cl_DataBinder {

  private ViewGroup mRootView;

  /**
   * Collects values across writeContent calls until clearContentValues runs. writeContentByViewTag
   * clears it first, and getContentValues hands out this same instance.
   */
  private  ContentValues mContentValues = new ContentValues();

  // The bytes that each bitmap shown by readContentByViewTag was decoded from.
  private final IdentityHashMap<Bitmap, byte[]> mLoadedImages = new IdentityHashMap<>();

  public cl_DataBinder( @NonNull Activity activity)
  {
    super();
    // The root is the first child of the android.R.id.content frame, which is the view placed by
    // setContentView. This constructor must therefore run after setContentView, or the root is
    // null and the exception below fires.
    mRootView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    if (mRootView == null)
      throw new RuntimeException("Activity has no rootView defined.");
  }
  public cl_DataBinder( @NonNull ViewGroup RootView)
  {
    super();
    mRootView = RootView;
    if (mRootView == null)
      throw new RuntimeException("rootView cannot be null.");
  }

  /***
   * Write the content of a view into a ContentValue list.
   * The column name depends of the view id used.
   *
   * @param columnName    column name to write the content kept by the view.
   * @param viewID        id of the view on the layout.
   */
  public void writeContent(String columnName, int viewID) {

      View V = mRootView.findViewById(viewID);
      if (V instanceof ImageView) {
        internalWriteContentImageView(columnName, (ImageView) V);
      } else {
        String ColValue =  cl_ViewUtils.getViewValue(V);
        if (!TextUtils.isEmpty(ColValue)) {
          // Decimal text gets a dot as separator, so "3,5" becomes "3.5". Text that
          // Float.parseFloat cannot read throws NumberFormatException here.
          if(cl_ViewUtils.getViewContentType(V)== cl_ViewUtils.ContentType.DECIMAL)
            ColValue = String.valueOf(Float.parseFloat(ColValue.replace(',','.')));  // per compatibilità con SQL internazionale...
          mContentValues.put(columnName, ColValue);
        } else {
          mContentValues.putNull(columnName);
        }
      }

  }

  private  void internalWriteContentImageView(@NonNull String columnName, @NonNull ImageView V) {
    Drawable dr = V.getDrawable();
    if(dr != null) {
      BitmapDrawable bDr = (BitmapDrawable) dr;
      Bitmap bm = bDr.getBitmap();
      // The lookup is by reference, so a bitmap replaced through setImageBitmap counts as changed
      // even if its pixels are identical.
      try( ByteArrayOutputStream stream = new ByteArrayOutputStream();) {
        // A bitmap still as readContentByViewTag loaded it gives back the bytes it was loaded
        // from, so it compares as unchanged. Any other is encoded as JPEG at quality 100.
        if (mLoadedImages.containsKey(bm)) stream.write(mLoadedImages.get(bm));
        else bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        mContentValues.put(columnName, stream.toByteArray());
      } catch (IOException e) {
        e.printStackTrace();
        mContentValues.putNull(columnName);
      }
    } else {
      mContentValues.putNull(columnName);
    }
  }

  /**
   * Column CODICE is shown in the view tagged "fld_CODICE". The returned map holds only the values
   * actually shown and suits the oldContentValues argument of a later change check. The cursor
   * must already sit on a row.
   */
  public ContentValues readContentByViewTag(Cursor c) {

    ContentValues Result = new ContentValues();

    for(int ndx = 0; ndx< c.getColumnCount();ndx++){
      View V = mRootView.findViewWithTag("fld_"+c.getColumnName(ndx));
      if(V instanceof ImageView) {
        if (c.getType(ndx) == Cursor.FIELD_TYPE_BLOB) {
          byte[] imgData = c.getBlob(ndx);
          // A null blob leaves both the view and the result untouched, so the ImageView keeps
          // whatever image it had.
          if(imgData!=null) {
            Bitmap img = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
            // Keyed by this exact bitmap, so writing it back unchanged reproduces imgData and
            // compares equal to the entry in Result.
            mLoadedImages.put(img, imgData);
            ((ImageView) V).setImageBitmap(img);
            Result.put(c.getColumnName(ndx),imgData);
          }
        } else {
          ((ImageView) V).setImageBitmap(null);
          Result.putNull(c.getColumnName(ndx));
        }
      } else  {
          String ColValue = c.getString(ndx);
          if (!c.isNull(ndx)) {
            // Gestione numerici
            if ((cl_ViewUtils.getViewContentType(V) == cl_ViewUtils.ContentType.DECIMAL)) {
              // A non-null value in a DECIMAL view is read again as a float and passed through
              // cl_Utils.FormatFloat with 2, instead of showing the raw stored string.
              float fValue = c.getFloat(ndx);
              ColValue = cl_Utils.FormatFloat(fValue, 2);
            }
          }
          // Only columns whose view accepted the value appear in the result. Empty text becomes
          // null, matching what writing an empty view produces.
          if(cl_ViewUtils.setViewValue(V, ColValue))
          {
            if(!TextUtils.isEmpty(ColValue))
              Result.put(c.getColumnName(ndx),ColValue);
            else
              Result.putNull(c.getColumnName(ndx));
          }
        }
    }

    return Result;
  }

  public void writeContentByViewTag() {
    writeContentByViewTag(null);
  }

  /**
   * Both key sets are scanned, so a key present on only one side counts as a change. deepEquals
   * compares image byte arrays by content and treats a missing key like a null value. For example,
   * old {NOTE:"a"} against new {NOTE:"b"} gives true. With no old map, the result is true whenever
   * any tagged view was found.
   */
  public boolean writeContentByViewTag( ContentValues oldContentValues) {

    boolean Result = false;
    clearContentValues();
    internalWriteContentByViewTag(mRootView);

    if(oldContentValues !=null) {
      for (String K : mContentValues.keySet()) {
        if(!Objects.deepEquals(mContentValues.get(K), oldContentValues.get(K))) {
          Result = true;
        }
      }

      for (String K : oldContentValues.keySet()) {
        if(!Objects.deepEquals(mContentValues.get(K), oldContentValues.get(K))) {
          Result = true;
        }
      }
    } else {

      if (mContentValues.size() > 0)
        Result = true;
      else
        Result = false;
    }
    return Result;
  }

  /**
   * The walk is depth-first, parent before children. If two views share a column name, the later
   * one overwrites the earlier value.
   */
  private void internalWriteContentByViewTag(View V) {

      if (V.getTag() != null) {
        String ViewTag = String.valueOf(V.getTag());
        if (ViewTag != null
                && ViewTag.startsWith("fld_")) {

          String ColumnName = ViewTag.substring(4);
          // A bare "fld_" tag yields an empty name and is skipped, but its children are still
          // visited below.
          if (!TextUtils.isEmpty(ColumnName)) {
            if (V instanceof ImageView) {
              internalWriteContentImageView(ColumnName, (ImageView) V);
            } else {
              String ColValue =  cl_ViewUtils.getViewValue(V);
              if (!TextUtils.isEmpty(ColValue)) {
                if(cl_ViewUtils.getViewContentType(V)== cl_ViewUtils.ContentType.DECIMAL)
                  ColValue = String.valueOf(Float.parseFloat(ColValue.replace(',','.')));  // per compatibilità con SQL internazionale...
                mContentValues.put(ColumnName, ColValue);
              } else {
                mContentValues.putNull(ColumnName);
              }
            }
          }
        }
      }

    if (V instanceof  ViewGroup) {
      ViewGroup VGroup =(ViewGroup)V;
      for (int ndx=0; ndx< VGroup.getChildCount();ndx++ ) {
          internalWriteContentByViewTag(VGroup.getChildAt(ndx));
      }
    }
  }

  public void readContent(int viewID,  Cursor c, String columnName) {
    int ColIndex = c.getColumnIndexOrThrow(columnName);
    readContent(viewID,c,ColIndex);
  }

  public void readContent(int viewID, Cursor c, int columnIndex) {

    // The raw string is shown with no decimal reformatting, unlike readContentByViewTag.
    cl_ViewUtils.setViewValue(mRootView, viewID, c.getString(columnIndex));

  }

  public void clearContentValues(){
    mContentValues.clear();
  }

  @NonNull
  public ContentValues getContentValues(){
    return mContentValues;
  }

  public boolean isContentEmpty(String ColumnName) {
    // A missing key and whitespace-only text both count as empty.
    String val = mContentValues.getAsString(ColumnName);
    return (val == null || TextUtils.isEmpty(val.trim()));
  }

}
