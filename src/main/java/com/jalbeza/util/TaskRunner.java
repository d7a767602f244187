/*
 * Runs one file download at a time from a process-wide instance whose public fields (URL,
 * directory, file name, listener, unzip flag) callers set before calling doInBackground. That
 * method starts a worker thread that runs downloadFile and then postExecute. downloadFile reuses
 * an existing file or downloads into "<name>.tmp", resuming with an HTTP Range header, then
 * renames the temp file and may unzip it. Status codes and their arguments reach the listener
 * through publishProgress, which posts to the main looper. cancelTask sets isCancelling, cancels
 * the OkHttp call and interrupts the thread.
 */
package com.jalbeza.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalbeza.audio.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TaskRunner {
    /**
     * Each status is the first element of the array passed to onDownloadStatus: PROGRESS is
     * followed by a 0-100 percent, ERROR by the exception, FINISH by the file name.
     */
    public final static int DOWNLOAD_START = 1;
    public final static int DOWNLOAD_PROGRESS = 2;
    public final static int DOWNLOAD_ERROR = 3;
    public final static int DOWNLOAD_SUCCESS = 4;
    public final static int DOWNLOAD_FILE_EXIST = 5;
    public final static int DOWNLOAD_FINISH = 6;
    private static TaskRunner instance = new TaskRunner();
    /**
     * Bound to the main looper, so listener callbacks run on the main thread whichever thread
     * publishes.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    public DownloadListener downloadListener;
    public String downloadUrl;
    public String filePath;
    public String fileName;
    public Thread theDownloadThread;
    public AtomicInteger downloadIndex = new AtomicInteger(0);
    public AtomicBoolean isDownloading = new AtomicBoolean(false);
    public AtomicBoolean needUnZip = new AtomicBoolean(false);
    public final Map<String, Object> paramMap = new HashMap<>();
    public AtomicBoolean isCancelling = new AtomicBoolean(false);
    public Call downloadCall;
    /**
     * Written and read only on the worker thread; postExecute sends FINISH only when this is true.
     */
    private boolean downloadSuccess;
    private TaskRunner() {

    }
    public static synchronized TaskRunner getInstance() {
        if(instance == null) {
            instance = new TaskRunner();
        }
        return instance;
    }

    protected void publishProgress(final Object...values) {
        if(downloadListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    downloadListener.onDownloadStatus(values);
                }
            });
        }
    }
    /**
     * Cancelling the call makes a blocked execute or read throw, which downloadFile's catch
     * reports as DOWNLOAD_ERROR; an interrupt alone does not stop blocking socket I/O.
     */
    public void cancelTask() {
        isCancelling.set(true);
        downloadIndex.set(0);
        if(downloadCall != null && !downloadCall.isCanceled()) {
            downloadCall.cancel();
        }
        if(theDownloadThread != null) {
            theDownloadThread.interrupt();
            // The old thread still runs postExecute, but leaves this field alone because it no
            // longer matches.
            theDownloadThread = null;
        }
    }

    protected void postExecute() {
        isDownloading.set(false);
        if(theDownloadThread == Thread.currentThread()) theDownloadThread = null;
        // The name is captured now, so the posted FINISH carries the file that just finished even
        // if fileName changes later.
        final String finishedFileName = fileName;
        if(downloadListener != null && downloadSuccess) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Object[] values = {TaskRunner.DOWNLOAD_FINISH, finishedFileName};
                    downloadListener.onDownloadStatus(values);
                }
            });
        }
    }
    public void doInBackground() {
        // Starting a new download cancels the running one, which sets isCancelling for its read
        // loop; the new download starts with the flag cleared.
        if(theDownloadThread != null) {
            cancelTask();
        }
        // The worker reads the public fields when it runs, not when this method is called.
        theDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                downloadFile();
                postExecute();
                // Cleared again after postExecute so the field does not keep a finished thread,
                // unless a newer download has taken it.
                if(theDownloadThread == Thread.currentThread()) theDownloadThread = null;
            }
        });
        theDownloadThread.start();
    }
    private void downloadFile() {
        isDownloading.set(true);
        isCancelling.set(false);
        downloadSuccess = false;
        try {
            File file = new File(filePath, fileName);
            if(file.exists()) {
                // An existing file counts as done only when either Util check passes; otherwise it
                // is deleted and downloaded again.
                if(Util.isMp3File(filePath, fileName) || Util.isZipFile(filePath, fileName)) {
                    downloadIndex.set(0);
                    // needUnZip is cleared before unzipping, so a repeat request does not unzip
                    // again; a failed unzip deletes the zip.
                    if(fileName.endsWith(".zip") && needUnZip.get()) {
                        needUnZip.set(false);
                        List<File> listFile = null;
                        File zipDir = new File(filePath);
                        try {
                            listFile = ZipUtils.unzipFile(file, zipDir);
                        } catch (IOException ex) {
                            Log.e("jalbeza", "unzip error:"+fileName,ex);
                        }
                        if(listFile == null) {
                            file.delete();
                            publishProgress(DOWNLOAD_ERROR, new Exception("Unzip file error."));
                        }
                        else {
                            publishProgress(DOWNLOAD_SUCCESS);
                            downloadSuccess = true;
                        }
                    }
                    else {
                        // No FINISH follows, because downloadSuccess stays false.
                        publishProgress(DOWNLOAD_FILE_EXIST);
                    }
                    return;
                }
                else {
                    file.delete();
                }
            }
            publishProgress(DOWNLOAD_START);
            File dir = new File(filePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            long startPos = 0;
            File tmpFile = new File(filePath, fileName + ".tmp");
            // The temp file's length becomes the resume offset: 4096 bytes on disk gives
            // "bytes=4096-".
            if(tmpFile.exists()) startPos = tmpFile.length();
            else tmpFile.createNewFile();
            OkHttpClient mHttpClient = new OkHttpClient();
            Request.Builder builder = new Request.Builder().url(downloadUrl).tag("audio");
            if(startPos > 0) {
                builder.addHeader("Range", "bytes="+startPos+"-");
            }
            Request request = builder.build();
            downloadCall = mHttpClient.newCall(request);
            Response response = downloadCall.execute();
            // The tmp file is opened once there is an answer, so a failed call leaves nothing open.
            FileOutputStream outputStream = new FileOutputStream(tmpFile, true);
            int code = response.code();
            if(code >= 200 && code < 300) {
                // A server that ignores the Range header sends the whole file: the tmp file starts
                // over.
                if(code == 200 && startPos > 0) {
                    outputStream.getChannel().truncate(0);
                    startPos = 0;
                }
                // For a 206 reply this is the remaining byte count, and -1 when the server does
                // not send a length.
                long length = response.body().contentLength();
                long total = startPos + length;
                InputStream inputStream = response.body().byteStream();
                if (inputStream != null) {
                    int len;
                    byte[] buff = new byte[1024 * 4];
                    while ((len = inputStream.read(buff)) > 0) {
                        outputStream.write(buff, 0, len);
                        startPos += len;
                        // Long arithmetic avoids overflow before the division, e.g. 5048 of 10096
                        // gives 50. An unknown length (-1) shows 0.
                        int progress = length > 0 ? (int)(100 * startPos / total) : 0;
                        publishProgress(DOWNLOAD_PROGRESS, progress);
                        // getAndSet consumes the request, so it ends only this loop. When the
                        // length is known, startPos stays below total, so the temp file is kept
                        // for resuming and no status is sent.
                        if(isCancelling.getAndSet(false)) {
                            outputStream.flush();
                            outputStream.close();
                            inputStream.close();
                            downloadCall.cancel();
                            isDownloading.set(false);
                            break;
                        }
                    }
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
                }
                // The file is renamed only once the bytes received reach the expected total, e.g.
                // 4096 resumed + 6000 read >= 10096.
                if(startPos >= total) {
                    //Download successful.
                    //Rename tmp file to file name.
                    if(file.exists()) file.delete();
                    boolean renameSuccess = tmpFile.renameTo(file);
                    boolean unzipSuccess = true;
                    // getAndSet runs before renameSuccess is tested, so the unzip request is used
                    // up even when the rename failed.
                    if(fileName.endsWith(".zip") && needUnZip.getAndSet(false) && renameSuccess) {
                        //Unzip the zip file.
                        //When receive the status DOWNLOAD_ERROR, you should delete the zip file.
                        List<File> listFile = null;
                        File zipDir = new File(filePath);
                        try {
                            listFile = ZipUtils.unzipFile(file, zipDir);
                        } catch (IOException ex) {
                            Log.e("jalbeza", "unzip error:"+fileName,ex);
                        }
                        if(listFile == null) unzipSuccess = false;
                    }
                    if(renameSuccess && unzipSuccess) {
                        publishProgress(DOWNLOAD_SUCCESS);
                        downloadSuccess = true;
                        return;
                    }
                    downloadIndex.set(0);
                    // Rename and unzip failures both reach this line and report the same message.
                    publishProgress(DOWNLOAD_ERROR, new Exception("Rename file error."));
                }
            }
            else {
                // The temp file is kept on a non-2xx reply, so a later attempt resumes from its
                // length.
                outputStream.close();
                response.close();
                downloadIndex.set(0);
                publishProgress(DOWNLOAD_ERROR, new Exception("audio server error:" + code));
            }
        }
        catch (Throwable e) {
            // Any exception, including one from a cancelled call, is passed to the listener as
            // DOWNLOAD_ERROR, and the temp file stays in place.
            downloadIndex.set(0);
            Log.e("jalbeza", filePath+"/"+fileName, e);
            publishProgress(DOWNLOAD_ERROR, e);
        }
    }
}
