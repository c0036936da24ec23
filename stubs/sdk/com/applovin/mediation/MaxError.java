// Stand-in for the AppLovin MAX SDK's MaxError: describes why a load or display failed.
package com.applovin.mediation;

/**
 * Has no getCode, which the SDK's MaxError has.
 */
public interface MaxError {

    String getMessage();

    String getMediatedNetworkErrorMessage();
}
