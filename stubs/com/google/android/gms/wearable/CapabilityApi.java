/* Stand-in for Google Play services' wearable data layer (see README): finds the devices offering a capability. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public interface CapabilityApi {

    /**
     * The real CapabilityApi also defines FILTER_ALL, as 0; this stub does not.
     */
    int FILTER_REACHABLE = 1;

    interface GetCapabilityResult extends Result {
        CapabilityInfo getCapability();
    }

    interface CapabilityListener {
        void onCapabilityChanged(CapabilityInfo info);
    }

    PendingResult<GetCapabilityResult> getCapability(
            GoogleApiClient client, String capability, int nodeFilter);

    PendingResult<Status> addCapabilityListener(
            GoogleApiClient client, CapabilityListener listener, String capability);
}
