/*
 * Menu action labelled "Plugin HowTo ..." that, when built, gets the resource plugin_howto.html
 * and wraps it in one ReadmeDialog titled "Plugin HowTo". Each firing shows that same dialog, so
 * the resource is fetched only when the action is built.
 */
package net.calvevan.lumberjack4logs.actions;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import net.calvevan.lumberjack4logs.ReadmeDialog;
import net.calvevan.lumberjack4logs.resource.ResourceFinder;

public class PluginHowToAction extends AbstractAction {

    private static final long serialVersionUID = 56924619299486220L;
    
    private final ReadmeDialog pluginHowTo;

    public PluginHowToAction(Frame frame) {
        super("Plugin HowTo ...");
        pluginHowTo = new ReadmeDialog(frame, "Plugin HowTo", "pluginHowToDialog",
                new ResourceFinder().getTextResource("plugin_howto.html"));
    }

    public void actionPerformed(ActionEvent e) {
        pluginHowTo.setVisible(true);
    }

}
