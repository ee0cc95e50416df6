package brivatro.simulator;

import java.util.function.BooleanSupplier;

//==============================================================================

/**
 * The simulated machine: the tool position in machine coordinates and the probe simulator that
 * G31 moves test for contact. Moves go in steps of at most 0.1 mm with a pause of 1 ms a step,
 * so a run can be watched and cancelled.
 */
public class Simulator {
	
	private static final double STEP      = 0.1;
	private static final double PRECISION = 1e-6;
	
	
	private volatile double[]       m_Position      = new double[3];
	private volatile ProbeSimulator m_ProbeSimulator;
	
	
	public ProbeSimulator getProbeSimulator() {
		return m_ProbeSimulator;
	}
	
	
	public void setProbeSimulator(ProbeSimulator probeSimulator) {
		m_ProbeSimulator = probeSimulator;
	}
	
	
	public double[] getPosition() {
		return m_Position.clone();
	}
	
	
	/**
	 * Moves the tool toward target, stopping early once stop answers true. A probe move stops
	 * where the probe simulator first reports contact, found by bisection between the last free
	 * step and the first touching one, and returns that position; otherwise null.
	 */
	public double[] move(double[] target, boolean probe, BooleanSupplier stop) {
		ProbeSimulator probeSimulator = probe ? m_ProbeSimulator : null;
		double[]       from           = m_Position;
		int            steps          = (int) Math.ceil(distance(from, target)/STEP);
		
		for(int i = 1;i <= steps;i++) {
			if(stop.getAsBoolean()) return null;
			
			double[] next = between(from, target, (double) i/steps);
			if(probeSimulator != null && probeSimulator.getProbeState(next)) {
				double[] free = m_Position;
				while(distance(free, next) > PRECISION) {
					double[] middle = between(free, next, 0.5);
					if(probeSimulator.getProbeState(middle)) {
						next = middle;
					} else {
						free = middle;
					}
				}
				m_Position = next;
				return next.clone();
			}
			m_Position = next;
			
			try {
				Thread.sleep(1);
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		} //for i
		return null;
	} //move()
	
	
	private static double[] between(double[] a, double[] b, double t) {
		return new double[] { a[0] + (b[0]-a[0])*t, a[1] + (b[1]-a[1])*t, a[2] + (b[2]-a[2])*t };
	}
	
	
	private static double distance(double[] a, double[] b) {
		return Math.sqrt(sqr(b[0]-a[0]) + sqr(b[1]-a[1]) + sqr(b[2]-a[2]));
	}
	
	
	private static double sqr(double a) {
		return a*a;
	}
	
	
	//==============================================================================
	
	
} //class Simulator
