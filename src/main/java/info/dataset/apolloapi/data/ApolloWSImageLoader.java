/*
 * Downloads an image by name from the web service on the thread pool and shows the decoded bitmap
 * in an ImageView. Start launches the task; doInBackground fetches the bytes and reports success
 * from the service's status, and onPostExecute then runs on the UI thread to decode and display
 * it. Stop aborts a download in progress and cancels the task.
 */
package info.dataset.apolloapi.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

public class ApolloWSImageLoader extends AsyncTask<String, Void, Boolean> {

    private static final String lTAG = "ApolloWSImageLoader";

    private ImageView mImageView;
    private String mImageName;
    private byte[] mImageData;
    private ApolloWS WS;

    public ApolloWSImageLoader(ImageView view, String imageName) {

        super();

        mImageName = imageName;
        mImageView = view;


    }

    public void Start() {

        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

    }

    public void Stop() {
        Log.i(lTAG, "Stop request received.");

        if (WS!=null) {
            WS.Abort();
        }

        this.cancel(true);

    }

    @Override
    protected Boolean doInBackground(String... params) {

        Log.d(lTAG, "Downloading Image from ApolloWS : " + mImageName);

        WS = new ApolloWS();
        mImageData = WS.executeDownload(mImageName);

        return WS.getStatistics().getStatus() == ApolloWS.ServiceStatus.Success;

    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {

        super.onPostExecute(aBoolean);

        // Decode or display failures are only logged, and the view is left unchanged.
        if (aBoolean) {

            try {

                Bitmap bmp = BitmapFactory.decodeByteArray(mImageData, 0, mImageData.length);

                mImageView.setImageBitmap(bmp);

                Log.d(lTAG, "Image '" + mImageName  + "' received. ImageView updated.");

            } catch (Exception e) {
                Log.d(lTAG, "Image '" + mImageName + "' received. Failed to update ImageView : " + e.getMessage());
                e.printStackTrace();
            }

        } else {

            Log.d(lTAG, "Failed to Download Image '" + mImageName + "'");

        }



    }

}
