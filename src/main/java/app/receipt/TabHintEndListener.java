/*
 * Ends the tab hint: once the shrink animation finishes, the hint image is removed from the
 * fragment's content frame and the receipt totals are recomputed.
 */
package app.receipt;

import android.animation.Animator;

class TabHintEndListener implements Animator.AnimatorListener {
    final TabHintAnimator animator;

    TabHintEndListener(TabHintAnimator animator) {
        this.animator = animator;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Reaches the fragment and the image through the TabHintAnimator that started this
        // animation.
        animator.fragment.contentFrame.removeView(animator.imageView);
        this.animator.fragment.updateTotals();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }
}
