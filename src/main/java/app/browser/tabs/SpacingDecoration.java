/*
 * Adds space around each RecyclerView item: half the spacing on the left and right, and the full
 * spacing above and below.
 */
package app.browser.tabs;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public SpacingDecoration(int spacing){
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(
            Rect outRect,
            View view,
            RecyclerView parent,
            RecyclerView.State state) {
        // With spacing 10, neighbours side by side sit 5 + 5 = 10 apart but rows sit 10 + 10 = 20
        // apart; an odd value loses a pixel to integer division, so 9 gives 4 per side.
        outRect.left = spacing / 2;
        outRect.right = spacing / 2;
        outRect.bottom = spacing;
        outRect.top = spacing;
    }
}
