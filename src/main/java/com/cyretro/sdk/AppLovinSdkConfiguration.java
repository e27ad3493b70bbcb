package com.cyretro.sdk;

public interface AppLovinSdkConfiguration
{
    enum ConsentDialogState
    {
        UNKNOWN,
        APPLIES
    }

    String getCountryCode();

    ConsentDialogState getConsentDialogState();
}
