package com.rallanix.messages.kxy;
public class kxyBuildDate
{
	public static final int		m_version = 200;
	public static final String	m_buildLevel = null;
	public static final String	m_buildDate = "Thu Dec 17 15:20:13 UTC 2026";
	public static final String	m_copyright = 
"*************************************************\n" +
"*                                               *\n" +
"*    PathWAI Editor for Messages                *\n" +
"*                                               *\n" +
"*************************************************\n" +
"Copyright (c) 2003 by Example Software Inc.  All rights reserved.";
}
