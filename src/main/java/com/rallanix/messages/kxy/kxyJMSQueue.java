/*
 * Adapts a JMS point-to-point queue to the kxyQueue operations: messages are browsed through a
 * QueueBrowser filtered by a JMS selector, paged out for peek requests, removed with a selective
 * QueueReceiver, and sent, forwarded or bulk-loaded with a QueueSender. m_queueSession is created
 * in the constructor when a queue is supplied, or later by setProperties. refreshBrowser rebuilds
 * the shared m_browser and m_enum and recounts m_depth; browse, peekNextMessage and nextMessage
 * all advance that same cursor. setMessageSelectors stores the converted selector in m_selector,
 * and getCurrentDepth reuses it. In transactional mode, commit and rollback refresh
 * m_lastCommittedDepth, which browse uses to cap the reported depth.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.Context;

public
class kxyJMSQueue extends kxyQueue
{
    /**
     * A single static tracer serves every instance; each trace call is guarded by isOn so entry
     * and exit logging costs only one check when tracing is off.
     */
    private static RAS1Trace m_Ras1 = new RAS1Trace("kxyJMSQueue");

    /**
     * Destination for browsing, receiving and writing. It comes from the "PersistentQueue"
     * parameter; when that is absent, setProperties creates a temporary queue.
     */
    public Queue               m_queue;
    public QueueSession        m_queueSession;
    /**
     * Browse cursor over m_browser, shared by browse, peekNextMessage and nextMessage. Any call to
     * refreshBrowser restarts it at the first matching message for all of them.
     */
    public Enumeration         m_enum;
    public QueueBrowser        m_browser;
    /**
     * Selector last applied to the browser, stored after convertSelector has run. A null value
     * means no filtering.
     */
    public String              m_selector;

    /**
     * Naming context taken from the owning connection and passed to message.write. It stays null
     * when the parameters carry no "Backend".
     */
    Context m_context;

    public
    kxyJMSQueue(Hashtable param) throws kxyException
    {
        super(param);
        if (m_Ras1.isOn())
            m_Ras1.EntryConstructor(this);

        boolean transacted = false;
        try
        {
            m_context = null;
            // The "Backend" entry supplies the naming context. The session below is created from
            // m_backend, which the superclass holds.
            kxyJMSConnection conn = (kxyJMSConnection)param.get("Backend");
            if (conn != null)
                m_context = conn.m_context;

            // Without a queue, no session is opened here, so setProperties must run before any
            // browse, read or write.
            m_queue = (Queue)param.get("PersistentQueue");

            m_browser = null;
            m_enum = null;
            m_selector = null;
            if (m_queue != null)
            {
                String procMode = (String)param.get("ProcessingMode");
                if (procMode != null
                    && procMode.equalsIgnoreCase("transactional"))
                {
                    transacted = true;
                }
                // Acknowledgement is automatic; the transacted flag passed to the session is the
                // inherited m_transaction.
                m_queueSession = ((kxyJMSConnection)m_backend).m_connection.
                                createQueueSession(m_transaction,
                                    QueueSession.AUTO_ACKNOWLEDGE);
                // Records the depth at open time so that browse can cap m_depth until the first
                // commit or rollback refreshes it.
                if (m_transaction)
                    m_lastCommittedDepth = getCurrentDepth();
            }
        }
        catch (Throwable th)
        {
            throw kxyException.fill(th);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitConstructor();
    }

    /**
     * Applies the generic queue properties and then opens a new session whose transacted flag
     * comes from the "ProcessingMode" entry ("transactional", any case). A temporary queue is
     * created only when no queue was supplied, and under JMS rules it lasts no longer than the
     * connection.
     */
    public void
    setProperties(Hashtable param) throws kxyException
    {
        if (m_Ras1.isOn())
            m_Ras1.Entry("setProperties");

        boolean transacted = false;
        try
        {
            setQueueProperties(param);

            String procMode = (String)param.get("ProcessingMode");
            if (procMode != null
                && procMode.equalsIgnoreCase("transactional"))
            {
                transacted = true;
            }
            m_queueSession = ((kxyJMSConnection)m_backend).m_connection.
                            createQueueSession(transacted, QueueSession.AUTO_ACKNOWLEDGE);
            if (m_queue == null)
                m_queue = m_queueSession.createTemporaryQueue();
            
        }
        catch (Throwable th)
        {
            throw kxyException.fill(th);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("setProperties");
    }

    /**
     * Builds a JMS selector from the MessageId and CorrelationId entries plus a row-header filter
     * expression, and rebuilds the browser only when the result differs from the stored
     * m_selector. A true return tells callers that m_browser, m_enum and m_depth have just been
     * refreshed.
     */
    public boolean
    setMessageSelectors(Hashtable param) throws kxyException
    {
        if (m_Ras1.isOn())
            m_Ras1.Entry("setMessageSelectors");

        String selector = null;
        boolean refresh = false;

        Hashtable msgSelector = (Hashtable)param.get("MessageSelector");
        try
        {
            if (msgSelector != null)
            {
                String msgId = (String)msgSelector.get("MessageId");
                if (msgId != null)
                    selector = "JMSMessageID = '" + msgId + "'";

                String corrId = (String)msgSelector.get("CorrelationId");
                if (corrId != null)
                {
                    if (selector != null)
                        selector += " AND ";
                    else
                        selector = "";
                    // Example: MessageId "A1" and CorrelationId "C9" give JMSMessageID = 'A1' AND
                    // JMSCorrelationID = 'C9'.
                    selector = selector + "JMSCorrelationID = '" + corrId + "'";
                }
            }

            Hashtable hdrFilter = 
                parseFilter((Hashtable)param.get("RowHeaderFilter"), "row");
            String filterExpr = null;
            if (hdrFilter != null && hdrFilter.size() > 0)
            {
                // Only one parsed row filter is used. Hashtable value order is unspecified, so
                // when there are several entries, which one wins is not defined.
                KxmField rowFilter = (KxmField)(hdrFilter.values().
                                                toArray())[0];
                filterExpr = rowFilter.getField("@Expr").getString();
            }

            // The filter expression is wrapped in parentheses so that an OR inside it cannot
            // escape the AND with the ID conditions, as in "... AND (x = 1 OR y = 2)".
            if (filterExpr != null)
            {
                if (selector == null)
                    selector = filterExpr;
                else
                    selector += " AND (" + filterExpr + ")";
            }

            // A change counts when both selectors are non-null and differ, or when exactly one of
            // them is null. Two null selectors mean no change and no refresh.
            if (selector != null && m_selector != null &&
                    !selector.equals(m_selector) ||
                 selector == null && m_selector != null ||
                 selector != null && m_selector == null)
            {
                m_selector = convertSelector(selector);
                refreshBrowser(m_selector);
                refresh = true;
            }
        }
        catch (Throwable th)
        {
            throw kxyException.fill(th);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitBoolean("setMessageSelectors", refresh);

        return refresh;
    }

    /**
     * Closes any previous browser, opens a new one on m_queue with the given selector (null
     * browses everything), and counts the matching messages into m_depth.
     */
    public void
    refreshBrowser(String selector) throws kxyException
    {
        if (m_Ras1.isOn())
            m_Ras1.Entry("refreshBrowser");

        try
        {
            if (m_browser != null)
                m_browser.close();
            m_browser = m_queueSession.createBrowser(m_queue, selector);
            m_enum = m_browser.getEnumeration();

            // Calculate the queue depth.
            m_depth = 0;
            while (hasMoreElements(m_enum))
            {
                m_enum.nextElement();
                m_depth += 1;
            }
            m_enum = m_browser.getEnumeration();
        }
        catch (Throwable th)
        {
            throw kxyException.fill(th);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("refreshBrowser");
    }

    /**
     * Counts the messages that match m_selector, using a separate short-lived browser so that the
     * shared m_enum position is not disturbed. The result is a snapshot; concurrent senders or
     * receivers can change it right away.
     */
    public int
    getCurrentDepth() throws kxyException
    {
        if (m_Ras1.isOn())
            m_Ras1.Entry("getCurrentDepth");

        int depth = 0;
        try
        {
            QueueBrowser browser = m_queueSession.
                                    createBrowser(m_queue, m_selector);
            Enumeration enumeration = browser.getEnumeration();

            while (hasMoreElements(enumeration))
            {
                enumeration.nextElement();
                depth += 1;
            }

            browser.close();
        }
        catch (Throwable th)
        {
            throw kxyException.fill(th);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitInt("getCurrentDepth", depth);

        return depth;
    }

    /**
     * Dispatches on "Mode", ignoring case: "Buffer" reads from the local buffer, "Full" returns
     * entire messages, and any other value, including null, pages through the queue with browse.
     */
    public kxyMessage[]
    peek(Hashtable param) throws kxyException
    {
        if (m_Ras1.isOn())
            m_Ras1.Entry("peek");

        kxyMessage[] messages;
        String mode = (String)param.get("Mode");
        try
        {
            if (mode != null && mode.equalsIgnoreCase("Buffer"))
                messages = peekFromBuffer();
            else if (mode != null && mode.equalsIgnoreCase("Full"))
                messages = peekEntireMessage(param);
            else
                messages = browse(param);
        }
        catch (Throwable th)
        {
            throw kxyException.fill(th);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitObject("peek", messages);

        return messages;
    }

    /**
     * Returns the next page of queue messages. m_firstPeeked and m_lastPeeked, together with the
     * Count from parsePeek, decide where the scan starts and how many messages are collected.
     * m_endPeek tracks how far m_enum has been advanced since the last refresh.
     */
    public kxyMessage[]
    browse(Hashtable param) throws kxyException
    {
        if (m_Ras1.isOn())
            m_Ras1.Entry("browse");

        boolean more = true;
        int i = 0;
        int count = 0;

        int findMsg = 0;
        int length = 0;

        int startPeek = m_firstPeeked;
        int endPeek = m_lastPeeked;

        Hashtable types = null;
        Hashtable topic = null;
        kxyJMSMessage nextKxyMsg = null;
        boolean test = false;
        Hashtable rowFilter = null;
        Hashtable colFilter = null;
        Vector colHdrFilter = null;
        boolean previous = false;

        try
        {
            // May already have rebuilt the browser and recounted m_depth; selectorSet remembers
            // that so the work is not repeated.
            boolean selectorSet = setMessageSelectors(param);

            String mode = (String)param.get("Mode");

            // Mode null or "First", or no cursor yet, means starting from the top. The browser is
            // rebuilt unless it was just rebuilt, and m_lastPeeked is zeroed.
            if (mode == null || mode.equalsIgnoreCase("First") || m_enum == null)
            {
                if (selectorSet == false)
                {
                    refreshBrowser(m_selector);
                    selectorSet = true;
                }

                m_lastPeeked = 0;
            }

            // Without a refresh, m_depth is recounted with a separate browser so the paging cursor
            // keeps its place.
            if (selectorSet == false)
                m_depth = getCurrentDepth();

            // Example: if 5 messages were present at the last commit and 7 are now counted, the
            // reported depth stays 5.
            if (m_transaction && m_lastCommittedDepth < m_depth)
                m_depth = m_lastCommittedDepth;

            // A null result means there is nothing to page; the method then returns an empty array
            // and restores the counters.
            types = parsePeek(param);

            m_peekedMessages = new Vector();
            // Opening the temp file without append and closing it at once truncates it to zero
            // bytes, which empties the on-disk peek buffer together with m_peekedMessages.
            new FileOutputStream(m_tempFile).close();

            if (types != null)
            {
                // "ConnId" carries a message left partly read by the previous page. It is removed
                // so that a later call with the same parameters does not continue it again.
                nextKxyMsg = (kxyJMSMessage)param.remove("ConnId");
                count = Integer.parseInt((String)types.get("Count"));
                rowFilter = (Hashtable)param.get("RowDataFilter");
                colFilter = (Hashtable)param.get("ColumnDataFilter");
                colHdrFilter = (Vector)param.get("ColumnHeaderFilter");
                String mde;
                // Previous or Last with a row or column data filter is handed entirely to
                // peekPrevious.
                test = ((mde = (String)param.get("Mode")) != null &&
                        (mde.equalsIgnoreCase("Previous") ||
                         mde.equalsIgnoreCase("Last"))
                            && (rowFilter != null || colFilter != null));
                previous = ((mde = (String)param.get("Mode")) != null &&
                                (mde.equalsIgnoreCase("Previous") ||
                                 mde.equalsIgnoreCase("Last")));
            }

            if (test)
                peekPrevious(count, param);
            else if (types != null)
            {
                // The existing cursor is kept only when both counters are non-zero and
                // m_firstPeeked is at least m_lastPeeked. In every other case the browser is
                // rebuilt and m_endPeek restarts at 0.
                if (m_firstPeeked == 0 ||
                    m_lastPeeked == 0 ||
                    m_firstPeeked < m_lastPeeked)
                {
                    refreshBrowser(m_selector);
                    m_endPeek = 0;
                }

                m_startPeek = m_endPeek;

                // Skips ahead so the page starts at position m_firstPeeked. After a rebuild it
                // counts from 0; otherwise it counts from m_lastPeeked, which the kept cursor has
                // already passed. Example: with m_lastPeeked 10 and m_firstPeeked 20, ten messages
                // are skipped and m_endPeek grows by 10.
                if (m_firstPeeked != m_lastPeeked)
                {
                    int start = 0;

                    if (m_firstPeeked < m_lastPeeked)
                        start = 0;
                    else
                        start = m_lastPeeked;

                    while (start < m_firstPeeked && 
                           hasMoreElements(m_enum))
                    {
                        Message nextMsg = (Message)m_enum.nextElement();
                        m_endPeek += 1;

                        // findMsg stays 0, so each skipped message advances start whatever the
                        // filters are.
                        boolean valid = 
                                (rowFilter != null ||
                                 colFilter != null ||
                                 findMsg == 0);
                        if (valid)
                            start += 1;
                    }
                }

                i = 0;
                // m_lastPeeked restarts at the page start and grows by one for each scanned
                // message, so it ends at the position just past the last message examined.
                m_lastPeeked = m_firstPeeked;

                // A continued message goes first in the page. If part of it is still unread, more
                // turns false and the loop below is skipped, so the next call continues the same
                // message.
                if (nextKxyMsg != null)
                {
                    nextKxyMsg.readNext(param);
                    m_peekedMessages.add(nextKxyMsg);
                    length += nextKxyMsg.m_length;
                    more = (nextKxyMsg.m_remainingLength == 0);
                    i += 1;
                }

                // The page ends when the enumeration runs out, Count matches are collected, the
                // accumulated length reaches kxyServer.m_maxRspSize, or a message is only partly
                // read.
                while (more &&
                       m_firstPeeked >= 0 &&
                       hasMoreElements(m_enum) &&
                       i < count &&
                       length < kxyServer.m_maxRspSize)
                {
                    Message nextMsg = (Message)m_enum.nextElement();
                    ++m_endPeek; 

                    kxyJMSMessage magMsg = 
                        (new kxyJMSMessage(nextMsg, param));
                    boolean valid = magMsg.m_valid;

                    if (valid)
                        valid = magMsg.matchFilters(rowFilter, colFilter,
                                                this);

                    m_lastPeeked += 1;

                    if (valid)
                    {
                        ++i;

                        // m_peeked holds the 1-based position of the message in the enumeration
                        // since the last refresh. Example: the third message read after a rebuild
                        // gets 3.
                        magMsg.m_peeked = m_endPeek;
                        magMsg.m_queueDepth = m_depth;
                        m_peekedMessages.add(magMsg);

                        // In Previous or Last mode, length and partial reads are not accumulated,
                        // so only Count and the end of the enumeration limit the scan.
                        if (previous == false)
                        {
                               length += magMsg.m_length;
                               more = (magMsg.m_remainingLength == 0);
                        }
                    }
                }
            }
        }
        catch (Throwable th)
        {
            throw kxyException.fill(th);
        }

        // selectPrevious runs outside the try block, so any kxyException it throws passes through
        // unchanged.
        if (previous && !test)
            selectPrevious();

        kxyJMSMessage[] messages = new kxyJMSMessage[m_peekedMessages.size()];

        for (int j = 0; j < m_peekedMessages.size(); j++)
        {
            messages[j] = (kxyJMSMessage)m_peekedMessages.get(j);
            // The column header filter is attached to every returned message for later formatting.
            if (colHdrFilter != null)
                messages[j].m_columnHeaderFilter = colHdrFilter;
        }

        // An empty page puts the counters back, so repeating Next at the end of the queue does not
        // move the position past its end.
        if (m_peekedMessages.size() == 0)
        {
            m_firstPeeked = startPeek;
            m_lastPeeked = endPeek;
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitObject("browse", messages);

        return messages;
    }

    /**
     * Returns the next valid message, or null at the end. The "Enum" entry in param marks an
     * iteration already in progress: the first call applies the selectors and refreshes the
     * browser, and later calls continue on m_enum.
     */
    @Override
    public kxyMessage
    peekNextMessage(Hashtable param) throws kxyException
    {
        if (m_Ras1.isOn())
            m_Ras1.Entry("peekNextMessage");

        kxyJMSMessage message = null;
        try
        {
            // setMessageSelectors refreshes only when the selector changes, so a refresh is forced
            // otherwise to make the iteration start at the top.
            if (param.get("Enum") == null)
            {
                if (setMessageSelectors(param) != true)
                    refreshBrowser(m_selector);
            }

            while (hasMoreElements(m_enum) && message == null)
            {
                Message nextMsg = (Message)m_enum.nextElement();
                message = new kxyJMSMessage(nextMsg, param);
                if (message.m_valid != true)
                    message = null;
            }

            // Only the presence of this entry matters later; iteration itself always uses m_enum.
            if (param.get("Enum") == null)
                param.put("Enum", m_enum);
        }
        catch (Throwable th)
        {
            throw kxyException.fill(th);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitObject("peekNextMessage", message);

        return message;
    }

    /**
     * Supplies messages one at a time for unload. With an array, it returns msgs[index], or null
     * once index reaches the array length. Without one, it walks the live queue.
     */
    public kxyMessage
    nextMessage(kxyMessage[] msgs, int index, Hashtable filters)
                    throws kxyException
    {
        if (m_Ras1.isOn())
            m_Ras1.Entry("nextMessage");

        kxyMessage message = null;
        try
        {
            if (msgs != null)
            {
                if (index < msgs.length)
                    message = msgs[index];
            }
            else
            {
                // An empty filters table marks the first call. It is filled with the context that
                // kxyJMSMessage needs, and the browser is rebuilt with no selector so the whole
                // queue is walked. Callers must pass the same table on later calls so this setup
                // runs only once.
                if (filters.size() == 0)
                {
                    filters.put("Queue", this);
                    filters.put("FilterDict", 
                        kxyDS.getFilters(new Hashtable()));
                    filters.put("VariantDict", 
                        kxyDS.getVariants(new Hashtable()));
                    if (m_MDR != null)
                        filters.put("MDR", m_MDR);
                    refreshBrowser(null);
                } 

                // Messages whose wrapper reports m_valid false are skipped. Null is returned when
                // the enumeration is exhausted.
                while (message == null && hasMoreElements(m_enum))                                                              
                {
                    Message nextMsg = (Message)m_enum.nextElement();
                    message = new kxyJMSMessage(nextMsg, filters);
                    if (((kxyJMSMessage)message).m_valid != true)
                        message = null;
                }
            }
        }
        catch (Throwable th)
        {
            throw kxyException.fill(th);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitObject("nextMessage", message);

        return (message);
    }

    /**
     * Removes each eligible message from the queue and returns how many were removed. Example:
     * with three messages where the second is pending "DEL", two are removed and 2 is returned.
     */
    public int
    read(kxyMessage[] messages) throws kxyException
    {
        if (m_Ras1.isOn())
            m_Ras1.Entry("read(kxyMessage[])");

        int i = 0;
        try
        {
            resetPendingFlag();
            for (int j = 0; j < messages.length; j++)
            {
                if (messages[j].m_pendingStatus.equalsIgnoreCase("DEL"))
                    continue;
                // In transactional mode only messages whose pending status is a single space are
                // removed; anything already pending some other change is skipped.
                if (m_transaction && !messages[j].m_pendingStatus.equalsIgnoreCase(" "))
                    continue;
                read(messages[j]);
                i++;
            }
        }
        catch (Throwable th)
        {
            // On failure, m_partialCompletion reports how many messages were removed before the
            // error.
            kxyException e = kxyException.fill(th);
            e.m_partialCompletion = "" + i;
            throw e;
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitInt("read(kxyMessage[])", i);

        return i;
    }

    /**
     * Removes one message from the queue by receiving it with a selector on its JMS message ID,
     * then drops it from the local view through delete.
     */
    public void
    read(kxyMessage message) throws kxyException
    {
        if (m_Ras1.isOn())
            m_Ras1.Entry("read(kxyMessage)");

        String selector = null;
        String corrId = null;
        Message msg = ((kxyJMSMessage)message).m_message;
        try
        {
            // When the wrapper has no JMS message, or the message has no ID, the selector stays
            // null and the receiver takes whichever message is available first.
            if (msg != null)
            {
                String msgId = msg.getJMSMessageID();
                if (msgId != null && corrId != null)
                {
                    selector = "JMSMessageID = '" + msgId + "'" +
                        " AND JMSCorrelationID = '" + corrId + "'";
                }
                else if (msgId != null)
                    selector = "JMSMessageID = '" + msgId + "'";
                else if (corrId != null)
                    selector = "JMSCorrelationID = '" + corrId + "'";
            }

            QueueReceiver receiver = 
                    m_queueSession.createReceiver(m_queue, selector);
            try
            {
            // receiveNoWait returns null when no matching message is available at once. In that
            // case no audit record is written, but delete still runs.
            Message received = (Message)receiver.receiveNoWait();

            if (kxyServer.m_audit && received != null)
            {
                Hashtable auditLog = new Hashtable();
                auditLog.put("UID", m_backend.m_session.m_uid);
                auditLog.put("Command", "DELETE");
                auditLog.put("QC", m_backend.m_name);
                auditLog.put("Q", m_name);
                auditLog.put("MsgId", kxyEdit.
                    toHexa(received.getJMSMessageID().getBytes()));
                auditLog.put("CorrelId", kxyEdit.
                    auditHexa(received.getJMSCorrelationIDAsBytes()));
                kxyServer.logAudit(auditLog);
            }
            }
            finally
            {
                // The receiver is closed even if auditing fails, so receivers do not pile up on
                // the session.
                receiver.close();
            }

            delete(message);
        }
        catch (Throwable th)
        {
            throw kxyException.fill(th);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("read(kxyMessage)");
    }

    public void
    write(kxyMessage message) throws kxyException
    {
        if (m_Ras1.isOn())
            m_Ras1.Entry("write(kxyMessage)");

        try
        {
            write((kxyJMSMessage)message, m_queue);
        }
        catch (Throwable th)
        {
            throw kxyException.fill(th);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("write(kxyMessage)");
    }

    /**
     * Builds a JMS message of the matching kind, fills its headers, properties and body from the
     * wrapper, and sends it to the given queue. Forward passes other queues; write(kxyMessage)
     * passes m_queue.
     */
    public void
    write(kxyJMSMessage message, Queue queue) throws kxyException
    {
        if (m_Ras1.isOn())
            m_Ras1.Entry("write(kxyJMSMessage, Queue)");

        Message msg = null;

        try
        {
            // The body type decides first: Stream, Map or Object. Otherwise RAW_TEXT and
            // STANDALONE types become text messages and everything else becomes bytes. If
            // m_bodyType matches none of the three, m_kxyType must be non-null.
            if (message.m_bodyType != null &&
                    message.m_bodyType.equalsIgnoreCase("Stream"))
                msg = m_queueSession.createStreamMessage();
            else if (message.m_bodyType != null &&
                    message.m_bodyType.equalsIgnoreCase("Map"))
                msg = m_queueSession.createMapMessage();
            else if (message.m_bodyType != null &&
                    message.m_bodyType.equalsIgnoreCase("Object"))
                msg = m_queueSession.createObjectMessage();
            else if (message.m_kxyType.equalsIgnoreCase("RAW_TEXT") ||
                     message.m_kxyType.equalsIgnoreCase("STANDALONE"))
                msg = m_queueSession.createTextMessage();
            else
                msg = m_queueSession.createBytesMessage();

            // The defaults are set before copyHeaderProperties, so header values carried by the
            // wrapper can override them.
            msg.setJMSDeliveryMode(Message.DEFAULT_DELIVERY_MODE);
            msg.setJMSPriority(Message.DEFAULT_PRIORITY);
            message.copyHeaderProperties(msg);
            message.setJMSProperties(msg);
            message.write(msg, m_context, this);

            QueueSender sender = m_queueSession.createSender(queue);
            try
            {
            // The send uses the message's own delivery mode and priority, with the sender's
            // default time-to-live.
            sender.send(msg, msg.getJMSDeliveryMode(), msg.getJMSPriority(), sender.getTimeToLive());

            if (kxyServer.m_audit)
            {
                Hashtable auditLog = new Hashtable();
                auditLog.put("UID", m_backend.m_session.m_uid);
                auditLog.put("Command", "CREATE");
                auditLog.put("QC", m_backend.m_name);
                auditLog.put("Q", m_name);
                // The audit record is built after send because the provider assigns JMSMessageID
                // during send.
                auditLog.put("MsgId", kxyEdit.
                    toHexa(msg.getJMSMessageID().getBytes()));
                auditLog.put("CorrelId", kxyEdit.
                    auditHexa(msg.getJMSCorrelationIDAsBytes()));
                kxyServer.logAudit(auditLog);
            }

            }
            finally
            {
                sender.close();
            }

            // Only a write to this object's own queue links the wrapper to this queue and adds it
            // to the local buffer; forwarded copies are left out.
            if (queue == m_queue)
            {
                message.fromQueue(this);
                addMsgInBuffer(message);
            }
        }
        catch (Throwable th)
        {
            throw kxyException.fill(th);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("write(kxyJMSMessage, Queue)");
    }

    public kxyMessage
    newMessage(String type) throws kxyException
    {
        if (m_Ras1.isOn())
            m_Ras1.Entry("newMessage");

        kxyJMSMessage message;
        try
        {
            message = new kxyJMSMessage(type, m_MDR);
        }
        catch (Throwable th)
        {
            throw kxyException.fill(th);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitObject("newMessage", message);

        return message;
    }

    /**
     * Copies each eligible message to the queue named by "QName" on the "Resource" connection,
     * then removes the original from this queue. Returns the number forwarded; on failure
     * m_partialCompletion holds that count.
     */
    public int
    forward(Hashtable param) throws kxyException
    {
        if (m_Ras1.isOn())
            m_Ras1.Entry("forward");

        Hashtable info = new Hashtable();
        kxyMessage[] messages = null;

        KxmMessage savedMdr = null;

        boolean same = false;
        int i = 0;
        try
        {
            resetPendingFlag();
            String dest = (String)param.get("QName");

            messages = (kxyMessage[])param.get("Messages");

            String server;
            // A destination name is required. "Resource" defaults to this queue's own connection.
            if (dest == null)
                throw kxyException.format("KXY_ERR_NULL");

            if ((server = (String)param.get("Resource")) == null)
                server = m_backend.m_name;

            Hashtable conn = kxyJMSConnection.getContext(server,
                ((kxyJMSConnection)m_backend).m_session);

            // For directory-backed contexts, the queue is looked up under "cn=" plus its name;
            // otherwise the plain name is used.
            boolean isLDAP = (Boolean.valueOf((String)conn.get("isLDAP"))).
                                booleanValue();

            Context context = (Context)conn.get("Context");
            Queue queue;

            // Forwarding to the same connection and queue name marks each message "UPD" in the
            // local view instead of leaving it only removed.
            if (m_backend.m_name.equals(server) && m_name.equals(dest))
                same = true;

            if (isLDAP)
                queue = (Queue)context.lookup("cn=" + dest);
            else
                queue = (Queue)context.lookup(dest);

            for (int j = 0; j < messages.length; j++)
            {
                kxyJMSMessage msg = (kxyJMSMessage)messages[j];
                if (msg.m_pendingStatus.equals("DEL"))
                    continue;
                if (m_transaction && !msg.m_pendingStatus.equals(" "))
                    continue;
                // For Stream and Map bodies, the wrapper's message is swapped for the text between
                // the first "<Message>" and the last "</Message>" of its serialized form. The
                // original is saved and restored after the write.
                if (msg.m_bodyType != null &&
                    (msg.m_bodyType.equalsIgnoreCase("Stream") ||
                     msg.m_bodyType.equalsIgnoreCase("Map")))
                {
                    savedMdr = msg.m_mdrMessage;

                    String mdrMessage = new String(savedMdr.write());

                    mdrMessage =
                        mdrMessage.substring(mdrMessage.
                                indexOf("<Message>") + "<Message>".length(),
                                mdrMessage.lastIndexOf("</Message>"));
                    msg.m_mdrMessage =
                            new KxmMessage(mdrMessage.getBytes(), 1);
                }
                else if (msg.m_kxyType.equals("STANDALONE"))
                {
                    savedMdr = msg.m_mdrMessage;
                    msg.m_mdrMessage =
                        kxyMessage.getStandalone(savedMdr);
                }

                // The original IDs, remote ID and peek position are saved because entireMessage
                // and write can replace them. Restoring them lets read select and remove the
                // original message, not the new copy.
                String msgId = 
                    ((kxyJMSMessage)messages[j]).
                            m_message.getJMSMessageID();
                String correlId = 
                    ((kxyJMSMessage)messages[j]).
                            m_message.getJMSCorrelationID();
                String uniqueId = messages[j].m_remoteId;
                int startPeek = messages[j].m_peeked;

                messages[j].entireMessage(this);
                write((kxyJMSMessage)messages[j], queue);
                messages[j].m_remoteId = uniqueId;
                messages[j].m_peeked = startPeek;

                if (msg.m_bodyType != null && 
                    (msg.m_bodyType.equalsIgnoreCase("Stream") ||
                     msg.m_bodyType.equalsIgnoreCase("Map")) ||
                    msg.m_kxyType.equals("STANDALONE"))
                {
                    msg.m_mdrMessage = savedMdr;
                }

                ((kxyJMSMessage)messages[j]).m_message.setJMSMessageID(msgId);
                ((kxyJMSMessage)messages[j]).m_message.
                                            setJMSCorrelationID(correlId);
                // Removes the source message by its original JMSMessageID, which was set back just
                // above.
                read(messages[j]);
                if (same == true)
                    messages[j].m_pendingStatus = "UPD";
                ++i;
            }
            // Every entry gets the pending flag, including the ones skipped above.
            for (int j = 0; j < messages.length; j++)
            {
                messages[j].m_pendingFlag = "1";
            }
            // In transactional mode the target queue is remembered until commit or rollback clears
            // the list.
            if (m_transaction)
                m_forwardQueues.add(queue);
        }
        catch (Throwable th)
        {
            // On failure only the first i entries are flagged, i being the number forwarded before
            // the error.
            for (int j = 0; j < i; j++)
            {
                messages[j].m_pendingFlag = "1";
            }
            kxyException e = kxyException.fill(th);
            e.m_partialCompletion = "" + i;
            throw e;
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitInt("forward", i);

        return i;                                                                 
    }

    /**
     * Replaces a message with a new version: the new JMS message is written, and then the old one
     * is removed by its ID. Returns 1 on success.
     */
    public int
    update(kxyMessage message) throws kxyException
    {
        if (m_Ras1.isOn())
            m_Ras1.Entry("update");

        Message oldMsg = null;
        String remoteId = message.m_remoteId;

        int i = 0;
        try
        {
            // Messages already pending deletion cannot be updated. In a transaction, neither can
            // any message with another pending change.
            if (message.m_pendingStatus.equalsIgnoreCase("DEL"))
                throw kxyException.format("KXY_ERR_DEL");
            if (m_transaction && !message.m_pendingStatus.equals(" "))
                throw kxyException.format("KXY_ERR_OPERATION");

            setCursorPosition(message);

            // The old JMS message is kept because write attaches the newly sent one to the
            // wrapper.
            oldMsg = ((kxyJMSMessage)message).m_message;
            write(message);
            message.m_remoteId = remoteId;

            // The old message is swapped back in so read removes the original by its ID. The new
            // message is then reattached to the wrapper. The catch block restores the old message
            // on any failure.
            Message msg = ((kxyJMSMessage)message).m_message;
            ((kxyJMSMessage)message).m_message = oldMsg;
            read(message);
            ((kxyJMSMessage)message).m_message = msg;
            setUpdateStatus(message);
            ++i;
        }
        catch (Throwable th)
        {
            ((kxyJMSMessage)message).m_message = oldMsg;
            throw kxyException.fill(th);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitInt("update", i);

        return i;
    }

    /**
     * Rolls back any uncommitted transaction before closing the browser and session, so
     * uncommitted work is discarded. The queue then unregisters from its connection by name before
     * the superclass cleanup.
     */
    @Override
    public void
    close() throws kxyException
    {
        if (m_Ras1.isOn())
            m_Ras1.Entry("close");

        try
        {
            if (m_transaction)
                rollback();
            if (m_browser != null)
                m_browser.close();
            if (m_queueSession != null)
                m_queueSession.close();
            ((kxyConnection)m_backend).remove(m_name);
            super.close();
        }
        catch (Throwable th)
        {
            throw kxyException.fill(th);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("close");
    }

    /**
     * Decodes an XML message description into a wrapper and gives it a blank JMS message from this
     * session, so m_message is never null for later write or read calls.
     */
    public kxyMessage
    decodeXML(Vector xmlMsg, kxyRPCBackend conn) throws kxyException
    {
        if (m_Ras1.isOn())
            m_Ras1.Entry("decodeXML");

        kxyJMSMessage message;
        try
        {
            message = kxyJMSMessage.decodeXML(xmlMsg, m_MDR, this);
            message.m_message = m_queueSession.createMessage();
        }
        catch (Throwable th)
        {
            throw kxyException.fill(th);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitObject("decodeXML", message);

        return message;
    }

    /**
     * Sends to the queue every message stored in a file produced by unload and returns how many
     * were sent. A file name prefixed with "!" is deleted after a successful load, and in that
     * mode failures return -1 instead of throwing.
     */
    public int
    load(Hashtable param) throws kxyException
    {
        if (m_Ras1.isOn())
            m_Ras1.Entry("load");

        int i = 0;
        boolean delete = false;
        String attrDir = null;
        Vector attributes = null;

        String filename = (String)param.get("File");

        // "Attributes" may hold one attribute or a Vector of them under "Attribute". Any other
        // value gives an empty list.
        Object attrs = param.get("Attributes");
        if (attrs != null)
        {
            Object attr;
            if (attrs instanceof Hashtable)
            {
                attr = ((Hashtable)attrs).get("Attribute");
                if (attr instanceof Vector)
                    attributes = (Vector)attr;
                else
                {
                    attributes = new Vector();
                    attributes.add(attr);
                }
            }
            else
                attributes = new Vector();

            if (kxyServer.m_trace)
                kxyServer.m_stderr.println("Header attributes: " + attributes);
        }

        try
        {
            // A "!!" prefix selects the shared load path, falling back to the profile path.
            // Otherwise the per-user directory profile/Users/uid/messages is used. Example:
            // "!!!orders" becomes "orders" with delete set and the shared directory.
            if (filename.startsWith("!!"))
            {
                filename = filename.substring(2);
                attrDir = kxyServer.m_loadPath;
                if (attrDir == null)
                    attrDir = kxyServer.m_profilePath;
            }

            if (attrDir == null)
                attrDir = kxyServer.m_profilePath + File.separator + 
                          "Users" + File.separator + 
                          m_backend.m_session.m_uid + 
                          File.separator + "messages";

            if (filename.startsWith("!"))
            {
                filename = filename.substring(1);
                delete = true;
            }
                
            // The connection's file extension is added when missing, and checkInsideBase then
            // checks the full path against the chosen directory.
            if (filename.endsWith(((kxyConnection)m_backend).
                    m_fileFilter.m_extension) == false)
            {
                filename += 
                    ((kxyConnection)m_backend).m_fileFilter.m_extension;
            }
            filename = attrDir + File.separator + filename;
            checkInsideBase(attrDir, filename);

            QueueSender sender = m_queueSession.createSender(m_queue);

            FileInputStream file = null;
            try
            {
            file = new FileInputStream(filename);

            // Loading changes the queue contents, so the cursor, the peek counters and the temp
            // buffer file are all reset.
            m_cursor = 0;
            m_offset = 0;
            m_peekedMessages = new Vector();
            m_lastPeeked = 0;
            m_firstPeeked = 0;
            new FileOutputStream(m_tempFile).close();

            // Each record is a 10-byte length header followed by that many bytes of a serialized
            // Hashtable, the layout that unload writes.
            while (file.available() > 0)
            {
                byte[] lengthObj = new byte[10];
                file.read(lengthObj, 0, 10);

                int length = kxyEdit.getIntValue(lengthObj);

                byte[] messageObj = new byte[length];
                file.read(messageObj, 0, length);

                Hashtable params = 
                    (Hashtable)kxyEdit.getSerializedObject(messageObj);

                // Attribute names from the request are passed to loadedObject along with the
                // session that builds the JMS message.
                Message message = 
                    kxyJMSMessage.loadedObject(params, 
                                                m_queueSession, attributes);

                sender.send(message, message.getJMSDeliveryMode(), message.getJMSPriority(), sender.getTimeToLive());

                if (kxyServer.m_audit)
                {
                    Hashtable auditLog = new Hashtable();
                    auditLog.put("UID", m_backend.m_session.m_uid);
                    auditLog.put("Command", "CREATE");
                    auditLog.put("QC", m_backend.m_name);
                    auditLog.put("Q", m_name);
                    auditLog.put("MsgId", kxyEdit.
                        toHexa(message.getJMSMessageID().getBytes()));
                    auditLog.put("CorrelId", kxyEdit.
                        auditHexa(message.getJMSCorrelationIDAsBytes()));
                    kxyServer.logAudit(auditLog);
                }

                // The body is cleared once the message is sent, so it is not kept while the
                // remaining records are read.
                message.clearBody();

                i += 1;
            }

            }
            finally
            {
                if (file != null)
                    file.close();
                sender.close();
            }

            // The file is deleted only after every record has been sent and the streams are
            // closed.
            if (delete)
                new File(filename).delete();
        }
        catch (Throwable th)
        {
            if (delete == false)
            {
                kxyException e = kxyException.fill(th);
                e.m_partialCompletion = "" + i;
                throw e;
            }
            i = -1;
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitInt("load", i);

        return i;
    }

    /**
     * Serializes queue messages to a file in the length-prefixed layout that load reads, and
     * returns how many were written. "Append", "Delete" and "All" each take "Yes" (any case) to
     * enable them.
     */
    public int
    unload(Hashtable param) throws kxyException
    {
        if (m_Ras1.isOn())
            m_Ras1.Entry("unload");

        int i = 0;
        boolean append = false;
        Hashtable filters = new Hashtable();

        String filename = (String)param.get("File");
        String mode = (String)param.get("Append");
        String del = (String)param.get("Delete");
        boolean delete = (del != null && del.equalsIgnoreCase("Yes"));
        String all = (String)param.get("All");
        String attrDir = null;
        kxyMessage[] messages = null;
        kxyJMSMessage[] selectedMsgs = new kxyJMSMessage[1];

        kxyJMSMessage message = null;

        try
        {
            if (filename.startsWith("!!"))
            {
                filename = filename.substring(2);
                attrDir = kxyServer.m_loadPath;
                if (attrDir == null)
                    attrDir = kxyServer.m_profilePath;
            }

            if (attrDir == null)
                attrDir = kxyServer.m_profilePath + File.separator + 
                          "Users" + File.separator + 
                          m_backend.m_session.m_uid + 
                          File.separator + "messages";

            filename = attrDir + File.separator + filename;

            if (filename.endsWith(((kxyConnection)m_backend).
                                  m_fileFilter.m_extension) == false)
            {
                filename += 
                    ((kxyConnection)m_backend).m_fileFilter.m_extension;
            }

            checkInsideBase(attrDir, filename);

            if (mode != null && mode.equalsIgnoreCase("Yes"))
                append = true;

            // With "All", nextMessage walks the whole queue. If neither "All" nor "Messages" is
            // given, messages is null and the whole queue is walked as well.
            if (all != null && all.equalsIgnoreCase("Yes"))
            {
                messages = null;
                selectedMsgs = new kxyJMSMessage[1];
                filters = new Hashtable();
            }
            else
                messages = (kxyMessage[])param.get("Messages");

            FileOutputStream fout = 
                new FileOutputStream(filename, append);
            try
            {
            BufferedOutputStream bout = new BufferedOutputStream(fout);

            while ((message = 
                (kxyJMSMessage)nextMessage(messages, i, filters)) != null)
            {
                message.setQueueMessage(this);
                // Renders the wrapper's content into its JMS message body before it is converted
                // into the serializable form.
                message.write(message.m_message, m_context, this);
                message.setViewMessage();

                Object obj = message.unloadedObject();
                byte[] serialized = kxyEdit.getSerializedObject(obj);

                // Example: a 300-byte serialized record is written as its length header followed
                // by the 300 bytes.
                bout.write(kxyEdit.getIntValue(serialized.length));
                bout.write(serialized);
                i += 1;
                message.m_message.clearBody();
                // When walking the live queue, each message is removed right after it is written,
                // using a one-element array.
                if (delete && messages == null)
                {
                    selectedMsgs[0] = message;
                    read(selectedMsgs);
                }
            }

            bout.close();
            }
            finally
            {
                fout.close();
            }

            // An explicit list is removed only after the file has been written and closed.
            if (delete && messages != null)
                read(messages);
            // Deletion makes the local peek buffer out of date, so it is emptied and the temp file
            // is truncated.
            if (delete)
            {
                m_peekedMessages = new Vector();
                new FileOutputStream(m_tempFile).close();
            }
        }
        catch (Throwable th)
        {
            throw kxyException.fill(th);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitInt("unload", i);

        return i;
    }

    /**
     * Commits the session's sends and receives, clears the forwarded-queue list, and recounts the
     * depth that browse uses as its cap.
     */
    public void
    commit() throws kxyException
    {
        if (m_Ras1.isOn())
            m_Ras1.Entry("commit");

        try
        {
            m_queueSession.commit();
            m_forwardQueues.setSize(0);
            m_lastCommittedDepth = getCurrentDepth();
        }
        catch (Throwable th)
        {
            throw kxyException.fill(th);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("commit");
    }

    /**
     * Rolls back the session's uncommitted sends and receives, then resets the forwarded-queue
     * list and the committed depth the same way commit does.
     */
    public void
    rollback() throws kxyException
    {
        if (m_Ras1.isOn())
            m_Ras1.Entry("rollback");

        try
        {
            m_queueSession.rollback();
            m_forwardQueues.setSize(0);
            m_lastCommittedDepth = getCurrentDepth();
        }
        catch (Throwable th)
        {
            throw kxyException.fill(th);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("rollback");
    }

    /**
     * Turns provider exceptions raised while browsing into kxyException, so callers deal with a
     * single exception type.
     */
    public static boolean
    hasMoreElements(Enumeration enumeration) throws kxyException
    {
        if (m_Ras1.isOn())
            m_Ras1.Entry("hasMoreElements");

        boolean hasMoreMessages;
        try
        {
            hasMoreMessages = enumeration.hasMoreElements();
        }
        catch (Throwable th)
        {
            int i = 0;
            throw kxyException.fill(th);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitBoolean("hasMoreElements", hasMoreMessages);

        return hasMoreMessages;
    }

    /**
     * Rewrites a selector line by line into JMS syntax and rejoins the lines with "\n". A null
     * input returns null, and empty lines are dropped by the tokenizer.
     */
    public static String
    convertSelector(String selector) throws kxyException
    {
        if (m_Ras1.isOn())
            m_Ras1.Entry("convertSelector");

        String newSelector = null;
        try
        {
            if (kxyServer.m_trace)
                kxyServer.m_stderr.println("convertSelector: " + selector);

            if (selector != null)
            {
                StringTokenizer tokenizer = new StringTokenizer(selector, "\n");
                while (tokenizer.hasMoreTokens())
                {
                    String next = tokenizer.nextToken();

                    int index = -1;
                    // The value is taken as the character two positions after "JMSRedelivered".
                    // '0' becomes FALSE and any other character becomes TRUE. Example:
                    // "JMSRedelivered==0" becomes "JMSRedelivered==FALSE", and the next step turns
                    // it into "JMSRedelivered=FALSE".
                    if ((index = next.indexOf("JMSRedelivered")) != -1)
                    {
                        index += "JMSRedelivered".length() + 2;
                        String newVal;
                        if (next.charAt(index) == '0')
                            newVal = "FALSE";
                        else
                            newVal = "TRUE";
                        next = next.substring(0, index) +
                                newVal + next.substring(index + 1);
                    }

                    // Only the first "==" is turned into "=", and only when no '!', '<' or '>'
                    // appears before it.
                    index = next.indexOf("==");
                    if ((index != -1) &&
                        ((next.indexOf("!") == -1) ||
                            (next.indexOf("!") > index)) &&
                        ((next.indexOf("<") == -1) ||
                            (next.indexOf("<") > index)) &&
                        ((next.indexOf(">") == -1) ||
                            (next.indexOf(">") > index)))
                    {
                        next = next.substring(0, index) + "=" + next.substring(index + 2);
                    }

                    // Only the first "!=" becomes "<>", and only when no other '=', '<' or '>'
                    // comes before it. Example: "a != 2" becomes "a <> 2".
                    index = next.indexOf("!=");
                    if ((index != -1) &&
                        ((next.indexOf("=") == -1) ||
                            (next.indexOf("=") > index)) &&
                        ((next.indexOf("<") == -1) ||
                            (next.indexOf("<") > index)) &&
                        ((next.indexOf(">") == -1) ||
                            (next.indexOf(">") > index)))
                    {
                        next = next.substring(0, index) + "<>" + next.substring(index + 2);
                    }
                    // The first and last double quotes on the line become single quotes, so name =
                    // "abc" becomes name = 'abc'. Any quotes between them are left as they are.
                    if ((index = next.indexOf('\"')) != -1)
                    {
                        String temp = next.substring(0, index) + "'" + next.substring(index + 1);
                        index = temp.lastIndexOf('\"');
                        next = temp.substring(0, index) + "'" + temp.substring(index + 1);
                    }

                    if (newSelector == null)
                        newSelector = next;
                    else
                        newSelector += "\n" + next;
                }
            }
        }
        catch (Throwable th)
        {
            throw kxyException.fill(th);
        }

        if (kxyServer.m_trace)
            kxyServer.m_stderr.println("Result: " + newSelector);

        if (m_Ras1.isOn())
            m_Ras1.ExitString("convertSelector", newSelector);

        return newSelector;
    }
}
