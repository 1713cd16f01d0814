/*
 * Builds a non-modal About window that stacks four parts from top to bottom: a header label
 * pairing an image with the version text, an author line, a read-only pane of the loaded plugins'
 * about text, and a Close button. The constructor runs initComponents once, which builds the whole
 * layout and then packs the window. Closing from the window frame hides and disposes the dialog,
 * while the Close button only hides it.
 */
package net.calvevan.lumberjack4logs;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import net.calvevan.lumberjack4logs.io.PluginLoader;
import net.calvevan.lumberjack4logs.resource.ResourceFinder;
import net.calvevan.lumberjack4logs2.config.VersionHelper;

public final class AboutDialog extends JDialog {

    private static final long serialVersionUID = -4089587708427176604L;

    /**
     * Padding in pixels for every border; the plugin pane's inner padding uses integer fractions
     * of it: 15/3 = 5 on top and 15*2/3 = 10 on the left.
     */
    private static final int INSET = 15;
    private static final int FONT_STYLE = Font.BOLD;
    private static final int FONT_SIZE_1 = 18;
    private static final int FONT_SIZE_2 = 15;

    /**
     * Built once, when the class is initialized, from VersionHelper.version().
     */
    private static final String VERSION = "LumberJack4Logs v" + VersionHelper.version();
    private static final String AUTHOR = "Max Mustermann et al.";

    public AboutDialog( Frame parent ) 
    {
        // The false modal flag lets the parent frame keep taking input while the dialog is open.
        super(parent, false); // non-modal

        initComponents();
    }

    private void initComponents()
    {
        this.setTitle( "About" );
        this.setName( "aboutDialog" );
        this.setBackground( Color.WHITE );
        // Only the width is fixed at 360; a height of 0 leaves the height to pack().
        this.setMinimumSize( new Dimension( 360, 0 ));

        // A close from the window frame goes to closeDialog, which also disposes the window.
        this.addWindowListener( new WindowAdapter() {

            @Override
            public void windowClosing( WindowEvent e ){
                closeDialog(e);
            }
        });
        // The Y_AXIS BoxLayout stacks children in the order they are added, so the add calls below
        // fix the visual order.
        this.getContentPane().setLayout( new BoxLayout( this.getContentPane(), BoxLayout.Y_AXIS ));

        JPanel panel1 = new JPanel();
        panel1.setBorder( new EmptyBorder( INSET, INSET, 0, INSET ));
        panel1.setBackground( Color.WHITE );

        JLabel label1 = new JLabel();
        label1.setIcon( new ImageIcon( new ResourceFinder().getImageResource( "lumberjack.jpg" )));
        label1.setText( VERSION );
        label1.setForeground( Color.BLACK );
        label1.setBackground( Color.WHITE );
        label1.setHorizontalAlignment( SwingConstants.CENTER );
        label1.setFont( new Font( "Dialog", FONT_STYLE, FONT_SIZE_1 ));
        // The text sits below the icon and is centred under it.
        label1.setVerticalTextPosition( SwingConstants.BOTTOM );
        label1.setHorizontalTextPosition( SwingConstants.CENTER );

        panel1.add( label1 );
        // An X alignment of 0.5 centres the panel within the vertical box.
        panel1.setAlignmentX( 0.5f );
        this.getContentPane().add( panel1 );

        JPanel panel2 = new JPanel();
        panel2.setBorder( new EmptyBorder( 0, INSET, INSET, INSET ));
        panel2.setBackground( Color.WHITE );

        JLabel label2 = new JLabel();
        label2.setText( AUTHOR );
        label2.setForeground( Color.BLACK );
        label2.setBackground( Color.WHITE );
        label2.setVerticalTextPosition( SwingConstants.BOTTOM );
        label2.setHorizontalTextPosition( SwingConstants.CENTER );

        panel2.add( label2 );
        this.getContentPane().add( panel2 );

        JEditorPane editorPane1 = new JEditorPane();
        // The outer empty border gives margins at the sides and bottom. The titled border draws a
        // black line with 5 px top and 10 px left padding inside it.
        editorPane1.setBorder( new CompoundBorder( new EmptyBorder( 0, INSET, INSET, INSET ), new TitledBorder(
                new CompoundBorder( LineBorder.createBlackLineBorder(),
                    new EmptyBorder( INSET/3, INSET*2/3, 0, 0 )),
                "Loaded Plugins", TitledBorder.CENTER, TitledBorder.TOP,
                new Font( "Dialog", FONT_STYLE, FONT_SIZE_2 ), Color.BLACK ))
        );
        // The plugin text is read once, at construction, from the PluginLoader singleton; later
        // changes show only in a newly built dialog.
        editorPane1.setText( PluginLoader.getInstance().getPluginsAbout() );
        editorPane1.setForeground( Color.BLACK );
        editorPane1.setBackground( Color.WHITE );
        editorPane1.setFont( new Font( "Monospaced", Font.BOLD, 12 ));
        editorPane1.setEditable( false );
        editorPane1.setAlignmentX( 0.5f );

        this.getContentPane().add( editorPane1 );

        JPanel panel4 = new JPanel();
        panel4.setBackground( Color.WHITE );

        JButton okButton = new JButton();
        okButton.setText( "Close" );
        okButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ){
                closeActionPerformed(e);
            }
        });

        panel4.add( okButton );
        panel4.setAlignmentX( 0.5f );
        this.getContentPane().add( panel4 );
        
        // Sizes the window to its children's preferred sizes, but no narrower than the 360 px
        // minimum.
        this.pack();
    }

    /**
     * Only hides the dialog; it is not disposed and keeps its contents, so it can be shown again.
     */
    private void closeActionPerformed( ActionEvent e ) {
        this.setVisible( false );
    }

    /**
     * Hides the dialog, then releases its native window resources.
     */
    private void closeDialog( WindowEvent e ) {
        this.setVisible( false );
        this.dispose();
    }
}
