package com.rallanix.messages.kxy;

public class kxyBuildDate
{

    public static final int m_version = 200;
    /**
     * Stays null, so calling a method on this field throws NullPointerException.
     */
    public static final String m_buildLevel = null;
    public static final String m_buildDate="Wed May 25 14:45:18 PDT 2005";

    public static final String m_copyright =
        "*************************************************\n" +
        "*\t\t\t\t\t\t*\n" +
        "*\t  PathWAI Editor for Messages \t\t*\n" +
        "*\t\t\t\t\t\t*\n" +
        "*************************************************\n" +
        "Copyright (c) 2003 by Sample Software Ltd.  All rights reserved.";

}
