/*
 * Menu action labelled "Readme ..." that, when built, gets the text resource readme.txt and puts
 * it in one ReadmeDialog titled "Readme". Each firing shows that same dialog without loading the
 * text again.
 */
package net.calvevan.lumberjack4logs.actions;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import net.calvevan.lumberjack4logs.ReadmeDialog;
import net.calvevan.lumberjack4logs.resource.ResourceFinder;

public class ReadmeAction extends AbstractAction {

    private static final long serialVersionUID = 56924619299486220L;
    
    private final ReadmeDialog readme;

    public ReadmeAction(Frame frame) {
        super("Readme ...");
        readme = new ReadmeDialog(frame,"Readme", "readmeDialog",
                new ResourceFinder().getTextResource("readme.txt"));
    }

    public void actionPerformed(ActionEvent e) {
        readme.setVisible(true);
    }
}
