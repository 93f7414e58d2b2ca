/*
 * Runs one multi-file HTTP download on a worker thread, resuming partly written files with a Range
 * request and recording status and lengths through DownloadStorageManager. run() posts prepared,
 * calls download(), then sets finished and posts finished; every listener callback is handed to
 * listener.post(). download() walks info.urls in order, skips files whose downloaded length
 * already equals their expected length, and stops at the first pause, cancel or error. pause() and
 * cancel() only set flags that the read loop checks, while waitToDie() closes the live connection
 * and stream so a blocked read returns, then polls finished.
 */
package com.brabeza.library.download;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.config.Logger;

class DownloadTask implements Runnable
{
    private static final String TAG = "DownloadTask";

    long taskId;
    /**
     * The per-file arrays in info share one index (urls, paths, lengths, downloadedLengths,
     * progressPercents), and download() updates them in place as bytes arrive.
     */
    DownloadItem info;

    private DownloadStorageManager database;

    private DownloadTaskListener listener;

    /**
     * A single instance is reused for every progress post rather than allocating one per update.
     */
    private ProgressRunnable progress;
    /**
     * Both hold the current file's connection and stream so waitToDie() can close them from
     * another thread.
     */
    private HttpURLConnection connection;
    private InputStream currentInputStream;

    /**
     * pause() sets only stopRequested, while cancel() sets both, so cancelRequested is read only
     * once stopRequested is true.
     */
    boolean stopRequested;
    boolean cancelRequested;

    /**
     * A label for diagnostics only, logged by waitToDie() and the end-of-task messages.
     */
    private String state;

    /**
     * Set at the top of download(); waitToDie() returns at once while it is still false.
     */
    boolean started;
    /**
     * Set after download() returns, and polled by waitToDie().
     */
    private boolean finished;

    DownloadTask(DownloadItem info,
                 DownloadTaskListener listener)
    {
        database = DownloadStorageManager.getInstance((Context) null);

        this.taskId = info.downloadId;
        this.info = info;

        this.listener = listener;

        progress = new ProgressRunnable();

        state = "UNINITIALIZED";
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        Logger.debug(TAG, "Finalize task " + taskId);
    }

    @Override
    public void run()
    {
        notifyPrepared();
        download();

        finished = true;
        notifyFinished();
    }

    private void download()
    {
        started = true;
        state = "STARTED";

        // 4 is the status notifyFileCompleted stores once the last file completes, so only the
        // prepared and finished callbacks are posted for such a task.
        if (info.status == 4) {
            Logger.debug(TAG, "Task " + taskId + " has successfully completed before, skip running");
            state = "ENDED";
            return;
        }

        int numFiles = info.urls.length;

        // A stop seen here came while the task was still queued; the cancel branch passes index 0,
        // so only the file at paths[0] is deleted.
        if (stopRequested) {
            Logger.debug(TAG, "Task " + taskId +
                    " was requested pausing or canceling while it was in the waiting list, skip running");

            if (cancelRequested) {
                cancelDownload(0, numFiles);
                state = "CANCELED";
            }
            else {
                notifyPaused(0, numFiles);
                state = "PAUSED";
            }
            return;
        }

        // A local flag, separate from the started field, that records whether notifyStarted has
        // been sent; it stays false only if every file was skipped as complete.
        boolean started = false;
        for (int index = 0; index < numFiles; ++index) {
            String url = info.urls[index];
            long contentLength = info.lengths[index];
            long currentLength = info.downloadedLengths[index];

            // notify the watcher if unfinished previous file existed
            if (currentLength <= 0 || currentLength != contentLength) {
                if (!started) {
                    notifyStarted();
                    started = true;
                }
            }
            else {
                // skip completed file
                continue;
            }

            // Resume only when some but not all bytes are on disk: 4000 of 10000 resumes, while
            // 500 bytes against an unknown length of -1 or 0 restarts from zero.
            boolean isPartialIncompleteFile = currentLength > 0L && currentLength < contentLength;

            InputStream inputStream = null;
            FileOutputStream outputStream = null;

            try {
                state = "CONNECTING";
                connection = (HttpURLConnection) (new URL(url)).openConnection();

                state = "CONNECTED";

                if (isPartialIncompleteFile) {
                    // Requests everything from the byte after what is on disk, e.g. bytes=4000-
                    // when 4000 bytes are written.
                    connection.setRequestProperty("Range", "bytes=" + currentLength + "-");
                }

                final int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The server sent the whole file instead of the requested range, so start over.
                    isPartialIncompleteFile = false;
                }
                // Any other code throws, and the catch turns it into an error, or into a pause or
                // cancel if one was requested.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                    state = "IS_1";
                    inputStream = connection.getInputStream();
                }
                else {
                    throw new IOException("Http response code not HTTP_OK or HTTP_PARTIAL");
                }

                if (inputStream != null) {
                    currentInputStream = inputStream;

                    state = "IS_2";
                    // getContentLengthLong needs API 24 (N); both calls return -1 when the server
                    // sends no length.
                    long fileLength = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ?
                            connection.getContentLengthLong() : connection.getContentLength();

                    if (fileLength > 0L) {
                        // For a 206 the response length is only what remains, so it is added to
                        // what is on disk: 4000 written plus 6000 sent gives 10000.
                        if (isPartialIncompleteFile) {
                            info.lengths[index] = currentLength + fileLength;
                        }
                        else {
                            info.lengths[index] = fileLength;
                        }
                    }

                    // content length cannot be zero/negative, write download state to -1 indicating download length is unknown
                    if (info.lengths[index] <= 0) {
                        info.progressPercents[index] = -1;
                    }

                    // set update interval as 1% of expected content length, scaled by the file count
                    int progressInterval = 32768;
                    if (info.lengths[index] > 0) {
                        // The division happens first, so 10,000,000 bytes over 3 files gives
                        // 100,000 * 3 = 300,000 bytes between posts, and a file under 100 bytes
                        // gives 0, so every read posts.
                        progressInterval = (int) (info.lengths[index] / 100L * numFiles);
                    }
                    int accumulatedSize = 0;

                    // Posts once before any bytes, so the listener sees the newly learned length.
                    postProgress(index, numFiles);

                    // When restarting, the count is cleared and the false append flag below
                    // truncates the file, keeping downloadedLengths equal to the file size.
                    if (!isPartialIncompleteFile) {
                        info.downloadedLengths[index] = 0L;
                    }
                    outputStream = new FileOutputStream(info.paths[index], isPartialIncompleteFile);

                    byte[] buffer = new byte[8192];
                    int bytesRead = 0;

                    while (true) {
                        // Checked before each read so a stop requested between reads does not wait
                        // for more data.
                        if (stopRequested) {
                            if (Logger.enabled) {
                                if (cancelRequested) {
                                    Log.i(TAG, "Task " + taskId + " was asked to cancel, content length = " +
                                            info.lengths[index] + ", downloaded size = " + info.downloadedLengths[index]);
                                    state = "CANCELED";
                                }
                                else {
                                    Log.i(TAG, "Task " + taskId + " was asked to pause, content length = " +
                                            info.lengths[index] + ", downloaded size = " + info.downloadedLengths[index]);
                                    state = "PAUSED";
                                }
                            }
                            break;
                        }

                        state = "BLOCKED_ON_READ";

                        // Blocks until data arrives, the stream ends with -1, or waitToDie()
                        // closes the stream, which makes read throw into the catch below.
                        bytesRead = inputStream.read(buffer);
                        // Checking again after the read drops bytes that arrived after a stop, so
                        // downloadedLengths still matches what was written and a later resume asks
                        // for the right offset.
                        if (stopRequested) {
                            if (Logger.enabled) {
                                if (cancelRequested) {
                                    Log.i(TAG, "Task " + taskId + " was asked to cancel, content length = " +
                                            info.lengths[index] + ", downloaded size = " + info.downloadedLengths[index]);
                                    state = "CANCELED";
                                }
                                else {
                                    Log.i(TAG, "Task " + taskId + " was asked to pause, content length = " +
                                            info.lengths[index] + ", downloaded size = " + info.downloadedLengths[index]);
                                    state = "PAUSED";
                                }
                            }
                            break;
                        }

                        if (bytesRead > 0) {
                            accumulatedSize += bytesRead;

                            outputStream.write(buffer, 0, bytesRead);
                            info.downloadedLengths[index] += bytesRead;

                            // accumulatedSize counts bytes since the last progress post and resets
                            // after each one.
                            if (accumulatedSize >= progressInterval) {
                                postProgress(index, numFiles);
                                accumulatedSize = 0;
                            }
                        }
                        else {
                            break;
                        }
                    }

                    outputStream.flush();

                    // A stop ends the whole file loop; later files are left untouched for a
                    // resumed run.
                    if (stopRequested) {
                        if (cancelRequested) {
                            cancelDownload(index, numFiles);
                            state = "CANCELED";
                        }
                        else {
                            notifyPaused(index, numFiles);
                            state = "PAUSED";
                        }
                        break;
                    }
                    else {
                        // Each finished file is reported on its own; only the last index also
                        // writes the completed status.
                        notifyFileCompleted(index, numFiles, true);
                    }
                }
                else {
                    throw new IOException("InputStream is null");
                }
            } catch (Exception e) {
                e.printStackTrace();

                if (Logger.enabled) {
                    Logger.warn(TAG, "Task " + taskId + " exception cause: " + e.getCause());
                    Logger.warn(TAG, "Task " + taskId + " exception message: " + e.getMessage());
                }

                if (stopRequested) {
                    if (cancelRequested) {
                        cancelDownload(index, numFiles);
                        state = "CANCELED";
                    }
                    else {
                        notifyPaused(index, numFiles);
                        state = "PAUSED";
                    }
                }
                else {
                    notifyError(index, numFiles);
                }
                break;
            } finally {
                // Runs on success, stop and failure alike; close errors are ignored so they cannot
                // replace the outcome already reported.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ignored) {
                    }
                }

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        // Reached with the flag false only when every file was skipped as already complete; the
        // last file is then reported complete, which writes the completed status.
        if (!started) {
            notifyFileCompleted(numFiles - 1, numFiles, false);
        }

        Logger.debug(TAG, "Task " + taskId + " end in thread " + Thread.currentThread().getName());

        state = "ENDED";
    }

    // close active resources for the task and wait for it to finish
    boolean waitToDie()
    {
        // Nothing has been opened yet, so there is nothing to close or wait for.
        if (!started) {
            Logger.warn(TAG, "waitToDie(), " + taskId + " not started yet");
            return true;
        }

        if (Logger.enabled) {
            Logger.warn(TAG, "waitToDie(), close task " + taskId + " at state " + state);
        }

        // Closing makes a blocked read fail; download() treats that as a pause or cancel only if
        // pause() or cancel() set stopRequested first, otherwise it reports an error.
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception ignored) {
            }
        }

        if (currentInputStream != null) {
            try {
                currentInputStream.close();
            } catch (Exception ignored) {
            }
        }

        long beginTicks = System.currentTimeMillis();

        int waitCount = 0;
        try {
            // Polls finished every 20 ms and gives up after 100 polls, about 2 seconds; an
            // interrupt also ends the wait early.
            while (true) {
                if (finished) {
                    break;
                }
                Thread.sleep(20);
                if (++waitCount > 100) {
                    Logger.warn(TAG, "Task " + taskId + " does not die in 2 seconds, state = " + state);
                    break;
                }
            }
        } catch (InterruptedException ignored) {
        }

        long endTicks = System.currentTimeMillis();
        if (Logger.enabled) {
            Logger.debug(TAG, "waitToDie(), task " + taskId + " died in " + (endTicks - beginTicks) + " ms");
        }

        // False means the task had started, whether or not it finished within the wait.
        return false;
    }

    void pause()
    {
        // Only raises a flag, which download() notices before or after its next read or when that
        // read fails.
        stopRequested = true;
    }

    void cancel()
    {
        stopRequested = true;
        cancelRequested = true;
    }

    private void postProgress(int fileIndex, int fileCount)
    {
        // Because the one ProgressRunnable is reused, a post that has not run yet reports the
        // index stored by the latest call.
        progress.fileIndex = fileIndex;
        progress.fileCount = fileCount;
        listener.post(progress);
    }

    private void cancelDownload(int fileIndex, int fileCount)
    {
        // Deletes files 0 through fileIndex inclusive, covering every file up to the one being
        // downloaded when the stop came.
        for (int idx = 0; idx <= fileIndex; ++idx) {
            File file = new File(info.paths[idx]);
            if (file.exists()) {
                boolean success = file.delete();
                Logger.debug(TAG, "Task " + taskId + " canceled, delete file " + file.getPath() + ", success->" + success);
            }
        }

        ContentValues values = new ContentValues();
        values.put("_download_status", 6);
        // The length array is stored only when the current file's length is known; an unknown
        // length leaves the stored array as it was.
        if (info.lengths[fileIndex] > 0) {
            values.put("_length_array", DownloadUtils.toJsonLongArray(info.lengths));
        }
        database.updateItem(taskId, values);

        Logger.debug(TAG, "Task " + taskId + " canceled in thread " + Thread.currentThread().getName());

        listener.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onTaskCanceled(DownloadTask.this);
            }
        });
    }

    private void notifyFileCompleted(final int fileIndex, final int fileCount, boolean progressed)
    {
        // The completed status goes in only for the last index, so finishing an earlier file
        // leaves the stored status unchanged.
        info.progressPercents[fileIndex] = 100;

        ContentValues values = new ContentValues();
        if (fileIndex == fileCount - 1) {
            values.put("_download_status", 4);
        }
        // An unknown length is replaced by the bytes actually downloaded, e.g. -1 with 52,000
        // bytes read stores 52,000, so the saved array holds a real size.
        if (info.lengths[fileIndex] <= 0) {
            info.lengths[fileIndex] = info.downloadedLengths[fileIndex];
        }
        values.put("_length_array", DownloadUtils.toJsonLongArray(info.lengths));
        database.updateItem(taskId, values);

        if (fileIndex == fileCount - 1) {
            Logger.debug(TAG, "Task " + taskId + " completed in thread " + Thread.currentThread().getName());
        }

        listener.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onFileCompleted(DownloadTask.this, fileIndex, fileCount);
            }
        });
    }

    private void notifyError(final int fileIndex, final int fileCount)
    {
        ContentValues values = new ContentValues();
        values.put("_download_status", 5);
        // As in cancel and pause, lengths are written only when this file's size is known.
        if (info.lengths[fileIndex] > 0) {
            values.put("_length_array", DownloadUtils.toJsonLongArray(info.lengths));
        }
        database.updateItem(taskId, values);

        Logger.debug(TAG, "Task " + taskId + " ran into exception in thread " + Thread.currentThread().getName());

        listener.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onTaskError(DownloadTask.this, fileIndex, fileCount);
            }
        });
    }

    private void notifyPrepared()
    {
        listener.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onTaskPrepared(DownloadTask.this);
            }
        });
    }

    private void notifyFinished()
    {
        listener.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onTaskFinished(DownloadTask.this);
            }
        });
    }

    private void notifyStarted()
    {
        ContentValues values = new ContentValues();
        // Written once per run, before the first file that needs downloading.
        values.put("_download_status", 3);
        database.updateItem(taskId, values);

        Logger.debug(TAG, "Task " + taskId + " started in thread " + Thread.currentThread().getName());

        listener.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onTaskStarted(DownloadTask.this);
            }
        });
    }

    private void notifyPaused(final int fileIndex, final int fileCount)
    {
        ContentValues values = new ContentValues();
        values.put("_download_status", 2);
        if (info.lengths[fileIndex] > 0) {
            values.put("_length_array", DownloadUtils.toJsonLongArray(info.lengths));
        }
        database.updateItem(taskId, values);

        Logger.debug(TAG, "Task " + taskId + " paused in thread " + Thread.currentThread().getName());

        listener.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onTaskPaused(DownloadTask.this, fileIndex, fileCount);
            }
        });
    }

    /**
     * Holds the file index and count that the listener reads when the posted runnable runs.
     */
    private class ProgressRunnable implements Runnable
    {
        int fileIndex;
        int fileCount;

        @Override
        public void run()
        {
            listener.onProgress(DownloadTask.this, fileIndex, fileCount);
        }
    }
}
