/*
 * Keeps the local product photos and product database in step with a server. Item ids map to a
 * two-level folder path and a .jpg name, and listFiles gathers the ids of photos already on disk,
 * which the workers subtract from the item list to find what is missing. DownloadMissingPhoto
 * queues the mover worker before the photo worker as one unique job. The database, its version
 * code and the photo archive are fetched through DownloadManager or small AsyncTasks. Each
 * DownloadManager download gets its own broadcast receiver, which matches its download id,
 * unregisters itself and then installs or unpacks the file.
 */
package com.elraria.panhui.pos;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.ExecutionException;

public class DownloadHelper {

    /**
     * Builds the folder part from the first three characters and from the characters at index 4 up
     * to index 7: "ABC1234" gives "ABC/234/" and "ABCDEF" gives "ABC/EF/". Ids of five characters
     * or fewer give an empty string.
     */
    public static String getItemPath(String _itemId){
        return (_itemId.length() > 5 ? String.format("%s/%s/",_itemId.substring(0,3),_itemId.substring(4,Math.min(7,_itemId.length()))) : "" );
    }

    /**
     * Appends the id and ".jpg" to that folder path, so "ABC1234" gives "ABC/234/ABC1234.jpg".
     * Short ids again give an empty string, not a bare file name.
     */
    public static String getItemPathName(String _itemId){
        return (_itemId.length() > 5 ? String.format("%s%s.jpg", getItemPath(_itemId),_itemId) : "");
    }

    /**
     * Reads only the in-memory set MainActivity.setExistsPhoto and never touches the disk, so the
     * answer is only as current as that set.
     */
    public static boolean existLocal(String itemId){
        return MainActivity.setExistsPhoto.contains(itemId);
    }

    /**
     * Walks the tree depth first and adds each file name into the caller's set, which is also the
     * return value. Every recursive call shares that one set, so ids from all subfolders end up
     * together and duplicates collapse.
     */
    public static HashSet<String> listFiles(String directory, HashSet<String> files) {
        // get all the files from a directory
        File fPath = new File(directory);
        //skip thumbnail folders
        if (fPath.getName().equalsIgnoreCase("thumb")) return files;

        File[] fList = fPath.listFiles();
        // listFiles() gives null when the path is not a folder or cannot be read; the set then
        // comes back unchanged.
        if (fList == null) return files;

        for (File f : fList) {
            if (f.isFile()){
                // replace removes every ".jpg" in the name, not only a trailing one. Other
                // extensions are kept, so "x.png" is added as "x.png".
                files.add(f.getName().replace(".jpg",""));
            } else {
                listFiles(f.getAbsolutePath(), files);
            }
        }
        return files;
    }

    public static void DownloadMissingPhoto(){
        OneTimeWorkRequest.Builder builderDownloadWork = new OneTimeWorkRequest.Builder(DownloadPhotoWorker.class);
        OneTimeWorkRequest.Builder builderMoveWork = new OneTimeWorkRequest.Builder(DownloadMoverWorker.class);

        // setRequiresDeviceIdle exists only from API 23, so constraints are set only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Constraints constraints = new Constraints.Builder()
                    .setRequiresDeviceIdle(false)
                    .build();
            builderDownloadWork.setConstraints(constraints);
            builderMoveWork.setConstraints(constraints);
        }

        OneTimeWorkRequest downloadWork = builderDownloadWork.build();
        OneTimeWorkRequest moveWork = builderMoveWork.build();

        // the photos that landed since the last start are moved first, then what is still missing is asked for
        WorkContinuation continuation = WorkManager.getInstance()
                .beginUniqueWork("downloadmissingphoto", ExistingWorkPolicy.KEEP, moveWork)
                .then(downloadWork);
        // With KEEP, if a job named "downloadmissingphoto" is still queued or running, this call
        // adds nothing, so repeated calls do not stack up chains.
        continuation.enqueue();
    }

    public static void downloadDatabase(){
        final Context mCtx= MainActivity.mCtx;
        final Uri remoteUri = Uri.parse("http://www.pos-server.example/anapp/pos/products4pos.sqlite");
        final String fname = remoteUri.getLastPathSegment();

        File f = new File(MainActivity.DOWNLOAD_PATH + "products4pos.sqlite");

        // The old file is removed before enqueueing so that, in the receiver, its length reflects
        // only this download.
        if (f.exists()) {
            f.delete();
        }
        //use DownloadManager
        DownloadManager dm = (DownloadManager) MainActivity.mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(remoteUri);
        // The destination name is the last path segment of the URL, "products4pos.sqlite", which
        // is the name the receiver checks under DOWNLOAD_PATH.
        request.setDestinationInExternalFilesDir(mCtx,Environment.DIRECTORY_DOWNLOADS,fname);

        //wifi or 3g
        if (MainActivity.sPref.getBoolean("pref_use_mobile_data",true)){
            // Mobile data is allowed unless "pref_use_mobile_data" has been turned off; its
            // default is true.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        } else {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        }

        // The id returned by enqueue is the only link between this request and the completion
        // broadcast below.
        final long refUpdateDatabaseId = dm.enqueue(request);

        // broadcast listener to update database
        BroadcastReceiver onCompleteDownload = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                // ACTION_DOWNLOAD_COMPLETE arrives for every download of the app. Any other id,
                // including the -1 fallback, is ignored and the receiver stays registered.
                long downloadRefId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
                if (downloadRefId == refUpdateDatabaseId) {
                    // Unregistering on the first matching broadcast makes each receiver single
                    // use; the next call registers a new one.
                    mCtx.unregisterReceiver(this);
                    // a failed download is reported too: only a file that arrived is installed
                    if (f.length() > 0) {
                        //move file out of download folder
                        DbHelper.moveFile(MainActivity.DOWNLOAD_PATH,"products4pos.sqlite",MainActivity.LOCAL_APP_PATH);
                        // The saved version is read from MainActivity.SERVER_DB_VERSION_CODE when
                        // the broadcast arrives, not when the download started.
                        MainActivity.sPref.edit().putString("pref_database_version",MainActivity.SERVER_DB_VERSION_CODE).apply();
                        Toast.makeText(ctxt,"Database updated to "+MainActivity.SERVER_DB_VERSION_CODE,Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        mCtx.registerReceiver(onCompleteDownload, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Starts the version fetch and blocks the calling thread on get() until it finishes. The
     * result is "0" if the wait is interrupted or the task throws; otherwise the task's own
     * result, including null, is returned as is.
     */
    public static String getServerDbVerCode(){
        String rDbVersion="0";

        //check database version: read first line of text file on server
        httpGetFileFirstLine getDbVersion = new httpGetFileFirstLine();
        getDbVersion.execute("http://www.pos-server.example/anapp/pos/dbversioncode");
        try {
            rDbVersion= getDbVersion.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return rDbVersion;
    }

    public static void downloadArchivePhotoZip(final Context ctx) {
        // A leftover archive is deleted first so that the receiver's existence check sees only the
        // new download.
        File oldFile = new File(MainActivity.DOWNLOAD_PATH+ "photos.zip");
        if (oldFile.exists()){
            oldFile.delete();
        }

        //use DownloadManager
        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse("http://www.pos-server.example/anapp/pos/photos.zip");
        DownloadManager.Request request = new DownloadManager.Request(uri);

        //wifi or 3g
        if (MainActivity.sPref.getBoolean("preferenceDownloadArchivePhoto",true)){
            // The archive uses its own key, "preferenceDownloadArchivePhoto" (default true), to
            // decide on mobile data. Roaming is refused either way.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        } else {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        }

        // set destination file, it will die after app uninstalled
        request.setAllowedOverRoaming(false)
                .setDestinationInExternalFilesDir(ctx,Environment.DIRECTORY_DOWNLOADS,"photos.zip");

        final long downloadArchivedPhotoRefId = dm.enqueue(request);

        // broadcast listener
        BroadcastReceiver onCompleteDownload = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                long downloadRefId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
                // Downloads are matched by id as for the database, but here success is judged only
                // by whether the file exists, not by its size.
                if (downloadRefId == downloadArchivedPhotoRefId) {
                    ctx.unregisterReceiver(this);
                    final String downloadedZipPhoto = MainActivity.DOWNLOAD_PATH + "photos.zip";
                    File dlfile = new File(downloadedZipPhoto);
                    if (dlfile.exists()) {
                        // ctxt is the context that delivered the broadcast, and it hosts the
                        // dialogs.
                        promptUnzipArchive(ctxt,downloadedZipPhoto);
                    } else {
                        new AlertDialog.Builder(ctxt)
                                .setMessage("can't find downloaded zip file")
                                .show();
                    }
                }
            }
        };

        ctx.registerReceiver(onCompleteDownload, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }

    /**
     * The dialog has no buttons; the background task closes it whether or not unpacking succeeded.
     */
    private static void promptUnzipArchive(Context ctxt,final String downloadedZipPhoto){
        final AlertDialog alertDialog = new AlertDialog.Builder(ctxt)
                .setMessage("The file is being unzip now... Your will experience very slow response in next 10 minutes!")
                .create();
        alertDialog.show();
        // unpacking takes minutes: it runs in the background, not on the main thread
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Unpacks into LOCAL_APP_PATH + "images/", the same tree the workers scan with
                // listFiles, so unpacked photos stop counting as missing.
                boolean unzipresult = DbHelper.unpackZip(MainActivity.LOCAL_APP_PATH+"images/",downloadedZipPhoto);
                // Only a successful unpack calls FirebaseHelper.updateUsedCounter and deletes the
                // zip. After a failure the archive stays in place.
                if (unzipresult) {
                    File oldFile = new File(downloadedZipPhoto);
                    FirebaseHelper.updateUsedCounter(1L);
                    if (oldFile.exists()) {
                        oldFile.delete();
                    }
                }
                alertDialog.dismiss();
            }
        });
    }

    // get first line of a http link ( expected database version code)
    public static class httpGetFileFirstLine extends AsyncTask<String,Integer,String> {

        @Override
        protected String doInBackground(String... _sUrl) {
            HttpURLConnection connection = null;
            // "0" remains the result when the status is not 200 or an IOException is thrown. Only
            // the first line is read, and an empty body makes readLine return null, which is
            // returned as is.
            String rLine = "0";

            try {
                URL url = new URL(_sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                // Only a five-second read timeout is set; it limits the wait for data once the
                // connection is open.
                connection.setReadTimeout(5000);

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    rLine = br.readLine();

                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return rLine;
        }
    }

    // download a url to a temporary file, then move it to its final name
    public static class downloadFileAsync extends AsyncTask<String, Integer, Boolean> {

        /**
         * Takes three strings: the URL, the path written first (param[1]) and the name passed to
         * DbHelper.file2file. The result is true only when the status is 200 and streamCopy
         * reports success.
         */
        @Override
        protected Boolean doInBackground(String... param) {
            Boolean rVal=false;
            String serverUrl = param[0];
            String tmpFolder = param[1];
            String savedFilename = param[2];
            HttpURLConnection connection = null;
            try {
                URL url = new URL(serverUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(5000);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = new BufferedInputStream(connection.getInputStream());
                    // param[1] is opened as a file, not a folder, and is overwritten if present.
                    OutputStream out= new FileOutputStream(tmpFolder);
                    rVal = DbHelper.streamCopy(is,out);
                }
            } catch (IOException e) {
                rVal=false;
            } finally {
                if (connection !=null){
                    connection.disconnect();
                }
            }
            //if downloaded : move to done downloading folder
            if (rVal) {
                // The move runs only after the connection is closed and only when the copy
                // succeeded, so a failed copy is not moved to its final name.
                DbHelper.file2file(tmpFolder,savedFilename,true);
            }
            return rVal;
        }
    }

}
