package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.roma.kxmspi.KxmSpi;
import com.rallanix.trace.ras1.RAS1Trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class defines common methods and properties for message queues,
 * e.g. MQSeries message queues.  This class extends {@link kxyBackend}.
 */

public abstract class kxyQueue extends kxyBackend
                               implements kxyIQueue {
  /** Ras1 trace variable */
  private static RAS1Trace m_Ras1 = new RAS1Trace("kxyQueue");
  /** Maximum number of loaded messages */
  final public static int MAX_LOAD_MSGS = 200;
  /** Name of the queue parameter (internal) */
  final public static String QNAME = "QName";
  /** Raw field size to be used */
  public int m_rawFieldSize;
  /** Raw field count to be used */
  public int m_rawFieldCount;
  /** Temporary file */
  public File m_tempFile;
  /** Queue put list, e.g. a list of triggering queues, forwarded queues, etc. */
  public Vector m_forwardQueues;
  /** Last peeked position */
  public int m_lastPeeked;
  /** First peeked position */
  public int m_firstPeeked;
  /** Start peek position */
  public int m_startPeek;
  /** End peek position */
  public int m_endPeek;
  /** Queue depth */
  public int m_depth;
  /** Queue display depth */
  public int m_displayDepth;
  /** Vector of peeked messages buffered in <i>kxyQueue</i>.  This buffer is
    * used for peek previous, update, copy, etc. */
  public Vector m_peekedMessages;
  /** Current cursor location -- zero based */
  public int m_cursor;
  /** Current offset */
  public int m_offset;
  /** Number of replace */
  public int m_replaces;
  /** Last committed depth */
  public int m_lastCommittedDepth;
  /** Logical backend */
  public kxyBackend m_backend;
  /** Boolean for transactional status of a queue */
  public boolean m_transaction;
  /** Boolean for knowing if MDR format exists */
  public boolean m_isMDRFormat;
  /** Generic format of the queue (if any) */
  public String m_genericFmt;
  /** Namespace of the generic format (if any) */
  public String m_genericNs;
  /** MDR format for the queue */
  public String m_queueMDRFormat;
  /** Row data filter */
  public Hashtable m_rowDataFilter;
  /** Column data filter */
  public Hashtable m_columnDataFilter;
  /** Row header filter */
  public String m_rowHeaderFilter;
  /** Column header filter */
  public Vector m_columnHeaderFilter;
  /** Boolean for identifying if ldap server can be used */
  public boolean m_ldapRunning;
  /** Boolean that indicates if the queue is a DLQ */
  public boolean m_isDLQ;
  /** MDR formats defined in "CandleInternal.MessageEditor" namespace and <i>m_MDR</i> namespace */
  public Hashtable m_mdrFormats;
  /** Flag to turn off namespace searching */
  public boolean m_ignoreFormatting; 

/**
 * Constructor method
 *
 * @param props    queue properties
 * @exception      kxyException
 */

  public kxyQueue(Hashtable props) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this);
    try {
      /**
       * Initialization of the temporary file that is used to check for local
       * ownership
       */
      m_tempFile = File.createTempFile("PEM", null, new File(kxyServer.m_profilePath + "/bin"));
      // The temp file must exist before setQueueProperties, which writes to it. deleteOnExit
      // removes it at normal JVM exit if close never ran.
      m_tempFile.deleteOnExit();
      /**
       * Queue properties and default attributes
       */
      setQueueProperties(props);
    }
    catch (Throwable ex) {
      // Any failure, including a missing bin directory under the profile path, is rethrown as
      // kxyException.
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitConstructor();
  }

/**
 * This method is executed every time a new command is issued (this method is defined
 * to block accesses to binary fields).
 *
 * @param   params Command parameters
 * @throws  kxyException
 */

  public void checkView(Hashtable params) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("checkView");
    Hashtable dataFilter;
    boolean fHideBinary = false;
    try {
      /**
       * Any access to row data filter is a candidate for hiding binary fields
       */
      if ((dataFilter = (Hashtable) params.get("RowDataFilter")) != null) {
        // The Filter entry is a String or a Vector of names. A single "ChangeView" removes the
        // whole RowDataFilter; in a Vector only that name is removed and the other filters stay.
        Object element = dataFilter.get("Filter");
        if (element instanceof String) {
          if (((String) element).equals("ChangeView")) {
            params.remove("RowDataFilter");
            fHideBinary = true;
          }
        }
        else if (((Vector) element).remove("ChangeView")) {
          fHideBinary = true;
        }
      }
      /**
       * Identifying if MRq is to be used or not
       */
      if (m_ignoreFormatting) {
        // ChangeView toggles formatting against the queue default. With formatting ignored it
        // turns MDR parsing on, otherwise it turns it off, and without ChangeView the default
        // state is restored. Each branch acts only when m_MDR is not already in the wanted state.
        if (fHideBinary) {
          if (m_MDR == null) restoreMDR();
        }
        else {
          if (m_MDR != null) ignoreMDR();
        }
      }
      else {
        if (fHideBinary) {
          if (m_MDR != null) ignoreMDR();
        }
        else {
          if (m_MDR == null) restoreMDR();
        }
      }
    }
    catch (Throwable ex) {
      // Errors are traced and swallowed, so a failed view change leaves the previous MDR state and
      // the command goes on.
      kxyException.trace(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("checkView");
  }

/**
 * This method restores MRq parsing.
 *
 * @throws  kxyException
 */

  public void restoreMDR() throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("restoreMDR");
    // m_MDR is cleared first. If the profile lookup fails, the queue is left without a namespace
    // and the error is only traced.
    m_MDR = null;
    Hashtable params = new Hashtable();
    params.put("Backend", m_backend.m_name != null ? m_backend.m_name : "");
    params.put("Type", m_backend instanceof kxyMQSeriesConnection ? "MQSeries" : "JMS");
    params.put("Queue", m_name);
    try {
      String profile = m_backend.m_session.getUserProfile(params);
      KxmMessage msg = new KxmMessage(profile.getBytes());
      KxmField field;
      if (!(field = msg.getField("Backend.Queues.Queue.Namespace")).isEmpty()) {
        m_MDR = field.getString();
      }
      else {
        // A queue without its own namespace in the profile falls back to the server-wide
        // namespace.
        m_MDR = kxyServer.m_MDR;
      }
      /**
       * Postcondition: If queue is a DLQ, then namespace is ":CandleInternal.MessageEditor".
       */
      if (m_isDLQ) {
        if (m_MDR != null) {
          // A DLQ always uses the message editor namespace, but only when some namespace is set; a
          // null m_MDR stays null.
          m_MDR = ":CandleInternal.MessageEditor";
        }
      }
      /**
       * Preparing the environment for the queue (depending on content type).
       */
      try {
        try {
          /**
           * First, we try the namespace queue format, e.g. NAMESPACE.BACKEND.MYQUEUE
           */
          m_queueMDRFormat = (m_MDR == null ? ":" : m_MDR) + "." + kxyMessage.convertFormatName(m_backend.m_name);
          // Building a KxmMessage for a format name serves as the existence test: a throw means
          // the format is not defined. Example with names before convertFormatName: namespace
          // ":NS", backend "B1" and queue "Q1" try ":NS.B1:Q1", then ":NS:Q1".
          msg = new KxmMessage(m_queueMDRFormat + ":" + kxyMessage.convertFormatName(m_name), 0x10);
          m_isMDRFormat = true;
        }
        catch (Throwable ex) {
          /**
           * Second, we try the default queue format, e.g. NAMESPACE.MYQUEUE
           */
          m_queueMDRFormat = (m_MDR == null ? ":" : m_MDR);
          msg = new KxmMessage(m_queueMDRFormat + ":" + kxyMessage.convertFormatName(m_name), 0x10);
          m_isMDRFormat = true;
        }
      }
      catch (Throwable ex) {
        /**
         * Finally, if neither NAMESPACE.BACKEND.MYQUEUE nor NAMESPACE.MYQUEUE
         * format exists, then we consider that there is no MYQUEUE queue format.
         */
        m_isMDRFormat = false;
        m_queueMDRFormat = null;
      }
      /**
       * Get list of formats for namespace and :CandleInternal.MessageEditor.
       */
      peekMDRFormats();
      /**
       * Retrieve generic format if it exists.
       */
      String[] generics = getGenericMDR(m_MDR, m_mdrFormats, m_name, m_backend.m_name);
      // When no generic format is found, m_genericNs and m_genericFmt keep their previous values.
      if (generics != null) {
        m_genericNs = generics[0];
        m_genericFmt = generics[1];
      }
    }
    catch (Throwable ex) {
      kxyException.trace(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("restoreMDR");
  }

/**
 * This method ignores using MRq parsing.
 *
 * @throws  kxyException
 */

  public void ignoreMDR() throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("ignoreMDR");
    // With m_MDR null, the probes use the bare ":" prefix and peekMDRFormats lists only the
    // message editor namespace. getGenericMDR then returns null, so the generic format fields are
    // left unchanged.
    m_MDR = null;
    try {
      /**
       * Preparing the environment for the queue (depending on content type).
       */
      try {
        try {
          /**
           * First, we try the namespace queue format, e.g. NAMESPACE.BACKEND.MYQUEUE
           */
          m_queueMDRFormat = (m_MDR == null ? ":" : m_MDR) + "." + kxyMessage.convertFormatName(m_backend.m_name);
          KxmMessage msg = new KxmMessage(m_queueMDRFormat + ":" + kxyMessage.convertFormatName(m_name), 0x10);
          m_isMDRFormat = true;
        }
        catch (Throwable ex) {
          /**
           * Second, we try the default queue format, e.g. NAMESPACE.MYQUEUE
           */
          m_queueMDRFormat = (m_MDR == null ? ":" : m_MDR);
          KxmMessage msg = new KxmMessage(m_queueMDRFormat + ":" + kxyMessage.convertFormatName(m_name), 0x10);
          m_isMDRFormat = true;
        }
      }
      catch (Throwable ex) {
        /**
         * Finally, if neither NAMESPACE.BACKEND.MYQUEUE nor NAMESPACE.MYQUEUE
         * format exists, then we consider that there is no MYQUEUE queue format.
         */
        m_isMDRFormat = false;
        m_queueMDRFormat = null;
      }
      /**
       * Get list of formats for namespace and :CandleInternal.MessageEditor.
       */
      peekMDRFormats();
      /**
       * Retrieve generic format if it exists.
       */
      String[] generics = getGenericMDR(m_MDR, m_mdrFormats, m_name, m_backend.m_name);
      if (generics != null) {
        m_genericNs = generics[0];
        m_genericFmt = generics[1];
      }
    }
    catch (Throwable ex) {
      kxyException.trace(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("ignoreMDR");
  }

/**
 * This method defines the queue properties from a hashtable and assigns default
 * values to global variables.
 *
 * @param props   properties defined for a queue
 * @exception     kxyException
 */

  public void setQueueProperties(Hashtable props) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("setQueueProperties");
    m_cursor = 0;
    m_offset = 0;
    // QName is removed from the caller's table, so the same props cannot set up another queue
    // without putting it back.
    m_name = (String) props.remove(QNAME);
    // Backend must be present. A null backend fails at m_backend.m_name below with a
    // NullPointerException that is not wrapped, because it runs before the try block.
    m_backend = (kxyBackend) props.get("Backend");
    m_peekedMessages = new Vector();
    m_forwardQueues = new Vector();
    m_firstPeeked = 0;
    m_lastPeeked = 0;
    m_startPeek = 0;
    m_endPeek = 0;
    m_depth = 0;
    m_displayDepth = 0;
    m_transaction = false;
    m_rowDataFilter = null;
    m_rowHeaderFilter = null;
    m_columnDataFilter = null;
    m_columnHeaderFilter = null;
    m_ldapRunning = true;
    m_isDLQ = false;
    m_queueMDRFormat = null;
    m_mdrFormats = null;
    m_lastCommittedDepth = 0;
    m_replaces = 0;
    m_genericFmt = null;
    m_genericNs = null;
    // Formatting is ignored by default and is turned on only by UseMDR below.
    m_ignoreFormatting = true;
    /**
     * Check value of raw message size and count
     */
    String size;
    if ((size = (String) props.get("FieldSize")) != null && !size.equals("")) {
      // An absent or empty FieldSize or FieldCount falls back to the kxyMessage defaults. A
      // non-numeric value throws NumberFormatException rather than kxyException, since this runs
      // before the try block.
      m_rawFieldSize = Integer.parseInt(size);
    }
    else {
      m_rawFieldSize = kxyMessage.m_rawFieldSize;
    }
    if ((size = (String) props.get("FieldCount")) != null && !size.equals("")) {
      m_rawFieldCount = Integer.parseInt(size);
    }
    else {
      m_rawFieldCount = kxyMessage.m_rawFieldCount;
    }
    /**
     * Default queue attributes obtained from DS.
     */
    m_MDR = null;
    Hashtable params = new Hashtable();
    params.put("Backend", m_backend.m_name != null ? m_backend.m_name : "");
    params.put("Type", m_backend instanceof kxyMQSeriesConnection ? "MQSeries" : "JMS");
    params.put("Queue", m_name);
    try {
      /**
       * Initialization of the temporary file that is used to check for local
       * ownership
       */
      FileOutputStream out = new FileOutputStream(m_tempFile);
      // Opening the stream creates the temp file or empties it, leaving it present with zero
      // length.
      out.close();
      String profile = m_backend.m_session.getUserProfile(params);
      KxmMessage msg = new KxmMessage(profile.getBytes());
      String fUseMDR;
      // An absent UseMDR counts as Yes. Any other value leaves m_MDR null and formatting ignored.
      if ((fUseMDR = (String) props.get("UseMDR")) == null || fUseMDR.equalsIgnoreCase("Yes")) {
        m_ignoreFormatting = false;
        KxmField field;
        if (!(field = msg.getField("Backend.Queues.Queue.Namespace")).isEmpty()) {
          m_MDR = field.getString();
        }
        else {
          m_MDR = kxyServer.m_MDR;
        }
      }
      /**
       * Identification of the DLQ.
       */
      if (m_backend instanceof kxyMQSeriesConnection &&
          m_name.trim().equalsIgnoreCase(((kxyMQSeriesConnection) m_backend).m_DLQ.trim())) {
        // The DLQ match trims both names and ignores case; for example, " dlq " matches "DLQ".
        m_isDLQ = true;
        if (m_MDR != null) {
          m_MDR = ":CandleInternal.MessageEditor";
        }
      }
      /**
       * Preparing the environment for the queue (depending on content type).
       */
      try {
        try {
          /**
           * First, we try the namespace queue format, e.g. NAMESPACE.BACKEND.MYQUEUE
           */
          m_queueMDRFormat = (m_MDR == null ? ":" : m_MDR) + "." + kxyMessage.convertFormatName(m_backend.m_name);
          KxmMessage m_msg = new KxmMessage(m_queueMDRFormat + ":" + kxyMessage.convertFormatName(m_name), 0x10);
          m_isMDRFormat = true;
        }
        catch (Throwable ex) {
          /**
           * Second, we try the default queue format, e.g. NAMESPACE.MYQUEUE
           */
          m_queueMDRFormat = (m_MDR == null ? ":" : m_MDR);
          KxmMessage m_msg = new KxmMessage(m_queueMDRFormat + ":" + kxyMessage.convertFormatName(m_name), 0x10);
          m_isMDRFormat = true;
        }
      }
      catch (Throwable ex) {
        /**
         * Finally, if neither NAMESPACE.BACKEND.MYQUEUE nor NAMESPACE.MYQUEUE
         * format exists, then we consider that there is no MYQUEUE queue format.
         */
        m_isMDRFormat = false;
        m_queueMDRFormat = null;
      }
      KxmField maxDepth;
      if (!(maxDepth = msg.getField("Backend.Queues.Queue.Depth")).isEmpty()) {
        // The profile Depth becomes the default page size in parsePeek. A non-numeric value fails
        // the whole setup.
        m_displayDepth = Integer.parseInt(maxDepth.getString());
      }
      else {
        m_displayDepth = 0;
      }
      String processMode = (String) props.get("ProcessingMode");
      if (processMode != null && processMode.equalsIgnoreCase("transactional")) {
        m_transaction = true;
      }
      m_rowDataFilter = parseFilter((Hashtable) props.get("RowDataFilter"), "row");
      m_columnDataFilter = parseFilter((Hashtable) props.get("ColumnDataFilter"), "column");
      Hashtable rowHeader = parseFilter((Hashtable) props.get("RowHeaderFilter"), "row");
      if (rowHeader != null && rowHeader.size() > 0) {
        // Only one entry of the parsed row header table is used. With several filters, which one
        // is taken depends on Hashtable ordering.
        m_rowHeaderFilter = ((KxmField) rowHeader.values().toArray()[0]).getField("@Expr").getString();
      }
      else {
        m_rowHeaderFilter = null;
      }
      /**
       * Get column filter
       */
      Hashtable columns = (Hashtable) props.get("ColumnHeaderFilter");
      if (columns != null) {
        Vector array;
        m_columnHeaderFilter = new Vector();
        Object object = columns.get("Filter");
        if (object instanceof Vector) {
          array = (Vector) object;
        }
        else if (object instanceof String) {
          array = new Vector();
          array.add(object);
        }
        else {
          // A missing Filter entry fails here with a NullPointerException, rethrown as
          // kxyException.
          throw kxyException.format("KXY_ERR_TYPE", object.getClass().getName());
        }
        for (int i = 0; i < array.size(); i++) {
          columns = new Hashtable();
          columns.put("Name", array.get(i));
          columns.put("Type", "column");
          /**
           * Get filter from DS
           */
          KxmField filter = m_backend.m_session.getFilters(columns).getField((String) array.get(i));
          if (filter.isEmpty()) {
            throw kxyException.format("KXY_ERR_FILTER", (String) array.get(i));
          }
          String expr = filter.getField("@Expr").getString();
          // The expression is a comma-separated list of column names; for example,
          // "MsgId,Format,Priority" adds three entries. StringTokenizer skips empty tokens.
          StringTokenizer tokens = new StringTokenizer(expr, ",");
          while (tokens.hasMoreTokens()) {
            m_columnHeaderFilter.add(tokens.nextToken());
          }
        }
      }
      /**
       * Get list of formats for namespace and :CandleInternal.MessageEditor.
       */
      peekMDRFormats();
      /**
       * Retrieve generic format if it exists.
       */
      String[] generics = getGenericMDR(m_MDR, m_mdrFormats, m_name, m_backend.m_name);
      // peekMDRFormats must run after m_MDR is final, including the DLQ override, and before
      // getGenericMDR, which reads the table it builds.
      if (generics != null) {
        m_genericNs = generics[0];
        m_genericFmt = generics[1];
      }
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("setQueueProperties");
  }

/**
 * This method gets the MDR formats that are defined in both namespace and
 * :CandleInternal.MessageEditor.
 *
 * @throws   kxyException
 */

  public void peekMDRFormats() throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("peekMDRFormats");
    try {
      // The table is rebuilt on every call. The message editor namespace is always present, even
      // with an empty list. The queue namespace and its backend-specific variant are added only
      // when they list at least one format.
      m_mdrFormats = new Hashtable();
      String[] formats = KxmSpi.getFormatList(":CandleInternal.MessageEditor");
      Vector list = new Vector();
      for (int i = 0; i < formats.length; i++) {
        list.add(formats[i]);
      }
      m_mdrFormats.put(":CandleInternal.MessageEditor", list);
      if (m_MDR != null) {
        formats = KxmSpi.getFormatList(m_MDR);
        if (formats.length > 0) {
          list = new Vector();
          for (int i = 0; i < formats.length; i++) {
            list.add(formats[i]);
          }
          m_mdrFormats.put(m_MDR, list);
        }
        formats = KxmSpi.getFormatList(m_MDR + "." + kxyMessage.convertFormatName(m_backend.m_name));
        if (formats.length > 0) {
          list = new Vector();
          for (int i = 0; i < formats.length; i++) {
            list.add(formats[i]);
          }
          m_mdrFormats.put(m_MDR + "." + kxyMessage.convertFormatName(m_backend.m_name), list);
        }
      }
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("peekMDRFormats");
  }

/**
 * This method gets the MDR formats that are defined in both namespace and
 * :CandleInternal.MessageEditor.
 *
 * @param    String ns
 * @param    String backend
 * @return   Hashtable of MDR formats
 * @throws   kxyException
 */

  public static Hashtable getMDRFormats(String ns, String backend) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("getMDRFormats");
    Hashtable mdrFormats;
    try {
      // Same rules as peekMDRFormats, applied to an explicit namespace and backend without
      // touching queue state.
      mdrFormats = new Hashtable();
      String[] formats = KxmSpi.getFormatList(":CandleInternal.MessageEditor");
      Vector list = new Vector();
      for (int i = 0; i < formats.length; i++) {
        list.add(formats[i]);
      }
      mdrFormats.put(":CandleInternal.MessageEditor", list);
      if (ns != null) {
        formats = KxmSpi.getFormatList(ns);
        if (formats.length > 0) {
          list = new Vector();
          for (int i = 0; i < formats.length; i++) {
            list.add(formats[i]);
          }
          mdrFormats.put(ns, list);
        }
        formats = KxmSpi.getFormatList(ns + "." + kxyMessage.convertFormatName(backend));
        if (formats.length > 0) {
          list = new Vector();
          for (int i = 0; i < formats.length; i++) {
            list.add(formats[i]);
          }
          mdrFormats.put(ns + "." + kxyMessage.convertFormatName(backend), list);
        }
      }
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitObject("getMDRFormats", mdrFormats);
    return mdrFormats;
  }

/**
 * This method gets generic format if it exists
 *
 * @param    String mdr
 * @param    Hashtable mdrFormats
 * @param    String queue
 * @param    String backend
 * @return   Generic namespace and generic format if found, null otherwise.
 * @throws   kxyException
 */

  public static String[] getGenericMDR(String mdr, Hashtable mdrFormats, String queue, String backend) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("getGenericMDR(String, Hashtable, String, String)");
    String[] generics = null;
    try {
      // A null namespace always yields null.
      if (mdr != null) {
        queue = kxyMessage.convertFormatName(queue);
        String ns = mdr + "." + kxyMessage.convertFormatName(backend);
        Vector list;
        // The backend-specific namespace is searched before the plain one, and the first hit wins.
        if ((list = (Vector) mdrFormats.get(ns)) != null) {
          generics = getGenericMDR(list, ns, queue);
        }
        if (generics == null && (list = (Vector) mdrFormats.get(mdr)) != null) {
          generics = getGenericMDR(list, mdr, queue);
        }
      }
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitObject("getGenericMDR(String, Hashtable, String, String)", generics);
    return generics;
  }

/**
 * This method gets generic format if it exists.  Assumption is that a generic format
 * ends with "$as$".
 *
 * @param    Vector formats
 * @param    String ns
 * @param    String name
 * @return   Generic namespace and generic format if found, null otherwise.
 * @throws   kxyException
 */

  public static String[] getGenericMDR(Vector formats, String ns, String name) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("getGenericMDR(Vector, String, String)");
    String[] generics = null;
    try {
      for (int i = 0; i < formats.size(); i++) {
        String format = (String) formats.get(i);
        // A generic format matches a queue whose name starts with the text before "$as$"; for
        // example, "ORDERS$as$" matches "ORDERS_IN". The first matching format in list order wins.
        if (format.endsWith("$as$") && name.startsWith(format.substring(0, format.lastIndexOf("$as$")))) {
          generics = new String[2];
          generics[0] = ns;
          generics[1] = format;
          break;
        }
      }
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitObject("getGenericMDR(Vector, String, String)", generics);
    return generics;
  }

/**
 * This method checks that the specified MDR format given in read/write operation
 * is present in the namespace or in :CandleInternal.MessageEditor.
 *
 * @param    String format
 * @return   $false if format is not found, $true otherwise.
 * @throws   kxyException
 */

  public boolean containsFormat(String format) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("containsFormat");
    boolean match = false;
    try {
      /**
       * Retrieve namespace of the parameter.
       */
      int index = format.lastIndexOf(":");
      // The namespace is the text before the last ':'; for example, ":NS.B1:FMT" gives ":NS.B1"
      // and "FMT". A format without ':' makes substring throw, rethrown as kxyException.
      String ns = format.substring(0, index);
      /**
       * Check that the namespace is in the hashtable, e.g. the namespace is
       * valid and exists in MRq.
       */
      Vector formats;
      // An unknown namespace gives false. This includes one that peekMDRFormats left out because
      // its format list was empty.
      if ((formats = (Vector) m_mdrFormats.get(ns)) != null) {
        /**
         * Check that the format is known by namespace.
         */
        match = formats.contains(format.substring(index + 1));
      }
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (kxyServer.m_trace) kxyServer.m_stderr.println("containsFormat(" + format + ") = " + match);
    if (m_Ras1.isOn()) m_Ras1.ExitBoolean("containsFormat", match);
    return match;
  }

/*
 * This method checks that a specified namespace exists.
 *
 * @param    String format
 * @return   $false isn't found, $true otherwise.
 * @throws   kxyException
 */

  public boolean containsNamespace(String format) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("containsNamespace");
    int index = 0;
    boolean contains;
    try {
      /**
       * Retrieve namespace of the parameter.
       */
      String ns = format.substring(index, format.lastIndexOf(":"));
      // Same split as containsFormat, but only the namespace part is checked.
      contains = m_mdrFormats.get(ns) != null;
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (kxyServer.m_trace) kxyServer.m_stderr.println("containsNamespace(" + format + ") = " + contains);
    if (m_Ras1.isOn()) m_Ras1.ExitBoolean("containsNamespace", contains);
    return contains;
  }

/**
 * This method is used to parse row header, row data and column data filters.
 * Returned hashtable is organized as follows:
 * (format, filter descriptor)
 *
 * @param params       filter parameters
 * @param  type        filter type.
 * @exception kxyException         generic exception
 */

  public Hashtable parseFilter(Hashtable params, String type) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("parseFilter");
    Hashtable dict = null;
    try {
      // A null params returns null, meaning no filter.
      if (params != null) {
        dict = new Hashtable();
        Object filter;
        Vector array;
        int i;
        KxmField data;
        filter = params.get("Filter");
        if (filter instanceof Vector) {
          array = (Vector) filter;
        }
        else if (filter instanceof String) {
          array = new Vector();
          array.add(filter);
        }
        else {
          throw kxyException.format("KXY_ERR_TYPE", filter.getClass().getName());
        }
        for (i = 0; i < array.size(); i++) {
          params = new Hashtable();
          params.put("Name", array.get(i));
          params.put("Type", type);
          /**
           * Get filter from DS
           */
          data = m_backend.m_session.getFilters(params).getField((String) array.get(i));
          if (data.isEmpty()) {
            throw kxyException.format("KXY_ERR_FILTER", (String) array.get(i));
          }
          String format = data.getField("@Format").getString();
          // Filters are keyed by the format name after the last ':'. Two filters for the same
          // format keep only the later one.
          dict.put(format.substring(format.lastIndexOf(':') + 1), data);
        }
      }
    }
    /**
     * For KXY_ERR_LDAP exception, we must cancel current transaction, avoid
     * using DS filters and LDAP server for the remainder of the connection
     */
    catch (kxyException ex) {
      if (ex.m_completionCode != null && ex.m_completionCode.equalsIgnoreCase("KXY_ERR_LDAP")) {
        // An LDAP failure disables filters for the rest of the queue's life: m_ldapRunning stays
        // false, and setPeekFilters then skips all filter parsing.
        m_ldapRunning = false;
        dict = null;
      }
      else {
        throw kxyException.fill(ex);
      }
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitObject("parseFilter", dict);
    return dict;
  }

/**
 * This method is used to parse row and column data filters and
 * sends back a list of fields to update in parameters.
 *
 * @param params       command parameters
 * @return   <i>true</i> if data filters are accepted, <i>false</i> otherwise.  Note that
 *           $true is still returned even if no data filter has been specified.
 * @exception    kxyException
 */

  public boolean setPeekFilters(Hashtable params) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("setPeekFilters");
    boolean fStatus = true;
    Hashtable dict;
    Vector array = null;
    try {
      /**
       * If "UseFilter" is specified to $No, filters will be ignored.
       */
      String useFilter;
      boolean ignoreFilter = ((useFilter = (String) params.get("UseFilter")) != null &&
                              useFilter.equalsIgnoreCase("No"));
      if (ignoreFilter) {
        params.remove("RowHeaderFilter");
        params.remove("RowDataFilter");
        params.remove("ColumnDataFilter");
        params.remove("ColumnHeaderFilter");
      }
      // With the LDAP flag off, params is left unchanged and true is returned.
      if (m_ldapRunning) {
        /**
         * Parsing row header filter.  Convert back to string for storing into queue.
         */
        if ((dict = parseFilter((Hashtable) params.get("RowHeaderFilter"), "row")) != null && dict.size() > 0) {
          Object[] fields = dict.values().toArray();
          String header;
          if ((header = ((KxmField) fields[0]).getField("@Expr").getString()) != null) {
            // The entry is rewritten from a Hashtable to its expression String. The same table
            // cannot pass through here twice, because the Hashtable cast in parseFilter would then
            // fail.
            params.put("RowHeaderFilter", header);
          }
        }
        /**
         * Parsing row data filter. Only one filter can be specified here.
         */
        dict = parseFilter((Hashtable) params.get("RowDataFilter"), "row");
        if (dict != null) {
          /**
           * Check that MDR format is defined in the right namespace
           */
          String mdread;
          if ((mdread = (String) params.get("MDR")) != null) {
            Enumeration keys = dict.keys();
            while (keys.hasMoreElements()) {
              String expr;
              // Each data filter must be defined in the message editor namespace or in the
              // namespace named by MDR. A filter outside both rejects the peek.
              if (!(expr = ((KxmField) dict.get((String) keys.nextElement())).getField("@Format").getString()).startsWith(":CandleInternal.MessageEditor") &&
                  (mdread == null || !expr.startsWith(mdread))) {
                fStatus = false;
                break; // abort processing
              }
            }
          }
          else {
            /**
             * Now, only text message can peeked in text format
             */
            Object field;
            // Without an MDR, only a TextMessage filter is kept and any other row data filter is
            // dropped.
            if ((field = dict.get("TextMessage")) != null) {
              dict = new Hashtable();
              dict.put("TextMessage", field);
            }
            else {
              dict = null;
            }
          }
          /**
           * Replace key-field filter structure by raw field filter that can be sent
           * directly to the queue
           */
          if (dict != null) {
            params.put("RowDataFilter", dict);
          }
          else {
            params.remove("RowDataFilter");
          }
        }
        /**
         * Parsing column data filter.  Only one filter can be specified here.
         */
        if (fStatus) dict = parseFilter((Hashtable) params.get("ColumnDataFilter"), "column");
        /**
         * Check that MDR format is defined in the right namespace
         */
        if (fStatus && dict != null) {
          String mdread;
          if ((mdread = (String) params.get("MDR")) != null) {
            Enumeration keys = dict.keys();
            while (keys.hasMoreElements()) {
              String expr;
              if (!(expr = ((KxmField) dict.get((String) keys.nextElement())).getField("@Format").getString()).startsWith(":CandleInternal.MessageEditor") &&
                  (mdread == null || !expr.startsWith(mdread))) {
                fStatus = false;
                break; // abort processing
              }
            }
          }
          else {
            // Without an MDR, column data filters are dropped entirely.
            dict = null;
          }
          if (dict != null) {
            params.put("ColumnDataFilter", dict);
          }
          else {
            params.remove("ColumnDataFilter");
          }
        }
        /**
         * Parsing column header filter.
         */
        if ((dict = (Hashtable) params.get("ColumnHeaderFilter")) != null && fStatus) {
          array = new Vector();
          Hashtable params1 = new Hashtable();
          String name;
          // Here Filter must be a single name String; a Vector causes a ClassCastException.
          name = (String) dict.get("Filter");
          params1.put("Name", name);
          params1.put("Type", "column");
          /**
           * Get filter from DS
           */
          KxmField field = m_backend.m_session.getFilters(params1).getField(name);
          if (field.isEmpty()) {
            throw kxyException.format("KXY_ERR_FILTER", name);
          }
          String expr = field.getField("@Expr").getString();
          StringTokenizer tokens = new StringTokenizer(expr, ",");
          while (tokens.hasMoreTokens()) {
            array.add(tokens.nextToken());
          }
        }
        else if (!ignoreFilter) {
          array = null;
        }
        /**
         * Replace by string array for fields form client interface
         */
        if (fStatus && array != null) {
          params.put("ColumnHeaderFilter", array);
        }
      }
    }
    /**
     * For KXY_ERR_LDAP exception, we must cancel current transaction, avoid
     * using DS filters and LDAP server for the remainder of the connection
     */
    catch (kxyException ex) {
      if (ex.m_completionCode != null && ex.m_completionCode.equalsIgnoreCase("KXY_ERR_LDAP")) {
        // On LDAP failure, the data filters are stripped so the peek runs unfiltered, and fStatus
        // is returned as it stood.
        params.remove("RowDataFilter");
        params.remove("ColumnDataFilter");
        m_ldapRunning = false;
      }
      else {
        throw kxyException.fill(ex);
      }
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitBoolean("setPeekFilters", fStatus);
    return fStatus;
  }

/**
 * This method allows peeking from buffer
 *
 * @return kxyMessage[] messages
 * @exception kxyException
 */

  public kxyMessage[] peekFromBuffer() throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("peekFromBuffer");
    Vector array = new Vector();
    int size = m_peekedMessages.size();
    kxyMessage msgs[] = new kxyMessage[size];
    /**
     * List of virtual operations that have been peeked.
     */
    for (int i = 0; i < size; i++) {
      msgs[i] = (kxyMessage) m_peekedMessages.get(i);
    }
    /**
     * Virtual depth = current depth + puts - deletes
     */
    int delta = 0;
    if (size > 0) {
      for (int i = 0; i < size; i++) {
        /**
         * New messages remain in the queue
         */
        if (msgs[i].m_isNew) {
          if (msgs[i].m_pendingStatus.equalsIgnoreCase("INS") ||
              msgs[i].m_pendingStatus.equalsIgnoreCase("UPD")) {
            delta++;
          }
        }
        /**
         * Old messages are deleted from the queue
         */
        else {
          if (msgs[i].m_pendingStatus.equalsIgnoreCase("DEL")) {
            delta--;
          }
        }
      }
      /**
       * Message are updated with delta either up or down
       */
      for (int i = 0; i < size; i++) {
        // Virtual depth example: m_depth 10, two new messages pending INS or UPD and one old
        // message pending DEL give delta +1. Every buffered message then reports depth 11,
        // including those not returned below.
        msgs[i].m_queueDepth = m_depth + delta;
      }
    }
    /**
     * We 'copy' the pending buffer
     */
    for (int i = 0; i < size; i++) {
      /**
       * Only messages with a pending flag are returned.
       */
      if (((kxyMessage) m_peekedMessages.get(i)).m_pendingFlag.equals("1")) {
        // Only messages whose pending flag is "1" are returned. A buffer just passed through
        // resetPendingFlag yields an empty array, even though depths were updated above.
        array.add(m_peekedMessages.get(i));
      }
    }
    /**
     * We finally convert to arrays of messages
     */
    msgs = new kxyMessage[array.size()];
    for (int i = 0; i < msgs.length; i++) {
      msgs[i] = (kxyMessage) array.get(i);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitObject("peekFromBuffer", msgs);
    return msgs;
  }

/**
 * This method peek an entire message (e.g. header + payload) given its connection
 * id.  Note that this method assumes that $ConnId is unique.
 *
 * @param params        method parameters
 * @throws              kxyException
 */

  public kxyMessage[] peekEntireMessage(Hashtable params) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("peekEntireMessage");
    kxyMessage[] msg;
    try {
      kxyMessage curr;
      /**
       * Identification of the current message to recover from ConnId
       */
      if ((curr = (kxyMessage) params.get("ConnId")) == null) {
        // ConnId carries the message object itself.
        throw kxyException.format("KXY_ERR_NULL");
      }
      // m_originalData is read before entireMessage, so the column choice reflects the message as
      // it was on entry.
      byte[] column = curr.m_originalData;
      curr.entireMessage(this);
      /**
       * Entire column is returned if column was selected.
       */
      if (column != null) {
        curr.entireColumn();
      }
      msg = new kxyMessage[1];
      msg[0] = curr;
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitObject("peekEntireMessage", msg);
    return msg;
  }

/**
 * This method converts the peek parameters before a peek.
 *
 * @param params peek parameters
 * @return Copy of the parameters, or null if the filters are not accepted
 * @throws kxyException
 */

  public Hashtable parsePeek(Hashtable params) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("parsePeek");
    Hashtable copy = new Hashtable();
    int mode = 0;
    try {
      /**
       * Check the view
       */
      checkView(params);
      // The find cursor always restarts at the first message after a peek.
      m_cursor = 0; // first message
      params.put("Queue", this);
      /**
       * Use queue MDRFormat only if <i>MDR</i> hasn't been specified by the client.
       */
      if (params.get("MDR") == null && m_MDR != null) {
        // A client MDR wins; the queue namespace only fills an absent entry.
        params.put("MDR", m_MDR);
      }
      /**
       * Get list of formats for namespace and :CandleInternal.MessageEditor.
       */
      peekMDRFormats();
      /**
       * We assume here that data filter for columns has only column filter (that
       * works only with text messages).
       */
      if (!setPeekFilters(params)) {
        // A rejected filter makes the method return null. The count and the FilterDict and
        // VariantDict entries are then not set.
        copy = null;
      }
      String sCount;
      int count;
      if (copy != null) {
        if ((sCount = (String) params.get("Count")) != null) {
          // Count takes precedence over the profile display depth, which takes precedence over the
          // current queue depth. A non-numeric Count fails in parseInt and is rethrown as
          // kxyException.
          count = Integer.parseInt(sCount);
        }
        else if (m_displayDepth != 0) {
          count = m_displayDepth;
        }
        else {
          count = m_depth;
        }
        /**
         * Check for cursor position first
         */
        String mark;
        if ((mark = (String) params.get("Cursor")) != null) {
          int next = Integer.parseInt(mark);
          /**
           * The cursor position is bounded by the queue depth
           */
          if (next > m_depth) next = m_depth;
          if (next < 0) next = 0;
          // Cursor is one-based and is clamped to 0..m_depth before conversion. With depth 3,
          // Cursor "5" gives m_firstPeeked 2, while Cursor "0" or "1" both give 0.
          m_firstPeeked = next - 1;
          if (m_firstPeeked < 0) m_firstPeeked = 0;
          // mode 1 keeps the Cursor position from being reset to the first page below when no Mode
          // is given. An explicit Mode still overrides it.
          mode = 1;
        }
        if ((mark = (String) params.get("Mode")) != null) {
          if (mark.equalsIgnoreCase("Next")) {
            m_firstPeeked = m_lastPeeked;
          }
          else if (mark.equalsIgnoreCase("Previous")) {
            if (m_firstPeeked > 0) {
              m_firstPeeked -= count;
              if (m_firstPeeked < 0) {
                // Example: m_firstPeeked 3 and count 10 give -7. Count shrinks to 3 and the page
                // starts at 0, returning only the messages before the old page.
                count += m_firstPeeked; // message are not properly filled in
                m_firstPeeked = 0;
              }
            }
            else {
              m_firstPeeked = 0;
            }
          }
          else if (mark.equalsIgnoreCase("Last")) {
            // Example: depth 25 and count 10 start the last page at 15. A depth below count starts
            // it at 0.
            m_firstPeeked = m_depth - count;
            if (m_firstPeeked < 0) m_firstPeeked = 0;
          }
          else if (mark.equalsIgnoreCase("Refresh")) {
            // current page is kept
          }
          else if (mark.equalsIgnoreCase("First")) {
            m_firstPeeked = 0;
          }
          else {
            throw kxyException.format("KXY_ERR_OPTION", mark);
          }
        }
        /**
         * Else, mode is $First unless a cursor position is given
         */
        else if (mode == 0) {
          m_firstPeeked = 0;
        }
        /**
         * Return count number to know exactly how much messages to peek...
         */
        copy.put("Count", "" + count);
      }
      /**
       * This is to send the list of filter to the peek operation.
       */
      if (copy != null) {
        params.put("FilterDict", kxyDS.getFilters(new Hashtable()));
        params.put("VariantDict", kxyDS.getVariants(new Hashtable()));
      }
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitObject("parsePeek", copy);
    return copy;
  }

/**
 * Inserts a message; does nothing by default.
 *
 * @param  msg      message to insert
 */

  public void insert(kxyMessage msg) {
    if (m_Ras1.isOn()) m_Ras1.Entry("insert");
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("insert");
  }

/**
 * Refreshes the peeked messages: the peek is done again in $Refresh mode
 * and the peeked messages are returned.
 *
 * @param  params   peek parameters
 * @return   a list of messages.
 * @exception  kxyException generic queue exception
 */

  public kxyMessage[] refresh(Hashtable params) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("refresh");
    Hashtable dict = new Hashtable();
    String MDR = m_MDR;
    kxyMessage msgs[];
    try {
      /**
       * We fake the peek operation and set the mode to refresh.
       */
      params.put("Mode", "Refresh");
      /**
       * If UseMDR is specified, it means that we have to get here the MDR
       * namespace for formatting purpose.
       */
      String fUseMDR;
      // UseMDR is removed so it does not reach peek. Yes loads the profile namespace for this call
      // only, when the queue has none, and m_MDR is not changed. Any other value only stops the
      // queue namespace being added; an MDR already in params is kept.
      if ((fUseMDR = (String) params.remove("UseMDR")) != null) {
        if (fUseMDR.equalsIgnoreCase("Yes")) {
          if (m_MDR == null) {
            dict.put("Backend", m_backend.m_name != null ? m_backend.m_name : "");
            dict.put("Type", m_backend instanceof kxyMQSeriesConnection ? "MQSeries" : "JMS");
            dict.put("Queue", m_name);
            String profile = m_backend.m_session.getUserProfile(dict);
            KxmMessage msg = new KxmMessage(profile.getBytes());
            KxmField field;
            if (!(field = msg.getField("Backend.Queues.Queue.Namespace")).isEmpty()) {
              MDR = field.getString();
            }
          }
        }
        else {
          MDR = null;
        }
      }
      /**
       * Queue MDR is passed to the backend for formatting purpose.
       */
      if (MDR != null) params.put("MDR", MDR);
      msgs = peek(params);
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitObject("refresh", msgs);
    return msgs;
  }

/**
 * This method gets long field in hexadecimal format, e.g. byte[].
 *
 * @param params peek parameters
 * @return The string corresponding to the long field in hexadecimal format
 * @throws kxyException
 */

  public String getHexaDecimal(Hashtable params) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("getHexaDecimal");
    String hexa;
    try {
      hexa = ((kxyMessage) params.get("Message")).getHexaDecimal((String) params.get("Field"), this);
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitString("getHexaDecimal", hexa);
    return hexa;
  }

/**
 * This method sets long field in hexadecimal format, e.g. byte[].
 *
 * @param params  peek parameters
 * @throws kxyException
 */

  public void setHexaDecimal(Hashtable params) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("setHexaDecimal");
    try {
      kxyMessage msg = (kxyMessage) params.get("Message");
      String field = (String) params.get("Field");
      String value;
      if ((value = (String) params.get("Value")) == null) {
        throw kxyException.format("KXY_ERR_NULL");
      }
      msg.setHexaDecimal(field, value);
      // The new value is written through update at once.
      update(msg);
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("setHexaDecimal");
  }

/**
 * This method finds a peeked message whose column contains specified text
 * starting from cursor position.  The return hashtable contains where to
 * start from for the next search (offset).
 *
 * @param params  session parameters
 * @exception kxyException         generic exception
 */

  public Hashtable find(Hashtable params) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("find");
    Hashtable dict = new Hashtable();
    Vector vTypes = new Vector();
    boolean fStatus = true;
    int count = m_peekedMessages.size();
    boolean fHeaderColumn = false;
    boolean fAllPending = false;
    try {
      String select;
      if ((select = (String) params.get("ColumnType")) != null) {
        if (select.equalsIgnoreCase("Header")) {
          fHeaderColumn = true;
        }
      }
      /**
       * Format and type refer to the upper part of the peek buffer:
       */
      String format = (String) params.get("Format");
      String MDRFormat;
      if ((MDRFormat = (String) params.get("pFormat")) != null && MDRFormat.equals("")) {
        // An empty pFormat counts as no MDR format criterion.
        MDRFormat = null;
      }
      String type;
      if ((type = (String) params.get("Type")) != null) {
        vTypes.add(type);
        // RAW_TEXT and RAW_HEXA are interchangeable here: either type matches both, and the format
        // and pFormat criteria are dropped.
        if (type.equalsIgnoreCase("RAW_TEXT") || type.equalsIgnoreCase("RAW_HEXA")) {
          format = null;
          MDRFormat = null;
          if (type.equalsIgnoreCase("RAW_TEXT")) {
            vTypes.add("RAW_HEXA");
          }
          else {
            vTypes.add("RAW_TEXT");
          }
        }
      }
      String bodyType = (String) params.get("BodyType");
      /**
       * Then, column and value refer to the lower part of the peek buffer.
       */
      String column;
      if ((column = (String) params.get("Column")) == null) {
        throw kxyException.format("KXY_ERR_NULL");
      }
      String pendingFlag;
      if ((pendingFlag = (String) params.get("All")) != null) {
        if (pendingFlag.equalsIgnoreCase("Yes")) {
          if (m_transaction) fAllPending = true;
        }
      }
      /**
       * Case sensitive or no
       */
      boolean fIgnoreCase = true;
      String caseTest;
      if ((caseTest = (String) params.get("Case")) != null) {
        if (caseTest.equalsIgnoreCase("Yes")) {
          fIgnoreCase = false;
        }
      }
      /**
       * What we're looking for: text field with multiple values
       */
      kxyMessage tmp;
      Object field;
      if ((field = params.get("Value")) == null) {
        throw kxyException.format("KXY_ERR_NULL");
      }
      String value = null;
      if (field instanceof String) {
        value = (String) field;
      }
      else if (field instanceof Vector) {
        Vector array = (Vector) field;
        StringBuffer sField = new StringBuffer();
        for (int i = 0; i < array.size(); i++) {
          String s = (String) array.get(i);
          sField.append(s);
        }
        // A Vector value is concatenated without separators; for example, "AB" and "CD" search for
        // "ABCD".
        value = sField.substring(0);
      }
      else {
        throw kxyException.format("KXY_ERR_OPTION", "Value");
      }
      String next;
      if ((next = (String) params.get("Mode")) != null && next.equalsIgnoreCase("Next")) {
        if ((next = (String) params.get("Position")) != null) {
          // With Mode Next and a Position, the search restarts at that buffer index with offset 0.
          // With Mode Next and no Position, it continues from the m_cursor and m_offset left by
          // the previous find or replace. Any other mode starts over at 0.
          m_cursor = Integer.parseInt(next);
          // the current cursor is considered as position 0 (during replace)
          m_offset = 0;
        }
      }
      else {
        m_cursor = 0;
        m_offset = 0;
      }
      if (m_Ras1.isOn()) m_Ras1.PrintString("Column: " + column + ", Value: " + value + ", Cursor: " + m_cursor + ", Offset: " + m_offset + ", Messages: " + count);
      if (kxyServer.m_trace) kxyServer.m_stderr.println("Entry m_cursor: " + m_cursor);
      // m_cursor and m_offset persist across calls. On a hit, m_cursor is not advanced, so the
      // next Next search scans the same message again from just past the match.
      while (m_cursor < count) {
        tmp = (kxyMessage) m_peekedMessages.get(m_cursor);
        /**
         * Deleted messages are not considered for searching, either
         * for updates or for set screen.
         */
        if (!tmp.m_pendingStatus.equalsIgnoreCase("DEL")) {
          // fAllPending is set only in transactional mode. It then limits the search to messages
          // with no pending status (" ").
          if (!fAllPending || tmp.m_pendingStatus.equalsIgnoreCase(" ")) {
            if (type == null || vTypes.contains(tmp.m_kxyType)) {
              if ((bodyType == null || tmp.hasBodyType(bodyType)) &&
                  (format == null || format.equalsIgnoreCase(tmp.m_format)) &&
                  (MDRFormat == null || tmp.m_MDRFormat != null && MDRFormat.equalsIgnoreCase(tmp.m_MDRFormat))) {
                if (kxyServer.m_trace) kxyServer.m_stderr.println("Entry offset: " + m_offset);
                m_offset = tmp.find(column, value, m_offset, fIgnoreCase, fHeaderColumn);
                if (kxyServer.m_trace) kxyServer.m_stderr.println("Exit offset: " + m_offset);
                if (m_offset != -1) {
                  dict.put("Message", tmp);
                  // The reported offset is the match start. The stored offset then moves past it;
                  // for example, a match at 12 for "ABC" resumes at 15.
                  dict.put("Offset", "" + m_offset);
                  // Preparing next search...
                  // we assume here that value.length() > 0!
                  m_offset += value.length();
                  break;
                }
                // A miss in one message resets the offset, so the next message is searched from
                // its start.
                m_offset = 0;
              }
            }
          }
        }
        m_cursor++;
      }
      /**
       * Hashtable set to null means failed search
       */
      if (dict.size() == 0) dict = null;
      if (kxyServer.m_trace) kxyServer.m_stderr.println("Exit m_cursor: " + m_cursor);
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitObject("find", dict);
    return dict;
  }

/**
 * This method replaces a text string in the last find.  Position and
 * lengths of the string are specified in the parameters.
 *
 * @param params  session parameters
 * @exception kxyException         generic exception
 */

  public void replace(Hashtable params) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("replace");
    boolean fHeaderColumn = false;
    try {
      String select;
      if ((select = (String) params.get("ColumnType")) != null) {
        if (select.equalsIgnoreCase("Header")) {
          fHeaderColumn = true;
        }
      }
      /**
       * Then, column and value refer to the lower part of the peek buffer.
       */
      String column;
      if ((column = (String) params.get("Column")) == null) {
        throw kxyException.format("KXY_ERR_NULL");
      }
      /**
       * What we're looking for: text field with multiple values
       */
      Object field;
      if ((field = params.get("OldValue")) == null) {
        throw kxyException.format("KXY_ERR_NULL");
      }
      String value = null;
      if (field instanceof String) {
        value = (String) field;
      }
      else if (field instanceof Vector) {
        Vector array = (Vector) field;
        StringBuffer sField = new StringBuffer();
        for (int i = 0; i < array.size(); i++) {
          String s = (String) array.get(i);
          sField.append(s);
        }
        value = sField.substring(0);
      }
      else {
        throw kxyException.format("KXY_ERR_OPTION", "OldValue");
      }
      /**
       * Stuff with the second value
       */
      if ((field = params.get("NewValue")) == null) {
        throw kxyException.format("KXY_ERR_NULL");
      }
      String newValue = null;
      if (field instanceof String) {
        newValue = (String) field;
      }
      else if (field instanceof Vector) {
        Vector array = (Vector) field;
        StringBuffer sField = new StringBuffer();
        for (int i = 0; i < array.size(); i++) {
          String s = (String) array.get(i);
          sField.append(s);
        }
        newValue = sField.substring(0);
      }
      else {
        throw kxyException.format("KXY_ERR_OPTION", "NewValue");
      }
      /**
       * Offset in the last find
       */
      String offset;
      if ((offset = (String) params.get("Offset")) == null) {
        throw kxyException.format("KXY_ERR_NULL");
      }
      int offset1 = Integer.parseInt(offset);
      /**
       * Message id
       */
      kxyMessage msg;
      if ((msg = (kxyMessage) params.get("ConnId")) == null) {
        throw kxyException.format("KXY_ERR_NULL");
      }
      /**
       * In transactional mode, only messages without pending operation can be
       * edited.  Otherwise, Replace is denied.
       */
      if (m_transaction && !msg.m_pendingStatus.equals(" ")) {
        if (kxyServer.m_trace) kxyServer.m_stderr.println("Replaced is denied");
        throw kxyException.format("KXY_ERR_OPERATION");
      }
      if (kxyServer.m_trace) kxyServer.m_stderr.println("Offset before replace: " + m_offset);
      /**
       * Now, replace and prepare for next find
       */
      m_offset = msg.replace(column, value, newValue, offset1, fHeaderColumn);
      m_replaces++;
      if (kxyServer.m_trace) kxyServer.m_stderr.println("Offset after replace: " + m_offset);
      if (kxyServer.m_trace) kxyServer.m_stderr.println("Exit m_cursor: " + m_cursor);
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("replace");
  }

/**
 * This method creates a copy of the specified messages and put in the clipboard.
 *
 * @ param  msg             selected messages
 * @ return  number of messages copied into buffer
 * @ exception  kxyException
 */

  public int copy(kxyMessage[] msg) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("copy");
    kxySession session = m_backend.m_session;
    kxyMessage[] list = new kxyMessage[msg.length];
    int count = 0;
    try {
      /**
       * Initialization of the temporary file that is used to check for local
       * ownership.
       */
      FileOutputStream out = new FileOutputStream(session.m_tempFile);
      // FileOutputStream creates the session's temp file or truncates it to zero length before it
      // is closed.
      out.close();
      /**
       * Next, creating list of copied messages for session class.  It is
       * important to make copy because management of $Null is in cut/paste.
       */
      for (int i = 0; i < msg.length; i++) {
        // On success count equals msg.length. A failed copy throws instead of returning a partial
        // count.
        list[i] = msg[i].copy(this);
        count++;
      }
      session.setClipboard(list);
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitInt("copy", count);
    return count;
  }

/**
 * This method creates a copy of the specified messages, put in the clipboard
 * and removes them from the queue.
 *
 * @ param  msg             selected messages
 * @ return  number of messages cut into buffer
 * @ exception  kxyException
 */

  public int cut(kxyMessage[] msg) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("cut");
    kxySession session = m_backend.m_session;
    kxyMessage[] list = new kxyMessage[msg.length];
    int count;
    try {
      /**
       * The pending flags are explicitly reset before cut messages.
       */
      resetPendingFlag();
      /**
       * Initialization of the temporary file that is used to check for local
       * ownership
       */
      FileOutputStream out = new FileOutputStream(session.m_tempFile);
      out.close();
      /**
       * Next, creating list of copied messages for session class.  It is
       * important to make copy of $ConnId to make cut/paste working properly!
       */
      for (int i = 0; i < msg.length; i++) {
        // Each clipboard entry is a separate copy, so later edits to the buffered messages do not
        // change it.
        list[i] = msg[i].copy(this);
      }
      // The clipboard is filled before read, so it holds the messages even if removing them fails.
      session.setClipboard(list);
      /**
       * Once parameters are copied, messages are read from the queue.
       */
      count = read(msg);
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitInt("cut", count);
    return count;
  }

/**
 * This method writes a list of messages based on the parameters in the clipboard.
 *
 * @ param paste parameters
 * @ return  messages actually written in the queue
 * @ exception  kxyException
 */

  public kxyMessage[] paste(Hashtable params) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("paste");
    Vector vClip = m_backend.m_session.m_clipboard;
    int size1 = vClip.size();
    kxyMessage[] msgs;
    int size = m_peekedMessages.size();
    int peeked = 0;
    int total = 0;
    Throwable pasted = null;
    kxyMessage curr = null;
    KxmMessage mdrSystemMessage = null;
    try {
      // An empty clipboard is reloaded on UNIX only. loadClipboard does nothing in this class, so
      // the clipboard must still be non-empty afterwards.
      if (vClip.size() == 0 && kxyServer.m_platform.equalsIgnoreCase("UNIX")) {
        loadClipboard();
        vClip = m_backend.m_session.m_clipboard;
        size1 = vClip.size();
      }
      if (vClip.size() == 0) {
        throw kxyException.format("KXY_ERR_EMPTY_CLIPBOARD");
      }
      /**
       * We maintain the queue in the same state as before paste.  That is,
       * we remove the modified flag to save pending operation, then the
       * modified flag is set again.
       */
      total = getBufferSize();
      resetPendingFlag();
      /**
       * Old cursor position for recovery issue.
       */
      int cursor = m_cursor;
      /**
       * Next, paste board put after current message,
       */
      m_cursor = m_peekedMessages.size();
      // peeked holds the number of the last entry buffered before the paste, or 0 for an empty
      // buffer.
      if (size > 0) peeked = ((kxyMessage) m_peekedMessages.get(size - 1)).m_peeked;
      for (int i = 0; i < size1; i++) {
        curr = (kxyMessage) vClip.get(i);
        /**
         * Deleted messages are removed from "Paste" buffer
         */
        if (curr.m_pendingStatus.equalsIgnoreCase("DEL")) continue;
        /**
         * Note that it is important to copy parameters of message
         * into new ones.  Otherwise, the cut/paste are wrong if for some
         * reasons one message in error while the other processed
         * properly.
         */
        curr = curr.copy(this);
        // total started from getBufferSize, so the limit below covers the whole buffer and not
        // just the pasted messages. A message's bytes are counted before it is written.
        total += curr.m_length;
        /**
         * Now, message ready for writing to queue
         */
        curr.entireMessage(this);
        /**
         * If message is raw message, then don't keep MDR representation if
         * message's CCSID cannot be parsed by the current node.
         */
        if (curr.m_kxyType.equals("RAW_TEXT") &&
            curr.m_CCSID != 0 &&
            !kxyServer.m_ccsid.contains(curr.m_CCSID+"")) {
          curr.m_mdrMessage = kxyXML.createXml("A");
        }
        else if (curr.m_kxyType.equals("STANDALONE")) {
          mdrSystemMessage = curr.m_mdrMessage;
          curr.m_mdrMessage = kxyMessage.getStandalone(mdrSystemMessage);
        }
        try {
          /**
           * The message id of MQSeries messages is cleared before writing.
           */
          if (curr instanceof kxyMQSeriesMessage) {
            kxyMQSeriesMessage msg1 = (kxyMQSeriesMessage) curr;
            if (msg1.m_mqMessage != null) {
              msg1.m_mqMessage.messageId = null;
            }
          }
          /**
           * Message is always paste to end of queue
           */
          write(curr);
        }
        catch (Throwable ex) {
          pasted = ex;
        }
        /*
         * The MDR representation of the message is restored.
         */
        if (curr.m_kxyType.equals("RAW_TEXT") &&
            curr.m_CCSID != 0 &&
            !kxyServer.m_ccsid.contains(curr.m_CCSID+"")) {
          curr.m_mdrMessage = null;
        }
        else if (curr.m_kxyType.equals("STANDALONE")) {
          curr.m_mdrMessage = mdrSystemMessage;
        }
        // A write failure is held until the MDR swap above is undone, then rethrown to the outer
        // handler. This leaves the copy as it was in either case.
        if (pasted != null) throw pasted;
        m_cursor++;
        /**
         * The online buffer size cannot exceed twice the maximum response size.
         */
        if (total > 2*kxyServer.m_maxRspSize) {
          // The size check runs after the write, so the message that crosses the limit is already
          // in the queue. Example: m_maxRspSize 1000 and 1500 bytes buffered; a 600-byte message
          // is written, then 2100 > 2000 raises KXY_ERR_BUFFER_FULL.
          throw kxyException.format("KXY_ERR_BUFFER_FULL");
        }
      }
      /**
       * Modifying all elements in peek buffer and updating queue depth
       */
      for (int i = 0; i < m_peekedMessages.size(); i++) {
        (((kxyMessage) m_peekedMessages.get(i))).m_queueDepth = m_depth + (m_peekedMessages.size() - size);
      }
      // Pasted entries are numbered on from the last entry buffered before the paste. For example,
      // last number 12 and two pasted messages give 13 and 14. They are flagged pending so the
      // response returns them.
      for (int i = size; i < m_peekedMessages.size(); i++) {
        (((kxyMessage) m_peekedMessages.get(i))).m_peeked = ++peeked;
        (((kxyMessage) m_peekedMessages.get(i))).m_pendingFlag = "1";
      }
      msgs = new kxyMessage[m_peekedMessages.size()];
      for (int i = 0; i < m_peekedMessages.size(); i++) {
        msgs[i] = (kxyMessage) m_peekedMessages.get(i);
      }
      /**
       * The cursor position is restored unless client mandates to stay
       * to the first pasted message.
       */
      String param;
      if (params == null || params.size() == 0 ||
          (param = (String) params.get("Refresh")) != null &&
          !param.equalsIgnoreCase("Yes")) {
        // The condition reads as: no params, or a Refresh entry other than Yes. With params that
        // lack Refresh, or with Refresh Yes, the cursor stays after the pasted messages.
        m_cursor = cursor;
      }
    }
    catch (Throwable ex) {
      kxyException ex1 = kxyException.fill(ex);
      // Partial completion counts the entries added to the peek buffer since the paste started.
      ex1.m_partialCompletion = "" + (m_peekedMessages.size() - size);
      /**
       * Updating queue depth and new message numbers in case of error.
       */
      int pastes = m_peekedMessages.size() - size;
      if (pastes > 0) {
        for (int i = 0; i < m_peekedMessages.size(); i++) {
          (((kxyMessage) m_peekedMessages.get(i))).m_queueDepth = m_depth + pastes;
        }
        for (int i = size; i < m_peekedMessages.size(); i++) {
          (((kxyMessage) m_peekedMessages.get(i))).m_peeked = ++peeked;
          (((kxyMessage) m_peekedMessages.get(i))).m_pendingFlag = "1";
        }
      }
      throw ex1;
    }
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("paste");
    return msgs;
  }

/**
 * This method updates all modified messages in the queue.  If "Cancel" is
 * specified, the modified column of the messages is restored instead.
 *
 * @param params        apply parameters
 * @return number of messages that have been actually applied.
 * @throws kxyException generic messaging exceptions
 */

  public int apply(Hashtable params) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("apply");
    Vector vModifs = new Vector();
    int applied = 0;
    int count = m_peekedMessages.size();
    String remoteId = null;
    String column = null;
    // replaces snapshots the replacements made since the last apply, before m_replaces is cleared.
    // It is reported back as Replaces and in the exception.
    int replaces = m_replaces;
    int peeked = 0;
    kxyMessage curr = null;
    KxmMessage mdrSystemMessage = null;
    KxmMessage rawMessage = null;
    boolean fCancel = false;
    boolean fHeaderColumn = false;
    try {
      /**
       * Used to recover an exception
       */
      m_replaces = 0;
      String cancel;
      if ((cancel = (String) params.get("Cancel")) != null && cancel.equalsIgnoreCase("Yes")) {
        fCancel = true;
        // Cancel reports zero replaces. Because applied is forced to 0 when replaces is 0, a
        // cancel always returns 0, even after columns were restored.
        replaces = 0;
        if ((column = (String) params.get("Column")) == null) {
          throw kxyException.format("KXY_ERR_NULL");
        }
        String select;
        if ((select = (String) params.get("ColumnType")) != null) {
          if (select.equalsIgnoreCase("Header")) {
            fHeaderColumn = true;
          }
        }
      }
      /**
       * Scan the entire queue and collect each modified message
       */
      resetPendingFlag();
      for (int i = 0; i < count; i++) {
        curr = (kxyMessage) m_peekedMessages.get(i);
        if (curr.m_isModified) {
          vModifs.add(curr);
          // The flag is cleared during collection and set again just before each update. A message
          // is therefore flagged modified only while it is written, or after a failure.
          curr.m_isModified = false;
          if (fCancel) {
            curr.restoreColumn(column, fHeaderColumn);
            curr.m_pendingFlag = "1";
            applied++;
          }
        }
      }
      if (!fCancel) {
        for (int i = 0; i < vModifs.size(); i++) {
          curr = (kxyMessage) vModifs.get(i);
          /**
           * Re-composing the message for updating the message in the queue properly.
           */
          curr.m_isModified = true;
          /**
           * Message id, peeked status
           */
          remoteId = curr.m_remoteId;
          // remoteId and peeked are saved before update so they can be put back both after a
          // successful update and in the catch block. The buffered entry keeps its identity and
          // sequence number.
          peeked = curr.m_peeked;
          /**
           * Message Catalog Block
           */
          rawMessage = curr.m_rawMessage;
          mdrSystemMessage = null;
          // A stored raw message takes the place of the MDR message for the update. On failure,
          // the catch block restores m_rawMessage and clears m_mdrMessage again.
          if (curr.m_rawMessage != null) curr.m_mdrMessage = curr.m_rawMessage;
          if (curr.hasBodyType("Stream") || curr.hasBodyType("Map")) {
            mdrSystemMessage = curr.m_mdrMessage;
            // Stream and Map bodies are written from a "Message" wrapper around the Message field.
            // The full representation kept in mdrSystemMessage is put back after update.
            curr.m_mdrMessage = kxyXML.createXml("Message");
            curr.m_mdrMessage.set(mdrSystemMessage.getField("Message"));
          }
          else if (curr.m_kxyType.equalsIgnoreCase("STANDALONE")) {
            mdrSystemMessage = curr.m_mdrMessage;
            // A STANDALONE message is rewrapped under the name of its first field.
            String fieldName = mdrSystemMessage.getField(0).getName();
            curr.m_mdrMessage = kxyXML.createXml(fieldName);
            curr.m_mdrMessage.set(mdrSystemMessage.getField(fieldName));
          }
          /***
           * Message System Block
           */
          if (curr.m_mdrSystemMessage != null) {
            mdrSystemMessage = curr.m_mdrMessage;
            curr.m_mdrMessage = kxyXML.createXml("Response");
            curr.m_mdrMessage.set(mdrSystemMessage);
            /**
             * Messaging system header and advanced mode are processed and updated
             */
            if (curr.m_format.equalsIgnoreCase("MQHRF2") ||
                curr.m_format.equalsIgnoreCase("MQHRF")) {
              curr.m_data = kxyMessage.decodeRFH2(curr, curr.m_mdrMessage, this, curr.m_format);
              curr.m_data = ((kxyMQSeriesMessage) curr).entireMessageData(curr.m_data, this);
              curr.m_mdrMessage = null;
            }
            else if (curr.m_format.equalsIgnoreCase("MQEVENT") ||
                     curr.m_format.equalsIgnoreCase("MQADMIN")) {
              curr.m_data = kxyMessage.decodePCF(curr, curr.m_mdrMessage, this);
              curr.m_mdrMessage = null;
            }
            else {
              /**
               * Message data is updated with new message
               */
              KxmField data;
              byte[] fieldData = null;
              if (!(data = curr.m_mdrMessage.getField("MessageData")).isEmpty()) {
                kxyMessage.updateNestedValues(curr, kxyMessage.removeNestedAttributes(data));
                curr.m_isReplace = true;
                fieldData = kxyMessage.getMessageDataBytes(curr, data, this);
              }
              /**
               * No message data: empty user data.
               */
              else {
                // A missing MessageData field writes zero bytes of user data.
                fieldData = "".getBytes(); // empty user data
              }
              // MessageData is emptied before the copy into the system message, so that field
              // receives the encoded bytes set next instead of the structured value. The
              // structured value is put back at the end of this branch.
              curr.m_mdrMessage.getField("MessageData").setEmpty();
              /**
               * Message data set if any or restore to null
               */
              if (kxyServer.m_trace) kxyServer.m_stderr.println("System message encoding: " + curr.m_mdrSystemMessage.getLastEncoding().getCodePage());
              curr.m_mdrSystemMessage.set(curr.m_mdrMessage);
              curr.m_mdrSystemMessage.getField("MessageData").set(fieldData);
              /**
               * Some raw fields may have changed, the raw field is taken
               * from the real format.
               */
              if (curr.m_format.equalsIgnoreCase("MQXMIT")) {
                // These header fields are held as hexadecimal text in the MDR message and are
                // converted back to bytes in the system message.
                curr.m_mdrSystemMessage.getField("XMITMQMD.MsgId").set(kxyEdit.fromHexa(curr.m_mdrMessage.getField("XMITMQMD.MsgId").getString()));
                curr.m_mdrSystemMessage.getField("XMITMQMD.CorrelId").set(kxyEdit.fromHexa(curr.m_mdrMessage.getField("XMITMQMD.CorrelId").getString()));
                curr.m_mdrSystemMessage.getField("XMITMQMD.AccountingToken").set(kxyEdit.fromHexa(curr.m_mdrMessage.getField("XMITMQMD.AccountingToken").getString()));
              }
              else if (curr.m_format.equalsIgnoreCase("MQHMDE")) {
                curr.m_mdrSystemMessage.getField("GroupId").set(kxyEdit.fromHexa(curr.m_mdrMessage.getField("GroupId").getString()));
              }
              if (!data.isEmpty()) curr.m_mdrMessage.getField("MessageData").set(data);
            }
          }
          /**
           * Recompose rest string
           */
          String str;
          if ((str = curr.getRestString(this)) != null) {
            curr.m_mdrMessage.getField("Rest").set(str);
          }
          curr.m_isReplace = true;
          update(curr);
          curr.m_isReplace = false;
          curr.m_remoteId = remoteId;
          curr.m_peeked = peeked;
          if (curr.hasBodyType("Stream") ||
              curr.hasBodyType("Map") ||
              curr.m_kxyType.equalsIgnoreCase("STANDALONE")) {
            curr.m_mdrMessage = mdrSystemMessage;
          }
          curr.m_isModified = false;
          applied++;
        }
        // The UPD status and pending flag are set only after every update succeeded. On failure,
        // the catch block sets them for the first applied messages only.
        for (int i = 0; i < vModifs.size(); i++) {
          curr = (kxyMessage) vModifs.get(i);
          curr.m_pendingStatus = "UPD";
          curr.m_pendingFlag = "1";
        }
      }
      params.put("Replaces", "" + replaces);
    }
    catch (Throwable ex) {
      if (curr != null) {
        curr.m_remoteId = remoteId;
        curr.m_peeked = peeked;
        curr.m_rawMessage = rawMessage;
        if (curr.m_rawMessage != null) curr.m_mdrMessage = null;
        if (curr.hasBodyType("Stream") ||
            curr.hasBodyType("Map") ||
            curr.m_kxyType.equalsIgnoreCase("STANDALONE") ||
            mdrSystemMessage != null) {
          curr.m_mdrMessage = mdrSystemMessage;
        }
      }
      /**
       * All remaining messages are repositioned for next apply.
       */
      for (int i = applied; i < vModifs.size(); i++) {
        // The message that failed sits at index applied, because applied counts only completed
        // updates. It and all later ones stay modified for the next apply.
        curr = (kxyMessage) vModifs.get(i);
        curr.m_isModified = true;
        curr.m_pendingFlag = "1";
      }
      for (int i = 0; i < applied; i++) {
        curr = (kxyMessage) vModifs.get(i);
        curr.m_pendingStatus = "UPD";
        curr.m_pendingFlag = "1";
      }
      /**
       * Adjusting number of modified messages, e.g. number of messages that
       * are left for the next apply operation
       */
      kxyException ex1 = kxyException.fill(ex);
      // Partial completion tells the client how many messages were written before the failure.
      ex1.m_partialCompletion = "" + applied;
      ex1.m_replaces = "" + replaces;
      throw ex1;
    }
    /**
     * When no replace was done, applied is set to zero.
     */
    if (replaces == 0) {
      // The same rule makes an apply with no replace since the previous apply return 0, even if
      // messages were updated.
      applied = 0;
    }
    if (m_Ras1.isOn()) m_Ras1.ExitInt("apply", applied);
    return applied;
  }

/**
 * Closes the queue.
 *
 * @exception kxyException
 */

  public void close() throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("close");
    try {
      m_forwardQueues = null;
      m_peekedMessages = null;
      m_rowDataFilter = null;
      m_columnDataFilter = null;
      m_rowHeaderFilter = null;
      m_columnHeaderFilter = null;
      m_backend = null;
      m_session = null;
      // After close, the buffers and backend are null, so any further call on this queue fails.
      m_tempFile.delete();
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("close");
  }

/**
 * Marks a message of the peeked list as deleted.  This method is used to
 * track logical operations performed on a queue.
 *
 * @param msg       messages to delete.
 * @exception  kxyException
 */

  public void delete(kxyMessage msg) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("delete");
    /**
     * We cannot use the $Peeked field here because it number may not be
     * unique!.
     */
    String remoteId = msg.m_remoteId;
    // Identity is the remote id, or the local id for a message without one.
    if (remoteId == null) remoteId = msg.m_localId;
    int cursor = getMessagePosition(remoteId);
    // Nothing is removed: the entry is flagged DEL and pending. An unknown message is ignored.
    if (cursor != -1) {
      ((kxyMessage) m_peekedMessages.get(cursor)).m_pendingFlag = "1";
      ((kxyMessage) m_peekedMessages.get(cursor)).m_pendingStatus = "DEL";
    }
    // m_cursor is capped at the buffer size.
    if (m_cursor > m_peekedMessages.size()) m_cursor = m_peekedMessages.size();
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("delete");
  }

/**
 * Get the position of the message inside the current peeked message list
 *
 * @param remoteId      remoteId of the message to look for
 * @return   the index of the message or -1 if not found
 * @exception kxyException
 */

  public int getMessagePosition(String remoteId) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("getMessagePosition");
    /**
     * We cannot use the $Peeked field here because it number may not be
     * unique!.
     */
    int cursor = -1;
    for (int i = 0; i < m_peekedMessages.size(); i++) {
      kxyMessage tmp = (kxyMessage) m_peekedMessages.get(i);
      String str = tmp.m_remoteId;
      if (str == null) str = tmp.m_localId;
      // remoteId must not be null, and the first matching entry wins.
      if (remoteId.equals(str)) {
        cursor = i;
        break;
      }
    }
    if (m_Ras1.isOn()) m_Ras1.ExitInt("getMessagePosition", cursor);
    return cursor;
  }

/**
 * This method reset all pending flag in the buffered list of messages
 *
 * @exception kxyException
 */

  public void resetPendingFlag() throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("resetPendingFlag");
    try {
      // After clearing every flag and strip marker, the next response carries only messages
      // flagged after this call.
      for (int i = 0; i < m_peekedMessages.size(); i++) {
        ((kxyMessage) m_peekedMessages.get(i)).m_pendingFlag = "0";
        ((kxyMessage) m_peekedMessages.get(i)).m_strip = false;
      }
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("resetPendingFlag");
  }

/**
 * This method repositions the current cursor to the position of the specified
 * element.
 *
 * @param msg      message to reposition
 * @exception kxyException
 */

  public void setCursorPosition(kxyMessage msg) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("setCursorPosition");
    try {
      /**
       * We cannot use the $Peeked field here because it number may not be
       * unique!.
       */
      String remoteId = msg.m_remoteId;
      if (remoteId == null) remoteId = msg.m_localId;
      int cursor = getMessagePosition(remoteId);
      // An unknown message leaves the cursor unchanged.
      if (cursor != -1) m_cursor = cursor;
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("setCursorPosition");
  }

/**
 * This method sets the update status and original <i>$PEEKED</i> number to the
 * message with cursor and removes the message with cursor + 1.
 *
 * @param msg    current message
 * @exception kxyException
 */

  public void setUpdateStatus(kxyMessage msg) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("setUpdateStatus");
    try {
      // The entry after the cursor is taken out, and its number, remote id and column filter move
      // to msg. m_cursor + 1 must be a valid index; otherwise the error is rethrown as
      // kxyException.
      kxyMessage newMsg = (kxyMessage) m_peekedMessages.remove(m_cursor + 1);
      msg.m_pendingStatus = "UPD";
      msg.m_peeked = newMsg.m_peeked;
      msg.m_remoteId = newMsg.m_remoteId;
      msg.m_columnFilter = newMsg.m_columnFilter;
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("setUpdateStatus");
  }

/**
 * This method add a message in buffer before the cursor position.
 *
 * @param msg    buffered message
 * @exception kxyException
 */

  public void addMsgInBuffer(kxyMessage msg) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("addMsgInBuffer");
    try {
      /**
       * The message takes the column header filter of the first buffered message.
       */
      if (m_peekedMessages.size() > 0) {
        (msg).m_columnHeaderFilter = ((kxyMessage) m_peekedMessages.get(0)).m_columnHeaderFilter;
      }
      resetPendingFlag();
      msg.m_pendingFlag = "1";
      msg.m_pendingStatus = "INS";
      // The message is inserted at the cursor, so it goes before the message there, and m_cursor
      // must lie in 0..size. Only the new message is flagged pending.
      m_peekedMessages.insertElementAt(msg, m_cursor);
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("addMsgInBuffer");
  }

/**
 * This method gets the sequence number of the next message to be peeked.
 * Note that it peeked from the pending buffer, e.g. it already take into
 * account the modified messages (replaces/insert/delete/...).
 *
 * @return next message number
 * @exception kxyException
 */

  public int getNextMessageSequenceNumber() throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("getNextMessageSequenceNumber");
    int seqno = -1;
    try {
      seqno = m_peekedMessages.size();
      // An empty buffer gives 0 and one entry gives 1. Otherwise the result is the number of the
      // second-to-last entry plus one; for example, five entries with the fourth numbered 17 give
      // 18.
      if (seqno > 1) seqno = ((kxyMessage) m_peekedMessages.get(seqno - 2)).m_peeked + 1;
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitInt("getNextMessageSequenceNumber", seqno);
    return seqno;
  }

/**
 * This method returns the length of the peeked buffer.
 *
 * @return size  size of the buffer
 */

  public int getBufferSize() {
    if (m_Ras1.isOn()) m_Ras1.Entry("getBufferSize");
    int size = 0;
    // Sum of m_length over every entry, including ones flagged DEL. paste compares it with the
    // response size limit.
    for (int i = 0; i < m_peekedMessages.size(); i++) {
      size += ((kxyMessage) m_peekedMessages.get(i)).m_length;
    }
    if (m_Ras1.isOn()) m_Ras1.ExitInt("getBufferSize", size);
    return size;
  }

/**
 * Test header of specified against specified list of fields.
 *
 * @param    msg     kxyMessage to test
 * @param    filter  row header filter
 * @return   <i>true</i> if the message header attributes match the filter.
 * @throws    kxyException
 */

  public static boolean matchHeader(kxyMessage msg, String filter) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("matchHeader");
    // Every message matches here; the filter is not evaluated.
    boolean match = true;
    if (m_Ras1.isOn()) m_Ras1.ExitBoolean("matchHeader", match);
    return match;
  }

/**
 * This method peeks messages from the beginning of the queue in order to find
 * messages that satisfy specified filters.  The accepted messages are put into
 * the peek buffer.
 *
 * @param  max        maximum number of messages to peeked
 * @param  params     peek input parameters
 * @exception  kxyException   generic exception
 */

  public void peekPrevious(int max, Hashtable params) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("peekPrevious");
    int length = 0;
    Hashtable rowDataFilter;
    String rowHeaderFilter;
    Hashtable columnDataFilter;
    Hashtable messageSelector;
    Vector columnHeaderFilter;
    try {
      /**
       * Filters are taken from the peek parameters.
       */
      messageSelector = (Hashtable) params.get("MessageSelector");
      rowDataFilter = (Hashtable) params.get("RowDataFilter");
      rowHeaderFilter = (String) params.get("RowHeaderFilter");
      columnDataFilter = (Hashtable) params.get("ColumnDataFilter");
      columnHeaderFilter = (Vector) params.get("ColumnHeaderFilter");
      /**
       * For $Last the search is for the entire queue, otherwise it stops
       * at the start of the current page.
       */
      int limit;
      // Mode must be set. A missing Mode fails with a NullPointerException, rethrown as
      // kxyException.
      if (((String) params.get("Mode")).equalsIgnoreCase("Last")) {
        limit = m_depth; // search is for the entire queue
      }
      else {
        // Other modes stop before the current page start, so the buffer ends up holding the page
        // just before it.
        limit = m_startPeek; // search is limited to the maximum
      }
      /**
       * Main loop.   Messages are peeked from the beginning and only the last
       * <i>max</i> accepted messages are kept.
       */
      kxyMessage msg = null;
      // The scan restarts from the queue head on each call. peekNextMessage returns null in this
      // class, which ends the loop at once.
      for (int i = 0; i < limit; i++) {
        if ((msg = peekNextMessage(params)) == null) {
          break;
        }
        boolean accept = msg.matchFilters(rowDataFilter, columnDataFilter, this);
        if (accept && rowHeaderFilter != null) {
          accept = matchHeader(msg, rowHeaderFilter);
        }
        /**
         * Message filters and headers are tested against the message.  If it
         * is a hit, then add it to the vector.
         */
        if (accept) {
          // Numbers are the zero-based scan index; the loop at the end makes them one-based.
          msg.m_peeked = i; // number re-initialized to zero
          msg.m_queueDepth = m_depth; // all message have depth
          m_peekedMessages.add(msg);
          if (m_peekedMessages.size() > max) {
            // The buffer is a sliding window: once it exceeds max, the oldest accepted message is
            // dropped. It keeps the last max hits before limit; for example, max 10 and 25 hits
            // keep hits 16 to 25.
            m_peekedMessages.remove(0);
          }
        }
      }
      /**
       * Total length of the buffered messages.
       */
      for (int i = m_peekedMessages.size() - 1; i >= 0; i--) {
        length += ((kxyMessage) m_peekedMessages.get(i)).m_length;
      }
      if (m_peekedMessages.size() > 0) {
        /*
         * Resetting the cursor position at the beginning of the new
         * buffer.  This is useful for first/next/last operations.
         */
        m_firstPeeked = m_startPeek = ((kxyMessage) m_peekedMessages.get(0)).m_peeked;
        // Start is the zero-based index of the first kept message, taken before the +1 shift
        // below; end and last are set to the limit.
        m_endPeek = limit; // before 'current' position.
        m_lastPeeked = limit;
      }
      else {
        m_endPeek = 0;
        m_lastPeeked = 0;
        m_startPeek = 0;
        m_firstPeeked = 0;
      }
      /**
       * The peeked numbers are shifted by +1; the offset is removed again
       * by selectPrevious.
       */
      for (int i = 0; i < m_peekedMessages.size(); i++) {
        ((kxyMessage) m_peekedMessages.get(i)).m_peeked++;
      }
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("peekPrevious");
  }

/**
 * This method selects the first element of the peek buffer as the start of
 * the peek, so that the same code as for peek next can be used.
 *
 * @exception  kxyException
 */

  public void selectPrevious() throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("selectPrevious");
    int length = 0;
    try {
      for (int i = m_peekedMessages.size() - 1; i >= 0; i--) {
        length += ((kxyMessage) m_peekedMessages.get(i)).m_length;
      }
      if (m_peekedMessages.size() > 0) {
        // Undoes the +1 shift of peekPrevious. For example, a first entry found at index 40 is
        // numbered 41, and the start goes back to 40.
        m_firstPeeked = m_startPeek = ((kxyMessage) m_peekedMessages.get(0)).m_peeked - 1;
      }
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("selectPrevious");
  }

/**
 * Find the next message in the queue matching peek filters; returns null
 * by default.
 *
 * @param params    peek parameters
 * @exception kxyException
 */

  public kxyMessage peekNextMessage(Hashtable params) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("peekNextMessage");
    kxyMessage msg = null;
    if (m_Ras1.isOn()) m_Ras1.ExitObject("peekNextMessage", msg);
    return msg;
  }

/**
 * This method displays the buffer of messages for debug purpose.
 *
 * @exception  kxyException
 */

  public void display() throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("display");
    try {
      for (int i = 0; i < m_peekedMessages.size(); i++) {
        // Entries are printed numbered from 1.
        kxyServer.m_stderr.print((i+1) + ": ");
        ((kxyMessage) m_peekedMessages.get(i)).display();
      }
    }
    catch (Throwable ex) {
      throw kxyException.fill(ex);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("display");
  }

/**
 * This method loads the clipboard; does nothing by default.
 *
 * @exception  kxyException
 */

  public void loadClipboard() throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("loadClipboard");
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("loadClipboard");
  }

  static void checkInsideBase(String baseDir, String filePath) throws IOException, kxyException {
    File base   = new File(baseDir + File.separator).getCanonicalFile();
    File target = new File(filePath).getCanonicalFile();
    if (!target.toPath().startsWith(base.toPath()))
      throw kxyException.format("KXY_ERR_FILE_NAME");
  }
}
