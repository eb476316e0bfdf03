/* Stand-in for the wearable support library's WatchViewStub (see README): inflates its rectLayout once attached. */
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private final int rectLayout;
    private OnLayoutInflatedListener listener;
    private boolean inflated;

    public WatchViewStub(Context context) {
        this(context, null);
    }

    public WatchViewStub(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatchViewStub(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(
                attrs, android.support.wearable.R.styleable.WatchViewStub);
        try {
            rectLayout = a.getResourceId(
                    android.support.wearable.R.styleable.WatchViewStub_rectLayout, 0);
        } finally {
            a.recycle();
        }
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (inflated) {
            return;
        }
        inflated = true;
        if (rectLayout != 0) {
            // Only the rect layout is inflated, once, on the first attach; the real WatchViewStub
            // picks the rect or round layout by screen shape.
            LayoutInflater.from(getContext()).inflate(rectLayout, this, true);
        }
        if (listener != null) {
            listener.onLayoutInflated(this);
        }
    }
}
