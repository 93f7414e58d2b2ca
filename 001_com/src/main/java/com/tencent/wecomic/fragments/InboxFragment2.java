package com.tencent.wecomic.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.BaseListAdapter;
import com.tencent.wecomic.base.SimpleTaskFragment;
import com.tencent.wecomic.comic.data.MessageList;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.MediaUtils;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Inbox tab listing reply and like messages. Marks unread messages as read only once per load, and
 * only after data has arrived and the tab is shown to the user.
 */
public class InboxFragment2 extends BaseFragment {
    // MODULE: 消息列表
    private InboxList inboxList;
    // 未读消息数
    private int unreadCount;
    // 表示是否标记过已读
    private boolean unreadCleared;
    // 表示是否成功获取到消息数据
    private boolean dataLoaded;

    // 评论回复消息的类型常量
    private static final int COMMENT_REPLY = 3;
    // 用户点赞消息的类型常量
    private static final int USER_LIKE = 4;

    @Override
    protected int getLayoutResource() {
        return R.layout.include_base_loading_data_list;
    }

    // 标记消息为已读状态
    private void clearUnread() {
        // Every guard must pass before the clean request is sent. The function runs both from
        // onVisibleChanged and from onListLoaded, so whichever of the two events comes second is
        // the one that sends the request.
        if (!mIsVisibleToUser) {
            logW("clearUnreadState(), not visible to user.");
            return;
        }

        if (!dataLoaded) {
            logW("clearUnreadState(), failed to fetch data.");
            return;
        }

        // A count of zero or less means there is nothing to clear, so no request is made.
        if (unreadCount <= 0) {
            logW("clearUnreadState(), no unread messages.");
            return;
        }

        // Set only after the server confirms success. A failed attempt leaves it false, so the
        // next visibility change or load retries.
        if (unreadCleared) {
            logW("clearUnreadState(), clearing request has already succeeded.");
            return;
        }

        // NOTE: 标记已读需要向后台发送请求
        SimpleTaskFragment task = new SimpleTaskFragment();
        task.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override public Object run() {
                // NOTE: 向后台发送标记已读请求
                RequestBuilder requestBuilder = new RequestBuilder();
                requestBuilder.setUrl("api/v1.2.8/Message/unread/clean");
                requestBuilder.setHeaders(CommonHeaders.getInstance());
                HashMap<String, Object> params = new HashMap<>();
                // from_type 3 matches the value that loadPage sends, so the unread state that gets
                // cleared is the one this list reported.
                params.put("from_type", 3);
                requestBuilder.setParams(params);
                HttpCall httpCall = requestBuilder.build();
                ResponseParser parser = new ResponseParser(httpCall.execute2());
                Object rsp = parser.parse();
                if (rsp instanceof String) {
                    // NOTE: 解析后台返回结果
                    String strRsp = (String) rsp;
                    logI("Resp(api/v1.2.8/Message/unread/clean) = " + strRsp);
                    ServerResponse serverRsp = ServerResponse.fromJson2(strRsp, ServerResponse.class);
                    // errorCode 2 is treated as success here and in loadPage. Any other code, a
                    // null parse or a non-String response counts as failure.
                    if ((serverRsp != null) && (serverRsp.errorCode == 2)) {
                        logI("clearUnreadState(), done.");
                        return true;
                    }
                }

                return false;
            }
        });
        task.setResultListener(new SimpleTaskFragment.ResultListener() {
            @Override public void onTaskResult(String tag, int token, String msg,
                                               Object result) {
                // The result is always a Boolean from run() above, so the unboxing cast cannot
                // fail on a value produced there.
                if ((boolean) result) {
                    unreadCleared = true;
                    Fragment fragment = getParentFragment();
                    if (fragment instanceof InboxFragment) {
                        ((InboxFragment) fragment).updateRedDot(0, 0);
                    }
                }
                // Event 351 is sent whether or not the clean succeeded.
                WeComicsApp.getInstance().getNetClient().send(351);
            }
        });
        task.execBackgroundTask4(this, null, 0);
    }

    @Override
    protected void onFindViews(View rootView) {
        // MODULE: 设置消息列表
        inboxList = new InboxList(this, rootView);
        // Paging has to be enabled before startLoading so the first load already uses loadPage's
        // page index.
        inboxList.setLoadMoreEnabled(true);
        inboxList.startLoading();
    }

    /**
     * 1. 消息列表对用户可见时标记消息为已读, 并上报曝光事件;
     * 2. 消息列表对用户不可见时清除曝光标记, 以便再次可见时重新上报.
     *
     * @param visible 对用户是否可见
     */
    @Override
    protected void onVisibleChanged(boolean visible) {
        // Marking as read is attempted on every visible transition. The guards in clearUnread make
        // repeat calls harmless.
        if (visible) {
            clearUnread();
            inboxList.reportVisibleExposure();
        } else {
            // Clearing the flags lets every item be reported again the next time the tab becomes
            // visible.
            inboxList.resetExposure();
        }
    }

    /**
     * The red dot shows the count from the most recent successful page. If the load failed, the
     * count keeps its previous value, which starts at 0.
     */
    private void onListLoaded(InboxList list, boolean success) {
        Fragment fragment = getParentFragment();
        boolean inboxFragment = fragment instanceof InboxFragment;
        if (inboxFragment) {
            ((InboxFragment) fragment).updateRedDot(0, unreadCount);
        }

        // The tab is still marked ready after a failed refresh when earlier data is on screen.
        if ((success || list.getDataCount() > 0) && inboxFragment) {
            // 加载成功或已有数据时标记当前tab为ready
            ((InboxFragment) fragment).markTabReady(0);
        }
        clearUnread();
    }

    /// /////////////////////////////////////////////////////////////////////
    //
    // MODULE: 消息列表, inner class.
    //
    /// /////////////////////////////////////////////////////////////////////
    class InboxList extends BaseListAdapter<Void, MessageList.MessageItem, Void>
            implements View.OnClickListener {
        InboxList(Fragment fragment, View rootView) {
            super(fragment, rootView);
        }

        /**
         * Both bounds are inclusive. The flagged field ensures each item is reported at most once
         * until resetExposure runs.
         */
        private void reportExposure(int startPosition, int endPosition) {
            for (int position = startPosition; position <= endPosition; ++position) {
                MessageList.MessageItem item = getItem(position);
                if (!item.flagged) {
                    item.flagged = true;
                    // NOTE: 上报曝光事件, item_type区分评论回复和点赞消息
                    HashMap<String, String> details = new HashMap<>();
                    details.put("page_id", getPageName());
                    details.put("mod_name", "news");
                    details.put("mod_id", "10320001");
                    details.put("context_id", String.valueOf(item.replyMessageId));
                    if (item.fromType == COMMENT_REPLY) {
                        details.put("item_type", "reply");
                    } else if (item.fromType == USER_LIKE) {
                        details.put("item_type", "like");
                    } else {
                        details.put("item_type", "");
                    }
                    details.put("item_id", String.valueOf(item.replyMessageId));
                    details.put("ext1", item.qimei);
                    BeaconWrapper.trackEventWithParams("OnView", details);
                    if (doLogsMatter()) {
                        logI("{" + item.senderName + "} exposed");
                    }
                }
            }
        }

        public void resetExposure() {
            for (int position = 0, itemCount = getDataCount(); position < itemCount; ++position) {
                getItem(position).flagged = false;
            }
        }

        // NOTE: 需要手动调用此函数来上报这一批用户可见的曝光数据
        public void reportVisibleExposure() {
            // This array is filled with inclusive start and end positions. It is only used when
            // getVisibleRange returns true.
            int[] visibleRange = {0, 0};
            if (getVisibleRange(visibleRange)) {
                reportExposure(visibleRange[0], visibleRange[1]);
            }
        }

        @Override
        protected void onVisibleRangeChanged(int startPosition, int endPosition) {
            // Items that scroll into view while the tab is hidden are skipped.
            // reportVisibleExposure covers them when the tab is shown.
            if (!mIsVisibleToUser) {
                // NOTE: 仅在消息列表被用户可见时上报之, 否则等待所处tab对用户可见时上报之
                return;
            }

            reportExposure(startPosition, endPosition);
        }

        /**
         * Runs off the main thread. It also updates unreadCount and dataLoaded in the fragment as
         * a side effect. Returning null signals failure to the adapter.
         */
        @Override
        protected ArrayList<MessageList.MessageItem> loadPage(int pageIndex, int pageSize) {
            // NOTE: 向后台发送请求
            RequestBuilder requestBuilder = new RequestBuilder();
            requestBuilder.setUrl("api/v1.2.8/Message/getList");
            requestBuilder.setHeaders(CommonHeaders.getInstance());
            HashMap<String, Object> params = new HashMap<>();
            params.put("from_type", 3);
            params.put("page", pageIndex);
            requestBuilder.setParams(params);
            HttpCall httpCall = requestBuilder.build();
            ResponseParser parser = new ResponseParser(httpCall.execute2());
            Object rsp = parser.parse();
            if (rsp instanceof String) {
                String strRsp = (String) rsp;
                if (Logger.debugEnabled) {
                    logI("Resp(api/v1.2.8/Message/getList) = " + strRsp);
                }
                MessageList messageList = ServerResponse.fromJson2(strRsp, MessageList.class);
                if ((messageList != null) && (messageList.errorCode == 2)) {
                    // NOTE: 获取未读消息数和消息列表
                    unreadCount = messageList.unreadCount;
                    dataLoaded = true;
                    // 0 keeps paging open. Integer.MAX_VALUE marks the list as complete so no
                    // further pages are requested.
                    if (messageList.hasNextPage) {
                        setPageLimit(0);
                    } else {
                        setPageLimit(Integer.MAX_VALUE);
                    }
                    return messageList.messages;
                }
            }

            return null;
        }

        @Override
        protected ViewHolder createViewHolder(int viewType) {
            return new InboxItemHolder();
        }

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.cl_news_item_layout) {
                InboxItemHolder itemHolder = (InboxItemHolder) v.getTag();
                int position = itemHolder.getItemPosition();
                // -1 means the holder is not bound to any row, for example during a rebind, so the
                // click is ignored.
                if (position == -1) {
                    return;
                }
                MessageList.MessageItem item = getItem(position);
                HashMap<String, String> details = new HashMap<>();
                details.put("page_id", getPageName());
                details.put("mod_name", "news");
                details.put("mod_id", "10320001");
                details.put("context_id", String.valueOf(item.replyMessageId));
                if (item.fromType == COMMENT_REPLY) {
                    details.put("item_type", "reply");
                } else if (item.fromType == USER_LIKE) {
                    details.put("item_type", "like");
                } else {
                    details.put("item_type", "");
                }
                details.put("item_id", String.valueOf(item.replyMessageId));
                details.put("ext1", item.qimei);
                // The click is tracked even when the item has no link, or no activity can handle
                // its link.
                BeaconWrapper.trackEventWithParams("OnClick", details);

                String linkUri = item.linkUri;
                if ((linkUri != null) && (linkUri.length() > 0)) {
                    Uri uri = Uri.parse(item.linkUri);
                    if (uri != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Checking resolveActivity first avoids ActivityNotFoundException when no
                        // app handles the URI.
                        if (mBaseActivity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                            startActivity(intent);
                        }
                    }
                }
            }
        }

        @Override
        protected void registerLayouts(SparseIntArray layouts) {
            layouts.put(0, R.layout.item_inbox_news);
        }

        @Override
        protected void onDataChanged(int addedCount, boolean success) {
            // The second argument is passed to onListLoaded as its success flag.
            onListLoaded(this, success);
        }

        /// ///////////////////////////////////////////////////////////////////////////////
        //
        // MODULE: 消息item相关的viewHolder.
        //
        /// ///////////////////////////////////////////////////////////////////////////////
        private class InboxItemHolder extends ItemViewHolder {
            // 覆盖层, 已读时显示
            private View coverView;
            // view: 头像
            private ImageView avatarView;
            // view: 头像阴影
            private ImageView shadeView;
            // view: 用户昵称
            private TextView nameView;
            // view: 留言时间
            private TextView timeView;
            // view: 消息标题
            private TextView titleView;
            // view: 消息内容
            private TextView contentView;
            // view: 漫画名称
            private TextView sourceView;
            // 布局：头像栏
            private View iconContainer;

            private InboxItemHolder() {
                super();
            }

            @Override
            protected void bindData(MessageList.MessageItem data, int position, int viewType) {
                // MODULE: 根据数据设置内容
                // 显示消息是否已读
                coverView.setVisibility(data.isRead ? View.VISIBLE : View.GONE);

                // 设置用户昵称
                nameView.setText(data.senderName);
                // 设置默认头像
                avatarView.setImageResource(R.drawable.ic_default_avatar);
                // 加载用户头像
                GlideImageLoader.loadWithSource(avatarView, data.senderAvatar, R.drawable.ic_default_avatar, new GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener() {
                    @Override
                    public void onSuccess(Bitmap resource) {
                        avatarView.setImageBitmap(resource);
                    }
                });

                // 加载头像框
                MediaUtils.loadSquareImage(avatarView, data.senderAvatarFrame, shadeView);
                // Margins depend on whether a frame is present. With no frame, the container gets
                // a 16dp left margin. With a frame, it gets 6dp, and the name and content spacing
                // changes to match.
                MediaUtils.setLeftMargin(iconContainer, TextUtils.isEmpty(data.senderAvatarFrame) ?
                        WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_16dp) :
                        WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_6dp));
                MediaUtils.setTopMargin(nameView, TextUtils.isEmpty(data.senderAvatarFrame) ?
                        WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_4dp) :
                        WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_14dp));
                MediaUtils.setTopMargin(contentView, TextUtils.isEmpty(data.senderAvatarFrame) ?
                        WeComicsApp.getInstance().getResources().getDimensionPixelSize(R.dimen.dimen_6dp) : 0);
                // 设置发送时间
                timeView.setText(data.sendTimeText);
                // 设置消息title
                titleView.setText(data.content);
                // 设置留言内容
                contentView.setText(getStringSafe(R.string.fmt_your_comment, data.replyMessageText));
                // 设置漫画名称
                sourceView.setText(getStringSafe(R.string.fmt_from, data.replyComicTitle));
            }

            @Override
            public void initViews(View rootView) {
                iconContainer = rootView.findViewById(R.id.riv_icon_container);
                avatarView = rootView.findViewById(R.id.riv_icon);
                shadeView = rootView.findViewById(R.id.shade);
                nameView = rootView.findViewById(R.id.tv_name);
                timeView = rootView.findViewById(R.id.tv_time);
                titleView = rootView.findViewById(R.id.tv_news_title);
                contentView = rootView.findViewById(R.id.tv_news_content);
                sourceView = rootView.findViewById(R.id.tv_source);

                // The tag lets onClick retrieve this holder from the clicked view.
                rootView.setTag(this);
                rootView.setOnClickListener(InboxList.this);
                ViewClickCoolDownSet.setClickCoolDown(rootView);

                coverView = rootView.findViewById(R.id.v_fg_cover);
            }
        }
    } // class {InboxList}

    @Override
    public String getPageName() {
        return "InboxPage";
    }
}
