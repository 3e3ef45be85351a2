/*
 * Classifies a received message buffer and gives it a parsed form where it can. parseMessage tries
 * a chain of parsers in a fixed order: the message's own or XML-detected format, system-format
 * conversion, the queue's MDR format, the queue's generic format, standalone XML, and finally raw
 * text or hex. Each step runs only while m_mdrMessage is still null. Results land in shared public
 * fields (type, status, error map, data buffers), so callers read state after the call.
 * parseUnformat and parseIngoreUnformat reclassify an already stored message, and both throw once
 * the working buffer reaches the 10,485,760-byte (10 MiB) limit.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmEncoding;
import com.rallanix.roma.kxm.KxmException;
import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;
import java.util.Hashtable;

/**
 * Subclasses supply the format hooks this class calls, such as getXMLFormat, getMDRFormat, map,
 * convertPCF, convertRFH2, convertSystemFormat and trimBuffer.
 */
public abstract class kxyMessage
{
	/**
	 * Shared by all instances; only parseMessage writes entry and exit trace points.
	 */
	private static RAS1Trace m_Ras1 = new RAS1Trace("kxyMessage");

	public KxmMessage m_mdrMessage;
	public KxmMessage m_mdrSystemMessage;
	public KxmField m_nestedDescriptor;
	public String m_MDRFormat;
	public String m_pFormat;
	/**
	 * Holds the table built by parseKxmError, or a single "SystemMessageError" entry holding a
	 * stack trace; it is null when parsing raised no error.
	 */
	public Hashtable m_mdrErrMsg;
	/**
	 * Working buffer that the raw-text branches may replace with trimmed or UTF-8 re-encoded
	 * bytes; m_hugeData keeps the buffer as received.
	 */
	public byte[] m_data;
	public String m_format;
	public String m_xmlEncoding;
	/**
	 * One of RAW_HEXA, MDR_RAW, MDR_XML, STANDALONE, RAW_TEXT, UNKNOWNFORMAT or
	 * UNKNOWNINGOREFORMAT.
	 */
	public String m_kxyType;
	public String m_kxyStatus;
	public int m_dataLength;
	public String m_textData;
	/**
	 * A value of zero makes parseMessage parse without an explicit encoding.
	 */
	public int m_CCSID;
	public int m_byteOrder;
	public byte m_hugeData[];
	public boolean m_isHugeRaw;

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
						if (kxyEdit.isText(m_data,encodingOf(msg.m_CCSID))){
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
					if (kxyEdit.isText(m_data,encodingOf(msg.m_CCSID))){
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
		if (kxyEdit.isText(m_data,encodingOf(msg.m_CCSID)))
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
		kxyServer.m_stderr.println("parseIngoreUnformat end");
		return msg;	
	}	
}
