/*
 * Simulates probing a stock edge or, on axis 2, the top of a rotated gage block. It answers
 * whether a probe at a given position touches, and draws the scene. The constructor fixes the
 * axis, the cosine and sine of the block rotation, and a start position. getProbeState and
 * renderAll both branch on that axis and share the geometry in the constants. getStartPos hands
 * back the position computed once.
 */
package brivatro.simulator.probe;

import com.obladex.opengl.GL;
import com.obladex.opengl.GLShape;

import brivatro.simulator.ProbeSimulator;

//==============================================================================

public class EdgeProbingSimulator implements ProbeSimulator {
	
	
	private static final double GAGE_BLOCK_XSIZE   = 30;
	private static final double GAGE_BLOCK_YSIZE   = 30;
	private static final double GAGE_BLOCK_ZSIZE   = 10;
	private static final double GAGE_BLOCK_ROTATION = 5;
	
	
	private static final double STOCK_X            =  80;
	private static final double STOCK_Y            =  60;
	private static final double STOCK_Z            =  20;
	private static final double STOCK_XSIZE        =  60;
	private static final double STOCK_YSIZE        =  40;
	private static final double STOCK_ZSIZE        =  20;
	
	
	private double m_COS;
	private double m_SIN;
	private double[] m_StartPos;
	private int    m_Axis;
	
	
	/**
	 * Only axis 0 or 1 takes edge as a sign on X or Y. Any other axis leaves both at zero, so the
	 * start stays over the stock centre.
	 */
	public EdgeProbingSimulator(int axis, int edge, double thickness) {
		int x       = 0;
		int y       = 0;
		m_Axis = axis;
		switch (axis) {
			case 0:
				x = edge;
				break;
			case 1:
				y = edge;
				break;
		}
		m_COS = Math.cos(Math.toRadians(GAGE_BLOCK_ROTATION));
		m_SIN = Math.sin(Math.toRadians(GAGE_BLOCK_ROTATION));
		// Example: axis 0 with edge 1 gives X = 80 - 66 = 14, which is 6 beyond the stock size.
		// Axis 2 lifts Z from 20 to 70.
		m_StartPos = new double[] {
			(STOCK_X - ((STOCK_XSIZE+6.0)*x)),
			(STOCK_Y - ((STOCK_YSIZE+6.0)*y)),
			(STOCK_Z + ((m_Axis == 2) ? (GAGE_BLOCK_ZSIZE+40) : 0.0))
		};
	}
	
	
	@Override public boolean getProbeState(double[] pos) {
		if(m_Axis == 2) {
			if(!TouchPlateSimulator.rectCircInterset(STOCK_X,STOCK_Y,GAGE_BLOCK_XSIZE,GAGE_BLOCK_YSIZE,m_COS,m_SIN,pos[0],pos[1],3.0)) return false;
			// Touches below Z 60, which is the stock Z plus the block height plus 30.
			if(pos[2] < STOCK_Z+(GAGE_BLOCK_ZSIZE+30)) return true;
			return false;
		} else {
			// The stock is unrotated (COS 1, SIN 0). The probe centre is shifted +1 in X and +0.5
			// in Y, as renderAll draws it, and it touches below the stock top at 40.
			if(!TouchPlateSimulator.rectCircInterset(STOCK_X,STOCK_Y,STOCK_XSIZE,STOCK_YSIZE,   1,0,pos[0]+1.0,pos[1]+0.5,3.0)) return false;
			if(pos[2] < (STOCK_Z+STOCK_ZSIZE)) return true;
			return false;
		}
	} //getProbeState()
	
	
	@Override public void renderAll(GL gl, double[] pos) {
		
		gl.glEnable(GL.GL_COLOR_MATERIAL);
		if(m_Axis == 2) {
			gl.glPushMatrix();
			gl.glColor3f(0.58f, 0.55f, 0.66f);
			
			// The block is lifted 30 above the stock Z and turned by the same 5 degrees that give
			// m_COS and m_SIN in the hit test.
			gl.glTranslatef((float) STOCK_X, (float) STOCK_Y, (float) (STOCK_Z + 30));
			gl.glRotatef((float) GAGE_BLOCK_ROTATION, 0.0f,0.0f,1.0f);
			GLShape.createCuboid((float)GAGE_BLOCK_XSIZE, (float)GAGE_BLOCK_YSIZE, (float)GAGE_BLOCK_ZSIZE).render(gl);
			
			gl.glPopMatrix();
		}
		
		gl.glEnable(GL.GL_COLOR_MATERIAL);
		gl.glPushMatrix();
		gl.glColor3f(0.5f,0.5f,0.5f);
		
		gl.glTranslatef((float) STOCK_X, (float) STOCK_Y, (float) STOCK_Z);
		GLShape.createCuboid((float)STOCK_XSIZE, (float)STOCK_YSIZE, (float)STOCK_ZSIZE).render(gl);
		
		gl.glPopMatrix();
		
		ProbeSimulator.renderProbe(gl, 3.0, pos, 1.0, 0.5, false);
		
	} //renderAll()
	
	
	/**
	 * Returns the stored array itself, so a caller that changes it changes every later start
	 * position.
	 */
	@Override public double[] getStartPos() {
		return m_StartPos;
	}
	
	
	//==============================================================================
	
	
}
