/*
 * A client-side queue whose operations each run as a named remote request through executeRequest;
 * where a reply is needed, it is read from m_response.m_result right after the call. On the remote
 * side, messages are named by their m_remoteId, which write assigns. read, copy, cut, forward,
 * unload and the hex calls send that id back as a ConnId vector or value. m_peekedMessages caches
 * the messages last decoded: peek, refresh and load reset it, insert appends to it and display
 * prints it. Failures inside each request are rethrown as kxyException.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

import java.util.Hashtable;
import java.util.Vector;

public abstract class kxyRemoteQueue
		extends kxyRemoteBackend
		implements kxyIQueue
{
	private static RAS1Trace m_Ras1 = new RAS1Trace("kxyRemoteQueue");

    /**
     * Holds the messages from the last peek or refresh, plus any added by insert; paste results
     * are not added.
     */
    public Vector m_peekedMessages;
    public boolean m_isDLQ;

    public kxyRemoteQueue(kxyClient client, String id, String mr)
    {
        if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this);
        m_client = client;
        m_id = id;
        m_peekedMessages = new Vector();
        m_MDR = mr;
        if (m_Ras1.isOn()) m_Ras1.ExitConstructor();
    }

    public kxyMessage[] peek(Hashtable params)
        throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("peek");
        kxyMessage[] msgs;
        // The cache is reset before the request, so a failed peek leaves it empty or holding only
        // the messages decoded before the failure.
        m_peekedMessages = new Vector();
        try {
            executeRequest("Peek", params);
            Vector messages = (Vector)m_response.m_result;
            msgs = new kxyMessage[messages.size()];
            for (int i=0; i<messages.size(); i++)
            {
                // Each reply element is a Vector that is decoded into one kxyMessage.
                msgs[i] = decodeXML((Vector)messages.get(i), null);
                m_peekedMessages.add(msgs[i]);
            }
        }
        catch (Throwable t) {
             throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitObject("peek", (Object)msgs);
        return msgs;
    }

    public int read(kxyMessage[] msgs)
		throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("read");
        // A null array fails before the try, so the NullPointerException escapes without being
        // wrapped.
        int n = msgs.length;

        Hashtable params   = new Hashtable();

        // The request shape is: Messages maps to a table whose ConnId entry is the vector of
        // remote ids, in array order.
        Hashtable messages = new Hashtable();
        Vector connIds     = new Vector();
        try {
            for (int i=0; i<n; i++)
                connIds.add(msgs[i].m_remoteId);
            messages.put("ConnId", connIds);
            params.put("Messages", messages);
            executeRequest("Read", params);
        }
        catch (Throwable t) {
             throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitInt("read", 0);
        return 0;
    }

    public void write(kxyMessage msg)
        throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("write");
        try {
            // The message is sent encoded, and the String in the reply is stored as its remote id
            // so later calls can name it.
            executeRequest("Write", msg.encodeXML(true, new Vector(), null));
            msg.m_remoteId = (String)m_response.m_result;
        }
        catch (Throwable t) {
             throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitVoid("write");
    }

    public kxyMessage[] refresh(Hashtable filter)
        throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("refresh");
        kxyMessage[] msgs;
        // Works like peek, except that the filter goes to the Refresh request; the cache is
        // likewise reset first.
        m_peekedMessages = new Vector();
        try {
            executeRequest("Refresh", filter);
            Vector messages = (Vector)m_response.m_result;
            msgs = new kxyMessage[messages.size()];
            for (int i=0; i<messages.size(); i++)
            {
                msgs[i] = decodeXML((Vector)messages.get(i), null);
                m_peekedMessages.add(msgs[i]);
            }
        }
        catch (Throwable t) {
             throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitObject("refresh", msgs);
        return msgs;
    }

    public void close()
        throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("close");
        try {
            // The cast fixes which executeRequest signature the null argument binds to; CloseQueue
            // carries no parameters.
            executeRequest("CloseQueue", (Hashtable)null);
        }
        catch (Throwable t) {
             throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitVoid("close");
    }

    public int forward(Hashtable params)
        throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("forward");
        // Messages must hold a kxyMessage[]. Its length is read before the try, so a missing entry
        // escapes as an unwrapped NullPointerException.
        kxyMessage[] messages = (kxyMessage[])params.get("Messages");

        int n = messages.length;

        Hashtable filter   = new Hashtable();

        Hashtable messages_ = new Hashtable();
        Vector connIds      = new Vector();
        try {
            // Hashtable rejects null values, so a missing QName fails here and is rethrown as
            // kxyException. Resource, Strip and Retry are copied only when present.
            filter.put("QName", params.get("QName"));

            Object resource = params.get("Resource");
            if (resource!=null)
                filter.put("Resource", resource);

            Object strip = params.get("Strip");
            if (strip!=null)
                filter.put("Strip", strip);

            Object retry = params.get("Retry");
            if (retry!=null)
            {
                filter.put("Retry",  retry);
                // A Retry of Yes, in any letter case, also overwrites Strip with the same value.
                // For example, Retry="yes" with Strip="No" sends Strip="yes". Retry must be a
                // String.
                if (((String)retry).equalsIgnoreCase("Yes"))
                    filter.put("Strip",  retry);
            }

            for (int i=0; i<n; i++)
                connIds.add(messages[i].m_remoteId);
            messages_.put("ConnId", connIds);
            filter.put("Messages", messages_);
            executeRequest("Forward", filter);
        }
        catch (Throwable t) {
             throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitInt("forward", 0);
        return 0;
    }

    public int update(kxyMessage msg)
        throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("update");
        // Returns 1 after a successful Update, whatever the reply holds.
        int i = 1;
        try {
            executeRequest("Update", msg.encodeXML(true, new Vector(), null));
        }
        catch (Throwable t) {
             throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitInt("update", i);
        return i;
    }

    public String getHexaDecimal(Hashtable filter)
        throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("getHexaDecimal");
        String hex;
        try {
            // Message is taken out of the caller's table and its remote id is put under ConnId, so
            // the caller's filter is changed. A missing Message throws and is wrapped.
            filter.put("ConnId", ((kxyMessage)filter.remove("Message")).m_remoteId);
            executeRequest("GetHexaDecimal", filter);
            Hashtable tmp = (Hashtable)m_response.m_result;
            // The reply is a table whose Value entry holds the hex text.
            hex = (String)tmp.get("Value");
        }
        catch (Throwable t) {
             throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitString("getHexaDecimal", hex);
        return hex;
    }

    public void setHexaDecimal(Hashtable filter)
        throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("setHexaDecimal");
        try {
            filter.put("ConnId", ((kxyMessage)filter.remove("Message")).m_remoteId);
            executeRequest("SetHexaDecimal", filter);
        }
        catch (Throwable t) {
             throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitVoid("setHexaDecimal");
    }

    public Hashtable find(Hashtable filter)
        throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("find");
        Hashtable msgInfo;
        try {
            executeRequest("Find", filter);
            // The reply table is returned as it is.
            msgInfo = (Hashtable)m_response.m_result;
        }
        catch (Throwable t) {
             throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitVoid("find");
        return msgInfo;
    }

    public void replace(Hashtable filter)
        throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("replace");
        try {
            executeRequest("Replace", filter);
        }
        catch (Throwable t) {
             throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitVoid("replace");
    }

    public int apply(Hashtable filter)
        throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("apply");
        try {
            executeRequest("Apply", filter);
        }
        catch (Throwable t) {
             throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitInt("apply", 0);
        return 0;
    }

    public int copy(kxyMessage[] msgs)
            throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("copy");
        int n = msgs.length;

        Hashtable params   = new Hashtable();

        Hashtable messages = new Hashtable();
        Vector connIds     = new Vector();
        try {
            for (int i=0; i<n; i++)
                connIds.add(msgs[i].m_remoteId);
            messages.put("ConnId", connIds);
            params.put("Messages", messages);
            // Uses the same request shape as read and cut, differing only in the request name.
            executeRequest("Copy", params);
        }
        catch (Throwable t) {
             throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitInt("copy", 0);
        return 0;
    }

    public int cut(kxyMessage[] msgs)
            throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("cut");
        int n = msgs.length;

        Hashtable params   = new Hashtable();

        Hashtable messages = new Hashtable();
        Vector connIds     = new Vector();
        try {
            for (int i=0; i<n; i++)
                connIds.add(msgs[i].m_remoteId);
            messages.put("ConnId", connIds);
            params.put("Messages", messages);
            executeRequest("Cut", params);
        }
        catch (Throwable t) {
             throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitInt("cut", 0);
        return 0;
    }

    public kxyMessage[] paste(Hashtable params)
        throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("paste");
        kxyMessage[] msgs;
        try {
            executeRequest("Paste", params);
            Vector messages = (Vector)m_response.m_result;
            // Pasted messages are returned but not added to m_peekedMessages.
            msgs = new kxyMessage[messages.size()];
            for (int i=0; i<messages.size(); i++)
                msgs[i] = decodeXML((Vector)messages.get(i), null);
        }
        catch (Throwable t) {
             throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitObject("paste", msgs);
        return msgs;
    }

    public void commit()
            throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("commit");
        try {
            // Commit and Rollback carry no parameters and only name the operation.
            executeRequest("Commit", (Hashtable)null);
        }
        catch (Throwable t) {
             throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitVoid("commit");
    }

    public void rollback()
            throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("rollback");
        try {
            executeRequest("Rollback", (Hashtable)null);
        }
        catch (Throwable t) {
             throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitVoid("rollback");
    }

    public int load(Hashtable params)
        throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("load");
        // total stays 0; the only work here is the cache reset and the Load request.
        int total=0;
        m_peekedMessages = new Vector();
        try {
            executeRequest("Load", params);
        } catch (Throwable t) {
            throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitInt("load", total);
        return total;
    }

   public int unload(Hashtable filter)
        throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("unload");
        int n=0;
        // File is required, because Hashtable rejects a null value; Append and All are passed on
        // only when present.
        Object file   = filter.get("File");
        Object append = filter.get("Append");
        Hashtable params   = new Hashtable();
        Hashtable messages = new Hashtable();
        Vector connIds     = new Vector();

        try {
            params.put("File",  file);
            if (append!=null) params.put("Append",  append);
            if (filter.get("All")!=null) params.put("All",  filter.get("All"));

            kxyMessage[] msgs = (kxyMessage[])filter.get("Messages");
            // Without a Messages array, no ConnId list and no Messages entry are sent.
            if (msgs != null)
            {
                for (kxyMessage msg : msgs)
                    connIds.add(msg.m_remoteId);
                messages.put("ConnId", connIds);
                params.put("Messages", messages);
            }
            executeRequest("Unload", params);
        }
        catch (Throwable t) {
             throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitInt("unload", n);
        return n;
    }

    public void insert(kxyMessage msg)
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("insert");
        // The message is added to the local cache only; nothing is sent to the remote side.
        m_peekedMessages.add(msg);
        if (m_Ras1.isOn()) m_Ras1.ExitVoid("insert");
    }

    public void display()
            throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("display");
        try {
            for (int i=0; i<m_peekedMessages.size(); i++)
            {
                // Entries are numbered from 1, in cache order.
                kxyServer.m_stderr.print((i+1) + ": ");
                ((kxyMessage)m_peekedMessages.get(i)).display();
            }
        }
        catch (Throwable t) {
             throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitVoid("display");
    }

}
