package www.xdsw.Aoe;

import android.app.Application;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.util.List;

public class MiAppApplication extends Application{
    public static MiAppInfo appInfo;
    public static boolean miSplashEnd;

    @Override
    public void onCreate() {
        super.onCreate();
        appInfo = new MiAppInfo();
        // Id and key are set on the shared MiAppInfo before MiCommplatform.Init receives it.
        appInfo.setAppId("YOUR_MI_APP_ID");
        appInfo.setAppKey("YOUR_MI_APP_KEY");

        // Runs once per process at application start, before any activity's onCreate calls into
        // the SDK.
        MiCommplatform.Init(this, appInfo, new OnInitProcessListener() {
            @Override
            public void finishInitProcess(List<String> shortcutList,
                                          int selectedShortcut) {
                Log.i("Demo", "Init success");
            }

            @Override
            public void onMiSplashEnd() {
                // Static flag that stays false until the SDK reports that its splash has ended.
                miSplashEnd = true;
            }
        });
    }
}
