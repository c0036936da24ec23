// Stand-in for the AppLovin MAX SDK's MaxAd: no ads are ever served here, so it has no members.
package com.applovin.mediation;

/**
 * Has no members, unlike the SDK's MaxAd, which exposes details such as getFormat and getAdUnitId.
 */
public interface MaxAd {
}
