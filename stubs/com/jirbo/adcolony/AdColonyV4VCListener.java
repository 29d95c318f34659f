/* Stand-in for the video ad SDK's reward listener. */
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
	void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
