/*
 * Simulates a touch plate lying on a corner of a stock block, probed by a cylindrical tool. The
 * constructor reads plate edge, thickness and tool size from machine parameters, places the plate
 * by corner and rotation, and precomputes the start position. getProbeState tests the tool circle
 * against the rotated plate with rectCircInterset, which EdgeProbingSimulator also calls, and then
 * checks height. renderAll draws the plate, the stock and the tool.
 */
package brivatro.simulator.probe;

import obladex.gcode.MachState;
import com.obladex.opengl.GL;
import com.obladex.opengl.GLShape;

import obladex.TouchPlateProbing;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import brivatro.simulator.ProbeSimulator;

//==============================================================================

public class TouchPlateSimulator implements ProbeSimulator {
	
	
	protected static final double TOUCH_PLATE_XSIZE = 27;
	protected static final double TOUCH_PLATE_YSIZE = 27;
	protected static final double TOUCH_PLATE_ZSIZE = 6;
	protected static final double TOUCH_PLATE_EDGE_OFFSET = 10;
	protected static final double TOUCH_PLATE_THICNESS_OFFSET = 9;
	
	
	protected static final double STOCK_X         =  80.000;
	protected static final double STOCK_Y         =  60.000;
	protected static final double STOCK_Z         =  20.000;
	protected static final double STOCK_XSIZE     =  60.000;
	protected static final double STOCK_YSIZE     =  40.000;
	protected static final double STOCK_ZSIZE     =  20.000;
	protected static final double STOCK_ROTATION  =  2.0;
	
	
	protected double m_PositionX;
	protected double m_PositionY;
	protected double m_PositionZ;
	protected double m_Rotation;
	protected double m_XSize;
	protected double m_YSize;
	protected double m_ZSize;
	protected double m_COS;
	protected double m_SIN;
	protected double m_Radius;
	
	protected double[] m_StartPos;
	
	
	public TouchPlateSimulator(TouchPlateProbing.Corner corner, MachState machineState, double rotation) {
		
		double startDirX;
		double startDirY;
		
		// The corner gives signs that point from the start toward the stock. The plate is placed
		// against them, and the start lies further out.
		switch(corner) {
		case BOTTOM_RIGHT:
			startDirX = -1.0;
			startDirY =  1.0;
			break;
		case TOP_RIGHT:
			startDirX = -1.0;
			startDirY = -1.0;
			break;
		case TOP_LEFT:
			startDirX =  1.0;
			startDirY = -1.0;
			break;
		case BOTTOM_LEFT:
			startDirX =  1.0;
			startDirY =  1.0;
			break;
		default:
			throw new IllegalArgumentException("BUG");
		}
		
		m_Rotation = rotation;
		
		m_COS = Math.cos(Math.toRadians(m_Rotation));
		m_SIN = Math.sin(Math.toRadians(m_Rotation));
		
		double plateEdge = machineState.getParamDouble(15207);
		// This rotates the vector (plateEdge, plateEdge); at rotation 0, ox = oy = plateEdge.
		double ox = m_COS*plateEdge - m_SIN*plateEdge;
		double oy = m_SIN*plateEdge + m_COS*plateEdge;
		
		double tickness = machineState.getParamDouble(15208);
		double rtickness = tickness/2;
		// Example: BOTTOM_LEFT at rotation 0 with plate edge 0 puts the plate centre at (47, 47),
		// which is 33 left of and 13 below the stock centre.
		m_PositionX = STOCK_X                            - (startDirX*(33.0 + ox));
		m_PositionY = STOCK_Y                            - (startDirY*(13.0 + oy));
		// The plate rests on the stock: its centre half the thickness above the stock top. With
		// tickness 8 it sits at 44, and with m_ZSize 4 it touches at 48.
		m_PositionZ = STOCK_Z + STOCK_ZSIZE + rtickness;
		
		m_XSize = TOUCH_PLATE_XSIZE;
		m_YSize = TOUCH_PLATE_YSIZE;
		m_ZSize = tickness/2;
		
		// Half of parameter 15211 serves both as the hit circle radius and as the drawn tool
		// radius.
		m_Radius = machineState.getParamDouble(15211)/2;
		
		// ax and ay are the start offset from the plate centre in the plate frame, and they are
		// rotated into machine axes below. In the example above both are -27, so the start lies at
		// (20, 20).
		double ax =  startDirX*(-m_XSize + ox);
		double ay =  startDirY*(-m_YSize + oy);
		
		// Start Z is tickness/2 + 4 above m_PositionZ. With tickness 8 that is 52, which is 4
		// above the touch height.
		m_StartPos = new double[]{m_PositionX + (m_COS*(ax) - m_SIN*(ay)), m_PositionY + (m_SIN*(ax) + m_COS*(ay)),  m_PositionZ+rtickness+4};
		
	} //TouchPlateSimulator()
	
	
	
	private static double sqr(double a) {
		return a*a;
	}
	
	
	/**
	 * Rotates the offset by the negative rectangle angle into the rectangle frame, and abs folds
	 * it into one quadrant. As a result, xsize and ysize act as half extents from (cx, cy).
	 */
	public static boolean rectCircInterset(double cx, double cy, double xsize, double ysize, double COS, double SIN, double x, double y, double r) {
		double dx;
		double dy;
		dx = x-cx;
		dy = y-cy;
		double dnx  = Math.abs( COS*dx + SIN*dy);
		double dny  = Math.abs(-SIN*dx + COS*dy);
		
		if(dnx  > xsize+r) {
			return false;
		}
		if(dny  > ysize+r) {
			return false;
		}
		// Inside the band along one axis, and within reach on the other, the circle overlaps an
		// edge.
		if(dnx  < xsize) {
			return true;
		}
		if(dny  < ysize) {
			return true;
		}
		// Only the corner region remains. Contact requires the corner distance to be at most r.
		// With xsize 5, ysize 1 and r 1, the point (5.6, 1.6) gives 0.72, a hit, while (5.8, 1.8)
		// gives 1.28, a miss.
		double d = sqr(dnx -xsize)+
				   sqr(dny -ysize);
		if(d  <= sqr(r)) {
			return true;
		}
		return false;
	} //rectCircInterset()
	
	
	
	
	@Override public boolean getProbeState(double[] pos) {
		if(!rectCircInterset(m_PositionX,m_PositionY, m_XSize, m_YSize, m_COS, m_SIN, pos[0], pos[1], m_Radius)) return false;
		// The height test includes equality, so the tool already touches at exactly m_PositionZ +
		// m_ZSize.
		if(pos[2] <= m_PositionZ + m_ZSize){
			return true;
		}
		return false;
	} //getProbeState()
	
	
	private void renderTool(GL gl, double[] pos, double radius) {
		
		
		
		gl.glPushMatrix();
		// Draws a cylinder of length 100 standing on pos, capped by disks at its tip and its top.
		gl.glTranslatef((float)pos[0],(float)pos[1],(float)pos[2]);
		
		gl.glColor3f(0.82352942f, 0.62352943f, 0.03529412f);
		
		float R = (float) radius;
		float L = 100;
		int   N = 32;
		
		GLShape.createCylinder(R, R, L, N, 1).render(gl);
		
		GLShape.createDisk(R, -1, N).render(gl);
		
		gl.glTranslatef(0, 0, L);
		
		GLShape.createDisk(R, N).render(gl);
		
		gl.glPopMatrix();
		
	} //renderTool()
	
	
	
	
	private static float[] toFloatArray(List<Float> list) {
		float[] a = new float[list.size()];
		for(int i = 0;i < list.size();i++) {
			// Unboxing means a null entry throws NullPointerException.
			a[i] = list.get(i);
		}
		return a;
	}
	
	private static short[] toShortArray(List<Short> list) {
		short[] a = new short[list.size()];
		for(int i = 0;i < list.size();i++) {
			a[i] = list.get(i);
		}
		return a;
	}
	
	
	private GLShape readSTL(InputStream is) {
		byte[] bytes = null;
		try {
			bytes = is.readAllBytes();
		} catch(IOException e) {
			e.printStackTrace();
			// On a read failure the trace is printed and null is returned, so callers must handle
			// a null shape.
			return null;
		}
		
		ByteBuffer buff = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		
		// Binary STL starts with an 80-byte header and a 32-bit triangle count. Each triangle
		// follows as a normal and three vertices, all floats, plus a 2-byte attribute. A file
		// shorter than its count claims makes the buffer reads throw.
		buff.position(80);
		
		int nTriangle = buff.getInt();
		
		
		List<Float>   listVertex   = new ArrayList<>();
		List<Float>   listNormal   = new ArrayList<>();
		List<Short>   listIndex    = new ArrayList<>();
		
		float nx, ny, nz;
		float vx, vy, vz;
		short i0;
		
		i0 = 0;
		for(int i = 0;i < nTriangle;i++) {
			nx = buff.getFloat();
			ny = buff.getFloat();
			nz = buff.getFloat();
			for(int v = 0;v < 3;v++) {
				vx = buff.getFloat();
				vy = buff.getFloat();
				vz = buff.getFloat();
				listVertex.add(vx);
				listVertex.add(vy);
				listVertex.add(vz);
				
				// The facet normal is copied to each of its three vertices, so no vertex is
				// shared. The short indices simply count up 0, 1, 2 and so on.
				listNormal.add(nx);
				listNormal.add(ny);
				listNormal.add(nz);
			} //loop v
			
			listIndex.add(i0++);
			listIndex.add(i0++);
			listIndex.add(i0++);
			
			// skip the 2-byte attribute field
			buff.position(buff.position() + 2);
			
		} //for i
		
		float[] vertices = toFloatArray(listVertex);
		float[] normals  = toFloatArray(listNormal);
		short[] indices  = toShortArray(listIndex);
		
		
		return new GLShape(GL.GL_TRIANGLES, vertices, normals, indices);
	}
	
	
	
	@Override public void renderAll(GL gl, double[] pos) {
		gl.glEnable(GL.GL_COLOR_MATERIAL);
		
		
		gl.glColor3f(0.6f,0.8f,0.9f);
		gl.glPushMatrix();
		gl.glTranslatef((float) m_PositionX, (float) m_PositionY, (float) m_PositionZ);
		gl.glRotatef((float) m_Rotation, 0.0f,0.0f,1.0f);
		gl.glPopMatrix();
		
		
		gl.glPushMatrix();
		gl.glColor3f(0.6f,0.8f,0.9f);
		
		// The plate is drawn at its centre and turned by m_Rotation about Z, the same frame
		// rectCircInterset uses.
		gl.glTranslatef((float) m_PositionX, (float) m_PositionY, (float) m_PositionZ);
		gl.glRotatef((float) m_Rotation, 0.0f,0.0f,1.0f);
		
		GLShape.createCuboid((float)m_XSize, (float)m_YSize, (float)m_ZSize).render(gl);
		
		gl.glPopMatrix();
		
		gl.glEnable(GL.GL_COLOR_MATERIAL);
		gl.glPushMatrix();
		gl.glColor3f(0.5f,0.5f,0.5f);
		
		gl.glTranslatef((float) STOCK_X, (float) STOCK_Y, (float) STOCK_Z);
		gl.glRotatef((float) m_Rotation, 0.0f,0.0f,1.0f);
		GLShape.createCuboid((float)STOCK_XSIZE, (float)STOCK_YSIZE, (float)STOCK_ZSIZE).render(gl);
		
		gl.glPopMatrix();
		
		renderTool(gl, pos, m_Radius);
		
	} //renderAll()
	
	
	@Override public double[] getStartPos() {
		return m_StartPos;
	}
	
	/**
	 * Prints a text map of rectCircInterset hits, marked o, on a grid with step 0.2. X runs from
	 * -12 to 12 and Y from 8 down to -8. The rectangle is centred at (-2, -2), has half extents 5
	 * by 1 and is turned 20 degrees, with radius 1.
	 */
	public static void mainx(String...args) {
		double cx = -2;
		double cy = -2;
		double xsize =  5;
		double ysize =  1;
		int r = 1;
		double a = Math.toRadians(20);
		
		double y = 8;
		while(y > -8) {
			System.out.printf("%1.1f  ",y);
			double x = -12;
			while(x < 12) {
				if(rectCircInterset(cx, cy, xsize, ysize, Math.cos(a), Math.sin(a), 
						x, y, r)) {
					System.out.print(" o");
				} else {
					System.out.print(" .");
				}
				x += 0.2;
			}
			System.out.println();
			y -= 0.2;
		}
		
		
	}
	
	//==============================================================================
	
	
}
