/*
 * Menu action labelled "License ..." that, when built, gets the text resource license.txt and
 * wraps it in one ReadmeDialog titled "License". Each firing shows that same dialog, so the
 * resource is fetched only once, at construction.
 */
package net.calvevan.lumberjack4logs.actions;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import net.calvevan.lumberjack4logs.ReadmeDialog;
import net.calvevan.lumberjack4logs.resource.ResourceFinder;

public class LicenseAction extends AbstractAction {

    private static final long serialVersionUID = -5851109883266134009L;

    private final ReadmeDialog licenseText;

    public LicenseAction(Frame frame) {
        super("License ...");
        licenseText = new ReadmeDialog(frame, "License", "licenseTextDialog",
                new ResourceFinder().getTextResource("license.txt"));
    }

    public void actionPerformed(ActionEvent e) {
        licenseText.setVisible(true);
    }
}
