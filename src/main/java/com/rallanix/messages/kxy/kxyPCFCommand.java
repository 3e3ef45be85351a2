/*
 * Builds a PCF command as a header plus a list of parameters, each serialized into its own
 * MQMessage buffer in the command's code set. Each parameter added increments the header's
 * ParameterCount so the count matches the buffers, and write emits the header and then each buffer
 * in the order added. The command and parameters have to be set before write is called.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQMessage;

import java.util.Vector;

public class kxyPCFCommand {


    public kxyPCFHeader m_header;
    public Vector m_Parms;
    /**
     * The queue's attribute list, set only by the queue constructor and read only by print.
     */
    public Vector m_PCFParms;
    /**
     * Code set for every parameter buffer; it is 0 when there is no queue.
     */
    public int m_pcfCCSID;


    // RAS1 trace
    private static RAS1Trace m_Ras1 = new RAS1Trace( "kxyPCFCommand" );


    public kxyPCFCommand() {

	if( m_Ras1.isOn() )
	    m_Ras1.EntryConstructor( this );

	m_header = new kxyPCFHeader();
	m_Parms = new Vector();
	m_pcfCCSID = 0;

	if( m_Ras1.isOn() )
	    m_Ras1.ExitConstructor();
    }


    /**
     * Serializes each of the queue's attributes at once, so later changes to those attributes do
     * not reach this command; a null queue gives an empty command with code set 0.
     */
    public kxyPCFCommand( kxyPCFQueue queue )
	throws kxyException {

	if( m_Ras1.isOn() )
	    m_Ras1.EntryConstructor( this, "kxyPCFCommand" );

	m_header = new kxyPCFHeader();
	m_Parms = new Vector();
	m_pcfCCSID = (queue != null) ? queue.m_pcfCCSID : 0;

	if( queue != null ) {

	    try {
		// Assigns the queue's own Vector, not a copy.
		m_PCFParms = queue.m_attributes;

		for( int i = 0; i < m_PCFParms.size(); i++ ) {
		    kxyPCFParameter p = (kxyPCFParameter )m_PCFParms.get( i );
		    MQMessage pc = new MQMessage();
		    pc.characterSet = m_pcfCCSID;
		    p.write( pc );
		    m_header.ParameterCount++;
		    m_Parms.add( pc );
		}
	    }
	    catch( Throwable e ) {
		throw kxyException.fill( e );
	    }
	}

	if( m_Ras1.isOn() )
	    m_Ras1.ExitConstructor( "kxyPCFCommand" );
    }


    public void setCmd( long cmd ) {

	if( m_Ras1.isOn() )
	    m_Ras1.Entry( "setCmd" );

	m_header.Command = cmd;

	if( m_Ras1.isOn() )
	    m_Ras1.ExitVoid( "setCmd" );
    }


    public long getCmd() {

	if( m_Ras1.isOn() )
	    m_Ras1.Entry( "getCmd" );

	long ret = m_header.Command;

	if( m_Ras1.isOn() )
		m_Ras1.ExitLong( "getCmd", ret );
	return ret;
    }


    /**
     * Adds an integer parameter as one more buffer and counts it in the header.
     */
    public void addParm( long Parm, long Value )
	throws kxyException {

	if( m_Ras1.isOn() )
	    m_Ras1.Entry( "addParm(long, long)" );

	try {
	    kxyPCFIntegerParm p = new kxyPCFIntegerParm( Parm, Value );
	    MQMessage pc = new MQMessage();
	    pc.characterSet = m_pcfCCSID;
	    p.write( pc );
	    m_header.ParameterCount++;
	    m_Parms.add( pc );
	}
	catch( Throwable e ) {
	    throw kxyException.fill( e );
	}

	if( m_Ras1.isOn() )
	    m_Ras1.ExitVoid( "addParm(long, long)" );
    }


    /**
     * Adds a string parameter; the string is encoded with m_pcfCCSID.
     */
    public void addParm( long Parm, String Value )
	throws kxyException {

	if( m_Ras1.isOn() )
	    m_Ras1.Entry( "addParm(long, String)" );

	try {
	    kxyPCFStringParm p = new kxyPCFStringParm( Parm, Value, m_pcfCCSID );
	    MQMessage pc = new MQMessage();
	    pc.characterSet = m_pcfCCSID;
	    p.write( pc );
	    m_header.ParameterCount++;
	    m_Parms.add( pc );
	}
	catch( Throwable e ) {
	    throw kxyException.fill( e );
	}

	if( m_Ras1.isOn() )
	    m_Ras1.ExitVoid( "addParm(long, String)" );
    }


    public void write( MQMessage outMessage )
	throws kxyException {

	if( m_Ras1.isOn() )
	    m_Ras1.Entry( "write" );

	try {
	    m_header.write( outMessage );
	    for( int i = 0; i < m_Parms.size(); i++ ) {
		MQMessage m = (MQMessage )m_Parms.get( i );
		byte[] buf = new byte[m.getMessageLength()];
		// Each buffer is rewound before reading, because writing left its position at the end;
		// this also lets write be called more than once with the same output.
		m.seek( 0 );
		m.readFully( buf );
		outMessage.write( buf );
	    }
	}
	catch( Throwable e ) {
	    throw kxyException.fill( e );
	}

	if( m_Ras1.isOn() )
	    m_Ras1.ExitVoid( "write" );
    }

    public void print() 
	throws kxyException {

	if( m_Ras1.isOn() )
	    m_Ras1.Entry( "print" );

	kxyServer.m_stderr.println( "PCF command" );
	m_header.print();

	// Lists only the queue's attributes, not parameters from addParm. m_PCFParms is set only by
	// the queue constructor; when it is null no parameters are listed.
	for( int i = 0; m_PCFParms != null && i < m_PCFParms.size(); i++ ) {
	    kxyServer.m_stderr.println( "\tParameter " + (i+1) );
	    kxyPCFParameter p = (kxyPCFParameter )m_PCFParms.get( i );
	    p.print();
	}

	if( m_Ras1.isOn() )
	    m_Ras1.ExitVoid( "print" );
    }
}
