package arc.message;

import arc.utils.ProgressMonitor;

import java.util.Collection;

/**
 * An incoming service message: a sequence of packets, the first being the request itself.
 */
public interface InMessage
{
	boolean closeAfterExecute();
	void setCloseAfterExecute(boolean close);
	void discard() throws Throwable;
	boolean hasNext();
	/**
	 * The number of packets not yet taken.
	 */
	int nbOfPackets();
	void setNbOfPackets(int nb);
	/**
	 * The next packet, or null when there is none.
	 */
	Packet next() throws Throwable;
	void setIoMonitor(ProgressMonitor pm);
	long modifyTime();
	String name();
	/**
	 * Gives the packets, in order, the meta data in the collection.
	 */
	void associateMetaWithPackets(Collection meta) throws Throwable;
	Object meta(int i) throws Throwable;
}
