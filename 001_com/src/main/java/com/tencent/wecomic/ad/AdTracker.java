/*
 * Turns a routed launch into one analytics event built with EventBuilder. The source type chooses
 * the event name and type label, and some parameters are blanked depending on the push source,
 * context type and resolved type.
 */
package com.tencent.wecomic.ad;

import android.text.TextUtils;

import com.tencent.wecomic.thirdparty.EventBuilder;

public class AdTracker {
    public static void trackAdEvent(int sourceType, String adTag, String contextType, String contextId, String url, String pageId, String pushId) {
        // Sources below 3 send nothing at all.
        if (!isValidAdSource(sourceType)) {
            return;
        }
        String adType = resolveAdType(sourceType, adTag);
        // Source 4 is the only push source and yields OnPushClick; every other valid source yields
        // OnAppLink.
        String adParam = isPushSource(sourceType) ? "OnPushClick" : "OnAppLink";
        EventBuilder.Builder builder = EventBuilder.event(adParam);
        builder.addParam("type", adType);
        builder.addParam("adtag", adTag);
        builder.addParam("page_id", pageId);
        builder.addParam("context_type", isPushSource(sourceType) ? "" : contextType);
        builder.addParam("context_id", contextId);
        // For the comic context the url parameter is sent empty. Example: source 3 with an empty
        // adTag resolves to "other", so ext1 is also blank.
        builder.addParam("url", "comic".equals(contextType) ? "" : url);
        builder.addParam("ext1", "other".equals(adType) ? "" : url);
        builder.addParam("push_id", pushId);
        builder.send();
    }

    private static boolean isPushSource(int sourceType) {
        return sourceType == 4;
    }

    /**
     * Checked in order: 4 gives push, and 5, 6 or 7 give deferred_deeplink. Any other source gives
     * deeplink when adTag is non-empty and other when it is null or empty.
     */
    private static String resolveAdType(int sourceType, String adTag) {
        String adType;
        if (sourceType == 4) {
            adType = "push";
        } else if (sourceType != 6 && sourceType != 5 && sourceType != 7) {
            if (!TextUtils.isEmpty(adTag)) {
                adType = "deeplink";
            } else {
                adType = "other";
            }
        } else {
            adType = "deferred_deeplink";
        }
        return adType;
    }

    private static boolean isValidAdSource(int sourceType) {
        return sourceType >= 3;
    }
}
