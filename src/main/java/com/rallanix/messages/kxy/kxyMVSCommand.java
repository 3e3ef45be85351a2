/*
 * Builds one MVS queue manager command string (DEFINE, DELETE, CLEAR or DIS Q) from a property
 * table and writes it as text into an MQ request message. The constructor picks a builder method
 * from a numeric command code. That builder sets m_mvsCmd, and write and print later emit that
 * string. The lookup tables are static and shared by every instance: m_QType maps queue type names
 * to two-letter codes, and per-type Vectors and Hashtables map property names to keyword text.
 * init must fill them before any command is built, because m_QType starts null and the attribute
 * lists start empty.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQMessage;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A successfully constructed instance holds the finished command text in m_mvsCmd; a failed build
 * surfaces as a kxyException from the constructor.
 */
public class kxyMVSCommand extends kxyPCFCommand {


  /**
   * Command text assembled by the builder methods and sent unchanged by write; each builder starts
   * it afresh, and addOptionalAttributes appends to what createQueue has already put there.
   */
  public String m_mvsCmd;

  /**
   * Command code given to the constructor and returned by getCmd.
   */
  public long m_cmd;



  /**
   * Codes 9, 11, 12, 13 and 18 select clear, create, delete, display and list. Any other code, and
   * any failure inside a builder, reaches the caller as the result of kxyException.fill. For
   * create, the properties read are removed from prop, so the caller's table is changed.
   */
  public kxyMVSCommand(long cmd, Hashtable prop) throws kxyException {
    if( m_Ras1.isOn() )
        m_Ras1.EntryConstructor(this);
    try {
      m_cmd = cmd;
      // The long code is narrowed to int for the switch.
      switch( (int) cmd ) {
      case 11:
        createQueue( prop );
        break;
      case 12:
        deleteQueue( prop );
        break;
      case 9:
        clearQueue( prop );
        break;
      case 13:
        displayQueue( prop );
        break;
      case 18:
        listQueues( prop );
        break;
      default:
        throw kxyException.format("KXY_ERR_PCF_RES" );
      }
    } catch (Throwable t ) {
      throw kxyException.fill( t );
    }
    if( m_Ras1.isOn() )
        m_Ras1.ExitConstructor();
  }


  @Override
  public long getCmd() {
    if( m_Ras1.isOn() )
        m_Ras1.Entry("getCmd");
    if( m_Ras1.isOn() )
        m_Ras1.ExitLong("getCmd",m_cmd);
    return( m_cmd );
  }


  @Override
  public void write(MQMessage request) throws kxyException {
    if( m_Ras1.isOn() )
        m_Ras1.Entry("write");
    try {
    if( m_Ras1.isOn() )
        m_Ras1.PrintString("Command executed:" + '\n' + m_mvsCmd);
      // The request body is just the command text built earlier; nothing else is added to the
      // message here.
      request.writeString( m_mvsCmd );
    } catch( Throwable t ) {
      throw kxyException.fill( t );
    }
    if( m_Ras1.isOn() )
        m_Ras1.ExitVoid("write");
  }


  /**
   * Builds a DEFINE command and consumes the properties it recognises with remove, so whatever is
   * left is what addOptionalAttributes reports as ignored. With only QName set to A'B the result
   * is DEFINE QL('A''B') NOREPLACE DESCR(' ') DEFPRTY(0) DEFPSIST(NO) PUT(ENABLED).
   */
  public void createQueue(Hashtable prop) throws kxyException {
    if( m_Ras1.isOn() )
        m_Ras1.Entry("createQueue");
    try {
      m_mvsCmd = "DEFINE ";
      String value;
      String qName;
      if( (qName = (String) prop.remove("QName")) == null )
        throw kxyException.format("KXY_ERR_Q_NAME");
      // An absent type defaults to local; the lookup is case-sensitive against the lowercase keys
      // local, alias, remote and model, so Local fails with KXY_ERR_Q_TYPE.
      String qType = (String) prop.remove("QType");
      if( qType == null )
        qType = "local";
      String qCode = (String) m_QType.get(qType);
      if( qCode == null )
        throw kxyException.format("KXY_ERR_Q_TYPE",qType);
      m_mvsCmd += qCode;
      // The name is wrapped in single quotes, and quoteValue doubles any quote inside it.
      m_mvsCmd += "('" + quoteValue(qName) + "')";

      // Only a value equal to yes, ignoring case, turns the option on; any other value, or none,
      // yields the negative form, so these flags are written out in every DEFINE.
      if( (value = (String) prop.remove("Replace")) != null &&
          value.equalsIgnoreCase("yes") )
        m_mvsCmd += " REPLACE";
      else
        m_mvsCmd += " NOREPLACE";

      if( (value = (String) prop.remove("QDesc")) != null )
        m_mvsCmd += " DESCR('" + quoteValue(value) + "')";
      else
        m_mvsCmd += " DESCR(' ')";

      // numericValue trims and reparses, so " 05 " becomes 5. A non-numeric priority raises
      // NumberFormatException, which the catch below wraps.
      if( (value = (String) prop.remove("DefPriority")) != null )
        m_mvsCmd += " DEFPRTY(" + numericValue(value) + ")";
      else
        m_mvsCmd += " DEFPRTY(0)";

      if( (value = (String) prop.remove("DefPersistence")) != null &&
          value.equalsIgnoreCase("yes") )
        m_mvsCmd += " DEFPSIST(YES)";
      else
        m_mvsCmd += " DEFPSIST(NO)";

      if( (value = (String) prop.remove("InhibitPut")) != null &&
          value.equalsIgnoreCase("yes") )
        m_mvsCmd += " PUT(DISABLED)";
      else
        m_mvsCmd += " PUT(ENABLED)";

      // Model queues take the same optional attributes as local queues. Any code other than QL, QM
      // or QA uses the remote set, which with the init table means only QR.
      if( qCode.equals("QL") || qCode.equals("QM") )
        addOptionalAttributes(prop, m_localAttr, m_localTable );
      else
        if( qCode.equals("QA") )
          addOptionalAttributes(prop, m_aliasAttr, m_aliasTable );
        else
          addOptionalAttributes(prop, m_remoteAttr, m_remoteTable);

      if( kxyServer.m_trace )
        kxyServer.m_stderr.println("Command to be executed:" + '\n' + m_mvsCmd );

    } catch( Throwable t ) {
      throw kxyException.fill( t );
    }
    if( m_Ras1.isOn() )
        m_Ras1.ExitVoid("createQueue");
  }


  /**
   * Builds DELETE with the same name and type rules as createQueue but reads with get, so prop is
   * left unchanged. For QName Q1 and QType alias the text is DELETE QA('Q1'); Purge set to yes in
   * any case adds PURGE.
   */
  public void deleteQueue(Hashtable prop) throws kxyException {
    if( m_Ras1.isOn() )
        m_Ras1.Entry("deleteQueue");
    try {
      m_mvsCmd = "DELETE ";
      String value;
      String qName;
      if( (qName = (String) prop.get("QName")) == null )
        throw kxyException.format("KXY_ERR_Q_NAME");
      String qType = (String) prop.get("QType");
      if( qType == null )
        qType = "local";
      String qCode = (String) m_QType.get(qType);
      if( qCode == null )
        throw kxyException.format("KXY_ERR_Q_TYPE",qType);
      m_mvsCmd += qCode;
      m_mvsCmd += "('" + quoteValue(qName) + "')";

      if( (value = (String) prop.get("Purge")) != null &&
          value.equalsIgnoreCase("yes") )
        m_mvsCmd += " PURGE";

      if( kxyServer.m_trace )
        kxyServer.m_stderr.println("Command to be executed:" + '\n' + m_mvsCmd );

    } catch( Throwable t ) {
      throw kxyException.fill( t );
    }
    if( m_Ras1.isOn() )
        m_Ras1.ExitVoid("deleteQueue");
  }


  public void clearQueue(Hashtable prop) throws kxyException {
    if( m_Ras1.isOn() )
        m_Ras1.Entry("clearQueue");
    try {
      m_mvsCmd = "CLEAR ";
      String qName;
      if( (qName = (String) prop.get("QName")) == null )
        throw kxyException.format("KXY_ERR_Q_NAME");
      // QType is not consulted: CLEAR is built for a local queue, giving CLEAR QL('name').
      String qType = "local";
      String qCode = (String) m_QType.get(qType);
      if( qCode == null )
        throw kxyException.format("KXY_ERR_Q_TYPE",qType);
      m_mvsCmd += qCode;
      m_mvsCmd += "('" + quoteValue(qName) + "')";


      if( kxyServer.m_trace )
        kxyServer.m_stderr.println("Command to be executed:" + '\n' + m_mvsCmd );

    } catch( Throwable t ) {
      throw kxyException.fill( t );
    }
    if( m_Ras1.isOn() )
        m_Ras1.ExitVoid("clearQueue");
  }


  /**
   * Builds a detailed display. A null prop or missing QName means the wildcard *, and a QType of
   * all in any case means no TYPE filter. For QName APP.* and QType alias the text is DIS
   * Q('APP.*') TYPE(QA) ALL.
   */
  public void displayQueue(Hashtable prop) throws kxyException {
    if( m_Ras1.isOn() )
        m_Ras1.Entry("displayQueue");
    String qName = "*";
    String qType = null;
    try {
      if( prop != null ) {
        qName = (String) prop.get("QName");
        if( qName == null )
          qName = "*";
        String typeName = (String) prop.get("QType");
        // The type is checked before m_mvsCmd is touched, so an unknown type fails with no command
        // text set here.
        if( typeName != null && !typeName.equalsIgnoreCase("all") ) {
          qType = (String) m_QType.get(typeName);
          if( qType == null )
            throw kxyException.format("KXY_ERR_Q_TYPE",typeName);
        }
      }
      m_mvsCmd = "DIS Q";
      m_mvsCmd += "('" + quoteValue(qName) + "')";
      if( qType != null )
        m_mvsCmd += " TYPE(" + qType + ")";
      // ALL is the one part of the text that listQueues leaves out.
      m_mvsCmd += " ALL";

      if( kxyServer.m_trace )
        kxyServer.m_stderr.println("Command to be executed:" + '\n' + m_mvsCmd );

    } catch( Throwable t ) {
      throw kxyException.fill( t );
    }
    if( m_Ras1.isOn() )
        m_Ras1.ExitVoid("displayQueue");
  }


  /**
   * Same as displayQueue but without ALL. The type is translated only after the command head is
   * written, so an unknown type fails with m_mvsCmd partly set. With no properties the text is DIS
   * Q('*').
   */
  public void listQueues(Hashtable prop) throws kxyException {
    if( m_Ras1.isOn() )
        m_Ras1.Entry("listQueues");
    String qName = "*";
    String qType = null;
    try {
      if( prop != null ) {
        qName = (String) prop.get("QName");
        if( qName == null )
          qName = "*";
        qType = (String) prop.get("QType");
        // The all test ignores case but the later m_QType lookup does not, so ALL is accepted
        // while Alias is rejected.
        if( qType!= null && qType.equalsIgnoreCase("all") )
          qType = null;
      }
      m_mvsCmd = "DIS Q";
      m_mvsCmd +="('" + quoteValue(qName) + "')";
      if( qType != null ) {
        String qCode = (String) m_QType.get(qType);
        if( qCode == null )
          throw kxyException.format("KXY_ERR_Q_TYPE", qType);
        m_mvsCmd += " TYPE(" + qCode + ")";
      }
      if( kxyServer.m_trace )
        kxyServer.m_stderr.println("Command to be executed:" + '\n' + m_mvsCmd );

    } catch( Throwable t ) {
      throw kxyException.fill( t );
    }
    if( m_Ras1.isOn() )
        m_Ras1.ExitVoid("listQueues");
  }


  /**
   * Writes to kxyServer.m_stderr unconditionally, unlike the builders' trace lines, which depend
   * on kxyServer.m_trace.
   */
  @Override
  public void print() throws kxyException {
    if( m_Ras1.isOn() )
        m_Ras1.Entry("print");
    kxyServer.m_stderr.println("MVS command:" + '\n');
    kxyServer.m_stderr.println(m_mvsCmd);
    if( m_Ras1.isOn() )
        m_Ras1.ExitVoid("print");
  }


  /**
   * Appends keywords for each name in internalNames, in the Vector's order rather than the
   * property table's order, and removes each consumed property. A value in htable is either a
   * nested Hashtable mapping allowed values to full keyword text, or a String prefix that still
   * needs a value and a closing parenthesis.
   */
  public void addOptionalAttributes(Hashtable property, Vector internalNames,
                                    Hashtable htable) throws kxyException {
    if( m_Ras1.isOn() )
        m_Ras1.Entry("addOptionalAttributes");
    try {
      String value;
      for( int i = 0; i < internalNames.size(); i++ ) {
        String internalName = (String) internalNames.get(i);
        if( (value = (String) property.remove(internalName)) != null ) {
          Object obj = htable.get(internalName);
          if( obj instanceof Hashtable ) {
            String keyword;
            // Allowed values are matched exactly, so FIFO and OK must be upper case while the
            // others are lower case. Anything else raises KXY_ERR_VAL naming the value and the
            // property.
            if( (keyword = (String)((Hashtable)obj).get(value)) == null )
              throw kxyException.format("KXY_ERR_VAL",value,internalName);
            m_mvsCmd += keyword;
          } else if( obj instanceof String ) {
                   // A prefix ending in a quote takes a quoted string, so InitiationQName IQ1
                   // gives INITQ('IQ1'). Otherwise the value must be a number, so MaxQDepth 5000
                   // gives MAXDEPTH(5000).
                   if( ( (String)obj ).endsWith("'") )
                     m_mvsCmd += (String) obj + quoteValue(value) + "'";
                   else
                     m_mvsCmd += (String) obj + numericValue(value);
                   m_mvsCmd += ")";
                 }
        }
      }
      // By now every recognised property has been removed. The keys left, including names that are
      // valid only for another queue type, are listed as ignored.
      if( kxyServer.m_trace ) {
        Enumeration keys = property.keys();
        while( keys.hasMoreElements() ) {
          Object nextKey = keys.nextElement();
          kxyServer.m_stderr.println("Ignored property '" + nextKey +
                             "' with value '" + property.get(nextKey) + "'");
        }
      }
    } catch( Throwable t ) {
      throw kxyException.fill( t );
    }
    if( m_Ras1.isOn() )
        m_Ras1.ExitVoid("addOptionalAttributes");
  }


  /**
   * One trace object shared by all instances and by the static init.
   */
  private static RAS1Trace m_Ras1 = new RAS1Trace("kxyMVSCommand");

  /**
   * Doubles each single quote so the value can sit inside a quoted string: A'B becomes A''B.
   */
  private static String quoteValue(String value) {
    return value.replace("'", "''");
  }

  /**
   * Long.parseLong accepts a leading minus sign, so -1 passes through as -1. Empty or blank input
   * throws NumberFormatException.
   */
  private static String numericValue(String value) {
    return String.valueOf(Long.parseLong(value.trim()));
  }

  // Fills the queue type map and the per-type attribute lists and tables
  // used to translate command parameters into MVS command keywords.
  public static void init( ) {
    if( m_Ras1.isOn() )
        m_Ras1.Entry("init");
    String key; String value; Hashtable htable;
    // Keys are lowercase, and every builder matches them case-sensitively.
    m_QType = new Hashtable();
    m_QType.put("local","QL");
    m_QType.put("alias","QA");
    m_QType.put("remote","QR");
    m_QType.put("model","QM");

    // Each block adds the name to a type's list, which fixes its position in the generated
    // command. It also stores either a value-to-keyword Hashtable or an open keyword prefix under
    // the same name.
    key = "DefinitionType";
      m_localAttr.add(key);
      htable = new Hashtable();
      value = " DEFTYPE(PERMDYN)";
      htable.put("permanent",value);
      value = " DEFTYPE(TEMPDYN)";
      htable.put("temporary",value);
      m_localTable.put(key,htable);

    key = "MsgDeliverySequence";
      m_localAttr.add(key);
      htable = new Hashtable();
      value = " MSGDLVSQ(PRIORITY)";
      htable.put("priority",value);
      value = " MSGDLVSQ(FIFO)";
      htable.put("FIFO",value);
      m_localTable.put(key,htable);

    key = "DefInputOpenOption";
      m_localAttr.add(key);
      htable = new Hashtable();
      value = " DEFSOPT(EXCL)";
      htable.put("exclusive",value);
      value = " DEFSOPT(SHARED)";
      htable.put("shared",value);
      m_localTable.put(key,htable);

    key = "InhibitGet";
      m_localAttr.add(key);
      htable = new Hashtable();
      value = " GET(ENABLED)";
      htable.put("no",value);
      value = " GET(DISABLED)";
      htable.put("yes",value);
      m_localTable.put(key,htable);

    key = "Shareability";
      m_localAttr.add(key);
      htable = new Hashtable();
      value = " SHARE";
      htable.put("yes",value);
      value = " NOSHARE";
      htable.put("no",value);
      m_localTable.put(key,htable);

    // Numeric attributes store a prefix ending in an open parenthesis; addOptionalAttributes
    // appends the parsed number and the closing parenthesis.
    key = "MaxQDepth";
      m_localAttr.add(key);
      value = " MAXDEPTH(";
      m_localTable.put(key,value);

    key = "MaxMsgLength";
      m_localAttr.add(key);
      value = " MAXMSGL(";
      m_localTable.put(key,value);

    key = "RetentionInterval";
      m_localAttr.add(key);
      value = " RETINTVL(";
      m_localTable.put(key,value);

    key = "Usage";
      m_localAttr.add(key);
      htable = new Hashtable();
      value = " USAGE(NORMAL)";
      htable.put("normal",value);
      value = " USAGE(XMITQ)";
      htable.put("transmission",value);
      m_localTable.put(key,htable);

    key = "TriggerControl";
      m_localAttr.add(key);
      htable = new Hashtable();
      value = " TRIGGER";
      htable.put("on",value);
      value = " NOTRIGGER";
      htable.put("off",value);
      m_localTable.put(key,htable);

    key = "TriggerType";
      m_localAttr.add(key);
      htable = new Hashtable();
      value = " TRIGTYPE(NONE)";
      htable.put("none",value);
      value = " TRIGTYPE(EVERY)";
      htable.put("every",value);
      value = " TRIGTYPE(FIRST)";
      htable.put("first",value);
      value = " TRIGTYPE(DEPTH)";
      htable.put("depth",value);
      m_localTable.put(key,htable);

    key = "TriggerMsgPriority";
      m_localAttr.add(key);
      value = " TRIGMPRI(";
      m_localTable.put(key,value);

    key = "TriggerDepth";
      m_localAttr.add(key);
      value = " TRIGDPTH(";
      m_localTable.put(key,value);

    // A prefix that ends with an opening quote tells addOptionalAttributes to quote the value and
    // close both the quote and the parenthesis.
    key = "InitiationQName";
      m_localAttr.add(key);
      value = " INITQ('";
      m_localTable.put(key,value);

    key = "ProcessName";
      m_localAttr.add(key);
      value = " PROCESS('";
      m_localTable.put(key,value);

    key = "TriggerData";
      m_localAttr.add(key);
      value = " TRIGDATA('";
      m_localTable.put(key,value);

    key = "QDepthMaxEvent";
      m_localAttr.add(key);
      htable = new Hashtable();
      value = " QDPMAXEV(ENABLED)";
      htable.put("enabled",value);
      value = " QDPMAXEV(DISABLED)";
      htable.put("disabled",value);
      m_localTable.put(key,htable);

    key = "QDepthHighEvent";
      m_localAttr.add(key);
      htable = new Hashtable();
      value = " QDPHIEV(ENABLED)";
      htable.put("enabled",value);
      value = " QDPHIEV(DISABLED)";
      htable.put("disabled",value);
      m_localTable.put(key,htable);

    key = "QDepthHighLimit";
      m_localAttr.add(key);
      value = " QDEPTHHI(";
      m_localTable.put(key,value);

    key = "QDepthLowEvent";
      m_localAttr.add(key);
      htable = new Hashtable();
      value = " QDPLOEV(ENABLED)";
      htable.put("enabled",value);
      value = " QDPLOEV(DISABLED)";
      htable.put("disabled",value);
      m_localTable.put(key,htable);

    key = "QDepthLowLimit";
      m_localAttr.add(key);
      value = " QDEPTHLO(";
      m_localTable.put(key,value);

    key = "QServiceIntervalEvent";
      m_localAttr.add(key);
      htable = new Hashtable();
      value = " QSVCIEV(NONE)";
      htable.put("none",value);
      value = " QSVCIEV(HIGH)";
      htable.put("high",value);
      value = " QSVCIEV(OK)";
      htable.put("OK",value);
      m_localTable.put(key,htable);

    key = "QServiceInterval";
      m_localAttr.add(key);
      value = " QSVCINT(";
      m_localTable.put(key,value);

    key = "HardenGetBackout";
      m_localAttr.add(key);
      htable = new Hashtable();
      value = " HARDENBO";
      htable.put("yes",value);
      value = " NOHARDENBO";
      htable.put("no",value);
      m_localTable.put(key,htable);

    key = "BackoutThreshold";
      m_localAttr.add(key);
      value = " BOTHRESH(";
      m_localTable.put(key,value);

    key = "BackoutRequeueName";
      m_localAttr.add(key);
      value = " BOQNAME('";
      m_localTable.put(key,value);

    // Alias queues accept only InhibitGet and BaseQName, and InhibitGet gets its own copy of the
    // yes/no table.
    key = "InhibitGet";
      m_aliasAttr.add(key);
      htable = new Hashtable();
      value = " GET(ENABLED)";
      htable.put("no",value);
      value = " GET(DISABLED)";
      htable.put("yes",value);
      m_aliasTable.put(key,htable);

    key = "BaseQName";
      m_aliasAttr.add(key);
      value = " TARGQ('";
      m_aliasTable.put(key,value);

    // Remote queues accept only name attributes, and all of them are quoted.
    key = "RemoteQName";
      m_remoteAttr.add(key);
      value = " RNAME('";
      m_remoteTable.put(key,value);

    key = "RemoteQMgrName";
      m_remoteAttr.add(key);
      value = " RQMNAME('";
      m_remoteTable.put(key,value);

    key = "XmitQName";
      m_remoteAttr.add(key);
      value = " XMITQ('";
      m_remoteTable.put(key,value);

    if( m_Ras1.isOn() )
        m_Ras1.ExitVoid("init");
  }


  /**
   * Starts null and is created by init. A builder run before init fails with a
   * NullPointerException, which its catch block passes to kxyException.fill.
   */
  public static Hashtable m_QType = null;
  /**
   * Ordered attribute names per queue type; the local list also serves model queues.
   */
  public static Vector m_localAttr;
  public static Vector m_aliasAttr;
  public static Vector m_remoteAttr;
  /**
   * Keyword tables per queue type, keyed by the same names as the matching Vector.
   */
  public static Hashtable m_localTable;
  public static Hashtable m_aliasTable;
  public static Hashtable m_remoteTable;
  static {
   // Created empty during class initialisation so init can add to them.
   m_localAttr = new Vector();
   m_aliasAttr = new Vector();
   m_remoteAttr = new Vector();
   m_localTable = new Hashtable();
   m_aliasTable = new Hashtable();
   m_remoteTable = new Hashtable();
  }
}
