package com.tencent.wecomic.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.BaseListAdapter;
import com.tencent.wecomic.base.SimpleTaskFragment;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.SystemMessageList;
import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.thirdparty.BeaconWrapper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Inbox tab page. Loads system messages page by page, reports item exposure and clicks, and clears
 * the server-side unread count once per fragment instance after a successful load while the page
 * is visible.
 */
public class InboxFragment3 extends BaseFragment {

    private InboxList inboxList;
    private int unreadCount;
    private boolean hasLoaded;
    private boolean unreadCleared;

    @Override
    protected int getLayoutResource() {
        return R.layout.include_base_loading_data_list;
    }

    @Override
    public String getPageName() {
        return "InboxPage";
    }

    @Override
    protected void onFindViews(View mainView) {
        inboxList = new InboxList(this, mainView);
        inboxList.setLoadMoreEnabled(true);
        inboxList.startLoading();
    }

    @Override
    protected void onVisibleChanged(boolean visibility) {
        if (visibility) {
            clearUnreadState2();
            inboxList.exposeVisibleItems();
        } else {
            inboxList.resetExposure();
        }
    }

    /**
     * Sends the unread-clean request only when all four guards pass. It is called both on becoming
     * visible and after each list load, so whichever of the two happens last triggers the request.
     */
    private void clearUnreadState2() {
        // check pre-condition
        if (!mIsVisibleToUser) {
            logW("clearUnreadState(), not visible to user.");
            return;
        }

        if (!hasLoaded) {
            logW("clearUnreadState(), failed to fetch data.");
            return;
        }

        if (unreadCount <= 0) {
            logW("clearUnreadState(), no unread messages.");
            return;
        }

        // Only a confirmed success sets unreadCleared, so a failed clean is retried on the next
        // visibility change or page load.
        if (unreadCleared) {
            logW("clearUnreadState(), clearing request has already succeeded.");
            return;
        }

        // go
        SimpleTaskFragment task = new SimpleTaskFragment();
        // Runs off the main thread and returns Boolean.TRUE only when the server replies with
        // errorCode 2. Any other outcome, including an unparsable reply, yields FALSE.
        task.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("api/v1.2.8/Message/unread/clean");
                builder.setHeaders(CommonHeaders.getInstance());

                HashMap<String, Object> params = new HashMap<>();
                params.put("from_type", 1);
                builder.setParams(params);
                HttpCall call = builder.build();

                Object result = new ResponseParser(call.execute2()).parse();
                if (result instanceof String) {
                    String resString = (String) result;
                    logI("Resp(api/v1.2.8/Message/unread/clean) = " + resString);

                    ServerResponse resp = ServerResponse.fromJson2(resString, ServerResponse.class);
                    if (resp != null && resp.errorCode == 2) {
                        logI("clearUnreadState(), done.");
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
        });
        task.setResultListener(new SimpleTaskFragment.ResultListener() {
            @Override
            public void onTaskResult(String tag, int errorCode, String errorMsg, Object obj) {
                // The task body never returns null, so this unboxing cannot throw.
                if ((Boolean) obj) {
                    unreadCleared = true;
                    Fragment parent = getParentFragment();
                    if (parent instanceof InboxFragment) {
                        InboxFragment imf = (InboxFragment) parent;
                        // Zeroes the parent's red dot for tab 1 only after the server accepted the
                        // clean.
                        imf.updateRedDot(1, 0);  // 清零未读数并更新红点
                    }
                }
                // Reported after every attempt, whether it succeeded or not.
                WeComicsApp.getInstance().getNetClient().send(351);
            }
        });
        task.execBackgroundTask4(this, null, 0);
    }

    /**
     * Pushes the latest unread count to the parent's red dot. It marks tab 1 ready if the load
     * succeeded or earlier pages are still shown, so a failed load-more does not hide an already
     * populated tab.
     */
    private void onListLoaded(InboxList list, boolean succeeded) {
        Fragment parent = getParentFragment();
        boolean notInboxFragment = !(parent instanceof InboxFragment);
        if (!notInboxFragment) {
            InboxFragment imf = (InboxFragment) parent;
            imf.updateRedDot(1, unreadCount);
        }
        if (succeeded || list.getItemCount() > 0) {
            if (!notInboxFragment) {
                InboxFragment imf = (InboxFragment) parent;
                imf.markTabReady(1);
            }
        }

        // clear unread
        clearUnreadState2();
    }

    class InboxList extends BaseListAdapter<Void, SystemMessageList.SystemMessage, Void> implements View.OnClickListener {

        InboxList(Fragment fragment, View base) {
            super(fragment, base);
        }

        /**
         * Inclusive range. Each message is reported at most once until resetExposure clears its
         * flag. item_seq is 1-based, so index 0 is reported as "1".
         */
        private void logExposure(int from, int to) {
            for (int i = from; i <= to; i++) {
                SystemMessageList.SystemMessage sm = getItem(i);
                if (sm.flagged) {
                    continue;
                }
                sm.flagged = true;

                // log event
                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", getPageName());
                params.put("mod_name", "notice");
                params.put("mod_id", "10320002");

                String[] route = BeaconWrapper.PageRouteParser.parseRoute(sm.linkType, sm.linkUri);

                params.put("item_type", route[0]);
                params.put("item_id", route[1]);
                params.put("item_url", route[2]);

                params.put("item_seq", String.valueOf(i + 1));
                params.put("ext1", sm.title);

                BeaconWrapper.trackEventWithParams("OnView", params);

                if (doLogsMatter()) {
                    logI("{" + sm.title + "} exposed");
                }
            }
        }

        /**
         * Called when the page becomes hidden, so every item is reported again on the next visible
         * pass.
         */
        public void resetExposure() {
            int itemCount = getItemCount();
            for (int i = 0; i < itemCount; i++) {
                getItem(i).flagged = false;  // 复位曝光标记
            }
        }

        /**
         * Reports only when getVisibleRange fills in a range. The array holds the first and last
         * visible index.
         */
        public void exposeVisibleItems() {
            int[] intent = new int[2];
            boolean result = getVisibleRange(intent);
            if (result) {
                logExposure(intent[0], intent[1]);
            }
        }

        @Override
        protected void onVisibleRangeChanged(int from, int to) {
            // Scroll-driven exposure is ignored while the page is hidden. Those items are reported
            // later by exposeVisibleItems.
            if (mIsVisibleToUser) {
                logExposure(from, to);
            }
        }

        @Override
        protected void onDataChanged(int addedCount, boolean succeeded) {
            onListLoaded(this, succeeded);
        }

        @Override
        protected void registerLayouts(SparseIntArray layouts) {
            layouts.put(0, R.layout.item_inbox_notification);
        }

        @Override
        protected BaseListAdapter<Void, SystemMessageList.SystemMessage, Void>.ViewHolder createViewHolder(int viewType) {
            return new InboxItemHolder();
        }

        @Override
        protected ArrayList<SystemMessageList.SystemMessage> loadPage(int pageIndex, int pageSize) {
            RequestBuilder builder = new RequestBuilder();
            builder.setUrl("api/v1.2.8/Message/getList");
            builder.setHeaders(CommonHeaders.getInstance());

            HashMap<String, Object> params = new HashMap<>();
            params.put("from_type", 1);
            params.put("page", pageIndex);
            builder.setParams(params);
            HttpCall call = builder.build();

            Object result = new ResponseParser(call.execute2()).parse();
            if (result instanceof String) {
                String resString = (String) result;
                if (Logger.DEBUG) {
                    logI("Resp(api/v1.2.8/Message/getList) = " + resString);
                }

                SystemMessageList resp = ServerResponse.fromJson2(
                        resString,
                        SystemMessageList.class
                );
                if (resp != null && resp.errorCode == 2) {
                    // store to member field
                    unreadCount = resp.unreadCount;

                    hasLoaded = true;
                    // 0 lets the adapter request the next page. Integer.MAX_VALUE stops paging.
                    if (resp.hasNextPage) {
                        setPageLimit(0);
                    } else {
                        setPageLimit(Integer.MAX_VALUE);
                    }
                    return resp.messages;
                }
            }
            return null;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // The same listener serves the whole item and its "more" action. Both views carry the
            // holder as their tag.
            if (id != R.id.cl_inbox_layout &&
                id != R.id.tv_action_for_left_text) {
                return;
            }

            InboxItemHolder holder = (InboxItemHolder) v.getTag();
            int pos = holder.getItemPosition();
            // A position of -1 means the holder is no longer bound to an item, so the click is
            // dropped.
            if (pos == -1) {
                return;
            }

            SystemMessageList.SystemMessage item = getItem(pos);
            int type = item.linkType;
            if (v.getId() == R.id.cl_inbox_layout) {
                // log event
                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", getPageName());
                params.put("mod_name", "notice");
                params.put("mod_id", "10320002");

                String[] route = BeaconWrapper.PageRouteParser.parseRoute(type, item.linkUri);

                params.put("item_type", route[0]);
                params.put("item_id", route[1]);
                params.put("item_url", route[2]);
                params.put("item_seq", String.valueOf(pos + 1));
                params.put("ext1", item.title);

                BeaconWrapper.trackEventWithParams("OnClick", params);
            } else {
                // log event
                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", getPageName());
                params.put("mod_id", "10320003");
                params.put("mod_name", "buttontools");
                params.put("button_id", "notice_more");

                BeaconWrapper.trackEventWithParams("OnPageClick", params);
            }

            // The link routing below runs for both clicked views. Only the event that gets tracked
            // differs.
            if (type == 2 &&
                    item.linkUri != null) {
                // 浏览器内打开Web页面
                Uri uri = Uri.parse(item.linkUri);
                if (uri != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    PackageManager pm = mBaseActivity.getPackageManager();
                    // Starts the browser only if some activity can handle the intent, so
                    // startActivity never meets an unresolvable intent here.
                    if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(intent);
                    }
                }

            } else if (type == 3) {
                // 系统消息详情页
                if (item.linkUri != null && item.linkUri.length() > 0) {
                    // Detail pages need both a link and a title. If either is empty, the click
                    // does nothing.
                    if (item.title != null && item.title.length() > 0) {
                        Bundle args = new Bundle();
                        args.putString("_title", item.title);
                        args.putString("_page_link", item.linkUri);
                        com.tencent.wecomic.util2.FragmentLauncher.startFragmentWithArgs(getContext(), NotificationDetailsFragment.class, args);
                    }
                }

            } else if (type == 4) {
                // 打开 InnerH5 页面
                if (item.linkUri != null && item.linkUri.length() > 0) {
                    if (item.title != null && item.title.length() > 0) {
                        WeComicsApp app = WeComicsApp.getInstance();
                        // Opening the H5 page requires the app config to be loaded. Without it the
                        // click is ignored.
                        if (app.getAppConfig() != null) {
                            InnerH5Fragment.InnerH5Args params = new InnerH5Fragment.InnerH5Args();
                            params.requiredLogin = item.preLoginRequired;
                            params.url = item.linkUri;
                            params.eventId = item.activityId;
                            // Launch Fragment
                            Bundle args = new Bundle();
                            args.putParcelable("_inner_h5_obj", params);
                            args.putString("_title", item.title);
                            args.putString("_page_link", item.linkUri);
                            com.tencent.wecomic.util2.FragmentLauncher.startFragmentWithArgs(getContext(), InnerH5Fragment.class, args);
                        }
                    }
                }
            }
        }

        private class InboxItemHolder extends ItemViewHolder {

            private View rootView;
            private TextView titleView;
            private TextView timeView;
            private ImageView bannerView;
            private TextView actionView;
            private TextView contentView;
            private View coverView;

            @Override
            protected void bindData(final SystemMessageList.SystemMessage item, int position, int reqId) {
                // The cover view is shown over messages that are already read.
                coverView.setVisibility(item.isRead ? View.VISIBLE : View.GONE);
                titleView.setText(item.title);

                int type = item.type;
                if (type == 1 ||
                    type == 3) {
                    contentView.setVisibility(View.VISIBLE);
                    contentView.setText(item.content);
                } else {
                    contentView.setVisibility(View.GONE);
                }

                if (!item.isRead) {
                    titleView.setTextColor(getColor(R.color.app_main_text_color));
                    contentView.setTextColor(getColor(R.color.app_main_text_color));
                } else {
                    titleView.setTextColor(getColor(R.color.app_main_text_color_grey));
                    contentView.setTextColor(getColor(R.color.app_main_text_color_grey));
                }

                // The line count is only known after layout. If there is no layout yet, the
                // runnable re-posts itself until one exists.
                actionView.post(new Runnable() {
                    @Override
                    public void run() {
                        Layout layout = contentView.getLayout();
                        if (layout != null) {
                            int lineCount = layout.getLineCount();
                            int maxLines = contentView.getMaxLines();
                            // Shows "more" when the text overflows or the last line is ellipsized.
                            // Shows "collapse" when the view is already expanded without a line
                            // limit. Otherwise the action is hidden.
                            if (lineCount > maxLines ||
                                    (lineCount == maxLines && layout.getEllipsisCount(maxLines - 1) > 0)) {
                                actionView.setVisibility(View.VISIBLE);
                                actionView.setText(R.string.text_more);

                            } else if (maxLines == Integer.MAX_VALUE) {
                                actionView.setVisibility(View.VISIBLE);
                                actionView.setText(R.string.collapse);

                            } else {
                                actionView.setVisibility(View.GONE);
                            }
                        } else {
                            actionView.post(this);  // 等待 layout 初始化完成
                        }
                    }
                });

                timeView.setText(item.sendTimeText);
                if (type == 2 ||
                        type == 3) {
                    bannerView.setVisibility(View.VISIBLE);
                    // Clears the old bitmap first, because recycled holders would otherwise flash
                    // the previous banner until the load finishes.
                    bannerView.setImageDrawable(null);
                    GlideImageLoader.loadWithCallback(getContext(), item.imageUrl, new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener() {
                        @Override
                        public int getRequestId() {
                            // Tags the load with the current adapter position, which the loader
                            // can use to match results to the holder.
                            return getItemPosition();
                        }

                        @Override
                        public void onSuccess(Bitmap bm) {
                            bannerView.setImageBitmap(bm);
                        }
                    });
                } else {
                    bannerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void initViews(View rootView) {
                this.rootView = rootView;
                rootView.setTag(this);
                rootView.setOnClickListener(InboxList.this);
                ViewClickCoolDownSet.setClickCoolDown(rootView);

                titleView = rootView.findViewById(R.id.tv_msg_title);
                timeView = rootView.findViewById(R.id.tv_msg_time);
                bannerView = rootView.findViewById(R.id.riv_msg_banner);
                actionView = rootView.findViewById(R.id.tv_action_for_left_text);
                actionView.setTag(this);
                actionView.setOnClickListener(InboxList.this);
                ViewClickCoolDownSet.setClickCoolDown(actionView);
                contentView = rootView.findViewById(R.id.tv_msg_content);
                coverView = rootView.findViewById(R.id.v_fg_cover);
            }
        }
    }
}
