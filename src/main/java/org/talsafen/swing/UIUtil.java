/*
 * Shows a message to the user in a modal, unparented dialog.
 */
package org.talsafen.swing;

import javax.swing.JOptionPane;

public class UIUtil {

    public static void notifyUser(String message) {
        JOptionPane.showMessageDialog(null, message);
    }

}
