package edu.zalnefen.cnse.android.utils;

import edu.zalnefen.cnse.android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Queue PCM data to be read at a later point.  This class will block on reads until:
 * - put() queues new data, or
 * - isStopped
 */
public class BlockingPipe {

    private static final String LOG_TAG = "BlockingPipe";

    /** Used to implement input stream. */
    private final InputStreamImpl is;

    /** Objects to permit writing and reading opposite ends of a pipe. */
    private final PipedOutputStream pipeOut;
    /**
     * The writer blocks when bufferSize bytes are unread, and stays blocked until a reader drains
     * the buffer.
     */
    private final PipedInputStream pipeIn;

    /** Size in bytes of the pipe's buffer. */
    private final int bufferSize;

    /** User asked to start the stream. */
    private boolean isStarted;

    /**
     * Creates a non-started BlockingPipe.
     * @param bufferSize Size of the buffer used by this pipe.
     */
    public BlockingPipe(final int bufferSize) throws IOException {
        is = new InputStreamImpl();
        // Reads return -1 until start() is called, unless bytes are already buffered.
        isStarted = false;

        pipeOut = new PipedOutputStream();
        // bufferSize is in bytes, and each short takes 2 bytes, so it holds bufferSize/2 shorts.
        pipeIn = new PipedInputStream(pipeOut, bufferSize);
        this.bufferSize = bufferSize;
    }

    /**
     * Retrieves this blocking pipe's input stream.
     * @return Input stream for this pipe.
     */
    public InputStream getInputStream() {
        return is;
    }

    /**
     * Adds data into pipe's input stream.
     * @param data Data to append.
     * @param offsetInShorts Offset of the first short to append.
     * @param sizeInShorts How much data to append.
     * @param byteOrder Byte order of shorts to be appended to pipe.
     *
     * @throws IOException Some error occurred.
     */
    public void put(final short[] data, final int offsetInShorts, final int sizeInShorts,
                    ByteOrder byteOrder) throws IOException {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "put(data, " + offsetInShorts + ", " + sizeInShorts + ", order)");
        }

        // Short - convert short[] to bytes[] and write it to the piped output stream.
        ByteBuffer b = ByteBuffer.allocate(sizeInShorts * (Short.SIZE/Byte.SIZE));
        // The order must be set before asShortBuffer(), because the short view takes the buffer's
        // order when it is created.
        b.order(byteOrder);
        // 160 shorts become 320 bytes. An offset or size outside data throws here, before anything
        // is written.
        b.asShortBuffer().put(data, offsetInShorts, sizeInShorts);
        // The write happens outside the monitor, so a writer blocked on a full pipe does not stop
        // readers, start() or stop() from taking the lock.
        // Writing at most bufferSize bytes between notifications keeps a waiting reader from
        // missing data while the writer is blocked on a full pipe.
        byte[] bytes = b.array();
        for (int pos = 0; pos < bytes.length; pos += bufferSize) {
            pipeOut.write(bytes, pos, Math.min(bufferSize, bytes.length - pos));

            // Now notify anyone waiting for read()
            synchronized (this) {
                // Notification comes after the write, so a woken reader's recheck sees the new bytes.
                this.notifyAll();
            }
        }
    }

    /**
     * Starts the pipe.  Read calls will block until new data is available or stop is called.
     */
    public synchronized void start() {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "start");
        }

        this.isStarted = true;
        // This wakes readers so they re-check state.
        notifyAll();
    }

    /**
     * Stops the pipe.  Read calls will return end-of-file (-1).
     */
    public synchronized void stop() {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "stop");
        }

        isStarted = false;
        // Woken readers still drain any buffered bytes before they see -1, because availability is
        // checked first.
        notifyAll();
    }

    /**
     * Implementation of InputStream.read() (1 byte).
     * @return Read byte.
     * @throws IOException
     */
    private synchronized int read() throws IOException {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "read");
        }

        int ret;
        // Buffered data is checked before isStarted, so data already written is delivered even
        // after stop().
        if (pipeIn.available() > 0) {
            // Some bytes are available.
            ret = pipeIn.read();
        } else if (isStarted) {
            // No data available.
            // If pipe is still started, wait for data then try a read op.
            try {
                // wait() releases the monitor, letting put(), start() and stop() run. It has no
                // timeout.
                this.wait();
                // After any wake-up, including a spurious one, the full check is repeated; each
                // wake-up without data adds one recursion level.
                ret = read();
            } catch (InterruptedException ie) {
                // An interrupt is reported as end-of-stream rather than as an exception.
                ret = -1;    // Shutting down, return end-of-stream.
            }
        } else {
            ret = -1;    // Stopped, return end-of-stream.
        }

        return ret;
    }

    /**
     * Like InputStream.read, except this will block on reads when data is unavailable (and
     * until stop is called).
     * @param b Output.
     * @param off Offset.
     * @param len Size.
     * @return Number of bytes read.
     * @throws IOException
     */
    private synchronized int read(byte[] b, int off, int len) throws IOException {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "read(b, " + off + ", " + len + ")");
        }

        int ret;
        if (pipeIn.available() > 0) {
            // Some bytes are available.
            // Read these first
            ret = pipeIn.read(b, off, len);

            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.d(LOG_TAG, "    read: ret=" + ret);
            }
        } else if (isStarted) {
            // No data available.
            // If pipe is still started, wait for data then try a read op.

            try {
                // Sleep until new data available
                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                    Log.d(LOG_TAG, "    wait.");
                }
                this.wait();

                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                    Log.d(LOG_TAG, "    -done waiting.");
                }
                // The recursive retry re-checks availability and the stopped state after waking.
                ret = read(b, off, len);
            } catch (InterruptedException ie) {
                // We've been abandoned.  Leave the pipe in end-of-file state.
                if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                    Log.w(LOG_TAG, "Interrupted waiting for pipe data", ie);
                }

                ret = -1;
            }
        } else {
            // Stopped, return end-of-stream.
            if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                Log.v(LOG_TAG, "    read: -1 notStarted");
            }

            ret = -1;
        }

        return ret;
    }

    /**
     * Input stream that reads from a BlockingPipe.
     */
    private class InputStreamImpl extends InputStream {
        @Override
        public int read() throws IOException {
            // Both reads go through synchronized pipe methods, so concurrent readers are
            // serialized on the pipe's monitor.
            return BlockingPipe.this.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return BlockingPipe.this.read(b, off, len);
        }
    }
}
