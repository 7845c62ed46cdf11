package com.elverel.blobstorage.s3;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Gathers the parts of a multipart download, each in a file of its own in a parts directory, and
 * then writes them in order to one output stream. Parts may be downloaded from several threads at
 * once.
 */
public class StreamsCombiner
{
    /**
     * The directory that holds one file per part.
     */
    private final Path m_partsDirectory;

    /**
     * The stream that receives the whole object.
     */
    private final OutputStream m_outputStream;

    /**
     * Size in bytes of the whole object.
     */
    private final long m_objectSize;

    /**
     * Size in bytes of every part but the last.
     */
    private final long m_partSize;

    /**
     * The stream of each part that is being downloaded, null when none is open.
     */
    private final OutputStream[] m_partStreams;

    /**
     * Creates the combiner and its parts directory.
     * @param partsDirectory the directory to create for the parts
     * @param outputStream the stream that receives the whole object
     * @param objectSize size in bytes of the whole object
     * @param partSize size in bytes of every part but the last
     * @throws IOException if the directory cannot be created
     */
    public StreamsCombiner(final Path partsDirectory, final OutputStream outputStream,
                           final Long objectSize, final long partSize) throws IOException
    {
        m_partsDirectory = Files.createDirectories(partsDirectory);
        m_outputStream = outputStream;
        m_objectSize = objectSize;
        m_partSize = partSize;
        // Rounds up so a shorter last part gets a slot of its own. For example, 10 bytes in parts
        // of 4 gives 3 parts (4, 4 and 2 bytes), and an empty object gives none.
        m_partStreams = new OutputStream[(int) ((objectSize + partSize - 1) / partSize)];
    }

    /**
     * @return the number of parts of the object
     */
    public int getPartsCount()
    {
        return m_partStreams.length;
    }

    /**
     * @param partNumber index of the part, from 0
     * @return the offset in the object of the part's first byte
     */
    public long getPartOffset(final int partNumber)
    {
        // The int index is widened to long before multiplying, so offsets past the int range do
        // not overflow. Part 2 of size 4 starts at 8.
        return partNumber * m_partSize;
    }

    /**
     * @param partNumber index of the part, from 0
     * @return the size in bytes of that part: the part size, or the rest of the object for the last
     */
    public long getPartSize(final int partNumber)
    {
        // For the last part this is the remainder. With 10 bytes in parts of 4, part 2 is 10 - 8 =
        // 2 bytes.
        return Math.min(m_partSize, m_objectSize - getPartOffset(partNumber));
    }

    /**
     * Opens the stream into which one part's downloaded bytes go: a file in the parts directory.
     * @param partNumber index of the part, from 0
     * @return the part's stream, open until {@link #completePartDownload(int)}
     * @throws IOException if the part's file cannot be created
     */
    public OutputStream getPartStream(final int partNumber) throws IOException
    {
        // The file is opened outside the lock, which only guards the array slot. An existing file
        // is truncated.
        final OutputStream partStream = Files.newOutputStream(getPartFile(partNumber));
        synchronized (m_partStreams)
        {
            m_partStreams[partNumber] = partStream;
        }
        return partStream;
    }

    /**
     * Marks one part as finished, whether its download succeeded or not, and closes its stream.
     * @param partNumber index of the part, from 0
     * @throws IOException if the part's stream fails to close
     */
    public void completePartDownload(final int partNumber) throws IOException
    {
        final OutputStream partStream;
        // Taking the stream and clearing its slot together means each stream is closed at most
        // once, even if this runs twice or alongside close().
        synchronized (m_partStreams)
        {
            partStream = m_partStreams[partNumber];
            m_partStreams[partNumber] = null;
        }
        if (partStream != null)
        {
            partStream.close();
        }
    }

    /**
     * Writes every part, in order, to the output stream.
     * @throws IOException if a part cannot be read or the output stream cannot be written
     */
    public void combineParts() throws IOException
    {
        for (int partNumber = 0; partNumber < getPartsCount(); partNumber++)
        {
            // Parts are written in index order, which is their order in the object. A part with no
            // file makes this throw.
            Files.copy(getPartFile(partNumber), m_outputStream);
        }
        m_outputStream.flush();
    }

    /**
     * Closes the streams still open, then removes the parts and their directory.
     * @throws IOException if a part or the directory cannot be removed
     */
    public void close() throws IOException
    {
        for (int partNumber = 0; partNumber < getPartsCount(); partNumber++)
        {
            // Closes the part's stream before its file is deleted.
            completePartDownload(partNumber);
            Files.deleteIfExists(getPartFile(partNumber));
        }
        // Runs after the part files are removed, since a directory that is not empty cannot be
        // deleted.
        Files.deleteIfExists(m_partsDirectory);
    }

    /**
     * @param partNumber index of the part, from 0
     * @return the file that holds the part's bytes
     */
    private Path getPartFile(final int partNumber)
    {
        return m_partsDirectory.resolve("part_" + partNumber);
    }
}
