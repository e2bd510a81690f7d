/*
 * A checkbox drawn as an on/off slider image. onDraw stretches one of two decoded bitmaps over the
 * whole view according to isChecked, and setChecked forces a redraw. Touches are refused, so
 * tapping does not toggle it; its state is set through setChecked.
 */
package com.bosch.smartlife.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bosch.smartlife.R;

public class SliderCheckBox extends AppCompatCheckBox {

    Paint paint;
    Rect rect;

    Bitmap bmpUncheck;
    Bitmap bmpCheck;

    public SliderCheckBox(Context context) {
        this(context, null);
    }

    public SliderCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();

        bmpUncheck = BitmapFactory.decodeResource(getResources(), R.drawable.btn_off);
        bmpCheck = BitmapFactory.decodeResource(getResources(), R.drawable.btn_on);

        rect = new Rect();

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The bitmap fills the measured size without keeping its aspect ratio. super.onDraw is not
        // called, so the default box and text are never drawn.
        rect.set(0,0, getMeasuredWidth(), getMeasuredHeight());
        if(this.isChecked()) {
            canvas.drawBitmap(bmpCheck, null, rect, paint);
        } else {
            canvas.drawBitmap(bmpUncheck, null, rect, paint);
        }

    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        // Requests a redraw so the bitmap matches the new state.
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false ignores every touch, which leaves the gesture to the parent.
        return false;
    }
}
