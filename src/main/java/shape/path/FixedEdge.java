/*
 * Returns the same size whatever bounds are passed, with equality and hashing based on that size.
 */
package shape.path;

import android.graphics.RectF;

import java.util.Arrays;

/** Implements a fixed size edge. */
public final class FixedEdge implements Edge {
  private final float size;

  public FixedEdge(float size) {
    this.size = size;
  }

  @Override
  public float computeEdge(RectF bounds) {
    return size;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FixedEdge)) {
      return false;
    }
    FixedEdge fixedEdge = (FixedEdge) o;
    // Float == means a NaN size equals only the same instance.
    return size == fixedEdge.size;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {size});
  }
}
