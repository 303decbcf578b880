/*
 * Checks HeadOrientationSummary, which names where a head's front and top point for a rotation
 * state and steps between orientation presets. The describe cases show that each of the three
 * rotation parts, used alone, moves the front or the top. The second test walks turn, tip and spin
 * steps from the default state and checks that four steps come back to it.
 */
package com.talvolin.reheaded.client.rotator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvolin.reheaded.client.rotator.HeadOrientationSummary.Direction;
import com.talvolin.reheaded.client.rotator.HeadOrientationSummary.OrientationPreset;
import com.talvolin.reheaded.client.rotator.HeadRotationState.HorizontalRotation;
import com.talvolin.reheaded.client.rotator.HeadRotationState.SideTilt;
import com.talvolin.reheaded.client.rotator.HeadRotationState.VerticalTilt;
import org.junit.jupiter.api.Test;

class HeadOrientationSummaryTest {
    /**
     * Reduces a preset to its orientation key so steps can be compared by name; the key reads
     * front then top, as "RIGHT_UP" after one right turn.
     */
    private static String key(OrientationPreset preset) {
        return preset.orientation().key();
    }

    @Test
    void statesResolveToFacingAndTop() {
        assertEquals("Front: forward, top: up.", HeadOrientationSummary.describe(HeadRotationState.DEFAULT));
        assertEquals("Front: right, top: up.", HeadOrientationSummary.describe(
                new HeadRotationState(HorizontalRotation.FACE_RIGHT, null, null)));
        // Looking up points the front up and so swings the top backward; null parts leave that
        // axis unrotated, as the default-like results show.
        assertEquals("Front: up, top: backward.", HeadOrientationSummary.describe(
                new HeadRotationState(null, VerticalTilt.LOOK_UP, null)));
        assertEquals("Front: forward, top: down.", HeadOrientationSummary.describe(
                new HeadRotationState(null, null, SideTilt.UPSIDE_DOWN)));
        // 24 presets match six directions for the front times four for the top at right angles to
        // it.
        assertEquals(24, HeadOrientationSummary.presets().size());
    }

    @Test
    void turnTipAndSpinStepAroundTheHead() {
        HeadRotationState start = HeadRotationState.DEFAULT;
        assertEquals("RIGHT_UP", key(HeadOrientationSummary.turnRight(start).orElseThrow()));
        assertEquals("DOWN_FORWARD", key(HeadOrientationSummary.tipUp(start).orElseThrow()));
        OrientationPreset spun = HeadOrientationSummary.spinAroundCurrentFront(start).orElseThrow();
        assertEquals("FORWARD_RIGHT", key(spun));
        // A single spin from the default is counted as one step for that state.
        assertEquals(1, HeadOrientationSummary.turnStepsFor(spun.state()));
        // Four steps about a forward front complete the circle, so the preset lands back on
        // DEFAULT.
        OrientationPreset fourTurns = HeadOrientationSummary.presetFor(Direction.FORWARD, 4).orElseThrow();
        assertEquals(HeadRotationState.DEFAULT, fourTurns.state());
    }
}
