/*
 * A TextView that draws black lines along its top, bottom and left edges on top of its text and
 * leaves the right edge undrawn.
 */
package com.dormero;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class ManageListItemView extends TextView {
    private Paint borderPaint;

    public ManageListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public ManageListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each inflation constructor creates the paint that onDraw needs.
        initPaint();
    }

    public void initPaint(){
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.parseColor("#000000"));
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The measured size is used, so the lines ignore padding and span the full view.
        int horizonBorderWidth = getMeasuredWidth();

        // top, bottom and left borders
        canvas.drawLine(0,0,horizonBorderWidth,0, borderPaint);
        canvas.drawLine(0,getMeasuredHeight(),horizonBorderWidth,getMeasuredHeight(), borderPaint);
        canvas.drawLine(0,0,0,getMeasuredHeight(), borderPaint);
    }
}
