/*
 * Singleton ad coordinator over two ad SDKs. It places banners into a caller-supplied
 * LinearLayout, loads and shows interstitials, and starts VideoAdActivity for reward requests.
 * Failures fall back from Baidu to GDT: a failed or throwing Baidu banner is replaced by a GDT
 * banner, and a failed, missing or unready Baidu interstitial triggers a GDT interstitial that
 * shows itself as soon as it arrives. All callers share static state: the current Baidu banner and
 * interstitial, the rotation indices, a capped click counter and the flash-notice count. Nearly
 * every method swallows its own exceptions, so callers never see ad failures.
 */
package com.evdario.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.baidu.mobads.AdSettings;
import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.baidu.mobads.BaiduManager;
import com.baidu.mobads.InterstitialAd;
import com.baidu.mobads.InterstitialAdListener;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.evdario.module.FlashManager;
import com.evdario.module.VideoAdActivity;

import org.json.JSONObject;

public class AdManager {
	
	/**
	 * Created eagerly; every internal callback reaches the SDK helpers through this one instance.
	 */
	private final static AdManager instance = new AdManager();
	
	/**
	 * Raised by addCredit on ad clicks. No further increments apply once it reaches 10, but a
	 * single add can carry it past 10 (9 + 3 = 12).
	 */
	public static int adCounter = 0;
	/**
	 * Only one Baidu banner is kept; showBaiduBanner destroys the previous one before creating the
	 * next.
	 */
	private static AdView baiduBanner;
	/**
	 * Created lazily once and then reused; each loadGdtInterstitial call replaces its listener.
	 */
	private static com.qq.e.ads.interstitial.InterstitialAD gdtInterstitial = null;
	private static InterstitialAd baiduInterstitial = null;

	/* Ad format indices for rotation */
	public static int bannerIndex = 0;
	public static int unusedCounter = 0;
	/**
	 * Cycles 1, 2, 3 in showRewardAd; every value leads to startVideoAd.
	 */
	public static int interstitialIndex = 0;

	/* Times the flash notice was shown; FlashDialog counts down on stop */
	public static byte flashCount = 0;

	private AdManager() {
	}

	public static AdManager getInstance() {
		return instance;
	}

	/* Ad click counter, capped at 10 */
	public static void addCredit(int source) {
		// Source 230 (interstitial click) adds 1 and 340 adds 2. Anything else, such as the 120
		// sent for banner clicks, adds 3. For example, from 8 a banner click gives 11, and after
		// that no click changes the count.
		if (adCounter < 10) {
			if (source == 230) {
				adCounter++;
			} else if (source == 340) {
				adCounter += 2;
			} else {
				adCounter += 3;
			}
		}
	}

	/* Initialize SDKs */
	public void initSdk(Activity ctx) {
		// Any setup failure is swallowed, so later ad calls go ahead without knowing that
		// initialization failed.
		try {
			AdView.setAppSid(ctx, "");
			AdView.setAppSec(ctx, "");
			BaiduManager.init(ctx);

			// 百度插屏
			AdSettings.setKey(new String[]{"", ""});

		} catch (Exception e) {
			// Handle exceptions silently
		}
	}

	/* Preload the Baidu interstitial ad */
	public void loadBaiduInterstitial(Activity ctx) {
		try {
			// Delegates to loadBaiduInterstitialAd, which also installs the GDT fallback for a
			// failed load.
			instance.loadBaiduInterstitialAd(ctx);
		} catch (Exception e) {
			// Handle exceptions silently
		}
	}

	protected static void warmUp(Context ctx) {
	}

	/*====================
	Host activity events
	====================*/
	
	public void onHostResume(Activity ctx) {
	}
	
	/*==========================
	外部接口，用于从外部直接调用
	==========================*/
	
	/* Banner-ad rotation. 将广告视图添加到UI中 */
	public void showBanner(final Activity ctx, final LinearLayout adZone) {
		try {
			// The zone is cleared before the network check, so when offline it is left empty
			// rather than still showing an old banner.
			adZone.removeAllViews();
			if (!NetworkUtils.isNetworkAvailable(ctx)) {
				return;
			}

            // Advances the rotation 1→2→3→1; starting from 0, the first call uses 1. Every case
            // shows the Baidu banner.
            bannerIndex++;
            if (bannerIndex > 3) {
                bannerIndex = 1;
            }

            switch (bannerIndex) {
                case 1:
                    instance.showBaiduBanner(ctx, adZone);
                    break;
                case 2:
                    instance.showBaiduBanner(ctx, adZone);
                    break;
                case 3:
                    instance.showBaiduBanner(ctx, adZone);
                    break;
                default:
                    instance.showBaiduBanner(ctx, adZone);
            }

		} catch (Exception e) {
			// Handle exceptions silently
		}
	}

    /* Show reward ad. 奖励广告 */
	public void showRewardAd(final Activity ctx) {
		try {
			// When offline, a flash notice is shown instead; showFlashNotice's counter limits how
			// often.
			if (!NetworkUtils.isNetworkAvailable(ctx)) {
				instance.showFlashNotice(ctx);
				return;
			}

			// Same 1→2→3→1 rotation as the banner index; all three branches start the video ad.
			interstitialIndex++;
			if (interstitialIndex > 3) {
				interstitialIndex = 1;
			}
			if (interstitialIndex == 1) {
                instance.startVideoAd(ctx);
			} else if (interstitialIndex == 2) {
				instance.startVideoAd(ctx);
			} else {
				instance.startVideoAd(ctx);
			}
		} catch (Exception e) {
			// Handle exceptions silently
		}
	}

    /**
     * Clearing the reference after destroy keeps showBaiduBanner from destroying the same view a
     * second time.
     */
    public void destroyBaiduBanner(final Activity ctx) {
		try {
			if (baiduBanner != null) {
				baiduBanner.destroy();
				baiduBanner = null;
			}
		} catch (Exception e) {
			// Handle exceptions silently
		}
	}

	public void showFlashNotice(Context ctx) {
		try {
			// The notice is shown only while flashCount is at most 1. From 0 it appears twice (the
			// count becomes 1, then 2) and then stops until something lowers the count. A negative
			// count is reset to 0 before the increment.
			if (flashCount <= 1) {
				if (flashCount < 0) {
					flashCount = 0;
				}
				flashCount++;
				FlashManager.getInstance().showFlash(ctx);
			}
		} catch (Exception e) {
			// Handle exceptions silently
		}
	}

    /* 加载广点通横幅广告 */
	public void showGdtBanner(final Activity ctx, final LinearLayout adZone) {
		try {
			adZone.removeAllViews();
			// 创建BannerView对象
            BannerView gdtBanner = new BannerView(ctx, ADSize.BANNER, "", "");
			gdtBanner.setRefresh(30);
			gdtBanner.setShowClose(true);
			gdtBanner.setADListener(new AbstractBannerADListener() { // listen ad events
				@Override
				public void onADReceiv() {
				}

				@Override
				public void onNoAD(int arg0) {
				}
			});
			// Full width, natural height, centered in the zone; loadAD is called only after the
			// view is attached.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			adZone.addView(gdtBanner, layoutParams);
			gdtBanner.loadAD(); // load ad
		} catch (Exception e) {
			// Handle exceptions silently
		}
	}

	/* Load GDT interstitial ad */
	public void loadGdtInterstitial(final Activity ctx) {
		try {
			// The object is reused, but a new listener is set on each call before loadAD.
			if (gdtInterstitial == null) {
                gdtInterstitial = new com.qq.e.ads.interstitial.InterstitialAD(ctx, "", "");
			}
			gdtInterstitial.setADListener(new AbstractInterstitialADListener() {
				@Override
				public void onNoAD(int arg0) {
				}
				// Receiving an ad shows it at once, so loading a GDT interstitial also displays
				// it.
				@Override
				public void onADReceive() {
					// 插屏广告接收成功，可以开始展示
					gdtInterstitial.show();
				}
			});
			gdtInterstitial.loadAD();
		} catch (Exception e) {
			// Handle exceptions silently
		}
	}

	/* 加载百度横幅广告 */
	public void showBaiduBanner(final Activity ctx, final LinearLayout adZone) {
        try {
            adZone.removeAllViews();
            // Destroying the old banner first keeps only one alive, so baiduBanner always refers
            // to the view placed in the zone.
            if (baiduBanner != null) {
                baiduBanner.destroy();
                baiduBanner = null;
            }
            baiduBanner = new AdView(ctx, "");
            baiduBanner.setListener(new AdViewListener() {
                public void onAdShow(JSONObject info) {
                }
                public void onAdReady(AdView adView) {
                }
                // On failure the zone is cleared and a GDT banner takes its place, using the ctx
                // and adZone this listener captured.
                public void onAdFailed(String reason) {
                    // Fall back to the GDT banner
                    adZone.removeAllViews();
                    instance.showGdtBanner(ctx, adZone);
                }
                public void onAdSwitch() {
                }
                public void onAdClick(JSONObject info) {
                    // Goes through addCredit's default branch, so a banner click adds 3.
                    addCredit(120);
                }
                public void onAdClose(JSONObject info) {
                }
            });
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            adZone.addView(baiduBanner, layoutParams);
        } catch (Exception e) {
            // If building the Baidu banner throws, the GDT banner is used directly.
            instance.showGdtBanner(ctx, adZone);
        }
	}

	/* Load Baidu interstitial ad */
	public void loadBaiduInterstitialAd(final Activity ctx) {
		try {
            // Built on StringUtils.appContext rather than ctx; ctx is kept only for the GDT
            // fallback.
            baiduInterstitial = new InterstitialAd(StringUtils.appContext, "");
            baiduInterstitial.setListener(new InterstitialAdListener() {
                public void onAdReady() {
                }
                public void onAdPresent() {
                }
                public void onAdFailed(String reason) {
                    // Fall back to the GDT interstitial
                    instance.loadGdtInterstitial(ctx);
                }
                // After dismissal the same object reloads, so the next showBaiduInterstitial call
                // can find an ad ready.
                public void onAdDismissed() {
                    // Load the next ad
                    baiduInterstitial.loadAd();
                }
                public void onAdClick(InterstitialAd popAd) {
                    // Interstitial clicks add 1 to the counter.
                    addCredit(230);
                }
            });
            baiduInterstitial.loadAd();
		} catch (Exception e) {
			// Handle exceptions silently
		}
	}

	/* Show Baidu interstitial ad */
	public void showBaiduInterstitial(final Activity ctx) {
		try {
			if (baiduInterstitial != null) {
				// Shows the preloaded ad when it is ready. Otherwise it starts a reload for next
				// time and at once tries a GDT interstitial, which also covers a missing object or
				// any exception.
				if (baiduInterstitial.isAdReady()) {
                    baiduInterstitial.showAd(ctx);
				} else {
                    baiduInterstitial.loadAd();
                    instance.loadGdtInterstitial(ctx);
				}
			} else {
				instance.loadGdtInterstitial(ctx);
			}
		} catch (Exception e) {
            instance.loadGdtInterstitial(ctx);
		}
	}

    /* Show insert ad. video ad */
	public void startVideoAd(Activity activity) {
        try {
            Intent intent = new Intent(activity, VideoAdActivity.class);
            activity.startActivity(intent);
        } catch (Exception e) {
            // If the video activity cannot be started, the Baidu interstitial path is tried
            // instead.
            instance.showBaiduInterstitial(activity);
        }
    }
	
}
