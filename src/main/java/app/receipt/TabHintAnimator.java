/*
 * Runs the second stage of a tab hint. When the first animation on the image ends, the image
 * shrinks and moves up toward the first tab's title, and TabHintEndListener then removes it.
 */
package app.receipt;

import android.animation.Animator;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

class TabHintAnimator implements Animator.AnimatorListener {
    final PosReceiptFragment fragment;
    final ImageView imageView;

    TabHintAnimator(PosReceiptFragment fragment, ImageView imageView) {
        this.fragment = fragment;
        this.imageView = imageView;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The image is shown, then shrunk by 1.5 on each axis over 400 ms. Example: a title 120 px
        // high at 3 px per dp gives a shift of 120 − 30 = 90 px up.
        imageView.setVisibility(View.VISIBLE);
        // The upward shift is the title height minus 10dp converted to pixels.
        imageView.animate().scaleXBy(-1.5f).scaleYBy(-1.5f).translationX(0.0f).translationY(-(fragment.tabHost.getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.title).getHeight() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, fragment.getResources().getDisplayMetrics()))).setDuration(400).setListener(new TabHintEndListener(this)).start();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // A vibration marks the start of the first animation.
        fragment.vibrateFor(100);
    }
}
