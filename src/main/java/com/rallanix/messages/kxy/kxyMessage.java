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
import com.rallanix.roma.kxm.KxmEncoding;
import com.rallanix.roma.kxm.KxmMsgWriteOptions;
import com.ibm.mq.MQMessage;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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


    //parse the PCF byte array into the PCF_Message
    //structure and convert this into an XML message.
    public KxmMessage buildPCFResponse(byte[] pcfByte, kxyQueue q) throws kxyException
    {
        // Tracing wraps the whole method, so Entry here pairs with ExitObject only on a normal
        // return; a thrown exception skips the exit trace.
        if (m_Ras1.isOn())
        {
            m_Ras1.Entry("buildPCFResponse");
        }
        KxmMessage xml;
        try
        {
            int strLen;
            int valType = 0;
            int stringLen = 0;
            int arrLen;
            int len;
            byte[] valueStr;
            byte[] byteArr;
            // The whole packet, header included, is handed to the format definition; nothing is
            // stripped first.
            byte[] tmpByteOut = pcfByte;
            int padding = 0;

            if (kxyServer.m_trace)
            {
                kxyServer.m_stderr.println("Building PCF response");
            }
            KxmMessage pcfMessage;
            try
            {
                //create KXM object from the PCF format definition
                pcfMessage = new KxmMessage(tmpByteOut, ":CandleInternal.MessageEditor:" + this.m_format, 16, new KxmEncoding(map(this.m_CCSID, this.m_format, q), this.m_byteOrder));
            }
            catch (Throwable e)
            {
                kxyException.trace(e);
                throw kxyException.fill(e);
            }

            //create XML object to marshall the KXM object into
            xml = kxyXML.createXml("SystemMessage");
            // Copies the header fields into the result; the raw parameter bytes come along in
            // Values and are emptied on the next line, because each parameter is added again in
            // decoded form under Param.
            xml.set(pcfMessage);
            xml.getField("Values").setEmpty();

            //Get number of parameters and put the value field into byte array to get value
            //The PCF parameters follow the MQCFH header one after another.
            int param = (int) pcfMessage.getField("MQCFH.ParamCount").getLong();
            // valueStrByte always starts at the next unparsed parameter; each case below replaces
            // it with the bytes that follow the parameter just read.
            byte valueStrByte[] = pcfMessage.getField("Values").getByteArray();

            for (int i = 0; i < param; i++)
            {
                //use PCFParameter meta definition to get the Type
                //create KXM object for PCF parameter
                //also get type value from kxm message
                KxmMessage parameter = null;
                // Parsed with the generic PCFParameter definition only to read Type; nothing is
                // consumed, and the chosen case parses the same bytes again with its specific
                // definition.
                parameter = new KxmMessage(valueStrByte, ":CandleInternal.MessageEditor:PCFParameter", 16, new KxmEncoding(map(this.m_CCSID, this.m_format, q), this.m_byteOrder));
                valType = (int) parameter.getField("Type").getLong();

                switch (valType)
                {
                    // An integer parameter is fixed length, so the definition's Values field
                    // already holds exactly the bytes after it.
                    case 3: //Integer PCF parameter
                        //create KXM object for IntParm
                        parameter = new KxmMessage(valueStrByte, ":CandleInternal.MessageEditor:IntParm", 16, new KxmEncoding(map(this.m_CCSID, this.m_format, q), this.m_byteOrder));
                        valueStrByte = parameter.getField("Values").getByteArray();
                        // Values is emptied after the copy so the XML entry keeps only the decoded
                        // fields and not the trailing bytes of later parameters.
                        xml.getField("Param").at(i).set(parameter);
                        xml.getField("Param").at(i).getField("Values").setEmpty();
                        break;
                    case 4: //String PCF parameter
                        //create KXM object for StringParm
                        parameter = new KxmMessage(valueStrByte, ":CandleInternal.MessageEditor:StringParm", 16, new KxmEncoding(map(this.m_CCSID, this.m_format, q), this.m_byteOrder));
                        // StringLength is the unpadded length of the text; the bytes in Values
                        // include the padding and every later parameter.
                        stringLen = (int) parameter.getField("StringLength").getLong();
                        byte valueStrByteTmp[] = parameter.getField("Values").getByteArray();
                        // Copies only the text itself, so the padding never reaches the Value
                        // field.
                        byte valueStr1Byte[] = new byte[stringLen];
                        System.arraycopy(valueStrByteTmp, 0, valueStr1Byte, 0, stringLen);
                        // Translation runs only for a non-zero CCSID that kxyServer.m_ccsid does
                        // not list; the text is decoded through the MessageTranslation definition
                        // with the encoding from map and turned back into bytes of the platform
                        // default charset.
                        if ((this.m_CCSID != 0) && (!kxyServer.m_ccsid.contains("" + this.m_CCSID)))
                        {
                            KxmMessage input = new KxmMessage(valueStr1Byte, ":CandleInternal.MessageEditor:MessageTranslation", 2, new KxmEncoding(map(this.m_CCSID, this.m_format, q)));
                            String xmlStr = input.getString();
                            valueStr1Byte = xmlStr.getBytes();
                        }
                        xml.getField("Param").at(i).set(parameter);
                        xml.getField("Param").at(i).getField("Values").setEmpty();
                        // The bytes are turned into a String with the platform default charset,
                        // which matches the getBytes call used in the translation branch.
                        xml.getField("Param").at(i).getField("Value").set(new String(valueStr1Byte));
                        //the string data is padded to a multiple of 4 bytes
                        padding = stringLen % 4;
                        if (padding != 0)
                        {
                            stringLen += 4 - padding;
                        }
                        //Get remaining byte array for continued parsing
                        strLen = valueStrByteTmp.length - stringLen;
                        valueStr = new byte[strLen];
                        System.arraycopy(valueStrByteTmp, stringLen, valueStr, 0, strLen);
                        valueStrByte = valueStr;
                        break;
                    // An integer list holds Count elements after its header; valueStrByte moves to
                    // the first element before the loop.
                    case 5: // Integer LIST
                        parameter = new KxmMessage(valueStrByte, ":CandleInternal.MessageEditor:IntList", 16, new KxmEncoding(map(this.m_CCSID, this.m_format, q), this.m_byteOrder));
                        arrLen = (int) parameter.getField("Count").getLong();
                        valueStrByte = parameter.getField("Values").getByteArray();
                        xml.getField("Param").at(i).set(parameter);
                        xml.getField("Param").at(i).getField("Values").setEmpty();

                        // Each element is read through the NameValue definition, its
                        // NameValueLength is stored as the j-th Value, and the ValueData bytes
                        // become the input for the next element, so after the loop valueStrByte
                        // points past the list.
                        for (int j = 0; j < arrLen; j++)
                        {
                            //create KXM object for Name Value Pair
                            parameter = new KxmMessage(valueStrByte, ":CandleInternal.MessageEditor:NameValue", 16, new KxmEncoding(map(this.m_CCSID, this.m_format, q), this.m_byteOrder));

                            xml.getField("Param").at(i).getField("Value").at(j).set(parameter.getField("NameValueLength").getLong());
                            valueStrByte = parameter.getField("ValueData").getByteArray();
                        }
                        break;
                    case 6: // String LIST
                        //create KXM object for StringList
                        parameter = new KxmMessage(valueStrByte, ":CandleInternal.MessageEditor:StringList", 16, new KxmEncoding(map(this.m_CCSID, this.m_format, q), this.m_byteOrder));
                        strLen = (int) parameter.getField("StringLength").getLong();
                        arrLen = (int) parameter.getField("Count").getLong();
                        valueStrByte = parameter.getField("Values").getByteArray();
                        xml.getField("Param").at(i).set(parameter);
                        xml.getField("Param").at(i).getField("Values").setEmpty();

                        for (int j = 0; j < arrLen; j++)
                        {
                            byteArr = new byte[strLen];
                            // Element j begins at j * strLen; for strLen 8, the third element (j =
                            // 2) occupies bytes 16 to 23.
                            System.arraycopy(valueStrByte, j * strLen, byteArr, 0, strLen);
                            // Same CCSID test and translation as for a single string, applied to
                            // each element.
                            if ((this.m_CCSID != 0) && (!kxyServer.m_ccsid.contains("" + this.m_CCSID)))
                            {
                                KxmMessage input = new KxmMessage(byteArr, ":CandleInternal.MessageEditor:MessageTranslation", 2, new KxmEncoding(map(this.m_CCSID, this.m_format, q)));
                                String xmlStr = input.getString();
                                byteArr = xmlStr.getBytes();
                            }
                            xml.getField("Param").at(i).getField("Value").at(j).set(new String(byteArr));
                        }
                        // The list data is padded as a whole, not per element. For example, 3
                        // strings of 5 bytes give 15, padding 3, so 16 bytes are skipped.
                        len = (strLen * arrLen);
                        padding = len % 4;
                        if (padding != 0)
                        {
                            len += 4 - padding;
                        }
                        //Get remaining byte array for continued parsing
                        strLen = valueStrByte.length - len;
                        valueStr = new byte[strLen];
                        System.arraycopy(valueStrByte, len, valueStr, 0, strLen);
                        valueStrByte = valueStr;
                        break;
                    // An unknown Type aborts the whole parse with KXY_ERR_TYPE; the outer catch
                    // traces it and rethrows it through fill, so no partial XML is returned.
                    default:
                        throw kxyException.format("KXY_ERR_TYPE", valType + "");
                }
            }
        }
        catch (Throwable e)
        {
            kxyException.trace(e);
            throw kxyException.fill(e);
        }
        if (m_Ras1.isOn())
        {
            m_Ras1.ExitObject("buildPCFResponse", xml);
        }
        return xml;
    }

    /**
     * Turns the Param entries under mdrField back into a PCF packet, using mdrMessage for format,
     * CCSID and byte order. Every parameter is written once with empty Values to measure its
     * header length, then again with its data and a StructLength of header length plus data
     * length.
     */
    public static byte[] decodePCF(kxyMessage mdrMessage, KxmField mdrField, kxyQueue q) throws kxyException
    {
        if (m_Ras1.isOn())
        {
            m_Ras1.Entry("decodePCF");
        }
        KxmMessage pcfFormat;
        KxmMessage parameter = null;
        byte[] tmpArr = null;
        byte[] byteArr = null;
        byte[] pcFCommandString;
        int byteArrLen;
        String tmpString;
        KxmField aStringValue;
        Vector PCFParamVector = new Vector();
        if (kxyServer.m_trace)
        {
            kxyServer.m_stderr.println("Decoding PCF message");
        }
        try
        {
            // Starts from the format definition, copies the header fields from mdrField, and
            // empties Values so that only the rebuilt parameters end up there.
            pcfFormat = new KxmMessage(":CandleInternal.MessageEditor:" + mdrMessage.m_format, 16);
            pcfFormat.set(mdrField);
            pcfFormat.getField("Values").set("".getBytes());
            KxmField parameterField = mdrField.getField("Param");
            // The header count always comes from the number of Param entries actually present, not
            // from any count carried in mdrField.
            int PCFParamCount = parameterField.getArrayLen();
            //writing the MQCFH header length to the PCF send packet
            pcfFormat.getField("MQCFH.StrucLength").set(36L);
            //writing the PCF parameter count to the MQCFH header
            pcfFormat.getField("MQCFH.ParamCount").set(PCFParamCount);
            for (int i = 0; i < PCFParamCount; i++)
            {
                KxmField cField = parameterField.at(i);
                int type = (int) cField.getField("Type").getLong();
                switch (type)
                {
                    // An integer parameter needs no length arithmetic; it is written directly with
                    // empty Values.
                    case 3: // Integer PCF parameter
                        parameter = new KxmMessage(":CandleInternal.MessageEditor:IntParm", 16);
                        parameter.set(cField);
                        parameter.getField("Values").set("".getBytes());
                        tmpArr = parameter.write(new KxmEncoding(map(mdrMessage.m_CCSID, mdrMessage.m_format, q), mdrMessage.m_byteOrder));
                        break;
                    case 4: //String PCF parameter
                        parameter = new KxmMessage(":CandleInternal.MessageEditor:StringParm", 16);
                        parameter.set(cField);
                        parameter.getField("Values").set("".getBytes());
                        tmpArr = parameter.write(new KxmEncoding(map(mdrMessage.m_CCSID, mdrMessage.m_format, q), mdrMessage.m_byteOrder));
                        // Length of the string parameter without any text, used below to work out
                        // StructLength.
                        byteArrLen = tmpArr.length;

                        tmpString = cField.getField("Value").getString();
                        // Encoding choice: a CCSID listed in kxyServer.m_ccsid means UTF-8, 37
                        // means Cp037, any other value n means "Cp" + n (500 gives "Cp500"); an
                        // unsupported name falls back to the default charset inside padArray.
                        if (kxyServer.m_ccsid.contains("" + mdrMessage.m_CCSID))
                        {
                            byteArr = padArray(tmpString, "UTF-8");
                        }
                        else if (mdrMessage.m_CCSID == 37)
                        {
                            byteArr = padArray(tmpString, "Cp037");
                        }
                        else
                        {
                            byteArr = padArray(tmpString, "Cp" + mdrMessage.m_CCSID);
                        }

                        // StringLength is the padded byte length, so for "QM1" in UTF-8 it is 4,
                        // not 3, and StructLength is that 4 plus the header length from the first
                        // write.
                        parameter.getField("StringLength").set(byteArr.length);
                        parameter.getField("StructLength").set(byteArr.length + byteArrLen);
                        parameter.getField("Values").set(byteArr);
                        tmpArr = parameter.write(new KxmEncoding(map(mdrMessage.m_CCSID, mdrMessage.m_format, q), mdrMessage.m_byteOrder));
                        break;
                    case 5: // Integer LIST
                        parameter = new KxmMessage(":CandleInternal.MessageEditor:IntList", 16);
                        parameter.set(cField);
                        parameter.getField("Values").set("".getBytes());
                        //write once to get the header length
                        tmpArr = parameter.write(new KxmEncoding(map(mdrMessage.m_CCSID, mdrMessage.m_format, q), mdrMessage.m_byteOrder));
                        aStringValue = cField.getField("Value");
                        int arrLen1 = aStringValue.getArrayLen();
                        Vector ArrayVector = new Vector(); //for writing elements of array
                        for (int j = 0; j < arrLen1; j++)
                        {
                            KxmMessage intMessage = new KxmMessage(":CandleInternal.MessageEditor:Integer");
                            // Each element must parse as a decimal int; a non-numeric value
                            // throws, and the outer catch rethrows it through fill.
                            intMessage.set(Integer.parseInt(aStringValue.at(j).getString()));
                            byteArr = intMessage.write(new KxmEncoding(map(mdrMessage.m_CCSID, mdrMessage.m_format, q), mdrMessage.m_byteOrder));
                            ArrayVector.add(byteArr);
                        }
                        // With no elements the data length stays 0; otherwise it is the count
                        // times the length of the first encoded integer.
                        byteArrLen = arrLen1;
                        if (arrLen1 > 0)
                        {
                            byteArrLen *= ((byte[]) (byte[]) ArrayVector.get(0)).length;
                        }
                        parameter.getField("Count").set(arrLen1);
                        parameter.getField("StructLength").set(byteArrLen + tmpArr.length);
                        byte[] byteArr4 = new byte[byteArrLen];
                        int Offset = 0;
                        // Concatenates the encoded integers in their original order into one data
                        // block.
                        for (int i1 = 0; i1 < arrLen1; i1++)
                        {
                            byte[] tmpByteArrayArray = (byte[]) (byte[]) ArrayVector.get(i1);
                            System.arraycopy(tmpByteArrayArray, 0, byteArr4, Offset, tmpByteArrayArray.length);
                            Offset += tmpByteArrayArray.length;
                        }
                        parameter.getField("Values").set(byteArr4);
                        tmpArr = parameter.write(new KxmEncoding(map(mdrMessage.m_CCSID, mdrMessage.m_format, q), mdrMessage.m_byteOrder));
                        break;
                    case 6: // String LIST
                        parameter = new KxmMessage(":CandleInternal.MessageEditor:StringList", 16);
                        parameter.set(cField);
                        parameter.getField("Values").set("".getBytes());
                        //write once to get the header length
                        tmpArr = parameter.write(new KxmEncoding(map(mdrMessage.m_CCSID, mdrMessage.m_format, q), mdrMessage.m_byteOrder));
                        aStringValue = cField.getField("Value");
                        int arrLen = aStringValue.getArrayLen(); //number of String elements
                        ArrayVector = new Vector(); //for writing elements of array
                        int maxStringLength = 0;
                        int minStringLength = 0;
                        // Finds the longest and shortest element lengths in characters; the 0
                        // tests also let the first element set both values.
                        for (int j = 0; j < arrLen; j++)
                        {
                            tmpString = aStringValue.at(j).getString();
                            if ((maxStringLength == 0) || (tmpString.length() > maxStringLength))
                            {
                                maxStringLength = tmpString.length();
                            }
                            if ((minStringLength == 0) || (tmpString.length() < minStringLength))
                            {
                                minStringLength = tmpString.length();
                            }
                        }
                        // Builds one blank run long enough to pad the shortest element; longer
                        // elements take a shorter prefix of it.
                        int blankspacelen = maxStringLength - minStringLength;

                        StringBuffer BlankSpace = new StringBuffer(blankspacelen);
                        for (int i2 = 0; i2 < blankspacelen; i2++)
                        {
                            BlankSpace.append(" ");
                        }

                        //pad every string to the longest length
                        for (int i1 = 0; i1 < arrLen; i1++)
                        {
                            tmpString = aStringValue.at(i1).getString();
                            if (tmpString.length() < maxStringLength)
                            {
                                // Pads every element with blanks to the longest length, so "AB"
                                // next to "QMGR1" becomes "AB" followed by three spaces; padArray
                                // may then add more to reach a multiple of 4 bytes.
                                tmpString = tmpString + BlankSpace.substring(0, maxStringLength - tmpString.length());
                            }
                            if (kxyServer.m_ccsid.contains("" + mdrMessage.m_CCSID))
                            {
                                byteArr = padArray(tmpString, "UTF-8");
                            }
                            else if (mdrMessage.m_CCSID == 37)
                            {
                                byteArr = padArray(tmpString, "Cp037");
                            }
                            else
                            {
                                byteArr = padArray(tmpString, "Cp" + mdrMessage.m_CCSID);
                            }
                            ArrayVector.add(byteArr);
                        }

                        // StringLength and the data length come from the byte length of the first
                        // encoded element, multiplied by the element count.
                        byteArrLen = arrLen;
                        if (arrLen > 0)
                        {
                            maxStringLength = ((byte[]) (byte[]) ArrayVector.get(0)).length;
                            byteArrLen *= maxStringLength;
                        }

                        parameter.getField("Count").set(arrLen);
                        parameter.getField("StructLength").set(byteArrLen + tmpArr.length);
                        parameter.getField("StringLength").set(maxStringLength);
                        byteArr = new byte[byteArrLen];
                        int Offset1 = 0;
                        for (int i1 = 0; i1 < arrLen; i1++)
                        {
                            byte[] tmpByteArrayArray = (byte[]) (byte[]) ArrayVector.get(i1);
                            System.arraycopy(tmpByteArrayArray, 0, byteArr, Offset1, tmpByteArrayArray.length);
                            Offset1 += tmpByteArrayArray.length;
                        }
                        parameter.getField("Values").set(byteArr);
                        tmpArr = parameter.write(new KxmEncoding(map(mdrMessage.m_CCSID, mdrMessage.m_format, q), mdrMessage.m_byteOrder));
                }
                // Collects the bytes of each parameter in order; they are joined after the loop.
                PCFParamVector.add(tmpArr);
            }

            int arrLen = 0;
            // First pass sums the lengths so the result array can be allocated once; the second
            // pass copies each parameter in order at a running offset.
            for (int i = 0; i < PCFParamVector.size(); i++)
            {
                byte[] tmpByteArrayArray = (byte[]) (byte[]) PCFParamVector.get(i);
                arrLen += tmpByteArrayArray.length;
            }
            byte[] byteArr3 = new byte[arrLen];
            int offset = 0;
            for (int i = 0; i < PCFParamVector.size(); i++)
            {
                byte[] tmpByteArrayArray = (byte[]) (byte[]) PCFParamVector.get(i);
                System.arraycopy(tmpByteArrayArray, 0, byteArr3, offset, tmpByteArrayArray.length);
                offset += tmpByteArrayArray.length;
            }
            pcfFormat.getField("Values").set(byteArr3);
            // The final write produces MQCFH followed by all parameters; this array is the
            // method's result.
            pcFCommandString = pcfFormat.write(new KxmEncoding(map(mdrMessage.m_CCSID, mdrMessage.m_format, q), mdrMessage.m_byteOrder));
        }
        catch (Throwable e)
        {
            kxyException.trace(e);
            throw kxyException.fill(e);
        }
        if (m_Ras1.isOn())
        {
            m_Ras1.ExitObject("decodePCF", pcFCommandString);
        }
        return pcFCommandString;
    }

    /**
     * Parses a PCF response and makes it the current message. The nested fields are reset first so
     * nothing from an earlier conversion remains; if the parse fails, m_mdrMessage and
     * m_mdrSystemMessage keep their old values.
     */
    public void convertPCF(kxyQueue q, byte[] pcfByte) throws kxyException
    {
        if (m_Ras1.isOn())
        {
            m_Ras1.Entry("convertPCF");
        }
        m_nestedMdrErrMsg = null;
        m_kxyNestedType = "RAW_HEXA";
        m_kxyNestedStatus = "SUCCESS";
        m_pNestedFormat = "";
        m_nestedMDRFormat = null;

        if (kxyServer.m_trace)
        {
            kxyServer.m_stderr.println("Converting PCF response");
        }

        KxmMessage m_MdrResponse;
        try
        {
            //parse the PCF byte array into an XML message
            //which replaces the current MDR message.
            m_MdrResponse = buildPCFResponse(pcfByte, q);
            // Order matters: the old message is saved before m_mdrMessage is overwritten,
            // otherwise the request would be lost.
            this.m_mdrSystemMessage = this.m_mdrMessage;
            this.m_mdrMessage = m_MdrResponse;
        }
        catch (Throwable e)
        {
            kxyException.trace(e);
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
        {
            m_Ras1.ExitVoid("convertPCF");
        }
    }

    /**
     * Encodes someString in codePage and appends spaces until the byte length is a multiple of 4.
     * For example, "ABCDE" in UTF-8 gives 5 bytes, so three spaces are added for 8 bytes; an empty
     * string gives an empty array unchanged.
     */
    public static byte[] padArray(String someString, String codePage) throws kxyException
    {
        if (m_Ras1.isOn())
        {
            m_Ras1.Entry("padArray");
        }
        byte[] byteArr = null;
        try
        {
            // Records whether codePage worked, so the padding loop keeps using the same encoding
            // as the first attempt.
            boolean isValidCcsid = true;
            try
            {
                byteArr = someString.getBytes(codePage);
            }
            catch (UnsupportedEncodingException e1)
            {
                kxyException.trace(e1);
                // An unknown code page is not an error: the string is encoded with the platform
                // default charset and the fallback is only traced.
                byteArr = someString.getBytes();
                isValidCcsid = false;
            }
            catch (Throwable e)
            {
                kxyException.trace(e);
                throw kxyException.fill(e);
            }

            if ((byteArr.length % 4) != 0)
            {
                StringBuffer buffer = new StringBuffer(someString.length() + 4);
                buffer.append(someString);

                // Spaces are added one at a time and the whole string is encoded again each time,
                // because a space need not encode to exactly one byte in every code page.
                while ((byteArr.length % 4) != 0)
                {
                    buffer.append(" ");
                    if (isValidCcsid)
                    {
                        byteArr = buffer.substring(0).getBytes(codePage);
                    }
                    else
                    {
                        byteArr = buffer.substring(0).getBytes();
                    }
                }
            }
        }
        catch (Throwable e)
        {
            kxyException.trace(e);
            throw kxyException.fill(e);
        }
        if (m_Ras1.isOn())
        {
            m_Ras1.ExitObject("padArray", byteArr);
        }
        return byteArr;
    }

    /**
     * Serializes mdrField as XML text, checks that the text parses, encodes it for the CCSID and
     * puts an encoded Integer holding the byte length in front of it. A "CCSID" entry in
     * dataElements overrides the message's own CCSID.
     */
    public static byte[] decodeNameValue(KxmField mdrField, kxyMessage mdrMessage, Hashtable dataElements) throws kxyException
    {
        if (m_Ras1.isOn())
        {
            m_Ras1.Entry("decodeNameValue");
        }
        byte[] byteArr = null;
        byte[] byteArr2 = null;
        int CCSID = mdrMessage.m_CCSID;

        if (kxyServer.m_trace)
        {
            kxyServer.m_stderr.println("Decoding NameValue");
        }
        try
        {
            // The override must be decimal text; anything else makes parseInt throw, and the outer
            // catch rethrows it through fill.
            String CCSIDStr = (String) dataElements.get("CCSID");
            if (CCSIDStr != null)
            {
                CCSID = Integer.parseInt(CCSIDStr);
            }
            KxmMessage extenXMLObj = kxyXML.createXml("Message");
            extenXMLObj.set(mdrField);
            // The field is wrapped in a Message element to be written, then expandEndTag is
            // applied and the outer tags are cut off, leaving only the inner XML that is sent.
            String mdrXmlString = kxyXML.writeStringPrsp(extenXMLObj);
            mdrXmlString = expandEndTag(mdrXmlString);
            mdrXmlString = mdrXmlString.substring(0, mdrXmlString.lastIndexOf("</Message>"));
            mdrXmlString = mdrXmlString.substring(mdrXmlString.indexOf("<Message>") + "<Message>".length());
            try
            {
                // The inner text is parsed only as a check; a failure becomes KXY_ERR_NV_XML
                // carrying the text, with the parse error attached.
                kxyXML.parseXmlPrsp(mdrXmlString.getBytes("UTF-8"));
            }
            catch (Throwable e)
            {
                throw kxyException.format("KXY_ERR_NV_XML", mdrXmlString).set(e);
            }
            KxmMessage struct = new KxmMessage(":CandleInternal.MessageEditor:Integer", 16);
            if (kxyServer.m_ccsid.contains("" + CCSID))
            {
                byteArr2 = padArray(mdrXmlString, "UTF-8");
            }
            else if (CCSID == 37)
            {
                byteArr2 = padArray(mdrXmlString, "Cp037");
            }
            else
            {
                byteArr2 = padArray(mdrXmlString, "Cp" + CCSID);
            }
            // The prefix holds the padded byte length, so a 13-byte body is sent with a length of
            // 16 followed by the 16 bytes.
            struct.set(byteArr2.length);
            // Only the byte order is set on this encoding; the prefix is a number and needs no
            // text encoding.
            KxmEncoding enc = new KxmEncoding();
            enc.setByteOrder(mdrMessage.m_byteOrder);
            byteArr = struct.write(enc);
            // Result layout: the encoded length first, then the padded XML bytes.
            byte[] tmpByte = new byte[byteArr.length + byteArr2.length];
            System.arraycopy(byteArr, 0, tmpByte, 0, byteArr.length);
            System.arraycopy(byteArr2, 0, tmpByte, byteArr.length, byteArr2.length);
            byteArr = tmpByte;
        }
        catch (Throwable e)
        {
            kxyException.trace(e);
            throw kxyException.fill(e);
        }
        if (m_Ras1.isOn())
        {
            m_Ras1.ExitObject("decodeNameValue", byteArr);
        }
        return byteArr;
    }

    /**
     * Encodes the text of mdrField for the message's CCSID, using the same encoding rules and
     * 4-byte padding as decodeNameValue but without a length prefix, and returns a separate array
     * holding the same bytes.
     */
    public static byte[] getNameValue(KxmField mdrField, kxyMessage mdrMessage) throws kxyException
    {
        if (m_Ras1.isOn())
        {
            m_Ras1.Entry("getNameValue");
        }
        byte[] byteArr = null;
        byte[] byteArr1 = null;

        if (kxyServer.m_trace)
        {
            kxyServer.m_stderr.println("Getting NameValue");
        }
        try
        {
            String mdrXmlString = mdrField.getString();
            if (kxyServer.m_ccsid.contains("" + mdrMessage.m_CCSID))
            {
                byteArr = padArray(mdrXmlString, "UTF-8");
            }
            else if (mdrMessage.m_CCSID == 37)
            {
                byteArr = padArray(mdrXmlString, "Cp037");
            }
            else
            {
                byteArr = padArray(mdrXmlString, "Cp" + mdrMessage.m_CCSID);
            }
            byteArr1 = new byte[byteArr.length];
            System.arraycopy(byteArr, 0, byteArr1, 0, byteArr.length);
        }
        catch (Throwable e)
        {
            kxyException.trace(e);
            throw kxyException.fill(e);
        }
        if (m_Ras1.isOn())
        {
            m_Ras1.ExitObject("getNameValue", byteArr1);
        }
        return byteArr1;
    }

  // -----------------------------------------------------------------------------
  // Build RFH2 message bytes from the descriptor

  public static byte[] decodeRFH2(kxyMessage m, KxmField descriptor, kxyQueue qobj, String rfh2) throws kxyException {
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("decodeRFH2");
    }
    KxmMessage rmsg = null;
    byte[] reflMsg = null;
    byte[] reflBody = null;
    byte[] reflData = null;
    Vector<byte[]> nvList = new Vector<byte[]>();
    int l = 0;
    int totalLength = 0;
    int bodyLength = 0;
    if (kxyServer.m_trace) {
      kxyServer.m_stderr.println("Decoding " + rfh2);
    }
    try {
      KxmField field = null;
      // The ValueData attributes are removed before the field is walked, so only NameValue
      // children remain to be checked; altProps is passed on to each decodeNameValue call.
      Hashtable altProps = removeNestedAttributes(descriptor.getField("ValueData")); // Alt
                                                                                     // properties
                                                                                     // for
                                                                                     // value
                                                                                     // data
      String nvPath;
      // For MQHRF2 the NameValue elements sit under NameValueData, and its xsi namespace attribute
      // is cleared so it is not encoded as data.
      if (rfh2.equalsIgnoreCase("MQHRF2")) {
        nvPath = "ValueData.NameValueData";
        descriptor.getField(nvPath + ".@xmlns:xsi").setEmpty();
      } else {
        nvPath = "ValueData";
      }
      field = descriptor.getField(nvPath);
      if (field.isEmpty()) { // Check for root element
        throw kxyException.format("KXY_ERR_NV_ROOT", nvPath);
      }
      // Every direct child of the Name/Value root must be named NameValue; any other name aborts
      // the whole conversion with KXY_ERR_NV_NODE.
      l = field.getNumOfFields();
      for (int i = 0; i < l; i++) {
        String n = field.getField(i).getName(); // Check for 'NameValue' element
                                                // at this level.
        if (!n.equals("NameValue")) {
          throw kxyException.format("KXY_ERR_NV_NODE", n);
        }
      }
      KxmField msgField = descriptor.getField("MessageData");
      // l is reset here and from now on adds up the byte length of the RFH2 structure: first the
      // Name/Value blocks, then the fixed header.
      l = 0;
      if (rfh2.equalsIgnoreCase("MQHRF2")) {
        // Convert each <NameValue>...</NameValue> element
        KxmField nvArray = descriptor.getField("ValueData.NameValueData.NameValue");
        int k = nvArray.getArrayLen();
        for (int i = 0; i < k; i++) {
          byte[] nv = decodeNameValue(nvArray.at(i), m, altProps);
          l += nv.length;
          nvList.add(nv);
        }
      } else { // Other formats: the value data is written as one block
        byte[] nv = getNameValue(field, m);
        l += nv.length;
        nvList.add(nv);
      }
      // The nested attributes are stripped and applied to m through updateNestedValues before
      // getMessageDataBytes encodes the body, so the body is written using those values.
      if (!msgField.isEmpty()) { // Convert any nested message
        // Remove nested message attributes
        Hashtable messageProps = removeNestedAttributes(msgField);
        updateNestedValues(m, messageProps);
        reflBody = getMessageDataBytes(m, msgField, qobj);
        bodyLength = reflBody.length;
        if (kxyServer.m_trace) {
          kxyServer.m_stderr.println("Body Length: " + bodyLength);
        }
      }
      // Generate the RFH2 header without the Name/Value data
      descriptor.getField("ValueData").setEmpty();
      rmsg = new KxmMessage(":CandleInternal.MessageEditor:" + rfh2, 16);
      rmsg.set(descriptor);
      rmsg.getField("ValueData").set("".getBytes());
      l += rmsg.write(new KxmEncoding(map(m.m_CCSID, m.m_format, qobj), m.m_byteOrder)).length;
      // Set the RFH2 header length (value data + fixed header), write the RFH
      // to get the length in bytes
      rmsg.getField("StrucLength").set(l);
      if (kxyServer.m_trace) {
        kxyServer.m_stderr.println("StrucLength: " + l);
      }
      // The header is written a second time so that the stored StrucLength appears in its bytes;
      // the offsets below assume this write has the same length as the first.
      reflMsg = rmsg.write(new KxmEncoding(map(m.m_CCSID, m.m_format, qobj), m.m_byteOrder));
      totalLength = l;

      if (kxyServer.m_trace) {
        kxyServer.m_stderr.println("totalLength: " + totalLength);
        kxyServer.m_stderr.println("bodyLength: " + bodyLength);
        kxyServer.m_stderr.println("m_CCSID: " + m.m_CCSID);
        kxyServer.m_stderr.println("m_byteOrder: " + m.m_byteOrder);
      }

      // Continuing the example with a 50-byte body, outBuf is 150 bytes: the header starts at 0,
      // the Name/Value blocks at 36 and 60, and the body at 100.
      byte[] outBuf = new byte[totalLength + bodyLength];
      System.arraycopy(reflMsg, 0, outBuf, 0, reflMsg.length);
      totalLength = reflMsg.length;
      // From here totalLength serves as the write offset, starting just after the header.
      for (int i = 0; i < nvList.size(); i++) { // Populate the Data
        reflData = nvList.get(i);
        System.arraycopy(reflData, 0, outBuf, totalLength, reflData.length);
        totalLength = totalLength + reflData.length;
      }
      if (bodyLength > 0) {
        System.arraycopy(reflBody, 0, outBuf, totalLength, bodyLength);
      }
      reflMsg = outBuf; // Reflected message
    }
    catch (Throwable t) {
      // Any failure, including a missing field or a bad Name/Value node, is traced and rethrown as
      // the kxyException built by fill.
      kxyException.trace(t);
      throw kxyException.fill(t);
    }
    if (m_Ras1.isOn()) {
      m_Ras1.ExitObject("decodeRFH2", reflMsg);
    }
    return reflMsg;
  }

  // -----------------------------------------------------------------------------
  // Transform RFH2 message using the message definition


  public void convertRFH2(kxyQueue qobj, byte[] payload) throws kxyException {
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("convertRFH2");
    }
    byte[] value = null;
    byte[] body = null;
    byte[] altProps0;
    if (kxyServer.m_trace) {
      kxyServer.m_stderr.println("Converting RFH2");
    }
    try {
      // The converted tree is built in a new Response document and replaces m_mdrMessage only at
      // the end, so after an exception m_mdrMessage still holds the original.
      KxmMessage rmsg = kxyXML.createXml("Response");
      rmsg.set(m_mdrMessage);
      // StrucLength covers the header and the Name/Value data, and the rest of the payload is the
      // nested body. Example: a 200-byte payload with StrucLength 120 gives an 80-byte body; any
      // value outside 0 to 200 throws.
      int totalLength = (int) m_mdrMessage.getField("StrucLength").getLong();
      if (totalLength < 0 || totalLength > payload.length) {
        throw new IndexOutOfBoundsException("StrucLength " + totalLength
            + " outside message length " + payload.length);
      }
      int bodyLength = payload.length - totalLength;
      if (kxyServer.m_trace) {
        kxyServer.m_stderr.println("totalLength: " + totalLength);
        kxyServer.m_stderr.println("bodyLength: " + bodyLength);
        kxyServer.m_stderr.println("m_CCSID: " + m_CCSID);
        kxyServer.m_stderr.println("m_byteOrder: " + m_byteOrder);
      }
      if (bodyLength > 0) {
        body = new byte[bodyLength];
        System.arraycopy(payload, totalLength, body, 0, bodyLength);
      }
      // ValueData runs to the end of the payload, so it holds the Name/Value bytes followed by the
      // body. Example: a value length of 164 with an 80-byte body leaves 84 Name/Value bytes.
      value = m_mdrMessage.getField("ValueData").getByteArray();
      int totalBytes = totalLength - (payload.length - value.length);
      // Strip the nested message from the value data
      altProps0 = new byte[value.length - bodyLength];
      System.arraycopy(value, 0, altProps0, 0, value.length - bodyLength);
      value = altProps0;
      rmsg.getField("ValueData").setEmpty();
      // Only a format that equals MQHRF2, after trimming and ignoring case, has its value data
      // parsed into NameValue elements.
      if (m_format.trim().equalsIgnoreCase("MQHRF2")) { // Parse Name/Value
                                                        // format
        setNameValue(qobj, rmsg, value, (int) m_mdrMessage.getField("NameValueCCSID").getLong());
      } else { // Other formats: set Name/Value as raw text
        rmsg.getField("ValueData").set(kxyMQSeriesQueue.validateTextValue(m_CCSID, value));
        setNestedAttributes(rmsg.getField("ValueData"), "RAW_TEXT", null, m_CCSID);
      }
      if (body != null) { // Parse the nested message
        // A duplicate block stores its body in the session's temp file rather than the queue's;
        // the returned offset and the body length locate it for later reads.
        m_nestedDataOffset = kxySession.writeMessage((m_duplicate) ? qobj.m_backend.m_session.m_tempFile : qobj
            .m_tempFile, body); // Store
        m_nestedDataLength = body.length;
        String nestedFormat = m_mdrMessage.getField("Format").getString();
        kxyMQSeriesMessage nmsg = new kxyMQSeriesMessage(nestedFormat, qobj
            .m_MDR);
        // The nested message takes its CCSID and encoding from the RFH2 header fields, not from
        // this message's own values.
        nmsg.m_CCSID = (int) m_mdrMessage.getField("CodedCharSetId").getLong();
        int enc = (int) m_mdrMessage.getField("Encoding").getLong(); // Encoding
        // Byte order from the encoding flags
        nmsg.m_byteOrder = 0;
        // Bit 0 of Encoding gives byte order 3 and is checked first; otherwise bit 1 gives 2, and
        // with neither bit set the order stays 0. Example: Encoding 273 has bit 0 set, so the
        // order is 3.
        if ((enc & 1) != 0) {
          nmsg.m_byteOrder = 3;
        } else if ((enc & 2) != 0) {
          nmsg.m_byteOrder = 2;
        }
        nmsg.m_enablePartial = m_enablePartial;
        // Parse nested message data
        nmsg.parseMessage(qobj, qobj.m_MDR, body);
        // Completeness, the unparsed tail and the error messages are taken from the nested parse,
        // because the body is the last part of the payload.
        m_isComplete = nmsg.m_isComplete;
        m_restBytes = nmsg.m_restBytes;
        m_nestedMdrErrMsg = nmsg.m_mdrErrMsg;
        m_kxyNestedType = nmsg.m_kxyType;
        m_kxyNestedStatus = nmsg.m_kxyStatus;
        m_pNestedFormat = nmsg.m_pFormat;
        m_nestedMDRFormat = nmsg.m_MDRFormat;
        // m_nestedDescriptor must be non-null here; it records where the body was stored and how
        // it was parsed.
        m_nestedDescriptor.getField("MDR").set(nmsg.m_MDRFormat);
        m_nestedDescriptor.getField("Type").set(nmsg.m_kxyType);
        m_nestedDescriptor.getField("CCSID").set("" + nmsg.m_CCSID);
        m_nestedDescriptor.getField("ByteOrder").set("" + nmsg.m_byteOrder);
        m_nestedDescriptor.getField("NestedDataOffset").set(
            m_nestedDataOffset + "");
        m_nestedDescriptor.getField("NestedDataLength").set(
            m_nestedDataLength + "");
        // A descriptor from a deeper nested level is copied in, so nesting is carried through
        // every level.
        if (nmsg.m_nestedDescriptor != null
            && !nmsg.m_nestedDescriptor.isEmpty()) {
          m_nestedDescriptor.getField("NestedMessage").set(
              nmsg.m_nestedDescriptor);
        }
        if (nmsg.m_mdrMessage != null) {
          rmsg.getField("MessageData").set(nmsg.m_mdrMessage);
        } else {
          // When no message definition produced a tree, the body is converted as raw data in the
          // nested CCSID and stored as MessageData instead.
          Hashtable rawMode = new Hashtable();
          rawMode.put("characterSet", nmsg.m_CCSID + "");
          nmsg.m_rawMessage = nmsg.convertRaw(rawMode, false, qobj);
          rmsg.getField("MessageData").set(nmsg.m_rawMessage);
        }
        // The attributes use the nested MDR format when one was found, otherwise the nested
        // message's own format, together with the RFH2 header's CCSID.
        setNestedAttributes(rmsg.getField("MessageData"), m_kxyNestedType,
            (m_nestedMDRFormat != null) ? m_nestedMDRFormat : m_pNestedFormat,
            (int) m_mdrMessage.getField("CodedCharSetId").getLong()); // Add
                                                                      // nested
                                                                      // message
                                                                      // attributes
      }
      m_mdrSystemMessage = m_mdrMessage; // Attach current message to system
                                         // structure
      m_mdrMessage = rmsg; // Replace with the converted message
      // The system type is set only after a successful conversion.
      m_kxySystemType = "Broker";
    }
    catch (Throwable t) {
      kxyException.trace(t);
      throw kxyException.fill(t);
    }
    if (m_Ras1.isOn()) {
      m_Ras1.ExitVoid("convertRFH2");
    }
  }

  // -----------------------------------------------------------------------------
  // Parse RFH2 Name/Value data into the message

  public void setNameValue(kxyQueue qobj, KxmMessage msg, byte[] altProps0, int nativeCCS) throws kxyException {
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("setNameValue");
    }
    KxmMessage mdr = null;
    byte[] nvBuf;
    // totalLength counts the Name/Value bytes still to be parsed; the loop ends when it reaches
    // zero or below, so empty input adds no NameValue elements.
    int totalLength = altProps0.length;
    if (kxyServer.m_trace) {
      kxyServer.m_stderr.println("Converting RFH2");
    }
    try {
      // The namespace attribute and the STANDALONE attributes are set once, before any pair is
      // parsed.
      msg.getField("ValueData.NameValueData.@xmlns:xsi").set("www.w3.org");
      setNestedAttributes(msg.getField("ValueData"), "STANDALONE", null,
          nativeCCS); // Add nested format attributes
      // Each pass lays the NameValue structure over the start of altProps0, reads its length
      // prefix, and parses that many ValueData bytes as XML into the i-th NameValue element, under
      // a child named after the parsed document.
      for (int i = 0;; i++) {
        if (totalLength <= 0) {
          break;
        }
        mdr = new KxmMessage(altProps0, ":CandleInternal.MessageEditor:NameValue",
            16, new KxmEncoding(map(m_CCSID, m_format,
                qobj), m_byteOrder));
        int nvLen = (int) mdr.getField("NameValueLength").getLong();
        byte[] value = mdr.getField("ValueData").getByteArray();
        // A length prefix that is negative or larger than the bytes that follow throws, which ends
        // the whole conversion.
        if (nvLen < 0 || nvLen > value.length) {
          throw new IndexOutOfBoundsException("NameValueLength " + nvLen
              + " outside value data length " + value.length);
        }
        nvBuf = new byte[nvLen];
        System.arraycopy(value, 0, nvBuf, 0, nvLen);
        KxmMessage nv = kxyXML.parseXmlPrsp(nvBuf); // Parse Name/Value pair
        msg.getField("ValueData.NameValueData.NameValue").at(i).getField(
            nv.getXmlDocName()).set(nv);
        // Continue with the bytes after this Name/Value pair
        totalLength = totalLength
            - (altProps0.length - value.length + nvLen);
        nvBuf = new byte[totalLength];
        System.arraycopy(value, nvLen, nvBuf, 0, totalLength);
        altProps0 = nvBuf;
      }
    }
    catch (Throwable t) {
      kxyException.trace(t);
      throw kxyException.fill(t);
    }
    if (m_Ras1.isOn()) {
      m_Ras1.ExitVoid("setNameValue");
    }
  }

  /**
   * Each later strategy runs only while mdrNestedMessage is still null. Its own catch swallows its
   * failure, so one failing strategy just hands over to the next. Only errors outside these inner
   * tries reach the outer catch, which rethrows them as kxyException.
   */
  public void convertSystemFormat(kxyQueue  queue, byte[]   buffer) throws kxyException {

    if (m_Ras1.isOn()) m_Ras1.Entry("convertSystemFormat");

    KxmMessage mdrNestedMessage = null;
    // These defaults from the object are overwritten on every branch below; they stay in effect
    // only if the header field reads throw first.
    int CCSID = m_CCSID;
    String CCSIDStr = "" + m_CCSID;
    String pNestedMDRFormat = null;
    String pNS = queue.m_name;
    String backendQueueManager = queue.m_backend.m_name;
    String path = null;
    String origFormatPath = "OrigFormat";
    // These resets stop values from an earlier conversion of the same object from leaking into
    // this one.
    m_nestedMdrErrMsg = null;

    m_kxyNestedType = "RAW_HEXA";
    m_kxyNestedStatus = "SUCCESS";
    m_pNestedFormat = "";
    m_nestedMDRFormat = null;

    if ( kxyServer.m_trace ) kxyServer.m_stderr.println("Converting a system message: " + m_format);

    try {

      if ( m_format.trim().equalsIgnoreCase("MQXMIT")) {

        // For MQXMIT the header fields sit under the XMITMQMD prefix. Note that the variable CCSID
        // receives the Encoding field, while CCSIDStr receives CodedCharSetId.
        origFormatPath = "XMITMQMD.OrigFormat";
        CCSIDStr = "" + m_mdrMessage.getField("XMITMQMD.CodedCharSetId").getLong();
        CCSID =  (int) m_mdrMessage.getField("XMITMQMD.Encoding").getLong();

      } else if ( m_format.trim().equalsIgnoreCase("MQDEAD")) {

        CCSIDStr = "" + m_mdrMessage.getField("CodedCharSetId").getLong();
        CCSID =  (int) m_mdrMessage.getField("Encoding").getLong();

      } else {

        CCSIDStr = "" + m_mdrMessage.getField("CodedCharSetId").getLong();
        CCSID =  (int) m_mdrMessage.getField("Encoding").getLong();

      }

      // The long is formatted to text and then parsed as an int, so a value outside int range
      // throws here and ends in the outer catch.
      int nCCSID = Integer.parseInt(CCSIDStr);

      String origFormat = m_mdrMessage.getField(origFormatPath).getString().trim();

      if ( kxyServer.m_trace ) kxyServer.m_stderr.println("Original format: " + origFormat);
      if ( kxyServer.m_trace ) kxyServer.m_stderr.println("Original CCSID: " + CCSIDStr);
      if ( kxyServer.m_trace ) kxyServer.m_stderr.println("Original code page: " + CCSID);

      String MDR;

      // Internal system formats resolve against the internal MessageEditor namespace; every other
      // format uses the server-wide MDR root, which may be null.
      if ( kxyMQSeriesMessage.m_systemFormats.contains(origFormat) )
        MDR = ":CandleInternal.MessageEditor";
      else
        MDR = kxyServer.m_MDR;

      String destQeue = convertFormatName(queue.m_name.trim());
      String destQM = convertFormatName(queue.m_backend.m_name.trim());

      // Unlike the check above, this comparison does not trim m_format. For this format the
      // destination comes from the header fields instead of the queue being browsed.
      if (m_format.equalsIgnoreCase("MQDEAD")) {

        destQeue = convertFormatName(m_mdrMessage.getField("DestQName").getString().trim());
        destQM = convertFormatName(m_mdrMessage.getField("DestQMgrName").getString().trim());

      }

      if ( kxyServer.m_trace ) kxyServer.m_stderr.println("Destination queue: " + destQeue);
      if ( kxyServer.m_trace ) kxyServer.m_stderr.println("Destination queue manager: " + destQM);

      if ( MDR != null ) {

        try {

          // This construction only serves as a lookup: if the queue-manager-qualified format
          // exists, MDR is narrowed to that namespace; if it throws, MDR stays unqualified.
          KxmMessage mdrMsg =  new KxmMessage(MDR + "." + destQM  + ":" + origFormat, 0x0010);
          MDR = MDR + "." + destQM;

        } catch(Throwable t) { kxyException.trace(t); }

      }

      byte[] nestedBuffer = m_mdrMessage.getField("MessageData").getByteArray();
      // The payload is appended to the session temp file for duplicates and to the queue temp file
      // otherwise; the returned offset and the length let the payload be found again later.
      m_nestedDataOffset = kxySession.writeMessage((m_duplicate)?queue.m_backend.m_session.m_tempFile:queue.m_tempFile, nestedBuffer);
      m_nestedDataLength = nestedBuffer.length;

      m_nestedDescriptor.getField("NestedDataOffset").set(m_nestedDataOffset);
      m_nestedDescriptor.getField("NestedDataLength").set(m_nestedDataLength);

      // Stays the original encoding value when the MDR format lookup fails
      int nByteOrder = CCSID;

      try {

        pNestedMDRFormat = getMDRFormat( convertFormatName(origFormat), MDR, nestedBuffer, queue);

        // Byte order is taken from the low bits of the encoding. For example, encoding 273 (0x111)
        // has bit 0x01 set and gives 3, and 546 (0x222) has only bit 0x02 set and gives 2. Any
        // value without either bit falls back to m_byteOrder.
        if ( (CCSID & 0x01) != 0 ) nByteOrder = 0x03;
        else if ( (CCSID & 0x02) != 0 ) nByteOrder = 0x02;
        else nByteOrder = m_byteOrder;

        m_nestedDescriptor.getField("CCSID").set(CCSIDStr);
        m_nestedDescriptor.getField("ByteOrder").set("" + nByteOrder);

        if ( kxyServer.m_trace ) kxyServer.m_stderr.println("Parsing nested message:\nFormat: " + pNestedMDRFormat +
                "\n" + "CCSID: " + CCSIDStr + "\n");

        mdrNestedMessage = new KxmMessage(nestedBuffer, pNestedMDRFormat, 0x0010, new KxmEncoding(map(nCCSID, origFormat, queue), nByteOrder) );

        m_nestedMDRFormat = pNestedMDRFormat;

        m_nestedDescriptor.getField("MDR").set(pNestedMDRFormat);

        // Flag bit 0x0020 on the parsed message decides between MDR_XML and MDR_RAW. The container
        // code further down relies on this type to choose where the nested message is placed.
        if ( (mdrNestedMessage.getFlags() & 0x0020) != 0 ) {
          m_kxyNestedType = "MDR_XML";
          m_nestedDescriptor.getField("Type").set("MDR_XML");
        }
        else {
          m_kxyNestedType = "MDR_RAW";
          m_nestedDescriptor.getField("Type").set("MDR_RAW");
        }

        // Parse nested message if system message contains internal system formats

        if ( kxyMQSeriesMessage.m_systemFormats.contains(origFormat) ) {

          // A nested system format is parsed again by a fresh kxyMQSeriesMessage, which shares the
          // CCSID, byte order and partial setting. Its header message then replaces the MDR parse
          // from just above.
          kxyMQSeriesMessage nestedMessage = new kxyMQSeriesMessage(origFormat, MDR);
          nestedMessage.m_CCSID = nCCSID;
          nestedMessage.m_byteOrder = nByteOrder;

          nestedMessage.m_enablePartial = m_enablePartial;

          nestedMessage.parseMessage(queue, MDR, nestedBuffer);

          m_isComplete = nestedMessage.m_isComplete;
          m_restBytes = nestedMessage.m_restBytes;

          if ( nestedMessage.m_nestedDescriptor != null && (!nestedMessage.m_nestedDescriptor.isEmpty()) )
            m_nestedDescriptor.getField("NestedMessage").set(nestedMessage.m_nestedDescriptor);

          mdrNestedMessage = nestedMessage.m_mdrMessage;

        }

      } catch (KxmException t) {
        kxyException.trace(t);
        // Keep the parsed MDR error details
        m_nestedMdrErrMsg = parseKxmError(t.getMessage());

        try {

          // If the format name alone can be built, the format exists and only the buffer failed to
          // parse, so the status becomes MDR_PARSE_ERROR. If pNestedMDRFormat is unknown or null,
          // this throws and the status is left unchanged.
          KxmMessage messageTest = new KxmMessage ( pNestedMDRFormat, 0x0010);
          if ( kxyServer.m_trace ) kxyServer.m_stderr.println("MDR Parse Error");
          m_kxyNestedStatus = "MDR_PARSE_ERROR";

        } catch (Throwable t2) { kxyException.trace(t2); }

      }

      // Try parse nested message with MDRs defined for destination queue

      if ( mdrNestedMessage == null ) {

        // Second strategy: a format named after the destination queue, looked up first under the
        // queue-manager namespace and then under the root.
        boolean namespaceExists = false;

        try {

          try {

            // A null server MDR root becomes ":", so the probe path is still well formed.
            path = ( ( kxyServer.m_MDR == null ) ? ":" : kxyServer.m_MDR ) + "." + destQM;
            KxmMessage test =  new KxmMessage( path + ":" + destQeue, 0x0010);
            if ( kxyServer.m_trace ) kxyServer.m_stderr.println("Queue " + destQeue + " belongs to queue manager namespace " + destQM);
            namespaceExists = true;

          } catch (Throwable t) {
              kxyException.trace(t);
              // Fallback probe without the queue-manager level; if it also throws, the outer catch
              // leaves namespaceExists false and this strategy is skipped.
              path = ( ( kxyServer.m_MDR == null ) ? ":" : kxyServer.m_MDR );
              KxmMessage test =  new KxmMessage( path + ":" + destQeue, 0x0010);
              if ( kxyServer.m_trace ) kxyServer.m_stderr.println("Queue " + destQeue + " belongs to namespace");
              namespaceExists = true;

          }

        } catch (Throwable t) { kxyException.trace(t); }

        if (namespaceExists == true) {

          try {

            String mdrFormat;
            mdrFormat = getMDRFormat(destQeue, path, nestedBuffer, queue);
            // This strategy and the generic one map the CCSID with m_format, whereas the first
            // strategy used origFormat.
            if ( kxyServer.m_trace ) kxyServer.m_stderr.println("Parsing with format: " + mdrFormat + " , CCSID: " + map(nCCSID, m_format, queue));
            mdrNestedMessage = new KxmMessage(nestedBuffer, mdrFormat, 0x0010, new KxmEncoding(map(nCCSID, m_format, queue), nByteOrder));
            m_nestedMDRFormat = mdrFormat;
            m_pNestedFormat = destQeue;
            m_nestedDescriptor.getField("MDR").set(mdrFormat);

            if ( (mdrNestedMessage.getFlags() & 0x0020) != 0 ) {
              m_kxyNestedType = "MDR_XML";
              m_nestedDescriptor.getField("Type").set("MDR_XML");
            }
            else {
              m_kxyNestedType = "MDR_RAW";
              m_nestedDescriptor.getField("Type").set("MDR_RAW");
            }

          } catch (KxmException t) { kxyException.trace(t); }

        } // End parse NS with MDR matching DQ

      } // mdrNestedMessage

      // Try parse nested message as generic format for the specific supported messaging system

      if ( mdrNestedMessage == null ) {

        try {

          // Third strategy: mdrInfo[0] is the namespace path and mdrInfo[1] the format name, which
          // is also kept in m_pNestedFormat.
          String[] mdrInfo = kxyQueue.getGenericMDR(queue.m_MDR, kxyQueue.getMDRFormats(queue.m_MDR, destQM), destQeue, destQM);

          if ( mdrInfo != null ) {

            String mdrFormat = getMDRFormat(mdrInfo[1], mdrInfo[0], nestedBuffer, queue);
            if ( kxyServer.m_trace ) kxyServer.m_stderr.println("Parsing with generic format: " + mdrFormat + " , CCSID: " + map(nCCSID, m_format, queue));
            mdrNestedMessage = new KxmMessage(nestedBuffer, mdrFormat, 0x0010, new KxmEncoding(map(nCCSID, m_format, queue), nByteOrder));
            m_nestedMDRFormat = mdrFormat;
            m_pNestedFormat = mdrInfo[1];
            m_nestedDescriptor.getField("MDR").set(mdrFormat);

            if ( (mdrNestedMessage.getFlags() & 0x0020) != 0 ) {
              m_kxyNestedType = "MDR_XML";
              m_nestedDescriptor.getField("Type").set("MDR_XML");
            }
            else {
              m_kxyNestedType = "MDR_RAW";
              m_nestedDescriptor.getField("Type").set("MDR_RAW");
            }

          }

        } catch(Throwable t) { kxyException.trace(t); }

      } // mdrNestedMessage

      // Try parse nested message as XML

      if ( mdrNestedMessage == null ) {

        try {

          // Fourth strategy: parse the payload as a standalone XML document.
          mdrNestedMessage = kxyXML.parseXmlPrsp(nestedBuffer);
          m_kxyNestedType = "STANDALONE";
          m_nestedDescriptor.getField("Type").set("STANDALONE");

        } catch(Throwable t) { kxyException.trace(t);

          // Convert nested buffer as string.

          String kxyType = m_kxyType;
          // m_data is pointed at the payload because trimBuffer and convertRaw read m_data.
          // m_kxyType is saved first and restored afterwards, since the raw branches reuse it to
          // carry the nested type.
          m_data = nestedBuffer;

          String encodingString = "" + encodingOf(nCCSID);

          // An encoding listed in kxyServer.m_ccsid is handled as multibyte text and stored as
          // UTF-8 bytes. If decoding fails, trimBuffer(queue) is applied to the untouched bytes
          // instead.
          if ( (kxyServer.m_ccsid).contains(encodingString)) { // MBCS Raw Text

            if (kxyServer.m_trace) kxyServer.m_stderr.println("Nested MessageData is raw text with MBCS: " + m_CCSID);

            if ( origFormat != null && origFormat.equals("MQSTR") ) {

              try { m_data = trimBuffer(kxyMQSeriesQueue.getTextValue(m_data, encodingOf(nCCSID)), queue).getBytes("UTF-8"); }
              catch ( Throwable t2 ) { trimBuffer(queue); }

            }
            else {

              try { m_data = trimBuffer(kxyMQSeriesQueue.validateTextValue(encodingOf(nCCSID), m_data), queue).getBytes("UTF-8");  }
              catch ( Throwable t2 ) { trimBuffer(queue); }

            }

            m_kxyType = "RAW_TEXT";

          }
          else if ( kxyEdit.isText(m_data, encodingOf(nCCSID)) ) {  // Check if is raw text

            // Translation runs only for a non-zero CCSID that is not already in the server list;
            // with CCSID 0, the text is only trimmed.
            if ( nCCSID != 0 && !(kxyServer.m_ccsid).contains("" + nCCSID) ) {

              if ( kxyServer.m_trace ) kxyServer.m_stderr.println("Translating raw message with CCSID: " + map(nCCSID, m_format, queue));

              // Translate buffer to raw text.
              KxmMessage mdrMessage = new KxmMessage(m_data, ":CandleInternal.MessageEditor:MessageTranslation", 0x0002, new KxmEncoding(map(nCCSID,m_format,queue)));
              // String.getBytes() with no argument uses the platform default charset, not UTF-8 as
              // in the branches above.
              m_data = mdrMessage.getString().getBytes();

            }

            trimBuffer(queue);
            m_kxyType = "RAW_TEXT";

          } else {  // Raw Hexa

            if ( kxyServer.m_trace ) kxyServer.m_stderr.println("Raw message is not text");

            trimBuffer(queue);
            m_kxyType = "RAW_HEXA";

          }

          // Convert raw message to Raw XML format.

          Hashtable hash = new Hashtable();
          // The payload CCSID is passed to convertRaw as the characterSet attribute of the raw
          // representation.
          hash.put("characterSet", "" + nCCSID);

          mdrNestedMessage = convertRaw(hash, false, queue);
          m_data = null;

          m_kxyNestedType = m_kxyType;
          m_nestedDescriptor.getField("Type").set(m_kxyType);

          m_kxyType = kxyType;

        } // Try parse nested message as XML or convert message as raw HEXA / Text

      } // mdrNestedMessage

      // Create message XML container for mdrMessage and mdrNestedMessage

      KxmMessage mdrContainer = kxyXML.createXml("SystemMessage");

      // The container starts from the header message; the MessageData field is then emptied and
      // refilled with the nested result.
      mdrContainer.set(m_mdrMessage);

      // Convert MQXMIT header to string
      if ( m_format.trim().equalsIgnoreCase("MQXMIT") ) {

        // Binary identifiers are replaced by hex strings so that they can be shown as text in the
        // container.
        mdrContainer.getField("XMITMQMD.MsgId").set(kxyEdit.toHexa(m_mdrMessage.getField("XMITMQMD.MsgId").getByteArray()));
        mdrContainer.getField("XMITMQMD.CorrelId").set(kxyEdit.toHexa(m_mdrMessage.getField("XMITMQMD.CorrelId").getByteArray()));
        mdrContainer.getField("XMITMQMD.AccountingToken").set(kxyEdit.toHexa(m_mdrMessage.getField("XMITMQMD.AccountingToken").getByteArray()));

      }
      else if ( m_format.trim().equalsIgnoreCase("MQHMDE") ) {

        mdrContainer.getField("GroupId").set(kxyEdit.toHexa(m_mdrMessage.getField("GroupId").getByteArray()));

      }

      // Assign mdrNestedMessage into MessageData tag (mdrContainer)

      mdrContainer.getField("MessageData").setEmpty();

      // MDR_XML messages go under a child named after their document, and STANDALONE messages
      // contribute only their doc() field. RAW_TEXT and RAW_HEXA go in whole.
      if ( m_kxyNestedType.equalsIgnoreCase("MDR_RAW") )
        mdrContainer.getField("MessageData").set(mdrNestedMessage);

      else if ( m_kxyNestedType.equalsIgnoreCase("MDR_XML") )
        mdrContainer.getField("MessageData.'" + mdrNestedMessage.getXmlDocName() + "'").set(mdrNestedMessage);

      else if (m_kxyNestedType.equalsIgnoreCase("STANDALONE") )
        mdrContainer.getField("MessageData").set(mdrNestedMessage.getField("doc()"));

      else  mdrContainer.getField("MessageData").set(mdrNestedMessage);

      // The format attribute prefers the resolved MDR format and falls back to the format name
      // from the destination-queue or generic lookup, which is empty when no MDR strategy
      // succeeded.
      setNestedAttributes(mdrContainer.getField("MessageData"), m_kxyNestedType, (m_nestedMDRFormat != null) ? m_nestedMDRFormat : m_pNestedFormat, nCCSID);

      // From here on, callers see the container as the message, and the original header stays
      // reachable through m_mdrSystemMessage.
      m_mdrSystemMessage = m_mdrMessage;
      m_mdrMessage = mdrContainer;

      m_kxySystemType = "Common";

    } catch ( Throwable x ) {
      // Any failure is traced and rethrown as kxyException; the exit trace below is then skipped.
      kxyException.trace(x);
      throw kxyException.fill(x);
    }

    if (m_Ras1.isOn()) m_Ras1.ExitVoid("convertSystemFormat");

  }

  /**
   * Returns the smaller of two indexOf-style results unless that smaller value is -1, in which
   * case it returns the other. For example, getLeft(12, 5) is 5, getLeft(-1, 7) is 7, and
   * getLeft(-1, -1) is -1.
   */
  public static int getLeft(int x, int y){

    int n, m;

    if ( x < y ) {
      n = x;
      m = y;
    } else {
      n = y;
      m = x;
    }

    return (n == -1) ? m : n;

  }

  /**
   * Counts opening forms "<tag>" and "<tag " against closing "</tag>". It returns true when no
   * opening exists, even if stray closings do, and otherwise only when both counts match.
   * Self-closing "<tag/>" is not counted. For example, "<a><a x='1'></a>" gives 2 openings and 1
   * closing, so the result is false.
   */
  public static boolean checkIntegrity(String msg, String tag){

    int openCounter = 0;
    int closeCounter = 0;

    // Count "<tag>" occurrences
    int tagStart;
    int tagCounter = 0;

    do {

      tagStart = msg.indexOf("<" + tag + ">", tagCounter);

      if ( tagStart != -1 ) {

        openCounter++;
        // The search resumes just past the match; "<tag>" is tag.length() + 2 characters long, so
        // matches never overlap.
        tagCounter = tagStart + tag.length() + 2;

      }

    } while ( tagStart != -1 );

    // Count "<tag " occurrences (tag with attributes)
    int attrStart;
    int attrCounter = 0;

    do {

      attrStart = msg.indexOf("<" + tag + " ", attrCounter);

      if ( attrStart != -1 ) {

        openCounter++;
        attrCounter = attrStart + tag.length() + 2;

      }

    } while ( attrStart != -1 );

    if ( openCounter == 0 )
      return true;

    // Count "</tag>" occurrences
    int tagEnd;
    int endCounter = 0;

    do {

      tagEnd = msg.indexOf("</" + tag + ">", endCounter);

      if ( tagEnd != -1 ) {

        closeCounter++;
        // "</tag>" is tag.length() + 3 characters long.
        endCounter = tagEnd + tag.length() + 3;

      }

    } while ( tagEnd != -1 );

    return ( openCounter == closeCounter ) ? true : false;

  }

  /**
   * For each tag in kxyServer.m_filterTags, the matching Hashtable in filter_ranges (same index)
   * holds replacement strings. These are written back in place of the content of the top-level
   * elements of that tag. filter_ranges must have at least as many entries as there are tags. Both
   * conversions between bytes and String use the platform default charset.
   */
  public static byte[] restoreBigElement(byte[] data, Vector filter_ranges) throws Exception{

    String msg = new String(data);
    byte[] payload = null;

    Vector tags = kxyServer.m_filterTags;

    if ( tags != null ) {

      for ( int i = 0; i < tags.size(); i++){

        Hashtable map = (Hashtable)filter_ranges.elementAt(i);

        if ( map.size() > 0 ){

          StringBuffer buffer = new StringBuffer();

          // The pattern also matches longer names that begin with the tag, so the loop below keeps
          // only "<tag>" and "<tag " matches.
          String tags_init = "<" + tags.elementAt(i) + "(.*?)>";
          String tags_end = "</" + tags.elementAt(i) + ">";

          Pattern tagsInitPattern = Pattern.compile(tags_init);
          Pattern tagsEndPattern = Pattern.compile(tags_end);

          Matcher tagsInintMatcher = tagsInitPattern.matcher(msg);
          Matcher tagsEndMatcher = tagsEndPattern.matcher(msg);

          int tag_ini_counter = 0;
          int tag_end_counter = 0;

          Hashtable init_indexes = new Hashtable();
          Hashtable end_indexes = new Hashtable();

          while(tagsInintMatcher.find()){

            String temp_string = msg.substring(tagsInintMatcher.start(), tagsInintMatcher.end());

            if ( temp_string.startsWith("<" + tags.elementAt(i) + ">") ||
                 temp_string.startsWith("<" + tags.elementAt(i) + " ")
               ){

              // Each stored position is where an element's content begins (just after its opening
              // tag), keyed by occurrence order.
              init_indexes.put(new Integer(tag_ini_counter), new Integer(tagsInintMatcher.end()));

              tag_ini_counter++;

            }

          }

          while(tagsEndMatcher.find()){

            // Each stored position is where an element's content ends (at the start of its closing
            // tag).
            end_indexes.put(new Integer(tag_end_counter), new Integer(tagsEndMatcher.start()));

            tag_end_counter++;

          }

          // Unbalanced tags leave the text unchanged for this tag; processing moves on to the next
          // one.
          if ( tag_ini_counter != tag_end_counter ||
               tag_ini_counter < 0
             ) continue;

          // The number of stored replacements must equal the number of openings found; any
          // mismatch throws.
          if ( map.size() != tag_ini_counter ){

            if ( map.size() > tag_ini_counter )

              throw new Exception("You can't earse the same tag defined in parameter PreFilterTags");

            else if ( map.size() < tag_ini_counter )

              throw new Exception("You can't add the same tag defined in parameter PreFilterTags");

          }

          else {

            Hashtable temp_map = new Hashtable();

            int x = 0;
            int y = 0;
            int k =  0;

            // counter is the total number of opening and closing positions to merge.
            int counter = 2 * tag_ini_counter;

            x = 0;
            y = 0;

            int d1 = x;
            int d2 = y;

            int t1 = ((Integer)(Integer) init_indexes.get(new Integer(d1))).intValue();

            temp_map.put(new Integer(k), new Integer(t1));

            k++;
            d1++;
            // y tracks the nesting depth of the tag; the first opening tag is already counted
            y++;

            // Merges openings and closings in text order while tracking depth in y. temp_map then
            // holds alternating content-start and content-end positions of top-level elements
            // only. For example, openings [5, 30] and closings [10, 40] give depth 1→0 at 10 and
            // 0→1 at 30, so temp_map becomes {5, 10, 30, 40}.
            for(int j = 1; j < counter-1; j++){

              if ( d1 < (counter/2) ){

                t1 = ((Integer)(Integer) init_indexes.get(new Integer(d1))).intValue();

              }

              int t2 = ((Integer)(Integer) end_indexes.get(new Integer(d2))).intValue();

              if ( t1 > t2 ){

                y--;

                if ( y == 0 ){

                  temp_map.put(new Integer(k), new Integer(t2));

                  k++;

                }

                d2++;


              }
              else{

                y++;

                if (y == 1){

                  temp_map.put(new Integer(k), new Integer(t1));

                  k++;

                }

                d1++;

              }

            }

            // The last closing position always ends the final top-level element.
            int t2 = ((Integer)(Integer) end_indexes.get(new Integer((counter/2)-1))).intValue();

            temp_map.put(new Integer(k), new Integer(t2));

            k++;

            // The text before the first content start is copied as is; then each loop pass appends
            // a replacement followed by the untouched text from one element's end to the next
            // element's start.
            buffer.append(msg.substring(0,((Integer)(Integer) temp_map.get(new Integer(0))).intValue()));

            for(int j = 0, t = 0, s = 1; s < temp_map.size()-1; s++){
              j = t;

              if ( s-1 >= 0){

                j = ((Integer)(Integer) temp_map.get(new Integer(s-1))).intValue();

              }

              int i2 = (((Integer)(Integer) temp_map.get(new Integer(s)))).intValue();
              s++;
              t =  ((Integer)(Integer) temp_map.get(new Integer(s))).intValue();

              buffer.append((String)(String) map.get(new Integer(s-1)));

              buffer.append(msg.substring(i2, t));

            }

            // The last replacement goes in before the text that follows the final top-level
            // element's content.
            buffer.append((String)map.get(new Integer(temp_map.size()-2)));

            buffer.append(msg.substring(((Integer)(Integer) temp_map.get(new Integer(temp_map.size()-1))).intValue(), msg.length()));

          }

          // An empty buffer leaves msg as it was.
          if (buffer.toString().length() > 0)

            msg = buffer.toString();

          buffer = null;

        }

      }

    } // filter defined

    payload = msg.getBytes();

    return payload;

  }

	public void parseMessage(kxyQueue queue, String mdrFormat, byte[] hugeData) throws kxyException
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("parseMessage");
		// Result fields are reset first, so a reused instance never keeps the type, error or parse
		// tree of an earlier message.
		String realFmt = null;
		m_mdrErrMsg = null;
		m_kxyType = "RAW_HEXA";
		m_kxyStatus = "SUCCESS";

		m_mdrMessage = null;
		m_pFormat = "";
		m_MDRFormat = null;

		try
		{

            // For system formats the caller's namespace is replaced by the internal editor
            // namespace, and a "Message" descriptor is prepared for the conversion step further
            // down.
            if (kxyMQSeriesMessage.m_systemFormats.contains(this.m_format) && mdrFormat != null) {
                if (kxyServer.m_trace) kxyServer.m_stderr.println("System format: " + this.m_format);
                mdrFormat = ":CandleInternal.MessageEditor";
                this.m_nestedDescriptor = kxyXML.createXml("Message");
            }

         	boolean recognizedFormat;
			if (kxyServer.m_trace) kxyServer.m_stderr.println("mdr: " + mdrFormat);
			// A non-null result means the payload announced its own format, and the message's
			// format name is then ignored.
			realFmt = this.getXMLFormat(hugeData, mdrFormat, queue);
			// Format parsing runs only when a namespace was given and either the message format is
			// non-blank or the XML detection found a format.
			if ((mdrFormat != null) && (!m_format.trim().equals("") || (realFmt != null))) {

				// 1. asuming if we do not have XML data, data was sent in
				// specified format

				// 2. Parse the message according to it's specified format.
				if (realFmt == null) {
					// Example: with converted backend name B and format F, the probe is mdrFormat
					// + ".B:F". When the queue knows that name, the host-specific namespace is
					// used instead of the general one.
					String tempNS = "." + convertFormatName(queue.m_backend.m_name);

					// If namespace for backend host exists
					if (queue.containsFormat(mdrFormat + tempNS + ":" + convertFormatName(this.m_format)))
						mdrFormat += tempNS;
					realFmt = getMDRFormat(convertFormatName(this.m_format), mdrFormat, hugeData, queue);
				}
				if (kxyServer.m_trace) {
					kxyServer.m_stderr.println("realFmt: " + realFmt);
					kxyServer.m_stderr.println("ccsid: " + m_CCSID);
				}
				// Unknown formats that only name a known namespace are not parsed
				if ((!(recognizedFormat = queue.containsFormat(realFmt))) && queue.containsNamespace(realFmt)) {
				} // do nothing
				else
					try {
						if (m_CCSID == 0) {
							if (kxyServer.m_trace) kxyServer.m_stderr.println("Parsing with format: " + realFmt);
							m_mdrMessage = new KxmMessage(realFmt, hugeData, 16);
						}
						else {
							if (kxyServer.m_trace) kxyServer.m_stderr.println("Parsing with format: " + realFmt + ", CCSID: " + map(m_CCSID, this.m_format, queue));
							m_mdrMessage = new KxmMessage(
								hugeData,
								realFmt,
								2,
								new KxmEncoding(map(m_CCSID, this.m_format, queue), m_byteOrder));
						}
						m_MDRFormat = realFmt;
						// Bit 0x20 of the parsed message's flags alone decides between MDR_XML and
						// MDR_RAW.
						if ((m_mdrMessage.getFlags() & 0x20) == 0)
						{
							m_kxyType = "MDR_RAW";
						}
						else {
							m_kxyType = "MDR_XML";
						}
					} catch (KxmException mdre) {
						kxyException.trace(mdre);
						// The probe builds the format without data. If that succeeds, the failure
						// is reported as a parse error. If the format itself cannot be built, the
						// failure stays silent and the later fallbacks run.
						try {
							if (!recognizedFormat) {
								new KxmMessage(
									realFmt,
									16);
								if (kxyServer.m_trace) kxyServer.m_stderr.println("Format: " + realFmt + " belongs to namespace");
								recognizedFormat = true;
							}
						} catch (Throwable t) {
							kxyException.trace(t);
						}
						// Check to see if data could not be parsed according to its format.
						if (recognizedFormat) {
							m_mdrErrMsg = parseKxmError(mdre.getMessage());
							if (mdre.getReason() == 21005) {
							}
							m_kxyStatus = "MDR_PARSE_ERROR";
							if (kxyServer.m_trace) kxyServer.m_stderr.println("MDR Parse Error");
						}
					}
			}

			// Conversion runs after the parse above. Any failure discards every parsed structure
			// and reports the stack trace under "SystemMessageError".
			if (kxyMQSeriesMessage.m_systemFormats.contains(this.m_format) && mdrFormat != null) {
				try {
					if (this.m_format.trim().equalsIgnoreCase("MQEVENT") || this.m_format.trim().equalsIgnoreCase("MQADMIN"))
						convertPCF(queue, hugeData);
					else if (this.m_format.trim().equalsIgnoreCase("MQHRF2") || this.m_format.trim().equalsIgnoreCase("MQHRF"))
						convertRFH2(queue, hugeData);
					else
						convertSystemFormat(queue, hugeData);
				} catch (Throwable t) {
					kxyException.trace(t);
					m_mdrMessage = null;
					m_mdrSystemMessage = null;
					m_nestedDescriptor = null;
					m_kxyStatus = "MDR_PARSE_ERROR";
					m_mdrErrMsg = new Hashtable();
					m_mdrErrMsg.put("SystemMessageError", kxyException.getStackTrace(t));
					m_kxyType = "RAW_HEXA";
				}
			}

			// Fallback using the queue's own MDR format, tried only when nothing parsed so far.
			// Its failures are traced but not reported as errors.
			if (m_mdrMessage == null && queue.m_isMDRFormat && mdrFormat != null) {
				try {
					realFmt = getMDRFormat(convertFormatName(queue.m_name), queue.m_queueMDRFormat, hugeData, queue);
					if (kxyServer.m_trace) kxyServer.m_stderr.println("Parsing with format: " + realFmt);
					m_mdrMessage = new KxmMessage(realFmt, hugeData, 16);
					m_MDRFormat = realFmt;
					m_pFormat = queue.m_name;
					if ((m_mdrMessage.getFlags() & 0x20) == 0)
						m_kxyType = "MDR_RAW";
					else
						m_kxyType = "MDR_XML";
				} catch (KxmException mdre) {
					kxyException.trace(mdre);
				}
			}

			// Last format fallback, using the queue's generic format and namespace.
			if (m_mdrMessage == null && queue.m_genericFmt != null && mdrFormat != null) {
				try {
					realFmt = getMDRFormat(queue.m_genericFmt, queue.m_genericNs, hugeData, queue);
					if (kxyServer.m_trace) kxyServer.m_stderr.println("Parsing with generic format: " + realFmt);
					m_mdrMessage = new KxmMessage(realFmt, hugeData, 16);
					m_MDRFormat = realFmt;
					m_pFormat = queue.m_genericFmt;
					if ((m_mdrMessage.getFlags() & 0x20) == 0)
						m_kxyType = "MDR_RAW";
					else
						m_kxyType = "MDR_XML";
				} catch (Throwable t) {
					kxyException.trace(t);
				}
			}

			if (m_mdrMessage != null)
	        {
				try {
					// The Response built here is never kept. Setting the parse result into its
					// Body works as a check, and a failure turns the message back into RAW_HEXA
					// with the error table.
					KxmMessage msg = kxyXML.createXml("Response");
					msg.getField("Body").set(m_mdrMessage);
	        	} catch (KxmException mdre) {
	        		kxyException.trace(mdre);
					m_mdrMessage = null;
					m_mdrSystemMessage = null;
					m_nestedDescriptor = null;
					m_kxyStatus = "MDR_PARSE_ERROR";
					m_mdrErrMsg = parseKxmError(mdre.getMessage());
	        		m_kxyType = "RAW_HEXA";
	       		}
			}

			// Otherwise, treat data like straight XML or formatless message.
			if (m_mdrMessage == null) {
				try {

					// Both branches use exceptions for control flow. BigMsgException skips XML and
					// keeps the raw buffer, while a plain Throwable sends small messages to the
					// raw-text handling below.
					if (mdrFormat == null)
					{
						// Example: with a limit of 1000 and a 1500-byte buffer, the message
						// becomes UNKNOWNINGOREFORMAT with no parse attempt.
						if (hugeData.length > kxyServer.m_ListMsgFmtBytes)
						{
							m_kxyType = "UNKNOWNINGOREFORMAT";
							// m_hugeData is filled only when empty, so a buffer stored earlier is
							// never replaced.
							if (m_hugeData == null || m_hugeData.length <= 0) {
								m_hugeData = hugeData;
							}
							m_data = hugeData;
							trimBuffer(queue);
							throw new BigMsgException("Ignore MDR for XML");
						}
						else
						{
							throw new Throwable("Ignore MDR for XML");
						}
					}
					else
					{
						if (hugeData.length > kxyServer.m_ListMsgFmtBytes)
						{
							if (m_hugeData == null || m_hugeData.length <= 0) {
								m_hugeData = hugeData;
							}
							m_data = hugeData;
							trimBuffer(queue);
							throw new BigMsgException(); 
						}
						if (m_hugeData == null || m_hugeData.length <= 0) {
							m_hugeData = hugeData;
						}
			
						// The whole buffer is parsed as XML. If that fails, control goes to the
						// raw-text handling.
						KxmMessage xmlMsg = kxyXML
								.parseXmlPrsp(hugeData);
			
						m_data = hugeData;
						m_dataLength = m_data.length;
						if (kxyServer.m_trace)
							kxyServer.m_stderr.println("STANDALONE message");
						m_xmlEncoding = xmlMsg.getLastEncoding().getCodePage();
						m_mdrMessage = kxyXML.createXml("Message");
						m_mdrMessage.set(xmlMsg.getField("doc()"));
						m_kxyType = "STANDALONE";
					}


				} catch (BigMsgException b) {
					// Only the no-namespace branch sets UNKNOWNINGOREFORMAT first, so an oversized
					// message with a namespace ends as UNKNOWNFORMAT.
					if (!m_kxyType.equals("UNKNOWNINGOREFORMAT"))
					{
						m_kxyType = "UNKNOWNFORMAT";
					}
				} catch (Throwable exc2) {
					kxyException.trace(exc2);
					m_data = hugeData;
					// Text already extracted (traced as JMS text) becomes RAW_TEXT only when a
					// namespace was given; otherwise the type from the reset is kept.
					if(m_textData != null){
						if (mdrFormat != null){
							if (kxyServer.m_trace) 
								kxyServer.m_stderr.println("JMS raw text: "+m_textData);
							m_kxyType = "RAW_TEXT";
						}
					} else if ((kxyServer.m_ccsid.contains(""+m_CCSID))){ 
						if (mdrFormat != null){
							if (kxyServer.m_trace) kxyServer.m_stderr.println("Raw text with MBCS: "+m_CCSID+", "+new String(m_data,"UTF-8"));
							m_kxyType = "RAW_TEXT";
						}else{
							try{
								// A successful XML parse here only confirms the type; the parsed
								// tree is dropped.
								kxyXML.parseXmlPrsp(m_data);
								m_kxyType = "RAW_TEXT";
							} catch (Throwable t){
								kxyException.trace(t);
								if (kxyEdit.isText(m_data,encodingOf(m_CCSID))){
									try {
										if (kxyServer.m_trace) kxyServer.m_stderr.println("isText has returned true for CCSID: "+encodingOf(m_CCSID));
										if (m_CCSID != 0) {
											if (kxyServer.m_trace) kxyServer.m_stderr.println("Translating text for CCSID: "+map(m_CCSID, m_format, queue));
											m_mdrMessage = new KxmMessage(
												m_data,
												":CandleInternal.MessageEditor:MessageTranslation",
												2,
												new KxmEncoding(map(m_CCSID, m_format, queue)));
											// The translated string is stored back with the
											// platform default charset. m_mdrMessage is then
											// cleared so the message stays raw.
											m_data = m_mdrMessage.getString().getBytes();
											m_mdrMessage = null;
										}
										trimBuffer(queue);
										m_kxyType = "RAW_TEXT";
									} catch (Throwable te) {
										trimBuffer(queue);
										kxyException.trace(te);
									}
								}
							}
						}
						// Unless it is an MQSTR queue message, the text is normalized to UTF-8. On
						// failure the buffer is only trimmed.
						if (!m_format.equalsIgnoreCase("MQSTR") || !isQueueMessage()){
							try {
								if (m_format.equalsIgnoreCase("MQSTR")){
									m_data = trimBuffer(kxyMQSeriesQueue.getTextValue(m_data,encodingOf(m_CCSID)),queue).getBytes("UTF-8");
								}
								else {
									m_data = trimBuffer(kxyMQSeriesQueue.validateTextValue(m_CCSID, m_data),queue).getBytes("UTF-8");
								}
							} catch (Throwable te) {
								trimBuffer(queue);
							}
						}
					} else {
						if (kxyEdit.isText(m_data,encodingOf(m_CCSID))){
							try {
								if (kxyServer.m_trace) kxyServer.m_stderr.println("isText has returned true for CCSID: "+encodingOf(m_CCSID));
								if (m_CCSID != 0) {
									if (kxyServer.m_trace) kxyServer.m_stderr.println("Translating text for CCSID: "+map(m_CCSID, m_format, queue));
									m_mdrMessage = new KxmMessage(
										m_data,
										":CandleInternal.MessageEditor:MessageTranslation",
										2,
										new KxmEncoding(map(m_CCSID, m_format, queue)));
									m_data = m_mdrMessage.getString().getBytes();
									m_mdrMessage = null;
								}
								trimBuffer(queue);
								m_kxyType = "RAW_TEXT";
							} catch (Throwable te) {
								trimBuffer(queue);
								kxyException.trace(te);
							}
						} else {
							trimBuffer(queue);
						}			
					}
					// Messages whose CCSID is in the list were already traced at the MBCS step, so
					// only the others are dumped here.
					if(kxyServer.m_trace && m_kxyType.equalsIgnoreCase("RAW_TEXT") && !(kxyServer.m_ccsid.contains(""+m_CCSID))){
						kxyServer.m_stderr.println("RAW data:\n"+((m_textData != null)?m_textData:new String(m_data)));
					}
				}
			}
		} catch (Throwable t) {
			kxyException.trace(t);
			// Any failure not handled above reaches the caller as a kxyException.
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("parseMessage");
	} // parseMessage

	/**
	 * Works on the passed message rather than this one, resetting its working buffer to the stored
	 * m_hugeData before classifying it.
	 */
	public kxyMessage parseUnformat(kxyMessage msg)throws Exception
	{	
		kxyServer.m_stderr.println("parseUnformat Entry");
		msg.m_data = msg.m_hugeData;
		KxmMessage nestedXML = null;
		byte buffer[] = null;
		if (kxyServer.m_filterTags != null)
		{
			// When filter tags are configured, only the trimmed buffer is parsed. A null result
			// leaves the type unchanged.
			buffer = trimMessage(msg, kxyServer.m_filterTags);
			if (buffer != null)
			{
				// The limit is strict: a buffer of exactly 10,485,760 bytes is treated as too
				// large.
				if (buffer.length < 10485760)
				{
					try
					{
						nestedXML = kxyXML.parseXmlPrsp(buffer);
						if (nestedXML != null)
						{
							msg.m_mdrMessage = nestedXML;
							msg.m_xmlEncoding = nestedXML.getLastEncoding().getCodePage();
							// The final value is a "Message" wrapper holding the document field,
							// the same shape parseMessage builds for STANDALONE.
							msg.m_mdrMessage = kxyXML.createXml("Message");
							msg.m_mdrMessage.set(nestedXML.getField("doc()"));
							msg.m_kxyType = "STANDALONE";
							nestedXML = null;	
						}
					} catch (Exception t) {
						kxyServer.m_stderr.println("parse xml entry 1 Exception happened  "+t.getMessage());
						if (kxyEdit.isText(msg.m_data,encodingOf(msg.m_CCSID))){
							msg.m_kxyType = "RAW_TEXT";
						} else {
							msg.m_kxyType = "RAW_HEXA";
						}
					}
				}
				else
				{
					if (kxyEdit.isText(msg.m_data,encodingOf(msg.m_CCSID))){
						msg.m_kxyType = "RAW_TEXT";
					} else {
						msg.m_kxyType = "RAW_HEXA";
					}
					// The flag and type are set before throwing, so callers can still show the
					// message raw after catching.
					msg.m_isHugeRaw = true;
					throw new Exception("The Message is too large to parse");	

				}
			}
		}
		if (kxyServer.m_filterTags == null)
		{		
		
			if (msg.m_data.length < 10485760)
			{
				try
				{
					nestedXML = kxyXML.parseXmlPrsp(msg.m_data);
	
					if (nestedXML != null)
					{
						msg.m_mdrMessage = nestedXML;
						msg.m_xmlEncoding = nestedXML.getLastEncoding().getCodePage();
						msg.m_mdrMessage = kxyXML.createXml("Message");
						msg.m_mdrMessage.set(nestedXML.getField("doc()"));
						msg.m_kxyType = "STANDALONE";
						nestedXML = null;	
					}
				} catch (Exception t) {
					kxyServer.m_stderr.println("parse xml entry 2 Exception happened  "+t.getMessage());
					if (kxyEdit.isText(msg.m_data,encodingOf(msg.m_CCSID))){
						msg.m_kxyType = "RAW_TEXT";
					} else {
						msg.m_kxyType = "RAW_HEXA";
					}
				}
			}
			else
			{
				if (kxyEdit.isText(msg.m_data,encodingOf(msg.m_CCSID))){
					msg.m_kxyType = "RAW_TEXT";
				} else {
					msg.m_kxyType = "RAW_HEXA";
				}
				msg.m_isHugeRaw = true;
				throw new Exception("The Message is too large to parse");	

			}
		}
		nestedXML = null;
		kxyServer.m_stderr.println("parseUnformat end");
		return msg;
		
	}
	/**
	 * Never parses XML. It only chooses RAW_TEXT or RAW_HEXA and, for text with filter tags, keeps
	 * the trimmed buffer.
	 */
	public kxyMessage parseIngoreUnformat(kxyMessage msg)throws Exception
	{	
		kxyServer.m_stderr.println("parseIngoreUnformat Entry");
		msg.m_data = msg.m_hugeData;
		byte buffer[] = null;
		if (kxyEdit.isText(msg.m_data,encodingOf(msg.m_CCSID)))
		{
			msg.m_kxyType = "RAW_TEXT";
			
		
			if (kxyServer.m_filterTags != null)
			{
				buffer = trimMessage(msg, kxyServer.m_filterTags);
				if (buffer != null)
				{
					// Example: a trimmed buffer of 2,000,000 bytes replaces m_data, while one of
					// 10,485,760 bytes throws.
					if (buffer.length < 10485760)
					{
						msg.m_data = buffer;
						buffer = null;
					}
					else
					{
						kxyServer.m_stderr.println("parseIngoreUnformat entry 1 Exception happened  ");
						msg.m_isHugeRaw = true;
						throw new Exception("The Message is too large to parse");	

					}
				
				}
			}
			else if (msg.m_data.length > 10485760)
			{
				// Here the limit is exclusive: exactly 10,485,760 bytes passes, and 10,485,761
				// bytes throws.
				msg.m_isHugeRaw = true;
				throw new Exception("The Message is too large to parse");	
			}
		}
		else
		{
			msg.m_kxyType = "RAW_HEXA";
			
			// Binary messages are never trimmed; only their size is checked.
			if (msg.m_data.length > 10485760)
			{
				msg.m_isHugeRaw = true;
				throw new Exception("The Message is too large to parse");
			}		
		}
		// A parse tree left by ParseMsgAgain would still be encoded instead of the raw data.
		msg.m_mdrMessage = null;
		kxyServer.m_stderr.println("parseIngoreUnformat end");
		return msg;	
	}	

  // Replaces the content of each listed outermost XML element by "size:<length>" and
  // keeps the removed content in m_v_bigXMLElements, one table per element name.
  byte[] trimMessage(kxyMessage aMessage1, Vector aToReplaceList)
  {
	  // An empty list returns the data unchanged and leaves the flags and element tables as they
	  // were.
	  if (aToReplaceList.size() == 0) {
	        return aMessage1.m_data;
	      }
	      // The data is decoded with the platform charset, so every offset below is a character
	      // offset, and the result is encoded back with getBytes.
	      String toReplace = new String(aMessage1.m_data);
	      aMessage1.m_isReplaceSuccess = false;
	      // The vector is rebuilt so that its entries line up with the entries of aToReplaceList.
	      aMessage1.m_v_bigXMLElements = new Vector();
	      boolean isReplacedAny = false;
	      long startTime = System.currentTimeMillis();

	      for (int i = 0; i < aToReplaceList.size(); i++) {
	        Hashtable htxmlElements = new Hashtable();
	        StringBuffer buffer = new StringBuffer();
	        // The lazy group stops at the first '>' after the name, so attributes are included in
	        // the match.
	        String start = "<" + aToReplaceList.elementAt(i) + "(.*?)>";
	        String end = "</" + aToReplaceList.elementAt(i) + ">";
	        Pattern pStart = Pattern.compile(start);
	        Pattern pEnd = Pattern.compile(end);
	        Matcher startMatcher = pStart.matcher(toReplace);
	        Matcher endMatcher = pEnd.matcher(toReplace);
	        Hashtable htStart = new Hashtable();
	        Hashtable htEnd = new Hashtable();
	        int sIndex = 0;
	        int eIndex = 0;

	        while (startMatcher.find()) {
	          String tag = toReplace.substring(startMatcher.start(), startMatcher.end());
	          // Skips tags whose name only begins with the listed name: for "a", "<ab>" is skipped
	          // while "<a>" and "<a x='1'>" are kept.
	          if ((!tag.startsWith("<" + aToReplaceList.elementAt(i) + ">")) && (!tag.startsWith("<" + aToReplaceList.elementAt(i) + " "))) {
	            continue;
	          }
	          // htStart maps each ordinal to the offset just after its start tag, where the
	          // content begins; htEnd maps each ordinal to the offset of its "</", where the
	          // content ends.
	          htStart.put(new Integer(sIndex), new Integer(startMatcher.end()));
	          sIndex++;
	        }

	        while (endMatcher.find())
	        {
	          htEnd.put(new Integer(eIndex), new Integer(endMatcher.start()));
	          eIndex++;
	        }

	        // Only runs when start and end tags pair up in number; otherwise the buffer stays
	        // empty, the text is left unchanged and an empty table is stored.
	        if ((sIndex == eIndex) && (sIndex > 0)) {
	          int j = 0;
	          int k = 0;
	          int depth = 0;
	          int holdCount = 0;
	          int arraySize = sIndex + eIndex;
	          int sPos = 0;
	          int ePos = 0;
	          // holdPosition alternates content-start and content-end offsets of the outermost
	          // elements, seeded with the first start here and closed with the last end after the
	          // loop.
	          int current = ((Integer)htStart.get(new Integer(sPos))).intValue();
	          Hashtable holdPosition = new Hashtable();
	          sPos++;
	          depth++;
	          holdPosition.put(new Integer(holdCount), new Integer(current));
	          holdCount++;

	          // keep only the positions of the outermost start and end tags
	          for (int n = 1; n < arraySize - 1; n++) {
	            if (sPos < arraySize / 2) {
	              current = ((Integer)htStart.get(new Integer(sPos))).intValue();
	            }
	            int value = ((Integer)htEnd.get(new Integer(ePos))).intValue();
	            if (current > value) {
	              depth--;
	              if (depth == 0) {
	                holdPosition.put(new Integer(holdCount), new Integer(value));
	                holdCount++;
	              }
	              ePos++;
	            }
	            else {
	              depth++;
	              if (depth == 1) {
	                holdPosition.put(new Integer(holdCount), new Integer(current));
	                holdCount++;
	              }
	              sPos++;
	            }
	          }

	          // The last end tag always closes the last outermost element, so it is added outside
	          // the loop.
	          int value = ((Integer)htEnd.get(new Integer(arraySize / 2 - 1))).intValue();
	          holdPosition.put(new Integer(holdCount), new Integer(value));
	          buffer.append(toReplace.substring(0, ((Integer)holdPosition.get(new Integer(0))).intValue()));

	          int prev = 0;
	          int mid = 0;
	          int next = 0;
	          // For "<a>xy</a><a>z</a>", holdPosition is {3,5,12,13}: this loop writes "<a>",
	          // "size:2" and "</a><a>", and stores "xy" under key 1; the lines after it store "z"
	          // under key 2 and append "size:1" and the closing "</a>".
	          for (int h = 1; h < holdPosition.size() - 1; h++) {
	            prev = ((Integer)holdPosition.get(new Integer(h - 1))).intValue();
	            mid = ((Integer)holdPosition.get(new Integer(h))).intValue();
	            next = ((Integer)holdPosition.get(new Integer(++h))).intValue();
	            buffer.append("size:" + (mid - prev));
	            htxmlElements.put(new Integer(h - 1), toReplace.substring(prev, mid));
	            buffer.append(toReplace.substring(mid, next));
	          }

	          htxmlElements.put(new Integer(holdPosition.size() - 2), toReplace.substring(((Integer)holdPosition.get(new Integer(holdPosition.size() - 2))).intValue(), ((Integer)holdPosition.get(new Integer(holdPosition.size() - 1))).intValue()));
	          buffer.append("size:" + (((Integer)holdPosition.get(new Integer(holdPosition.size() - 1))).intValue() - ((Integer)holdPosition.get(new Integer(holdPosition.size() - 2))).intValue()));
	          buffer.append(toReplace.substring(((Integer)holdPosition.get(new Integer(holdPosition.size() - 1))).intValue(), toReplace.length()));
	        }

	        // Later names are searched in the already shortened text, so their offsets refer to
	        // it.
	        if (buffer.toString().length() > 0) {
	          toReplace = buffer.toString();
	        }
	        if (htxmlElements.size() > 0) {
	          isReplacedAny = true;
	        }
	        // The table is added even when empty, keeping the vector aligned with the list.
	        aMessage1.m_v_bigXMLElements.add(htxmlElements);
	      }

	      if (isReplacedAny) {
	        aMessage1.m_isReplaceSuccess = true;
	      }
	      System.out.println("start time 6.1.1 is " + (System.currentTimeMillis() - startTime) + " ms");
	      return toReplace.getBytes();
  }

  public void updateColumns(kxyMessage aSrc, kxyQueue aInQueue) throws kxyException
  {
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("updateColumns");
    }
    // With a filter and both parsed messages present, and a format outside the system formats,
    // this message's columns are copied into the source's message, which then replaces this one's.
    if ((aSrc != null) && (aSrc.m_columnFilter != null) && (aSrc.m_mdrMessage != null) && (m_mdrMessage != null) && (!kxyMQSeriesMessage.m_systemFormats.contains(m_format)))
      try
      {
        aSrc.copyColumns(m_mdrMessage, aSrc.m_mdrMessage, false);
        m_mdrMessage = aSrc.m_mdrMessage;
      } catch (Throwable e) {
        kxyException.trace(e);
        // Any failure is traced and rethrown as a kxyException.
        throw kxyException.fill(e);
      }
    else if ((aSrc != null) && (aSrc.m_originalData != null)) {
      aSrc.entireMessage(aInQueue);
      m_originalData = aSrc.m_data;
      m_dataLength = aSrc.m_dataLength;
      m_dataOffset = aSrc.m_dataOffset;
    }
    if (m_Ras1.isOn())
      m_Ras1.ExitVoid("updateColumns");
  }

  public void setColumnFilter(Hashtable aColumnsTable)
    throws kxyException
  {
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("setColumnFilter");
    }
    KxmField columnsField = null;
    try {
      if (m_MDRFormat != null) {
        // The lookup key is the text after the last colon, e.g. "x:y:Orders" gives "Orders"; with
        // no colon the whole format is used.
        columnsField = (KxmField)aColumnsTable.get(m_MDRFormat.substring(m_MDRFormat.lastIndexOf(':') + 1));
      }
      else if (m_kxyType.equalsIgnoreCase("STANDALONE")) {
        columnsField = (KxmField)aColumnsTable.get(m_format);
      }

      // When no entry matches, any earlier filter is left as it was.
      if (columnsField != null)
        m_columnFilter = columnsField.getField("@Expr").getString();
    } catch (Throwable e) {
      kxyException.trace(e);
      throw kxyException.fill(e);
    }
    if (m_Ras1.isOn())
      m_Ras1.ExitVoid("setColumnFilter");
  }

  void copyColumns(KxmField aInField, KxmField aOutField, boolean aNsOn) {
    // m_columnFilter must be non-null, since StringTokenizer rejects a null string.
    StringTokenizer tokenizer = new StringTokenizer(this.m_columnFilter, ",");
    while (tokenizer.hasMoreTokens()) {
      String column = (String)tokenizer.nextElement();
      // A column that fails is traced and skipped, so the rest are still copied.
      try {
        KxmField inColumn = aInField.getField(column);
        if (aNsOn)
          declareNsForColumn(aOutField, inColumn);
        aOutField.getField(column).set(inColumn);
      }
      catch (Throwable e) {
        kxyException.trace(e);
      }
    }
  }

  void declareNsForColumn(KxmField aBase, KxmField aMsg) throws KxmException
  {
    KxmField parent;
    // Walks up from the column, stopping below the root's direct child, and declares each
    // ancestor's prefix and namespace URI on the output, e.g. "ns1:Order" gives prefix "ns1" and a
    // name without a colon gives "".
    for (KxmField field = aMsg; 
      !field.isRoot(); field = parent) {
      parent = field.getParent();
      if (parent.isRoot()) {
        break;
      }
      String name = field.getName();
      int colon = name.indexOf(58);
      aBase.declareNs("", colon == -1 ? "" : name.substring(0, colon), field.getNsUri());
    }
  }

  public KxmMessage selectColumns() throws kxyException {
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("selectColumns");
    }
    // With no filter and outside the server MDR_XML case, the parsed message itself is returned.
    KxmMessage result = m_mdrMessage;
    try
    {
      if (m_columnFilter != null) {
        boolean nsEnabled = kxyXML.isNsEnabled(m_mdrMessage);
        if (nsEnabled)
          result = kxyXML.createXmlNs("Message");
        else {
          result = kxyXML.createXml("Message");
        }
        KxmField outField = result;

        // When the document has a name, the columns are written under the matching element so that
        // their paths resolve as they do in the source.
        String docName = m_mdrMessage.getXmlDocName();
        if (docName.length() != 0) {
          if (nsEnabled)
            outField = kxyXML.getSameField(result, m_mdrMessage);
          else {
            outField = result.getField(docName);
          }
        }
        copyColumns(m_mdrMessage, outField, nsEnabled);

        // The copy built with namespaces is parsed again without them before it is returned.
        if (nsEnabled)
          result = kxyXML.reparseXmlNoNs(result);
      }
      else if ((kxyServer.m_isServer) && (m_kxyType.equalsIgnoreCase("MDR_XML")))
      {
        if (kxyXML.isNsEnabled(m_mdrMessage)) {
          KxmMessage nsMessage = kxyXML.createXmlNs("Message");
          KxmField sameField = kxyXML.getSameField(nsMessage, m_mdrMessage);
          sameField.set(m_mdrMessage);
          result = kxyXML.reparseXmlNoNs(nsMessage);
        }
        else {
          result = kxyXML.createXml("Message");
          result.getField("'" + m_mdrMessage.getXmlDocName() + "'").set(m_mdrMessage);
        }
      }
    } catch (Throwable e) {
      kxyException.trace(e);
      throw kxyException.fill(e);
    }
    if (m_Ras1.isOn()) {
      m_Ras1.ExitObject("selectColumns", result);
    }
    return result;
  }

  public Vector encodeMessage(Hashtable aHeader, KxmMessage aStats, boolean aSend, kxyQueue aInQueue) throws kxyException {
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("encodeMessage");
    }
    Vector parts = new Vector();
    try {
      // The header is always the first part; when aSend is false, it is the only part.
      aHeader.put("ConnId", m_remoteId != null ? m_remoteId : "");
      parts.add(aHeader);
      if (aSend)
      {
        // Hashtable rejects null values, so the pending status and flag, encoding, type and status
        // must be set here or the call fails with a kxyException.
        aHeader.put("STATUS", m_pendingStatus);
        aHeader.put("StatusFlag", m_pendingFlag);
        aHeader.put("XMLEncoding", m_xmlEncoding);
        aHeader.put("QueueDepth", "" + m_queueDepth);
        aHeader.put("MessageSequenceNumber", "" + m_peeked);
        aHeader.put("KXY_TYPE", m_kxyType);
        aHeader.put("KXY_STATUS", m_kxyStatus);
        aHeader.put("MessageLength", "" + m_length);
        aHeader.put("OriginalMessageLength", "" + m_originalLength);
        aHeader.put("RemainingMessageLength", "" + m_remainingLength);
        // The MDR format is preferred; the plain format is used only when it is null.
        aHeader.put("pFormat", m_MDRFormat != null ? m_MDRFormat : m_pFormat);
        aHeader.put("Partial", m_isComplete ? "No" : "Yes");
        if (m_isHugeRaw) {
          aHeader.put("HugeXML", "Yes");
          aHeader.put("OriginalLength", "" + m_hugeData.length);
        }

        if (m_isReplaceSuccess) {
          aHeader.put("ReplaceSuccess", "Yes");
        }

        if (m_kxyNestedType != null) {
          aHeader.put("KXY_TYPE_NESTED", m_kxyNestedType);
          aHeader.put("npFormat", m_nestedMDRFormat != null ? m_nestedMDRFormat : m_pNestedFormat);
        }
        if (m_kxySystemType != null) {
          aHeader.put("kxySystemType", m_kxySystemType);
        }

        if ((m_kxyStatus.equalsIgnoreCase("MDR_PARSE_ERROR")) && (m_mdrErrMsg != null)) {
          for (Enumeration keys = m_mdrErrMsg.keys(); keys.hasMoreElements(); ) {
            String key = (String)keys.nextElement();
            aHeader.put(key, m_mdrErrMsg.get(key));
          }
        }
        if (m_mdrMessage != null) {
          // An empty selection makes the method return null rather than a vector, and no stats or
          // hex parts are added.
          KxmMessage selected = selectColumns();
          if (selected.isEmpty())
            parts = null;
          else
            parts.add(selected);
        }
        else {
          if (kxyServer.m_trace) {
            kxyServer.m_stderr.println("Converting raw message to Bytes");
          }
          // convertRaw can overwrite MessageLength with the converted text length and KXY_TYPE
          // with RAW_HEXA in this same header.
          KxmMessage rawMessage = convertRaw(aHeader, false, aInQueue);
          parts.add(rawMessage);
          m_rawMessage = rawMessage;
        }
        if ((parts != null) && (aStats != null)) {
          parts.add(aStats);
        }
        if ((m_tempHexa != null) && (parts != null))
          parts.add(m_tempHexa);
      }
    }
    catch (Throwable e) {
      kxyException.trace(e);
      throw kxyException.fill(e);
    }
    if (m_Ras1.isOn()) {
      m_Ras1.ExitObject("encodeMessage", parts);
    }
    return parts;
  }

  public KxmMessage convertRaw(Hashtable aHeader, boolean aTextOnly, kxyQueue aInQueue)
    throws kxyException
  {
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("convertRaw");
    }
    boolean isHuge = false;
    byte[] headBytes = null;

    if (kxyServer.m_trace) {
      kxyServer.m_stderr.println("Converting to raw messages in queue " + (aInQueue != null ? aInQueue.m_name : null));
    }
    int rawFieldSize = (aInQueue != null) ? aInQueue.m_rawFieldSize : m_rawFieldSize;
    int rawFieldCount = (aInQueue != null) ? aInQueue.m_rawFieldCount : m_rawFieldCount;
    KxmMessage result;
    try {
      result = kxyXML.createXml("Message");

      String textData = null;

      // Preset text bypasses both the huge-message check and the conversion below.
      if (m_textData != null) {
        textData = m_textData;
      } else {
        // only the leading part of a huge message is converted
        if (m_data.length > 10485760) {
          isHuge = true;
          headBytes = new byte[kxyServer.m_EditMsgExBytes];
          System.arraycopy(m_data, 0, headBytes, 0, kxyServer.m_EditMsgExBytes);
          m_isHugeRaw = true;
        }

        // Hex text is produced when aTextOnly is true or the type is anything other than RAW_TEXT.
        if ((aTextOnly) || (!m_kxyType.equals("RAW_TEXT")))
        {
          if (kxyServer.m_trace) {
            kxyServer.m_stderr.println("Convert to hexa");
          }
          String charSet = null;
          int ccsid = this.m_CCSID;
          // A characterSet header value overrides m_CCSID and must parse as an integer, or the
          // call fails with a kxyException.
          if ((aHeader != null) && (null != (charSet = (String)aHeader.get("characterSet")))) {
            ccsid = Integer.parseInt(charSet);
          }
          if (!m_isHugeRaw)
            textData = kxyEdit.toHexaString(m_data, ccsid);
          else
            textData = kxyEdit.toHexaString(headBytes, ccsid);
        }
        else {
          String charSet;
          // Text is decoded with the given charset only when kxyServer.m_ccsid lists it; when
          // validateTextValue returns null, the data is sent as hex and the type becomes RAW_HEXA
          // in both the field and the header.
          if ((aHeader != null) && ((charSet = (String)aHeader.get("characterSet")) != null) && (kxyServer.m_ccsid.contains("" + charSet))) {
            if (!m_isHugeRaw) {
              if (null == (textData = kxyMQSeriesQueue.validateTextValue(Integer.parseInt(charSet), m_data))) {
                textData = kxyEdit.toHexaString(m_data, Integer.parseInt(charSet));
                m_kxyType = "RAW_HEXA";
                aHeader.put("KXY_TYPE", m_kxyType);
              }
            }
            else if (null == (textData = kxyMQSeriesQueue.validateTextValue(Integer.parseInt(charSet), headBytes))) {
              textData = kxyEdit.toHexaString(headBytes, Integer.parseInt(charSet));
              m_kxyType = "RAW_HEXA";
              aHeader.put("KXY_TYPE", m_kxyType);
            }

          }
          else
          {
            if (kxyServer.m_trace) {
              kxyServer.m_stderr.println("Converting with Java to platform CCSID");
            }
            // Without a usable charset the bytes are decoded with the platform default.
            if (!m_isHugeRaw)
              textData = new String(m_data);
            else {
              textData = new String(headBytes);
            }
          }

          if (kxyServer.m_trace) {
            kxyServer.m_stderr.println("Data to be returned:\n" + textData);
          }
        }

        if (m_data.length > 10485760) {
          headBytes = null;
        }
      }
      // The length counts characters of the produced text, so hex output is longer than the byte
      // count.
      int length = textData.length();
      if (aHeader != null) {
        aHeader.put("MessageLength", "" + length);
        aHeader.put("OriginalMessageLength", "" + m_originalLength);
        aHeader.put("RemainingMessageLength", "" + m_remainingLength);
        aHeader.put("pFormat", m_MDRFormat != null ? m_MDRFormat : "" + m_pFormat);
        if (m_isHugeRaw) {
          aHeader.put("HugeRaw", "Yes");
          aHeader.put("OriginalLength", "" + m_data.length);
        }
        if (m_isReplaceSuccess) {
          aHeader.put("ReplaceSuccess", "Yes");
        }
      }
      // Rounds up: with a field size of 100, a length of 250 gives 3 fields named Bytes1-100,
      // Bytes101-200 and Bytes201-300, the last holding 50 characters.
      int fieldCount = length / rawFieldSize;
      if (length % rawFieldSize != 0) {
        fieldCount++;
      }
      // The count is capped at m_rawFieldCount plus one, and that extra field takes all that is
      // left: with a count of 2, a size of 100 and a length of 1000, Bytes201-300 holds 800
      // characters.
      if (fieldCount > rawFieldCount) {
        fieldCount = rawFieldCount + 1;
      }
      for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
        int offset = fieldIndex * rawFieldSize;
        int size = rawFieldSize;
        // the last field takes the rest of the data
        if ((offset + size > length) || (fieldIndex == fieldCount - 1)) {
          size = length - offset;
        }
        int first = fieldIndex * rawFieldSize + 1;
        String fieldName = "Bytes" + first + "-" + (first + rawFieldSize - 1);
        try
        {
          result.getField(fieldName).set(textData.substring(offset, offset + size));
        } catch (Throwable e) {
          kxyException.trace(e);
          result = reconvertRaw(aHeader, aInQueue);
          break;
        }
      }

      // Empty text still yields one empty field, so the message is never empty.
      if (fieldCount == 0) {
        result.getField("Bytes1-" + rawFieldSize).set("");
      }
      if (kxyServer.m_trace)
        kxyServer.m_stderr.println("KxmMessage to return:\n" + kxyXML.writeStringPrsp(result));
    }
    catch (Throwable e) {
      kxyException.trace(e);
      throw kxyException.fill(e);
    }
    headBytes = null;
    if (m_Ras1.isOn()) {
      m_Ras1.ExitObject("convertRaw", result);
    }
    return result;
  }

  public KxmMessage reconvertRaw(Hashtable aHeader, kxyQueue aInQueue) throws kxyException {
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("reconvertRaw");
    }
    if (kxyServer.m_trace) {
      kxyServer.m_stderr.println("Reconverting to HexaBytes");
    }
    KxmMessage result = null;
    String hexData = null;
    int rawFieldSize = (aInQueue != null) ? aInQueue.m_rawFieldSize : m_rawFieldSize;
    try {
      // The type is forced to RAW_HEXA whatever it was before.
      m_kxyType = "RAW_HEXA";
      result = new KxmMessage("Message", 257);
      int ccsid = this.m_CCSID;
      String charSet = null;
      if ((aHeader != null) && (null != (charSet = (String)aHeader.get("characterSet")))) {
        ccsid = Integer.parseInt(charSet);
      }
      // The full m_data is converted here, even for a huge message, and no cap is applied to the
      // field count.
      hexData = kxyEdit.toHexaString(m_data, ccsid);

      int n = hexData.length();
      if (aHeader != null) {
        aHeader.put("KXY_TYPE", "" + m_kxyType);
        aHeader.put("MessageLength", "" + n);
        aHeader.put("OriginalMessageLength", "" + m_originalLength);
        aHeader.put("RemainingMessageLength", "" + m_remainingLength);
        aHeader.put("pFormat", m_MDRFormat != null ? m_MDRFormat : "" + m_pFormat);
      }
      // Same rounding as convertRaw: 250 hex characters at 100 per field give three fields.
      int fieldCount = n / rawFieldSize;
      if (n % rawFieldSize != 0) {
        fieldCount++;
      }
      for (int j = 0; j < fieldCount; j++) {
        int k = j * rawFieldSize;
        int lengthDummy = rawFieldSize;
        if (k + lengthDummy > n) {
          lengthDummy = n - k;
        }
        int idx = j * rawFieldSize + 1;
        result.getField("Bytes" + idx + "-" + (idx + rawFieldSize - 1)).set(hexData.substring(k, k + lengthDummy));
      }
      // For empty data, the placeholder field is always named Bytes1-100, whatever the queue's
      // field size.
      if (fieldCount == 0) {
        result.getField("Bytes1-100").set("");
      }
      if (kxyServer.m_trace)
        kxyServer.m_stderr.println("KxmMessage to return:\n" + new String(result.write()));
    }
    catch (Throwable e) {
      kxyException.trace(e);
      throw kxyException.fill(e);
    }
    if (m_Ras1.isOn()) {
      m_Ras1.ExitObject("reconvertRaw", result);
    }
    return result;
  }

    /**
     * Decode a message received from the front end.
     * @param extpoint header values of the message
     * @param outer message body
     * @param message header fields copied as hexadecimal values
     * @param nestedTag nested tag; system formats are only decoded when it is set
     * @param kXY the message to fill
     * @param m_queue the queue the message belongs to
     * @throws kxyException
     */
    public static void decodeMessage(Hashtable extpoint, KxmField outer,
                                     KxmField message, String nestedTag,
                                     kxyMessage kXY,kxyQueue m_queue) throws kxyException {

        // Entry and exit are traced only when RAS1 tracing is on; the exit trace is skipped when
        // an exception is thrown.
        if (m_Ras1.isOn()) m_Ras1.Entry("decodeMessage");

        // The nested MessageData bytes and the MQXMIT and MQHMDE identifiers are saved here while
        // their fields are blanked, and set again after the body copy.
        byte[] messageDataBytes=null,msgIdbytes=null,correlIdbytes=null,accountingTokenBytes=null,groupIdBytes=null;
        // Holds the KXY_TYPE header for the standalone test further down; this local hides the
        // type name String.
        String String = null;
        // Set only on the system-format path. It controls whether MessageData and the identifiers
        // are pulled out and restored.
        boolean isNestedMQMessage = false;

        if(kxyServer.m_trace){
            kxyServer.m_stderr.println("Decoding the message received from the front end");
        }

        try {

            if(kxyServer.m_trace) kxyServer.m_stderr.println(kxyXML.writeField(outer));

            String kxyType = (String)extpoint.get("KXY_TYPE");

            // Raw types turn off every format-specific path. For example, KXY_TYPE RAW_TEXT with
            // format MQHRF2 falls through to the plain body copy.
            boolean isRawData = (kxyType != null && (kxyType.equalsIgnoreCase("RAW_HEXA") || kxyType.equalsIgnoreCase("RAW_TEXT")));

            // An MDR format is already set but the header type is neither MDR_RAW nor MDR_XML. The
            // message is then treated as standalone: a fresh XML message replaces m_mdrMessage and
            // m_MDRFormat is cleared.
            if (kxyType != null && kXY.m_MDRFormat != null &&
                        !kxyType.equalsIgnoreCase("MDR_RAW") && !kxyType.equalsIgnoreCase("MDR_XML")) {
                if(kxyServer.m_trace)
                    kxyServer.m_stderr.println("STANDALONE message");
                kXY.m_mdrMessage = kxyXML.createXml("Message");
                kXY.m_kxyType = "STANDALONE";
                kXY.m_MDRFormat = null;
            }


            // Optional XML encoding given in the header values

            String encoding = (String) extpoint.get("XMLEncoding");
            // The encoding changes only when the header provides one.
            if (encoding != null)
            kXY.m_xmlEncoding = encoding;

            String format = (String) extpoint.get("format");
            // Trimming lets a padded value such as "MQHRF2  " match the format names below.
            if (format != null) format=format.trim();

            // The format-specific branches run only when a nested tag is given; without one, even
            // an MQHRF2 message is copied as a plain body.
            if (null != format &&    // No support for empty field
                (((format.equalsIgnoreCase("MQHRF2")) || (format.equalsIgnoreCase("MQHRF"))))
                && nestedTag != null && !isRawData) {
                if (kxyServer.m_trace) kxyServer.m_stderr.println("MQHRF2 message");

                // A nested type in the header takes priority together with npFormat. Otherwise
                // Type and MDR come from m_nestedDescriptor, which must be non-null here.
                kXY.m_kxyNestedType = (String)extpoint.get("KXY_TYPE_NESTED");

                if (kXY.m_kxyNestedType != null)
                    kXY.m_nestedMDRFormat = kXY.m_pNestedFormat = (String)extpoint.get("npFormat");
                else {

                    if (!kXY.m_nestedDescriptor.getField("Type").isEmpty())
                        kXY.m_kxyNestedType = kXY.m_nestedDescriptor.getField("Type").getString();

                    if (!kXY.m_nestedDescriptor.getField("MDR").isEmpty())
                        kXY.m_nestedMDRFormat = kXY.m_pNestedFormat = kXY.m_nestedDescriptor.getField("MDR").getString();
                }

                // m_mdrMessage is nulled so readers such as getMessageDataBytes take the decoded
                // bytes from m_data.
                kXY.m_data = decodeRFH2(kXY,outer,m_queue,format);
                kXY.m_mdrMessage = null;

            }
            else if (null != format &&    // No support for empty field
                (((format.equalsIgnoreCase("MQEVENT")) || (format.equalsIgnoreCase("MQADMIN"))))
                 && nestedTag != null && !isRawData) {
                if (kxyServer.m_trace) kxyServer.m_stderr.println("MQEVENT or MQADMIN message");

                // PCF messages follow the same contract as RFH2: bytes go in m_data and
                // m_mdrMessage becomes null.
                kXY.m_data = decodePCF(kXY,outer,m_queue);
                kXY.m_mdrMessage = null;

            }
            else {
                if (null != format &&    // No support for empty field
                    (!isRawData && nestedTag != null && kxyMQSeriesMessage.m_systemFormats.contains(format))) {
                    if (kxyServer.m_trace)  kxyServer.m_stderr.println("System message: " + format);
                    // The @kxy attributes are removed from MessageData so they are not copied as
                    // body content; their values go to updateNestedValues as Type, CCSID and MDR
                    // keys.
                    Hashtable ht = removeNestedAttributes(outer.getField("MessageData"));

                    updateNestedValues(kXY,ht);

                    String nestedMDRFormat = ":CandleInternal.MessageEditor";
                    // Unlike MDR below, Type is read without an empty check.
                    kXY.m_kxyNestedType = kXY.m_nestedDescriptor.getField("Type").getString();

                    if (!kXY.m_nestedDescriptor.getField("MDR").isEmpty())
                        kXY.m_nestedMDRFormat = kXY.m_pNestedFormat = kXY.m_nestedDescriptor.getField("MDR").getString();

                    // The offset and length are parsed only when NestedDataLength is present.
                    // Non-numeric text raises an exception that the outer catch turns into a
                    // kxyException.
                    if (!kXY.m_nestedDescriptor.getField("NestedDataLength").isEmpty()) {
                        kXY.m_nestedDataOffset = Integer.parseInt(kXY.m_nestedDescriptor.getField("NestedDataOffset").getString());
                        kXY.m_nestedDataLength = Integer.parseInt(kXY.m_nestedDescriptor.getField("NestedDataLength").getString());
                    }

                    isNestedMQMessage = true;

                    // Saving and clearing the MessageId, CorrelId, AccountingToken and GroupId;
                    // they are set again after the body has been copied.

                    if (format.equalsIgnoreCase("MQXMIT")) {
                        // MQXMIT identifiers arrive as hex strings. They are converted to bytes,
                        // and their fields are blanked so the body copy does not carry them as
                        // text; the bytes are put back after the copy.
                        msgIdbytes = kxyEdit.fromHexa(outer.getField("XMITMQMD.MsgId").getString());
                        correlIdbytes = kxyEdit.fromHexa(outer.getField("XMITMQMD.CorrelId").getString());
                        accountingTokenBytes = kxyEdit.fromHexa(outer.getField("XMITMQMD.AccountingToken").getString());

                        outer.getField("XMITMQMD.MsgId").set(("").getBytes());
                        outer.getField("XMITMQMD.CorrelId").set(("").getBytes());
                        outer.getField("XMITMQMD.AccountingToken").set(("").getBytes());
                    }
                    else if (format.equalsIgnoreCase("MQHMDE")) {
                        // MQHMDE handles GroupId the same way: hex is decoded to bytes, the field
                        // is blanked, and the bytes are restored after the copy.
                        groupIdBytes = kxyEdit.fromHexa(outer.getField("GroupId").getString());
                        outer.getField("GroupId").set(("").getBytes());
                    }
                }

                // Only non-nested messages are checked. For KXY_TYPE STANDALONE, the first child
                // of the body becomes the body and the new message takes that child's name. For
                // example, a first child named Order yields a message named Order.
                if (!isNestedMQMessage && String == null &&
                        (String = (String)extpoint.get("KXY_TYPE")) != null) {

                    if (String != null && String.equalsIgnoreCase("STANDALONE")) {
                        KxmField f = outer.getField(0);
                        kXY.m_mdrMessage = kxyXML.createXml(f.getName());
                        outer = f;
                    }
                }


                if (outer != null) {
                    // Only the server rebuilds the nested bytes. It then empties MessageData so
                    // the body copy does not include the nested content, and sets the bytes back
                    // afterwards.
                    if (isNestedMQMessage && kxyServer.m_isServer) {
                        if (kxyServer.m_trace)  kxyServer.m_stderr.println("Body:\n" + kxyXML.writeField(outer));
                        KxmField msgData = outer.getField("MessageData");
                        if (kxyServer.m_trace)  kxyServer.m_stderr.println("MessageData:\n" + kxyXML.writeField(msgData));
                        messageDataBytes = getMessageDataBytes(kXY, msgData,m_queue);
                        outer.getField("MessageData").set(("").getBytes());
                    }

                    // For MDR_XML, attributes whose names start with kxy are stripped first. If
                    // namespaces are enabled on the target message, the body is wrapped in a
                    // KxmMessage so it can be reparsed with namespaces.
                    if (kXY.m_kxyType.equalsIgnoreCase("MDR_XML") && !isRawData) {
                        if (kxyServer.m_trace)  kxyServer.m_stderr.println("MDR_XML message");
                        // strip out all attributes that start with 'kxy' from the message
                        kxyXML.emptyKxyAttributes(outer);
                        if (kxyXML.isNsEnabled(kXY.m_mdrMessage)) {
                            KxmMessage msg = kxyXML.createXml(outer.getName());
                            msg.set(outer);
                            outer = kxyXML.reparseXmlNs(msg);
                            try
                            {
                                // A failure in trace output is only traced, so tracing cannot stop
                                // the decode.
                                if (kxyServer.m_trace) kxyServer.m_stderr.println("Message was reparseXmlNs:\n"+new String(((KxmMessage) outer).write()));
                            }
                            catch (Throwable t) {kxyException.trace(t);}
                        }
                    }

                    try {
                        // An MDR_XML body is turned into XML bytes, which build a new message in
                        // m_MDRFormat. Every other type is copied into the existing m_mdrMessage,
                        // which must be non-null by this point.
                        if (kXY.m_kxyType.equalsIgnoreCase("MDR_XML") && !isRawData) {
                            String pFormat = (String)extpoint.get("pFormat");

                            byte[] xml = null;
                            // getXMLMDRBody takes a KxmMessage, so a plain field is first wrapped
                            // in a message named Message.
                            if (outer instanceof KxmMessage) {
                                xml = getXMLMDRBody((KxmMessage) outer,
                                                    kXY.m_mdrMessage);
                            }
                            else {
                                KxmMessage msg = kxyXML.createXml("Message");
                                msg.set(outer);

                                xml = getXMLMDRBody(msg,
                                                    kXY.m_mdrMessage);
                            }
                            kXY.m_mdrMessage = new KxmMessage(kXY.m_MDRFormat, xml);
                            kXY.m_xmlMDRData = xml;
                        }
                        else {
                            kXY.m_mdrMessage.set(outer);
                        }
                    } catch(KxmException ex) {
                        kxyException.trace(ex);
                        // The KxmException becomes a user error. The outer catch then traces it
                        // again and passes it through kxyException.fill.
                        throw getKxmUserError(ex);
                    }

                    // Dumping the copied body is optional, and any failure while writing it is
                    // swallowed.
                    if(kxyServer.m_trace)
                        try
                        {
                             kxyServer.m_stderr.println("Copied body:\n"+new String(kXY.m_mdrMessage.write()));
                        }
                        catch (Throwable t) {kxyException.trace(t);}

                    if (isNestedMQMessage && kxyServer.m_isServer) {
                        if(kxyServer.m_trace)
                            kxyServer.m_stderr.println("Setting the nested message");

                        // The nested bytes built before the copy replace the emptied MessageData.
                        kXY.m_mdrMessage.getField("MessageData").set(messageDataBytes);

                        // The identifiers are restored by checking m_format, not the local format
                        // taken from the header.
                        if (kXY.m_format.trim().equalsIgnoreCase("MQXMIT")) {
                            kXY.m_mdrMessage.getField("XMITMQMD.MsgId").set(msgIdbytes);
                            kXY.m_mdrMessage.getField("XMITMQMD.CorrelId").set(correlIdbytes);
                            kXY.m_mdrMessage.getField("XMITMQMD.AccountingToken").set(accountingTokenBytes);
                        }
                        else if (kXY.m_format.trim().equalsIgnoreCase("MQHMDE")) {
                            kXY.m_mdrMessage.getField("GroupId").set(groupIdBytes);
                        }
                    }
                }
            }

            // Called after the body is decoded, so header values such as KXY_TYPE and pFormat
            // override the ones set above.
            setHeaderValues(extpoint,message,kXY);
       } catch (Throwable ex){
            // Every failure, including runtime errors, leaves as a kxyException.
            kxyException.trace(ex);
            throw kxyException.fill(ex);
        }

        if (m_Ras1.isOn()) m_Ras1.ExitVoid("decodeMessage");
    }

    /**
     * Keys missing from the table leave their fields unchanged, with two exceptions: a missing
     * pFormat resets m_pFormat to "" and m_MDRFormat to null, and a missing ConnId sets m_remoteId
     * to null. Numeric values go through Integer.parseInt, so a value such as "12a" ends in a
     * kxyException.
     */
    public static void setHeaderValues(Hashtable extpoint, KxmField message, kxyMessage kXY)
                                            throws kxyException {
        if (m_Ras1.isOn()) m_Ras1.Entry("setHeaderValues");

        // Reused as the holder for each header lookup in turn.
        String String = null;

        try
        {
          // Copying the MsgId, etc. as hexa-decimal field

          if (message != null) kXY.setHexaDecimal(message);

          if (null != (String = (String)extpoint.get("KXY_TYPE")))
              kXY.m_kxyType = String;

          if (null != (String = (String)extpoint.get("KXY_STATUS")))
              kXY.m_kxyStatus = String;
          if (null != (String = (String)extpoint.get("MessageLength")))
              kXY.m_length = Integer.parseInt(String);
          if (null != (String = (String)extpoint.get("OriginalMessageLength")))
              kXY.m_originalLength = Integer.parseInt(String);

          if (null != (String = (String)extpoint.get("pFormat")))
          {
              // m_pFormat and m_MDRFormat always receive the same value, so later MDR_XML decoding
              // builds its message in this format.
              kXY.m_pFormat = String;
              kXY.m_MDRFormat = kXY.m_pFormat;
          }

          else
          {
              kXY.m_pFormat = "";
              kXY.m_MDRFormat = null;
          }

          if (null != (String = (String)extpoint.get("RemainingMessageLength")))
              kXY.m_remainingLength = Integer.parseInt(String);
          if (null != (String = (String)extpoint.get("QueueDepth")))
              kXY.m_queueDepth = Integer.parseInt(String);
          // The sequence number is kept in m_peeked.
          if (null != (String = (String)extpoint.get("MessageSequenceNumber")))
              kXY.m_peeked = Integer.parseInt(String);
          // ConnId is assigned without a null check.
          kXY.m_remoteId = (String)extpoint.get("ConnId");
        } catch (Throwable ex){
            kxyException.trace(ex);
            throw kxyException.fill(ex);
        }

        if (m_Ras1.isOn()) m_Ras1.ExitVoid("setHeaderValues");
    }

    /**
     * Set the nested attributes
     * @param nested nested field receiving the attributes.
     * @param type nested type value.
     * @param mdr message descriptor name value.
     * @param ccsid CCSID of the nested message.
     * @throws kxyException
     */
    public static void setNestedAttributes(KxmField nested,String type,String mdr, int ccsid) throws
    kxyException {

        if (m_Ras1.isOn()) m_Ras1.Entry("setNestedAttributes");

        try{
            (nested.getField("@kxyType")).set(type);
            (nested.getField("@kxyCCSID")).set(ccsid);
            // @kxyType and @kxyCCSID are always written. @kxyFormat and the system type are
            // written only when mdr is non-null.
            if (mdr != null)
            {
                (nested.getField("@kxyFormat")).set(mdr);

                String mqSystemType = null;
                int idx = -1;
                // The format is the text after the last colon. For example, "x:MQHRF2" gives
                // MQHRF2 and system type Broker, while any other listed system format gives
                // Common. An mdr with no colon, or whose last part is not a system format, gets no
                // @kxySystemType.
                if ((idx = mdr.lastIndexOf(":")) != -1) {
                    String format = mdr.substring(idx + 1).trim();
                    if (kxyMQSeriesMessage.m_systemFormats.contains(format)) {
                        // set @kxySystemType as 'Broker' if format is MQHRF or MQHRF2
                        if (format.equalsIgnoreCase("MQHRF2") || format.equalsIgnoreCase("MQHRF")) mqSystemType = "Broker";
                        else mqSystemType = "Common";
                        (nested.getField("@kxySystemType")).set(mqSystemType);
                    }
                }
            }
        } catch (Throwable ex){
            kxyException.trace(ex);
            throw kxyException.fill(ex);
        }

        if (m_Ras1.isOn()) m_Ras1.ExitVoid("setNestedAttributes");
    }

    public static Hashtable removeNestedAttributes(KxmField nested) throws
                    kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("removeNestedAttributes");

        Hashtable ht = new Hashtable();

        try
        {
            KxmField f = nested.getField("@kxyType");
            if (!f.isEmpty())
            {
                ht.put("Type",f.getString());
                f.setEmpty();
            }

            f = nested.getField("@kxyCCSID");
            if (!f.isEmpty())
            {
                ht.put("CCSID",f.getString());
                f.setEmpty();
            }

            f = nested.getField("@kxyFormat");
            if (!f.isEmpty())
            {
                ht.put("MDR",f.getString());
                f.setEmpty();
            }

            (nested.getField("@kxySystemType")).setEmpty();

        } catch (Throwable ex){
            kxyException.trace(ex);
            throw kxyException.fill(ex);
        }

        if (m_Ras1.isOn()) m_Ras1.ExitObject("removeNestedAttributes", ht);

        return ht;
    }


    /**
     * Removes a leading XML declaration and one newline right after it. For example, "<?xml
     * version=\"1.0\"?>\n<a/>" becomes "<a/>". Strings that do not start with "<?" are returned
     * unchanged.
     */
    public static String removeXMLHeader(String str)
    {
        String result = str;
        // a string starting with <? has an XML declaration
        if (str.startsWith("<?"))
        {
            // cut everything up to the closing '?>'
            int i = str.indexOf("?>");
            // Without a closing "?>", result keeps the whole string.
            if (i != -1) result = str.substring(i + "?>".length());
            if (result.charAt(0) == '\n') result = result.substring(1);
        }
        return result;
    }

    /**
     * Get the message data in XML format
     * @param kXY  message holding the nested descriptor
     * @param msg  Body
     * @param m_Queue  queue the message belongs to
     * @return MessageDataBytes
     * @throws kxyException
     */

    public static byte[] getMessageDataToXML(kxyMessage kXY,
                                             KxmField msg, kxyQueue m_Queue) throws kxyException {

        // Unlike getMessageDataBytes, this version serializes MDR_RAW, MDR_XML and STANDALONE
        // nested types all as standalone XML text, and a null nested type also takes that XML
        // path.
        if(m_Ras1.isOn()) m_Ras1.Entry("getMessageDataToXML");
        byte[] bytes = null;
        String nestedType = null;

        if(kxyServer.m_trace) kxyServer.m_stderr.println("Getting the MessageDataBytes from MDR_RAW message while unloading to XML file");

        try{

            // Type is read only when the descriptor has one; otherwise nestedType stays null.
            if (!kXY.m_nestedDescriptor.getField("Type").isEmpty())
                nestedType = kXY.m_nestedDescriptor.getField("Type").getString();

            int ccsid = 0;

            // The CCSID comes from the descriptor when present, otherwise from the message, for
            // example when the descriptor's CCSID field is empty.
            if (!kXY.m_nestedDescriptor.getField("CCSID").isEmpty())
                ccsid = Integer.parseInt(kXY.m_nestedDescriptor.getField("CCSID").getString());
            else ccsid = kXY.m_CCSID;

            int byteOrder = 0;

            if (!kXY.m_nestedDescriptor.getField("ByteOrder").isEmpty())
                byteOrder = Integer.parseInt(kXY.m_nestedDescriptor.getField("ByteOrder").getString());
            else byteOrder = kXY.m_byteOrder;

            // for if nested type is not MDR_RAW
            if (nestedType != null && !nestedType.equalsIgnoreCase("MDR_RAW") && !nestedType.equalsIgnoreCase("MDR_XML")
                    && !nestedType.equalsIgnoreCase("STANDALONE") ) {

              if(kxyServer.m_trace) kxyServer.m_stderr.println("Raw Nested message");

              KxmField f = msg;

              // For raw nested types, the bytes stored at m_nestedDataOffset for
              // m_nestedDataLength are read back from the temp file and passed to assembleData
              // with the nested type and CCSID.
              byte[] buffer = kxySession.readMessage(kXY.m_duplicate ? m_Queue.m_backend.m_session.m_tempFile : m_Queue.m_tempFile,kXY.m_nestedDataOffset,kXY.m_nestedDataLength);
              bytes = assembleData(f, kXY.m_kxyNestedType,ccsid,buffer,kXY.m_isReplace,kXY,m_Queue);
            }

            else {
              if(kxyServer.m_trace) kxyServer.m_stderr.println("MDR_RAW or MDR_XML or Standalone Nested message");

              // The body is wrapped in a message named Message because getStandalone takes a
              // KxmMessage.
              KxmMessage m = kxyXML.createXml("Message");
              m.set(msg);

              if(kxyServer.m_trace) kxyServer.m_stderr.println("Standalone field:\n" + kxyXML.writeField(msg));
              if(kxyServer.m_trace) kxyServer.m_stderr.println("Standalone Message:\n" + kxyXML.writeField(m));
              KxmMessage msg1 = getStandalone(m);
              if(kxyServer.m_trace) kxyServer.m_stderr.println("getStandalone Message:\n" + kxyXML.writeField(msg1));
              // the XML declaration is left out of the written data
              String String = kxyXML.writeStringPrsp(msg1);
              // The declaration is removed before the text is encoded as UTF-8.
              String = removeXMLHeader(String);
              byte[] bytes1 = String.getBytes("UTF-8");
              bytes = bytes1;
            }
          }
          catch (Throwable ex)
          {
              // Every failure, including a bad number in the descriptor, leaves as a kxyException.
              kxyException.trace(ex);
              throw kxyException.fill(ex);
          }

         if(m_Ras1.isOn()) m_Ras1.ExitObject("getMessageDataToXML", bytes);
         return bytes;
    }




/**
 * Get the message data
 * @param kXY  message holding the nested descriptor
 * @param msg  Body
 * @param m_queue  queue the message belongs to
 * @throws kxyException
 */

public static byte[] getMessageDataBytes(kxyMessage kXY,
                                         KxmField msg,
                                         kxyQueue m_queue) throws kxyException {

    // The result replaces the emptied MessageData field in decodeMessage. The nested Type chooses
    // the branch: MDR_RAW and MDR_XML are written from a message in the nested MDR format,
    // STANDALONE as XML text, and anything else is rebuilt from bytes held in a temp file.
    if(m_Ras1.isOn()) m_Ras1.Entry("getMessageDataBytes");
    byte[] messageDataBytes = null;

    if(kxyServer.m_trace) kxyServer.m_stderr.println("Getting the MessageDataBytes");

    try{

        // Type is read without an empty check.
        String type = kXY.m_nestedDescriptor.getField("Type").getString();

        int ccsid = 0;

        // CCSID and byte order follow the same descriptor-first, message-fallback rule as in
        // getMessageDataToXML.
        if (!kXY.m_nestedDescriptor.getField("CCSID").isEmpty())
            ccsid = Integer.parseInt(kXY.m_nestedDescriptor.getField("CCSID").getString());
        else ccsid = kXY.m_CCSID;

        int byteOrder = 0;

        if (!kXY.m_nestedDescriptor.getField("ByteOrder").isEmpty())
            byteOrder = Integer.parseInt(kXY.m_nestedDescriptor.getField("ByteOrder").getString());
        else byteOrder = kXY.m_byteOrder;

        // nested type MDR_RAW or MDR_XML

        if (type.equalsIgnoreCase("MDR_RAW") || type.equalsIgnoreCase("MDR_XML")){

            String mdrFormat = kXY.m_nestedDescriptor.getField("MDR").getString();

            KxmMessage newMsg = new KxmMessage(mdrFormat, 16);

            // A nested system format named by the message-editor prefix is decoded by a recursive
            // decodeMessage. That call gets a fresh kxyMQSeriesMessage, a header table holding
            // only the format, a null header field and the same nested tag. Further nesting
            // continues through the NestedMessage descriptor.
            if (mdrFormat != null && mdrFormat.startsWith(":CandleInternal.MessageEditor")) {
                if(kxyServer.m_trace) kxyServer.m_stderr.println("Nested system format: "+mdrFormat);
                // The system format is the text after the last colon of mdrFormat.
                int i = mdrFormat.lastIndexOf(":");
                String format = mdrFormat.substring(i + 1);
                kxyMessage m = new kxyMQSeriesMessage(format, ":CandleInternal.MessageEditor");
                m.m_CCSID = ccsid;
                m.m_isReplace = kXY.m_isReplace;
                if (!kXY.m_nestedDescriptor.getField("ByteOrder").isEmpty())
                m.m_byteOrder = Integer.parseInt(kXY.m_nestedDescriptor.getField("ByteOrder").getString());
                else m.m_byteOrder = kXY.m_byteOrder;

                Hashtable props = new Hashtable();
                props.put("format",format);
                if (!kXY.m_nestedDescriptor.getField("NestedMessage").isEmpty())
                    m.m_nestedDescriptor = kXY.m_nestedDescriptor.getField("NestedMessage");

                if(kxyServer.m_trace)
                    kxyServer.m_stderr.println("Decoding the nested message");

                // pass body as the message
                decodeMessage(props,msg,null,":CandleInternal.MessageEditor",m,m_queue);
                // The RFH2 and PCF paths leave m_mdrMessage null, so their bytes are taken from
                // m_data instead.
                if (m.m_mdrMessage != null) {
                    if(kxyServer.m_trace) kxyServer.m_stderr.println("System MDR nested message");
                    // For an outer type of MDR_RAW, the result is written in the encoding built
                    // from the nested CCSID and byte order. Otherwise it is written as XML.
                    if (kXY.m_kxyType.equals("MDR_RAW"))
                        messageDataBytes = m.m_mdrMessage.write(new KxmEncoding(encodingOf(m.m_CCSID) + "", m.m_byteOrder));
                    else
                        messageDataBytes = kxyXML.writePrsp(m.m_mdrMessage);

                }
                else {
                    if(kxyServer.m_trace) kxyServer.m_stderr.println("Special System MDR nested message");
                    messageDataBytes = m.m_data;
                }
            }
            else {
                if(kxyServer.m_trace) kxyServer.m_stderr.println("Nested MDR format: "+mdrFormat);
                if (kXY.m_kxyType.equals("MDR_RAW")) {
                   newMsg.set(msg);  //Setting the body to create the message data bytes
                   int fl = newMsg.getFlags();

                   // Binary encoding is used only while bit 0x20 of the message flags is clear;
                   // with that bit set, the XML writer is used even for MDR_RAW.
                   if ((fl & 0x20) == 0) {
                     messageDataBytes = newMsg.write(new KxmEncoding(encodingOf(ccsid) + "", byteOrder));
                   }
                   else
                   {
                     messageDataBytes = kxyXML.writePrsp(newMsg);
                   }
                }
                else {
                    // For MDR_XML, the nested body is always written as XML.
                    newMsg.set(msg);  //Setting the body to create the message data bytes
                    messageDataBytes = kxyXML.writePrsp(newMsg);
                }
            }
        }

        else if (type.equalsIgnoreCase("STANDALONE")) {
            if(kxyServer.m_trace) kxyServer.m_stderr.println("Standalone Nested message");
            // Standalone nested content becomes XML text in UTF-8. Here, unlike
            // getMessageDataToXML, the XML declaration is kept.
            KxmMessage m = kxyXML.createXml("Message");
            m.set(msg);

            if(kxyServer.m_trace) kxyServer.m_stderr.println("Standalone field:\n" + kxyXML.writeField(msg));
            if(kxyServer.m_trace) kxyServer.m_stderr.println("Standalone Message:\n" + kxyXML.writeField(m));
            KxmMessage msg1 = getStandalone(m);
            if(kxyServer.m_trace) kxyServer.m_stderr.println("getStandalone Message:\n" + kxyXML.writeField(msg1));
            String s =  kxyXML.writeStringPrsp(msg1);
            if(kxyServer.m_trace)   kxyServer.m_stderr.println("String to be written:\n"+s);
            messageDataBytes = s.getBytes("UTF-8");
        }

        else {
           if(kxyServer.m_trace) kxyServer.m_stderr.println("Raw Nested message");

           KxmField f = msg;

           // For any other nested type, the stored bytes are read from the session or queue temp
           // file and passed to assembleData with the nested type and CCSID.
           byte[] buffer = kxySession.readMessage(kXY.m_duplicate ? m_queue.m_backend.m_session.m_tempFile : m_queue.m_tempFile,kXY.m_nestedDataOffset,kXY.m_nestedDataLength);
           messageDataBytes = assembleData(f, kXY.m_kxyNestedType,ccsid,buffer,kXY.m_isReplace,kXY,m_queue);
        }
    }
    catch (Throwable ex){
        // Failures are traced and then leave as a kxyException, as in the other helpers.
        kxyException.trace(ex);
        throw kxyException.fill(ex);
    }

    if(m_Ras1.isOn()) m_Ras1.ExitObject("getMessageDataBytes", messageDataBytes);
    return messageDataBytes;
}

	/**
	 * Turns the string form of fields back into message bytes: RAW_HEXA text is decoded from hex
	 * digits, and other text is encoded by CCSID, with kxyServer.m_ccsid listing the CCSIDs that
	 * take the UTF-8 path. message is read on the text path, so it must be non-null there; any
	 * failure is traced and rethrown as a kxyException.
	 */
	static public byte[] assembleData(KxmField fields, String msgType, int ccsid, byte[] data, boolean isReplace, kxyMessage message, kxyQueue queue) throws kxyException
	{
		if(m_Ras1.isOn()) m_Ras1.Entry("assembleData");
		byte[] rv = null;
		
		if (kxyServer.m_trace)
			kxyServer.m_stderr.println("Assembling raw message");

		try
		{
			// Trace only: a bare field is wrapped in a NestedMessage so it can be written out
			// whole.
			if (kxyServer.m_trace) {
				KxmMessage msg = ((fields instanceof KxmMessage) ? (KxmMessage)fields : kxyXML.createXml("NestedMessage"));
				if (!(fields instanceof KxmMessage)) msg.set(fields);
				kxyServer.m_stderr.println("Enter assembly:\n" + new String(msg.write()));
			}

			int length = fields.getNumOfFields();
			StringBuffer lineBuf = new StringBuffer(length * ((queue != null) ? queue.m_rawFieldSize : m_rawFieldSize));

			// This loop only traces each field; the text used below comes from fields.getString()
			// as a whole.
			for (int i = 0; i < length; i++)
			{
				KxmField f = fields.getField(i);
				
				if (kxyServer.m_trace)
					kxyServer.m_stderr.println("" + (i+1) + ":\n" + f.getString());
			}
			
			
			lineBuf.append(fields.getString());
            
            String tmpString = lineBuf.substring(0);
            
            if (kxyServer.m_trace)
                kxyServer.m_stderr.println("After append:\n" + tmpString);

			/*
			* Next check the type to map to.  If RAW_HEXA then the text
			* holds hexadecimal digits.
			*/

			if (msgType.equals("RAW_HEXA"))
			{
			    if(kxyServer.m_trace) kxyServer.m_stderr.println("isReplace: " + isReplace + ", origData is null: " + (data == null));
			    
				// With replace on and the previous bytes present, kxyEdit.fromHexaString receives
				// the old data, the new text and the CCSID together; otherwise the text is decoded
				// alone.
				if(isReplace && data != null)
				{
				    if(kxyServer.m_trace) kxyServer.m_stderr.println("Hexa text message");
					rv = kxyEdit.fromHexaString(data, tmpString, ccsid);
				}
				else
				{
				    if(kxyServer.m_trace) kxyServer.m_stderr.println("Hexa message");
					rv = kxyEdit.fromHexa(tmpString.substring(0));
				}
			}
			else
			{
                if(kxyServer.m_trace) kxyServer.m_stderr.println("Text message");
                if(message instanceof kxyJMSMessage) message.m_textData = tmpString;
				
				// Text
				// For MBCS Java data is encoded in UTF-8
                if(kxyServer.m_ccsid.contains("" + ccsid))
                {
                    if(kxyServer.m_trace) kxyServer.m_stderr.println("MBCS: " + ccsid + ", Converting a string to byte[] with encoding UTF-8");
                    // For MDR_RAW the string is written into an MQMessage with the target CCSID
                    // and read back: after writeString the data offset is the write position, so
                    // data2 is sized to exactly the bytes written. Any failure in that round trip
                    // falls back to UTF-8.
                    if(message.m_kxyType.equals("MDR_RAW"))
                    {
                        try
                        {
	                        MQMessage mqmsg = new MQMessage();
	                        mqmsg.characterSet = ccsid;
	                        mqmsg.writeString(tmpString);
	                        byte[] data2 = new byte[mqmsg.getDataOffset()];
	                        mqmsg.seek(0);
	                        mqmsg.readFully(data2);
	                        rv = data2;
                        }
                        catch (Throwable e)
                        {
                            rv = tmpString.getBytes("UTF-8");
                        }
                    }
                    else
                        rv = tmpString.getBytes("UTF-8");
                }
                
                else if(message.m_kxyType.equals("MDR_RAW") && ccsid != 0)
                {
                    // Non-MBCS MDR_RAW with a nonzero CCSID: the text is set on a translation
                    // message and written with the encoding from encodingOf. A CCSID of 0 or any
                    // other type falls to the platform default charset.
                    if(kxyServer.m_trace) kxyServer.m_stderr.println("Translating with CCSID: " + encodingOf(ccsid));
                    KxmMessage m = new KxmMessage(":CandleInternal.MessageEditor:MessageTranslation");
                    m.set(tmpString);
                    rv = m.write(new KxmEncoding("" + encodingOf(ccsid)));
                }
                else
                {
                    if(kxyServer.m_trace) kxyServer.m_stderr.println("Converting a string to byte[] with platform CCSID");
                    rv = tmpString.getBytes();
                }
			}
		}
		catch (Throwable e)
		{
			// Throwable covers checked and runtime failures alike, including a null message on the
			// text path.
			kxyException.trace(e);
			throw kxyException.fill(e);
		}
		if(m_Ras1.isOn()) m_Ras1.ExitObject("assembleData", rv);
		return rv;
	}


	/*
	* Build the actual byte[] data of the message.
	*/

	public byte[] getMessageData(kxyQueue queue) throws kxyException
	{
		// Returns m_writeData if set. Otherwise m_kxyType decides: raw types are rebuilt from
		// m_mdrMessage, m_strip returns the MessageData field, and other types are written out
		// whole. A null m_mdrMessage yields m_data. KxmException is mapped through
		// getKxmUserError, anything else through kxyException.fill.
		if(m_Ras1.isOn()) m_Ras1.Entry("getMessageData");
		byte[] rv = m_writeData;

		if (kxyServer.m_trace) {
			kxyServer.m_stderr.println("Getting the message data of message");
		}

		try
		{
			if (rv == null)
			{
				if (m_mdrMessage != null)
				{
					if (m_kxyType.equals("RAW_HEXA") || m_kxyType.equals("RAW_TEXT"))
					{
						if (kxyServer.m_trace) {
							kxyServer.m_stderr.println("Raw message");
						}
						
						// With no fields in m_mdrMessage, m_data is used as it stands.
						if(!m_mdrMessage.isEmpty()) // For MD record
						{
							if (kxyServer.m_trace) {
								kxyServer.m_stderr.println("Assembling Raw message");
							}
							rv = assembleData(m_mdrMessage, m_kxyType, m_CCSID, m_data, m_isReplace, this, queue);
							
							// Only the head was edited, so the untouched tail of m_data after
							// m_EditMsgExBytes is appended. Example: m_data of 10000 bytes,
							// m_EditMsgExBytes 4096 and rv of 4000 bytes give a buf of 4000 + 5904
							// = 9904 bytes. Clearing m_data and the flag keeps the tail from being
							// appended twice.
							if(m_isHugeRaw)
							{
								byte[] buf = new byte[rv.length + m_data.length - kxyServer.m_EditMsgExBytes];
								System.arraycopy(rv, 0, buf, 0, rv.length);
								System.arraycopy(m_data, kxyServer.m_EditMsgExBytes, buf, rv.length, m_data.length - kxyServer.m_EditMsgExBytes);
								m_data = null;
								m_isHugeRaw = false;
								rv = buf;
							}

							// restoreBigElement gets the assembled bytes and m_v_bigXMLElements;
							// its result is kept in m_hugeData as well as returned.
							if(m_isReplaceSuccess)
							{
								m_hugeData = restoreBigElement(rv, m_v_bigXMLElements);
								rv = m_hugeData;
							}
						}
						else
							rv = m_data;

						if (kxyServer.m_trace) {
							kxyServer.m_stderr.println("MessageData: " + new String(rv));
						}

						// RAW_TEXT only: a nonzero CCSID outside the m_ccsid list is translated by
						// round-tripping the text through a KxmMessage written with the encoding
						// from map; MBCS text was already encoded by assembleData.
						if(!(m_kxyType.equals("RAW_HEXA")))
						{
						    if(m_CCSID != 0 && !kxyServer.m_ccsid.contains("" + m_CCSID))
						    {
						        if (kxyServer.m_trace) {
						            kxyServer.m_stderr.println("Translating with CCSID: " + map(m_CCSID, m_format, queue));
						        }
						        KxmMessage m = new KxmMessage(":CandleInternal.MessageEditor:MessageTranslation");
						        m.set(new String(rv));
						        rv = m.write(new KxmEncoding(map(m_CCSID, m_format, queue)));
						    }
						}
						
						if(m_originalData != null)
						{
							if (kxyServer.m_trace) {
								kxyServer.m_stderr.println("Restoring the original message");
							}
							
							// The region of m_originalData from m_dataOffset of length
							// m_dataLength is replaced by rv, keeping what lies before and after
							// it. Example: an original of 100 bytes, offset 10, length 20 and rv
							// of 25 bytes give 10 + 25 + 70 = 105 bytes. A null rv just removes
							// the region.
							int ll = (rv==null) ? 0: rv.length;

							// Byte splice when there is no text copy and the CCSID is not in the
							// UTF-8 list; otherwise the original is decoded as UTF-8 and offset
							// and length count characters, not bytes.
							if(m_textData == null && !kxyServer.m_ccsid.contains("" + m_CCSID)) 
							{
								m_data = new byte[m_originalData.length - m_dataLength + ll];
							
								int idx = 0;
								if(m_dataOffset != 0)
								{
									System.arraycopy(m_originalData, 0, m_data, 0, m_dataOffset);
									idx = m_dataOffset;
								}
							
								if(rv != null)
								{
									System.arraycopy(rv, 0, m_data, idx, rv.length);
									idx += rv.length;
								}
							
								if(m_dataOffset + m_dataLength < m_originalData.length)
								{
									System.arraycopy(m_originalData, m_dataOffset + m_dataLength, m_data, idx, (m_originalData.length - m_dataOffset - m_dataLength));
								}
							}
							else      
							{                    
								String textData = new String(m_originalData, "UTF-8");
							    String line = "";
							    
							    if(m_dataOffset != 0)
							    {
							        line += textData.substring(0, m_dataOffset);
							    }
							    
							    if(rv != null)
							    {
							        line += new String(rv, "UTF-8");
							    }
							    
							    if(m_dataOffset + m_dataLength < textData.length())
								{
							        line += textData.substring(m_dataOffset + m_dataLength);
								}
							    
							    // The spliced text replaces m_textData only when a text copy
							    // already existed.
							    if(m_textData != null) m_textData = line;
							    
							    m_data = line.getBytes("UTF-8");
							}
							// m_data now holds the spliced whole message, and that is what is
							// returned.
							rv = m_data;
						}
					}
					else if (m_strip)
					{
						if (kxyServer.m_trace) {
							kxyServer.m_stderr.println("We strip the message");
						}
						rv = m_mdrMessage.getField("MessageData").getByteArray();
					}
					else
					{
							// Non-raw types with a nonzero CCSID, other than STANDALONE and
							// MDR_XML, are written with the encoding from map and m_byteOrder,
							// preferring the system message when present.
							if (m_CCSID != 0 && !(m_kxyType.equalsIgnoreCase("STANDALONE")) && !(m_kxyType.equalsIgnoreCase("MDR_XML")))
							{
								if (kxyServer.m_trace) {
									kxyServer.m_stderr.println("MDR_RAW message");
								}
								
								if (m_mdrSystemMessage != null)
								{
									if (kxyServer.m_trace) {
										kxyServer.m_stderr.println("Writing from system message");
									}
									rv = m_mdrSystemMessage.write(new KxmEncoding(map(m_CCSID, m_format, queue), m_byteOrder));
								}
								else
								{
									if (kxyServer.m_trace) {
										kxyServer.m_stderr.println("Writing from MDR message with byte order: " + m_byteOrder);
									}

									rv = m_mdrMessage.write(new KxmEncoding(map(m_CCSID, m_format, queue), m_byteOrder));
								}
							}
							// Otherwise write the MDR message
							else 						
							{
								// Same write as above when a system message exists; otherwise the
								// message type decides the writer.
								if (m_mdrSystemMessage != null)
								{
									if (kxyServer.m_trace) {
										kxyServer.m_stderr.println("Writing from system message, CCSID: " + map(m_CCSID, m_format, queue) + ", ByteOrder: " + m_byteOrder);
									}
									rv = m_mdrSystemMessage.write(new KxmEncoding(map(m_CCSID, m_format, queue), m_byteOrder));
								}
								else
								{
									if (kxyServer.m_trace) {
										kxyServer.m_stderr.println("Writing from standalone message");
									}
									if(m_kxyType.equalsIgnoreCase("STANDALONE"))
									{
										KxmMsgWriteOptions opt = new KxmMsgWriteOptions(2);
										// An empty m_xmlEncoding keeps the writer's default
										// encoding; m_xmlEncoding must be non-null here.
										if(!m_xmlEncoding.equals(""))
											opt.setEncoding(new KxmEncoding(m_xmlEncoding));
										
										// After a successful replace that kept big elements aside,
										// the written XML is passed through restoreBigElement.
										if(m_isReplaceSuccess && m_hugeData != null)
										{
											KxmMsgWriteOptions opts = new KxmMsgWriteOptions(2);
											if(!m_xmlEncoding.equals(""))
												opts.setEncoding(new KxmEncoding(m_xmlEncoding));
									
											byte[] data = m_mdrMessage.write(opt);
											m_hugeData = restoreBigElement(data, m_v_bigXMLElements);
											rv = m_hugeData;
										}
										else
											rv = m_mdrMessage.write(opt);
									}
									else
									{
										if(kxyServer.m_trace) kxyServer.m_stderr.println("Writing from MDR_XML message");
										rv = kxyXML.writePrsp(m_mdrMessage);
									}
								}
							}
						
					}
				}
				else
				{
					if (kxyServer.m_trace) {
						kxyServer.m_stderr.println("Raw data for MessageData");
					}
					
					// With no parsed message, the raw data is returned as held, which may be null.
					rv = m_data;
				}
			}
		}
		catch (KxmException e)
		{
			throw getKxmUserError(e);
		}
		catch (Throwable e)
		{
			kxyException.trace(e);
			throw kxyException.fill(e);
		}
		if(m_Ras1.isOn()) m_Ras1.ExitObject("getMessageData", rv);
		return rv;
	}
	
	/*
	 * Search a given column value for String.
	 */
	public int find(String column, String searchStr, int from, boolean ignore, boolean isPSP) throws kxyException
	{
		// Scans the column value, or the header value when isPSP, for searchStr starting at from,
		// and returns the first match index or -1; ignore makes the comparison case-insensitive. A
		// null value returns -1.
		if(m_Ras1.isOn()) m_Ras1.Entry("find");
		int rv = -1;
		
		String colValue = null;
		
		Object self = null;
		
		try {
		if(kxyServer.m_trace) kxyServer.m_stderr.println("Column name: " + column);
		if(isPSP)
		    colValue = getHeaderValue(column);
		else
		    colValue = getColumnValue(column);

		if (colValue != null)
		{
			if(m_Ras1.isOn())
				m_Ras1.PrintString("Column value: " + colValue);
			/*
			 * Find the substring.
			 */
			int len = colValue.length() - searchStr.length() + 1;
			// len is the count of start positions where searchStr still fits; if searchStr is
			// longer than the value, len is at most 0 and nothing matches. Example: value ABCABC,
			// searchStr BC and from 2 give len 5; positions 2 and 3 fail and 4 matches, so 4 is
			// returned.
			int strsize = searchStr.length();
			
			for (int i = from; i < len; i++)
			{
				if (colValue.regionMatches(ignore, i, searchStr, 0, strsize))
				{
					rv = i;
					break;
				}
			}
		}
		} catch(Throwable x) {
			kxyException.trace(x);
			throw kxyException.fill(x);			
		}
		
		if(m_Ras1.isOn()) m_Ras1.ExitInt("find", rv);
		return rv;
	}

	/*
	 * Replace the text for given column.
	 */
	public int replace(String column, String replaceStr, String replaceTo, int from, boolean isPSP) throws kxyException
	{
		// Replaces replaceStr.length() characters at from with replaceTo and returns the cursor
		// just past the inserted text. The text at from is not compared with replaceStr, so from
		// must already point at it; a from outside the value makes substring throw, which comes
		// out as a kxyException.
		if(m_Ras1.isOn()) m_Ras1.Entry("replace");
		int rv = -1;

		String colValue  = null;
		
		Object self = null;
		try {
			// Runs only before the first change to this message, so saveColumnValue sees the
			// unmodified value.
			if(!m_isModified) saveColumnValue(column, isPSP);
			
			/*
			 * Get the column value.
			 */
			if(isPSP)
			    colValue = getHeaderValue(column);
			else
			    colValue = getColumnValue(column);

			/*
			 * If null then throw error.
			 */
			if(colValue == null)
				throw kxyException.format("KXY_ERR_COLUMN",column);

			/*
			 * Create the new string with replace.
			 */ 
			if(kxyServer.m_trace) kxyServer.m_stderr.println("Value before replace: " + colValue);
			// Example: value ABCDEF, replaceStr CD, replaceTo xyz and from 2 give AB + xyz + EF =
			// ABxyzEF, and the returned cursor is 2 + 3 = 5.
			String tmp = colValue.substring(0, from);
			tmp += replaceTo;
			tmp += colValue.substring(from+replaceStr.length());
	
			/*
			 * Get the new cursor pos.
			 */
			rv = from + replaceTo.length();
			if(kxyServer.m_trace) kxyServer.m_stderr.println("Value after replace: " + tmp);

			/*
			 * Update the column.
			 */
			if(isPSP)
			    setHeaderValue(column, tmp);
			else
			    setColumnValue(column, tmp);
			
			m_isModified = true;
		}
		catch (Throwable x)
		{
			kxyException.trace(x);
			throw kxyException.fill(x);			
		}
		if(m_Ras1.isOn()) m_Ras1.ExitInt("replace", rv);
		return rv;
	}

	public String getHexaDecimal(String column, kxyQueue queue) throws kxyException
	{
		// Renders a nested data block, the raw data, the whole message or one field as hex digits.
		// Strings, byte arrays and nested data are converted directly; numbers and booleans are
		// first reduced to a long temp and a bit width size, then formatted by toHexString, with
		// size starting at 64 bits.
		if(m_Ras1.isOn()) m_Ras1.Entry("getHexaDecimal");
		String hexaDecimal = null;
		
		int size = 64;
		long temp = 0;
		
		try
		{
			// A column such as MessageData.MessageData walks m_nestedDescriptor one level per
			// token, reading that level's bytes from queue.m_tempFile at NestedDataOffset and
			// NestedDataLength, and the last level read wins. Any other token clears the result
			// and falls through to the branches below.
			if(m_mdrSystemMessage != null && column != null)
			{
				StringTokenizer st = new StringTokenizer(column, ".");
				
				KxmField nested = m_nestedDescriptor;
				
				while(st.hasMoreTokens())
				{
					String comp = st.nextToken();
					if(comp.equals("MessageData") && nested != null)
					{
						int offset = Integer.parseInt(nested.getField("NestedDataOffset").getString());
						int length = Integer.parseInt(nested.getField("NestedDataLength").getString());
						byte[] data = kxySession.readMessage(m_duplicate ? queue.m_backend.m_session.m_tempFile : queue.m_tempFile, offset, length);
						hexaDecimal = kxyEdit.toHexa(data);
						
						if(!nested.getField("NestedMessage").isEmpty())
							nested = nested.getField("NestedMessage");
						else
							nested = null;
					}
					else
					{
						hexaDecimal = null;
						break;
					}
				}
			}

			if(hexaDecimal != null)
			{
			}
			else if (m_mdrMessage == null)
			{
				// For huge raw data only the first m_EditMsgExBytes bytes are converted.
				if(m_isHugeRaw)
				{
					byte[] buf = new byte[kxyServer.m_EditMsgExBytes];
					System.arraycopy(m_data, 0, buf, 0, kxyServer.m_EditMsgExBytes);
					hexaDecimal = kxyEdit.toHexa(buf);
					buf = null;
				}
				else
					hexaDecimal = kxyEdit.toHexa(m_data);
			}
			else if (column == null)
			{
				// No column means the whole message, written from the system message when there is
				// one.
				if(m_mdrSystemMessage != null)
					hexaDecimal = kxyEdit.toHexa(m_mdrSystemMessage.write());
				else
					hexaDecimal = kxyEdit.toHexa(m_mdrMessage.write());
			}
			else
			{
				/*
				 * We are dealing with MD records.
				 */
				
				KxmField f = m_mdrMessage.getField(column);

				/*
				 * Make sure it worked.
				 */
				if (f.isEmpty())
				{
					throw kxyException.format("KXY_ERR_COLUMN",column);
				}

				/*
				 * Get the field.
				 */
				Object obj = f.getObject();

				/*
				 * String
				 */
				if (obj instanceof String)
				{
					hexaDecimal = kxyEdit.toHexa(((String) obj).getBytes());
				}
				else if(obj instanceof java.math.BigDecimal)
				{
					/*
					 * DECIMAL
					 */
					
					BigDecimal bd = (BigDecimal) obj;
					
					// Decimals are shown as the 64 bits of their double value, the same form
					// setHexaDecimal decodes.
					double d = bd.doubleValue();
					
					temp = Double.doubleToLongBits(d);
				}
				else if (obj instanceof java.math.BigInteger)
				{
					/*
					* BIG INTEGER
					*/
					BigInteger bi = (BigInteger) obj;
					temp = bi.longValue();
				}
				else if (obj instanceof Long)
				{
					/*
					* LONG.
					*/
					Long l = (Long) obj;
					// Example: 300 with type 102 gets size 16, so toHexString pads 12c to four
					// digits; -1 with type 100 keeps only the low two digits, ff.
					temp = l.longValue();
					// Numeric types of 1, 2 and 4 bytes.
					switch(f.getNumericType())
					{
					case 100:
					case 101:
					{
						size = 8;
						break;
					}
					case 102:
					case 103:
					{
						size = 16;
						break;
					}
					case 104:
					case 105:
					{
						size = 32;
						break;
					}
					}
				}
				else if (obj instanceof Double)
				{
					/*
					* DOUBLE.
					*/
					Double d = (Double) obj;
					temp = Double.doubleToLongBits(d.doubleValue());
				}
				else if (obj instanceof Float)
				{
					/*
					* FLOAT.
					*/
					Float f2 = (Float) obj;
					// The float's 32 bits go into temp while size stays at 64.
					temp = Float.floatToIntBits(f2.floatValue());
				}
				else if (obj instanceof byte[])
				{
					/*
					* byte[]
					*/
					byte[] data = (byte[]) obj;
					hexaDecimal = kxyEdit.toHexa(data);
				}
				else if (obj instanceof Boolean)
				{
					// A boolean becomes 1 or 0 in 8 bits, which is two digits.
					Boolean b = (Boolean) obj;
					if(b.booleanValue()) temp = 1;
					else temp = 0;
					size = 8;
				}
				else
				{
					throw kxyException.format("KXY_ERR_HEX_TYPE", obj.getClass().getName());
				}
			}
			
			// Only branches that produced no text reach here, so temp and size come from the
			// numeric or boolean cases.
			if(hexaDecimal == null)
				hexaDecimal = toHexString(temp, size);
		} 
		catch (Throwable x)
		{
			kxyException.trace(x);
			throw kxyException.fill(x);
		}
		if(m_Ras1.isOn()) m_Ras1.ExitString("getHexaDecimal", hexaDecimal);
		return hexaDecimal;  
	}

	public void setHexaDecimal(KxmField fields) throws kxyException
	{
		// Applies one Field/Value pair, or each pair of an array; a zero-length array is treated
		// as a single entry and its own Field and Value are read.
		if(m_Ras1.isOn()) m_Ras1.Entry("setHexaDecimal(KxmField)");
		try
		{
			int length = 0;
			if (fields.isArray() && (length = fields.getArrayLen()) > 0)
			{
				for(int i = 0; i < length; i++)
				{
					setHexaDecimal(fields.at(i).getField("Field").getString(),
							   fields.at(i).getField("Value").getString());
				}
			}
			else
			{
				setHexaDecimal(fields.getField("Field").getString(),
									fields.getField("Value").getString());
			}
      	}
		catch (Throwable x)
		{
			kxyException.trace(x);
			throw kxyException.fill(x);
		}
		if(m_Ras1.isOn()) m_Ras1.ExitVoid("setHexaDecimal(KxmField)");
	}
	public void setHexaDecimal(String column, String hexValue) throws kxyException
	{
		// Reverse of getHexaDecimal: with no parsed message the hex replaces m_data, and with no
		// column the whole message is rebuilt from the decoded bytes, using m_MDRFormat when set.
		// Otherwise the type of the field's current value chooses how the hex is decoded.
		if(m_Ras1.isOn()) m_Ras1.Entry("setHexaDecimal(String, String)");
		
		try
		{
			if (m_mdrMessage == null)
			{
				m_data = kxyEdit.fromHexa(hexValue);
			}
			else if (column == null)
			{
				if (m_MDRFormat != null)
				{
					m_mdrMessage = new KxmMessage(m_MDRFormat, kxyEdit.fromHexa(hexValue));
				}
				else
				{
					m_mdrMessage = new KxmMessage(kxyEdit.fromHexa(hexValue));
				}
			}
			else
			{
				/*
				 * We are dealing with MD records.
				 */
				
				KxmField f = m_mdrMessage.getField(column);

				/*
				 * Make sure it worked.
				 */
				if (f.isEmpty())
				{
					throw kxyException.format("KXY_ERR_COLUMN",column);
				}

				/*
				 * Get the field.
				 */

				Object obj = f.getObject();

				// String bytes are decoded with the platform default charset, the same one
				// getBytes() uses in getHexaDecimal.
				if(obj instanceof String) {
					f.set(new String(kxyEdit.fromHexa(hexValue)));
				}
				else if(obj instanceof java.math.BigDecimal)
				{
					/*
					 * DECIMAL
					 */

					double d = Double.longBitsToDouble(new BigInteger(hexValue,16).longValue());

					// The hex is read as IEEE double bits, and new BigDecimal(double) keeps the
					// exact binary value, so 3fb999999999999a yields
					// 0.1000000000000000055511151231257827021181583404541015625 rather than 0.1.
					BigDecimal bd = new BigDecimal(d);
					f.set(bd);
				}
				else if (obj instanceof java.math.BigInteger)
				{
					/*
					* BIG INTEGER
					*/

					BigInteger bi = new BigInteger(hexValue,16);
					f.set(bi);
				}
				else if (obj instanceof Long)
				{
					/*
					* LONG.
					*/					

					f.set(new BigInteger(hexValue,16).longValue());
				}
				else if (obj instanceof Double)
				{
					/*
					* DOUBLE.
					*/

					f.set(Double.longBitsToDouble(new BigInteger(hexValue,16).longValue()));
				}
				else if (obj instanceof Float)
				{
					/*
					* FLOAT.
					*/
					f.set(new Float(Float.intBitsToFloat(new BigInteger(hexValue,16).intValue())));
				}
				else if (obj instanceof byte[])
				{
					/*
					* byte[]
					*/
					byte[] bytes = kxyEdit.fromHexa(hexValue);
					f.set(bytes);
				}
				else if (obj instanceof Boolean)
				{
					// Only the first decoded byte counts: 00 gives false, and any other value
					// gives true.
					byte[] bytes = kxyEdit.fromHexa(hexValue);
					Boolean b;
					if(bytes[0] == 0) b = new Boolean(false);
					else b = new Boolean(true);
					f.set(b);
				}
				else
				{
					throw kxyException.format("KXY_ERR_HEX_TYPE", obj.getClass().getName());
				}
			}
		}
		catch (Throwable x)
		{
			kxyException.trace(x);
			throw kxyException.fill(x);
		}
		if(m_Ras1.isOn()) m_Ras1.ExitVoid("setHexaDecimal(String, String)");
	}
	
	public static String toHexString(long value, int length) throws kxyException
	{
		// length arrives in bits and is turned into a count of hex digits; shorter results are
		// left-padded from kxyEdit.m_hexaPad, and longer ones keep only the low-order digits.
		// Example: value -1 with length 8 gives ffffffffffffffff from Long.toHexString, cut to ff;
		// value 10 with length 16 gives a, padded to four digits.
		if(m_Ras1.isOn()) m_Ras1.Entry("toHexString");
		String hexaDecimal = null;

		length = length / 4;
		try
		{
			hexaDecimal = Long.toHexString(value);
			int len = hexaDecimal.length();
			
			if(len < length)
				hexaDecimal = kxyEdit.m_hexaPad.substring(0, length - len) + hexaDecimal;
			else if(len > length)
				hexaDecimal = hexaDecimal.substring(len - length);
		}
		catch (Throwable x)
		{
			kxyException.trace(x);
			throw kxyException.fill(x);
		}
		if(m_Ras1.isOn()) m_Ras1.ExitString("toHexString", hexaDecimal);
		return hexaDecimal;
	}

   /**
    * Sets the fields of the MDR message from a collection of element names and their
    * string values.
    * 
    * @param data
    *           a collection of element names and values
    */
   public void setData(Hashtable data) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("setData");

      // Each key must name a field of m_mdrMessage, and its value must be a String.
      Enumeration elements = data.keys();

      try
      {
         // Treat SystemMessage first and separately
         if (m_mdrMessage != null && m_format != null
               && kxyMQSeriesMessage.m_systemFormats.contains(m_format.trim()))
         {
            // The current MDR content is copied into a fresh SystemMessage tree, which then
            // replaces m_mdrMessage; m_kxyNestedType must be non-null at this point.
            KxmMessage m = kxyXML.createXml("SystemMessage");

            m.set(m_mdrMessage);

            m_mdrMessage = m;

            // For RAW_TEXT, the MessageData string becomes a message built from its own bytes and
            // is stored whole. Both nested types return at once, skipping the element loop and the
            // exit trace. Any other nested type falls through, and the loop below fills the
            // SystemMessage.
            if (m_kxyNestedType.equalsIgnoreCase("RAW_TEXT"))
            {
               m = new KxmMessage(((String) data.get("MessageData")).getBytes());
               m_mdrMessage.getField("MessageData").set(m);

               return;
            }
            else if (m_kxyNestedType.equalsIgnoreCase("STANDALONE"))
            {
               m = new KxmMessage(((String) data.get("MessageData")).getBytes());
               // STANDALONE stores only the doc() field of the parsed bytes rather than the whole
               // message.
               m_mdrMessage.getField("MessageData").set(m.getField("doc()"));

               return;
            }
         }
         if (m_mdrMessage != null)
         {
            while (elements.hasMoreElements())
            {
               String elementName = (String) elements.nextElement();

               // Keys come in hash order, so a failure partway leaves some fields set and the rest
               // untouched.
               KxmField field = m_mdrMessage.getField(elementName);

               // Types 1, 3 and 4 take the string as given. Type 2 parses it as a decimal int, so
               // a value such as "12a" raises NumberFormatException. Any other type code is
               // rejected with a Throwable, which the catch turns into a kxyException.
               switch (field.getType())
               {
                  case 1:
                  case 3:
                  case 4:
                  {
                     field.set((String) data.get(elementName));
                     break;
                  }
                  case 2:
                  {
                     field.set(Integer.parseInt(((String) data.get(elementName))));
                     break;
                  }
                  default:
                  {
                     throw new Throwable("Not yet supported type: <"
                           + field.getType() + ">");
                  }
               }
            }
         }
      }
      catch (Throwable t)
      {
         // Every failure, including the unsupported-type Throwable, is traced and rethrown through
         // kxyException.fill.
         kxyException.trace(t);
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("setData");
   }

   /**
    * Converts a message given in MDR into a basic MDR raw object with length mapped to
    * the raw field size of a backend.
    * 
    */
   public void convertToRaw(kxyQueue queue) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("convertToRaw");

      try
      {
         if (m_mdrMessage != null)
         {
            // The current MDR message must hold a String as its object; it is then replaced by an
            // empty Message tree that receives the chunks.
            String message = (String) m_mdrMessage.getObject();

            m_mdrMessage = kxyXML.createXml("Message");

            // Spread over many raw fields
            int length = message.length();
            // The chunk count is the ceiling of the length divided by queue.m_rawFieldSize, not by
            // the static m_rawFieldSize. With a size of 100 and a 250-character message, 250/100 =
            // 2, plus one for the remainder, gives 3.
            int numberOfElements = length / queue.m_rawFieldSize;

            if (length % queue.m_rawFieldSize != 0)
               numberOfElements++;

            for (int i = 0; i < numberOfElements; i++)
            {
               int offset = (i * queue.m_rawFieldSize);

               int size = queue.m_rawFieldSize;

               // Only the last chunk is shortened: in the example it starts at offset 200 and gets
               // 250 - 200 = 50 characters.
               if ((offset + size) > length)
                  size = length - offset;

               int next = (i * queue.m_rawFieldSize);
               // Field names carry one-based inclusive positions, so the example yields
               // Bytes1-100, Bytes101-200 and Bytes201-250; an empty string produces no fields.
               String fieldName = "Bytes" + (next + 1) + "-" + (next + size);

               m_mdrMessage.getField(fieldName).set(
                     message.substring(offset, offset + size));
            }
         }
      }
      catch (Throwable t)
      {
         kxyException.trace(t);
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("convertToRaw");
   }

   /**
    * Displays the metadata of a message in MDR as nested tags.
    * 
    * @param spaces
    *           the indentation of each metadata
    * @param field
    *           the MDR field
    * @param gid
    *           the tag name of the field
    */
   public void displayMDR(String spaces, KxmField field, String gid) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("displayMDR");

      try
      {
         // An array prints each element with the array's own name as the tag and at the same
         // indentation, so repeated elements appear as sibling tags.
         if (field.isArray())
         {
            int upperBound = field.getArrayLen();

            for (int i = 0; i < upperBound; i++)
               displayMDR(spaces, field.at(i), field.getName());
         }
         else
         {
            int numberOfFields;

            // Only a group with at least one field opens a nested block; a group without fields is
            // treated like a leaf below.
            if (field.isGroup() && (numberOfFields = field.getNumOfFields()) > 0)
            {
               // A null gid, as display passes for the top level, prints the children without an
               // enclosing tag.
               if (gid != null)
                  kxyServer.m_stderr.println(spaces + "<" + gid + ">");

               // Children are indented two spaces more than their group and are tagged with their
               // own names.
               for (int i = 0; i < numberOfFields; i++)
                  displayMDR(spaces + "  ", field.getField(i), field.getField(i)
                        .getName());

               if (gid != null)
                  kxyServer.m_stderr.println(spaces + "</" + gid + ">");
            }
            else if (!field.isEmpty())
               kxyServer.m_stderr.println(spaces + "<" + gid + ">" + field.getString()
                     + "</" + gid + ">");
         }
      }
      catch (Throwable t)
      {
         kxyException.trace(t);
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("display");
   }

   /**
    * Displays the value of a message on the standard error stream.
    * 
    */
   public void display() throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("display");

      try
      {
         // The header prints the pending status and flag, the three lengths, the type and the
         // status, then the body inside braces.
         kxyServer.m_stderr.print("(Status: " + m_pendingStatus + ", ");
         kxyServer.m_stderr.print("StatusFlag: " + m_pendingFlag + ", ");
         kxyServer.m_stderr.print("Length: " + m_length + ", ");
         kxyServer.m_stderr.print("Original length: " + m_originalLength + ", ");
         kxyServer.m_stderr.print("Remaining length: " + m_remainingLength + ", ");
         kxyServer.m_stderr.println("Type: " + m_kxyType + ", ");
         kxyServer.m_stderr.println("Status: " + m_kxyStatus + ")");
         kxyServer.m_stderr.println("{");

         if (m_mdrMessage != null)
         {
            try
            {
               // A system-format message prints no body, only the braces and the peek counters.
               if (!kxyMQSeriesMessage.m_systemFormats.contains(m_format))
               {
                  if (!kxyMQSeriesMessage.m_systemFormats.contains(m_format)
                        && (m_kxyType.equals("RAW_HEXA") || m_kxyType.equals("RAW_TEXT")))
                  {
                     // Raw types print the reassembled native data as text, followed by the
                     // serialized MDR tree. MDR_XML prints only the serialized tree. Every other
                     // type prints the columns chosen by selectColumns as nested tags.
                     kxyServer.m_stderr.println(new String(assembleData(m_mdrMessage,
                           m_kxyType, m_CCSID, m_data, m_isReplace, this, null)));
                     kxyServer.m_stderr.print("\n"
                           + new String(m_mdrMessage.write()));
                  }
                  else if (m_kxyType.equals("MDR_XML"))
                     kxyServer.m_stderr.println(new String(m_mdrMessage.write()));
                  else
                     displayMDR("", selectColumns(), null);
               }
            }
            catch (Throwable t)
            {
               // A failure while printing the body is rethrown, as the outer catch does.
               kxyException.trace(t);
               kxyServer.m_stderr.println(t);
               throw kxyException.fill(t);
            }
         }
         else
         {
            Hashtable output = new Hashtable();

            // Without an MDR message, the raw form is printed. The lengths and variant format come
            // from the table handed to convertRaw, and any key it lacks prints as null.
            KxmMessage rawMessage = convertRaw(output, false, null);

            kxyServer.m_stderr.print("Length: " + output.get("MessageLength") + ", ");

            kxyServer.m_stderr.print("Original length: "
                  + output.get("OriginalMessageLength") + ", ");

            kxyServer.m_stderr.print("Remaining length: "
                  + output.get("RemainingMessageLength") + ", ");

            kxyServer.m_stderr.print("Variant format: " + output.get("pFormat") + ", ");

            kxyServer.m_stderr.print("Status: " + m_kxyStatus + "\n");

            kxyServer.m_stderr.print(new String(rawMessage.write()));
         }

         // Shows this message's place in the peek sequence, for example Message 3 from 10.
         kxyServer.m_stderr.println("}, " + "Message " + m_peeked + " from "
               + m_queueDepth);
      }
      catch (Throwable t)
      {
         kxyException.trace(t);
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("display");
   }

   /**
    * Gets the MDR format of a message: the real format of the first variant whose filter
    * matches the message data, otherwise the type followed by the format name.
    * 
    */
   public synchronized String getMDRFormat(String fileName, String type, byte[] data,
         kxyQueue queue) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("getMDRFormat");

      // Stays null until a variant's filter matches; a null value at the end selects the fallback
      // name.
      String variantFilterName = null;

      Hashtable databaseRequest = new Hashtable();

      KxmMessage variants;

      try
      {
         // Cached variants in m_variants take precedence over the data store lookup.
         if (m_variants != null)
            variants = m_variants;
         else
         {
            // Get the variants of the format from the data store
            databaseRequest.put("Format", type + ":" + fileName);

            variants = kxyDS.getVariants(databaseRequest);
         }
         if (!variants.isEmpty())
         {
            int fields = variants.getNumOfFields();

            for (int i = 0; i < fields; i++)
            {
               KxmField variant = variants.getField(i);

               // Only variants whose @Format equals type:fileName, ignoring case, are considered.
               if (variant.getField("@Format").getString().equalsIgnoreCase(
                     type + ":" + fileName))
               {
                  String filterName = variant.getField("@Filter").getString();

                  KxmField filter;

                  // The filter comes from the cached m_filters by name, or else from the first
                  // field of a data store query by name.
                  if (m_filters != null)
                     filter = m_filters.getField(filterName);
                  else
                  {
                     databaseRequest = new Hashtable();

                     databaseRequest.put("Name", filterName);

                     KxmMessage xmlFilters = kxyDS.getFilters(databaseRequest);

                     filter = xmlFilters.getField(0);
                  }
                  // A variant with an empty filter is never chosen.
                  if (!filter.isEmpty())
                  {
                     String booleanCondition = filter.getField("@Expr").getString();

                     try
                     {
                        String occurs = variant.getField("@Format").getString();

                        // The message data is decoded under the variant's format, using the mapped
                        // CCSID and m_byteOrder, and the filter's @Expr is evaluated against the
                        // result.
                        KxmBoolCond kxmBoolCond = new KxmBoolCond(occurs,
                              booleanCondition);

                        KxmMessage kxmMessage = new KxmMessage(data, occurs,
                              2, new KxmEncoding(map(m_CCSID, m_format,
                                    queue), m_byteOrder));

                        // Use the variant whose filter matches the message data
                        if (kxmBoolCond.evaluate(kxmMessage))
                        {
                           if (kxyServer.m_trace)
                           {
                              kxyServer.m_stderr.print("KxmBoolCond("
                                    + variant.getField("@Format").getString() + ", "
                                    + booleanCondition + ")");

                              kxyServer.m_stderr.println(", Result: " + true + "\n");
                           }
                           // The first matching variant wins: its @RealFormat is returned and the
                           // loop stops, so list order decides between overlapping filters.
                           variantFilterName = variant.getField("@RealFormat")
                                 .getString();
                           
                           m_variantFilter = new Hashtable();
                           m_variantFilter.put("Format", occurs);
                           m_variantFilter.put("Filter", filter.getName());
                           break;
                        }
                        else if (kxyServer.m_trace)
                        {
                           kxyServer.m_stderr.print("KxmBoolCond("
                                 + variant.getField("@Format").getString() + ", "
                                 + booleanCondition + ")");

                           kxyServer.m_stderr.println(", Result: " + false + "\n");
                        }
                     }
                     catch (Throwable t)
                     {
                        // A failure while decoding or evaluating one variant is only traced, and
                        // the search moves on to the next variant.
                        kxyException.trace(t);
                     }
                  }
               }
            }
         }
         // With no match, the result is type:fileName; for example, type FMT and fileName ABC give
         // FMT:ABC.
         if (variantFilterName == null)
         {
            if (type != null)
               variantFilterName = type;

            variantFilterName += ":" + fileName;
         }
      }
      catch (Throwable t)
      {
         // Failures outside the per-variant try, such as a failed data store query, propagate as
         // kxyException.
         kxyException.trace(t);
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitString("getMDRFormat", variantFilterName);

      return variantFilterName;
   }

   /**
    * Parses the XML content of a message and returns its MDR format, built from the given
    * format, possibly extended with the backend name, and the name of the XML document.
    * Returns null if no MDR can be applied to the message.
    * 
    */
   public synchronized String getXMLFormat(byte[] data, String format, kxyQueue queue)
         throws kxyException
   {

      if (m_Ras1.isOn())
         m_Ras1.Entry("getXMLFormat");

      // The result starts as the caller's format and may gain a backend extension.
      String fullyQualifiedFormat = format, xmlFormat = null;

      try
      {
         // Extend the format with the backend name, only if the message format is not
         // empty and the queue contains the extended format
         if (!(m_format.trim().equals("")))
         {
            // m_format must be non-null. With format XML, a backend named QM.1 and m_format MYFMT,
            // the extension is .QM$dt$1 and the queue is asked whether it holds XML.QM$dt$1:MYFMT;
            // only if it does does the prefix become XML.QM$dt$1.
            String extension = "." + convertFormatName(queue.m_backend.m_name);

            if (queue.containsFormat(format + extension + ":" + convertFormatName(m_format)))
               fullyQualifiedFormat += extension;
         }
         // The document name of the parsed XML supplies the last part of the result.
         String xmlStandalone = kxyXML.parseXmlPrsp(data).getXmlDocName();

         // Drop the namespace prefix of the document name
         int colon = xmlStandalone.lastIndexOf(":");

         // Everything after the last colon is kept, so ns:Order becomes Order, and the example
         // gives XML.QM$dt$1:Order. A name without a colon is kept whole, because lastIndexOf
         // returns -1.
         xmlFormat = fullyQualifiedFormat + ":" + xmlStandalone.substring(colon + 1);

         if (kxyServer.m_trace) kxyServer.m_stderr.println("Checking if we have an XML MDR in " + xmlFormat);
         
         // Building the message fails if the MDR does not apply
         if (m_CCSID == 0)
         {
            // A zero CCSID builds the message from the format name alone, with no explicit
            // encoding.
            if (kxyServer.m_trace) kxyServer.m_stderr.println("Using KxmMessage.FORMAT_NAME");  
            
            new KxmMessage(xmlFormat, data, 16);
         }
         else
         {
            // Otherwise the data is decoded with the mapped CCSID and m_byteOrder, as getMDRFormat
            // does.
            if (kxyServer.m_trace) kxyServer.m_stderr.println("Using KxmMessage.MDR, byteOrder=" + m_byteOrder + ", CCSID=" + map(m_CCSID, m_format, queue));  
            
            new KxmMessage(data, xmlFormat, 2,
                  new KxmEncoding(map(m_CCSID, m_format, queue), m_byteOrder));
         }
      }
      catch (Throwable t)
      {
         // Any failure, including a parse error or a null m_format, yields null rather than an
         // exception.
         kxyException.trace(t);

         xmlFormat = null;
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitString("getXMLFormat", xmlFormat);

      return xmlFormat;
   }

   /**
    * Converts a format name into an MDR format name, replacing each character of
    * {@code m_mdrChar} with its translation in {@code m_mdrTranslation}.
    * 
    */
   public static String convertFormatName(String fileName) throws kxyException
   {

      if (m_Ras1.isOn())
         m_Ras1.Entry("convertFormatName");

      // Each character of m_mdrChar gets one pass, in array order, over the result of the earlier
      // passes; a null name fails and is rethrown as kxyException.
      String mDRFormatName = fileName;

      try
      {
         for (int i = 0; i < m_mdrChar.length; i++)
         {
            // Leading character
            if (mDRFormatName.startsWith(m_mdrChar[i]))
               mDRFormatName = m_mdrTranslation[i] + mDRFormatName.substring(1);

            // Trailing character
            if (mDRFormatName.endsWith(m_mdrChar[i]))
               mDRFormatName = mDRFormatName.substring(0, mDRFormatName.length() - 1)
                     + m_mdrTranslation[i];

            // Leading and trailing characters are translated first because StringTokenizer drops
            // empty tokens at the ends; inner occurrences are then joined with the translation.
            // Consecutive characters collapse, so a..b becomes a$dt$b. MY.FMT* becomes MY$dt$FMT*
            // after the first pass and MY$dt$FMT$as$ after the last.
            StringTokenizer tokenizer = new StringTokenizer(mDRFormatName, m_mdrChar[i]);

            // One token or none means there was no inner occurrence, and the name is kept as it
            // is.
            if (tokenizer.countTokens() > 1)
            {
               mDRFormatName = tokenizer.nextToken();

               while (tokenizer.hasMoreTokens())
                  mDRFormatName += m_mdrTranslation[i] + tokenizer.nextToken();
            }
         }
      }
      catch (Throwable t)
      {
         kxyException.trace(t);
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitString("convertFormatName", mDRFormatName);

      return mDRFormatName;
   }

   /**
    * Maps the CCSID {@code ccsid} of a message to the code set used for its encoding: the
    * platform CCSID of the backend for the server's own CCSIDs, otherwise the mapped
    * value, or the CCSID itself when there is no mapping.
    * 
    */
   public static String map(int ccsid, String format, kxyQueue queue) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("map");

      // The CCSID is compared and looked up as its decimal string.
      String targetCCSID = ccsid + "";

      try
      {
         // CCSIDs listed in kxyServer.m_ccsid are replaced by the backend's platform CCSID. This
         // requires the queue's backend to be a kxyMQSeriesConnection; any other backend fails the
         // cast, which is rethrown as kxyException.
         if (kxyServer.m_ccsid.contains("" + ccsid))
            targetCCSID = ((kxyMQSeriesConnection) queue.m_backend).m_platformCCSID;
         else
         {
            // Other CCSIDs go through m_mapCS: an entry mapping "500" to "37" gives "37", and with
            // no entry the input string, such as "500", is returned unchanged.
            String newCCSID = ((String) kxyServer.m_mapCS.get(targetCCSID));

            if (newCCSID != null)
               targetCCSID = newCCSID;
         }
      }
      catch (Throwable t)
      {
         kxyException.trace(t);
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitString("map", targetCCSID);

      return targetCCSID;
   }

   /**
    * Return a CCSID encoding identifier given a particular CCSID.
    * 
    */
   public static int encodingOf(int ccsid) throws kxyException
   {

      if (m_Ras1.isOn())
         m_Ras1.Entry("encodingOf");

      int encoding = ccsid;

      try
      {
         // Unlike map, there is no platform substitution. An m_mapCS entry, if present, is parsed
         // as an int, and a non-numeric entry is rethrown as kxyException; without an entry, the
         // CCSID is returned as given.
         String strEncoding = (String) kxyServer.m_mapCS.get(ccsid + "");

         if (strEncoding != null)
            encoding = Integer.parseInt(strEncoding);
      }
      catch (Throwable t)
      {
         kxyException.trace(t);
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitInt("encodingOf", encoding);

      return encoding;
   }

   /**
    * Copies the message for a destination queue. The base implementation returns null.
    * 
    * @param destinationQueue
    *           destination queue where the message is copied to
    */
   public kxyMessage copy(kxyIQueue destinationQueue) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("copy");

      // No copy is produced here, so callers get null unless a subclass provides one.
      kxyMessage message = null;

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("copy", message);

      return message;
   }

   /**
    * Encodes the message as XML. The base implementation returns null.
    * 
    * @param isTransanctional
    *           it defines if the messge is transanctional or not
    * @param requests
    *           a sequence of XML requests
    * @param queue
    *           Backend queue
    */
   public Vector encodeXML(boolean isTransanctional, Vector requests, kxyQueue queue)
         throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("encodeXML");

      // Returns null, not an empty vector.
      Vector xmlMessages = null;

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("encodeXML", xmlMessages);

      return xmlMessages;
   }

   /**
    * Updates the control information of a message.
    * 
    */
   public void updateControl(kxyMessage message, String opID, kxyQueue backendQueue)
         throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("updateControl");

      // A null source message leaves this message unchanged.
      if (message != null)
      {
         try
         {
            // The pending status and m_isNew are always taken from the source.
            m_pendingStatus = message.m_pendingStatus;

            m_isNew = message.m_isNew;

            // Replacement data is taken only when the source reports a successful replace; the
            // vector and arrays are shared by reference, not copied.
            if (message.m_isReplaceSuccess)
            {
               m_isReplaceSuccess = message.m_isReplaceSuccess;
               m_v_bigXMLElements = message.m_v_bigXMLElements;
               m_hugeData = message.m_hugeData;
               m_data = message.m_data;
            }
            // A huge raw source also hands over m_data; if both flags are set, m_data ends up as
            // the same array either way.
            if (message.m_isHugeRaw)
            {
               m_isHugeRaw = message.m_isHugeRaw;
               m_data = message.m_data;
            }
         }
         catch (Throwable t)
         {
            kxyException.trace(t);
            throw kxyException.fill(t);
         }
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("updateControl");
   }

   /**
    * Returns whether or not a message body has a given type. The base implementation
    * returns false.
    * 
    */
   public boolean hasBodyType(String message) throws kxyException
   {

      if (m_Ras1.isOn())
         m_Ras1.Entry("hasBodyType");

      // Every body type gets false here, so getColumnValue never adds the Message. prefix unless a
      // subclass answers otherwise.
      boolean systemMessage = false;

      if (m_Ras1.isOn())
         m_Ras1.ExitBoolean("hasBodyType", systemMessage);

      return systemMessage;
   }

   public boolean isQueueMessage() throws kxyException
   {

      if (m_Ras1.isOn())
         m_Ras1.Entry("isQueueMessage");

      // Always false here.
      boolean isQueue = false;

      if (m_Ras1.isOn())
         m_Ras1.ExitBoolean("isQueueMessage", isQueue);

      return isQueue;
   }

   /**
    * Substitutes all the shorthand end tags set to nothing with the standard end tags in a
    * string.
    * 
    */
   public static String expandEndTag(String in) throws kxyException
   {

      if (m_Ras1.isOn())
         m_Ras1.Entry("expandEndTag");

      String end = in;

      int index;

      // Each pass rewrites the first remaining "/>", so the loop ends once none is left. The tag
      // name is the first whitespace-separated token after the nearest preceding "<", so <a
      // x='1'/> becomes <a x='1'></a>.
      while ((index = end.indexOf("/>")) != -1)
      {
         int start = end.lastIndexOf("<", index) + 1;

         String tagName = new StringTokenizer(end.substring(start, index))
               .nextToken();

         end = end.substring(0, index) + "></" + tagName + ">"
               + end.substring(index + 2);
      }
      if (m_Ras1.isOn())
         m_Ras1.ExitString("expandEndTag", end);

      return end;
   }

   /**
    * Returns the value of a message header. The base implementation returns null.
    * 
    */
   public String getHeaderValue(String column) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("getHeaderValue");

      // No header values exist here, so null is returned, and saveColumnValue saves null for
      // header columns.
      String value = null;

      if (m_Ras1.isOn())
         m_Ras1.ExitString("getHeaderValue", value);

      return value;
   }

   public void setHeaderValue(String column, String value) throws kxyException
   {
      // Does nothing beyond tracing, so restoreColumn leaves header columns as they are.
      if (m_Ras1.isOn())
         m_Ras1.Entry("setHeaderValue");

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("setHeaderValue");
   }

   /**
    * Returns the first child of a {@code KxmField} that does not carry the flag 0x40, as
    * a standalone XML message.
    * 
    * @param field
    *           <kbd>KxmField</kbd> representing the document
    */
   public static KxmMessage getStandalone(KxmField field) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("getStandalone");

      KxmMessage message = null;

      try
      {
         // Children are examined in order, and the first one with flag bit 0x40 clear is copied
         // into a new XML message named after it.
         for (int i = 0, numberOfFields = field.getNumOfFields(); i < numberOfFields; i++)
         {
            KxmField documentFOffer = field.getField(i);
            
            if ((documentFOffer.getFlags() & 0x40) == 0)
            {
               message = kxyXML.createXml(documentFOffer.getName());
               
               message.set(documentFOffer);
               
               break;
            }
         }
         // If no child qualifies, including when the field has no children, KXY_ERR_MSG is raised.
         if (message == null)
            throw kxyException.format("KXY_ERR_MSG");
         
      }
      catch (Throwable t)
      {
         kxyException.trace(t);
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("getStandalone", message);

      return message;
   }

   /**
    * Restore a specified message control value and the saved value of the column.
    * <p>
    * An {@code kxyException} is thrown when the executed code encounters any unexpected
    * error.
    * 
    * @param column
    *           Column to restore its value that was retrieved by the user
    * @param isHeaderColumn
    *           Indicates whether or not a column is a header column
    */
   public void restoreColumn(String column, boolean isHeaderColumn) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("restoreColumn");

      try
      {
         // Restores the status saved by saveColumnValue and sets the pending flag to "1" whatever
         // it was; calling this before saveColumnValue writes null values.
         m_pendingStatus = m_savePendingStatus;

         m_pendingFlag = "1";

         // The saved value goes back through the same kind of accessor it was read with, header or
         // body, as chosen by isHeaderColumn.
         if (isHeaderColumn)
            setHeaderValue(column, m_columnValue);
         else
            setColumnValue(column, m_columnValue);
      }
      catch (Throwable t)
      {
         kxyException.trace(t);
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("restoreColumn");
   }

   /**
    * Save a specified message control value and value of the column.
    * <p>
    * An {@code kxyException} is thrown when the executed code encounters any unexpected
    * error.
    * 
    * @param column
    *           Column value that was retrieved by the user
    * @param isHeaderColumn
    *           Indicates whether or not a column is a header column
    */
   public void saveColumnValue(String column, boolean isHeaderColumn)
         throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("saveColumnValue");

      try
      {
         // Saves the pending status and the current column value for a later restoreColumn, which
         // must be given the same column and isHeaderColumn.
         m_savePendingStatus = m_pendingStatus;

         if (isHeaderColumn)
            m_columnValue = getHeaderValue(column);
         else
            m_columnValue = getColumnValue(column);
      }
      catch (Throwable t)
      {
         kxyException.trace(t);
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("saveColumnValue");
   }

   /**
    * Returns the value of a column requested by the user, read from the raw message or,
    * if there is none, from the MDR message. Returns null if the column has no value.
    * 
    * <p>
    * An {@code kxyException} is thrown when the executed code encounters any unexpected
    * error.
    * 
    */
   public String getColumnValue(String column) throws kxyException
   {

      if (m_Ras1.isOn())
         m_Ras1.Entry("getColumnValue");

      String value = null;

      try
      {
         // The raw message is preferred, and the MDR message is used only when there is no raw
         // one; with neither, the call fails with KXY_ERR_NULL.
         KxmMessage message = m_rawMessage;

         if (message == null)
            message = m_mdrMessage;

         if (message == null)
            throw kxyException.format("KXY_ERR_NULL");

         // Stream and Map bodies nest their columns under Message, so the column Price is looked
         // up as Message.Price.
         if (hasBodyType("Stream") || hasBodyType("Map"))
            column = "Message." + column;

         if (kxyServer.m_trace)
            kxyServer.m_stderr.println("Column used: " + column);

         // The mode passed to getField is 1 for MDR_RAW and MDR_XML and 0 for every other type;
         // m_kxyType must be non-null.
         int searchInAll = 0;

         // MDR messages are searched in all fields, others by exact path
         if (m_kxyType.equalsIgnoreCase("MDR_RAW")
               || m_kxyType.equalsIgnoreCase("MDR_XML"))
         {
            if (kxyServer.m_trace)
               kxyServer.m_stderr.println("Searching in all");

            searchInAll = 1;
         }
         else
         {
            if (kxyServer.m_trace)
               kxyServer.m_stderr.println("Searching exact");
         }
         try
         {
            // A failed lookup is only traced, so a missing column returns null, just as an empty
            // one does.
            KxmField element = message.getField(column, searchInAll);

            if (!element.isEmpty())
            {
               value = element.getString();

               if (kxyServer.m_trace)
                  kxyServer.m_stderr.println("Column value: " + value);
            }
         }
         catch (Throwable e)
         {
            kxyException.trace(e);
         }
      }
      catch (Throwable t)
      {
         kxyException.trace(t);
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitString("getColumnValue", value);

      return value;
   }

    /**
     * Writes value into a named field of m_rawMessage, or of m_mdrMessage when there is no raw
     * tree. Stream and Map bodies get a "Message." prefix on the column name. MDR_RAW and MDR_XML
     * pass 1 as the getField mode, which the trace output labels as searching in all, against 0
     * (exact) otherwise.
     */
    public void setColumnValue(String column, String value) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("setColumnValue");
        int signal = 0;
        KxmMessage raw;

        raw = m_rawMessage;
        try {
            if (raw == null)
                raw = m_mdrMessage;

            // When both trees are null, the method throws KXY_ERR_NULL.
            if (raw == null)
                throw kxyException.format("KXY_ERR_NULL");

            if (hasBodyType("Stream") || hasBodyType("Map"))
                column = "Message." + column;

            if (kxyServer.m_trace)
                kxyServer.m_stderr.println("Column used: " + column);

            if (m_kxyType.equalsIgnoreCase("MDR_RAW") || m_kxyType.equalsIgnoreCase("MDR_XML")) {
                if (kxyServer.m_trace)
                    kxyServer.m_stderr.println("Searching in all");
                signal = 1;
            } else {
                if (kxyServer.m_trace)
                    kxyServer.m_stderr.println("Searching exact");
            }

            // Any failure here, including a missing field, is caught below and rethrown as a
            // kxyException.
            raw.getField(column, signal).set(value);
        } catch (Throwable exc) {
            kxyException.trace(exc);
            throw kxyException.fill(exc);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("setColumnValue");
    }

    /**
     * Replaces escape pairs in one left-to-right scan of the string. For example, a, backslash,
     * quote, b becomes a, quote, b.
     */
    public String replaceEscape(String input) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("replaceEscape");
        Object str = null;

        try {
            StringBuffer strBuff = new StringBuffer(input);

            // At each position the first matching escape pair is replaced, and the scan then
            // moves past the character just inserted, so it is never read again.
            int indx = 0;
            while (indx < strBuff.length() - 1) {
                for (int i = 0; i < m_escInput.length; i++) {
                    String oldValue = m_escInput[i];
                    String newValue = m_escOutput[i];
                    if (strBuff.substring(indx, indx + 2).equals(oldValue)) {
                        // Two characters are replaced by one.
                        strBuff.replace(indx, indx + 2, newValue);
                        break;
                    }
                }
                indx++;
            }

            str = strBuff.substring(0);
        } catch (Throwable exc) {
            kxyException.trace(exc);
            throw kxyException.fill(exc);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitString("replaceEscape", (String) str);
        return (String) str;
    }

    /**
     * The message matches unless the row filters fail. When a column filter table is given,
     * setColumnFilter must run first, since the result depends on the m_columnFilter it leaves
     * behind. With no row filters, the outcome is simply whether m_columnFilter is non-null.
     */
    public boolean matchFilters(Hashtable filters, Hashtable columnsFilter, kxyQueue anchor) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("matchFilters");

        boolean match = true;

        try {
            if (filters != null) {
                if (!evaluate(filters, anchor))
                    match = false;
            }

            if (columnsFilter != null) {
                setColumnFilter(columnsFilter);
                if (filters == null)
                    match = m_columnFilter != null;
                else if (!match && m_columnFilter != null) {
                    if (m_MDRFormat == null)
                        match = true;
                    else {
                        int indx = m_MDRFormat.lastIndexOf(':');
                        String key = m_MDRFormat.substring(indx + 1);
                        if (filters.get(key) == null)
                            match = true;
                    }
                }
            }

        } catch (Throwable exc) {
            kxyException.trace(exc);
            throw kxyException.fill(exc);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitBoolean("matchFilters", match);
        return match;
    }

    /**
     * Copies the CCSID, MDR and Type entries of updated into the nested descriptor, creating a
     * "Message" XML field first if none exists. Keys that are absent leave earlier values
     * untouched. MDR is mirrored into both nested format fields and Type into m_kxyNestedType, but
     * the CCSID goes only into the descriptor, not into m_CCSID.
     */
    public static void updateNestedValues(kxyMessage sql, Hashtable updated) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("updateNestedValues");

        try {
            if (kxyServer.m_trace)
                kxyServer.m_stderr.println("Updated table:\n" + updated);

            if (sql.m_nestedDescriptor == null)
                sql.m_nestedDescriptor = kxyXML.createXml("Message");

            String ccsid = (String) updated.get("CCSID");
            if (ccsid != null) {
                sql.m_nestedDescriptor.getField("CCSID").set(ccsid);
            }

            String nestedMDR = (String) updated.get("MDR");
            if (nestedMDR != null) {
                sql.m_nestedDescriptor.getField("MDR").set(nestedMDR);
                sql.m_pNestedFormat = nestedMDR;
                sql.m_nestedMDRFormat = nestedMDR;
            }

            String type = (String) updated.get("Type");
            if (type != null) {
                sql.m_nestedDescriptor.getField("Type").set(type);
                sql.m_kxyNestedType = type;
            }

            if (kxyServer.m_trace)
                kxyServer.m_stderr.println("Updated nested decriptor:\n" + kxyXML.writeField(sql.m_nestedDescriptor));

        } catch (Throwable exc) {
            kxyException.trace(exc);
            throw kxyException.fill(exc);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("updateNestedValues");
    }

    /**
     * Trims m_data to size when partial display is on and no decoded text is held. Text that is
     * both MQSTR and in a CCSID listed in kxyServer.m_ccsid is never trimmed here. Example: with a
     * field size of 100 and a count of 4, size is 400; a 1000-byte m_data becomes 400 bytes and
     * m_restBytes becomes 600.
     */
    public void trimBuffer(kxyQueue anchor) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("trimBuffer");
        System.currentTimeMillis();
        int size = anchor.m_rawFieldSize * anchor.m_rawFieldCount;

        try {
            if (m_enablePartial && m_data.length > size && m_textData == null && (!kxyServer.m_ccsid.contains("" + m_CCSID) || !m_format.equalsIgnoreCase("MQSTR"))) {
                byte[] temp;

                m_isComplete = false;
                m_length = size;
                m_restBytes = m_data.length - size;
                temp = new byte[size];
                System.arraycopy(m_data, 0, temp, 0, size);
                m_data = temp;
            }
        } catch (Throwable exc) {
            kxyException.trace(exc);
            throw kxyException.fill(exc);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("trimBuffer");
    }

    /**
     * String variant of trimBuffer. m_hugeData always keeps the whole input encoded in the
     * platform charset, before any trimming.
     */
    public String trimBuffer(String input, kxyQueue anchor) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("trimBuffer(String)");
        String ret = input;
        int size = anchor.m_rawFieldSize * anchor.m_rawFieldCount;
        boolean MDR = false;

        m_hugeData = ret.getBytes();
        try {

            // When the queue has an MDR and the input parses as XML, the string is returned whole,
            // because cutting it would break the document.
            if (anchor.m_MDR != null) {
                try {
                    kxyXML.parseXmlPrsp(input.getBytes("UTF-8"));
                    MDR = true;
                } catch (Throwable handler) {
                    kxyException.trace(handler);
                }
            }

            // The limit is compared with the character count, but m_restBytes counts UTF-8 bytes.
            // Example: 500 characters against a size of 400 returns the first 400, and m_restBytes
            // is 100 when the last 100 characters are ASCII, more when they are multibyte.
            if (!MDR && m_enablePartial && input.length() > size) {
                m_isComplete = false;
                m_length = size;
                m_restBytes = input.substring(size).getBytes("UTF-8").length;
                ret = input.substring(0, size);
            }

        } catch (Throwable exc) {
            kxyException.trace(exc);
            throw kxyException.fill(exc);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitString("trimBuffer(String)", ret);
        return ret;
    }

    /**
     * Does nothing beyond tracing here; getRestString calls it before reading the part that was
     * cut off.
     */
    public void entireMessage(kxyQueue anchor) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("entireMessage");

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("entireMessage");

    }

    /**
     * Replaces m_data with the m_dataOffset and m_dataLength slice of getRawString's result, so
     * later code sees only the selected column. Example: offset 2 and length 4 on "0A1B2C3D" give
     * "1B2C". A null raw string leaves everything unchanged. For RAW_TEXT, bytes are UTF-8 only
     * when the CCSID is listed; otherwise the platform charset is used.
     */
    public void entireColumn() throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("entireColumn");
        String tmp = null;

        try {
            tmp = getRawString();
            if (tmp != null) {
                // A non-null m_originalData makes setQueueMessage and setViewMessage swap views
                // even though m_isComplete may be true.
                m_originalData = new byte[0];
                tmp = tmp.substring(m_dataOffset, m_dataOffset + m_dataLength);

                if (m_kxyType.equalsIgnoreCase("RAW_TEXT")) {
                    if (m_textData != null) {
                        m_textData = tmp;
                        m_data = m_textData.getBytes("UTF-8");
                    } else if (kxyServer.m_ccsid.contains("" + m_CCSID))
                        m_data = tmp.getBytes("UTF-8");
                    else
                        m_data = tmp.getBytes();
                } else
                    m_data = tmp.getBytes();
            }
        } catch (Throwable exc) {
            kxyException.trace(exc);
            throw kxyException.fill(exc);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("entireColumn");
    }

    /**
     * Returns the whole payload as a string, or null when m_dataOffset is not below the byte
     * length. The slice is not applied here, only clamped: m_dataLength shrinks to the bytes left
     * and, for RAW_TEXT, to the characters left.
     */
    public String getRawString() throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("getRawString");
        String tmp = null;

        try {

            if (m_dataOffset < m_data.length) {
                if (m_dataLength > m_data.length - m_dataOffset)
                    m_dataLength = m_data.length - m_dataOffset;
                if (m_kxyType.equalsIgnoreCase("RAW_TEXT")) {
                    if (m_textData != null)
                        tmp = m_textData;
                    else if (kxyServer.m_ccsid.contains("" + m_CCSID))
                        tmp = new String(m_data, "UTF-8");
                    else
                        tmp = new String(m_data);
                    // Decoding can yield fewer characters than bytes. Example: 10 bytes decoding
                    // to 6 characters with offset 8 passes the byte check, but the length becomes
                    // 6 - 8 = -2, so null is returned.
                    if (m_dataLength > tmp.length() - m_dataOffset) {
                        m_dataLength = tmp.length() - m_dataOffset;
                        if (m_dataLength < 0)
                            tmp = null;
                    }
                } else {
                    // Every non-text type goes through kxyEdit.toHexaString over all of m_data
                    // with the message CCSID.
                    tmp = kxyEdit.toHexaString(m_data, m_CCSID);
                }
            }
        } catch (Throwable exc) {
            kxyException.trace(exc);
            throw kxyException.fill(exc);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitString("getRawString", tmp);
        return tmp;
    }

    /**
     * Returns what trimBuffer cut off, using the same size. For example, RAW_TEXT of 1000
     * characters with a size of 400 yields the last 600. For MDR types it returns null and instead
     * rebuilds the system message data. Complete messages, and MDR_RAW in an MQHRF or MQHRF2
     * format, are left alone.
     */
    public String getRestString(kxyQueue anchor) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("getRestString");
        String ret = null;
        int size = anchor.m_rawFieldSize * anchor.m_rawFieldCount;
        KxmMessage temp = null;
        boolean mhrf = (m_kxyType.equalsIgnoreCase("MDR_RAW") && (m_format.equalsIgnoreCase("MQHRF2") || m_format.equalsIgnoreCase("MQHRF")));

        try {

            if (!m_isComplete && !mhrf) {
                // temp keeps the system message as it stood before entireMessage, so that its
                // field can be extended afterwards.
                if (m_kxyType.equalsIgnoreCase("MDR_RAW"))
                    temp = m_mdrSystemMessage;

                entireMessage(anchor);

                if (m_kxyType.equalsIgnoreCase("RAW_TEXT")) {
                    if (m_textData != null)
                        ret = m_textData.substring(size);
                    else if (kxyServer.m_ccsid.contains("" + m_CCSID))
                        ret = new String(m_data, "UTF-8").substring(size);
                    else
                        ret = new String(m_data).substring(size);
                } else if (m_kxyType.equalsIgnoreCase("RAW_HEXA"))
                    ret = kxyEdit.toHexaString(m_data, m_CCSID).substring(size);
                else {
                    byte[] tail;
                    byte[] ext;
                    String field = "MessageData";
                    if (m_format.equals("MQHRF2") || m_format.equals("MQHRF"))
                        field = "ValueData";

                    // The last m_restBytes bytes come from the current system message. Example: a
                    // 1000-byte field with m_restBytes of 600 yields bytes 400 to 999.
                    ext = m_mdrSystemMessage.getField(field).getByteArray();
                    tail = new byte[m_restBytes];
                    System.arraycopy(ext, ext.length - m_restBytes, tail, 0, m_restBytes);

                    ext = temp.getField(field).getByteArray();
                    // The tail is appended after temp's field bytes; temp then becomes the system
                    // message holding the joined data.
                    byte[] full = new byte[ext.length + tail.length];
                    System.arraycopy(ext, 0, full, 0, ext.length);
                    System.arraycopy(tail, 0, full, ext.length, tail.length);

                    m_mdrSystemMessage = temp;
                    m_mdrSystemMessage.getField(field).set(full);
                }
            }
        } catch (Throwable exc) {
            kxyException.trace(exc);
            throw kxyException.fill(exc);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitString("getRestString", ret);
        return ret;
    }

    /**
     * Gives this incomplete message its own copy of originMsg's full bytes in the session temp
     * file. A duplicate origin already lives in that file, so its offset is reused. Otherwise the
     * bytes are read from the queue's temp file and appended, and the returned offset is stored.
     * m_fileLength is left as it is.
     */
    public void copyPartialMessage(kxyMessage originMsg, kxyQueue anchor) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("copyPartialMessage");

        try {
            if (m_isComplete != true) {
                if (originMsg.m_duplicate)
                    m_fileOffset = originMsg.m_fileOffset;
                else {
                    byte[] temp = kxySession.readMessage(anchor.m_tempFile, originMsg.m_fileOffset, originMsg.m_fileLength);
                    m_fileOffset = kxySession.writeMessage(anchor.m_backend.m_session.m_tempFile, temp);
                }
            }
        } catch (Throwable exc) {
            kxyException.trace(exc);
            throw kxyException.fill(exc);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("copyPartialMessage");
    }

    /**
     * Switches to the full message. An incomplete message, or one with m_originalData, is reloaded
     * from the temp file chosen by m_duplicate, the same file copyPartialMessage wrote. A complete
     * STANDALONE message instead has its tree converted by getStandalone, keeping the original in
     * m_xmlMessage.
     */
    public void setQueueMessage(kxyQueue anchor) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("setQueueMessage");

        try {
            if (!m_isComplete || m_originalData != null) {
                File file;
                byte[] temp;

                if (m_duplicate)
                    file = anchor.m_backend.m_session.m_tempFile;
                else
                    file = anchor.m_tempFile;

                temp = kxySession.readMessage(file, m_fileOffset, m_fileLength);

                // For MDR_RAW, the trimmed trees are parked, and the full bytes are parsed into
                // fresh m_mdrMessage and m_mdrSystemMessage.
                if (m_kxyType.equals("MDR_RAW")) {
                    m_xmlMessage = m_mdrMessage;
                    m_partialSystemMessage = m_mdrSystemMessage;
                    m_mdrMessage = null;
                    m_mdrSystemMessage = null;
                    // Partial mode is switched off so the re-parse is not trimmed again, then set
                    // back to true whatever its earlier value was.
                    m_enablePartial = false;
                    parseMessage(anchor, anchor.m_MDR, temp);
                    m_enablePartial = true;
                } else {
                    // For other types the trimmed bytes and text are kept, and the full bytes are
                    // decoded as UTF-8 into m_textData only when text was already held.
                    m_partialData = m_data;
                    m_data = temp;
                    if (m_textData != null) {
                        m_partialText = m_textData;
                        m_textData = new String(m_data, "UTF-8");
                    }
                }
            } else if (m_kxyType.equalsIgnoreCase("STANDALONE")) {
                m_xmlMessage = m_mdrMessage;
                m_mdrMessage = getStandalone(m_xmlMessage);
            }

        } catch (Throwable exc) {
            kxyException.trace(exc);
            throw kxyException.fill(exc);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("setQueueMessage");
    }

    /**
     * Reverses setQueueMessage by restoring the parked trees, bytes or text. It tests the same
     * conditions, so these fields must not change between the two calls, or a different branch
     * would run.
     */
    public void setViewMessage() throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("setViewMessage");

        try {
            if (!m_isComplete || m_originalData != null) {
                if (m_kxyType.equals("MDR_RAW")) {
                    m_mdrMessage = m_xmlMessage;
                    m_mdrSystemMessage = m_partialSystemMessage;
                } else {
                    m_data = m_partialData;
                    m_partialData = null;
                    if (m_textData != null) {
                        m_textData = m_partialText;
                        m_partialText = null;
                    }
                }
            } else if (m_kxyType.equalsIgnoreCase("STANDALONE")) {
                m_mdrMessage = m_xmlMessage;
                m_xmlMessage = null;
            }

        } catch (Throwable exc) {
            kxyException.trace(exc);
            throw kxyException.fill(exc);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("setViewMessage");
    }

    /**
     * Serializes body with write option 2 and replaces its root element with the root name and
     * namespace of base. Example: body "<Msg>x</Msg>" with base root Doc, prefix p and URI U gives
     * "<Doc xmlns:p="U" >x</Doc>". Text before the start tag is kept, and text after the last end
     * tag is dropped.
     */
    static byte[] getXMLMDRBody(KxmMessage body, KxmMessage base) {
        byte[] est = new byte[0];

        try {
            String rootName = base.getXmlDocName();
            String nsUri = null;
            String nsPrefix = null;
            // If the namespace cannot be read, the stack trace is printed and the root is built
            // without an xmlns attribute.
            try {
                nsUri = base.getNsUri();
                nsPrefix = base.getNsPrefix();
            } catch (Throwable handler) {
                handler.printStackTrace();
            }

            String root = "<" + rootName + " ";
            if (nsUri != null) {
                root += "xmlns";
                if (nsPrefix != null)
                    root += ":" + nsPrefix;
                root += "=\"" + nsUri + "\" ";
            }
            root += ">";
            String closing = "</" + rootName + ">";

            // Replace the body's own root element with the base document's root element
            String full = new String(body.write(new KxmMsgWriteOptions(2)));
            String bodyName = body.getName();
            String start = "<" + bodyName + ">";
            String end = "</" + bodyName + ">";
            // The start tag must appear exactly as "<name>". If it carries attributes, indexOf
            // returns -1, substring throws, and the method returns the empty array.
            int s1 = full.indexOf(start);
            int s2 = full.lastIndexOf(end);
            // A body as Peek shows it holds the root element itself, which is then kept as it is.
            if ((nsUri == null || nsUri.length() == 0) && body.getNumOfFields() == 1 && body.getField(0).getName().equals(rootName))
                root = closing = "";
            est = (full.substring(0, s1) + root + full.substring(s1 + start.length(), s2) + closing).getBytes();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return est;
    }

    /**
     * Destroys each non-null KxmMessage this object holds, logging every step to stderr whether
     * tracing is on or not. The fields keep their references afterwards. A failure is printed and
     * swallowed rather than rethrown, so one failing destroy skips the ones after it.
     */
    public void destroyMsg() throws kxyException

    {
        if (m_Ras1.isOn())
            m_Ras1.Entry("destroyMsg");

        try {
            if (m_tempHexa != null)
                m_tempHexa.destroy();
            kxyServer.m_stderr.println("destroyed m_tempHexa\n");

            if (m_mdrMessage != null)
                m_mdrMessage.destroy();
            kxyServer.m_stderr.println("destroyed m_mdrMessage\n");

            if (m_xmlMessage != null)
                m_xmlMessage.destroy();
            kxyServer.m_stderr.println("destroyed m_xmlMessage\n");

            if (m_mdrSystemMessage != null)
                m_mdrSystemMessage.destroy();
            kxyServer.m_stderr.println("destroyed m_mdrSystemMessage\n");

            if (m_filters != null)
                m_filters.destroy();
            kxyServer.m_stderr.println("destroyed m_filters\n");

            if (m_variants != null)
                m_variants.destroy();
            kxyServer.m_stderr.println("destroyed m_variants\n");

            if (m_rawMessage != null)
                m_rawMessage.destroy();
            kxyServer.m_stderr.println("destroyed m_rawMessage\n");

            if (m_partialSystemMessage != null)
                m_partialSystemMessage.destroy();
            kxyServer.m_stderr.println("destroyed m_partialSystemMessage\n");

        } catch (Throwable exc) {
            kxyException.trace(exc);
            exc.printStackTrace();
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("destroyMsg");
    }
	
}
