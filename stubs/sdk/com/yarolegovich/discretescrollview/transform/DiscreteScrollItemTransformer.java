// Stand-in for DiscreteScrollView (com.yarolegovich.discretescrollview, not served by any registry): a small
// working replacement written from the app's calls. A horizontal RecyclerView that snaps to one item, tells
// its OnItemChangedListeners which item is centred once a scroll settles, and lets an item transformer
// (ScaleTransformer) shape each child by its distance from the centre.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public interface DiscreteScrollItemTransformer {
    // position: the item's distance from the centre in item widths (0 centred, -1 one item to the left).
    void transformItem(View item, float position);
}
