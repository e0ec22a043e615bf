/*
 * Wraps an FtWebView in a FrameLayout, with a 3dp horizontal progress bar drawn above it. The web
 * view reports load progress through progressCallback, which drives animateProgress. Each update
 * cancels the previous animation and animates the bar from its current value to the target. Once
 * the target reaches 100, the bar fades out and resets to 0. loadUrl forwards to the web view with
 * a mutable copy of the headers.
 */
package tech.ft.ftCoreLib.webView

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import tech.ft.ftCoreLib.webView.customizedWebView.FtAppService
import tech.ft.ftCoreLib.webView.customizedWebView.FtWebView

class CustomizedWebViewWrapper @JvmOverloads constructor(
    context: Context,
    appService: FtAppService,
    eventEmitter: UniComponentEventEmitter,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Used for view inflation. It supplies a fresh FtAppService and an emitter whose
     * emitUniappMessage does nothing.
     */
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : this(context, FtAppService(), object : UniComponentEventEmitter {}, attrs, defStyleAttr)

    private val progressBar: ProgressBar by lazy {
        ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(3))
            max = 100
            progress = 0
            progressTintList = ColorStateList.valueOf(Color.parseColor("#247CFF"))
        }
    }
    private val webView: FtWebView by lazy {
        FtWebView(context, eventEmitter, appService).apply {
            progressCallback = { progress ->
                animateProgress(progress)
            }
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
    }

    init {
        // 顺序不能变，否则错层
        addView(webView)
        addView(progressBar)
    }

    private var progressAnimator: ObjectAnimator? = null

    /** 对外公开 loadUrl（带 headers） */
    fun loadUrl(url: String, headers: Map<String, String> = emptyMap()) {
        webView.loadUrl(url, headers.toMutableMap())
    }


    /** 动画更新进度条，并在 100% 后淡出 */
    private fun animateProgress(targetProgress: Int) {
        // cancel() still fires onAnimationEnd, so cancelling an animator aimed at 100 may start a
        // fade here. The next line cancels that fade as well.
        progressAnimator?.cancel()
        // Also stops a fade-out still running from an earlier 100%, so it can't hide this load's bar.
        progressBar.animate().cancel()

        // 重置状态
        progressBar.visibility = View.VISIBLE
        // Restores opacity, since a cancelled fade can leave the bar partly transparent.
        progressBar.alpha = 1f

        val animator = ObjectAnimator
            .ofInt(progressBar, "progress", progressBar.progress, targetProgress)
            .apply {
                duration = ANIM_DURATION
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // For example, targets 40 then 100 animate 40→100 over 300 ms, then fade
                        // over another 300 ms.
                        if (targetProgress >= 100) {
                            progressBar.animate()
                                .alpha(0f)
                                .setDuration(ANIM_DURATION)
                                .withEndAction {
                                    progressBar.visibility = View.INVISIBLE
                                    // Resetting to 0 makes the next load animate up from empty
                                    // rather than from 100.
                                    progressBar.progress = 0
                                }
                                .start()
                        }
                    }
                })
            }
        animator.start()

        progressAnimator = animator
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, 3dp gives 8.25 + 0.5, which truncates to 8.
     */
    private fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        private const val ANIM_DURATION = 300L
    }
}
