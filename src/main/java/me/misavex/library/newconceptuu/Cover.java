package me.misavex.library.newconceptuu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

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
    public CoverHandler handler;

    public Cover() {
        handler = new CoverHandler(this);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // FEATURE_NO_TITLE. It must be requested before setContentView or Android throws.
        requestWindowFeature(1);
        // FLAG_FULLSCREEN, and below, portrait orientation.
        getWindow().setFlags(1024, 1024);
        setRequestedOrientation(1);
        setContentView(R.layout.cover);
        // Set before anything else here, since the cache setup below reads it.
        StringUtils.appContext = getApplicationContext();
        ActivityStack.push(this);
        AppState.deviceId = AppState.readDeviceId(this);
        // A device id that is null or shorter than 6 characters skips all start-up work. An error
        // dialog shows, then message 3 closes the app after 3 s.
        if (AppState.deviceId == null || AppState.deviceId.length() < 6) {
            AppState.showMessage((Context) this, "\u51fa\u9519\u4e86", "\u65e0\u6cd5\u8bc6\u522b\u7684\u8bbe\u5907\uff0c\u5e94\u7528\u5c06\u81ea\u52a8\u5173\u95ed\u3002\u5982\u6709\u53ef\u80fd\u8bf7\u53d1\u9001\u76f8\u5173\u4fe1\u606f\u7ed9\u6211\u4eec\uff0c\u8c22\u8c22\uff01");
            handler.sendEmptyMessageDelayed(3, 3000);
            return;
        }
        initConfig();
        initServices();
        CacheSetup.initCache(StringUtils.appContext, StoragePaths.getCacheDir());
        HttpTools.init(this);
        handler.sendEmptyMessageDelayed(1, 500);
        // Fallback: if no message 6 arrives sooner, the home screen opens after 120 s. proceed()
        // removes any pending 6, so home opens only once.
        handler.sendEmptyMessageDelayed(6, 120000);
    }

    @Override
    protected void onDestroy() {
        try {
            // Drops pending 3 and 6 messages so they can't run against a destroyed activity.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyevent) {
        // Consumes BACK (4) and HOME (3) so the cover screen isn't left through them.
        if (i == 4 || i == 3) {
            return true;
        }
        return super.onKeyDown(i, keyevent);
    }

    private void initConfig() {
        AppState.initDefaults();
        AppState.offlineMode = false;
        AppState.logEnabled = true;
        AppState.launchMode = 1;
        AdManager.bannerIndex = (int) System.currentTimeMillis() % 3;
        AdManager.unusedCounter = (int) System.currentTimeMillis() % 3;
    }

    private void initServices() {
        BookDataStore.importLegacyPrefs(this);
    }

    public void proceed() {
        handler.removeMessages(6);
        AppState.prepareHome(this);
        startHouse();
    }

    private void startHouse() {
        Intent intent = new Intent();
        intent.putExtra("key_para", 10);
        intent.setClass(this, House.class);
        startActivity(intent);
        // Finished so that going back from House doesn't return to the cover.
        finish();
    }

    /**
     * Message codes: 1 start-up work, 2/22 proceed after a short delay,
     * 3 close the app, 6 open the home screen, 30 show the update dialog.
     */
    public static class CoverHandler extends Handler {
        /**
         * Held weakly so delayed messages can't keep a finished Cover alive. Every message first
         * checks that it is still there.
         */
        WeakReference<Cover> coverRef = null;

        CoverHandler(Cover cover) {
            coverRef = new WeakReference<Cover>(cover);
        }

        @Override
        public void handleMessage(Message message) {
            try {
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
                    case 30:
                        int i = message.arg1;
                        int j = message.arg2;
                        String s = (String) message.obj;
                        Bundle bundle = message.getData();
                        String s1 = bundle.getString("newVersion");
                        String s2 = bundle.getString("updateInfo");
                        UpdateDialog2 updatedialog = new UpdateDialog2(cover, i, s1, j, s2, s);
                        // Not cancelable, so back or an outside touch can't dismiss it.
                        updatedialog.setCancelable(false);
                        updatedialog.show();
                        return;
                }
            } catch (Exception exception) {

                // Any failure while handling a message still leads to the home screen after 2 s.
                sendEmptyMessageDelayed(6, 2000);
                return;
            }
        }

    }
}
