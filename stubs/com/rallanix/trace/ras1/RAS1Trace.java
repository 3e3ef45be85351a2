/*
 * Stand-in for the maker's trace library (com.rallanix.trace.ras1), written from its callers.
 * Tracing is off unless the system property kxy.trace is "true"; then every entry and exit is
 * one line on stderr: "<class> > method" on entry, "<class> < method = value" on exit.
 */
package com.rallanix.trace.ras1;

public class RAS1Trace
{
	private static final boolean m_on = Boolean.getBoolean("kxy.trace");
	private String m_component;

	public RAS1Trace(String p_component)
	{
		m_component = p_component;
	}

	public boolean isOn()
	{
		return m_on;
	}

	private void print(String p_mark, String p_text)
	{
		if (m_on)
			System.err.println(m_component + " " + p_mark + " " + p_text);
	}

	public void Entry(String p_method)                   { print(">", p_method); }
	public void EntryConstructor(Object p_object)        { print(">", "<init>"); }
	public void EntryConstructor(Object p_object, String p_signature) { print(">", "<init>(" + p_signature + ")"); }
	public void ExitConstructor()                        { print("<", "<init>"); }
	public void ExitConstructor(String p_signature)      { print("<", "<init>(" + p_signature + ")"); }
	public void ExitVoid(String p_method)                { print("<", p_method); }
	public void ExitObject(String p_method, Object p_value)   { print("<", p_method + " = " + p_value); }
	public void ExitString(String p_method, String p_value)   { print("<", p_method + " = " + p_value); }
	public void ExitInt(String p_method, int p_value)         { print("<", p_method + " = " + p_value); }
	public void ExitLong(String p_method, long p_value)       { print("<", p_method + " = " + p_value); }
	public void ExitBoolean(String p_method, boolean p_value) { print("<", p_method + " = " + p_value); }
	public void PrintString(String p_text)               { print("|", p_text); }
}
