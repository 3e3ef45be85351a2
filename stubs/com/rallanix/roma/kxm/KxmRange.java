// Stand-in for the maker's message-definition library: a min..max range of a field definition
// (Long.MAX_VALUE = unbounded), written from its callers in com.rallanix.messages.kxy.
package com.rallanix.roma.kxm;

public class KxmRange {
	private final long m_min, m_max;

	KxmRange(long min, long max) {
		m_min = min;
		m_max = max;
	}

	public long getMin() {
		return m_min;
	}

	public long getMax() {
		return m_max;
	}
}
