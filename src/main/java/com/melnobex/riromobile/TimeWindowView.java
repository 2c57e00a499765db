/*
 * A text view that paints a stop's time windows and its arrival-to-departure span as translucent
 * bars on a horizontal time scale. The scale runs from the route's earliest window start to its
 * latest window end taken modulo Consts.cSecondsADay, and is mapped onto a fixed 200-pixel width.
 */
package com.melnobex.riromobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.melnobex.riromobile.globals.Consts;
import com.melnobex.riromobile.globals.Tools;
import com.melnobex.riromobile.types.tStop;

/**
 * třída TimeWindowView
 */
public class TimeWindowView extends AppCompatTextView
{
    /**
     * Read on every draw; while it is null, the view draws only as a plain text view.
     */
    public tStop Stop = null;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);


    /**
     * konstruktor
     * @param context Context
     */
    public TimeWindowView(Context context)
    {
        super(context);
    }


    /**
     * konstruktor
     * @param context Context
     * @param attrs AttributeSet
     */
    public TimeWindowView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    /**
     * konstruktor
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyleAttr int
     */
    public TimeWindowView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }


    /**
     * onDraw
     * @param canvas Canvas
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (Stop != null)
        {
            int h = canvas.getHeight();

            paint.setStyle(Paint.Style.FILL);

            // The window bars are coloured by whether the arrival time falls inside either window,
            // so both bars share one colour.
            if ((Tools.TimeInTimeWindow(Stop.ArrivalTime, Stop.TW1F, Stop.TW1T)) || (Tools.TimeInTimeWindow(Stop.ArrivalTime, Stop.TW2F, Stop.TW2T)))
            {
                paint.setARGB(80, 141, 109, 215);
            }
            else
            {
                paint.setARGB(100, 255, 235, 115);
            }

            // A value of -1 marks an absent window edge, so a window is drawn only when both of
            // its edges are set.
            if (Stop.TW1F != -1 && Stop.TW1T != -1)
            {
                // Maps time t to x = (t - min) / (max % cSecondsADay - min) * 200. For example,
                // with min 28800 and a reduced max of 64800, t = 46800 gives 18000 / 36000 * 200 =
                // 100.
                int sx = (int)((Stop.TW1F - Stop.Route.MinTimeWindowFrom) / ((float)(Stop.Route.MaxTimeWindowTo%Consts.cSecondsADay) - Stop.Route.MinTimeWindowFrom) * 200);
                int ex = (int)((Stop.TW1T - Stop.Route.MinTimeWindowFrom) / ((float)(Stop.Route.MaxTimeWindowTo%Consts.cSecondsADay) - Stop.Route.MinTimeWindowFrom) * 200);

                canvas.drawRect(sx, 0, ex, h, paint);
            }

            if (Stop.TW2F != -1 && Stop.TW2T != -1)
            {
                int sx = (int)((Stop.TW2F - Stop.Route.MinTimeWindowFrom) / ((float)(Stop.Route.MaxTimeWindowTo%Consts.cSecondsADay) - Stop.Route.MinTimeWindowFrom) * 200);
                int ex = (int)((Stop.TW2T - Stop.Route.MinTimeWindowFrom) / ((float)(Stop.Route.MaxTimeWindowTo%Consts.cSecondsADay) - Stop.Route.MinTimeWindowFrom) * 200);

                canvas.drawRect(sx, 0, ex, h, paint);
            }

            // Arrival time and departure time
            paint.setARGB(120, 255, 0, 0);
            // The arrival-to-departure bar uses the same mapping and is drawn last in red, so it
            // lies over the window bars.
            int sx = (int)((Stop.ArrivalTime - Stop.Route.MinTimeWindowFrom) / ((float)(Stop.Route.MaxTimeWindowTo%Consts.cSecondsADay) - Stop.Route.MinTimeWindowFrom) * 200);
            int ex = (int)((Stop.DepartureTime - Stop.Route.MinTimeWindowFrom) / ((float)(Stop.Route.MaxTimeWindowTo%Consts.cSecondsADay) - Stop.Route.MinTimeWindowFrom) * 200);
            canvas.drawRect(sx, 0, ex, h, paint);

            setText(" ");
        }
    }
}
