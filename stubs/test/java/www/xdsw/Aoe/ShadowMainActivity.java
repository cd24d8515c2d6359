/*
 * Stand-in for the game's native libraries (libwar with libfmod, libcocos2d, libextension, libpng3ds),
 * which are not here: a Robolectric shadow of MainActivity that implements the natives the Java code calls.
 * Each Set... keeps what the game was handed in HANDED; each Get... answers from a stand-in player.
 */
package www.xdsw.Aoe;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    /** What the game was last handed, by native name; a native without values hands true. */
    private static final Map<String, Object> HANDED = new HashMap<>();

    private static final int playerId = 10086;
    private static final int playerLevel = 30;
    private static final int playerVip = 5;
    private static final String playerName = "Player";
    private static final int playerGem = 1200;

    @Resetter
    public static void reset() {
        HANDED.clear();
    }

    private static synchronized void hand(String name, Object value) {
        HANDED.put(name, value);
    }

    public static synchronized Object handed(String name) {
        return HANDED.get(name);
    }

    @Implementation protected static void SetNoOldSkin() { hand("SetNoOldSkin", true); }
    @Implementation protected static void SetOutFilePath(String outFile) { hand("SetOutFilePath", outFile); }
    @Implementation protected static void SetLocale(String lang, String country) { hand("SetLocale", lang + "_" + country); }
    @Implementation protected static void SetUUID(String uuid) { hand("SetUUID", uuid); }
    @Implementation protected static void SetBuy3BtnShow(int show) { hand("SetBuy3BtnShow", show); }
    @Implementation protected static void SetSDKLoginStep(int step) { hand("SetSDKLoginStep", step); }
    @Implementation protected static int SetAPKLang(int lang) { hand("SetAPKLang", lang); return 0; }
    @Implementation protected static void SetPriceType(int type) { hand("SetPriceType", type); }
    @Implementation protected static void SetUID(String uid) { hand("SetUID", uid); }
    @Implementation protected static void SetExitGG(int value) { hand("SetExitGG", value); }
    @Implementation protected static void SetQuDaoCode(int code) { hand("SetQuDaoCode", code); }
    @Implementation protected static int SetAndrVersion(int version) { hand("SetAndrVersion", version); return 0; }
    @Implementation protected static void SetUUID1(String uuid) { hand("SetUUID1", uuid); }
    @Implementation protected static void SetUUID2(String uuid) { hand("SetUUID2", uuid); }
    @Implementation protected static void SetCommandType(int type) { hand("SetCommandType", type); }
    @Implementation protected static void SetHasYuYing(int value) { hand("SetHasYuYing", value); }
    @Implementation protected static void SetAPKVersion(int version) { hand("SetAPKVersion", version); }
    @Implementation protected static void SetSDKLogin(int value) { hand("SetSDKLogin", value); }
    @Implementation protected static void SetNewStore(int value) { hand("SetNewStore", value); }
    @Implementation protected static void SetVersion(int version) { hand("SetVersion", version); }

    @Implementation
    protected static void SetScreenSize(float w, float h, float allW, float allH) {
        hand("SetScreenSize", Arrays.asList(w, h, allW, allH));
    }

    @Implementation protected static int GetID() { return playerId; }
    @Implementation protected static int GetLevel() { return playerLevel; }
    @Implementation protected static int GetVIP() { return playerVip; }
    @Implementation protected static String GetUserName() { return playerName; }
    @Implementation protected static int GetGem() { return playerGem; }
}
