/*
 * Builds a "Properties" KxmMessage that mirrors the field structure of a named message definition,
 * and turns the library's numeric type codes into type names. The public getMDRProperties(String)
 * picks creation options and a top-level type marker, then the recursive
 * getMDRProperties(KxmField, KxmField) walks the definition and writes type, cardinality, length
 * or default attributes into matching properties fields. Both share instance state: the namespace
 * switch, the result message used for namespace declarations, and the set of field names on the
 * current path. The static init fills the header name lists held by kxyXML.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.roma.kxm.KxmMsgCreateOptions;
import com.rallanix.roma.kxm.KxmRange;
import com.rallanix.trace.ras1.RAS1Trace;

import java.util.HashSet;
import java.util.Vector;

public class kxySkeleton {
  private static RAS1Trace m_Ras1 = new RAS1Trace("kxySkeleton");

  /**
   * Set at the start of each top-level call and read by the recursive walk to decide whether
   * namespaces are declared on m_resultMsg.
   */
  boolean     m_isNsEnabled = false;
  boolean     m_isRaw;

  //---------- Temp vars for conversions ----------
  KxmMessage  m_resultMsg   = null;
  /**
   * Names of the fields from the top of the walk down to the current field; a name is added before
   * descending and removed afterwards, so a name already present causes that field to be skipped,
   * even when it only shares an ancestor's name.
   */
  HashSet     m_traversedFields   = new HashSet();
  HashSet     m_openFields   = new HashSet();

  public kxySkeleton() throws kxyException {
    if (m_Ras1.isOn()) {
      m_Ras1.EntryConstructor(this);
    }
    m_isNsEnabled   = false;
    m_resultMsg     = null;

    if (m_Ras1.isOn()) {
      m_Ras1.ExitConstructor();
    }
  }

  /**
   * returns whether this is the first time the field name is added to the path,
   * if not, this means a cycle situation is detected.
   *
   */
  boolean addToPath(String fname) {
    return m_traversedFields.add(fname);
  }

  void removeFromPath(String fname) {
    m_traversedFields.remove(fname);
  }

  /**
   *  Given a message name for a 'raw non-xml message', or an xml document name
   *  for an xml document associated to a xml message, returns KxmMessage
   *  properties representing the mdr for this Transformer enabled message.
   *
   */
  public KxmMessage getMDRProperties(String mdrName) throws kxyException {
    KxmMessage props = null;
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("getMDRProperties(String)");
    }
    try {
      KxmMessage msg = new KxmMessage(mdrName);
      // The 0x200 bit is dropped only for namespace-enabled definitions carrying flag 0x20, so the
      // flags, m_isRaw and m_isNsEnabled must be settled before the properties message is created.
      int iflags = 0x200;
      m_isNsEnabled = false;
      m_isRaw = true;
      if ((msg.getFlags() & 0x20) != 0) {
        m_isRaw = false;
        m_isNsEnabled = kxyXML.isNsEnabled(msg);
        if (m_isNsEnabled) {
          iflags = 0;
        }
      }
      KxmMsgCreateOptions opts = new KxmMsgCreateOptions (
                            1 | iflags);

      props = new KxmMessage("Properties", opts);
      m_resultMsg   = props;
      // Reset after the namespace decision and before any field is visited, so an earlier call's
      // path cannot hide fields in this one.
      m_traversedFields.clear();
      m_openFields.clear();

      if ((msg.getFlags() & 0x20) != 0) {
        KxmField f = props.getField("@KXY_TYPE");
        f.set("MDR_XML");

        f = props.getField("@Root");
        f.set(msg.getXmlDocName());
        // The definition's own name starts the path, so a field with that name is skipped rather
        // than expanded.
        addToPath(msg.getName());
      } else {
        KxmField f = props.getField("@KXY_TYPE");
        f.set("MDR_RAW");
      }
      getMDRProperties(msg, props);

    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    m_resultMsg   = null;
    if (m_Ras1.isOn()) {
      m_Ras1.ExitObject("getMDRProperties(String)", props);
    }
    return props;
  }

  /**
   *  Recursive implementation called from getMDRProperties( mdr, props ).
   */
  public void getMDRProperties(KxmField mdr, KxmField props) throws kxyException {

    if ( m_Ras1.isOn() ) {
      m_Ras1.Entry ("getMDRProperties(KxmField, KxmField)") ;
    }
    try {
      KxmField mdrField;

      String sType;
      String fname;
      int nflags;

      // Each field at this level ends up skipped (namespace excluded or name already on the path),
      // written as a default value, or described by attributes, with recursion into groups.
      int count = mdr.getNumOfFields(1);
      for (int i = 0; i < count; i++) {
        mdrField = mdr.getField(i, 1);
        fname = mdrField.getName();

        // add namespace entries; fields of the xsi and xmlns namespaces are skipped
        if (m_isNsEnabled) {
          // An array's namespace comes from its first element only when that element has flag
          // 0x20, otherwise from the array field itself.
          KxmField nsField = mdrField;
          if (nsField.isArray()) {
            nsField = nsField.at(0);
            if( (nsField.getFlags() & 0x20) == 0 ) {
              nsField = mdrField;
            }
          }
          String ns = nsField.getNsUri();
          if ( ns.equals("http://www.w3.org/2001/XMLSchema-instance") ||
               ns.equals("http://www.w3.org/2000/xmlns/") ) {
            continue;
          }
          m_resultMsg.declareNs("", nsField.getNsPrefix(), ns);
        }

        boolean bAdded = addToPath(fname);

        if(bAdded) {

          // The properties field is named after the definition field in single quotes, e.g. Amount
          // becomes 'Amount'.
          KxmField propsField = props.getField("'" + fname + "'");
          nflags = mdrField.getFlags();
          // Fields with flag 0x40 only receive their default value; the name leaves the path at
          // once since nothing is descended into, and a missing or failing default becomes the
          // empty string.
          if ( (nflags & 0x40) != 0) {
            removeFromPath(fname);

            Object value = "";
            try {
              value = mdrField.getDefault().getObject();
            } catch (Throwable t) {
              value = "";
            }
            propsField.set(value);

          } else {
            // Cardinality is read before an array is swapped for its element below, so minCard and
            // maxCard describe the array while type and value length describe the element.
            KxmRange range = mdrField.getArrayLenRange();

            KxmField mdrElemFirst = null;
            if ( mdrField.isArray() ) {
              mdrElemFirst = mdrField.at(0);
              if ((nflags & 0x20) != 0 &&
                  (mdrElemFirst.getFlags() & 0x20) == 0
                 ) {
                mdrElemFirst = mdrField;
              }
              mdrField = mdrElemFirst;
            }

            sType = getTypeName(mdrField);
            propsField.getField("@kxyType").set(sType);

            propsField.getField("@minCard").set(range.getMin());
            // A maximum of Long.MAX_VALUE is written as "unbounded", any other as decimal text,
            // e.g. a range 0..5 gives minCard 0 and maxCard "5".
            propsField.getField("@maxCard").set(
                (range.getMax() == Long.MAX_VALUE ? "unbounded" : "" + range.getMax()) );

            if( ! sType.equals("GROUP") ) {
              KxmRange r = mdrField.getValueLenRange();
              propsField.getField("@minLen").set( r.getMin() );
              propsField.getField("@maxLen").set( (r.getMax() == Long.MAX_VALUE ? "unbounded" : "" + r.getMax()) );
            }

            if ( mdrField.isGroup() ) {
              getMDRProperties(mdrField, propsField);
            }

            // Removing the name only after the subtree is done keeps the set equal to the ancestor
            // chain, so same-named siblings are each expanded.
            removeFromPath(fname);
          }
        }
      }  //end for

    } catch (Throwable ext) {
      throw kxyException.fill(ext);
    }

    if ( m_Ras1.isOn() ) {
      m_Ras1.ExitVoid ("getMDRProperties(KxmField, KxmField)") ;
    }

  }

  /**
   *  Searches kxmField's leaf for its type flag and returns the string representation.
   */
  public static String getTypeName(KxmField field) throws kxyException {
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("getTypeName");
    }
    // check for union flags
    String aType = "";
    try {

      // Flag 0x10 takes precedence over the type code.
      if ( (field.getFlags() & 0x10) != 0) {
        return "UNION";
      }

      int ntype = field.getType();
      // Codes without a case keep their decimal text, e.g. type 4 returns "4"; the numeric and
      // date helpers use the same fallback.
      aType = "" + ntype;

      // determine if Date, or Numeric
      switch(ntype) {
        case 1: aType = "STRING";break;
        case 6: aType = getDateName(field);break;
        case 2: aType = getNumericName(field);break;
        case 8: aType = "BOOL";break;
        case 10: aType = "DURATION";break;
        case 9: aType = "QUALIFIEDNAME";break;
        case 3: aType = "BINARY";break;
        case 7: aType = "GROUP";break;
      }
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    if (m_Ras1.isOn()) {
      m_Ras1.ExitString("getTypeName", aType);
    }

    return aType;
  }

  /**
   * Returns the length of the typeName.
   */
  public static int getTypeLength(String typeName) throws kxyException {
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("getTypeLength");
    }
    // Gives the byte width of BOOL and the fixed-size numeric names, compared case-insensitively,
    // e.g. "uint16" gives 2; every other name, including INTEGER, DECIMAL and STRING, gives 0.
    int len = 0;
    try {
      if (typeName.equalsIgnoreCase("BOOL") ||
          typeName.equalsIgnoreCase("INT8") ||
          typeName.equalsIgnoreCase("UINT8")) {
        len = 1;
      } else if (typeName.equalsIgnoreCase("DOUBLE") ||
                 typeName.equalsIgnoreCase("INT64") ||
                 typeName.equalsIgnoreCase("UINT64")) {
        len = 8;
      } else if (typeName.equalsIgnoreCase("FLOAT") ||
                 typeName.equalsIgnoreCase("INT32") ||
                 typeName.equalsIgnoreCase("UINT32")) {
        len = 4;
      } else if (typeName.equalsIgnoreCase("INT16") ||
                 typeName.equalsIgnoreCase("UINT16")) {
        len = 2;
      }
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    if (m_Ras1.isOn()) {
      m_Ras1.ExitInt("getTypeLength", len);
    }
    return len;
  }

  public static String getNumericName(KxmField field) throws kxyException {
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("getNumericName");
    }
    String aType = "";
    try {

      int nt = field.getNumericType();

      aType = "" + nt;

      switch (nt) {
        case 100:   aType = "UINT8";break;
        case 101:    aType = "INT8";break;
        case 102:   aType = "UINT16";break;
        case 103:   aType = "INT16";break;
        case 104:   aType = "UINT32";break;
        case 105:   aType = "INT32";break;
        case 109:   aType = "UINT64";break;
        case 110:   aType = "INT64";break;
        case 111:   aType = "FLOAT";break;
        case 108:   aType = "DOUBLE";break;
        case 107:   aType = "INTEGER";break;
        case 106:   aType = "DECIMAL";break;

      }
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    if (m_Ras1.isOn()) {
      m_Ras1.ExitString("getNumericName", aType);
    }
    return aType;
  }

  public static String getDateName(KxmField field) throws kxyException {
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("getDateName");
    }
    String aType = "";
    try {
      int dt = field.getDateType();
      aType = "" + dt;

      switch (dt) {
        case 1: aType = "DATE";break;
        case 2: aType = "TIME";break;
        case 3: aType = "DATETIME";break;
        case 4: aType = "YEAR";break;
        case 5: aType = "YEARMONTH";break;
        case 6: aType = "MONTHDAY";break;
        case 7: aType = "DAY";break;
        case 8: aType = "MONTH";break;
      }
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    if (m_Ras1.isOn()) {
      m_Ras1.ExitObject("getDateName", aType);
    }
    return aType;
  }

  public static void init() throws kxyException {
    if ( m_Ras1.isOn() ) {
      m_Ras1.Entry("init") ;
    }
    kxyServer.m_stderr.println("entering kxySkeleton.init();");
    try {
      KxmMessage hdr;
      KxmField   f;
      // Fresh vectors replace earlier ones, so repeated calls do not duplicate entries; each list
      // holds a header definition's top-level field names in index order.
      kxyXML.m_mqHeaders = new Vector();
      hdr = new KxmMessage(":CandleInternal.MessageEditor:MQMD",
                           2);
      int count = hdr.getNumOfFields();
      for (int i = 0; i < count; i++) {
        f = hdr.getField(i);
        kxyXML.m_mqHeaders.add(f.getName());
      }

      kxyXML.m_jmsHeaders = new Vector();
      hdr = new KxmMessage(":CandleInternal.MessageEditor:JMSMD",
                           2);
      count = hdr.getNumOfFields();
      for (int i = 0; i < count; i++) {
        f = hdr.getField(i);
        kxyXML.m_jmsHeaders.add(f.getName());
      }
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }

    if ( m_Ras1.isOn() ) {
      m_Ras1.ExitVoid ("init") ;
    }

  }

}
