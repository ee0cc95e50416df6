/*
 * Runs scripts through MachController and checks the Simulator's position. It covers how words are
 * read, that an error leaves the tool where it stood, that the motion mode holds across scripts,
 * and that G31 without contact is no error.
 */
package obladex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import brivatro.simulator.probe.RingGageSimulator;

/**
 * The G-code that touch plate probing writes, as the interpreter reads it.
 */
class MachControllerTest
    {
    private final MachController m_MachController = new MachController();

    private double[] position()
        {
        return m_MachController.m_MotorController.m_Simulator.getPosition();
        }

    @Test
    void readsTouchingWordsExponentsAndCommentsUpToM2()
        {
        // Covers words with no space between them (G90G0), 2.5E1 = 25, -3.5E-1 = -0.35, and text
        // after ';' being dropped. M2 ends the script, so G0 X 50 never runs.
        assertNull(m_MachController.execute("G90G0 X 1.5Y 2.5E1Z-3.5E-1 ; X 99\n;\nM2\nG0 X 50\n"));
        assertArrayEquals(new double[] { 1.5, 25, -0.35 }, position(), 1e-9);
        //
        assertNotNull(m_MachController.execute("G0 X 2 Q\n"));
        assertNotNull(m_MachController.execute("G1 X 2\n"));
        // Both errors returned before any move, so X is still 1.5 from the first script.
        assertEquals(1.5, position()[0], 1e-9);
        }

    @Test
    void motionModeHoldsAcrossLinesAndScripts()
        {
        m_MachController.m_MotorController.m_Simulator.setProbeSimulator(new RingGageSimulator());
        // G0 passes through the ring wall; the G31 that follows stops at the bore.
        assertNull(m_MachController.execute("G0 X 42 Y 27 Z 5\n"));
        // A line with only G31 changes the mode without moving; the next script's lines then
        // probe.
        assertNull(m_MachController.execute("G31\n"));
        assertNull(m_MachController.execute("X 42\nX 60\n"));
        assertEquals(45.538, m_MachController.getProbedPosition()[0], 1e-3);
        }

    @Test
    void probeMoveWithoutContactIsNoError()
        {
        // No probe simulator is set, so the G31 move runs to its end without contact and the G0
        // line runs after it.
        assertNull(m_MachController.execute("G31 X 3\nG0 X 4\n"));
        assertNull(m_MachController.getProbedPosition());
        assertEquals(4, position()[0], 1e-9);
        }
    }
