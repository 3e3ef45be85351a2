/*
 * Converts messages with an RFH2 header between raw bytes and a structured KxmMessage tree, in
 * both directions. convertRFH2 reads StrucLength from the parsed message to split the payload into
 * the header, the Name/Value data and the nested body. It passes the Name/Value bytes to
 * setNameValue and parses the body as a nested kxyMQSeriesMessage, whose results are copied into
 * the nested-descriptor fields. decodeRFH2 goes the other way: it encodes each NameValue element,
 * the nested message and the fixed header, then computes StrucLength and joins the parts. Both use
 * m_CCSID, m_format and m_byteOrder to build the KxmEncoding, so those must be set before either
 * runs.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmEncoding;
import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the parse state of one message. convertRFH2 replaces m_mdrMessage with the converted tree
 * and keeps the original in m_mdrSystemMessage, so it is meant to run once per parsed message.
 */
public abstract class kxyMessage {

  /**
   * Shared by all instances; every traced method checks isOn before recording its entry and exit.
   */
  private static RAS1Trace m_Ras1 = new RAS1Trace("kxyMessage");

  public KxmMessage m_mdrMessage = null; // Primary message
  public KxmMessage m_mdrSystemMessage = null; // System message, kept after
                                               // RFH2 conversion
  public KxmField m_nestedDescriptor = null; // Message metadata descriptor for
                                             // nested message data
  public String m_nestedMDRFormat = null; // Format of MDR being used for nested
  public String m_pNestedFormat = null; // Format of the nested message
  public Hashtable m_nestedMdrErrMsg = null; // Error messages from nested MDR
                                             // transformation

  public int m_nestedDataOffset = 0; // Offset within session store of nested
                                     // message data
  public int m_nestedDataLength = 0; // Length of nested message data in session
                                     // store

  public String m_format = null; // Message format
  public String m_kxyNestedType; // Payload type of the nested message
  public String m_kxySystemType; // System message type
  public String m_kxyNestedStatus; // Status of the nested message
  public boolean m_duplicate; // Indicates if this message block is a duplicate
                              // of another block
  public boolean m_isComplete; // State of the message
  public int m_restBytes; // Unparsed tail of message
  public boolean m_enablePartial; // Is set to true for partial message
                                  // handling
  public int m_CCSID;
  /**
   * Second argument to every KxmEncoding built here; for a nested message convertRFH2 derives it
   * from the header's Encoding field.
   */
  public int m_byteOrder;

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
}
