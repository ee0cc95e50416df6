/*
 * Runs each probe simulator through a real MachController. The simulator is set on the Simulator,
 * a positioning script runs, then a G31 script, and the recorded contact is compared with the
 * expected machine position. Alongside, RingGageSimulator.getProbeState and the static helpers of
 * TouchPlateSimulator are called directly. JUnit makes a new instance for each test, so position
 * and motion mode carry over only between scripts within one test.
 */
package brivatro.simulator.probe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import brivatro.simulator.ProbeSimulator;
import obladex.MachController;

//==============================================================================

/**
 * The probe simulators, set on the Simulator by a caller and probed through G-code.
 */
class ProbeSimulatorsTest {
	
	
	private final MachController m_MachController = new MachController();
	
	
	/**
	 * Both scripts must run without error. The result is the contact of the last G31 line in
	 * machine coordinates, or null where that line made none.
	 */
	private double[] probe(ProbeSimulator probeSimulator, String start, String probe) {
		m_MachController.m_MotorController.m_Simulator.setProbeSimulator(probeSimulator);
		assertNull(m_MachController.execute(start + "\n"));
		assertNull(m_MachController.execute(probe + "\n"));
		return m_MachController.getProbedPosition();
	} //probe()
	
	
	@Test void ringGageStopsAtTheBoreWithTheProbeAsItIsAndTurned() {
		RingGageSimulator ringGage = new RingGageSimulator();
		// Moving along +X from 42 towards 60 stops at 45.538. Bisection narrows contact to within
		// 1e-6, well inside the 1e-3 tolerance.
		assertEquals(45.538, probe(ringGage, "G90 G0 X 42 Y 27 Z 5", "G31 X 60")[0], 1e-3);
		
		// The same move with the probe turned gives contact 1.524 further along X, at 47.062.
		ringGage.setProbeRotation(true);
		assertEquals(47.062, probe(ringGage, "G0 X 42 Y 27 Z 5", "G31 X 60")[0], 1e-3);
	}
	
	
	@Test void ringGageCountsTouchingAtExactlyTheBoreAllRound() {
		RingGageSimulator ringGage = new RingGageSimulator();
		// Both points lie exactly on the bore at the same Y, on opposite sides, and both must
		// count as touching.
		assertTrue(ringGage.getProbeState(new double[] {46, 29.5, 5}));
		assertTrue(ringGage.getProbeState(new double[] {32, 29.5, 5}));
	}
	
	
	@Test void edgeProbingStopsAtTheStockFacesAndTheGageBlock() {
		// From X 14 moving in +X, the contact must be at X 16 while Y and Z stay as they were.
		assertArrayEquals(new double[] {16, 60, 20}, probe(new EdgeProbingSimulator(0, 1, 0), "G90 G0 X 14 Y 60 Z 20", "G31 X 80"), 1e-5);
		assertArrayEquals(new double[] {80, 16.5, 20}, probe(new EdgeProbingSimulator(1, 1, 0), "G0 X 80 Y 14 Z 20", "G31 Y 80"), 1e-5);
		
		EdgeProbingSimulator gageBlock = new EdgeProbingSimulator(2, 1, 0);
		// The simulator's start position is checked first; the script goes there, then probes down
		// and stops at Z 60.
		assertArrayEquals(new double[] {80, 60, 70}, gageBlock.getStartPos());
		assertArrayEquals(new double[] {80, 60, 60}, probe(gageBlock, "G0 Z 70\nG0 X 80 Y 60", "G31 Z 0"), 1e-5);
	}
	
	
	@Test void rectCircIntersetHitsWithinTheRadiusOfTheRectangle() {
		assertTrue(TouchPlateSimulator.rectCircInterset(0, 0, 5, 1, 1, 0, 6, 0, 1));
		// Changing the last point from (6, 0) to (5.8, 1.8) with the other arguments kept turns a
		// hit into a miss.
		assertFalse(TouchPlateSimulator.rectCircInterset(0, 0, 5, 1, 1, 0, 5.8, 1.8, 1));
		
		PrintStream out = System.out;
		ByteArrayOutputStream map = new ByteArrayOutputStream();
		// Standard output is captured so that mainx's printout can be searched. The finally block
		// restores it even if mainx throws.
		System.setOut(new PrintStream(map));
		try {
			TouchPlateSimulator.mainx();
		} finally {
			System.setOut(out);
		}
		// Only checks that the captured text contains this fragment.
		assertTrue(map.toString().contains(" . o o"));
	}
	
	
	//==============================================================================
	
	
} //class ProbeSimulatorsTest
