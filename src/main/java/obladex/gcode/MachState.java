package obladex.gcode;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The machine's state: the numbered parameters, defaults read from MachState.properties beside
 * this class, and the machine position. Local coordinates are those of the active work offset,
 * G54, whose block starts at 5221: +0, +1, +2 the X, Y, Z offsets, +19 the rotation in radians.
 */
public class MachState
    {
    private final Map<Integer, Double> m_Params  = new ConcurrentHashMap<>();
    private volatile double[]          m_AxisPos = new double[3];

    public MachState()
        {
        final Properties defaults = new Properties();
        //
        try (InputStream in = MachState.class.getResourceAsStream("MachState.properties"))
            {
            defaults.load(in);
            }
        catch (final IOException e)
            {
            throw new UncheckedIOException(e);
            }
        //
        defaults.forEach((number, value) -> setParam(Integer.parseInt((String) number), Double.parseDouble((String) value)));
        }

    public double getParamDouble(final int number)
        {
        return m_Params.getOrDefault(number, 0.0);
        }

    public boolean getParamBoolean(final int number)
        {
        return getParamDouble(number) != 0.0;
        }

    public void setParam(final int number, final double value)
        {
        m_Params.put(number, value);
        }

    public void setParam(final int number, final boolean value)
        {
        setParam(number, value ? 1.0 : 0.0);
        }

    public int getWorkOffsetBaseIndex()
        {
        return 5221;
        }

    public double[] getAxisPos()
        {
        return m_AxisPos.clone();
        }

    public void setAxisPos(final double[] axisPos)
        {
        m_AxisPos = axisPos.clone();
        }

    /**
     * Machine to local: R(-rotation) * (machine - offset) in XY, Z less its offset.
     */
    public double[] axisToLocal(final double[] axis)
        {
        final int    base     = getWorkOffsetBaseIndex();
        final double rotation = getParamDouble(base + 19);
        final double dx       = axis[0] - getParamDouble(base);
        final double dy       = axis[1] - getParamDouble(base + 1);
        //
        return new double[] {
                Math.cos(rotation) * dx + Math.sin(rotation) * dy,
                -Math.sin(rotation) * dx + Math.cos(rotation) * dy,
                axis[2] - getParamDouble(base + 2) };
        }

    /**
     * Local to machine, the inverse of axisToLocal.
     */
    public double[] localToAxis(final double[] local)
        {
        final int    base     = getWorkOffsetBaseIndex();
        final double rotation = getParamDouble(base + 19);
        //
        return new double[] {
                getParamDouble(base) + Math.cos(rotation) * local[0] - Math.sin(rotation) * local[1],
                getParamDouble(base + 1) + Math.sin(rotation) * local[0] + Math.cos(rotation) * local[1],
                getParamDouble(base + 2) + local[2] };
        }

    /**
     * Moves the work offset so that the current position reads value on that axis, the other
     * axes reading as before.
     */
    public void setWorkOffsetFromLocal(final int axis, final double value)
        {
        final int      base    = getWorkOffsetBaseIndex();
        final double[] axisPos = m_AxisPos;
        final double[] local   = axisToLocal(axisPos);
        local[axis] = value;
        // offset + R * local is where local reads; the new offset takes the difference to here.
        final double[] reads = localToAxis(local);
        //
        for (int i = 0; i < 3; i++)
            {
            setParam(base + i, axisPos[i] + getParamDouble(base + i) - reads[i]);
            }
        }
    }
