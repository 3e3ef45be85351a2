/*
 * Reads and parses the text reply to a command sent to an MVS target, taken from a response queue.
 * The constructor reads the first message and gets a message count, a hex completion code and a
 * hex reason from it. Depending on success and on the command number, it then reads more messages
 * with the same correlation id, as error text (parseError), queue names (parseQueueNames) or queue
 * attribute displays (parseQueueDisplay). Every get waits up to kxyServer.m_timeout. Results are
 * kept in public fields and in m_queueAttibutes, which the getters return.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;

import java.util.StringTokenizer;
import java.util.Vector;

public class kxyMVSResult extends kxyPCFResult {

    // RAS1 trace
    private static RAS1Trace m_Ras1 = new RAS1Trace( "kxyMVSResult" );


    /****************************************************************
     * Fields
     ****************************************************************/

    // Reason code
    public int m_reason;

    // Return code
    public int m_retCode;

    // Error message
    public String m_errMsg;

    // Queue names
    public Vector m_queueNames;


    /****************************************************************
     * Constructor for MQMessage
     *
     *	param  queue	response queue from which the message should be read
     *  param  message	response message
     *  param  command	PCF command the response belongs to
     ****************************************************************/
    public kxyMVSResult( MQQueue queue, MQMessage message, long command )
	throws kxyException {

        if( m_Ras1.isOn() )
            m_Ras1.EntryConstructor( this, "MQMessage" );

	// msgCount is the reply's count minus one and sets how many further messages are read. For
	// example, count 3 gives msgCount 2, and a successful command 18 then reads 2-1 = 1 name
	// message plus the final message, so 3 messages in all.
	int msgCount = 0;
	try {

	    // Both are reset so that a reply that takes none of the parse branches leaves them null.
	    m_queueNames = null;
	    m_errMsg = null;

	    // Kept so that each later get picks only messages that belong to this same reply.
	    byte[] correlationId = message.correlationId;

	    String str = getStringValue( message, message.getMessageLength() );
	    if( m_Ras1.isOn() )
		m_Ras1.PrintString( "Entire string:\n" + str );
	    if( kxyServer.m_trace )
		kxyServer.m_stderr.println( "Result message:\n" + str );
	    // With '=', ',' and space as delimiters, each name=value pair splits into two tokens, so
	    // each step below skips a name token and then reads its value; the first token is skipped
	    // on its own.
	    StringTokenizer st = new StringTokenizer( str, "=, " );

	    // contype message
	    if( st.hasMoreTokens() )
		st.nextToken();

	    // count
	    if( st.hasMoreTokens() )
		st.nextToken();
	    if( st.hasMoreTokens() ) {
		// The count is parsed as decimal with no local catch, so a non-numeric count ends the
		// constructor through the outer catch.
		msgCount = Integer.parseInt( st.nextToken() ) - 1;
		if( m_Ras1.isOn() )
		    m_Ras1.PrintString( "Count: " + msgCount );
	    }

	    // completion code
	    if( st.hasMoreTokens() )
		st.nextToken();
	    if( st.hasMoreTokens() ) {
		try {
		    // Parsed as hex, so "10" becomes 16; text that can't be parsed becomes -1, which
		    // isSuccess treats as failure.
		    m_retCode = Integer.parseInt( st.nextToken(), 16 );
		}
		catch( Throwable e ) {
		    m_retCode = -1;
		}
		if( m_Ras1.isOn() )
		    m_Ras1.PrintString( "CompCode: " + m_retCode );
	    }

	    // reason
	    if( st.hasMoreTokens() )
		st.nextToken();
	    if( st.hasMoreTokens() ) {
		try {
		    // Parsed as hex like the completion code; -1 marks text that can't be parsed, and
		    // success does not depend on this value.
		    m_reason = Integer.parseInt( st.nextToken(), 16 );
		}
		catch( Throwable e ) {
		    m_reason = -1;
		}
		if( m_Ras1.isOn() )
		    m_Ras1.PrintString( "Reason: " + m_reason );
	    }

	    // On failure, the error text comes from the next message if more follow; otherwise the
	    // whole first reply is kept as the error message.
	    if( isSuccess() == false ) {
		if( msgCount > 0 )
		    parseError( queue, correlationId );
		else
		    m_errMsg = str;
	    }
	    else if( command == 18L ) {		// inquire queue names
		// msgCount - 1 leaves the last message of the reply for the final get below.
		parseQueueNames( queue, correlationId, msgCount - 1 );
	    }
	    else if( command == 13L ) {		// inquire queue
		parseQueueDisplay( queue, correlationId, msgCount - 1 );
	    }

	    // get final MQ message
	    // to close the comm dataset
	    if( msgCount > 0 ) {
		// The final message is read only to consume it and trace it; its text changes no field.
		MQGetMessageOptions options = new MQGetMessageOptions();
		options.options |= 1;		// wait
		options.waitInterval = kxyServer.m_timeout;
		MQMessage rsp = new MQMessage();
		rsp.correlationId = correlationId;
		// If no matching message arrives within the wait interval, MQQueue.get throws MQException,
		// which the outer catch wraps.
		queue.get( rsp, options );

		str = getStringValue( rsp, rsp.getMessageLength() );
		if( m_Ras1.isOn() )
		    m_Ras1.PrintString( "Entire string:\n" + str );
		if( kxyServer.m_trace )
		    kxyServer.m_stderr.println( "Completion message:\n" + str );
	    }
	}
	catch( Throwable e ) {
	    // Every failure, parse errors included, leaves as a kxyException built by
	    // kxyException.fill.
	    throw kxyException.fill( e );
	}

        if( m_Ras1.isOn() )
            m_Ras1.ExitConstructor( "MQMessage" );
    }

    /**
     * Only completion code 0 counts as success; the reason code is ignored.
     */
    public boolean isSuccess() {

        if( m_Ras1.isOn() )
            m_Ras1.Entry( "isSuccess" );

        boolean ret =  (m_retCode == 0 ? true : false);

        if( m_Ras1.isOn() )
            m_Ras1.ExitBoolean( "isSuccess", ret );
	return ret;
    }

    /**
     * Reads one message with the same correlation id, drops its first three whitespace-separated
     * tokens and joins the rest with single spaces and a closing period, so "A B C bad name" gives
     * "bad name.".
     */
    public void parseError( MQQueue queue,
			    byte[] correlationId )
	throws kxyException {

        if( m_Ras1.isOn() )
            m_Ras1.Entry( "parseError" );

	try {

	    MQGetMessageOptions options = new MQGetMessageOptions();
	    options.options |= 1;		// wait
	    options.waitInterval = kxyServer.m_timeout;

	    // Reset before the get, so that a reply of three tokens or fewer leaves an empty message
	    // rather than null.
	    m_errMsg = "";
	    MQMessage message = new MQMessage();
	    message.correlationId = correlationId;
	    queue.get( message, options );

	    String str = getStringValue( message, message.getMessageLength() );
	    if( m_Ras1.isOn() )
		m_Ras1.PrintString( "Entire string:\n" + str );
	    if( kxyServer.m_trace )
		kxyServer.m_stderr.println( "Error message:\n" + str );
	    StringTokenizer st = new StringTokenizer( str );

	    // skip first three tokens
	    if( st.hasMoreTokens() )
		st.nextToken();
	    if( st.hasMoreTokens() )
		st.nextToken();
	    if( st.hasMoreTokens() )
		st.nextToken();

	    // the rest is the error message
	    boolean last = (st.hasMoreTokens()?false:true);
	    // A space goes after each word except the last, which gets a period instead.
	    while( last == false ) {
		m_errMsg += st.nextToken();
		last = (st.hasMoreTokens()?false:true);
		if( last == false )
		    m_errMsg += " ";
		else 
		    m_errMsg += ".";
	    }
	}
	catch( Throwable e ) {
	    throw kxyException.fill( e );
	}

        if( m_Ras1.isOn() )
            m_Ras1.ExitVoid( "parseError" );
	return;
    }

    /**
     * Turns one queue display text into a "Queue" message: the name from QUEUE(...), a
     * 64-character description, then name/value pairs split on parentheses. Words in a chunk other
     * than its last are flags set to "", and the last word takes the following chunk as its value.
     */
    public KxmMessage parseQueueAttributes( String str ) throws kxyException {

        if( m_Ras1.isOn() )
            m_Ras1.Entry( "parseQueueAttributes" );

	KxmMessage queueAttributes = null;
	try {

	    // Without "QUEUE(" the index is -1, substring throws, and the error is wrapped as a
	    // kxyException.
	    String str_local = str.substring( str.indexOf( "QUEUE(" ));

	    // get the queue name
	    String qName = null;
	    int start = str_local.indexOf( "QUEUE(" );
	    int end = str_local.indexOf( ")", start );
	    // start is 0 after the cut above, so the name is the text up to the first ")", trimmed.
	    qName = str_local.substring( start + "QUEUE(".length(), end ).trim();

	    // remove the queue name
	    // (keep the delimiter for further separation)
	    str_local = str_local.substring( 0, start ) + str_local.substring( end + 1 );

	    final int MAX_DESCR_LENGTH = 64;

	    // find description
	    start = str_local.indexOf( "DESCR(" );
	    // The description is taken as exactly 64 characters after "DESCR(", wherever its ")"
	    // falls, so shorter text makes substring throw.
	    end = start + "DESCR(".length() + MAX_DESCR_LENGTH;
	    String descr = str_local.substring( start + "DESCR(".length(), end );
	    // Removes "DESCR(", the 64 characters and the one character after them.
	    str_local = str_local.substring( 0, start ) + str_local.substring( end + 1 );

	    // remove ()
	    int index = -1;
	    // Removing empty "()" turns an attribute with an empty value into a bare word, so "A()
	    // B(2)" becomes "A B(2)" and gives A = "" and B = "2".
	    String temp = str_local;
	    while( (index = temp.indexOf( "()" )) != -1 ) {
		temp = temp.substring( 0, index ) + temp.substring( index + 2 );
	    }

	    queueAttributes = kxyXML.createXml( "Queue" );
	    queueAttributes.getField( "QUEUE" ).set( qName );
	    // CDATA keeps markup characters in the description from being read as XML.
	    queueAttributes.getField( "DESCR" ).set( "<![CDATA[" + descr + "]]>" );

	    // With parentheses as delimiters, name chunks and value chunks alternate; in "X Y(1) Z", X
	    // is a flag, Y gets "1" and Z gets "" because no token follows it.
	    StringTokenizer st = new StringTokenizer( temp, "()" );

	    boolean last = (st.hasMoreTokens()?false:true);
	    while( last == false ) {
		String next = st.nextToken();
		StringTokenizer st2 = new StringTokenizer( next, " " );

		// all words but the last are attributes without a value
		int count = st2.countTokens();
		for( int i = 0; i < count - 1; i++ ) {
		    String attr = st2.nextToken();
		    // Words starting with ">" are not attributes and are skipped.
		    if( attr.startsWith( ">" ) )
			continue;
		    queueAttributes.getField( attr ).set( "" ); 
		}
		if( count > 0 ) {
		    // The value is taken with st.nextToken() here, so the next pass of the loop starts on
		    // the following name chunk.
		    String attr = st2.nextToken();
		    if( !attr.startsWith( ">" ) )
			queueAttributes.getField( attr ).set( st.hasMoreTokens()? st.nextToken() : "" );
		}

		last = (st.hasMoreTokens()?false:true);
	    }
	}
	catch( Throwable e ) {
	    throw kxyException.fill( e );
	}

        if( m_Ras1.isOn() )
	    m_Ras1.ExitObject( "parseQueueAttributes", queueAttributes );

	return queueAttributes;
    }

    /**
     * Reads depth messages and stores each parsed display at index i of the "Queues" message; a
     * message saying no queue matched leaves its index unset.
     */
    public void parseQueueDisplay( MQQueue queue,
				   byte[] correlationId,
				   int depth )
	throws kxyException {

        if( m_Ras1.isOn() )
            m_Ras1.Entry( "parseQueueDisplay" );

	try {

	    // Over the limit, the messages are still read but not parsed, plus one more that stands
	    // for the final message the constructor won't reach. For example, with limit 100 and depth
	    // 150, 151 messages are read and the error reports 150 and 100.
	    if( depth > kxyServer.m_maxQName ) {
		depth++;
		m_queueAttibutes = null;
	    }
	    else {
		m_queueAttibutes = kxyXML.createXml( "Queues" );
	    }

	    MQGetMessageOptions options = new MQGetMessageOptions();
	    options.options |= 1;		// wait
	    options.waitInterval = kxyServer.m_timeout;

	    for( int i = 0; i < depth; i++ ) {

		MQMessage message = new MQMessage();
		message.correlationId = correlationId;
		queue.get( message, options );

		if( m_queueAttibutes != null ) {

		    String str = getStringValue( message, message.getMessageLength() );
		    if( kxyServer.m_trace )
			kxyServer.m_stderr.println( "Queue attributes message:\n" + str );
		    if( m_Ras1.isOn() )
			m_Ras1.PrintString( "Entire string:\n" + str );

		    if( str.indexOf( "NO QUEUE FOUND MATCHING REQUEST CRITERIA" ) != -1 )
			continue;

		    KxmMessage queueAttributes = parseQueueAttributes( str );
		    m_queueAttibutes.getField( "Queue" ).at( i ).set( queueAttributes );
		}
	    }

	    // A null m_queueAttibutes here only means the limit was exceeded, since a non-null one is
	    // created in the else branch.
	    if( m_queueAttibutes == null )
		throw kxyException.format( "KXY_ERR_MAX_QNAME", "" + (depth-1), "" + kxyServer.m_maxQName );
	}
	catch( Throwable e ) {
	    throw kxyException.fill( e );
	}

        if( m_Ras1.isOn() )
            m_Ras1.ExitVoid( "parseQueueDisplay" );
	return;
    }

    /**
     * Reads depth messages and adds one queue name per message to m_queueNames, skipping messages
     * that say no queue matched; it uses the same over-limit rule as parseQueueDisplay.
     */
    public void parseQueueNames( MQQueue queue,
				 byte[] correlationId,
				 int depth )
	throws kxyException {

        if( m_Ras1.isOn() )
            m_Ras1.Entry( "parseQueueNames" );

	try {

	    if( depth > kxyServer.m_maxQName )
		depth++;
	    else {
		m_queueNames = new Vector();
	    }

	    MQGetMessageOptions options = new MQGetMessageOptions();
	    options.options |= 1;		// wait
	    options.waitInterval = kxyServer.m_timeout;

	    for( int i = 0; i < depth; i++ ) {

		MQMessage message = new MQMessage();
		message.correlationId = correlationId;
		queue.get( message, options );

		if( m_queueNames != null ) {
		    String str = getStringValue( message, message.getMessageLength() );
		    if( m_Ras1.isOn() )
			m_Ras1.PrintString( "Entire string:\n" + str );
		    if( kxyServer.m_trace )
			kxyServer.m_stderr.println( "Queue name message:\n" + str );

		    if( str.indexOf( "NO QUEUE FOUND MATCHING REQUEST CRITERIA" ) != -1 )
			continue;

		    String qName = null;

		    // The name is the text between the first '(' and the next ')', trimmed: "QUEUE(Q1 )"
		    // gives "Q1", and "X(QUEUE(Q1) T(L)" gives "QUEUE(Q1", which the step below cuts to
		    // "Q1".
		    int ind = str.indexOf( '(' );
		    // Text with no parentheses can't hold a name, so it is reported as a bad reply through
		    // the outer catch.
		    if( ind == -1 )
			throw kxyException.format( "KXY_ERR_RSP", str );
		    String temp = str.substring( ind + 1 );

		    ind = temp.indexOf( ')' );
		    if( ind == -1 )
			throw kxyException.format( "KXY_ERR_RSP", temp );
		    temp = temp.substring( 0, ind ).trim();

		    ind = temp.indexOf( '(' );
		    if( ind == -1 )
			qName = temp;
		    else
			qName = temp.substring( ind + 1 );

		    m_queueNames.add( qName );
		    if( m_Ras1.isOn() )
			m_Ras1.PrintString( "Queue: " + qName );
		}
	    }

	    if( m_queueNames == null )
		throw kxyException.format( "KXY_ERR_MAX_QNAME", "" + (depth-1), "" + kxyServer.m_maxQName );
	}
	catch( Throwable e ) {
	    throw kxyException.fill( e );
	}

        if( m_Ras1.isOn() )
            m_Ras1.ExitVoid( "parseQueueNames" );
	return;
    }

    /****************************************************************
     * Getters
     ****************************************************************/
    public String[] getQueueNames() {

        if( m_Ras1.isOn() )
            m_Ras1.Entry( "getQueueNames" );

	// Needs m_queueNames to be set, which only a successful command 18 reply within the limit
	// does; the names come back in the order received.
	String[] ret = new String[m_queueNames.size()];
	for( int i = 0; i < m_queueNames.size(); i++ )
	    ret[i] = (String )m_queueNames.get( i );

        if( m_Ras1.isOn() )
            m_Ras1.ExitObject( "getQueueNames", ret );

	return ret;
    }

    public KxmMessage getQueueAttributes() {

        if( m_Ras1.isOn() )
            m_Ras1.Entry( "getQueueAttributes" );

	// Returns the message object itself, not a copy, so changes made by the caller show in this
	// result.
	KxmMessage ret = m_queueAttibutes;

        if( m_Ras1.isOn() )
            m_Ras1.ExitObject( "getQueueAttributes", ret );

	return ret;
    }

    public int getReasonCode() {

        if( m_Ras1.isOn() )
            m_Ras1.Entry( "getReasonCode" );

        if( m_Ras1.isOn() )
            m_Ras1.ExitInt( "getReasonCode", m_reason );
	return m_reason;
    }

    public int getCompletionCode() {

        if( m_Ras1.isOn() )
            m_Ras1.Entry( "getCompletionCode" );

        if( m_Ras1.isOn() )
            m_Ras1.ExitInt( "getCompletionCode", m_retCode );
	return m_retCode;
    }

    public String getErrorMessage() {

        if( m_Ras1.isOn() )
            m_Ras1.Entry( "getErrorMessage" );

        if( m_Ras1.isOn() )
            m_Ras1.ExitString( "getCompletionCode", m_errMsg );
	return m_errMsg;
    }

    public String toString() {

        if( m_Ras1.isOn() )
            m_Ras1.Entry( "toString" );

        // The error text is appended only when the reason is nonzero, whatever the completion
        // code.
        String ret = "{completionCode=" + m_retCode + ", reason=" + m_reason;
	if( m_reason != 0 )
	    ret += "error message: <" + m_errMsg;
	ret += "}";

        if( m_Ras1.isOn() )
            m_Ras1.ExitString( "toString", ret );
	return ret;
    }

    public void print() {

        if( m_Ras1.isOn() )
            m_Ras1.Entry( "print" );

	// Writes only the class name, not the parsed values.
	kxyServer.m_stderr.println( "kxyMVSResult" );

        if( m_Ras1.isOn() )
            m_Ras1.ExitVoid( "print" );
	return;
    }

    public static String getStringValue( MQMessage m, int len )
	throws kxyException {

        if( m_Ras1.isOn() )
            m_Ras1.Entry( "getStringValue" );

	String ret = null;

	try {

	    // Overwrites the message's own characterSet with the encoding that kxyMessage.encodingOf
	    // maps it to, before any text is read.
	    m.characterSet = kxyMessage.encodingOf( m.characterSet );

	    // Compares the code set as decimal text against kxyServer.m_ccsid to choose the decoder.
	    boolean encoded = kxyServer.m_ccsid.contains( "" + m.characterSet );

	    // Code sets listed in m_ccsid are decoded by kxyPCFStringParm; any other code set uses
	    // MQMessage.readString from the current read position.
	    if( encoded == true )
		ret = kxyPCFStringParm.getStringValue( m, len );
	    else
		ret = m.readString( len );
	}
	catch( Throwable e ) {
	    throw kxyException.fill( e );
	}

        if( m_Ras1.isOn() )
            m_Ras1.ExitString( "getStringValue", ret );
	return ret;
    }
}
