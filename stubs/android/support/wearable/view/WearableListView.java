/* Stand-in for the wearable support library's WearableListView (see README): only its ViewHolder is used. */
package android.support.wearable.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class WearableListView {

    private WearableListView() {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
