/*
 * Command-line entry point that prints a banner and then handles the arguments in order: "-?"
 * prints usage and exits 0, and "-kxyimpul old new" converts one file through
 * kxyMQSeriesQueue.upgrade. Any other argument, a missing operand or any thrown error exits with
 * status 1.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

public class kxyMain {

    // RAS1 trace
    private static RAS1Trace m_Ras1 = new RAS1Trace( "kxyMain" );

    public static void main( String[] args ) {

	if( m_Ras1.isOn() )
	    m_Ras1.Entry( "main" );

	// usage string
	String str = "\n"
	    + "Usage: kxyMain [-<command> [...]] | [-?] \n\n"
	    + "where:\n"
	    + "  - <command> is the name of the command: \n"
	    + "\tkxyimpul <old_file> <new_file>\n"
	    + "\t  convert an unloaded file with PQEdit to PathWAI Editor for Messages\n"
	    + "\t  <old_file> is the name of the PQEdit unloaded file\n"
	    + "\t  <new_file> is the name of the PathWAI Editor for Messages file\n"
	    + "  - -? print the usage";

	// Printed on every run, before the arguments are checked.
	kxyServer.m_stderr.println( 
	     "\n*************************************************\n"
	   + "*                                               *\n"
	   + "*  PathWAI Editor for Messages                  *\n"
	   + "*                                               *\n"
	   + "*************************************************\n"
	   + "Copyright (c) 2003 by Example Vendor Inc.  All rights reserved.\n"
	   + "<PathWAI Editor for Messages> Version 200 - Mon Jun 22 15:56:38 CST 2009\n" );

	try {

	    // check command line
	    if( args.length == 0 ) {
		// With no arguments, usage is printed after the error and the process exits with 1.
		kxyServer.m_stderr.print( "Missing command" );
		kxyServer.m_stderr.println( str );
		System.exit( 1 );
	    }

	    int index = 0;
	    // Each pass handles one option and its operands; the index++ at the end of the loop moves
	    // past the last one that was used.
	    while( index < args.length ) {
		String prm = args[index];

		if( prm.equals( "-?" ) ) {
		    kxyServer.m_stderr.println( str );
		    System.exit( 0 );
		}
		else if( prm.equals( "-kxyimpul" ) ) {
		    // Both file names must follow: for {"-kxyimpul","a","b"} at index 0, the test 2 < 3
		    // holds.
		    if( index + 2 < args.length ) {
			index++;
			String oldf = args[index];
			index++;
			String newf = args[index]; 
			// Runs at once, so repeated -kxyimpul pairs convert in order, and a later bad argument
			// exits 1 after the earlier conversions are done.
			kxyMQSeriesQueue.upgrade( oldf, newf );
		    }
		    else {
			kxyServer.m_stderr.println( "Invalid number of arguments for <kxyimpul> command" );
			kxyServer.m_stderr.println( "\tkxyimpul <old_file> <new_file>" );
			System.exit( 1 );
		    }
		}
		else  {
		    kxyServer.m_stderr.print( "Invalid command <" + prm + ">" );
		    kxyServer.m_stderr.println( str );
		    System.exit( 1 );
		}
		index++;
	    }
	}
	catch( Throwable e ) {
	    // Any failure prints the usage and stack trace, then exits with failure status.
	    kxyServer.m_stderr.println( str );
	    kxyServer.m_stderr.println( "\n\n" );
	    kxyServer.m_stderr.println( kxyException.getStackTrace( e ) );
	    System.exit( 1 );
	}
	
	// Reached only when every argument was handled, so the exit status is 0.
	System.exit( 0 );

	if( m_Ras1.isOn() )
	    m_Ras1.ExitVoid( "main" );
    }
}
