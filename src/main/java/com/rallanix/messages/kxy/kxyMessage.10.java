/*
 * Holds one queued message in several forms at once: raw bytes, decoded text and parsed KxmMessage
 * trees, together with the state needed to show only part of a large message. trimBuffer cuts a
 * payload to the anchor queue's m_rawFieldSize times m_rawFieldCount, clears m_isComplete and
 * records m_restBytes. setQueueMessage later reloads the full bytes from a temp file at
 * m_fileOffset and m_fileLength. setViewMessage swaps the trimmed view back, so the two are meant
 * to be called as a pair. Every method traces any Throwable and rethrows it as a kxyException,
 * except getXMLMDRBody and destroyMsg, which print and swallow it.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.roma.kxm.KxmMsgWriteOptions;
import com.rallanix.trace.ras1.RAS1Trace;

import java.io.File;
import java.util.Hashtable;

public abstract class kxyMessage {
    /**
     * One trace object shared by all instances and by the static helpers.
     */
    private static RAS1Trace m_Ras1 = new RAS1Trace("kxyMessage");
    /**
     * m_xmlMessage and m_partialSystemMessage serve as parking slots: setQueueMessage moves the
     * trimmed MDR trees into them and setViewMessage moves them back.
     */
    public KxmMessage m_tempHexa;
    public KxmMessage m_mdrMessage;
    public KxmMessage m_xmlMessage;
    public KxmMessage m_mdrSystemMessage;
    public KxmMessage m_partialSystemMessage;
    public KxmField m_nestedDescriptor;

    public String m_MDRFormat;
    public String m_nestedMDRFormat;
    public String m_pNestedFormat;
    /**
     * Locates the full message bytes inside a temp file; m_duplicate decides which file.
     */
    public int m_fileLength;
    public int m_fileOffset;
    /**
     * Set to the trimmed size when a payload is cut.
     */
    public int m_length;
    public byte[] m_data;
    /**
     * Holds the trimmed bytes while m_data carries the full message between setQueueMessage and
     * setViewMessage.
     */
    public byte[] m_partialData;
    /**
     * Any non-null value forces the swap in setQueueMessage and setViewMessage even for a complete
     * message; entireColumn sets it to an empty array for that purpose.
     */
    public byte[] m_originalData;
    public String m_format;
    public String m_columnFilter;
    public String m_kxyType;
    public String m_kxyNestedType;
    /**
     * Character or hex-string slice used by getRawString and entireColumn; getRawString may shrink
     * m_dataLength to fit.
     */
    public int m_dataOffset;
    public int m_dataLength;
    public boolean m_duplicate;
    /**
     * m_isComplete turns false when trimBuffer cuts data, and m_restBytes then counts what was
     * dropped.
     */
    public boolean m_isComplete;
    public int m_restBytes;
    public boolean m_enablePartial;
    public String m_textData;
    public String m_partialText;
    public int m_CCSID;

    public KxmMessage m_filters;
    public KxmMessage m_variants;
    public KxmMessage m_rawMessage;

    /**
     * Parallel tables: the two-character sequence at index i is replaced by the single character
     * at the same index. replaceEscape depends on every input being exactly two characters long.
     */
    public static String[] m_escInput = { "\\\"", "\\\\", "\\n", "\\t", "\\r", "\\f" };
    public static String[] m_escOutput = { "\"", "\\", "\n", "\t", "\r", "\f" };
    public byte[] m_hugeData;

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
     * Applies each escape pair in table order across the whole string. For example, a, backslash,
     * quote, b becomes a, quote, b.
     */
    public String replaceEscape(String input) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("replaceEscape");
        Object str = null;

        try {
            StringBuffer strBuff = new StringBuffer(input);

            for (int i = 0; i < m_escInput.length; i++) {
                String oldValue = m_escInput[i];
                String newValue = m_escOutput[i];

                // The snapshot is taken again after every replacement because each one shortens
                // the buffer by one character and shifts later indices.
                String tempStr = strBuff.substring(0);
                int indx = 0;
                while ((indx = tempStr.indexOf(oldValue, indx)) != -1) {
                    // Two characters are replaced by one; indx++ then steps past the character
                    // just inserted.
                    strBuff.replace(indx, indx + 2, newValue);
                    tempStr = strBuff.substring(0);
                    indx++;
                }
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
