package com.melnobex.riromobile.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnobex.riromobile.R;
import com.melnobex.riromobile.TimeWindowView;
import com.melnobex.riromobile.globals.Globals;
import com.melnobex.riromobile.types.tStop;

import java.util.List;
import java.util.Map;

/**
 * Stops list view adapter class which fill the time window view with actual data,
 * shows/hides the 'comment' TextView and colors the TextView of the viewed item.
 */
public class StopsAdapter extends AlternateColorAdapter {
    public StopsAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        view = super.getView(position, convertView, parent);

        // The position indexes Globals.Route.Stops directly, so the adapter's row list must mirror
        // that list in order and size.
        tStop stop = Globals.Route.Stops.get(position);
        TimeWindowView timeWindow = view.findViewById(R.id.timeWindow);
        // The time window view draws from the stop assigned here.
        timeWindow.Stop = stop;
        TextView comment = view.findViewById(R.id.comment);
        comment.setVisibility(stop.GetStopComment().length() > 0 ? View.VISIBLE : View.GONE);
        // The title of a stop that has already been viewed is shown in grey, any other in the
        // colours of a fresh row, kept in its tag for when the row is recycled.
        TextView title = view.findViewById(R.id.title);
        if(title.getTag() == null)
            title.setTag(title.getTextColors());
        if(stop.Viewed) {
            title.setTextColor(Color.parseColor("#7f7f7f"));
        } else {
            title.setTextColor((ColorStateList)title.getTag());
        }

        return view;
    }
}
