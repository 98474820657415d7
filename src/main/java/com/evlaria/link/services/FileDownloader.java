package com.evlaria.link.services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.evlaria.link.constants.URLs;
import com.evlaria.link.utils.FileUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a firmware file into the app's files, named after its version, checks its MD5, and
 * broadcasts "com.evlaria.link.update_fw" with the device model and firmware version once the
 * file is there. Parameters: download URL, checksum, device model, firmware version.
 */
public class FileDownloader extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = FileDownloader.class.getSimpleName();
    private final Context context;
    private String deviceModel;
    private String fwVersion;

    public FileDownloader(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String downloadUrl = params[0];
        String checksum = params[1];
        deviceModel = params[2];
        fwVersion = params[3];
        String path = context.getFilesDir() + "/" + FilenameUtils.getName(fwVersion);
        if (new File(path).exists() && FileUtils.verifyDownloadFile(path, checksum)) {
            return true;
        }
        try {
            download(downloadUrl, path);
        } catch (IOException e) {
            Log.e(TAG, "Download of " + downloadUrl + " failed - e=" + e);
        }
        if (FileUtils.verifyDownloadFile(path, checksum)) {
            return true;
        }
        FileUtils.deleteFile(path);
        return false;
    }

    /**
     * Fetches the URL (on the evlaria.server setting when set) into the file: the one place where
     * firmware downloads go out.
     */
    private static void download(String downloadUrl, String path) throws IOException {
        try (InputStream in = new URL(URLs.resolve(downloadUrl)).openStream(); OutputStream out = new FileOutputStream(path)) {
            IOUtils.copy(in, out);
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (ok) {
            Intent intent = new Intent("com.evlaria.link.update_fw");
            intent.putExtra("device_model", deviceModel);
            intent.putExtra("firmware_version", fwVersion);
            context.sendBroadcast(intent);
        }
    }
}
