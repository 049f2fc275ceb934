/*
 * Renders an array of TextValue entries as option rows, showing each entry's text, plus a premium
 * banner only for entries whose isEnabled() is true.
 */
package app.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.TextValue;

import vault.timerlock.ResourceIdsSetTwo;
import vault.timerlock.ViewIds;

public class ItemArrayAdapter extends ArrayAdapter {
    public ItemArrayAdapter(Context context, TextValue[] items) {
        // Resource id 0 is passed because getView inflates its own row layout instead of using
        // ArrayAdapter's.
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is; its text and banner visibility are set again below on
        // every call.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(ResourceIdsSetTwo.vaultOptionRow, parent, false);
        }
        TextValue item = (TextValue) getItem(position);
        ((ImageView) view.findViewById(ViewIds.premiumBanner)).setVisibility(item.isEnabled() ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(ViewIds.optionText)).setText(item.getText());
        return view;
    }
}
