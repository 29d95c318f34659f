/*
 * Stand-in for the video ad SDK; there is no video network here, so no zone has a video ready
 * until a test's own call to setVideoReady puts one there.
 */
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class AdColony {
	static final Set<String> readyZones = new HashSet<String>();
	static boolean paused;

	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
		// nothing to set up without a video network
	}

	public static void pause() {
		paused = true;
	}

	public static void resume(Activity activity) {
		paused = false;
	}

	public static boolean isPaused() {
		return paused;
	}

	public static void setVideoReady(String zoneId, boolean ready) {
		if (ready) readyZones.add(zoneId);
		else readyZones.remove(zoneId);
	}
}
