// Stand-in for the maker's message-definition library: create options of a message, written from
// its callers in com.rallanix.messages.kxy. Bits: 0x001 standalone XML document, 0x100 keep
// whitespace, 0x200 namespaces off.
package com.rallanix.roma.kxm;

public class KxmMsgCreateOptions {
	final int m_flags;

	public KxmMsgCreateOptions(int flags) {
		m_flags = flags;
	}
}
