package com.elraria.panhui.pos;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new program into the app's download folder, then asks Android to install it.
 */
public class UpdateProgram extends AsyncTask<String, Void, File> {

    private Context ctx;

    public UpdateProgram(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Returns the downloaded file, or null when the download failed.
     */
    @Override
    protected File doInBackground(String... sUrl) {
        boolean rVal = false;
        File apkFile = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                Uri.parse(sUrl[0]).getLastPathSegment());
        HttpURLConnection connection = null;
        try {
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = new BufferedInputStream(connection.getInputStream());
                OutputStream out = new FileOutputStream(apkFile);
                rVal = DbHelper.streamCopy(is, out);
            }
        } catch (IOException e) {
            rVal = false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return rVal ? apkFile : null;
    }

    @Override
    protected void onPostExecute(File apkFile) {
        if (apkFile != null && apkFile.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", apkFile),
                    "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(intent);
        } else {
            Toast.makeText(ctx, "Update download failed", Toast.LENGTH_LONG).show();
        }
    }
}
