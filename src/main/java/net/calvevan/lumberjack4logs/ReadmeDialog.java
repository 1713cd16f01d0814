/*
 * Shows the document at a URL in a read-only, scrollable pane with a preferred size of 640 by 480.
 * If loading fails, the error message is shown in its place. Closing the window hides and disposes
 * the dialog.
 */
package net.calvevan.lumberjack4logs;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * This dialog shows a readme.
 */
public final class ReadmeDialog extends JDialog {

	private static final long serialVersionUID = -1331923742445245988L;

	public ReadmeDialog(Frame parent, String title, String name, URL url) {
		super(parent);
		initComponents(title, name, url);
	}

	private void initComponents(String title, String name, URL url) {

		setTitle(title);
		setName(name);
		setBackground(Color.white);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closeDialog(e);
			}
		});
		
		JEditorPane readme;
		try {
			// The URL constructor loads the page at once; on IOException, an empty pane showing
			// the exception message is used instead.
			readme = new JEditorPane(url);
		} catch (IOException e) {
			readme = new JEditorPane();
			readme.setText(e.getMessage());
		} 
		readme.setForeground(Color.black);
		readme.setBackground(Color.white);
		readme.setFont(new Font("Monospaced", Font.BOLD, 12));
		readme.setEditable(false);

		JScrollPane scrollPane = new JScrollPane(readme);
		scrollPane.setPreferredSize(new Dimension(640, 480));
		getContentPane().add(scrollPane);
		// Sizes the dialog from the scroll pane's preferred size.
		pack();
	}
	
	private void closeDialog(WindowEvent e) {
		super.setVisible(false);
		super.dispose();
	}
}
