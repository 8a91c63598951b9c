package arc.network.transport;

import arc.utils.ProgressMonitor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * Wraps a stream based connection.
 * 
 * Logically, a NetworkConnection instance represents a connection to a remote
 * party using some agreed mechanism, such as TCP-IP. Some operations such as
 * pause() and resume() are only applicable where the underlying transport
 * layer supports them.
 * 
 */
public interface NetworkConnection {

    /**
     * Default connection timeout value: Two minutes in milliseconds.
     */
    public static final long DEFAULT_CONNECTION_TIMEOUT = 120000;

    /**
     * Gets the InputStream.
     * 
     * @return InputStream
     * 
     * @throws Throwable
     */
    public InputStream input() throws Throwable;

    /**
     * Gets the InetAddress of the other end of the connection.
     * 
     * @return InetAddress
     */
    public InetAddress otherPartyAddress();

    /**
     * Gets the port number of the other end of the connection.
     * 
     * @return The port number of the other end of the connection.
     */
    public int otherPartyPort();

    /**
     * Gets the OutputStream.
     * 
     * @param size
     *                 The expected size of the output.
     * 
     * @return OutputStream
     * 
     * @throws Throwable
     */
    public OutputStream output(long size) throws Throwable;

    /**
     * Sets a ProgressMonitor that can track of the number of output bytes
     * written to a stream.
     * 
     * @param pm
     *                     The ProgressMonitor to use.
     * @param total
     *                     The total number of bytes expected.
     * @param autoMark
     *                     Passed on to the monitored output stream.
     */
    public void setOutputProgressMonitor(ProgressMonitor pm, long total,
	    boolean autoMark);

    /**
     * Unsets the current {@link ProgressMonitor}, if any.
     * 
     */
    public void clearOutputProgressMonitor();

    /**
     * Closes the connection.
     * 
     * @throws Throwable
     */
    public void close() throws Throwable;

    /**
     * Returns true if the connection is paused. It is only applicable in the
     * case where the underlying transport layer supports it.
     * 
     * @return True if the connection is paused.
     * 
     */
    public boolean paused();

    /**
     * Suspends output on the connection.
     * 
     * @return Has a value of true if the method succeeded in pausing the
     *         connection. False is returned when the transport layer does not
     *         support pausing.
     * 
     * @throws Throwable
     */
    public boolean pause() throws Throwable;

    /**
     * Resumes output on the connection.
     * 
     * @return Has a value of true if the method succeeded in resuming on the
     *         connection. False is returned when the transport layer does not
     *         support resuming.
     * 
     * @throws Throwable
     */
    public boolean resume() throws Throwable;

    /**
     * Sets a timeout value to be used when waiting on the underlying socket.
     * 
     * @param millisecs
     *                      Timeout in milliseconds. Set to zero for infinite
     *                      timeout.
     * @return The previous setting.
     * 
     * @throws Throwable
     */
    public int setWaitTimeout(int millisecs) throws Throwable;

    /**
     * To be called before starting to read from the stream.
     * 
     * @throws Throwable
     */
    public void beginRead() throws Throwable;

    /**
     * To be called after finishing reading from the stream.
     *
     */
    public void endRead();

    /**
     * Sets the size of the buffer used for sending.
     * 
     * @param size
     *                 The requested size of the buffer.
     * @return The resulting buffer size.
     * 
     * @throws Throwable
     */
    public int setSendBufferSize(int size) throws Throwable;

    /**
     * Gets the size of the buffer used for sending.
     * 
     * @return the size of the buffer used for sending, -1 if unknown.
     * 
     * @throws Throwable
     */
    public int sendBufferSize() throws Throwable;

    /**
     * Sets the size of the buffer used for receiving.
     * 
     * @param size
     *                 The requested size of the buffer.
     * @return The resulting buffer size.
     * 
     * @throws Throwable
     */
    public int setRecvBufferSize(int size) throws Throwable;

    /**
     * Gets the size of the buffer used for receiving.
     * 
     * @return the size of the buffer used for receiving, -1 if unknown.
     * 
     * @throws Throwable
     */
    public int recvBufferSize() throws Throwable;

}
