/*
 * Holds one queued message's bytes, its parsed MDR form and its header values, and turns them into
 * the parts sent back to a client. encodeMessage fills a header table from the public fields. It
 * then adds either the column selection from selectColumns or a raw message from convertRaw, which
 * splits text or hex text into numbered "Bytes" fields and falls back to reconvertRaw when a field
 * cannot be set. m_columnFilter is set by setColumnFilter and read by selectColumns, copyColumns
 * and updateColumns as a comma-separated list of field paths. trimMessage separately shortens
 * chosen XML elements in the data and records what it removed.
 */
package com.rallanix.messages.kxy;
import com.rallanix.roma.kxm.KxmException;
import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class kxyMessage
{
  /**
   * Every public method brackets its work with Entry and Exit calls on this shared trace object
   * when it is on.
   */
  private static RAS1Trace m_Ras1 = new RAS1Trace("kxyMessage");

  /**
   * When not null, encodeMessage appends this as an extra last part.
   */
  public KxmMessage m_tempHexa;
  /**
   * When non-null, encodeMessage sends a column selection of this message; when null it sends the
   * raw bytes instead.
   */
  public KxmMessage m_mdrMessage;
  public static int m_rawFieldSize = 100;
  public String m_MDRFormat;
  public String m_nestedMDRFormat;
  public String m_pFormat;
  public String m_pNestedFormat;
  /**
   * Copied key by key into the header when the status is MDR_PARSE_ERROR.
   */
  public Hashtable m_mdrErrMsg;
  public int m_length;
  public int m_originalLength;
  public int m_remainingLength;
  public byte[] m_data;
  public byte[] m_originalData;
  public String m_format;
  public String m_xmlEncoding;
  /**
   * Null means no filtering; otherwise a comma-separated list of field paths that copyColumns
   * copies.
   */
  public String m_columnFilter;
  public String m_kxyType;
  public String m_kxyNestedType;
  public String m_kxySystemType;
  public String m_kxyStatus;
  public String m_remoteId;
  public int m_queueDepth;
  public int m_dataOffset;
  public int m_dataLength;
  /**
   * Sent as MessageSequenceNumber.
   */
  public int m_peeked;
  public boolean m_isComplete;
  /**
   * When set, convertRaw uses this text as is and skips converting m_data.
   */
  public String m_textData;
  public int m_CCSID;
  public KxmMessage m_rawMessage;
  public String m_pendingStatus;
  public String m_pendingFlag;
  public boolean m_isReplaceSuccess;
  public byte[] m_hugeData;
  /**
   * One Hashtable per entry of trimMessage's list, holding the removed element contents for that
   * name.
   */
  public Vector m_v_bigXMLElements = new Vector();
  /**
   * Set by convertRaw when m_data is longer than 10485760 bytes; then only the first
   * kxyServer.m_EditMsgExBytes bytes are converted.
   */
  public boolean m_isHugeRaw = false;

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
	        m_isReplaceSuccess = true;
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
      kxyServer.m_stderr.println("Converting to raw messages in queue " + aInQueue.m_name);
    }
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
      int fieldCount = length / aInQueue.m_rawFieldSize;
      if (length % aInQueue.m_rawFieldSize != 0) {
        fieldCount++;
      }
      // The count is capped at m_rawFieldCount plus one, and that extra field takes all that is
      // left: with a count of 2, a size of 100 and a length of 1000, Bytes201-300 holds 800
      // characters.
      if (fieldCount > aInQueue.m_rawFieldCount) {
        fieldCount = aInQueue.m_rawFieldCount + 1;
      }
      for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
        int offset = fieldIndex * aInQueue.m_rawFieldSize;
        int size = aInQueue.m_rawFieldSize;
        // the last field takes the rest of the data
        if ((offset + size > length) || (fieldIndex == fieldCount - 1)) {
          size = length - offset;
        }
        int first = fieldIndex * aInQueue.m_rawFieldSize + 1;
        String fieldName = "Bytes" + first + "-" + (first + aInQueue.m_rawFieldSize - 1);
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
        result.getField("Bytes1-" + aInQueue.m_rawFieldSize).set("");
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
      int fieldCount = n / aInQueue.m_rawFieldSize;
      if (n % aInQueue.m_rawFieldSize != 0) {
        fieldCount++;
      }
      for (int j = 0; j < fieldCount; j++) {
        int k = j * aInQueue.m_rawFieldSize;
        int lengthDummy = aInQueue.m_rawFieldSize;
        if (k + lengthDummy > n) {
          lengthDummy = n - k;
        }
        int idx = j * aInQueue.m_rawFieldSize + 1;
        result.getField("Bytes" + idx + "-" + (idx + aInQueue.m_rawFieldSize - 1)).set(hexData.substring(k, k + lengthDummy));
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
}
