/*
 * Maps a three-part head rotation to the direction the head's front faces and the direction its
 * top points, using integer axis vectors. It also builds the list of presets reached by all the
 * rotation combinations. resolve turns the front vector (0,0,1) and the top vector (0,1,0) by the
 * state's quarter turns. The preset lookups, the top-direction cycles and the quarter-turn moves
 * all work on that resolved pair and then look the result up in the same PRESETS list. A move that
 * lands on a pair with no preset gives an empty Optional.
 */
package com.talvolin.reheaded.client.rotator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class HeadOrientationSummary {
  /**
   * Built once when the class loads; the list is unmodifiable and the same instance is returned by
   * presets().
   */
  private static final List<OrientationPreset> PRESETS = createPresets();

  private HeadOrientationSummary() {
  }

  public static String describe(HeadRotationState rotationState) {
    return resolve(rotationState).description();
  }

  public static ResolvedOrientation resolve(HeadRotationState rotationState) {
    // A null state counts as no rotation, which resolves to facing FORWARD with top UP.
    HeadRotationState safeRotationState = rotationState == null ? HeadRotationState.DEFAULT : rotationState;
    Vec3 facingVector = rotate(new Vec3(0, 0, 1), safeRotationState);
    Vec3 topVector = rotate(new Vec3(0, 1, 0), safeRotationState);
    return new ResolvedOrientation(Direction.fromVector(facingVector), Direction.fromVector(topVector));
  }

  public static List<OrientationPreset> presets() {
    return PRESETS;
  }

  public static Optional<OrientationPreset> presetFor(HeadRotationState rotationState) {
    ResolvedOrientation orientation = resolve(rotationState);
    // Matches on facing and top, so the preset's stored state may differ from the input, since
    // several states resolve to one orientation.
    return PRESETS.stream().filter(preset -> preset.orientation().equals(orientation)).findFirst();
  }

  public static Optional<OrientationPreset> presetFor(Direction facing, int topIndex) {
    if (facing == null) {
      return Optional.empty();
    }

    List<Direction> topChoices = topDirectionsFor(facing);
    // floorMod wraps any index, negatives included, into 0–3: with facing FORWARD, -1 picks index
    // 3, which is LEFT.
    Direction top = topChoices.get(Math.floorMod(topIndex, topChoices.size()));
    return PRESETS.stream()
        .filter(preset -> preset.orientation().facing() == facing && preset.orientation().top() == top)
        .findFirst();
  }

  public static int turnStepsFor(HeadRotationState rotationState) {
    ResolvedOrientation orientation = resolve(rotationState);
    int topIndex = topDirectionsFor(orientation.facing()).indexOf(orientation.top());
    // indexOf gives -1 when the top is not in the cycle, and that is mapped to 0.
    return topIndex < 0 ? 0 : topIndex;
  }

  public static Optional<OrientationPreset> spinAroundCurrentFront(HeadRotationState rotationState) {
    ResolvedOrientation orientation = resolve(rotationState);
    // The axis is parallel to the facing, so rotateAroundAxis returns the facing unchanged and
    // only the top turns. Example: facing FORWARD, top UP gives (0,0,-1) × (0,1,0) = (1,0,0), so
    // the top becomes RIGHT.
    Vec3 axis = orientation.facing().vector().negated();
    Vec3 nextFacing = rotateAroundAxis(orientation.facing().vector(), axis);
    Vec3 nextTop = rotateAroundAxis(orientation.top().vector(), axis);
    return presetFor(Direction.fromVector(nextFacing), Direction.fromVector(nextTop));
  }

  public static Optional<OrientationPreset> turnRight(HeadRotationState rotationState) {
    ResolvedOrientation orientation = resolve(rotationState);
    // Turns about the top, so only the facing changes: FORWARD with top UP gives (0,1,0) × (0,0,1)
    // = (1,0,0), facing RIGHT.
    Vec3 axis = orientation.top().vector();
    Vec3 nextFacing = rotateAroundAxis(orientation.facing().vector(), axis);
    Vec3 nextTop = rotateAroundAxis(orientation.top().vector(), axis);
    return presetFor(Direction.fromVector(nextFacing), Direction.fromVector(nextTop));
  }

  public static Optional<OrientationPreset> tipUp(HeadRotationState rotationState) {
    ResolvedOrientation orientation = resolve(rotationState);
    Vec3 facing = orientation.facing().vector();
    Vec3 top = orientation.top().vector();
    // The side axis top × facing is perpendicular to both, so both move: FORWARD with top UP uses
    // axis (1,0,0) and ends facing DOWN with top FORWARD.
    Vec3 axis = top.cross(facing);
    Vec3 nextFacing = rotateAroundAxis(facing, axis);
    Vec3 nextTop = rotateAroundAxis(top, axis);
    return presetFor(Direction.fromVector(nextFacing), Direction.fromVector(nextTop));
  }

  public static Optional<OrientationPreset> turnAroundCurrentFacing(HeadRotationState rotationState) {
    return spinAroundCurrentFront(rotationState);
  }

  public static Optional<OrientationPreset> tiltAroundCurrentSide(HeadRotationState rotationState) {
    return tipUp(rotationState);
  }

  /**
   * Starts from defaultTopFor and steps with the cross product top × facing; for FORWARD the list
   * is UP, RIGHT, DOWN, LEFT. Positions in this list are what turnStepsFor returns and what
   * presetFor(Direction, int) accepts.
   */
  public static List<Direction> topDirectionsFor(Direction facing) {
    Direction safeFacing = facing == null ? Direction.FORWARD : facing;
    Direction currentTop = defaultTopFor(safeFacing);
    List<Direction> topDirections = new ArrayList<>(4);
    for (int turn = 0; turn < 4; turn++) {
      topDirections.add(currentTop);
      currentTop = rotateClockwiseAround(safeFacing, currentTop);
    }

    return List.copyOf(topDirections);
  }

  /**
   * UP and DOWN need a top that is not parallel to them, so they take BACKWARD and FORWARD; every
   * other facing takes UP.
   */
  public static Direction defaultTopFor(Direction facing) {
    return switch (facing == null ? Direction.FORWARD : facing) {
      case UP -> Direction.BACKWARD;
      case DOWN -> Direction.FORWARD;
      default -> Direction.UP;
    };
  }

  public static Optional<OrientationPreset> presetFor(Direction facing, Direction top) {
    if (facing == null || top == null) {
      return Optional.empty();
    }

    return PRESETS.stream()
        .filter(preset -> preset.orientation().facing() == facing && preset.orientation().top() == top)
        .findFirst();
  }

  /**
   * Resolves all 64 combinations of the three enums and keys them by facing and top, leaving at
   * most 24 entries, since each of the six facings has four perpendicular tops. On a duplicate key
   * the state with fewer non-NONE parts is kept. On a tie merge keeps the earlier state in enum
   * declaration order, so FORWARD_UP keeps DEFAULT.
   */
  private static List<OrientationPreset> createPresets() {
    Map<String, OrientationPreset> presets = new LinkedHashMap<>();
    for (HeadRotationState.HorizontalRotation horizontalRotation : HeadRotationState.HorizontalRotation.values()) {
      for (HeadRotationState.VerticalTilt verticalTilt : HeadRotationState.VerticalTilt.values()) {
        for (HeadRotationState.SideTilt sideTilt : HeadRotationState.SideTilt.values()) {
          HeadRotationState rotationState = new HeadRotationState(horizontalRotation, verticalTilt, sideTilt);
          ResolvedOrientation orientation = resolve(rotationState);
          OrientationPreset preset = new OrientationPreset(
              orientation.key(),
              orientation.shortLabel(),
              rotationState,
              orientation
          );
          presets.merge(orientation.key(), preset, (existing, candidate) ->
              score(candidate.state()) < score(existing.state()) ? candidate : existing);
        }
      }
    }

    List<OrientationPreset> sorted = new ArrayList<>(presets.values());
    // Sorts by the Direction order values, facing first and top second, so FORWARD presets come
    // first and DOWN presets last.
    sorted.sort(Comparator
        .comparingInt((OrientationPreset preset) -> preset.orientation().facing().order())
        .thenComparingInt(preset -> preset.orientation().top().order()));
    return List.copyOf(sorted);
  }

  /**
   * Counts the parts that are not NONE, giving 0 to 3.
   */
  private static int score(HeadRotationState rotationState) {
    int score = 0;
    if (rotationState.horizontalRotation() != HeadRotationState.HorizontalRotation.NONE) {
      score++;
    }
    if (rotationState.verticalTilt() != HeadRotationState.VerticalTilt.NONE) {
      score++;
    }
    if (rotationState.sideTilt() != HeadRotationState.SideTilt.NONE) {
      score++;
    }

    return score;
  }

  private static Direction rotateClockwiseAround(Direction facing, Direction top) {
    return Direction.fromVector(top.vector().cross(facing.vector()));
  }

  /**
   * For perpendicular axis-aligned unit vectors, axis × vector is the vector turned a quarter turn
   * about the axis. A vector parallel to the axis is returned as is, because its cross product
   * would be zero.
   */
  private static Vec3 rotateAroundAxis(Vec3 vector, Vec3 axis) {
    if (vector.equals(axis) || vector.equals(axis.negated())) {
      return vector;
    }

    return axis.cross(vector);
  }

  /**
   * Applies the Y turns, then the X turns, then the Z turns, each about a fixed world axis and
   * each count reduced to 0–3 by floorMod. Example: FACE_RIGHT turns (0,0,1) once about Y to
   * (1,0,0), facing RIGHT.
   */
  private static Vec3 rotate(Vec3 vector, HeadRotationState rotationState) {
    Vec3 current = vector;
    for (int quarterTurn = 0; quarterTurn < Math.floorMod(rotationState.horizontalRotation().quarterTurns(), 4); quarterTurn++) {
      current = current.rotateY();
    }

    for (int quarterTurn = 0; quarterTurn < Math.floorMod(rotationState.verticalTilt().quarterTurns(), 4); quarterTurn++) {
      current = current.rotateX();
    }

    for (int quarterTurn = 0; quarterTurn < Math.floorMod(rotationState.sideTilt().quarterTurns(), 4); quarterTurn++) {
      current = current.rotateZ();
    }

    return current;
  }

  public record OrientationPreset(
      String key,
      String label,
      HeadRotationState state,
      ResolvedOrientation orientation
  ) {
  }

  public record ResolvedOrientation(Direction facing, Direction top) {
    public String key() {
      // Example: FORWARD with UP gives FORWARD_UP, the key used to merge presets.
      return facing.name() + "_" + top.name();
    }

    public String description() {
      return "Front: " + facing.label() + ", top: " + top.label() + ".";
    }

    public String shortLabel() {
      return "Front " + facing.title() + ", top " + top.title();
    }
  }

  public enum Direction {
    FORWARD("forward", "Forward", 0, new Vec3(0, 0, 1)),
    RIGHT("right", "Right", 1, new Vec3(1, 0, 0)),
    BACKWARD("backward", "Backward", 2, new Vec3(0, 0, -1)),
    LEFT("left", "Left", 3, new Vec3(-1, 0, 0)),
    UP("up", "Up", 4, new Vec3(0, 1, 0)),
    DOWN("down", "Down", 5, new Vec3(0, -1, 0));

    private final String label;
    private final String title;
    private final int order;
    private final Vec3 vector;

    Direction(String label, String title, int order, Vec3 vector) {
      this.label = label;
      this.title = title;
      this.order = order;
      this.vector = vector;
    }

    public String label() {
      return label;
    }

    public String title() {
      return title;
    }

    public int order() {
      return order;
    }

    private Vec3 vector() {
      return vector;
    }

    /**
     * Tests x, then y, then z by sign, so it is exact only for axis-aligned vectors; the zero
     * vector falls through to BACKWARD.
     */
    private static Direction fromVector(Vec3 vector) {
      if (vector.x() > 0) {
        return RIGHT;
      }
      if (vector.x() < 0) {
        return LEFT;
      }
      if (vector.y() > 0) {
        return UP;
      }
      if (vector.y() < 0) {
        return DOWN;
      }
      if (vector.z() > 0) {
        return FORWARD;
      }
      return BACKWARD;
    }
  }

  /**
   * Each rotate method is one quarter turn about one axis: rotateY sends (0,0,1) to (1,0,0),
   * rotateX sends it to (0,-1,0), and rotateZ sends (0,1,0) to (-1,0,0).
   */
  private record Vec3(int x, int y, int z) {
    private Vec3 cross(Vec3 other) {
      return new Vec3(
          y * other.z() - z * other.y(),
          z * other.x() - x * other.z(),
          x * other.y() - y * other.x()
      );
    }

    private Vec3 negated() {
      return new Vec3(-x, -y, -z);
    }

    private Vec3 rotateX() {
      return new Vec3(x, -z, y);
    }

    private Vec3 rotateY() {
      return new Vec3(z, y, -x);
    }

    private Vec3 rotateZ() {
      return new Vec3(-y, x, z);
    }
  }
}
