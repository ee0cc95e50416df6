package com.obladex.uwk;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the maker's UI kit, in plain Swing: one non-modal dialog at a time, with a button
 * for each label given. Called on the Swing event thread.
 */
public final class UWKit
    {
    private static JDialog m_Dialog;

    private UWKit()
        {
        }

    public static void showConfirmDialog(final String title,
                                         final String message,
                                         final String yesText,
                                         final String noText,
                                         final String cancelText,
                                         final DialogCallback callback)
        {
        showInformationDialog(title, message, yesText, noText, cancelText, callback);
        }

    /**
     * Shows the message (HTML) with a button for each label that isn't null. A press closes the
     * dialog, then calls back with the option of that button.
     */
    public static void showInformationDialog(final String title,
                                             final String message,
                                             final String yesText,
                                             final String noText,
                                             final String cancelText,
                                             final DialogCallback callback)
        {
        final JDialog dialog = new JDialog((Frame) null, title, false);
        final JPanel  buttons = new JPanel(new FlowLayout());
        //
        final String[] labels = { yesText, noText, cancelText };
        for (final DialogCallback.DialogOptions option : DialogCallback.DialogOptions.values())
            {
            if (labels[option.ordinal()] != null)
                {
                final JButton button = new JButton(labels[option.ordinal()]);
                button.addActionListener(event ->
                    {
                    closeDialog();
                    //
                    callback.onClose(option);
                    });
                buttons.add(button);
                }
            }
        //
        final JLabel label = new JLabel("<html>" + message + "</html>");
        label.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        dialog.add(label);
        dialog.add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        //
        m_Dialog = dialog;
        dialog.setVisible(true);
        }

    /**
     * Closes the open dialog, if any, without calling back.
     */
    public static void closeDialog()
        {
        if (m_Dialog != null)
            {
            m_Dialog.dispose();
            m_Dialog = null;
            }
        }

    public static void scheduleInEDT(final Runnable runnable)
        {
        SwingUtilities.invokeLater(runnable);
        }
    }
