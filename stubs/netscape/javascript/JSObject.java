/*
 * Stand-in for the browser plug-in's netscape.javascript.JSObject (no browser with the Java
 * plug-in is here), written from its caller kxyhexed. getWindow hands an applet a stand-in page
 * window that records each call in m_calls and answers the one page function the applet calls,
 * LoadCheck. JDK 17's module jdk.jsobject has a JSObject without getWindow: keep that module out
 * (--limit-modules java.se) wherever this class is compiled or run.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("removal")
public class JSObject
{
	/** Every call made on a page window, in order, as "name[arg, arg, ...]". */
	public static final List<String> m_calls = Collections.synchronizedList(new ArrayList<String>());

	private final Applet m_applet;

	private JSObject(Applet p_applet)
	{
		m_applet = p_applet;
	}

	/** The window of the page that holds p_applet. */
	public static JSObject getWindow(Applet p_applet)
	{
		return new JSObject(p_applet);
	}

	/**
	 * Calls the page's script function p_name. The page defines only LoadCheck, which the applet
	 * calls when it is loaded and which returns nothing; any other name fails as in a browser.
	 */
	public Object call(String p_name, Object[] p_args)
	{
		m_calls.add(p_name + Arrays.toString(p_args));
		if ("LoadCheck".equals(p_name))
			return null;
		throw new RuntimeException("The page of " + m_applet.getClass().getName() + " has no function " + p_name + ".");
	}
}
