package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.roma.kxmspi.KxmBoolCond;
import com.rallanix.trace.ras1.RAS1Trace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Maintains the dictionary of message data filters and variants 
 */

public abstract class kxyDS {

	/**
	 * Trace
	 */
	private static RAS1Trace m_Ras1 = new RAS1Trace("kxyDS");

	/**
 	 * Dictionary names and JMS header fields holding string values
	 */
	public static String m_filterDict = "MsgEdit_DataFilters";
	public static String m_variantDict = "MsgEdit_DataVariants";
	/**
	 * These headers must be compared directly with "==" or "!="; validateFilter checks each row
	 * filter line against this list.
	 */
	public static String[] m_JMSstringHeaders = {"JMSDestination", "JMSMessageID", "JMSCorrelationID", "JMSReplyTo", "JMSType"};

	/**
	 * Sort the entries by name and build a message from them.
	 *
	 * @param vEntries Vector of Hashtables, each holding a "Name" and its attributes.
	 * @param szCacheKey Name of the message to create.
	 *
	 * @return KxmMessage of sorted entries
	 *
	 * @exception kxyException
	 */
	public static KxmMessage sortEntries(Vector vEntries, String szCacheKey) throws kxyException {
		if (m_Ras1.isOn()) m_Ras1.Entry("sortEntries");
		KxmMessage xml = null;
		String[] szNames = new String[vEntries.size()];
		try {
			int numOfEntries = vEntries.size();
			for (int i = 0; i < numOfEntries; i++) {
				Hashtable hEntry = (Hashtable) vEntries.get(i);
				szNames[i] = (String) hEntry.get("Name");
			}
			// The names array is filled in the same order as vEntries, so kxyEdit.sort receives
			// names and entries at matching positions.
			kxyEdit.sort(szNames, vEntries);
			xml = kxyXML.createXml(szCacheKey);
			// vEntries is read again after the sort, so the result follows the order that
			// kxyEdit.sort leaves in vEntries.
			for (int i = 0; i < numOfEntries; i++) {
				Hashtable hEntry = (Hashtable) vEntries.get(i);
				// Removing "Name" alters the caller's Hashtables, and leaves only the attribute
				// keys (e.g. "@Owner") for the loop below. Those keys come out in Hashtable order,
				// not a fixed one.
				String szName = (String) hEntry.remove("Name");
				KxmField field;
				try {
					field = xml.getField(szName);
				} catch (Throwable tbl) {
					// Skip entries whose name cannot be used as a field
					continue;
				}
				Enumeration elems = hEntry.keys();
				while (elems.hasMoreElements()) {
					String szAttr = (String) elems.nextElement();
					KxmField attr = field.getField(szAttr);
					attr.set((String) hEntry.get(szAttr));
				}
			}
		} catch (Throwable tbl) {
			throw kxyException.fill(tbl);
		}
		if (m_Ras1.isOn()) m_Ras1.ExitObject("sortEntries", xml);
		return (xml);
	}

	/**
	 * Validate the Message filters/variants.
	 * Any filters that are invalid are returned under the Invalid tag.
	 * 
	 * In addition, after revalidating the filters, if any filters are
	 * marked 'Invalid' but appear valid, they are updated such that
	 * they appear as valid. The opposite is also true, i.e., if filters 
	 * are marked valid but are invalid, they are updated to indicate
	 * they are invalid. 
	 * 
	 * @param hCriteria Hashtable containing selection criteria. 
	 * Selection criteria keys should be:
	 * 
	 * Owner: defines the interests of the current user. If the Filter is 
	 * not owned by the user, the Filter is not updated.
	 * 
	 * @return xml, containing validated filters and variants
	 * 
	 * @throws kxyException
	 */
	public static KxmMessage validateDictionary(Hashtable hCriteria) throws kxyException {
		if (m_Ras1.isOn()) m_Ras1.Entry("validateDictionary");
		KxmMessage xml = null;		
		try {
			xml = kxyXML.createXml("Dictionary");
			KxmMessage xmlFilterList = getAllFilters();
			if (!xmlFilterList.isEmpty()) {
				// Validate filter entries
				int numOfEntries = xmlFilterList.getNumOfFields();
				for (int i=0; i<numOfEntries; i++) {
					KxmField entry = xmlFilterList.getField(i);
					String szName = entry.getName();
					String szType = entry.getField("@Type").getString();
					String szFormat = entry.getField("@Format").getString();
					String szFilter = entry.getField("@Expr").getString();
					try {
						validateFilter(szType, szFormat, szFilter);
						// Only entries whose owner matches the caller's Owner, ignoring case, are
						// rewritten. If hCriteria has no Owner, equalsIgnoreCase(null) is false,
						// so entries are only reported and never updated.
						if (!entry.getField("@Valid").getString().equalsIgnoreCase("y")&&
							entry.getField("@Owner").getString().equalsIgnoreCase((String) hCriteria.get("Owner"))) {
							Hashtable hProperties = new Hashtable();
							hProperties.put("Name", szName);
							hProperties.put("Owner", hCriteria.get("Owner"));
							hProperties.put("Version", entry.getField("@Version").getString());
							hProperties.put("Valid", "y");
							hProperties.put("Type", entry.getField("@Type").getString());
							hProperties.put("Selector", entry.getField("@Selector").getString());
							hProperties.put("Format", entry.getField("@Format").getString());
							hProperties.put("Value", entry.getField("@Expr").getString());
							// "Old" rebuilds the stored row in its exact stored field order so
							// that kxyFreeFormStanza.updateFilter can find and replace it.
							// Changing the order or the separators would leave the old row in
							// place.
							hProperties.put("Old", szName + "=" + entry.getField("@Version").getString()+";"+
													   entry.getField("@Valid").getString()+";"+
								     		           entry.getField("@Owner").getString()+";"+
								     		           entry.getField("@Type").getString()+";"+
													   entry.getField("@Selector").getString()+";"+
													   entry.getField("@Format").getString()+";"+
													   entry.getField("@Expr").getString());
							updateFilter(hProperties);
						}
						// The entry is copied under Valid.Filter.<name>. Invalid entries go under
						// Invalid.Filter.<name>, and variants use Valid.Variant and
						// Invalid.Variant in the same way.
						KxmField valid = xml.getField("Valid.Filter."+szName);
						valid.set(entry);
					} catch (Throwable tbl1) {
						if (entry.getField("@Valid").getString().equalsIgnoreCase("y")&&
							entry.getField("@Owner").getString().equalsIgnoreCase((String) hCriteria.get("Owner"))) {
							Hashtable hProperties = new Hashtable();
							hProperties.put("Name", szName);
							hProperties.put("Owner", hCriteria.get("Owner"));
							hProperties.put("Version", entry.getField("@Version").getString());
							hProperties.put("Valid", "n");
							hProperties.put("Type", entry.getField("@Type").getString());
							hProperties.put("Selector", entry.getField("@Selector").getString());
							hProperties.put("Format", entry.getField("@Format").getString());
							hProperties.put("Value", entry.getField("@Expr").getString());
							hProperties.put("Old", szName + "=" + entry.getField("@Version").getString()+";"+
								       	   	   	   entry.getField("@Valid").getString()+";"+
								    		   entry.getField("@Owner").getString()+";"+
								    		   entry.getField("@Type").getString()+";"+
								    		   entry.getField("@Selector").getString()+";"+
								    		   entry.getField("@Format").getString()+";"+
								    		   entry.getField("@Expr").getString());
							updateFilter(hProperties);
						}
						KxmField invalid = xml.getField("Invalid.Filter."+szName);
						invalid.set(entry);
					}
				}
			}
			
			// Validate variants
			xmlFilterList = getVariants(new Hashtable());
			// Unlike getFilters, getVariants applies no Valid default, so variants stored as "n"
			// are included here.
			if (!xmlFilterList.isEmpty()) {
				int numOfEntries = xmlFilterList.getNumOfFields();
				for (int i=0; i<numOfEntries; i++) {
					KxmField entry = xmlFilterList.getField(i);
					String szName = entry.getName();
					String szFilter = entry.getField("@Filter").getString();
					String szFormat = entry.getField("@Format").getString();
					String szRealFormat = entry.getField("@RealFormat").getString();
					try {
						kxyFreeFormStanza.validateVariant(szFormat, szFilter, szRealFormat);
						if (!entry.getField("@Valid").getString().equalsIgnoreCase("y")&&
							entry.getField("@Owner").getString().equalsIgnoreCase((String) hCriteria.get("Owner"))) {
							Hashtable hProperties = new Hashtable();
						    hProperties.put("Name", szName);
							hProperties.put("Owner", hCriteria.get("Owner"));
							hProperties.put("Version", entry.getField("@Version").getString());
							hProperties.put("Valid", "y");
							hProperties.put("Format", entry.getField("@Format").getString());
							hProperties.put("Filter", entry.getField("@Filter").getString());
							hProperties.put("RealFormat", entry.getField("@RealFormat").getString());
							hProperties.put("Old", szName + "=" + entry.getField("@Version").getString()+";"+
								       	   	   	   entry.getField("@Valid").getString()+";"+
								    		   entry.getField("@Owner").getString()+";"+
								    		   entry.getField("@Format").getString()+";"+
								    		   entry.getField("@Filter").getString()+";"+
								    		   entry.getField("@RealFormat").getString());
							updateVariant(hProperties);
						}
						KxmField valid = xml.getField("Valid.Variant."+szName);
						valid.set(entry);
					} catch (Throwable tbl1) {
						if (entry.getField("@Valid").getString().equalsIgnoreCase("y")&&
							entry.getField("@Owner").getString().equalsIgnoreCase((String) hCriteria.get("Owner"))) {
							Hashtable hProperties = new Hashtable();
						    hProperties.put("Name", szName);
							hProperties.put("Owner", hCriteria.get("Owner"));
							hProperties.put("Version", entry.getField("@Version").getString());
							hProperties.put("Valid", "n");
							hProperties.put("Format", entry.getField("@Format").getString());
							hProperties.put("Filter", entry.getField("@Filter").getString());
							hProperties.put("RealFormat", entry.getField("@RealFormat").getString());
							hProperties.put("Old", szName + "=" + entry.getField("@Version").getString()+";"+
								       	   	   	   entry.getField("@Valid").getString()+";"+
								    		   entry.getField("@Owner").getString()+";"+
								    		   entry.getField("@Format").getString()+";"+
								    		   entry.getField("@Filter").getString()+";"+
								    		   entry.getField("@RealFormat").getString());
							updateVariant(hProperties);
						}
						KxmField invalid = xml.getField("Invalid.Variant."+szName);
						invalid.set(entry);
					}
				}
			}
			
		} catch (Throwable tbl) {
			throw kxyException.fill(tbl);
		}
		if (m_Ras1.isOn()) m_Ras1.ExitObject("validateDictionary", xml);
		return (xml);
	}
	
	/**
	 * Return all the message filters based on the keys provided.
	 *  
	 * @param hCriteria The criteria keys are:
	 *   Name: <i>The name of the filter e.g. Filter_1<i>
	 *   Type: <i>The type of the filter, row or column<i>
	 *   Owner: <i>The AuthID of the Filter's owner<i>
	 *   Format: <i>The data format for the filter e.g. Java_Stream<i>
	 *   Valid: <i>The flag indicating whether the filter is valid, y=Yes, n=No.<i>
	 *   Version: <i>The version of the Filter<i>
	 *   Selector: <i>Indicates whether a row filter is based on a message or a header<i> 
	 *   Namespace: <i>Identifies the system or application namespace that contains the filter<i>
	 *   
	 * @return KxmMessage A message comprising of filters that match the search criteria
	 * 
	 * @throws kxyException
	 */
	public static KxmMessage getFilters(Hashtable hCriteria) throws kxyException {
		if (m_Ras1.isOn()) m_Ras1.Entry("getFilters(Hashtable)");
		KxmMessage xml = null;
		Vector vEntries = new Vector();
		
		try {
			String szName = (String) hCriteria.get("Name");
			String szType = (String) hCriteria.get("Type");
			String szFormat = (String) hCriteria.get("Format");
			String szOwner = (String) hCriteria.get("Owner");
			String szSelector = (String) hCriteria.get("Selector");
			String szVersion = (String) hCriteria.get("Version");
			String szValid = (String) hCriteria.get("Valid");
			String szNamespace = (String) hCriteria.get("Namespace");
			
			if (szNamespace != null) {
				if (szNamespace.equalsIgnoreCase("Application")) {
					szNamespace = kxyServer.m_MDR;							
				} else if (szNamespace.equalsIgnoreCase("System")) {
					// A namespace must be Application or System. Any other value is rejected
					// before any row is read.
					szNamespace = ":"+"CandleInternal.MessageEditor";
				} else {
					throw kxyException.format("KXY_ERR_OPTION",szNamespace);
				}
			}
			
			// Default is to return the valid Filters
			if (szValid == null) {
				// To list invalid filters, the caller must pass Valid "n". No single call returns
				// both kinds.
				szValid = "y";
			}

			// A format that already starts with ':' is taken as fully qualified and is compared as
			// given.
			if ((szFormat != null)&&(!szFormat.startsWith(":"))) {
				// MQMD, JMSMD and any header selector always map into the system namespace,
				// whatever Namespace says. For example, "MQMD" becomes
				// ":CandleInternal.MessageEditor:MQMD".
				if ((szFormat.equalsIgnoreCase("MQMD")) || 
					(szFormat.equalsIgnoreCase("JMSMD")) ||
					((szSelector != null) && szSelector.equalsIgnoreCase("header"))) {
					// Header formats belong to the system namespace
					szFormat = ":"+"CandleInternal.MessageEditor"+":" + szFormat;
				} else {
					if (szNamespace != null) {
						szFormat = szNamespace + ":" + szFormat;					
					} else {
						szFormat = kxyServer.m_MDR + ":" + szFormat;
					}
				}
			}
			
			Vector vRows = kxyFreeFormStanza.getFilters();
			for (int i = 0; i < vRows.size(); i++) {
				String szRow = (String) vRows.get(i);
				// A row without '=' makes substring throw, and the whole lookup then fails with a
				// kxyException instead of skipping that row. A row with too few fields fails the
				// same way through nextToken.
				int nPos = szRow.indexOf('=');
				String szFilterName = szRow.substring(0, nPos);
				// Filter names are matched case-sensitively here, while variant names are matched
				// ignoring case.
				if ((szName == null)||(szName.equals(szFilterName))) {
					// A stored filter row is Name=Version;Valid;Owner;Type;Selector;Format;Expr.
					// The fields are read one at a time, and only while the criteria so far still
					// match.
					StringTokenizer parms = new StringTokenizer(szRow.substring(nPos + 1),";");
					String szNextVersion = parms.nextToken();
					if ((szVersion == null)||(szVersion.equalsIgnoreCase(szNextVersion))) {
						String szNextValid = parms.nextToken();
						if ((szValid == null)||(szValid.equalsIgnoreCase(szNextValid))) {
							String szNextOwner = parms.nextToken();
							if ((szOwner == null)||(szOwner.equalsIgnoreCase(szNextOwner))) {
								String szNextType = parms.nextToken();
								if ((szType == null)||(szType.equalsIgnoreCase(szNextType))) {
									String szNextSelector = parms.nextToken();
									if ((szSelector == null)||(szSelector.equalsIgnoreCase(szNextSelector))) {
										String szNextFormat = parms.nextToken();
										if (((szFormat == null)||(szFormat.equalsIgnoreCase(szNextFormat)))&&
											((szNamespace == null)||(szNextFormat.startsWith(szNamespace)))) {
											// The expression may itself contain ';', so all
											// remaining tokens are joined back together. For
											// example, "F1=200;y;u1;row;message;M:Fmt;a;b" gives
											// the expression "a;b".
											String szExpr = parms.nextToken();
											while (parms.hasMoreTokens()) {
												szExpr = szExpr + ";" + parms.nextToken();
											}
											Hashtable hEntry = new Hashtable();
											hEntry.put("Name", szFilterName);
											hEntry.put("@Version", szNextVersion);
											hEntry.put("@Valid", szNextValid);
											hEntry.put("@Owner", szNextOwner);
											hEntry.put("@Type", szNextType);
											hEntry.put("@Selector", szNextSelector);
											hEntry.put("@Format", szNextFormat);
											hEntry.put("@Expr", szExpr);
											vEntries.add(hEntry);
											// When a name is given, only the first matching row is
											// returned.
											if (szName != null) {
												break;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			xml = sortEntries(vEntries, "Filter");
			
		} catch (Throwable tbl) {
			throw kxyException.fill(tbl);
		}
		if (m_Ras1.isOn()) m_Ras1.ExitObject("getFilters(Hashtable)", xml);
		return (xml);
	}

	/**
	 * Get the filters stored as valid and those stored as invalid.
	 *
	 * @return xml, containing the filters
	 *
	 * @throws kxyException
	 */
	public static KxmMessage getAllFilters() throws kxyException {
		if (m_Ras1.isOn()) m_Ras1.Entry("getAllFilters");
		KxmMessage xml = null;
		try {
			Hashtable hCriteria = new Hashtable();
			hCriteria.put("Valid", "n");
			KxmMessage xmlInvalid = getFilters(hCriteria);
			xml = getFilters(new Hashtable());
			for (int i = 0; i < xmlInvalid.getNumOfFields(); i++) {
				xml.getField(xmlInvalid.getField(i).getName()).set(xmlInvalid.getField(i));
			}
		} catch (Throwable tbl) {
			throw kxyException.fill(tbl);
		}
		if (m_Ras1.isOn()) m_Ras1.ExitObject("getAllFilters", xml);
		return (xml);
	}
	
	/**
	 * Validate a message data filter
	 * @param filterType The type of data filter: ROW or COLUMN
	 * @param filterFormat The message data format
	 * @param filterValue The filter expression
	 * 
	 * @throws kxyException
	 */
	public static void validateFilter(String filterType, String filterFormat, String filterValue) throws kxyException {
		if (m_Ras1.isOn()) m_Ras1.Entry("validateFilter");

		try {
			// Filter types other than row or column pass without any check.
			if (filterType.equalsIgnoreCase("row")) {
				if (kxyServer.m_trace)
					kxyServer.m_stderr.println("KxmBoolCond(" + filterFormat + ", " + filterValue + ")\n");
				// The condition object is built only so that a parse error throws. The object
				// itself is discarded.
				new KxmBoolCond(filterFormat, filterValue);
				if (filterFormat.endsWith(":TextMessage")) {
					new kxyTextMessageFilter(filterValue);
				} else if (filterFormat.endsWith(":JMSMD")) {
					StringTokenizer delimiters = new StringTokenizer(filterValue, "\n");
					while (delimiters.hasMoreTokens()) {
						String filterEntry = delimiters.nextToken();
						// Check the comparisons made against JMS header fields
						int index;
						
						// JMSRedelivered is checked first. A line that holds it skips the string
						// and numeric header checks, even if other headers appear on the same
						// line.
						if ((index = filterEntry.indexOf("JMSRedelivered")) != -1) {
							index += "JMSRedelivered".length();
							// Every JMSRedelivered test must be "==" or "!=" followed by 0 or 1,
							// and then the end of the line, a space or ')'. For example,
							// "JMSRedelivered==1)" passes but "JMSRedelivered == 1" fails, because
							// the character right after the name is a space. A line that ends
							// early throws from charAt, and the outer catch reports that as an
							// invalid filter too.
							if ((filterEntry.charAt(index) != '=' && filterEntry.charAt(index) != '!')
							|| (filterEntry.charAt(++index) != '=')
							|| (filterEntry.charAt(++index) != '0' && filterEntry.charAt(index) != '1')
							|| (++index != filterEntry.length() && filterEntry.charAt(index) != ' ' && filterEntry.charAt(index) != ')')) {
								throw kxyException.format("KXY_ERR_FLT_EXPR",filterEntry);
							}
							continue;
						} else if ((filterEntry.indexOf("JMSDeliveryMode") == -1) &&
								   (filterEntry.indexOf("JMSTimestamp") == -1) &&
								   (filterEntry.indexOf("JMSExpiration") == -1) &&
								   (filterEntry.indexOf("JMSPriority") == -1)) {
							for (int i = 0; i < m_JMSstringHeaders.length; i++) {
								// Only the first header in m_JMSstringHeaders found on the line is
								// checked, and its name must be followed directly by "==" or "!=".
								// A line with none of these headers and no numeric header passes
								// unchecked.
								if ((index = filterEntry.indexOf(m_JMSstringHeaders[i])) != -1) {
									index += m_JMSstringHeaders[i].length();
									if ((filterEntry.charAt(index) != '=' && filterEntry.charAt(index) != '!')
									|| (filterEntry.charAt(index+1) != '=')) {
										throw kxyException.format("KXY_ERR_FLT_EXPR",filterEntry);
									}
									break;
								}
							}
							continue;
						} else {
							// Numeric headers must not be compared with quoted strings
							if (filterEntry.indexOf("\"") == -1) {
								continue;
							}
						}
						// This is reached only for a line that names a numeric header and contains
						// a double quote.
						throw kxyException.format("KXY_ERR_FLT_EXPR",filterEntry);
				    }
				}
			} else if (filterType.equalsIgnoreCase("column")) {
				// Check if the fields entered exist in the specified data format
				KxmMessage msgType = new KxmMessage(filterFormat, 16);
				// A column filter is a comma-separated list of field names. Each must resolve to a
				// valid field of the format, or the first one that fails is reported.
				StringTokenizer delimiters = new StringTokenizer(filterValue,",");
				while (delimiters.hasMoreTokens()) {
					String fieldName = delimiters.nextToken();
					KxmField field = msgType.getField(fieldName);				
					if (field.isInvalid()) {
						throw kxyException.format("KXY_ERR_COLUMN",fieldName);
					}
				}
			}
		}
		catch (Throwable tbl)
		{
			throw kxyException.fill(tbl);
		}
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("validateFilter");
	}
		
	/**
	 * Add a message filter
	 * @param hProperties The properties of the filter
	 * @exception kxyException
	 */
	public static void addFilter(Hashtable hProperties) throws kxyException {
		if (m_Ras1.isOn()) m_Ras1.Entry("addFilter");
		try {
			String szName = (String) hProperties.get("Name");
			String szVersion = (String) hProperties.get("Version");
			String szValid = (String) hProperties.get("Valid");	
			String szOwner = (String) hProperties.get("Owner");
			String szType = (String) hProperties.get("Type");
			String szFormat = (String) hProperties.get("Format");
			String szValue = (String) hProperties.get("Value");
			String szSelector = (String) hProperties.get("Selector");
			
			if ((szName == null) ||
				(szOwner == null) ||
				(szType == null) ||
				(szFormat == null) ||
				(szValue == null) ||
				(szSelector == null)) {
				throw kxyException.format("KXY_ERR_NULL");
			}

			if (szVersion == null) {
				// A missing Version defaults to "200" and a missing Valid defaults to "y".
				// updateFilter, addVariant and updateVariant use the same defaults.
				szVersion = "200";
			}
			if (szValid == null) {
				szValid = "y";
			}

			// An unqualified format goes to the system namespace only when the selector is
			// "header". Otherwise it is placed under kxyServer.m_MDR. Unlike getFilters, a format
			// named MQMD or JMSMD is not moved to the system namespace here.
			if (szFormat.startsWith(":") == false) {
				// Check for the System namespace
				if (szSelector.equalsIgnoreCase("header")){
					// Header formats belong to the system namespace
					szFormat = ":"+"CandleInternal.MessageEditor"+":" + szFormat;
				} else {
					szFormat = kxyServer.m_MDR + ":" + szFormat;
				}
			}
			
			// Validate the filter
			validateFilter(szType, szFormat, szValue);
			// The row is written only after validation succeeds, and its field order must match
			// what getFilters parses.
			kxyFreeFormStanza.addFilter(szName+'='+szVersion+';'+szValid+';'+szOwner+';'+szType+';'+szSelector+';'+szFormat+';'+szValue);
		}
		catch (Throwable tbl)
		{
			throw kxyException.fill(tbl);
		}
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("addFilter");
	}
	
	/**
	 * Update a message filter
	 * @param hProperties The properties of the filter
	 * @exception kxyException
	 */
	public static void updateFilter(Hashtable hProperties) throws kxyException {
		if (m_Ras1.isOn()) m_Ras1.Entry("updateFilter");
		
		try {
			String szName = (String) hProperties.get("Name");
			String szVersion = (String) hProperties.get("Version");
			String szValid = (String) hProperties.get("Valid");	
			String szOwner = (String) hProperties.get("Owner");
			String szType = (String) hProperties.get("Type");
			String szSelector = (String) hProperties.get("Selector");
			String szFormat = (String) hProperties.get("Format");
			String szValue = (String) hProperties.get("Value");
			String szOld = (String) hProperties.get("Old");
			
			if ((szName == null) ||
				(szOwner == null) ||
				(szType == null) ||
				(szFormat == null) ||
				(szValue == null) ||
				(szSelector == null)) {
				throw kxyException.format("KXY_ERR_NULL");
			}

			if (szVersion == null) {
				szVersion = "200";
			}
			if (szValid == null) {
				szValid = "y";
			}
			if (szFormat.startsWith(":") == false) {
				// Check for the System namespace
				if (szSelector.equalsIgnoreCase("header")){
					// Header formats belong to the system namespace
					szFormat = ":"+"CandleInternal.MessageEditor"+":" + szFormat;
				} else {
					szFormat = kxyServer.m_MDR + ":" + szFormat;
				}
			}
			// A filter saved with Valid other than "y" is stored without validation, which lets an
			// invalid filter be kept as marked invalid.
			if (szValid.equalsIgnoreCase("y")) {
				// Validate the filter
				validateFilter(szType, szFormat, szValue);
			}
			// szOld must be the exact stored row, as built in validateDictionary, for the existing
			// entry to be found.
			kxyFreeFormStanza.updateFilter(szOld, szName+'='+szVersion+';'+szValid+';'+szOwner+';'+szType+';'+szSelector+';'+szFormat+';'+szValue);
		} catch (Throwable tbl) {
			throw kxyException.fill(tbl);
		}
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("updateFilter");
	}
	
	/**
	 * Deletes a message filter
	 * @param hProperties The properties of the filter
	 * @exception kxyException
	 */
	public static void deleteFilter(Hashtable hProperties) throws kxyException {
		if (m_Ras1.isOn()) m_Ras1.Entry("deleteFilter");
		try {
			// "Old" must hold the full stored row, not just the filter name.
			kxyFreeFormStanza.deleteFilter((String) hProperties.get("Old"));
		} catch (Throwable tbl) {
			throw kxyException.fill(tbl);
		}
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("deleteFilter");
	}
	
	/**
	 * Adds a message variant
	 * @param hProperties The properties of the variant
	 * @exception kxyException
	 */
	public static void addVariant(Hashtable hProperties) throws kxyException {
		if (m_Ras1.isOn()) m_Ras1.Entry("addVariant");
		try {
			String szName = (String) hProperties.get("Name");
			String szVersion = (String) hProperties.get("Version");
			String szValid = (String) hProperties.get("Valid");	
			String szOwner = (String) hProperties.get("Owner");
			String szFormat = (String) hProperties.get("Format");
			String szFilterName = (String) hProperties.get("Filter");
			String szRealFormat = (String) hProperties.get("RealFormat");	
			
			if ((szName == null) ||
				(szOwner == null) ||
				(szRealFormat == null) ||
				(szFormat == null) ||
				(szFilterName == null)) {
				throw kxyException.format("KXY_ERR_NULL");
			}

			if (szVersion == null) {
				szVersion = "200";
			}
			if (szValid == null) {
				szValid = "y";
			}	

			// Variant formats are always placed under kxyServer.m_MDR. There is no header or
			// system namespace rule for variants.
			if (szFormat.startsWith(":") == false) {
					szFormat = kxyServer.m_MDR + ":" + szFormat;		
			}
			if (szRealFormat.startsWith(":") == false) {
				szRealFormat = kxyServer.m_MDR + ":" + szRealFormat;
			}
			
			// Validate the variant
			String szNewVal = szName+'='+szVersion+';'+szValid+';'+szOwner+';'+szFormat+';'+szFilterName+';'+szRealFormat;
			// The row is stored only if validation succeeds. szNewVal is built beforehand but used
			// only after that point.
			kxyFreeFormStanza.validateVariant(szFormat, szFilterName, szRealFormat);
			kxyFreeFormStanza.addVariant(szNewVal);
		} catch (Throwable tbl) {
			throw kxyException.fill(tbl);
		}
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("addVariant");
	}
	
	/**
	 * Updates a message variant
	 * @param hProperties The properties of the variant
	 * @exception kxyException
	 */
	public static void updateVariant(Hashtable hProperties) throws kxyException {
		if (m_Ras1.isOn()) m_Ras1.Entry("updateVariant");
		try {
			String szName = (String) hProperties.get("Name");
			String szVersion = (String) hProperties.get("Version");
			String szValid = (String) hProperties.get("Valid");	
			String szOwner = (String) hProperties.get("Owner");
			String szFormat = (String) hProperties.get("Format");
			String szFilterName = (String) hProperties.get("Filter");
			String szRealFormat = (String) hProperties.get("RealFormat");	
			String szOld = (String) hProperties.get("Old");
			
			if ((szName == null) ||
				(szOwner == null) ||
				(szFilterName == null) ||
				(szFormat == null) ||
				(szRealFormat == null)) {
				throw kxyException.format("KXY_ERR_NULL");
			}

			if (szVersion == null) {
				szVersion = "200";
			}
			if (szValid == null) {
				szValid = "y";
			}
			if (szFormat.startsWith(":") == false) {
					szFormat = kxyServer.m_MDR + ":" + szFormat;
			}
			if (szRealFormat.startsWith(":") == false) {
				szRealFormat = kxyServer.m_MDR + ":" + szRealFormat;
			}
			// A variant row is Name=Version;Valid;Owner;Format;Filter;RealFormat. getVariants
			// reads the fields in this order.
			String szNewVal = szName+'='+szVersion+';'+szValid+';'+szOwner+';'+szFormat+';'+szFilterName+';'+szRealFormat;
			// As with filters, a variant saved with Valid other than "y" is stored without
			// validation.
			if (szValid.equalsIgnoreCase("y")) {
				// Validate the variant
				kxyFreeFormStanza.validateVariant(szFormat, szFilterName, szRealFormat);	
			}
			kxyFreeFormStanza.updateVariant(szOld, szNewVal);

		} catch (Throwable tbl) {
			throw kxyException.fill(tbl);
		}
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("updateVariant");
	}
	
	/**
	 * Deletes a message variant
	 * @param hProperties The properties of the variant
	 * @exception kxyException
	 */
	public static void deleteVariant(Hashtable hProperties) throws kxyException {
		if (m_Ras1.isOn()) m_Ras1.Entry("deleteVariant");
		try {
			kxyFreeFormStanza.deleteVariant((String) hProperties.get("Old"));
		} catch (Throwable tbl) {
			throw kxyException.fill(tbl);
		}
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("deleteVariant");
	}
	
	/**
	 * Returns a table of message variants based on the filter criteria
	 *  
	 * @param hCriteria Hashtable containing selection criteria used
	 * to find variants. Selection criteria keys should be:
	 * Name: the name of the variant e.g. Variant_1
	 * Owner: the AuthID of the variant's owner
	 * Format: the message format for the variant
	 * RealFormat: the real format for the variant
	 * Filter: the filter to be used for the variant
	 * Valid: flag indicating whether the variant is valid, y=Yes, n=No
	 * Version: the version of the Variant
	 * 
	 * @return xml, containing all the message variants based on the filter criteria
	 * 
	 * @throws kxyException
	 */
	public static KxmMessage getVariants(Hashtable hCriteria) throws kxyException {
		if (m_Ras1.isOn()) m_Ras1.Entry("getVariants(Hashtable)");

		KxmMessage xml = null;
		KxmMessage kxmVariants = null;
		
		Vector vEntries = new Vector();

		try {
			String szName = (String) hCriteria.get("Name");
			String szOwner = (String) hCriteria.get("Owner");
			String szFormat = (String) hCriteria.get("Format");
			String szFilter = (String) hCriteria.get("Filter");
			String szRealFormat = (String) hCriteria.get("RealFormat");
			String szVersion = (String) hCriteria.get("Version");
			String szValid = (String) hCriteria.get("Valid");

			if ((szFormat != null)&&(!szFormat.startsWith(":"))) {
				szFormat = kxyServer.m_MDR + ":" + szFormat;
			}
			if ((szRealFormat != null)&&(!szRealFormat.startsWith(":"))) {
				// RealFormat is qualified the same way as Format, so it can be compared with
				// stored rows that hold full names.
				szRealFormat = kxyServer.m_MDR + ":" + szRealFormat;
			}
			
			Vector vRows = kxyFreeFormStanza.getVariants();
			for (int i = 0; i < vRows.size(); i++) {
				String szRow = (String) vRows.get(i);
				int nPos = szRow.indexOf('=');
				String szVariantName = szRow.substring(0, nPos);
				if ((szName == null)||(szName.equalsIgnoreCase(szVariantName))) {
					// Unlike filter rows, a variant row has no free-form tail. Any tokens after
					// RealFormat are ignored.
					StringTokenizer parms = new StringTokenizer(szRow.substring(nPos + 1),";");
					String szNextVersion = parms.nextToken();
					if ((szVersion == null)||(szVersion.equalsIgnoreCase(szNextVersion))) {
						String szNextValid = parms.nextToken();
						if ((szValid == null)||(szValid.equalsIgnoreCase(szNextValid))) {
							String szNextOwner = parms.nextToken();
							if ((szOwner == null)||(szOwner.equalsIgnoreCase(szNextOwner))) {
								String szNextFormat = parms.nextToken();
								if ((szFormat == null)||(szFormat.equalsIgnoreCase(szNextFormat))) {
									String szNextFilter = parms.nextToken();
									if ((szFilter == null)||(szFilter.equalsIgnoreCase(szNextFilter))) {
										String szNextRealFormat = parms.nextToken();
										if ((szRealFormat == null)||(szRealFormat.equalsIgnoreCase(szNextRealFormat))) {
											Hashtable hEntry = new Hashtable();
											hEntry.put("Name", szVariantName);
											hEntry.put("@Version",szNextVersion);
											hEntry.put("@Valid",szNextValid);
											hEntry.put("@Owner",szNextOwner);
											hEntry.put("@Format",szNextFormat);
											hEntry.put("@Filter",szNextFilter);
											hEntry.put("@RealFormat",szNextRealFormat);
											vEntries.add(hEntry);									}
									}
								}
							}
						}
					}
				}
			}
		xml = sortEntries(vEntries,"Variant");
		}
		catch (Throwable tbl)
		{
			throw kxyException.fill(tbl);
		}
		if (m_Ras1.isOn()) m_Ras1.ExitObject("getVariants(Hashtable)", xml);
		return (xml);
	}
	
}
