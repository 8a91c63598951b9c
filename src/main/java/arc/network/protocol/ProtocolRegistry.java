/*
 * Maps integer protocol ids to handlers, with each id registered at most once; a lookup of an
 * unknown id returns null.
 */
package arc.network.protocol;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ProtocolRegistry {
	
	private Map<Integer,ProtocolHandler> _phs;
	
	public ProtocolRegistry() {
		_phs = new HashMap<>();
	}
	
	public void addProtocol(int protocol, ProtocolHandler ph) {
		if (_phs.containsKey(protocol)) {
			throw new AssertionError("Protocol (" + protocol + ") has already been added to protocol registry");
		}
		_phs.put(protocol,ph);
	}
	
	/**
	 * This is a live view of the map's keys, not a copy.
	 */
	public Set<Integer> protocols() { return _phs.keySet(); }
	
	public ProtocolHandler protocol(int protocol) { return _phs.get(protocol); }
}
