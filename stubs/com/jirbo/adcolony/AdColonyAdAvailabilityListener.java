/* Stand-in for the video ad SDK's availability listener. */
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
	void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
