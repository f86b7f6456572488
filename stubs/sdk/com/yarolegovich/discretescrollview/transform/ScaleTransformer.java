// Stand-in for DiscreteScrollView (com.yarolegovich.discretescrollview, not served by any registry): a small
// working replacement written from the app's calls. A horizontal RecyclerView that snaps to one item, tells
// its OnItemChangedListeners which item is centred once a scroll settles, and lets an item transformer
// (ScaleTransformer) shape each child by its distance from the centre.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

// The centred item is drawn at maxScale, items one width or more away at minScale, linearly in between.
public class ScaleTransformer implements DiscreteScrollItemTransformer {
    private float maxScale = 1f;
    private float minScale = 0.8f;
    private Pivot.X pivotX = Pivot.X.CENTER;
    private Pivot.Y pivotY = Pivot.Y.CENTER;

    private ScaleTransformer() {
    }

    @Override
    public void transformItem(View item, float position) {
        switch (pivotX) {
            case LEFT: item.setPivotX(0); break;
            case RIGHT: item.setPivotX(item.getWidth()); break;
            default: item.setPivotX(item.getWidth() * 0.5f);
        }
        switch (pivotY) {
            case TOP: item.setPivotY(0); break;
            case BOTTOM: item.setPivotY(item.getHeight()); break;
            default: item.setPivotY(item.getHeight() * 0.5f);
        }
        float closeness = 1f - Math.min(1f, Math.abs(position));
        float scale = minScale + (maxScale - minScale) * closeness;
        item.setScaleX(scale);
        item.setScaleY(scale);
    }

    public static class Builder {
        private final ScaleTransformer transformer = new ScaleTransformer();

        public Builder setMaxScale(float scale) {
            transformer.maxScale = scale;
            return this;
        }

        public Builder setMinScale(float scale) {
            transformer.minScale = scale;
            return this;
        }

        public Builder setPivotX(Pivot.X pivot) {
            transformer.pivotX = pivot;
            return this;
        }

        public Builder setPivotY(Pivot.Y pivot) {
            transformer.pivotY = pivot;
            return this;
        }

        public ScaleTransformer build() {
            return transformer;
        }
    }
}
