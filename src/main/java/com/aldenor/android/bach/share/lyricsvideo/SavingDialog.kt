/*
 * Shows a non-cancelable saving dialog with two Lottie animations. The caller drives the progress
 * animation through setProgress, and a done animation replaces it just before the dialog closes
 * itself.
 */
package com.aldenor.android.bach.share.lyricsvideo

import android.content.Context
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.b
import com.aldenor.android.bach.R
import com.aldenor.android.bach.design.dialog.BaseDialog

class SavingDialog(context: Context) : BaseDialog(context, R.style.SavingDialogStyle) {
    private val doneAnimation: LottieAnimationView
    private val savingAnimation: LottieAnimationView

    init {
        setContentView(R.layout.share_dialog_saving)
        setCanceledOnTouchOutside(false)
        setCancelable(false)

        doneAnimation = findViewById<LottieAnimationView>(R.id.share_lavDone)!!
        doneAnimation.setAnimation("anim_save_done.json")

        savingAnimation = findViewById<LottieAnimationView>(R.id.share_lavSaving)!!
        savingAnimation.setAnimation("anim_save_progress.json")
    }

    fun setProgress(progress: Float) {
        savingAnimation.setProgress(progress)
    }

    /**
     * Swaps which animation is visible, then dismisses 500 ms later through a post on the saving
     * view. INVISIBLE rather than GONE keeps that view's space in the layout.
     */
    fun showDoneAnimation() {
        doneAnimation.visibility = View.VISIBLE
        doneAnimation.b()
        savingAnimation.visibility = View.INVISIBLE

        savingAnimation.postDelayed(object : Runnable {
            override fun run() {
                dismiss()
            }
        }, 500)
    }

    companion object
}
