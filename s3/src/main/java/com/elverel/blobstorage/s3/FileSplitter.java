package com.elverel.blobstorage.s3;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a file into parts of a fixed size for a multipart upload. Every part but the last has the
 * part size; the last holds the rest. Parts may be read from several threads at once.
 */
public class FileSplitter
{
    /**
     * The file to split.
     */
    private final File m_file;

    /**
     * Size in bytes of the file, read once when the splitter is made.
     */
    private final long m_fileLength;

    /**
     * Size in bytes of every part but the last.
     */
    private final long m_partSize;

    /**
     * The streams opened on the file so far, closed by {@link #close()}.
     */
    private final List<InputStream> m_openedStreams = new ArrayList<>();

    /**
     * Creates a splitter over the given file.
     * @param file the file to split
     * @param partSize size in bytes of every part but the last
     */
    public FileSplitter(final File file, final long partSize)
    {
        m_file = file;
        // Read once here, so part sizes and counts do not follow later changes to the file. A
        // missing file gives length 0.
        m_fileLength = file.length();
        m_partSize = partSize;
    }

    /**
     * @return the number of parts of the file
     */
    public int getPartsCount()
    {
        // Rounds up. A 12582912-byte file with 5242880-byte parts gives (12582912 + 5242879) /
        // 5242880 = 3 parts. An empty file gives 0.
        return (int) ((m_fileLength + m_partSize - 1) / m_partSize);
    }

    /**
     * Opens a stream of exactly the bytes of one part.
     * @param partNumber index of the part, from 0
     * @return a stream that starts at the part's first byte and ends after its last
     * @throws IOException if the file cannot be opened or positioned
     */
    public InputStream getPartStream(final int partNumber) throws IOException
    {
        // Each part gets its own FileInputStream, so threads never share a read position.
        final FileInputStream fileStream = new FileInputStream(m_file);
        synchronized (m_openedStreams)
        {
            // Recorded before positioning, so close() still closes the stream if position throws.
            m_openedStreams.add(fileStream);
        }
        fileStream.getChannel().position(partNumber * m_partSize);
        return ByteStreams.limit(fileStream, getPartSize(partNumber));
    }

    /**
     * @param partNumber index of the part, from 0
     * @return the size in bytes of that part: the part size, or the rest of the file for the last
     */
    public long getPartSize(final int partNumber)
    {
        // In the example above, part 2 is 12582912 - 2 * 5242880 = 2097152 bytes. partNumber *
        // m_partSize is computed in long.
        return Math.min(m_partSize, m_fileLength - partNumber * m_partSize);
    }

    /**
     * Closes every stream that this splitter opened.
     * @throws IOException if a stream fails to close; the others are still closed
     */
    public void close() throws IOException
    {
        IOException failure = null;
        synchronized (m_openedStreams)
        {
            for (InputStream stream : m_openedStreams)
            {
                try
                {
                    stream.close();
                }
                catch (IOException ioe)
                {
                    // Later failures overwrite earlier ones, so only the last one is thrown.
                    failure = ioe;
                }
            }
            // Cleared, so a second close does not close the same streams again.
            m_openedStreams.clear();
        }
        if (failure != null)
        {
            throw failure;
        }
    }
}
