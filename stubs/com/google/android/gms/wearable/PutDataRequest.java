/* Stand-in for Google Play services' wearable data layer (see README): a data item ready to be put. */
package com.google.android.gms.wearable;

public final class PutDataRequest {

    private final String path;
    private final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    String getPath() {
        return path;
    }

    DataMap getDataMap() {
        return dataMap;
    }
}
