/*
 * Adapts an IBM MQ MQMessage to the kxyMessage model: it reads a queue message into parsed form,
 * writes parsed data back into an MQMessage, and converts messages to and from XML record vectors.
 * On the receiving path, parseMessageFromQueue reads the window set by Offset and Bytes, decodes
 * MQSTR bodies whose CCSID is listed in kxyServer.m_ccsid through UTF-8, records byte order and
 * CCSID, and passes the bytes to parseMessage. When parsing leaves the message incomplete, the raw
 * message is saved to the queue's temp file so entireMessage and entireMessageData can reread it
 * later. The static tables built once by init map readable option names to MQ constants, and
 * decodeXML checks formats against m_systemFormats. Most methods turn any Throwable into
 * kxyException through kxyException.fill.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmEncoding;
import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.roma.kxmspi.KxmSpi;
import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQC;
import com.ibm.mq.MQMessage;

import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
This class describe a MQSeries message.
*/
public class kxyMQSeriesMessage extends kxyMessage
{
    /**
     * Shared by all instances; every entry and exit call is guarded by isOn() so no trace work
     * happens while tracing is off.
     */
    private static RAS1Trace m_Ras1 = new RAS1Trace("kxyMQSeriesMessage");

  /**
   * Null until init runs; init fills this table and the six tables below only while it is still
   * null, so repeat calls keep the first set.
   */
  static Hashtable m_controlOptions;
  /**
   * Each of these tables maps a readable option name to an MQ integer constant, or to a literal
   * where init gives one.
   */
  static Hashtable m_report;
  static Hashtable m_messageType;
  static Hashtable m_feedback;
  static Hashtable m_encoding;
  static Hashtable m_persistence;
  static Hashtable m_putApplicationType;
    /**
     * Holds the format names starting with MQ from the message-editor format list, minus init's
     * fixed exclusions; decodeXML checks an incoming format against it. It stays empty until init
     * runs.
     */
    static Vector m_systemFormats = new Vector();


/**
The MQMessage instance.
*/
  public MQMessage m_mqMessage;

/**
The PUT_OPTIONS property
*/
    public static final String PUT_OPTIONS = "Options";

/**
The GET_OPTIONS property
*/
    public static final String GET_OPTIONS = "Options";
    

/**
Constructor called by the newMessage() abstract method.
@param format Message format.
@param dataType XML data type.
@exception kxyException
*/
  public kxyMQSeriesMessage(String format, String dataType) throws kxyException
  {
      // The base class receives format and dataType; this subclass only adds the MQMessage slot.
      super(format, dataType);
      if (m_Ras1.isOn()) {   m_Ras1.EntryConstructor(this, "(String, String)"); }
    // No MQMessage is attached yet, so isQueueMessage reports false and copy skips its MQ branch
    // until a message is assigned.
    m_mqMessage = null;
      if (m_Ras1.isOn()) {   m_Ras1.ExitConstructor("(String, String)"); }
  }


/**
Constructor called to create a kxyMQSeriesMessage instance to fill
with data during the data reception.
*/
  public kxyMQSeriesMessage()
  {
      if (m_Ras1.isOn()) {   m_Ras1.EntryConstructor(this); }
    // Used by copy, which fills the new instance with set(this) before it attaches an MQMessage.
    m_mqMessage = null;
      if (m_Ras1.isOn()) {   m_Ras1.ExitConstructor(); }
  }


/**
Constructor called to create a kxyMQSeriesMessage instance and to parse
the MQMessage data.
@param mqMessage MQMessage instance to read to fill the kxyMQSeriesMessage instance.
@param param Hashtable containing optional parameters such as the message offset
    or the bytes number to read: Offset, Bytes.
@exception kxyException
*/
    public kxyMQSeriesMessage(MQMessage mqMessage, Hashtable param) throws kxyException
    {
        if (m_Ras1.isOn()) {   m_Ras1.EntryConstructor(this, "(MQMessage, Hashtable)"); }
        try
        {
            // All reading, parsing and any temp-file save happen here. Any Throwable becomes a
            // kxyException, so the constructor fails rather than returning a half-filled instance.
            parseMessageFromQueue(mqMessage, param);
        }
        catch (Throwable e)
        {
            throw kxyException.fill(e);
        }
        if (m_Ras1.isOn()) {   m_Ras1.ExitConstructor("(MQMessage, Hashtable)"); }
    }


/**
Parse the MQMessage data.
@param mqMessage MQMessage instance to read to fill the kxyMQSeriesMessage instance.
@param param Hashtable containing optional parameters such as the message offset
    or the bytes number to read: Offset, Bytes, filters...
@exception kxyException
*/
    public void parseMessageFromQueue(MQMessage mqMessage, Hashtable param) throws kxyException
    {
        if (m_Ras1.isOn()) {   m_Ras1.Entry("parseMessageFromQueue"); }
        byte[] data;
        int bytes, offset = 0;
        String offsetS;
        // mqMessage must be non-null; this dereference sits before the try, so a null here raises
        // an unwrapped NullPointerException.
        String format = mqMessage.format;
        // Kept on the instance so readNext, entireMessage, write and the header accessors all work
        // on this same MQMessage.
        m_mqMessage = mqMessage;
        try
        {
            kxyQueue queue;
            String MDR;

            // param must be non-null. Absent keys yield null, so a message parsed without
            // FilterDict, VariantDict or MDR simply carries nulls for them.
            m_filters = (KxmMessage) param.get("FilterDict");
            m_variants = (KxmMessage) param.get("VariantDict");
            queue = (kxyQueue) param.get("Queue");
            MDR = (String) param.get("MDR");

      
          // Total body length; the remaining-length arithmetic here and in readNext starts from
          // it.
          m_originalLength = m_mqMessage.getMessageLength();
            String bytesS;

            // Without Bytes the rest of the message after Offset is read. A non-numeric Bytes or Offset throws
            // NumberFormatException, wrapped as kxyException.
            if ( (bytesS = (String) param.get("Bytes")) != null)
                bytes = Integer.parseInt(bytesS);
            else
                bytes = m_originalLength;

            // The seek moves the read position. Without Bytes, the count is cut so the read stops
            // at the end: with a length of 1000 and Offset 200, bytes becomes 800. With Bytes
            // "100", it stays 100.
            if ( (offsetS = (String) param.get("Offset")) != null)
            {
                offset = Integer.parseInt(offsetS);
                m_mqMessage.seek(offset);
                if (bytesS == null) bytes -= offset;
            }
        
            data = kxyEdit.allocByteBuffer(bytes);
            m_length = data.length;
            // The count of unread bytes after this window. For example, length 1000, Offset 200
            // and a 100-byte buffer give 1000 - 100 - 200 = 700.
            m_remainingLength = m_originalLength - m_length - offset;

      
          // MQ format names are blank-padded to eight characters; trimming turns "MQSTR   " into
          // "MQSTR" for the comparisons below.
          m_format = format.trim();

            // The message's own CCSID is saved because the string path swaps characterSet
            // temporarily; it is restored before m_CCSID is read.
            int ccsid = m_mqMessage.characterSet;

            // The CCSID is matched as its decimal string. Only MQSTR bodies take this path: they
            // are read as a String under encodingOf(ccsid), passed through trimBuffer, and
            // re-encoded as UTF-8, so data then holds UTF-8 rather than the queue's code page.
            if ((kxyServer.m_ccsid.contains("" + ccsid)) &&
                (m_mqMessage.format.trim().equals("MQSTR")))
            {
                m_mqMessage.characterSet = kxyMessage.encodingOf(ccsid);
                data = null;
                try
                {
                    String content = kxyMQSeriesQueue.readFullyString(m_mqMessage, bytes);
                    data = trimBuffer(content, queue).getBytes("UTF-8");
                }
                catch (Throwable t)
                {
                    // If the string read fails, the fallback rereads from position 0 and takes
                    // m_length raw bytes without any conversion.
                    m_mqMessage.seek(0);
                    data = new byte[m_length];
                    m_mqMessage.readFully(data);
                }
            }
            else m_mqMessage.readFully(data);
            // Without this restore, m_CCSID and any later write would see the substituted encoding
            // value rather than the message's real CCSID.
            m_mqMessage.characterSet = ccsid;
            
            // The integer-normal bit is tested first. m_byteOrder becomes 3 if it is set, or 2 if
            // only integer-reversed is set; if neither bit is set, the previous value stays.
            if ((m_mqMessage.encoding & MQC.MQENC_INTEGER_NORMAL) != 0)
        m_byteOrder = 3;
      else if ((m_mqMessage.encoding & MQC.MQENC_INTEGER_REVERSED) != 0)
        m_byteOrder = 2;
      
        m_CCSID = m_mqMessage.characterSet;
      
            // parseMessage builds the parsed form from the bytes just read and decides
            // m_isComplete, which drives the save below.
            parseMessage(queue, MDR, data);
            // An incomplete parse triggers a save of the whole original message, not just the
            // window, to the queue temp file. The returned offset and length are kept so
            // entireMessage and entireMessageData can read it back.
            if (!m_isComplete)
            {
                // The reread starts at position 0 and takes the full message length, whatever
                // Offset and Bytes were.
                byte[] originalData = new byte[m_mqMessage.getMessageLength()];
                m_mqMessage.seek(0);
                m_mqMessage.readFully(originalData);
                m_fileOffset = kxySession.writeMessage(queue.m_tempFile, originalData);
                m_fileLength = originalData.length;
                // For MDR_RAW, the raw data field is emptied and m_length is recomputed to account
                // for the saved file instead of the bytes held in the field.
                if (m_kxyType.equals("MDR_RAW"))
                {
                    // MQHRF2 and MQHRF messages keep their raw bytes in ValueData; all other
                    // formats use MessageData.
                    String field = "MessageData";
                    if (m_format.equals("MQHRF2") ||
                        m_format.equals("MQHRF"))
                        field = "ValueData";
                    // Example: a 5000-byte saved message, a raw field size of 10, a field count of
                    // 3, and 1000 bytes in the field give 5000 + 30 - 1000 = 4030.
                    m_length = m_fileLength + queue.m_rawFieldSize * queue.m_rawFieldCount -
                                m_mdrSystemMessage.getField(field).getByteArray().length;
                    m_mdrSystemMessage.getField(field).set("".getBytes());
                }
            }
            // Clearing discards the body buffer and resets the data offset to zero; the MQMD
            // fields stay. entireMessage later writes the body back from the stored data.
            m_mqMessage.clearMessage();
        }
        catch (Throwable e)
        {
            throw kxyException.fill(e);
        }
        if (m_Ras1.isOn()) {   m_Ras1.ExitVoid("parseMessageFromQueue"); }
    }


    /**
     * Builds a duplicate for the target queue. The kxyMessage state is copied with set(this); when
     * an MQMessage exists, the copy gets a new MQMessage carrying this message's MQMD controls.
     * queue must be a kxyQueue whose backend is a kxyMQSeriesConnection, otherwise the casts fail
     * and the ClassCastException is wrapped.
     */
    public kxyMessage copy(kxyIQueue queue)
        throws kxyException
    {
        if (m_Ras1.isOn()) { m_Ras1.Entry("copy"); }
        kxyMQSeriesMessage message;
        try
        {
            message = new kxyMQSeriesMessage();
            message.set(this);
            if (m_mqMessage != null)
            {
                message.m_mqMessage = new MQMessage();
                // updateControl copies every MQMD field, messageId and groupId included, so the
                // resets below must come after it to take effect.
                updateControl(message);
                // The copy's id, flags, group, segment offset and original length are cleared, and
                // its sequence number is set to 1, so it does not carry this message's identity or
                // group position.
                message.m_mqMessage.messageId = null;
                message.m_mqMessage.messageFlags = 0;
                message.m_mqMessage.groupId = MQC.MQGI_NONE;
                message.m_mqMessage.offset = 0;
                message.m_mqMessage.originalLength = MQC.MQOL_UNDEFINED;
                message.m_mqMessage.messageSequenceNumber = 1;
                if (((kxyMQSeriesConnection) ((kxyQueue) queue).m_backend).m_platform != 1L)
                {
                }
                // Runs only after the copy's control fields are final.
                message.copyPartialMessage(this, (kxyQueue) queue);
            }
        }
        catch (Throwable e)
        {
            throw kxyException.fill(e);
        }
        if (m_Ras1.isOn()) { m_Ras1.ExitObject("copy", message); }
        return message;
    }


/**
Read the next bytes from the MQMessage.
@param param Hashtable containing mandatory parameters such as the message offset
  or the bytes number to read: Offset, Bytes.
@exception kxyException
*/
    public void readNext(Hashtable param) throws kxyException
    {
        if (m_Ras1.isOn()) {   m_Ras1.Entry("readNext"); }
        byte[] data;
        int bytes, offset=0;
        String offsetS;
        try
        {
            kxyQueue queue;
            String MDR;
            
            // Unlike parseMessageFromQueue, filters and variants are not read here, so m_filters
            // and m_variants from the first read stay in effect.
            queue = (kxyQueue) param.get("Queue");
            MDR = (String) param.get("MDR");

            String bytesS;

            // Without Bytes, the read asks for whatever parseMessageFromQueue or the previous
            // readNext left in m_remainingLength.
            if ( (bytesS = (String) param.get("Bytes")) != null)
                bytes = Integer.parseInt(bytesS);
            else
                bytes = m_remainingLength;

            // Offset only repositions the read; unlike the first read, it does not shorten bytes,
            // so the clamp below limits the request.
            if ( (offsetS = (String) param.get("Offset")) != null)
            {
                offset = Integer.parseInt(offsetS);
                m_mqMessage.seek(offset);
            }
            
            // The request is clamped to the bytes left after the current position. For example, a
            // request for 700 with 300 left reads 300.
            if (bytes > m_mqMessage.getDataLength()) bytes = m_mqMessage.getDataLength();
            
            data = kxyEdit.allocByteBuffer(bytes);
            m_length = data.length;
            // Offset absent or "0" means a sequential read: 700 remaining minus a 300-byte read
            // leaves 400, and a zero count stays zero. Otherwise the count is recomputed: length
            // 1000, Offset 400 and 300 read give 300.
            if (offset == 0)
            {
                if (m_remainingLength != 0) m_remainingLength -= m_length;
            }
            else
                m_remainingLength = m_originalLength - m_length - offset;

            // The read continues from the current position, so successive calls without Offset
            // walk the body in order.
            m_mqMessage.readFully(data);
            // The CCSID is taken unchanged; this path has no MQSTR string conversion.
            m_CCSID = m_mqMessage.characterSet;
            parseMessage(queue, MDR, data);
            // Only the first incomplete chunk is saved, and it is this chunk's bytes, not the
            // whole message. Once m_fileLength is nonzero, later chunks are not written.
            if (!m_isComplete && m_fileLength == 0)
            {
                m_fileOffset = kxySession.writeMessage(queue.m_tempFile, data);
                m_fileLength = data.length;
            }
            m_mqMessage.clearMessage();
        }
        catch (Throwable e)
        {
            throw kxyException.fill(e);
        }
    if (m_Ras1.isOn()) {   m_Ras1.ExitVoid("readNext"); }
    }


/**
Write the kxyMQSeriesMessage data into a MQMessage.
@param mqMessage MQMessage instance to write to the kxyMQSeriesMessage instance.
@exception kxyException
*/
    public void write(MQMessage mqMessage, kxyQueue queue) throws kxyException
    {
        if (m_Ras1.isOn()) {   m_Ras1.Entry("write"); }
        int messageFlags = 0;
        try
        {
            // The previous message's flags are carried over before the field is replaced, so
            // segmentation settings survive a rewrite. If there was no previous message, the flags
            // start at 0.
            if (m_mqMessage != null) messageFlags = m_mqMessage.messageFlags;
            // From here on this instance owns the target MQMessage, so header accessors and later
            // reads act on it.
            m_mqMessage = mqMessage;
            m_mqMessage.format = m_format;
            m_mqMessage.messageFlags = messageFlags;
            // An m_CCSID of 0 leaves the target's own characterSet untouched.
            if (m_CCSID != 0) m_mqMessage.characterSet = m_CCSID;
            byte[] data = getMessageData(queue);
            // Binary types RAW_HEXA and MDR_RAW are not dumped as text in the trace.
            if (kxyServer.m_trace)
            {
                kxyServer.m_stderr.println("CCSID: " + m_CCSID);
                if (!m_kxyType.equalsIgnoreCase("RAW_HEXA") &&
                    !m_kxyType.equalsIgnoreCase("MDR_RAW"))
                    kxyServer.m_stderr.println("Message written in the queue:\n" + new String(data));
            }
            // This mirrors the read-side condition: for an MQSTR message in a listed CCSID, and
            // outside the binary types, the data is taken as UTF-8. It is decoded to a String and
            // written with writeString under encodingOf's value. All other cases write the bytes
            // as they are.
            if ((kxyServer.m_ccsid.contains("" + m_mqMessage.characterSet)) &&
                !m_kxyType.equalsIgnoreCase("RAW_HEXA") &&
                !m_kxyType.equalsIgnoreCase("MDR_RAW") && m_mqMessage.format.trim().equals("MQSTR"))
            {
                int ccsid = m_mqMessage.characterSet;
                m_mqMessage.characterSet = kxyMessage.encodingOf(ccsid);
                m_mqMessage.writeString(new String(data, "UTF-8"));
                // Restoring keeps the MQMD characterSet as the real CCSID; only the body
                // conversion used the substituted value.
                m_mqMessage.characterSet = ccsid;
                if (kxyServer.m_trace)
                    kxyServer.m_stderr.println("writeString with CCSID " +
                        m_mqMessage.characterSet + ": " +
                        new String(data, "UTF-8"));
            }
            else m_mqMessage.write(data);
        }
        catch (Throwable e)
        {
            throw kxyException.fill(e);
        }
        if (m_Ras1.isOn()) {   m_Ras1.ExitVoid("write"); }
    }


/**
Get the destination queue name for browsing the Dead Letter Queue.
@return A String containing the destination queue name.
@exception kxyException
*/
   public String getDestQ() throws kxyException
   {
    if (m_Ras1.isOn()) {   m_Ras1.Entry("getDestQ"); }
      String queueName = null;
      try {
        // The name comes from the parsed header, not the MQMessage; with no parsed header
        // (m_mdrMessage null), the NullPointerException is wrapped as kxyException.
        queueName = m_mdrMessage.getField("DestQName").getString();  }
      catch (Throwable e) { throw kxyException.fill(e); }
     if (m_Ras1.isOn()) {   m_Ras1.ExitString( "getDestQ", queueName); }
      return queueName;
   }


/**
Get the destination queue manager name for browsing the Dead Letter Queue.
@return A String containing the destination queue manager name.
@exception kxyException
*/
   public String getDestQMGR() throws kxyException
   {
    if (m_Ras1.isOn()) {   m_Ras1.Entry("getDestQMGR"); }
      String qMgrName = null;
      try {
        // The same lookup as getDestQ, for the DestQMgrName field.
        qMgrName = m_mdrMessage.getField("DestQMgrName").getString(); }
      catch (Throwable e) { throw kxyException.fill(e); }
      if (m_Ras1.isOn()) {   m_Ras1.ExitString( "getDestQMGR", qMgrName); }
      return qMgrName;
   }


/**
Encode the kxyMQSeriesMessage instance under XML.
@param withControls Is true if the message controls are encoded.
@param mqMapping Vector containing MQ controls list to encode.
@return A Vector containing the kxyMQSeriesMessage XML data.
@exception kxyException
*/
    public Vector encodeXML(boolean withControls, Vector mqMapping, kxyQueue queue)
    throws kxyException
    {
        if (m_Ras1.isOn()) {   m_Ras1.Entry("encodeXML"); }
        Vector contents = null;
        boolean isEncoding = true;
        try
        {
            Hashtable mqControls;
            // An empty mapping means all controls. A null or non-empty mapping goes to the
            // filtered getControls, and when that yields nothing, encoding is skipped and null is
            // returned.
            if (withControls )
            {
                if (mqMapping != null && mqMapping.size() == 0)
                    mqControls = kxyMQSeriesQueue.getControls(m_mqMessage);
                else
                {
                    mqControls = kxyMQSeriesQueue.getControls(m_mqMessage, mqMapping);
                    if  (mqControls.size() == 0) isEncoding = false;
                }
                // Format is added when no mapping restricts the controls, or when the mapping
                // already asked for it. Padding then cutting fixes it at eight characters: "MQSTR"
                // becomes "MQSTR   ", and "MQHRF2" becomes "MQHRF2  ".
                if (m_format != null && (mqMapping == null || mqMapping.size() == 0 ||
                    mqControls.get("format") != null))
                    mqControls.put("format", (m_format + "        ").substring(0, 8));
            }
            else mqControls = new Hashtable();
            // env is set even when withControls is false, so the header namespace entry is always
            // present in what encodeMessage receives.
            mqControls.put("env", kxyXML.m_mqHeaders);
            if (isEncoding)
            {
                // An existing characterSet control is kept; otherwise the MQMessage's value is
                // used. m_mqMessage must therefore be non-null even when no controls are
                // requested.
                boolean encodingRef = (mqControls.get("characterSet") != null);
                if (!encodingRef)
                    mqControls.put("characterSet", "" + m_mqMessage.characterSet);
                contents = encodeMessage(mqControls, null, withControls, queue);
            }
        }
        catch (Throwable e)
        {
            throw kxyException.fill(e);
        }
        if (m_Ras1.isOn()) {   m_Ras1.ExitObject( "encodeXML", contents); }
        return contents;
    }


/**
Create a new kxyMQSeriesMessage instance.
@param format Message format.
@param dataType XML data type.
@return A kxyMQSeriesMessage class instance.
@exception kxyException
*/
    public kxyMessage newMessage(String format, String dataType) throws kxyException
    {
        if (m_Ras1.isOn()) {   m_Ras1.Entry("newMessage"); }
        kxyMQSeriesMessage message;
        // Errors from the constructor already come as kxyException; the catch only wraps anything
        // else.
        try { message = new kxyMQSeriesMessage(format, dataType); }
        catch (Throwable e) { throw kxyException.fill(e); }
        if (m_Ras1.isOn()) {   m_Ras1.ExitObject( "newMessage", message); }
        return message;
    }


/**
Decode XML data to create a kxyMQSeriesMessage instance.
@param contents XML contents.
@param dataType.
@param backend MQSeries connection.
@return kxyMQSeriesMessage instance.
@exception kxyException
*/
    public static kxyMQSeriesMessage decodeXML(Vector contents, String dataType,
            kxyRPCBackend backend, kxyQueue queue)
        throws kxyException
    {
        if (m_Ras1.isOn()) {   m_Ras1.Entry("decodeXML"); }
        // contents must be non-empty, with a first element that is a Hashtable holding a Header
        // table. These lookups sit before the try, so a failure here is not wrapped.
        Hashtable recordHash = (Hashtable) contents.get(0);
        Hashtable controls = (Hashtable) recordHash.get("Header");
        String connId = (String) controls.get("ConnId");
        kxyMQSeriesMessage message = null;
        String content;
        String ccsid;
        kxyMQSeriesConnection con = null;
        try
        {
            if (queue != null) con = (kxyMQSeriesConnection) queue.m_backend;
            // pFormat takes precedence; a blank pFormat falls back to format. A leading colon
            // splits at the last colon: ":MQSTR" gives dataType "" and format "MQSTR", and
            // ":a:b:MQSTR" gives dataType ":a:b" and format "MQSTR". Any other pFormat is used as
            // it is, with the given dataType.
            String format = (String) controls.get("pFormat");
            if  (format == null || format.trim().length() == 0)
                format = (String) controls.get("format");
            else if (format.startsWith(":"))
            {
                int index;
                if ((index = format.lastIndexOf(":")) == 0)
                {
                    dataType = "";
                    format = format.substring(1);
                }
                else
                {
                    dataType = format.substring(0, index);
                    format = format.substring(index + 1);
                }
            }

            // A new MQMessage is always attached, so a decoded message counts as a queue message.
            message = new kxyMQSeriesMessage(format, dataType);
            message.m_mqMessage = new MQMessage();
            // The reference message's MQMD controls are copied first so that the explicit Header
            // controls applied by setControls afterwards override them. getObjectRef must return a
            // kxyMQSeriesMessage here; a null or other type fails and is wrapped.
            if (connId != null && connId.length() > 0 && backend != null)
            {
                kxyMQSeriesMessage objectRef = (kxyMQSeriesMessage) backend.getObjectRef(connId);
                objectRef.updateControl(message);

                // For formats listed in m_systemFormats, and only when the reference has a column
                // filter, the body's SystemMessage columns go through the reference's
                // m_mdrMessage, and the Body field is then set from it.
                if (m_systemFormats.contains(format) && objectRef.m_columnFilter != null)
                {
                    KxmField bodyField = (KxmField) recordHash.get("Body");
                    objectRef.copyColumns(bodyField.getField("SystemMessage"), objectRef.m_mdrMessage, false);
                    bodyField.set(objectRef.m_mdrMessage);
                }
            }

            kxyMQSeriesQueue.setControls(message.m_mqMessage, controls);
            // An all-blank eight-character format, the MQ "none" value, leaves the format chosen
            // from pFormat or format in place.
            if (!message.m_mqMessage.format.equalsIgnoreCase("        "))
                message.m_format = message.m_mqMessage.format;

            KxmField body = (KxmField) recordHash.get("Body");
            KxmField hexa = (KxmField) recordHash.get("Hexa");

            // CCSID order: an explicit characterSet control wins. Without one, a connection on a
            // platform other than 1 gives its own CCSID, and platform 1 gives 500. Without a
            // connection, the constructor's value stays.
            if ((ccsid = (String) controls.get("characterSet")) != null)
                message.m_CCSID = Integer.parseInt(ccsid);
            else if (con != null)
            {
                if (con.m_platform != 1L)
                    message.m_CCSID = con.m_CCSID;
                else message.m_CCSID = 500;
            }
        
            // The encoding control is tested as on the read side. Without it, the connection's
            // platform byte order is used.
            if ((content = (String) controls.get("encoding")) != null)
            {
                int encoding = Integer.parseInt(content);
                if ((encoding & MQC.MQENC_INTEGER_NORMAL) != 0)
          message.m_byteOrder = 3;
                else if ((encoding & MQC.MQENC_INTEGER_REVERSED) != 0)
          message.m_byteOrder = 2;
            }
            else if (con != null) message.m_byteOrder = con.m_platformByteOrder;
        
            // The reference message wins over the connection defaults whenever no explicit control
            // exists, giving the order: control, then reference, then connection. Unlike the
            // earlier check, an empty connId is not excluded here. Any failure, such as a missing
            // reference, is swallowed and leaves the earlier values.
            if (connId != null && backend != null)
                try
                {
                    kxyMessage objectRef = (kxyMessage) backend.getObjectRef(connId);
                    message.m_nestedDescriptor = objectRef.m_nestedDescriptor;
                    message.m_nestedDataOffset = objectRef.m_nestedDataOffset;
                    message.m_nestedDataLength = objectRef.m_nestedDataLength;
                    if (controls.get("characterSet") == null)
                    {
            message.m_CCSID = objectRef.m_CCSID;
                    }
                    if (controls.get("encoding") == null)
                    {
            message.m_byteOrder = objectRef.m_byteOrder;
                    }
                }
                catch (Throwable t)
                {
                }
            if (kxyServer.m_trace)
            {
                kxyServer.m_stderr.println("CCSID: " + message.m_CCSID);
                kxyServer.m_stderr.println("Byte Order: " + message.m_byteOrder);
            }
            // The body is filled last, after CCSID and byte order are settled, since decoding
            // depends on them.
            decodeMessage(controls, body, hexa, dataType, message, queue);
        }
        catch (Throwable e)
        {
            throw kxyException.fill(e);
        }
        if (m_Ras1.isOn()) {   m_Ras1.ExitObject( "decodeXML", message); }
        return message;
    }
  
    
/**
Initialize the static data of this class.
@exception kxyException
*/
    public static void init() throws kxyException
    {
        if (m_Ras1.isOn()) {   m_Ras1.Entry("init"); }
        try
      {
            // This guard makes the tables a one-time build; m_systemFormats below is outside it
            // and is rebuilt on every call.
            if (m_controlOptions == null)
            {
                // Keys are MQMD field names spelled as on MQMessage, each tagged with an integer
                // (1, 4, 5 or 6) that this class does not interpret itself.
                m_controlOptions = new Hashtable();
                m_controlOptions.put("report", new Integer(1));
                m_controlOptions.put("messageType", new Integer(1));
                m_controlOptions.put("expiry", new Integer(1));
                m_controlOptions.put("feedback", new Integer(1));
                m_controlOptions.put("encoding", new Integer(1));
                m_controlOptions.put("characterSet", new Integer(1));
                m_controlOptions.put("format", new Integer(4));
                m_controlOptions.put("priority", new Integer(1));
                m_controlOptions.put("persistence", new Integer(1));
                m_controlOptions.put("messageId", new Integer(5));
                m_controlOptions.put("correlationId", new Integer(5));
                m_controlOptions.put("backoutCount", new Integer(1));
                m_controlOptions.put("replyToQueueName",
            new Integer(4));
                m_controlOptions.put("replyToQueueManagerName",
            new Integer(4));
                m_controlOptions.put("userId", new Integer(4));
                m_controlOptions.put("accountingToken", new Integer(5));
                m_controlOptions.put("applicationIdData",
            new Integer(4));
                m_controlOptions.put("putApplicationType",
            new Integer(1));
                m_controlOptions.put("putApplicationName",
            new Integer(4));
                m_controlOptions.put("putDateTime",
            new Integer(6));
                m_controlOptions.put("applicationOriginData",
            new Integer(4));
                m_controlOptions.put("groupId", new Integer(5));
                m_controlOptions.put("messageSequenceNumber",
            new Integer(1));
                m_controlOptions.put("offset", new Integer(1));
                m_controlOptions.put("messageFlags",
            new Integer(1));
                m_controlOptions.put("originalLength",
            new Integer(1));


        // Report option names map to MQRO flags, except positiveAction and negativeAction, which
        // get the literals 1 and 2.
        m_report = new Hashtable();
                m_report.put("exception", new Integer(MQC.MQRO_EXCEPTION));
                m_report.put("exceptionWithData",
            new Integer(MQC.MQRO_EXCEPTION_WITH_DATA));
                m_report.put("exceptionWithFullData",
            new Integer(MQC.MQRO_EXCEPTION_WITH_FULL_DATA));
                m_report.put("expiration",
            new Integer(MQC.MQRO_EXPIRATION));
                m_report.put("expirationWithData",
            new Integer(MQC.MQRO_EXPIRATION_WITH_DATA));
                m_report.put("expirationWithFullData",
            new Integer(MQC.MQRO_EXPIRATION_WITH_FULL_DATA));
                m_report.put("coa", new Integer(MQC.MQRO_COA));
                m_report.put("coaWithData", new Integer(MQC.MQRO_COA_WITH_DATA));
                m_report.put("coaWithFullData",
            new Integer(MQC.MQRO_COA_WITH_FULL_DATA));
                m_report.put("cod", new Integer(MQC.MQRO_COD));
                m_report.put("codWithData", new Integer(MQC.MQRO_COD_WITH_DATA));
                m_report.put("codWithFullData",
            new Integer(MQC.MQRO_COD_WITH_FULL_DATA));
                m_report.put("newMessageId",
            new Integer(MQC.MQRO_NEW_MSG_ID));
                m_report.put("passMessageId",
            new Integer(MQC.MQRO_PASS_MSG_ID));
                m_report.put("copyMsgIdToCorrelId",
            new Integer(MQC.MQRO_COPY_MSG_ID_TO_CORREL_ID));
                m_report.put("passCorrelId",
            new Integer(MQC.MQRO_PASS_CORREL_ID));
                m_report.put("deadLetterQueue",
            new Integer(MQC.MQRO_DEAD_LETTER_Q));
                m_report.put("discardMessage",
            new Integer(MQC.MQRO_DISCARD_MSG));
                m_report.put("positiveAction",
            new Integer(1));
                m_report.put("negativeAction",
            new Integer(2));


        m_messageType = new Hashtable();
                m_messageType.put("datagram", new Integer(MQC.MQMT_DATAGRAM));
                m_messageType.put("request", new Integer(MQC.MQMT_REQUEST));
                m_messageType.put("reply", new Integer(MQC.MQMT_REPLY));
                m_messageType.put("report", new Integer(MQC.MQMT_REPORT));


        // Feedback names map to MQFB codes; the positive and negative action entries use the
        // literals 275 and 276, and "error" maps to MQFB_IIH_ERROR.
        m_feedback = new Hashtable();
                m_feedback.put("expiration", new Integer(MQC.MQFB_EXPIRATION));
                m_feedback.put("coa", new Integer(MQC.MQFB_COA));
                m_feedback.put("cod", new Integer(MQC.MQFB_COD));
                m_feedback.put("quit", new Integer(MQC.MQFB_QUIT));
                m_feedback.put("positiveAction",
            new Integer(275));
                m_feedback.put("negativeAction",
            new Integer(276));
                m_feedback.put("dataLengthZero", new Integer(MQC.MQFB_DATA_LENGTH_ZERO));
                m_feedback.put("dataLengthNegative",
            new Integer(MQC.MQFB_DATA_LENGTH_NEGATIVE));
                m_feedback.put("dataLengthTooBig", new Integer(MQC.MQFB_DATA_LENGTH_TOO_BIG));
                m_feedback.put("bufferOverflow", new Integer(MQC.MQFB_BUFFER_OVERFLOW));
                m_feedback.put("lengthOffByOne", new Integer(MQC.MQFB_LENGTH_OFF_BY_ONE));
                m_feedback.put("error", new Integer(MQC.MQFB_IIH_ERROR));


        // float390 has no MQC constant here and uses the literal 768.
        m_encoding = new Hashtable();
                m_encoding.put("integerNormal", new Integer(MQC.MQENC_INTEGER_NORMAL));
                m_encoding.put("integerReversed", new Integer(MQC.MQENC_INTEGER_REVERSED));
                m_encoding.put("decimalNormal", new Integer(MQC.MQENC_DECIMAL_NORMAL));
                m_encoding.put("decimalReversed",
            new Integer(MQC.MQENC_DECIMAL_REVERSED));
                m_encoding.put("floatNormal", new Integer(MQC.MQENC_FLOAT_IEEE_NORMAL));
                m_encoding.put("floatReversed", new Integer(MQC.MQENC_FLOAT_IEEE_REVERSED));
                m_encoding.put("float390", new Integer(768));


        // The non-persistent key is spelled "notPersistence", and lookups must use that exact
        // spelling.
        m_persistence = new Hashtable();
                m_persistence.put("persistent",
            new Integer(MQC.MQPER_PERSISTENT));
                m_persistence.put("notPersistence",
            new Integer(MQC.MQPER_NOT_PERSISTENT));
                m_persistence.put("default",
            new Integer(MQC.MQPER_PERSISTENCE_AS_Q_DEF));


        m_putApplicationType = new Hashtable();
                m_putApplicationType.put("aix", new Integer(MQC.MQAT_AIX));
                m_putApplicationType.put("cics", new Integer(MQC.MQAT_CICS));
                m_putApplicationType.put("dos", new Integer(MQC.MQAT_DOS));
                m_putApplicationType.put("ims", new Integer(MQC.MQAT_IMS));
                m_putApplicationType.put("mvs", new Integer(MQC.MQAT_MVS));
                m_putApplicationType.put("os2", new Integer(MQC.MQAT_OS2));
                m_putApplicationType.put("os400", new Integer(MQC.MQAT_OS400));
                m_putApplicationType.put("queueManager",
            new Integer(MQC.MQAT_QMGR));
                m_putApplicationType.put("unix", new Integer(MQC.MQAT_UNIX));
                m_putApplicationType.put("windows", new Integer(MQC.MQAT_WINDOWS));
                m_putApplicationType.put("java", new Integer(MQC.MQAT_JAVA));
            }
            
            // Header and system formats that must not end up in m_systemFormats even though they
            // start with MQ.
            Vector systemFormats = new Vector();
            systemFormats.add("MQMD");
            systemFormats.add("MQMH1");
            systemFormats.add("MQMH1_2");
            systemFormats.add("MQMT");
            systemFormats.add("MQCFH");
            systemFormats.add("MQMH");
            // A new Vector replaces the old one, so repeated init calls refresh the list from the
            // current format list without duplicating entries.
            m_systemFormats = new Vector();
            // Only names starting with MQ and not excluded are kept. For example, a list of
            // "MQMD", "MQRFH2" and "XYZ" keeps only "MQRFH2".
            String[] formats = KxmSpi.getFormatList(":CandleInternal.MessageEditor");
            for (int i = 0; i < formats.length; i++)
                if ((formats[i].startsWith("MQ")) &&
                    (!systemFormats.contains(formats[i])))
                    m_systemFormats.add(formats[i]);
        }
        catch (Throwable e)
        {
            throw kxyException.fill(e);
        }
        if (m_Ras1.isOn()) {   m_Ras1.ExitVoid("init"); }
    }


/**
Update MQSeries controls.
@param message Reference kxyMQSeriesMessage
@exception kxyException
*/
    public void updateControl(kxyMessage message, String control, kxyQueue queue) throws kxyException
    {
        // The base class update runs before the entry trace and before this class's own column and
        // identifier updates.
        super.updateControl(message, control, queue);
        if (m_Ras1.isOn()) {   m_Ras1.Entry("updateControl(kxyMessage, String)"); }
        // message must be a kxyMQSeriesMessage or null; a null passes the cast and skips the
        // identifier copy below.
        kxyMQSeriesMessage mqMessage = (kxyMQSeriesMessage) message;
        try
        {
            updateColumns(mqMessage, queue);

            // Only messageId and groupId move, from the argument into this instance's MQMessage,
            // the opposite direction to the one-argument overload. m_mqMessage must be non-null
            // here.
            if (mqMessage != null && mqMessage.m_mqMessage != null)
            {
                m_mqMessage.messageId = mqMessage.m_mqMessage.messageId;
                m_mqMessage.groupId = mqMessage.m_mqMessage.groupId;
            }
        }
        catch (Throwable e)
        {
            throw kxyException.fill(e);
        }
        if (m_Ras1.isOn()) {   m_Ras1.ExitVoid("updateControl(kxyMessage, String)"); }
    }


/**
Update MQSeries controls.
@param message Reference kxyMQSeriesMessage.
@exception kxyException
*/
    public void updateControl(kxyMQSeriesMessage message) throws kxyException
    {
        if (m_Ras1.isOn()) {   m_Ras1.Entry("updateControl(kxyMQSeriesMessage)"); }
        try
        {
            // Copies from this message into the argument's MQMessage; both MQMessages must exist.
            // Object-valued fields such as messageId or putDateTime are assigned by reference, so
            // both messages share those objects. originalLength and the body are not copied.
            message.m_mqMessage.report = m_mqMessage.report;
            message.m_mqMessage.messageType = m_mqMessage.messageType;
            message.m_mqMessage.expiry = m_mqMessage.expiry;
            message.m_mqMessage.feedback = m_mqMessage.feedback;
            message.m_mqMessage.encoding = m_mqMessage.encoding;
            message.m_mqMessage.characterSet = m_mqMessage.characterSet;
            message.m_mqMessage.format = m_mqMessage.format;
            message.m_mqMessage.priority = m_mqMessage.priority;
            message.m_mqMessage.persistence = m_mqMessage.persistence;
            message.m_mqMessage.messageId = m_mqMessage.messageId;
            message.m_mqMessage.correlationId = m_mqMessage.correlationId;
            message.m_mqMessage.backoutCount = m_mqMessage.backoutCount;
            message.m_mqMessage.replyToQueueName = m_mqMessage.replyToQueueName;
            message.m_mqMessage.replyToQueueManagerName = m_mqMessage.replyToQueueManagerName;
            message.m_mqMessage.userId = m_mqMessage.userId;
            message.m_mqMessage.accountingToken = m_mqMessage.accountingToken;
            message.m_mqMessage.applicationIdData = m_mqMessage.applicationIdData;
            message.m_mqMessage.putApplicationType = m_mqMessage.putApplicationType;
            message.m_mqMessage.putApplicationName = m_mqMessage.putApplicationName;
            message.m_mqMessage.putDateTime = m_mqMessage.putDateTime;
            message.m_mqMessage.applicationOriginData =
        m_mqMessage.applicationOriginData;
            message.m_mqMessage.groupId = m_mqMessage.groupId;
            message.m_mqMessage.messageFlags = m_mqMessage.messageFlags;
            message.m_mqMessage.offset = m_mqMessage.offset;
            message.m_mqMessage.messageSequenceNumber = m_mqMessage.messageSequenceNumber;
        }
        catch (Throwable e)
        {
            throw kxyException.fill(e);
        }
        if (m_Ras1.isOn()) {   m_Ras1.ExitVoid("updateControl(kxyMQSeriesMessage)"); }
    }


/**
Get the value associated to the parameter id of a MQSeries structure.
@param id Parameter identifier (correlationId, report, MQSC5C...).
@exception kxyException
*/
  public String getHeaderValue(String id) throws kxyException
  {
    if (m_Ras1.isOn()) {   m_Ras1.Entry("getHeaderValue"); }
      String value = null;
      try
      {
          // getControls is asked for just this id; the result is the String stored under it, or
          // null when the returned table has no such key.
          Vector mapCids = new Vector();
          mapCids.add(id);
          Hashtable mapValues = kxyMQSeriesQueue.getControls(m_mqMessage, mapCids);
          value = (String) mapValues.get(id);
      }
      catch (Throwable e)
      {
          throw kxyException.fill(e);
      }
    if (m_Ras1.isOn()) {   m_Ras1.ExitString( "getHeaderValue", value); }
      return value;
  }


/**
Set the value associated to the parameter id of a MQSeries structure.
@param id Parameter identifier (correlationId, report, MQSC5C...).
@param value Parameter value.
@exception kxyException
*/
  public void setHeaderValue(String id, String value) throws kxyException
  {
    if (m_Ras1.isOn()) {   m_Ras1.Entry("setHeaderValue"); }
      Hashtable control = new Hashtable();
      try
      {
          // Hashtable rejects null keys and values, so a null id or value fails here and is
          // wrapped.
          control.put(id, value);
          kxyMQSeriesQueue.setControls(m_mqMessage, control);
          // m_format and m_CCSID are kept in step with the MQMD, because write and encodeXML read
          // them. setControls has already run, so a non-numeric characterSet fails after the
          // MQMessage was changed but before m_CCSID is.
          if (id.equalsIgnoreCase("format")) m_format = value;
          else if (id.equalsIgnoreCase("characterSet"))
              m_CCSID = Integer.parseInt(value);
      }
      catch (Throwable e)
      {
          throw kxyException.fill(e);
      }
    if (m_Ras1.isOn()) {   m_Ras1.ExitVoid("setHeaderValue"); }
  }


/**
Get the message content from a kxyMessage instance
If the content is MDR, build the message format from the MQM properties
@param queue kxyQueue instance.
@exception kxyException
*/
    public void fromQueue(kxyQueue queue) throws kxyException
    {
        if (m_Ras1.isOn()) {   m_Ras1.Entry("fromQueue"); }
        // These fields are saved because setDefaults runs next. m_isNew is put back right after
        // it, and the data range after reparsing.
        MQMessage mqMessage = m_mqMessage;
        boolean isNew = m_isNew;
        byte[] data = m_originalData;
        int dataOffset = m_dataOffset;
        int dataLength = m_dataLength;
        try
        {
            queue.peekMDRFormats();
            // Rewinding and passing no Offset or Bytes makes parseMessageFromQueue read the whole
            // message.
            mqMessage.seek(0);
            setDefaults();
            m_isNew = isNew;

            // Initialization of the parameters to parseMessage
            Hashtable param = new Hashtable();

            // Filters and variants are fetched fresh from kxyDS, not reused from the earlier
            // parse.
            Hashtable filters = new Hashtable();
            param.put("FilterDict", kxyDS.getFilters(filters));

            Hashtable variants = new Hashtable();
            param.put("VariantDict", kxyDS.getVariants(variants));
          
            param.put("Queue", queue);

            // Hashtable cannot store null, so MDR is added only when the queue has one.
            if (queue.m_MDR != null)
                param.put("MDR", queue.m_MDR);
          
            parseMessageFromQueue(mqMessage, param);

            // This runs only when the instance held original data before and the reparse produced
            // no parsed header.
            if (data != null && m_mdrMessage == null)
            {
                // Rebuild the complete message and restore the previous data range
                entireMessage(queue);
                m_originalData = null;
                m_dataOffset = dataOffset;
                m_dataLength = dataLength;
                entireColumn();
                trimBuffer(queue);
            }
        }
        catch (Throwable e)
        {
            throw kxyException.fill(e);
        }
        if (m_Ras1.isOn()) {   m_Ras1.ExitVoid("fromQueue"); }
    }

    /**
     * Indicate that the message has a group
     **/
     public boolean hasGroup() throws kxyException
    {
        if (m_Ras1.isOn()) {   m_Ras1.Entry("hasGroup"); }
        boolean hasGroup = false;
        try
        {
            // messageFlags must equal MQMF_SEGMENTATION_ALLOWED exactly, not just contain it, and
            // groupId must differ from MQGI_NONE. Any other flag combination gives false.
            if ((m_mqMessage != null) && (m_mqMessage.messageFlags == MQC.MQMF_SEGMENTATION_ALLOWED) && 
                    (!kxyMQSeriesQueue.bytesEqual(m_mqMessage.groupId, MQC.MQGI_NONE)))
                hasGroup = true; 
        }
        catch (Throwable e)
        {
            throw kxyException.fill(e);
        }
        if (m_Ras1.isOn()) {   m_Ras1.ExitBoolean( "hasGroup", hasGroup); }
        return hasGroup;   
     }


    /**
     * Returns true when it corresponds to a queue message.
     */
    public boolean isQueueMessage() throws kxyException
    {
        if (m_Ras1.isOn()) {   m_Ras1.Entry("isQueueMessage"); }
        // True once any MQMessage is attached, whether read from a queue, decoded or copied.
        boolean bRet = (m_mqMessage != null);
        if (m_Ras1.isOn()) {   m_Ras1.ExitBoolean( "isQueueMessage", bRet); }
        return bRet;
    }


/**
Write the entire message.
@param queue kxyQueue instance.
@exception kxyException
*/
    public void entireMessage(kxyQueue queue) throws kxyException
    {
        if (m_Ras1.isOn()) {   m_Ras1.Entry("entireMessage"); }
        try
        {
            // If the message is already complete and holds no original data, only the data-range
            // reset at the end is done.
            if (!m_isComplete || m_originalData != null)
            {
                File tempFile;
                // Duplicated messages read from the session's temp file, and others from the
                // queue's own.
                if (m_duplicate)
                    tempFile = queue.m_backend.m_session.m_tempFile;
                else tempFile = queue.m_tempFile;
                
                byte[] data = kxySession.readMessage(tempFile, m_fileOffset, m_fileLength);
                // MDR_RAW is reparsed from the full saved bytes with partial handling off, so the
                // parsed header is rebuilt whole; partial handling is switched back on afterwards.
                if (m_kxyType.equals("MDR_RAW"))
                {
                    m_mdrMessage = null;
                    m_mdrSystemMessage = null;
                    m_enablePartial = false;
                    parseMessage(queue, queue.m_MDR, data);
                    m_enablePartial = true;
                    m_isComplete = true;
                }
                else
                {
                    // After a successful replace, the edited m_data is kept and written instead of
                    // the saved bytes.
                    if (!m_isReplaceSuccess) m_data = data;
                    
                    // The buffer was cleared after parsing, so the body is written back in and the
                    // position rewound to reread it with conversion.
                    m_mqMessage.write(m_data);
                    m_mqMessage.seek(0);
                    m_isComplete = true;
                    m_length = m_data.length;
                    m_remainingLength = 0;
                  
                    int ccsid = m_mqMessage.characterSet;
                    // The same MQSTR conversion as the read path: the text is taken as UTF-8, and
                    // on failure the raw bytes are reread from the start.
                    if ((kxyServer.m_ccsid.contains("" + ccsid)) &&
                        (m_mqMessage.format.trim().equals("MQSTR")))
                    {
                        m_mqMessage.characterSet = kxyMessage.encodingOf(ccsid);
                        try
                        {
                            m_data = kxyMQSeriesQueue.readFullyString(m_mqMessage, m_length).getBytes("UTF-8");
                        }
                        catch (Throwable t)
                        {
                            m_mqMessage.seek(0);
                            m_data = new byte[m_length];
                            m_mqMessage.readFully(m_data);
                        }
                    }
                    else
                    {
                        m_data = new byte[m_length];
                        m_mqMessage.readFully(m_data);
                      
                        // Other formats are translated only when the bytes look like text in the
                        // CCSID's encoding. getBytes() without a charset then uses the platform
                        // default. A failed translation is ignored and keeps the raw bytes.
                        if (kxyEdit.isText(m_data, encodingOf(m_CCSID)))
                        {
                            try
                            {
                                if (kxyServer.m_trace)
                                    kxyServer.m_stderr.println("isText has returned true in entireMessage for CCSID: " + encodingOf(m_CCSID));
                                if (kxyServer.m_trace)
                                    kxyServer.m_stderr.println("Translating text in entireMessage for CCSID: " + encodingOf(m_CCSID));
                                KxmMessage move = new KxmMessage(m_data,
                                        ":CandleInternal.MessageEditor:MessageTranslation", 2,
                                        new KxmEncoding("" + encodingOf(m_CCSID)));
                                String tmpS = move.getString();
                                m_data = tmpS.getBytes();
                            }
                            catch (Throwable t)
                            {
                            }
                        }
                    }
                    // The real CCSID is restored and the buffer cleared again, as after the first
                    // parse.
                    m_mqMessage.characterSet = ccsid;
                    m_mqMessage.clearMessage();
                }
            }
            // The data range now covers the whole original message.
            m_dataLength = m_originalLength;
            m_originalData = null;
        }
        catch (Throwable e)
        {
            // The error is traced before wrapping, so it shows up even if a caller discards the
            // kxyException.
            kxyException.trace(e);
            throw kxyException.fill(e);
        }
        if (m_Ras1.isOn()) {   m_Ras1.ExitVoid("entireMessage"); }
    }


    /**
     * Write the entire message data if it is not already complete and returns the
     * entire message data.
     *
     * @return the entire message data.
     */
    public byte[] entireMessageData(byte[] mdata, kxyQueue queue) throws kxyException
    {
        if (m_Ras1.isOn()) {   m_Ras1.Entry("entireMessageData"); }
        byte[] dataRet = mdata;
        try
        {
            // A complete message returns mdata itself, the same array. Otherwise, the last
            // m_restBytes bytes of the saved message are appended: with mdata of 100 bytes, a
            // 1000-byte saved message and m_restBytes 250, the result is 350 bytes, mdata followed
            // by saved bytes 750 to 999.
            if (!m_isComplete)
            {
                File tempFile;
                if (m_duplicate)
                    tempFile = queue.m_backend.m_session.m_tempFile;
                else tempFile = queue.m_tempFile;

                byte[] data = kxySession.readMessage(tempFile, m_fileOffset, m_fileLength);
                dataRet = new byte[mdata.length + m_restBytes];
                System.arraycopy(mdata, 0, dataRet, 0, mdata.length);
                System.arraycopy(data, data.length - m_restBytes, dataRet, mdata.length, m_restBytes);
            }
        }
        catch (Throwable e)
        {
            kxyException.trace(e);
            throw kxyException.fill(e);
        }
        if (m_Ras1.isOn()) {   m_Ras1.ExitObject( "entireMessageData", dataRet); }
        return dataRet;
    }


/**
Audit method that prints the message control fields and data to a PrintWriter.
@param mqMessage Reference MQMessage.
@param out Writer to print to.
@exception kxyException
*/
    public static void audit(MQMessage mqMessage, PrintWriter out) throws kxyException
    {
        if (m_Ras1.isOn()) {   m_Ras1.Entry("audit"); }
        int offset = 0;
        try
        {
            // Message and correlation ids are left out of the audit. The other values are trimmed,
            // and empty ones are dropped; every value must be a String, or the cast fails and is
            // wrapped.
            Hashtable ctrl = kxyMQSeriesQueue.getControls(mqMessage);
            ctrl.remove("messageId");
            ctrl.remove("correlationId");
        
            Enumeration e = ctrl.keys();
            while (e.hasMoreElements())
            {
                Object key = e.nextElement();
                String value = ((String) ctrl.get(key)).trim();

                if (value.equals("")) ctrl.remove(key);
                else ctrl.put(key, value);
            }
            out.print(" Control(" + ctrl + ")");

            // The data offset is saved and restored at the end, so on success the audit leaves the
            // read position unchanged.
            offset = mqMessage.getDataOffset();
            mqMessage.setDataOffset(0);

            out.print(" Data(");
            // Lines are printed separated by spaces. For the final line, the read rewinds to the
            // line's start and tries to read one character more than the line; if that succeeds, a
            // trailing space is printed, and a failure is ignored.
            boolean eof = mqMessage.getDataLength() == 0;
            while (!eof)
            {
                try
                {
                    int position = mqMessage.getDataOffset();
                    String line = mqMessage.readLine();
                    out.print(line);
                    eof = (mqMessage.getDataLength() == 0);
                    if (!eof) out.print(" ");
                    else
                    {
                        mqMessage.setDataOffset(position);
                        try
                        {
                            mqMessage.readString(line.length() + 1);
                            out.print(" ");
                        }
                        catch (Throwable t)
                        {
                        }
                    }
                }
                catch (Throwable t)
                {
                    // A read error ends the loop, but the closing parenthesis is still printed and
                    // the offset restored.
                    kxyException.trace(t);
                    eof = true;
                }
            }
            out.print(")");

            mqMessage.setDataOffset(offset);
        }
        catch (Throwable t)
        {
            kxyException.trace(t);
            throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) {   m_Ras1.ExitVoid("audit"); }
    }
}
