package brivatro.simulator;

import com.obladex.opengl.GL;
import com.obladex.opengl.GLShape;

//==============================================================================

/**
 * A simulated probe: the Simulator asks it for contact during G31 moves, the display has it draw
 * its scene.
 */
public interface ProbeSimulator {
	
	
	/**
	 * True where the tool or probe at machine position pos touches.
	 */
	boolean getProbeState(double[] pos);
	
	
	void renderAll(GL gl, double[] pos);
	
	
	double[] getStartPos();
	
	
	/**
	 * Draws the probe with its tip of that radius at pos + (offsetX, offsetY), the offset negated
	 * when the probe is turned 180 degrees, and the stylus rising from the tip.
	 */
	static void renderProbe(GL gl, double radius, double[] pos, double offsetX, double offsetY, boolean rotated180) {
		double sign = rotated180 ? -1 : +1;
		
		gl.glPushMatrix();
		gl.glColor3f(0.8f, 0.2f, 0.2f);
		gl.glTranslatef((float) (pos[0] + offsetX*sign), (float) (pos[1] + offsetY*sign), (float) pos[2]);
		
		GLShape.createDisk((float) radius, 32).render(gl);
		GLShape.createCylinder(1.0f, 1.0f, 30.0f, 16, 1).render(gl);
		
		gl.glPopMatrix();
	} //renderProbe()
	
	
	//==============================================================================
	
	
} //interface ProbeSimulator
