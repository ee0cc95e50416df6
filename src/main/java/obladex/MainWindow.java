/*
 * Builds the main frame, in which a card layout switches between the g-code view (the toolpath
 * panel with the read-only script at its east edge) and a label of work offsets, and a Probing
 * menu with one item per TouchPlateProbing.Corner, each click starting a fresh TouchPlateProbing
 * for that corner. selectMainView fills the offset label from MachState just before it switches
 * cards. execute hands the script to MachController on a thread of its own and reports through a
 * callback, so that callback does not run on the event thread.
 */
package obladex;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import obladex.gcode.MachState;

/**
 * The main window: its views by name, "g-code-view" and "work-offsets-view", and the Probing
 * menu.
 */
public class MainWindow extends JFrame
    {
    /**
     * Package-private so that tests in this package can reach the controller and the panel through
     * the window.
     */
    final Main               m_Program;
    private final CardLayout m_ViewLayout  = new CardLayout();
    private final JPanel     m_Views       = new JPanel(m_ViewLayout);
    private final JTextArea  m_Script      = new JTextArea(20, 24);
    /**
     * Package-private so that tests can check whether the offsets view is showing.
     */
    final JLabel             m_WorkOffsets = new JLabel("", SwingConstants.CENTER);

    public MainWindow(final Main program)
        {
        super("CNC Machine Controller");
        //
        m_Program = program;
        //
        final JPanel gcodeView = new JPanel(new BorderLayout());
        // Added without a constraint, so the panel takes the centre of the BorderLayout and all
        // space the script column leaves.
        gcodeView.add(program.m_ToolpathDisplayPanel);
        gcodeView.add(new JScrollPane(m_Script), BorderLayout.EAST);
        // The area only shows the script that execute last ran; the user does not edit it.
        m_Script.setEditable(false);
        //
        m_Views.add(gcodeView, "g-code-view");
        // The g-code view was added first, so CardLayout shows it at start; these names are the
        // ones selectMainView takes.
        m_Views.add(m_WorkOffsets, "work-offsets-view");
        add(m_Views);
        //
        final JMenu probing = new JMenu("Probing");
        for (final TouchPlateProbing.Corner corner : TouchPlateProbing.Corner.values())
            {
            // For example, BOTTOM_LEFT becomes "bottom left" here and "Bottom left" on the item
            // below.
            final String    name = corner.name().replace('_', ' ').toLowerCase();
            final JMenuItem item = new JMenuItem(Character.toUpperCase(name.charAt(0)) + name.substring(1));
            item.addActionListener(event -> new TouchPlateProbing().startTouch(program, corner));
            // Items are added in enum order, so item i belongs to the corner whose ordinal is i;
            // the tests rely on this.
            probing.add(item);
            }
        final JMenuBar menuBar = new JMenuBar();
        menuBar.add(probing);
        setJMenuBar(menuBar);
        //
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(900, 600);
        }

    /**
     * Shows the view of that name; the work offsets are read from MachState as it is shown.
     */
    public void selectMainView(final String name)
        {
        final MachState machState = m_Program.m_MachController.getMachState();
        // The G54 block: base, base + 1 and base + 2 are X, Y and Z, and base + 19 is the rotation
        // in radians, shown in degrees.
        final int       base      = machState.getWorkOffsetBaseIndex();
        //
        m_WorkOffsets.setText(String.format("<html><h2>Work offset G54</h2>X %.3f mm<br>Y %.3f mm<br>Z %.3f mm<br>Rotation %.1f\u00b0</html>",
                machState.getParamDouble(base),
                machState.getParamDouble(base + 1),
                machState.getParamDouble(base + 2),
                Math.toDegrees(machState.getParamDouble(base + 19))));
        //
        m_ViewLayout.show(m_Views, name);
        }

    /**
     * Shows the script and runs it on a worker thread, then calls onDone from that thread with
     * the error text, or null.
     */
    public void execute(final String script, final Consumer<String> onDone)
        {
        // The text is set on the caller's thread before the worker starts, so the script is on
        // screen while it runs.
        m_Script.setText(script);
        //
        new Thread(() -> onDone.accept(m_Program.m_MachController.execute(script)), "g-code").start();
        }
    }
