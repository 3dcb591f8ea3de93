// Stand-in for the OpenMediation ad mediation SDK (not served): init state and GDPR consent.
package com.openmediation.sdk.core;

public class OmManager {
    private static final OmManager INSTANCE = new OmManager();
    private boolean init;
    private boolean gdprConsent;

    public static OmManager getInstance() {
        return INSTANCE;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public boolean getGDPRConsent() {
        return gdprConsent;
    }

    public void setGDPRConsent(boolean consent) {
        gdprConsent = consent;
    }
}
