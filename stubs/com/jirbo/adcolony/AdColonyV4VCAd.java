/* Stand-in for the video ad SDK's rewarded video: plays a video that a test made ready in its zone. */
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd {
	final String zoneId;
	AdColonyAdListener listener;

	public AdColonyV4VCAd(String zoneId) {
		this.zoneId = zoneId;
	}

	public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
		this.listener = listener;
		return this;
	}

	public boolean isReady() {
		return AdColony.readyZones.contains(zoneId);
	}

	public void show() {
		// a ready video is watched once
		if (!AdColony.readyZones.remove(zoneId)) return;
		if (listener != null) listener.onAdColonyAdStarted(this);
		shown = true;
		if (listener != null) listener.onAdColonyAdAttemptFinished(this);
	}
}
