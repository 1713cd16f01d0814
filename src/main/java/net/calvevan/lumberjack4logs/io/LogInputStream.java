/*
 * An InputStream over a URI that decompresses ".gz" files and reads every file entry of ".zip" and
 * ".jar" archives in turn. A CountingInputStream sits directly over the raw source and counts the
 * bytes taken from it. hasMore compares that count with the source length. setUri with the same
 * URI reopens the source at that count, so a growing file can be read further without starting
 * over. Reads and available go to the buffered top stream, and skip is not supported.
 */
package net.calvevan.lumberjack4logs.io;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

public class LogInputStream extends InputStream
{
	private static final Logger LOGGER = Logger.getLogger(LogInputStream.class);

	/**
	 * countInStream counts raw (possibly compressed) bytes, and inpStream is the buffered,
	 * possibly decompressing stream layered above it.
	 */
	private URI uri;
	private CountingInputStream countInStream;
	private InputStream inpStream;

	public LogInputStream(URI uri) throws IOException
	{
		this.uri = uri;
		this.countInStream = null;
		this.inpStream = this.getBufferedInputStream();
	}

	/**
	 * For the same URI with open streams, only the source under the counting stream is swapped for
	 * one opened past the bytes already counted, for example 4096. This keeps the buffering and
	 * decompression layers. Otherwise everything is closed and rebuilt from offset 0, because
	 * countInStream is cleared first.
	 */
	public void setUri(URI uri) throws IOException
	{
		boolean sameFile = this.uri.equals(uri);
		this.uri = uri;
		if (sameFile && this.inpStream != null && this.countInStream != null)
		{
			// An open stream is available, reuse its byte count
			long count = this.countInStream.getCount();
			this.countInStream.setInputStream(this.getFileInputStream(count));
		}
		else
		{
			// The stream of the file read before is closed.
			if (this.inpStream != null)
				this.inpStream.close();
			this.countInStream = null;
			this.inpStream = this.getBufferedInputStream();
		}
	}

	/**
	 * Closes only the counting stream; inpStream and both fields stay set.
	 */
	public void closeFile()
	{
		if (this.countInStream != null)
			this.countInStream.close();
	}
	
	/**
	 * close clears both streams, so setUri takes its rebuild branch and reading restarts at offset
	 * 0.
	 */
	public void resetFile() throws IOException
	{
		this.close();
		this.setUri(this.uri);
	}

	public URI getUri()
	{
		return this.uri;
	}

	/**
	 * @see java.io.BufferedInputStream#read()
	 */
	@Override
	public int read() throws IOException
	{
		return this.inpStream.read();
	}

	/**
	 * @see java.io.BufferedInputStream#read(byte[])
	 */
	@Override
	public int read(byte[] b) throws IOException
	{
		return this.inpStream.read(b);
	}

	/**
	 * @see java.io.BufferedInputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		return this.inpStream.read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException
	{
		// Unsupported: skipping would bypass the buffered and decompressing layers.
		throw new IOException("NOT IMPLEMENTED");
	}

	/**
	 * @see java.io.BufferedInputStream#available()
	 */
	@Override
	public int available() throws IOException
	{
		return this.inpStream.available();
	}

	/**
	 * @see java.io.BufferedInputStream#close()
	 */
	@Override
	public void close() throws IOException
	{
		// Both fields are cleared, so setUri rebuilds the streams instead of reusing them.
		this.inpStream.close();
		this.inpStream = null;
		this.countInStream = null;
	}

	private InputStream getBufferedInputStream() throws IOException
	{
		return new BufferedInputStream(this.getInputStream());
	}

	/**
	 * The decoder is chosen by the lower-cased path suffix. GZIPInputStream reads the gzip header
	 * in its constructor, so a bad header fails here.
	 */
	private InputStream getInputStream() throws IOException
	{
		String lowerPath = this.uri.getPath().toLowerCase(Locale.ROOT);
		if (lowerPath.endsWith(".gz"))
		{
			try
			{
				return new GZIPInputStream(this.getCountingInputStream());
			}
			catch (IOException ex)
			{
				// The header could not be read; the file opened for it is closed again.
				this.closeFile();
				throw ex;
			}
		}
		else if (lowerPath.endsWith(".zip") || lowerPath.endsWith(".jar"))
		{
			return new AllEntriesZipInputStream(new ZipInputStream(this.getCountingInputStream()));
		}
		else
		{
			return this.getCountingInputStream();
		}
	}
	
	/**
	 * Created lazily at offset 0; later calls return the same instance.
	 */
	private CountingInputStream getCountingInputStream() throws FileNotFoundException
	{
		if (this.countInStream == null)
			this.countInStream = new CountingInputStream(this.getFileInputStream(0L));
		return this.countInStream;
	}
	
	private InputStream getFileInputStream(long skip) throws FileNotFoundException
	{
		return UriHelper.openStream(this.uri, skip);
	}
	
	/**
	 * A new ZipInputStream has no current entry, so the first read returns -1 and moves on to the
	 * first file entry. After that, each -1 moves to the next non-directory entry and retries the
	 * read once.
	 */
	private class AllEntriesZipInputStream extends FilterInputStream
	{
		ZipInputStream mZis;
		
		public AllEntriesZipInputStream(ZipInputStream zipInputStream)
		{
			super(zipInputStream);
			this.mZis = zipInputStream;
		}
		
		@Override
		public int read() throws IOException
		{
			int result = super.read();
			if (result == -1)
			{
				// Current input stream is finished, try to inflate next zip entry:
				if (this.getNextFileEntry() != null)
					result = super.read();
			}
			return result;
		}

		@Override
		public int read(byte[] b) throws IOException
		{
			int result = super.read(b);
			if (result == -1)
			{
				// Current input stream is finished, try to inflate next zip entry:
				if (this.getNextFileEntry() != null)
					result = super.read(b);
			}
			return result;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			int result = super.read(b, off, len);
			if (result == -1)
			{
				// Current input stream is finished, try to inflate next zip entry:
				if (this.getNextFileEntry() != null)
					result = super.read(b, off, len);
			}
			return result;
		}
		
		private ZipEntry getNextFileEntry() throws IOException
		{
			ZipEntry entry = this.mZis.getNextEntry();
			// Search for next file entry:
			while (entry!= null && entry.isDirectory())
				entry = this.mZis.getNextEntry();
			if (entry != null)
				LogInputStream.LOGGER.info("Inflating " + entry.getName());
			return entry;
		}
	}

	/**
	 * Raw bytes consumed so far, or 0 when no counting stream exists.
	 */
	public long getCount()
	{
		return this.countInStream == null ? 0L : this.countInStream.getCount();
	}

	/**
	 * For compressed files, the compressed byte count is compared with the file length; the result
	 * is false once the stream has been closed.
	 */
	public boolean hasMore()
	{
		return this.countInStream != null && this.uri != null
		&& this.countInStream.getCount() < UriHelper.getFileLength(this.uri);
	}
}
