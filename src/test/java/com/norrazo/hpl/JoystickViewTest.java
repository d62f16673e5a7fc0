/*
 * Checks the angle and power that JoystickView reports while a touch moves around a 200 by 200
 * view centred at (100, 100).
 */
package com.norrazo.hpl;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JoystickViewTest {

    @Test
    public void touchGivesAngleCounterClockwiseFromTheRightAndPowerCappedAt100() {
        JoystickView joystick = new JoystickView(RuntimeEnvironment.getApplication());
        joystick.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        joystick.layout(0, 0, 200, 200);
        List<String> moves = new ArrayList<>();
        // Each report is kept as "angle/power", so one list comparison checks the order and the
        // values together.
        joystick.setOnMoveListener((angle, power) -> moves.add(angle + "/" + power));
        // The base's radius is 75: three quarters of half the side.
        ControlsTest.touch(joystick, MotionEvent.ACTION_DOWN, 250, 100);
        // Each expected value follows from the centre and a radius of 75: 37.5 below gives 270 and
        // 37.5/75 = 50, and 30 left gives 180 and 40.
        ControlsTest.touch(joystick, MotionEvent.ACTION_MOVE, 100, 137.5);
        ControlsTest.touch(joystick, MotionEvent.ACTION_MOVE, 70, 100);
        ControlsTest.touch(joystick, MotionEvent.ACTION_MOVE, 100, 40);
        // Here dx is 60 and dy is 2 downward, about 1.9 degrees clockwise, so 358, and the length
        // is about 60.03, so 80.
        ControlsTest.touch(joystick, MotionEvent.ACTION_MOVE, 160, 102);
        ControlsTest.touch(joystick, MotionEvent.ACTION_UP, 160, 102);
        // The first touch is 150 away, so its power is capped at 100, and lifting the finger
        // reports 0/0.
        assertEquals(List.of("0/100", "270/50", "180/40", "90/80", "358/80", "0/0"), moves);
    }
}
