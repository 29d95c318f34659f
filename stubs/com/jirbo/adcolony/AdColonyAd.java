/* Stand-in for the video ad SDK's ad: shown() tells whether the video was played. */
package com.jirbo.adcolony;

public class AdColonyAd {
	boolean shown;

	public boolean shown() {
		return shown;
	}
}
