/*
 * A SimpleAdapter that sets each row's background from Consts.cListViewBackgroundColors by
 * position in turn, so neighbouring rows differ.
 */
package com.melnobex.riromobile.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.melnobex.riromobile.globals.Consts;

import java.util.List;
import java.util.Map;

/**
 * Adapter class which returns with alternate colored background list item views.
 */
public class AlternateColorAdapter extends SimpleAdapter {
    public AlternateColorAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        view = super.getView(position, convertView, parent);
        // With the two shown colours, position 0 gets 0x30ffffff, 1 gets 0x30909090 and 2 starts
        // again at the first. The colour is set on every call because recycled views keep their
        // old background.
        int colorPos = position % Consts.cListViewBackgroundColors.length;
        view.setBackgroundColor(Consts.cListViewBackgroundColors[colorPos]);
        return view;
    }
}
