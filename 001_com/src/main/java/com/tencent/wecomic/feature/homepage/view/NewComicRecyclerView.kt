/*
 * Makes a horizontally laid-out RecyclerView claim only drags that are mainly sideways, and leaves
 * vertical drags to the parent. On DOWN, the intercept hook records the start point and blocks
 * parent interception. Each MOVE compares the travel against a halved touch slop and sets the
 * shared drag flag, which either lets the parent intercept again or keeps it blocked. onTouchEvent
 * then reports consumption from that same flag.
 */
package com.tencent.wecomic.feature.homepage.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.recyclerview.widget.LinearLayoutManager
import com.tencent.wecomic.ranking.view.ExposeRecyclerView

/**
 * 只响应横向拖动的滑动事件
 */
class NewComicRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ExposeRecyclerView(context, attrs, defStyleAttr) {

    /**
     * True once the current gesture has moved sideways past the slop and further sideways than
     * vertically; cleared on UP, CANCEL and touch DOWN.
     */
    private var mIsHorizontalDraging: Boolean = false
    private var mStartX: Int = 0
    private var mStartY: Int = 0
    private var mTouchSlop: Int = 0

    init {
        val vc = ViewConfiguration.get(context)
        // Half the platform slop, so a horizontal drag is recognised after less travel than usual.
        mTouchSlop = vc.scaledTouchSlop / 2
    }

    override fun onInterceptTouchEvent(e: MotionEvent?): Boolean {
        if (e == null) {
            return super.onInterceptTouchEvent(e)
        }

        // 只适用于LinearLayoutManager
        val layoutManager = this.layoutManager
        if (layoutManager is LinearLayoutManager && layoutManager.orientation == LinearLayoutManager.HORIZONTAL) {
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Adding 0.5 before truncation rounds non-negative coordinates to the nearest
                    // pixel.
                    mStartX = (e.x + 0.5).toInt()
                    mStartY = (e.y + 0.5).toInt()
                    // The parent cannot intercept until a MOVE has classified the gesture.
                    parent.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    val x = (e.x + 0.5).toInt()
                    val y = (e.y + 0.5).toInt()
                    val dx = Math.abs(x - mStartX)
                    val dy = Math.abs(y - mStartY)

                    // The gesture is horizontal only when dx exceeds both the slop and dy. With a
                    // slop of 8, dx 10 and dy 4 counts, dx 10 and dy 12 does not, and dx 8 never
                    // does.
                    mIsHorizontalDraging = !(dx <= mTouchSlop || dx <= dy)
                    parent.requestDisallowInterceptTouchEvent(mIsHorizontalDraging)
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    parent.requestDisallowInterceptTouchEvent(false)
                    mIsHorizontalDraging = false
                }
                else -> {
                }
            }
        }
        return super.onInterceptTouchEvent(e)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent?): Boolean {
        val handled = super.onTouchEvent(e)
        // DOWN reports super's result so the rest of the gesture keeps arriving here. After that
        // the consumed flag follows the drag classification rather than super's result, so
        // vertical gestures are not claimed by this view.
        when (e?.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mIsHorizontalDraging = false
                return handled
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                val wasDragging = mIsHorizontalDraging
                mIsHorizontalDraging = false
                parent.requestDisallowInterceptTouchEvent(false)
                return wasDragging
            }
        }
        return mIsHorizontalDraging
    }
}
