/*
 * Turns queued chapter requests into download jobs for a bound download service. Callers add
 * ChapterTask objects through enqueue or enqueueAll, and a single background handler thread takes
 * them one at a time. For each task it reuses a stored chapter record if one exists, or else
 * fetches the picture list over the network and saves it. It then hands the image URLs and local
 * paths to the service through a Messenger. The pending queue is shared between caller threads and
 * the worker, and each access to it here holds the singleton's lock; sync outcomes go back as
 * events posted to the main thread.
 */
package com.tencent.wecomic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.brabeza.library.download.DownloadService;

import com.tencent.wecomic.comic.data.ComicPictureResponse;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.thirdparty.CrashHelper;
import com.tencent.wecomic.util2.AppUtils;

import app.config.Logger;
import app.config.Prefs;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ChapterUrlFetcher {
    /**
     * Created eagerly when the class loads, so the worker thread starts and the service binding is
     * requested on first use of the class, not on first enqueue.
     */
    private static final ChapterUrlFetcher instance = new ChapterUrlFetcher();

    /**
     * Null until the service connects and again after it disconnects; startDownloadChapterItem
     * reads it once and returns 2 while it is null.
     */
    private Messenger serviceMessenger;
    private ChapterSyncHandler workerHandler;
    private Handler mainHandler;
    /**
     * These counters are only read to fill the extras of the crash report sent when a download is
     * attempted while disconnected.
     */
    private int connectedCount;
    private int disconnectedCount;

    /**
     * The first two params must be boxed Long comic and chapter IDs, otherwise the casts throw
     * ClassCastException. The listener only posts to the worker, so the store update never runs on
     * the thread that fired the event.
     */
    private EventManager.Watcher eventListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int code, Object... params) {
            long comicID = (Long) params[0];
            long chapterID = (Long) params[1];
            markChapterRemoved(comicID, chapterID);
        }
    };

    private ChapterUrlFetcher() {
        // One dedicated looper thread serialises every sync and every store update made here, so
        // chapters are handled strictly one after another in queue order.
        HandlerThread ht = new HandlerThread("ChapterImageUrlsFetcher");
        ht.start();

        workerHandler = new ChapterSyncHandler(ht.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());

        Intent startIntent = new Intent(WeComicsApp.getInstance(), DownloadService.class);
        // ServiceConnection callbacks arrive on the main thread; until onServiceConnected has run,
        // every download request fails with code 2.
        WeComicsApp.getInstance().bindService(startIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.debug("ChapterImageUrlsFetcher", "onServiceConnected()");
                serviceMessenger = new Messenger(service);
                connectedCount++;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.debug("ChapterImageUrlsFetcher", "onServiceDisconnected()");
                serviceMessenger = null;
                disconnectedCount++;
            }
        }, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        // Registered after workerHandler exists, because the listener forwards to
        // markChapterRemoved, which posts to that handler.
        WeComicsApp.getInstance().getNetClient().register(302, eventListener);
    }

    public static ChapterUrlFetcher getInstance() {
        return instance;
    }

    public void setRemovedByComicId(long comicID) {
        if (Logger.enabled) {
            Logger.debug("ChapterImageUrlsFetcher", "setRemovedByComicID(), comicID = " + comicID);
        }
        int ec = 0;
        // Only tasks still waiting in the queue are flagged, and each flagged task stays in the
        // list until it is polled and skipped. A task the worker has already taken is affected
        // only if the flag lands before syncChapter reads it.
        synchronized (instance) {
            for (ChapterTask task : workerHandler.pendingChapters) {
                if (task.comicId == comicID) {
                    task.removed = true;
                    ec++;
                }
            }
        }
        if (Logger.enabled) {
            Log.i("ChapterImageUrlsFetcher", "setRemovedByComicID(), " + ec + " effected");
        }
    }

    public void enqueue(ChapterTask chapterTask) {
        if (chapterTask != null) {
            synchronized (instance) {
                workerHandler.pendingChapters.add(chapterTask);
            }
            // Each call posts one MSG_SYNC_NEXT. Extra messages do no harm because a poll on an
            // empty queue just stops; a null task posts nothing.
            workerHandler.sendEmptyMessage(ChapterSyncHandler.MSG_SYNC_NEXT);
        }
    }

    public void enqueueAll(List<ChapterTask> chapters) {
        // Null or empty lists add nothing and post no message.
        if (chapters != null && chapters.size() > 0) {
            synchronized (instance) {
                workerHandler.pendingChapters.addAll(chapters);
            }
            workerHandler.sendEmptyMessage(ChapterSyncHandler.MSG_SYNC_NEXT);
        }
    }

    public void setPauseState(long comicID, boolean pause) {
        if (Logger.enabled) {
            Log.i("ChapterImageUrlsFetcher", "setPauseState(), comicID=" + comicID + ", pause=" + pause);
        }
        int ec = 0;
        // A paused task is still polled and synced, and its picture list is still saved, but the
        // handoff to the service is skipped. Unpausing has no effect once the task has left the
        // queue.
        synchronized (instance) {
            for (ChapterTask task : workerHandler.pendingChapters) {
                if (task.comicId == comicID) {
                    task.paused = pause;
                    ec++;
                }
            }
        }
        if (Logger.enabled) {
            Log.i("ChapterImageUrlsFetcher", "setPauseState(), " + ec + " effected");
        }
    }

    public void setRemovedByChapterId(long chapterID) {
        if (Logger.enabled) {
            Logger.debug("ChapterImageUrlsFetcher", "setRemovedByChapterID(), chapterID = " + chapterID);
        }
        int ec = 0;
        // Same matching as setRemovedByComicId but by chapter, so if one chapter ID is queued
        // twice, both entries are flagged.
        synchronized (instance) {
            for (ChapterTask task : workerHandler.pendingChapters) {
                if (task.chapterId == chapterID) {
                    task.removed = true;
                    ec++;
                }
            }
        }
        if (Logger.enabled) {
            Log.i("ChapterImageUrlsFetcher", "setRemovedByChapterID(), " + ec + " effected");
        }
    }

    //return codes:
    //1 -> path array can not be determined
    //2 -> download service not connected
    //3 -> task sent to the download service
    public int startDownloadChapterItem(
            DownloadHistoryManager.ChapterItem chapterItem) {
        //Get all paths for an array
        String[] paths = WeComicsApp.getInstance().getDataStore().getChapterImagePaths(chapterItem);
        // Nothing is sent when the store yields no path array, and the service is never contacted.
        if (paths == null) {
            Logger.error("ChapterImageUrlsFetcher", "startDownloadChapterItem() error, path array can not be determined");
            return 1;
        }

        final ArrayList<DownloadHistoryManager.ChapterImage> images = chapterItem.images;
        final int num = images.size();
        final String[] urls = new String[num];
        for (int i = 0; i < num; i++) {
            urls[i] = images.get(i).imageUrl;
        }

        // Common prefixes are stripped from every entry. Example: 'a/c/1.jpg' and 'a/c/2.jpg' give
        // prefix 'a/c/' and suffixes '1.jpg' and '2.jpg'. With a single image the prefix is the
        // whole URL and its suffix becomes empty.
        String urlPrefix = commonPrefix(urls);
        int prefixLen = urlPrefix.length();
        if (prefixLen > 0) {
            for (int i = 0; i < num; i++) {
                urls[i] = urls[i].substring(prefixLen);
            }
        }

        String pathPrefix = commonPrefix(paths);
        int pathPrefixLen = pathPrefix.length();
        if (pathPrefixLen > 0) {
            // Paths are indexed up to the image count, so the path array must hold at least as
            // many entries as the image list.
            for (int i = 0; i < num; i++) {
                paths[i] = paths[i].substring(pathPrefixLen);
            }
        }

        // Read once into a local, so a disconnect between the null check and the send cannot
        // change the reference used.
        Messenger svr = instance.serviceMessenger;
        if (svr == null) {
            Logger.error("ChapterImageUrlsFetcher", "startDownloadChapterItem() error, service is disconnected.");

            HashMap<String, String> extras = new HashMap<>();
            extras.put("connected_count", String.valueOf(connectedCount));
            extras.put("disconnected_count", String.valueOf(disconnectedCount));
            CrashHelper.reportCustomException("DLServiceConn",
                    "Connection Lost",
                    "ChapterImageUrlsFetcher",
                    extras);
            return 2;
        }

        Logger.debug("ChapterImageUrlsFetcher", "startTaskWithUrls() for chapter " + chapterItem.order);
        Logger.debug("ChapterImageUrlsFetcher", "Url prefix = " + urlPrefix + ", path prefix = " + pathPrefix);
        // Every full URL and path equals its prefix plus its suffix. Both prefixes travel joined
        // by a newline in _extras3, beside the stripped arrays and the two IDs.
        android.os.Message msg = android.os.Message.obtain(null, 20);
        Bundle data = msg.getData();
        data.putStringArray("_urls", urls);
        data.putStringArray("_paths", paths);
        data.putLong("_extras1", chapterItem.comicId);
        data.putLong("_extras2", chapterItem.chapterId);
        data.putString("_extras3", urlPrefix + "\n" + pathPrefix);
        data.putString("_extras4", "1");

        // A failed send is not reported, and the method still returns 3.
        try {
            svr.send(msg);
        } catch (RemoteException e) {
            //nothing to do
        }
        return 3;
    }

    public void markChapterRemoved(long comicId, long chapterId) {
        long[] pair = {comicId, chapterId};
        // Posted to the worker, so the store update is ordered after any messages already queued
        // there, including pending syncs.
        android.os.Message.obtain(workerHandler, ChapterSyncHandler.MSG_CHAPTER_REMOVED, pair).sendToTarget();
    }

    //Longest common prefix of all given strings, "" if there is none.
    private static String commonPrefix(String[] strings) {
        if (strings == null || strings.length == 0) {
            return "";
        }
        // Starts from the first string and cuts it to the matched length against each later one.
        // Example: {"ab1", "ab2", "a"} shrinks "ab1" to "ab", then to "a". It returns "" as soon
        // as a string shares no first character.
        String prefix = strings[0];
        for (int i = 1; i < strings.length; i++) {
            int j;
            for (j = 0; j < prefix.length() && j < strings[i].length(); j++) {
                if (prefix.charAt(j) != strings[i].charAt(j)) {
                    break;
                }
            }
            if (j == 0) {
                return "";
            } else {
                prefix = prefix.substring(0, j);
            }
        }
        return prefix;
    }

    /**
     * pendingChapters belongs to this handler but is guarded by the outer singleton's lock, which
     * both caller threads and this thread take.
     */
    private static class ChapterSyncHandler extends Handler {
        static final int MSG_SYNC_NEXT = 1;
        static final int MSG_CHAPTER_REMOVED = 2;

        private LinkedList<ChapterTask> pendingChapters = new LinkedList<>();

        ChapterSyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHAPTER_REMOVED: {
                    long[] pair = (long[]) msg.obj;
                    // Only a chapter already saved in the store is marked complete and written
                    // back; IDs with no stored record are ignored.
                    DownloadHistoryManager.ChapterItem item = WeComicsApp.getInstance().getDataStore().queryChapterItem2(pair[0], pair[1]);
                    if (item != null) {
                        item.complete = true;
                        WeComicsApp.getInstance().getDataStore().saveChapterItem(item);
                    }
                }
                break;

                // Takes one task per message and re-posts itself, so the queue drains one task at
                // a time while other messages, such as removals, can run in between.
                case MSG_SYNC_NEXT: {
                    ChapterTask task = null;
                    synchronized (instance) {
                        Logger.debug("ChapterImageUrlsFetcher", pendingChapters.size() + " chapters to sync");

                        if (pendingChapters.size() > 0) {
                            task = pendingChapters.pollFirst();
                        }
                    }
                    // An empty queue ends the loop. Removed tasks are dropped here without any
                    // sync event, but the loop still continues to the next task.
                    if (task == null) {
                        break;
                    } else if (!task.removed) {
                        syncChapter(task);
                    } else if (Logger.enabled) {
                        Logger.debug("ChapterImageUrlsFetcher", "Skip syncing " + task.title + ", removing required.");
                    }

                    sendEmptyMessage(MSG_SYNC_NEXT);
                }
                break;
            }
        }

        private void syncChapter(final ChapterTask task) {
            //Get picture list if this chapter not synced before
            if (Logger.enabled) {
                Logger.debug("ChapterImageUrlsFetcher", "Syncing " + task.title + " ...");
            }
            // A stored record means the picture list was fetched earlier, so no request is made
            // and no sync event is posted on this path.
            DownloadHistoryManager.ChapterItem chapterItem =
                    WeComicsApp.getInstance().getDataStore().queryChapterItem2(task.comicId, task.chapterId);
            if (chapterItem != null) {
                if (Logger.enabled) {
                    Logger.debug("ChapterImageUrlsFetcher", "Skip syncing, " + task.title + " already synced,"
                            + " start downloading right now");
                }
                if (!task.paused && !task.removed) {
                    instance.startDownloadChapterItem(chapterItem);
                } else if (Logger.enabled) {
                    Logger.debug("ChapterImageUrlsFetcher", task.title + " was asked to pause or remove, skip downloading");
                }
                return;
            }

            // Set to true only after the record is saved; every other path falls through to the
            // failure event at the end.
            boolean succeed = false;
            if (AppUtils.isNetworkAvailable(WeComicsApp.getInstance())) {
                // A pref value of exactly 1 selects the webp endpoint and any other value,
                // including the default 0, the sharpp one. The choice changes only the URL suffix
                // and the log text.
                int resLevel = Prefs.getInt("_res_level", 0);
                boolean useWebp = (resLevel == 1);
                RequestBuilder request_d2 = new RequestBuilder();
                if (useWebp) {
                    request_d2.setUrl("v3/Chapter/pictureList/comic_id/"
                            + task.comicId + "/chapter_id/" + task.chapterId + "/webp");
                } else {
                    request_d2.setUrl("v3/Chapter/pictureList/comic_id/"
                            + task.comicId + "/chapter_id/" + task.chapterId + "/sharpp");
                }
                request_d2.setHeaders(CommonHeaders.getInstance());
                request_d2.putAttribute("_id", Integer.valueOf(7));
                HttpCall call = request_d2.build();

                //exec
                ResponseParser rp = new ResponseParser(call.execute());
                Object result = rp.parse();
                // A String result is treated as the response body; any other object is logged
                // through its toString as the failure reason.
                if (result instanceof String) {
                    String resp = (String) result;
                    if (Logger.enabled) {
                        if (useWebp) {
                            Logger.debug("ChapterImageUrlsFetcher", "Resp(v3/Chapter/pictureList/webp) = " + resp);
                        } else {
                            Logger.debug("ChapterImageUrlsFetcher", "Resp(v3/Chapter/pictureList/sharpp) = " + resp);
                        }
                    }
                    ComicPictureResponse picList = ServerResponse.fromJson2(resp, ComicPictureResponse.class);
                    // Only a parsed response with error code 2 is used as a picture list. Anything
                    // else, including a body that fails to parse, is logged together with the raw
                    // body.
                    if (picList != null && picList.errorCode == 2) {
                        final String prefix = picList.cdnBaseUrl;
                        final ArrayList<ComicPictureResponse.ComicPicture> cps = picList.pictures;
                        final int N2 = cps.size();

                        final ArrayList<DownloadHistoryManager.ChapterImage> chapterImages = new ArrayList<>(N2);
                        for (int i = 0; i < N2; i++) {
                            DownloadHistoryManager.ChapterImage entry = new DownloadHistoryManager.ChapterImage();
                            final ComicPictureResponse.ComicPicture cp = cps.get(i);
                            // Each image URL is the CDN base joined directly to the picture path,
                            // e.g. base 'x/' and path '1.jpg' give 'x/1.jpg'.
                            entry.imageUrl = prefix + cp.pictureUrl;
                            entry.width = cp.width;
                            entry.height = cp.height;
                            chapterImages.add(entry);
                        }

                        final DownloadHistoryManager.ChapterItem chapterItem1 = new DownloadHistoryManager.ChapterItem();
                        chapterItem1.comicId = task.comicId;
                        chapterItem1.chapterId = task.chapterId;
                        chapterItem1.order = task.index;
                        chapterItem1.updateTime = picList.totalSize;
                        chapterItem1.title = picList.chapter.title;
                        chapterItem1.updateInfo = picList.chapter.cover;
                        chapterItem1.images = chapterImages;

                        //NOTE:
                        //Store all chapter images to database first.
                        WeComicsApp.getInstance().getDataStore().saveChapterItem(chapterItem1);

                        //next step, send task to DownloadService
                        succeed = true;
                        // The record stays saved even for a paused or removed task, so a later
                        // enqueue of the same chapter takes the stored path without a request.
                        if (!task.paused && !task.removed) {
                            instance.startDownloadChapterItem(chapterItem1);
                        } else if (Logger.enabled) {
                            Logger.debug("ChapterImageUrlsFetcher", task.title + " was asked to pause or remove, skip downloading");
                        }

                        //Report the sync result on the main thread
                        instance.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                WeComicsApp.getInstance().getNetClient().sendEvent(
                                        301,
                                        Boolean.valueOf(true),
                                        Long.valueOf(task.comicId),
                                        Long.valueOf(task.chapterId),
                                        Integer.valueOf(task.index),
                                        chapterItem1);
                            }
                        });
                    } else {
                        Logger.warn("ChapterImageUrlsFetcher", "Syncing " + task.title + " failed, resp body = " + resp);
                    }
                } else {
                    Logger.warn("ChapterImageUrlsFetcher", "Syncing " + task.title + " failed, " + result.toString());
                }
            } else {
                Logger.warn("ChapterImageUrlsFetcher", "Syncing " + task.title + " failed, no network");
            }
            if (!succeed) {
                //Report the sync result on the main thread
                instance.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WeComicsApp.getInstance().getNetClient().sendEvent(
                                301,
                                Boolean.valueOf(false),
                                Long.valueOf(task.comicId),
                                Long.valueOf(task.chapterId),
                                Integer.valueOf(task.index));
                    }
                });
            }
        }
    }

    /**
     * paused and removed change only through the outer setters, and only while the task is still
     * queued; index becomes the saved record's order.
     */
    public static class ChapterTask {
        public long comicId;
        public long chapterId;
        public int index;
        public String title;
        private boolean paused;
        private boolean removed;
    }
}
