/*
 * Draws a percentage ring with a text above and below the percent, and keeps the view's
 * accessibility description in step with what it shows. Each setter stores its value and calls
 * update, which rebuilds the content description from text, progress and bottomText and then
 * invalidates the view. onDraw repaints only from those stored fields. It sizes the stroke and
 * text from the view's current width and height, so nothing is measured or kept between draws.
 */
package com.galveto.visualqiblah;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that fills clockwise from the top by a percent, with a centre text, the percent and a
 * bottom text (the prayer screen's countdown). The same texts are its content description.
 */
public class DonutProgress extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBox = new RectF();
    private int progress;
    private int finishedStrokeColor = Color.rgb(76, 175, 80);
    private String text = "";
    private String bottomText = "";

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text) {
        this.text = text;
        update();
    }

    /** @param percent 0 to 100 as text, e.g. "42" */
    public void setDonut_progress(String percent) {
        // Clamps to 0..100 so the arc never goes past a full turn; text that isn't an integer
        // makes parseInt throw.
        progress = Math.max(0, Math.min(100, Integer.parseInt(percent)));
        update();
    }

    public void setFinishedStrokeColor(int color) {
        finishedStrokeColor = color;
        update();
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        update();
    }

    private void update() {
        setContentDescription(text + " " + progress + "% " + bottomText);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a twelfth of the width, so the ring thickens as the view grows.
        float stroke = getWidth() / 12f;
        // Insets the box by half the stroke so the stroke's outer edge stays inside the view
        // bounds.
        ringBox.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(0x44FFFFFF);
        canvas.drawArc(ringBox, 0, 360, false, ringPaint);
        ringPaint.setColor(finishedStrokeColor);
        // Starts at -90° (the top) and sweeps 3.6° per percent, e.g. 42 gives 151.2°.
        canvas.drawArc(ringBox, -90, 3.6f * progress, false, ringPaint);

        // The text sizes and offsets are multiples of an eighth of the height, so the three lines
        // scale with the view.
        float x = getWidth() / 2f, y = getHeight() / 2f, line = getHeight() / 8f;
        textPaint.setTextSize(line * 0.8f);
        canvas.drawText(text, x, y - line, textPaint);
        canvas.drawText(bottomText, x, y + line * 1.8f, textPaint);
        textPaint.setTextSize(line * 1.4f);
        canvas.drawText(progress + "%", x, y + line * 0.5f, textPaint);
    }
}
