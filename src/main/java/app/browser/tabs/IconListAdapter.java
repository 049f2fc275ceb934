/*
 * Fills a list widget with rows that each show a label and an icon, and marks the row at index
 * selected with an indicator; setSelected moves the mark and redraws every row.
 */
package app.browser.tabs;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import vault.timerlock.ResourceIdsSetTwo;
import vault.timerlock.ViewIds;

public class IconListAdapter extends BaseAdapter {
    int selected;

    private final Activity activity;
    private final String[] labels;
    private final int[] icons;

    public IconListAdapter(Activity activity, String[] labels, int[] icons, int selected) {
        this.activity = activity;
        this.labels = labels;
        this.icons = icons;
        this.selected = selected;
    }

    public void setSelected(int selected){
        this.selected = selected;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The row count comes from icons, so labels needs at least as many entries, or getView
        // throws ArrayIndexOutOfBoundsException.
        return icons.length;
    }

    @Override
    public Object getItem(int i) {
        // Returns the boxed position itself, not a label or an icon.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // A recycled convertView is reused, and only a new row is inflated, with no parent.
            rowView = inflater.inflate(ResourceIdsSetTwo.iconListItem, null);
        }
        TextView textView = rowView.findViewById(ViewIds.titleText);
        textView.setText(labels[position]);
        ImageView imageView = rowView.findViewById(ViewIds.iconImage);
        // Both branches set the indicator, because a reused row may still show it from another
        // position; a selected value outside 0 to count - 1 marks no row.
        if(position == selected)
            rowView.findViewById(ViewIds.selectedIndicator).setVisibility(View.VISIBLE);
        else
            rowView.findViewById(ViewIds.selectedIndicator).setVisibility(View.GONE);
        imageView.setImageResource(icons[position]);
        return rowView;
    }
}
