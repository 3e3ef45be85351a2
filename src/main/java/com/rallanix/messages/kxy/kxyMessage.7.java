/*
 * Decodes messages sent by the front end into the public fields of a kxyMessage. decodeMessage
 * chooses a path from the trimmed "format" header. MQHRF2 and MQHRF go to decodeRFH2, and MQEVENT
 * and MQADMIN go to decodePCF; both leave raw bytes in m_data and set m_mdrMessage to null. System
 * formats have their nested @kxy attributes stripped, and their MessageData is rebuilt through
 * getMessageDataBytes. All other bodies are copied into m_mdrMessage, with MDR_XML bodies
 * converted through getXMLMDRBody. setHeaderValues runs last, so the header values it copies
 * override what the body path set. getMessageDataBytes calls decodeMessage again for nested system
 * formats, and setNestedAttributes and removeNestedAttributes write and read back the same @kxy
 * attribute set.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmEncoding;
import com.rallanix.roma.kxm.KxmException;
import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;
import java.util.Hashtable;

/**
 * The public fields are the state that the decode helpers fill and read. The caller must set
 * m_nestedDescriptor, m_CCSID and m_byteOrder before nested data is decoded, because those fields
 * serve as inputs and fallbacks.
 */
public abstract class kxyMessage {
    static private RAS1Trace m_Ras1 = new RAS1Trace("kxyMessage");

    /**
     * Holds the decoded body. It is null after the RFH2 and PCF paths, so readers then use m_data.
     */
    public KxmMessage m_mdrMessage;
    /**
     * Descriptor of the nested message, read through its Type, MDR, CCSID, ByteOrder,
     * NestedDataOffset, NestedDataLength and NestedMessage fields.
     */
    public KxmField m_nestedDescriptor;
    /**
     * Takes its value from the pFormat header in setHeaderValues, and is reset to null when that
     * header is absent or a message becomes standalone.
     */
    public String m_MDRFormat;
    public String m_nestedMDRFormat;
    public String m_pFormat;
    public String m_pNestedFormat;
    /**
     * m_length, m_originalLength and m_remainingLength are parsed from the MessageLength,
     * OriginalMessageLength and RemainingMessageLength headers.
     */
    public int m_length;
    public int m_originalLength;
    public int m_remainingLength;
    public byte[] m_data;
    /**
     * m_nestedDataOffset and m_nestedDataLength give the byte range of the nested data in a temp
     * file, passed to kxySession.readMessage.
     */
    public int m_nestedDataOffset;
    public int m_nestedDataLength;
    public String m_format;
    public String m_xmlEncoding;
    public String m_kxyType;
    public String m_kxyNestedType;
    public String m_kxyStatus;
    public String m_remoteId;
    public int m_queueDepth;
    /**
     * Filled from the MessageSequenceNumber header.
     */
    public int m_peeked;
    /**
     * When true, nested data is read from the backend session's temp file instead of the queue's
     * own temp file.
     */
    public boolean m_duplicate;
    public boolean m_isReplace;
    /**
     * m_CCSID and m_byteOrder are fallbacks used when the nested descriptor leaves CCSID or
     * ByteOrder empty.
     */
    public int m_CCSID;
    public int m_byteOrder;
    /**
     * Keeps the XML bytes that an MDR_XML body was rebuilt from.
     */
    public byte[] m_xmlMDRData;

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


}
