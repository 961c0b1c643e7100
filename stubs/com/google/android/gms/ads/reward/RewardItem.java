// Stand-in for Google Mobile Ads (ads are not rebuilt here): the reward handed to onRewarded.
package com.google.android.gms.ads.reward;

/**
 * Unlike the SDK's, it has no getType or getAmount.
 */
public interface RewardItem {
}
