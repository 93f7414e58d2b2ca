/*
 * Shows a bottom reward sheet where a signed-in user picks a coin amount for a comic and either
 * sends it or, if the balance is too low, opens a chapter purchase sheet to top up. The companion
 * launchers check for a user and pack the arguments. onCreate registers event watchers and
 * rescales the activity's display density, onFindViews wires the buttons and starts loading the
 * amount list, and onResume queries the coin balance. Balance results and submit results come back
 * through the two Watcher classes, which update coinBalance, the refresh state and the loading
 * overlay. The selected position, coinBalance and rewardItems together set buttonState through
 * updateDoRewardButton, which is called again after each of them changes.
 */
package com.tencent.wecomic.reward.ranking

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Slide

import com.tencent.wecomic.R
import com.tencent.wecomic.ViewClickCoolDownSet
import com.tencent.wecomic.EventManager
import com.tencent.wecomic.WeComicsApp
import com.tencent.wecomic.base.BackgroundTaskFragment
import com.tencent.wecomic.base.BaseActivity
import com.tencent.wecomic.base.BaseFragment
import com.tencent.wecomic.fragments.ImeEventEditText
import com.tencent.wecomic.fragments.LoginFragment
import com.tencent.wecomic.fragments.PurchaseChapterFragment
import com.tencent.wecomic.fragments.RotateImageView
import com.tencent.wecomic.net.bean.BaseResult
import com.tencent.wecomic.net.utils.RetrofitManager
import com.tencent.wecomic.net.utils.SchedulerProviders
import com.tencent.wecomic.reward.adapter.RewardQuantityAdapter
import com.tencent.wecomic.reward.bean.RewardQuantityInfo
import com.tencent.wecomic.reward.net.GridSpacingItemDecoration
import com.tencent.wecomic.reward.net.RewardApi
import com.tencent.wecomic.reward.net.RewardSubmitter
import com.tencent.wecomic.thirdparty.BeaconWrapper
import com.tencent.wecomic.thirdparty.MidasPayManager
import com.tencent.wecomic.util2.AppUtils
import com.tencent.wecomic.util2.FragmentLauncher

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import java.util.HashMap

class RewardEntryFragment : BaseFragment() {

    /**
     * Only one custom-amount popup is kept; showCustomAmountPopup dismisses any previous one
     * before assigning the new one here.
     */
    private var popupWindow: PopupWindow? = null

    /**
     * Read from the ARG_COMIC_ID argument in onCreate with a default of 0, which is also what it
     * holds when the launcher was given a null id.
     */
    var comicId: Long? = 0 ; private set

    /**
     * Backing list of amount options, handed to the adapter when it is built. loadRewardQuantities
     * replaces its contents and the custom popup rewrites the coins of the type 2 entry, each
     * followed by notifyDataSetChanged.
     */
    val rewardItems: MutableList<RewardQuantityInfo.RewardQuantityItem> = mutableListOf()

    /**
     * Built lazily on first access; AdapterFactory attaches both click callbacks so that every
     * selection made in the list reaches updateDoRewardButton.
     */
    val adapter: RewardQuantityAdapter by lazy(AdapterFactory(this)::createAdapter)

    /**
     * Set once the keyboard has been measured as open while the popup is up. The layout listener
     * dismisses the popup only when the keyboard closes after having opened, not during the first
     * layouts before it rises.
     */
    var inputShown = false

    @SuppressLint("ClickableViewAccessibility")
    private fun showCustomAmountPopup() {
        // Returns early without an attached, live activity, since the popup is inflated from it
        // and shown over it.
        if (activity != null && activity!!.isFinishing) return
        if (activity == null) return
        // Closes any earlier popup first so two never stack.
        dismissPopupWindow()
        val view = LayoutInflater.from(activity).inflate(R.layout.popup_reward_custom_amount, null)
        // Prefills the last confirmed custom amount only while the custom option is selected; a
        // customAmount of 0 means none was confirmed yet.
        if (adapter.isOtherSelected && customAmount != 0) {
            view.findViewById<ImeEventEditText>(R.id.et_reward_amount)!!.setText(customAmount.toString())
        }
        view.findViewById<ImeEventEditText>(R.id.et_reward_amount)!!.apply {
            filters = arrayOf(AmountInputFilter(view))
        }
        view.findViewById<TextView>(R.id.tv_confirm)!!.setOnClickListener {
            val text = view.findViewById<ImeEventEditText>(R.id.et_reward_amount)!!.text?.trim()?.toString()
            // Empty or non-digit text and a value of 0 leave the popup open and change nothing.
            if (TextUtils.isEmpty(text) || !TextUtils.isDigitsOnly(text)) return@setOnClickListener
            val grade = text?.toInt() ?: 0
            if (grade == 0) return@setOnClickListener
            dismissPopupWindow()
            // Writes the amount into the first item with type 2, selects it and records it in
            // customAmount for the next prefill. If no item has type 2, the popup still closes but
            // nothing is selected. Example: confirming 25 when item 3 has type 2 sets its coins to
            // 25, selectedPosition to 3, and the button label then follows coinBalance.
            for (i in rewardItems.indices) {
                if (rewardItems[i].type == 2) {
                    rewardItems[i].coins = text?.toInt() ?: 0
                    adapter.isOtherSelected = true
                    adapter.selectedPosition = i
                    customAmount = rewardItems[i].coins
                    adapter.notifyDataSetChanged()
                    updateDoRewardButton(adapter.selectedPosition)
                    break
                }
            }
        }
        view.findViewById<View>(R.id.v_input_blank_area)!!.setOnTouchListener { _, _ ->
            dismissPopupWindow()
            true
        }

        // Full-screen and focusable so the soft keyboard can attach to it. ADJUST_RESIZE makes the
        // window shrink when the keyboard shows, which the layout listener below measures.
        popupWindow = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true).apply {
            isOutsideTouchable = true
            inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        }
        // Focus drives the keyboard: gaining focus shows it, losing focus hides it.
        val imm = mBaseActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        view.findViewById<ImeEventEditText>(R.id.et_reward_amount)!!.onFocusChangeListener = AmountFocusListener(imm)
        // The IME back key closes the whole popup, not only the keyboard.
        view.findViewById<ImeEventEditText>(R.id.et_reward_amount)!!.setOnEditTextImeBackListener(object : ImeEventEditText.OnImeBackListener {
            override fun onImeBack(ctrl: ImeEventEditText?): Boolean {
                dismissPopupWindow()
                return true
            }
        })
        // Treats the keyboard as open when the fragment view's height exceeds the visible frame
        // bottom by at least min_soft_input_height. Once it has been open, any layout where the
        // gap falls below that dismisses the popup. Example: view height 2000 and visible bottom
        // 1200 give a gap of 800, which counts as open if the dimension is smaller.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val rect = Rect()
                view.rootView.getWindowVisibleDisplayFrame(rect)
                val heightDiff = this@RewardEntryFragment.view?.let { it.height - rect.bottom } ?: 0
                val isHeightEnough = heightDiff >= getDimension(R.dimen.min_soft_input_height)
                if (isHeightEnough) {
                    inputShown = true
                }
                if (!isHeightEnough && inputShown) {
                    dismissPopupWindow()
                }
            }
        })
        // Errors while showing the popup or focusing its field are ignored.
        try {
            popupWindow?.showAtLocation(this.view, Gravity.BOTTOM, 0, 0)
            // 显示输入框时 EditText 自动获得焦点
            view.findViewById<ImeEventEditText>(R.id.et_reward_amount)!!.requestFocus()
            // 默认状态下未显示输入框
            inputShown = false
            popupWindow?.setOnDismissListener {
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Does nothing once the activity is gone or finishing. Otherwise it dismisses the popup and
     * drops the reference, so the next show builds a new popup.
     */
    private fun dismissPopupWindow() {
        if (activity == null || activity!!.isFinishing) return
        popupWindow?.dismiss()
        popupWindow = null
    }

    /**
     * Builds the adapter over rewardItems and attaches the two selection callbacks; it is reached
     * only through the lazy delegate of adapter.
     */
    private inner class AdapterFactory(private val owner: RewardEntryFragment) {

        fun createAdapter(): RewardQuantityAdapter {
            val adapterInternal = RewardQuantityAdapter(R.layout.item_reward_amount, owner.rewardItems)
            adapterInternal.clickOtherCallback = AdapterSelectCallback(adapterInternal, owner)
            adapterInternal.clickItemCallback = AdapterDismissCallback(adapterInternal, owner)
            return adapterInternal
        }

    }

    /**
     * Runs when the adapter reports a click on the custom option. The label is recomputed for the
     * new position first, then the amount popup opens.
     */
    private class AdapterSelectCallback(
        private val adapter: RewardQuantityAdapter,
        private val owner: RewardEntryFragment
    ) : Runnable {

        override fun run() {
            owner.updateDoRewardButton(adapter.selectedPosition)
            owner.showCustomAmountPopup()
        }

    }

    /**
     * Runs on an ordinary item click and only recomputes the button for the adapter's current
     * selection.
     */
    private class AdapterDismissCallback(
        private val adapter: RewardQuantityAdapter,
        private val owner: RewardEntryFragment
    ) : Runnable {

        override fun run() {
            owner.updateDoRewardButton(adapter.selectedPosition)
        }

    }

    /**
     * Receives balance events registered in onCreate. On 211 the first payload is read as a
     * CoinBalance, and a missing or mismatched payload counts as 0 coins. Balance text,
     * coinBalance, refresh state 2 and the button label are updated in that order, so the label
     * uses the new balance. On 212 the text shows 0 and the state becomes 3, while coinBalance
     * keeps its previous value.
     */
    private inner class CoinEventListener : EventManager.Watcher() {

        override fun onEvent(what: Int, vararg data: Any?) {
            if (what == 211) {
                val balance = data[0] as? MidasPayManager.CoinBalance
                val coinStr = AppUtils.formatNumber((balance?.coins ?: 0).toLong())
                view?.findViewById<TextView>(R.id.coin)?.apply {
                    text = activity?.getString(R.string.fmt_reward_balance, coinStr)
                }
                coinBalance = balance?.coins?.toInt() ?: 0
                updateRefreshState(2)
                updateDoRewardButton(adapter.selectedPosition)
            } else if (what == 212) {
                view?.findViewById<TextView>(R.id.coin)?.apply {
                    text = activity?.getString(R.string.fmt_reward_balance, "0")
                }
                updateRefreshState(3)
            }
        }

    }

    /**
     * Receives submit-result events. The first payload is compared with this instance's pageTag,
     * so results for other reward pages are ignored. On 1653, with a matching tag and a live
     * activity, the loading overlay hides and the fragment closes itself. On 1655 the overlay
     * hides for any tag, but a toast appears only for a matching tag with a second payload: 1027
     * picks the not-sufficient-coins text, and any other value the network text.
     */
    private inner class LoadingEventListener : EventManager.Watcher() {

        override fun onEvent(what: Int, vararg data: Any?) {
            val pageTag = data[0] as? String
            if (what == 1653) {
                if (pageTag == this@RewardEntryFragment.pageTag && activity != null) {
                    if (activity != null && !activity!!.isFinishing) {
                        view?.findViewById<ConstraintLayout>(R.id.loading_container)?.apply {
                            visibility = View.GONE
                        }
                        finishSelfAllowingStateLoss()
                    }
                }
            } else if (what == 1655) {
                view?.findViewById<ConstraintLayout>(R.id.loading_container)?.apply {
                    visibility = View.GONE
                }
                if (pageTag == this@RewardEntryFragment.pageTag && data.size > 1) {
                    val grade = data[1] as? Int
                    if (grade != null && grade == 1027) {
                        showToast(getStringSafe(R.string.not_sufficient_coins))
                    } else {
                        showToast(getStringSafe(R.string.network_down))
                    }
                }
            }
        }

    }

    /**
     * Checks typed amounts against the field's current text rather than dest. A lone 0 is refused
     * as the first character, and once the field already holds more than four characters every
     * insertion is replaced by nothing. Example: with 1234 a fifth digit is accepted; with 12345 a
     * sixth is refused.
     */
    private class AmountInputFilter(private val view: View) : InputFilter {

        override fun filter(
            source: CharSequence?,
            start: Int,
            end: Int,
            dest: Spanned?,
            dstart: Int,
            dend: Int
        ): CharSequence {
            val editText = view.findViewById<ImeEventEditText>(R.id.et_reward_amount) as AppCompatEditText
            val content = editText.text.toString()
            if (source?.length == 1 && TextUtils.equals("0", source) && content.isEmpty()) {
                return ""
            }
            if (content.length > 4) {
                return ""
            }
            return source.toString()
        }

    }

    /**
     * showSoftInput follows toggleSoftInput on focus. Hiding uses HIDE_IMPLICIT_ONLY, so a
     * keyboard that was shown explicitly stays up.
     */
    private class AmountFocusListener(private val imm: InputMethodManager) : View.OnFocusChangeListener {

        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            if (hasFocus) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
            } else {
                imm.hideSoftInputFromWindow(v?.windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)
            }
        }

    }

    /**
     * Adds the purchase sheet as a child fragment over reward_entry_root, without replacing
     * anything and without a back stack entry, and slides cl_products_layout in and out from the
     * bottom. The sheet gets the comic id, chapter id 0 and latest-chapter false under the
     * underscore-prefixed keys.
     */
    private fun showRewardSheet() {
        // 动画
        val enterTransition = Slide(Gravity.BOTTOM)
        enterTransition.addTarget(R.id.cl_products_layout)
        val exitTransition = Slide(Gravity.BOTTOM)
        exitTransition.addTarget(R.id.cl_products_layout)
        // 构建 PurchaseChapterFragment
        val extraStarter = Bundle()
        extraStarter.putLong("_comic_id", comicId ?: 0)
        extraStarter.putLong(FragmentArgs.ARG_CHAPTER_ID, 0)
        extraStarter.putBoolean(FragmentArgs.ARG_LATEST_CHAPTER, false)
        BaseFragment.FragmentLauncher(this).apply {
            setFragmentClass(PurchaseChapterFragment::class.java)
            setArguments(extraStarter)
            setCommitNow(true)
            setChildMode(true)
            setContainerId(R.id.reward_entry_root)
            setArguments(extraStarter)
            setReplace(false)
            setAddToBackStack(false)
            setEnterTransition(enterTransition)
            setExitTransition(exitTransition)
            setCommitNow(true)
            build()
        }
    }

    // 需要评估当前余额是否需要充值
    var buttonState = -1
        /**
         * Values: -1 until updateDoRewardButton sees a valid position, 1 when the selected amount
         * fits the balance, 2 when it does not. The reward click opens the purchase sheet only for
         * 2.
         */
        private set

    /**
     * Balance in coins, 0 until the first 211 event arrives; before that, any positive amount
     * yields buttonState 2.
     */
    var coinBalance = 0

    // 自定义数量
    var customAmount = 0

    // 余额刷新状态：1 查询中，2 成功，3 失败
    private var refreshState = -1

    /**
     * Skips while a query is running (state 1) and when the activity is gone. The coin query runs
     * in a BackgroundTaskFragment under a tag unique to this instance's hash. refreshState stays
     * 1, with the button disabled, until the coin listener moves it to 2 or 3.
     */
    private fun queryManualPurchase() {
        if (refreshState == 1) return
        if (activity == null || activity!!.isFinishing) return
        updateRefreshState(1)
        val taskFragmentTag = "ManuallyPurchaseQuery#Entry#${Integer.toHexString(hashCode())}"
        val bg = BackgroundTaskFragment()
        bg.setTask(object : BackgroundTaskFragment.BackgroundTaskBody {
            override fun run(): Any? {
                MidasPayManager.getInstance(activity).queryCoins(taskFragmentTag)
                return null
            }

        })
        bg.execBackgroundTask3(this, Companion.toString(), 0)
    }

    /**
     * State 1 spins the refresh icon, hides the balance and disables the reward button. States 2
     * and 3 produce the same view and differ only in the stored refreshState. Any other value
     * changes no view but is still stored.
     */
    private fun updateRefreshState(state: Int) {
        when (state) {
            1 -> {
                view?.findViewById<RotateImageView>(R.id.iv_refresh)?.apply {
                    setState(2)
                }
                view?.findViewById<TextView>(R.id.coin)?.apply {
                    visibility = View.INVISIBLE
                }
                view?.findViewById<TextView>(R.id.do_reward)?.apply {
                    isEnabled = false
                }
            }
            2 -> {
                view?.findViewById<RotateImageView>(R.id.iv_refresh)?.apply {
                    setState(3)
                }
                view?.findViewById<TextView>(R.id.coin)?.apply {
                    visibility = View.VISIBLE
                }
                view?.findViewById<TextView>(R.id.do_reward)?.apply {
                    isEnabled = true
                }
            }
            3 -> {
                view?.findViewById<RotateImageView>(R.id.iv_refresh)?.apply {
                    setState(3)
                }
                view?.findViewById<TextView>(R.id.coin)?.apply {
                    visibility = View.VISIBLE
                }
                view?.findViewById<TextView>(R.id.do_reward)?.apply {
                    isEnabled = true
                }
            }
        }
        refreshState = state
    }

    /**
     * Created during construction, so this same instance is registered in onCreate and
     * unregistered in onDestroy.
     */
    private val coinListener = CoinEventListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before any submit can happen, because RewardSubmitter receives this tag and the
        // loading listener matches results against it.
        pageTag = "#entry" + toString()

        activity?.apply {
            val app = application
            // Rescales the activity's display metrics for the life of the fragment view;
            // onDestroyView restores them.
            scaleDensity(this, app)
        }

        // Registered on the app-wide netClient; onDestroy removes them with the same codes.
        WeComicsApp.getInstance().netClient.apply {
            register(211, coinListener)
            register(212, coinListener)
            register(350, coinListener)
            register(1653, loadingListener)
            register(1655, loadingListener)
        }

        arguments?.run {
            comicId = getLong(FragmentArgs.ARG_COMIC_ID, 0)
        }
    }

    /**
     * Out-of-range positions, including -1 and any position on an empty list, leave buttonState
     * and the label unchanged. Example: a selected amount of 50 with coinBalance 60 gives state 1
     * and the reward label; with coinBalance 30 it gives state 2 and the charge label.
     */
    private fun updateDoRewardButton(position: Int) {
        if (position >= rewardItems.size || position < 0) return
        buttonState = if (rewardItems[position].coins <= coinBalance) {
            view?.findViewById<TextView>(R.id.do_reward)?.apply {
                text = getStringSafe(R.string.reward)
            }
            1
        } else {
            view?.findViewById<TextView>(R.id.do_reward)?.apply {
                text = getStringSafe(R.string.charge)
            }
            2
        }
    }

    override fun onFindViews(view: View?) {
        view?.run {
            findViewById<TextView>(R.id.tv_reward_comic_name)?.apply {
                text = activity?.getString(
                    R.string.fmt_reward_comic,
                    arguments?.getString(FragmentArgs.ARG_COMIC_NAME) ?: ""
                )

            }
        }

        view?.run {
            findViewById<TextView>(R.id.do_reward)?.apply {
                // Checks run in this order: a selection, the network, a signed-in user, then
                // buttonState 2, which logs a click and opens the purchase sheet. Only when all
                // pass is the selected amount submitted.
                setOnClickListener {
                    if (adapter.selectedPosition == -1) return@setOnClickListener
                    if (!AppUtils.isNetworkAvailable(mBaseActivity)) {
                        showToast(R.string.network_down)
                        return@setOnClickListener
                    }
                    val app = WeComicsApp.getInstance()
                    if (app.currentUser == null) {
                        com.tencent.wecomic.util2.FragmentLauncher.startFragment(this@RewardEntryFragment.context, LoginFragment::class.java)
                        return@setOnClickListener
                    }
                    if (buttonState == 2) {
                        val extraParams = HashMap<String, String>()
                        extraParams["page_id"] = getPageName()
                        extraParams["mod_id"] = "10380001"
                        extraParams["mod_name"] = "buttontools"
                        extraParams["button_id"] = "purchase"
                        // Tracker
                        BeaconWrapper.trackEventWithParams("OnPageClick", extraParams)
                        showRewardSheet()
                        return@setOnClickListener
                    }
                    // Finds the selected item and sends nothing for a 0-coin amount. The loading
                    // overlay shown here is hidden again by the loading listener.
                    for (i in rewardItems.indices) {
                        if (i == adapter.selectedPosition) {
                            if (rewardItems[i].coins == 0) return@setOnClickListener
                            requireView().findViewById<ConstraintLayout>(R.id.loading_container).apply {
                                visibility = View.VISIBLE
                            }
                            RewardSubmitter.submitReward(activity, pageTag, comicId, rewardItems[i].coins)
                            break
                        }
                    }
                }
            }
        }

        view?.run {
            findViewById<FrameLayout>(R.id.reward_close)?.apply {
                setOnClickListener {
                    finishSelf()
                }
            }
        }

        // Only showFromFragment passes this flag. It hides the ranking link but keeps its layout
        // space.
        val argCloseRewardRankingEntry = arguments?.getBoolean(FragmentArgs.ARG_CLOSE_REWARD_RANKING_ENTRY, false) ?: false
        if (argCloseRewardRankingEntry) {
            view?.findViewById<TextView>(R.id.reward_ranking)?.visibility = View.INVISIBLE
        }

        view?.run {
            findViewById<TextView>(R.id.reward_ranking)?.apply {
                setOnClickListener {
                    // Forwards the comic id, name, square and land arguments to the ranking page,
                    // with empty strings where they are absent.
                    val args = Bundle()
                    args.putLong(FragmentArgs.ARG_COMIC_ID, comicId ?: 0)
                    args.putString(FragmentArgs.ARG_COMIC_NAME, arguments?.getString(FragmentArgs.ARG_COMIC_NAME) ?: "")
                    args.putString(FragmentArgs.ARG_SQUARE, arguments?.getString(FragmentArgs.ARG_SQUARE, ""))
                    args.putString(FragmentArgs.ARG_LAND, arguments?.getString(FragmentArgs.ARG_LAND, ""))
                    com.tencent.wecomic.util2.FragmentLauncher.startFragmentWithArgs(this@RewardEntryFragment.context, RewardRankingFragment::class.java, args)
                    val extraParams = HashMap<String, String>()
                    extraParams["page_id"] = getPageName()
                    extraParams["mod_id"] = "10380001"
                    extraParams["mod_name"] = "buttontools"
                    extraParams["button_id"] = "view_ranking"
                    // Tracker
                    BeaconWrapper.trackEventWithParams("OnPageClick", extraParams)
                }
            }
        }

        view?.run {
            // Retry reloads both the amount list and the balance; the balance query is skipped
            // while one is still running.
            findViewById<TextView>(R.id.ibldl_error_touch_retry_text)?.apply {
                setOnClickListener {
                    this@RewardEntryFragment.view?.findViewById<ConstraintLayout>(R.id.ibldl_loading_layout)?.apply {
                        visibility = View.VISIBLE
                    }
                    loadRewardQuantities()
                    queryManualPurchase()
                }
            }
        }

        ViewClickCoolDownSet.setClickCoolDown(view?.findViewById<TextView>(R.id.do_reward))
        ViewClickCoolDownSet.setClickCoolDown(view?.findViewById<TextView>(R.id.ibldl_error_touch_retry_text))
        ViewClickCoolDownSet.setClickCoolDown(view?.findViewById<FrameLayout>(R.id.reward_close))
        ViewClickCoolDownSet.setClickCoolDown(view?.findViewById<TextView>(R.id.reward_ranking))

        view?.findViewById<FrameLayout>(R.id.reward_entry_root)?.apply {
            // 拦截点击，避免穿透到下层
            setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                }
            })
        }

        view?.findViewById<RecyclerView>(R.id.reward_list)?.apply {
            // Two 13dp spacings for a 3-column grid, which is 39px each at density 3.
            addItemDecoration(GridSpacingItemDecoration(dpToPx(13), dpToPx(13), 3))
        }

        view?.findViewById<RecyclerView>(R.id.reward_list)?.adapter = adapter

        // On first creation the list is still empty, so this returns early and buttonState stays
        // -1 until the list loads.
        updateDoRewardButton(adapter.selectedPosition)

        loadRewardQuantities()
    }

    /**
     * Fetches the amount options. onNext and onError each set the loading, empty, error and list
     * views so that exactly one of them ends up visible.
     */
    private fun loadRewardQuantities() {
        RetrofitManager.getInstance().createService(RewardApi::class.java)
            .getGradeList()
            .compose(SchedulerProviders.applySchedulers(this))
            .subscribe(object : Observer<BaseResult<RewardQuantityInfo>> {

                override fun onSubscribe(d: Disposable) {
                }

                override fun onError(e: Throwable) {
                    view?.findViewById<ConstraintLayout>(R.id.ibldl_loading_layout)?.apply {
                        visibility = View.GONE
                    }
                    view?.findViewById<ConstraintLayout>(R.id.ibldl_no_data_layout)?.apply {
                        visibility = View.GONE
                    }
                    view?.findViewById<RecyclerView>(R.id.reward_list)?.apply {
                        visibility = View.GONE
                    }
                    view?.findViewById<ConstraintLayout>(R.id.ibldl_error_layout)?.apply {
                        visibility = View.VISIBLE
                    }
                }

                override fun onNext(t: BaseResult<RewardQuantityInfo>) {
                    // 这里更新数据
                    view?.findViewById<ConstraintLayout>(R.id.ibldl_loading_layout)?.apply {
                        visibility = View.GONE
                    }
                    rewardItems.clear()
                    if (!AppUtils.isListEmpty(t.data?.grade_list)) {
                        rewardItems.addAll(t.data.grade_list)
                    }
                    // Selects the last item worth 1 coin, since the loop does not break; with no
                    // match and no earlier selection, position 0 is used. Example: coins 1, 10, 1
                    // select position 2. An empty list still gets position 0, which
                    // updateDoRewardButton then ignores.
                    for (i in rewardItems.indices) {
                        if (rewardItems[i].coins == 1) {
                            adapter.selectedPosition = i
                        }
                    }
                    if (adapter.selectedPosition < 0) {
                        adapter.selectedPosition = 0
                    }
                    adapter.notifyDataSetChanged()
                    if (rewardItems.isEmpty()) {
                        view?.findViewById<ConstraintLayout>(R.id.ibldl_no_data_layout)?.apply {
                            visibility = View.VISIBLE
                        }
                        view?.findViewById<RecyclerView>(R.id.reward_list)?.apply {
                            visibility = View.GONE
                        }
                        view?.findViewById<ConstraintLayout>(R.id.ibldl_error_layout)?.apply {
                            visibility = View.GONE
                        }
                    } else {
                        view?.findViewById<ConstraintLayout>(R.id.ibldl_no_data_layout)?.apply {
                            visibility = View.GONE
                        }
                        view?.findViewById<ConstraintLayout>(R.id.ibldl_error_layout)?.apply {
                            visibility = View.GONE
                        }
                        view?.findViewById<RecyclerView>(R.id.reward_list)?.apply {
                            visibility = View.VISIBLE
                        }
                    }
                    updateDoRewardButton(adapter.selectedPosition)
                }

                override fun onComplete() {
                }

            })
    }

    /**
     * Initialized during construction along with the other properties, so it exists before
     * onCreate registers it.
     */
    private val loadingListener = LoadingEventListener()

    override fun onResume() {
        super.onResume()
        // Refreshes the balance each time the fragment resumes.
        queryManualPurchase()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes any open popup so it does not outlive the fragment.
        dismissPopupWindow()
        WeComicsApp.getInstance().netClient.apply {
            unregister(211, coinListener)
            unregister(212, coinListener)
            unregister(350, coinListener)
            unregister(1653, loadingListener)
            unregister(1655, loadingListener)
        }
    }

    override fun onDestroyView() {
        // Restores display metrics before the view is torn down, undoing scaleDensity.
        activity?.apply {
            resetDensity(this)
        }
        super.onDestroyView()
    }

    override fun getLayoutResource(): Int {
        return R.layout.f_reward_entry
    }

    // 维度
    private fun dpToPx(dp: Int): Int {
        // Adding 0.5 before truncating rounds to the nearest pixel: 13dp at density 3 gives 39.5,
        // which becomes 39.
        val density = resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    private fun scaleDensity(activity: Activity, application: Application) {
        // Sets the density so that 360dp spans the screen width, using integer division: a width
        // of 1080px gives density 3.0 and densityDpi 480. The activity's DisplayMetrics object is
        // changed in place, so every view laid out through those resources sees the new values.
        val targetDensity = (application.resources.displayMetrics.widthPixels / 360).toFloat()
        val activityDm = activity.resources.displayMetrics
        activityDm.density = targetDensity
        activityDm.densityDpi = (targetDensity * 160).toInt()
    }

    private fun resetDensity(activity: Activity) {
        // Takes the system-wide metrics as the baseline, not the values the activity had before
        // scaleDensity.
        val appDm = Resources.getSystem().displayMetrics
        val activityDm = activity.resources.displayMetrics
        activityDm.density = appDm.density
        activityDm.densityDpi = appDm.densityDpi
    }

    override fun getPageName(): String = "RewardPage"

    override fun onNavBack(invokedByFramework: Boolean): Boolean {
        return true
    }

    var pageTag: String = "entry"
        private set

    companion object {

        /**
         * Opens login instead when no user is signed in. comicId is stored only when it is
         * non-null, so the fragment's getLong default of 0 covers null. The fragment is added with
         * commitNow and no back stack, and this path never sets the flag that hides the ranking
         * link.
         */
        @JvmStatic
        fun showFromActivity(
            activity: BaseActivity,
            comicId: Long?,
            comicName: String?,
            square: String?,
            land: String?
        ) {
            val app = WeComicsApp.getInstance()
            if (app.currentUser == null) {
                com.tencent.wecomic.util2.FragmentLauncher.startFragment(activity, LoginFragment::class.java)
                return
            }
            val args = Bundle()
            args.putString(FragmentArgs.ARG_COMIC_NAME, comicName)
            comicId?.run {
                args.putLong(FragmentArgs.ARG_COMIC_ID, this)
            }
            args.putString(FragmentArgs.ARG_SQUARE, square)
            args.putString(FragmentArgs.ARG_LAND, land)
            BaseFragment.FragmentLauncher(activity).apply {
                this.setFragmentClass(RewardEntryFragment::class.java)
                this.setTag("rewardentry# ")
                this.setArguments(args)
                this.setEnterTransition(null)
                this.setExitTransition(null)
                this.setCover(false)
                this.setReplace(false)
                this.setCommitNow(true)
                this.setAddToBackStack(false)
                this.build()
            }
        }

        /**
         * Works like showFromActivity but launches through the given fragment, uses a different
         * tag and also passes the flag that can hide the ranking link.
         */
        @JvmStatic
        fun showFromFragment(
            fragment: BaseFragment,
            comicId: Long?,
            comicName: String?,
            square: String?,
            land: String?,
            closeRewardRankingEntry: Boolean
        ) {
            val app = WeComicsApp.getInstance()
            if (app.currentUser == null) {
                com.tencent.wecomic.util2.FragmentLauncher.startFragment(fragment.context, LoginFragment::class.java)
                return
            }
            val args = Bundle()
            args.putString(FragmentArgs.ARG_COMIC_NAME, comicName)
            comicId?.run {
                args.putLong(FragmentArgs.ARG_COMIC_ID, this)
            }
            args.putString(FragmentArgs.ARG_SQUARE, square)
            args.putString(FragmentArgs.ARG_LAND, land)
            args.putBoolean(FragmentArgs.ARG_CLOSE_REWARD_RANKING_ENTRY, closeRewardRankingEntry)
            BaseFragment.FragmentLauncher(fragment).apply {
                this.setFragmentClass(RewardEntryFragment::class.java)
                this.setTag("rewardentry")
                this.setArguments(args)
                this.setEnterTransition(null)
                this.setExitTransition(null)
                this.setCover(false)
                this.setReplace(false)
                this.setCommitNow(true)
                this.setAddToBackStack(false)
                this.build()
            }
        }

    }

    /**
     * Argument keys for this page. ARG_CHAPTER_ID and ARG_LATEST_CHAPTER are used only for the
     * purchase sheet, whose comic key "_comic_id" is written inline in showRewardSheet.
     */
    private object FragmentArgs {

        const val ARG_COMIC_NAME = "comic_name"

        const val ARG_COMIC_ID = "comic_id"

        const val ARG_SQUARE = "square"

        const val ARG_LAND = "land"

        const val ARG_CLOSE_REWARD_RANKING_ENTRY = "close_reward_ranking_entry"

        const val ARG_CHAPTER_ID = "_chapter_id"

        const val ARG_LATEST_CHAPTER = "_latest_chapter"

    }

}
