package com.welrovan.smart.android.booster;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovan.smart.android.R;

import java.util.Calendar;

/**
 * The clock widget's time (hours and minutes, 12 or 24 hours as the device is set), with its AM/PM
 * and date lines.
 */
public class DigitalClockView extends LinearLayout {

    public DigitalClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reads the clock and the 12/24-hour setting on every call, so it has to be called again for
     * each minute or setting change.
     */
    public void setCurrentTime(boolean force) {
        Calendar now = Calendar.getInstance();
        boolean is24 = DateFormat.is24HourFormat(getContext());
        ((TextView) findViewById(R.id.time_view)).setText(DateFormat.format(is24 ? "HH:mm" : "h:mm", now));
        TextView am = findViewById(R.id.am_view);
        // Empty in 24-hour mode, leaving the AM/PM line blank.
        am.setText(is24 ? "" : DateFormat.format("a", now));
        ((TextView) findViewById(R.id.date_view)).setText(DateFormat.format("EEEE, d MMMM", now));
    }
}
