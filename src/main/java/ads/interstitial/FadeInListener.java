package ads.interstitial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ImageButton;

/**
 * Watches the close button's fade-in: however the fade stops, the button is left fully opaque.
 * Only a fade that ran to its end also makes the button visible; a cancelled one leaves the
 * visibility alone, since InterstitialCloseView.setHidden(true) hides the button and then cancels
 * the fade.
 */
final class FadeInListener extends AnimatorListenerAdapter {

    private final InterstitialCloseView view;
    private boolean cancelled;

    FadeInListener(InterstitialCloseView view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        cancelled = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        cancelled = true;
        InterstitialCloseView.getCloseButton(view).setAlpha(1.0f);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        ImageButton button = InterstitialCloseView.getCloseButton(view);
        button.setAlpha(1.0f);
        if (!cancelled) {
            button.setVisibility(View.VISIBLE);
        }
    }
}
