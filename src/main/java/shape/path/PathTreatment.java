package shape.path;

import android.graphics.RectF;

/**
 * Base treatment that adds segments to a {@link ShapePath}.
 */
public class PathTreatment {

  /** Adds a segment representing this treatment to the given path. */
  public void addSegment(
      ShapePath shapePath, float angle, float interpolation, float pathLength) 
  {
    throw null;
  }

  /**
   * Adds this treatment to the given path, using the length the given edge computes for the
   * given bounds.
   */
  public void addEdge(
      ShapePath shapePath, float angle, float interpolation, RectF bounds, Edge size) {
    // The edge is resolved against bounds first, and its result becomes pathLength for addSegment.
    addSegment(shapePath, angle, interpolation, size.computeEdge(bounds));
  }
}
