package com.rallanix.messages.kxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that rebuilds the parsed XML text, moving large payloads to files.
 * 
 * @see org.xml.sax.helpers.DefaultHandler
 */
public class kxyLoadSAXHandler extends DefaultHandler {
    /**
     * holds current xml profile text
     */
    private StringBuffer buffer = new StringBuffer();

    /**
     * used to temporarily hold a KXY element while processing
     */
    private StringBuffer elementbuffer = new StringBuffer();

    /**
     * boolean flag to indicate if profile has a CDATA element
     */
    private boolean isCDATA = false;

    /**
     * Constructor - constructs a new kxyLoadSAXHandler instance
     */
    public kxyLoadSAXHandler() {
        super( );
    }

    /**
     * Gets current text of xml profile in memory.
     * 
     * @return Current profile text
     */
    public byte[] getXMLData() {
        // Encoded with the platform default charset, so non-ASCII text depends on the JVM's
        // settings.
        return buffer.toString( ).getBytes( );
    }

    /**
     * Start processing the xml file
     */
    @Override
    public void startDocument() {
        // Earlier output is cleared, so one handler can parse several documents. The declaration
        // written carries no encoding, whatever the source declared.
        buffer.delete(0, buffer.length( ));
        buffer.append("<?xml version=\"1.0\"?>\n");
    }

    /**
     * Start processing of an xml element - KXY Specific
     * 
     * @param uri String name of parser specific uri handler
     * @param localName String name local to current context
     * @param name String name of qualified element for processing
     * @param attrs Attributes new instance of attribute class for current element
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attrs) {
        buffer.append("<");
        buffer.append(name);
        if (attrs != null) {
            int len = attrs.getLength( );
            for (int i = 0; i < len; i++) {
                buffer.append(" ");
                buffer.append(attrs.getQName(i));
                buffer.append("=\"");
                buffer.append(KxyXMLConvertorBase.escapeXml(attrs.getValue(i)).replaceAll("\"", "&quot;"));
                buffer.append("\"");
            }
        }
        buffer.append(">");

        // Element text is collected from here on, so an end tag receives only the text seen since
        // the most recent start tag.
        elementbuffer.delete(0, elementbuffer.length( ));
        elementbuffer.setLength(0);
    }

    /**
     * Process current element data
     * 
     * @param ch char[] current element data
     * @param start int starting point
     * @param length int length of data to process
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        // checking the first elementbuffer for CDATA
        if (start >= 9 && new String(ch, start - 9, 9).equalsIgnoreCase("<![CDATA[")) {
            // SAX reports CDATA content without its markers. The opening marker is restored when
            // the 9 characters before start in the parser's array spell it, which relies on that
            // array holding the raw text.
            elementbuffer.append("<![CDATA[");
            isCDATA = true;
        }

        elementbuffer.append(new String(ch, start, length));
    }

    /**
     * Handles ignorable whitespace as element data
     * 
     * @param ch char[] current element data
     * @param start int starting point
     * @param length int length of data to process
     */
    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) {
        characters(ch, start, length);
    }

    /**
     * Indicates to handler that an element has now ended
     * 
     * @param uri String parser specific uri handler
     * @param localName String untagged name of element
     * @param qName String tagged name of element
     */
    @Override
    public void endElement(String uri, String localName, String qName) {
        boolean cdata = isCDATA;
        try {
            // The closing marker pairs with the opening one restored in characters.
            if (isCDATA) {
                elementbuffer.append("]]>");
                isCDATA = false;
            }

            if (qName.equals("Body") && elementbuffer.length( ) > 1024 * 1024) {
                // if the body is greater then 1 megabyte,substitute the payload with a file reference.
                //remove <Body> tag
                buffer.delete(buffer.length( ) - 6, buffer.length( ));
                // The threshold counts characters of the element text, markers included. Above
                // 1,048,576, the body moves to a file under the profile path's bin folder, and the
                // six characters of "<Body>" already written are removed.
                File tempFile = File.createTempFile("PEM", null, new File(kxyServer.m_profilePath + "/bin"));
                FileOutputStream rfos = new FileOutputStream(tempFile.getAbsolutePath( ), true);
                try {
                    // For a CDATA section, drops the 9-character "<![CDATA[" and the 3-character
                    // "]]>", so the file holds only the payload.
                    String body = cdata ? elementbuffer.toString( ).substring(9, elementbuffer.length( ) - 3) : elementbuffer.toString( );
                    // Text up to the first "]<![CDATA[]>" is written unchanged. From there on, each
                    // occurrence becomes "]]>".
                    int index = body.indexOf("]<![CDATA[]>");
                    if (index != -1) {
                        rfos.write(body.substring(0, index).getBytes( ));
                        rfos.write(body.substring(index).replaceAll("]<!\\[CDATA\\[]>", "]]>").getBytes( ));
                    }
                    else {
                        rfos.write(body.getBytes( ));
                    }

                    rfos.flush( );
                }
                finally {
                    rfos.close( );
                }

                // The element is replaced by a payloadfile element naming the file without its
                // directory.
                buffer.append("<payloadfile>" + tempFile.getName( ) + "</payloadfile>");

            }
            else if (qName.equals("HexBody") && elementbuffer.length( ) > 10000) {
                // if the body is greater then then x bytes store a file reference in the message
                // remove <HexBody> tag
                buffer.delete(buffer.length( ) - 9, buffer.length( ));
                // HexBody switches to a file above 10000 characters. The nine characters of
                // "<HexBody>" are removed, and the file gets the decoded bytes, not the hex text.
                File tempFile = File.createTempFile("PEM", null, new File(kxyServer.m_profilePath + "/bin"));
                FileOutputStream rfos = new FileOutputStream(tempFile.getAbsolutePath( ), true);
                try {
                    String body = elementbuffer.toString( );
                    rfos.write(KxyXMLConvertorBase.decodeHex(body));
                    rfos.flush( );
                }
                finally {
                    rfos.close( );
                }

                buffer.append("<payloadfile>" + tempFile.getName( ) + "</payloadfile>");
            }
            else {

                buffer.append(cdata ? elementbuffer.toString( ) : KxyXMLConvertorBase.escapeXml(elementbuffer.toString( )));

                buffer.append("</");
                buffer.append(qName);
                buffer.append(">");
            }

            elementbuffer.delete(0, elementbuffer.length( ));

        }
        catch (IOException e) {
            // An I/O error is reported, and the element is then written inline.
            kxyServer.m_stderr.println("--------IOException-------------");
            buffer.append("<" + qName + ">");
            buffer.append(cdata ? elementbuffer.toString( ) : KxyXMLConvertorBase.escapeXml(elementbuffer.toString( )));
            buffer.append("</" + qName + ">");
            elementbuffer.delete(0, elementbuffer.length( ));
        }

    }

    /**
     * Indicates to parser that end of document has been reached
     */
    @Override
    public void endDocument() {

    }

}
