// Stand-in for the AppLovin SDK's AppLovinSdkInitializationConfiguration: no ad service here, so it keeps nothing.
package com.applovin.sdk;

public final class AppLovinSdkInitializationConfiguration {

    private AppLovinSdkInitializationConfiguration() {
    }

    public static Builder builder(String sdkKey) {
        // The key is dropped here, and so is the mediation provider, while the SDK's builder keeps
        // both.
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder setMediationProvider(String mediationProvider) {
            return this;
        }

        public AppLovinSdkInitializationConfiguration build() {
            return new AppLovinSdkInitializationConfiguration();
        }
    }
}
