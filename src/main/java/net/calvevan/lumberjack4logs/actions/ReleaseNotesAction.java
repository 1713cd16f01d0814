/*
 * Menu action labelled "Release notes ..." that, when built, gets the text resource
 * releasenotes.txt and wraps it in one ReadmeDialog titled "ReleaseNotes". Each firing shows that
 * same dialog, so the resource is fetched only once, when the action is created.
 */
package net.calvevan.lumberjack4logs.actions;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import net.calvevan.lumberjack4logs.ReadmeDialog;
import net.calvevan.lumberjack4logs.resource.ResourceFinder;

public class ReleaseNotesAction extends AbstractAction {

    private static final long serialVersionUID = 56924619299486220L;
    
    private final ReadmeDialog releaseNotes;

    public ReleaseNotesAction(Frame frame) {
        super("Release notes ...");
        releaseNotes = new ReadmeDialog(frame,
                "ReleaseNotes",
                "releaseNotesDialog",
                new ResourceFinder().getTextResource("releasenotes.txt"));
    }

    public void actionPerformed(ActionEvent e) {
        releaseNotes.setVisible(true);
    }
    
}
