/*
 * Downloads a new APK and opens the system installer for it. onPreExecute shows a horizontal
 * progress dialog. doInBackground sends a GET for the apkLink string resource through
 * NetworkGetRequest with an OkHttp Callback. On success, the callback copies the body to
 * Download/tableta.apk on external storage, reports percentages through publishProgress to
 * onProgressUpdate, closes the dialog, and starts an install intent through a FileProvider URI.
 * Every failure path goes to onFailure, which closes the dialog and shows a server-error toast on
 * the UI thread.
 */
package com.obderio.agropiesetgrcomanda.Config;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obderio.agropiesetgrcomanda.Activities.ComandaMarfa;
import com.obderio.agropiesetgrcomanda.R;
import com.obderio.agropiesetgrcomanda.Request.NetworkGetRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

@SuppressWarnings({"unused", "deprecation", "FieldCanBeLocal"})
public class UpdateApp extends AsyncTask<String, Integer, Boolean> {
    // Set to the same Download directory that the callback writes to.
    String PATH;
    Activity activity;
    ProgressDialog dialog;

    public UpdateApp(Activity c) {
        this.activity = c;
        // Built with the calling activity so the dialog can appear over it; it is not cancelable,
        // so the user cannot close it while the download runs.
        dialog = new ProgressDialog(c);
        dialog.setTitle(R.string.update_title);
        dialog.setMessage(ComandaMarfa.getAppInstance().getResources().getString(R.string.downloading_updates));
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);
        // The maximum of 100 matches the percentages that the copy loop publishes.
        dialog.setMax(100);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }

    @Override
    protected void onPreExecute() {
        dialog.show();
    }

    @Override
    protected Boolean doInBackground(String... path) {
        // The urls passed to execute are not read; the download URL always comes from the apkLink
        // string resource.
        PATH = Environment.getExternalStorageDirectory() + "/Download/";
        Boolean flag = false;
        try {
            try {
                NetworkGetRequest networkGetRequest = new NetworkGetRequest();
                // All download and install work happens in this callback; doInBackground itself
                // returns right after making the request.
                networkGetRequest.run(activity.getString(R.string.apkLink), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        activity.runOnUiThread(() -> Toast.makeText(activity, activity.getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx response is closed and then handled as a failure, so the
                        // dialog is dismissed and the toast is shown.
                        if (!response.isSuccessful()) {
                            response.close();
                            onFailure(call, new IOException(ComandaMarfa.getAppInstance().getResources().getString(R.string.failure_code) + response));
                        } else {
                            String downloadPath = Environment.getExternalStorageDirectory() + "/Download/";
                            File downloadDir = new File(downloadPath);
                            // mkdirs makes sure Download exists. The old tableta.apk is deleted so
                            // the new file replaces it instead of being mixed with old contents.
                            downloadDir.mkdirs();
                            File outputFile = new File(downloadDir, "tableta.apk");
                            if (outputFile.exists()) {
                                outputFile.delete();
                            }

                            InputStream is = response.body().byteStream();

                            int content_length = (int) response.body().contentLength();
                            int total = 0;

                            // Copies in 1024-byte chunks and publishes a new percentage after each
                            // one; for example 512000 of 1024000 bytes gives 50.
                            byte[] data = new byte[1024];
                            int count;

                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(outputFile);

                                while ((count = is.read(data)) != -1) {
                                    fos.write(data, 0, count);
                                    total += count;
                                    // computed in long so large downloads don't overflow
                                    int progress = (int) (((long) total * 100) / content_length);
                                    publishProgress(progress);
                                }
                            } catch (IOException e) {
                                // A read or write error stops here, so the partial file is never
                                // handed to the installer; finally still closes both streams.
                                onFailure(call, e);
                                return;
                            } finally {
                                if (fos != null) {
                                    fos.close();
                                }
                                is.close();
                            }
                            // Reached only after a full copy; the dialog is closed before the
                            // installer screen opens.
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            OpenNewVersion(downloadPath);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e("APP_LOG", "Update: Update error! " + e.getMessage());
            e.printStackTrace();
        }
        // flag is never changed, so the task always finishes with false, whatever the download
        // result.
        return flag;
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        // Runs on the UI thread with the percentage published from the copy loop.
        dialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

    }

    // Opens the downloaded tableta.apk in the package installer. The file is shared through a
    // content URI from the app's FileProvider with this authority, not as a raw file path.
    private void OpenNewVersion(String location) {
        File file = new File(location + "tableta.apk");
        Uri apkURI = FileProvider.getUriForFile(
                ComandaMarfa.getAppInstance().getApplicationContext(),
                "com.obderio.agropiesetgrcomanda.fileprovider",
                file);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(apkURI, "application/vnd.android.package-archive");
        // Gives the installer read access to the content URI; without it, the installer could not
        // open the APK.
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ComandaMarfa.getAppInstance().startActivity(install);
    }

}
