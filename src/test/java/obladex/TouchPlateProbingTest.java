/*
 * Starts the real application once through Main.main and drives it as a user does: it clicks a
 * Probing item, answers the dialogs, and checks the G54 work offset in MachState. Dialogs are
 * found by polling all windows on the event thread. The program and its state are static and
 * shared by all tests, so each test sets or expects the offsets it reads. Tests that change
 * parameter 15207 or 15209 put it back in finally.
 */
package obladex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obladex.gcode.MachState;

/**
 * Touch plate probing in simulation, through the main window as a user runs it.
 */
class TouchPlateProbingTest
    {
    private static Main      m_Program;
    private static MachState m_MachState;

    @BeforeAll
    static void start() throws Exception
        {
        Main.main(new String[0]);
        // main only queues the window's creation; this task is queued after it, so m_MainWindow is
        // set by the time it runs.
        SwingUtilities.invokeAndWait(() -> m_Program = Main.m_MainWindow.m_Program);
        m_MachState = m_Program.m_MachController.getMachState();
        //
        assertTrue(m_Program.m_ToolpathDisplayPanel.getParent().isShowing(), "starts on the g-code view");
        }

    @Test
    void probesEachCornerAndSetsRotationAndOrigin() throws Exception
        {
        // Expected X and Y of the origin, indexed by corner ordinal. Every corner expects Z 40 and
        // a rotation of 3 degrees.
        final double[][] origins = { { 21.450, 18.624 }, { 140.853, 20.927 }, { 19.147, 99.073 }, { 138.550, 101.376 } };
        //
        for (final TouchPlateProbing.Corner corner : TouchPlateProbing.Corner.values())
            {
            assertEquals("Probing succesful!<br><br>Offsets set accordingly.", probe(corner, false));
            // A successful run ends on the work offsets view.
            assertTrue(Main.m_MainWindow.m_WorkOffsets.isShowing(), corner + ": work offsets view");
            assertWorkOffset(origins[corner.ordinal()][0], origins[corner.ordinal()][1], 40.0, Math.toRadians(3.0));
            }
        }

    @Test
    void cancelStopsTheCycleAndKeepsTheOffsets() throws Exception
        {
        // Known values set beforehand, so that any change made by the cancelled run would show.
        setWorkOffset(7, 8, 9, 0.1);
        //
        assertEquals("Probing failed!<br><br>Offsets not set/affected.", probe(TouchPlateProbing.Corner.BOTTOM_LEFT, true));
        assertWorkOffset(7, 8, 9, 0.1);
        }

    @Test
    void probeWithoutContactFailsAndKeepsTheOffsets() throws Exception
        {
        setWorkOffset(1, 2, 3, 0.2);
        // With 30 here the run ends with the failure message. The finally block sets 5 again for
        // the later tests.
        m_MachState.setParam(15207, 30);
        //
        try
            {
            assertEquals("Probing failed!<br><br>Offsets not set/affected.", probe(TouchPlateProbing.Corner.BOTTOM_LEFT, false));
            assertWorkOffset(1, 2, 3, 0.2);
            }
        finally
            {
            m_MachState.setParam(15207, 5);
            }
        }

    @Test
    void withoutZProbingKeepsTheZOffset() throws Exception
        {
        setWorkOffset(1, 2, 9, 0.2);
        // With 0 here, X, Y and rotation are set as usual but the Z of 9 stays.
        m_MachState.setParam(15209, 0);
        //
        try
            {
            assertEquals("Probing succesful!<br><br>Offsets set accordingly.", probe(TouchPlateProbing.Corner.BOTTOM_LEFT, false));
            assertWorkOffset(21.450, 18.624, 9, Math.toRadians(3.0));
            }
        finally
            {
            m_MachState.setParam(15209, 1);
            }
        }

    /**
     * Probing menu, the corner, Yes; with cancel, Cancel once the scene is drawn. Presses OK on the
     * closing dialog and returns its message.
     */
    private static String probe(final TouchPlateProbing.Corner corner, final boolean cancel) throws Exception
        {
        // Menu 0 is Probing, and its item index equals the corner's ordinal, as MainWindow builds
        // it.
        SwingUtilities.invokeAndWait(() -> Main.m_MainWindow.getJMenuBar().getMenu(0).getItem(corner.ordinal()).doClick());
        press("Yes");
        //
        if (cancel)
            {
            // Waits long enough for the run to be under way and drawn before Cancel is pressed.
            Thread.sleep(1500);
            assertSceneDrawn();
            press("Cancel");
            }
        return press("OK");
        }

    /**
     * The g-code view shows the plate, the stock, the tool and its path, each in its colour.
     */
    private static void assertSceneDrawn() throws Exception
        {
        final ToolpathDisplayPanel panel = m_Program.m_ToolpathDisplayPanel;
        final BufferedImage        image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Paints the panel on the event thread into an image of its own size, so its pixels can be
        // read.
        SwingUtilities.invokeAndWait(() -> panel.paint(image.createGraphics()));
        //
        final Set<Integer> colours = Arrays.stream(image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()))
                .boxed().collect(Collectors.toSet());
        for (final int rgb : new int[] { 0x99CCE6, 0x808080, 0xD29F09, 0x0000FF })
            {
            // getRGB on this image returns colours with alpha set to FF, so each expected RGB is
            // made opaque before it is compared.
            assertTrue(colours.contains(0xFF000000 | rgb), Integer.toHexString(rgb) + " drawn");
            }
        }

    /**
     * Waits for a dialog button with that label, presses it, and returns the dialog's message.
     */
    static String press(final String label) throws Exception
        {
        // 2400 tries with a 50 ms pause each wait about two minutes before giving up.
        for (int tries = 0; tries < 2400; tries++)
            {
            final String[] message = new String[1];
            SwingUtilities.invokeAndWait(() ->
                {
                for (final Window window : Window.getWindows())
                    {
                    // Only showing JDialogs are searched; any other window yields an empty list.
                    final List<Component> all = window instanceof JDialog && window.isShowing() ? components(window).collect(Collectors.toList()) : List.of();
                    for (final Component button : all)
                        {
                        if (button instanceof JButton && label.equals(((JButton) button).getText()))
                            {
                            // The dialog's first JLabel in depth-first order is taken as its
                            // message. It is "" where there is none, so it is still non-null and
                            // the wait ends.
                            message[0] = all.stream().filter(JLabel.class::isInstance).map(text -> ((JLabel) text).getText()).findFirst().orElse("");
                            ((JButton) button).doClick(0);
                            return;
                            }
                        }
                    }
                });
            // Still null means no matching button was showing yet.
            if (message[0] != null)
                {
                // Only the html tags are removed, so the "<br>" in the expected messages stay.
                return message[0].replaceAll("</?html>", "");
                }
            Thread.sleep(50);
            }
        throw new AssertionError("no dialog button " + label);
        }

    private static Stream<Component> components(final Container container)
        {
        // Depth-first: each child, then everything under it.
        return Stream.of(container.getComponents()).flatMap(child -> Stream.concat(Stream.of(child), components((Container) child)));
        }

    private static void setWorkOffset(final double x, final double y, final double z, final double rotation)
        {
        final int base = m_MachState.getWorkOffsetBaseIndex();
        m_MachState.setParam(base, x);
        m_MachState.setParam(base + 1, y);
        m_MachState.setParam(base + 2, z);
        // base + 19 holds the rotation in radians.
        m_MachState.setParam(base + 19, rotation);
        }

    private static void assertWorkOffset(final double x, final double y, final double z, final double rotation)
        {
        final int base = m_MachState.getWorkOffsetBaseIndex();
        assertEquals(x, m_MachState.getParamDouble(base), 1e-3, "X");
        assertEquals(y, m_MachState.getParamDouble(base + 1), 1e-3, "Y");
        assertEquals(z, m_MachState.getParamDouble(base + 2), 1e-3, "Z");
        // Radians are compared to 1e-6, positions in mm to 1e-3.
        assertEquals(rotation, m_MachState.getParamDouble(base + 19), 1e-6, "rotation");
        }
    }
