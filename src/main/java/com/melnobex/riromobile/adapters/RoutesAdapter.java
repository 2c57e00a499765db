/*
 * Builds on the alternating-colour rows and hides each route row's comment view when that route
 * has no comment text.
 */
package com.melnobex.riromobile.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnobex.riromobile.R;
import com.melnobex.riromobile.globals.Globals;
import com.melnobex.riromobile.types.tRoute;

import java.util.List;
import java.util.Map;

/**
 * Routes list view adapter class which shows/hides the 'comment' TextView.
 */
public class RoutesAdapter extends AlternateColorAdapter {
    public RoutesAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        view = super.getView(position, convertView, parent);

        // The position indexes Globals.Routes, not the adapter's own data list, so both must hold
        // the same routes in the same order.
        tRoute route = Globals.Routes.get(position);
        TextView comment = view.findViewById(R.id.comment);
        // Visibility is set in both directions because a recycled row may still carry the state of
        // a different route.
        comment.setVisibility(route.GetComment().length() > 0 ? View.VISIBLE : View.GONE);

        return view;
    }
}
