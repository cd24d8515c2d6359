/*
 * Stand-in for the Xiaomi game SDK (sign-in and billing service), which is not rebuilt: called members only.
 */
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {
    void onExit(int code);
}
