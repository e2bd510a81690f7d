/*
 * A button that reports its press state and an upward-drag state to two listeners. On a down event
 * it records the Y position, clears the reset and drag flags and reports pressed = true. On an up
 * or cancel event it reports pressed = false unless reset() was called during that press. On a
 * move event it measures how far the finger has moved up from the press point: the drag-up state
 * turns on beyond 200 px and back off below 100 px.
 */
package com.bosch.smartlife.control;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PressableButton extends AppCompatButton {

    /**
     * The Y position at the down event, in view coordinates; drag distances are measured from it.
     */
    private float pressY;

    // when set, the release is not reported to the press listener
    private boolean isReset = false;

    // detect if button is pressed
    private boolean isPressed = false;

    // detect if button is pressed up
    private boolean isPressUp = false;

    private OnPressChangedListener onPressChangedListener;

    private OnPressUpListener onPressUpListener;

    public PressableButton(Context context) {
        super(context);
    }

    public PressableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // The click fires when the press starts, not when it ends.
            this.performClick();
            isPressed = true;
            pressY = event.getY();

            // set reset to false
            isReset = false;
            isPressUp = false;

            if (onPressChangedListener != null)
                onPressChangedListener.pressChanged(this, true);

            // Consuming the down event keeps the rest of the gesture coming to this view; the
            // superclass never sees the down event.
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            isPressed = false;

            // reset suppresses only this release; the next down event clears the flag again.
            if (!isReset && onPressChangedListener != null)
                onPressChangedListener.pressChanged(this, false);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float currentY = event.getY();

            // The gap between the two thresholds keeps the state from flickering. With pressY 500,
            // moving to 290 (210 up) turns it on, and it stays on until Y rises above 400 (less
            // than 100 up). Both thresholds are raw pixels.
            if (pressY - currentY > 200 && !isPressUp) {
                isPressUp = true;

                if (onPressUpListener != null)
                    onPressUpListener.pressUp(this, isPressUp);
            }

            if (pressY - currentY < 100 && isPressUp) {
                isPressUp = false;

                if (onPressUpListener != null)
                    onPressUpListener.pressUp(this, isPressUp);
            }
        }

        // Up, cancel and move events also reach the superclass.
        return super.onTouchEvent(event);
    }

    public void setOnPressChangedListener(OnPressChangedListener onPressChangedListener) {
        this.onPressChangedListener = onPressChangedListener;
    }

    /**
     * Lasts until the next down event.
     */
    public void reset() {
        isReset = true;
    }

    public interface OnPressChangedListener {
        void pressChanged(View v, boolean isPressed);
    }

    /**
     * set Listener notified when the press is dragged up or back down
     */
    public void setOnPressUpListener(OnPressUpListener onPressUpListener) {
        this.onPressUpListener = onPressUpListener;
    }

    public interface OnPressUpListener {
        void pressUp(View v, boolean isPressUp);
    }
}
