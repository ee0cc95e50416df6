/*
 * Checks MachState's conversion between machine and local coordinates under a work offset rotated
 * by 90 degrees, and setWorkOffsetFromLocal applied axis by axis. Also checks
 * VecMath.lineLineIntersection on parallel lines and on crossing lines.
 */
package obladex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import obladex.gcode.MachState;
import obladex.planner.VecMath;

/**
 * Local and machine coordinates under a rotated work offset, and the origin's line intersection.
 */
class CoordinatesTest
    {
    @Test
    void workOffsetFromLocalKeepsTheOtherAxesUnderRotation()
        {
        final MachState machState = new MachState();
        // 5221 to 5223 are the X, Y and Z offsets; 5240 is base + 19, the rotation.
        machState.setParam(5221, 10);
        machState.setParam(5222, 20);
        machState.setParam(5223, 5);
        machState.setParam(5240, Math.toRadians(90));
        machState.setAxisPos(new double[] { 10, 21, 5 });
        //
        assertArrayEquals(new double[] { 1, 0, 0 }, machState.axisToLocal(machState.getAxisPos()), 1e-9);
        assertArrayEquals(new double[] { 10, 21, 5 }, machState.localToAxis(new double[] { 1, 0, 0 }), 1e-9);
        //
        machState.setWorkOffsetFromLocal(0, 0);
        // The X step leaves the offset at (10, 21, 5). Local Y runs along machine -X, so reading Y
        // 4 needs offset X 10 + 10 - 6 = 14. Z 3 then needs offset Z 5 + 5 - 8 = 2.
        machState.setWorkOffsetFromLocal(1, 4);
        machState.setWorkOffsetFromLocal(2, 3);
        assertArrayEquals(new double[] { 0, 4, 3 }, machState.axisToLocal(machState.getAxisPos()), 1e-9);
        assertArrayEquals(new double[] { 14, 21, 2 }, new double[] { machState.getParamDouble(5221), machState.getParamDouble(5222), machState.getParamDouble(5223) }, 1e-9);
        }

    @Test
    void lineLineIntersectionFailsOnParallelLines()
        {
        final double[] out = new double[2];
        //
        assertFalse(VecMath.lineLineIntersection(out, new double[] { 0, 0 }, new double[] { 1, 2 }, new double[] { 1, 0 }, new double[] { 2, 4 }));
        assertTrue(VecMath.lineLineIntersection(out, new double[] { 0, 1 }, new double[] { 1, 0 }, new double[] { 3, 0 }, new double[] { 0, 1 }));
        // cross = 1, t = (3*1 - (-1)*0) / 1 = 3, so the point is (0, 1) + 3*(1, 0) = (3, 1).
        assertArrayEquals(new double[] { 3, 1 }, out, 1e-9);
        }
    }
