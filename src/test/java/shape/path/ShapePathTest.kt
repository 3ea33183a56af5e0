/*
 * Robolectric tests for building shape paths. They check an arc corner and a line through the
 * path's computed bounds, and edge values from fixed sizes and nested offsets.
 */
package shape.path

import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShapePathTest {
    /**
     * Bounds of the path built so far, with true passed as the exact flag.
     */
    private fun bounds(shape: ShapePath) = RectF().also { shape.path.computeBounds(it, true) }

    @Test
    fun roundedCornerThenLineGiveADrawablePath() {
        val shape = ShapePath()
        // A 90° corner of radius 10 (from an edge resolved against bounds), then a line of 30.
        ArcTreatment().addEdge(shape, 90f, 1f, RectF(0f, 0f, 200f, 100f), FixedEdge(10f))
        // A 90° arc of radius 10 spans a 10 by 10 box, whatever the 200 by 100 bounds it is given.
        assertEquals(RectF(0f, 0f, 10f, 10f), bounds(shape))
        LinePathTreatment().addLine(30f, 15f, 1f, shape)
        assertEquals(RectF(0f, 0f, 30f, 10f), bounds(shape))

        // Interpolation scales the corner.
        val half = ShapePath()
        ArcTreatment().addSegment(half, 90f, 0.5f, 10f)
        // Interpolation 0.5 halves radius 10, which gives a 5 by 5 box.
        assertEquals(RectF(0f, 0f, 5f, 5f), bounds(half))
    }

    @Test
    fun edgesFlattenOffsetsClampAtZeroAndFixedIgnoresBounds() {
        val base = FixedEdge(4f)
        assertEquals(4f, base.computeEdge(RectF(0f, 0f, 500f, 500f)), 0f)
        // Nested offsets compare equal to one offset of their sum: 3 + 2 = 5 on the same base.
        assertEquals(OffsetEdge(5f, base), OffsetEdge(2f, OffsetEdge(3f, base)))
        // 4 + 3 + 2 = 9; empty bounds are enough because FixedEdge ignores them.
        assertEquals(9f, OffsetEdge(2f, OffsetEdge(3f, base)).computeEdge(RectF()), 0f)
        // 4 - 6 = -2, which clamps to 0.
        assertEquals(0f, OffsetEdge(-6f, base).computeEdge(RectF()), 0f)
    }
}
