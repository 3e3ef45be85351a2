import java.util.Date;

public class kxyCreateBuildDate
{
	public static void main(String[] args) 
	{
		System.out.println("package com.rallanix.messages.kxy;");
		System.out.println("public class kxyBuildDate");
		System.out.println("{");
		// At least one argument is needed, and args[0] is inserted unquoted, so it must be a valid
		// int literal.
		System.out.println("\tpublic static final int\t\tm_version = " + args[0] + ";");
		System.out.print("\tpublic static final String\tm_buildLevel = ");
		// For example, the arguments 5 R1 07 give "R1-07", and a single argument gives null.
		switch (args.length)
		{
		case 1:
			System.out.print("null");
			break;
		case 2:
			System.out.print("\"" + args[1] + "\"");
			break;
		case 3:
			System.out.print("\"" + args[1] + "-" + args[2] + "\"");
			break;
		}
		System.out.println(";");
		
		// The date is fixed when the source is generated, not when the generated class is
		// compiled.
		System.out.println("\tpublic static final String\tm_buildDate = \"" + new Date() + "\";");
		
		System.out.println("\t" + "public static final String\tm_copyright = \n" 
				+ "\"*************************************************\\n\" +\n" 
				+ "\"*                                               *\\n\" +\n" 
				+ "\"*    PathWAI Editor for Messages                *\\n\" +\n" 
				+ "\"*                                               *\\n\" +\n" 
				+ "\"*************************************************\\n\" +\n" 
				+ "\"Copyright (c) 2003 by Example Software Inc.  All rights reserved.\";");
				
		System.out.println("}");
	}
	
	
}
