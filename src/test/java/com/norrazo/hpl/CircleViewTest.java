/*
 * Checks CircleView's hit regions and colours on a view laid out at a fixed size. draw renders the
 * view once onto a Canvas whose drawArc and drawCircle record each paint colour without painting
 * anything: arcs are keyed by their start angle and any circle by NaN. ring lays the view out,
 * turns each listener call into text in pressed, and draws once before any touch.
 * ControlsTest.touchAt places the touches by angle and distance from the centre.
 */
package com.norrazo.hpl;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules that the action ring rests on: which region a touch falls in, and the colours drawn. */
@RunWith(RobolectricTestRunner.class)
public class CircleViewTest {
    private final List<String> pressed = new ArrayList<>();

    /** Draws the view once, as a frame on a device would before any touch. */
    static Map<Float, Integer> draw(View view) {
        Map<Float, Integer> arcs = new HashMap<>();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
                // A later arc with the same start overwrites the earlier colour, so the map holds
                // the last colour drawn for each start.
                arcs.put(start, paint.getColor());
            }

            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                // Float.equals treats NaN as equal to NaN, so colours.get(Float.NaN) finds this
                // entry.
                arcs.put(Float.NaN, paint.getColor());
            }
        });
        return arcs;
    }

    private CircleView ring() {
        CircleView ring = new CircleView(RuntimeEnvironment.getApplication());
        ring.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        ring.layout(0, 0, ring.getMeasuredWidth(), ring.getMeasuredHeight());
        ring.setOnCircleTouchListener((area, isDown) -> pressed.add(area + (isDown ? " down" : " up")));
        draw(ring);
        return ring;
    }

    @Test
    public void touchesFallInTheSectorEachSideOfABorderAndInTheCentre() {
        CircleView ring = ring();
        // Asked for 400 by 600, the view ends up 400 high, the same as its width.
        assertEquals(400, ring.getHeight());
        // Borders, counter-clockwise from the right: Red/Green at -18, Red/Cyan at 54, Cyan/Yellow at 126,
        // Yellow/Blue at 198, Blue/Green at 270.
        double[] angles = {-17, -19, 53, 55, 125, 127, 197, 199, 269, 271};
        // The ten moves at distance 150 give seven downs: -17 Red, -19 Green, 53 Red, 55 Cyan, 125
        // Cyan again, 127 Yellow, 197 Yellow again, 199 Blue, 269 Blue again, 271 Green. No up is
        // reported when the finger leaves one sector for another.
        for (double angle : angles) {
            ControlsTest.touchAt(ring, MotionEvent.ACTION_MOVE, angle, 150);
        }
        // A distance of 99 falls in the centre circle, while 150 lands in the ring.
        ControlsTest.touchAt(ring, MotionEvent.ACTION_MOVE, 30, 99);
        ControlsTest.touchAt(ring, MotionEvent.ACTION_UP, 30, 99);
        // A move within the region already pressed presses nothing again.
        assertEquals(List.of("Red down", "Green down", "Red down", "Cyan down", "Yellow down", "Blue down",
                "Green down", "Center Circle down", "Center Circle up"), pressed);
    }

    @Test
    public void thePressedRegionIsDrawnInItsPressedColour() {
        CircleView ring = ring();
        ControlsTest.touchAt(ring, MotionEvent.ACTION_DOWN, 18, 150);
        Map<Float, Integer> colours = draw(ring);
        // Canvas arc angles run clockwise. With Red pressed, the arc starting at -54 takes Red's
        // pressed colour, the arc starting at 18 keeps another colour, and the unpressed centre
        // has a third.
        assertEquals(Color.rgb(244, 215, 156), (int) colours.get(-54f));
        assertEquals(Color.rgb(210, 158, 51), (int) colours.get(18f));
        assertEquals(Color.rgb(117, 88, 29), (int) colours.get(Float.NaN));

        ControlsTest.touchAt(ring, MotionEvent.ACTION_MOVE, 0, 0);
        colours = draw(ring);
        // With the finger moved to the centre, the Red arc is back to its plain colour, and the
        // now-pressed centre is drawn in that same colour.
        assertEquals(Color.rgb(233, 175, 57), (int) colours.get(-54f));
        assertEquals(Color.rgb(233, 175, 57), (int) colours.get(Float.NaN));
    }
}
