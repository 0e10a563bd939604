/*
 * Builds a panel with a switch and a seek bar for a low and a high speed limit, and labels that
 * show each bar's value in the current unit. Every toggle or bar move refreshes the labels and,
 * once an activity is attached, sends both limits to it. setMainActivity must be called before
 * changes reach the activity; until then only the labels update. The bars' maximum comes from the
 * activity: it is read when the activity is attached and again each time the panel becomes
 * visible. The nested TopLine draws one filled bar whose position and width are set from outside.
 */
package com.cyvevia.speedometertm.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvevia.speedometertm.MainActivity;
import com.cyvevia.speedometertm.R;
import com.cyvevia.speedometertm.utils.AppManager;

import java.util.Locale;

public class SpeedLimitView extends FrameLayout {

    /**
     * Public so code outside the panel can reach setXAndWidth on the line.
     */
    public TopLine topLine;
    private final CompoundButton lowSwitch, highSwitch;
    private final SeekBar lowSeekBar, highSeekBar;
    private final TextView lowValue, highValue;
    private MainActivity mainActivity;

    public SpeedLimitView(Context context) {
        this(context, null);
    }

    public SpeedLimitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_speed_limit, this);
        topLine = findViewById(R.id.speedLimitTopLine);
        lowSwitch = findViewById(R.id.speedLimitLowSwitch);
        highSwitch = findViewById(R.id.speedLimitHighSwitch);
        lowSeekBar = findViewById(R.id.speedLimitLowSeekBar);
        highSeekBar = findViewById(R.id.speedLimitHighSeekBar);
        lowValue = findViewById(R.id.speedLimitLowValue);
        highValue = findViewById(R.id.speedLimitHighValue);

        // One listener serves both switches, so any toggle re-sends both switch states and both
        // bar values, not just the one that changed.
        CompoundButton.OnCheckedChangeListener checkListener = (button, isChecked) -> onLimitChanged();
        lowSwitch.setOnCheckedChangeListener(checkListener);
        highSwitch.setOnCheckedChangeListener(checkListener);
        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so progress set in code triggers the same update as a drag.
                onLimitChanged();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        lowSeekBar.setOnSeekBarChangeListener(seekListener);
        highSeekBar.setOnSeekBarChangeListener(seekListener);
        // Fills the labels at construction, before any activity is attached, with the bars'
        // starting progress.
        showValues();
    }

    /**
     * updateMax reads from the activity right away, so the argument must not be null.
     */
    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        updateMax();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Visibility changes can arrive before setMainActivity has been called, so the null check
        // keeps updateMax from dereferencing a missing activity.
        if (visibility == VISIBLE && mainActivity != null) {
            updateMax();
        }
    }

    private void updateMax() {
        // A SeekBar whose progress is above a lowered maximum is pulled down to that maximum.
        int max = mainActivity.getCurrentMaxLimitedSpeed();
        lowSeekBar.setMax(max);
        highSeekBar.setMax(max);
        // Relabels afterwards because the unit or the clamped progress may have changed.
        showValues();
    }

    private void onLimitChanged() {
        // Labels are refreshed even without an activity, so the panel stays readable on its own.
        showValues();
        if (mainActivity == null) {
            return;
        }
        boolean lowOn = lowSwitch.isChecked(), highOn = highSwitch.isChecked();
        // Values are sent even for a limit whose switch is off; the two flags tell the receiver
        // which values apply.
        mainActivity.updateSpeedLimitInfo(lowOn, highOn, lowSeekBar.getProgress(), highSeekBar.getProgress());
        // Limiting is on while at least one switch is on; turning both off disables it.
        mainActivity.setEnableSpeedLimit(lowOn || highOn);
    }

    private void showValues() {
        // Only the unit text follows the setting; the number is the raw bar progress, with no
        // conversion.
        String unit = AppManager.getInstance().isMetric ? "km/h" : "mph";
        // Locale.US keeps the digits in plain ASCII whatever the device locale is.
        lowValue.setText(String.format(Locale.US, "%d %s", lowSeekBar.getProgress(), unit));
        highValue.setText(String.format(Locale.US, "%d %s", highSeekBar.getProgress(), unit));
    }

    /**
     * Paints a single rectangle in the speed-limit line colour over the view's full height.
     */
    public static class TopLine extends View {

        private final Paint paint = new Paint();
        private float lineX;
        private int lineWidth;

        public TopLine(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setColor(context.getColor(R.color.speed_limit_line));
        }

        public void setXAndWidth(float x, int width) {
            lineX = x;
            lineWidth = width;
            // invalidate schedules a redraw so the new position appears.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Spans from lineX to lineX + lineWidth; with a width of zero, nothing is visible.
            canvas.drawRect(lineX, 0, lineX + lineWidth, getHeight(), paint);
        }
    }
}
