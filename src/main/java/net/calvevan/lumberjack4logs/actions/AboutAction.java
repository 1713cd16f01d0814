/*
 * Menu action labelled "About ..." that builds one AboutDialog for the given frame when it is
 * constructed. Each time the action fires, it shows that same dialog instance again.
 */
package net.calvevan.lumberjack4logs.actions;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import net.calvevan.lumberjack4logs.AboutDialog;

public class AboutAction extends AbstractAction {

    private static final long serialVersionUID = 56924619299486220L;
    
    private final AboutDialog about;

    public AboutAction(Frame frame) {
        super("About ...");
        about = new AboutDialog(frame);
    }

    public void actionPerformed(ActionEvent e) {
        about.setVisible(true);
    }
}
