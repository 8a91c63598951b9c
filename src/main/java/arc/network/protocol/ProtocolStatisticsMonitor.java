/*
 * Counts messages per protocol id, but only for protocols registered when the monitor is built,
 * and turns the counts into snapshots keyed by name. The counters are atomic longs in a concurrent
 * map, so counting and snapshotting can run on different threads.
 */
package arc.network.protocol;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ProtocolStatisticsMonitor {

	private ConcurrentHashMap<Integer,AtomicLong> _stats;
	private ProtocolRegistry _pr;
	
	public ProtocolStatisticsMonitor(ProtocolRegistry pr) {
		_stats = new ConcurrentHashMap<>();
		
		_pr = pr;
		
		Set<Integer> ps = pr.protocols();
		if (ps != null) {
			for(Integer p : ps) {
				_stats.put(p,new AtomicLong(0));
			}
		}
		
	}
	
	public ProtocolStatistics statistics() {
		
		Map<String,Long> messages = new TreeMap<String,Long>();
		Iterator<Map.Entry<Integer, AtomicLong>> it = _stats.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<Integer, AtomicLong> me = it.next();
			int proto = me.getKey().intValue();
			AtomicLong nb = me.getValue();
			
			ProtocolHandler ph = _pr.protocol(proto);
			if (ph == null) {
				// An id with no handler is skipped; if two handlers share a name, only one of
				// their counts is kept.
				continue;
			}
			messages.put(ph.protocolName(), Long.valueOf(nb.get()));
		}
		
		return new ProtocolStatistics(messages);		
	}
	
	public void readingMessage(int proto) {
		
		AtomicLong nb = _stats.get(Integer.valueOf(proto));
		// Ids registered after construction have no counter and are not counted.
		if (nb == null) {
			return;
		}
		nb.incrementAndGet();
	}
}
