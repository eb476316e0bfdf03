/* Stand-in for Google Play services' wearable data layer (see README): an item kept in the shared data layer. */
package com.google.android.gms.wearable;

import android.net.Uri;

public final class DataItem {

    private final Uri uri;
    private final DataMap dataMap;

    DataItem(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }

    /** wear://&lt;node id&gt;/&lt;path&gt;, so getUri().getPath() is the item's path. */
    public Uri getUri() {
        return uri;
    }

    DataMap getDataMap() {
        return dataMap;
    }
}
