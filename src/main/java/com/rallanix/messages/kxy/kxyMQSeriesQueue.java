package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.roma.kxmspi.KxmBoolCond;
import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class kxyMQSeriesQueue extends kxyQueue {
  // RAS handler
  private static RAS1Trace m_Ras1                       = new RAS1Trace("kxyMQSeriesQueue");

    // Generic MQ Put Message Options
    public static Hashtable m_putOptions                  = null;

    // MQ Open Options
    public static Hashtable m_openOptions                 = null;
    // MQ Get Message Options
    public static Hashtable m_getOptions                  = null;
    // MQ Match Options
    public static Hashtable m_matchOptions                = null;

    // MQ Group Status for MQMessage
    public static Hashtable m_groupStatus                 = null;
    // MQ Segment Status for MQMessage
    public static Hashtable m_segmentStatus               = null;
    // MQ Segmentation for MQMessage
    public static Hashtable m_segmentation                = null;
    
    // MQ Record Fields
    public static Hashtable m_recordFields                = null;

    public static String[] m_yearMonth                    = { "Jan",
                                                              "Feb",
                                                              "Mar",
                                                              "Apr",
                                                              "May",
                                                              "Jun",
                                                              "Jul",
                                                              "Aug",
                                                              "Sep",
                                                              "Oct",
                                                              "Nov",
                                                              "Dec" };

    // queue for MQ
    public MQQueue                     m_queue;
    // target queue name if the queue points to an alias
    public String                         m_targetQueue;
    // queue type
    public String                         m_queueType;
    // target queue type if the backend queue points to an alias
    public String                         m_targetType;
    // context used for open queue
    public String                         m_openContext;
    // logical flag
    public boolean                        m_logical;
    // assemble segments flag
    public boolean                        m_assemble;
    ////////// used for Displaying Message in Hexadecimal with Ascii
    // 16 bytes constant, DO NOT CHANGE
    private static final int offSet                       = 16;
    // Start Position in Byte Array
    private static int iStartPos                          = 0;
    // End Position in Byte Array
    private static int iEndPos                            = 0;
    // Pad Space Count (Tail Line)
    private static int iPadSpaceCnt                       = 0;
    // string builder for Message In Hexadecimal
    private static StringBuilder m_strB                   = new StringBuilder();

    /**
     * MQ Queue constructor.
     *
     * @param argDict A Hashtable that represents the MQ Queue argument table.
     * the MQ Queue instance is stored under the key MQQueue,
     * the queue type under MQType, the target type under TargetType,
     * the target queue under TARGQ, and the logical order and
     * assemble segments flags under LogicalOrder and AssembleSegments.
     *
     */
    public kxyMQSeriesQueue(Hashtable argDict) throws kxyException {
        super(argDict);

        if (m_Ras1.isOn())
            m_Ras1.EntryConstructor(this);

        try {
            m_queue                               = (MQQueue)argDict.get("MQQueue");
            m_queueType                           = (String)argDict.get("MQType");
            m_targetType                          = (String)argDict.get("TargetType");
            m_targetQueue                         = (String)argDict.get("TARGQ");
            String     flag;

            flag                                  = (String)argDict.get("LogicalOrder");
            if (flag != null && flag.equalsIgnoreCase("Yes"))
                m_logical                 = true;
            else
                m_logical                 = false;

            flag                                  = (String)argDict.get("AssembleSegments");
            if (flag != null && flag.equalsIgnoreCase("Yes")) {
                m_assemble                = true;
                m_logical                 = true;
            }
            else
                m_assemble                = false;

            if (m_transaction)
                m_lastCommittedDepth  = getCurrentDepth();
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitConstructor();
    }

    /*
     * Apply the Message Selectors to the MQ Message descriptor data.
     *
     * @param   msgSelector  Where the message selection criteria is stored (key:  "MessageSelector")
     * @param   mqMessage    MQ Message descriptor data where the message selectors are to be loaded
     * @param   gmo          MQ Get Message option
     * @return  None
     */
    public void setMessageSelectors(Hashtable msgSelector, MQMessage mqMessage, MQGetMessageOptions gmo)
      throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("setMessageSelectors");

        try {
            if (msgSelector != null) {
                String  tmpString   = null;
                // MessageId
                if ((tmpString = (String)msgSelector.get("MessageId")) != null) {
                    mqMessage.messageId                   = tmpString.getBytes();
                    gmo.matchOptions                     |= MQC.MQMO_MATCH_MSG_ID;
                }
                // CorrelationId
                if ((tmpString                                 = (String)msgSelector.get("CorrelationId")) != null) {
                    mqMessage.correlationId               = tmpString.getBytes();
                    gmo.matchOptions                     |= MQC.MQMO_MATCH_CORREL_ID;
                }
                // GroupId
                if ((tmpString                                 = (String)msgSelector.get("GroupId")) != null) {
                    mqMessage.groupId                     = tmpString.getBytes();
                    gmo.matchOptions                     |= MQC.MQMO_MATCH_GROUP_ID;
                }
            }
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("setMessageSelectors");
    }


    /**
     * Peek messages
     *
     * @param argDict A Hashtable that represents the request argument
     * table which holds:
     * a required Count field to define the maximum number of messages
     * that can be peeked, along with an optional MessageSelector
     * to peek specific messages
     * @return A kxyMessage array
     */
    public kxyMessage[] peek(Hashtable argDict) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("peek");

        kxyMessage[] messages;
        String                                mode;

      mode        = (String)argDict.get("Mode");

      try {
        if (m_queueType.equalsIgnoreCase("QREMOTE") || (m_targetType != null && m_targetType.equalsIgnoreCase("QREMOTE")))
          messages                              = new kxyMessage[0];
        else if (mode != null && mode.equalsIgnoreCase("Buffer"))
                messages                              = peekFromBuffer();
            else if (mode != null && mode.equalsIgnoreCase("Full"))
                    messages                              = peekEntireMessage(argDict);
                 else
                   messages                      = (kxyMessage[])browse(argDict);
      } catch (Throwable e) {
        throw kxyException.fill(e);
      }

        if (m_Ras1.isOn())
            m_Ras1.ExitObject("peek", messages);

        return messages;
    }

    /**
     * Browse messages
     *
     * @param argDict A Hashtable that represents the request argument
     * table which holds:
     * a required Count field to define the maximum number of messages
     * that can be peeked, along with an optional MessageSelector
     * to peek specific messages
     * @return A kxyMessage array
     */
    public kxyMessage[] browse(Hashtable argDict) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("browse");

        boolean                               getFirst      = true;
        boolean                               moreMessages  = true;
        boolean                               recover       = false;
        boolean                               hasPrevious   = false;
        int                                   count         = 0;
        int                                   numRead       = 0;
        int                                   totalLength   = 0;
        int                                   peekedFirst   = m_firstPeeked;
        int                                   peekedLast    = m_lastPeeked;
        kxyMQSeriesMessage                          mqConnId      = null;
        Hashtable                             msgSelector   = null;
        Hashtable                             rowFilter     = null;
        String                                rowString     = null;
        Hashtable                             colFilter     = null;
        Vector                                colString     = null;
        String                                mode;

        try {
          // Insurance that our peek end value is consistent
          m_depth                                  = getCurrentDepth();
          if (m_transaction && m_lastCommittedDepth < m_depth)
            m_depth                               = m_lastCommittedDepth;

          Hashtable                              tmp1          = parsePeek(argDict);
          // Insurance that our peek end value is consistent
          m_depth                                  = getCurrentDepth();

            m_peekedMessages                          = new Vector<>();
          FileOutputStream                      tmpWriter     = new FileOutputStream(m_tempFile);
          tmpWriter.close();

            if (tmp1 != null) {
                mqConnId                              = (kxyMQSeriesMessage)argDict.remove("ConnId");
                count                                 = Integer.parseInt((String)tmp1.get("Count"));
                msgSelector                           = (Hashtable)argDict.get("MessageSelector");
                rowFilter                             = (Hashtable)argDict.get("RowDataFilter");
                rowString                             = (String)argDict.get("RowHeaderFilter");
                colFilter                             = (Hashtable)argDict.get("ColumnDataFilter");
                colString                             = (Vector)argDict.get("ColumnHeaderFilter");

                mode                                  = (String)argDict.get("Mode");
                recover                               = (mode != null && (mode.equalsIgnoreCase("Previous") || mode.equalsIgnoreCase("Last")) && (rowFilter != null || rowString != null || colFilter != null));
                hasPrevious                           = (mode != null && (mode.equalsIgnoreCase("Previous") || mode.equalsIgnoreCase("Last")));
            }

            if (recover)
                peekPrevious(count, argDict);
            else if (tmp1 != null) {
                    // Continue browsing from the current position when the last peek wrapped around
                    if (m_firstPeeked != 0 && m_lastPeeked != 0 && m_firstPeeked >= m_lastPeeked)
                        getFirst                          = false;
                    else
                        m_endPeek                         = 0;
                    m_startPeek                           = m_endPeek;

                    MQGetMessageOptions      gmo           = new MQGetMessageOptions();
                    gmo.options                          |= (getFirst? MQC.MQGMO_BROWSE_FIRST:
                                                                   MQC.MQGMO_BROWSE_NEXT);
                  if (m_logical && ((kxyMQSeriesConnection)m_backend).m_platform != 1) {
                    gmo.options                          |= (MQC.MQGMO_WAIT | MQC.MQGMO_LOGICAL_ORDER | MQC.MQGMO_ALL_MSGS_AVAILABLE | MQC.MQGMO_ALL_SEGMENTS_AVAILABLE);
                    if (m_assemble)
                      gmo.options                       |= MQC.MQGMO_COMPLETE_MSG;
                  }

                    if (m_firstPeeked != m_lastPeeked) {
                        int     numLeft       = (m_firstPeeked < m_lastPeeked)? 0:
                                                           m_lastPeeked;

                        // Skip the messages up to the first one to peek
                        while (numLeft < m_firstPeeked) {
                            // Get the message
                            MQMessage mqMessage = new MQMessage();
                            setMessageSelectors(msgSelector, mqMessage, gmo);
                            try {
                                m_queue.get(mqMessage, gmo);
                            } catch (MQException e) {
                              if (e.completionCode == 2 || e.reasonCode == 2033)    // MQCC_FAILED or MQRC_NO_MSG_AVAILABLE
                                throw e;
                              else if (kxyServer.m_trace)
                                kxyServer.m_stderr.println("Exception: CC <" + e.completionCode + ">, Reason <" + e.reasonCode + ">\n");
                            }
                            m_endPeek++;
                            numLeft++;

                            if (getFirst) {
                                gmo = new MQGetMessageOptions();
                                gmo.options                          |= MQC.MQGMO_BROWSE_NEXT;
                              if (m_logical && ((kxyMQSeriesConnection)m_backend).m_platform != 1) {
                                gmo.options                          |= (MQC.MQGMO_WAIT | MQC.MQGMO_LOGICAL_ORDER | MQC.MQGMO_ALL_MSGS_AVAILABLE | MQC.MQGMO_ALL_SEGMENTS_AVAILABLE);
                                if (m_assemble)
                                  gmo.options                       |= MQC.MQGMO_COMPLETE_MSG;
                              }
                              getFirst  = false;
                            }
                        }
                    }

                    // Inner loop
                    numRead                                  = 0;
                    m_lastPeeked                             = m_firstPeeked;

                    if (mqConnId != null) {
                      mqConnId.readNext(argDict);
                        m_peekedMessages.add(mqConnId);
                        totalLength                       += mqConnId.m_length;
                        moreMessages                      = (mqConnId.m_remainingLength == 0);
                        numRead++;
                    }

                    while (moreMessages && m_firstPeeked >= 0 && numRead < count) {
                        // Get the message
                        MQMessage mqMessage = new MQMessage();
                        setMessageSelectors(msgSelector, mqMessage, gmo);
                        try {
                            m_queue.get(mqMessage, gmo);
                        } catch (MQException e) {
                          if (e.completionCode == 2 || e.reasonCode == 2033)  // MQCC_FAILED or MQRC_NO_MSG_AVAILABLE
                            throw e;
                          else if (kxyServer.m_trace)
                            kxyServer.m_stderr.println("Exception: CC <" + e.completionCode + ">, Reason <" + e.reasonCode + ">\n");
                        }
                        m_endPeek++;

                        System.currentTimeMillis();
                      kxyMQSeriesMessage tmpConnId   = new kxyMQSeriesMessage(mqMessage, argDict);

                        // search for match in filter
                        boolean                           matched   = tmpConnId.matchFilters(rowFilter, colFilter, this);
                        // header filter is only evaluated when the data filters matched
                        if (matched && rowString != null)
                            matched                           = matchHeader(mqMessage, rowString);
                        m_lastPeeked++;

                        if (matched) {
                            numRead++;                  
                            tmpConnId.m_peeked        = m_endPeek;
                            tmpConnId.m_queueDepth    = m_depth;
                            m_peekedMessages.add(tmpConnId);
                            if (!hasPrevious) {
                              totalLength                     += tmpConnId.m_length;
                              moreMessages                    = (tmpConnId.m_remainingLength == 0);
                            }
                        }

                        if (getFirst) {
                            gmo = new MQGetMessageOptions();
                            gmo.options                          |= MQC.MQGMO_BROWSE_NEXT;
                          if (m_logical && ((kxyMQSeriesConnection)m_backend).m_platform != 1) {
                            gmo.options                          |= (MQC.MQGMO_WAIT | MQC.MQGMO_LOGICAL_ORDER | MQC.MQGMO_ALL_MSGS_AVAILABLE | MQC.MQGMO_ALL_SEGMENTS_AVAILABLE);
                            if (m_assemble)
                              gmo.options                       |= MQC.MQGMO_COMPLETE_MSG;
                          }
                          getFirst                  = false;
                        }
                    }
            }
        } catch (MQException e) {
          // No need to throw the exception here as it is always possible for the queue to be empty
          if (e.reasonCode != 2033)     // MQRC_NO_MSG_AVAILABLE
            throw kxyException.fill(e);
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (hasPrevious && !recover)
            selectPrevious();

        kxyMQSeriesMessage[]                       rc            = new kxyMQSeriesMessage[m_peekedMessages.size()];
        for (int i = 0; i < m_peekedMessages.size(); i++) {
            rc[i]                               = (kxyMQSeriesMessage)m_peekedMessages.get(i);
            if (colString != null)
                rc[i].m_columnHeaderFilter        = colString;
        }

        if (m_peekedMessages.size() == 0 && !recover) {         // in the case when number of messages peeked is zero, we want to preserve old peek stats
            m_firstPeeked                       = peekedFirst;
            m_lastPeeked                        = peekedLast;
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitObject("browse", rc);

        return rc;
    }
  
    private boolean isMessageAvailable(MQMessage message) {
        return false;
    }

  @Override
  public kxyMessage peekNextMessage(Hashtable argDict) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("peekNextMessage");

        kxyMQSeriesMessage                  rc              = null;
        Hashtable                     msgSelector     = (Hashtable)argDict.get("MessageSelector");

        try {
            MQGetMessageOptions      gmo             = (MQGetMessageOptions)argDict.get("GMO");
            // Definition of a new GMO
            if (gmo == null) {
                gmo = new MQGetMessageOptions();
                gmo.options                           |= MQC.MQGMO_BROWSE_FIRST;
                if (m_logical && ((kxyMQSeriesConnection)m_backend).m_platform != 1) {
                    gmo.options                       |= (MQC.MQGMO_WAIT | MQC.MQGMO_LOGICAL_ORDER | MQC.MQGMO_ALL_MSGS_AVAILABLE | MQC.MQGMO_ALL_SEGMENTS_AVAILABLE);
                    if (m_assemble)
                        gmo.options                       |= MQC.MQGMO_COMPLETE_MSG;
                }
            }

            // Get the message
            MQMessage mqMessage = new MQMessage();
            setMessageSelectors(msgSelector, mqMessage, gmo);
            try {
                m_queue.get(mqMessage, gmo);
            } catch (MQException e) {
              if (e.completionCode == 2 || e.reasonCode == 2033)    // MQCC_FAILED or MQRC_NO_MSG_AVAILABLE
                throw e;
              else if (kxyServer.m_trace)
                kxyServer.m_stderr.println("Exception: CC <" + e.completionCode + ">, Reason <" + e.reasonCode + ">\n");
            }
            rc                                              = new kxyMQSeriesMessage(mqMessage, argDict);

            // one GMO per whole set of group and segment messages. Subsequent peekNextMessage with same GMO must BROWSE_NEXT
            if (argDict.get("GMO") == null) {
                gmo = new MQGetMessageOptions();
                gmo.options |= MQC.MQGMO_BROWSE_NEXT;
                if (m_logical && ((kxyMQSeriesConnection)m_backend).m_platform != 1) {
                    gmo.options                       |= (MQC.MQGMO_WAIT | MQC.MQGMO_LOGICAL_ORDER | MQC.MQGMO_ALL_MSGS_AVAILABLE | MQC.MQGMO_ALL_SEGMENTS_AVAILABLE);
                    if (m_assemble)
                        gmo.options                       |= MQC.MQGMO_COMPLETE_MSG;
                }
              argDict.put("GMO", gmo);
            }
        } catch (MQException e) {
          // No need to throw the exception here as it is always possible for the queue to be empty
          if (e.reasonCode != 2033)     // MQRC_NO_MSG_AVAILABLE
            throw kxyException.fill(e);
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitObject("peekNextMessage", rc);

        return rc;
    }

    public kxyMessage nextMessage(kxyMessage[] msgList, int index, Hashtable arg) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("nextMessage");

        kxyMessage       rc      = null;

        try {
            if (msgList != null) {
                if (index < msgList.length)
                    rc                                  = msgList[index];
            }
            else {
                if (arg.size() == 0) {
                  arg.put("Queue", this);
                  arg.put("FilterDict", kxyDS.getFilters(new Hashtable<>()));
                    arg.put("VariantDict", kxyDS.getVariants(new Hashtable<>()));
                  if (m_MDR != null)
                    arg.put("MDR", m_MDR);
                }

                MQGetMessageOptions      gmo          = new MQGetMessageOptions();
                gmo.options            |= (index == 0? MQC.MQGMO_BROWSE_FIRST: MQC.MQGMO_BROWSE_NEXT);
                // Get the message
                MQMessage mqMessage = new MQMessage();
                try {
                    m_queue.get(mqMessage, gmo);
                } catch (MQException e) {
                  if (e.completionCode == 2 || e.reasonCode == 2033)    // MQCC_FAILED or MQRC_NO_MSG_AVAILABLE
                    throw e;
                }
                rc = new kxyMQSeriesMessage(mqMessage, arg);
            }
        } catch (MQException e) {
          // No need to throw the exception here as it is always possible for the queue to be empty
          if (e.reasonCode != 2033)     // MQRC_NO_MSG_AVAILABLE
            throw kxyException.fill(e);
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitObject("nextMessage", rc);

        return rc;
    }

    /**
     * Remove messages from the queue
     *
     * @param messages An array containing the messages that will be removed
     * @return The number of messages removed
     */
    public int read(kxyMessage[] messages) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("read(kxyMessage)");

        int     numRead         = 0;

        try {
          resetPendingFlag();
            for (int i = 0; i < messages.length; i++) {
              if (!messages[i].m_pendingStatus.equalsIgnoreCase("DEL") && (!m_transaction || messages[i].m_pendingStatus.equalsIgnoreCase(" ")))
                numRead                               += read((kxyMQSeriesMessage)messages[i], m_transaction);
            }
        } catch (Throwable e) {
            kxyException  ex              = kxyException.fill(e);
            ex.m_partialCompletion                          = numRead + "";
            throw ex;
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitInt("read(kxyMessage[])", numRead);

        return numRead;
    }

    public int read(kxyMQSeriesMessage mqConnId, boolean newHandling) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("read(kxyMQSeriesMessage, boolean)");

        int                  rc            = 0;
        int                    msgOptions    = 0;
        MQGetMessageOptions gmo           = new MQGetMessageOptions();
        boolean                removeGroup   = false;

        try {
          if (newHandling)
            gmo.options                          = msgOptions | ((Integer)m_getOptions.get("syncPoint")).intValue();

            MQMessage mqMessage         = new MQMessage();
            if (mqConnId.m_mqMessage != null) {
              mqMessage.messageId     = mqConnId.m_mqMessage.messageId;
                // Get the message(s) from this group
              if (m_logical && ((mqConnId.m_mqMessage.messageFlags & MQC.MQMF_MSG_IN_GROUP) != 0 || (mqConnId.m_mqMessage.messageFlags & MQC.MQMF_SEGMENT) != 0 || mqConnId.hasGroup())) {
                    gmo.options                      |= (MQC.MQGMO_WAIT | MQC.MQGMO_LOGICAL_ORDER | MQC.MQGMO_ALL_MSGS_AVAILABLE | MQC.MQGMO_ALL_SEGMENTS_AVAILABLE);
                    if (m_assemble)
                        gmo.options                      |= MQC.MQGMO_COMPLETE_MSG;
                    mqMessage.groupId     = mqConnId.m_mqMessage.groupId;
                    gmo.matchOptions                 = MQC.MQMO_MATCH_GROUP_ID;
                    removeGroup                      = true;
                }
            }

          if (removeGroup) {
            try {
              // This is the loop for the group
              while (true) {
                m_queue.get(mqMessage, gmo);

                if (kxyServer.m_audit) {
                  Hashtable audit = new Hashtable<>();
                  audit.put("UID", m_backend.m_session.m_uid);
                  audit.put("Command", "DELETE");
                  audit.put("QM", m_backend.m_name);
                  audit.put("Q", m_name);
                  audit.put("MsgId", kxyEdit.toHexa(mqMessage.messageId));
                  audit.put("CorrelId", kxyEdit.toHexa(mqMessage.correlationId));
  
                  if (kxyServer.m_auditVerbose)
                    audit.put("MQMSG", mqMessage);
  
                  kxyServer.logAudit(audit);
                }

                rc++;
              }
            } catch (MQException e) {
              if (e.reasonCode != 2033)
                throw kxyException.fill(e);
              else
                updateGroupStatus(kxyEdit.toHexa(mqConnId.m_mqMessage.groupId), "DEL");
            }
          }
          else {
                // This is actually only one message
                rc = 1;         // report that we still popped one message
                try {
                    m_queue.get(mqMessage, gmo);
                } catch (MQException e) {
                    if ((e.completionCode == 2) && (e.reasonCode != 2033))    // MQCC_FAILED other than MQRC_NO_MSG_AVAILABLE
                        throw e;
                    else if (kxyServer.m_trace)
                      kxyServer.m_stderr.println("Exception: CC <" + e.completionCode + ">, Reason <" + e.reasonCode + ">\n");
                }

              if (kxyServer.m_audit) {
                Hashtable audit = new Hashtable<>();
                audit.put("UID", m_backend.m_session.m_uid);
                audit.put("Command", "DELETE");
                audit.put("QM", m_backend.m_name);
                audit.put("Q", m_name);
                audit.put("MsgId", kxyEdit.toHexa(mqMessage.messageId));
                audit.put("CorrelId", kxyEdit.toHexa(mqMessage.correlationId));

                  if (kxyServer.m_auditVerbose)
                      audit.put("MQMSG", mqMessage);

                  kxyServer.logAudit(audit);
                }

            delete(mqConnId);
          }
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitInt("read(kxyMQSeriesMessage, boolean)", rc);

        return rc;
    }

    public int unloadQueue(BufferedOutputStream writer, boolean destructive) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("unloadQueue");

      int                  count     = 0;
        byte[]                 b;
        Hashtable          obj;
        long                   startTime     = 0;
        long                   readTime      = 0;
        long                   writeTime     = 0;
      long                   start         = 0;
      long                   total         = 0;
        boolean                endOfQueue    = false;

        try {
            MQGetMessageOptions gmo           = new MQGetMessageOptions();
            if (destructive) {
                if (m_transaction)
                    gmo.options                     |= ((Integer)m_getOptions.get("syncPoint")).intValue();
            }
            else
              gmo.options                      |= MQC.MQGMO_BROWSE_FIRST;


            if (kxyServer.m_trace)
                  start     = System.currentTimeMillis();

            while (!endOfQueue) {
              if (kxyServer.m_trace)
                      startTime     = System.currentTimeMillis();

                MQMessage mqMessage     = new MQMessage();
                try {
                    m_queue.get(mqMessage, gmo);

                    if (kxyServer.m_trace) {
                        readTime                        += System.currentTimeMillis() - startTime;
                        total                           += mqMessage.getMessageLength();
                    }

                    b                               = new byte[mqMessage.getMessageLength()];
                    mqMessage.readFully(b);
                    obj                             = new Hashtable<>();
                    obj.put("data", b);
                    obj.put("format", mqMessage.format.trim());
                    obj.put("header", getHeader(mqMessage));
                    b                               = kxyEdit.getSerializedObject(obj);
                    byte[] size                     = kxyEdit.getIntValue(b.length);

                    if (kxyServer.m_trace)
                      startTime     = System.currentTimeMillis();
                    // Size
                    writer.write(size);
                    // Data
                    writer.write(b);
                    if (kxyServer.m_trace)
                        writeTime                       += System.currentTimeMillis() - startTime;

                    if (destructive) {
                        if (kxyServer.m_audit) {
                          Hashtable audit = new Hashtable<>();
                          audit.put("UID", m_backend.m_session.m_uid);
                          audit.put("Command", "DELETE");
                          audit.put("QM", m_backend.m_name);
                          audit.put("Q", m_name);
                            audit.put("MsgId", kxyEdit.toHexa(mqMessage.messageId));
                            audit.put("CorrelId", kxyEdit.toHexa(mqMessage.correlationId));

                            if (kxyServer.m_auditVerbose)
                                audit.put("MQMSG", mqMessage);

                            kxyServer.logAudit(audit);
                        }
                    }
                    else if (count == 0) {
                            gmo                             = new MQGetMessageOptions();
                            gmo.options                     |= MQC.MQGMO_BROWSE_NEXT;
                        }

                    count++;
                } catch (MQException e) {
                  // reach end of queue
                  if (e.completionCode == 2) {
                    if (e.reasonCode != 2033)
                      throw e;
                    else {
                            endOfQueue                      = true;
                            if (kxyServer.m_trace) {
                              long     end    = Math.max(1, System.currentTimeMillis() - start);
                              kxyServer.m_stderr.println("Total time: " + end + "\nRead time: " + readTime + "(" + (readTime * 100)/end + "%)" + "\nWrite time: " + writeTime + "(" + (writeTime * 100)/end + "%)" + "\nTotal messages: " + count + "\nTotal length: " + total);
                            }
                        }
                    }
                  if (kxyServer.m_trace)
                    kxyServer.m_stderr.println("Exception: CC <" + e.completionCode + ">, Reason <" + e.reasonCode + ">\n");
                  }
            }
        }
        catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitInt("unloadQueue", count);

        return count;
    }

    public static byte[] getBytesFromFile(File file) throws IOException {
      InputStream    is        = new FileInputStream(file);
      byte[]               bytes     = new byte[(int)file.length()];
      int                    offset    = 0;
      int                    cnt       = 0;
      try {

        while (offset < bytes.length && ((cnt = is.read(bytes, offset, bytes.length - offset)) >= 0))
            offset                      += cnt;

        if (offset < bytes.length)        // Did not read the entire string
          throw new IOException("Could not completely read file " + file.getName());

      } finally {
        is.close();
      }

        return bytes;
    }

    public int unloadXML(Hashtable argDict) throws kxyException {
        // Return handle to KxyXMLConvertor, never return an empty object!
      KxyXMLConvertor kxyXMLConvertor   = getAvailableKxyXMLConvertor();
        return kxyXMLConvertor.unloadToXML(argDict);
    }
  
    public int unload(Hashtable argDict) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("unload");

        int                  numRead       = 0;
      Hashtable          optDict       = new Hashtable<>();
        String                 fileName      = (String)argDict.get("File");
        String                 filePath      = null;
        String                 fullMessages  = (String)argDict.get("All");
        String                 reload        = (String)argDict.get("XML");
        String                 oneFile       = (String)argDict.get("Append");
        String                 del           = (String)argDict.get("Delete");
        boolean              delete        = ((del != null) && del.equalsIgnoreCase("Yes")? true: false);
        // Loop flag for readView case
        boolean              stop          = false;
        kxyMQSeriesMessage[]       readMsg       = new kxyMQSeriesMessage[1];
      kxyMessage[]         msgList       = null;

        try {
            if (reload != null && reload.equalsIgnoreCase("Yes"))
                return unloadXML(argDict);

            if (fileName.startsWith("!!")) {
                fileName                = fileName.substring(2);
                filePath                = kxyServer.m_loadPath;
                if (filePath == null)
                    filePath                = kxyServer.m_profilePath;
            }
            if (filePath == null)
                filePath                = kxyServer.m_profilePath + File.separator + "Users" + File.separator + m_backend.m_session.m_uid + File.separator + "messages";

            String                 baseDir       = filePath;
            filePath                              += File.separator + fileName;
            // Add the default extension if missing
            if (!fileName.toLowerCase().endsWith(((kxyConnection)m_backend).m_fileFilter.m_extension))
                filePath                              += ((kxyConnection)m_backend).m_fileFilter.m_extension;
            checkInsideBase(baseDir, filePath);

            boolean                append        = false;    // true to append to an existing file
            if (oneFile != null && oneFile.equalsIgnoreCase("Yes"))
                append                                = true;

            FileOutputStream     tmpWriter     = new FileOutputStream(filePath, append);
            BufferedOutputStream writer        = new BufferedOutputStream(tmpWriter);
            try {

            if (fullMessages != null && fullMessages.equalsIgnoreCase("Yes")) {
                readMsg                         = new kxyMQSeriesMessage[1];
                msgList                         = null;
                optDict                         = new Hashtable<>();
              numRead                         = unloadQueue(writer, delete);
              stop                            = true;
            }
            else
              msgList                         = (kxyMessage[])argDict.get("Messages");

            kxyMQSeriesMessage   mqConnId;
            while (!stop && (mqConnId = (kxyMQSeriesMessage)nextMessage(msgList, numRead, optDict)) != null) {
                mqConnId.setQueueMessage(this);
              mqConnId.write(mqConnId.m_mqMessage, this);
                mqConnId.setViewMessage();

                byte[]                 b           = null;
              MQMessage mqMessage   = mqConnId.m_mqMessage;
                mqMessage.seek(0);
                if (mqConnId.m_hugeData != null && !kxyMQSeriesMessage.m_systemFormats.contains(mqConnId.m_format))
                  b                               = mqConnId.m_hugeData;
                else {
                      b                               = new byte[mqMessage.getMessageLength()];
                      mqMessage.readFully(b);
                }

                // Process the data depending on the CCSID
                if (mqConnId.m_CCSID != 0 && !kxyServer.m_ccsid.contains(mqConnId.m_CCSID + "") && mqConnId.m_kxyType.equals("RAW_TEXT")) {
                    try {
                        String encoding     = (mqConnId.m_CCSID == 37)? "Cp037": "Cp" + mqConnId.m_CCSID;
                        if (kxyServer.m_trace)
                            kxyServer.m_stderr.println("Translating with Java for encoding: " + encoding);

                      if (mqConnId.m_hugeData == null || kxyMQSeriesMessage.m_systemFormats.contains(mqConnId.m_format))
                                    b                               = new String(b).getBytes(encoding);
                    } catch (Throwable ex) {
                      kxyException.trace(ex);
                    }
                }
                if (kxyServer.m_trace)
                    kxyServer.m_stderr.println("Message unloaded:\n" + new String(b));

              // We don't need to keep our data hanging around any longer!
              mqConnId.m_mqMessage.clearMessage();

                // Data
              Hashtable obj            = new Hashtable<>();
                obj.put("data", b);
              obj.put("format", mqMessage.format.trim());
              obj.put("header", getHeader(mqMessage));
                b                               = kxyEdit.getSerializedObject(obj);
                byte[]                 size          = kxyEdit.getIntValue(b.length);

                // Size
                writer.write(size);
                // Large messages are written in 2 MB blocks
                int block = 2097152;
                if (b.length > block) {
                  int     offset    = 0;

                    while (offset < b.length) {
                    int     count     = b.length - offset;

                        if (count > block)
                            writer.write(b, offset, block);
                        else
                            writer.write(b, offset, count);
                        offset                        += block;
                }
                }
                else
                writer.write(b);

                // On view queue, remove really from source queue if delete flag is set
                if (delete && msgList == null) {
                  readMsg[0]                      = mqConnId;
                    read(readMsg);
                }

                numRead++;
            }
            } finally {
            writer.close();
            tmpWriter.close();
            }

            if (delete && msgList != null)
                read(msgList);         // view on message set or message case
        if (delete) {
          m_peekedMessages                  = new Vector<>();
          FileOutputStream tmp      = new FileOutputStream(m_tempFile);
          tmp.close();
        }
        } catch (Throwable e) {
          throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitInt("unload", numRead);

        return numRead;
    }

    public int loadXML(Hashtable argDict) throws kxyException {
        // Return handle to KxyXMLConvertor, never return an empty object!
      KxyXMLConvertor kxyXMLConvertor   = getAvailableKxyXMLConvertor();
        return kxyXMLConvertor.loadFromXML(argDict);
    }

    public int load(Hashtable argDict) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("load");

      int                                numRead          = 0;
        String                                filePath         = null;
        String                                fileName         = (String)argDict.get("File");
        Vector                                overrideList     = null;
        MQMessage                             msgHeader        = null;
      MQPutMessageOptions pmo                = null;
        int                                   msgOptions       = 0;
        byte[]                                msgBody          = null;
        boolean                               clearFile        = false;
      Hashtable                                    dict;

        if (fileName.toLowerCase().endsWith(".xml"))
            return loadXML(argDict);

        Object obj = argDict.get("Attributes");
        Hashtable dict1;
        if (obj != null) {
            if (obj instanceof Hashtable) {
                dict1 = (Hashtable)obj;
              obj                         = dict1.get("Attribute");
                if (obj instanceof Vector) {
                    overrideList = (Vector)obj;
                }
                else {
                  overrideList = new Vector<>();
                  overrideList.add(obj);
                }
            }
            else {
              overrideList    = new Vector<>();
            }

            if (kxyServer.m_trace)
                kxyServer.m_stderr.println("Header attributes: " + overrideList);
        }

        try {
            if (fileName.startsWith("!!")) {
                fileName                = fileName.substring(2);
                filePath                = kxyServer.m_loadPath;
                if (filePath == null) {
                    filePath                = kxyServer.m_profilePath;
                }
            }

            if (filePath == null) {
                filePath                        = kxyServer.m_profilePath + File.separator + "Users"+ File.separator + m_backend.m_session.m_uid + File.separator + "messages";
            }

            if (fileName.startsWith("!")) {
                fileName                        = fileName.substring(1);
                clearFile                       = true;
            }

            // Add the default extension if missing
            if (!fileName.toLowerCase().endsWith(((kxyConnection)m_backend).m_fileFilter.m_extension))
                fileName                                = fileName + ((kxyConnection)m_backend).m_fileFilter.m_extension;
            String                 baseDir       = filePath;
            filePath                        += File.separator + fileName;
            checkInsideBase(baseDir, filePath);

          FileInputStream reader        = new FileInputStream(filePath);
          try {

            m_cursor                              = 0;
            m_offset                              = 0;
            m_peekedMessages                      = new Vector<>();
            m_lastPeeked                          = 0;
            m_firstPeeked                         = 0;
          FileOutputStream tmpWriter            = new FileOutputStream(m_tempFile);
            tmpWriter.close();

            if (m_transaction)
                msgOptions                        |= ((Integer)m_putOptions.get("syncPoint")).intValue();

            while (reader.available() > 0) {
                // Size
                byte[] size          = new byte[10];
                reader.read(size, 0, 10);
                int     intSize       = kxyEdit.getIntValue(size);

                if (kxyServer.m_trace)
                    kxyServer.m_stderr.println("Length read: " + intSize);

                msgBody           = new byte[intSize];
                reader.read(msgBody, 0, intSize);

                // Deserialize data
                dict                          = (Hashtable)kxyEdit.getSerializedObject(msgBody);
                // Get body
                msgBody                       = (byte[])dict.get("data");
                // Get headers
                dict1                         = (Hashtable)dict.get("header");

                msgHeader                     = new MQMessage();
              // If header attributes are specified without characterSet, set the character set from the platform of the queue being loaded
              if (overrideList != null && !overrideList.contains("characterSet")) {
                if (((kxyMQSeriesConnection)m_backend).m_platform != 1)
                  msgHeader.characterSet    = ((kxyMQSeriesConnection)m_backend).m_CCSID;
                else
                  msgHeader.characterSet    = 500;
              }

                setHeader(dict1, msgHeader, overrideList);

              // Reset group and segment information for platform 1
              if (((kxyMQSeriesConnection)m_backend).m_platform == 1) {
                  msgHeader.messageFlags        = 0;
                  msgHeader.groupId             = MQC.MQGI_NONE;
                  msgHeader.offset              = 0;
                  msgHeader.originalLength      = -1;
                msgHeader.messageSequenceNumber = 1;
              }
                msgHeader.write(msgBody);
                pmo                           = new MQPutMessageOptions();
                pmo.options                   = msgOptions;

                // setting the proper flags for the options
                if (msgHeader != null && ((msgHeader.messageFlags & MQC.MQMF_LAST_MSG_IN_GROUP) != 0 ||
                                                    (msgHeader.messageFlags & MQC.MQMF_MSG_IN_GROUP    ) != 0 ||
                                                    (msgHeader.messageFlags & MQC.MQMF_LAST_SEGMENT    ) != 0 ||
                                                    (msgHeader.messageFlags & MQC.MQMF_SEGMENT         ) != 0))
                    pmo.options                  |= MQC.MQPMO_LOGICAL_ORDER;

              setContext(pmo, m_queue);
            if (msgHeader.userId == null || msgHeader.userId.trim().equals("")) {
                  msgHeader.userId              = m_backend.m_session.m_uid;
                }

              try {
                m_queue.put(msgHeader, pmo);
              } catch (MQException e1) {
                if (e1.reasonCode == 2030 && ((kxyMQSeriesConnection)m_backend).m_platform != 1) { // MQRC_MSG_TOO_BIG_FOR_Q
                    // Allow the queue manager to segment the message
                  msgHeader.messageFlags       |= MQC.MQMF_SEGMENTATION_ALLOWED;
                  m_queue.put(msgHeader, pmo);
                } else
                          throw kxyException.fill(e1);
                  }

                // ---> Audit the current operation
                if (kxyServer.m_audit) {
                  Hashtable audit = new Hashtable<>();
                  audit.put("UID", m_backend.m_session.m_uid);
                  audit.put("Command", "CREATE");
                  audit.put("QM", m_backend.m_name);
                  audit.put("Q", m_name);
                    audit.put("MsgId", kxyEdit.toHexa(msgHeader.messageId));
                    audit.put("CorrelId", kxyEdit.toHexa(msgHeader.correlationId));

                  if (kxyServer.m_auditVerbose)
                      audit.put("MQMSG", msgHeader);

                    kxyServer.logAudit(audit);
                }

          msgHeader.clearMessage();
                msgBody                               = null;
                msgHeader                             = null;
                pmo                                   = null;
    
                // Increment for each message loaded
                numRead++;
          }

          } finally {
            reader.close();
          }
            reader                                = null;
            if (clearFile) {
                File                   file          = new File(filePath);
                file.delete();
            }
        } catch (Throwable e) {
          if (!clearFile) {
            kxyException ex                          = kxyException.fill(e);
            ex.m_partialCompletion                          = numRead + "";
            throw ex;
          }
          else
            numRead                               = -1;
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitInt("load", numRead);

        return numRead;
    }

    @Override
    public void loadClipboard() throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("loadClipboard");

        try {
            String                       filePath    = kxyServer.m_profilePath + File.separator + "Users"+ File.separator + m_backend.m_session.m_uid;
            filePath                              += File.separator + "messages" + File.separator + "clipboard" + File.separator + "PEM" + ((kxyConnection)m_backend).m_fileFilter.m_extension;
            FileInputStream                 reader      = new FileInputStream(filePath);
            try {
            Hashtable                       tempHashOID   = new Hashtable<>();

            tempHashOID.put("Queue", this);
            tempHashOID.put("MDR", m_MDR);

            while (reader.available() > 0) {
                // Size
                byte[]                             size        = new byte[10];
                reader.read(size, 0, 10);
                int                                  intSize     = kxyEdit.getIntValue(size);

                if (kxyServer.m_trace)
                    kxyServer.m_stderr.println("Length read: " + intSize);

                byte[]              msgBody     = new byte[intSize];
                reader.read(msgBody, 0, intSize);

                // Deserialize data
                Hashtable         dict        = (Hashtable)kxyEdit.getSerializedObject(msgBody);
                // Get body
                msgBody                               = (byte[])dict.get("data");
                // Get headers
                dict                                  = (Hashtable)dict.get("header");

                // Begin Writing
                MQMessage         msgHeader   = new MQMessage();
                setHeader(dict, msgHeader, null);
                msgHeader.write(msgBody);
                if (msgHeader.userId == null || msgHeader.userId.trim().equals("")) {
                  msgHeader.userId              = m_backend.m_session.m_uid;
                }

                msgHeader.seek(0);
                kxyMQSeriesMessage clipBoardNode = new kxyMQSeriesMessage(msgHeader, tempHashOID);
                m_backend.m_session.m_clipboard.add(clipBoardNode);
            }

            } finally {
            reader.close();
            }
            reader                                = null;
        } catch (Throwable e) {
          kxyException.trace(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("loadClipboard");
    }

    public static void upgrade(String src, String tgt) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("upgrade");

      Vector overrideList  = new Vector<>();

        try {
            if (src.equalsIgnoreCase(tgt))
                throw kxyException.format("KXY_ERR_FILE_NAME");

            // Add the default extension if missing
            if (!tgt.endsWith(".pmu"))
                tgt                                   = tgt + ".pmu";

          MQMessage             mqMessage   = new MQMessage();
          FileInputStream       reader      = new FileInputStream(src);
          FileOutputStream      tmpWriter   = new FileOutputStream(tgt);
          BufferedOutputStream  writer      = new BufferedOutputStream(tmpWriter);
          try {

            while (reader.available() > 0) {
              int     iSize     = 324;

                byte[] size = new byte[iSize];
                reader.read(size);

                // Begin MQMH1
              KxmMessage               substructure      = null;
                substructure                          = new KxmMessage(":CandleInternal.MessageEditor:MQMH1", size, 16);
                mqMessage.setVersion((int)substructure. getField("Version").getLong());
                mqMessage.report                      = (int)substructure. getField("Report").getLong();
                mqMessage.messageType                 = (int)substructure. getField("MsgType").getLong();
                mqMessage.expiry                      = (int)substructure. getField("Expiry").getLong();
                mqMessage.feedback                    = (int)substructure. getField("Feedback").getLong();
                mqMessage.encoding                    = (int)substructure. getField("Encoding").getLong();
                mqMessage.characterSet                = (int)substructure. getField("CodedCharSetId").getLong();
                mqMessage.format                      = (String)substructure.getField("Format").getString();
                mqMessage.priority                    = (int)substructure. getField("Priority").getLong();
                mqMessage.persistence                 = (int)substructure. getField("Persistence").getLong();
                mqMessage.messageId                   = (byte[])substructure.getField("MsgId").getByteArray();
                mqMessage.correlationId               = (byte[])substructure.getField("CorrelId").getByteArray();
                mqMessage.backoutCount                = (int)substructure. getField("BackoutCount").getLong();
                mqMessage.replyToQueueName            = (String)substructure.getField("ReplyToQ").getString();
                mqMessage.replyToQueueManagerName     = (String)substructure.getField("ReplyToQMgr").getString();
                mqMessage.userId                      = (String)substructure.getField("UserIdentifier").getString();
                mqMessage.accountingToken             = (byte[])substructure.getField("AccountingToken").getByteArray();
                mqMessage.applicationIdData           = (String)substructure.getField("ApplIdentityData").getString();
                mqMessage.putApplicationType          = (int)substructure. getField("PutApplType").getLong();
                mqMessage.putApplicationName          = (String)substructure.getField("PutApplName").getString();
                mqMessage.putDateTime                 = new GregorianCalendar();
                mqMessage.putDateTime.setTime(new Date(Long.parseLong((String)substructure.getField("PutDate").getString())));
                mqMessage.applicationOriginData       = (String)substructure.getField("ApplOriginData").getString();

                // Version 2 header extension
                if (mqMessage.getVersion() == 2) {
                    iSize                             = 40;
                  byte[]         newSize   = new byte[iSize];
                    reader.read(newSize);

                    // Begin MQMH1_2
                    substructure                      = new KxmMessage(":CandleInternal.MessageEditor:MQMH1_2", newSize, 16);
                    mqMessage.groupId                 = (byte[])substructure.getField("GroupId").getByteArray();
                    mqMessage.messageSequenceNumber   = (int)substructure. getField("MsgSeqNumber").getLong();
                    mqMessage.offset                  = (int)substructure. getField("Offset").getLong();
                    mqMessage.messageFlags            = (int)substructure. getField("MsgFlags").getLong();
                    mqMessage.originalLength          = (int)substructure. getField("OriginalLength").getLong();
                }    // End of version 2

                // Begin MQMT
                iSize                                 = 10;
              byte[] newSize     = new byte[iSize];
                reader.read(newSize);
                // Message data size
                substructure                          = new KxmMessage(":CandleInternal.MessageEditor:MQMT", newSize, 16);
                // Message data size value
              int     msgBodySize   = (int)substructure.getField("Length").getLong();

                byte[]                  msgBody     = new byte[msgBodySize];
                reader.read(msgBody);

              Hashtable obj            = new Hashtable<>();
                obj.put("data", msgBody);
              obj.put("format", mqMessage.format.trim());
                obj.put("header", getHeader(mqMessage));
              msgBody                               = kxyEdit.getSerializedObject(obj);
                byte[]                  size1       = kxyEdit.getIntValue(msgBody.length);

              // Size
                writer.write(size1);
                writer.write(msgBody);
            }
          } finally {
            reader.close();
            writer.close();
            tmpWriter.close();
          }
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("upgrade");
    }

    /**
     * Write a message to the queue
     *
     * @param message a kxyMessage obtained from the queue
     */
    public void write(kxyMessage message) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("write(kxyMessage)");

        try {
            write((kxyMQSeriesMessage)message, m_transaction, m_queue);
        } catch (Throwable e) {
        throw kxyException.fill(e);
    }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("write(kxyMessage)");
    }

    public void write(kxyMQSeriesMessage mqConnId,
        boolean                    isTransactional,
        MQQueue                    fwdQueue) throws kxyException {

        if (m_Ras1.isOn())
            m_Ras1.Entry("write(kxyMQSeriesMessage, boolean, MQQueue)");

        MQPutMessageOptions pmo             = new MQPutMessageOptions();
        MQMessage           backupMessage   = null;

        try {
            if (isTransactional)
                pmo.options                     |= ((Integer)m_putOptions.get("syncPoint")).intValue();

            if (mqConnId.m_mqMessage != null && ((mqConnId.m_mqMessage.messageFlags & MQC.MQMF_LAST_MSG_IN_GROUP) != 0 ||
                                                       (mqConnId.m_mqMessage.messageFlags & MQC.MQMF_MSG_IN_GROUP    ) != 0 ||
                                                       (mqConnId.m_mqMessage.messageFlags & MQC.MQMF_LAST_SEGMENT    ) != 0 ||
                                                       (mqConnId.m_mqMessage.messageFlags & MQC.MQMF_SEGMENT         ) != 0))
                pmo.options                  |= MQC.MQPMO_LOGICAL_ORDER;

            setContext(pmo, fwdQueue);

            MQMessage mqMessage;
            // Check to see if there's an existing MQMessage backing the kxyMQSeriesMessage
            if (mqConnId.m_mqMessage != null) {
                mqMessage                         = mqConnId.m_mqMessage;
              mqMessage.clearMessage();
            }
            else
              mqMessage                         = new MQMessage();

            // we set explicitly the value of the characterSet prior to the set of the values
            // we set the CCSID with caution as then it expects the data associated with the obj to follow this CCSID.
            mqMessage.characterSet              = mqConnId.m_CCSID;

            // set the encoding from the byte order of the message
            if (mqConnId.m_byteOrder == 3) {
                if (mqMessage.encoding != 785)
                    mqMessage.encoding              = 273;
            }
                else if (mqConnId.m_byteOrder == 2)
                          mqMessage.encoding              = 546;     // 546 = Numeric(Intel)

            mqConnId.write(mqMessage, this);

            if (mqMessage.userId == null || mqMessage.userId.trim().equals("")) {
              mqMessage.userId                  = m_backend.m_session.m_uid;
            }

            if (mqMessage.messageFlags == MQC.MQMF_SEGMENTATION_ALLOWED)
              mqMessage.groupId             = MQC.MQGI_NONE;

            backupMessage                       = new MQMessage();
            copyHeader(mqMessage, backupMessage);
            try {
                // push the message
                m_queue.put(mqMessage, pmo);
            } catch (MQException e1) {
                if (e1.reasonCode == 2030 && ((kxyMQSeriesConnection)m_backend).m_platform != 1) { // MQRC_MSG_TOO_BIG_FOR_Q
                    // Allow the queue manager to segment the message
                  mqMessage.messageFlags       |= MQC.MQMF_SEGMENTATION_ALLOWED;
                    m_queue.put(mqMessage, pmo);
                } else
                          throw kxyException.fill(e1);
              }

            copyHeader(backupMessage, mqMessage);
            // ---> Audit the current operation
            if (kxyServer.m_audit) {
              Hashtable audit = new Hashtable<>();
              audit.put("UID", m_backend.m_session.m_uid);
              audit.put("Command", "CREATE");
              audit.put("QM", m_backend.m_name);
              audit.put("Q", m_name);
                audit.put("MsgId", kxyEdit.toHexa(mqMessage.messageId));
                audit.put("CorrelId", kxyEdit.toHexa(mqMessage.correlationId));

                if (kxyServer.m_auditVerbose)
                    audit.put("MQMSG", mqMessage);

                kxyServer.logAudit(audit);
            }

            // Reset message data back to kxyMQSeriesMessage
            if (!mqConnId.m_isForward) {
                // Set the fields that come from the connection ID
                mqConnId.fromQueue(this);
                addMsgInBuffer(mqConnId);
            }
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("write(kxyMQSeriesMessage, boolean, MQQueue)");
    }

    public void copyHeader(MQMessage from, MQMessage to) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("copyHeader");

        try {
      to.characterSet                                 = from.characterSet;
      to.applicationIdData                            = from.applicationIdData;
      to.applicationOriginData                        = from.applicationOriginData;
      to.putApplicationName                           = from.putApplicationName;
      to.userId                                       = from.userId;
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("copyHeader");
    }

    public void setContext(MQPutMessageOptions pmo, MQQueue ref) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("setContext");

        try {
            if (m_openContext != null) {
              Integer        intValue;
                if ((intValue = (Integer)m_putOptions.get(m_openContext)) == null) {
                    throw kxyException.format("KXY_ERR_OPTION", m_openContext);
                }
                else {
                    pmo.options                 |= intValue.intValue();
                    if (m_openContext.equalsIgnoreCase("passIdentityContext") ||
                        m_openContext.equalsIgnoreCase("passContext"))
              pmo.contextReference = ref;
                }
            }
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("setContext");
    }

    public kxyMessage newMessage(String session) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("newMessage");

        kxyMQSeriesMessage rc;

        try {
          rc = new kxyMQSeriesMessage(session, m_MDR);
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitObject("newMessage", rc);

        return rc;
    }

    public void commit() throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("commit");

        int     limit         = 0;

        try {
            ((kxyMQSeriesConnection)m_backend).m_QMGR.commit();
            limit                                 = m_forwardQueues.size();
            for (int i = 0; i < limit; i++) {
                ((kxyMQSeriesQueue)m_forwardQueues.get(i)).close();
            }
        m_forwardQueues.setSize(0);
            m_lastCommittedDepth                  = getCurrentDepth();
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("commit");
    }

    public void rollback() throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("rollback");

        int     limit   = 0;

        try {
            ((kxyMQSeriesConnection)m_backend).m_QMGR.backout();
            limit                                 = m_forwardQueues.size();
            for (int i = 0; i < limit; i++) {
                ((kxyMQSeriesQueue)m_forwardQueues.get(i)).close();
            }

            m_forwardQueues.setSize(0);
            m_lastCommittedDepth                  = getCurrentDepth();
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("rollback");
    }

    @Override
    public void close() throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("close");

        try {
            // Let's write the clipboard (if any) to disk on Unix
            if (kxyServer.m_platform.equalsIgnoreCase("UNIX") && m_backend.m_session.m_clipboard.size() != 0) {
                try {
                  Hashtable          clipboard     = new Hashtable<>();
                    int                      clipSize      = m_backend.m_session.m_clipboard.size();
                    kxyMessage[]           clipArray     = new kxyMessage[clipSize];
                    for (int i = 0; i < clipSize; i++) {
                        clipArray[i]                      = (kxyMessage)m_backend.m_session.m_clipboard.get(i);
                    }
                    clipboard.put("File", "clipboard" + File.separator + "PEM");
                    clipboard.put("Messages", clipArray);
                    unload(clipboard);
                } catch (Throwable e) {
                  kxyException.trace(e);
               }
            }

            if (m_transaction)
                rollback();

            try {
                m_queue.close();
            } catch (MQException e) {
                if (e.reasonCode != 2242)
                throw kxyException.fill(e);
        }
            m_queue = null;
            ((kxyConnection)m_backend).remove(m_name);
            super.close();
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("close");
    }

    public int forward(Hashtable argDict) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("forward");

      Hashtable          qInit         = new Hashtable<>();
      Hashtable          opts          = new Hashtable<>();
      Vector               opts1         = new Vector<>();
      kxyMQSeriesQueue           tgtQ          = null;
      kxyMessage[]               msgList       = null;
      KxmMessage               mdrMess       = null;
      KxmMessage               currentMess   = null;
      KxmField                 mdrList       = null;
      String               mType         = "";
      String               mQMgr         = null;
      String               mOrigFormat   = null;
      int          mNumRead      = 0;
        int                    mEncoding     = 0;
        int                    mCCSID        = 0;
        int                    mCCSIDText    = 0;
      boolean                 same             = false;
      boolean                 resubmit         = false;
        boolean                mReplaced     = false;                  // set when Retry or Strip is requested
      
        try {
          resetPendingFlag();
            msgList                             = (kxyMessage[])argDict.get("Messages");

            String                 resub         = (String)argDict.get("Retry");
            if (resub != null && resub.equalsIgnoreCase("Yes")) {
              resubmit                      = true;
              mReplaced                     = true;
            }
            else {
              String                 atrepl     = (String)argDict.get("Strip");
              if (atrepl != null && atrepl.equalsIgnoreCase("Yes"))
                mReplaced                 = true;
            }

            if (resubmit || mReplaced) {
              for (int i = 0; i < msgList.length; i++)
                if (msgList[i].m_pendingStatus.equals("DEL") || (m_transaction && !msgList[i].m_pendingStatus.equals(" ")))
                {}
                else if (msgList[i].m_format.equals("MQDEAD"))
                        msgList[i].m_strip                    = mReplaced;
                      else if (resubmit)
                              throw kxyException.format("KXY_ERR_DLQ_FMT", msgList[i].m_format);
            }

          if (!resubmit) {
            qInit.put("QName", argDict.get("QName"));
              mQMgr                                 = (String)argDict.get("Resource");
              if (mQMgr != null)
                  qInit.put("QManagerName", mQMgr);
            }

            if (m_openContext != null) {
          opts.put("Context", m_openContext);
          if (m_openContext.equalsIgnoreCase("passContext") || m_openContext.equalsIgnoreCase("passIdentityContext"))
              opts1.add("get");
            }
            opts1.add("put");
            opts.put("Option", opts1);
        qInit.put("OpenOptions", opts);

            for (int i = 0; i < msgList.length; i++)
                if (!msgList[i].m_pendingStatus.equals("DEL") && (!m_transaction || msgList[i].m_pendingStatus.equals(" "))) {
                    if (resubmit) {
                      mQMgr                         = ((kxyMQSeriesMessage)msgList[i]).getDestQMGR();
                        qInit.put("QName", ((kxyMQSeriesMessage)msgList[i]).getDestQ());
                    qInit.put("QManagerName", mQMgr);
                        if (kxyServer.m_trace)
                            kxyServer.m_stderr.println("DLQ forward properties: " + qInit);
                    }

                    if (tgtQ == null || resubmit) {
                        tgtQ                          = (kxyMQSeriesQueue)((kxyMQSeriesConnection)m_backend).accessQueue(qInit);
                        same                          = ((mQMgr != null && m_backend.m_name.equals(mQMgr) && (m_name.equals(tgtQ.m_name))) ? true: false);
                    }
                    boolean                 mRecreateMDR     = msgList[i].m_strip;
                    if (mRecreateMDR) {
                        // Strip of MDR (Message Data) before writing
                        boolean               moduleRef     = false;
                        int                   nEncoding     = 0;
                        if (!msgList[i].m_nestedDescriptor.getField("MDR").isEmpty()) {
                          moduleRef                     = msgList[i].m_nestedDescriptor.getField("MDR").getString().equals(":CandleInternal.MessageEditor:MQHMDE");
                            if (moduleRef) {
                                nEncoding                     = (int)msgList[i].m_mdrMessage.getField("MessageData.Encoding").getLong();
                            mCCSIDText                    = (int)msgList[i].m_mdrMessage.getField("MessageData.CodedCharSetId").getLong();
                              mOrigFormat                   = (String)msgList[i].m_mdrMessage.getField("MessageData.OrigFormat").getString();
                            }
                        }

                      // New MDR with Format MQDEAD
                        KxmMessage  msgBuild            = new KxmMessage(":CandleInternal.MessageEditor:MQDEAD", 16);

                        mdrMess                       = msgList[i].m_mdrMessage;
                        mdrList                       = mdrMess.getField("MessageData");
                        Hashtable attHT               = kxyMessage.removeNestedAttributes(mdrList);
                        kxyMessage.updateNestedValues(msgList[i], attHT);
                        msgList[i].m_isReplace        = true;

                        // Get the data for this old MDR where to strip off MDTs (keys, message format or messageData.messageData if of type MQHMDE (modal duplicate form))
                        byte[]            messageData     = null;
                        if (moduleRef) {
                            // messageData.Format is of type MQHMDE
                          File        binPath         = (msgList[i].m_duplicate? m_backend.m_session.m_tempFile: m_tempFile);
                            int           offset          = Integer.parseInt((String)msgList[i].m_nestedDescriptor.getField("NestedMessage.NestedDataOffset").getString());
                            int           length          = Integer.parseInt((String)msgList[i].m_nestedDescriptor.getField("NestedMessage.NestedDataLength").getString());
                          messageData                     = kxySession.readMessage(binPath, offset, length);
                        }
                        else {
                            // Just a regular format
                          byte[]  currentData   = kxyMessage.getMessageDataBytes(msgList[i], mdrList, this);
                            messageData                     = ((kxyMQSeriesMessage)msgList[i]).entireMessageData(currentData, this);
                        }

                      // Now that we have the data, we remove messageData from the old MDR and add it to this new MDR
                        mdrMess.getField("MessageData").set("".getBytes());
                        msgBuild.set(mdrMess);
                        msgBuild.getField("MessageData").set(messageData);
                        // Set the new MDR into the from message where we are going to strip off our MDTs
                        msgList[i].m_mdrMessage       = msgBuild;

                      // Save current values of format, CCSID and encoding
                      mType                         = msgList[i].m_format;
                        mCCSID                        = msgList[i].m_CCSID;
                        mEncoding                     = msgList[i].m_byteOrder;

                      // Take the new format, CCSID and encoding from the stripped header
                        if (moduleRef) {
                            msgList[i].m_CCSID          = mCCSIDText;
                            msgList[i].m_format         = mOrigFormat;
                        }
                        else {
                            msgList[i].m_CCSID          = (int)msgBuild.getField("CodedCharSetId").getLong();
                            nEncoding                   = (int)msgBuild.getField("Encoding").getLong();
                            msgList[i].m_format         = msgList[i].m_mdrMessage.getField("OrigFormat").getString().trim();
                        }
                        if ((nEncoding & MQC.MQENC_INTEGER_NORMAL) != 0)
                            msgList[i].m_byteOrder      = 3;
                        else if ((nEncoding & MQC.MQENC_INTEGER_REVERSED) != 0)
                                  msgList[i].m_byteOrder      = 2;
                              else
                                msgList[i].m_byteOrder      = mEncoding;          // what ever encoding it was prior to this operation
                    }
                    else if (msgList[i].m_kxyType.equals("STANDALONE")) {
                           currentMess = msgList[i].m_mdrMessage;
                           msgList[i].m_mdrMessage = kxyMessage.getStandalone(currentMess);
              }
              else if (msgList[i].m_kxyType.equals("RAW_TEXT") && msgList[i].m_CCSID != 0 && !kxyServer.m_ccsid.contains(msgList[i].m_CCSID + ""))
                                    msgList[i].m_mdrMessage         = kxyXML.createXml("A");

                    if (((kxyMQSeriesMessage)msgList[i]).m_mqMessage != null && m_logical && ((((kxyMQSeriesMessage)msgList[i]).m_mqMessage.messageFlags & MQC.MQMF_MSG_IN_GROUP) != 0 ||
                                                                   (((kxyMQSeriesMessage)msgList[i]).m_mqMessage.messageFlags & MQC.MQMF_SEGMENT         ) != 0 ||
                                                                   ((kxyMQSeriesMessage)msgList[i]).hasGroup())) {
                      mNumRead                      += forwardGroup((kxyMQSeriesMessage)msgList[i], tgtQ, same);
                        if (resubmit) {
                            if (m_transaction)
                                m_forwardQueues.add(tgtQ);
                            else
                                tgtQ.close();
                        }
                    }
                    else {
                        String         nID           = msgList[i].m_remoteId;
                        int            nNR           = msgList[i].m_peeked;

                        if (!mRecreateMDR)
                // We are going to write this message, let's pull in the MDT's
                          msgList[i].entireMessage(this);
                        if (m_transaction)
                            read((kxyMQSeriesMessage)msgList[i], m_transaction);

            // If the forward queue is on the same backend as this one, then we need to make sure the message is overwritten
                        msgList[i].m_isForward        = !same;
                    tgtQ.write((kxyMQSeriesMessage)msgList[i], m_transaction, m_queue);
                        msgList[i].m_isForward        = false;
                        msgList[i].m_remoteId         = nID;
                        msgList[i].m_peeked           = nNR;
                    if (!m_transaction)
                            read((kxyMQSeriesMessage)msgList[i], m_transaction);
                        // Reset message values to what it was before
                        if (mRecreateMDR) {
                            mdrMess.getField("MessageData").set(mdrList);
                            msgList[i].m_mdrMessage       = mdrMess;
                            msgList[i].m_format           = mType;
                        msgList[i].m_CCSID            = mCCSID;
                            msgList[i].m_byteOrder        = mEncoding;
                        msgList[i].m_isReplace        = false;
                        }
                        else if (msgList[i].m_kxyType.equals("STANDALONE"))
                                 msgList[i].m_mdrMessage       = currentMess;
                            else if (msgList[i].m_kxyType.equals("RAW_TEXT") && msgList[i].m_CCSID != 0 && !kxyServer.m_ccsid.contains(msgList[i].m_CCSID + ""))
                                        msgList[i].m_mdrMessage       = null;
                        // If the forward queue is the same, then we update the remote ID
                    if (same)
                            msgList[i].m_pendingStatus    = "UPD";
                        msgList[i].m_pendingFlag      = "1";

                        if (resubmit) {
                            if (m_transaction)
                                m_forwardQueues.add(tgtQ);
                            else
                                tgtQ.close();
                        }

                    mNumRead++;
                    }
                }
            for (int i = 0; i < msgList.length; i++)
                msgList[i].m_pendingFlag              = "1";

            if (!resubmit) {
          if (m_transaction)
                    m_forwardQueues.add(tgtQ);
                else
                    tgtQ.close();
            }
      } catch (Throwable e) {
        if (msgList != null)
            for (int i = 0; i < mNumRead; i++)
                    msgList[i].m_pendingFlag        = "1";
      kxyException ex                      = kxyException.fill(e);
            ex.m_partialCompletion                      = mNumRead + "";
            // Make sure the queue handle is closed on error
            try {
                tgtQ.close();
            } catch (Throwable ex1) {
        kxyException.trace(ex1);
      }
            throw ex;
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitInt("forward", mNumRead);

        return mNumRead;
    }

    public int update(kxyMessage msg) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("update");

      int                                numRead          = 0;
      kxyMQSeriesMessage                        mqConnId         = (kxyMQSeriesMessage)msg;
      MQMessage                             mqMessage        = mqConnId.m_mqMessage;
        String                                mNewId           = mqConnId.m_remoteId;
        byte[]                                mGID             = mqMessage.groupId;

        try {
            if (mqConnId.m_pendingStatus.equalsIgnoreCase("DEL"))
                throw kxyException.format("KXY_ERR_DEL");

            if (mqMessage != null && m_logical && ((mqMessage.messageFlags & MQC.MQMF_MSG_IN_GROUP) != 0 || (mqMessage.messageFlags & MQC.MQMF_SEGMENT) != 0))
                numRead                               = updateGroup(mqConnId);
            else {
                if (!m_transaction) {
                    // Make this operation direct
                    setCursorPosition(msg);
                    byte[]                 mOldId       = mqConnId.m_mqMessage.messageId;
                    write(mqConnId);
                    mqConnId.m_remoteId                 = mNewId;

                byte[]                 mNewGID      = mqConnId.m_mqMessage.groupId;
                    mqConnId.m_mqMessage.messageId      = mOldId;
                    mqConnId.m_mqMessage.groupId        = mGID;
                    read(mqConnId, m_transaction);
                    mqConnId.m_mqMessage.groupId        = mNewGID;
                    setUpdateStatus(msg);
                }
                else if (mqConnId.m_pendingStatus.equals(" ")) {
                        setCursorPosition(msg);
                        // Keep the data to write before the message is removed
                      mqConnId.m_writeData              = mqConnId.getMessageData(this);
                        read(mqConnId, m_transaction);
                        write(mqConnId);
                        mqConnId.m_writeData                = null;
                        mqConnId.m_remoteId                 = mNewId;
                        setUpdateStatus(msg);
                    }
          else
                    throw kxyException.format("KXY_ERR_OPERATION");
                numRead                               = 1;
            }
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitInt("update", numRead);

        return numRead;
    }

    public int updateGroup(kxyMQSeriesMessage mqConnId) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("updateGroup");

      int                                numRead          = 0;
      MQMessage                             mqMessage        = mqConnId.m_mqMessage;

        try {
            byte[]          data       = mqConnId.getMessageData(this);

            // ensure that the data isn't empty
            if (data == null || data.length == 0)
                throw kxyException.format("RC2253");

            boolean                               treatAsOne       = (m_assemble && (mqMessage.messageFlags & MQC.MQMF_SEGMENT) != 0);
            boolean                               doPutFirst       = ((mqMessage.messageFlags & MQC.MQMF_MSG_IN_GROUP) != 0);
            // Definition of both GMO and PMO
          MQGetMessageOptions gmo                  = new MQGetMessageOptions();
            gmo.options                           |= (MQC.MQGMO_WAIT | MQC.MQGMO_LOGICAL_ORDER | MQC.MQGMO_ALL_MSGS_AVAILABLE | MQC.MQGMO_ALL_SEGMENTS_AVAILABLE);
            if (treatAsOne)
                gmo.options                           |= MQC.MQGMO_COMPLETE_MSG;
            gmo.matchOptions                      = MQC.MQMO_MATCH_GROUP_ID;

            MQPutMessageOptions pmo                  = new MQPutMessageOptions();
            if (doPutFirst || !treatAsOne)
                pmo.options                           |= MQC.MQPMO_LOGICAL_ORDER;

            setContext(pmo, m_queue);

            if (m_transaction) {
                gmo.options                           |= ((Integer)m_getOptions.get("syncPoint")).intValue();
                pmo.options                           |= ((Integer)m_putOptions.get("syncPoint")).intValue();
            }

            try {
                // This is the loop for the group
              while (true) {
                MQMessage tmpMessage   = new MQMessage();
                    tmpMessage.groupId                 = mqMessage.groupId;
                    m_queue.get(tmpMessage, gmo);
                    kxyMQSeriesMessage    mTmp            = getSegment(tmpMessage);

                    if (kxyServer.m_audit) {
                      Hashtable audit = new Hashtable<>();
                      audit.put("UID", m_backend.m_session.m_uid);
                      audit.put("Command", "DELETE");
                      audit.put("QM", m_backend.m_name);
                      audit.put("Q", m_name);
                        audit.put("MsgId", kxyEdit.toHexa(tmpMessage.messageId));
                        audit.put("CorrelId", kxyEdit.toHexa(tmpMessage.correlationId));

                        if (kxyServer.m_auditVerbose)
                            audit.put("MQMSG", tmpMessage);

                        kxyServer.logAudit(audit);
                    }

                    // Reset identification fields before putting the message again
                  int     nOffset   = tmpMessage.offset;
                  tmpMessage.offset                  = 0;
                    tmpMessage.groupId                 = MQC.MQGI_NONE;
                  tmpMessage.messageId               = MQC.MQMI_NONE;
                    tmpMessage.correlationId           = MQC.MQCI_NONE;
                    if (tmpMessage.messageSequenceNumber == mqMessage.messageSequenceNumber && nOffset == mqMessage.offset) {
                        tmpMessage.clearMessage();
                        tmpMessage.messageSequenceNumber                  = 1;
                        int                        i                    = tmpMessage.messageFlags;
                        mqConnId.write(tmpMessage, this);
                        tmpMessage.messageFlags                           = i;
                    }

            if (tmpMessage.userId == null || tmpMessage.userId.trim().equals("")) {
                      tmpMessage.userId                 = m_backend.m_session.m_uid;
                    }

                    m_queue.put(tmpMessage, pmo);

                    if (kxyServer.m_audit) {
                      Hashtable audit = new Hashtable<>();
                      audit.put("UID", m_backend.m_session.m_uid);
                      audit.put("Command", "CREATE");
                      audit.put("QM", m_backend.m_name);
                      audit.put("Q", m_name);
                        audit.put("MsgId", kxyEdit.toHexa(tmpMessage.messageId));
                        audit.put("CorrelId", kxyEdit.toHexa(tmpMessage.correlationId));

                        if (kxyServer.m_auditVerbose)
                            audit.put("MQMSG", tmpMessage);

                        kxyServer.logAudit(audit);
                    }

                    // Update bound segment
                    if (mTmp != null) {
                      String     nID       = mTmp.m_remoteId;
                    int     nNR       = mTmp.m_peeked;
                        mTmp.fromQueue(this);
                        mTmp.m_remoteId                                   = nID;
                        mTmp.m_peeked                                     = nNR;
                        numRead++;
                  }
                }
            } catch (MQException e) {
              if (e.reasonCode != 2033)
                throw kxyException.fill(e);
              else
                updateGroupStatus(kxyEdit.toHexa(mqConnId.m_mqMessage.groupId), "UPD");
            }
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitInt("updateGroup", numRead);

        return numRead;
    }

    public int forwardGroup(kxyMQSeriesMessage mqConnId, kxyMQSeriesQueue fwdQueue, boolean same) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("forwardGroup");

      int                                numRead          = 0;
      MQMessage                             mqMessage        = mqConnId.m_mqMessage;

        try {
            boolean                               treatAsOne       = (m_assemble && (mqMessage.messageFlags & MQC.MQMF_SEGMENT) != 0);
            boolean                               doPutFirst       = ((mqMessage.messageFlags & MQC.MQMF_MSG_IN_GROUP) != 0);
            // Definition of both GMO and PMO
          MQGetMessageOptions gmo                  = new MQGetMessageOptions();
            gmo.options                           |= (MQC.MQGMO_WAIT | MQC.MQGMO_LOGICAL_ORDER | MQC.MQGMO_ALL_MSGS_AVAILABLE | MQC.MQGMO_ALL_SEGMENTS_AVAILABLE);
            if (treatAsOne)
                gmo.options                           |= MQC.MQGMO_COMPLETE_MSG;
            gmo.matchOptions                      = MQC.MQMO_MATCH_GROUP_ID;

            MQPutMessageOptions pmo                  = new MQPutMessageOptions();
            if (doPutFirst || !treatAsOne)
                pmo.options                           |= MQC.MQPMO_LOGICAL_ORDER;

            setContext(pmo, fwdQueue.m_queue);

            if (m_transaction) {
                gmo.options                           |= ((Integer)m_getOptions.get("syncPoint")).intValue();
                pmo.options                           |= ((Integer)m_putOptions.get("syncPoint")).intValue();
            }

            try {
                // This is the loop for the group
              while (true) {
                MQMessage tmpMessage   = new MQMessage();
                    tmpMessage.groupId                 = mqMessage.groupId;
                    m_queue.get(tmpMessage, gmo);
                    kxyMQSeriesMessage    mTmp            = getSegment(tmpMessage);

                    if (kxyServer.m_audit) {
                      Hashtable audit = new Hashtable<>();
                      audit.put("UID", m_backend.m_session.m_uid);
                      audit.put("Command", "DELETE");
                      audit.put("QM", m_backend.m_name);
                      audit.put("Q", m_name);
                        audit.put("MsgId", kxyEdit.toHexa(tmpMessage.messageId));
                        audit.put("CorrelId", kxyEdit.toHexa(tmpMessage.correlationId));

                        if (kxyServer.m_auditVerbose)
                            audit.put("MQMSG", tmpMessage);

                        kxyServer.logAudit(audit);
                    }

                    // Reset identification fields before putting the message again
                  int     nOffset   = tmpMessage.offset;
                  tmpMessage.offset                  = 0;
                    tmpMessage.groupId                 = MQC.MQGI_NONE;
                  tmpMessage.messageId               = MQC.MQMI_NONE;
                    tmpMessage.correlationId           = MQC.MQCI_NONE;

                    if (tmpMessage.messageSequenceNumber == mqMessage.messageSequenceNumber && nOffset == mqMessage.offset && mqMessage.messageFlags != MQC.MQMF_SEGMENTATION_ALLOWED) {
                        tmpMessage.clearMessage();
                        tmpMessage.messageSequenceNumber                  = 1;
                        int                        i                    = tmpMessage.messageFlags;
                        mqConnId.entireMessage(this);
                        mqConnId.write(tmpMessage, this);
                        tmpMessage.messageFlags                           = i;
                    }

            if (tmpMessage.userId == null || tmpMessage.userId.trim().equals("")) {
              tmpMessage.userId                 = m_backend.m_session.m_uid;
            }

                    fwdQueue.m_queue.put(tmpMessage, pmo);

                    if (kxyServer.m_audit) {
                      Hashtable audit = new Hashtable<>();
                      audit.put("UID", m_backend.m_session.m_uid);
                      audit.put("Command", "CREATE");
                      audit.put("QM", fwdQueue.m_backend.m_name);
                      audit.put("Q", fwdQueue.m_name);
                        audit.put("MsgId", kxyEdit.toHexa(tmpMessage.messageId));
                        audit.put("CorrelId", kxyEdit.toHexa(tmpMessage.correlationId));

                        if (kxyServer.m_auditVerbose)
                            audit.put("MQMSG", tmpMessage);

                        kxyServer.logAudit(audit);
                    }

                    // Update bound segment
                    if (mTmp != null) {
                      String     nID       = mTmp.m_remoteId;
                        mTmp.fromQueue(this);
                        mTmp.m_remoteId                                   = nID;
                        numRead++;
                    }
                  }
            } catch (MQException e) {
              if (e.reasonCode != 2033)
                throw kxyException.fill(e);
              else
                    updateGroupStatus(kxyEdit.toHexa(mqConnId.m_mqMessage.groupId), same? "UPD": "DEL");
            }
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitInt("forwardGroup", numRead);

        return numRead;
    }

    public kxyMessage decodeXML(Vector parsedMessage, kxyRPCBackend backend) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("decodeXML");

        kxyMQSeriesMessage           rc      = null;

        try {
            rc                                    = kxyMQSeriesMessage.decodeXML(parsedMessage, m_MDR, backend, this);
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitObject("decodeXML", rc);

        return rc;
    }

    public static Hashtable getControls(MQMessage msg) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("getControls(MQMessage)");

        Hashtable                             rc    = new Hashtable<>();

        try {
            if (msg != null) {
                if (msg.report != MQC.MQRO_NONE)
                    rc.put("report", msg.report + "");
                if (msg.messageType != MQC.MQMT_DATAGRAM)
                    rc.put("messageType", msg.messageType + "");
                if (msg.expiry != MQC.MQEI_UNLIMITED)
                    rc.put("expiry", msg.expiry + "");
                if (msg.feedback != MQC.MQFB_NONE)
                    rc.put("feedback", msg.feedback + "");
                if (msg.encoding != 273)
                    rc.put("encoding", msg.encoding + "");
                if (msg.characterSet != com.ibm.mq.constants.CMQC.MQCCSI_UNDEFINED)
                    rc.put("characterSet", msg.characterSet + "");
                if (msg.format != null && !msg.format.equals(MQC.MQFMT_NONE))
                    rc.put("format", msg.format);
                if (msg.priority != MQC.MQPRI_PRIORITY_AS_Q_DEF)
                    rc.put("priority", msg.priority + "");
                if (msg.persistence != MQC.MQPER_PERSISTENCE_AS_Q_DEF)
                    rc.put("persistence", msg.persistence + "");
                if (msg.backoutCount != 0)
                    rc.put("backoutCount", msg.backoutCount + "");
                if (msg.replyToQueueName != null && !msg.replyToQueueName.equals(""))
                    rc.put("replyToQueueName", msg.replyToQueueName);
                if (msg.replyToQueueManagerName != null && !msg.replyToQueueManagerName.equals(""))
                    rc.put("replyToQueueManagerName", msg.replyToQueueManagerName);
                if (msg.userId != null && !msg.userId.equals(""))
                    rc.put("userId", msg.userId);
                if (msg.applicationIdData != null && !msg.applicationIdData.equals(""))
                    rc.put("applicationIdData", msg.applicationIdData);
                if (msg.putApplicationType != 0)
                    rc.put("putApplicationType", msg.putApplicationType + "");
                if (msg.putApplicationName != null && !msg.putApplicationName.equals(""))
                    rc.put("putApplicationName", msg.putApplicationName);
                if (msg.applicationOriginData != null && !msg.applicationOriginData.equals(""))
                    rc.put("applicationOriginData", msg.applicationOriginData);
                if (msg.messageSequenceNumber != 1)
                    rc.put("messageSequenceNumber", msg.messageSequenceNumber + "");
                if (msg.offset != 0)
                    rc.put("offset", msg.offset + "");
              if (msg.messageFlags != 0) {
                    rc.put("messageFlags", msg.messageFlags + "");
                if ((msg.messageFlags & MQC.MQMF_LAST_SEGMENT) != 0)
                          rc.put("Segment", "last");
                    else if ((msg.messageFlags & MQC.MQMF_SEGMENT) != 0)
                              rc.put("Segment", "next");
                if ((msg.messageFlags & MQC.MQMF_LAST_MSG_IN_GROUP) != 0)
                          rc.put("Group", "last");
                    else if ((msg.messageFlags & MQC.MQMF_MSG_IN_GROUP) != 0)
                              rc.put("Group", "next");
                }
                if (msg.originalLength != -1)
                    rc.put("originalLength", msg.originalLength + "");
                if (msg.messageId != null && !bytesEqual(msg.messageId, MQC.MQMI_NONE))
                    rc.put("messageId", kxyEdit.toHexa(msg.messageId));
                if (msg.correlationId != null && !bytesEqual(msg.correlationId, MQC.MQCI_NONE))
                    rc.put("correlationId", kxyEdit.toHexa(msg.correlationId));
                if (msg.groupId != null && !bytesEqual(msg.groupId, MQC.MQGI_NONE))
                    rc.put("groupId", kxyEdit.toHexa(msg.groupId));
                if (msg.accountingToken != null && !bytesEqual(msg.accountingToken, MQC.MQACT_NONE))
                    rc.put("accountingToken", kxyEdit.toHexa(msg.accountingToken));
                if (msg.putDateTime != null)
                    rc.put("putDateTime", getPutDateTime(msg.putDateTime));
                rc.put("version", msg.getVersion() + "");
            }
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitObject("getControls(MQMessage)", rc);

        return rc;
    }

    public static Hashtable getHeader(MQMessage msg) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("getHeader");

        Hashtable                             rc    = new Hashtable<>();

        try {
            if (msg != null) {
                rc.put("report", msg.report + "");
            rc.put("messageType", msg.messageType + "");
            rc.put("expiry", msg.expiry + "");
            rc.put("feedback", msg.feedback + "");
            rc.put("encoding", msg.encoding + "");
            rc.put("characterSet", msg.characterSet + "");
                rc.put("format", msg.format);
                rc.put("priority", msg.priority + "");
                rc.put("persistence", msg.persistence + "");
                rc.put("backoutCount", msg.backoutCount + "");
                rc.put("replyToQueueName", msg.replyToQueueName);
                rc.put("replyToQueueManagerName", msg.replyToQueueManagerName);
                rc.put("userId", msg.userId);
                rc.put("applicationIdData", msg.applicationIdData);
                rc.put("putApplicationType", msg.putApplicationType + "");
                rc.put("putApplicationName", msg.putApplicationName);
                rc.put("applicationOriginData", msg.applicationOriginData);
                rc.put("messageSequenceNumber", msg.messageSequenceNumber + "");
                rc.put("offset", msg.offset + "");
                rc.put("messageFlags", msg.messageFlags + "");
                if (msg.messageId != null)
              rc.put("messageId", msg.messageId);
                rc.put("correlationId", msg.correlationId);
                rc.put("groupId", msg.groupId);
                rc.put("accountingToken", msg.accountingToken);
                if (msg.putDateTime != null)
                    rc.put("putDateTime", msg.putDateTime);
                rc.put("originalLength", msg.originalLength + "");
                rc.put("version", msg.getVersion() + "");
            }
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitObject("getHeader", rc);

        return rc;
    }

    public static void setHeader(Hashtable oControl, MQMessage msg, Vector override) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("setHeader");

        try {
            if (msg != null) {
                if (override == null || override.contains("report"))
                    msg.report                            = Integer.parseInt((String)oControl.get("report"));
                if (override == null || override.contains("messageType"))
                    msg.messageType                       = Integer.parseInt((String)oControl.get("messageType"));
                if (override == null || override.contains("expiry"))
                    msg.expiry                            = Integer.parseInt((String)oControl.get("expiry"));
                if (override == null || override.contains("feedback"))
                    msg.feedback                          = Integer.parseInt((String)oControl.get("feedback"));
                if (override == null || override.contains("encoding"))
                    msg.encoding                          = Integer.parseInt((String)oControl.get("encoding"));
                if (override == null || override.contains("characterSet"))
                    msg.characterSet                      = Integer.parseInt((String)oControl.get("characterSet"));
                if (override == null || override.contains("format"))
                    msg.format                            = (String)oControl.get("format");
                if (override == null || override.contains("priority"))
                    msg.priority                          = Integer.parseInt((String)oControl.get("priority"));
                if (override == null || override.contains("persistence"))
                    msg.persistence                       = Integer.parseInt((String)oControl.get("persistence"));
                if (override == null || override.contains("backoutCount"))
                    msg.backoutCount                      = Integer.parseInt((String)oControl.get("backoutCount"));
                if (override == null || override.contains("replyToQueueName"))
                    msg.replyToQueueName                  = (String)oControl.get("replyToQueueName");
                if (override == null || override.contains("replyToQueueManagerName"))
                    msg.replyToQueueManagerName           = (String)oControl.get("replyToQueueManagerName");

                if (override == null || override.contains("userId"))
                    msg.userId                            = (String)oControl.get("userId");
                if (override == null || override.contains("applicationIdData"))
                    msg.applicationIdData                 = (String)oControl.get("applicationIdData");
                if (override == null || override.contains("putApplicationType"))
                    msg.putApplicationType                = Integer.parseInt((String)oControl.get("putApplicationType"));
                if (override == null || override.contains("putApplicationName"))
                    msg.putApplicationName                = (String)oControl.get("putApplicationName");
                if (override == null || override.contains("applicationOriginData"))
                    msg.applicationOriginData             = (String)oControl.get("applicationOriginData");
                if (override == null || override.contains("messageSequenceNumber"))
                    msg.messageSequenceNumber             = Integer.parseInt((String)oControl.get("messageSequenceNumber"));
                if (override == null || override.contains("offset"))
                    msg.offset                            = Integer.parseInt((String)oControl.get("offset"));
                if (override == null || override.contains("messageFlags"))
                    msg.messageFlags                      = Integer.parseInt((String)oControl.get("messageFlags"));
                if (override == null || override.contains("messageId"))
                    msg.messageId                         = (byte[])oControl.get("messageId");
                if (override == null || override.contains("correlationId"))
                    msg.correlationId                     = (byte[])oControl.get("correlationId");
                if (override == null || override.contains("groupId"))
                    msg.groupId                           = (byte[])oControl.get("groupId");
                if (override == null || override.contains("accountingToken"))
                    msg.accountingToken                   = (byte[])oControl.get("accountingToken");
                if (override == null || override.contains("putDateTime"))
                    msg.putDateTime                       = (GregorianCalendar)oControl.get("putDateTime");
                if (override == null || override.contains("version"))
                    msg.setVersion(Integer.parseInt((String)oControl.get("version")));
                if (override == null || override.contains("originalLength")) {
                    try {
                        msg.originalLength                    = Integer.parseInt((String)oControl.get("originalLength"));
                    } catch (Throwable ex) {}
                }
            }
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("setHeader");
    }
    
    public static Hashtable getControls(MQMessage msg, Vector displayHeader) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("getControls(MQMessage, Vector)");

        Hashtable                             rc    = new Hashtable<>();

        try {
            if (msg != null) {
                if (displayHeader == null || displayHeader.contains("report"))
                    rc.put("report", msg.report + "");
                if (displayHeader == null || displayHeader.contains("messageType"))
                    rc.put("messageType", msg.messageType + "");
                if (displayHeader == null || displayHeader.contains("expiry"))
                    rc.put("expiry", msg.expiry + "");
                if (displayHeader == null || displayHeader.contains("feedback"))
                    rc.put("feedback", msg.feedback + "");
                if (displayHeader == null || displayHeader.contains("encoding"))
                    rc.put("encoding", msg.encoding + "");
                if (displayHeader == null || displayHeader.contains("characterSet"))
                    rc.put("characterSet", msg.characterSet + "");
                if (displayHeader == null || displayHeader.contains("format"))
                    rc.put("format", msg.format);
                if (displayHeader == null || displayHeader.contains("priority"))
                    rc.put("priority", msg.priority + "");
                if (displayHeader == null || displayHeader.contains("persistence"))
                    rc.put("persistence", msg.persistence + "");
                if (displayHeader == null || displayHeader.contains("backoutCount"))
                    rc.put("backoutCount", msg.backoutCount + "");
                if (displayHeader == null || displayHeader.contains("replyToQueueName"))
                    rc.put("replyToQueueName", msg.replyToQueueName);
                if (displayHeader == null || displayHeader.contains("replyToQueueManagerName"))
                    rc.put("replyToQueueManagerName", msg.replyToQueueManagerName);
                if (displayHeader == null || displayHeader.contains("userId"))
                    rc.put("userId", msg.userId);
                if (displayHeader == null || displayHeader.contains("applicationIdData"))
                    rc.put("applicationIdData", msg.applicationIdData);
                if (displayHeader == null || displayHeader.contains("putApplicationType"))
                    rc.put("putApplicationType", msg.putApplicationType + "");
                if (displayHeader == null || displayHeader.contains("putApplicationName"))
                    rc.put("putApplicationName", msg.putApplicationName);
                if (displayHeader == null || displayHeader.contains("applicationOriginData"))
                    rc.put("applicationOriginData", msg.applicationOriginData);
                if (displayHeader == null || displayHeader.contains("messageSequenceNumber"))
                    rc.put("messageSequenceNumber", msg.messageSequenceNumber + "");
                if (displayHeader == null || displayHeader.contains("offset"))
                    rc.put("offset", msg.offset + "");
                if (displayHeader == null || displayHeader.contains("messageFlags")) {
                    rc.put("messageFlags", msg.messageFlags + "");
                    if ((msg.messageFlags & MQC.MQMF_LAST_SEGMENT) != 0)
                      rc.put("Segment", "last");
                    else if ((msg.messageFlags & MQC.MQMF_SEGMENT) != 0)
                          rc.put("Segment", "next");
                    if ((msg.messageFlags & MQC.MQMF_LAST_MSG_IN_GROUP) != 0)
                              rc.put("Group", "last");
                        else if ((msg.messageFlags & MQC.MQMF_MSG_IN_GROUP) != 0)
                                  rc.put("Group", "next");
                }
                if (displayHeader == null || displayHeader.contains("originalLength"))
                    rc.put("originalLength", msg.originalLength + "");
                if (displayHeader == null || displayHeader.contains("messageId"))
                    rc.put("messageId", kxyEdit.toHexa(msg.messageId));
                if (displayHeader == null || displayHeader.contains("correlationId"))
                    rc.put("correlationId", kxyEdit.toHexa(msg.correlationId));
                if (displayHeader == null || displayHeader.contains("groupId"))
                    rc.put("groupId", kxyEdit.toHexa(msg.groupId));
                if (displayHeader == null || displayHeader.contains("accountingToken"))
                    rc.put("accountingToken", kxyEdit.toHexa(msg.accountingToken));
                if (msg.putDateTime != null && (displayHeader == null || displayHeader.contains("putDateTime")))
                    rc.put("putDateTime", getPutDateTime(msg.putDateTime));
                if (displayHeader == null || displayHeader.contains("version"))
                    rc.put("version", msg.getVersion() + "");
            }
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitObject("getControls(MQMessage, Vector)", rc);

        return rc;
    }

    public static String getHexaValue(Hashtable argDict) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("getHexaValue");

        String                                rc          = null;

        try {
            String                                tmpString   = (String)argDict.get("CCSID");
            int                                   CCSID;
            if (tmpString != null)
              CCSID                         = Integer.parseInt(tmpString);
            else
                throw kxyException.format("KXY_ERR_OPTION", "CCSID");

            tmpString                             = (String)argDict.get("Value");
            if (tmpString == null)
                throw kxyException.format("KXY_ERR_OPTION", "Value");

            tmpString                             = tmpString.replace("&#13", "\r");
            MQMessage         tmpMessage  = new MQMessage();
            tmpMessage.characterSet               = CCSID;
            tmpMessage.writeString(tmpString);

            // Regardless of the CCSID, we want to return the entire content of the original string
          int     size      = tmpMessage.getDataOffset();
            tmpMessage.seek(0);
            byte[]                       tmpByte     = new byte[size];
            tmpMessage.readFully(tmpByte);
            rc                                    = kxyEdit.toHexa(tmpByte);
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitString("getHexaValue", rc);

        return rc;
    }

   public static void locateLineBytesPos (byte[]  outBytes, int chkPos)
   {
      iStartPos = (chkPos-1)*offSet;
      //check last line position and set end position for the line
      iEndPos = (chkPos*offSet)-1;

      if (iEndPos+1 > outBytes.length)
      {
        iPadSpaceCnt = (iEndPos+1) - outBytes.length; //spaces cnt to pad in last line
        iEndPos = outBytes.length-1;
      }
   }
  
   public static void padSpaces()
   {
      while (iPadSpaceCnt > 0)
      {
         m_strB.append(" ");
         iPadSpaceCnt--;
      }
   }

   public static String replaceNonPrintableChar(String myStr)
   {
       return myStr.replaceAll("[^\\x20-\\x7E]", ".");
   }
 
   public static void appendHexText(String hexStr, byte[] outBytes, int strPos)
   {
      locateLineBytesPos(outBytes, strPos);
      for (int i = iStartPos; i <= iEndPos; i++)
      {
         m_strB.append(hexStr.charAt(i*2));
         m_strB.append(hexStr.charAt(i*2+1));
      }
      if (iPadSpaceCnt > 0)
      {
         iPadSpaceCnt = iPadSpaceCnt*2; // double bytes for padding
         padSpaces();
      }
   }
 
   public static void appendAsciiText(byte[] outBytes, int strPos)
   {
      locateLineBytesPos(outBytes, strPos);
      String rawStr = ""; //raw text strings
      m_strB.append("  |");
      for (int i = iStartPos; i <= iEndPos; i++)
      {
          if ((outBytes[i] >=0) && (outBytes[i] <= 255))
           rawStr +=String.format("%c", outBytes[i]);
          else rawStr +=".";
      }
      rawStr = replaceNonPrintableChar(rawStr);
      m_strB.append(rawStr);
      if (iPadSpaceCnt > 0)
      {
         padSpaces();
      }
      m_strB.append("|\r\n");
   }

   public static synchronized String DumpHex(byte[] outBytes, String strText)
   {
      String strPosText="";
      int strLenInLines = (int) Math.ceil(outBytes.length/(offSet*1.0));
      System.out.println("lines="+strLenInLines);
      m_strB.setLength(0);
      for (int i = 1; i <= strLenInLines; i++)
      {
          strPosText = String.format("%08x  -  ", (i-1)*offSet);
          m_strB.append(strPosText);
          appendHexText(strText, outBytes, i);
          appendAsciiText(outBytes, i);
      }
      return m_strB.toString();
   }

  public static String getHexaValueDump(Hashtable argDict) throws kxyException {
    if (m_Ras1.isOn())
      m_Ras1.Entry("getHexaValueDump");

    String rc = null;

    try {
      int CCSID;
      String tmpString = null;

      tmpString         = (String)argDict.get("CCSID");
      if (tmpString != null)
        CCSID            = Integer.parseInt(tmpString);
      else
        throw kxyException.format("KXY_ERR_OPTION", "CCSID");

      tmpString         = (String)argDict.get("Value");
      if (tmpString == null)
        throw kxyException.format("KXY_ERR_OPTION", "Value");

      tmpString         = tmpString.replace("&#13", "\r");
      MQMessage tmpMessage  = new MQMessage();
      tmpMessage.characterSet                    = CCSID;
      tmpMessage.writeString(tmpString);

      // Regardless of the CCSID, we want to return the entire content of the original string
      int size           = tmpMessage.getDataOffset();
      tmpMessage.seek(0);
      byte tmpByte[]     = new byte[size];
      tmpMessage.readFully(tmpByte);
      rc                 = DumpHex(tmpByte, kxyEdit.toHexa(tmpByte));
    } catch (Throwable e) {
      throw kxyException.fill(e);
    }

    if (m_Ras1.isOn())
      m_Ras1.ExitString("getHexaValueDump", rc);

    return rc;
  }
  
	public static String getTextValue(Hashtable argDict) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("getTextValue");

		String rc = null;

		try {
			String tmpString = (String)argDict.get("CCSID");
			int CCSID;
			if (tmpString != null)
				CCSID = Integer.parseInt(tmpString);
			else
				throw kxyException.format("KXY_ERR_OPTION", "CCSID");

			tmpString = (String)argDict.get("Value");
			if (tmpString == null)
				throw kxyException.format("KXY_ERR_OPTION", "Value");

			byte[] tmpByte = kxyEdit.fromHexa(tmpString); // Convert the hexadecimal string back to bytes
			// Create the temporary MQMessage
			MQMessage tmpMessage = new MQMessage();
			tmpMessage.characterSet = CCSID;
			tmpMessage.write(tmpByte);
			tmpMessage.seek(0);
			// Read the entire string
			int size = tmpByte.length; // Try reading for this size
			StringBuffer buffer = new StringBuffer(size);
			try {
				rc = readString(tmpMessage, size);
				argDict.put("Type", "Text");
				try
				{
					KxmMessage resp = kxyXML.createXml("Response");
					resp.getField("Value").set(rc);
				}
				catch (Throwable ex2)
				{
					rc = tmpString;
					argDict.put("Type", "Hexa");
				}
					
			} catch (Throwable ex) {
				// Recording the exception
				kxyException.trace(ex);
				// Bail out and return original data
				rc = tmpString;
				argDict.put("Type", "Hexa");
			}
		} catch (Throwable e) {
			throw kxyException.fill(e);
		}

		if (m_Ras1.isOn())
			m_Ras1.ExitString("getTextValue", rc);

		return rc;
	}
  
    public static String getTextValue(byte[] dataArray, int CCSID) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("getTextValue");

        String                                rc            = null;

        try {
            MQMessage         tmpMessage    = new MQMessage();
            tmpMessage.characterSet               = CCSID;
            // Create the temporary MQMessage to be able to read the string as a mqmessage
            tmpMessage.write(dataArray);
            tmpMessage.seek(0);
            // Read the entire string
            int               size          = dataArray.length; // Try reading for this size
                rc = readString(tmpMessage, size);
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitString("getTextValue", rc);

        return rc;
    }
  
    public static String readString(MQMessage tmpMessage, int size) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("readString");

        String                                rc            = null;

        try {
            // Reset only if it's in the list
            if (kxyServer.m_ccsid.contains(tmpMessage.characterSet + ""))
              {
              StringBuffer            buffer            = new StringBuffer(size);
              int               lastCurrent       = tmpMessage.getDataOffset();
              int               finalPosition     = lastCurrent + size;
              int               readSize          = size;
              while (tmpMessage.getDataOffset() < finalPosition) {
                    try {
                        // Try reading the string
                        String            input         = tmpMessage.readString(readSize);
                        if (tmpMessage.getDataOffset() > finalPosition || input.length() > tmpMessage.getDataOffset() - lastCurrent)
                            throw new EOFException();
                        buffer.append(input);
                        lastCurrent                       = tmpMessage.getDataOffset();
                  } catch (EOFException ex) {
                    // Looks like we read too much
                    // Rewind and try reducing string length
                    tmpMessage.seek(lastCurrent);
                  if (readSize > 1)
                  {
                    readSize                          = readSize/2;
                    if (readSize > finalPosition - lastCurrent)
                      readSize                      = finalPosition - lastCurrent;
                  }
                  else
                    throw ex;
                }
                catch (Throwable ex) {
                  throw kxyException.fill(ex);
                }
              }
              rc                                    = buffer.substring(0);
              }
              else
                    rc                                    = tmpMessage.readString(size);
        } catch (Throwable e) {
            // Trace error
            kxyException.trace(e);
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitString("readString", rc);

        return rc;
    }

    public static String readFullyString(MQMessage tmpMessage, int size) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("readFullyString");

        String                                rc            = null;

        try {
            // Regardless of the CCSID, we want to return the entire content of the original string
          StringBuffer            buffer        = new StringBuffer(size);
            int               lastCurrent   = tmpMessage.getDataOffset();
            int               finalPosition = lastCurrent + size;
            int               readSize      = size;
            while (tmpMessage.getDataOffset() < finalPosition) {
                try {
                    // Try reading the string
                    String            input         = tmpMessage.readString(readSize);
                    if (input.length() > tmpMessage.getDataOffset() - lastCurrent)
                        throw new EOFException();
                    buffer.append(input);
                    lastCurrent                           = tmpMessage.getDataOffset();
                } catch (EOFException ex) {
                    // Looks like we read too much
                    // Rewind and try reducing string length
                    tmpMessage.seek(lastCurrent);
                    if (readSize > 1) {
                        readSize                              = readSize/2;
                        if (readSize > finalPosition - lastCurrent)
                          readSize                      = finalPosition - lastCurrent;
                    }
                    else {
                    // Record flow and return what we got up to this point
                    if (kxyServer.m_trace)
                        kxyServer.m_stderr.println("Read " + lastCurrent + " characters, unread bytes: " + (finalPosition - lastCurrent));
                    break;
                    }
                }
                catch (Throwable ex) {
                if (kxyServer.m_trace)
                  kxyServer.m_stderr.println("Read " + lastCurrent + " characters, unread bytes: " + (finalPosition - lastCurrent));
                break;
                }
            }
            rc                                    = buffer.substring(0);
        } catch (Throwable e) {
            // Trace error
            kxyException.trace(e);
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitString("readFullyString", rc);

        return rc;
    }

    public static String validateTextValue(int           CCSID,
                                                        byte[]        dataArray) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("validateTextValue");

      String                                str           = null;

        try {
            if (kxyServer.m_trace)
                kxyServer.m_stderr.println("Converting with Java to UTF-8");
            str                                   = new String(dataArray, "UTF-8");

            // Compare resulted string size with source size as pretty good indication of data inconsistency
            if (str.getBytes("UTF-8").length != dataArray.length) {
                if (kxyServer.m_trace)
                    kxyServer.m_stderr.println("Failure due to length differences");
                str                                   = null;
            }
            if (str != null) {
                try {
                    KxmMessage        tmpXml        = kxyXML.createXml("Response");
                    KxmField          field         = tmpXml.getField("Value");
                    field.set(str);
                    if (kxyServer.m_trace)
                        kxyServer.m_stderr.println("Resulted string length: " + str.length() + ", resulted string: " + str);
                } catch (Throwable ex) {
                  str                                   = null;
                    if (kxyServer.m_trace)
                        kxyServer.m_stderr.println("Failure due to kxm string assignment");
                }
            }
        } catch (Throwable e) {
            // Trace error
            kxyException.trace(e);
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitString("validateTextValue", str);

        return str;
    }

    public static boolean bytesEqual(byte[] b1, byte[] b2) {
        if (m_Ras1.isOn())
            m_Ras1.Entry("bytesEqual");

        boolean                               rc    = true;

        if (b1.length == b2.length) {
            for (int i = 0; i < b1.length; i++) {
                if (b1[i] != b2[i]) {
                    rc                                    = false;
                    break;
                }
            }
        }
        else
            rc                                    = false;

        if (m_Ras1.isOn())
            m_Ras1.ExitBoolean("bytesEqual", rc);

        return rc;
    }

    public static String getControl(String control, MQMessage msg) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("getControl");

        String                                rc            = null;

        try {
            if (msg != null) {
                if (control != null) {
                    if (control.equals("report"))
                        rc                                    = msg.report + "";
                    else if (control.equals("messageType"))
                             rc                                    = msg.messageType + "";
                         else if (control.equals("expiry"))
                                rc                                    = msg.expiry + "";
                           else if (control.equals("feedback"))
                                    rc                                    = msg.feedback + "";
                                else if (control.equals("encoding"))
                                            rc                                    = msg.encoding + "";
                                     else if (control.equals("characterSet"))
                                                rc                                    = msg.characterSet + "";
                                     else if (control.equals("format"))
                                        rc                                    = msg.format;
                                  else if (control.equals("priority"))
                                    rc                                    = msg.priority + "";
                                else if (control.equals("persistence"))
                                        rc                                    = msg.persistence + "";
                            else if (control.equals("messageId"))
                                    rc                                    = new String(msg.messageId);
                            else if (control.equals("correlationId"))
                                      rc                                    = new String(msg.correlationId);
                    else if (control.equals("backoutCount"))
                              rc                                    = msg.backoutCount + "";
                    else if (control.equals("replyToQueueName"))
                              rc                                    = msg.replyToQueueName;
                    else if (control.equals("replyToQueueManagerName"))
                              rc                                    = msg.replyToQueueManagerName;
                    else if (control.equals("userId"))
                              rc                                    = msg.userId;
                    else if (control.equals("accountingToken"))
                              rc                                    = new String(msg.accountingToken);
                    else if (control.equals("applicationIdData"))
                              rc                                    = msg.applicationIdData;
                    else if (control.equals("putApplicationType"))
                              rc                                    = msg.putApplicationType + "";
                    else if (control.equals("putApplicationName"))
                              rc                                    = msg.putApplicationName;
                    else if (control.equals("putDateTime"))
                              rc                                    = getPutDateTime(msg.putDateTime);
                    else if (control.equals("applicationOriginData"))
                              rc                                    = msg.applicationOriginData;
                    else if (control.equals("groupId"))
                              rc                                    = new String(msg.groupId);
                    else if (control.equals("messageSequenceNumber"))
                              rc                                    = msg.messageSequenceNumber + "";
                    else if (control.equals("offset"))
                              rc                                    = msg.offset + "";
                    else if (control.equals("messageFlags"))
                              rc                                    = msg.messageFlags + "";
                    else if (control.equals("originalLength"))
                              rc                                    = msg.originalLength + "";
                    else if (control.equals("version"))
                              rc                                    = msg.getVersion() + "";
                }
            }
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitString("getControl", rc);

        return rc;
    }

    public static void setControls(MQMessage msg, Hashtable controls) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("setControls");

      Enumeration                           e     = controls.keys();
        String                                key   = "";

        try {
            while (e.hasMoreElements()) {
              key                                   = (String)e.nextElement();
                if (key.equals("report"))
                  msg.report                            = Integer.parseInt((String)controls.get(key));
                else if (key.equals("messageType"))
                          msg.messageType                       = Integer.parseInt((String)controls.get(key));
                      else if (key.equals("expiry"))
                                msg.expiry                            = Integer.parseInt((String)controls.get(key));
                          else if (key.equals("feedback"))
                                            msg.feedback                          = Integer.parseInt((String)controls.get(key));
                          else if (key.equals("encoding"))
                                            msg.encoding                          = Integer.parseInt((String)controls.get(key));
                            else if (key.equals("characterSet"))
                                            msg.characterSet                      = Integer.parseInt((String)controls.get(key));
                      else if (key.equals("format"))
                                        msg.format                            = valueOf((String)controls.get(key), 8);
                    else if (key.equals("priority"))
                              msg.priority                          = Integer.parseInt((String)controls.get(key));
                    else if (key.equals("persistence"))
                        msg.persistence                       = Integer.parseInt((String)controls.get(key));
                    else if (key.equals("messageId"))
                        msg.messageId                         = kxyEdit.fromHexa(valueOf((String)controls.get(key), 48));
                    else if (key.equals("correlationId"))
                        msg.correlationId                     = kxyEdit.fromHexa(valueOf((String)controls.get(key), 48));
                    else if (key.equals("backoutCount"))
                        msg.backoutCount                      = Integer.parseInt((String)controls.get(key));
                    else if (key.equals("replyToQueueName"))
                        msg.replyToQueueName                  = valueOf((String)controls.get(key), 48);
                    else if (key.equals("replyToQueueManagerName"))
                        msg.replyToQueueManagerName           = valueOf((String)controls.get(key), 48);
                    else if (key.equals("userId"))
                        msg.userId                            = valueOf((String)controls.get(key), 12);
                    else if (key.equals("accountingToken"))
                        msg.accountingToken                   = kxyEdit.fromHexa(valueOf((String)controls.get(key), 64));
                    else if (key.equals("applicationIdData"))
                        msg.applicationIdData                 = valueOf((String)controls.get(key), 32);
                    else if (key.equals("putApplicationType"))
                        msg.putApplicationType                = Integer.parseInt((String)controls.get(key));
                    else if (key.equals("putApplicationName"))
                        msg.putApplicationName                = valueOf((String)controls.get(key), 28);
                    else if (key.equals("putDateTime"))
                        msg.putDateTime                       = getGregorianCalender((String)controls.get(key));
                    else if (key.equals("applicationOriginData"))
                        msg.applicationOriginData             = valueOf((String)controls.get(key), 4);
                    else if (key.equals("groupId"))
                        msg.groupId                           = kxyEdit.fromHexa(valueOf((String)controls.get(key), 48));
                    else if (key.equals("messageSequenceNumber"))
                        msg.messageSequenceNumber             = Integer.parseInt((String)controls.get(key));
                    else if (key.equals("offset"))
                        msg.offset                            = Integer.parseInt((String)controls.get(key));
                    else if (key.equals("messageFlags"))
                        msg.messageFlags                      = Integer.parseInt((String)controls.get(key));
                    else if (key.equals("Group")) {
                        if (((String)controls.get(key)).equalsIgnoreCase("last"))
                            msg.messageFlags                      |= MQC.MQMF_LAST_MSG_IN_GROUP;
                        else
                        msg.messageFlags                      |= MQC.MQMF_MSG_IN_GROUP;
                    }
                    else if (key.equals("Segment")) {
                        if (((String)controls.get(key)).equalsIgnoreCase("last"))
                            msg.messageFlags                      |= MQC.MQMF_LAST_SEGMENT;
                        else
                        msg.messageFlags                      |= MQC.MQMF_SEGMENT;
                    }
                    else if (key.equals("originalLength"))
                        msg.originalLength                    = Integer.parseInt((String)controls.get(key));
                    else if (key.equals("version"))
                        msg.setVersion(Integer.parseInt((String)controls.get(key)));
            }
        } catch (Throwable ex) {
            throw kxyException.format("KXY_ERR_HEADER_VALUE",
                                      key,
                                      (String)controls.get(key)).set(ex);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("setControls");
    }

    public static String getPutDateTime(GregorianCalendar time) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("getPutDateTime");

        String                                rc            = "";
      int                                   num;

        try {
            rc                                    = time.get(Calendar.YEAR) + "/";
            num                                   = time.get(Calendar.MONTH) + 1;
            if (num < 10)
              rc                                    += "0";
            rc                                    += num + "/";
        num                                   = time.get(Calendar.DATE);
            if (num < 10)
              rc                                    += "0";
            rc                                    += num + " ";
        num                                   = time.get(Calendar.HOUR_OF_DAY);
            if (num < 10)
              rc                                    += "0";
            rc                                    += num + ":";
            num                                   = time.get(Calendar.MINUTE);
            if (num < 10)
                rc                                    += "0";
            rc                                    += num + ":";
            num                                   = time.get(Calendar.SECOND);
            if (num < 10)
              rc                                    += "0";
            rc                                    += num + ":";
            num                                   = time.get(Calendar.MILLISECOND);
            if (num < 10)
              rc                                    += "0";
          if (num < 100)
                rc                                    += "0";
            rc                                    += num;
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitString("getPutDateTime", rc);

        return rc;
    }

    public static GregorianCalendar getGregorianCalender(String controls) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("getGregorianCalender");

      GregorianCalendar rc   = null;

        try {
            rc                                    = new GregorianCalendar();
            StringTokenizer st                              = new StringTokenizer(controls, " /:");
          if (st.hasMoreTokens())
              rc.set(GregorianCalendar.YEAR, Integer.parseInt(st.nextToken()));
          if (st.hasMoreTokens())
              rc.set(GregorianCalendar.MONTH, Integer.parseInt(st.nextToken()) - 1);
          if (st.hasMoreTokens())
              rc.set(GregorianCalendar.DATE, Integer.parseInt(st.nextToken()));
          if (st.hasMoreTokens())
              rc.set(GregorianCalendar.HOUR_OF_DAY, Integer.parseInt(st.nextToken()));
          if (st.hasMoreTokens())
              rc.set(GregorianCalendar.MINUTE, Integer.parseInt(st.nextToken()));
          if (st.hasMoreTokens())
              rc.set(GregorianCalendar.SECOND, Integer.parseInt(st.nextToken()));
            if (st.hasMoreTokens())
              rc.set(GregorianCalendar.MILLISECOND, Integer.parseInt(st.nextToken()));
        } catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitObject("getGregorianCalender", rc);

        return rc;
    }

    public static void init() {
        if (m_Ras1.isOn())
            m_Ras1.Entry("init");

        if (m_openOptions == null) {
            // MQ open options - constant in MQC
            m_openOptions                       = new Hashtable<>();

          m_openOptions.put("browse", new Integer(0x00000008));
          m_openOptions.put("get", new Integer(0x00000001));
          m_openOptions.put("getShared", new Integer(0x00000002));
          m_openOptions.put("getExclusive", new Integer(0x00000004));
          m_openOptions.put("put", new Integer(0x00000010));
            m_openOptions.put("inquire", new Integer(0x00000020));
            m_openOptions.put("setAttributes", new Integer(0x00000040));
            m_openOptions.put("saveContext", new Integer(0x00000080));
            m_openOptions.put("setIdentityContext", new Integer(0x00000400));
            m_openOptions.put("setAllContext", new Integer(0x00000800));
            m_openOptions.put("userAuthority", new Integer(0x00001000));
            m_openOptions.put("failIfQuiescing", new Integer(0x00002000));
            m_openOptions.put("defaultBinding", new Integer(0x00000000));
            m_openOptions.put("bindOnOpen", new Integer(0x00004000));
          m_openOptions.put("bindNotFixed", new Integer(0x00008000));
            m_openOptions.put("passContext", new Integer(0x00000200));
          m_openOptions.put("passIdentityContext", new Integer(0x00000100));

            // MQ get message options - constant in MQC
            m_getOptions                        = new Hashtable<>();

          m_getOptions.put("none", new Integer(0x00000000));
          m_getOptions.put("wait", new Integer(0x00000001));
          m_getOptions.put("noWait", new Integer(0x00000000));
          m_getOptions.put("syncPoint", new Integer(0x00000002));
          m_getOptions.put("noSyncPoint", new Integer(0x00000004));
            m_getOptions.put("peekFirst", new Integer(0x00000010));
            m_getOptions.put("peekNext", new Integer(0x00000020));
            m_getOptions.put("peek", new Integer(0x00000800));
            m_getOptions.put("get", new Integer(0x00000100));
            m_getOptions.put("lock", new Integer(0x00000200));
            m_getOptions.put("unlock", new Integer(0x00000400));
            m_getOptions.put("allowTruncation", new Integer(0x00000040));
            m_getOptions.put("failIfQuiescing", new Integer(0x00002000));
            m_getOptions.put("convert", new Integer(0x00004000));
            m_getOptions.put("syncPointIfPersistent", new Integer(0x00001000));
            m_getOptions.put("skipBackout", new Integer(0x00000080));
            m_getOptions.put("logicalOrder", new Integer(0x00008000));
          m_getOptions.put("completeLogical", new Integer(0x00010000));
          m_getOptions.put("allMessagesAvailable", new Integer(0x00020000));
            m_getOptions.put("allSegmentsAvailable", new Integer(0x00040000));

            // MQ match options - constant in MQC
            m_matchOptions                      = new Hashtable<>();

          m_matchOptions.put("messageId", new Integer(0x00000001));
            m_matchOptions.put("correlationId", new Integer(0x00000002));
            m_matchOptions.put("groupId", new Integer(0x00000004));
            m_matchOptions.put("messageSequenceNumber", new Integer(0x00000008));
            m_matchOptions.put("none", new Integer(0x00000000));

            // MQ Group Status for MQMessage - constant in MQC
            m_groupStatus                       = new Hashtable<>();

            m_groupStatus.put("notInGroup", new Integer(0x00000020));
            m_groupStatus.put("messageInGroup", new Integer(0x00000047));
            m_groupStatus.put("lastMessageInGroup", new Integer(0x0000004C));

            // MQ Segment Status for MQMessage - constant in MQC
        m_segmentStatus                     = new Hashtable<>();

          m_segmentStatus.put("notSegment", new Integer(0x00000020));
          m_segmentStatus.put("segment", new Integer(0x00000053));
          m_segmentStatus.put("lastSegment", new Integer(0x0000004C));

            // MQ Segmentation for MQMessage - constant in MQC
            m_segmentation                      = new Hashtable<>();

          m_segmentation.put("inhibited", new Integer(0x00000020));
            m_segmentation.put("allowed", new Integer(0x00000041));

            // MQ Put Message Options - constant in MQC
            m_putOptions                        = new Hashtable<>();

          m_putOptions.put("syncPoint", new Integer(0x00000002));
            m_putOptions.put("noSyncPoint", new Integer(0x00000004));
            m_putOptions.put("noContext", new Integer(0x00004000));
            m_putOptions.put("defaultContext", new Integer(0x00000020));
            m_putOptions.put("setIdentityContext", new Integer(0x00000400));
            m_putOptions.put("setAllContext", new Integer(0x00000800));
            m_putOptions.put("failIfQuiescing", new Integer(0x00002000));
            m_putOptions.put("newMessageId", new Integer(0x00000040));
            m_putOptions.put("newCorrelationId", new Integer(0x00000080));
            m_putOptions.put("logicalOrder", new Integer(0x00008000));
            m_putOptions.put("none", new Integer(0x00000000));
            m_putOptions.put("passIdentityContext", new Integer(0x00000100));
            m_putOptions.put("passContext", new Integer(0x00000200));

            // MQ Record Fields
            m_recordFields                      = new Hashtable<>();

          m_recordFields.put("messageId", new Integer(0x00000001));
            m_recordFields.put("correlationId", new Integer(0x00000002));
            m_recordFields.put("groupId", new Integer(0x00000004));
            m_recordFields.put("feedback", new Integer(0x00000008));
            m_recordFields.put("accountingToken", new Integer(0x00000010));
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("init");
    }

  public static KxmMessage getMQMD(MQMessage m)      throws kxyException {
    if (m_Ras1.isOn())
      m_Ras1.Entry("getMQMD");

    KxmMessage rc;

    try {
      KxmMessage mQMD = new KxmMessage(":CandleInternal.MessageEditor:MQMD", 16);

      mQMD.getField("report").set(m.report);
      mQMD.getField("messageType").set(m.messageType);
      mQMD.getField("expiry").set(m.expiry);
      mQMD.getField("feedback").set(m.feedback);
      mQMD.getField("encoding").set(m.encoding);
      mQMD.getField("characterSet").set(m.characterSet);
      mQMD.getField("format").set(m.format);
      mQMD.getField("priority").set(m.priority);
      mQMD.getField("persistence").set(m.persistence);
      mQMD.getField("messageId").set(m.messageId);
      mQMD.getField("correlationId").set(m.correlationId);
      mQMD.getField("backoutCount").set(m.backoutCount);
      mQMD.getField("replyToQueueName").set(m.replyToQueueName);
      mQMD.getField("replyToQueueManagerName").set(m.replyToQueueManagerName);
      mQMD.getField("userId").set(m.userId);
      mQMD.getField("accountingToken").set(m.accountingToken);
      mQMD.getField("applicationIdData").set(m.applicationIdData);
      mQMD.getField("putApplicationType").set(m.putApplicationType);
      mQMD.getField("putApplicationName").set(m.putApplicationName);
      mQMD.getField("putDateTime").set(getPutDateTime(m.putDateTime));
      mQMD.getField("applicationOriginData").set(m.applicationOriginData);
      mQMD.getField("groupId").set(m.groupId);
      mQMD.getField("messageSequenceNumber").set(m.messageSequenceNumber);
      mQMD.getField("offset").set(m.offset);
      mQMD.getField("messageFlags").set(m.messageFlags);
      mQMD.getField("originalLength").set(m.originalLength);
      mQMD.getField("version").set(m.getVersion());

      rc = mQMD;
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }

    if (m_Ras1.isOn())
      m_Ras1.ExitObject("getMQMD", rc);

    return rc;
  }

    public int getCurrentDepth() throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("getCurrentDepth");

      int     size      = 0;

        try {
            size = m_queue.getCurrentDepth();
        } catch (Throwable e) {
            try {
                // Try the alias but don't worry if it fails
                if (m_queueType.equalsIgnoreCase("QALIAS")) {
                    Hashtable         tmpArgDict    = new Hashtable<>();
                    tmpArgDict.put("QName", m_targetQueue);
                    KxmMessage        tmpHashOID  = ((kxyMQSeriesConnection)m_backend).displayQueue(tmpArgDict);
                    KxmField          field       = tmpHashOID.getField("Queue.CURDEPTH");
                    String            tmpString   = field.getString();
                    size                            = Integer.parseInt(tmpString.trim());
                }
            } catch (Throwable ex) {}
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitInt("getCurrentDepth", size);

        return size;
    }

    public static String valueOf(String item, int len) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("valueOf");

        String                                rc            = item;

        try {
            if (item.length() > len)
                rc                                    = item.substring(0, len);
        } catch (Throwable e) {}

        if (m_Ras1.isOn())
            m_Ras1.ExitString("valueOf", rc);

        return rc;
    }

   public void updateGroupStatus(String rID, String mStatus)
      throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("updateGroupStatus");

        try {
          kxyMQSeriesMessage    mRef;
            for (int i = 0; i < m_peekedMessages.size(); i++) {
                mRef                                  = (kxyMQSeriesMessage)m_peekedMessages.get(i);
            if (mRef.m_mqMessage != null && kxyEdit.toHexa(mRef.m_mqMessage.groupId).equals(rID)) {
              mRef.m_pendingFlag                    = "1";
                mRef.m_pendingStatus                  = mStatus;
              }
            }
        } catch (Throwable e) {
            kxyException.trace(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitVoid("updateGroupStatus");
    }

    public kxyMQSeriesMessage getSegment(MQMessage mqMessage) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("getSegment");

        kxyMQSeriesMessage                   mRef    = null;

        try {
            for (int i = 0; i < m_peekedMessages.size(); i++) {
                mRef                                  = (kxyMQSeriesMessage)m_peekedMessages.get(i);

              if (mRef.m_mqMessage != null && kxyEdit.toHexa(mRef.m_mqMessage.groupId).equals(kxyEdit.toHexa(mqMessage.groupId))
            && mRef.m_mqMessage.messageSequenceNumber == mqMessage.messageSequenceNumber
            && mRef.m_mqMessage.offset == mqMessage.offset) {
                    mRef.m_mqMessage                      = mqMessage;
                    break;
                }

                mRef                                  = null;
            }
        } catch (Throwable e) {}

        if (m_Ras1.isOn())
            m_Ras1.ExitObject("getSegment", mRef);

        return mRef;
    }

    public static boolean matchHeader(MQMessage msg, String filter) throws kxyException {
        if (m_Ras1.isOn())
            m_Ras1.Entry("matchHeader");

        boolean               rc    = true;

        try {
          KxmMessage            objects = getMQMD(msg);

            // create a kxm bool condition and validate it
            if (kxyServer.m_trace)
                kxyServer.m_stderr.print("KxmBoolCond(:CandleInternal.MessageEditor:MQMD, " + filter + ")");

            // push up filters apply
            try {
                KxmBoolCond               cond        = new KxmBoolCond(":CandleInternal.MessageEditor:MQMD", filter);
                if (!cond.evaluate(objects))
                  rc                                    = false;
            } catch (Throwable ex) {
                rc                                    = false;
            }

            if (kxyServer.m_trace)
                kxyServer.m_stderr.println(", Result: " + rc + "\n");
        } catch (Throwable e) {
          kxyException.trace(e);
          throw kxyException.fill(e);
        }

        if (m_Ras1.isOn())
            m_Ras1.ExitBoolean("matchHeader", rc);

        return rc;
    }

  private boolean isMQHeaderLibAvailable() {
    boolean                   rc    = false;

    try {
      Class.forName("com.ibm.mq.headers.MQHeader");
      Class.forName("com.ibm.mq.headers.MQHeaderList");
      rc                                        = true;
    } catch (ClassNotFoundException ex) {
      ex.printStackTrace();
    }

    return rc;
  }
  

  private KxyXMLConvertor getAvailableKxyXMLConvertor() {
    return (isMQHeaderLibAvailable()? (KxyXMLConvertor)(new KxyXMLConvertorMQ701(this)): (KxyXMLConvertor)(new KxyXMLConvertorMQ6(this)));
  }
  
  public static String bytes2String(byte[] bytes) {
    StringBuffer s = new StringBuffer();

    for (int j = 0; j < bytes.length; j++)
      s.append(bytes[j] < 0? Integer.toHexString(256 + bytes[j]): Integer.toHexString(bytes[j]));

    return s.toString();
  }
}
