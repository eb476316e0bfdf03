/* Stand-in for Google Play services' wearable data layer (see README): the entry points of the data layer. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {

    public static final Api<Void> API = new Api<Void>("Wearable.API");

    public static final DataApi DataApi = new StandInLayer.DataLayer();
    public static final MessageApi MessageApi = new StandInLayer.Messages();
    public static final NodeApi NodeApi = new StandInLayer.Nodes();
    public static final CapabilityApi CapabilityApi = new StandInLayer.Capabilities();

    private Wearable() {
    }
}
