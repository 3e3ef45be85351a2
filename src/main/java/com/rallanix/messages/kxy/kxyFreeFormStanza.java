/*
 * Keeps the message editor's filter and variant lists as multi-valued dictionary entries in an
 * LDAP directory, reached through one lazily bound connection held in m_DS. Each dictionary is the
 * entry cn=<dictionary> under m_dictionaryDomain. The add, update and delete operations read that
 * entry, change its values and write it back with modify, while getEntries creates a missing
 * dictionary on first read. The filter and variant methods pass the dictionary names inherited
 * from kxyDS, and every failure leaves as a kxyException through fill.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kbxrom.Attribute.kbxStringListAttr;
import com.rallanix.roma.kbxrom.Ldap.kbxDirInterface;
import com.rallanix.roma.kbxrom.Ldap.kbxLDAPexception;
import com.rallanix.roma.kbxrom.Util.kbxURL;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is used to obtain/maintain the filters list.
 */
public class kxyFreeFormStanza extends kxyDS
{
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyFreeFormStanza");
   public static String m_KXCDIR = "LDAP://localhost:389/cn=RomaContext,dc=Context,dc=Roma,dc=candle,dc=com";
   public static String m_dictionaryDomain = "dc=dictionary,dc=Roma,dc=candle,dc=com";
   public static String m_principal = "manager";
   public static String m_password = "secret";
   /**
    * Holds the shared directory connection, created on first use by getDirContext and reused by
    * every later call.
    */
   public static kbxDirInterface m_DS = null;

   /**
    * m_DS is assigned only after bindAs succeeds, so a failed bind leaves it null and the next
    * call tries again.
    */
   static kbxDirInterface getDirContext() throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("getDirContext");

      if (m_DS == null)
      {
         try
         {
            kbxDirInterface ds = new kbxDirInterface(new kbxURL(m_KXCDIR));
            ds.bindAs(m_principal, m_password);
            m_DS = ds;
         }
         catch (Throwable e)
         {
            throw kxyException.fill(e);
         }
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("getDirContext", m_DS);

      return m_DS;
   }

   /**
    * Fetches the dictionary entry by DN, adds the value and writes the whole entry back. Example:
    * dictionary "F" addresses cn=F followed by m_dictionaryDomain.
    */
   public static void addEntry(String dictionary, String newEntry) throws Throwable
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("addEntry");

      Object dc = null;
      try
      {
         dc = getDirContext();
         kxyDictionaryStanza dictionaryStanza = new kxyDictionaryStanza("cn=" + dictionary + "," + m_dictionaryDomain);
         ((kbxDirInterface) dc).getByDN(dictionaryStanza);
         dictionaryStanza.addValue(newEntry);
         ((kbxDirInterface) dc).modify(dictionaryStanza);
      }
      catch (Throwable e)
      {
         throw kxyException.fill(e);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("addEntry");
   }

   public static void updateEntry(String dictionary, String oldEntry, String newEntry) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("updateEntry");

      Object dc = null;
      try
      {
         dc = getDirContext();
         kxyDictionaryStanza dictionaryStanza = new kxyDictionaryStanza("cn=" + dictionary + "," + m_dictionaryDomain);
         ((kbxDirInterface) dc).getByDN(dictionaryStanza);
         // The removal and the addition are both sent in one modify call.
         dictionaryStanza.removeValue(oldEntry);
         dictionaryStanza.addValue(newEntry);
         ((kbxDirInterface) dc).modify(dictionaryStanza);
      }
      catch (Throwable e)
      {
         throw kxyException.fill(e);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("updateEntry");
   }

   public static void deleteEntry(String dictionary, String entryName) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("deleteEntry");

      Object dc = null;
      try
      {
         dc = getDirContext();
         kxyDictionaryStanza dictionaryStanza = new kxyDictionaryStanza("cn=" + dictionary + "," + m_dictionaryDomain);
         ((kbxDirInterface) dc).getByDN(dictionaryStanza);
         dictionaryStanza.removeValue(entryName);
         ((kbxDirInterface) dc).modify(dictionaryStanza);
      }
      catch (Throwable e)
      {
         throw kxyException.fill(e);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("deleteEntry");
   }

   /**
    * Returns the dictionary's values in the order getValues gives them.
    */
   public static Vector getEntries(String dictionary, String description) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("getEntries");

      Vector result = new Vector();
      Object dc = null;
      try
      {
         dc = getDirContext();
         kxyDictionaryStanza dictionaryStanza = new kxyDictionaryStanza("cn=" + dictionary + "," + m_dictionaryDomain);
         ((kbxDirInterface) dc).get(dictionaryStanza);
         String entries[] = dictionaryStanza.getValues();
         for (int i = 0; i < entries.length; i++)
            result.add(entries[i]);
      }
      catch (kbxLDAPexception e1)
      {
         // When the read fails with LDAP reason 0x20, the dictionary is created with the given
         // description and the empty result is returned instead of an error. Any other LDAP
         // failure is rethrown.
         if (e1.isLdapReason(0x20))
         {
            try
            {
               createDictionary(dictionary, description);
            }
            catch (Throwable e)
            {
               throw kxyException.fill(e);
            }
         }
         else
         {
            throw kxyException.fill(e1);
         }
      }
      catch (Throwable e)
      {
         throw kxyException.fill(e);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("getEntries", result);

      return result;
   }

   /**
    * Reads the filter dictionary, creating it with this description if the read reports it
    * missing.
    */
   public static Vector getFilters() throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("getFilters");

      Vector result = new Vector();
      try
      {
         result = getEntries(m_filterDict, "Message Editor Filters");
      }
      catch (Throwable e)
      {
         throw kxyException.fill(e);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("getFilters", result);

      return result;
   }

   public static void addFilter(String newFilter) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("addFilter");

      try
      {
         addEntry(m_filterDict, newFilter);
      }
      catch (Throwable e)
      {
         throw kxyException.fill(e);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("addFilter");
   }

   public static void updateFilter(String oldFilter, String newFilter) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("updateFilter");

      try
      {
         updateEntry(m_filterDict, oldFilter, newFilter);
      }
      catch (Throwable e)
      {
         throw kxyException.fill(e);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("updateFilter");
   }

   /**
    * Builds a new entry with object class, cn, version and description attributes, then adds it to
    * the directory.
    */
   public static void createDictionary(String dictionary, String description) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("createDictionary");

      Object dc = null;
      try
      {
         dc = getDirContext();
         kxyDictionaryStanza dictionaryStanza = new kxyDictionaryStanza("cn=" + dictionary + "," + m_dictionaryDomain);
         dictionaryStanza.setObjectClassName("dictionary");
         kbxStringListAttr cn = new kbxStringListAttr("cn");
         cn.addElement(dictionary);
         dictionaryStanza.addAttr(cn);
         kbxStringListAttr version = new kbxStringListAttr("version");
         version.addElement("320");
         dictionaryStanza.addAttr(version);
         kbxStringListAttr desc = new kbxStringListAttr("description");
         desc.addElement(description);
         dictionaryStanza.addAttr(desc);
         ((kbxDirInterface) dc).add(dictionaryStanza);
      }
      catch (Throwable e)
      {
         throw kxyException.fill(e);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("createDictionary");
   }

   public static void deleteFilter(String filter) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("deleteFilter");

      try
      {
         deleteEntry(m_filterDict, filter);
      }
      catch (Throwable e)
      {
         throw kxyException.fill(e);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("deleteFilter");
   }

   public static void addVariant(String varName) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("addVariant");

      Object dc = null;
      try
      {
         addEntry(m_variantDict, varName);
      }
      catch (Throwable e)
      {
         throw kxyException.fill(e);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("addVariant");
   }

   /**
    * Throws unless the message text and the variant both construct as KxmMessage objects and the
    * filter names this message. A variant without a leading colon first gets kxyServer.m_MDR and a
    * colon prefixed.
    */
   public static void validateVariant(String message, String filter, String variant) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("validateVariant");

      try
      {
         KxmMessage msg = new KxmMessage(message, 16);
         // check filter presence
         if (!kxyFreeFormStanza.checkFilter(filter, message))
            throw kxyException.format("KXY_ERR_FILTER", filter);
         // validate variant
         if (!variant.startsWith(":"))
            variant = kxyServer.m_MDR + ":" + variant;
         msg = new KxmMessage(variant, 16);
      }
      catch (Throwable e)
      {
         // The KXY_ERR_FILTER exception thrown above passes through unchanged here, because fill
         // returns an existing kxyException as is.
         throw kxyException.fill(e);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("validateVariant");
   }

   /**
    * Finds the filter whose name matches the text before the first '=' of an entry, ignoring case,
    * and splits the rest on ';'. When the fourth field is "row", the sixth field must equal the
    * message, ignoring case. Example: entry "F1=a;b;c;row;d;MSG" with filter "f1" and message
    * "msg" returns true. The search stops at the first entry whose name matches.
    */
   public static boolean checkFilter(String filter, String message) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("checkFilter");

      boolean found = false;
      try
      {
         Vector filters = getFilters();
         for (int i = 0; i < filters.size(); i++)
         {
            String currentFilter = (String) filters.get(i);
            int idx = currentFilter.indexOf('=');
            if (filter.equalsIgnoreCase(currentFilter.substring(0, idx)))
            {
               String filterString = currentFilter.substring(idx + 1);
               StringTokenizer st = new StringTokenizer(filterString, ";");
               // Skip the first three fields
               st.nextToken();
               st.nextToken();
               st.nextToken();
               // The fourth field must be "row"
               String meth = st.nextToken();
               // Any other method in the fourth field leaves found false.
               if (meth.equalsIgnoreCase("row"))
               {
                  st.nextToken();
                  String NameVectorString = st.nextToken();
                  if (NameVectorString.equalsIgnoreCase(message))
                     found = true;
               }
               break;
            }
         }
      }
      catch (Throwable e)
      {
         throw kxyException.fill(e);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitBoolean("checkFilter", found);

      return found;
   }

   public static void updateVariant(String oldVar, String newVar) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("updateVariant");

      try
      {
         updateEntry(m_variantDict, oldVar, newVar);
      }
      catch (Throwable e)
      {
         throw kxyException.fill(e);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("updateVariant");
   }

   public static void deleteVariant(String variant) throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("deleteVariant");

      try
      {
         deleteEntry(m_variantDict, variant);
      }
      catch (Throwable e)
      {
         throw kxyException.fill(e);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("deleteVariant");
   }

   /**
    * Reads the variant dictionary, creating it if the read reports it missing.
    */
   public static Vector getVariants() throws kxyException
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("getVariants");

      Vector result = new Vector();
      try
      {
         result = getEntries(m_variantDict, "Message Editor Variants");
      }
      catch (Throwable e)
      {
         throw kxyException.fill(e);
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("getVariants", result);

      return result;
   }
}
