package obladex;

import brivatro.simulator.Simulator;

/**
 * Drives the motors; in simulation, the simulated machine.
 */
public class MotorController
    {
    public final Simulator m_Simulator = new Simulator();
    }
