// Stand-in for Firebase Dynamic Links' pending link (never produced here).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {
    private Uri link;

    public Uri getLink() {
        return link;
    }
}
