/*
 * Shows the logging entry selected in a list as HTML in a read-only editor pane. Popup menus copy
 * text, or push the selection or one of the entry's fields into the shared SimpleFilter.
 * valueChanged stores the chosen entry from the FilteredLoggingStore and calls renderEntry.
 * renderEntry escapes each field, highlights filter matches at the indices the filter reports and,
 * when word wrap is on, inserts soft wraps computed from the scroll pane width. Soft wraps are
 * framed by marker characters that the inner editor pane strips again from selected and copied
 * text, and resizing re-renders only when the computed character width changes.
 */
package net.calvevan.lumberjack4logs;

import java.awt.BorderLayout;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs.filter.SimpleFilter;
import net.calvevan.lumberjack4logs.loggingstore.FilteredLoggingStore;
import net.calvevan.lumberjack4logs.time.DisplayedTimeStampFormat;
import net.calvevan.lumberjack4logs2.config.ConfigHelper;

import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;

/**
 * valueChanged expects its event source to be a ListSelectionModel whose indices are passed
 * straight to the store; the component listener is attached to the scroll pane in initComponents.
 */
public class DetailsPanel extends JPanel implements ListSelectionListener, ComponentListener
{
	private static final long serialVersionUID = -5108363170951796596L;

	/**
	 * Marker code points around an inserted soft wrap: the begin marker precedes the line break
	 * and end markers follow the repeated indentation. getSelectedText drops both markers and
	 * everything between them, so copied text keeps the original lines.
	 */
	private static final int BEGIN_OF_LINE_WRAP_CODEPOINT = 0x21b4;
	private static final int END_OF_LINE_WRAP_CODEPOINT = 0x2026;

	private static final String CONTENT_TYPE = "text/html";
	private static final String NOTHING_SELECTED_TEXT = "Nothing selected";

	/**
	 * Shared template: renderEntry fills placeholders 0 to 7 with time, thread, level, logger,
	 * location, context, message and throwable, in that order. Context, message and throwable sit
	 * in pre blocks, so line breaks and inserted indentation stay visible.
	 */
	private static final MessageFormat formatter = new MessageFormat(
		"<b>Time:</b> <code>{0}</code>" +
		"&nbsp;&nbsp;<b>Thread:</b> <code>{1}</code>" +
		"&nbsp;&nbsp;<b>Level:</b> <code>{2}</code>" +
		"<br /><b>Logger:</b> <code>{3}</code>" +
		"<br /><b>Location:</b> <code>{4}</code>" +
		"<br /><b>Context:</b> <pre><code>{5}</code></pre>" +
		"<b>Message:</b> <pre><code>{6}</code></pre>" +
		"<b>Throwable:</b> <pre><code>{7}</code></pre>" );

	/**
	 * Used for the displayed Time field and for the time filter menu items, so the filter receives
	 * the same text the pane shows.
	 */
	private final DisplayedTimeStampFormat dateFormatter = new DisplayedTimeStampFormat();

	private final FilteredLoggingStore store;
	private final SimpleFilter filter;

	private JScrollPane scrollPane;
	private JEditorPane detailsPane;

	/**
	 * Entry currently shown, or null when no row is selected; the entry popup menu reads it, and
	 * the mouse listener shows no menu while it is null.
	 */
	private LoggingEntry entry;
	/**
	 * Width in characters used by the last wrap computation; it changes only when findSplitIndices
	 * runs, and componentResized compares against it.
	 */
	private int widthInChars;
	private boolean wordWrapEnabled = false;

	public DetailsPanel( final FilteredLoggingStore store, final SimpleFilter filter )
	{
		this.store = store;
		this.filter = filter;
		initComponents();
	}

	private void initComponents()
	{
		scrollPane = new JScrollPane();
		detailsPane = new DetailsEditorPane();

		setLayout( new BorderLayout() );

		detailsPane.setEditable( false );
		detailsPane.setContentType( CONTENT_TYPE );

		scrollPane.setViewportView( detailsPane );
		add( scrollPane, BorderLayout.CENTER );

		// The wrap width is read from the scroll pane, so its resizes drive re-rendering through
		// componentResized.
		scrollPane.addComponentListener( this );

		// Initial wrap mode comes from configuration; setWordWrapEnabled changes it later.
		wordWrapEnabled = ConfigHelper.isWordwrap();

		createPopupMenu();
	}

	private void createPopupMenu()
	{
		final JPopupMenu selectionPopupMenu = new JPopupMenu();
		{
			final JMenuItem miCopy = new JMenuItem( "Copy" );
			// The entry menu's customised copy uses the same shortcut. Both items call the
			// overridden copy, which picks the selection text or the custom layout depending on
			// whether text is selected.
			miCopy.setAccelerator( KeyStroke.getKeyStroke( "ctrl C" ) );
			miCopy.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent e )
				{
					detailsPane.copy();
				}
			} );
			selectionPopupMenu.add( miCopy );

			selectionPopupMenu.add( new JSeparator() );

			JMenuItem miLoggerFilter = new JMenuItem( "Selection → logger filter" );
			miLoggerFilter.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent e )
				{
					// getSelectedText is the overridden version, so wrap markers and inserted
					// indentation never reach the filter.
					filter.setLoggerWithFlags( detailsPane.getSelectedText(), false, false, false );
				}
			} );
			selectionPopupMenu.add( miLoggerFilter );

			selectionPopupMenu.add( new JSeparator() );

			JMenuItem miContextFilter = new JMenuItem( "Selection → context filter" );
			miContextFilter.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent e )
				{
					filter.setContextWithFlags( detailsPane.getSelectedText(), false, false, false );
				}
			} );
			selectionPopupMenu.add( miContextFilter );

			selectionPopupMenu.add( new JSeparator() );

			JMenuItem miMessageFilter1 = new JMenuItem( "Selection → 1st message filter" );
			miMessageFilter1.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent e )
				{
					filter.setMessage1WithFlags( detailsPane.getSelectedText(), false, false, false, false );
				}
			} );
			selectionPopupMenu.add( miMessageFilter1 );

			JMenuItem miMessageFilter2 = new JMenuItem( "Selection → 2nd message filter" );
			miMessageFilter2.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent e )
				{
					filter.setMessage2WithFlags( detailsPane.getSelectedText(), false, false, false, false );
				}
			} );
			selectionPopupMenu.add( miMessageFilter2 );

			JMenuItem miMessageFilter3 = new JMenuItem( "Selection → 3rd message filter" );
			miMessageFilter3.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent e )
				{
					filter.setMessage3WithFlags( detailsPane.getSelectedText(), false, false, false, false );
				}
			} );
			selectionPopupMenu.add( miMessageFilter3 );

			selectionPopupMenu.add( new JSeparator() );

			JMenuItem miLocationFilter = new JMenuItem( "Selection → location filter" );
			miLocationFilter.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent e )
				{
					filter.setLocationWithFlags( detailsPane.getSelectedText(), false, false, false );
				}
			} );
			selectionPopupMenu.add( miLocationFilter );

			selectionPopupMenu.add( new JSeparator() );

			selectionPopupMenu.add( new JMenuItem( "Quit" ) );
		}

		final JPopupMenu entryPopupMenu = new JPopupMenu();
		{
			final JMenuItem miCopy2 = new JMenuItem( "Copy (customized)" );
			miCopy2.setAccelerator( KeyStroke.getKeyStroke( "ctrl C" ) );
			miCopy2.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent e )
				{
					detailsPane.copy();
				}
			} );
			entryPopupMenu.add( miCopy2 );

			entryPopupMenu.add( new JSeparator() );

			JMenuItem miLevelFiltered = new JMenuItem( "Level → filter" );
			miLevelFiltered.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent e )
				{
					// Items in this menu read entry directly; the mouse listener opens the menu
					// only while entry is non-null.
					filter.setLevelWithFlags( entry.getLevel(), false, false );
				}
			} );
			entryPopupMenu.add( miLevelFiltered );

			entryPopupMenu.add( new JSeparator() );

			JMenuItem miThreadFilter = new JMenuItem( "Thread → filter" );
			miThreadFilter.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent e )
				{
					filter.setThreadWithFlags( entry.getThreadName(), false, false, false );
				}
			} );
			entryPopupMenu.add( miThreadFilter );

			entryPopupMenu.add( new JSeparator() );

			JMenuItem miLoggerFilter2 = new JMenuItem( "Logger → filter" );
			miLoggerFilter2.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent e )
				{
					filter.setLoggerWithFlags( entry.getLoggerName(), false, false, false );
				}
			} );
			entryPopupMenu.add( miLoggerFilter2 );

			entryPopupMenu.add( new JSeparator() );

			JMenuItem miContextFilter2 = new JMenuItem( "Context → filter" );
			miContextFilter2.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent e )
				{
					filter.setContextWithFlags( entry.getNDC(), false, false, false );
				}
			} );
			entryPopupMenu.add( miContextFilter2 );

			entryPopupMenu.add( new JSeparator() );

			JMenuItem miMessageFilter1b = new JMenuItem( "Message → 1st filter" );
			miMessageFilter1b.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent e )
				{
					filter.setMessage1WithFlags( entry.getRenderedMessage(), false, false, false, false );
				}
			} );
			entryPopupMenu.add( miMessageFilter1b );

			JMenuItem miMessageFilter2b = new JMenuItem( "Message → 2nd filter" );
			miMessageFilter2b.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent e )
				{
					filter.setMessage2WithFlags( entry.getRenderedMessage(), false, false, false, false );
				}
			} );
			entryPopupMenu.add( miMessageFilter2b );

			JMenuItem miMessageFilter3b = new JMenuItem( "Message → 3rd filter" );
			miMessageFilter3b.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent e )
				{
					filter.setMessage3WithFlags( entry.getRenderedMessage(), false, false, false, false );
				}
			} );
			entryPopupMenu.add( miMessageFilter3b );

			entryPopupMenu.add( new JSeparator() );

			JMenuItem miTimeFrom = new JMenuItem( "Time → from filter" );
			miTimeFrom.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent e )
				{
					filter.setTimeFromWithFlags( dateFormatter.format( entry.getExtendedTimeStamp() ), false, false );
				}
			} );
			entryPopupMenu.add( miTimeFrom );

			JMenuItem miTimeTo = new JMenuItem( "Time → to filter" );
			miTimeTo.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent e )
				{
					filter.setTimeToWithFlags( dateFormatter.format( entry.getExtendedTimeStamp() ), false, false );
				}
			} );
			entryPopupMenu.add( miTimeTo );

			entryPopupMenu.add( new JSeparator() );

			JMenuItem miLocationFilter2 = new JMenuItem( "Location → filter" );
			miLocationFilter2.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent e )
				{
					filter.setLocationWithFlags( entry.getLocationInformation().fullInfo, false, false, false );
				}
			} );
			entryPopupMenu.add( miLocationFilter2 );

			entryPopupMenu.add( new JSeparator() );

			entryPopupMenu.add( new JMenuItem( "Quit" ) );
		}

		detailsPane.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mousePressed( MouseEvent e )
			{
				// Checked on both press and release because platforms differ in which event
				// reports the popup trigger.
				maybeShowPopup( e );
			}

			@Override
			public void mouseReleased( MouseEvent e )
			{
				maybeShowPopup( e );
			}

			private void maybeShowPopup( MouseEvent e )
			{
				if ( e.isPopupTrigger() && entry != null )
				{
					String selText = detailsPane.getSelectedText();
					boolean hasSelectedText = ( selText != null && !selText.isEmpty() );
					// A non-empty selection chooses the selection-based menu; otherwise the menu
					// acts on the whole entry.
					if ( hasSelectedText )
						selectionPopupMenu.show( e.getComponent(), e.getX(), e.getY() );
					else
						entryPopupMenu.show( e.getComponent(), e.getX(), e.getY() );
				}
			}
		} );
	}

	@Override
	public void valueChanged( ListSelectionEvent e )
	{
		// Events sent while a selection is still being dragged are skipped, so rendering happens
		// once the selection settles.
		if ( e.getValueIsAdjusting() )
			return;

		ListSelectionModel lsm = (ListSelectionModel) e.getSource();
		if ( lsm.isSelectionEmpty() )
		{
			// no rows are selected
			entry = null;
		}
		else
		{
			// With several rows selected, only the lowest index is shown.
			int selectedRow = lsm.getMinSelectionIndex();
			entry = store.getLoggingEntry( selectedRow );
		}

		renderEntry();
	}

	public void setWordWrapEnabled( boolean enabled )
	{
		// Re-rendering only on a real change avoids recomputing wraps when the same mode is set
		// again.
		if ( wordWrapEnabled != enabled )
		{
			wordWrapEnabled = enabled;
			renderEntry();
		}
	}

	/**
	 * Builds the HTML for entry, or plain placeholder text when there is none. Logger and location
	 * are highlighted but never wrapped, while context, message and throwable may also wrap. Each
	 * raw field goes to the matching filter method, so highlight indices refer to the text before
	 * escaping.
	 */
	void renderEntry()
	{
		if ( entry != null )
		{
			String logger = entry.getLoggerName();
			String ndc = entry.getNDC();
			String location = entry.getLocationInformation().fullInfo;
			String message = entry.getRenderedMessage();
			String throwable = getThrowableStrRep( entry );
			Object[] args = new Object[] {
					dateFormatter.format( entry.getExtendedTimeStamp() ),
					htmlAble( entry.getThreadName() ),
					entry.getLevel(),
					htmlAble( logger, filter.getLoggerMatchIndices( logger ), false ),
					entry.getLocationInformation() == null ?
						"" :
						htmlAble( location, filter.getLocationMatchIndices( location ), false ),
					htmlAble( ndc, filter.getContextMatchIndices( ndc ), true ),
					htmlAble( message, filter.getMessageMatchIndices( message ), true ),
					htmlAble( throwable, filter.getTraceMatchIndices( throwable ), true )
			};
			detailsPane.setText( formatter.format( args ) );
			// Moving the caret to 0 scrolls the new content back to the top.
			detailsPane.setCaretPosition( 0 );
		}
		else
		{
			detailsPane.setText( NOTHING_SELECTED_TEXT );
		}
	}

	/**
	 * Escapes a field without highlighting or wrapping.
	 */
	private String htmlAble( final String string )
	{
		return htmlAble( string, new ArrayList<Integer>(), false );
	}

	/**
	 * Walks the string once, escaping HTML characters. Before character i it inserts a closing
	 * highlight tag, then a soft wrap, then an opening highlight tag, when i equals the next end,
	 * split or start index. matchIndices is a flat list of start and end pairs read alternately
	 * from one iterator, and end is exclusive: [2, 5] on abcdefg gives ab, the open tag, cde, the
	 * close tag, fg. Null input yields an empty string.
	 */
	private String htmlAble( final String string, final List<Integer> matchIndices, final boolean canBeLineWrapped )
	{
		if ( string == null )
			return "";

		List<Integer> lineWraps = new ArrayList<>();
		if ( wordWrapEnabled && canBeLineWrapped )
			lineWraps = findSplitIndices( string );

		Iterator<Integer> splitIt = lineWraps.iterator();
		int nextSplit = splitIt.hasNext() ? splitIt.next() : -1;

		Iterator<Integer> it = matchIndices.iterator();
		int nextMatchStart = it.hasNext() ? it.next() : -1;
		int nextMatchEnd = it.hasNext() ? it.next() : -1;
		// logicalCol stays 0 inside a line's leading whitespace and jumps to Integer.MAX_VALUE at
		// the first other character. logicalStart and contentCol bound that whitespace, and
		// contentCol starts at -1 so that on the first line it ends at the index of the last
		// leading whitespace character.
		int logicalCol = 0;
		int logicalStart = 0;
		int contentCol = -1;
		StringBuffer result = new StringBuffer( string.length() + 100 );
		for ( int i = 0; i < string.length(); i++ )
		{
			final char c = string.charAt( i );
			if ( c == '\n' )
			{
				logicalCol = 0;
				logicalStart = i + 1;
				contentCol = i;
			}
			else
			{
				if ( logicalCol == 0 && Character.isWhitespace( c ) )
					contentCol++;
				else
					logicalCol = Integer.MAX_VALUE;
			}

			if ( i == nextMatchEnd )
			{
				result.append( "</font></b>" );
				nextMatchEnd = it.hasNext() ? it.next() : -1;
			}

			if ( i == nextSplit )
			{
				// No wrap is emitted while still inside leading whitespace.
				if ( logicalCol != 0 )
				{
					// repeat the indentation of the current line after the wrap
					result.appendCodePoint( BEGIN_OF_LINE_WRAP_CODEPOINT );
					result.append( "<br />" );
					for ( int j = logicalStart; j <= contentCol; j++ )
						result.append( string.charAt( j ) );
					result.appendCodePoint( END_OF_LINE_WRAP_CODEPOINT );
					result.appendCodePoint( END_OF_LINE_WRAP_CODEPOINT );
				}
				nextSplit = splitIt.hasNext() ? splitIt.next() : -1;
			}

			if ( i == nextMatchStart )
			{
				result.append( "<b><font color=\"#ff0000\">" );
				nextMatchStart = it.hasNext() ? it.next() : -1;
			}

			if ( c == '<' )
				result.append( "&lt;" );
			else if ( c == '>' )
				result.append( "&gt;" );
			else if ( c == '&' )
				result.append( "&amp;" );
			else if ( c == '"' )
				result.append( "&quot;" );
			else
				result.append( c );
		}
		return result.toString();
	}

	/**
	 * Returns ascending indices before which a soft wrap goes. Candidate break points are kept in
	 * five priority slots, 0 best: breakIndex is where scanning resumes and splitIndex is where
	 * the wrap is inserted. When the column reaches widthInChars, the lowest-scoring candidate
	 * wins and the scan rewinds to it; with no candidate, the line is cut hard after the current
	 * character.
	 */
	private List<Integer> findSplitIndices( final String string )
	{
		widthInChars = calculateWidthInChars();
		List<Integer> result = new ArrayList<>();

		// line states
		boolean beginningOfLine = true;
		int logicalCol = 0;
		int minGoodSplitCol = 0;
		int lastCol = 0;

		// The last character seen; charBeforeLast below is the one before it, and the candidate
		// rules look at the pair (charBeforeLast, lastChar).
		char lastChar = 0;

		final int[] breakIndex = new int[5];
		final int[] splitIndex = new int[5];

		for ( int i = 0; i < 5; i++ )
		{
			breakIndex[i] = 0;
			splitIndex[i] = 0;
		}

		for ( int i = 0; i < string.length(); i++ )
		{
			final char c = string.charAt( i );
			if ( c == '\n' )
			{
				beginningOfLine = true;
				logicalCol = 0;
				minGoodSplitCol = 0;
				lastCol = 0;

				lastChar = 0;

				for ( int j = 0; j < 5; j++ )
				{
					breakIndex[j] = 0;
					splitIndex[j] = 0;
				}
			}
			else if ( beginningOfLine && Character.isWhitespace( c ) )
			{
				// Leading tabs count as eight columns, and candidates are recorded only from 20
				// columns past the indentation.
				logicalCol += c == '\t' ? 8 : 1;
				minGoodSplitCol = logicalCol + 20;
				lastCol = logicalCol;
			}
			else
			{
				beginningOfLine = false;
				lastCol++;

				char charBeforeLast = lastChar;
				lastChar = c;

				if ( lastCol >= minGoodSplitCol )
				{
					// Pairs such as 3.14, 12:30, ->, =>, <=, >=, || and && record no candidate
					// between their two characters. Slot 0 takes punctuation or a closing bracket
					// before whitespace, or whitespace before an opening bracket; lower slots take
					// weaker points, down to a case change inside a word.
					if ( !( ( ( charBeforeLast == '.' || charBeforeLast == ':' || charBeforeLast == '-' ) && Character.isDigit( lastChar ) ) // English numbers
								|| ( Character.isDigit( charBeforeLast ) && ( lastChar == '.' || lastChar == ':' || lastChar == '-' ) ) // German numbers (and confused English)
								|| ( ( charBeforeLast == '-' || charBeforeLast == '=' ) && lastChar == '>' ) // arrows
								|| ( charBeforeLast == '<' && ( lastChar == '-' || lastChar == '=' ) ) // arrows / less or equal
								|| ( charBeforeLast == '>' && lastChar == '=' )
								|| ( charBeforeLast == '|' && lastChar == '|' ) // logical or
								|| ( charBeforeLast == '&' && lastChar == '&' ) // logical and
						 ) )
					{
						// english punctuation marks: .:-!?;,+*/=<>|&; programming brackets: )]}; math stuff: +-*/=<>
						if ( ".:-!?;,+*/=<>|&)]}".indexOf( charBeforeLast ) >= 0 && Character.isWhitespace( lastChar ) )
						{
							breakIndex[0] = i;
							splitIndex[0] = i + 1;
						}
						else if ( "([{".indexOf( lastChar ) >= 0 && Character.isWhitespace( charBeforeLast ) )
						{
							breakIndex[0] = i;
							splitIndex[0] = i;
						}
						else if ( ".:-!?;,+*/=<>|&".indexOf( charBeforeLast ) >= 0 || Character.isWhitespace( charBeforeLast ) ) // split after punctuation or whitespace
						{
							// Breaking at i-1 makes the scan resume at the current character,
							// which then begins the wrapped line.
							breakIndex[1] = i - 1;
							splitIndex[1] = i;
						}
						else if ( "([{".indexOf( charBeforeLast ) < 0 && "([{".indexOf( lastChar ) >= 0 ) // programming: split before opening brackets
						{
							breakIndex[1] = i;
							splitIndex[1] = i;
						}
						else if ( ")]}".indexOf( charBeforeLast ) >= 0 && ")]}".indexOf( lastChar ) < 0 ) // programming: split after closing brackets
						{
							breakIndex[1] = i;
							splitIndex[1] = i;
						}
						else if ( ".:-!?;,+*/=<>|&".indexOf( lastChar ) >= 0 || Character.isWhitespace( lastChar ) ) // split after punctuation or whitespace following a word
						{
							breakIndex[2] = i;
							splitIndex[2] = i + 1;
						}
						else if ( lastChar == '_' ) // split after underscore
						{
							breakIndex[2] = i;
							splitIndex[2] = i + 1;
						}
						else if ( !Character.isLetterOrDigit( lastChar ) ) // split after general non-letters and non-digits
						{
							breakIndex[3] = i;
							splitIndex[3] = i + 1;
						}
						else if ( Character.isLowerCase( charBeforeLast ) && Character.isUpperCase( lastChar ) ) // split before uppercase after lowercase (last resort: deep inside words)
						{
							// Slot 4 is the last resort and splits just before the uppercase
							// letter, as in camel-case names.
							breakIndex[4] = i;
							splitIndex[4] = i;
						}
					}
				}

				if ( lastCol >= widthInChars )
				{
					// Score is the distance back from the current character plus ten per slot
					// number. With widthInChars 100, a slot 1 split 10 characters back scores
					// 1+10+10 = 21 and beats a slot 3 split 2 back at 1+2+30 = 33; the start value
					// widthInChars * 5 bounds acceptable scores.
					int bestScore = widthInChars * 5;
					int bestIndex = -1;
					for ( int j = 0; j < breakIndex.length; j++ )
					{
						// A splitIndex of 0 marks an empty slot.
						if ( splitIndex[j] > 0 )
						{
							int score = 1 + i - splitIndex[j] + j * 10; // breaks of lower priority tend to get more penalty
							if ( score < bestScore )
							{
								bestScore = score;
								bestIndex = j;
							}
						}
					}

					if ( bestIndex >= 0 )
					{
						// Rewinding i to the break point makes the loop continue just after it, so
						// text past the split is measured again on the new line.
						i = breakIndex[bestIndex];
						result.add( splitIndex[bestIndex] );
					}
					else
					{
						result.add( i + 1 );
					}

					// continuation lines start three columns further in
					minGoodSplitCol = logicalCol + 23;
					lastCol = logicalCol + 3;

					// Clearing lastChar and every slot keeps candidates from the previous segment
					// out of the new one.
					lastChar = 0;

					for ( int j = 0; j < 5; j++ )
					{
						breakIndex[j] = 0;
						splitIndex[j] = 0;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Joins the throwable's lines with a newline after each, including the last; no throwable
	 * gives an empty string.
	 */
	private static String getThrowableStrRep( LoggingEntry entry )
	{
		String[] lines = entry.getThrowableStrRep();
		if ( lines == null )
			return "";

		StringBuffer buf = new StringBuffer();
		for ( String line : lines )
			buf.append( line ).append( "\n" );
		return buf.toString();
	}

	/**
	 * Estimates characters per line as 7 per 50 pixels of scroll pane width minus 5, with a floor
	 * of 40. For example, 800 pixels gives 800*7/50-5 = 107, and 200 pixels gives 23, which is
	 * raised to 40.
	 */
	private int calculateWidthInChars()
	{
		int contentWidth = scrollPane.getWidth();
		return Math.max( 40, contentWidth * 7 / 50 - 5 );
	}

	/**
	 * Re-renders only when the estimate differs from the width used by the last wrap computation.
	 */
	@Override
	public void componentResized( ComponentEvent e )
	{
		if ( widthInChars != calculateWidthInChars() )
			renderEntry();
	}

	@Override
	public void componentMoved( ComponentEvent e )
	{
	}

	@Override
	public void componentShown( ComponentEvent e )
	{
	}

	@Override
	public void componentHidden( ComponentEvent e )
	{
	}

	/**
	 * Editor pane whose selection and copy hide the soft-wrap text inserted by htmlAble.
	 */
	private class DetailsEditorPane extends JEditorPane
	{
		private static final long serialVersionUID = 5897956122643138323L;

		@Override
		public String getSelectedText()
		{
			String result = super.getSelectedText();
			if ( result == null || result.isEmpty() )
				return result;

			StringBuilder sb = new StringBuilder( result.length() );
			// verbatim turns off at a begin marker and back on at an end marker, and neither
			// marker is appended. A wrap ends with two end markers, so the second only keeps
			// verbatim on.
			boolean verbatim = true;
			for ( int i = 0; i < result.length(); i++ )
			{
				char c = result.charAt( i );
				switch ( c )
				{
					case BEGIN_OF_LINE_WRAP_CODEPOINT:
						verbatim = false;
						break;

					case END_OF_LINE_WRAP_CODEPOINT:
						verbatim = true;
						break;

					default:
						if ( verbatim )
							sb.append( c );
						break;
				}
			}
			return sb.toString();
		}

		/**
		 * With a selection, the cleaned selection is copied; otherwise the entry is formatted with
		 * the configured log4j PatternLayout. The StringSelection serves as both clipboard
		 * contents and owner.
		 */
		@Override
		public void copy()
		{
			StringSelection t;
			String sel = getSelectedText();
			if ( sel == null || sel.isEmpty() )
			{
				// Without a selected entry there is nothing to copy.
				if ( entry == null )
				{
					return;
				}
				Layout layout = new PatternLayout( ConfigHelper.getCustomCopyLayout() );
				String content = layout.format( entry );
				t = new StringSelection( content );
			}
			else
			{
				t = new StringSelection( sel );
			}

			Clipboard clipboard = getToolkit().getSystemClipboard();
			clipboard.setContents( t, t );
		}
	}
}
