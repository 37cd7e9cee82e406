/*
 * The download runs in the background through the parent task, going to a ".tmp" name beside the
 * final file named after the last segment of the URL. Once it finishes, installation is offered
 * only when the parent reported success and the final file exists; otherwise a failure message is
 * shown.
 */
package com.elraria.panhui.pos;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;

/**
 * Downloads the new program into the app's download folder, then asks Android to install it.
 */
public class UpdateProgram extends DownloadHelper.downloadFileAsync {

    private Context ctx;
    private File apkFile;

    public UpdateProgram(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected Boolean doInBackground(String... sUrl) {
        apkFile = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                Uri.parse(sUrl[0]).getLastPathSegment());
        return super.doInBackground(sUrl[0], apkFile.getPath() + ".tmp", apkFile.getPath());
    }

    @Override
    protected void onPostExecute(Boolean downloaded) {
        if (downloaded && apkFile.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", apkFile),
                    "application/vnd.android.package-archive");
            // A new task is needed because the context may not be an activity; the read grant lets
            // the installer open the file.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(intent);
        } else {
            Toast.makeText(ctx, "Update download failed", Toast.LENGTH_LONG).show();
        }
    }
}
