/* Stand-in for Google Play services' wearable data layer (see README): a snapshot of the kept data items. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class DataItemBuffer implements Result {

    private final List<DataItem> items;

    DataItemBuffer(List<DataItem> items) {
        this.items = new ArrayList<DataItem>(items);
    }

    public int getCount() {
        return items.size();
    }

    public DataItem get(int index) {
        return items.get(index);
    }

    public void release() {
        // Nothing to free: the snapshot is plain Java objects.
    }

    @Override
    public Status getStatus() {
        return Status.RESULT_SUCCESS;
    }
}
