/*
 * Holds one choice from each of three rotation enums, each choice carrying a quarter-turn count, a
 * one-letter key and a display label. The compact constructor turns null parts into NONE, so no
 * component is ever null, and DEFAULT has NONE for all three.
 */
package com.talvolin.reheaded.client.rotator;

public record HeadRotationState(
    HorizontalRotation horizontalRotation,
    VerticalTilt verticalTilt,
    SideTilt sideTilt
) {
  public static final HeadRotationState DEFAULT = new HeadRotationState(
      HorizontalRotation.NONE,
      VerticalTilt.NONE,
      SideTilt.NONE
  );

  public HeadRotationState {
    horizontalRotation = horizontalRotation == null ? HorizontalRotation.NONE : horizontalRotation;
    verticalTilt = verticalTilt == null ? VerticalTilt.NONE : verticalTilt;
    sideTilt = sideTilt == null ? SideTilt.NONE : sideTilt;
  }

  public boolean isIdentity() {
    return horizontalRotation == HorizontalRotation.NONE
        && verticalTilt == VerticalTilt.NONE
        && sideTilt == SideTilt.NONE;
  }

  /**
   * Joins the three keys in fixed order, so a letter's position shows which enum it came from,
   * since b, r, u and l recur across the enums. DEFAULT gives nnn, and FACE_RIGHT, LOOK_DOWN, NONE
   * gives rdn.
   */
  public String suffix() {
    return horizontalRotation.key() + verticalTilt.key() + sideTilt.key();
  }

  public enum HorizontalRotation {
    /**
     * NONE adds no turns, and its label reads as a prompt rather than a choice.
     */
    NONE(0, "n", "-- Choose where the head faces --"),
    FACE_RIGHT(1, "r", "Face Right"),
    FACE_BACKWARD(2, "b", "Face Backward"),
    FACE_LEFT(3, "l", "Face Left");

    private final int quarterTurns;
    private final String key;
    private final String label;

    HorizontalRotation(int quarterTurns, String key, String label) {
      this.quarterTurns = quarterTurns;
      this.key = key;
      this.label = label;
    }

    public int quarterTurns() {
      return quarterTurns;
    }

    public String key() {
      return key;
    }

    public String label() {
      return label;
    }
  }

  /**
   * Declaration order does not follow quarterTurns: LOOK_UP is 3 and LOOK_DOWN is 1. With rotateX
   * in HeadOrientationSummary, one quarter turn moves the front from forward to down and three
   * move it to up. values() follows declaration order, which decides which state wins a preset
   * tie.
   */
  public enum VerticalTilt {
    NONE(0, "n", "-- Choose if the head looks up or down --"),
    LOOK_UP(3, "u", "Look Up"),
    LOOK_BACKWARD(2, "b", "Look Backward"),
    LOOK_DOWN(1, "d", "Look Down");

    private final int quarterTurns;
    private final String key;
    private final String label;

    VerticalTilt(int quarterTurns, String key, String label) {
      this.quarterTurns = quarterTurns;
      this.key = key;
      this.label = label;
    }

    public int quarterTurns() {
      return quarterTurns;
    }

    public String key() {
      return key;
    }

    public String label() {
      return label;
    }
  }

  public enum SideTilt {
    NONE(0, "n", "-- Choose how the head leans --"),
    LEAN_RIGHT(1, "r", "Lean Right"),
    /**
     * Two quarter turns about the front axis move the top from (0,1,0) through (-1,0,0) to
     * (0,-1,0).
     */
    UPSIDE_DOWN(2, "u", "Flip Upside Down"),
    LEAN_LEFT(3, "l", "Lean Left");

    private final int quarterTurns;
    private final String key;
    private final String label;

    SideTilt(int quarterTurns, String key, String label) {
      this.quarterTurns = quarterTurns;
      this.key = key;
      this.label = label;
    }

    public int quarterTurns() {
      return quarterTurns;
    }

    public String key() {
      return key;
    }

    public String label() {
      return label;
    }
  }
}
