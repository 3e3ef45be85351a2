package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmException;
import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.headers.MQDataException;
import com.ibm.mq.headers.MQHeader;
import com.ibm.mq.headers.MQHeaderList;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converts between queue messages and XML files. The root is <Messages>, holding either <Message>
 * elements or <MessageFile> references. Each message has a Header plus one of Body, MessageBody,
 * HexBody or payloadfile.
 */
public class KxyXMLConvertorMQ701 extends KxyXMLConvertorBase implements KxyXMLConvertor {

    private static RAS1Trace m_Ras1 = new RAS1Trace("KxyXMLConvertorMQ7");

    public KxyXMLConvertorMQ701(kxyMQSeriesQueue queue) {
        super(queue);
    }

    /**
     * Both paths are resolved to canonical form, so ".." segments and symbolic links are judged by
     * where they really lead. A separator is appended to the base so that a sibling such as
     * "messages2" does not pass as lying under "messages". The directory itself has no trailing
     * separator in canonical form, so it is rejected too. The path is returned as given, not in
     * canonical form.
     */
    private static String checkedPath(String dir, String path) throws IOException {
        String base = new File(dir).getCanonicalFile().getPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        if (!new File(path).getCanonicalFile().getPath().startsWith(base)) {
            throw new IOException("File is outside of " + dir + ": " + path);
        }
        return path;
    }

    /**
     * @param keywords (Attributes=, File=)
     * @return number of messages loaded, -1 if loading fails for an input file flagged for deletion.
     * @throws kxyException
     */
    public int loadFromXML(Hashtable keywords) throws kxyException {
        if (m_Ras1.isOn()) {
            m_Ras1.Entry("load");
        }

        int rc = 0;
        String dir = null;
        String fileName = (String) keywords.get("File");
        Vector attributes = null;
        boolean deleteInputFile = false;
        Object object = keywords.get("Attributes");

        // A Hashtable holding a single Attribute is wrapped into a one-element Vector, and a
        // missing Attribute key gives a Vector holding null. Any other value type gives an empty
        // Vector, and an absent keyword leaves attributes null. Null and empty differ later: the
        // default encoding is applied only for a non-null Vector.
        if (object != null) {
            if (object instanceof Hashtable) {
                object = ((Hashtable) object).get("Attribute");

                if (object instanceof Vector) {
                    attributes = (Vector) object;
                } else {
                    attributes = new Vector();
                    attributes.add(object);
                }
            } else {
                attributes = new Vector();
            }

            if (kxyServer.m_trace) {
                kxyServer.m_stderr.println("Header attributes: " + attributes);
            }
        }

        try {
            // "!!" is tested before "!", so "!!!name" selects the load directory and also marks
            // the file for deletion. Without "!!", files live in the per-user messages directory.
            if (fileName.startsWith("!!")) {
                fileName = fileName.substring(2);

                dir = kxyServer.m_loadPath;
                if (dir == null) {
                    dir = kxyServer.m_profilePath;
                }
            }

            if (dir == null) {
                dir = kxyServer.m_profilePath + File.separator + "Users" + File.separator + kxyMQQueue.m_backend.m_session.m_uid + File.separator + "messages";
            }

            if (fileName.startsWith("!")) {
                fileName = fileName.substring(1);
                deleteInputFile = true;
            }

            if (!fileName.toLowerCase().endsWith(".xml")) {
                fileName += ".xml";
            }

            MQMessage message = null;
            // The check runs after the prefixes are stripped and ".xml" is appended, so it covers
            // exactly the file that is opened.
            String file = checkedPath(dir, dir + File.separator + fileName);

            // The file is parsed twice. The SAX handler yields the bytes that the DOM parser then
            // reads.
            kxyLoadSAXHandler sh = new kxyLoadSAXHandler();

            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sp = spf.newSAXParser();

            sp.parse(new File(file), sh);
            byte xmlData[] = sh.getXMLData();
            InputStream is = new ByteArrayInputStream(xmlData);

            // Loading resets the browse cursor, the offsets and the peeked cache, and truncates
            // the temp file, so earlier browse results are discarded.
            kxyMQQueue.m_cursor = 0;
            kxyMQQueue.m_offset = 0;
            kxyMQQueue.m_peekedMessages = new Vector();
            kxyMQQueue.m_lastPeeked = 0;
            kxyMQQueue.m_firstPeeked = 0;
            (new FileOutputStream(kxyMQQueue.m_tempFile)).close();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = dbf.newDocumentBuilder();

            kxyServer.m_stderr.println("----------" + new String(xmlData));

            Document doc = docBuilder.parse(is);

            NodeList msgElements = null;
            msgElements = doc.getElementsByTagName("Message");

            // Message elements are loaded directly. Otherwise each MessageFile names a file under
            // dir, as written by a separate-files unload, and the counts are summed.
            if (msgElements.getLength() > 0) {
                rc = loadXMLMsgElement(msgElements, attributes, dir);
            } else {
                NodeList elements = doc.getElementsByTagName("MessageFile");
                int MessageFile_count = elements.getLength();
                for (int i = 0; i < MessageFile_count; i++) {
                    Element e = (Element) elements.item(i);

                    // The text child is read directly, so an empty MessageFile element throws.
                    file = checkedPath(dir, dir + File.separator + e.getFirstChild().getNodeValue());
                    sp.parse(new File(file), sh);
                    xmlData = sh.getXMLData();
                    doc = docBuilder.parse(new ByteArrayInputStream(xmlData));

                    message = null;

                    NodeList NodeElements = doc.getElementsByTagName("Message");
                    if (MessageFile_count > 0)
                        rc += loadXMLMsgElement(NodeElements, attributes, dir);
                    NodeElements = null;
                }
            }
            if (deleteInputFile) {
                new File(dir + File.separator + fileName).delete();
            }
        } catch (Throwable e) {
            if (!deleteInputFile) {
                kxyException e2 = kxyException.fill(e);
                e2.m_partialCompletion = "" + rc;
                throw e2;
            } else {
                rc = -1;
            }
        }

        if (m_Ras1.isOn()) {
            m_Ras1.ExitInt("load", rc);
        }
        return rc;
    }

    /**
     * Yes values are matched ignoring case. Hasheader defaults to true unless it is given with
     * another value. Separate, Split and Delete default to false. All=Yes ignores Messages and
     * unloads the whole queue.
     */
    public int unloadToXML(Hashtable keywords) throws kxyException {
        if (m_Ras1.isOn()) {
            m_Ras1.Entry("unload to xml");
        }

        int rc = 0;
        boolean icu = false;

        String fileName = (String) keywords.get("File");
        String all = (String) keywords.get("All");
        String separate = (String) keywords.get("Separate");
        String hasHeaders = (String) keywords.get("Hasheader");
        String splitBODY = (String) keywords.get("Split");
        String suffix = (String) keywords.get("Append");
        String deleteString = (String) keywords.get("Delete");
        boolean deleteMessages = false;
        if (deleteString != null && deleteString.equalsIgnoreCase("Yes"))
            deleteMessages = true;

        boolean separateFiles = false;
        boolean hasheader = true;
        boolean splitbody = false;
        Vector attributes = null;

        if (separate != null && separate.equalsIgnoreCase("Yes")) {
            separateFiles = true;
        }

        if (splitBODY != null && splitBODY.equalsIgnoreCase("Yes")) {
            splitbody = true;
        }

        if (hasHeaders != null && !hasHeaders.equalsIgnoreCase("Yes")) {
            hasheader = false;
        }

        try {
            kxyMessage[] messages;

            if (all != null && all.equalsIgnoreCase("Yes")) {
                messages = null;
            } else {
                messages = (kxyMessage[]) keywords.get("Messages");
            }

            rc = unloadToXMLFiles1(fileName, deleteMessages, messages,
                    separateFiles, icu, splitbody, hasheader);

            // The listed messages are removed only after the unload returned normally. If it
            // throws, they stay on the queue.
            if (deleteMessages) {
                if (messages != null) {
                    kxyMQQueue.read(messages);
                }
            }

            // The peeked cache and the temp file describe messages that have just been removed, so
            // both are reset.
            if (deleteMessages) {
                kxyMQQueue.m_peekedMessages = new Vector();
                (new FileOutputStream(kxyMQQueue.m_tempFile)).close();
            }
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn()) {
            m_Ras1.ExitInt("unload", rc);
        }

        return rc;
    }

    /**
     * A diagnostic dump to stderr that restores the data offset after each pass. Bytes are printed
     * in hex without zero padding, so 0x0a shows as "a". A line break follows index 8, 16 and so
     * on, so the first line holds nine bytes. Returns false on any failure.
     */
    private boolean viewMessageContent(MQMessage message_temp) {
        boolean rVal = false;

        try {
            kxyServer.m_stderr.println("\n\n\n\n******************************************");

            int lastOffset = message_temp.getDataOffset();
            MQHeaderList list = new MQHeaderList(message_temp, true);
            kxyServer.m_stderr.println("#MQMessageHeadList:[" + list + "]");
            kxyServer.m_stderr.println("#MQMessageFormat:[" + list.getFormat() + "]");
            kxyServer.m_stderr.println("#MQMessageBodyToStr:[" + list.getBody().toString() + "]");
            message_temp.setDataOffset(lastOffset);

            byte[] msg = new byte[message_temp.getMessageLength()];
            lastOffset = message_temp.getDataOffset();
            message_temp.readFully(msg);
            kxyServer.m_stderr.print("#MQMessageBodyHex:[");
            for (int i = 0; i < msg.length; i++) {
                kxyServer.m_stderr.print(msg[i] < 0 ? Integer.toHexString(msg[i] + 256) : Integer.toHexString(msg[i]));

                if (i > 0 && i % 8 == 0) {
                    kxyServer.m_stderr.println();
                } else {
                    if (i < msg.length - 1)
                        kxyServer.m_stderr.print(',');
                }
            }
            kxyServer.m_stderr.println("]");
            message_temp.setDataOffset(lastOffset);

            kxyServer.m_stderr.println("\n******************************************\n\n\n\n");

            rVal = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return rVal;
    }

    // write those supported MDR formats as Raw data
    private void unloadSupportedFormatToXmlBody(kxyMQSeriesMessage mdrMsg1, BufferedOutputStream out) throws KxmException, IOException, kxyException, MQDataException {

        MQMessage originMessage = peekOriginMessage(mdrMsg1.m_mqMessage);
        int length_temp = originMessage.getDataLength();

        originMessage.setDataOffset(0);
        MQHeaderList list = new MQHeaderList(originMessage, false);
        int originMsgOffset = originMessage.getDataOffset();

        byte[] originMsgHeaders = new byte[originMsgOffset];
        byte[] originMsgBody = null;

        byte[] originMsgAll = new byte[length_temp];
        originMessage.setDataOffset(0);
        originMessage.readFully(originMsgAll);

        // The header bytes are the prefix of the full copy, so the copy must be read from offset 0
        // first.
        System.arraycopy(originMsgAll, 0, originMsgHeaders, 0, originMsgHeaders.length);

        if (originMsgOffset < length_temp) {
            originMsgBody = new byte[length_temp - originMsgOffset];
            System.arraycopy(originMsgAll, originMsgOffset, originMsgBody, 0, originMsgBody.length);
        }

        list.size();

        // headers are written as hex, the payload as CDATA
        out.write((new String("\t\t<MessageBody>\n")).getBytes());
        out.write("\t\t\t<BodyHeaderHex>".getBytes());
        out.write(encodeHex1(originMsgHeaders, 0, originMsgHeaders.length));
        out.write("</BodyHeaderHex>\n".getBytes());

        if (originMsgBody != null) {
            out.write((new String("\t\t\t<BodyPayload><![CDATA[")).getBytes());
            // A "]]>" in the payload closes the section after its first "]" and reopens a new
            // one, as is done for Body; each byte is read as the ISO-8859-1 character of that
            // value, which goes out in UTF-8, the encoding of a document without a declaration.
            out.write(new String(originMsgBody, "ISO-8859-1").replaceAll("]]>", "]]]><!\\[CDATA\\[]>").getBytes("UTF-8"));
            out.write((new String("]]></BodyPayload>\n")).getBytes());
        }

        out.write((new String("\t\t</MessageBody>\n")).getBytes());
        out.flush();
    }

    /*
     *  in unloadToXMLFiles1, add tag <payloadfile> for handle large message body
     *  if the option of <split> as "yes", generate 2 file
     *  eg:  ca_message1.xml & ca_message1.pld
     */
    public int unloadToXMLFiles1(String fileName, boolean deleteMessages,
                                 kxyMessage[] messages, boolean separateFiles, boolean lowercase,
                                 boolean splitBODY, boolean hasHeaders) throws kxyException {
        if (m_Ras1.isOn()) {
            m_Ras1.Entry("unloadToXML");
        }

        int counter = 0;
        Hashtable options = null;
        Vector vb = null;
        kxyMQSeriesMessage[] mdrMessages = null;
        String dir = null;
        BufferedOutputStream os = null;
        BufferedOutputStream osPayload = null;
        BufferedOutputStream o_ss = null;

        try {
            if (fileName.startsWith("!!")) {
                fileName = fileName.substring(2);
                dir = kxyServer.m_loadPath;
                if (dir == null) {
                    dir = kxyServer.m_profilePath;
                }
            }

            if (dir == null) {
                dir = kxyServer.m_profilePath + File.separator + "Users" + File.separator + kxyMQQueue.m_backend.m_session.m_uid + File.separator + "messages";
            }
            String filePath = dir + File.separator + fileName;

            if (!fileName.toLowerCase().endsWith(".xml")) {
                filePath += ".xml";
                fileName += ".xml";
            }
            // The path is checked before the file is created or truncated.
            checkedPath(dir, filePath);
            os = new BufferedOutputStream(new FileOutputStream(filePath));
            kxyMQSeriesMessage m_mdrMsg = null;
            os.write((new String("<Messages>\n")).getBytes());

            // With All, a one-element array and an options table are reused for every message so
            // each one can be read off the queue right after it is written.
            if (messages == null) {
                mdrMessages = new kxyMQSeriesMessage[1];
                options = new Hashtable();
            }


            while ((m_mdrMsg = (kxyMQSeriesMessage) kxyMQQueue.nextMessage(messages, counter, options)) != null) {
                osPayload = null;
                o_ss = null;
                if (100000000L > Runtime.getRuntime().freeMemory()) {
                    Runtime.getRuntime().gc();
                }

                Runtime.getRuntime().gc();

                if (separateFiles) {
                    // create one xml file per message (separate files)
                    os.write(new String("\t<MessageFile>").getBytes());
                    if (messages != null) {
                        // Derived names drop the last four characters of fileName, which by now
                        // always ends in ".xml", so "orders.xml"
                        // gives "orders_3.xml" and "orders_3.pld". With an explicit list the
                        // number is the message's m_peeked. With All it is counter + 1, a 1-based
                        // sequence.
                        o_ss = new BufferedOutputStream(new FileOutputStream(checkedPath(dir, dir + File.separator + fileName.substring(0, fileName.length() - 4) + "_" + m_mdrMsg.m_peeked + ".xml")));
                        // The index file records only the bare name, and loadFromXML resolves each
                        // MessageFile entry against the same dir.
                        os.write((fileName.substring(0, fileName.length() - 4) + "_" + m_mdrMsg.m_peeked + ".xml").getBytes());
                    } else {
                        o_ss = new BufferedOutputStream(new FileOutputStream(checkedPath(dir, dir + File.separator + fileName.substring(0, fileName.length() - 4) + "_" + (counter + 1) + ".xml")));
                        os.write((fileName.substring(0, fileName.length() - 4) + "_" + (counter + 1) + ".xml").getBytes());
                    }


                    os.write(new String("</MessageFile>\n").getBytes());
                    o_ss.write(new String("<Message>\n").getBytes());
                } else {
                    os.write((new String("\t<Message>\n")).getBytes());
                }

                if (splitBODY) { // create payload file for payload data
                    if (messages != null) {
                        osPayload = new BufferedOutputStream(new FileOutputStream(checkedPath(dir, dir + File.separator + fileName.substring(0, fileName.length() - 4) + "_" + m_mdrMsg.m_peeked + ".pld")));
                    } else {
                        osPayload = new BufferedOutputStream(new FileOutputStream(checkedPath(dir, dir + File.separator + fileName.substring(0, fileName.length() - 4) + "_" + (counter + 1) + ".pld")));
                    }
                }

                m_mdrMsg.setQueueMessage(kxyMQQueue);
                m_mdrMsg.write(m_mdrMsg.m_mqMessage, kxyMQQueue);
                m_mdrMsg.setViewMessage();
                MQMessage m_mqmsg = m_mdrMsg.m_mqMessage;
                // The prepared message is rewound so that buf holds its full length from the
                // start. buf feeds HexBody, the default Body and, when m_hugeData is null, the
                // payload file.
                m_mqmsg.seek(0);

                byte[] buf = new byte[m_mqmsg.getMessageLength()];

                m_mqmsg.readFully(buf);

                if (hasHeaders) {
                    String header = getHeaderAsXMLString(m_mdrMsg.m_mqMessage);
                    if (separateFiles) {
                        o_ss.write(header.getBytes());
                    } else {
                        os.write(header.getBytes());
                    }
                }

                if (!splitBODY) {   // no separate pld files , put payload in BODYTAG

                    // STANDALONE and MDR_XML write m_hugeData. MDR_RAW in a system format uses the
                    // header-hex and payload form, and other MDR_RAW writes each MDR field as XML.
                    // RAW_HEXA writes buf in hex. Any other type writes buf, decoded with the
                    // platform default charset, as CDATA.
                    if (m_mdrMsg.m_kxyType.equalsIgnoreCase("STANDALONE")
                            || m_mdrMsg.m_kxyType.equalsIgnoreCase("MDR_XML")) {
                        // Java names this code page with three digits, so CCSID 37 must map to
                        // "Cp037". Other values are used as they stand, so 500 gives "Cp500". A
                        // name the JVM does not know throws, and the whole unload fails.
                        String encoding = m_mdrMsg.m_CCSID == 37 ? "Cp037" : "Cp" + m_mdrMsg.m_CCSID;
                        if (kxyServer.m_trace) {
                            kxyServer.m_stderr.println("encoding: " + encoding);
                        }

                        // CCSID 1208 yields "Cp1208", which is mapped to the standard "UTF-8"
                        // name.
                        if (encoding.equals("Cp1208")) {
                            encoding = "UTF-8";
                        }

                        String payload_temp_string = null;
                        int xmlend;

                        if (separateFiles) {
                            o_ss.write((new String("\t\t<Body><![CDATA[")).getBytes());
                            // The payload is decoded with the message CCSID and then re-encoded by
                            // getBytes() in the platform default charset.
                            payload_temp_string = new String(m_mdrMsg.m_hugeData, encoding);
                            // Every "]]>" becomes "]]]><![CDATA[]>", which closes the section
                            // after the first "]" and reopens a new one. For example, "a]]>b" is
                            // written as "<![CDATA[a]]]><![CDATA[]>b]]>", and a parser joins it
                            // back to "a]]>b" across two CDATA nodes.
                            if ((xmlend = payload_temp_string.indexOf("]]>")) != -1) {
                                o_ss.write(payload_temp_string.substring(0, xmlend).getBytes());
                                o_ss.write(payload_temp_string.substring(xmlend).replaceAll("]]>", "]]]><!\\[CDATA\\[]>").getBytes());
                            } else
                                o_ss.write(payload_temp_string.getBytes());
                            o_ss.write((new String("]]></Body>\n")).getBytes());
                            o_ss.flush();
                        } else {
                            os.write((new String("\t\t<Body><![CDATA[")).getBytes());
                            kxyServer.m_stderr.println("-----msg.m_hugeXMLData--" + m_mdrMsg.m_hugeData.length);

                            payload_temp_string = new String(m_mdrMsg.m_hugeData, encoding);
                            if ((xmlend = payload_temp_string.indexOf("]]>")) != -1) {
                                os.write(payload_temp_string.substring(0, xmlend).getBytes());
                                os.write(payload_temp_string.substring(xmlend).replaceAll("]]>", "]]]><!\\[CDATA\\[]>").getBytes());
                            } else
                                os.write(payload_temp_string.getBytes());

                            os.write((new String("]]></Body>\n")).getBytes());
                            os.flush();
                        }

                    }
                    //         MDR_XML type, the content of Body is XML, save as <![CDATA[ XML ]]>

                    else if (m_mdrMsg.m_kxyType.equalsIgnoreCase("MDR_RAW")) {
                        BufferedOutputStream out_s = separateFiles ? o_ss : os;
                        if (kxyMQSeriesMessage.m_systemFormats.contains(m_mdrMsg.m_format)) {
                            unloadSupportedFormatToXmlBody(m_mdrMsg, out_s);
                        } else {

                            out_s.write((new String("\t\t<Body>\n")).getBytes());

                            KxmMessage mdrMessage = kxyXML.createXml("MessageData");

                            mdrMessage.set(m_mdrMsg.m_mdrMessage);

                            KxmField field;
                            KxmMessage buffer;
                            String xmlString;

                            int count = mdrMessage.getNumOfFields();

                            for (int i2 = 0; i2 < count; i2++) {
                                field = mdrMessage.getField(i2);
                                buffer = kxyXML.createXml(field.getName());
                                buffer.set(field);

                                // Each field becomes its own XML fragment with the XML declaration
                                // removed, so the fragments nest inside Body.
                                xmlString = kxyMessage.removeXMLHeader(new String(buffer.write()));
                                out_s.write("\t\t\t".getBytes());
                                out_s.write(xmlString.getBytes());
                            }

                            out_s.write((new String("\t\t</Body>\n")).getBytes());
                            out_s.flush();

                            xmlString = null;
                            buffer = null;
                            field = null;
                            mdrMessage = null;
                        }
                    } else if (m_mdrMsg.m_kxyType.equalsIgnoreCase("RAW_HEXA")) {

                        if (separateFiles) {
                            o_ss.write((new String("\t\t<HexBody>")).getBytes());
                            o_ss.write(encodeHex1(buf, 0, buf.length));
                            o_ss.write((new String("</HexBody>\n")).getBytes());
                            o_ss.flush();
                        } else {
                            os.write((new String("\t\t<HexBody>")).getBytes());
                            os.write(encodeHex1(buf, 0, buf.length));
                            os.write((new String("</HexBody>\n")).getBytes());
                            os.flush();
                        }

                    } else if (separateFiles) {
                        String msg_String = new String(buf);
                        int xmlend;
                        if ((xmlend = msg_String.indexOf("]]>")) != -1) {
                            msg_String = msg_String.replaceAll("]]>", "]]]><!\\[CDATA\\[]>");
                        }
                        o_ss.write((new String("\t\t<Body><![CDATA[")).getBytes());
                        o_ss.write(msg_String.getBytes());
                        o_ss.write((new String("]]></Body>\n")).getBytes());
                        os.flush();
                    } else {
                        String msg_String = new String(buf);
                        int xmlend;
                        if ((xmlend = msg_String.indexOf("]]>")) != -1) {
                            msg_String = msg_String.replaceAll("]]>", "]]]><!\\[CDATA\\[]>");
                        }
                        os.write((new String("\t\t<Body><![CDATA[")).getBytes());
                        os.write(msg_String.getBytes());
                        os.write((new String("]]></Body>\n")).getBytes());
                        os.flush();


                    }
                } else {  // split message body to seperate files (eg: message1.pld)
                    if (separateFiles) {
                        o_ss.write((new String("\t\t<payloadfile>")).getBytes());
                        if (messages != null) {
                            o_ss.write((fileName.substring(0, fileName.length() - 4) + "_" + m_mdrMsg.m_peeked + ".pld").getBytes());
                        } else {
                            o_ss.write((fileName.substring(0, fileName.length() - 4) + "_" + (counter + 1) + ".pld").getBytes());
                        }
                        o_ss.write((new String("</payloadfile>\n")).getBytes());
                    } else {
                        os.write((new String("\t\t<payloadfile>")).getBytes());
                        if (messages != null) {
                            os.write((fileName.substring(0, fileName.length() - 4) + "_" + m_mdrMsg.m_peeked + ".pld").getBytes());
                        } else {
                            os.write((fileName.substring(0, fileName.length() - 4) + "_" + (counter + 1) + ".pld").getBytes());
                        }
                        os.write((new String("</payloadfile>\n")).getBytes());
                    }

                }

                // With separate files, the closing tag goes to the per-message file, which is
                // closed here. Otherwise it goes to the index.
                if (separateFiles && o_ss != null) {
                    o_ss.write((new String("\t</Message>\n")).getBytes());
                    ;
                    o_ss.close();
                } else
                    os.write((new String("\t</Message>\n")).getBytes());
                ;

                // m_hugeData takes precedence over buf. osPayload exists whenever splitBODY is
                // set. Writes go in 2,097,152-byte chunks with a flush after each, so 5 MB is
                // written as 2 MB, 2 MB, 1 MB.
                if (splitBODY) {
                    int offset = 2 * 1024 * 1024;
                    byte[] content = null;
                    if (m_mdrMsg.m_hugeData != null)
                        content = m_mdrMsg.m_hugeData;
                    else content = buf;

                    // write the payload in 2 MB chunks
                    if (content.length > offset) {
                        for (int i_len = 0; i_len < content.length; i_len += offset) {
                            int length_byte = content.length - i_len;
                            if (length_byte > offset)
                                osPayload.write(content, i_len, offset);
                            else osPayload.write(content, i_len, length_byte);
                            osPayload.flush();
                        }
                    } else {
                        osPayload.write(content);
                    }
                    content = null;
                    osPayload.close();
                }

                buf = null;

                // With All, each message is read off the queue as soon as it is written. An
                // explicit list is read by the caller only after the whole unload has succeeded.
                if (deleteMessages) {
                    if (messages == null) {
                        mdrMessages[0] = m_mdrMsg;
                        kxyMQQueue.read(mdrMessages);
                    }
                }

                counter++;
                // Clearing releases the message buffer before the next message is fetched.
                m_mdrMsg.m_mqMessage.clearMessage();
            }
            os.write((new String("</Messages>\n")).getBytes());
            ;

            os.close();
        } catch (Throwable t) {
            closeQuietly(osPayload);
            closeQuietly(o_ss);
            closeQuietly(os);
            throw kxyException.fill(t);
        }

        if (m_Ras1.isOn()) {
            m_Ras1.ExitInt("unloadToXML", counter);
        }

        return counter;
    }

    // write those supported MDR formats as Raw data
    private void unloadSupportedFormatToXmlBody1(kxyMQSeriesMessage mdrMsg1, BufferedOutputStream out) throws KxmException, IOException, kxyException, MQDataException {
        MQMessage originMessage = peekOriginMessage(mdrMsg1.m_mqMessage);
        viewMessageContent1(originMessage);


        originMessage.setDataOffset(0);
        MQHeaderList list = new MQHeaderList(originMessage, true);

        int size = list.size();
        for (int i = 0; i < size; i++) {
            MQHeader header = ((MQHeader) (list.get(i)));
            kxyServer.m_stderr.println("!MQHeader" + i + "Type:[" + header.type() + "]");
            kxyServer.m_stderr.println("!MQHeader" + i + "Fields:[" + header.fields() + "]");
        }

        int newlines = 16;
        KxmMessage m_mdrMessage_temp = new KxmMessage(mdrMsg1.m_MDRFormat, newlines);

        KxmMessage m_mdrMessage = mdrMsg1.m_mdrMessage;
        KxmField valuedata = m_mdrMessage.getField("ValueData");
        KxmField messagedata = m_mdrMessage.getField("MessageData");

        out.write((new String("\t\t<Body>")).getBytes());

        for (int i = 0, length = m_mdrMessage.getNumOfFields(); i < length; i++) {
            KxmField field = m_mdrMessage.getField(i);
            String name = field.getName();

            if (i == 0)
                out.write('\n');

            if (!isIgnoredField(name) && !field.isEmpty()) {
                KxmMessage buffer = kxyXML.createXml(name);
                buffer.set(field);

                String xmlString = kxyMessage.removeXMLHeader(new String(buffer.write()));
                out.write(("\t\t\t" + xmlString).getBytes());
            }
        }
        if (!valuedata.isEmpty()) {
            byte[] xmlMsg = kxyMessage.getMessageDataToXML(mdrMsg1, valuedata, kxyMQQueue);
            byte[] newbuf = mdrMsg1.entireMessageData(xmlMsg, kxyMQQueue);

            out.write((new String("\n\t\t\t<ValueData>")).getBytes());
            out.write(newbuf);
            out.write((new String("</ValueData>")).getBytes());
        }

        if (!messagedata.isEmpty()) {
            byte[] xmlMsg2 = kxyMessage.getMessageDataToXML(mdrMsg1, messagedata, kxyMQQueue);
            byte[] newbuf = mdrMsg1.entireMessageData(xmlMsg2, kxyMQQueue);
            out.write((new String("\n\t\t\t<MessageData>")).getBytes());
            out.write(newbuf);
            out.write((new String("</MessageData>")).getBytes());
        }
        out.write((new String("\n\t\t</Body>\n")).getBytes());
        out.flush();
    }

    /**
     * Dumps from offset 0 whatever the current position, then restores that position. Lines break
     * after index 32, 64 and so on.
     */
    private void viewMessageContent1(MQMessage message_temp) {
        try {
            kxyServer.m_stderr.println("\n\n\n\n******************************************");

            int lastOffset = message_temp.getDataOffset();
            int length = message_temp.getMessageLength();
            message_temp.setDataOffset(0);
            byte[] msg = new byte[length];
            message_temp.readFully(msg);
            kxyServer.m_stderr.print("#MQMessageBodyHex:[");
            for (int i = 0; i < msg.length; i++) {
                kxyServer.m_stderr.print(msg[i] < 0 ? Integer.toHexString(msg[i] + 256) : Integer.toHexString(msg[i]));
                if (i > 0 && i % 32 == 0) {
                    kxyServer.m_stderr.println();
                } else {
                    if (i < msg.length - 1)
                        kxyServer.m_stderr.print(',');
                }
            }
            kxyServer.m_stderr.println("]");
            message_temp.setDataOffset(lastOffset);

            kxyServer.m_stderr.println("\n******************************************\n\n\n\n");

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return;
    }

    /**
     * Only Message elements that contain a Header are put and counted. Others are skipped
     * silently. The body is taken from Body, then MessageBody, then the HexBody elements, then
     * payloadfile. On failure, m_partialCompletion carries the number of messages already put.
     */
    public int loadXMLMsgElement(NodeList elements, Vector attributes, String dir) throws kxyException {

        if (m_Ras1.isOn()) {
            m_Ras1.Entry("loadXMLMsgElement");
        }

        int rc = 0;
        int options = 0;
        int ccsid = 0;

        try {
            if (kxyMQQueue.m_transaction) {
                options |= ((Integer) kxyMQSeriesQueue.m_putOptions.get("syncPoint")).intValue();
            }
            int Message_count = elements.getLength();
            if (Message_count == 0) {
                return rc;
            }

            for (int i = 0; i < Message_count; i++) {
                Element msgElement = (Element) elements.item(i);
                Element headerElement = (Element) msgElement.getElementsByTagName("Header").item(0);
                if (headerElement != null) {
                    Element bodyElement = (Element) msgElement.getElementsByTagName("Body").item(0);

                    if (bodyElement == null) {
                        bodyElement = (Element) msgElement.getElementsByTagName("MessageBody").item(0);
                    }
                    NodeList nList = msgElement.getElementsByTagName("HexBody");

                    MQMessage msg = new MQMessage();

                    // The default character set applies only when a Vector was supplied without
                    // "characterSet". Platform 1 gets 500, other platforms the connection CCSID,
                    // and the header element may still override it.
                    if (attributes != null && !attributes.contains("characterSet")) {
                        if (((kxyMQSeriesConnection) kxyMQQueue.m_backend).m_platform != 1) {
                            msg.characterSet = ((kxyMQSeriesConnection) kxyMQQueue.m_backend).m_CCSID;
                        } else {
                            msg.characterSet = 500;
                        }
                    }

                    if (headerElement != null)
                        getHeaderFromXMLElement(msg, headerElement, attributes);

                    if (bodyElement != null) {
                        Node bodyNode = bodyElement.getFirstChild();
                        // A text child is written as a string, and a CDATA child has its split
                        // marker folded back. Element children are the MessageBody form:
                        // BodyHeaderHex is decoded to raw header bytes, then BodyPayload follows
                        // as a string.
                        if (bodyNode.getNodeType() == Node.TEXT_NODE) {
                            msg.writeString(bodyNode.getNodeValue());
                        } else if (bodyNode.getNodeType() == Node.CDATA_SECTION_NODE) {
                            msg.writeString(bodyNode.getNodeValue().replaceAll("]<!\\[CDATA\\[]>", "]]>"));
                        } else {
                            NodeList nodeList2 = bodyElement.getChildNodes();
                            int len = nodeList2.getLength();
                            // A body with no child nodes skips the message, and it is not counted.
                            if (len <= 0)
                                continue;

                            for (int k = 0; k < nodeList2.getLength(); k++) {
                                Node node = (Node) nodeList2.item(k);
                                String nodeTag = node.getNodeName();
                                if ("BodyHeaderHex".equals(nodeTag)) {
                                    msg.write(decodeHex(node.getFirstChild().getNodeValue()));
                                } else if ("BodyPayload".equals(nodeTag)) {
                                    String payloadStr2 = node.getFirstChild().getNodeValue();
                                    if (payloadStr2 == null)
                                        payloadStr2 = convertNode2String(node.getFirstChild());
                                    msg.writeString(payloadStr2);
                                }
                            }
                        }
                    } else if (nList.getLength() > 0) {

                        // Each HexBody text is decoded and appended in document order. Non-text
                        // children are ignored.
                        for (int k = 0; k < nList.getLength(); k++) {
                            Node node = nList.item(k).getFirstChild();
                            if (node != null) {
                                if (node.getNodeType() == Node.TEXT_NODE)
                                    msg.write(decodeHex(node.getNodeValue()));
                            }
                        }
                    } else {

                        // Names ending in ".pld" come from a split unload and are resolved under
                        // dir. A PEM*.tmp name is a file that kxyLoadSAXHandler made under the
                        // profile "bin" directory, and it is deleted after reading; any other name
                        // is refused. Reading goes in 2 MB blocks until read returns -1.
                        Element e_payload = (Element) msgElement.getElementsByTagName("payloadfile").item(0);
                        if (e_payload != null) {

                            String bin_patn = kxyServer.m_profilePath + File.separator + "bin";
                            String file = e_payload.getFirstChild().getNodeValue();
                            if (file.endsWith(".pld")) {
                                file = checkedPath(dir, dir + File.separator + file);
                            } else if (new kxyFileManagerFilter("PEM", "tmp").accept(null, file)) {
                                file = checkedPath(bin_patn, bin_patn + File.separator + file);
                            } else {
                                throw new IOException("Invalid payload file name: " + file);
                            }
                            InputStream i_s = new FileInputStream(file);

                            int iByTeAPpend = 2 * 1024 * 1024; // 2M to read
                            int len = 0;
                            byte[] payloadByte = new byte[iByTeAPpend];
                            do {
                                len = i_s.read(payloadByte);
                                if (len > 0) {
                                    msg.write(payloadByte, 0, len);
                                }
                            } while (len != -1);
                            payloadByte = null;
                            i_s.close();
                            if (!file.endsWith(".pld")) {
                                File f_temp = new File(file);
                                f_temp.delete();
                            }
                        }
                    }

                    // On platform 1 the segment and group fields are reset. The message then goes
                    // as a single unsegmented message, and the logical-order flag below is never
                    // set.
                    if (((kxyMQSeriesConnection) kxyMQQueue.m_backend).m_platform == 1) {
                        msg.messageFlags = 0;
                        msg.groupId = com.ibm.mq.MQC.MQGI_NONE;
                        msg.offset = 0;
                        msg.originalLength = -1;
                        msg.messageSequenceNumber = 1;
                    }

                    MQPutMessageOptions pmo = new MQPutMessageOptions();
                    pmo.options = options;

                    // add MQPMO_LOGICAL_ORDER if segmented or part of a group
                    if (msg != null && ((msg.messageFlags & MQC.MQMF_SEGMENT) != 0
                            || (msg.messageFlags & MQC.MQMF_LAST_SEGMENT) != 0
                            || (msg.messageFlags & MQC.MQMF_LAST_MSG_IN_GROUP) != 0
                            || (msg.messageFlags & MQC.MQMF_MSG_IN_GROUP) != 0)) {
                        pmo.options |= MQC.MQPMO_LOGICAL_ORDER;
                    }
                    kxyMQQueue.setContext(pmo, kxyMQQueue.m_queue);


                    // A blank or missing userId is replaced with the session user.
                    if (msg.userId == null || msg.userId.trim().equals(""))
                        msg.userId = kxyMQQueue.m_backend.m_session.m_uid;

                    try {
                        kxyMQQueue.m_queue.put(msg, pmo);
                    } catch (com.ibm.mq.MQException e) {
                        // Only MQRC_MSG_TOO_BIG_FOR_Q on platforms other than 1 is retried. If the
                        // retry fails, the error goes to the outer catch with the partial count.
                        if (e.reasonCode != com.ibm.mq.constants.CMQC.MQRC_MSG_TOO_BIG_FOR_Q
                                || ((kxyMQSeriesConnection) kxyMQQueue.m_backend).m_platform == 1) {
                            throw kxyException.fill(e);
                        }
                        // message too big for the queue: allow segmentation and retry
                        msg.messageFlags |= MQC.MQMF_SEGMENTATION_ALLOWED;
                        kxyMQQueue.m_queue.put(msg, pmo);
                    }

                    // The audit entry is built after the put, so MsgId and CorrelId are the values
                    // the put left in msg.
                    if (kxyServer.m_audit) {
                        Hashtable h = new Hashtable();
                        h.put("UID", kxyMQQueue.m_backend.m_session.m_uid);
                        h.put("Command", "CREATE");
                        h.put("QM", kxyMQQueue.m_backend.m_name);
                        h.put("Q", kxyMQQueue.m_name);
                        h.put("MsgId", kxyEdit.toHexa(msg.messageId));
                        h.put("CorrelId", kxyEdit.toHexa(msg.correlationId));

                        if (kxyServer.m_auditVerbose) {
                        }
                        kxyServer.logAudit(h);
                    }

                    msg.clearMessage();
                    rc++;
                }
            }

        } catch (Throwable t) {
            kxyException e = kxyException.fill(t);
            e.m_partialCompletion = "" + rc;
            throw e;
        }

        if (m_Ras1.isOn()) {
            m_Ras1.ExitInt("loadXMLMsgElement", rc);
        }
        return rc;
    }


}
