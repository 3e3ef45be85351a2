/*
 * Converts an editable message between its parsed KXM form, raw bytes and hexadecimal text, and
 * lets callers search and patch field values. getMessageData builds the bytes to write. For raw
 * types it calls the static assembleData, which turns the fields' text back into bytes by hex
 * decoding or character encoding, and may splice the result into the original buffer. Other types
 * are written whole, with the encoding returned by map. find and replace work on text obtained
 * through getColumnValue or getHeaderValue, while getHexaDecimal and setHexaDecimal read and write
 * a field, the whole message or raw data as hex digits. Most state sits in public fields that
 * getMessageData reads, so they must be set before it runs, and every failure leaves as a
 * kxyException.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmEncoding;
import com.rallanix.roma.kxm.KxmException;
import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.roma.kxm.KxmMsgWriteOptions;
import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQMessage;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class kxyMessage
{
	private static RAS1Trace m_Ras1 = new RAS1Trace(kxyMessage.class.getSimpleName());
	
	public KxmMessage m_mdrMessage;		// KXM message of the message.

	public KxmMessage m_mdrSystemMessage; // MDR message retrieved from system.

	/**
	 * Descriptor chain walked by getHexaDecimal: each level holds NestedDataOffset,
	 * NestedDataLength and an optional NestedMessage for the next level down.
	 */
	public KxmField m_nestedDescriptor;

	public static int m_rawFieldSize = 100;	// Size of field in Raw format.

	public String m_MDRFormat;			// The MDR format of the message.

	public byte[] m_data;				// Message data if raw format

	/**
	 * When non-null, getMessageData returns it unchanged and builds nothing.
	 */
	public byte[] m_writeData;			// Message data for write to queue

	/**
	 * Full message before editing; when non-null, getMessageData splices the newly built bytes
	 * into it in place of the region from m_dataOffset of length m_dataLength.
	 */
	public byte[] m_originalData;

	public String m_format;				// Key format.

	public String m_xmlEncoding;		// XML encoding of XML message.

	public String m_kxyType;			// The type of message
	
	/**
	 * Start of the edited region inside m_originalData, counted in bytes or, on the text splice
	 * path, in characters.
	 */
	public int m_dataOffset;
	public int m_dataLength;			// In byte for RAW_TEXT
	/**
	 * When set and the type is not raw, getMessageData returns just the bytes of the MessageData
	 * field.
	 */
	public boolean m_strip;
	/**
	 * Non-null selects the character-based splice in getMessageData, which then stores the spliced
	 * text back here; assembleData fills it for kxyJMSMessage.
	 */
	public String m_textData;
	public boolean m_isReplace;
	public int m_CCSID;
	public int m_byteOrder;
	/**
	 * Set by replace; while false, replace calls saveColumnValue before changing a column, so that
	 * call happens only before the first change.
	 */
	public boolean m_isModified;
	public boolean m_isReplaceSuccess;
	/**
	 * Holds the output of restoreBigElement when m_isReplaceSuccess is set, so the last rebuilt
	 * bytes stay reachable.
	 */
	public byte[] m_hugeData;
	
	/**
	 * Handed to restoreBigElement whenever m_isReplaceSuccess is set.
	 */
	public Vector m_v_bigXMLElements = new Vector();
	/**
	 * Set when m_data holds the whole raw body but only its first kxyServer.m_EditMsgExBytes are
	 * edited; getMessageData and getHexaDecimal use just that head.
	 */
	public boolean m_isHugeRaw;
	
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
			StringBuffer lineBuf = new StringBuffer(length * queue.m_rawFieldSize);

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
						byte[] data = kxySession.readMessage(queue.m_tempFile, offset, length);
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

					double d = Double.longBitsToDouble(Long.valueOf(hexValue,16).longValue());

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

					f.set(Long.valueOf(hexValue,16).longValue());
				}
				else if (obj instanceof Double)
				{
					/*
					* DOUBLE.
					*/

					f.set(Double.longBitsToDouble(Long.valueOf(hexValue,16).longValue()));
				}
				else if (obj instanceof Float)
				{
					/*
					* FLOAT.
					*/
					f.set(new Float(Float.intBitsToFloat(Long.valueOf(hexValue,16).intValue())));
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
}
