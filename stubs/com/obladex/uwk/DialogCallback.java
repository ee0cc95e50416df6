package com.obladex.uwk;

/**
 * Stand-in for the maker's UI kit: called with the button pressed in a UWKit dialog.
 */
@FunctionalInterface
public interface DialogCallback
    {
    public enum DialogOptions
        {
        YES,
        NO,
        CANCEL,
        }

    void onClose(DialogOptions options);
    }
