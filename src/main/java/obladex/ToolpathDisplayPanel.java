/*
 * Samples the simulator's position every 40 ms on a Swing timer, appends it to a path when it has
 * changed, and repaints. paintComponent fits a fixed table area to the panel, draws the path, then
 * lets the probe simulator draw its scene through a GL over the same Graphics2D. The timer,
 * clearAllToolpaths and painting all touch the path, and each does so under its lock.
 */
package obladex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

import javax.swing.JPanel;
import javax.swing.Timer;

import com.obladex.opengl.GL;

import brivatro.simulator.ProbeSimulator;
import brivatro.simulator.Simulator;

/**
 * A fixed top view of the table: the path the simulated tool travels and the probe simulator's
 * scene.
 */
public class ToolpathDisplayPanel extends JPanel
    {
    // The table area shown, in mm.
    private static final double MIN_X = -10;
    /**
     * Together with MIN_X, the view spans X from -10 to 170 and Y from -10 to 130.
     */
    private static final double MAX_Y = 130;
    private static final double WIDTH = 180;
    private static final double DEPTH = 140;

    private final Simulator     m_Simulator;
    /**
     * Points are stored as (x, -y), so after the transform in paintComponent larger Y is drawn
     * higher.
     */
    private final Path2D.Double m_Path = new Path2D.Double();

    public ToolpathDisplayPanel(final Simulator simulator)
        {
        m_Simulator = simulator;
        setBackground(Color.WHITE);
        //
        new Timer(40, event ->
            {
            final double[] pos = simulator.getPosition();
            //
            synchronized (m_Path)
                {
                // The first sample, after construction or after a reset, starts a subpath rather
                // than drawing a line from nowhere.
                if (m_Path.getCurrentPoint() == null)
                    {
                    m_Path.moveTo(pos[0], -pos[1]);
                    }
                else if (!m_Path.getCurrentPoint().equals(new Point2D.Double(pos[0], -pos[1])))
                    {
                    // Point2D.Double equality is exact, so samples taken while the tool stands
                    // still add no segments.
                    m_Path.lineTo(pos[0], -pos[1]);
                    }
                }
            // Repaints on every tick, moving or not, so the probe scene follows changes made in
            // the simulator.
            repaint();
            }).start();
        }

    public void clearAllToolpaths()
        {
        synchronized (m_Path)
            {
            // After a reset the next tick starts again with moveTo at the current position.
            m_Path.reset();
            }
        }

    @Override
    protected void paintComponent(final Graphics graphics)
        {
        super.paintComponent(graphics);
        //
        final Graphics2D g     = (Graphics2D) graphics.create();
        // For example, a 720 x 420 panel gives min(4, 3) = 3, so the full depth fits and extra
        // width is left on the right.
        final double     scale = Math.min(getWidth() / WIDTH, getHeight() / DEPTH);
        // Y up: GL and the path are drawn at (x, -y).
        g.scale(scale, scale);
        // A stored point (x, -y) lands at ((x + 10) * scale, (130 - y) * scale), so the corner X
        // -10, Y 130 is at the top left.
        g.translate(-MIN_X, MAX_Y);
        // Width 0 gives the thinnest line the device can draw, whatever the scale.
        g.setStroke(new BasicStroke(0));
        //
        g.setColor(Color.BLUE);
        synchronized (m_Path)
            {
            g.draw(m_Path);
            }
        //
        final ProbeSimulator probeSimulator = m_Simulator.getProbeSimulator();
        if (probeSimulator != null)
            {
            // The position is read again here and may be newer than the path's last sample.
            probeSimulator.renderAll(new GL(g), m_Simulator.getPosition());
            }
        // Only the copy from create is disposed, so the caller's graphics keeps its transform.
        g.dispose();
        }
    }
