/*
 * Reads and writes the body of a PCF string-list parameter: a character set id, a count and a
 * per-string length, followed by that many strings of that length. The common part comes from the
 * kxyPCFParameter passed to the constructor, so read continues after it. Both read and write
 * handle the three numbers in the same order, which must match the message.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQMessage;

public class kxyPCFStringListParm extends kxyPCFParameter
{
    private static RAS1Trace RAS1 = new RAS1Trace ("kxyPCFStringListParm");

    /**
     * Zero means the message's current character set is used when reading.
     */
    public long     CodedCharSetId;
    public long     Count;
    public long     StringLength;
    public String[] Strings;
    
    public kxyPCFStringListParm(kxyPCFParameter parm)
    {
        super(parm);
        if (RAS1.isOn())
            RAS1.EntryConstructor (this, "kxyPCFParameter");

        if (RAS1.isOn())
            RAS1.ExitConstructor ("kxyPCFParameter");
    }
    

    @Override
    public void write (MQMessage msg) throws kxyException
    {
        if (RAS1.isOn())
            RAS1.Entry ("write");

        try {
            super.write (msg);
            msg.writeInt ((int)CodedCharSetId);
            msg.writeInt ((int)Count);
            msg.writeInt ((int)StringLength);
        
            // Writes Count entries, so Strings must hold at least Count elements.
            for (int i = 0; i < Count; i++)
                msg.writeString (Strings[i]);
        } catch (Throwable t) {
            throw kxyException.fill (t);
        }
        
        if (RAS1.isOn())
            RAS1.ExitVoid ("write");
    }

    @Override
    public void read (MQMessage msg) throws kxyException
    {
        if (RAS1.isOn())
            RAS1.Entry ("read");

        try {
            CodedCharSetId = msg.readInt ();
            Count = msg.readInt ();
            StringLength = msg.readInt ();
            Strings = new String [(int)Count];

            // The chosen encoding is stored on msg itself, so it also applies to later reads from
            // the same message.
            msg.characterSet = kxyMessage.encodingOf( CodedCharSetId != 0 ? (int)CodedCharSetId : msg.characterSet);

            if (kxyServer.m_trace)
            	kxyServer.m_stderr.println("StringList PCF CCSID: " + msg.characterSet);
            
           
            // Each string is read with length StringLength. When the character set, as a decimal
            // string, is listed in kxyServer.m_ccsid, kxyPCFStringParm.getStringValue reads it
            // instead of readString.
            for (int i = 0; i < Count; i++)
            	if (kxyServer.m_ccsid.contains(msg.characterSet+"")) 
            		Strings [i] = kxyPCFStringParm.getStringValue (msg, (int)StringLength);
            	else
            		Strings [i] = msg.readString ((int)StringLength);
            
            readPad (msg);
        } catch (Throwable t) {
            throw kxyException.fill (t);
        }

        if (RAS1.isOn())
            RAS1.ExitVoid ("read");
    }
    
    @Override
    public void print ()
    {
        if (RAS1.isOn())
            RAS1.Entry ("print");

        super.print ();
        kxyServer.m_stderr.println ("\t\tCodedCharSetId: " + CodedCharSetId);
        kxyServer.m_stderr.println ("\t\tStringLength: " + StringLength);
        kxyServer.m_stderr.println ("\t\tCount: " + Count);
       
        // Strings is null until read runs or it is assigned, so print and toString need one of
        // those first.
        for (int i = 0; i < Strings.length; i++)
        	kxyServer.m_stderr.println ("\t\t\t" + Strings [i]);

        if (RAS1.isOn())
            RAS1.ExitVoid ("print");
    }
    
    @Override
    public String toString ()
    {
        if (RAS1.isOn())
            RAS1.Entry ("toString");

        String result = "";
        result += "Type: " + Type + "\n";
        result += "StrucLength: " + StrucLength + "\n";
        result += "Parameter: " + Parameter + "\n";
        result += "CodedCharSetId: " + CodedCharSetId + "\n";
        result += "Count: " + Count + "\n";
        result += "StringLength: " + StringLength + "\n";

        for (int i = 0; i < Strings.length; i++)
            result += (i + 1) + ": " + Strings[i] + "\n";

        if (RAS1.isOn())
            RAS1.ExitString ("toString", result);
        
        return result;
    }
}
