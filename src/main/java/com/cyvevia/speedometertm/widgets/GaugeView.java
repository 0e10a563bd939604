/*
 * Custom view that draws a gauge hub with three needles plus speed text, accuracy text and a
 * four-bar accuracy meter. Needle angles are clamped to a configurable range and either jump or
 * animate from the shown position to the target with a ValueAnimator per needle. Each animation
 * frame invalidates the view, and onDraw paints from the shown angles. Sizes derive from a radius
 * that is half the explicit diameter when set, otherwise half the smaller view side.
 */
package com.cyvevia.speedometertm.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class GaugeView extends View {

    /**
     * Needle indexes into target, shown, animators and NEEDLE_COLORS.
     */
    private static final int MAIN = 0, LOW = 1, HIGH = 2;
    private static final int[] NEEDLE_COLORS = {Color.RED, Color.YELLOW, Color.MAGENTA};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Clamped angle each needle is heading to; the getters return this, not the angle on screen.
     */
    private final float[] target = new float[3];
    /**
     * Angle currently drawn for each needle, updated on every animation frame.
     */
    private final float[] shown = new float[3];
    private final ValueAnimator[] animators = new ValueAnimator[3];
    private float minAngle = 0f, maxAngle = 360f;
    /**
     * Animation length in ms for the main needle and for the two limit needles.
     */
    private int mainTime, limitTime;
    private boolean animate, lowVisible, highVisible;
    private CharSequence speed = "";
    private String accuracy = "";
    private int accuracyLevel;
    /**
     * 0 means the radius is taken from the view size instead.
     */
    private int diameter;
    private float needleScale = 1f;

    public GaugeView(Context context) {
        this(context, null);
    }

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
    }

    public void setAngleRange(float min, float max) {
        minAngle = min;
        maxAngle = max;
    }

    public void setAnimationTime(int mainMs, int limitMs) {
        mainTime = mainMs;
        limitTime = limitMs;
    }

    public void enableAnimation() {
        animate = true;
    }

    public void setCurrentAngle(float angle) {
        turn(MAIN, angle, mainTime);
    }

    public void setLowCurrentAngle(float angle) {
        turn(LOW, angle, limitTime);
    }

    public void setHighCurrentAngle(float angle) {
        turn(HIGH, angle, limitTime);
    }

    private void turn(final int needle, float angle, int duration) {
        // Clamps the angle; for example, with range 0–270, a request for 300 becomes 270.
        target[needle] = Math.max(minAngle, Math.min(maxAngle, angle));
        if (animators[needle] != null) {
            // Cancelling first stops an older animation from overwriting shown after the new one
            // starts.
            animators[needle].cancel();
        }
        // With animation disabled or a zero duration, the needle jumps straight to the target.
        if (!animate || duration <= 0) {
            shown[needle] = target[needle];
            invalidate();
            return;
        }
        // Starts from the shown angle, not the old target, so an interrupted move continues from
        // where the needle is drawn.
        ValueAnimator animator = ValueAnimator.ofFloat(shown[needle], target[needle]).setDuration(duration);
        animator.addUpdateListener(a -> {
            shown[needle] = (float) a.getAnimatedValue();
            invalidate();
        });
        animators[needle] = animator;
        animator.start();
    }

    public float getCurrentAngle() {
        return target[MAIN];
    }

    public float getLowCurrentAngle() {
        return target[LOW];
    }

    public float getHighCurrentAngle() {
        return target[HIGH];
    }

    public void setLowNeedleVisibility(boolean visible) {
        lowVisible = visible;
        invalidate();
    }

    public void setHighNeedleVisibility(boolean visible) {
        highVisible = visible;
        invalidate();
    }

    public boolean isLowNeedleVisible() {
        return lowVisible;
    }

    public boolean isHighNeedleVisible() {
        return highVisible;
    }

    public void setSpeed(CharSequence speed) {
        this.speed = speed;
        invalidate();
    }

    public CharSequence getSpeed() {
        return speed;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
        invalidate();
    }

    public String getAccuracy() {
        return accuracy;
    }

    public void setAccuracyLevel(int level) {
        accuracyLevel = level;
        invalidate();
    }

    public int getAccuracyLevel() {
        return accuracyLevel;
    }

    public void setDiameter(int px) {
        diameter = px;
        invalidate();
    }

    public void resizeNeedleWithScale(float scale) {
        needleScale = scale;
        invalidate();
    }

    /**
     * Uses the current size, so it only has an effect after layout has given the view a width and
     * height.
     */
    public void setPivotsToCenter() {
        setPivotX(getWidth() / 2f);
        setPivotY(getHeight() / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // For example, a 400×300 view with no diameter set gives r = 150.
        float r = (diameter > 0 ? diameter : Math.min(getWidth(), getHeight())) / 2f;
        if (r <= 0) {
            return;
        }
        // For r = 200 and scale 1, the needle is 150 long and 5 wide; the main needle is drawn 7.5
        // wide and the limit needles 135 long.
        float length = r * 0.75f * needleScale, width = Math.max(2f, r * 0.025f);
        if (lowVisible) {
            drawNeedle(canvas, LOW, cx, cy, length * 0.9f, width);
        }
        if (highVisible) {
            drawNeedle(canvas, HIGH, cx, cy, length * 0.9f, width);
        }
        // Drawn after the limit needles so it stays on top, followed by the hub circle that covers
        // the pivot.
        drawNeedle(canvas, MAIN, cx, cy, length, width * 1.5f);
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, width * 2.5f, paint);

        textPaint.setTextSize(r * 0.16f);
        // Laid out in a box 2r wide, centred, so multi-line or styled speed text stays centred
        // under the hub.
        StaticLayout layout = StaticLayout.Builder.obtain(speed, 0, speed.length(), textPaint, (int) (2 * r))
                .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
        canvas.save();
        canvas.translate(cx - r, cy + r * 0.3f);
        layout.draw(canvas);
        canvas.restore();

        textPaint.setTextSize(r * 0.06f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(accuracy, cx, cy + r * 0.62f, textPaint);
        // Reset because the paint is shared, so the speed layout on the next frame is not drawn
        // with center-aligned paint.
        textPaint.setTextAlign(Paint.Align.LEFT);

        // Four bars 1 bar wide at 2-bar spacing span 7 bars, so starting 3.5 bars left of centre
        // centres them; for example, r = 200 gives bar = 10 and left = cx - 35.
        float bar = r * 0.05f, left = cx - 3.5f * bar, bottom = cy + r * 0.8f;
        for (int i = 0; i < 4; i++) {
            // Bars below accuracyLevel are lit, so level 4 lights all of them and 0 lights none.
            paint.setColor(i < accuracyLevel ? Color.GREEN : Color.DKGRAY);
            float x = left + i * bar * 2;
            canvas.drawRect(x, bottom - bar * (i + 1), x + bar, bottom, paint);
        }
    }

    private void drawNeedle(Canvas canvas, int needle, float cx, float cy, float length, float width) {
        paint.setColor(NEEDLE_COLORS[needle]);
        canvas.save();
        canvas.rotate(shown[needle], cx, cy);
        // The needle is drawn straight down from the centre before rotation, so angle 0 points
        // down and positive angles turn clockwise.
        canvas.drawRect(cx - width / 2, cy, cx + width / 2, cy + length, paint);
        canvas.restore();
    }
}
