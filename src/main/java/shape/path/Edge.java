/*
 * Supplies a length from shape bounds, which PathTreatment.addEdge passes on as a segment size.
 */
package shape.path;

import android.graphics.RectF;

public interface Edge {
  float computeEdge(RectF bounds);
}
