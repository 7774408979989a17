/*
 * Returns a new, empty AnimatorSet on every call and keeps no state of its own.
 */
package com.belrerel.android.momentum.content.overlays;

import android.animation.AnimatorSet;

public class AnimatorSetFactory {
    public AnimatorSet createAnimatorSet() {
        return new AnimatorSet();
    }
}
