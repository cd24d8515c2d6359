/*
 * Stand-in for the UltimateBar library, which no registry here serves: just what MainActivity calls.
 * hideBar() hides the status bar, and the navigation bar when applyNavigation is set, on the activity's window.
 */
package com.github.zackratos.ultimatebar;

import android.app.Activity;
import android.view.View;

public class UltimateBar {
    public static final Companion Companion = new Companion();

    private final Builder builder;

    private UltimateBar(Builder builder) {
        this.builder = builder;
    }

    public static final class Companion {
        public Builder with(Activity activity) {
            return new Builder(activity);
        }
    }

    public static final class Builder {
        private final Activity activity;
        private boolean applyNavigation = false;
        private boolean navigationDark = false;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder applyNavigation(boolean apply) {
            applyNavigation = apply;
            return this;
        }

        /** Dark icons on the navigation bar. */
        public Builder navigationDark(boolean dark) {
            navigationDark = dark;
            return this;
        }

        public UltimateBar create() {
            return new UltimateBar(this);
        }
    }

    public void hideBar() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        if (builder.applyNavigation) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        if (builder.navigationDark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        builder.activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }
}
