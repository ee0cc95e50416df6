package com.obladex.plugin;

/**
 * Stand-in for the maker's plug-in library: the state of the link to the machine. No link to
 * machine hardware is rebuilt, so the program only ever runs in simulation.
 */
public enum ConnectionState
    {
    SIMULATION,
    }
