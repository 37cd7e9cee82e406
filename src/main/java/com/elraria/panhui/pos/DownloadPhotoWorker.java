/*
 * Finds items without a usable local photo and asks DownloadManager to fetch each one that the
 * photo server has. The missing set is built when the check is constructed, and the loop then runs
 * on the worker's own thread. Downloads land as <itemId>.jpg in the download folder, where the
 * mover worker picks them up. The work reports success once every request is queued, not when the
 * files arrive.
 */
package com.elraria.panhui.pos;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

public class DownloadPhotoWorker extends Worker{

    public DownloadPhotoWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    @NonNull
    public ListenableWorker.Result doWork() {
        CheckItems();
        return ListenableWorker.Result.success();
    }

    private void CheckItems(){
        CheckFileOnServer checkFileOnServer = new CheckFileOnServer();
        // doWork already runs in the background: the check runs here, so the work ends with it
        checkFileOnServer.doInBackground();
    }

    /**
     * The class is inner, not static, so doInBackground can call the enclosing worker's
     * getApplicationContext().
     */
    public class CheckFileOnServer extends AsyncTask<String,Void,Void> {
        private HashSet<String> setMissingList ;

        public CheckFileOnServer() {
            // Builds the missing set the same way as DownloadMoverWorker, once at construction, so
            // files that arrive during this run are not seen.
            this.setMissingList = DbHelper.getItemList();
            HashSet<String> setLocalPhoto = DownloadHelper.listFiles(MainActivity.LOCAL_APP_PATH+"images/",new HashSet<String>());
            setMissingList.removeAll(setLocalPhoto);
        }

        @Override
        protected Void doInBackground(String... strings) {
            Context ctx = getApplicationContext();
            // Mobile data for photos depends on "preferenceDownloadDatabase" (default false),
            // which is a different key from the one the database download uses.
            boolean useMobileData = MainActivity.sPref.getBoolean("preferenceDownloadDatabase",false);

            for (String itemId : setMissingList) {
                String filePath = DownloadHelper.getItemPathName(itemId);
                File f = new File(MainActivity.LOCAL_IMAGE_PATH+filePath);
                // A non-empty file already at the full path only gets its thumbnail rebuilt;
                // otherwise a download is queued, but only when the server answers 200 for the
                // same relative path.
                if (f.exists() && (f.length() > 0)) {
                    DbHelper.createPhotoThumb(itemId);
                } else {
                    // For ids of five characters or fewer, getItemPathName is empty, so both the
                    // local check and the URL fall back to the bare base folders.
                    if (urlExists("http://shop.photo-server.example/image/images/"+filePath)){
                        DownloadPhoto(ctx,"http://shop.photo-server.example/image/images/"+filePath,itemId,useMobileData);
                    }
                }
            }
            return null;
        }

        private void DownloadPhoto(Context _ctx,String _imageUrl,String _itemId,boolean _DlDbWifi3G) {
            Uri remoteFileUri = Uri.parse(_imageUrl);

            DownloadManager mgr = (DownloadManager) _ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            File dlName = new File(MainActivity.DOWNLOAD_PATH+_itemId+".jpg");
            // Any earlier file with this name is deleted first, so the mover does not pick up an
            // older copy under this id.
            if (dlName.exists()) dlName.delete();

            DownloadManager.Request request = new DownloadManager.Request(remoteFileUri);

            if (_DlDbWifi3G) {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            } else {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            }

            request.setAllowedOverRoaming(false)
                    .setTitle(_itemId)
                    .setDestinationInExternalFilesDir(_ctx, Environment.DIRECTORY_DOWNLOADS, _itemId + ".jpg");

            // The download id is not kept; the mover worker finds the result by file name alone.
            mgr.enqueue(request);
        }

        /**
         * Sends a GET with a one-second read timeout and returns true only for status 200. Any
         * IOException, such as a timeout, gives false.
         */
        private boolean urlExists( String _sUrl){
            HttpURLConnection connection = null;
            Boolean rVal = false;

            try {
                URL url = new URL(_sUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(1000);

                if (connection .getResponseCode() == HttpURLConnection.HTTP_OK) {
                    rVal = true;
                } else {
                    rVal = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null){
                    connection.disconnect();
                }
            }
            return rVal;

        }
    }


}
