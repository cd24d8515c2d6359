/*
 * Hosts the Cocos2d-x game on Android and connects it to native game code and the Xiaomi game
 * center SDK. onCreate loads the native libraries and pushes device, locale, screen and version
 * settings into native setters. It then starts an Update check on a background thread. The static
 * entry points (Login, Buy, ExitGame, the Show pages, Reboot) reach the single instance through
 * mActivity and move SDK work onto the UI thread. SDK login results and Update reports return as
 * Handler messages, which are turned into native calls, and purchases go through order, which maps
 * a buy index to an amount and an order id.
 */
package www.xdsw.Aoe;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.github.zackratos.ultimatebar.UltimateBar;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

import www.xdsw.Aoe.update.Update;

public class MainActivity extends Cocos2dxActivity implements OnLoginProcessListener {
    private static final String TAG = "Chartboost";
    /**
     * Set in onCreate before any static helper uses it. Every static entry point dereferences it,
     * so none of them may run before onCreate.
     */
    public static MainActivity mActivity = null;
    /**
     * Written by Buy and read later by the UI-thread runnable, so a second Buy call before that
     * runnable runs changes which item order receives.
     */
    public int m_nBuyType = 1;
    public boolean m_bUserChange = false;

    public static final int MSG_REPEATPAY = 10000;
    public static final int MSG_UNREPEATPAY = 20000;
    public static final int MSG_LOGIN_SUCCESS = 30000;
    public static final int MSG_LOGIN_FAILED = 40000;
    public static final int MSG_DO_NOT_REPEAT_OPERATION = 70000;

    private String session;
    private static MiAccountInfo accountInfo;
    /**
     * The Handler is created while the activity is constructed on the main thread, so
     * handleMessage runs there even for messages sent from the Update thread or from SDK
     * callbacks.
     */
    private Handler handler = new DemoHandler();
    private class DemoHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            // Login codes come from finishLoginProcess. Codes 2 and -3 come from the Update
            // instance, which holds this handler as mMsgHandler.
            switch (msg.what) {
                case MSG_LOGIN_SUCCESS:
                    // finishLoginProcess stores accountInfo before it sends this message, so the
                    // value is non-null here.
                    String uid = accountInfo.getUid();
                    String sessionid = accountInfo.getSessionId();
                    SetUID(uid);
                    SetUUID1(sessionid);

                    // Login step 1 marks success. Step 2 covers both plain failure and the
                    // repeated-operation code -18006.
                    SetSDKLoginStep(1);
                    break;
                case MSG_LOGIN_FAILED:
                    SetSDKLoginStep(2);
                    break;
                case MSG_DO_NOT_REPEAT_OPERATION:
                    SetSDKLoginStep(2);
                    break;
                case MSG_REPEATPAY:
                    break;
                case MSG_UNREPEATPAY:
                    break;
                case 2:
                    // Message 2 means Update changed its mCurVersion, so the activity copies that
                    // value and forwards it to native code.
                    mCurVersion = mUpdate.mCurVersion;
                    SetVersion(mCurVersion);
                    break;
                case -3:
                    // For -3, the root URL held by Update is opened in a viewer app.
                    ShowHTMMessage(mUpdate.mStrRootURL);
                    break;
                default:
                    break;
            }
        }
    }

    private DialogInterface.OnClickListener mOkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    private DialogInterface.OnClickListener mNumClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    public void UploadUserInfo()
    {
    }
    
    /**
     * mCurVersion starts equal to mAPKVersion and changes only when Update posts message 2.
     */
    public int mAPKVersion = 2512;
    public int mAPKLang = 102;
    public int mCurVersion = mAPKVersion;
    private Update mUpdate;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The native setters called below bind to these libraries, so the libraries must be loaded
        // before the first setter call.
        System.loadLibrary("fmod");
        System.loadLibrary("cocos2d");
        System.loadLibrary("extension");
        System.loadLibrary("png3ds");
        System.loadLibrary("war");

        super.onCreate(savedInstanceState);
        // Assigned before SetLang and GetUniqueId2, because both reach resources through
        // mActivity.
        mActivity = this;
        int nQuDaoCode = 15;
        SetQuDaoCode(nQuDaoCode);
        SetSDKLogin(1);
        // nQuDaoCode is fixed at 15, so SetExitGG(1) always runs.
        if(nQuDaoCode == 15)
        {
            SetExitGG(1);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        GetUniqueId();
        GetUniqueId1();
        GetUniqueId2();
        SetBuy3BtnShow(0);
        SetPriceType(0);

        SetVersion(mCurVersion);
        SetAPKVersion(mAPKVersion);
        SetHasYuYing(0);

        SetNewStore(1);
        SetLang();

        SetAPKLang(mAPKLang);
        SetAndrVersion(Build.VERSION.SDK_INT);
        SetOutFilePath(Environment.getExternalStorageDirectory() + "/");
        SetNoOldSkin();
        // Two size pairs are passed. The first comes from the window service obtained through
        // getContext and the second from the activity's own window manager, both through
        // getDefaultDisplay.
        int w = this.getWindowManager().getDefaultDisplay().getWidth();
        int h = this.getWindowManager().getDefaultDisplay().getHeight();
        WindowManager wm = (WindowManager) getContext().
                getSystemService(Context.WINDOW_SERVICE);
        SetScreenSize(wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight(), w, h);

        // Counterpart of the onMainActivityDestory call made in onDestroy.
        MiCommplatform.getInstance().onMainActivityCreate(this);

        // Update gets the same version and language values that native code received, plus the
        // handler. Run then executes off the UI thread, and its results come back only through
        // handler messages.
        mUpdate = new Update(this);
        mUpdate.mAPKVersion = mAPKVersion;
        mUpdate.mCurVersion = mCurVersion;
        mUpdate.mAPKLang = mAPKLang;
        mUpdate.mMsgHandler = handler;
        new Thread(new Runnable() {
            public void run() {
                mUpdate.Run();
            }
        }).start();
    }

    public static native void SetNoOldSkin();
    public static native void SetOutFilePath(String outFile);
    public static native void SetLocale(String lang, String country);
    public static native int SetIOSStore(int bUse);
    public static native void SetUUID(String sUUID);
    public static native void SetBuy3BtnShow(int bShow);
    public static native void SetSDKLoginStep(int nStep);
    public static native int SetAPKLang(int nAPKLang);
    public static native void SetPriceType(int nType);
    public static native void SetUID(String acctId);
    public static native void SetExitGG(int nv);
    public static native void SetDaiLiCode(int nCode);
    public static native void SetListenState(int nState);
    public static native void SetListenRms(float fRms);
    public static native void SetStrListen(String strListen);
    public static native void SetStrListenErr(String strListen);
    public static native void SetQuDaoCode(int nQuDao);
    public static native void SetSDKDingDanCode(String strCode);
    public static native int SetAndrVersion(int nVer);
    public static native int GetID();
    public static native int GetLevel();
    public static native int GetVIP();
    public static native String GetUserName();
    public static native int GetGem();
    public static native void SetUUID1(String sUUID1);
    public static native void SetUUID2(String sUUID2);

    /**
     * Sends the language code and the country code of the current configuration locale as two
     * separate strings.
     */
    public static void SetLang() {
        Locale locale = mActivity.getResources().getConfiguration().locale;
        SetLocale(locale.getLanguage(), locale.getCountry());
    }

    public static native void SetBuyLab3(String sLab3);
    public static native void SetBuyGem3Show(int bShow);
    public static native void ClearPlayerId();
    public static native void SetBuyPath(String strPath);
    public static native void SaveUUID();
    public static native int SetBuyCallBackType(int nType);
    public static native void SetShowBuy23(int bShow);
    public static native void SetCommandType(int nType);
    public static native void SetHasYuYing(int bYuYing);
    public static native void SetAPKVersion(int nVer);
    public static native void SetSDKLogin(int bSDKLogin);
    public void ExitGameEx(){
    }

    public static native void SetScreenSize(float W, float H, float AllW, float AllH);
    public static native void SetNewStore(int S);
    public static native void SetVersion(int nVer);

    /**
     * Opens any URL with whatever app handles ACTION_VIEW. The handler uses it for Update's -3
     * message.
     */
    public static void ShowHTMMessage(String strURL) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(strURL);
        intent.setData(content_url);
        mActivity.startActivity(intent);
    }

    public static void ShowHomePage() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse("https://www.game-site.example/aoe20/index.htm");
        intent.setData(content_url);
        mActivity.startActivity(intent);
    }

    public static void ShowHelp() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse("https://www.game-site.example/aoe20/memo/index.htm");
        intent.setData(content_url);
        mActivity.startActivity(intent); 
    }

    public static void ShowBBS() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse("https://www.game-site.example/aoe20/bbs/index.php");
        intent.setData(content_url);
        mActivity.startActivity(intent); 
    }

    public static void ShowUpdateLink() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse("https://www.game-site.example/aoe20/info.htm");
        intent.setData(content_url);
        mActivity.startActivity(intent); 
    }
    
    public static void ShowGongLue(int nIndex, int nId) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        // nIndex becomes the nType query parameter and nId the nId parameter, so (2, 15) yields
        // nType=2&nId=15.
        Uri content_url = Uri.parse("https://www.game-site.example/aoe20/gonglue.php?nType=" + String.valueOf(nIndex) + "&nId=" + String.valueOf(nId));
        intent.setData(content_url);
        mActivity.startActivity(intent);
    }

    public static String GetLangEx() {
        return mActivity.getResources().getConfiguration().locale.getLanguage() ;
    }

    public String getLocalMacAddress() {
        return null;
    }

    /**
     * Each call makes a fresh random UUID, so SetUUID receives a different value every time.
     */
    public static void PLSSetUUID()
    {
        UUID uuid = UUID.randomUUID();
        SetUUID(uuid.toString());
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Navigation bar hiding is reapplied every time the window regains focus, not only at
        // start.
        if (hasFocus) {
            UltimateBar.Companion.with(this).
                    applyNavigation(true).
                            navigationDark(true).
                            create().hideBar();
        }
    }

    void GetUniqueId()
    {
    }

    void GetUniqueId1() {
    }

    void GetUniqueId2() {
        String m_DeviceId = Settings.Secure.getString(mActivity.getContentResolver(),Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID becomes an empty string, so SetUUID2 always receives a non-null value.
        if( m_DeviceId == null ) {
            m_DeviceId = "";
        }
        SetUUID2(m_DeviceId);
    }


    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public static void ExitGame() {
        // miAppExit runs on the UI thread. Only result code 10001 finishes the activity and exits
        // the process; any other code leaves the game running.
        mActivity.runOnUiThread(new Runnable(){
            public void run() {
                MiCommplatform.getInstance().miAppExit(mActivity, new OnExitListner() {

                    @Override
                    public void onExit(int code) {
                        if (code == 10001) {
                            mActivity.finish();
                            System.exit(0);
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes through the SDK exit flow only after a login has stored a session. Before
            // login, and for other keys, the superclass handles the event.
            if (!TextUtils.isEmpty(session)) {
                MiCommplatform.getInstance().miAppExit(MainActivity.this, new OnExitListner() {

                    @Override
                    public void onExit(int code) {
                        if (code == 10001) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
                });
                // Returning true consumes Back, so the activity is not finished while the SDK exit
                // flow runs.
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finishLoginProcess(int code, MiAccountInfo arg1) {
        // Code 0 stores the account and session before posting success, -18006 maps to the
        // do-not-repeat message, and any other code is a failure.
        if (code == 0) {
            accountInfo = arg1;
            session = arg1.getSessionId();
            handler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
        } else if (code == -18006) {
            handler.sendEmptyMessage(MSG_DO_NOT_REPEAT_OPERATION);
        } else {
            handler.sendEmptyMessage(MSG_LOGIN_FAILED);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MiCommplatform.getInstance().onMainActivityDestory();
    }

    public void getBuyIntentWithPrice(Activity activity, String skuId, String type, String developerPayload, String price) {
    }

    private void login1(){

            // The activity itself is the login listener, so the SDK result arrives in
            // finishLoginProcess.
            MiCommplatform.getInstance().miLogin(this, this);
    }

    public static void Login(){

        // Login may be called from any thread, so the SDK login call is posted to the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mActivity.login1();
            }
        });
    }

    public static void EnterMainFrm()
    {

    }
    public static void ExitMainFrm()
    {

    }
    public static void LoginEnd()
    {

    }
    public static void ChangeUser()
    {

    }

    private void initShow(String output){
        Toast.makeText(mActivity, "初始化："+output, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a buy index to the value passed to setAmount. Indexes 1-3, 21-24 and 31-33 each have
     * their own value, 101 to 130 all share 188, and any other index returns without starting
     * payment. For example, index 22 gives 58 and an order id built from 1022.
     */
    public void order(int nBuyIndex) {
        int Item1Cent = 8;
        int Item2Cent = 28;
        int Item3Cent = 88;

        int Item21Cent = 16;
        int Item22Cent = 58;
        int Item23Cent = 168;
        int Item24Cent = 498;

        int Item31Cent = 368;
        int Item32Cent = 158;
        int Item33Cent = 48;

        int nCent;
        if(nBuyIndex == 1) {
            nCent = Item1Cent;
        } else if(nBuyIndex == 2) {
            nCent = Item2Cent;
        } else if(nBuyIndex == 3) {
            nCent = Item3Cent;
        } else  if(nBuyIndex == 21) {
            nCent = Item21Cent;
        }else  if(nBuyIndex == 22) {
            nCent = Item22Cent;
        }else  if(nBuyIndex == 23) {
            nCent = Item23Cent;
        }else  if(nBuyIndex == 24) {
            nCent = Item24Cent;
        } else  if(nBuyIndex == 31) {
            nCent = Item31Cent;
        } else if(nBuyIndex == 32) {
            nCent = Item32Cent;
        }
        else  if(nBuyIndex == 33) {
            nCent = Item33Cent;
        }
        else
        {
            if(nBuyIndex >= 101 && nBuyIndex <= 130) {
                nCent = 188;
            }else {
                return;
            }
        }
        // The order id carries the buy index offset by 1000
        int nBuyIndex2 = nBuyIndex + 1000;
        try {
            String OutTradeNo = getOutTradeNo(nBuyIndex2);
            MiBuyInfo miBuyInfo = new MiBuyInfo();
            // The same generated id is sent both as the CP order id and as the CP user info.
            miBuyInfo.setCpOrderId(OutTradeNo);
            miBuyInfo.setCpUserInfo(OutTradeNo);
            miBuyInfo.setAmount(nCent);
            Bundle mBundle = new Bundle();
            // The extra info is read from native game state at order time: gem balance, VIP,
            // level, user name and player ID.
            mBundle.putString("balance",String.valueOf(GetGem()));
            mBundle.putString("vip",String.valueOf(GetVIP()));
            mBundle.putString("lv",String.valueOf(GetLevel()));
            mBundle.putString("partyName","华谊");
            mBundle.putString("roleName",GetUserName());
            mBundle.putString("roleId",String.valueOf(GetID()));
            mBundle.putString("serverName","国服1服");
            miBuyInfo.setExtraInfo(mBundle);

            MiCommplatform.getInstance().miUniPay(mActivity, miBuyInfo, new OnPayProcessListener() {
                @Override
                public void finishPayProcess(int code) {
                    // Success sets native command type 1, -18006 leaves it unchanged, and every
                    // other code sets -1.
                    switch (code) {
                        case 0:
                            SetCommandType(1);
                            break;
                        case -18006:
                            break;
                        default:
                            SetCommandType(-1);
                            break;
                    }
                }
            });
        } catch (Exception e) {
            // Any exception while building or submitting the order is only printed, and native
            // code gets no command type.
            e.printStackTrace();
        }
    }

    public static void Buy(int nBuyIndex, int nType){
        // Stored even when nType is not 3, although only type 3 goes on to order.
        mActivity.m_nBuyType = nBuyIndex;
        // Only type 3 starts a purchase through the SDK
        switch(nType){
            case 3:
                mActivity.runOnUiThread(new Runnable(){
                    public void run() {
                        mActivity.order(mActivity.m_nBuyType);
                    }
                });
                break;
        }
    }

    public String getOutTradeNo(int buyID)
    {
        // Builds the id from a 10-character MMddHHmmss stamp followed by the decimal text of a
        // random int, cut to 15 characters. That keeps 5 characters of the random part, a leading
        // minus sign included. Then __buyID__ and the native player ID are appended, so stamp T
        // with random -123456789 and buyID 1021 gives T-1234__1021__ followed by the ID.
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
        Date date = new Date();
        String key = format.format(date);
        Random r = new Random();
        key=key+r.nextInt();
        key = key.substring(0, 15);
        key += "__" + buyID + "__" + GetID();
        return key;
    }

    public static void Reboot() {
        // Launches the app's launcher intent with CLEAR_TOP and then kills this process, so the
        // new launch starts in a new process.
        Intent mStartActivity = mActivity.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(mActivity.getBaseContext().getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mActivity.startActivity(mStartActivity);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
