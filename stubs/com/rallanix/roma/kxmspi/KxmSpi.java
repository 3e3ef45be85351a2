// Stand-in for the maker's message-definition library: the service interface the project calls
// (the format list of a namespace), written from its callers in com.rallanix.messages.kxy.
package com.rallanix.roma.kxmspi;

import com.rallanix.roma.kxm.KxmDef;

public class KxmSpi {
	/** Short names of the formats of a namespace; empty for a namespace without a definition file. */
	public static String[] getFormatList(String namespace) {
		return KxmDef.formatNames(namespace);
	}
}
