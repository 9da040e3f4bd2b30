/*
 * Runs the app's launch screen: onCreate sets a full-screen portrait layout, checks the device id,
 * sets up global state, cache and HTTP, then queues messages for CoverHandler. The handler holds
 * the activity weakly and drives the rest, doing start-up work on code 1 and leaving for House on
 * code 6 through proceed. A code 6 is also queued for two minutes later as a fallback, and proceed
 * cancels it. If the device id is missing or short, a message is shown and only the exit (code 3)
 * is queued.
 */
package me.misavex.library.newconceptuu;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.android.volley.ext.tools.HttpTools;
import com.evdario.util.cache.CacheSetup;
import com.evdario.util.AdManager;
import com.evdario.util.ActivityStack;
import com.evdario.util.AppState;
import com.evdario.util.NetworkUtils;
import com.evdario.util.StoragePaths;
import com.evdario.util.BookDataStore;
import com.evdario.view.House;
import com.evdario.view.UpdateDialog2;

import java.lang.ref.WeakReference;
import com.evdario.util.StringUtils;

public class Cover extends Activity {
    /**
     * Built in the constructor so it exists before onCreate; it is also passed to
     * NetworkUtils.checkUpdate so update results can come back as messages.
     */
    public CoverHandler handler;

    public Cover() {
        handler = new CoverHandler(this);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // It must be requested before setContentView or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.cover);
        StringUtils.appContext = getApplicationContext();
        ActivityStack.push(this);
        AppState.deviceId = AppState.readDeviceId(this);
        // Ids shorter than 6 characters count as unusable; returning here skips all set-up, so the
        // message 3 sent 3000 ms later is the only thing left to run.
        if (AppState.deviceId == null || AppState.deviceId.length() < 6) {
            AppState.showMessage(this, "\u51fa\u9519\u4e86", "\u65e0\u6cd5\u8bc6\u522b\u7684\u8bbe\u5907\uff0c\u5e94\u7528\u5c06\u81ea\u52a8\u5173\u95ed\u3002\u5982\u6709\u53ef\u80fd\u8bf7\u53d1\u9001\u76f8\u5173\u4fe1\u606f\u7ed9\u6211\u4eec\uff0c\u8c22\u8c22\uff01");
            handler.sendEmptyMessageDelayed(3, 3000);
            return;
        }
        initConfig();
        initServices();
        CacheSetup.initCache(StringUtils.appContext, StoragePaths.getCacheDir());
        HttpTools.init(this);
        // The 500 ms delay lets the layout show before start-up work runs; the 120000 ms code 6
        // makes the screen move on even if no other path sends 6.
        handler.sendEmptyMessageDelayed(1, 500);
        handler.sendEmptyMessageDelayed(6, 120000);
    }

    @Override
    protected void onDestroy() {
        try {
            // A null token removes every pending message, so delayed codes 1, 3 and 6 cannot reach
            // a destroyed activity.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes BACK and HOME so the cover screen isn't left through them.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initConfig() {
        AppState.initDefaults();
        AppState.offlineMode = false;
        AppState.logEnabled = true;
        AppState.launchMode = 1;
        // The cast applies before the modulo, so a negative truncated value gives a negative
        // result: if it is -7, -7 % 3 is -1, so the range is -2 to 2.
        AdManager.bannerIndex = (int) System.currentTimeMillis() % 3;
        AdManager.unusedCounter = (int) System.currentTimeMillis() % 3;
    }

    private void initServices() {
        BookDataStore.importLegacyPrefs(this);
    }

    public void proceed() {
        // Removes every queued code 6, including the two-minute fallback, so proceed is not run a
        // second time by a later message.
        handler.removeMessages(6);
        AppState.prepareHome(this);
        startHouse();
    }

    private void startHouse() {
        Intent intent = new Intent();
        intent.putExtra("key_para", 10);
        intent.setClass(this, House.class);
        startActivity(intent);
        // Finishing removes the cover from the back stack, so BACK from House does not return
        // here.
        finish();
    }

    /**
     * Message codes: 1 start-up work, 2/22 proceed after a short delay,
     * 3 close the app, 6 open the home screen, 30 show the update dialog.
     */
    public static class CoverHandler extends Handler {
        WeakReference<Cover> coverRef = null;

        CoverHandler(Cover cover) {
            coverRef = new WeakReference<Cover>(cover);
        }

        @Override
        public void handleMessage(Message message) {
            try {
                // The weak reference is cleared once the activity is collected; the message is
                // then dropped.
                Cover cover = coverRef.get();
                if (cover == null) {
                    return;
                }
                switch (message.what) {
                    default:
                        return;
                    case 1:
                        AdManager.getInstance().initSdk(cover);
                        AdManager.getInstance().showFlashNotice(cover);
                        NetworkUtils.checkUpdate(cover, cover.handler);
                        return;
                    case 2:
                        sendEmptyMessageDelayed(6, 2000);
                        return;
                    case 6:
                        cover.proceed();
                        return;
                    case 3:
                        AppState.exitApp(cover);
                        return;
                    case 22:
                        sendEmptyMessageDelayed(6, 2000);
                        return;
                    // Reads the update data from the message: version code in arg1, size in arg2,
                    // download URL in obj, and version name and notes in the bundle. Turning off
                    // cancel keeps the dialog open on BACK or outside touches.
                    case 30:
                        int versionCode = message.arg1;
                        int size = message.arg2;
                        String downloadUrl = (String) message.obj;
                        Bundle bundle = message.getData();
                        String versionName = bundle.getString("newVersion");
                        String updateInfo = bundle.getString("updateInfo");
                        UpdateDialog2 updateDialog = new UpdateDialog2(cover, versionCode, versionName, size, updateInfo, downloadUrl);
                        updateDialog.setCancelable(false);
                        updateDialog.show();
                        return;
                }
            } catch (Exception exception) {

                // Any failure, such as a bad cast or a missing bundle, falls back to proceeding
                // after 2 seconds.
                sendEmptyMessageDelayed(6, 2000);
                return;
            }
        }

    }
}
