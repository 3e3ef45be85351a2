/*
 * Holds one queued message as raw bytes and, when an MDR format is known, as a structured
 * KxmMessage, along with status, length and partial-message state. Each constructor calls
 * setDefaults first. The two-argument constructor then picks an MDR format and sets m_kxyType to
 * MDR_XML, MDR_RAW or STANDALONE. set copies another message. parseKxmError and getKxmUserError
 * turn KxmException text into a key table and then into a user-facing kxyException. evaluate
 * applies filters keyed by format name and picks its path from m_kxyType, temporarily swapping
 * m_mdrSystemMessage into m_mdrMessage.
 */
package com.rallanix.messages.kxy;
import com.rallanix.roma.kxm.KxmException;
import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.roma.kxmspi.KxmBoolCond;
import com.rallanix.trace.ras1.RAS1Trace;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class kxyMessage {

	/**
	 * Shared trace object; every method here writes entry and exit records only while isOn() is
	 * true.
	 */
	private static RAS1Trace m_Ras1 = new RAS1Trace("kxyMessage");

	public KxmMessage  m_tempHexa;

	/**
	 * Counter shared by all instances; each setDefaults call takes its current value as m_localId
	 * and then increments it, so the first message gets "0" and the next "1".
	 */
	private static int m_id=0;

	public KxmMessage m_mdrMessage;		// MDR message

	public KxmMessage m_xmlMessage;		// XML MDR SYSTEM message

	public KxmMessage m_mdrSystemMessage; // MDR SYSTEM message

	public KxmMessage m_partialSystemMessage; // MDR SYSTEM PARTIAL message

	public KxmField   m_nestedDescriptor; // nested type (descriptor)

	public static int m_rawFieldSize = 100;

	public static int m_rawFieldCount = 10;


	public String m_MDRFormat;	    // 	internal MDR format name

	public String m_nestedMDRFormat; // nested MDR format name

	public String m_pFormat;		// partial MDR format name

	public String m_pNestedFormat;	// partial nested MDR format name

	public Hashtable m_mdrErrMsg;   // errMsg after transformRaw2MDR

	public Hashtable m_nestedMdrErrMsg; // nested errMsg

	public int m_fileLength;        // file length

	public int m_fileOffset;        // file offset

	public int m_length;            // message length

	public int m_originalLength;    // message originalLength

	public int m_remainingLength;   // message remainingLength

	public byte[] m_data;           // message byte array

	public byte[] m_partialData;

	public int m_nestedDataOffset;  // message data offset associated with

									// field

	public int m_nestedDataLength;  // nested Data length

	public byte[] m_writeData;      // replacement message for message data

	public byte[] m_originalData;   // message byte array

	public Hashtable m_properties;  // transfer properties

	public Hashtable m_variantFilter;  // variant filter properties

	public String m_format;	        // MQ messageType

	public String m_xmlEncoding;    // XML encoding

	public String m_columnFilter;

	public String m_kxyType;        // message kxyType

	public String m_kxyNestedType;  // nested message kxyType

	public String m_kxySystemType;  // system message kxyType

	public String m_kxyStatus;	    // transform status

	public String m_kxyNestedStatus;// transformNested status

	public String m_remoteId;       // remote Id

	public String m_localId;        // local id

	public int    m_queueDepth;     // message Queue Depth

	public int    m_dataOffset;     // message data offset

	public int    m_dataLength;     // message data length

	public int    m_peeked;         // number of time message was peeked

	public boolean m_strip;

	public boolean m_duplicate;     // duplicate message

	public boolean m_isForward;      // forward message

	public boolean m_isComplete;    // is the message complete or partially

	public int m_restBytes;         // rest bytes for partial message

	public boolean m_enablePartial;  // enable/disable partial message

	public String m_textData;

	public String m_partialText;

	public boolean m_isReplace;	    // is Replace

	public int m_CCSID;             // CCSID

	public int m_byteOrder;         // byteOrder

	public KxmMessage m_filters;	// filters

	public com.rallanix.roma.kxm.KxmMessage m_variants;  // variants

	public com.rallanix.roma.kxm.KxmMessage m_rawMessage;	// raw message

	public boolean m_isModified;    //Is the KxyMEssage Modifed after read?

	public boolean m_isNew;    //Is this a old KxyMEssage ( if the buffer has been destroyed)

	public Vector m_columnHeaderFilter;

	public String m_columnValue;


	public String m_pendingStatus;   // incomplete, unknown


	public String m_savePendingStatus;// temporary status


	public String m_pendingFlag;     // MQSeries pendingFlag


	public byte[] m_xmlMDRData;

	/**
	 * Parallel to m_mdrTranslation: the entry at index i in one array pairs with index i in the
	 * other, for example "." with "$dt$", so both arrays must keep the same length and order.
	 */
	public static  String m_mdrChar[] = {".", "%", "/", "*"};  // invalid characters

	public static  String m_mdrTranslation[] ={"$dt$","$pc$","$fs$","$as$"};

	/**
	 * Fixed key names, kept as constants so every lookup uses identical spelling.
	 */
	public static final String m_destQueue="DestQName";

	public static final String m_destQMGR="DestQMgrName";

	public static final String m_origCCSID="CodedCharSetId";

	public static final String m_origEncoding="Encoding";

	public static final String m_valueData="ValueData.NameValueData.NameValue";

	/**
	 * Parallel to m_escOutput: each two-character escape text at index k pairs with the single
	 * character at index k, for example the text backslash-n with a newline.
	 */
	public static String m_escInput[] = {"\\\"", "\\\\", "\\n", "\\t", "\\r", "\\f"};

	public static String m_escOutput[]= {"\"", "\\", "\n", "\t", "\r", "\f"};

	public boolean m_isReplaceSuccess;

	public byte[] m_hugeData;
	public java.util.Vector m_v_bigXMLElements = new java.util.Vector();
	public boolean m_isHugeRaw;

	public kxyMessage()
	{
		// With no format given, the message keeps the RAW_HEXA type and null MDR message set by
		// setDefaults.
		if( m_Ras1.isOn() ) {
			m_Ras1.EntryConstructor(this);
		}
		this.setDefaults();
		if( m_Ras1.isOn() ) {
			m_Ras1.ExitConstructor();
		}
	}

	/**
	 * kxyMessage MDR constructor -
	 * @param msgtype 	Message type
	 * @param msgFilename 	MDR File name
	 */
	public kxyMessage(String msgtype,String msgFilename) throws kxyException
	{
		if( m_Ras1.isOn() ) {
			m_Ras1.EntryConstructor(this,"(String, String)");
		}

		this.setDefaults();

		try {


			// A null msgtype leaves m_format null, so the MDR lookup below is skipped and the
			// message falls back to STANDALONE.
			if( msgtype == null ) {
			} else {

				m_format = msgtype.trim();

				// Formats in the system set are always looked up in the fixed internal catalog
				// name, whatever file the caller passed, but only when a file name was given at
				// all.
				if( kxyMQSeriesMessage.m_systemFormats.contains(m_format) && msgFilename != null ) {
					msgFilename = ":CandleInternal.MessageEditor";
				}
			}

			if( msgFilename == null || m_format == null ) {
				// STANDALONE
			} else {

				try {

					if( kxyServer.m_trace ) {
						kxyServer.m_stderr.println( "Searching for format: <" + msgFilename + ":" + m_format + ">" );
					}

					// The lookup uses the converted format name, while m_MDRFormat records the
					// name as received.
					m_mdrMessage = new KxmMessage(msgFilename+":"+convertFormatName(m_format));

					m_MDRFormat = msgFilename + ":" + m_format;

					// Flag bit 0x20 on the loaded MDR message decides between the XML and raw MDR
					// types.
					if((m_mdrMessage.getFlags() & 0x20)!= 0) {
						m_kxyType = "MDR_XML";
					} else {
						m_kxyType = "MDR_RAW";
					}
				
				} catch( Throwable e4 ) {
					// A failed lookup is only traced, so m_mdrMessage stays null and the
					// STANDALONE fallback below takes over.
					kxyException.trace(e4);
				}
			}

			// Fallback builds an empty XML document named "Message". If that fails too,
			// m_mdrMessage stays null and m_kxyType keeps RAW_HEXA.
			if( m_mdrMessage == null ) {
				try {
					m_mdrMessage = kxyXML.createXml("Message");
					m_kxyType = "STANDALONE";
				} catch( Throwable e5 ) {
					kxyException.trace(e5);
				}
			}

			// Ensures m_format is never null after construction, so later string calls on it are
			// safe from NullPointerException.
			if( m_format == null) {
				m_format = "";
			}
		} catch( Throwable e ) {
			kxyException.trace(e);
			// Any other failure is traced, wrapped by kxyException.fill and rethrown.
			throw kxyException.fill(e);
		}
		if( kxyServer.m_trace ) {
			kxyServer.m_stderr.println( "m_kxyType: " + m_kxyType );
		}
		if( m_Ras1.isOn() ) {
			m_Ras1.ExitConstructor("(String, String)");
		}
	}

	/**
	 * setDefaults - configure message defaults
	 */
	public void setDefaults()
	{
		// Resets every per-message field. m_xmlMessage, m_partialSystemMessage, m_partialData,
		// m_partialText and m_savePendingStatus are not touched here. Calling it again on a live
		// message also consumes a new local id and replaces the properties table.
		if( m_Ras1.isOn() ) {
			m_Ras1.Entry("setDefaults");
		}

		m_tempHexa = null;

		m_strip = false;
		// A new message counts as complete with partial handling enabled and no remaining bytes.
		m_isComplete = true;
		m_restBytes = 0;
		m_enablePartial = true;
		m_duplicate = false;
		m_isForward = false;
		m_fileOffset = 0;
		m_fileLength = 0;

		m_textData = null;

		m_isReplace = false;

		m_localId = "" + m_id++;

		m_mdrMessage = null;

		m_mdrSystemMessage = null;

		m_remoteId = null;

		m_format = null;

		m_properties = new Hashtable();

		m_queueDepth = 0;

		m_peeked = 0;

		m_length = 0;

		m_originalLength = 0;

		m_remainingLength = 0;

		m_data = null;

		m_nestedDataOffset = 0;

		m_nestedDataLength = 0;

		m_writeData = null;

		m_originalData = null;

		m_dataOffset = 0;

		m_dataLength = 0;

		m_MDRFormat = null;

		// The default type RAW_HEXA sends evaluate down its raw text path until a constructor sets
		// an MDR or STANDALONE type.
		m_kxyType = "RAW_HEXA";

		m_kxyStatus = "SUCCESS";

		m_mdrErrMsg = null;

		m_columnFilter = null;

		// Set to empty rather than null, unlike the nested partial format below.
		m_pFormat = "";    // used to create partial conversion

		m_CCSID = 0;

		m_byteOrder = 0;

		m_kxyNestedType	= null;

		m_kxySystemType	= null;

		m_nestedMDRFormat = null;

		m_pNestedFormat = null;

		m_kxyNestedStatus = null;

		m_nestedMdrErrMsg = null;

		m_nestedDescriptor = null;

		m_filters	= null;

		m_variants	= null;

		m_isModified= false;

		m_isNew = false;

		m_rawMessage = null;

		m_variantFilter = null;

		m_xmlEncoding = "";

		m_columnHeaderFilter = null;
		// The pending status starts as one space and the pending flag as "0", not null.
		m_pendingStatus = " ";
		m_pendingFlag = "0";
		m_columnValue = null;

		m_xmlMDRData = null;

		m_isReplaceSuccess = false;

		m_isHugeRaw = false;
		m_hugeData = null;
		m_v_bigXMLElements = new java.util.Vector();

		if( m_Ras1.isOn() ) {
			m_Ras1.ExitVoid("setDefaults");
		}
	}

	public void set(kxyMessage msg) throws kxyException
	{
		if( m_Ras1.isOn() ) {
			m_Ras1.Entry("set");
		}

		try {

			// The type is copied first because the branches below depend on it.
			m_kxyType = msg.m_kxyType;

			if( msg.m_mdrMessage == null ) {
			} else {
				// A STANDALONE copy gets a new XML document with the same document name, filled
				// from the source.
				if( m_kxyType.equalsIgnoreCase("STANDALONE") ) {
					m_mdrMessage = kxyXML.createXml(msg.m_mdrMessage.getXmlDocName());

					m_mdrMessage.set(msg.m_mdrMessage);
				} else {
					// When the source carries a system message, that message is rebuilt in its own
					// format, and m_mdrMessage becomes a new "SystemMessage" XML document filled
					// from the source's m_mdrMessage.
					if( msg.m_mdrSystemMessage != null ) {
						m_mdrSystemMessage = new KxmMessage(msg.m_mdrSystemMessage.getFormatName());
						m_mdrSystemMessage.set(msg.m_mdrSystemMessage);
						m_mdrMessage = kxyXML.createXml("SystemMessage");
						m_mdrMessage.set(msg.m_mdrMessage);
					} else {
						// In the usual case the copy is a new KxmMessage of the same format name
						// with the source's contents.
						m_mdrMessage = new KxmMessage(msg.m_mdrMessage.getFormatName());
						m_mdrMessage.set(msg.m_mdrMessage);
					}
				}
			}

			// Only the MDR messages above are rebuilt. The properties table, byte arrays, error
			// tables, descriptor and element vector are assigned by reference, so changes through
			// either message affect both. m_variantFilter, m_filters and m_variants are not
			// copied.
			m_properties = msg.m_properties;

			m_format = msg.m_format;

			m_queueDepth = msg.m_queueDepth;

			m_peeked = msg.m_peeked;

			m_length = msg.m_length;

			m_originalLength = msg.m_originalLength;

			m_remainingLength = msg.m_remainingLength;

			m_data = msg.m_data;

			m_nestedDataOffset = msg.m_nestedDataOffset;

			m_nestedDataLength = msg.m_nestedDataLength;

			m_originalData = msg.m_originalData;

			m_dataLength = msg.m_dataLength;

			m_dataOffset = msg.m_dataOffset;

			m_MDRFormat = msg.m_MDRFormat;

			m_kxyStatus = msg.m_kxyStatus;

			m_mdrErrMsg = msg.m_mdrErrMsg;

			m_columnFilter = msg.m_columnFilter;

			m_pFormat = msg.m_pFormat;

			m_nestedDescriptor = msg.m_nestedDescriptor;

			m_nestedMDRFormat = msg.m_nestedMDRFormat;

			m_pNestedFormat = msg.m_pNestedFormat;

			m_nestedMdrErrMsg = msg.m_nestedMdrErrMsg;

			m_kxyNestedType = msg.m_kxyNestedType;

			m_kxySystemType = msg.m_kxySystemType;

			m_kxyNestedStatus = msg.m_kxyNestedStatus;

			m_strip = msg.m_strip;

			m_isComplete = msg.m_isComplete;

			m_restBytes = msg.m_restBytes;

			m_enablePartial = msg.m_enablePartial;

			m_fileLength = msg.m_fileLength;

// NOTE: remoteId is not duplicated

			m_duplicate = true;

			m_isForward = false;

			m_textData = msg.m_textData;

			m_CCSID = msg.m_CCSID;

			m_byteOrder = msg.m_byteOrder;

			m_pendingStatus = msg.m_pendingStatus;

			m_writeData = msg.m_writeData;

			m_xmlEncoding = msg.m_xmlEncoding;

			m_isReplaceSuccess = msg.m_isReplaceSuccess;

			m_hugeData = msg.m_hugeData;
			m_v_bigXMLElements = msg.m_v_bigXMLElements;
			m_isHugeRaw = msg.m_isHugeRaw;


		} catch( Throwable e ) {
			kxyException.trace(e);
			throw kxyException.fill(e);
		}
		if( m_Ras1.isOn() ) {
			m_Ras1.ExitVoid("set");
		}
	}

	public static Hashtable parseKxmError(String kxmData) throws kxyException
	{
		if( m_Ras1.isOn() ) {
			m_Ras1.Entry("parseKxmError");
		}

		// Every parsed piece goes into this table under a fixed key; KXM_ERR always holds the
		// whole text. A null input fails at the first put, because Hashtable rejects null values,
		// and ends in a thrown kxyException.
		Hashtable h = new Hashtable();

		try {

			h.put("KXM_ERR", kxmData);

			int i;
			String key;

			// StringTokenizer merges consecutive newlines, so blank lines do not count toward the
			// line positions used below.
			StringTokenizer st = new StringTokenizer(kxmData, "\n");

// format is:  errCode<Space>description  - return errCode into KXM_ERR_CODE

			if( st.hasMoreTokens() ) {
				key = st.nextToken();	// get 1st line

				// The code is the text before the first space, so "KXMRC_FORMAT_ERROR bad value"
				// yields "KXMRC_FORMAT_ERROR". A first line without a space adds no code key.
				if( (i = key.indexOf(' ')) != -1 ) {
					h.put("KXM_ERR_CODE", key.substring(0,i));
				}
			}

// format is:  - return line descr info into KXM_ERR_MSG

			if( st.hasMoreTokens() ) {
				h.put("KXM_ERR_MSG", st.nextToken());
			}

// format is:   blahBlah'xxx'blah - return xxx into KXM_ERR_FMT

			if( st.hasMoreTokens()) {
				// Lines three to five each contribute the text between their first two single
				// quotes, for example "path 'A.B' here" yields "A.B". A line with fewer than two
				// quotes, or a missing line, leaves that key absent.
				key = st.nextToken();

				if( (i = key.indexOf('\'')) != -1 ) {
					key = key.substring(i+1);
					if( (i = key.indexOf('\'')) != -1 ) {
						h.put("KXM_ERR_FMT", key.substring(0, i));
					}
				}
			}

// format is:   blahBlah'xxx'blah - return xxx into KXM_ERR_ACT_PATH

			if( st.hasMoreTokens() ) {
				key = st.nextToken();

				if( (i = key.indexOf('\'')) != -1 ) {
					key = key.substring(i+1);
					if( (i = key.indexOf('\'')) != -1 ) {
						h.put("KXM_ERR_ACT_PATH", key.substring(0, i));
					}
				}
			}

// format is:   blahBlah'xxx'blah - return xxx into KXM_ERR_POS

			if( st.hasMoreTokens()) {
				key = st.nextToken();

				if( (i = key.indexOf('\'')) != -1 ) {
					key = key.substring(i+1);
					if( (i = key.indexOf('\'')) != -1 ) {
						h.put("KXM_ERR_POS", key.substring(0, i));
					}
				}
			}
		} catch( Throwable e ) {
			kxyException.trace(e);
			throw kxyException.fill(e);
		}
		if( m_Ras1.isOn() ) {
			m_Ras1.ExitObject("parseKxmError", h);
		}
		return h;
	}


	public static kxyException getKxmUserError(KxmException e)
	throws kxyException
	{
		if( m_Ras1.isOn() ) {
			m_Ras1.Entry("getKxmUserError");
		}

		kxyException kxyE = null;

		try {

			// Only two error codes are mapped to KXY_ERR_DATA_VALUE; anything that does not match
			// falls through to the plain wrapper at the end.
			Hashtable h = parseKxmError(e.getMessage());

			String s, fld, code;

			if( (s = (String)h.get("KXM_ERR_CODE")) != null ) {

				if( s.equalsIgnoreCase("KXMRC_CONVERSION_FAILED") ) {

					if( (s = (String)h.get("KXM_ERR_MSG")) != null ) {

						// The description is split on dots. The first sentence is skipped, the
						// last word of the second sentence is the code, and the last word of the
						// third sentence starts the field name. Later sentences are rejoined with
						// dots until one starts with "Source ". For "Conversion failed. Return
						// code 12. Field A.B.C. Source x", the code is "12" and the field is
						// "A.B.C".
						StringTokenizer st = new StringTokenizer(s, ".");

						if( st.hasMoreTokens() ) {

							s = st.nextToken();	// skip BTS

							if( st.hasMoreTokens() ) {

								s = st.nextToken().trim();

								int i;

								// A sentence without a space breaks the chain, leaving kxyE null
								// so the generic wrapper is used.
								if( (i = s.lastIndexOf(" ")) != -1 ) {

									code = s.substring(i+1);

									if( st.hasMoreTokens() ) {

										s = st.nextToken().trim();

										if( (i = s.lastIndexOf(" ")) != -1 ) {

											fld = s.substring(i+1);

											while( st.hasMoreTokens() ) {
												s = st.nextToken().trim();
												if( !s.startsWith("Source ") ) {
													fld += "." + s;
												} else {
													break;
												}
											}

											kxyE = kxyException.format("KXY_ERR_DATA_VALUE",
													fld,code).set(e);
										}
									}
								}
							}
						}
					}

				} else if( s.equalsIgnoreCase("KXMRC_FORMAT_ERROR") ) {

					// A format error needs both the quoted action path and the second line. The
					// whole second line becomes the message argument.
					if( (fld = (String)h.get("KXM_ERR_ACT_PATH")) != null &&
							(s = (String)h.get("KXM_ERR_MSG")) != null ) {

						kxyE = kxyException.format("KXY_ERR_DATA_VALUE",
								fld,s).set(e);
					}
				}
			}

			if( kxyE == null ) {
				// Anything not mapped above is wrapped as-is, so the method never returns null.
				kxyE = kxyException.fill(e);
			}

		} catch( Throwable e2 ) {
			kxyException.trace(e2);
			// Parsing failures, such as a null exception message, are traced and rethrown through
			// fill.
			throw kxyException.fill(e2);
		}
		if( m_Ras1.isOn() ) {
			m_Ras1.ExitObject("getKxmUserError", kxyE);
		}

		return kxyE;
	}

	/**
	 * evaluate MDR message
	 * @param h filters keyed by format name
	 * @param queue  the Queue object on which this message was found after a
	 *               browse or get operation.
	 * @return true if filters succeed, false otherwise
	 */
	public boolean evaluate(Hashtable h, kxyQueue queue) throws kxyException
	{
		if( m_Ras1.isOn() ) {
			m_Ras1.Entry("evaluate");
		}

		// Starts false, so a message without a matching filter, or of a type not handled below, is
		// rejected.
		boolean ok = false;
		KxmMessage systemMsg = null;
		Object mqmd = null;

		try {

			// The filter must see the system message, so the fields are swapped here. They are
			// restored after evaluation and also on failure, so callers always get their original
			// m_mdrMessage back.
			if( m_mdrSystemMessage != null ) {
				systemMsg = m_mdrMessage;
				m_mdrMessage = m_mdrSystemMessage;
			}

			if( m_mdrMessage != null && ( m_kxyType.equalsIgnoreCase("MDR_RAW") || m_kxyType.equalsIgnoreCase("MDR_XML") ) ) {

				String formatName = m_mdrMessage.getFormatName();

				// The filter key is the part after the last colon, so "file:FMT" looks up "FMT". A
				// name without a colon uses the whole name, since lastIndexOf gives -1 and the
				// substring starts at 0.
				KxmField filter = (KxmField)h.get(formatName.substring(formatName.lastIndexOf(":") + 1));

				if( filter != null ) {

					String s = filter.getField("@Expr").getString();
					String s1 = filter.getField("@Format").getString();

					if( kxyServer.m_trace ) {
						kxyServer.m_stderr.print( "KxmBoolCond(" + s1 + ", " + s + ")" );
					}
					// The condition is built from the filter's @Format and @Expr and evaluated
					// against the current MDR message.
					KxmBoolCond cond = new KxmBoolCond(s1, s);

					ok = cond.evaluate(m_mdrMessage);
					if( kxyServer.m_trace ) {
						kxyServer.m_stderr.println( ", Result: " + ok + "\n" );
					}
				} else if( m_variantFilter != null ) {
					// With no filter for the message's own format, the variant filter passes only
					// when the table holds a filter for its "Format" whose name matches its
					// "Filter" value, ignoring case. No expression is evaluated on this path.
					String formatName1 = (String)m_variantFilter.get("Format");

					KxmField filter1 = (KxmField)h.get(formatName1.substring(formatName1.lastIndexOf(":") + 1));

					if( filter1 != null && filter1.getName().equalsIgnoreCase((String)m_variantFilter.get("Filter")) ){
						ok = true;
					}
				}

			} else if( m_kxyType.equalsIgnoreCase("STANDALONE") ) {

				KxmField filter = (KxmField)h.get("TextMessage");

				if( filter != null ) {
					String s = filter.getField("@Expr").getString();
					kxyTextMessageFilter tf = new kxyTextMessageFilter(s);

					// A STANDALONE message is serialized to text first; a null result rejects it
					// without running the filter.
					String text = kxyXML.writeStringPrsp(m_mdrMessage);
					ok = (text != null);
					if( ok ) {
						ok = tf.evaluate(text);
					}
				}

			} else if( m_kxyType.equalsIgnoreCase("RAW_TEXT") || m_kxyType.equalsIgnoreCase("RAW_HEXA") ) {

				KxmField filter = (KxmField)h.get("TextMessage");

				if( filter != null ) {

// copy data into buffer

					entireMessage(queue);
					mqmd = null;
					int offset = 0;
					int size = m_data.length;

					String s = filter.getField("@Expr").getString();
					kxyTextMessageFilter tf = new kxyTextMessageFilter(s);

					// An offset or length of -1 from the filter keeps the default of 0 or
					// m_data.length.
					if( tf.m_offset != -1 ) {
						offset = tf.m_offset;
					}

					if( tf.m_length != -1 ) {
						size = tf.m_length;
					}

					// These fields set the window that getRawString reads, and they stay set after
					// this method returns.
					m_dataOffset = offset;
					m_dataLength = size;

					String text = getRawString();
					ok = (text != null);
					if( ok ) {
						ok = tf.evaluate(text);
					}

// if partially evaluated successfully...

					if( ok && (m_dataOffset != 0 || m_dataLength != text.length()) ) {
						entireColumn();
					}

					if( ok ) {
						// The buffer is trimmed only for messages that passed the filter.
						trimBuffer(queue);
					}
				}
			}

			if( m_mdrSystemMessage != null ) {
				m_mdrMessage = systemMsg;
			}

		} catch( Throwable e2 ) {
			kxyException.trace(e2);
			if( m_mdrSystemMessage != null ) {
				m_mdrMessage = systemMsg;
			}
			throw kxyException.fill(e2);
		}
		if( m_Ras1.isOn() ) {
			m_Ras1.ExitBoolean("evaluate", ok);
		}

		return ok;
	}

	
}
