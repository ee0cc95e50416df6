package com.obladex.opengl;

/**
 * Stand-in for the maker's OpenGL shape class: a triangle list (GL_TRIANGLES) with real
 * geometry. Sizes of a cuboid are half-sizes about its centre; round shapes stand on the Z axis.
 */
public class GLShape
    {
    private final float[] m_Vertices;
    private final float[] m_Normals;
    private final short[] m_Indices;

    /**
     * mode is GL_TRIANGLES, the only one drawn. The normals are kept with the shape; outlines
     * need no lighting.
     */
    public GLShape(final int mode, final float[] vertices, final float[] normals, final short[] indices)
        {
        m_Vertices = vertices;
        m_Normals  = normals;
        m_Indices  = indices;
        }

    public void render(final GL gl)
        {
        gl.drawTriangles(m_Vertices, m_Indices);
        }

    public static GLShape createCuboid(final float hx, final float hy, final float hz)
        {
        final float[] vertices = new float[24];
        final float[] normals  = new float[24];
        final float[] half     = { hx, hy, hz };
        //
        for (int i = 0; i < 8; i++)
            {
            final float[] sign = { (i & 1) == 0 ? -1 : 1, (i & 2) == 0 ? -1 : 1, (i & 4) == 0 ? -1 : 1 };
            for (int axis = 0; axis < 3; axis++)
                {
                vertices[3 * i + axis] = sign[axis] * half[axis];
                normals[3 * i + axis]  = sign[axis] / (float) Math.sqrt(3.0);
                }
            }
        //
        final short[] indices = { 0, 2, 1, 1, 2, 3,  4, 5, 6, 5, 7, 6,  0, 1, 4, 1, 5, 4,
                                  2, 6, 3, 3, 6, 7,  0, 4, 2, 2, 4, 6,  1, 3, 5, 3, 7, 5 };
        return new GLShape(GL.GL_TRIANGLES, vertices, normals, indices);
        }

    /**
     * The side, from z 0 up to height.
     */
    public static GLShape createCylinder(final float rBottom, final float rTop, final float height, final int slices, final int stacks)
        {
        final float[] radii   = new float[stacks + 1];
        final float[] heights = new float[stacks + 1];
        //
        for (int k = 0; k <= stacks; k++)
            {
            radii[k]   = rBottom + (rTop - rBottom) * k / stacks;
            heights[k] = height * k / stacks;
            }
        return createBands(radii, heights, slices, 0);
        }

    /**
     * A flat annulus at z, facing +Z.
     */
    public static GLShape createRing(final float rInner, final float rOuter, final float z, final int slices)
        {
        return createBands(new float[] { rOuter, rInner }, new float[] { z, z }, slices, 1);
        }

    public static GLShape createDisk(final float r, final int slices)
        {
        return createDisk(r, 1, slices);
        }

    /**
     * A disk at z 0, facing normalZ: +1 up, -1 down.
     */
    public static GLShape createDisk(final float r, final float normalZ, final int slices)
        {
        final float[] radii = normalZ < 0 ? new float[] { 0, r } : new float[] { r, 0 };
        return createBands(radii, new float[2], slices, normalZ);
        }

    /**
     * Rings of slices vertices about the Z axis, one per radius and height, joined by triangles
     * counter-clockwise seen from the side they face: outward where the rings rise, up where they
     * shrink, down where they grow. normalZ 0 gives the outward normals of a side, else flat
     * normals (0, 0, normalZ).
     */
    private static GLShape createBands(final float[] radii, final float[] heights, final int slices, final float normalZ)
        {
        final float[] vertices = new float[3 * slices * radii.length];
        final float[] normals  = new float[vertices.length];
        final short[] indices  = new short[6 * slices * (radii.length - 1)];
        //
        for (int k = 0, v = 0, n = 0; k < radii.length; k++)
            {
            for (int i = 0; i < slices; i++, v += 3)
                {
                final double angle = 2.0 * Math.PI * i / slices;
                vertices[v]     = radii[k] * (float) Math.cos(angle);
                vertices[v + 1] = radii[k] * (float) Math.sin(angle);
                vertices[v + 2] = heights[k];
                normals[v]      = normalZ == 0 ? (float) Math.cos(angle) : 0;
                normals[v + 1]  = normalZ == 0 ? (float) Math.sin(angle) : 0;
                normals[v + 2]  = normalZ;
                //
                if (k > 0)
                    {
                    final short a = (short) ((k - 1) * slices + i);
                    final short b = (short) ((k - 1) * slices + (i + 1) % slices);
                    final short c = (short) (a + slices);
                    final short d = (short) (b + slices);
                    indices[n++] = a;
                    indices[n++] = b;
                    indices[n++] = d;
                    indices[n++] = a;
                    indices[n++] = d;
                    indices[n++] = c;
                    }
                }
            }
        return new GLShape(GL.GL_TRIANGLES, vertices, normals, indices);
        }
    }
