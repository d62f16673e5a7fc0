/*
 * Draws a round control split into five 72-degree sectors around a centre disc, each labelled with
 * a letter, and reports touches to an OnCircleTouchListener as a region name plus a pressed flag.
 * onTouchEvent maps each touch point to a region by its distance and angle from the centre,
 * updates currentArea and isPressed, and calls invalidate. onDraw then reads those two fields to
 * choose the pressed or normal colour for each region. clearRadius is written in onDraw and read
 * in onTouchEvent, so the centre hit area follows the last drawn size. onMeasure keeps width and
 * height equal, so the ring radius fits both axes.
 */
package com.norrazo.hpl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircleView extends View {
    private Paint paintRed, paintGreen, paintBlue, paintYellow, paintCyan, clearPaint, textPaint;
    private RectF rectF;
    private int clearRadius;
    private OnCircleTouchListener listener;
    // 按下时的颜色与常态颜色
    private int redPressedColor = Color.rgb(244, 215, 156);
    private int redColor = Color.rgb(233, 175, 57);
    private int greenPressedColor = Color.rgb(242, 207, 136);
    private int greenColor = Color.rgb(210, 158, 51);
    private int bluePressedColor = Color.rgb(240, 199, 116);
    private int blueColor = Color.rgb(186, 140, 46);
    private int yellowPressedColor = Color.rgb(237, 191, 97);
    private int yellowColor = Color.rgb(244, 215, 156);
    private int cyanPressedColor = Color.rgb(235, 183, 77);
    private int cyanColor = Color.rgb(140, 105, 34);
    private int grayPressedColor = Color.rgb(233, 175, 57);
    private int grayColor = Color.rgb(117, 88, 29);

    /**
     * isPressed and currentArea are the only touch state. currentArea holds Red, Green, Blue,
     * Yellow, Cyan or Center Circle, and onDraw compares against those exact strings.
     */
    private boolean isPressed = false; // 是否按下
    private String currentArea = null; // 当前按下的区域

    public CircleView(Context context) {
        super(context);
        init();
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Each Paint is created once, so onDraw only swaps colours on every redraw instead of
        // allocating. clearPaint keeps the default fill style.
        rectF = new RectF();

        paintRed = new Paint();
        paintRed.setColor(redColor);
        paintRed.setAntiAlias(true);
        paintRed.setStyle(Paint.Style.FILL);

        paintGreen = new Paint();
        paintGreen.setColor(greenColor);
        paintGreen.setAntiAlias(true);
        paintGreen.setStyle(Paint.Style.FILL);

        paintBlue = new Paint();
        paintBlue.setColor(blueColor);
        paintBlue.setAntiAlias(true);
        paintBlue.setStyle(Paint.Style.FILL);

        paintYellow = new Paint();
        paintYellow.setColor(yellowColor);
        paintYellow.setAntiAlias(true);
        paintYellow.setStyle(Paint.Style.FILL);

        paintCyan = new Paint();
        paintCyan.setColor(cyanColor);
        paintCyan.setAntiAlias(true);
        paintCyan.setStyle(Paint.Style.FILL);

        clearPaint = new Paint();
        clearPaint.setColor(grayColor);
        clearPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(40);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // radius is half the shorter side, so on a 600 by 400 view it is 200 and the disc fits the
        // height.
        int radius = Math.min(width, height) / 2;

        // The arc bounds follow the current size, as the centre circle, labels and hit test do.
        rectF.set(width / 2 - radius, height / 2 - radius, width / 2 + radius, height / 2 + radius);

        // 根据按压状态设置颜色
        paintRed.setColor(isPressed && "Red".equals(currentArea) ? redPressedColor : redColor);
        paintGreen.setColor(isPressed && "Green".equals(currentArea) ? greenPressedColor : greenColor);
        paintBlue.setColor(isPressed && "Blue".equals(currentArea) ? bluePressedColor : blueColor);
        paintYellow.setColor(isPressed && "Yellow".equals(currentArea) ? yellowPressedColor : yellowColor);
        paintCyan.setColor(isPressed && "Cyan".equals(currentArea) ? cyanPressedColor : cyanColor);

        // 绘制五个扇形，每个72度
        canvas.drawArc(rectF, -54, 72, true, paintRed);
        // Angles run clockwise from the positive x axis because screen y points down. Red spans
        // -54 to 18, each next sector starts 72 degrees later, and useCenter true draws filled
        // wedges rather than bare arcs.
        canvas.drawArc(rectF, 18, 72, true, paintGreen);
        canvas.drawArc(rectF, 90, 72, true, paintBlue);
        canvas.drawArc(rectF, 162, 72, true, paintYellow);
        canvas.drawArc(rectF, 234, 72, true, paintCyan);

        // 绘制中间圆形区域
        clearPaint.setColor(isPressed && "Center Circle".equals(currentArea) ? grayPressedColor : grayColor);
        // The disc is drawn after the sectors, so it covers their inner parts. A quarter of the
        // width is half the ring radius on a square view.
        clearRadius = width / 4;
        canvas.drawCircle(width / 2, height / 2, clearRadius, clearPaint);

        // 绘制字母
        String[] letters = {"R", "Y", "X", "L", "B", "A"};
        float[] angles = {-54, 18, 90, 162, 234, 0}; // 五个扇形和中间圆的起始角度

        for (int i = 0; i < 5; i++) {
            // Adding 36, half a sector, aims each label at the middle of its sector. Red starts at
            // -54, so its letter sits at -18 degrees, two thirds of the radius out.
            float angle = angles[i] + 180f / 5; // 计算中心角度
            float radians = (float) Math.toRadians(angle);
            float textX = (float) (width / 2 + (radius / 1.5) * Math.cos(radians));
            // Adding a third of the text size lowers the baseline so the glyph sits roughly
            // centred on the point instead of above it.
            float textY = (float) (height / 2 + (radius / 1.5) * Math.sin(radians)) + textPaint.getTextSize() / 3;

            canvas.drawText(letters[i], textX, textY, textPaint);
        }

        // 绘制中间圆形的字母
        float centerX = width / 2;
        float centerY = height / 2 + textPaint.getTextSize() / 3;
        canvas.drawText(letters[5],centerX, centerY, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        PointF center = new PointF(getWidth() / 2, getHeight() / 2);
        float distance = PointF.length(center.x - x, center.y - y);
        
        // 判定触摸事件类型
        boolean isDown = event.getAction() == MotionEvent.ACTION_DOWN;
        boolean isMove = event.getAction() == MotionEvent.ACTION_MOVE;
        // A cancelled gesture (a parent took it over) ends like a lift, so the region is released.
        boolean isUp = event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL;
        
        String areaName = null;
        // clearRadius comes from the last onDraw, so before the first draw it is 0 and no touch
        // counts as the centre.
        if (distance <= clearRadius) {
            areaName = "Center Circle";
        } else if (distance <= getWidth() / 2) {
            // atan2 of the screen offset gives degrees clockwise from the right, in -180 to 180.
            // The two shifts below add 36 overall, so a touch straight right of the centre (0)
            // becomes 36 and lands in Red, matching Red's drawn span of -54 to 18.
            float angle = (float) Math.toDegrees(Math.atan2(y - center.y, x - center.x));
            // 将角度规范化到0-360范围内
            angle = (angle + 360f + 90f) % 360f;
            angle = (angle + 360f - 54f) % 360f;

            // 根据角度判定所在扇形
            if (angle <= 54 || angle > 342) {
                // Each branch covers one 72-degree sector of the shifted angle. Red wraps around,
                // from above 342 up to 54.
                areaName = "Red";
            } else if (angle <= 126) {
                areaName = "Green";
            } else if (angle <= 198) {
                areaName = "Blue";
            } else if (angle <= 270) {
                areaName = "Yellow";
            } else {
                areaName = "Cyan";
            }
        }

        // With no listener set, touches change no state and cause no redraw. Points beyond the
        // ring leave areaName null, so they never start a press.
        if (listener != null && areaName != null) {
            // 按下，或移动到另一区域时触发按下事件
            if (isDown || (isMove && !areaName.equals(currentArea))) {
                // Moving within the same region fires nothing. Moving into a new region reports a
                // press for that region only, with no release for the previous one.
                listener.onCircleTouch(areaName, true);
                currentArea = areaName;
                isPressed = true;
                invalidate(); // 强制重绘
            } 
            // 抬起事件
            else if (isUp) {
                // Lifting inside a region reports it released and clears the press state, so the
                // next onDraw restores the normal colours.
                listener.onCircleTouch(areaName, false);
                currentArea = null;
                isPressed = false;
                invalidate(); // 强制重绘
            }
        } else if (areaName == null && listener != null) {
            // 在区域外抬起时释放状态
            if (isUp) {
                // Lifting outside every region reports an empty name, since no region is under the
                // finger.
                listener.onCircleTouch("", false);
                currentArea = null;
                isPressed = false;
                invalidate();
            }
        }

        // Returning true, including for ACTION_DOWN, keeps the move and up events of the gesture
        // coming to this view.
        return true; // 确保所有触摸事件都被处理
    }

    // 设置view高宽一致
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Both sides take the smaller requested size, so an 800 by 600 spec yields 600 by 600 and
        // the ring fits both axes.
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    public void setOnCircleTouchListener(OnCircleTouchListener listener) {
        // Only one listener is held. A later call replaces it, and null turns reporting off.
        this.listener = listener;
    }

    public interface OnCircleTouchListener {
        void onCircleTouch(String area, boolean isPressed);
    }
}
