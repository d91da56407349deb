// Replacement for the reporting SDK's feedback row: name (12289), date (12290) and text (12291) in two styles.
package net.hockeyapp.android.views;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

public class b_2 extends LinearLayout {
    private final TextView[] views = new TextView[3];

    public b_2(Context context) {
        super(context);
        setOrientation(VERTICAL);
        for (int i = 0; i < views.length; i++) {
            views[i] = new TextView(context);
            views[i].setId(12289 + i);
            addView(views[i]);
        }
    }

    /** Style 0: light row with dark text; style 1: grey row with dark text. */
    public void setFeedbackMessageViewBgAndTextColor(int style) {
        setBackgroundColor(style == 0 ? Color.WHITE : Color.LTGRAY);
        for (TextView v : views)
            v.setTextColor(Color.BLACK);
    }
}
