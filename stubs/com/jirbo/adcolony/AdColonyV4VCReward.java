/* Stand-in for the video ad SDK's reward. */
package com.jirbo.adcolony;

public class AdColonyV4VCReward {
}
