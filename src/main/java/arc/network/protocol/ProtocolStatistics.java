/*
 * Holds message counts keyed by protocol name; the given map is kept as is, not copied, and an
 * unknown name yields null.
 */
package arc.network.protocol;

import java.util.Map;
import java.util.Set;

public class ProtocolStatistics {

	private Map<String,Long> _messages;
	
	public ProtocolStatistics(Map<String,Long> messages) {
		_messages = messages;
	}
	
	public Set<String> protocols() { return _messages.keySet(); }
	
	public Long numberOfMessages(String proto) { return _messages.get(proto);}
	
}
