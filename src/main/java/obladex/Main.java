package obladex;

import javax.swing.SwingUtilities;

/**
 * The program's start: the machine controller, in simulation, the toolpath display and the main
 * window.
 */
public class Main
    {
    public static MainWindow          m_MainWindow;
    //
    public final MachController       m_MachController       = new MachController();
    public final ToolpathDisplayPanel m_ToolpathDisplayPanel = new ToolpathDisplayPanel(m_MachController.m_MotorController.m_Simulator);

    public static void main(final String[] args)
        {
        SwingUtilities.invokeLater(() ->
            {
            m_MainWindow = new MainWindow(new Main());
            //
            m_MainWindow.setVisible(true);
            });
        }
    }
