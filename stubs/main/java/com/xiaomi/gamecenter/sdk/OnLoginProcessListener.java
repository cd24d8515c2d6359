/*
 * Stand-in for the Xiaomi game SDK (sign-in and billing service), which is not rebuilt: called members only.
 */
package com.xiaomi.gamecenter.sdk;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

public interface OnLoginProcessListener {
    void finishLoginProcess(int code, MiAccountInfo accountInfo);
}
