package obladex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.obladex.plugin.ConnectionState;

import obladex.gcode.MachState;

/**
 * The machine controller: the machine state, the motors, and the G-code interpreter that runs
 * scripts on them.
 */
public class MachController
    {
    /**
     * A word: a letter and a number, with or without a space between, right after the previous
     * word. The number may have an exponent, as Java prints a double.
     */
    private static final Pattern WORD = Pattern.compile("\\G\\s*([A-Za-z])\\s*([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[Ee][-+]?\\d+)?)\\s*");

    public final MachState       m_MachState       = new MachState();
    public final MotorController m_MotorController = new MotorController();
    //
    private volatile boolean     m_Stop;
    private double[]             m_ProbedPosition;
    // G0 or G31; the motion mode holds across lines and scripts.
    private int                  m_MotionMode;

    public MachState getMachState()
        {
        return m_MachState;
        }

    public ConnectionState getConnectionState()
        {
        return ConnectionState.SIMULATION;
        }

    /**
     * A running execute stops within one step and returns an error.
     */
    public void stopCycle()
        {
        m_Stop = true;
        }

    public void syncMachStateWithMotorPositions()
        {
        m_MachState.setAxisPos(m_MotorController.m_Simulator.getPosition());
        }

    /**
     * The machine position where the last script's G31 made contact; null where it made none.
     */
    public double[] getProbedPosition()
        {
        return m_ProbedPosition;
        }

    /**
     * Runs a script: G90, G0, G31, F, X, Y, Z in local coordinates, M2; ';' starts a comment.
     *
     * @return null on success, else the error text
     */
    public String execute(final String script)
        {
        m_Stop           = false;
        m_ProbedPosition = null;
        //
        for (final String line : script.split("\n"))
            {
            final String   code   = line.split(";", 2)[0];
            final Matcher  word   = WORD.matcher(code);
            final double[] target = m_MachState.axisToLocal(m_MotorController.m_Simulator.getPosition());
            boolean        move   = false;
            boolean        end    = false;
            int            read   = 0;
            //
            while (word.find())
                {
                read = word.end();
                //
                final char   letter = Character.toUpperCase(word.group(1).charAt(0));
                final double value  = Double.parseDouble(word.group(2));
                //
                if (letter == 'G' && (value == 0 || value == 31))
                    {
                    m_MotionMode = (int) value;
                    }
                else if (letter == 'X' || letter == 'Y' || letter == 'Z')
                    {
                    target[letter - 'X'] = value;
                    move = true;
                    }
                else if (letter == 'M' && value == 2)
                    {
                    end = true;
                    }
                else if (!(letter == 'G' && value == 90) && letter != 'F')
                    {
                    // F is taken, but the simulation moves at its own pace.
                    return "Unsupported word " + letter + word.group(2) + " in: " + line;
                    }
                }
            //
            if (!code.substring(read).isBlank())
                {
                return "Cannot read: " + line;
                }
            //
            if (move)
                {
                final double[] contact = m_MotorController.m_Simulator.move(m_MachState.localToAxis(target), m_MotionMode == 31, () -> m_Stop);
                //
                if (m_MotionMode == 31)
                    {
                    m_ProbedPosition = contact;
                    }
                syncMachStateWithMotorPositions();
                }
            //
            if (m_Stop)
                {
                return "Cycle stopped";
                }
            if (end)
                {
                break;
                }
            }
        return null;
        }
    }
