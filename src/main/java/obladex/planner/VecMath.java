package obladex.planner;

/**
 * Vector helpers of the motion planner.
 */
public final class VecMath
    {
    private VecMath()
        {
        }

    /**
     * Intersects, in 2-D, the line through p along pDir with the line through q along qDir.
     * Writes the point into out; false, and out untouched, where the lines are parallel.
     */
    public static boolean lineLineIntersection(final double[] out,
                                               final double[] p,
                                               final double[] pDir,
                                               final double[] q,
                                               final double[] qDir)
        {
        final double cross = pDir[0] * qDir[1] - pDir[1] * qDir[0];
        //
        if (cross == 0.0)
            {
            return false;
            }
        // p + t * pDir = q + u * qDir, solved for t.
        final double t = ((q[0] - p[0]) * qDir[1] - (q[1] - p[1]) * qDir[0]) / cross;
        //
        out[0] = p[0] + t * pDir[0];
        out[1] = p[1] + t * pDir[1];
        return true;
        }
    }
