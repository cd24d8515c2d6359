/*
 * Stand-in for the Xiaomi game SDK (sign-in and billing service), which is not rebuilt: called members only.
 */
package com.xiaomi.gamecenter.sdk;

import java.util.List;

public interface OnInitProcessListener {
    void finishInitProcess(List<String> shortcutList, int selectedShortcut);

    void onMiSplashEnd();
}
