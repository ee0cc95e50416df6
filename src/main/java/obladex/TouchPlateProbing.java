/*
 * Drives touch-plate probing of a workpiece corner as a chain of generated G-code scripts, one per
 * step, each run through the main window's execute call. startTouch asks for confirmation,
 * initTouchParameters reads machine parameters and picks the axes and signs for the chosen corner,
 * and executeNextStep builds and runs the script for the current value of m_NextStep. Each
 * script's completion callback stores the probed position named by m_Capture, or jumps to failure
 * step 99, and then schedules executeNextStep again, so the fields carry state across the
 * asynchronous steps. Step 4 derives the corner point and rotation from the probed points, step 5
 * writes them into the active work offset, and steps 6 and 99 end the chain with a dialog.
 */
package obladex;

import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.UWKit;

import obladex.gcode.MachState;
import obladex.planner.VecMath;

import brivatro.simulator.probe.TouchPlateSimulator;

public class TouchPlateProbing
    {
    /**
     * Corner of the plate being probed; initTouchParameters maps each one to the axis order,
     * offset signs and nominal edge angle that the step scripts use.
     */
    public enum Corner
        {
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        TOP_LEFT,
        TOP_RIGHT,
        };

    /**
     * Script for skipped steps, holding only ";" and a newline. Because it isn't empty, it still
     * goes through execute and its callback, which advances the chain to the next step.
     */
    static final String NOP = ";\n";

    /**
     * Step to run on the next executeNextStep call: -1 moves to the simulated plate, 0 to 6 are
     * the probing sequence, and 99 is the failure path. Only a script that actually runs schedules
     * another call, so a step that builds no script ends the chain.
     */
    private int          m_NextStep;
    /**
     * Axis position read at the start of each step; every move in that step is built relative to
     * it.
     */
    private double[]     m_StartPos;
    //
    private double       axis0Offset;
    private double       axis1Offset;
    /**
     * How far below the start Z the tool drops for edge probes, and how far the Z probe searches
     * downward.
     */
    private double       zDepth;
    private double       probeDiameter;
    private double       radius;
    //
    private int          axis0Index;
    private int          axis1Index;
    private String       axis0Name;
    private String       axis1Name;
    private String       zAxisName;
    private String       feedCommand;
    //
    private double[]     m_ProbedZ;
    private double[]     m_ProbedP0;
    private double[]     m_ProbedP1;
    private double[]     m_ProbedP2;
    //
    private double       m_SavedRotation;
    private double       m_SavedOffsetX;
    private double       m_SavedOffsetY;
    private double       m_SavedOffsetZ;
    /**
     * Rotation in radians computed in step 4 and written into the work offset in step 5.
     */
    private double       m_NewRotation;
    /**
     * Nominal direction, in radians, in which step 3 shifts along the first axis for the selected
     * corner; step 4 measures rotation relative to it and uses it as the edge direction when
     * rotation isn't probed.
     */
    private double       m_RotAxisAngle;
    //
    private boolean      m_ProbeZ   = true;
    private boolean      m_ProbeRot = true;
    //
    private double       m_EdgeH    = 5.0;
    private double       m_EdgeV    = 5.0;
    //
    private Capture      m_Capture;

    /**
     * Nothing runs unless YES is chosen; the first step is started before the progress dialog
     * opens.
     */
    public void startTouch(final Main program, final Corner corner)
        {
        UWKit.showConfirmDialog("Touch Plate Probing",
                "Confirm Touch Plate Probing?<br><br>Pressing 'Yes' will start the probing.",
                "Yes",
                null,
                "Cancel",
                options ->
                {
                if (options == DialogCallback.DialogOptions.YES)
                    {
                    //
                    initTouchParameters(program, corner);
                    //
                    executeNextStep(program);
                    //
                    UWKit.showInformationDialog("Touch Plate Probing",
                            "Probing in progress.<br><br>Press Cancel to STOP",
                            null,
                            null,
                            "Cancel",
                            options1 ->
                            {
                            // Cancel forces step 99 and stops the machine cycle, so the next
                            // executeNextStep call takes the failure path, which restores the
                            // saved offsets.
                            m_NextStep = 99;
                            //
                            program.m_MachController.stopCycle();
                            });
                    }
                //
                });
        }

    /**
     * Must run before the first executeNextStep: it resets the step counter, saves and zeroes the
     * work offset, and sets every field the step scripts read.
     */
    public void initTouchParameters(final Main program,
                                    final Corner corner)
        {
        m_NextStep = 0;
        //
        saveWorkOffset(program.m_MachController.getMachState());
        //
        final MachState machState;
        // Parameters 15209 and 15210 choose whether Z and rotation are probed, and 15211 is halved
        // into the probe radius, e.g. 6.0 gives 3.0.
        machState = program.m_MachController.getMachState();
        //
        m_ProbeZ = machState.getParamBoolean(15209);
        //
        m_ProbeRot = machState.getParamBoolean(15210);
        //
        probeDiameter = 40.0;
        //
        radius = machState.getParamDouble(15211) / 2.0;
        //
        if (ConnectionState.SIMULATION == program.m_MachController.getConnectionState())
            {
            // In simulation a TouchPlateSimulator for the chosen corner is installed, and the
            // sequence starts at step -1 so the tool first moves to the simulator's start
            // position.
            final TouchPlateSimulator touchPlateSimulator;
            touchPlateSimulator = new TouchPlateSimulator(corner,
                    machState,
                    3.0);
            program.m_MachController.m_MotorController.m_Simulator.setProbeSimulator(touchPlateSimulator);
            //
            Main.m_MainWindow.selectMainView("g-code-view");
            //
            m_NextStep = -1;
            }
        //
        double plateEdge  = machState.getParamDouble(15207);
        // Clearance is twice the radius, plus the plate edge, plus 5. With radius 3 and parameter
        // 15207 at 10 this is 6 + 10 + 5 = 21, and both axes get the same value.
        double clearance0 = 2.0 * radius + plateEdge + 5.0; // 5mm space;
        double clearance1 = 2.0 * radius + plateEdge + 5.0; // 5mm space;
        //
        zDepth = 10.0;
        //
        zAxisName   = "Z";
        //
        feedCommand = "G90 F 60 ";
        //
        switch (corner)
            {
            // X is probed first, approached from the -X side, then Y from the -Y side; step 3
            // shifts toward +X, hence angle 0.
            case BOTTOM_LEFT:
                {
                axis0Name = "X";
                axis1Name = "Y";
                //
                axis0Offset = clearance0;
                axis1Offset = clearance1;
                //
                axis0Index  = 0;
                axis1Index  = 1;
                //
                m_RotAxisAngle = Math.toRadians(0.0);
                //
                break;
                }
            // Y is probed first from the -Y side, then X from the +X side, moving toward -X; step
            // 3 shifts toward +Y, hence 90 degrees.
            case BOTTOM_RIGHT:
                {
                axis0Name = "Y";
                axis1Name = "X";
                //
                axis0Offset = clearance1;
                axis1Offset = -clearance0;
                //
                axis0Index  = 1;
                axis1Index  = 0;
                //
                m_RotAxisAngle = Math.toRadians(90.0);
                //
                break;
                }
            // Y is probed first from the +Y side, then X from the -X side; step 3 shifts toward
            // -Y, hence -90 degrees.
            case TOP_LEFT:
                {
                axis0Name = "Y";
                axis1Name = "X";
                //
                axis0Offset = -clearance1;
                axis1Offset = clearance0;
                //
                axis0Index  = 1;
                axis1Index  = 0;
                //
                m_RotAxisAngle = Math.toRadians(-90.0);
                //
                break;
                }
            // Both offsets are negative, so both edges are approached from the positive side; step
            // 3 shifts toward -X, hence -180 degrees.
            case TOP_RIGHT:
                {
                axis0Name = "X";
                axis1Name = "Y";
                //
                axis0Offset = -clearance0;
                axis1Offset = -clearance1;
                //
                axis0Index  = 0;
                axis1Index  = 1;
                //
                m_RotAxisAngle = Math.toRadians(-180.0);
                //
                break;
                }
            }
        //
        zAxisName += " ";
        // The trailing space separates each axis letter from the number appended after it in the
        // scripts.
        axis0Name += " ";
        axis1Name += " ";
        //
        m_EdgeH = machState.getParamDouble(15207);
        m_EdgeV = machState.getParamDouble(15207);
        }
    
    /**
     * Saves, then zeroes, the rotation and X/Y/Z offsets of the active work offset, so probing
     * runs and records positions without them. Only the failure step restores them; on success
     * step 5 writes new values, and puts back the Z offset when Z isn't probed.
     */
    private void saveWorkOffset(final MachState machState)
        {
        final int offsetBaseIndex;
        // Rotation sits at base + 19 of the active work offset, and the X, Y and Z offsets at base
        // + 0, 1 and 2.
        offsetBaseIndex = machState.getWorkOffsetBaseIndex();
        //
        m_SavedRotation = machState.getParamDouble(offsetBaseIndex + 19);
        //
        m_SavedOffsetX  = machState.getParamDouble(offsetBaseIndex + 0);
        m_SavedOffsetY  = machState.getParamDouble(offsetBaseIndex + 1);
        m_SavedOffsetZ  = machState.getParamDouble(offsetBaseIndex + 2);
        //
        machState.setParam(offsetBaseIndex + 19, 0);
        //
        machState.setParam(offsetBaseIndex + 0, 0);
        machState.setParam(offsetBaseIndex + 1, 0);
        machState.setParam(offsetBaseIndex + 2, 0);
        }
    
    /**
     * Writes back the values saveWorkOffset stored; it is called only from failure step 99.
     */
    private void restoreWorkOffset(final MachState machState)
        {
        final int offsetBaseIndex;
        offsetBaseIndex = machState.getWorkOffsetBaseIndex();
        //
        machState.setParam(offsetBaseIndex + 19, m_SavedRotation);
        //
        machState.setParam(offsetBaseIndex + 0, m_SavedOffsetX);
        machState.setParam(offsetBaseIndex + 1, m_SavedOffsetY);
        machState.setParam(offsetBaseIndex + 2, m_SavedOffsetZ);
        }
    
    /**
     * Builds the script for the current step and runs it asynchronously. The completion callback
     * stores the probe result and calls this method again, and a step with no script ends the
     * chain.
     */
    private void executeNextStep(final Main program)
        {
        final MachState machState = program.m_MachController.getMachState();
        //
        String          script    = "";
        //
        program.m_MachController.syncMachStateWithMotorPositions();
        //
        m_StartPos = program.m_MachController.m_MachState.getAxisPos();
        //
        double startAx0 = m_StartPos[axis0Index];
        double startAx1 = m_StartPos[axis1Index];
        double startZ = m_StartPos[2];
        //
        System.out.println("m_StartPos " + m_StartPos[0] + " " + m_StartPos[1] + " " + m_StartPos[2]);
        //
        switch (m_NextStep++)
            {
            case -1:
                {
                // Simulation: move the tool to the start position of the simulated plate;
                //
                final double[] p;
                // The simulator's start position is converted to local coordinates. The tool rises
                // to Z 80 before the XY move and descends only after it.
                p = program.m_MachController.m_MachState.axisToLocal(program.m_MachController.m_MotorController.m_Simulator.getProbeSimulator().getStartPos());
                //
                script += "G90 G0 Z 80.0\n";
                script += "G0 X " + p[0] + "Y " + p[1] + "\n";
                script += "G0 Z " + p[2] + "\n";
                //
                break;
                }
            
            case 0:
                {
                // Skipped Z probing still runs NOP, so the callback advances to step 1 with
                // nothing captured.
                if (!m_ProbeZ)
                    {
                    script = NOP;
                    //
                    break;
                    }
                //
                script += feedCommand + "\n";
                // The Z probe point is 22 units from the start on each axis, toward each offset's
                // sign; e.g. BOTTOM_LEFT from (100,100) probes at (122,122). G31 searches down by
                // zDepth, then the tool returns to the start Z and XY.
                script += "G0 " + axis0Name + (startAx0 + Math.signum(axis0Offset) * 22) + " " + axis1Name + (startAx1 + Math.signum(axis1Offset) * 22) + "\n";
                script += "G31 " + zAxisName + (startZ - zDepth) + "\n";
                script += "G0 " + zAxisName + startZ + "\n";
                script += "G0 " + axis0Name + startAx0 + " " + axis1Name + startAx1 + "\n";
                //
                m_Capture = Capture.PZ;
                //
                break;
                }
            
            case 1:
                {
                script += feedCommand + "\n";
                // The tool retreats along the first axis, drops by zDepth and probes back toward
                // the start. For example, BOTTOM_LEFT with X start 100 and offset 21 retreats to
                // X79 and runs G31 toward X100; it moves sideways before raising Z.
                script += "G0 " + axis0Name + (startAx0 - axis0Offset) + "\n";
                script += "G0 " + axis0Name + (startAx0 - axis0Offset) + "\n";
                script += "G0 " + zAxisName + (startZ - zDepth) + "\n";
                script += "G31 " + axis0Name + startAx0 + "\n";
                script += "G0 " + axis0Name + (startAx0 - axis0Offset) + "\n";
                script += "G0 " + zAxisName + startZ + "\n";
                script += "G0 " + axis0Name + startAx0 + "\n";
                //
                m_Capture = Capture.P0;
                //
                break;
                }
            
            case 2:
                {
                script += feedCommand + "\n";
                // Same pattern on the second axis, giving P1 on the edge that step 3 probes again.
                script += "G0 " + axis1Name + (startAx1 - axis1Offset) + "\n";
                script += "G0 " + zAxisName + (startZ - zDepth) + "\n";
                script += "G31 " + axis1Name + startAx1 + "\n";
                script += "G0 " + axis1Name + (startAx1 - axis1Offset) + "\n";
                script += "G0 " + zAxisName + startZ + "\n";
                script += "G0 " + axis1Name + startAx1 + "\n";
                //
                m_Capture = Capture.P1;
                //
                break;
                }
            
            case 3:
                {
                // Without rotation probing, step 4 uses the nominal angle instead of P2.
                if (!m_ProbeRot)
                    {
                    script = NOP;
                    //
                    break;
                    }
                //
                script += feedCommand + "\n";
                // After shifting twice the offset along the first axis, the second-axis edge is
                // probed again, so P1 and P2 lie on the same edge but apart along it. The last
                // move returns only the second axis.
                script += "G0 " + axis0Name + (startAx0 + 2.0 * axis0Offset) + "\n";
                script += "G0 " + axis1Name + (startAx1 - axis1Offset) + "\n";
                script += "G0 " + zAxisName + (startZ - zDepth) + "\n";
                script += "G31 " + axis1Name + startAx1 + "\n";
                script += "G0 " + axis1Name + (startAx1 - axis1Offset) + "\n";
                script += "G0 " + zAxisName + startZ + "\n";
                script += "G0 " + axis1Name + startAx1 + "\n";
                //
                m_Capture = Capture.P2;
                //
                break;
                }
            
            case 4:
                {
                // v2 becomes the unit direction from P1 to P2, or the nominal direction when
                // rotation isn't probed.
                final double[] v2 = new double[3];
                //
                if (m_ProbeRot)
                    {
                    v2[0] = m_ProbedP2[0] - m_ProbedP1[0];
                    v2[1] = m_ProbedP2[1] - m_ProbedP1[1];
                    }
                else
                    {
                    v2[0] = Math.cos(m_RotAxisAngle);
                    v2[1] = Math.sin(m_RotAxisAngle);
                    }
                //
                final double k = 1.0 / Math.sqrt(v2[0] * v2[0] + v2[1] * v2[1]);
                //
                v2[0] *= k;
                v2[1] *= k;
                //
                final double cosTheta = v2[0] * Math.cos(m_RotAxisAngle) + v2[1] * Math.sin(m_RotAxisAngle);
                final double sinTheta = -v2[0] * Math.sin(m_RotAxisAngle) + v2[1] * Math.cos(m_RotAxisAngle);
                //
                m_NewRotation = Math.atan2(sinTheta, cosTheta);
                //
                System.out.printf("angle is %1.1f\n", Math.toDegrees(m_NewRotation));
                //
                final double edgeV = m_EdgeV + radius;
                final double edgeH = m_EdgeH + radius;
                //
                final double[] edgeNormal;
                final double[] edgeDirection;
                //
                edgeNormal = new double[] { -v2[1], v2[0] };
                edgeDirection = new double[] { v2[0], v2[1] };
                //
                final double p[] = new double[2];
                p[0] = m_ProbedP1[0] + edgeV * edgeNormal[0];
                p[1] = m_ProbedP1[1] + edgeV * edgeNormal[1];
                //
                final double q[] = new double[2];
                q[0] = m_ProbedP0[0] + edgeH * edgeDirection[0];
                q[1] = m_ProbedP0[1] + edgeH * edgeDirection[1];
                //
                final double origin[] = new double[2];
                if (VecMath.lineLineIntersection(origin, p, edgeDirection, q, edgeNormal))
                    {
                    // The tool is sent to the computed point. If the call returns false the script
                    // stays empty, so no later step is scheduled.
                    script += "G0 X" + origin[0] + " Y" + origin[1] + "\n";
                    }
                else
                    {
                    System.err.println("BUG in touch probe script generation");
                    }
                //
                break;
                }
            
            // Closing move goes to X 0 Y 0 at a Z of 10.0 or 12.7, chosen by whether parameter
            // 15141 is 1.0, plus parameter 15208.
            case 5:
                {
                // The new rotation is stored and the state re-synced before the offsets are set
                // from the current position, which is the point step 4 moved to; X and Y are given
                // 0.0 there.
                final int offsetBaseIndex = machState.getWorkOffsetBaseIndex();
                machState.setParam(offsetBaseIndex + 19, m_NewRotation);
                program.m_MachController.syncMachStateWithMotorPositions();
                //
                machState.setWorkOffsetFromLocal(0, 0.0);
                machState.setWorkOffsetFromLocal(1, 0.0);
                //
                if (m_ProbeZ)
                    {
                    // Z gets the current Z minus the local Z of the probe contact, plus parameter
                    // 15208; e.g. current 30, contact 20 and parameter 5 give 15.
                    machState.setWorkOffsetFromLocal(2, startZ - program.m_MachController.m_MachState.axisToLocal(m_ProbedZ)[2] + machState.getParamDouble(15208));
                    }
                else
                    {
                    // Z wasn't probed: the Z offset zeroed at the start is put back.
                    machState.setParam(offsetBaseIndex + 2, m_SavedOffsetZ);
                    }
                //
                script += "X 0 Y 0 Z " + ((machState.getParamDouble(15141) == 1.0 ? 10.0 : 12.7) + machState.getParamDouble(15208));
                //
                break;
                }
            
            case 6:
                {
                // Success ends the chain here because no script is built. The progress dialog is
                // replaced by a result dialog whose OK removes the probe simulator.
                UWKit.closeDialog();
                //
                UWKit.showInformationDialog("Touch Plate Probing",
                        "Probing succesful!<br><br>Offsets set accordingly.",
                        "OK",
                        null,
                        null,
                        options ->
                        {
                        program.m_MachController.m_MotorController.m_Simulator.setProbeSimulator(null);
                        //
                        Main.m_MainWindow.selectMainView("work-offsets-view");
                        });
                //
                break;
                }
            
            case 99:
                {
                // Failure puts back the saved rotation and X, Y and Z offsets, then ends the chain
                // the same way step 6 does.
                restoreWorkOffset(program.m_MachController.getMachState());
                //
                UWKit.closeDialog();
                //
                UWKit.showInformationDialog("Touch Plate Probing",
                        "Probing failed!<br><br>Offsets not set/affected.",
                        "OK",
                        null,
                        null,
                        options ->
                        {
                        program.m_MachController.m_MotorController.m_Simulator.setProbeSimulator(null);
                        //
                        Main.m_MainWindow.selectMainView("work-offsets-view");
                        });
                //
                break;
                }
            
            }
        //
        if (!script.isEmpty())
            {
            // M2 ends every script that runs, NOP included.
            script += "M2\n";
            //
            System.out.println("script, step " + (m_NextStep - 1));
            System.out.println(script);
            //
            final boolean fastTraverseAnimation = machState.getParamBoolean(15133);
            //
            program.m_ToolpathDisplayPanel.clearAllToolpaths();
            //
            Main.m_MainWindow.execute(script,
                    error ->
                    {
                    program.m_ToolpathDisplayPanel.clearAllToolpaths();
                    //
                    program.m_MachController.getMachState().setParam(15133, fastTraverseAnimation);
                    //
                    if (null == error)
                        {
                        // A probe result is read only when the run finished without error.
                        double[] probedPos = program.m_MachController.getProbedPosition();
                        // A missing probe result goes to the failure step, as an execution error
                        // does.
                        if (probedPos == null && m_Capture != null) {
                            System.err.println("Probing script failed!");
                            m_NextStep = 99;
                        }
                        //
                        if (m_Capture != null) {
                            if (probedPos == null) {
                                System.err.println("Probing script failed!");
                            } else {
                                switch (m_Capture) {
                                    case PZ:
                                        m_ProbedZ = probedPos;
                                        break;
                                    case P0:
                                        m_ProbedP0 = probedPos;
                                        break;
                                    case P1:
                                        m_ProbedP1 = probedPos;
                                        break;
                                    case P2:
                                        m_ProbedP2 = probedPos;
                                        break;
                                    default:
                                        break;
                                }                                   
                            }
                        }
                        //
                        m_Capture = null;
                        }
                    else
                        {
                        // An execution error also forces the failure step.
                        m_NextStep = 99;
                        }
                    //
                    UWKit.scheduleInEDT(() ->
                        {
                        // Scheduled instead of called directly, so each step starts outside the
                        // executor's callback.
                        executeNextStep(program);
                        });
                    });
            }
        }
    
    /**
     * Names the probe result a step expects: PZ from step 0, P0 from step 1, P1 from step 2 and P2
     * from step 3.
     */
    public enum Capture
        {
        PZ, P0, P1, P2
        }

    }
