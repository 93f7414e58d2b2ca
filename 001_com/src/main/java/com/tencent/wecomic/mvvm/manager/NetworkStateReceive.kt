/*
 * Turns connectivity broadcasts into SwitchState values held in StateManager's shared states
 * holder, with enabled matching whether an active network is available. A new SwitchState is
 * written only when the stored enabled flag differs from the current availability, or when nothing
 * is stored yet. Repeated broadcasts with the same availability therefore leave the stored value
 * alone.
 */
package com.tencent.wecomic.mvvm.manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo

class NetworkStateReceive : BroadcastReceiver() {
    // the first connectivity broadcast received is ignored
    private var firstEvent = true
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with other actions are ignored and do not clear firstEvent.
        if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
            if (!firstEvent) {
                if (!isNetworkAvailable(context)) {
                    var currentState: SwitchState? = StateManager.getInstance().states.value as SwitchState?
                    if (currentState != null) {
                        if (currentState.enabled)
                            StateManager.getInstance().states.value = SwitchState(false)
                    } else
                        StateManager.getInstance().states.value = SwitchState(false)
                } else {
                    var currentState: SwitchState? = StateManager.getInstance().states.value as SwitchState?
                    if (currentState != null) {
                        if (!currentState.enabled)
                            StateManager.getInstance().states.value = SwitchState(true)
                    } else
                        StateManager.getInstance().states.value = SwitchState(true)
                }
            }
            // The flag is cleared after the check, so only the second and later connectivity
            // broadcasts update the state.
            firstEvent = false
        }
    }

    /**
     * Availability comes from the active network info: no active network gives false, and so does
     * an active network that reports itself unavailable.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivity = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivity != null) {
            val info: NetworkInfo? = connectivity.activeNetworkInfo
            return info != null && info.isAvailable
        }
        return false
    }

}
