package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Vector;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base for converters between MQ message descriptors and XML. It writes the header as text, reads
 * it back from a DOM element, and holds the hex and padding helpers.
 */
public class KxyXMLConvertorBase {
	private static RAS1Trace m_Ras1 = new RAS1Trace("KxyXMLConvertorBase");
	/**
	 * Field names for which isIgnoredField returns true.
	 */
	private static final String[] IGNORE_FIELDS = new String[] {
		"ValueData",
		"MessageData"
	};

	/**
	 * The queue whose handle and flags peekOriginMessage uses. It is set once by the constructor.
	 */
	protected kxyMQSeriesQueue kxyMQQueue = null;

	public KxyXMLConvertorBase(kxyMQSeriesQueue queue) {
		kxyMQQueue = queue;
	}

	/**
	 * Exact, case-sensitive match against IGNORE_FIELDS; a null name gives false.
	 */
	boolean isIgnoredField(String fieldName) {
		for (int i = 0; i < IGNORE_FIELDS.length; i++) {
			if (IGNORE_FIELDS[i].equals(fieldName))
				return true;
		}
		return false;
	}

	// Peek the message on the origin queue.
	protected MQMessage peekOriginMessage(MQMessage msg) throws kxyException {
		// The option bits are OR-ed together, so the order of the steps below does not change the
		// result. A new options object per call keeps bits from earlier peeks out.
		MQGetMessageOptions m_getOpt = new MQGetMessageOptions();
		// browse first
		m_getOpt.options |= 0x10;

		// logical order handling, except on platform 1
		if (kxyMQQueue.m_logical) {
			// m_backend must be a kxyMQSeriesConnection whenever m_logical is set, or this cast
			// throws ClassCastException.
			kxyMQSeriesConnection	conn = (kxyMQSeriesConnection) kxyMQQueue.m_backend;

			if (conn.m_platform != 1L) {
				m_getOpt.options |= 0x68001;
				if (kxyMQQueue.m_assemble)
					m_getOpt.options |= 0x10000;

			}
		}

		m_getOpt.options |= 1;
		MQMessage getMessage = new MQMessage();
		// The browse looks for the message carrying the same id as msg. msg itself is not changed.
		getMessage.messageId = msg.messageId;

		try {
			kxyMQQueue.m_queue.get(getMessage, m_getOpt);
		} catch (MQException ex) {
			// A failed browse, such as no message with that id (2033), is the caller's error;
			// a warning only goes to the trace.
			if (ex.completionCode == 2)
				throw kxyException.fill(ex);
			if (kxyServer.m_trace)
				kxyServer.m_stderr.println("Exception: CC <" + ex.completionCode + ">, Reason <" + ex.reasonCode + ">\n");
		}
		return getMessage;
	}

	// Builds the XML header string from the MQMessage descriptor fields.
	public String getHeaderAsXMLString(MQMessage mqm) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("getHeaderAsXML");
		// With a null mqm only this opening tag is returned, without the closing tag.
		String result = new String("\t<Header>\n");//$NON-NLS-1$
		try {
			if (mqm != null) {
				result += "\t\t<encoding>";//$NON-NLS-1$
				result += Integer.toString(mqm.encoding);
				result += "</encoding>\n";//$NON-NLS-1$

				result += "\t\t<characterSet>";//$NON-NLS-1$
				result += Integer.toString(mqm.characterSet);
				result += "</characterSet>\n";//$NON-NLS-1$

				result += "\t\t<format>";//$NON-NLS-1$
				result += escapeXml(mqm.format);
				result += "</format>\n";//$NON-NLS-1$

				result += "\t\t<priority>";//$NON-NLS-1$
				result += Integer.toString(mqm.priority);
				result += "</priority>\n";//$NON-NLS-1$

				result += "\t\t<persistence>";//$NON-NLS-1$
				result += Integer.toString(mqm.persistence);
				result += "</persistence>\n";//$NON-NLS-1$

				result += "\t\t<replyToQueueManagerName>";//$NON-NLS-1$
				result += escapeXml(mqm.replyToQueueManagerName);
				result += "</replyToQueueManagerName>\n";//$NON-NLS-1$

				result += "\t\t<replyToQueueName>";//$NON-NLS-1$
				result += escapeXml(mqm.replyToQueueName);
				result += "</replyToQueueName>\n";//$NON-NLS-1$

				result += "\t\t<userId>";//$NON-NLS-1$
				result += escapeXml(mqm.userId);
				result += "</userId>\n";//$NON-NLS-1$

				result += "\t\t<putApplicationType>";//$NON-NLS-1$
				result += Integer.toString(mqm.putApplicationType);
				result += "</putApplicationType>\n";//$NON-NLS-1$

				result += "\t\t<putApplicationName>";//$NON-NLS-1$
				result += escapeXml(mqm.putApplicationName);
				result += "</putApplicationName>\n";//$NON-NLS-1$

				// Only messageId is checked for null. The other byte arrays and putDateTime are
				// read directly, so a null there throws and is rethrown through kxyException.fill.
				if (mqm.messageId != null) {
					result += "\t\t<messageId>";//$NON-NLS-1$
					result += encodeHex(mqm.messageId);
					result += "</messageId>\n";//$NON-NLS-1$
				}
				result += "\t\t<accountingToken>";//$NON-NLS-1$
				result += encodeHex(mqm.accountingToken);
				result += "</accountingToken>\n";//$NON-NLS-1$

				result += "\t\t<putDateTime>";//$NON-NLS-1$
				// Written in Date.toString form, which getHeaderFromXMLElement parses back with a
				// US-locale pattern.
				result += mqm.putDateTime.getTime().toString();
				result += "</putDateTime>\n";//$NON-NLS-1$

				result += "\t\t<version>";//$NON-NLS-1$
				result += Integer.toString(mqm.getVersion());
				result += "</version>\n";//$NON-NLS-1$

				result += "\t\t<backoutCount>";//$NON-NLS-1$
				result += Integer.toString(mqm.backoutCount);
				result += "</backoutCount>\n";//$NON-NLS-1$

				result += "\t\t<correlationId>";//$NON-NLS-1$
				result += encodeHex(mqm.correlationId);
				result += "</correlationId>\n";//$NON-NLS-1$

				result += "\t\t<expiry>";//$NON-NLS-1$
				result += Integer.toString(mqm.expiry);
				result += "</expiry>\n";//$NON-NLS-1$

				result += "\t\t<feedback>";//$NON-NLS-1$
				result += Integer.toString(mqm.feedback);
				result += "</feedback>\n";//$NON-NLS-1$

				result += "\t\t<groupId>";//$NON-NLS-1$
				result += encodeHex(mqm.groupId);
				result += "</groupId>\n";//$NON-NLS-1$

				result += "\t\t<messageFlags>";//$NON-NLS-1$
				result += Integer.toString(mqm.messageFlags);
				result += "</messageFlags>\n";//$NON-NLS-1$

				result += "\t\t<messageSequenceNumber>";//$NON-NLS-1$
				result += Integer.toString(mqm.messageSequenceNumber);
				result += "</messageSequenceNumber>\n";//$NON-NLS-1$

				result += "\t\t<offset>";//$NON-NLS-1$
				result += Integer.toString(mqm.offset);
				result += "</offset>\n";//$NON-NLS-1$

				result += "\t\t<originalLength>";//$NON-NLS-1$
				result += Integer.toString(mqm.originalLength);
				result += "</originalLength>\n";//$NON-NLS-1$

				result += "\t\t<messageType>";//$NON-NLS-1$
				result += Integer.toString(mqm.messageType);
				result += "</messageType>\n";//$NON-NLS-1$

				result += "\t\t<applicationIdData>";//$NON-NLS-1$
				result += escapeXml(mqm.applicationIdData);
				result += "</applicationIdData>\n";//$NON-NLS-1$

				result += "\t\t<applicationOriginData>";//$NON-NLS-1$
				result += escapeXml(mqm.applicationOriginData);
				result += "</applicationOriginData>\n";//$NON-NLS-1$

				result += "\t\t<report>";//$NON-NLS-1$
				result += Integer.toString(mqm.report);
				result += "</report>\n";//$NON-NLS-1$
				result += "\t</Header>\n";//$NON-NLS-1$
			}
		} catch (Throwable ex) {
			throw kxyException.fill(ex);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitObject("getHeaderAsXML", result);
		return result;
	}

	static String escapeXml(String s) {
		if (s == null)
			return null;
		return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}

	/**
	 * Closes a stream left open by a failure; a null stream or a failing close is ignored.
	 */
	static void closeQuietly(java.io.Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (java.io.IOException e) {
		}
	}

	static byte[] decodeHex(String hexStr) {
		// Two hex digits make one byte, e.g. "0AFF" gives {0x0A, (byte) 0xFF}. With an odd length
		// the last lone digit is dropped, since the array holds length/2 bytes and the loop stops
		// before it.
		byte[] result = new byte[hexStr.length() / 2];
		for (int i = 0; i < hexStr.length() - 1; i += 2) {
			result[(int) i / 2] = (byte) Integer.parseInt(hexStr.substring(i, i + 2), 16);
		}
		return result;
	}

	// Convert byte[] to Hex string

	public String encodeHex(byte[] bytes) {
		String hex = new String("0123456789ABCDEF");
		StringBuffer encoded = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// The byte widens to a sign-extended int. Masking each nibble with 0xf keeps a
			// negative byte to two digits, so -1 gives "FF" and 0x3C gives "3C".
			int b = bytes[i];
			encoded.append("" + hex.charAt(0xf & (b >> 4)));//$NON-NLS-1$
			encoded.append("" + hex.charAt(b & 0xf));//$NON-NLS-1$
		}
		return encoded.toString();
	}
	
	/**
	 * Produces the same digits as encodeHex(byte[], int, int), returned as bytes of the platform
	 * default charset. bytes[start] to bytes[start + len - 1] must exist, else
	 * ArrayIndexOutOfBoundsException is thrown; len 0 gives an empty array.
	 */
	public byte[] encodeHex1(byte[] bytes, int start, int len) {
		String hex = new String("0123456789ABCDEF");
		StringBuffer encoded = new StringBuffer(len * 2);
		for (int i = 0; i < len; i++) {
			int b = bytes[start + i];
			encoded.append("" + hex.charAt(0xf & (b >> 4)));//$NON-NLS-1$
			encoded.append("" + hex.charAt(b & 0xf));//$NON-NLS-1$
		}
		return encoded.toString().getBytes();
	}

	/**
	 * Encodes len bytes from start, e.g. start 2 and len 3 read indices 2 to 4 and yield 6 digits.
	 */
	public String encodeHex(byte[] bytes, int start, int len) {
		String hex = new String("0123456789ABCDEF");
		StringBuffer encoded = new StringBuffer(len * 2);
		for (int i = 0; i < len; i++) {
			int b = bytes[start + i];
			encoded.append("" + hex.charAt(0xf & (b >> 4)));//$NON-NLS-1$
			encoded.append("" + hex.charAt(b & 0xf));//$NON-NLS-1$
		}
		return encoded.toString();
	}

	// Fills the MQMessage descriptor fields from the header XML element.
	// When fieldList is given, only the listed fields are taken over.
	public void getHeaderFromXMLElement(MQMessage mqm, Element headerNode, Vector fieldList) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("getHeaderFromXMLElement"); //$NON-NLS-1$
		// Fields are applied in document order. A malformed number or date throws part way
		// through: fields already set keep their new values, later ones stay as they were, and the
		// error is rethrown through kxyException.fill.
		try {
			if (mqm != null) {
				Node node = headerNode.getFirstChild();
				while (node != null) {
					String localName = null;
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						localName = node.getNodeName();
						// An empty element such as <format/> has no child and leaves its field
						// unchanged. A null fieldList takes over every known field.
						if (node.getFirstChild() != null) {
							if ((fieldList == null || fieldList.contains("encoding")) && localName == "encoding") {//$NON-NLS-1$ //$NON-NLS-2$
								int value = Integer.parseInt(node.getFirstChild().getNodeValue());
								mqm.encoding = value;
								if (kxyServer.m_trace) {
									kxyServer.m_stderr.println("getHeaderFromXMLElementencoding:**** " + mqm.encoding); //$NON-NLS-1$
								}
							}
							else if ((fieldList == null || fieldList.contains("characterSet")) && localName == "characterSet") {//$NON-NLS-1$ //$NON-NLS-2$
								int value = Integer.parseInt(node.getFirstChild().getNodeValue());
								mqm.characterSet = value;
								if (kxyServer.m_trace) {
									kxyServer.m_stderr.println("getHeaderFromXMLElement:characterSet**** " + mqm.characterSet); //$NON-NLS-1$
								}
							}
							else if ((fieldList == null || fieldList.contains("format")) && localName == "format") {//$NON-NLS-1$ //$NON-NLS-2$
								mqm.format = node.getFirstChild().getNodeValue();
								if (kxyServer.m_trace)
									kxyServer.m_stderr.println("getHeaderFromXMLElement:format**** " + mqm.format); //$NON-NLS-1$
							}
							else if ((fieldList == null || fieldList.contains("priority")) && localName == "priority") {//$NON-NLS-1$ //$NON-NLS-2$
								int value = Integer.parseInt(node.getFirstChild().getNodeValue());
								mqm.priority = value;
								if (kxyServer.m_trace)
									kxyServer.m_stderr.println("getHeaderFromXMLElement:priority**** " + mqm.priority); //$NON-NLS-1$
							}
							else if ((fieldList == null || fieldList.contains("persistence")) && localName == "persistence") {//$NON-NLS-1$ //$NON-NLS-2$
								int value = Integer.parseInt(node.getFirstChild().getNodeValue());
								mqm.persistence = value;
								if (kxyServer.m_trace)
									kxyServer.m_stderr.println("getHeaderFromXMLElement:persistence**** " + mqm.persistence); //$NON-NLS-1$
							}
							else if ((fieldList == null || fieldList.contains("replyToQueueManagerName")) && localName == "replyToQueueManagerName") {//$NON-NLS-1$ //$NON-NLS-2$
								mqm.replyToQueueManagerName = node.getFirstChild().getNodeValue();
								if (kxyServer.m_trace)
									kxyServer.m_stderr.println("getHeaderFromXMLElement:replyToQueueManagerName**** " + mqm.replyToQueueManagerName); //$NON-NLS-1$
							}
							else if ((fieldList == null || fieldList.contains("replyToQueueName")) && localName == "replyToQueueName") {//$NON-NLS-1$ //$NON-NLS-2$
								mqm.replyToQueueName = node.getFirstChild().getNodeValue();
								if (kxyServer.m_trace)
									kxyServer.m_stderr.println("getHeaderFromXMLElement:replyToQueueName**** " + mqm.replyToQueueName); //$NON-NLS-1$
							}
							else if ((fieldList == null || fieldList.contains("userId")) && localName == "userId") {//$NON-NLS-1$ //$NON-NLS-2$
								mqm.userId = node.getFirstChild().getNodeValue();
								if (kxyServer.m_trace)
									kxyServer.m_stderr.println("getHeaderFromXMLElement:userId**** " + mqm.userId); //$NON-NLS-1$
							}
							else if ((fieldList == null || fieldList.contains("putApplicationType")) && localName == "putApplicationType") {//$NON-NLS-1$ //$NON-NLS-2$
								int value = Integer.parseInt(node.getFirstChild().getNodeValue());
								mqm.putApplicationType = value;
								if (kxyServer.m_trace)
									kxyServer.m_stderr.println("getHeaderFromXMLElement:putApplicationType**** " + mqm.putApplicationType); //$NON-NLS-1$
							}
							else if ((fieldList == null || fieldList.contains("putApplicationName")) && localName == "putApplicationName") {//$NON-NLS-1$ //$NON-NLS-2$
								mqm.putApplicationName = node.getFirstChild().getNodeValue();
								if (kxyServer.m_trace)
									kxyServer.m_stderr.println("getHeaderFromXMLElement:putApplicationName**** " + mqm.putApplicationName); //$NON-NLS-1$
							}
							else if ((fieldList == null || fieldList.contains("messageId")) && localName == "messageId") { //$NON-NLS-1$ //$NON-NLS-2$
								String hex = node.getFirstChild().getNodeValue();
								mqm.messageId = decodeHex(hex);
							}
							else if ((fieldList == null || fieldList.contains("accountingToken")) && localName == "accountingToken") { //$NON-NLS-1$ //$NON-NLS-2$
								String hex = node.getFirstChild().getNodeValue();
								mqm.accountingToken = decodeHex(hex);
							}
							else if ((fieldList == null || fieldList.contains("putDateTime")) && localName == "putDateTime") {//$NON-NLS-1$ //$NON-NLS-2$

								String inputDate = node.getFirstChild().getNodeValue();
								if (inputDate != null) {
									if (kxyServer.m_trace)
										kxyServer.m_stderr.println("getHeaderFromXMLElement:putDateTime**** " + inputDate); //$NON-NLS-1$
								}

								// The US locale lets day and month names parse whatever the
								// default locale is. The text is expected in the Date.toString
								// shape that getHeaderAsXMLString writes.
								Date dateTime = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(inputDate); //$NON-NLS-1$
								if (dateTime != null) {
									mqm.putDateTime = new GregorianCalendar();
									mqm.putDateTime.setTime(dateTime);
								}
							}
							else if ((fieldList == null || fieldList.contains("version")) && localName == "version") {//$NON-NLS-1$ //$NON-NLS-2$
								int value = Integer.parseInt(node.getFirstChild().getNodeValue());
								mqm.setVersion(value);
								if (kxyServer.m_trace)
									kxyServer.m_stderr.println("getHeaderFromXMLElement:version**** " + mqm.getVersion()); //$NON-NLS-1$
							}
							else if ((fieldList == null || fieldList.contains("backoutCount")) && localName == "backoutCount") {//$NON-NLS-1$ //$NON-NLS-2$
								int value = Integer.parseInt(node.getFirstChild().getNodeValue());
								mqm.backoutCount = value;
								if (kxyServer.m_trace)
									kxyServer.m_stderr.println("getHeaderFromXMLElement:backoutCount**** " + mqm.backoutCount); //$NON-NLS-1$
							}
							else if ((fieldList == null || fieldList.contains("correlationId")) && localName == "correlationId") { //$NON-NLS-1$ //$NON-NLS-2$
								String hex = node.getFirstChild().getNodeValue();
								mqm.correlationId = decodeHex(hex);
							}
							else if ((fieldList == null || fieldList.contains("expiry")) && localName == "expiry") {//$NON-NLS-1$ //$NON-NLS-2$
								int value = Integer.parseInt(node.getFirstChild().getNodeValue());
								mqm.expiry = value;
								if (kxyServer.m_trace)
									kxyServer.m_stderr.println("getHeaderFromXMLElement:expiry**** " + mqm.expiry); //$NON-NLS-1$
							}
							else if ((fieldList == null || fieldList.contains("feedback")) && localName == "feedback") {//$NON-NLS-1$ //$NON-NLS-2$
								int value = Integer.parseInt(node.getFirstChild().getNodeValue());
								mqm.feedback = value;
								if (kxyServer.m_trace)
									kxyServer.m_stderr.println("getHeaderFromXMLElement:feedback**** " + mqm.feedback); //$NON-NLS-1$
							}
							else if ((fieldList == null || fieldList.contains("groupId")) && localName == "groupId") { //$NON-NLS-1$ //$NON-NLS-2$
								String hex = node.getFirstChild().getNodeValue();
								mqm.groupId = decodeHex(hex);
							}
							else if ((fieldList == null || fieldList.contains("messageFlags")) && localName == "messageFlags") {//$NON-NLS-1$ //$NON-NLS-2$
								int value = Integer.parseInt(node.getFirstChild().getNodeValue());
								mqm.messageFlags = value;
								if (kxyServer.m_trace)
									kxyServer.m_stderr.println("getHeaderFromXMLElement:messageFlags**** " + mqm.messageFlags); //$NON-NLS-1$
							}
							else if ((fieldList == null || fieldList.contains("messageSequenceNumber")) && localName == "messageSequenceNumber") {//$NON-NLS-1$ //$NON-NLS-2$
								int value = Integer.parseInt(node.getFirstChild().getNodeValue());
								mqm.messageSequenceNumber = value;
								if (kxyServer.m_trace)
									kxyServer.m_stderr.println("getHeaderFromXMLElement:messageSequenceNumber**** " + mqm.messageSequenceNumber); //$NON-NLS-1$
							}
							else if ((fieldList == null || fieldList.contains("offset")) && localName == "offset") {//$NON-NLS-1$ //$NON-NLS-2$
								int value = Integer.parseInt(node.getFirstChild().getNodeValue());
								mqm.offset = value;
								if (kxyServer.m_trace)
									kxyServer.m_stderr.println("getHeaderFromXMLElement:offset**** " + mqm.offset); //$NON-NLS-1$
							}
							else if ((fieldList == null || fieldList.contains("originalLength")) && localName == "originalLength") {//$NON-NLS-1$ //$NON-NLS-2$
								int value = Integer.parseInt(node.getFirstChild().getNodeValue());
								mqm.originalLength = value;
								if (kxyServer.m_trace)
									kxyServer.m_stderr.println("getHeaderFromXMLElement:originalLength**** " + mqm.originalLength); //$NON-NLS-1$
							}
							else if ((fieldList == null || fieldList.contains("messageType")) && localName == "messageType") {//$NON-NLS-1$ //$NON-NLS-2$
								int value = Integer.parseInt(node.getFirstChild().getNodeValue());
								mqm.messageType = value;
								if (kxyServer.m_trace)
									kxyServer.m_stderr.println("getHeaderFromXMLElement:messageType**** " + mqm.messageType); //$NON-NLS-1$
							}
							else if ((fieldList == null || fieldList.contains("applicationIdData")) && localName == "applicationIdData") {//$NON-NLS-1$ //$NON-NLS-2$
								mqm.applicationIdData = node.getFirstChild().getNodeValue();
								if (kxyServer.m_trace)
									kxyServer.m_stderr.println("getHeaderFromXMLElement:applicationIdData**** " + mqm.applicationIdData); //$NON-NLS-1$
							}
							else if ((fieldList == null || fieldList.contains("applicationOriginData")) && localName == "applicationOriginData") {//$NON-NLS-1$ //$NON-NLS-2$
								mqm.applicationOriginData = node.getFirstChild().getNodeValue();
								if (kxyServer.m_trace)
									kxyServer.m_stderr.println("getHeaderFromXMLElement:applicationOriginData**** " + mqm.applicationOriginData); //$NON-NLS-1$
							}
							else if ((fieldList == null || fieldList.contains("report")) && localName == "report") {//$NON-NLS-1$ //$NON-NLS-2$
								int value = Integer.parseInt(node.getFirstChild().getNodeValue());
								mqm.report = value;
								if (kxyServer.m_trace)
									kxyServer.m_stderr.println("getHeaderFromXMLElement:report**** " + mqm.report); //$NON-NLS-1$
							}
						}
					}
					// Non-element nodes, such as whitespace text between tags, are passed over.
					node = node.getNextSibling();
				}
			}

		} catch (Throwable ex) {
			throw kxyException.fill(ex);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("getHeaderFromXMLElement"); //$NON-NLS-1$
	}
	
	
    static String convertNode2String(Node node) {   
        String nodeXML = null;   
        try {   
            // No indentation and no XML declaration, so the result is a bare fragment that can be
            // embedded in other text. Any failure prints the stack trace and returns null.
            Transformer transformer = TransformerFactory.newInstance()   
                    .newTransformer();  
            transformer.setOutputProperty(OutputKeys.INDENT, "no");  
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");   
            DOMSource source = new DOMSource(node);   
            
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();   
            StreamResult result = new StreamResult(outStream);   
            
            transformer.transform(source, result);   
            // Decoded as UTF-8, the transformer's default output encoding when none is set.
            nodeXML=new String(outStream.toByteArray(),"UTF-8");   
        } catch (Exception e) {   
            e.printStackTrace();   
        }   
        return nodeXML;   
    }  
    
    
	/**
	 * Returns the text of the first direct child of rec named name. If that child's content is not
	 * plain text, the content is serialized as XML instead. Every match is printed to m_stderr.
	 */
	private static String getNodeVlaueByName(Element rec, String name){			
		Node node = rec.getFirstChild();
		while (node != null) {
			String localName = node.getNodeName();
			// Only direct children are searched and the first match wins. Null comes back when no
			// child matches or the match has no content.
			if (name.equals(localName)){
				String value = null;
				Node fn = node.getFirstChild();
				if (fn != null) {
					value = fn.getNodeValue();
					// A null node value means the first child is not text, so that child is
					// serialized as XML.
					if (value == null) {
						if(name.equals("ValueData")){
							// ValueData is serialized from two levels below its first child rather
							// than from the child itself. Empty <Topic/> tags are spelled out as
							// open and close pairs, and the text is padded to a multiple of 4
							// bytes.
							value = addPaddingSpace(convertNode2String(fn.getFirstChild().getFirstChild()).replaceAll("<Topic/>","<Topic></Topic>"));
						}else{
							value = convertNode2String(fn);
						}
					}
				}
				kxyServer.m_stderr.println("NodeName:["+localName+"],NodeValue:["+value+"]");
				return value;
			}
			node = node.getNextSibling();
		}	
		
		return null;
	}
   
    private static String addPaddingSpace(String nodeValueString){
		if(nodeValueString==null) return null;
		
		// Counts bytes in the platform default charset, not chars, so a multibyte character counts
		// for more than one. For 10 bytes, 4 - 10 % 4 = 2 spaces bring the length to 12.
		int nodeValueStringLen = nodeValueString.getBytes().length;
		// pad with spaces up to a multiple of 4 bytes
		if(nodeValueStringLen%4==0) return nodeValueString; 
		
		int paddingAmount = 4-(nodeValueStringLen%4);
		char[] chars = new char[paddingAmount];
		for(int i=0;i<(4-(nodeValueStringLen%4));i++){
			chars[i]=' ';
		}
		
		nodeValueString+=new String(chars);
		
		return nodeValueString;
    }
    
    
    /**
     * Fixes the result to charsAmount chars: "MQ" with 5 gives "MQ   " and "ABCDEFG" with 4 gives
     * "ABCD". A null string stays null.
     */
    private static String addPaddingNumSpace(String nodeValueString, int charsAmount){
		if(nodeValueString==null) return null;
		
		int nodeValueStringLen = nodeValueString.length();
		if(nodeValueStringLen > charsAmount) return nodeValueString.substring(0, charsAmount);
		
		int paddingAmount = charsAmount-nodeValueStringLen;
		if(paddingAmount==0) return nodeValueString; 

		char[] chars = new char[paddingAmount];
		for(int i=0;i<paddingAmount;i++){
			chars[i]=' ';
		}
		
		nodeValueString+=new String(chars);
		
		return nodeValueString;
    }

}
