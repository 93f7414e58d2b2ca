/*
 * Receives a task's lifecycle and progress events; DownloadTask hands each event to post() as a
 * Runnable, so the implementation chooses the thread that delivers them.
 */
package com.brabeza.library.download;

interface DownloadTaskListener
{
    void onTaskPrepared(DownloadTask task);

    void onTaskStarted(DownloadTask task);

    void onTaskPaused(DownloadTask task, int fileIndex, int fileCount);

    void onTaskFinished(DownloadTask task);

    void onTaskCanceled(DownloadTask task);

    void onProgress(DownloadTask task, int fileIndex, int fileCount);

    void onFileCompleted(DownloadTask task, int fileIndex, int fileCount);

    void onTaskError(DownloadTask task, int fileIndex, int fileCount);

    void post(Runnable runnable);
}
