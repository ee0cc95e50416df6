package com.obladex.opengl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the maker's OpenGL binding; no renderer is rebuilt. It keeps a real model-view
 * matrix stack and draws triangle outlines in the current colour on the Graphics2D handed to it,
 * as a top view: X right, Y up, Z dropped.
 */
public class GL
    {
    public static final int GL_TRIANGLES      = 0x0004;
    public static final int GL_COLOR_MATERIAL = 0x0B57;

    private final Graphics2D      m_Graphics;
    private final Deque<double[]> m_Stack  = new ArrayDeque<>();
    // Column-major 4x4, as OpenGL keeps it.
    private double[]              m_Matrix = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

    public GL(final Graphics2D graphics)
        {
        m_Graphics = graphics;
        }

    /**
     * Lighting is not drawn, so capabilities change nothing here.
     */
    public void glEnable(final int capability)
        {
        }

    public void glColor3f(final float red, final float green, final float blue)
        {
        m_Graphics.setColor(new Color(red, green, blue));
        }

    public void glPushMatrix()
        {
        m_Stack.push(m_Matrix.clone());
        }

    public void glPopMatrix()
        {
        m_Matrix = m_Stack.pop();
        }

    public void glTranslatef(final float x, final float y, final float z)
        {
        multiply(new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, x, y, z, 1 });
        }

    /**
     * Rotates by angle degrees about the axis (x, y, z), counter-clockwise looking down the axis.
     */
    public void glRotatef(final float angle, final float x, final float y, final float z)
        {
        final double length = Math.sqrt(x * x + y * y + z * z);
        final double ux     = x / length;
        final double uy     = y / length;
        final double uz     = z / length;
        final double c      = Math.cos(Math.toRadians(angle));
        final double s      = Math.sin(Math.toRadians(angle));
        final double t      = 1.0 - c;
        //
        multiply(new double[] {
                t * ux * ux + c,      t * ux * uy + s * uz, t * ux * uz - s * uy, 0,
                t * ux * uy - s * uz, t * uy * uy + c,      t * uy * uz + s * ux, 0,
                t * ux * uz + s * uy, t * uy * uz - s * ux, t * uz * uz + c,      0,
                0,                    0,                    0,                    1 });
        }

    /**
     * Draws the triangles whose corners the indices pick from vertices (x, y, z each), through
     * the current matrix.
     */
    public void drawTriangles(final float[] vertices, final short[] indices)
        {
        final Path2D.Double path = new Path2D.Double();
        //
        for (int i = 0; i < indices.length; i++)
            {
            final int    v = 3 * indices[i];
            final double x = m_Matrix[0] * vertices[v] + m_Matrix[4] * vertices[v + 1] + m_Matrix[8] * vertices[v + 2] + m_Matrix[12];
            final double y = m_Matrix[1] * vertices[v] + m_Matrix[5] * vertices[v + 1] + m_Matrix[9] * vertices[v + 2] + m_Matrix[13];
            //
            if (i % 3 == 0)
                {
                path.moveTo(x, -y);
                }
            else
                {
                path.lineTo(x, -y);
                }
            if (i % 3 == 2)
                {
                path.closePath();
                }
            }
        m_Graphics.draw(path);
        }

    private void multiply(final double[] m)
        {
        final double[] r = new double[16];
        //
        for (int column = 0; column < 4; column++)
            {
            for (int row = 0; row < 4; row++)
                {
                for (int k = 0; k < 4; k++)
                    {
                    r[4 * column + row] += m_Matrix[4 * k + row] * m[4 * column + k];
                    }
                }
            }
        m_Matrix = r;
        }
    }
