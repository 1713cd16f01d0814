/*
 * Menu action labelled "News ..." that, when built, gets the text resource news.txt and puts it in
 * one ReadmeDialog titled "News". Each firing shows that same dialog without loading the text
 * again.
 */
package net.calvevan.lumberjack4logs.actions;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import net.calvevan.lumberjack4logs.ReadmeDialog;
import net.calvevan.lumberjack4logs.resource.ResourceFinder;

public class NewsAction extends AbstractAction {

    private static final long serialVersionUID = -5040436132886028465L;
   
    private final ReadmeDialog news;

    public NewsAction(Frame frame) {
        super("News ...");
        news = new ReadmeDialog(frame, "News", "newsDialog",
                new ResourceFinder().getTextResource("news.txt"));
    }

    public void actionPerformed(ActionEvent e) {
        news.setVisible(true);
    }
}
