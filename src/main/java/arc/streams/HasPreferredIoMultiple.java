package arc.streams;

/**
 * A stream that is best read in multiples of this many bytes.
 */
public interface HasPreferredIoMultiple {

	int preferredIoMultiple();
}
