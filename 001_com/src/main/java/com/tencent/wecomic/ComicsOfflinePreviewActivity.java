/*
 * Shows the pages of downloaded comic chapters in a vertical list, with an episode grid in a
 * navigation drawer and title and bottom bars that appear on a tap. onCreate reads the comic, its
 * chapter list and the opening chapter id from the intent, builds the views, shows that chapter,
 * and then starts and binds a download service that it talks to through Messengers. Replies arrive
 * on the main thread through ClientHandler: a ready message triggers a second request, and an item
 * list is stored and used to refresh the visible pages. Each page bind takes its bitmap from the
 * shared cache or decodes a fully downloaded file. The field currentIndex is shared state that
 * picks which chapter's pages the page adapter serves and which episode cell is highlighted.
 */
package com.tencent.wecomic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.e.q;
import android.support.v4.view.t;
import android.support.v4.view.z;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brabeza.library.download.DownloadItem;
import com.brabeza.library.download.DownloadService;
import com.droidlabapps.library.cache.BitmapCache;
import app.config.Logger;
import com.tencent.wecomic.ComicsData.ChapterInfo;
import com.tencent.wecomic.ComicsData.PageInfo;
import com.tencent.wecomic.base.BaseActivity;
import com.tencent.wecomic.fragments.ItemSpacingDecoration;
import com.tencent.wecomic.fragments.ProgressImageView;
import com.tencent.wecomic.model.comics.ComicInfo;
import com.tencent.wecomic.utils.BitmapLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ComicsOfflinePreviewActivity extends BaseActivity
    implements View.OnClickListener {

    private static final String TAG = "ComicsOfflinePreview";

    /** The comics info attached to this chapters */
    private ComicInfo comicInfo;

    /** The chapter list of this comics */
    private ArrayList<ChapterInfo> chapters;

    /**
     * Shows the "read to" message on the first chapter shown, then is removed from contentRoot
     * once its fade-out ends.
     */
    private TextView readToView;
    private RecyclerView imagesList;
    private LinearLayoutManager layoutManager;

    private PageAdapter pageAdapter;

    /** The images list width, set once the list has been laid out */
    private int contentWidth;

    private TextView titleText;
    private View bottomBar;

    private android.support.v4.view.d gestureDetector;

    /**
     * Bitmap cache keyed by each page's path; entries decoded from downloaded files are stored
     * here so later binds of the same page skip decoding.
     */
    private BitmapCache imageCache;

    /**
     * True until the first showChapter call ends; it forces the title, the highlight and the "read
     * to" message on the first show even though currentIndex already equals the chapter being
     * shown.
     */
    private boolean firstShow = true;
    /**
     * Index into both chapters and pageAdapter.pages, which are filled in the same order; it stays
     * -1 until onCreate resolves the chapter id from the intent.
     */
    private int currentIndex = -1;

    /** The root layout of content area, where all the content views are added */
    private ViewGroup contentRoot;
    private View titleBar;
    private DrawerLayout drawer;

    /**
     * On connect it sends request 103 for this comic, with replies routed to a ClientHandler; on
     * disconnect it drops both messengers so disconnectService skips its goodbye message.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);

            // The reply messenger wraps a handler bound to the main looper, so service replies run
            // on the UI thread and may touch views.
            replyMessenger = new Messenger(new ComicsOfflinePreviewActivity.ClientHandler(ComicsOfflinePreviewActivity.this));

            Message msg = Message.obtain(null, 103);
            Bundle data = msg.getData();
            // The request carries a key list naming "_extra1" and the comic id under "_value0";
            // onDownloadServiceReady builds the same payload for message 22.
            data.putStringArray("_keys", new String[] {
                "_extra1"
            });
            data.putLong("_value0", comicInfo.id);
            // Without replyTo the service would have no messenger to answer through, and
            // ClientHandler would never receive the ready or item messages.
            msg.replyTo = replyMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // ignore
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            replyMessenger = null;
            serviceMessenger = null;
        }
    };

    private Messenger replyMessenger;
    private Messenger serviceMessenger;

    /** The adapter which manages the episodes navigation view */
    private EpisodeAdapter episodeAdapter;
    /** Whether the title and bottom bars are visible */
    private boolean barsVisible;

    /** Hide the bars after several seconds */
    private Runnable hideBarsRunnable = new Runnable() {
        @Override
        public void run() {
            hideBars();
        }
    };

    /**
     * Latest item list from the service; it stays null until the first reply, and until then
     * findDownloadedPath finds nothing and pages show only cached bitmaps.
     */
    private ArrayList<DownloadItem> downloadItems;
    /** The navigation root view */
    private View navRoot;
    /**
     * Set when onCreate aborts before binding, so onDestroy does not unbind a connection that was
     * never bound; Android throws IllegalArgumentException for that.
     */
    private boolean finished;

    /**
     * Linear search over the chapter list that returns the first index whose id matches, or -1
     * when none does, for example when the intent has no "_chapter_id" extra and the default -1 is
     * passed in.
     */
    private int findChapterIndex(long chapterId) {
        int size = chapters.size();
        for (int i=0;i<size;++i) {
            ChapterInfo info = chapters.get(i);
            if (info.id == chapterId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the drawer's episode grid, the bars and the page list; it reads chapters and assigns
     * drawer's callbacks, so onCreate must load the intent extras and find the drawer before
     * calling it.
     */
    private void setupNavigation(View drawerLoot) {
        Resources res = getResources();
        final boolean runningOnPhone = res.getBoolean(R.bool.running_on_phone);
        final int itemSpacing = res.getDimensionPixelSize(R.dimen.episode_item_spacing);

        navRoot = drawerLoot.findViewById(R.id.offline_preview_nav_root);


        TextView countView = (TextView) navRoot.findViewById(R.id.tv_nav_episode_count);
        countView.setText(getString(R.string.fmt_offline_mode_episode_count, chapters.size()));

        RecyclerView epListView = (RecyclerView) navRoot.findViewById(R.id.rv_episode_list);

        // The same column count goes to the grid and to the spacing decoration so the gaps line up
        // with the columns, for example four cells per row on a phone.
        final int columns = runningOnPhone ? 4 : 6;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, columns);

        epListView.setLayoutManager(gridLayoutManager);
        epListView.setHasFixedSize(true);
        episodeAdapter = new EpisodeAdapter(false);
        epListView.setAdapter(episodeAdapter);
        epListView.a(new ItemSpacingDecoration(columns, itemSpacing, false));

        contentRoot = (ViewGroup) drawerLoot.findViewById(R.id.offline_preview_content_root);
        titleBar = contentRoot.findViewById(R.id.comics_offline_preview_title_bar);
        View backView = titleBar.findViewById(R.id.iv_nav_back);
        backView.setOnClickListener(this);
        titleText = (TextView) titleBar.findViewById(R.id.tv_nav_title);
        titleBar.setVisibility(View.INVISIBLE);

        readToView = (TextView) contentRoot.findViewById(R.id.tv_read_to);

        imagesList = (RecyclerView) contentRoot.findViewById(R.id.rv_images_list);
        layoutManager = new LinearLayoutManager(this);
        imagesList.setLayoutManager(layoutManager);

        // One slot per chapter, filled in chapter order, so pages[i] always belongs to
        // chapters.get(i) and currentIndex indexes both arrays alike.
        final int size = chapters.size();
        pageAdapter = new PageAdapter(size);
        for (int i=0; i<size; ++i) {
            ChapterInfo c = chapters.get(i);
            pageAdapter.addPage(i, c);
        }

        imagesList.setHasFixedSize(true);

        // Asynchronously, cause the current view dimensions are not initialized
        imagesList.post(new Runnable() {
            @Override
            public void run() {
                if (imagesList.getWidth() > 0) {
                    // contentWidth must be set before the adapter is attached, because each page
                    // bind scales its height by contentWidth / page width.
                    contentWidth = imagesList.getWidth();
                    imagesList.setAdapter(pageAdapter);
                    // The list holds the current chapter's pages only, so it starts at its first.
                    layoutManager.e(0);
                } else {
                    // The list has not been measured yet, so the check runs again on the next pass
                    // of the message queue until it reports a positive width.
                    imagesList.post(this);
                }
            }
        });

        gestureDetector = new android.support.v4.view.d(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent ev) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent ev) {
                // A pending auto-hide is cancelled first, so a timer from an earlier tap cannot
                // hide bars that this tap has just shown.
                drawer.removeCallbacks(hideBarsRunnable);
                if (barsVisible) {
                    hideBars();
                } else {
                    showBars();
                    // Bars shown by a tap hide themselves after 5000 ms unless another tap arrives
                    // first.
                    drawer.postDelayed(hideBarsRunnable, 5*1000);
                }
                return true;
            }
        });

        imagesList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches the detector consumes are not passed on to the list; all others are left
                // to its own scrolling.
                if (gestureDetector.a(event)) {
                    return true;
                }
                return false;
            }
        });

        bottomBar = contentRoot.findViewById(R.id.comics_offline_preview_bottom_bar);
        View showListView = bottomBar.findViewById(R.id.iv_nav_show_list);
        showListView.setOnClickListener(this);
        // Both bars start invisible to match barsVisible being false; showBars makes them visible
        // on the first tap.
        bottomBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Reports whether the application object finished its setup; when it has not, for example
     * after the process was recreated, it starts SplashActivity with "cmd" set to 1 and returns
     * false.
     */
    private boolean isAppAlive(Bundle savedInstanceState) {
        if (!WeComicsApp.getInstance().isInitialized()) {
            if (Logger.DEBUG) {
                Logger.d(TAG, "App recycled by system");
            }
            // Restart the app from splash
            Intent intent = new Intent(this, SplashActivity.class);
            intent.putExtra("cmd", 1);
            startActivity(intent);
            return false;
        }

        return true;
    }

    private void showChapter(int index) {
        if (firstShow || index != currentIndex) {
            pageAdapter.c();
        }

        // For the first time show the chapter, flash an "Read to this chapter " message
        if (firstShow) {
            showReadTo();
        }

        // updateTitle must run before currentIndex is replaced, because the highlight reads
        // currentIndex as the previous cell to clear.
        updateTitle(index);
        firstShow = false;

        currentIndex = index;
    }

    /**
     * Sets the title to the chapter number and moves the episode highlight, but only when the
     * chapter changes or on the first show.
     */
    private void updateTitle(int index) {
        // On the first show currentIndex already holds the opened chapter, whose title is set too.
        if (firstShow || index != currentIndex) {
            ChapterInfo chapter = pageAdapter.pages[index].chapter;
            String title = getString(R.string.fmt_episode, chapter.number);
            titleText.setText(title);

            episodeAdapter.highlight(index);
        }
    }

    /**
     * The service is started as well as bound, so it keeps running after unbindService;
     * BIND_AUTO_CREATE creates it when it is not yet running.
     */
    private void startDownloadService() {
        Intent intent = new Intent(this, DownloadService.class);
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    }

    /**
     * Does nothing when the bars are already hidden; otherwise it moves the title bar to span
     * -height..0 above the screen and the bottom bar to start at the drawer's bottom edge.
     */
    private void hideBars() {
        if (!barsVisible) {
            return;
        }
        barsVisible = false;
        android.support.e.c transition = new android.support.e.c();
        q.a((ViewGroup) titleBar, transition);
        titleBar.setTop(-titleBar.getHeight());
        titleBar.setBottom(0);

        transition = new android.support.e.c();
        q.a((ViewGroup) bottomBar, transition);
        // For a 1920 px drawer and a 150 px bottom bar, the hidden bar spans 1920..2070.
        bottomBar.setTop(drawer.getHeight());
        bottomBar.setBottom(drawer.getHeight()+bottomBar.getHeight());
    }

    /**
     * Does nothing when the bars are already shown; each bar is made visible, placed at its hidden
     * position, then placed at its shown position on either side of the transition call.
     */
    private void showBars() {
        if (barsVisible) {
            return;
        }
        barsVisible = true;
        titleBar.setVisibility(View.VISIBLE);
        android.support.e.c transition = new android.support.e.c();
        titleBar.setTop(-titleBar.getHeight());
        titleBar.setBottom(0);
        q.a((ViewGroup) titleBar, transition);
        titleBar.setTop(0);
        titleBar.setBottom(titleBar.getHeight());

        bottomBar.setVisibility(View.VISIBLE);
        transition = new android.support.e.c();
        bottomBar.setTop(drawer.getHeight());
        bottomBar.setBottom(drawer.getHeight() + bottomBar.getHeight());
        q.a((ViewGroup) bottomBar, transition);
        // For a 1920 px drawer and a 150 px bottom bar, the shown bar spans 1770..1920, flush with
        // the drawer's bottom edge.
        bottomBar.setTop(drawer.getHeight() - bottomBar.getHeight());
        bottomBar.setBottom(drawer.getHeight());
        titleBar.requestLayout();
    }

    /**
     * Hides the status and navigation bars and lays the content out behind them; sticky immersive
     * lets a swipe bring the system bars back for a moment.
     */
    private void setImmersiveMode() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Uses currentIndex, so it has to run while currentIndex still holds the chapter being opened;
     * showChapter calls it only on the first show.
     */
    private void showReadTo() {
        ChapterInfo chapter = chapters.get(currentIndex);
        String fmt = getString(R.string.fmt_read_to, chapter.number);
        readToView.setText(fmt);
        View v = readToView;
        t.l(v).a(1.0f).a(1200L);

        // After 3000 ms a second animation runs, and its end callback detaches the message view
        // from contentRoot.
        readToView.postDelayed(new Runnable() {
            @Override
            public void run() {
                t.l(readToView).c(0).d(0).a(0.5f).a(500L).a(new z() {
                    @Override
                    public void b(View view) {
                        // The parent check keeps the removal from running on a view that is
                        // already detached.
                        if (readToView.getParent() != null) {
                            contentRoot.removeView(readToView);
                        }
                    }
                });
            }
        }, 3*1000);

        showToast(R.string.offline_mode);
    }

    /**
     * Sends message 104 with the reply messenger while a connection exists, then unbinds; send
     * failures are ignored so the unbind always runs.
     */
    private void disconnectService() {
        if (serviceMessenger != null) {
            Message msg = Message.obtain(null, 104);
            msg.replyTo = replyMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // No operation
            }
        }
        unbindService(serviceConnection);
    }

    /**
     * Toasts must be shown from the main thread, so calls from other threads are posted through
     * runOnUiThread.
     */
    final void showToast(final int resId) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ComicsOfflinePreviewActivity.this, resId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Handles the service's item list: it stores the list for findDownloadedPath, then walks the
     * visible range and refreshes each position there.
     */
    void onDownloadItemsGot(ArrayList<DownloadItem> items) {
        Logger.d(TAG, "onDownloadItemsGot(), " + items.size() + " items");
        this.downloadItems = items;

        // Update all the changed download items in current chapter
        int firstVisibleItem = layoutManager.m();
        int lastVisibleItem = layoutManager.n();

        Logger.d(TAG, "Visible items pos (" + firstVisibleItem + ", " + lastVisibleItem + ")");
        // A -1 from either end means no visible range, for example before the adapter is attached,
        // so nothing is refreshed.
        if (firstVisibleItem == -1 || lastVisibleItem == -1) {
            return;
        }

        for (int vi=firstVisibleItem; vi<=lastVisibleItem; ++vi) {
            // PageAdapter.a(int) returns 1 for every position, so each position in the inclusive
            // range passes this check.
            if (pageAdapter.a(vi) > 0) {
                Logger.d(TAG, "Notify image view holder changed at " + vi);
                pageAdapter.c(vi);
            }
        }
    }

    /**
     * Runs when the service answers with message 1; it sends request 22 with the comic id and
     * reply messenger, and that request is answered by the item list handled in
     * onDownloadItemsGot.
     */
    void onDownloadServiceReady() {
        Logger.d(TAG, "onDownloadServiceReady()");

        if (serviceMessenger != null) {
            Message msg = Message.obtain(null, 22);
            Bundle data = msg.getData();
            data.putStringArray("_keys", new String[] {
                "_extra1"
            });
            data.putLong("_value0", comicInfo.id);
            msg.replyTo = replyMessenger;

            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // ignore
            }
        }

    }

    @Override
    public void onClick(View v) {
        final int vId = v.getId();
        switch (vId) {
            case R.id.iv_nav_back:
                finish();
                break;

            case R.id.iv_nav_show_list:
                drawer.a(navRoot, true);
                break;
        }
    }

    /**
     * If the app is not alive it finishes at once and skips the rest, including the service
     * binding.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate()");

        if (!isAppAlive(savedInstanceState)) {
            // The app is recycled by the system
            Logger.w(TAG, "Can not be started, skip launching");
            finish();
            finished = true;
            return;
        }

        imageCache = BitmapCache.getInstance(this);

        Intent intent = getIntent();
        // All three extras must be read before setupNavigation, which sizes the adapters and the
        // episode count from chapters.
        comicInfo = (ComicInfo) intent.getSerializableExtra("_item");
        chapters = (ArrayList<ChapterInfo>) intent.getSerializableExtra("_chapters");
        currentIndex = findChapterIndex(intent.getLongExtra("_chapter_id", -1));

        setContentView(R.layout.activity_comics_offline_preview);

        drawer = (DrawerLayout) findViewById(R.id.dl_comics_offline_preview);
        android.support.v7.app.b drawerToggle = new android.support.v7.app.b(
            this, drawer, null,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        );
        drawer.a(drawerToggle);
        drawerToggle.a();
        setupNavigation(drawer);
        // Must follow setupNavigation, since showChapter uses pageAdapter, titleText,
        // episodeAdapter and readToView, which it creates.
        showChapter(currentIndex);

        startDownloadService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only an activity that got past the early exit in onCreate bound the service, so only
        // that one disconnects.
        if (!finished) {
            disconnectService();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are set again each time the window regains focus, so the full-screen mode
        // returns after a dialog or a switch to another app.
        if (hasFocus) {
            setImmersiveMode();
        }
    }

    /**
     * Wraps one chapter; size() is the number of pages listed in that chapter.
     */
    private static class ChapterPages {
        ChapterInfo chapter;

        int size() {
            return chapter.pages.size();
        }
    }

    /**
     * Serves the pages of the chapter at currentIndex only; all chapters are kept in pages, and
     * the list switches chapter by changing currentIndex.
     */
    private class PageAdapter extends RecyclerView.a {
        private ChapterPages[] pages;

        PageAdapter(int pageNumber) {
            pages = new ChapterPages[pageNumber];
        }

        void addPage(int index, ChapterInfo chapter) {
            ChapterPages page = new ChapterPages();
            page.chapter = chapter;
            pages[index] = page;
        }

        @Override
        public int a() {
            // The item count is the page count of the current chapter, so it follows currentIndex.
            return pages[currentIndex].size();
        }

        @Override
        public int a(int pos) {
            ChapterPages page = pages[currentIndex];
            PageInfo pInfo = page.chapter.pages.get(pos);
            final int pWidth = pInfo.width;
            final int pHeight = pInfo.height;
            final int imageHeight = Math.round(contentWidth/(float)pWidth * pHeight);
            // Every position gets view type 1, so all rows are built by the same ImageViewHolder
            // path.
            return 1;
        }

        @Override
        public void a(RecyclerView.x holder, int position) {
            // Do nothing
        }

        @Override
        public void a(RecyclerView.x holder, int position, List list) {
            Logger.d(TAG, "|-------------------- onBindViewHolder() at " + position + " ----------------------|");
            PageHolder h = (PageHolder) holder;
            // A non-empty payload list means a progress update for a bound page; an empty one
            // means a full bind.
            if (list.size() > 0) {
                h.bind(position, list);
            } else {
                h.bind(position);
            }
        }

        /**
         * Every view type gets a ProgressImageView styled from resources, with the progress ring,
         * its text and the sequence number colors and sizes.
         */
        @Override
        public RecyclerView.x a(ViewGroup parent, int viewType) {
            Resources res = getResources();

            // By default, show image view
            ProgressImageView progressView = new ProgressImageView(ComicsOfflinePreviewActivity.this);

            progressView.setIndeterminateDrawable(res.getDrawable(R.drawable.loading_chapter_images_pb_drawable));
            progressView.setProgressBackgroundColor(res.getColor(R.color.preview_comics_load_image_progress_bg_color));
            progressView.setProgressForegroundColor(res.getColor(R.color.preview_comics_load_image_progress_fg_color));
            progressView.setProgressTextColor(res.getColor(R.color.preview_comics_load_image_progress_text_color));
            progressView.setProgressTextSize(res.getDimensionPixelSize(R.dimen.preview_load_image_comics_progress_text_size));
            progressView.setProgressThickness(res.getDimension(R.dimen.preview_load_image_progress_thickness));
            progressView.setProgressViewSize(res.getDimensionPixelSize(R.dimen.preview_load_image_progress_size));
            progressView.setSeqNumberTextSize(res.getDimensionPixelSize(R.dimen.preview_load_image_comics_seq_text_size));
            progressView.setSeqNumberTextColor(res.getColor(R.color.preview_comics_seq_text_color));
            return new ImageViewHolder(progressView);
        }

        /**
         * Base holder whose bind methods look up the current chapter and hand it to the onBind
         * hooks, which do nothing unless a subclass overrides them.
         */
        private abstract class PageHolder extends RecyclerView.x {

            PageHolder(View itemView) {
                super(itemView);
            }

            protected void onBind(int position, ChapterPages page) {
                // default do nothing
            }

            protected void onBind(int position, ChapterPages page, List<Object> payloads) {
                // default do nothing
            }

            final void bind(int position, List<Object> payloads) {
                ChapterPages page = pages[currentIndex];
                onBind(position, page, payloads);
            }

            final void bind(int position) {
                ChapterPages page = pages[currentIndex];
                onBind(position, page);
            }

        }

        private class ImageViewHolder extends PageHolder {
            private ProgressImageView pageView;

            ImageViewHolder(View itemView) {
                super(itemView);
                pageView = (ProgressImageView) itemView;
            }


            /**
             * Finds the first item for the chapter, then the first url equal to the page's path
             * whose progress is exactly 100, and returns the file path at that same index; urls,
             * progresses and paths are read as parallel arrays, and null is returned for no list,
             * no item or an incomplete page.
             */
            private String findDownloadedPath(long chapterId, PageInfo page) {
                String downloadedPath = null;
                if (downloadItems != null) {
                    DownloadItem dlItem = null;
                    for (DownloadItem di : downloadItems) {
                        if (di.chapterId == chapterId) {
                            dlItem = di;
                            break;
                        }
                    }
                    if (dlItem != null) {
                        for (int i = 0, len = dlItem.urls.length; i<len; ++i) {
                            String url = dlItem.urls[i];
                            if (page.path.equals(url) && dlItem.progresses[i] == 100) {
                                downloadedPath = dlItem.paths[i];
                                break;
                            }
                        }
                    }
                }
                return downloadedPath;
            }

            /**
             * Full bind: resets the progress to -1 and the sequence number, sizes the view to the
             * scaled page height, then shows a bitmap from the cache or from a completed file.
             */
            @Override
            protected void onBind(int position, ChapterPages page) {
                Logger.d(TAG, "ImageViewHolder.onBindView() at " + position);
                // A recycled view may still hold an earlier page's progress, so it is reset before
                // anything is loaded.
                pageView.setProgress(-1);
                pageView.setSeqNumber(position+1);

                final long chapterId = page.chapter.id;
                PageInfo pInfo = page.chapter.pages.get(position);
                Logger.d(TAG, "ImageViewHolder.onBindView() at " + position);
                String imgPath = pInfo.path;
                final int pWidth = pInfo.width;
                final int pHeight = pInfo.height;
                // Height keeps the page's aspect ratio at the list width; for contentWidth 1080
                // and an 800 x 1200 page, 1080 / 800 * 1200 = 1620 px.
                final int imageHeight = Math.round(contentWidth/(float)pWidth * pHeight);
                pageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight));
                Logger.d(TAG, "imageViewHeight " + imageHeight + ", list width " + contentWidth);

                Bitmap bitmap = imageCache.get(imgPath);
                if (bitmap != null) {
                    pageView.setImageBitmap(bitmap);
                    pageView.setProgress(100);
                } else {
                    // Look for an already downloaded file
                    String downloadedPath = findDownloadedPath(chapterId, pInfo);
                    if (downloadedPath != null) {
                        Logger.i(TAG, "---------------- already downloaded ---------------");
                        // The page's own width and height are passed to the decoder, as the log
                        // lines below compare them with the decoded bitmap's size.
                        Bitmap freshBitmap = BitmapLoader.decodeSampled(downloadedPath, pWidth, pHeight);
                        if (freshBitmap != null) {
                            Logger.i(TAG, "Downloaded bitmap, before (w, h) = (" + pWidth + ", " + pHeight + ")");
                            Logger.i(TAG, "Downloaded bitmap, after (w, h) = (" + freshBitmap.getWidth()
                                + ", " + freshBitmap.getHeight() + ")");
                            pageView.setImageBitmap(freshBitmap);
                            pageView.setProgress(100);
                            // Cached under the page path, not the file path, so the cache lookup
                            // above and the payload bind below find it.
                            imageCache.put(imgPath, freshBitmap);
                        } else {
                            Logger.i(TAG, "---------------- Still this downloaded file can not be decoded to bitmap ---------------");
                        }
                    }
                }
            }

            @Override
            protected void onBind(int position, ChapterPages page, List<Object> payloads) {
                Logger.d(TAG, "ImageViewHolder.onBindViewWithPayload() at " + position);
                // Update the processing status
                for (Object p : payloads) {
                    Logger.w(TAG, "payload: " + p);
                }
                // Only the last payload is used, so several queued updates collapse into the
                // newest one; each payload is expected to be an Integer.
                final int payload = (Integer) payloads.get(payloads.size() - 1);
                // At 100 the bitmap is read from the cache by page path; the progress value is
                // applied to the view in every case.
                if (payload == 100) {
                    // Load the image bitmap
                    PageInfo pInfo = page.chapter.pages.get(position);
                    Bitmap bitmap = imageCache.get(pInfo.path);
                    pageView.setImageBitmap(bitmap);
                }
                pageView.setProgress(payload);
            }
        }

    }

    /**
     * Episode grid adapter; each cell's tag holds a chapter index, and a tap on a cell switches
     * the page list to that chapter.
     */
    private class EpisodeAdapter extends RecyclerView.a implements View.OnClickListener {

        /**
         * When true, position 0 shows the last chapter; this activity builds the adapter with
         * false, so positions equal chapter indices.
         */
        private boolean reversed;

        EpisodeAdapter(boolean reversed) {
            this.reversed = reversed;
        }

        @Override
        public int a() {
            return chapters.size();
        }

        @Override
        public void a(RecyclerView.x holder, int position) {
            // Do nothing, ignore this call
        }

        @Override
        public void a(RecyclerView.x holder, int position, List payloads) {
            EpisodeHolder eHolder = (EpisodeHolder) holder;
            if (payloads.size() > 0) {
                for (Object payload : payloads) {
                    if (payload instanceof Integer) {
                        final int op = (Integer) payload;
                        // Op 2 selects and op 1 deselects the cell; highlight sends these values.
                        if (op == 2) {
                            eHolder.select();
                        } else if (op == 1) {
                            eHolder.deselect();
                        }
                    }
                }
            } else {
                eHolder.bind(position);
            }
        }

        @Override
        public RecyclerView.x a(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(ComicsOfflinePreviewActivity.this)
                .inflate(R.layout.item_episode_navigation, parent, false);
            return new EpisodeHolder(root);
        }

        /**
         * Must run before currentIndex changes: it sends op 1 for the cell of the old currentIndex
         * and op 2 for the new index. When reversed, with 10 chapters, moving from chapter 2 to
         * chapter 5 clears cell 9 - 2 = 7 and sets cell 9 - 5 = 4.
         */
        void highlight(int selectionIndex) {
            int preIdx, curIdx;
            if (reversed) {
                int size = a() - 1;
                preIdx = size - currentIndex;
                curIdx = size - selectionIndex;
            } else {
                preIdx = currentIndex;
                curIdx = selectionIndex;
            }

            // De-highlight the pre-index
            a(preIdx, Integer.valueOf(1));
            // Highlight the given cur-index
            a(curIdx, Integer.valueOf(2));
        }

        @Override
        public void onClick(View v) {
            int vId = v.getId();
            if (vId == R.id.tv_episode_number) {
                // The tag set in EpisodeHolder.bind is the chapter index, already mapped back when
                // the grid is reversed.
                int pos = (Integer) v.getTag();
                showChapter(pos);
                // Close the navigation view
                drawer.b(navRoot, true);
            }
        }

        private class EpisodeHolder extends RecyclerView.x {

            private TextView numberView;

            EpisodeHolder(View itemView) {
                super(itemView);
                numberView = (TextView) itemView.findViewById(R.id.tv_episode_number);
            }

            void select() {
                numberView.setSelected(true);
            }

            void deselect() {
                numberView.setSelected(false);
            }

            /**
             * Maps the grid position to a chapter index when reversed, for example position 0 of
             * 10 chapters becomes index 9, then shows its number and stores that index as the
             * click tag.
             */
            void bind(int position) {
                if (reversed) {
                    position = chapters.size() - position - 1;
                }
                ChapterInfo chapter = chapters.get(position);
                numberView.setText(String.valueOf(chapter.number));
                numberView.setTag(position);
                numberView.setOnClickListener(EpisodeAdapter.this);
                // The selected state is set on every full bind, so recycled cells do not keep a
                // highlight from another chapter.
                numberView.setSelected(position == currentIndex);
            }
        }

    }

    /**
     * Receives service replies on the main looper and forwards them to the activity.
     */
    private static class ClientHandler extends Handler {

        WeakReference<ComicsOfflinePreviewActivity> activityRef;

        ClientHandler(ComicsOfflinePreviewActivity hostActivity) {
            super(Looper.getMainLooper());
            // A weak reference, so a queued reply does not keep a destroyed activity in memory;
            // replies that arrive after it is collected are dropped.
            this.activityRef = new WeakReference<ComicsOfflinePreviewActivity>(hostActivity);
        }

        private void handleDownloadItemsGot(ComicsOfflinePreviewActivity activity, Message msg) {
            Bundle data = msg.getData();
            // The bundle needs DownloadItem's class loader to unparcel the "_items" list.
            data.setClassLoader(DownloadItem.class.getClassLoader());
            ArrayList<DownloadItem> items = data.getParcelableArrayList("_items");
            activity.onDownloadItemsGot(items);
        }

        @Override
        public void handleMessage(Message msg) {
            ComicsOfflinePreviewActivity activity = activityRef.get();
            if (activity == null) {
                Logger.d(TAG, "ClientHandler, the host activity is recycled");
                return;
            }

            Logger.d(TAG, "ClientHandler, received msg " + msg.what);

            // Message 1 leads to the second request and 21 carries the item list; any other code
            // is only logged.
            switch (msg.what) {
                case 1:
                    activity.onDownloadServiceReady();
                    break;

                case 21:
                    handleDownloadItemsGot(activity, msg);
                    break;

                default:
                    Logger.i(TAG, "ClientHandler, ignoring msg " + msg.what);
                    break;
            }

        }
    }

}
