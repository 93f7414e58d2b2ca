/*
 * Routing step for reading a comic: it reads the comic and chapter ids from its arguments, records
 * page and ad tracking, and once the activity exists launches the chapter loading fragment with
 * those ids and no transitions. Ids come from the string arguments "comicId" and "chapterId", or,
 * when "comicId" is null or empty, from a JSON "params" argument together with "mod_id".
 */
package com.tencent.wecomic.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.wecomic.R;
import com.tencent.wecomic.ad.AdTracker;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.session.PageEditor;
import com.tencent.wecomic.session.SessionMonitor;
import com.tencent.wecomic.thirdparty.CrashHelper;

import org.json.JSONObject;

public class ComicReadFragment extends RouterArgsFragment {

    private long comicId;
    private long chapterId;
    private String modId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreate has already set comicId and chapterId; if no source gave them they stay 0 and
        // are passed on as is.
        try {
            // Launch ChapterLoadFragment
            Bundle args = new Bundle();
            args.putLong("_comic_id", comicId);
            args.putLong("_chapter_id", chapterId);
            args.putLong("_mode", 2);
            args.putBoolean("_finish_host", true);
            BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(this);
            launcher.setFragmentClass(ChapterLoadFragment.class);
            launcher.setArguments(args);
            // Not added to the back stack and with both transitions cleared.
            launcher.setAddToBackStack(false);
            launcher.setEnterTransition(null);
            launcher.setExitTransition(null);
            launcher.build();
        } catch (Exception e) {
            // Any launch failure is reported rather than rethrown, leaving this fragment on its
            // transition layout.
            CrashHelper.reportException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            String comicIdStr = args.getString("comicId");
            String chapterIdStr = args.getString("chapterId");
            if (comicIdStr != null && comicIdStr.length() > 0) {
                comicId = Long.parseLong(comicIdStr);
            }
            if (chapterIdStr != null && chapterIdStr.length() > 0) {
                chapterId = Long.parseLong(chapterIdStr);
            }

            // The JSON fallback is used only when the comicId string is null or empty; keys
            // missing from the JSON give 0, and a missing or malformed "params" value is reported
            // and leaves both ids as they were.
            if (TextUtils.isEmpty(comicIdStr)) {
                try {
                    JSONObject jsonObject = new JSONObject(args.getString("params"));
                    comicId = jsonObject.optLong("comic_id");
                    chapterId = jsonObject.optInt("chapter_id");
                } catch (Exception e) {
                    CrashHelper.reportCustomException("JsonException", "params decode error", args.getString("params"), null);
                }

                modId = args.getString("mod_id");
            }

            // Only when the inherited from field equals 1 is the session's last page edited with
            // mod_id, which is null unless the JSON path ran.
            if (from == 1) {
                PageEditor pageEditor = SessionMonitor.getInstance().pageEditor2(SessionMonitor.getInstance().getLastPageId());
                pageEditor.setModeId(modId);
                pageEditor.setContent(true);
            }

            // Tracking uses the comicId resolved above, so it reports "0" when no source supplied
            // one.
            AdTracker.trackAdEvent(from, args.getString("ad_tag"), "comic", String.valueOf(comicId), url, getPageName(), pushId);
        }

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_ial_transition;
    }

    @Override
    protected String getPageName() {
        return "ComicReadPage";
    }
}
