/*
 * Holds one queue message in several forms (native bytes, an MDR message tree and an optional raw
 * message) together with control state that callers and subclasses read and write directly through
 * public fields. Format names flow through convertFormatName and map into getMDRFormat, which
 * picks a variant by evaluating filter expressions against the data, and into getXMLFormat, which
 * checks an XML document against a derived MDR name. setData and convertToRaw rebuild
 * m_mdrMessage, and display and displayMDR print it to the server's error stream. saveColumnValue
 * must run before restoreColumn so that there are saved values to put back. Failures are traced
 * and rethrown as kxyException.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmEncoding;
import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.roma.kxmspi.KxmBoolCond;
import com.rallanix.trace.ras1.RAS1Trace;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class implements a generic message.
 */
public abstract class kxyMessage
{
   /**
    * Class-wide tracer; every method guards its Entry and Exit calls with isOn.
    */
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyMessage");

   /**
    * The <kbd>KxmMessage</kbd> object representing the MDR message.
    * 
    */
   public KxmMessage m_mdrMessage;

   /**
    * Length of the MDR raw field converter.
    * 
    */
   public static int m_rawFieldSize = 100;

   /**
    * Length of the message.
    * 
    */
   public int m_length;

   /**
    * Original length of the message.
    * 
    */
   public int m_originalLength;

   /**
    * Remaining length of the message data.
    * 
    */
   public int m_remainingLength;

   /**
    * Full contents of the native message.
    * 
    */
   public byte[] m_data;

   /**
    * Set by getMDRFormat when a variant's filter matches, with the variant format under "Format"
    * and the filter field's name under "Filter"; a call with no match leaves the previous table in
    * place.
    */
   public Hashtable m_variantFilter;

   /**
    * Name of the format.
    * 
    */
   public String m_format;

   /**
    * Type of the message.
    * 
    */
   public String m_kxyType;

   /**
    * Nested type of the message.
    * 
    */
   public String m_kxyNestedType;

   /**
    * Status of the message.
    * 
    */
   public String m_kxyStatus;

   /**
    * Number of messages in the queue, at the time the message was peeked.
    * 
    */
   public int m_queueDepth;

   /**
    * Number of messages peeked up to (and including) this message.
    * 
    */
   public int m_peeked;

   /**
    * Passed through to assembleData when display renders a RAW_HEXA or RAW_TEXT message.
    */
   public boolean m_isReplace;

   /**
    * Encoding format of the message.
    * 
    */
   public int m_CCSID;

   /**
    * Byte order of the message, if applicable.
    * 
    */
   public int m_byteOrder;

   /**
    * Cached filter definitions; when null, the filters are read from the data store.
    * 
    */
   public KxmMessage m_filters;

   /**
    * Cached variant definitions for getMDRFormat; when null, each call fetches them from the data
    * store with a "Format" request of type:fileName.
    */
   public KxmMessage m_variants;

   /**
    * Raw message of a document.
    * 
    */
   public KxmMessage m_rawMessage;

   /**
    * Copied from the source message by updateControl.
    */
   public boolean m_isNew;

   /**
    * Saved value of a column.
    * 
    */
   public String m_columnValue;

   /**
    * Pending status of the message.
    * 
    */
   public String m_pendingStatus;

   /**
    * Saved pending status indicated by the user.
    * 
    */
   public String m_savePendingStatus;

   /**
    * Pending flag of the message.
    * 
    */
   public String m_pendingFlag;

   /** Characters replaced in MDR format names, and their translations below. */
   public static String[] m_mdrChar = new String[]
   {
      ".", "%", "/", "*"
   };

   /**
    * Parallel to m_mdrChar: the entry at index i replaces the character at index i, so both arrays
    * must keep the same length and order. No translation contains a replaced character, so a later
    * pass of convertFormatName never splits an earlier translation.
    */
   public static String[] m_mdrTranslation = new String[]
   {
      "$dt$", "$pc$", "$fs$", "$as$"
   };

   /**
    * When true on a source message, updateControl copies this flag together with
    * m_v_bigXMLElements, m_hugeData and m_data.
    */
   public boolean m_isReplaceSuccess;

   /**
    * Moved between messages only by updateControl, alongside m_isReplaceSuccess.
    */
   public byte[] m_hugeData;

   /**
    * Starts empty for each instance; updateControl replaces the reference with the source
    * message's vector rather than copying its elements.
    */
   public Vector m_v_bigXMLElements = new Vector();

   /**
    * Indicates whether the raw data of the message is held as a byte array.
    * 
    */
   public boolean m_isHugeRaw;

   /**
    * Sets the fields of the MDR message from a collection of element names and their
    * string values.
    * 
    * @param data
    *           a collection of element names and values
    */
   public void setData(Hashtable data) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("setData");

      // Each key must name a field of m_mdrMessage, and its value must be a String.
      Enumeration elements = data.keys();

      try
      {
         // Treat SystemMessage first and separately
         if (m_mdrMessage != null && m_format != null
               && kxyMQSeriesMessage.m_systemFormats.contains(m_format.trim()))
         {
            // The current MDR content is copied into a fresh SystemMessage tree, which then
            // replaces m_mdrMessage; m_kxyNestedType must be non-null at this point.
            KxmMessage m = kxyXML.createXml("SystemMessage");

            m.set(m_mdrMessage);

            m_mdrMessage = m;

            // For RAW_TEXT, the MessageData string becomes a message built from its own bytes and
            // is stored whole. Both nested types return at once, skipping the element loop and the
            // exit trace. Any other nested type falls through, and the loop below fills the
            // SystemMessage.
            if (m_kxyNestedType.equalsIgnoreCase("RAW_TEXT"))
            {
               m = new KxmMessage(((String) data.get("MessageData")).getBytes());
               m_mdrMessage.getField("MessageData").set(m);

               return;
            }
            else if (m_kxyNestedType.equalsIgnoreCase("STANDALONE"))
            {
               m = new KxmMessage(((String) data.get("MessageData")).getBytes());
               // STANDALONE stores only the doc() field of the parsed bytes rather than the whole
               // message.
               m_mdrMessage.getField("MessageData").set(m.getField("doc()"));

               return;
            }
         }
         if (m_mdrMessage != null)
         {
            while (elements.hasMoreElements())
            {
               String elementName = (String) elements.nextElement();

               // Keys come in hash order, so a failure partway leaves some fields set and the rest
               // untouched.
               KxmField field = m_mdrMessage.getField(elementName);

               // Types 1, 3 and 4 take the string as given. Type 2 parses it as a decimal int, so
               // a value such as "12a" raises NumberFormatException. Any other type code is
               // rejected with a Throwable, which the catch turns into a kxyException.
               switch (field.getType())
               {
                  case 1:
                  case 3:
                  case 4:
                  {
                     field.set((String) data.get(elementName));
                     break;
                  }
                  case 2:
                  {
                     field.set(Integer.parseInt(((String) data.get(elementName))));
                     break;
                  }
                  default:
                  {
                     throw new Throwable("Not yet supported type: <"
                           + field.getType() + ">");
                  }
               }
            }
         }
      }
      catch (Throwable t)
      {
         // Every failure, including the unsupported-type Throwable, is traced and rethrown through
         // kxyException.fill.
         kxyException.trace(t);
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("setData");
   }

   /**
    * Converts a message given in MDR into a basic MDR raw object with length mapped to
    * the raw field size of a backend.
    * 
    */
   public void convertToRaw(kxyQueue queue) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("convertToRaw");

      try
      {
         if (m_mdrMessage != null)
         {
            // The current MDR message must hold a String as its object; it is then replaced by an
            // empty Message tree that receives the chunks.
            String message = (String) m_mdrMessage.getObject();

            m_mdrMessage = kxyXML.createXml("Message");

            // Spread over many raw fields
            int length = message.length();
            // The chunk count is the ceiling of the length divided by queue.m_rawFieldSize, not by
            // the static m_rawFieldSize. With a size of 100 and a 250-character message, 250/100 =
            // 2, plus one for the remainder, gives 3.
            int numberOfElements = length / queue.m_rawFieldSize;

            if (length % queue.m_rawFieldSize != 0)
               numberOfElements++;

            for (int i = 0; i < numberOfElements; i++)
            {
               int offset = (i * queue.m_rawFieldSize);

               int size = queue.m_rawFieldSize;

               // Only the last chunk is shortened: in the example it starts at offset 200 and gets
               // 250 - 200 = 50 characters.
               if ((offset + size) > length)
                  size = length - offset;

               int next = (i * queue.m_rawFieldSize);
               // Field names carry one-based inclusive positions, so the example yields
               // Bytes1-100, Bytes101-200 and Bytes201-250; an empty string produces no fields.
               String fieldName = "Bytes" + (next + 1) + "-" + (next + size);

               m_mdrMessage.getField(fieldName).set(
                     message.substring(offset, offset + size));
            }
         }
      }
      catch (Throwable t)
      {
         kxyException.trace(t);
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("convertToRaw");
   }

   /**
    * Displays the metadata of a message in MDR as nested tags.
    * 
    * @param spaces
    *           the indentation of each metadata
    * @param field
    *           the MDR field
    * @param gid
    *           the tag name of the field
    */
   public void displayMDR(String spaces, KxmField field, String gid) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("displayMDR");

      try
      {
         // An array prints each element with the array's own name as the tag and at the same
         // indentation, so repeated elements appear as sibling tags.
         if (field.isArray())
         {
            int upperBound = field.getArrayLen();

            for (int i = 0; i < upperBound; i++)
               displayMDR(spaces, field.at(i), field.getName());
         }
         else
         {
            int numberOfFields;

            // Only a group with at least one field opens a nested block; a group without fields is
            // treated like a leaf below.
            if (field.isGroup() && (numberOfFields = field.getNumOfFields()) > 0)
            {
               // A null gid, as display passes for the top level, prints the children without an
               // enclosing tag.
               if (gid != null)
                  kxyServer.m_stderr.println(spaces + "<" + gid + ">");

               // Children are indented two spaces more than their group and are tagged with their
               // own names.
               for (int i = 0; i < numberOfFields; i++)
                  displayMDR(spaces + "  ", field.getField(i), field.getField(i)
                        .getName());

               if (gid != null)
                  kxyServer.m_stderr.println(spaces + "</" + gid + ">");
            }
            else if (!field.isEmpty())
               kxyServer.m_stderr.println(spaces + "<" + gid + ">" + field.getString()
                     + "</" + gid + ">");
         }
      }
      catch (Throwable t)
      {
         kxyException.trace(t);
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("display");
   }

   /**
    * Displays the value of a message on the standard error stream.
    * 
    */
   public void display() throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("display");

      try
      {
         // The header prints the pending status and flag, the three lengths, the type and the
         // status, then the body inside braces.
         kxyServer.m_stderr.print("(Status: " + m_pendingStatus + ", ");
         kxyServer.m_stderr.print("StatusFlag: " + m_pendingFlag + ", ");
         kxyServer.m_stderr.print("Length: " + m_length + ", ");
         kxyServer.m_stderr.print("Original length: " + m_originalLength + ", ");
         kxyServer.m_stderr.print("Remaining length: " + m_remainingLength + ", ");
         kxyServer.m_stderr.println("Type: " + m_kxyType + ", ");
         kxyServer.m_stderr.println("Status: " + m_kxyStatus + ")");
         kxyServer.m_stderr.println("{");

         if (m_mdrMessage != null)
         {
            try
            {
               // A system-format message prints no body, only the braces and the peek counters.
               if (!kxyMQSeriesMessage.m_systemFormats.contains(m_format))
               {
                  if (!kxyMQSeriesMessage.m_systemFormats.contains(m_format)
                        && (m_kxyType.equals("RAW_HEXA") || m_kxyType.equals("RAW_TEXT")))
                  {
                     // Raw types print the reassembled native data as text, followed by the
                     // serialized MDR tree. MDR_XML prints only the serialized tree. Every other
                     // type prints the columns chosen by selectColumns as nested tags.
                     kxyServer.m_stderr.println(new String(assembleData(m_mdrMessage,
                           m_kxyType, m_CCSID, m_data, m_isReplace, this, null)));
                     kxyServer.m_stderr.print("\n"
                           + new String(m_mdrMessage.write()));
                  }
                  else if (m_kxyType.equals("MDR_XML"))
                     kxyServer.m_stderr.println(new String(m_mdrMessage.write()));
                  else
                     displayMDR("", selectColumns(), null);
               }
            }
            catch (Throwable t)
            {
               // A failure while printing the body ends the process with status 1 instead of being
               // rethrown.
               kxyException.trace(t);
               kxyServer.m_stderr.println(t);
               System.exit(1);
            }
         }
         else
         {
            Hashtable output = new Hashtable();

            // Without an MDR message, the raw form is printed. The lengths and variant format come
            // from the table handed to convertRaw, and any key it lacks prints as null.
            KxmMessage rawMessage = convertRaw(output, false, null);

            kxyServer.m_stderr.print("Length: " + output.get("MessageLength") + ", ");

            kxyServer.m_stderr.print("Original length: "
                  + output.get("OriginalMessageLength") + ", ");

            kxyServer.m_stderr.print("Remaining length: "
                  + output.get("RemainingMessageLength") + ", ");

            kxyServer.m_stderr.print("Variant format: " + output.get("pFormat") + ", ");

            kxyServer.m_stderr.print("Status: " + m_kxyStatus + "\n");

            kxyServer.m_stderr.print(new String(rawMessage.write()));
         }

         // Shows this message's place in the peek sequence, for example Message 3 from 10.
         kxyServer.m_stderr.println("}, " + "Message " + m_peeked + " from "
               + m_queueDepth);
      }
      catch (Throwable t)
      {
         kxyException.trace(t);
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("display");
   }

   /**
    * Gets the MDR format of a message: the real format of the first variant whose filter
    * matches the message data, otherwise the type followed by the format name.
    * 
    */
   public synchronized String getMDRFormat(String fileName, String type, byte[] data,
         kxyQueue queue) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("getMDRFormat");

      // Stays null until a variant's filter matches; a null value at the end selects the fallback
      // name.
      String variantFilterName = null;

      Hashtable databaseRequest = new Hashtable();

      KxmMessage variants;

      try
      {
         // Cached variants in m_variants take precedence over the data store lookup.
         if (m_variants != null)
            variants = m_variants;
         else
         {
            // Get the variants of the format from the data store
            databaseRequest.put("Format", type + ":" + fileName);

            variants = kxyDS.getVariants(databaseRequest);
         }
         if (!variants.isEmpty())
         {
            int fields = variants.getNumOfFields();

            for (int i = 0; i < fields; i++)
            {
               KxmField variant = variants.getField(i);

               // Only variants whose @Format equals type:fileName, ignoring case, are considered.
               if (variant.getField("@Format").getString().equalsIgnoreCase(
                     type + ":" + fileName))
               {
                  String filterName = variant.getField("@Filter").getString();

                  KxmField filter;

                  // The filter comes from the cached m_filters by name, or else from the first
                  // field of a data store query by name.
                  if (m_filters != null)
                     filter = m_filters.getField(filterName);
                  else
                  {
                     databaseRequest = new Hashtable();

                     databaseRequest.put("Name", filterName);

                     KxmMessage xmlFilters = kxyDS.getFilters(databaseRequest);

                     filter = xmlFilters.getField(0);
                  }
                  // A variant with an empty filter is never chosen.
                  if (!filter.isEmpty())
                  {
                     String booleanCondition = filter.getField("@Expr").getString();

                     try
                     {
                        String occurs = variant.getField("@Format").getString();

                        // The message data is decoded under the variant's format, using the mapped
                        // CCSID and m_byteOrder, and the filter's @Expr is evaluated against the
                        // result.
                        KxmBoolCond kxmBoolCond = new KxmBoolCond(occurs,
                              booleanCondition);

                        KxmMessage kxmMessage = new KxmMessage(data, occurs,
                              2, new KxmEncoding(map(m_CCSID, m_format,
                                    queue), m_byteOrder));

                        // Use the variant whose filter matches the message data
                        if (kxmBoolCond.evaluate(kxmMessage))
                        {
                           if (kxyServer.m_trace)
                           {
                              kxyServer.m_stderr.print("KxmBoolCond("
                                    + variant.getField("@Format").getString() + ", "
                                    + booleanCondition + ")");

                              kxyServer.m_stderr.println(", Result: " + true + "\n");
                           }
                           // The first matching variant wins: its @RealFormat is returned and the
                           // loop stops, so list order decides between overlapping filters.
                           variantFilterName = variant.getField("@RealFormat")
                                 .getString();
                           
                           m_variantFilter = new Hashtable();
                           m_variantFilter.put("Format", occurs);
                           m_variantFilter.put("Filter", filter.getName());
                           break;
                        }
                        else if (kxyServer.m_trace)
                        {
                           kxyServer.m_stderr.print("KxmBoolCond("
                                 + variant.getField("@Format").getString() + ", "
                                 + booleanCondition + ")");

                           kxyServer.m_stderr.println(", Result: " + false + "\n");
                        }
                     }
                     catch (Throwable t)
                     {
                        // A failure while decoding or evaluating one variant is only traced, and
                        // the search moves on to the next variant.
                        kxyException.trace(t);
                     }
                  }
               }
            }
         }
         // With no match, the result is type:fileName; for example, type FMT and fileName ABC give
         // FMT:ABC.
         if (variantFilterName == null)
         {
            if (type != null)
               variantFilterName = type;

            variantFilterName += ":" + fileName;
         }
      }
      catch (Throwable t)
      {
         // Failures outside the per-variant try, such as a failed data store query, propagate as
         // kxyException.
         kxyException.trace(t);
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitString("getMDRFormat", variantFilterName);

      return variantFilterName;
   }

   /**
    * Parses the XML content of a message and returns its MDR format, built from the given
    * format, possibly extended with the backend name, and the name of the XML document.
    * Returns null if no MDR can be applied to the message.
    * 
    */
   public synchronized String getXMLFormat(byte[] data, String format, kxyQueue queue)
         throws kxyException
   {

      if (m_Ras1.isOn())
         m_Ras1.Entry("getXMLFormat");

      // The result starts as the caller's format and may gain a backend extension.
      String fullyQualifiedFormat = format, xmlFormat = null;

      try
      {
         // Extend the format with the backend name, only if the message format is not
         // empty and the queue contains the extended format
         if (!(m_format.trim().equals("")))
         {
            // m_format must be non-null. With format XML, a backend named QM.1 and m_format MYFMT,
            // the extension is .QM$dt$1 and the queue is asked whether it holds XML.QM$dt$1:MYFMT;
            // only if it does does the prefix become XML.QM$dt$1.
            String extension = "." + convertFormatName(queue.m_backend.m_name);

            if (queue.containsFormat(format + extension + ":" + convertFormatName(m_format)))
               fullyQualifiedFormat += extension;
         }
         // The document name of the parsed XML supplies the last part of the result.
         String xmlStandalone = kxyXML.parseXmlPrsp(data).getXmlDocName();

         // Drop the namespace prefix of the document name
         int colon = xmlStandalone.lastIndexOf(":");

         // Everything after the last colon is kept, so ns:Order becomes Order, and the example
         // gives XML.QM$dt$1:Order. A name without a colon is kept whole, because lastIndexOf
         // returns -1.
         xmlFormat = fullyQualifiedFormat + ":" + xmlStandalone.substring(colon + 1);

         if (kxyServer.m_trace) kxyServer.m_stderr.println("Checking if we have an XML MDR in " + xmlFormat);
         
         // Building the message fails if the MDR does not apply
         if (m_CCSID == 0)
         {
            // A zero CCSID builds the message from the format name alone, with no explicit
            // encoding.
            if (kxyServer.m_trace) kxyServer.m_stderr.println("Using KxmMessage.FORMAT_NAME");  
            
            new KxmMessage(xmlFormat, data, 16);
         }
         else
         {
            // Otherwise the data is decoded with the mapped CCSID and m_byteOrder, as getMDRFormat
            // does.
            if (kxyServer.m_trace) kxyServer.m_stderr.println("Using KxmMessage.MDR, byteOrder=" + m_byteOrder + ", CCSID=" + map(m_CCSID, m_format, queue));  
            
            new KxmMessage(data, xmlFormat, 2,
                  new KxmEncoding(map(m_CCSID, m_format, queue), m_byteOrder));
         }
      }
      catch (Throwable t)
      {
         // Any failure, including a parse error or a null m_format, yields null rather than an
         // exception.
         kxyException.trace(t);

         xmlFormat = null;
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitString("getXMLFormat", xmlFormat);

      return xmlFormat;
   }

   /**
    * Converts a format name into an MDR format name, replacing each character of
    * {@code m_mdrChar} with its translation in {@code m_mdrTranslation}.
    * 
    */
   public static String convertFormatName(String fileName) throws kxyException
   {

      if (m_Ras1.isOn())
         m_Ras1.Entry("convertFormatName");

      // Each character of m_mdrChar gets one pass, in array order, over the result of the earlier
      // passes; a null name fails and is rethrown as kxyException.
      String mDRFormatName = fileName;

      try
      {
         for (int i = 0; i < m_mdrChar.length; i++)
         {
            // Leading character
            if (mDRFormatName.startsWith(m_mdrChar[i]))
               mDRFormatName = m_mdrTranslation[i] + mDRFormatName.substring(1);

            // Trailing character
            if (mDRFormatName.endsWith(m_mdrChar[i]))
               mDRFormatName = mDRFormatName.substring(0, mDRFormatName.length() - 1)
                     + m_mdrTranslation[i];

            // Leading and trailing characters are translated first because StringTokenizer drops
            // empty tokens at the ends; inner occurrences are then joined with the translation.
            // Consecutive characters collapse, so a..b becomes a$dt$b. MY.FMT* becomes MY$dt$FMT*
            // after the first pass and MY$dt$FMT$as$ after the last.
            StringTokenizer tokenizer = new StringTokenizer(mDRFormatName, m_mdrChar[i]);

            // One token or none means there was no inner occurrence, and the name is kept as it
            // is.
            if (tokenizer.countTokens() > 1)
            {
               mDRFormatName = tokenizer.nextToken();

               while (tokenizer.hasMoreTokens())
                  mDRFormatName += m_mdrTranslation[i] + tokenizer.nextToken();
            }
         }
      }
      catch (Throwable t)
      {
         kxyException.trace(t);
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitString("convertFormatName", mDRFormatName);

      return mDRFormatName;
   }

   /**
    * Maps the CCSID {@code ccsid} of a message to the code set used for its encoding: the
    * platform CCSID of the backend for the server's own CCSIDs, otherwise the mapped
    * value, or the CCSID itself when there is no mapping.
    * 
    */
   public static String map(int ccsid, String format, kxyQueue queue) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("map");

      // The CCSID is compared and looked up as its decimal string.
      String targetCCSID = ccsid + "";

      try
      {
         // CCSIDs listed in kxyServer.m_ccsid are replaced by the backend's platform CCSID. This
         // requires the queue's backend to be a kxyMQSeriesConnection; any other backend fails the
         // cast, which is rethrown as kxyException.
         if (kxyServer.m_ccsid.contains("" + ccsid))
            targetCCSID = ((kxyMQSeriesConnection) queue.m_backend).m_platformCCSID;
         else
         {
            // Other CCSIDs go through m_mapCS: an entry mapping "500" to "37" gives "37", and with
            // no entry the input string, such as "500", is returned unchanged.
            String newCCSID = ((String) kxyServer.m_mapCS.get(targetCCSID));

            if (newCCSID != null)
               targetCCSID = newCCSID;
         }
      }
      catch (Throwable t)
      {
         kxyException.trace(t);
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitString("map", targetCCSID);

      return targetCCSID;
   }

   /**
    * Return a CCSID encoding identifier given a particular CCSID.
    * 
    */
   public static int encodingOf(int ccsid) throws kxyException
   {

      if (m_Ras1.isOn())
         m_Ras1.Entry("encodingOf");

      int encoding = ccsid;

      try
      {
         // Unlike map, there is no platform substitution. An m_mapCS entry, if present, is parsed
         // as an int, and a non-numeric entry is rethrown as kxyException; without an entry, the
         // CCSID is returned as given.
         String strEncoding = (String) kxyServer.m_mapCS.get(ccsid + "");

         if (strEncoding != null)
            encoding = Integer.parseInt(strEncoding);
      }
      catch (Throwable t)
      {
         kxyException.trace(t);
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitInt("encodingOf", encoding);

      return encoding;
   }

   /**
    * Copies the message for a destination queue. The base implementation returns null.
    * 
    * @param destinationQueue
    *           destination queue where the message is copied to
    */
   public kxyMessage copy(kxyIQueue destinationQueue) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("copy");

      // No copy is produced here, so callers get null unless a subclass provides one.
      kxyMessage message = null;

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("copy", message);

      return message;
   }

   /**
    * Encodes the message as XML. The base implementation returns null.
    * 
    * @param isTransanctional
    *           it defines if the messge is transanctional or not
    * @param requests
    *           a sequence of XML requests
    * @param queue
    *           Backend queue
    */
   public Vector encodeXML(boolean isTransanctional, Vector requests, kxyQueue queue)
         throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("encodeXML");

      // Returns null, not an empty vector.
      Vector xmlMessages = null;

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("encodeXML", xmlMessages);

      return xmlMessages;
   }

   /**
    * Updates the control information of a message.
    * 
    */
   public void updateControl(kxyMessage message, String opID, kxyQueue backendQueue)
         throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("updateControl");

      // A null source message leaves this message unchanged.
      if (message != null)
      {
         try
         {
            // The pending status and m_isNew are always taken from the source.
            m_pendingStatus = message.m_pendingStatus;

            m_isNew = message.m_isNew;

            // Replacement data is taken only when the source reports a successful replace; the
            // vector and arrays are shared by reference, not copied.
            if (message.m_isReplaceSuccess)
            {
               m_isReplaceSuccess = message.m_isReplaceSuccess;
               m_v_bigXMLElements = message.m_v_bigXMLElements;
               m_hugeData = message.m_hugeData;
               m_data = message.m_data;
            }
            // A huge raw source also hands over m_data; if both flags are set, m_data ends up as
            // the same array either way.
            if (message.m_isHugeRaw)
            {
               m_isHugeRaw = message.m_isHugeRaw;
               m_data = message.m_data;
            }
         }
         catch (Throwable t)
         {
            kxyException.trace(t);
            throw kxyException.fill(t);
         }
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("updateControl");
   }

   /**
    * Returns whether or not a message body has a given type. The base implementation
    * returns false.
    * 
    */
   public boolean hasBodyType(String message) throws kxyException
   {

      if (m_Ras1.isOn())
         m_Ras1.Entry("hasBodyType");

      // Every body type gets false here, so getColumnValue never adds the Message. prefix unless a
      // subclass answers otherwise.
      boolean systemMessage = false;

      if (m_Ras1.isOn())
         m_Ras1.ExitBoolean("hasBodyType", systemMessage);

      return systemMessage;
   }

   public boolean isQueueMessage() throws kxyException
   {

      if (m_Ras1.isOn())
         m_Ras1.Entry("isQueueMessage");

      // Always false here.
      boolean isQueue = false;

      if (m_Ras1.isOn())
         m_Ras1.ExitBoolean("isQueueMessage", isQueue);

      return isQueue;
   }

   /**
    * Substitutes all the shorthand end tags set to nothing with the standard end tags in a
    * string.
    * 
    */
   public static String expandEndTag(String in) throws kxyException
   {

      if (m_Ras1.isOn())
         m_Ras1.Entry("expandEndTag");

      String end = in;

      int index;

      // Each pass rewrites the first remaining "/>", so the loop ends once none is left. The tag
      // name is the first whitespace-separated token after the nearest preceding "<", so <a
      // x='1'/> becomes <a x='1'></a>.
      while ((index = end.indexOf("/>")) != -1)
      {
         int start = end.lastIndexOf("<", index) + 1;

         String tagName = new StringTokenizer(end.substring(start, index))
               .nextToken();

         end = end.substring(0, index) + "></" + tagName + ">"
               + end.substring(index + 2);
      }
      if (m_Ras1.isOn())
         m_Ras1.ExitString("expandEndTag", end);

      return end;
   }

   /**
    * Returns the value of a message header. The base implementation returns null.
    * 
    */
   public String getHeaderValue(String column) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("getHeaderValue");

      // No header values exist here, so null is returned, and saveColumnValue saves null for
      // header columns.
      String value = null;

      if (m_Ras1.isOn())
         m_Ras1.ExitString("getHeaderValue", value);

      return value;
   }

   public void setHeaderValue(String column, String value) throws kxyException
   {
      // Does nothing beyond tracing, so restoreColumn leaves header columns as they are.
      if (m_Ras1.isOn())
         m_Ras1.Entry("setHeaderValue");

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("setHeaderValue");
   }

   /**
    * Returns the first child of a {@code KxmField} that does not carry the flag 0x40, as
    * a standalone XML message.
    * 
    * @param field
    *           <kbd>KxmField</kbd> representing the document
    */
   public static KxmMessage getStandalone(KxmField field) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("getStandalone");

      KxmMessage message = null;

      try
      {
         // Children are examined in order, and the first one with flag bit 0x40 clear is copied
         // into a new XML message named after it.
         for (int i = 0, numberOfFields = field.getNumOfFields(); i < numberOfFields; i++)
         {
            KxmField documentFOffer = field.getField(i);
            
            if ((documentFOffer.getFlags() & 0x40) == 0)
            {
               message = kxyXML.createXml(documentFOffer.getName());
               
               message.set(documentFOffer);
               
               break;
            }
         }
         // If no child qualifies, including when the field has no children, KXY_ERR_MSG is raised.
         if (message == null)
            throw kxyException.format("KXY_ERR_MSG");
         
      }
      catch (Throwable t)
      {
         kxyException.trace(t);
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("getStandalone", message);

      return message;
   }

   /**
    * Restore a specified message control value and the saved value of the column.
    * <p>
    * An {@code kxyException} is thrown when the executed code encounters any unexpected
    * error.
    * 
    * @param column
    *           Column to restore its value that was retrieved by the user
    * @param isHeaderColumn
    *           Indicates whether or not a column is a header column
    */
   public void restoreColumn(String column, boolean isHeaderColumn) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("restoreColumn");

      try
      {
         // Restores the status saved by saveColumnValue and sets the pending flag to "1" whatever
         // it was; calling this before saveColumnValue writes null values.
         m_pendingStatus = m_savePendingStatus;

         m_pendingFlag = "1";

         // The saved value goes back through the same kind of accessor it was read with, header or
         // body, as chosen by isHeaderColumn.
         if (isHeaderColumn)
            setHeaderValue(column, m_columnValue);
         else
            setColumnValue(column, m_columnValue);
      }
      catch (Throwable t)
      {
         kxyException.trace(t);
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("restoreColumn");
   }

   /**
    * Save a specified message control value and value of the column.
    * <p>
    * An {@code kxyException} is thrown when the executed code encounters any unexpected
    * error.
    * 
    * @param column
    *           Column value that was retrieved by the user
    * @param isHeaderColumn
    *           Indicates whether or not a column is a header column
    */
   public void saveColumnValue(String column, boolean isHeaderColumn)
         throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("saveColumnValue");

      try
      {
         // Saves the pending status and the current column value for a later restoreColumn, which
         // must be given the same column and isHeaderColumn.
         m_savePendingStatus = m_pendingStatus;

         if (isHeaderColumn)
            m_columnValue = getHeaderValue(column);
         else
            m_columnValue = getColumnValue(column);
      }
      catch (Throwable t)
      {
         kxyException.trace(t);
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("saveColumnValue");
   }

   /**
    * Returns the value of a column requested by the user, read from the raw message or,
    * if there is none, from the MDR message. Returns null if the column has no value.
    * 
    * <p>
    * An {@code kxyException} is thrown when the executed code encounters any unexpected
    * error.
    * 
    */
   public String getColumnValue(String column) throws kxyException
   {

      if (m_Ras1.isOn())
         m_Ras1.Entry("getColumnValue");

      String value = null;

      try
      {
         // The raw message is preferred, and the MDR message is used only when there is no raw
         // one; with neither, the call fails with KXY_ERR_NULL.
         KxmMessage message = m_rawMessage;

         if (message == null)
            message = m_mdrMessage;

         if (message == null)
            throw kxyException.format("KXY_ERR_NULL");

         // Stream and Map bodies nest their columns under Message, so the column Price is looked
         // up as Message.Price.
         if (hasBodyType("Stream") || hasBodyType("Map"))
            column = "Message." + column;

         if (kxyServer.m_trace)
            kxyServer.m_stderr.println("Column used: " + column);

         // The mode passed to getField is 1 for MDR_RAW and MDR_XML and 0 for every other type;
         // m_kxyType must be non-null.
         int searchInAll = 0;

         // MDR messages are searched in all fields, others by exact path
         if (m_kxyType.equalsIgnoreCase("MDR_RAW")
               || m_kxyType.equalsIgnoreCase("MDR_XML"))
         {
            if (kxyServer.m_trace)
               kxyServer.m_stderr.println("Searching in all");

            searchInAll = 1;
         }
         else
         {
            if (kxyServer.m_trace)
               kxyServer.m_stderr.println("Searching exact");
         }
         try
         {
            // A failed lookup is only traced, so a missing column returns null, just as an empty
            // one does.
            KxmField element = message.getField(column, searchInAll);

            if (!element.isEmpty())
            {
               value = element.getString();

               if (kxyServer.m_trace)
                  kxyServer.m_stderr.println("Column value: " + value);
            }
         }
         catch (Throwable e)
         {
            kxyException.trace(e);
         }
      }
      catch (Throwable t)
      {
         kxyException.trace(t);
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitString("getColumnValue", value);

      return value;
   }

}
