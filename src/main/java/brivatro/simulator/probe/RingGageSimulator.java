/*
 * Simulates a ring gauge bore. The probe touches when its tip circle, shifted from the given
 * position by an offset, reaches the bore wall, or when it drops below the gauge bottom. The
 * constructor fixes the probe radius and offset and the gauge centre and diameter, and builds the
 * drawn shapes once. setProbeRotation flips the offset for both getProbeState and renderAll, which
 * keeps the hit test and the drawn probe aligned.
 */
package brivatro.simulator.probe;

import com.obladex.opengl.GL;
import com.obladex.opengl.GLShape;

import java.util.LinkedList;

import brivatro.simulator.ProbeSimulator;

//==============================================================================

public class RingGageSimulator implements ProbeSimulator {
	
	public static final double RING_GAGE_X          = 40;
	public static final double RING_GAGE_Y          = 30;
	public static final double RING_GAGE_SIZE       = 20;
	public static final double RING_GAGE_OUT_SIZE   = 30;
	public static final double RING_GAGE_BOTTOM     = 0;
	public static final double RING_GAGE_TOP        = 10;
	
	public double m_GaugeDiameter;
	public double m_GaugeCenterX;
	public double m_GaugeCenterY;
	double ox;
	double oy;
	
	public double m_OffsetX;
	public double m_OffsetY;
	public double m_Radius;
	/**
	 * When true, the probe offsets are subtracted instead of added.
	 */
	public boolean m_Rotated180;
	
	
	private LinkedList<GLShape> m_Shapes = new LinkedList<>();
	
	
	public void setProbeRotation(boolean rotated180) {
		m_Rotated180 = rotated180;
	}
	
	
	public RingGageSimulator() {
		this(RING_GAGE_X, RING_GAGE_Y, RING_GAGE_SIZE);
	}
	
	
	public RingGageSimulator(double gaugeCenterX, double gaugeCenterY, double gaugeDiameter) {
		m_Radius = 3.0;
		m_OffsetX = 1.0;
		m_OffsetY = 0.5;
		
		m_GaugeCenterX = gaugeCenterX;
		m_GaugeCenterY = gaugeCenterY;
		m_GaugeDiameter = gaugeDiameter;
		
		// The ring is drawn as inner and outer walls of radius 10 and 15 and height 10, with flat
		// rings closing it at Z 0 and Z 10. These sizes stay fixed whatever gaugeDiameter is
		// passed.
		m_Shapes.clear();
		float RG_H = 10.0f;
		float RG_R1 = 10.0f;
		float RG_R2 = 15.0f;
		int RG_N    = 32;
		m_Shapes.add(GLShape.createCylinder(RG_R1, RG_R1, RG_H,      RG_N, 1));
		m_Shapes.add(GLShape.createCylinder(RG_R2, RG_R2, RG_H,      RG_N, 1));
		m_Shapes.add(GLShape.createRing    (RG_R1, RG_R2, 0,    RG_N));
		m_Shapes.add(GLShape.createRing    (RG_R1, RG_R2, RG_H, RG_N));
	}
	
	
	
	@Override public boolean getProbeState(double[] pos) {
		double x     = pos[0];
		double y     = pos[1];
		
		double sign = m_Rotated180 ? -1 : +1;
		
		x += m_OffsetX*sign;
		y += m_OffsetY*sign;
		
		x -= m_GaugeCenterX;
		y -= m_GaugeCenterY;
		
		double dist = Math.sqrt(x*x+y*y);
		// Any Z below the bottom counts as touching, whatever the XY distance.
		if(pos[2] < RING_GAGE_BOTTOM) {
			return true;
		} else {
			// The probe touches when the tip circle reaches the bore: with diameter 20 and radius
			// 3, that is from distance 7 on.
			if(dist + m_Radius    >= m_GaugeDiameter/2) return true;
			return false;
		}
	} //getProbeState()
	
	
	@Override public void renderAll(GL gl, double[] pos) {
		
		gl.glEnable(GL.GL_COLOR_MATERIAL);
		gl.glPushMatrix();
		gl.glColor3f(0.6f,0.8f,0.9f);
		
		gl.glTranslatef((float) m_GaugeCenterX, (float) m_GaugeCenterY, 0.0f);
		
		for(GLShape shape : m_Shapes) {
			shape.render(gl);
		}
		
		gl.glPopMatrix();
		
		ProbeSimulator.renderProbe(gl, m_Radius, pos, m_OffsetX, m_OffsetY, m_Rotated180);
		
	} //renderAll()
	
	
	@Override public double[] getStartPos() {
		// Builds a new array on each call. From (42, 27) with the offsets added, the centre is 3
		// and -2.5 off the gauge, a distance of about 3.9. Adding radius 3 gives 6.9, which is
		// under 10, so the start does not touch.
		return new double[] {42,27,RING_GAGE_TOP +  5.0};
	}
	
	
	//==============================================================================
	
	
} //class RingGageSimulator
