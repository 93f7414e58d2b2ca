/*
 * Main-thread step posted by ExpireTimeChecker that passes the old and new expiry info, plus the
 * checker's force flag, to MainActivity.updateReadProgress through the checker's activity.
 */
package com.tencent.wecomic;

import com.tencent.wecomic.comic.data.TimeInfo;

class ExpireTimeUpdate implements Runnable {

    final ExpireTimeChecker checker;
    final TimeInfo oldInfo;
    final TimeInfo newInfo;

    ExpireTimeUpdate(ExpireTimeChecker checker, TimeInfo oldInfo, TimeInfo newInfo) {
        this.checker = checker;
        this.oldInfo = oldInfo;
        this.newInfo = newInfo;
    }

    @Override
    public void run() {
        checker.activity.updateReadProgress(oldInfo, newInfo, checker.force);
    }

}
