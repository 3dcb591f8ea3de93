// Stand-in for the OpenMediation ad mediation SDK (not served): init result callback.
package com.openmediation.sdk;

import com.openmediation.sdk.utils.error.Error;

public interface InitCallback {
    void onSuccess();

    void onError(Error error);
}
