/*
 * Watches connectivity broadcasts only while resumed: onResume registers a new receiver and
 * onPause unregisters it. Each broadcast compares current availability with the static flag from
 * the last broadcast, so a loss queues a delayed toast and sends event -100 to the net client, and
 * a recovery cancels a pending toast and sends -99. The flag is static, so all subclass instances
 * share the last seen state.
 */
package com.tencent.wecomic.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.util2.AppUtils;

public abstract class NetworkAwareActivity extends AppBaseActivity {
    private BroadcastReceiver networkReceiver;

    private Runnable networkDownToast = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(NetworkAwareActivity.this, R.string.network_down, Toast.LENGTH_SHORT).show();
        }
    };

    /** Network availability seen by the last connectivity broadcast */
    protected static boolean networkAvailable;

    private void hideNetworkToast() {
        Window window = getWindow();
        View decor = window.getDecorView();
        decor.removeCallbacks(networkDownToast);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            // Cleared so a later onPause without a resume doesn't unregister twice.
            networkReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean available = AppUtils.isNetworkAvailable(context);
                // The flag starts false, so the first broadcast with the network up counts as a
                // recovery and sends -99.
                if (!available && networkAvailable) {
                    // network lost
                    showNetworkToast();
                    WeComicsApp.getInstance().getNetClient().sendEvent(-100);
                }
                if (available && !networkAvailable) {
                    // network back
                    hideNetworkToast();
                    WeComicsApp.getInstance().getNetClient().sendEvent(-99);
                }
                networkAvailable = available;
            }
        };
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    protected void showNetworkToast() {
        Window window = getWindow();
        View decor = window.getDecorView();
        decor.removeCallbacks(networkDownToast);
        // Reposting replaces a pending toast, so it shows once, one second after the last loss,
        // unless a recovery cancels it first.
        decor.postDelayed(networkDownToast, 1000L);
    }
}
