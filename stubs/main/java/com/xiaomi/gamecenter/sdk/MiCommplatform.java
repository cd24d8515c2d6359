/*
 * Stand-in for the Xiaomi game SDK (sign-in and billing service), which is not rebuilt: called members only.
 * Login always succeeds with a new account; a purchase answers unpaid unless a test's own call to
 * setPayCode says otherwise; the exit dialog answers 10001, the player chose to leave.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.Collections;
import java.util.Random;
import java.util.UUID;

public class MiCommplatform {
    /** A failure code: the purchase was not paid. */
    public static final int PAY_FAILED = -18004;
    public static final int EXIT_CONFIRMED = 10001;

    private static MiCommplatform sInstance;

    private MiAppInfo appInfo;
    private Activity mainActivity;
    private MiBuyInfo lastBuyInfo;
    private int payCode = PAY_FAILED;

    public static synchronized MiCommplatform getInstance() {
        if (sInstance == null) {
            sInstance = new MiCommplatform();
        }
        return sInstance;
    }

    public static void Init(Context context, MiAppInfo appInfo, OnInitProcessListener listener) {
        MiCommplatform platform = new MiCommplatform();
        platform.appInfo = appInfo;
        synchronized (MiCommplatform.class) {
            sInstance = platform;
        }
        listener.finishInitProcess(Collections.<String>emptyList(), 0);
        listener.onMiSplashEnd();
    }

    public void onMainActivityCreate(Activity activity) {
        mainActivity = activity;
    }

    public void onMainActivityDestory() {
        mainActivity = null;
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        String uid = String.valueOf(1000000 + new Random().nextInt(9000000));
        listener.finishLoginProcess(0, new MiAccountInfo(uid, UUID.randomUUID().toString()));
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        lastBuyInfo = buyInfo;
        listener.finishPayProcess(payCode);
    }

    public MiBuyInfo getLastBuyInfo() {
        return lastBuyInfo;
    }

    /** For tests only: the code that the next purchases answer. */
    public void setPayCode(int code) {
        payCode = code;
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        listener.onExit(EXIT_CONFIRMED);
    }
}
