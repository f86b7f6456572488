// Stand-in for DiscreteScrollView (com.yarolegovich.discretescrollview, not served by any registry): a small
// working replacement written from the app's calls. A horizontal RecyclerView that snaps to one item, tells
// its OnItemChangedListeners which item is centred once a scroll settles, and lets an item transformer
// (ScaleTransformer) shape each child by its distance from the centre.
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

import java.util.ArrayList;
import java.util.List;

public class DiscreteScrollView extends RecyclerView {

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(T viewHolder, int adapterPosition);
    }

    private final List<OnItemChangedListener<?>> itemChangedListeners = new ArrayList<>();
    private SnapHelper snapHelper;
    private DiscreteScrollItemTransformer itemTransformer;
    private int currentPosition = 0;

    public DiscreteScrollView(Context context) {
        this(context, null);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // The first and the last item get room beside them, so that they too can sit in the centre.
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                int position = parent.getChildAdapterPosition(view);
                if (position != 0 && position != state.getItemCount() - 1) return;
                int itemWidth = view.getWidth();
                if (itemWidth == 0) {
                    // not laid out yet: measure it as the layout manager will
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    view.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(parent.getWidth(),
                                    MeasureSpec.EXACTLY), 0, lp.width),
                            getChildMeasureSpec(MeasureSpec.makeMeasureSpec(parent.getHeight(),
                                    MeasureSpec.EXACTLY), 0, lp.height));
                    itemWidth = view.getMeasuredWidth();
                }
                int edge = Math.max(0, (parent.getWidth() - itemWidth) / 2);
                if (position == 0) outRect.left = edge;
                if (position == state.getItemCount() - 1) outRect.right = edge;
            }
        });
        setSlideOnFling(false);
    }

    // true: a fling may slide past several items; false: a fling moves one item at most.
    public void setSlideOnFling(boolean slideOnFling) {
        if (snapHelper != null) snapHelper.attachToRecyclerView(null);
        snapHelper = slideOnFling ? new LinearSnapHelper() : new PagerSnapHelper();
        snapHelper.attachToRecyclerView(this);
    }

    public void setItemTransformer(DiscreteScrollItemTransformer transformer) {
        itemTransformer = transformer;
        applyItemTransformer();
    }

    public void addOnItemChangedListener(OnItemChangedListener<?> listener) {
        itemChangedListeners.add(listener);
    }

    // Scrolls until the item at position sits in the centre.
    @Override
    public void smoothScrollToPosition(int position) {
        if (getLayoutManager() == null || getAdapter() == null
                || position < 0 || position >= getAdapter().getItemCount()) {
            throw new IllegalArgumentException("No item at position " + position);
        }
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
            }
        };
        scroller.setTargetPosition(position);
        getLayoutManager().startSmoothScroll(scroller);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) invalidateItemDecorations();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyItemTransformer();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        applyItemTransformer();
    }

    // A scroll that stops may be followed at once by the snap to the nearest item; the centred item is
    // reported once no scroll follows.
    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            post(() -> {
                if (getScrollState() == SCROLL_STATE_IDLE) notifyIfCurrentItemChanged();
            });
        }
    }

    @SuppressWarnings("unchecked")
    private void notifyIfCurrentItemChanged() {
        View centred = findCentredChild();
        if (centred == null) return;
        int position = getChildAdapterPosition(centred);
        if (position == NO_POSITION || position == currentPosition) return;
        currentPosition = position;
        ViewHolder holder = getChildViewHolder(centred);
        for (OnItemChangedListener<?> listener : new ArrayList<>(itemChangedListeners)) {
            ((OnItemChangedListener<ViewHolder>) listener).onCurrentItemChanged(holder, position);
        }
    }

    private View findCentredChild() {
        int centre = getWidth() / 2;
        View closest = null;
        int closestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs((child.getLeft() + child.getRight()) / 2 - centre);
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = child;
            }
        }
        return closest;
    }

    private void applyItemTransformer() {
        if (itemTransformer == null) return;
        float centre = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getWidth() == 0) continue;
            float childCentre = (child.getLeft() + child.getRight()) / 2f;
            itemTransformer.transformItem(child, (childCentre - centre) / child.getWidth());
        }
    }
}
