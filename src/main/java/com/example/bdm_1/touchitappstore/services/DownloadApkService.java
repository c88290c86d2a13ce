/*
 * Downloads one APK at a time into the public Downloads folder and queues any further requests.
 * onStartCommand either starts a worker thread that posts an ongoing notification and runs
 * DownloadFileFromURL, or, while isDownloading is set, stores the request's extras in the static
 * downloadQueue. The task broadcasts start, progress, completion or failure keyed by appId, and on
 * success it may start UploadApkService and then opens the package installer. onPostExecute takes
 * the next queued request and repeats the cycle, so appId, appLink, appName, isApkFromServer and
 * downloadLocation always describe the current download and are overwritten for each one.
 */
package com.example.bdm_1.touchitappstore.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.example.bdm_1.touchitappstore.QueueData;
import com.example.bdm_1.touchitappstore.R;
import com.example.bdm_1.touchitappstore.constants.Constants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;

public class DownloadApkService extends Service {

    private NotificationManager notificationManager = null;

    /**
     * Static, so pending requests belong to the class rather than this instance; entries are added
     * in onStartCommand and taken in arrival order by onPostExecute.
     */
    public static Queue<QueueData> downloadQueue = new LinkedList<QueueData>();
    /**
     * True from the moment a download is accepted until onPostExecute sees its result; while it is
     * true, new requests are queued instead of started.
     */
    public boolean isDownloading = false;

    /**
     * These fields describe the download in progress and are read by the worker thread and the
     * task, so they must be set before DownloadStarter runs.
     */
    String appId = null;
    String appLink = null;
    String appName = null;
    String isApkFromServer = null;
    /**
     * Full path of the saved APK, set inside downloadFile and read afterwards to start the upload
     * and the installer.
     */
    String downloadLocation;

    public DownloadApkService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("Queue", "queue");
        if (isDownloading) {
            // Only these four extras are kept; the request is replayed later from these values
            // alone.
            QueueData queueData = new QueueData();
            queueData.setAppId(intent.getStringExtra(Constants.COM_APP_ID));
            queueData.setAppLink(intent.getStringExtra(Constants.COM_APP_LINK));
            queueData.setIsApkFromServer(intent.getStringExtra(Constants.COM_APK_FROM_SERVER));
            queueData.setAppName(intent.getStringExtra(Constants.COM_APP_NAME));
            downloadQueue.add(queueData);

            // Tells listeners that a request was queued; this broadcast carries no extras, so it
            // does not name the app.
            Intent intentQueueingApk = new Intent();
            intentQueueingApk.setAction(Constants.ACTION_QUEUEING_APK);
            sendBroadcast(intentQueueingApk);
        } else {
            appId = intent.getStringExtra(Constants.COM_APP_ID);
            appLink = intent.getStringExtra(Constants.COM_APP_LINK);
            appName = intent.getStringExtra(Constants.COM_APP_NAME);
            isApkFromServer = intent.getStringExtra(Constants.COM_APK_FROM_SERVER);
            // Set here, not only once the task starts, so that a request arriving before then queues
            isDownloading = true;

            // DownloadStarter reads the fields just assigned, so they are set before the thread
            // starts.
            Thread thread = new Thread(new DownloadStarter());
            thread.start();
        }
        // START_NOT_STICKY means that if the process is killed, the system does not restart the
        // service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Id 0 is used for every download's notification, so this removes whichever progress
        // notification is showing.
        if (notificationManager != null) {
            notificationManager.cancel(0);
        }
    }

    /**
     * Posts an indeterminate, ongoing notification titled with appName and then launches the
     * download task for appLink.
     */
    class DownloadStarter implements Runnable {

        public void run() {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloadApkService.this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(appName)
                    .setProgress(0, 0, true)
                    .setContentText(getResources().getText(R.string.downloading_notification))
                    .setOngoing(true)
                    .setAutoCancel(true);

            // Displays the progress bar for the first time.
            notificationManager.notify(0, builder.build());

            // Each download gets a new AsyncTask instance, since one instance can be executed only
            // once.
            new DownloadFileFromURL().execute(appLink);
        }
    }

    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Repeats the flag already set by the caller; the broadcast announces 0 percent so
            // listeners can show the download as started.
            isDownloading = true;

            Intent intentResponse = new Intent();
            intentResponse.setAction(Constants.ACTION_DOWNLOADING_APK);
            intentResponse.putExtra(Constants.COM_APP_ID, appId);
            intentResponse.putExtra(Constants.COM_APK_DOWNLOAD_PERCENTAGE, "0");
            sendBroadcast(intentResponse);
        }

        @Override
        protected String doInBackground(String... f_url) {
            // Only the first argument is used; the returned "success" or "fail" decides the branch
            // taken in onPostExecute.
            return downloadFile(f_url[0]);
        }

        @NonNull
        private String downloadFile(String fileUrl) {
            HttpURLConnection urlConnection = null;
            String result = "fail";

            try {
                // Only spaces are escaped, e.g. "a b.apk" becomes "a%20b.apk"; all other
                // characters pass through as given.
                fileUrl = fileUrl.replace(" ", "%20");
                URL url = new URL(fileUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Asking for identity encoding keeps the body uncompressed, so the length reported
                // by the server matches the bytes read and the percentage holds.
                urlConnection.setRequestProperty("Accept-Encoding", "identity");

                // getContentLength opens the connection itself if needed, and it returns -1 when
                // the server sends no length.
                int lenghtOfFile = urlConnection.getContentLength();
                urlConnection.connect();
                InputStream input = new BufferedInputStream(urlConnection.getInputStream());

                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                downloadLocation = downloadDir + "/";
                // The file name comes from appName, so two apps with the same name write to the
                // same file.
                String fileName = appName + ".apk";
                downloadLocation += fileName;

                // appName may contain path parts such as "../"; this check rejects any target that
                // resolves outside Downloads and reports "fail".
                if (!isInsideDirectory(downloadDir, new File(downloadLocation))) {
                    input.close();
                    return result;
                }

                File sourceFile = new File(downloadLocation);
                if (sourceFile.exists()) {
                    sourceFile.delete();
                }

                FileOutputStream output = new FileOutputStream(downloadLocation);
                byte data[] = new byte[16384];
                long total = 0;
                int count;

                // Reads in 16 KB chunks; each chunk is counted before it is written, so the
                // reported progress can run just ahead of the bytes on disk.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // E.g. 819200 of 16384000 bytes gives 5, which is published; several chunks
                    // can round to the same value, so a percentage may be sent more than once.
                    int percentange = (int) (total * 100.0 / lenghtOfFile);
                    // A server that sends no length gives -1, and no percentage can be told
                    if (lenghtOfFile > 0 && (percentange % 5) == 0) {
                        publishProgress("" + percentange);
                    }

                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                return "success";
            } catch (Exception e) {
                // Any exception, from a bad URL to a broken read, reaches onPostExecute as "fail".
                return result;
            } finally {
                // Runs on every path, including the early return for a rejected file name.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        }

        private boolean isInsideDirectory(File dir, File file) throws java.io.IOException {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator is appended so that a sibling such as "/sdcard/Download2/x.apk" does
            // not match "/sdcard/Download"; the directory itself is also refused as a target.
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        }

        /**
         * Each published percentage is broadcast with appId, followed by a further
         * ACTION_QUEUEING_APK broadcast that carries no extras.
         */
        protected void onProgressUpdate(final String... progress) {
            Intent intentResponse = new Intent();
            intentResponse.setAction(Constants.ACTION_DOWNLOADING_APK);
            intentResponse.putExtra(Constants.COM_APP_ID, appId);
            intentResponse.putExtra(Constants.COM_APK_DOWNLOAD_PERCENTAGE, progress[0]);
            sendBroadcast(intentResponse);

            Intent intentQueueingApk = new Intent();
            intentQueueingApk.setAction(Constants.ACTION_QUEUEING_APK);
            sendBroadcast(intentQueueingApk);
        }

        @Override
        protected void onPostExecute(String file_url) {
            // The notification is cleared before the result is checked, for both success and
            // failure.
            notificationManager.cancel(0);

            if (file_url.equals("success")) {
                Intent intentResponse = new Intent();
                intentResponse.setAction(Constants.ACTION_DOWNLOADING_APK_COMPLETE);
                intentResponse.putExtra(Constants.COM_APP_ID, appId);
                sendBroadcast(intentResponse);

                isDownloading = false;

                // Only the string "0" starts UploadApkService with the saved path; null or any
                // other value skips the upload.
                if (isApkFromServer != null && isApkFromServer.equals("0")) {

                    Intent uploadIntent = new Intent(DownloadApkService.this, UploadApkService.class);
                    uploadIntent.putExtra(Constants.COM_APP_ID, appId);
                    uploadIntent.putExtra(Constants.COM_APK_FILE_PATH, downloadLocation);
                    DownloadApkService.this.startService(uploadIntent);
                }

                // The installer gets a file URI built from the same saved path.
                installApk(Uri.fromFile(new File(downloadLocation)));
            } else if (file_url.equals("fail")) {
                isDownloading = false;

                Intent intentResponse = new Intent();
                intentResponse.setAction(Constants.ACTION_DOWNLOADING_APK_FAILED);
                intentResponse.putExtra(Constants.COM_APP_ID, appId);
                sendBroadcast(intentResponse);
            }

            // The next queued request replaces the current fields and starts a new
            // DownloadStarter, so queued downloads run one after another; with an empty queue the
            // service stays idle with isDownloading false.
            if (!downloadQueue.isEmpty()) {
                QueueData queueData = downloadQueue.poll();

                appId = queueData.getAppId();
                appLink = queueData.getAppLink();
                appName = queueData.getAppName();
                isApkFromServer = queueData.getIsApkFromServer();
                isDownloading = true;

                Thread thread = new Thread(new DownloadStarter());
                thread.start();
            }
        }
    }

    /**
     * Opens the activity that handles the APK MIME type for the given URI.
     */
    public void installApk(Uri apkUri) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // setFlags replaces any earlier flags and addFlags then adds NEW_TASK, so both flags end
        // up set.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Needed when starting an activity from a service context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setDataAndType(apkUri, "application/vnd.android.package-archive");
        startActivity(i);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (notificationManager != null) {
            notificationManager.cancel(0);
        }
    }
}
