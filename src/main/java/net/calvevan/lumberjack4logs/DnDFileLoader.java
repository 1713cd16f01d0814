/*
 * Accepts files dragged onto a drop target and hands them to a LoaderCallback. dragEnter refuses
 * drags that do not allow copying or carry no file list. drop accepts as copy, reads the list,
 * reports completion, then passes every dropped file plus the parent directory of the last one. A
 * failed read reports the drop as unsuccessful and loads nothing.
 */
package net.calvevan.lumberjack4logs;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class DnDFileLoader implements DropTargetListener
{
	private final LoaderCallback loaderCallback;

	public DnDFileLoader( LoaderCallback loaderCallback )
	{
		this.loaderCallback = loaderCallback;
	}

	@Override
	public void dragEnter( DropTargetDragEvent e )
	{
		if( ( e.getSourceActions() & DnDConstants.ACTION_COPY ) == 0 )
		{
			e.rejectDrag();
			return;
		}

		if( !e.isDataFlavorSupported( DataFlavor.javaFileListFlavor ) )
		{
			e.rejectDrag();
			return;
		}
	}

	@Override
	public void dragExit( DropTargetEvent event )
	{
	}

	@Override
	public void dragOver( DropTargetDragEvent event )
	{
	}

	@Override
	public void dropActionChanged( DropTargetDragEvent event )
	{
	}

	@Override
	public void drop( DropTargetDropEvent e )
	{
		try
		{
			e.acceptDrop( DnDConstants.ACTION_COPY );

			@SuppressWarnings( "unchecked" )
			List<File> fileList = (List<File>) e.getTransferable().getTransferData( DataFlavor.javaFileListFlavor );
			// The drop is reported complete before loading starts; a null or empty list completes
			// without a load.
			e.dropComplete( true );

			if( fileList != null && !fileList.isEmpty() )
			{
				File[] files = fileList.toArray( new File[fileList.size()] );
				loaderCallback.loadFiles( files[files.length - 1].getParentFile(), files );
			}
		}
		catch( UnsupportedFlavorException | IOException ex )
		{
			e.dropComplete( false );
		}
	}
}
