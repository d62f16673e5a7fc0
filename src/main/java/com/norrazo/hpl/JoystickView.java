package com.norrazo.hpl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An on-screen joystick: a round base with a button that follows the finger. Each touch reports
 * the angle from the centre in degrees (0 = right, 90 = up, counter-clockwise, 0..359) and the
 * power, the distance from the centre in percent of the base's radius (0..100). On release the
 * button returns to the centre and the power reported is 0.
 */
public class JoystickView extends View {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float buttonX;
    private float buttonY;
    /**
     * While false, the button is drawn at the centre whatever buttonX and buttonY still hold.
     */
    private boolean touched = false;
    private OnMoveListener onMoveListener;

    public JoystickView(Context context) {
        this(context, null);
    }

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Defaults used when the view is built in code or the attribute is not set.
        int backgroundColor = Color.DKGRAY;
        int buttonColor = Color.LTGRAY;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JoystickView);
            backgroundColor = a.getColor(R.styleable.JoystickView_JV_backgroundColor, backgroundColor);
            buttonColor = a.getColor(R.styleable.JoystickView_JV_buttonColor, buttonColor);
            a.recycle();
        }
        backgroundPaint.setColor(backgroundColor);
        buttonPaint.setColor(buttonColor);
    }

    public void setOnMoveListener(OnMoveListener onMoveListener) {
        this.onMoveListener = onMoveListener;
    }

    private float centerX() {
        return getWidth() / 2f;
    }

    private float centerY() {
        return getHeight() / 2f;
    }

    /** The base's radius: three quarters of half the smaller side, leaving room for the button. */
    private float backgroundRadius() {
        // Example: a 400 x 600 view gives 400 / 2 * 0.75 = 150, and the button (radius / 3 = 50)
        // at the edge still reaches only 200.
        return Math.min(getWidth(), getHeight()) / 2f * 0.75f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = backgroundRadius();
        canvas.drawCircle(centerX(), centerY(), radius, backgroundPaint);
        float x = touched ? buttonX : centerX();
        float y = touched ? buttonY : centerY();
        canvas.drawCircle(x, y, radius / 3f, buttonPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - centerX();
        float dy = event.getY() - centerY();
        int action = event.getActionMasked();
        // A lift or a cancelled gesture ends the touch: the listener gets angle 0 and power 0
        // rather than the last position.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touched = false;
            invalidate();
            if (onMoveListener != null) {
                onMoveListener.onMove(0, 0);
            }
            return true;
        }
        float radius = backgroundRadius();
        double distance = Math.hypot(dx, dy);
        // The button stays on the base: past its edge it is drawn on the edge, in the same direction.
        float scale = distance > radius ? (float) (radius / distance) : 1f;
        // Example: radius 150 and a finger 300 away gives scale 0.5, so the button sits 150 out
        // along the same line.
        buttonX = centerX() + dx * scale;
        buttonY = centerY() + dy * scale;
        touched = true;
        invalidate();
        if (onMoveListener != null) {
            onMoveListener.onMove(angle(dx, dy), power(distance, radius));
        }
        // Returning true for every action keeps the moves and the lift of the gesture coming to
        // this view.
        return true;
    }

    /** Screen y grows downwards, so it is negated to count the angle counter-clockwise from the right. */
    static int angle(float dx, float dy) {
        // atan2 gives -180..180 and floor rounds down, so a finger just below the right (-0.3)
        // gives -1, then 359; straight up (dx 0, dy -10) gives 90.
        int angle = (int) Math.floor(Math.toDegrees(Math.atan2(-dy, dx)));
        return angle < 0 ? angle + 360 : angle;
    }

    static int power(double distance, float radius) {
        // A view not yet laid out has radius 0; this keeps the division below from running on it.
        if (radius <= 0) {
            return 0;
        }
        // Example: distance 75 of radius 150 gives 50; any point past the edge gives 100, and the
        // cast drops the fraction.
        return (int) Math.min(100, distance * 100 / radius);
    }

    public interface OnMoveListener {
        void onMove(int angle, int power);
    }
}
