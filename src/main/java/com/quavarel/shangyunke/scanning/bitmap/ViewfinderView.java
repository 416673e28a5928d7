/*
 * Paints a fixed-size scan window each time the view is drawn: four translucent rectangles around
 * the square, then a green outline of the square. drawViewfinder does nothing but ask for a
 * redraw.
 */
package com.quavarel.shangyunke.scanning.bitmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the scan frame over the preview: a 240dp square, centred across, a quarter of the
 * leftover height from the top, with the outside dimmed.
 */
public final class ViewfinderView extends View {

    private final Paint paint = new Paint();

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Converts 240dp to pixels; at a density of 2.0 the square is 480 px.
        int size = (int) (getResources().getDisplayMetrics().density * 240);
        int left = (width - size) / 2;
        // A quarter of the spare height places the frame above centre. In a 1280 px tall view, a
        // 480 px frame starts at (1280 − 480)/4 = 200.
        int top = (height - size) / 4;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x60000000);
        // The four fills cover the areas above, left of, right of and below the frame without
        // overlapping, so the translucent black is applied exactly once everywhere outside it.
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, top, left, top + size, paint);
        canvas.drawRect(left + size, top, width, top + size, paint);
        canvas.drawRect(0, top + size, width, height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GREEN);
        canvas.drawRect(left, top, left + size, top + size, paint);
    }

    public void drawViewfinder() {
        invalidate();
    }
}
