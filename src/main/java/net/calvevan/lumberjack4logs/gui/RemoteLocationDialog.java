/*
 * Shows a modal Swing dialog that edits a caller-supplied RemoteLocation in place for an SFTP
 * connection. The static entry point builds the dialog. Its constructor fills the text fields from
 * the location, lays them out, and then blocks in setVisible(true) until the dialog is hidden.
 * Clicks on OK, Cancel and Browse all go to actionPerformed. OK writes the fields back and sets ok
 * only when isInputOk accepts them, and showDialog reads ok once the modal wait ends.
 */
package net.calvevan.lumberjack4logs.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import net.calvevan.lumberjack4logs.io.RemoteLocation;
import net.calvevan.lumberjack4logs.util.StringHelper;
import net.calvevan.lumberjack4logs2.config.ConfigHelper;

/**
* The dialog for remote SFTP locations.
*/
public class RemoteLocationDialog extends JDialog implements ActionListener
{
	
/**
* Shows a RemoteLocationDialog dialog.
* @param parent the parent frame.
* @param dialogTitle the title of the dialog.
* @param remoteLocation the existing location data. If user clicks the ok button, this argument will be updated by the new location data.
* @param okText the ok button text.
* @return false if user clicked "Cancel", true if user added some input data.
*/
public static boolean showDialog(Frame parent, String dialogTitle, RemoteLocation remoteLocation, String okText)
{
	// The constructor only returns after OK or Cancel hides the dialog, so ok already holds the
	// user's answer here; closing the window leaves it false.
	return new RemoteLocationDialog(parent, dialogTitle, remoteLocation, okText).ok;
}

private static final long serialVersionUID = -105363564850826876L;

/**
 * Becomes true only after validated input has been copied into remoteLocation.
 */
private boolean ok;

/**
 * Owned by the caller and changed only on an accepted OK, so Cancel leaves it untouched.
 */
private final RemoteLocation remoteLocation;

private JTextField hostField;
private JTextField portField;
private JTextField userField;
private JTextField privateKeyField;
private JButton privateKeyButton;

private JButton okButton, cancelButton;

private RemoteLocationDialog(Frame parent, String dialogTitle, RemoteLocation remoteLocation, String okText)
{
	super(parent, dialogTitle, true);
	this.remoteLocation = remoteLocation;
	hostField = new JTextField(remoteLocation.getHost());
	// A port of zero or below is shown as 22, the standard SSH port; a new location with port 0
	// therefore starts with "22".
	portField = new JTextField(String.valueOf(remoteLocation.getPort() > 0 ? remoteLocation.getPort() : 22));
	userField = new JTextField(remoteLocation.getUserInfo());
	
	privateKeyField = new JTextField(remoteLocation.getOpenSSHPrivateKey());
	privateKeyButton = new JButton("Browse ...");
	privateKeyButton.addActionListener(this);
	
	// Must run last, because it lays out the fields created above and blocks while the modal
	// dialog is visible.
	initialize(okText);
}

private void initialize(String okText)
{
	ok = false;
	getContentPane().add(createInputPanel(), BorderLayout.CENTER);
	getContentPane().add(createButtonPanel(okText), BorderLayout.SOUTH);
	// Pressing Enter in any field acts as a click on OK.
	getRootPane().setDefaultButton(okButton);
	
	pack();
	setMinimumSize(new Dimension(400, 60));
	setLocation(100, 100);
	setVisible(true);
}

private JPanel createInputPanel()
{
	final JPanel inputPanel = new JPanel();
	// Zero rows with one column lets the grid grow one row per added component.
	inputPanel.setLayout(new GridLayout(0, 1, 0, 0));
	inputPanel.setBorder(new EmptyBorder(6, 6, 6, 6));
	inputPanel.add(createRow(resizeComp(new JLabel("Protocol:"), 160), new JLabel("SFTP")));
	inputPanel.add(createRow(resizeComp(new JLabel("Host:"), 160), resizeComp(hostField, 200)));
	inputPanel.add(createRow(resizeComp(new JLabel("Port:"), 160), resizeComp(portField, 200)));
	inputPanel.add(createRow(resizeComp(new JLabel("User:"), 160), resizeComp(userField, 200)));
	inputPanel.add(createRow(resizeComp(new JLabel("Private Key File (optional):"), 160), 
			resizeComp(privateKeyField, 200),
			resizeComp(privateKeyButton, 0, privateKeyField.getPreferredSize().height)));
	return inputPanel;
}

private JPanel createRow(Component c1, Component c2)
{
	return createRow(c1, c2, null);
}

private JPanel createRow(Component c1, Component c2, Component c3)
{
	final JPanel rowPanel = new JPanel();
	rowPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
	rowPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
	rowPanel.add(c1);
	rowPanel.add(c2);
	if (c3 != null)
	{
		rowPanel.add(Box.createHorizontalGlue());
		rowPanel.add(c3);
	}
	return rowPanel;
}

private Component resizeComp(Component component, int width)
{
	return resizeComp(component, width, 0);
}

private Component resizeComp(Component component, int width, int height)
{
	// A zero argument keeps the preferred size in that direction. For example, resizeComp(label,
	// 160) gives 160 by the label's preferred height. Setting both minimum and preferred size
	// keeps FlowLayout from narrowing the component.
	final int w = width == 0 ? component.getPreferredSize().width : width;
	final int h = height == 0 ? component.getPreferredSize().height : height;
	final Dimension resizeSize = new Dimension(w, h);
	component.setMinimumSize(resizeSize);
	component.setPreferredSize(resizeSize);
	return component;
}

private JPanel createButtonPanel(String okText)
{
	final JPanel buttonPanel = new JPanel();
	buttonPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));
	buttonPanel.setBorder(new EmptyBorder(6, 6, 6, 6));
	okButton = createButton(okText);
	cancelButton = createButton("Cancel");
	buttonPanel.add(okButton);
	buttonPanel.add(cancelButton);
	return buttonPanel;
}

private JButton createButton(String title)
{
	final JButton button = new JButton(title);
	button.addActionListener(this);
	return button;
}

public void actionPerformed(ActionEvent evt)
{
	final Object src = evt.getSource();
	// With invalid input none of the branches run, so the dialog stays open after the error
	// message.
	if (src == okButton && isInputOk())
	{
		// The scheme is always fixed to sftp, whatever the location held before.
		remoteLocation.setScheme("sftp");
		remoteLocation.setHost(hostField.getText());
		remoteLocation.setPort(getPortNumber());
		remoteLocation.setUserInfo(userField.getText());
		
		remoteLocation.setOpenSSHPrivateKey(privateKeyField.getText());
		
		setVisible(false);
		ok = true;
	}
	else if (src == cancelButton)
	{
		setVisible(false);
	}
	else if (src == privateKeyButton)
	{
		// The chooser opens in the remembered key directory, and an approved choice updates that
		// directory for the next browse.
		final JFileChooser chooser = new JFileChooser(ConfigHelper.getKeyPath());
		chooser.setDialogTitle("Select open SSH private key file");
		if (chooser.showOpenDialog(getParent()) == JFileChooser.APPROVE_OPTION)
		{
			privateKeyField.setText(chooser.getSelectedFile().getPath());
			ConfigHelper.updateKeyPath(chooser.getCurrentDirectory());
		}
	}
}

private boolean isInputOk()
{
	// Errors are collected rather than returned at the first one, so an empty host and user
	// produce one message with two lines.
	final StringBuilder errorBuf = new StringBuilder();
	if (StringHelper.isBlank(hostField.getText()))
	{
		errorBuf.append("Host is empty.\n");
	}
	if (StringHelper.isBlank(portField.getText()))
	{
		errorBuf.append("Port is empty.\n");
	}
	else
	{
		// A zero from getPortNumber means the text did not parse, so "abc" is reported here, and
		// so is a typed "0".
		if (getPortNumber() == 0)
		{
			errorBuf.append("Port is not a number.\n");
		}
	}
	if (StringHelper.isBlank(userField.getText()))
	{
		errorBuf.append("User is empty.\n");
	}
	if (errorBuf.length() > 0)
	{
		JOptionPane.showMessageDialog(this, errorBuf.toString(), "Input Error", JOptionPane.ERROR_MESSAGE);
		return false;
	}
	return true;
}

private int getPortNumber()
{
	try
	{
		// parseInt does not trim, so text such as " 22" with a leading space also falls through to
		// 0.
		return Integer.parseInt(portField.getText());
	}
	catch (NumberFormatException e)
	{
		// just return the default
	}
	return 0;
}

}
