package shape.path;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * Path built by the treatments, segment after segment, for a caller to draw.
 */
public class ShapePath {
  public final Path path = new Path();

  /**
   * Adds an arc of the circle with the given radius whose bounding square starts at (inset,
   * inset), from startAngle sweeping sweepAngle degrees; an empty path starts at the arc's start.
   */
  public void addArc(float inset, float radius, float startAngle, float sweepAngle) {
    RectF oval = new RectF(inset, inset, inset + 2 * radius, inset + 2 * radius);
    path.arcTo(oval, startAngle, sweepAngle, false);
  }

  public void lineTo(float x, float y) {
    path.lineTo(x, y);
  }
}
