/*
 * Names the raw property resources to load, each with a log label; declaration order is lookup
 * priority, so RELEASE beats PLAY, BASE and BUILD.
 */
package com.evernote.releaseprops;

import com.evernote.widget.R;

public enum PropertyFile {
    RELEASE ( R.raw.release_prop,   "release"),
    PLAY    ( R.raw.play_prop,      "play"   ),
    BASE    ( R.raw.base_prop,      "base"   ),
    /**
     * BUILD_PROP_RES is read once, when this enum initializes; later changes have no effect.
     */
    BUILD   ( ReleaseProperties.BUILD_PROP_RES,   "override"),
    ;

    private final int resId;
    private final String label;

    PropertyFile(int resId, String label) {
        this.resId = resId;
        this.label = label;
    }

    public final int getResId() {
        return this.resId;
    }

    public final String getLabel() {
        return this.label;
    }
}
