// Stand-in for the maker's message-definition library: write options of a message, written from
// its callers in com.rallanix.messages.kxy. Bit 2 = keep whitespace (the only value used).
package com.rallanix.roma.kxm;

public class KxmMsgWriteOptions {
	final int m_flags;
	KxmEncoding m_encoding;

	public KxmMsgWriteOptions(int flags) {
		m_flags = flags;
	}

	public void setEncoding(KxmEncoding encoding) {
		m_encoding = encoding;
	}
}
