/*
 * The opened flag is the one piece of state: onDraw paints from it, performClick reads it to pick
 * the listener call, and toggleSwitch writes it and invalidates so the next draw matches.
 */
package com.hj720.helper.vendor.switcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.hj720.helper.R;

/**
 * On/off switch: gold when on, gray when off. A tap only tells the listener which way the user
 * wants it; the state changes through toggleSwitch.
 */
public class SwitchView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean opened;
    private OnStateChangedListener listener;

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Calls no listener, so a listener may call it from toggleToOn or toggleToOff without starting
     * a loop.
     */
    public void toggleSwitch(boolean open) {
        opened = open;
        invalidate();
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        // The super call still runs any click listener and sends the accessibility click event;
        // returning true marks the click handled.
        super.performClick();
        if (listener != null) {
            if (opened) {
                listener.toggleToOff(this);
            } else {
                listener.toggleToOn(this);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With a 100 x 40 view the radius is 20, so the knob, of radius 16, is centered at x 80
        // when on and at x 20 when off.
        float radius = getHeight() / 2f;
        bounds.set(0, 0, getWidth(), getHeight());
        paint.setColor(getResources().getColor(opened ? R.color.goldColor : R.color.grayColor));
        canvas.drawRoundRect(bounds, radius, radius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(opened ? getWidth() - radius : radius, radius, radius * 0.8f, paint);
    }

    public interface OnStateChangedListener {
        void toggleToOn(View view);

        void toggleToOff(View view);
    }
}
