// Stand-in for the AppLovin SDK's AppLovinSdkConfiguration: handed to the init callback; empty.
package com.applovin.sdk;

/**
 * Has none of the SDK's getters, such as getCountryCode.
 */
public interface AppLovinSdkConfiguration {
}
