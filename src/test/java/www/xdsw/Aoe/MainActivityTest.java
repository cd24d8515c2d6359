/*
 * Drives MainActivity under Robolectric: before each test the launcher activity is started fresh.
 * A test then calls MainActivity's static entry points or listener methods, reads what reached the
 * game from ShadowMainActivity.handed, and reads what reached the SDK from MiCommplatform's
 * recorded state. The stub SDK answers login, payment and exit at once, but work posted to the
 * main looper waits for idle(), so login checks idle first.
 */
package www.xdsw.Aoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;
import java.util.UUID;

import www.xdsw.Aoe.update.Update;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<? extends Activity> controller;
    private MainActivity activity;

    /** Starts the activity that the manifest gives the launcher, as Android does. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent names the manifest's main launcher activity; launch() is public so
        // UpdateTest starts the game the same way.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void start() throws Exception {
        // Set before launch so any update list request made during start-up goes to this local
        // port.
        Update.mUpdateListURL = "http://127.0.0.1:9/none";
        controller = launch();
        activity = (MainActivity) controller.get();
    }

    @Test
    public void appStartInitsSdk() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MiAppApplication);
        assertEquals("YOUR_MI_APP_ID", MiAppApplication.appInfo.getAppId());
        assertEquals("YOUR_MI_APP_KEY", MiAppApplication.appInfo.getAppKey());
        assertTrue(MiAppApplication.miSplashEnd);
    }

    @Test
    public void gameScreenStartHandsTheGameItsValues() {
        // Each value is the last one handed under that name while the activity was created.
        assertEquals(15, ShadowMainActivity.handed("SetQuDaoCode"));
        assertEquals(1, ShadowMainActivity.handed("SetSDKLogin"));
        assertEquals(1, ShadowMainActivity.handed("SetExitGG"));
        assertEquals(0, ShadowMainActivity.handed("SetBuy3BtnShow"));
        assertEquals(0, ShadowMainActivity.handed("SetPriceType"));
        assertEquals(2512, ShadowMainActivity.handed("SetVersion"));
        assertEquals(2512, ShadowMainActivity.handed("SetAPKVersion"));
        assertEquals(0, ShadowMainActivity.handed("SetHasYuYing"));
        assertEquals(1, ShadowMainActivity.handed("SetNewStore"));
        // en_US follows Robolectric's default en-US locale.
        assertEquals("en_US", ShadowMainActivity.handed("SetLocale"));
        assertEquals(102, ShadowMainActivity.handed("SetAPKLang"));
        assertEquals(Build.VERSION.SDK_INT, ShadowMainActivity.handed("SetAndrVersion"));
        assertTrue(((String) ShadowMainActivity.handed("SetOutFilePath")).endsWith("/"));
        assertEquals(true, ShadowMainActivity.handed("SetNoOldSkin"));
        assertNotNull(ShadowMainActivity.handed("SetScreenSize"));
        assertNotNull(ShadowMainActivity.handed("SetUUID2"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Creation registers the activity with the SDK and destroy clears it again.
        assertEquals(activity, MiCommplatform.getInstance().getMainActivity());
        controller.pause().stop().destroy();
        assertNull(MiCommplatform.getInstance().getMainActivity());
    }

    @Test
    public void loginHandsTheGameTheAccount() {
        // The stub answers code 0 with a random seven-digit uid and a random session UUID.
        MainActivity.Login();
        idle();
        assertNotNull(ShadowMainActivity.handed("SetUID"));
        assertNotNull(ShadowMainActivity.handed("SetUUID1"));
        assertEquals(1, ShadowMainActivity.handed("SetSDKLoginStep"));
    }

    @Test
    public void loginFailuresGiveStep2() {
        // Two failure codes are fed straight to the listener; the reset in between makes the
        // second call hand step 2 on its own, and neither call hands a UID.
        activity.finishLoginProcess(-18006, null);
        idle();
        assertEquals(2, ShadowMainActivity.handed("SetSDKLoginStep"));
        ShadowMainActivity.reset();
        activity.finishLoginProcess(-102, null);
        idle();
        assertEquals(2, ShadowMainActivity.handed("SetSDKLoginStep"));
        assertNull(ShadowMainActivity.handed("SetUID"));
    }

    @Test
    public void purchaseOrdersTheIndexAmount() {
        // Code 0 makes the stub report a paid purchase, which hands command type 1.
        MiCommplatform.getInstance().setPayCode(0);
        MainActivity.Buy(1, 3);
        MiBuyInfo info = MiCommplatform.getInstance().getLastBuyInfo();
        assertEquals(8, info.getAmount());
        // 15 characters, then __1001__ and the player id 10086 that the shadow's GetID gives;
        // cpUserInfo carries the same string.
        assertTrue(info.getCpOrderId(), info.getCpOrderId().matches(".{15}__1001__10086"));
        assertEquals(info.getCpOrderId(), info.getCpUserInfo());
        Bundle extra = info.getExtraInfo();
        assertEquals("1200", extra.getString("balance"));
        assertEquals("5", extra.getString("vip"));
        assertEquals("30", extra.getString("lv"));
        assertEquals("华谊", extra.getString("partyName"));
        assertEquals("Player", extra.getString("roleName"));
        assertEquals("10086", extra.getString("roleId"));
        assertEquals("国服1服", extra.getString("serverName"));
        assertEquals(1, ShadowMainActivity.handed("SetCommandType"));

        int[][] prices = {{2, 28}, {3, 88}, {21, 16}, {22, 58}, {23, 168}, {24, 498},
                {31, 368}, {32, 158}, {33, 48}, {101, 188}, {130, 188}};
        // Pay code stays 0, so each call reaches miUniPay and records its amount.
        for (int[] price : prices) {
            MainActivity.Buy(price[0], 3);
            assertEquals("index " + price[0], price[1], MiCommplatform.getInstance().getLastBuyInfo().getAmount());
        }
    }

    @Test
    public void purchaseRefusals() {
        // The stub's pay code starts at PAY_FAILED (-18004), which hands command type -1.
        MainActivity.Buy(1, 3);
        assertEquals(-1, ShadowMainActivity.handed("SetCommandType"));

        ShadowMainActivity.reset();
        MiCommplatform.getInstance().setPayCode(-18006);
        MainActivity.Buy(1, 3);
        assertNull(ShadowMainActivity.handed("SetCommandType"));

        // Index 4, index 131 past the last priced index 130, and a second argument of 2 are
        // refused before miUniPay, so the recorded buy info stays the same object.
        MiBuyInfo last = MiCommplatform.getInstance().getLastBuyInfo();
        MainActivity.Buy(4, 3);
        MainActivity.Buy(131, 3);
        MainActivity.Buy(1, 2);
        assertEquals(last, MiCommplatform.getInstance().getLastBuyInfo());
    }

    @Test
    public void exitGameFinishesAndExits() {
        final int[] status = {-1};
        // Every permission check passes, and System.exit is turned into a recorded code plus a
        // SecurityException, so the test JVM keeps running; status starts at -1 so the check below
        // proves exit(0) was reached.
        SecurityManager trap = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        };
        System.setSecurityManager(trap);
        try {
            // The stub exit dialog answers 10001 at once, so finishing and exiting happen inside
            // this call.
            MainActivity.ExitGame();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyWhileLoggedInKillsTheProcess() {
        MainActivity.Login();
        idle();
        // After login one key-down is enough; ShadowProcess records the kill rather than ending
        // the JVM.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void backKeyBeforeLoginIsTheDefaultBack() {
        // Before login the key goes to default handling, which finishes the activity on key-up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webPagesOpen() {
        MainActivity.ShowHTMMessage("https://www.game-site.example/news.htm");
        MainActivity.ShowHomePage();
        MainActivity.ShowHelp();
        MainActivity.ShowBBS();
        MainActivity.ShowUpdateLink();
        MainActivity.ShowGongLue(2, 7);
        String[] pages = {"https://www.game-site.example/news.htm",
                "https://www.game-site.example/aoe20/index.htm",
                "https://www.game-site.example/aoe20/memo/index.htm",
                "https://www.game-site.example/aoe20/bbs/index.php",
                "https://www.game-site.example/aoe20/info.htm",
                "https://www.game-site.example/aoe20/gonglue.php?nType=2&nId=7"};
        // getNextStartedActivity yields the most recent intent first, so the pages are checked
        // from the end.
        for (int i = pages.length - 1; i >= 0; i--) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(pages[i], intent.getDataString());
        }
    }

    @Test
    public void languageReachesTheGame() {
        // Cleared so SetLocale must come from SetLang itself, not from launch.
        ShadowMainActivity.reset();
        MainActivity.SetLang();
        assertEquals("en_US", ShadowMainActivity.handed("SetLocale"));
        assertEquals("en", MainActivity.GetLangEx());
    }

    @Test
    public void playerUuidIsNewEachTime() {
        MainActivity.PLSSetUUID();
        String first = (String) ShadowMainActivity.handed("SetUUID");
        MainActivity.PLSSetUUID();
        String second = (String) ShadowMainActivity.handed("SetUUID");
        // Only the canonical lower-case form survives parsing and reformatting unchanged.
        assertEquals(first, UUID.fromString(first).toString());
        assertNotEquals(first, second);
    }

    @Test
    public void rebootRestartsTheLauncherActivity() {
        MainActivity.Reboot();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The restart intent carries CLEAR_TOP, and ShadowProcess records the process kill.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void focusHidesTheBars() {
        activity.onWindowFocusChanged(true);
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertTrue((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }
}
