/*
 * Represents one string parameter of a PCF message: it is built from a Java string, written to an
 * MQMessage, and read back from one. The constructor fixes StringLength and a StrucLength padded
 * to 4 bytes, which write relies on when it emits the header, CodedCharSetId, StringLength, the
 * text and padding in that order. When the character set's number appears in kxyServer.m_ccsid,
 * lengths are counted in encoded bytes by getStringLength and text is read byte-counted by
 * getStringValue. Otherwise the plain character count and readString are used.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQMessage;

public class kxyPCFStringParm
		extends kxyPCFParameter
{
    private static RAS1Trace m_Ras1 = new RAS1Trace("kxyPCFStringParm");

    public long CodedCharSetId;
    public long StringLength;
    public String StringValue;

    public kxyPCFStringParm(long pcfParameter, String theString, int characterSet)
			throws kxyException
    {
        if (m_Ras1.isOn())
            m_Ras1.EntryConstructor(this, "long, String, int");

        try {
            Type      = 4;
            Parameter = pcfParameter;

            CodedCharSetId = 0;
            StringValue    = theString;
            // For a listed character set the length is the byte count of the encoded text, which
            // can exceed StringValue.length() when characters take several bytes; for other sets
            // the character count is used.
            if (kxyServer.m_ccsid.contains("" + characterSet))
                StringLength = getStringLength(theString, characterSet);
            else StringLength = StringValue.length();
            // The fixed part counts as 20 bytes. For example, StringLength 5 gives 25; 25 % 4 = 1,
            // so 3 pad bytes make StrucLength 28.
            StrucLength  = 20 + StringLength;

            // pad the structure to a multiple of 4 bytes
            long r;
            if ((r = (StrucLength % 4)) != 0)
                StrucLength += (4 - r);
        } catch (Throwable e) {
            // Any failure is rethrown as a kxyException, such as a null theString on the
            // character-count path.
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitConstructor("long, String, int");
    }

    public kxyPCFStringParm(kxyPCFParameter source)
    {
        // Only the common parameter fields are copied; the string fields keep their defaults (0
        // and null) until read fills them.
        super(source);
        if (m_Ras1.isOn())
            m_Ras1.EntryConstructor(this, "kxyPCFParameter");
        if (m_Ras1.isOn())
            m_Ras1.ExitConstructor("kxyPCFParameter");
    }

    public void write(MQMessage parmsMsg)
        throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("write");

        try {
            super.write(parmsMsg);
            // CodedCharSetId is 0 for parameters built by the first constructor.
            parmsMsg.writeInt((int)CodedCharSetId);
            parmsMsg.writeInt((int)StringLength);
            parmsMsg.writeString(StringValue);
            writePad(parmsMsg);
        }
        catch (Throwable t) {
             throw kxyException.fill(t);
        }

        if (m_Ras1.isOn()) m_Ras1.ExitVoid("write");
    }

    public void read(MQMessage pcf)
        throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("read");

        try {
            // Reading starts at CodedCharSetId, because the header is not read here. The two ints
            // must come before the text, since they choose its encoding and length.
            CodedCharSetId = pcf.readInt();
            StringLength   = pcf.readInt();
            // A CCSID of 0 keeps the message's current character set. Either value is mapped
            // through kxyMessage.encodingOf and stays set on pcf after this call.
            pcf.characterSet = kxyMessage.encodingOf(CodedCharSetId != 0 ? (int)CodedCharSetId : pcf.characterSet);
            if (kxyServer.m_ccsid.contains("" + pcf.characterSet))
                StringValue = getStringValue(pcf, (int)StringLength);
            else StringValue = pcf.readString((int)StringLength);
            readPad(pcf);
        }
        catch (Throwable t) {
             throw kxyException.fill(t);
        }

        if (m_Ras1.isOn()) m_Ras1.ExitVoid("read");
    }

    public String displayValue()
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("displayValue");

        String s = StringValue;

        if (m_Ras1.isOn()) m_Ras1.ExitObject("displayValue", s);
        return s;
    }

    public static int getStringLength(String value, int characterSet)
        throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("getStringLength");

        int stringLength = 0;
        
        try {
            MQMessage m = new MQMessage();
            m.characterSet = characterSet;
            m.writeString(value);
            // The scratch message starts empty, so the offset after writing equals the number of
            // encoded bytes.
            stringLength = m.getDataOffset();
        }
        catch (Throwable t) {
             throw kxyException.fill(t);
        }
        
        if (m_Ras1.isOn()) m_Ras1.ExitInt("getStringLength", stringLength); 
        return stringLength;
    }
    
    public static String getStringValue(MQMessage pcf, int byteLength)
        throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("getStringValue");

        int i=0, start;
        String s=null;

        try {
            StringBuffer buf = new StringBuffer(byteLength);
            // The loop reads one character at a time until byteLength bytes have been consumed, so
            // a multi-byte character counts by its encoded size and not as one.
            for (start=pcf.getDataOffset(); (pcf.getDataOffset()-start) < byteLength;)
            {
                // A failure seeks to start + byteLength, which also ends the loop; characters
                // appended before the failure are kept in the result.
                try {
                    int at = pcf.getDataOffset();
                    String c = pcf.readString(1);
                    // A read that does not advance the offset would loop forever, so it is treated
                    // as end of data.
                    if (pcf.getDataOffset() == at) throw new java.io.EOFException();
                    buf.append(c);
                }
                catch (Throwable t) {
                    // in case it failed, skip the rest of the string
                    pcf.seek(start + byteLength);
                }
            }
            s = buf.substring(0);
        }
        catch (Throwable t) {
             throw kxyException.fill(t);
        }

        if (m_Ras1.isOn()) m_Ras1.ExitString("getStringValue", s); 
        return s;
    }

    public void print()
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("print");
        super.print();
        kxyServer.m_stderr.println("\t\tCodedCharSetId: "   + CodedCharSetId);
        kxyServer.m_stderr.println("\t\tStringLength: "     + StringLength);
        kxyServer.m_stderr.println("\t\tStringValue: "      + StringValue);
        if (m_Ras1.isOn()) m_Ras1.ExitVoid("print");
    }

}
