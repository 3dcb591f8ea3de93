// Stand-in for the OpenMediation ad mediation SDK (not served): the placeholder every splash and
// banner ad shows, and the main-looper handler the stand-in reports through.
package com.openmediation.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class StandIn {
    public static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    public static TextView placeholder(Context context) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setTextSize(32);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.rgb(255, 204, 0));
        return view;
    }
}
