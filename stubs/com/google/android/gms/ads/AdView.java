/*
 * Stand-in for the ad SDK's banner view; there is no ad network here. loadAd on a view with a unit
 * id loads a plain placeholder banner, a solid bar of the ad size's height that the view draws
 * itself, and tells the listener onAdLoaded afterwards on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdSize adSize = AdSize.SMART_BANNER;
	private String adUnitId;
	private AdListener adListener;
	private Runnable pendingLoad;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		// Without a unit id this returns silently; the SDK throws IllegalStateException instead.
		if (adUnitId == null) return;
		handler.removeCallbacks(pendingLoad);
		pendingLoad = new Runnable() {
			public void run() {
				pendingLoad = null;
				setMinimumHeight((int) (adSize.heightDp * getResources().getDisplayMetrics().density));
				setBackgroundColor(Color.rgb(0x30, 0x60, 0xC0));
				if (adListener != null) adListener.onAdLoaded();
			}
		};
		handler.post(pendingLoad);
	}

	public void destroy() {
		handler.removeCallbacks(pendingLoad);
		pendingLoad = null;
	}
}
