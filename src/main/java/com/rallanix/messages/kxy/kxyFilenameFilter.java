package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that end with an extension (".pmu", ".pju"), or, when m_equals is set,
 * only the file name equal to m_extension; case is ignored.
 */
public class kxyFilenameFilter implements FilenameFilter
{
	private static RAS1Trace m_Ras1 = new RAS1Trace("kxyFilenameFilter");

	public String	m_extension;
	public boolean	m_equals;

	public kxyFilenameFilter(String p_extension)
	{
		if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this);
		m_extension = p_extension.toLowerCase();
		m_equals    = false;
		if (m_Ras1.isOn()) m_Ras1.ExitConstructor();
	}

	public boolean accept(File p_dir, String p_name)
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("accept");
		boolean l_accept;
		if (m_equals)
			l_accept = p_name.equalsIgnoreCase(m_extension);
		else
			l_accept = p_name.toLowerCase().endsWith(m_extension);
		if (m_Ras1.isOn()) m_Ras1.ExitBoolean("accept", l_accept);
		return l_accept;
	}
}
