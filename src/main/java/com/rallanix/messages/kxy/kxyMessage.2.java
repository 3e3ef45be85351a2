/*
 * Converts between PCF byte packets and the editor's KxmMessage tree in both directions, and
 * encodes name/value XML text for sending. Inbound, convertPCF calls buildPCFResponse, which reads
 * the MQCFH header and then walks the parameters one after another, each parse yielding the
 * remaining bytes for the next. Outbound, decodePCF rebuilds each Param entry as bytes and
 * concatenates them behind a header whose ParamCount and StrucLength it sets itself. Every string
 * sent is encoded through padArray, which pads it to a multiple of 4 bytes. The instance fields
 * m_format, m_CCSID and m_byteOrder select the message definition and the KxmEncoding used on
 * every parse and write.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmEncoding;
import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Abstract holder of one message's state; convertPCF updates that state, while the static helpers
 * take the kxyMessage whose format, CCSID and byte order they need as an argument.
 */
public abstract class kxyMessage
{
    /**
     * Shared by all instances; each method records Entry and Exit only when isOn() reports tracing
     * active, so tracing costs one check when off.
     */
    private static RAS1Trace m_Ras1 = new RAS1Trace("kxyMessage");

    /**
     * convertPCF replaces this with the parsed PCF response, after first moving the old value into
     * m_mdrSystemMessage.
     */
    public KxmMessage m_mdrMessage; //MDR message object
    /**
     * Holds the message that m_mdrMessage referred to before the last convertPCF, so the request
     * side stays reachable after the response replaces it.
     */
    public KxmMessage m_mdrSystemMessage;
    /**
     * convertPCF sets this to null before each conversion.
     */
    public String m_nestedMDRFormat;
    /**
     * convertPCF resets this to an empty string before each conversion.
     */
    public String m_pNestedFormat;
    /**
     * convertPCF clears this to null, so no error table carries over from an earlier conversion.
     */
    public Hashtable m_nestedMdrErrMsg;
    /**
     * Appended to ":CandleInternal.MessageEditor:" to name the definition used for the whole PCF
     * packet, both when parsing and when writing.
     */
    public String m_format;
    public String m_kxyNestedType;
    public String m_kxyNestedStatus;
    /**
     * Chooses the text encoding: a value listed in kxyServer.m_ccsid means UTF-8, 37 means Cp037,
     * any other value n means the Java charset "Cp" + n; zero skips string translation on the
     * inbound path.
     */
    public int m_CCSID;
    /**
     * Passed to every KxmEncoding, so numeric fields are read and written in the byte order of the
     * peer.
     */
    public int m_byteOrder;

    //parse the PCF byte array into the PCF_Message
    //structure and convert this into an XML message.
    public KxmMessage buildPCFResponse(byte[] pcfByte, kxyQueue q) throws kxyException
    {
        // Tracing wraps the whole method, so Entry here pairs with ExitObject only on a normal
        // return; a thrown exception skips the exit trace.
        if (m_Ras1.isOn())
        {
            m_Ras1.Entry("buildPCFResponse");
        }
        KxmMessage xml;
        try
        {
            int strLen;
            int valType = 0;
            int stringLen = 0;
            int arrLen;
            int len;
            byte[] valueStr;
            byte[] byteArr;
            // The whole packet, header included, is handed to the format definition; nothing is
            // stripped first.
            byte[] tmpByteOut = pcfByte;
            int padding = 0;

            if (kxyServer.m_trace)
            {
                kxyServer.m_stderr.println("Building PCF response");
            }
            KxmMessage pcfMessage;
            try
            {
                //create KXM object from the PCF format definition
                pcfMessage = new KxmMessage(tmpByteOut, ":CandleInternal.MessageEditor:" + this.m_format, 16, new KxmEncoding(map(this.m_CCSID, this.m_format, q), this.m_byteOrder));
            }
            catch (Throwable e)
            {
                kxyException.trace(e);
                throw kxyException.fill(e);
            }

            //create XML object to marshall the KXM object into
            xml = kxyXML.createXml("SystemMessage");
            // Copies the header fields into the result; the raw parameter bytes come along in
            // Values and are emptied on the next line, because each parameter is added again in
            // decoded form under Param.
            xml.set(pcfMessage);
            xml.getField("Values").setEmpty();

            //Get number of parameters and put the value field into byte array to get value
            //The PCF parameters follow the MQCFH header one after another.
            int param = (int) pcfMessage.getField("MQCFH.ParamCount").getLong();
            // valueStrByte always starts at the next unparsed parameter; each case below replaces
            // it with the bytes that follow the parameter just read.
            byte valueStrByte[] = pcfMessage.getField("Values").getByteArray();

            for (int i = 0; i < param; i++)
            {
                //use PCFParameter meta definition to get the Type
                //create KXM object for PCF parameter
                //also get type value from kxm message
                KxmMessage parameter = null;
                // Parsed with the generic PCFParameter definition only to read Type; nothing is
                // consumed, and the chosen case parses the same bytes again with its specific
                // definition.
                parameter = new KxmMessage(valueStrByte, ":CandleInternal.MessageEditor:PCFParameter", 16, new KxmEncoding(map(this.m_CCSID, this.m_format, q), this.m_byteOrder));
                valType = (int) parameter.getField("Type").getLong();

                switch (valType)
                {
                    // An integer parameter is fixed length, so the definition's Values field
                    // already holds exactly the bytes after it.
                    case 3: //Integer PCF parameter
                        //create KXM object for IntParm
                        parameter = new KxmMessage(valueStrByte, ":CandleInternal.MessageEditor:IntParm", 16, new KxmEncoding(map(this.m_CCSID, this.m_format, q), this.m_byteOrder));
                        valueStrByte = parameter.getField("Values").getByteArray();
                        // Values is emptied after the copy so the XML entry keeps only the decoded
                        // fields and not the trailing bytes of later parameters.
                        xml.getField("Param").at(i).set(parameter);
                        xml.getField("Param").at(i).getField("Values").setEmpty();
                        break;
                    case 4: //String PCF parameter
                        //create KXM object for StringParm
                        parameter = new KxmMessage(valueStrByte, ":CandleInternal.MessageEditor:StringParm", 16, new KxmEncoding(map(this.m_CCSID, this.m_format, q), this.m_byteOrder));
                        // StringLength is the unpadded length of the text; the bytes in Values
                        // include the padding and every later parameter.
                        stringLen = (int) parameter.getField("StringLength").getLong();
                        byte valueStrByteTmp[] = parameter.getField("Values").getByteArray();
                        // Copies only the text itself, so the padding never reaches the Value
                        // field.
                        byte valueStr1Byte[] = new byte[stringLen];
                        System.arraycopy(valueStrByteTmp, 0, valueStr1Byte, 0, stringLen);
                        // Translation runs only for a non-zero CCSID that kxyServer.m_ccsid does
                        // not list; the text is decoded through the MessageTranslation definition
                        // with the encoding from map and turned back into bytes of the platform
                        // default charset.
                        if ((this.m_CCSID != 0) && (!kxyServer.m_ccsid.contains("" + this.m_CCSID)))
                        {
                            KxmMessage input = new KxmMessage(valueStr1Byte, ":CandleInternal.MessageEditor:MessageTranslation", 2, new KxmEncoding(map(this.m_CCSID, this.m_format, q)));
                            String xmlStr = input.getString();
                            valueStr1Byte = xmlStr.getBytes();
                        }
                        xml.getField("Param").at(i).set(parameter);
                        xml.getField("Param").at(i).getField("Values").setEmpty();
                        // The bytes are turned into a String with the platform default charset,
                        // which matches the getBytes call used in the translation branch.
                        xml.getField("Param").at(i).getField("Value").set(new String(valueStr1Byte));
                        //the string data is padded to a multiple of 4 bytes
                        padding = stringLen % 4;
                        if (padding != 0)
                        {
                            stringLen += 4 - padding;
                        }
                        //Get remaining byte array for continued parsing
                        strLen = valueStrByteTmp.length - stringLen;
                        valueStr = new byte[strLen];
                        System.arraycopy(valueStrByteTmp, stringLen, valueStr, 0, strLen);
                        valueStrByte = valueStr;
                        break;
                    // An integer list holds Count elements after its header; valueStrByte moves to
                    // the first element before the loop.
                    case 5: // Integer LIST
                        parameter = new KxmMessage(valueStrByte, ":CandleInternal.MessageEditor:IntList", 16, new KxmEncoding(map(this.m_CCSID, this.m_format, q), this.m_byteOrder));
                        arrLen = (int) parameter.getField("Count").getLong();
                        valueStrByte = parameter.getField("Values").getByteArray();
                        xml.getField("Param").at(i).set(parameter);
                        xml.getField("Param").at(i).getField("Values").setEmpty();

                        // Each element is read through the NameValue definition, its
                        // NameValueLength is stored as the j-th Value, and the ValueData bytes
                        // become the input for the next element, so after the loop valueStrByte
                        // points past the list.
                        for (int j = 0; j < arrLen; j++)
                        {
                            //create KXM object for Name Value Pair
                            parameter = new KxmMessage(valueStrByte, ":CandleInternal.MessageEditor:NameValue", 16, new KxmEncoding(map(this.m_CCSID, this.m_format, q), this.m_byteOrder));

                            xml.getField("Param").at(i).getField("Value").at(j).set(parameter.getField("NameValueLength").getLong());
                            valueStrByte = parameter.getField("ValueData").getByteArray();
                        }
                        break;
                    case 6: // String LIST
                        //create KXM object for StringList
                        parameter = new KxmMessage(valueStrByte, ":CandleInternal.MessageEditor:StringList", 16, new KxmEncoding(map(this.m_CCSID, this.m_format, q), this.m_byteOrder));
                        strLen = (int) parameter.getField("StringLength").getLong();
                        arrLen = (int) parameter.getField("Count").getLong();
                        valueStrByte = parameter.getField("Values").getByteArray();
                        xml.getField("Param").at(i).set(parameter);
                        xml.getField("Param").at(i).getField("Values").setEmpty();

                        for (int j = 0; j < arrLen; j++)
                        {
                            byteArr = new byte[strLen];
                            // Element j begins at j * strLen; for strLen 8, the third element (j =
                            // 2) occupies bytes 16 to 23.
                            System.arraycopy(valueStrByte, j * strLen, byteArr, 0, strLen);
                            // Same CCSID test and translation as for a single string, applied to
                            // each element.
                            if ((this.m_CCSID != 0) && (!kxyServer.m_ccsid.contains("" + this.m_CCSID)))
                            {
                                KxmMessage input = new KxmMessage(byteArr, ":CandleInternal.MessageEditor:MessageTranslation", 2, new KxmEncoding(map(this.m_CCSID, this.m_format, q)));
                                String xmlStr = input.getString();
                                byteArr = xmlStr.getBytes();
                            }
                            xml.getField("Param").at(i).getField("Value").at(j).set(new String(byteArr));
                        }
                        // The list data is padded as a whole, not per element. For example, 3
                        // strings of 5 bytes give 15, padding 3, so 16 bytes are skipped.
                        len = (strLen * arrLen);
                        padding = len % 4;
                        if (padding != 0)
                        {
                            len += 4 - padding;
                        }
                        //Get remaining byte array for continued parsing
                        strLen = valueStrByte.length - len;
                        valueStr = new byte[strLen];
                        System.arraycopy(valueStrByte, len, valueStr, 0, strLen);
                        valueStrByte = valueStr;
                        break;
                    // An unknown Type aborts the whole parse with KXY_ERR_TYPE; the outer catch
                    // traces it and rethrows it through fill, so no partial XML is returned.
                    default:
                        throw kxyException.format("KXY_ERR_TYPE", valType + "");
                }
            }
        }
        catch (Throwable e)
        {
            kxyException.trace(e);
            throw kxyException.fill(e);
        }
        if (m_Ras1.isOn())
        {
            m_Ras1.ExitObject("buildPCFResponse", xml);
        }
        return xml;
    }

    /**
     * Turns the Param entries under mdrField back into a PCF packet, using mdrMessage for format,
     * CCSID and byte order. Every parameter is written once with empty Values to measure its
     * header length, then again with its data and a StructLength of header length plus data
     * length.
     */
    public static byte[] decodePCF(kxyMessage mdrMessage, KxmField mdrField, kxyQueue q) throws kxyException
    {
        if (m_Ras1.isOn())
        {
            m_Ras1.Entry("decodePCF");
        }
        KxmMessage pcfFormat;
        KxmMessage parameter = null;
        byte[] tmpArr = null;
        byte[] byteArr = null;
        byte[] pcFCommandString;
        int byteArrLen;
        String tmpString;
        KxmField aStringValue;
        Vector PCFParamVector = new Vector();
        if (kxyServer.m_trace)
        {
            kxyServer.m_stderr.println("Decoding PCF message");
        }
        try
        {
            // Starts from the format definition, copies the header fields from mdrField, and
            // empties Values so that only the rebuilt parameters end up there.
            pcfFormat = new KxmMessage(":CandleInternal.MessageEditor:" + mdrMessage.m_format, 16);
            pcfFormat.set(mdrField);
            pcfFormat.getField("Values").set("".getBytes());
            KxmField parameterField = mdrField.getField("Param");
            // The header count always comes from the number of Param entries actually present, not
            // from any count carried in mdrField.
            int PCFParamCount = parameterField.getArrayLen();
            //writing the MQCFH header length to the PCF send packet
            pcfFormat.getField("MQCFH.StrucLength").set(36L);
            //writing the PCF parameter count to the MQCFH header
            pcfFormat.getField("MQCFH.ParamCount").set(PCFParamCount);
            for (int i = 0; i < PCFParamCount; i++)
            {
                KxmField cField = parameterField.at(i);
                int type = (int) cField.getField("Type").getLong();
                switch (type)
                {
                    // An integer parameter needs no length arithmetic; it is written directly with
                    // empty Values.
                    case 3: // Integer PCF parameter
                        parameter = new KxmMessage(":CandleInternal.MessageEditor:IntParm", 16);
                        parameter.set(cField);
                        parameter.getField("Values").set("".getBytes());
                        tmpArr = parameter.write(new KxmEncoding(map(mdrMessage.m_CCSID, mdrMessage.m_format, q), mdrMessage.m_byteOrder));
                        break;
                    case 4: //String PCF parameter
                        parameter = new KxmMessage(":CandleInternal.MessageEditor:StringParm", 16);
                        parameter.set(cField);
                        parameter.getField("Values").set("".getBytes());
                        tmpArr = parameter.write(new KxmEncoding(map(mdrMessage.m_CCSID, mdrMessage.m_format, q), mdrMessage.m_byteOrder));
                        // Length of the string parameter without any text, used below to work out
                        // StructLength.
                        byteArrLen = tmpArr.length;

                        tmpString = cField.getField("Value").getString();
                        // Encoding choice: a CCSID listed in kxyServer.m_ccsid means UTF-8, 37
                        // means Cp037, any other value n means "Cp" + n (500 gives "Cp500"); an
                        // unsupported name falls back to the default charset inside padArray.
                        if (kxyServer.m_ccsid.contains("" + mdrMessage.m_CCSID))
                        {
                            byteArr = padArray(tmpString, "UTF-8");
                        }
                        else if (mdrMessage.m_CCSID == 37)
                        {
                            byteArr = padArray(tmpString, "Cp037");
                        }
                        else
                        {
                            byteArr = padArray(tmpString, "Cp" + mdrMessage.m_CCSID);
                        }

                        // StringLength is the padded byte length, so for "QM1" in UTF-8 it is 4,
                        // not 3, and StructLength is that 4 plus the header length from the first
                        // write.
                        parameter.getField("StringLength").set(byteArr.length);
                        parameter.getField("StructLength").set(byteArr.length + byteArrLen);
                        parameter.getField("Values").set(byteArr);
                        tmpArr = parameter.write(new KxmEncoding(map(mdrMessage.m_CCSID, mdrMessage.m_format, q), mdrMessage.m_byteOrder));
                        break;
                    case 5: // Integer LIST
                        parameter = new KxmMessage(":CandleInternal.MessageEditor:IntList", 16);
                        parameter.set(cField);
                        parameter.getField("Values").set("".getBytes());
                        //write once to get the header length
                        tmpArr = parameter.write(new KxmEncoding(map(mdrMessage.m_CCSID, mdrMessage.m_format, q), mdrMessage.m_byteOrder));
                        aStringValue = cField.getField("Value");
                        int arrLen1 = aStringValue.getArrayLen();
                        Vector ArrayVector = new Vector(); //for writing elements of array
                        for (int j = 0; j < arrLen1; j++)
                        {
                            KxmMessage intMessage = new KxmMessage(":CandleInternal.MessageEditor:Integer");
                            // Each element must parse as a decimal int; a non-numeric value
                            // throws, and the outer catch rethrows it through fill.
                            intMessage.set(Integer.parseInt(aStringValue.at(j).getString()));
                            byteArr = intMessage.write(new KxmEncoding(map(mdrMessage.m_CCSID, mdrMessage.m_format, q), mdrMessage.m_byteOrder));
                            ArrayVector.add(byteArr);
                        }
                        // With no elements the data length stays 0; otherwise it is the count
                        // times the length of the first encoded integer.
                        byteArrLen = arrLen1;
                        if (arrLen1 > 0)
                        {
                            byteArrLen *= ((byte[]) (byte[]) ArrayVector.get(0)).length;
                        }
                        parameter.getField("Count").set(arrLen1);
                        parameter.getField("StructLength").set(byteArrLen + tmpArr.length);
                        byte[] byteArr4 = new byte[byteArrLen];
                        int Offset = 0;
                        // Concatenates the encoded integers in their original order into one data
                        // block.
                        for (int i1 = 0; i1 < arrLen1; i1++)
                        {
                            byte[] tmpByteArrayArray = (byte[]) (byte[]) ArrayVector.get(i1);
                            System.arraycopy(tmpByteArrayArray, 0, byteArr4, Offset, tmpByteArrayArray.length);
                            Offset += tmpByteArrayArray.length;
                        }
                        parameter.getField("Values").set(byteArr4);
                        tmpArr = parameter.write(new KxmEncoding(map(mdrMessage.m_CCSID, mdrMessage.m_format, q), mdrMessage.m_byteOrder));
                        break;
                    case 6: // String LIST
                        parameter = new KxmMessage(":CandleInternal.MessageEditor:StringList", 16);
                        parameter.set(cField);
                        parameter.getField("Values").set("".getBytes());
                        //write once to get the header length
                        tmpArr = parameter.write(new KxmEncoding(map(mdrMessage.m_CCSID, mdrMessage.m_format, q), mdrMessage.m_byteOrder));
                        aStringValue = cField.getField("Value");
                        int arrLen = aStringValue.getArrayLen(); //number of String elements
                        ArrayVector = new Vector(); //for writing elements of array
                        int maxStringLength = 0;
                        int minStringLength = 0;
                        // Finds the longest and shortest element lengths in characters; the 0
                        // tests also let the first element set both values.
                        for (int j = 0; j < arrLen; j++)
                        {
                            tmpString = aStringValue.at(j).getString();
                            if ((maxStringLength == 0) || (tmpString.length() > maxStringLength))
                            {
                                maxStringLength = tmpString.length();
                            }
                            if ((minStringLength == 0) || (tmpString.length() < minStringLength))
                            {
                                minStringLength = tmpString.length();
                            }
                        }
                        // Builds one blank run long enough to pad the shortest element; longer
                        // elements take a shorter prefix of it.
                        int blankspacelen = maxStringLength - minStringLength;

                        StringBuffer BlankSpace = new StringBuffer(blankspacelen);
                        for (int i2 = 0; i2 < blankspacelen; i2++)
                        {
                            BlankSpace.append(" ");
                        }

                        //pad every string to the longest length
                        for (int i1 = 0; i1 < arrLen; i1++)
                        {
                            tmpString = aStringValue.at(i1).getString();
                            if (tmpString.length() < maxStringLength)
                            {
                                // Pads every element with blanks to the longest length, so "AB"
                                // next to "QMGR1" becomes "AB" followed by three spaces; padArray
                                // may then add more to reach a multiple of 4 bytes.
                                tmpString = tmpString + BlankSpace.substring(0, maxStringLength - tmpString.length());
                            }
                            if (kxyServer.m_ccsid.contains("" + mdrMessage.m_CCSID))
                            {
                                byteArr = padArray(tmpString, "UTF-8");
                            }
                            else if (mdrMessage.m_CCSID == 37)
                            {
                                byteArr = padArray(tmpString, "Cp037");
                            }
                            else
                            {
                                byteArr = padArray(tmpString, "Cp" + mdrMessage.m_CCSID);
                            }
                            ArrayVector.add(byteArr);
                        }

                        // StringLength and the data length come from the byte length of the first
                        // encoded element, multiplied by the element count.
                        byteArrLen = arrLen;
                        if (arrLen > 0)
                        {
                            maxStringLength = ((byte[]) (byte[]) ArrayVector.get(0)).length;
                            byteArrLen *= maxStringLength;
                        }

                        parameter.getField("Count").set(arrLen);
                        parameter.getField("StructLength").set(byteArrLen + tmpArr.length);
                        parameter.getField("StringLength").set(maxStringLength);
                        byteArr = new byte[byteArrLen];
                        int Offset1 = 0;
                        for (int i1 = 0; i1 < arrLen; i1++)
                        {
                            byte[] tmpByteArrayArray = (byte[]) (byte[]) ArrayVector.get(i1);
                            System.arraycopy(tmpByteArrayArray, 0, byteArr, Offset1, tmpByteArrayArray.length);
                            Offset1 += tmpByteArrayArray.length;
                        }
                        parameter.getField("Values").set(byteArr);
                        tmpArr = parameter.write(new KxmEncoding(map(mdrMessage.m_CCSID, mdrMessage.m_format, q), mdrMessage.m_byteOrder));
                }
                // Collects the bytes of each parameter in order; they are joined after the loop.
                PCFParamVector.add(tmpArr);
            }

            int arrLen = 0;
            // First pass sums the lengths so the result array can be allocated once; the second
            // pass copies each parameter in order at a running offset.
            for (int i = 0; i < PCFParamVector.size(); i++)
            {
                byte[] tmpByteArrayArray = (byte[]) (byte[]) PCFParamVector.get(i);
                arrLen += tmpByteArrayArray.length;
            }
            byte[] byteArr3 = new byte[arrLen];
            int offset = 0;
            for (int i = 0; i < PCFParamVector.size(); i++)
            {
                byte[] tmpByteArrayArray = (byte[]) (byte[]) PCFParamVector.get(i);
                System.arraycopy(tmpByteArrayArray, 0, byteArr3, offset, tmpByteArrayArray.length);
                offset += tmpByteArrayArray.length;
            }
            pcfFormat.getField("Values").set(byteArr3);
            // The final write produces MQCFH followed by all parameters; this array is the
            // method's result.
            pcFCommandString = pcfFormat.write(new KxmEncoding(map(mdrMessage.m_CCSID, mdrMessage.m_format, q), mdrMessage.m_byteOrder));
        }
        catch (Throwable e)
        {
            kxyException.trace(e);
            throw kxyException.fill(e);
        }
        if (m_Ras1.isOn())
        {
            m_Ras1.ExitObject("decodePCF", pcFCommandString);
        }
        return pcFCommandString;
    }

    /**
     * Parses a PCF response and makes it the current message. The nested fields are reset first so
     * nothing from an earlier conversion remains; if the parse fails, m_mdrMessage and
     * m_mdrSystemMessage keep their old values.
     */
    public void convertPCF(kxyQueue q, byte[] pcfByte) throws kxyException
    {
        if (m_Ras1.isOn())
        {
            m_Ras1.Entry("convertPCF");
        }
        m_nestedMdrErrMsg = null;
        m_kxyNestedType = "RAW_HEXA";
        m_kxyNestedStatus = "SUCCESS";
        m_pNestedFormat = "";
        m_nestedMDRFormat = null;

        if (kxyServer.m_trace)
        {
            kxyServer.m_stderr.println("Converting PCF response");
        }

        KxmMessage m_MdrResponse;
        try
        {
            //parse the PCF byte array into an XML message
            //which replaces the current MDR message.
            m_MdrResponse = buildPCFResponse(pcfByte, q);
            // Order matters: the old message is saved before m_mdrMessage is overwritten,
            // otherwise the request would be lost.
            this.m_mdrSystemMessage = this.m_mdrMessage;
            this.m_mdrMessage = m_MdrResponse;
        }
        catch (Throwable e)
        {
            kxyException.trace(e);
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
        {
            m_Ras1.ExitVoid("convertPCF");
        }
    }

    /**
     * Encodes someString in codePage and appends spaces until the byte length is a multiple of 4.
     * For example, "ABCDE" in UTF-8 gives 5 bytes, so three spaces are added for 8 bytes; an empty
     * string gives an empty array unchanged.
     */
    public static byte[] padArray(String someString, String codePage) throws kxyException
    {
        if (m_Ras1.isOn())
        {
            m_Ras1.Entry("padArray");
        }
        byte[] byteArr = null;
        try
        {
            // Records whether codePage worked, so the padding loop keeps using the same encoding
            // as the first attempt.
            boolean isValidCcsid = true;
            try
            {
                byteArr = someString.getBytes(codePage);
            }
            catch (UnsupportedEncodingException e1)
            {
                kxyException.trace(e1);
                // An unknown code page is not an error: the string is encoded with the platform
                // default charset and the fallback is only traced.
                byteArr = someString.getBytes();
                isValidCcsid = false;
            }
            catch (Throwable e)
            {
                kxyException.trace(e);
                throw kxyException.fill(e);
            }

            if ((byteArr.length % 4) != 0)
            {
                StringBuffer buffer = new StringBuffer(someString.length() + 4);
                buffer.append(someString);

                // Spaces are added one at a time and the whole string is encoded again each time,
                // because a space need not encode to exactly one byte in every code page.
                while ((byteArr.length % 4) != 0)
                {
                    buffer.append(" ");
                    if (isValidCcsid)
                    {
                        byteArr = buffer.substring(0).getBytes(codePage);
                    }
                    else
                    {
                        byteArr = buffer.substring(0).getBytes();
                    }
                }
            }
        }
        catch (Throwable e)
        {
            kxyException.trace(e);
            throw kxyException.fill(e);
        }
        if (m_Ras1.isOn())
        {
            m_Ras1.ExitObject("padArray", byteArr);
        }
        return byteArr;
    }

    /**
     * Serializes mdrField as XML text, checks that the text parses, encodes it for the CCSID and
     * puts an encoded Integer holding the byte length in front of it. A "CCSID" entry in
     * dataElements overrides the message's own CCSID.
     */
    public static byte[] decodeNameValue(KxmField mdrField, kxyMessage mdrMessage, Hashtable dataElements) throws kxyException
    {
        if (m_Ras1.isOn())
        {
            m_Ras1.Entry("decodeNameValue");
        }
        byte[] byteArr = null;
        byte[] byteArr2 = null;
        int CCSID = mdrMessage.m_CCSID;

        if (kxyServer.m_trace)
        {
            kxyServer.m_stderr.println("Decoding NameValue");
        }
        try
        {
            // The override must be decimal text; anything else makes parseInt throw, and the outer
            // catch rethrows it through fill.
            String CCSIDStr = (String) dataElements.get("CCSID");
            if (CCSIDStr != null)
            {
                CCSID = Integer.parseInt(CCSIDStr);
            }
            KxmMessage extenXMLObj = kxyXML.createXml("Message");
            extenXMLObj.set(mdrField);
            // The field is wrapped in a Message element to be written, then expandEndTag is
            // applied and the outer tags are cut off, leaving only the inner XML that is sent.
            String mdrXmlString = kxyXML.writeStringPrsp(extenXMLObj);
            mdrXmlString = expandEndTag(mdrXmlString);
            mdrXmlString = mdrXmlString.substring(0, mdrXmlString.lastIndexOf("</Message>"));
            mdrXmlString = mdrXmlString.substring(mdrXmlString.indexOf("<Message>") + "<Message>".length());
            try
            {
                // The inner text is parsed only as a check; a failure becomes KXY_ERR_NV_XML
                // carrying the text, with the parse error attached.
                kxyXML.parseXmlPrsp(mdrXmlString.getBytes("UTF-8"));
            }
            catch (Throwable e)
            {
                throw kxyException.format("KXY_ERR_NV_XML", mdrXmlString).set(e);
            }
            KxmMessage struct = new KxmMessage(":CandleInternal.MessageEditor:Integer", 16);
            if (kxyServer.m_ccsid.contains("" + CCSID))
            {
                byteArr2 = padArray(mdrXmlString, "UTF-8");
            }
            else if (CCSID == 37)
            {
                byteArr2 = padArray(mdrXmlString, "Cp037");
            }
            else
            {
                byteArr2 = padArray(mdrXmlString, "Cp" + CCSID);
            }
            // The prefix holds the padded byte length, so a 13-byte body is sent with a length of
            // 16 followed by the 16 bytes.
            struct.set(byteArr2.length);
            // Only the byte order is set on this encoding; the prefix is a number and needs no
            // text encoding.
            KxmEncoding enc = new KxmEncoding();
            enc.setByteOrder(mdrMessage.m_byteOrder);
            byteArr = struct.write(enc);
            // Result layout: the encoded length first, then the padded XML bytes.
            byte[] tmpByte = new byte[byteArr.length + byteArr2.length];
            System.arraycopy(byteArr, 0, tmpByte, 0, byteArr.length);
            System.arraycopy(byteArr2, 0, tmpByte, byteArr.length, byteArr2.length);
            byteArr = tmpByte;
        }
        catch (Throwable e)
        {
            kxyException.trace(e);
            throw kxyException.fill(e);
        }
        if (m_Ras1.isOn())
        {
            m_Ras1.ExitObject("decodeNameValue", byteArr);
        }
        return byteArr;
    }

    /**
     * Encodes the text of mdrField for the message's CCSID, using the same encoding rules and
     * 4-byte padding as decodeNameValue but without a length prefix, and returns a separate array
     * holding the same bytes.
     */
    public static byte[] getNameValue(KxmField mdrField, kxyMessage mdrMessage) throws kxyException
    {
        if (m_Ras1.isOn())
        {
            m_Ras1.Entry("getNameValue");
        }
        byte[] byteArr = null;
        byte[] byteArr1 = null;

        if (kxyServer.m_trace)
        {
            kxyServer.m_stderr.println("Getting NameValue");
        }
        try
        {
            String mdrXmlString = mdrField.getString();
            if (kxyServer.m_ccsid.contains("" + mdrMessage.m_CCSID))
            {
                byteArr = padArray(mdrXmlString, "UTF-8");
            }
            else if (mdrMessage.m_CCSID == 37)
            {
                byteArr = padArray(mdrXmlString, "Cp037");
            }
            else
            {
                byteArr = padArray(mdrXmlString, "Cp" + mdrMessage.m_CCSID);
            }
            byteArr1 = new byte[byteArr.length];
            System.arraycopy(byteArr, 0, byteArr1, 0, byteArr.length);
        }
        catch (Throwable e)
        {
            kxyException.trace(e);
            throw kxyException.fill(e);
        }
        if (m_Ras1.isOn())
        {
            m_Ras1.ExitObject("getNameValue", byteArr1);
        }
        return byteArr1;
    }
}
