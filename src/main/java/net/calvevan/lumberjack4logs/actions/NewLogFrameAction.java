package net.calvevan.lumberjack4logs.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

import net.calvevan.lumberjack4logs.LogFrame;
import net.calvevan.lumberjack4logs.MainFrame;
import net.calvevan.lumberjack4logs.resource.ResourceFinder;

/**
 * Action to create a new LogFrame within the {@link MainFrame}.
 * 
 */
public final class NewLogFrameAction extends AbstractAction {

    /** serialVersionUID */
    private static final long serialVersionUID = 5470307434008345004L;

    private final MainFrame mainFrame;
    // used for positioning of several internal frames within the workspace
    private int nextX = 0;
    private int nextY = 0;

    public NewLogFrameAction(MainFrame mainFrame) {
        this.mainFrame = mainFrame;
        this.putValue(SMALL_ICON, new ImageIcon(new ResourceFinder()
                .getImageResource("Workstation.gif")));
        this.putValue(NAME, "New LogFrame");
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        createNewLogFrame();
    }

    /**
     * used to show the first log frame on startup.
     */
    public void showFirstFrame() {
        LogFrame lf = createNewLogFrame();
        mainFrame.getDesktopPane().setSelectedFrame(lf);
    }

    /**
     * creates a new LogFrame with intelligent positioning within
     * the desktop area of the {@link MainFrame}.
     * 
     * @return the newly constructed own LogFrame.
     */
    private LogFrame createNewLogFrame() {
        final LogFrame logFrame = new LogFrame(mainFrame.getLoggerTreeModel());
        mainFrame.getDesktopPane().add(logFrame);
        try {
            // Maximizing first makes getWidth/getHeight report the full desktop size, which is
            // used below for cascaded frames. A veto is ignored and the frame keeps its current
            // size.
            logFrame.setMaximum(true);
        } catch (PropertyVetoException pve) {
        }

        // Checked after add, so the new frame is included in the count.
        if (isFirstLogFrame()) {
            nextX = 0;
            nextY = 0;
        } else {
            nextX = nextX + 10;
            nextY = nextY + 10;
            // Shrinks by the offset so the frame ends at the desktop edge: on an 800x600 desktop
            // at offset 20 it becomes 780x580.
            int width = logFrame.getWidth() - nextX;
            int height = logFrame.getHeight() - nextY;
            try {
                logFrame.setMaximum(false);
            } catch (PropertyVetoException pve) {
            }
            logFrame.setLocation(nextX, nextY);
            logFrame.setSize(width, height);
        }
        logFrame.show();

        // this line brings the LogFrame into view
        logFrame.toFront();
        
        return logFrame;
    }

    private boolean isFirstLogFrame() {
        int count = 0;
        Component[] comps = mainFrame.getDesktopPane().getComponents();
        for (Component c : comps) {
            if (c instanceof LogFrame) {
                count++;
            }
        }
        // Only LogFrame children of the desktop pane are counted, including the one just added.
        return count == 1;
    }

}
