package unnamed;

import android.animation.ValueAnimator;

/**
 * Contains an x and y scaling value.
 */
public final class ScaleState {
    // Update listener supplied at construction
    private ValueAnimator.AnimatorUpdateListener updateListener;

    /**
     * Both scales start at 1, meaning unscaled.
     */
    protected float scaleX = 1f;
    protected float scaleY = 1f;

    public ScaleState() {
    }

    public ScaleState(ValueAnimator.AnimatorUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    public final float getScaleX() {
        return scaleX;
    }

    public final float getScaleY() {
        return scaleY;
    }
}
