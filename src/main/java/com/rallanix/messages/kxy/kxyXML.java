/*
 * Converts between kxm XML documents and plain Java collections, and builds and reads the Request
 * and Response documents exchanged for each named operation. One side builds a request with
 * buildRequest, and the other parses it with the byte[] constructor into m_operation, m_handler,
 * m_objId and m_params. The reply is built with buildResponse and read with the String constructor
 * into m_status, m_error or m_result. getNodes and getElements turn XML groups and arrays into
 * Hashtables, Vectors and Strings, while the addTags overloads and addSortedTags write such
 * collections back into fields. Message headers travel as MD and KXY groups, written by
 * addSortedTags and merged back into one Message document by getMessageHeader. The static
 * WRITE_PRSP_UTF8 options object is shared by every instance and static call, and its encoding is
 * set in both constructors and in writeStringPrsp.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmEncoding;
import com.rallanix.roma.kxm.KxmException;
import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.roma.kxm.KxmMsgCreateOptions;
import com.rallanix.roma.kxm.KxmMsgWriteOptions;
import com.rallanix.trace.ras1.RAS1Trace;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * kxyXML is a class which converts plain Java objects (e.g. Hashtable)
 * into XML documents and vice versa
 */
public class kxyXML {
  /**
   * Trace object shared by all methods; each method logs entry and exit only when isOn() reports
   * tracing enabled, so with tracing off the trace calls cost one check each.
   */
  private static RAS1Trace m_Ras1 = new RAS1Trace("kxyXML");
  /**
   * Creation and parse option sets passed to KxmMessage: createXml and parseXmlNons use this one,
   * parseXmlPrsp uses STANDALONE_NONS_PRSP and parseXmlNsPrsp uses STANDALONE_PRSP, so choosing a
   * helper chooses the option set.
   */
  public final static KxmMsgCreateOptions STANDALONE_NONS =
    new KxmMsgCreateOptions(513);
  public final static KxmMsgCreateOptions STANDALONE_NONS_PRSP =
    new KxmMsgCreateOptions(769);
  public final static KxmMsgCreateOptions STANDALONE_PRSP =
    new KxmMsgCreateOptions(257);
  /**
   * Write options used by writePrsp; no encoding is set on this object anywhere in the class.
   */
  public final static KxmMsgWriteOptions WRITE_PRSP =
    new KxmMsgWriteOptions(2);

  public static Vector m_mqHeaders;
  public static Vector m_jmsHeaders;

  /**
   * Parsed document held by either constructor: the byte[] constructor keeps the Request here and
   * the String constructor keeps the Response.
   */
  public KxmMessage m_kxmMessage;
  /**
   * The byte[] constructor alone fills m_operation, m_handler and m_objId, from Header.Operation,
   * Header.Handle and Header.ConnId; m_handler and m_objId stay null when those fields are empty.
   */
  public String m_operation;
  /**
   * The String constructor alone sets m_status, m_error and m_result: m_status is true only for a
   * ReturnCode of exactly "Success", m_error is built only when it is false, and m_result is set
   * only on success, with a type that depends on the operation.
   */
  public boolean m_status;
  public kxyException m_error;
  public Object m_result;
  public String m_objId;
  public String m_handler;
  /**
   * Arguments decoded from a Request body; the byte[] constructor adds at most one entry and
   * leaves it empty for operations outside its lists.
   */
  public Vector m_params;

  /**
   * Shared static write options: setEncoding to UTF-8 is called on it in both constructors and in
   * writeStringPrsp, and the reparse helpers write with whatever encoding it holds at that moment.
   */
  public static final KxmMsgWriteOptions WRITE_PRSP_UTF8 =
      new KxmMsgWriteOptions(2);


  /**
   * Find a XML field in a container field
   *
   * @param field KxmField the container field
   * @param name String the XML field name
   * @param key String the element name of the key
   * @param value String the element value of the key
   * @throws kxyException .
   * @return KxmField the XML field
   */
  public static KxmField findField(KxmField field, String name,
                                   String key, String value) throws kxyException {
    // Returns null when field is empty, when it has no non-empty child named name, or when key is
    // given and no array element matches. Example: with key "Name" and value "Q1" it returns the
    // first element whose Name child reads Q1; with key null it returns the named child itself.
    if (m_Ras1.isOn()) m_Ras1.Entry("findField");
    KxmField f = null;
    try {
      if (!field.isEmpty()) {
        KxmField found = field.getField(name);
        if (!found.isEmpty()) {
          if (key != null) {
            //iterate the array elements to find the element that
            //has a child whose name and value are "key" and "value"
            int len = found.getArrayLen();
            // The scan stops at the first match, so when several elements carry the same key value
            // the lowest index wins.
            for (int i=0; i<len; i++) {
              KxmField elt = found.at(i);
              if (elt.getField(key).getString().equals(value)) {
                f = elt;
                break;
              }
            }
          }//key != null
          else f = found;
        }
      }
    }
    catch (Throwable e) {
      // Every failure inside the try, including those from KxmField calls, is rethrown through
      // kxyException.fill.
      throw kxyException.fill(e);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitObject("findField", f);
    return f;
  }//findField


  /**
   * For each node in a XML field, empty the value of @kxyType, @maxCard, @minCard, @maxLen and  @minLen
   *
   * @param field KxmField the XML field
   * @throws kxyException .
   */
  public static void emptyKxyAttributes(KxmField field) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("emptyKxyAttributes");
    try {
      // Recursion stops at empty fields and at fields whose flags have bit 0x40 set, so such a
      // field and its whole subtree keep their attributes.
      if (!field.isEmpty() && (field.getFlags() & 0x40) == 0) {
        // The five attributes are emptied on this node before any child is visited, so the tree is
        // cleared from the top down.
        field.getField("@kxyType").setEmpty();
        field.getField("@maxCard").setEmpty();
        field.getField("@minCard").setEmpty();
        field.getField("@maxLen").setEmpty();
        field.getField("@minLen").setEmpty();

        // The child count is read after the attributes are emptied, and each child, taken by
        // index, gets the same treatment.
        int len = field.getNumOfFields();
        for (int i=0; i<len; i++) {
          emptyKxyAttributes(field.getField(i));
        }
      }
    }
    catch (Throwable e) {
      throw kxyException.fill(e);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("emptyKxyAttributes");
  }//emptyKxyAttributes


  /**
   * Demote each array element to a separate Java object
   *
   * @param field KxmField the Java or XML object
   * @return Vector
   * @throws kxyException .
   */
  public static Vector getElements(KxmField field) throws kxyException {
    // An empty field yields an empty Vector. Each array element becomes one entry: a Hashtable
    // from getNodes when it has child fields, otherwise its String value. Example: a Queue array
    // of three leaves yields three Strings in array order.
    if (m_Ras1.isOn()) m_Ras1.Entry("getElements");
    Vector vector = new Vector();
    try {
      if (!field.isEmpty()) {
        int len = field.getArrayLen();
        for (int i=0; i<len; i++) {
          KxmField elt = field.at(i);
          Object object;
          // getElements and getNodes call each other, so nested arrays and groups are converted to
          // any depth.
          if (elt.getNumOfFields()>0) {
            object = getNodes(elt);
          }
          else {
            object = elt.getString();
          }
          vector.add(object);
        }
      }
    }
    catch (Throwable e) {
      throw kxyException.fill(e);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitObject("getElements", vector);
    return vector;
  }//getElements


  /**
   * Demote each field in a XML group to a Java object.The name of a field becomes the key and the value of a
   * field becomes the value of a Hashtable element
   *
   * @param field KxmField the XML Object
   * @return Hashtable
   * @throws kxyException .
   */
  public static Hashtable getNodes(KxmField field) throws kxyException {
    // Result shapes: an array of more than one element gives {name: Vector}; a group gives one
    // entry per child, keyed by the child's name; a leaf gives {name: Vector} when its array
    // length is above zero, else {name: String}. An empty field gives an empty table.
    if (m_Ras1.isOn()) m_Ras1.Entry("getNodes");
    Hashtable hashtable = new Hashtable();
    try {
      if (!field.isEmpty()) {
        // A single-element array does not take this branch; it falls through to the group or leaf
        // handling below.
        if (field.isArray() && field.getArrayLen()>1) {
          Vector vector = getElements(field);
          hashtable.put(field.getName(), vector);
        }
        else {
          int len = field.getNumOfFields();
          if (len>0) {
            //the field is a group
            for (int i=0; i<len; i++) {
              // A child counts as a leaf when it repeats more than once or has no children.
              // Example: Body holding <Queue><Name>Q1</Name></Queue> gives {Queue: {Name: "Q1"}},
              // because a group child becomes the table of its own children, stored under its
              // name.
              Object object = null;
              KxmField f = field.getField(i);
              if ((f.isArray() && f.getArrayLen()>1) || f.getNumOfFields()<=0) {
                //f is a leaf
                if (f.getArrayLen()>1)
                  object = getElements(f);
                else
                  object = f.getString();
              }
              else {
                //f is a group
                object = getNodes(f);
              }
              // Hashtable.put replaces any earlier value, so if two children report the same name
              // only the one at the higher index remains.
              hashtable.put(f.getName(), object);
            }
          }
          else {
            // For a field without children, any positive array length yields a Vector, including a
            // length of 1, unlike the check at the top, which needs more than one element.
            if (field.getArrayLen()>0) {
              Vector vector = getElements(field);
              hashtable.put(field.getName(), vector);
            }
            else hashtable.put(field.getName(), field.getString());
          }
        }
      }
    }
    catch (Throwable e) {
      throw kxyException.fill(e);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitObject("getNodes", hashtable);
    return hashtable;
  }//getNodes


  /**
   * Transform a Vector to a XML object
   *
   * @param vector Vector The Java Vector
   * @param field KxmField The XML object
   * @throws kxyException .
   */
  public static void addTags(Vector vector, KxmField field) throws kxyException {
    // Element i of vector is written into field.at(i), so list order becomes array order. Strings
    // set values, Hashtables and Vectors recurse into the same array slot, and any other type
    // raises KXY_ERR_TYPE; failures, including that one, pass through kxyException.fill.
    if (m_Ras1.isOn()) m_Ras1.Entry("addTags(Vector, KxmField)");
    int len = vector.size();
    try {
      for(int i=0; i<len; i++) {
        Object object = vector.get(i);
        if (object instanceof String) {
          String value = (String)object;
          KxmField field1 = field.at(i);
          field1.set(value);
        } else if (object instanceof Hashtable) {
          // A nested Vector writes into at(i) of this element, which gives an array nested inside
          // an array slot.
          addTags((Hashtable)object, field.at(i));
        } else if (object instanceof Vector) {
          addTags((Vector)object, field.at(i));
        } else {
          throw kxyException.format("KXY_ERR_TYPE", object.getClass().getName());
        }
      }
    }
    catch(Throwable e) {
      throw kxyException.fill(e);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("addTags(Vector, KxmField)");
  }//addTags


  /**
   * Transform a Hashtable to a XML object
   *
   * @param hashtable Hashtable
   * @param field KxmField
   * @throws kxyException .
   */
  public static void addTags(Hashtable hashtable, KxmField field) throws kxyException {
    // Each key becomes a child field of that name. Hashtable enumeration order is not defined, so
    // children appear in whatever order keys() yields; addSortedTags is the variant that orders
    // them. Every key is cast to String.
    if (m_Ras1.isOn()) m_Ras1.Entry("addTags(Hashtable, KxmField)");
    try {
      for(Enumeration enum1 = hashtable.keys(); enum1.hasMoreElements();) {
        String key = (String)enum1.nextElement();
        Object object = hashtable.get(key);
        // Same dispatch as the Vector overload: Strings set values, and nested tables and vectors
        // recurse into the child named by the key.
        if (object instanceof String) {
          String value = (String)object;
          field.getField(key).set(value);
        } else if (object instanceof Hashtable) {
          addTags((Hashtable)object, field.getField(key));
        } else if (object instanceof Vector) {
          addTags((Vector)object, field.getField(key));
        } else {
          throw kxyException.format("KXY_ERR_TYPE", object.getClass().getName());
        }
      }
    }
    catch(Throwable e) {
      throw kxyException.fill(e);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("addTags(Hashtable, KxmField)");
  }


  /**
   * Transform a Hashtable to a XML object, but the elements are sorted in the alphabetic order
   *
   * @param hashtable Hashtable
   * @param field KxmField
   * @throws kxyException .
   */
  public static void addSortedTags(Hashtable hashtable, KxmField field) throws kxyException {
    // Removes the "env" entry from the caller's hashtable, so the table is changed by the call and
    // a second call on it finds no "env". The table must hold a Vector under "env". Example:
    // {env:[Format], Format:"X", Priority:"5"} writes MD.Format through setXMLHeaderValue and
    // KXY.Priority directly.
    if (m_Ras1.isOn()) m_Ras1.Entry("addSortedTags(Hashtable, KxmField)");
    Vector vector = new Vector();
    try {
      // Removed before the keys are collected, so "env" itself is never written as a header field.
      Vector platformEntries = (Vector)hashtable.remove("env");
      for (Enumeration enum1=hashtable.keys(); enum1.hasMoreElements(); ) {
        vector.add(enum1.nextElement());
      }
      // Keys are written in the order kxyEdit.sort leaves them in the vector.
      kxyEdit.sort(vector);
      for (int i=0, size=vector.size(); i<size; i++) {
        String field1 = (String)vector.get(i);
        // Names listed in env have their value cast to String; all other values are passed to set
        // unchanged.
        Object value = hashtable.get(field1);

        //fields listed under "env" are set in MD, the others under KXY
        if (platformEntries.contains(field1))
          setXMLHeaderValue(field, field1, (String)value);
        else field.getField("KXY."+field1).set(value);
      }
    }
    catch(Throwable e) {
      throw kxyException.fill(e);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("addSortedTags(Hashtable, KxmField)");
  }


  /**
   * Copy the top level fields of a message into a new "Properties" message,
   * sorted by field name
   *
   * @param src KxmMessage
   * @throws kxyException .
   * @return KxmMessage
   */
  public static KxmMessage sort(KxmMessage src) throws kxyException {
    // Builds a new "Properties" document whose top-level children are copies of src's top-level
    // fields, written in the order kxyEdit.sort gives their names.
    if (m_Ras1.isOn()) m_Ras1.Entry("sort");
    Vector vector = new Vector();
    KxmMessage dst;
    try {
      dst = kxyXML.createXml("Properties");
      int len = src.getNumOfFields();
      for (int i=0; i<len; i++) vector.add(src.getField(i).getName());
      kxyEdit.sort(vector);
      for (int i=0, size=vector.size(); i<size; i++) {
        String field = (String)vector.get(i);
        // Each child is created in dst by the getField-then-set pattern used throughout this class
        // to build fields.
        dst.getField(field).set(src.getField(field));
      }
    }
    catch(Throwable e) {
      throw kxyException.fill(e);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitObject("sort", dst);
    return dst;
  }


  /**
   * Remove the attribute list embedded in a XML field
   *
   * @param field KxmField
   * @throws kxyException .
   */
  public static void removeAttributes(KxmField field) throws kxyException {
    // Walks a field tree and empties attribute nodes, whose names start with "@". It also empties
    // groups whose string value is empty after their children are processed, unless the group is
    // named "format". Arrays recurse per element, and groups recurse into their children before
    // their own check.
    if (m_Ras1.isOn()) m_Ras1.Entry("removeAttributes");
    try {
      int len;

      if (field.isArray() && (len = field.getArrayLen())>0) {
        for (int i=0; i<len; i++) {
          removeAttributes(field.at(i));
        }
      }
      else if (field.isGroup() && (len = field.getNumOfFields())>0) {
        // Children are visited from the last index down, so a change at a higher index cannot
        // shift the indexes still to be visited.
        for (int i=len-1; i>=0; i--) {
          removeAttributes(field.getField(i));
        }
        // A group named "format" is kept even when its string value is empty.
        if (field.getString().equals("") && !field.getName().equals("format"))
          field.setEmpty();
      }
      else {
        // Leaves, empty arrays and empty groups arrive here; only names starting with "@" are
        // emptied.
        if (field.getName().startsWith("@")) field.setEmpty();
      }
    }
    catch(Throwable e) {
      throw kxyException.fill(e);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("removeAttributes");
  }


  /**
   * The constructor of XML object. All the nodes without NS (name space)
   *
   * @param xml byte[]
   * @throws kxyException .
   */
  public kxyXML(byte[] xml) throws kxyException {
    // Decodes a Request: it sets the shared encoding, parses with space preservation, reads the
    // header, and stores the decoded body in m_params according to the operation. An operation in
    // none of the lists still sets m_operation but leaves m_params empty.
    WRITE_PRSP_UTF8.setEncoding(new KxmEncoding("UTF-8"));
    if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this, "byte[]");
    try {
      // Created before parsing, so when no branch matches, m_params is an empty Vector rather than
      // null.
      m_params = new Vector();
      m_kxmMessage = parseXmlPrsp(xml);

      KxmField header = m_kxmMessage.getField("Header");
      m_operation = header.getField("Operation").getString();

      KxmField handle = header.getField("Handle");
      // Handle and ConnId are optional; an empty field leaves m_handler or m_objId null.
      if (!handle.isEmpty()) {
        m_handler = handle.getString();
      }

      KxmField field = header.getField("ConnId");
      if (!field.isEmpty()) {
        m_objId = field.getString();
      }

      // buildRequest fills Body with addTags from a Hashtable for every operation listed here
      // except echo, ParseMsgAgain and ParseIngoreMsgAgain; getNodes turns the Body group back
      // into one Hashtable keyed by its child names.
      if (m_operation.equals("CreateConnection") ||
          m_operation.equals("ListMessageFiles") || m_operation.equals("ListMBCS") ||
          m_operation.equals("Hold") ||
          m_operation.equals("ListFormats") || m_operation.equals("ListQueues") ||
          m_operation.equals("RefreshQueues") ||
          m_operation.equals("CreateQueue") || m_operation.equals("DeleteQueue") ||
          m_operation.equals("ClearQueue") || m_operation.equals("DisplayQueue") ||
          m_operation.equals("ListResources") ||
          m_operation.equals("GetMetadata") ||
          m_operation.equals("GetGlobalProfile") || m_operation.equals("GetUserProfile") ||
          m_operation.equals("GetHexaDecimal") || m_operation.equals("GetHexaValue") ||
          m_operation.equals("GetHexaValueDump") || m_operation.equals("GetTextValue") ||
          m_operation.equals("SetHexaDecimal") ||
          m_operation.equals("ValidateDictionary") ||
          m_operation.equals("GetFilters") || m_operation.equals("GetVariants") ||
          m_operation.equals("AddFilter") || m_operation.equals("AddVariant") ||
          m_operation.equals("UpdateFilter") || m_operation.equals("UpdateVariant") ||
          m_operation.equals("DeleteFilter") || m_operation.equals("DeleteVariant") ||
          m_operation.equals("Peek") || m_operation.equals("Refresh") ||
          m_operation.equals("Find") || m_operation.equals("Replace") ||
          m_operation.equals("Unload") || m_operation.equals("Load") ||
          m_operation.equals("Login") || m_operation.equals("Read") || m_operation.equals("Forward") ||
          m_operation.equals("echo") ||
          m_operation.equals("Copy") || m_operation.equals("Apply") ||
          m_operation.equals("Cut") || m_operation.equals("Paste") ||
          m_operation.equals("ParseMsgAgain") ||
          m_operation.equals("ParseIngoreMsgAgain") ||
          m_operation.equals("AccessQueue")) {
        Hashtable hashtable = getNodes(m_kxmMessage.getField("Body"));
        m_params.add(hashtable);
      }
      else if (m_operation.equals("UpdateGlobalProfile") || m_operation.equals("UpdateUserProfile")) {
        // Profile updates keep the body as XML: a new "Profile" document receives the Body
        // content, matching buildRequest, which sets Body from a KxmField passed in params.get(0).
        KxmMessage profile = createXml("Profile");
        profile.set(m_kxmMessage.getField("Body"));
        m_params.add(profile);
      }
      else if (m_operation.equals("Write") ||
               m_operation.equals("Update")) {
        // For Write and Update, m_params gets one Hashtable. Its "Header" entry is a Hashtable
        // built from the merged MD and KXY header, while "Body", "Hexa" and "Properties" hold the
        // raw KxmFields, each only when present. Example: a request without Hexa gives a table
        // with Header, Body and possibly Properties.
        Hashtable kxy = new Hashtable();

        KxmField MD = m_kxmMessage.getField("Body.Message.Header");
        // getMessageHeader also strips attributes in place from the MD group of the parsed request
        // before the header is converted.
        kxy.put("Header", getNodes(getMessageHeader(MD)));

        field = m_kxmMessage.getField("Body.Message.Body");
        if (!field.isEmpty()) {
          kxy.put("Body", field);
        }

        field = m_kxmMessage.getField("Body.Message.Hexa");
        if (!field.isEmpty()) {
          kxy.put("Hexa", field);
        }

        field = m_kxmMessage.getField("Body.Message.Properties");
        if (!field.isEmpty()) {
          kxy.put("Properties", field);
        }

        m_params.add(kxy);
      }
    }
    catch (Throwable e) {
      throw kxyException.fill(e);
    }

    if (m_Ras1.isOn()) m_Ras1.ExitConstructor("byte[]");
  }


  /**
   * Second constructor of XML object
   *
   * @param xml String
   * @param operation String
   * @throws kxyException .
   */
  public kxyXML(String xml, String operation) throws kxyException {
    // Decodes a Response. The caller supplies the operation because the Response header written by
    // buildResponse carries only ReturnCode, Completion and Replaces. The text is encoded to UTF-8
    // bytes before parsing, the same encoding writeStringPrsp uses to decode.
    WRITE_PRSP_UTF8.setEncoding(new KxmEncoding("UTF-8"));
    if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this, "String, String");
    try {
      m_kxmMessage = parseXmlPrsp(xml.getBytes("UTF-8"));
      // Any ReturnCode other than exactly "Success", compared with case, counts as failure.
      m_status = m_kxmMessage.getField("Header.ReturnCode").getString().equals("Success");
      if (!m_status) {
        KxmField field;
        KxmField body = m_kxmMessage.getField("Body");
        // On failure m_result stays null, and m_error collects whichever of the Body fields
        // written by buildResponse's Exception branch are present; absent ones keep the values a
        // new kxyException starts with.
        m_error = new kxyException();
        if (!(field=body.getField("Explanation")).isEmpty()) {
          m_error.m_explanation = field.getString();
        }
        if (!(field=body.getField("Type")).isEmpty()) {
          m_error.m_type = field.getString();
        }
        if (!(field=body.getField("CompletionCode")).isEmpty()) {
          m_error.m_completionCode = field.getString();
          //if maximum QName length reached, pass back a specific key
          //to the caller
          if (m_error.m_completionCode.equalsIgnoreCase("KXY_ERR_MAX_QNAME")) {
            m_error.m_key = m_error.m_completionCode;
          }
        }
        if (!(field=body.getField("ReasonCode")).isEmpty()) {
          m_error.m_reasonCode = field.getString();
        }
        if (!(field=body.getField("NewPort")).isEmpty()) {
          m_error.m_newPort = field.getString();
        }
        if (!(field=body.getField("ErrorMessage")).isEmpty()) {
          m_error.m_errorMessage = field.getString();
        }
        if (!(field=body.getField("StackTrace")).isEmpty()) {
          m_error.m_trace = field.getString();
        }
      }
      else if (operation.equals("CreateConnection") || operation.equals("Write")) {
        // The success branches mirror buildResponse: for CreateConnection and Write the result is
        // the ConnId String.
        m_result = m_kxmMessage.getField("Body.ConnId").getString();
      }
      else if (operation.equals("AccessQueue")) {
        // For AccessQueue the result is a two-element Vector, with ConnId at index 0 and DLQ at
        // index 1, matching the two values buildResponse writes.
        m_result = new Vector();
        ((Vector)m_result).add(m_kxmMessage.getField("Body.ConnId").getString());
        ((Vector)m_result).add(m_kxmMessage.getField("Body.DLQ").getString());
      }
      else if (operation.equals("ListQueues")) {
        // buildResponse writes each queue name to QueueList.Queue.at(i), and getElements returns
        // them as a Vector of Strings in the same order; the next three branches do the same with
        // other paths.
        m_result = getElements(m_kxmMessage.getField("Body").getField("QueueList.Queue"));
      }
      else if (operation.equals("ListMessageFiles")) {
        m_result = getElements(m_kxmMessage.getField("Body").getField("FileList.File"));
      }
      else if (operation.equals("ListFormats")) {
        m_result = getElements(m_kxmMessage.getField("Body").getField("FormatList.Format"));
      }
      else if (operation.equals("ListMBCS")) {
        m_result = getElements(m_kxmMessage.getField("Body").getField("MBCS.CCSID"));
      }
      else if (operation.equals("ListResources")) {
        // Each Resource element must have child fields, so that getElements yields a Hashtable for
        // kxyBackendResource; a leaf element would come back as a String, fail the cast, and end
        // in kxyException.fill.
        Vector vector = getElements(m_kxmMessage.getField("Body").getField("ResourceList.Resource"));
        m_result = new Vector();
        for (int i=0, size=vector.size(); i<size; i++) {
          ((Vector)m_result).add(new kxyBackendResource((Hashtable)vector.get(i)));
        }
      }
      else if (operation.equals("GetFilters")) {
        // The first child of Body becomes the whole result, copied into a document named after it.
        // An empty Body yields an empty "Filter" document rather than null. ValidateDictionary and
        // GetVariants repeat this with "Dictionary" and "Variant".
        KxmField body = m_kxmMessage.getField("Body");
        if (!body.isEmpty()) {
          KxmField field = body.getField(0);
          m_result = createXml(field.getName());
          ((KxmMessage)m_result).set(field);
        }
        else m_result = createXml("Filter");
      }
      else if (operation.equals("ValidateDictionary")) {
        KxmField body = m_kxmMessage.getField("Body");
        if (!body.isEmpty()) {
          KxmField field = body.getField(0);
          m_result = createXml(field.getName());
          ((KxmMessage)m_result).set(field);
        }
        else m_result = createXml("Dictionary");
      }
      else if (operation.equals("GetVariants")) {
        KxmField body = m_kxmMessage.getField("Body");
        if (!body.isEmpty()) {
          KxmField field = body.getField(0);
          m_result = createXml(field.getName());
          ((KxmMessage)m_result).set(field);
        }
        else m_result = createXml("Variant");
      }
      else if (operation.equals("GetGlobalProfile") || operation.equals("GetMetadata") ||
               operation.equals("GetUserProfile")) {
        // Profiles and metadata come back as serialized text rather than a document: the first
        // Body child is copied into a fresh document named after it and written with
        // writeStringPrsp. A profile with an empty string value stays an empty document, while
        // GetMetadata copies the child in every case.
        KxmField body = m_kxmMessage.getField("Body");
        body = body.getField(0);
        KxmMessage profile = createXml(body.getName());
        //an empty profile has an empty string value
        if (!body.getString().equals("") || operation.equals("GetMetadata"))
          profile.set(body);
        m_result = writeStringPrsp(profile);
      }
      else if (operation.equals("CreateQueue") || operation.equals("DeleteQueue") ||
               operation.equals("ClearQueue") || operation.equals("Find") ||
               operation.equals("GetHexaDecimal") ||
               operation.equals("GetHexaValue") || operation.equals("GetHexaValueDump") ||
               operation.equals("GetTextValue") ||
               operation.equals("Login")) {
        // The result is the Body converted by getNodes; for Login, Find and the Get*Value
        // operations, buildResponse filled that Body with addTags.
        Hashtable body = getNodes(m_kxmMessage.getField("Body"));
        m_result = body;
      }
      else if (operation.equals("DisplayQueue") ||
               operation.equals("RefreshQueues")) {
        // The Body, which buildResponse set from a KxmMessage, is copied into a new "Queues"
        // document.
        KxmMessage queues = createXml("Queues");
        queues.set(m_kxmMessage.getField("Body"));
        m_result = queues;
      }
      else if (operation.equals("Peek") || operation.equals("Paste") ||
               operation.equals("Refresh")) {
        Hashtable kxy;
        Vector willReturn;

        // The result Vector has one entry per Message element. Each entry is a one-element Vector
        // holding a Hashtable whose "Header" is a Hashtable from getMessageHeader and getNodes and
        // whose "Body" is the raw KxmField. Example: two peeked messages give [[{Header, Body}],
        // [{Header, Body}]].
        m_result = new Vector();
        KxmField messages = m_kxmMessage.getField("Body.Message");
        int n = messages.getArrayLen();
        for (int i=0; i<n; i++) {
          kxy = new Hashtable();
          willReturn = new Vector();
          KxmField message = messages.at(i);
          KxmField field = message.getField("Header");
          kxy.put("Header", getNodes(getMessageHeader(field)));
          KxmField body = message.getField("Body");
          kxy.put("Body", body);
          willReturn.add(kxy);
          ((Vector)m_result).add(willReturn);
        }
      }
    }
    catch (Throwable e) {
      throw kxyException.fill(e);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitConstructor("String, String");
  }


  /**
   * Static method which transfers Java object to XML string
   *
   * @param handle String
   * @param objId String
   * @param operation String
   * @param params Vector
   * @throws kxyException .
   * @return String
   */
  public static String buildRequest(
    String handle, String objId, String operation, Vector params) throws kxyException {
    // Encodes a Request: Header.Operation is always set, Handle and ConnId only when non-null, and
    // the Body is chosen by operation. An operation in none of the lists, such as echo, gets a
    // header-only request. The result is UTF-8 text from writeStringPrsp.
    if (m_Ras1.isOn()) m_Ras1.Entry("buildRequest");
    String request;
    try {
      KxmMessage kxmMessage = createXml("Request");
      KxmField header = kxmMessage.getField("Header");
      header.getField("Operation").set(operation);
      if (handle != null) header.getField("Handle").set(handle);
      if (objId != null) header.getField("ConnId").set(objId);
      KxmField body;
      if (operation.equals("CreateConnection") ||
          operation.equals("ListMessageFiles") || operation.equals("ListMBCS") ||
          operation.equals("Hold") ||
          operation.equals("ListFormats") || operation.equals("ListQueues") ||
          operation.equals("RefreshQueues") ||
          operation.equals("CreateQueue") || operation.equals("DeleteQueue") ||
          operation.equals("ClearQueue") || operation.equals("DisplayQueue") ||
          operation.equals("ListResources") || operation.equals("Peek") ||
          operation.equals("Find") || operation.equals("Replace") ||
          operation.equals("Refresh") ||
          operation.equals("GetMetadata") ||
          operation.equals("GetGlobalProfile") || operation.equals("GetUserProfile") ||
          operation.equals("GetHexaDecimal") || operation.equals("GetHexaValue") ||
          operation.equals("GetHexaValueDump") || operation.equals("GetTextValue") ||
          operation.equals("SetHexaDecimal") ||
          operation.equals("ValidateDictionary") ||
          operation.equals("GetFilters") || operation.equals("GetVariants") ||
          operation.equals("AddFilter") || operation.equals("AddVariant") ||
          operation.equals("UpdateFilter") || operation.equals("UpdateVariant") ||
          operation.equals("DeleteFilter") || operation.equals("DeleteVariant") ||
          operation.equals("Unload") || operation.equals("Load") ||
          operation.equals("Login") ||
          operation.equals("Read") || operation.equals("Forward") ||
          operation.equals("Copy") || operation.equals("Apply") ||
          operation.equals("Cut") || operation.equals("Paste") ||
          operation.equals("AccessQueue")) {
        // params.get(0) must be a Hashtable; addTags turns its entries into Body children in
        // Hashtable order.
        body = kxmMessage.getField("Body");
        addTags((Hashtable)params.get(0), body);
      }
      else if (operation.equals("UpdateGlobalProfile") || operation.equals("UpdateUserProfile")) {
        // params.get(0) must be a KxmField holding the profile, which is copied into Body as it
        // is.
        kxmMessage.getField("Body").set((KxmField)params.get(0));
      }
      else if (operation.equals("Write") ||
               operation.equals("Update")) {
        body = kxmMessage.getField("Body");
        // addSortedTags removes "env" from the caller's header Hashtable. Names listed in env go
        // to Message.Header.MD and the rest to Message.Header.KXY, the layout getMessageHeader
        // reads back on the receiving side.
        addSortedTags((Hashtable)params.get(0), body.getField("Message.Header"));
        if (params.size() > 1) {
          // The optional second parameter is a KxmMessage, copied into Message.Body.
          KxmMessage msgBody = (KxmMessage)params.get(1);
          body.getField("Message.Body").set(msgBody);
        }
        //an optional third parameter carries the hexa fields
        if (params.size() > 2) {
          KxmMessage hexa = (KxmMessage)params.get(2);
          // Each element of the third parameter's "Hexa" array is copied to Message.Hexa at the
          // same index, and the length is read once before the loop. Example: a Hexa array of 3
          // fills Message.Hexa.at(0) through at(2).
          for (int i=0, size=hexa.getField("Hexa").getArrayLen(); i<size; i++) {
            body.getField("Message.Hexa").at(i).set(hexa.getField("Hexa").at(i));
          }
        }
      }

      request = writeStringPrsp(kxmMessage);
    }

    catch (Throwable e) {
      throw kxyException.fill(e);
    }

    if (m_Ras1.isOn()) m_Ras1.ExitString("buildRequest", request);
    return request;
  }//buildRequest


  /**
   * Static method which transfers Java or XML object to XML bytes
   *
   * @param operation String
   * @param params Vector
   * @throws kxyException .
   * @return byte[]
   */
  public static byte[] buildResponse(String operation, Vector params) throws kxyException {
    // Encodes a Response. params.get(0) is either the ReturnCode String or a Hashtable with
    // ReturnCode, Completion and Replaces. An "Exception" code fills Body from params.get(1); for
    // any other code the operation decides how params.get(1) onward are written. The output is
    // bytes, with xml:space set to preserve on the root.
    if (m_Ras1.isOn()) m_Ras1.Entry("buildResponse");
    byte[] bytes = null;
    try {
      String returnCode;
      String completionCode = null;
      String replaces = null;
      KxmMessage kxmMessage = createXml("Response");
      Object object = params.get(0);
      // A bare String supplies only ReturnCode; from a Hashtable, Completion and Replaces are
      // written only when present.
      if (object instanceof String) {
        returnCode = (String)object;
      }
      else {
        Hashtable table = (Hashtable)object;
        returnCode = (String)table.get("ReturnCode");
        completionCode = (String)table.get("Completion");
        replaces = (String)table.get("Replaces");
      }

      kxmMessage.getField("Header.ReturnCode").set(returnCode);
      if (completionCode != null) kxmMessage.getField("Header.Completion").set(completionCode);
      if (replaces != null) kxmMessage.getField("Header.Replaces").set(replaces);

      if (returnCode.equals("Exception")) {
        Object p1 = params.get(1);
        KxmField exception = kxmMessage.getField("Body");
        // The exception is printed only when kxyServer tracing is on or its debug setting is
        // "Flow", ignoring case. kxyException values use their own print, and other Throwables go
        // to m_stderr as a stack trace.
        if ((kxyServer.m_trace || kxyServer.m_debug.equalsIgnoreCase("Flow")) &&
            (p1 instanceof kxyException)) {
          ((kxyException)p1).print();
        }
        else if ((kxyServer.m_trace || kxyServer.m_debug.equalsIgnoreCase("Flow")) &&
                 (p1 instanceof Throwable)) {
          kxyServer.m_stderr.println(kxyException.getStackTrace((Throwable)p1));
        }

        // The String constructor reads these field names back into a kxyException on the receiving
        // side.
        if ((p1 instanceof kxyException)) {
          kxyException x = (kxyException)p1;
          exception.getField("Explanation").set(x.m_explanation);
          exception.getField("Type").set(x.m_type);
          // Explanation, Type and StackTrace are set in every case; the remaining fields only when
          // non-null.
          if (x.m_completionCode != null)
            exception.getField("CompletionCode").set(x.m_completionCode);
          if (x.m_reasonCode != null)
            exception.getField("ReasonCode").set(x.m_reasonCode);
          if (x.m_newPort != null) exception.getField("NewPort").set(x.m_newPort);
          if (x.m_errorMessage != null) exception.getField("ErrorMessage").set(x.m_errorMessage);
          exception.getField("StackTrace").set(x.m_trace);
          if (x.m_partialCompletion != null) exception.getField("PartialCompletion").set(x.m_partialCompletion);
          if (x.m_replaces != null) exception.getField("Replaces").set(x.m_replaces);
        }//if p1 is of type kxyException
        else if ((p1 instanceof Throwable)) {
          // For a plain Throwable, Type is "Java" and the explanation is toString(); a value that
          // is not a Throwable gets the same two fields but no stack trace.
          exception.getField("Explanation").set(p1.toString());
          exception.getField("Type").set("Java");
          exception.getField("StackTrace").set(kxyException.getStackTrace((Throwable)p1));
        }
        else {
          exception.getField("Explanation").set(p1.toString());
          exception.getField("Type").set("Java");
        }
      }//Exception
      else if (operation.equals("CreateConnection")) {
        // params.get(1) is the ConnId String; a third parameter, if given, becomes
        // Body.QueueAdmin.
        kxmMessage.getField("Body.ConnId").set((String)params.get(1));
        if (params.size() > 2) {
          kxmMessage.getField("Body.QueueAdmin").set((String)params.get(2));
        }
      }
      else if (operation.equals("Write")) {
        kxmMessage.getField("Body.ConnId").set((String)params.get(1));
      }
      else if (operation.equals("AccessQueue")) {
        kxmMessage.getField("Body.ConnId").set((String)params.get(1));
        kxmMessage.getField("Body.DLQ").set((String)params.get(2));
      }
      else if (operation.equals("ListQueues")) {
        // params.get(1) must be a String array, and element i becomes QueueList.Queue.at(i), which
        // the String constructor reads back with getElements; the next three branches do the same
        // for files, CCSIDs and formats.
        String[] queues = (String[])params.get(1);
        KxmField body = kxmMessage.getField("Body");
        for (int i=0; i<queues.length; i++) {
          body.getField("QueueList.Queue").at(i).set(queues[i]);
        }
      }
      else if (operation.equals("ListMessageFiles")) {
        String[] queues = (String[])params.get(1);
        KxmField body = kxmMessage.getField("Body");
        for (int i=0; i<queues.length; i++) {
          body.getField("FileList.File").at(i).set(queues[i]);
        }
      }
      else if (operation.equals("ListMBCS")) {
        String[] queues = (String[])params.get(1);
        KxmField body = kxmMessage.getField("Body");
        for (int i=0; i<queues.length; i++) {
          body.getField("MBCS.CCSID").at(i).set(queues[i]);
        }
      }
      else if (operation.equals("ListFormats")) {
        String[] queues = (String[])params.get(1);
        KxmField body = kxmMessage.getField("Body");
        for (int i=0; i<queues.length; i++) {
          body.getField("FormatList.Format").at(i).set(queues[i]);
        }
      }
      else if (operation.equals("GetFilters") || operation.equals("ValidateDictionary") ||
               operation.equals("GetVariants")) {
        KxmMessage filters = (KxmMessage)params.get(1);
        // The document is placed under a Body child named after its own document name, and it is
        // the only child of this fresh Body, so the String constructor's getField(0) reaches it.
        KxmField body = kxmMessage.getField("Body."+filters.getXmlDocName());
        body.set(filters);
      }
      else if (operation.equals("DisplayQueue") || operation.equals("RefreshQueues")) {
        kxmMessage.getField("Body").set((KxmMessage)params.get(1));
      }
      else if (operation.equals("GetMetadata")) {
        // The metadata arrives as XML text, is parsed with parseXmlPrsp, and is placed under a
        // Body child named after its document.
        KxmMessage metadata = parseXmlPrsp(((String)params.get(1)).getBytes("UTF-8"));
        KxmField body = kxmMessage.getField("Body."+metadata.getXmlDocName());
        body.set(metadata);
      }
      //profiles are parsed without preserving spaces
      else if (operation.equals("GetGlobalProfile") ||
               operation.equals("GetUserProfile")) {
        KxmMessage metadata = parseXmlNons(((String)params.get(1)).getBytes("UTF-8"));
        KxmField body = kxmMessage.getField("Body."+metadata.getXmlDocName());
        body.set(metadata);
      }
      else if (operation.equals("ListResources")) {
        kxyBackendResource[] list = (kxyBackendResource[])params.get(1);
        KxmField body = kxmMessage.getField("Body");
        for (int i=0; i<list.length; i++) {
          // Each resource's m_properties is written with addTags into ResourceList.Resource.at(i),
          // the shape the String constructor turns back into kxyBackendResource objects.
          addTags(list[i].m_properties, body.getField("ResourceList.Resource").at(i));
        }
      }
      else if (operation.equals("Login") || operation.equals("Find") || operation.equals("echo") ||
               operation.equals("GetHexaDecimal") ||
               operation.equals("GetHexaValue") || operation.equals("GetHexaValueDump") ||
               operation.equals("GetTextValue")) {
        // params.get(1) is a Hashtable whose entries become Body children.
        addTags((Hashtable)params.get(1), kxmMessage.getField("Body"));
      }
      else if (operation.equals("Peek") || operation.equals("Paste") ||
               operation.equals("Refresh")) {
        // params.get(1) is a Vector of per-message Vectors: element 0 is the header Hashtable,
        // element 1 the body KxmMessage, and an optional element 2 the properties KxmMessage.
        Vector peekedMsgs = (Vector)params.get(1);
        if (peekedMsgs.size() > 0) {
          Vector elements = (Vector)peekedMsgs.get(0);
          Hashtable table = (Hashtable)elements.get(0);
          // The queue depth comes from the first message's header table only; an empty list leaves
          // it unset and writes no messages.
          kxmMessage.getField("Header.QueueDepth").set(table.get("QueueDepth"));
        }
        for (int i=0; i<peekedMsgs.size(); i++) {
          Vector elements = (Vector)peekedMsgs.get(i);
          Hashtable table = (Hashtable)elements.get(0);
          KxmField message = kxmMessage.getField("Body.Message").at(i);
          // QueueDepth is read but not removed from the table, so addSortedTags also writes it as
          // a header field of this message, and each table loses its "env" entry here.
          addSortedTags(table, message.getField("Header"));

          KxmMessage retainedBody = (KxmMessage)(((Vector)peekedMsgs.get(i)).get(1));
          message.getField("Body").set(retainedBody);
          if (((Vector)peekedMsgs.get(i)).size() > 2) {
            KxmMessage properties = (KxmMessage)(((Vector)peekedMsgs.get(i)).get(2));
            message.getField("Properties").set(properties);
          }
        }
      }
      else if (operation.equals("ParseMsgAgain")) {
        Hashtable kxy = new Hashtable();
        // params.get(1) is a Hashtable whose "Header" entry is a Vector with the header table at
        // index 0. Its "Value" entry is either a KxmMessage, set as XML, or a byte array, set raw.
        // An empty table leaves Body.Message unwritten.
        Hashtable mds = (Hashtable)params.get(1);
        KxmMessage body = null;
        boolean xml = false;
        byte[] raw = null;
        if (mds.size() > 0) {
          Vector vector = (Vector)mds.get("Header");
          Hashtable md = (Hashtable)vector.get(0);
          KxmField message = kxmMessage.getField("Body.Message");
          addSortedTags(md, message.getField("Header"));

          if (mds.get("Value") instanceof KxmMessage) {
            xml = true;
            body = (KxmMessage)mds.get("Value");
          }
          else {
            raw = (byte[])mds.get("Value");
          }
          KxmField value = message.getField("Body");
          if (xml) value.set(body);
          else value.set(raw);
        }
      }
      else if (operation.equals("ParseIngoreMsgAgain")) {
        Hashtable kxy = new Hashtable();
        // Handled the same way as ParseMsgAgain.
        Hashtable mds = (Hashtable)params.get(1);
        KxmMessage body = null;
        boolean xml = false;
        byte[] raw = null;
        if (mds.size() > 0) {
          Vector vector = (Vector)mds.get("Header");
          Hashtable md = (Hashtable)vector.get(0);
          KxmField message = kxmMessage.getField("Body.Message");
          addSortedTags(md, message.getField("Header"));

          if (mds.get("Value") instanceof KxmMessage) {
            xml = true;
            body = (KxmMessage)mds.get("Value");
          }
          else {
            raw = (byte[])mds.get("Value");
          }
          KxmField value = message.getField("Body");
          if (xml) value.set(body);
          else value.set(raw);
        }
      }
      // Set on the root after the body is built; the message is then written with a new write
      // options object rather than WRITE_PRSP or WRITE_PRSP_UTF8.
      kxmMessage.getField("@xml:space").set("preserve");
      bytes = kxmMessage.write(new KxmMsgWriteOptions(2));
    }
    catch (Throwable throwable) {
      throw kxyException.fill(throwable);
    }

    if (m_Ras1.isOn()) m_Ras1.ExitObject("buildResponse", bytes);
    return bytes;
  }//buildResponse


  /**
   * Generates XML field with tags in sequential order
   *
   * @param md KxmField
   * @throws kxyException .
   * @return KxmMessage
   */
  public static KxmMessage getMessageHeader(KxmField md) throws kxyException {
    // Merges the MD and KXY groups of a message header into one flat "Message" document. The KXY
    // group is copied first, and then each MD child is written by name, so for a name found in
    // both the MD value is written last. The MD group of the input is changed, because
    // removeAttributes strips its attributes first.
    if (m_Ras1.isOn()) m_Ras1.Entry("getMessageHeader");
    KxmMessage kxyMD;
    try {
      kxyMD = createXml("Message");

      KxmField KXY = md.getField("MD");
      removeAttributes(KXY);
      kxyMD.set(md.getField("KXY"));
      for(int i=0, size=KXY.getNumOfFields(); i<size; i++) {
        KxmField field = KXY.getField(i);
        kxyMD.getField(field.getName()).set(field);
      }
    }
    catch(Throwable e) {
      throw kxyException.fill(e);
    }

    if (m_Ras1.isOn()) m_Ras1.ExitObject("getMessageHeader", kxyMD);
    return kxyMD;
  }



  /**
   * Serialize a field wrapped in a "Message" document
   *
   * @param field KxmField
   * @return String
   */
  public static String writeField(KxmField field) throws kxyException {
    // Wraps the field in a "Message" document and returns its UTF-8 text. Errors are only traced,
    // not thrown, so a failure returns null.
    if (m_Ras1.isOn()) m_Ras1.Entry("writeField");
    String request = null;
    try {
      KxmMessage kxmMessage = createXml("Message");
      kxmMessage.set(field);
      request = writeStringPrsp(kxmMessage);
    }
    catch (Throwable e) {
      kxyException.trace(e);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitString("writeField", request);
    return request;
  }//writeField



  static final boolean isNsEnabled(KxmField field) throws kxyException {
    // Returns true when getNsPrefix succeeds. A KxmException with return code 20215 or 20214 gives
    // false, any other KxmException is rethrown through kxyException.fill, and other exceptions
    // are not caught here.
    boolean flag = false;
    try {
      field.getNsPrefix();
      flag = true;
    }
    catch (KxmException e) {
      //only the "no namespace" return codes are tolerated
      if (e.getReturnCode() != 20215 &&
          e.getReturnCode() != 20214)
        throw kxyException.fill(e);
    }
    return flag;
  }


  static final String getTagName(KxmField field) throws KxmException {
    // Builds the qualified name from the prefix, a colon only when the prefix is non-empty, and
    // the local part. Example: prefix "a" with local part "b" gives "a:b"; an empty prefix gives
    // just "b".
    StringBuffer buffer = new StringBuffer(field.getNsPrefix());
    if (buffer.length() != 0)
      buffer.append(":");
    buffer.append(field.getLocalPart());
    return new String(buffer);
  }


  /**
   * Declare the namespace of dst on src and return the child of src
   * with the qualified tag name of dst.
   */
  public static final KxmField getSameField(KxmField src, KxmField dst) throws KxmException {
    // The qualified name is wrapped in single quotes and used both for declareNs and for the
    // lookup on src, so both calls see the same text. Example: dst named a:b gives 'a:b'.
    String fullName = "'" + getTagName(dst) + "'";
    src.declareNs(fullName, dst.getNsPrefix(), dst.getNsUri());
    KxmField result = src.getField(fullName);
    return result;
  }


  public static final KxmMessage parseXmlPrsp(byte[] body) throws KxmException {
    // Parses with an empty second argument and STANDALONE_NONS_PRSP; both constructors, the
    // GetMetadata response and reparseXmlNoNs go through this helper.
    return (new KxmMessage(body, "", STANDALONE_NONS_PRSP));
  }


  public static final KxmMessage parseXmlNons(byte[] body) throws KxmException {
    // buildResponse uses this for profile text, parsing it with STANDALONE_NONS.
    return (new KxmMessage(body, "", STANDALONE_NONS));
  }


  public static final KxmMessage parseXmlNsPrsp(byte[] body) throws KxmException {
    // Same parse, but with STANDALONE_PRSP; reparseXmlNs uses it.
    return (new KxmMessage(body, "", STANDALONE_PRSP));
  }


  public static final KxmMessage createXml(String documentName) throws KxmException {
    // Request, Response, Message, Properties and the other documents this class builds from
    // scratch come from here; createXmlNs passes the literal 1 as options instead.
    return (new KxmMessage(documentName, STANDALONE_NONS));
  }


  public static final KxmMessage createXmlNs(String documentName) throws KxmException {
    return (new KxmMessage(documentName, 1));
  }


  public static final byte[] writePrsp(KxmMessage msg) throws KxmException {
    return (msg.write(WRITE_PRSP));
  }


  public static final String writeStringPrsp(KxmMessage kxyReq)
    throws KxmException, UnsupportedEncodingException {
    // The bytes are decoded as UTF-8, so WRITE_PRSP_UTF8 is given the UTF-8 encoding here
    // before writing. Otherwise the string may not match the written bytes.
    WRITE_PRSP_UTF8.setEncoding(new KxmEncoding("UTF-8"));
    // The bytes are written and decoded with the same UTF-8 setting, so the String constructor's
    // getBytes("UTF-8") turns the returned text back into those bytes.
    return (new String(kxyReq.write(WRITE_PRSP_UTF8), "UTF-8"));
  }


  public static final KxmMessage reparseXmlNs(KxmMessage msg) throws KxmException {
    // Writes the message and parses the bytes again with the options of parseXmlNsPrsp, using
    // WRITE_PRSP_UTF8 as it was last configured.
    return (parseXmlNsPrsp(msg.write(WRITE_PRSP_UTF8)));
  }


  public static final KxmMessage reparseXmlNoNs(KxmMessage msg) throws KxmException {
    // Same round trip, parsed with the options of parseXmlPrsp.
    return (parseXmlPrsp(msg.write(WRITE_PRSP_UTF8)));
  }


  /**
   * Set a value in the MD header; if the value is rejected, its UTF-8 bytes
   * are stored in hexadecimal form instead
   *
   * @param md KxmField
   * @param tag String
   * @param value String
   */
  public static void setXMLHeaderValue(KxmField md, String tag, String value)
    throws kxyException {
    // Writes value to MD.<tag> under md. If that set throws, the value is logged when kxyServer
    // tracing is on and the error is traced; then the value's UTF-8 bytes, converted by
    // kxyEdit.toHexa, are written to the same field. A failure of that second write is rethrown
    // through kxyException.fill.
    if (m_Ras1.isOn()) m_Ras1.Entry("setXMLHeaderValue");
    try {
      try {
        md.getField("MD."+tag).set(value);
      }
      catch(Throwable e) {
        if (kxyServer.m_trace) {
          kxyServer.m_stderr.println("Invalid XML value for '" + tag + "': " + value);
        }
        kxyException.trace(e);
        md.getField("MD."+tag).set(kxyEdit.toHexa(value.getBytes("UTF-8")));
      }
    }
    catch (Throwable e) {
      throw kxyException.fill(e);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("setXMLHeaderValue");
  }

}//kxyXML
