package android.epiano.com.commutil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Transactions by unique id, in the order they were added. Callers that iterate TrMap hold its
 * lock.
 */
public class CTrSet {
	/**
	 * The synchronized map locks single calls only. Iterating needs a synchronized block on TrMap,
	 * as Stop and PicView.drawHandwrite use.
	 */
	Map<String, CTr> TrMap = Collections.synchronizedMap(new LinkedHashMap<String, CTr>());

	void addTr(String uniqueId, CTr tr) {
		TrMap.put(uniqueId, tr);
	}

	void removeTr(String uniqueId) {
		TrMap.remove(uniqueId);
	}

	/**
	 * Ends every transaction in the set and forgets them.
	 */
	void Stop() {
		synchronized (TrMap) {
			for (CTr tr : TrMap.values()) {
				// Only CTrHandwrite entries are released; the others are just dropped.
				if (tr instanceof CTrHandwrite) {
					((CTrHandwrite) tr).Release();
				}
			}
			// Clearing happens under the same lock, so no reader meets a released entry.
			TrMap.clear();
		}
	}
}
