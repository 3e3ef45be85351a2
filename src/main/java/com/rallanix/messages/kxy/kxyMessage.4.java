/*
 * Turns a system-format message (MQXMIT, MQDEAD, or any other header whose MessageData carries a
 * second message) into one container holding the header and a parsed form of that nested payload.
 * convertSystemFormat reads the CCSID and encoding from the header and writes the payload to a
 * temp file. It then tries MDR parses in a fixed order: original format, destination-queue format,
 * generic format, standalone XML, and finally raw text or hex. Results go into the public fields
 * and into m_nestedDescriptor, which callers must supply beforehand. checkIntegrity and
 * restoreBigElement work on XML text for the tags listed in kxyServer.m_filterTags.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmEncoding;
import com.rallanix.roma.kxm.KxmException;
import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class kxyMessage {
  // Private data
  private static RAS1Trace m_Ras1 = new RAS1Trace("kxyMessage");

  /**
   * Before convertSystemFormat runs, this holds the parsed header; afterwards it holds the
   * SystemMessage container, and the header moves to m_mdrSystemMessage.
   */
  public    KxmMessage m_mdrMessage;
  public    KxmMessage m_mdrSystemMessage;
  /**
   * Must be non-null before convertSystemFormat, which fills its NestedDataOffset,
   * NestedDataLength, CCSID, ByteOrder, MDR, Type and NestedMessage fields.
   */
  public    KxmField m_nestedDescriptor;
  public    String m_nestedMDRFormat;
  public    String m_pNestedFormat;
  /**
   * Filled from parseKxmError only when the original-format parse throws a KxmException; otherwise
   * it stays null, because each conversion resets it.
   */
  public    Hashtable m_nestedMdrErrMsg;


  /**
   * Scratch input for trimBuffer and convertRaw during the raw fallback; convertSystemFormat sets
   * it to null again once the raw message is built.
   */
  public    byte[]   m_data;
  public    int      m_nestedDataOffset;
  public    int      m_nestedDataLength;
  public    String   m_format;
  public    String   m_kxyType;
  public    String   m_kxyNestedType;
  public    String   m_kxySystemType;
  public    String   m_kxyNestedStatus;
  public    boolean  m_duplicate;
  public    boolean  m_isComplete;
  /**
   * Copied from a recursive kxyMQSeriesMessage parse, and only when the original format is an
   * internal system format.
   */
  public    int      m_restBytes;
  public    boolean  m_enablePartial;

  public    int  m_CCSID;
  public    int  m_byteOrder;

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

}
