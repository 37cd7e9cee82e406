/*
 * Moves photos that DownloadManager has finished into the image tree: it finds the item ids with
 * no local photo, then moves each non-empty downloaded file into its item folder and makes a
 * thumbnail.
 */
package com.elraria.panhui.pos;

import android.content.Context;
import android.support.annotation.NonNull;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.util.HashSet;

public class DownloadMoverWorker extends Worker {

    private HashSet<String> setMissingList;

    public DownloadMoverWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    @NonNull
    public ListenableWorker.Result doWork() {
        // Subtracting the ids already under images/ from the item list leaves the ones still
        // without a photo; removeAll changes the set that getItemList returned.
        setMissingList = DbHelper.getItemList();
        HashSet<String> setLocalPhoto = DownloadHelper.listFiles(MainActivity.LOCAL_APP_PATH+"images/",new HashSet<String>());
        setMissingList.removeAll(setLocalPhoto);
        if (setMissingList.size() > 0 ) MoveFile(setMissingList);
        // Always reports success, so the chained photo worker runs next even when nothing was
        // moved.
        return ListenableWorker.Result.success();
    }

    private void MoveFile(HashSet<String> setFileList) {
        for (String itemId : setFileList){

            String downloadedPhoto = MainActivity.DOWNLOAD_PATH+itemId+".jpg";
            File f = new File(downloadedPhoto);
            // length() is 0 for a file that does not exist, so this single test skips both absent
            // and empty downloads.
            if (f.length()>0) {
                DbHelper.moveFile(MainActivity.DOWNLOAD_PATH,itemId+".jpg",MainActivity.LOCAL_IMAGE_PATH+DownloadHelper.getItemPath(itemId));
                DbHelper.createPhotoThumb(itemId);
            }
        }
    }
}
