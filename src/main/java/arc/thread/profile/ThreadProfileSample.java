package arc.thread.profile;

/**
 * One captured stack of one thread. Element 0 is the innermost frame, as Thread.getStackTrace()
 * gives it.
 */
public class ThreadProfileSample {

    private StackTraceElement[] _stack;

    public ThreadProfileSample(StackTraceElement[] stack) {
	_stack = stack;
    }

    public StackTraceElement[] stack() {
	return _stack;
    }
}
