package arc.io;

/**
 * Told about each force of written data to storage, with the time it took.
 */
public interface IoInstrumentation {

	void beginForceToStorage();

	void endForceToStorage(long nanos);
}
