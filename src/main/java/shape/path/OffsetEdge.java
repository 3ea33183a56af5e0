/*
 * Adds a constant offset to another edge's computed length, never going below zero.
 */
package shape.path;

import android.graphics.RectF;

import java.util.Arrays;

/** Implements an offset from the given edge. */
public final class OffsetEdge implements Edge {

  private final Edge edge;
  private final float offset;

  /**
   * Nested offsets are folded into one: OffsetEdge(2, OffsetEdge(3, e)) stores offset 5 and e, so
   * computeEdge makes a single call and equals compares the flattened form.
   */
  public OffsetEdge(float offset, Edge edge) {
    float currentOffset = offset;
    while (edge instanceof OffsetEdge) {
      currentOffset += ((OffsetEdge) edge).offset;
      edge = ((OffsetEdge) edge).edge;
    }
    this.edge = edge;
    this.offset = currentOffset;
  }

  @Override
  public float computeEdge(RectF bounds) {
    // E.g. a FixedEdge of 4 with offset -10 gives max(0, -6) = 0.
    return Math.max(0, edge.computeEdge(bounds) + offset);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof OffsetEdge)) {
      return false;
    }
    OffsetEdge that = (OffsetEdge) o;
    return edge.equals(that.edge) && offset == that.offset;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {edge, offset});
  }
}
