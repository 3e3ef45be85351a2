package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.roma.kxm.KxmRange;
import com.rallanix.roma.kxmspi.KxmSpi;
import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* The <code>kxyEdit</code> classe provides different methods based on the String
* class in order to edit a string (e.g. dump).
*<p>
* @see kxyPCFQueue
* @see kxyServer
*/
public abstract class kxyEdit
{
	// The RAS1 trace for this class
	//
	private static RAS1Trace m_Ras1 = new RAS1Trace("kxyEdit");

	// Printable characters accepted as text.
	//
	public static final String m_textTable =
	  "1234567890qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM \t\r\n\n`-=[]\\;',./~!@#$%^&*()_+{}|:\"<>?";

	// Printable character for each ASCII byte value, unprintable values
	// being mapped to the wild character.
	//
	public static final String m_asciisymbols="\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\t\n\u00b0\u00b0\r\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0 !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
	// Printable character for each EBCDIC byte value, unprintable values
	// being mapped to the wild character.
	//
	public static final String m_ebcdicsymbols="\u00b0\u00b0\u00b0\u00b0\u00b0\t\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\r\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\n\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0 \u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0.<(+\u00b0&\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0!$*);\u00b0-/\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0|,%_>?\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0:#@'=\"\u00b0abcdefghi\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0jklmnopqr\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0~stuvwxyz\u00b0\u00b0\u00b0[\u00b0\u00b0\u00b0^\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0`\u00b0\u00b0\u00b0]\u00b0\u00b0{ABCDEFGHI\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0}JKLMNOPQR\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\\\u00b0STUVWXYZ\u00b0\u00b0\u00b0\u00b0\u00b0\u00b00123456789\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0";

	// Wild character standing for unprintable bytes
	//
	public static final char m_wildChar='\u00b0';

	// Utilities for conversions to/from binary.
	//
	public static String m_hexaPad   = "0000000000000000";
	public static String m_hexaTable = "0123456789ABCDEF";

	// highByte is 0xF0
	//
	public static byte m_highByte  = (byte)240;
	// lowByte is 0x0F
	//
	public static byte m_lowByte   = (byte) 15;

	// Set once init() has run, to avoid re-initializing all objects
	//
	public static boolean       m_init = false;

	// Connection type
	// 
	public final static    String ALL_CONN_TYPE  = "All";
	public final static    String MQ_CONN_TYPE   = "MQSeries";
	public final static    String JMS_CONN_TYPE  = "JMS";

	public final static    int    INT_TYPE       = 1;
	public final static    int    STRING_TYPE    = 4;
	public final static    int    BYTES_TYPE     = 5;

	public static          String m_ConnectionType = "";

	public final static    int    DATE_TIME_TYPE = 6;

	public static final String RESOURCE_BUNDLE = "kxyEdit";
	public static ResourceBundle m_resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);

	/**
	 * Initializes the different components once. The MQSeries components are
	 * only initialized when the connection type supports MQSeries.
	 */
	public static void init() throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("init");

		kxyServer.m_stderr.println("entering kxyEdit.init();"+System.getProperty("user.dir"));
		boolean supportsMQ=(m_ConnectionType.equalsIgnoreCase(ALL_CONN_TYPE)||m_ConnectionType.equalsIgnoreCase(MQ_CONN_TYPE));
		kxyServer.m_stderr.println("kxyEdit.init();supportsMQ="+supportsMQ);
		try
		{
			if(!m_init)
			{
				kxySkeleton.init();

				if(supportsMQ)
				{ 
					kxyServer.m_stderr.println("kxyEdit.init();init one by one...");

					//no mqseries trace by default
					//
					MQException.log = null;

					kxyPCFQueue.init();
					kxyMQSeriesMessage.init();
					kxyMQSeriesQueue.init();
					kxyMVSCommand.init();

					kxyServer.m_stderr.println("kxyEdit.init();init done...");
				}

				m_init = true;
			}
		}
		catch(Throwable e)
		{
			throw kxyException.fill(e);
		}

		if(m_Ras1.isOn())
			m_Ras1.ExitVoid("init");
	}

	/**
	 * Gets the string value from the resource bundle object,
	 * for the given key code.
	 * @param pKey   the key used to retrieve the string.
	 * @return       the string for the given key.
	 */
	public static String getString(String pKey) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("getString");

		String lString = null;

		if(m_resourceBundle == null)
		{
			throw kxyException.format("KXY_ERR_NULL");
		}

		try
		{
			lString = m_resourceBundle.getString(pKey);
		}
		catch(Throwable e)
		{
			throw kxyException.fill(e);
		}

		if(m_Ras1.isOn())
			m_Ras1.ExitString("getString",lString);

		return lString;
	}

	/**
	 * Gets the string message formatted from the resource bundle object,
	 * for the given key code.
	 * @param pKey      the key used to retrieve the string.
	 * @param pObjects  an array of Object used for formatting.
	 * @return          the string message formatted for the given key.
	 */
	public static String format(String pKey, Object[] pObjects) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("format");

		String lMessage = null;

		try
		{
			lMessage = MessageFormat.format(kxyEdit.getString(pKey), pObjects);
		}
		catch(Throwable e)
		{
			throw kxyException.fill(e);
		}

		if(m_Ras1.isOn())
			m_Ras1.ExitString("format",lMessage);

		return lMessage;
	}

	/**
	 * Checks if a byte array contains "text" only. Text here means all printable
	 * characters supported by EBCDIC.
	 * @param b    the byte array to check.
	 * @param codePage the codepage to use as a reference.
	 */
	public static boolean isText(byte[] b,int codePage) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("isText");

		boolean ret = true;

		try
		{
			// Builds the encoding name from the page number
			//
			String codePageName = "";

			if(codePage == 37)
				codePageName = "Cp037";
			else if(codePage == 0)
				codePageName = "UTF8";
			else
		 		codePageName = "Cp"+codePage;
		 	
			String t = new String(b,codePageName);

			for(int i=0;i<t.length();i++)
			{
				char c = t.charAt(i);

				if(m_textTable.indexOf(c) == -1)
				{
					if(kxyServer.m_trace)
						kxyServer.m_stderr.println("Non text character at position " + i + ": " + c);

					if(kxyServer.m_trace)
						kxyServer.m_stderr.println(new String(kxyEdit.toHexa(b)));

					ret = false;

					break;
				}
			}
		}
		// Should not go there!
		//
		catch(Throwable e)
		{
			kxyException.trace(e);

			ret = false;
		}

		if(kxyServer.m_trace)
			kxyServer.m_stderr.println("isText: " + ret);

		if(m_Ras1.isOn())
			m_Ras1.ExitBoolean("isText",ret);

		return ret;
	}

	/**
	 * Transforms a byte array into a hexadecimal string.
	 * @param b       the byte array to process.
	 * @return        the string representation of the hexadecimal 
	 *                values (if array null, returns an empty string).
	 */
	public static String auditHexa(byte[] b) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("auditHexa");

		String ret = "";

		if(b != null)
			ret = kxyEdit.toHexa(b);

		if(m_Ras1.isOn())
			m_Ras1.ExitString("auditHexa",ret);

		return ret;
	}

	/**
	 * Transforms a byte array into a hexadecimal string.
	 * @param b       the byte array to process.
	 * @return        the string representation of the hexadecimal 
	 *                values (if array null, throws an exception).
	 */
	public static String toHexa(byte[] b) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("toHexa");

		if(b == null)
		{
			throw kxyException.format("KXY_ERR_NULL");
		}

		char[] ret = new char[2*b.length];

		for(int k = 0;k < b.length;k++)
		{
			ret[2*k]   =  m_hexaTable.charAt(((b[k] & m_highByte) >> 4) & m_lowByte);
			ret[2*k+1] =  m_hexaTable.charAt(b[k] & m_lowByte);
		}

		String s = new String(ret);

		if(m_Ras1.isOn())
			m_Ras1.ExitString("toHexa",s);

		return s;
	}

	/**
	 * Transforms a byte array into a string containing printable 
	 * characters based on the ASCII or EBCDIC character set of the code page.
	 * @param b    the byte array to process.
	 * @param codePage   the codepage to use as a reference.
	 * @return     the string corresponding to the byte array.
	 */
	public static String toHexaString(byte[] b,int codePage) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("toHexaString");

		boolean ascii=isASCII(codePage);
		if(b == null)
		{
			throw kxyException.format("KXY_ERR_NULL");
		}

		char[] ret = new char[b.length];

		for(int k = 0;k < b.length;k++)
		{
			// Uses the unsigned byte value as index in the table
			// of the code page's character set
			//
			int idx=b[k];
			if(idx<0) idx+=256;
			if(ascii)
				{
		      if(idx >= 127)
			      {
			        ret[k] = m_wildChar;
		      	}
		      else
			      {
			        ret[k] = m_asciisymbols.charAt(idx);
		      	}
					}
			else
				{
		      ret[k] = m_ebcdicsymbols.charAt(idx);
					}
		}

		String s = new String(ret);

		if(m_Ras1.isOn())
			m_Ras1.ExitString("toHexaString",s);

		return s;
	}

	/**
	 * Transforms a string of printable characters back into a byte array.
	 * Each wild character takes, in order, the next unprintable byte of
	 * the original byte array.
	 * @param old  the original byte array.
	 * @param s    the string to process.
	 * @param codePage   the codepage to use as a reference.
	 * @return     the byte array corresponding to the string.
	 */
	public static byte[] fromHexaString(byte[] old,String s,int codePage) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("fromHexaString");

		int oldCount=0;
		int newCount=s.length();
		
		byte[] ret = new byte[newCount];
		boolean ascii=isASCII(codePage);
		for(int i = 0;i < newCount; i++)
		{
			char c=s.charAt(i);
			// try to keep/replace unknown values
			//
			if(c==m_wildChar)
					{
					  for(int j=oldCount;j<old.length;j++)
						{
						int idx=old[j];
						if(idx<0) idx+=256;
						if(ascii && (idx>=127 || m_asciisymbols.charAt(idx)==m_wildChar)
						||(!ascii && m_ebcdicsymbols.charAt(idx)==m_wildChar))
								{
								ret[i] = old[j];
								oldCount=j+1;
								break;
								}
						}
					}
			else	{
				int idx;
				if(ascii)	idx=m_asciisymbols.indexOf(c);
				else idx=m_ebcdicsymbols.indexOf(c);
				if(idx>127) idx-=256;
				ret[i]=(byte) idx;
				}
		}

		if(m_Ras1.isOn())
			m_Ras1.ExitObject("fromHexaString",ret);

		return ret;
	}

	/**
	 * Returns a list of fields supported by the MDR
	 * for a specific mrt
	 */
	public static KxmMessage getFormatList(String url) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("getFormatList");

		KxmMessage ret = null;

		try
		{
			// Gets the list of fields
			//
			String[] list = KxmSpi.getFormatList(url);

			// Creates the XML message
			//
			ret = kxyXML.createXml("MDR");

			for(int i=0;i<list.length;i++)
			{
				// Replaces the : by a . to get a clean XPath
				//
				String s = new String(list[i]).replace(':','.');

				if(s.charAt(0) == '.')
					s = s.substring(1);

				try
				{
					ret.getField(s).set(list[i]);
				}
				catch(Throwable e)
				{
				}
			}
		}
		catch(Throwable e)
		{
			throw kxyException.fill(e);
		}

		if(m_Ras1.isOn())
			m_Ras1.ExitObject("getFormatList",ret);

		return ret;
	}

	/**
	 * Gets some properties of a mrt, from the MDR raw node.
	 */
	public static KxmMessage getMDRProperties(KxmMessage source, String listIds) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("getMDRProperties(KxmMessage, String)");

		KxmMessage ret = null;

		try
		{
			// The list of properties to get
			//
			ret = kxyXML.createXml("Properties");

			StringTokenizer tokens = new StringTokenizer(listIds,",");

			while(tokens.hasMoreTokens())
			{
				String nextToken = tokens.nextToken();
				ret.getField(nextToken).set(source.getField(nextToken));
			}
		}
		catch(Throwable e)
		{
			throw kxyException.fill(e);
		}

		if(m_Ras1.isOn())
			m_Ras1.ExitObject("getMDRProperties(KxmMessage, String)",ret);

		return ret;
	}

	// Gets some properties of a mrt
	//
	public static KxmMessage getMDRProperties(String source) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("getMDRProperties(String)");

		KxmMessage props = null;

		try
		{
			// The list of properties to get
			//
			props = kxyXML.createXml("Properties");

			// The object corresponding to the Xml
			//
			KxmMessage msg = new KxmMessage(source);

			// Sets the type according to the Xml/FMT flag
			//
			if( (msg.getFlags() & 0x20) != 0)
				props.getField("@KXY_TYPE").set("MDR_XML");
			else
				props.getField("@KXY_TYPE").set("MDR_RAW");

			kxyEdit.getMDRProperties(msg,props);
		}
		catch(Throwable e)
		{
			throw kxyException.fill(e);
		}

		if(m_Ras1.isOn())
			m_Ras1.ExitObject("getMDRProperties(String)",props);

		return props;
	}

	/**
	 * Gets some properties of a mrt, from the MDR raw node.
	 */
	public static void getMDRProperties(KxmField from,KxmField to) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("getMDRProperties(KxmField, KxmField)");

		try
		{
			// Gets all children of the origin field
			//
			int count = from.getNumOfFields(1);

			for(int i=0;i<count;i++)
			{
				// Cardinality of the field if any
				//
				KxmRange arrayRange = null;

				KxmField src = from.getField(i, 1);
				KxmField dst = to.getField(src.getName());

				// For arrays, uses the first element of the array
				//
				if(src.isArray())
				{
					arrayRange = src.getArrayLenRange();
					src = src.at(0);
				}

				if(src.isGroup() && src.getNumOfFields() > 0)
				{
					dst.getField("@kxyType").set("Group");

					if(arrayRange == null)
						arrayRange = src.getArrayLenRange();

					dst.getField("@minCard").set(arrayRange.getMin());
					dst.getField("@maxCard").set(arrayRange.getMax());
	
					kxyEdit.getMDRProperties(src,dst);
				}
				else
				{
					// Gets the type and the length of the value
					//
					String typeName = kxyEdit.getTypeName(src);
					dst.getField("@kxyType").set(typeName);

					// Gets the cardinality of the field
					//
					if(arrayRange == null)
						arrayRange = src.getArrayLenRange();

					dst.getField("@minCard").set(arrayRange.getMin());
					dst.getField("@maxCard").set(arrayRange.getMax());

					if(typeName.equalsIgnoreCase("STRING") || 
						 typeName.equalsIgnoreCase("BINARY"))
					{
						KxmRange range = src.getValueLenRange();

						dst.getField("@minLen").set(range.getMin());
						dst.getField("@maxLen").set(
							(range.getMax()==Long.MAX_VALUE)?"unbounded":""+range.getMax());
					}
					else
					{
						int len = kxyEdit.getTypeLength(typeName);

						if(len != 0)
						{
							dst.getField("@minLen").set(len);
							dst.getField("@maxLen").set(len);
						}
					}
				}
			}
		}
		catch(Throwable e)
		{
			throw kxyException.fill(e);
		}

		if(m_Ras1.isOn())
			m_Ras1.ExitVoid("getMDRProperties(KxmField, KxmField)");
	}

	/**
	 * Returns the length of a type, for a fixed length type
	 */
	public static int getTypeLength(String typeName) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("getTypeLength");

		int len = 0;

		try
		{
			if(typeName.equalsIgnoreCase("BOOL") ||
			   typeName.equalsIgnoreCase("INT8") ||
				 typeName.equalsIgnoreCase("UINT8"))
				len = 1;
			else
			if(typeName.equalsIgnoreCase("INT16") ||
				 typeName.equalsIgnoreCase("UINT16"))
				len = 2;
			else
			if(typeName.equalsIgnoreCase("FLOAT") ||
				 typeName.equalsIgnoreCase("INTEGER") ||
				 typeName.equalsIgnoreCase("INT32") ||
				 typeName.equalsIgnoreCase("UINT32"))
				len = 4;
			else
			if(typeName.equalsIgnoreCase("DECIMAL") ||
				 typeName.equalsIgnoreCase("DOUBLE") ||
				 typeName.equalsIgnoreCase("INT64") ||
				 typeName.equalsIgnoreCase("UINT64"))
				len = 8;
		}
		catch(Throwable e)
		{
			throw kxyException.fill(e);
		}

		if(m_Ras1.isOn())
			m_Ras1.ExitInt("getTypeLength",len);

		return len;
	}

	/**
	 * Returns the type of a field
	 */
	public static String getTypeName(KxmField kxm) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("getTypeName");

		// The type
		//
		String typeName = "";

		try
		{
			// Gets the type of the value
			//
			int idx = kxm.getType();
			typeName += idx;

			switch(idx)
			{
				case 5:
					typeName = "XMLATTR";
					break;
				case 3:
					typeName = "BINARY";
					break;
				case 8:
					typeName = "BOOL";
					break;
				case 6:
					typeName = kxyEdit.getDateName(kxm);
					break;
				case 10:
					typeName = "DURATION";
					break;
				case 7:
					typeName = "GROUP";
					break;
				case 2:
					typeName = kxyEdit.getNumericName(kxm);
					break;
				case 9:
					typeName = "QNAME";
					break;
				case 1:
					typeName = "STRING";
					break;
				case 4:
					typeName = "XMLELEM";
					break;
			}
		}
		catch(Throwable e)
		{
			throw kxyException.fill(e);
		}

		if(m_Ras1.isOn())
			m_Ras1.ExitString("getTypeName",typeName);

		return typeName;
	}

	/**
	 * Returns the name of the numeric type of a field
	 */
	public static String getNumericName(KxmField kxm) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("getNumericName");

		// The type
		//
		String typeName = "";

		try
		{
			// Gets the numeric type of the value
			//
			int idx = kxm.getNumericType();
			typeName += idx;

			switch(idx)
			{
				case 101:
					typeName = "INT8";
					break;
				case 103:
					typeName = "INT16";
					break;
				case 105:
					typeName = "INT32";
					break;
				case 110:
					typeName = "INT64";
					break;
				case 107:
					typeName = "INTEGER";
					break;
				case 100:
					typeName = "UINT8";
					break;
				case 102:
					typeName = "UINT16";
					break;
				case 104:
					typeName = "UINT32";
					break;
				case 109:
					typeName = "UINT64";
					break;
				case 111:
					typeName = "FLOAT";
					break;
				case 108:
					typeName = "DOUBLE";
					break;
				case 106:
					typeName = "DECIMAL";
					break;
			}
		}
		catch(Throwable e)
		{
			throw kxyException.fill(e);
		}

		if(m_Ras1.isOn())
			m_Ras1.ExitString("getNumericName",typeName);

		return typeName;
	}

	/**
	 * Returns the name of the date type of a field
	 */
	public static String getDateName(KxmField kxm) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("getDateName");

		// The type
		//
		String typeName = "";

		try
		{
			// Gets the date type of the value
			//
			int idx = kxm.getDateType();
			typeName += idx;

			switch(idx)
			{
				case 1:
					typeName = "DATE";
					break;
				case 2:
					typeName = "TIME";
					break;
				case 3:
					typeName = "DATETIME";
					break;
				case 4:
					typeName = "GYEAR";
					break;
				case 5:
					typeName = "GYEARMONTH";
					break;
				case 6:
					typeName = "GMONTHDAY";
					break;
				case 7:
					typeName = "GDAY";
					break;
				case 8:
					typeName = "GMONTH";
					break;
			}
		}
		catch(Throwable e)
		{
			throw kxyException.fill(e);
		}

		if(m_Ras1.isOn())
			m_Ras1.ExitObject("getDateName",typeName);

		return typeName;
	}

	/**
	 * Transforms a hexadecimal string into a byte array.
	 * @param string  the string to process.
	 * @return        the byte array corresponding to the string (if string null, throws an exception).
	 */
	public static byte[] fromHexa(String string) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("fromHexa");

		if(string == null)
		{
			throw kxyException.format("KXY_ERR_NULL");
		}

		String s = string.toUpperCase();

		if(s.length() % 2 != 0)
		{
			throw kxyException.format("KXY_ERR_STR_LEN","" + s.length());
		}

		byte[] ret = new byte[s.length()/2];

		for(int k = 0;k < s.length();k++)
		{
			// The char representing the high byte
			//
			int idx = m_hexaTable.indexOf(s.charAt(k++));

			if(idx == -1)
			{
				throw kxyException.format("KXY_ERR_HEX_CHAR","" + s.charAt(--k));
			}

			// Converts to the left half of the byte
			//
			byte  highByte = (byte) idx;
			highByte = (byte)(highByte << 4);

			// The char representing the low byte
			//
			idx = m_hexaTable.indexOf(s.charAt(k));

			if(idx == -1)
			{
				throw kxyException.format("KXY_ERR_HEX_CHAR","" + s.charAt(k));
			}

			byte lowByte = (byte)  idx;

			// Gets the byte
			//
			ret[k/2]    =  (byte)(lowByte + highByte);
		}

		if(m_Ras1.isOn())
			m_Ras1.ExitObject("fromHexa",ret);

		return ret;
	}

	/**
	 * Allocates a byte array with the specified size. This method is 
	 * used to avoid "Out of memory" errors. Instead of directly failing 
	 * if the requested size is not available, we try to allocate a 
	 * buffer with a lower size. In that case, we halve the size until
	 * the allocation succeeds.
	 * @param size   the requested size.
	 */
	public static byte[] allocByteBuffer(int size) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("allocByteBuffer");

		// The byte buffer to allocate
		//
		byte[]  buf        = null;
		int     localSize  = size;
		boolean classReset = false;

		while(!classReset)
		{
			try
			{
				buf         = new byte[localSize];
				classReset  = true;
			}
			catch(Throwable e)
			{
				// Reduces the allocation size
				//
				localSize = localSize/2;

				if(localSize == 0)
					throw kxyException.format("KXY_ERR_MEM");
			}
		}

		if(m_Ras1.isOn())
			m_Ras1.ExitObject("allocByteBuffer",buf);

		return buf;
	}

	/**
	 * Converts an object into a byte array. The returned Object can be part of any
	 * IPC and read by a Java(TM) client with <code>getSerializedObject</code>.
	 * @param fromObj   the object to convert.
	 * @return          the byte array associated with the object.
	 */
	public static byte[] getSerializedObject(Object fromObj) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("getSerializedObject");

		byte [] ret = null;

		try
		{
			// Binary container for the object
			//
			ByteArrayOutputStream are = new ByteArrayOutputStream();

			// Allocates an ObjectOutputStream to include object identification
			// and transform it into a byte array
			//
			ObjectOutputStream ose = new ObjectOutputStream(are);
			ose.writeObject(fromObj);
			ose.close();

			ret = are.toByteArray();
		}
		catch(Throwable e)
		{
			throw kxyException.fill(e);
		}

		if(m_Ras1.isOn())
			m_Ras1.ExitObject("getSerializedObject",ret);

		return ret;
	}

	/**
	 * Converts an byte array into an object. The input byte array can be part of any
	 * IPC and contains an object generated by a Java(TM) client with <code>getSerializedObject</code>.
	 * @param fromBytes   the byte array to convert.
	 * @return            the object associated to the byte array.
	 */
	public static Object getSerializedObject(byte[] fromBytes) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("getSerializedObject");

		Object ret = null;

		try
		{
			// Binary container for the object
			//
			ByteArrayInputStream bis = new ByteArrayInputStream(fromBytes);

			// Allocates an ObjectInputStream to read the object
			// back from the byte array
			//
			ObjectInputStream oin = new ObjectInputStream(bis);
			ret = oin.readObject();
			oin.close();
		}
		catch(Throwable e)
		{
			throw kxyException.fill(e);
		}

		if(m_Ras1.isOn())
			m_Ras1.ExitObject("getSerializedObject",ret);

		return ret;
	}

	/**
	 * Converts an integer into a byte array, written through an
	 * ObjectOutputStream.
	 * @param intValue    the int value to convert.
	 * @return            the byte array associated with the value.
	 */
	public static byte[] getIntValue(int intValue) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("getIntValue");

		byte [] ret = null;

		try
		{
			// Binary container for the value
			//
			ByteArrayOutputStream are = new ByteArrayOutputStream();

			// Allocates an ObjectOutputStream to write the value
			// and transform it into a byte array
			//
			ObjectOutputStream ose = new ObjectOutputStream(are);
			ose.writeInt(intValue);
			ose.close();

			ret = are.toByteArray();
		}
		catch(Throwable e)
		{
			throw kxyException.fill(e);
		}

		if(m_Ras1.isOn())
			m_Ras1.ExitObject("getIntValue",ret);

		return ret;
	}

	/**
	 * Converts a byte array into an integer, read through an
	 * ObjectInputStream.
	 * @param byteArray   the byte array to convert.
	 * @return            the int value associated to the byte array.
	 */
	public static int getIntValue(byte[] byteArray) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("getIntValue");

		int ret = 0;

		try
		{
			// Binary container for the value
			//
			ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);

			// Allocates an ObjectInputStream to read the value
			// back from the byte array
			//
			ObjectInputStream oin = new ObjectInputStream(bis);
			ret = oin.readInt();
			oin.close();
		}
		catch(Throwable e)
		{
			throw kxyException.fill(e);
		}

		if(m_Ras1.isOn())
			m_Ras1.ExitInt("getIntValue",ret);

		return ret;
	}


	/**
	 *  Sorts an arry of strings.
	 */
	public static void sort(String[] strs) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("sort(String[])");

		int i;
		String c;

		try
		{
			// Bubble sort: repeats passes until no swap is done
			//
			for(boolean ordered = false;!ordered;)
			{
				ordered = true;

				for(i = 1;i < strs.length;i++)
					if(strs[i-1].compareTo(strs[i]) > 0)
					{
						ordered     = false;
						c           = strs[i-1];
						strs[i-1]   = strs[i];
						strs[i]     = c;
					}
			}
		}
		catch(Throwable e)
		{
			throw kxyException.fill(e);
		}

		if(m_Ras1.isOn())
			m_Ras1.ExitVoid("sort(String[])");
	}


	/**
	 *  Sorts a vector of strings.
	 */
	public static void sort(Vector v) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("sort(Vector)");

		int i;
		String s, d;
		int taille = v.size();

		try
		{
			// Bubble sort: repeats passes until no swap is done
			//
			for(boolean ordered = false;!ordered;)
			{
				ordered = true;

				for(i = 0;i<taille - 1;i++)
					{
					s = (String) v.get(i);
					d = (String) v.get(i+1);
					if(s.compareTo(d) > 0)
					{
						ordered     = false;
						v.set(i,d);
						v.set(i+1,s);
					}}
			}
		}
		catch(Throwable e)
		{
			throw kxyException.fill(e);
		}

		if(m_Ras1.isOn())
			m_Ras1.ExitVoid("sort(Vector)");
	}


	/**
	 *  Sorts an array of strings and a vector of objects based upon the array.
	 */
	public static void sort(String[] strs, Vector v) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("sort(String[], Vector)");

		int i;
		String    c1;
		Object    c2;

		try
		{
			// Bubble sort: repeats passes until no swap is done
			//
			for(boolean ordered = false;!ordered;)
			{
				ordered = true;

				for(i = 1;i<strs.length;i++)
					if(strs[i-1].compareTo(strs[i]) > 0)
					{
						ordered = false;

						c1       = strs[i-1];
						strs[i-1] = strs[i];
						strs[i]   = c1;

						c2        = v.get(i-1);
						v.set(i-1,v.get(i));
						v.set(i,c2);
					}
			}
		}
		catch(Throwable e)
		{
			throw kxyException.fill(e);
		}

		if(m_Ras1.isOn())
			m_Ras1.ExitVoid("sort(String[], Vector)");
	}

	/**
	 * Tests if a code page is an ASCII or EBCDIC one.
	 */
	public static boolean isASCII(int codePage) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("isASCII");

		// Default is ASCII, which makes the equation true
		//
		boolean ascii = true;

		String codePageName = ""+codePage;
		byte[] txt = new byte[]{(byte)' '};

		try
		{
 		 	// Pads the code page number to three digits and checks that
 		 	// the byte 0x20 decodes to a space in this encoding
 		 	// 
 		 	if(codePageName.length()<3) codePageName="0"+codePageName;
 		 	codePageName="cp"+codePageName;
 		 	ascii=(new String( txt, codePageName ).equals(" "));
 		}
		catch(UnsupportedEncodingException pas_asci)
 		 {
 		 	// Unknown encoding: known EBCDIC code pages are not ASCII
			//
			if(codePage==37 /*cp037*/|| codePage==258|| codePage==273|| codePage==280|| codePage==281|| codePage==285|| codePage==290|| codePage==297/*cp297*/|| codePage==1047|| codePage==500)
				ascii = false;
			}

		if(m_Ras1.isOn())
			m_Ras1.ExitBoolean("isASCII",ascii);

		return ascii;
	}

	/**
	 * Checks existence of an authority for a queue.
	 */
	public static boolean checkAuthority(String queueManager,String queueName,String principal,String authority) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("checkAuthority");

		boolean ret = false;

		Process         process    = null;
		InputStream     input      = null;
		byte[]          buffer     = null;

		// Composes the command
		//
		String qt = "";

		if(queueName != null)
			qt = " -t q -n " + queueName;
		else
			qt = " -t qmgr";

		String cmd = "dspmqaut -m "+queueManager+qt+" -p " + principal;

		// Each name is passed as a single argument of the command
		//
		String[] cmdArray = null;

		if(queueName != null)
			cmdArray = new String[]{"dspmqaut","-m",queueManager,"-t","q","-n",queueName,"-p",principal};
		else
			cmdArray = new String[]{"dspmqaut","-m",queueManager,"-t","qmgr","-p",principal};

		try
		{
			if(kxyServer.m_trace)
				kxyServer.m_stderr.println("Executing: <"+cmd+">");

			// Executes dspmqaut
			//
			process = Runtime.getRuntime().exec(cmdArray);

			// Fetches the response until the end of the stream
			//
			String result = "";

			input = process.getInputStream();

			// Gets the number of elements to read
			//
			int available = input.available();
			if(available == 0)
				available = 1;

			buffer = new byte[available];

			// We use a buffer, to make read(buffer) blocking until
			// at least one byte is read
			//
			int i = input.read(buffer);

			while(i != -1)
			{
				String s = new String(buffer);
				result = result + s;

				available = input.available();
				if(available == 0)
					available = 1;
				buffer = new byte[available];

				i = input.read(buffer);
			}

			if(kxyServer.m_trace)
				kxyServer.m_stderr.println("Result:\n"+result);

			int last = -1;

			// Skips the first line, then looks for the authority in the list
			//
			if((last=result.indexOf('\n')) != -1)
			{
				result = result.substring(last+1);
				StringTokenizer token = new StringTokenizer(result," \n\r");

				while(token.hasMoreTokens())
				{
					String nextToken = token.nextToken();

					if(nextToken.equals(authority))
					{
						ret = true;
						break;
					}
				}
			}

		}
		catch(Throwable a)
		{
			kxyException.trace(a);

			ret = true;
		}
		finally
		{
			closeProcess(process);
		}

		if(m_Ras1.isOn())
			m_Ras1.ExitBoolean("checkAuthority",ret);

		return ret;
	}

	/**
	 * Sets an authority for a queue.
	 */
	public static void setAuthority(String queueManager,String queueName,String principal,String authority) throws kxyException
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("setAuthority");

		Process         process    = null;

		// Composes the command
		//
		String qt = "";

		if(queueName != null)
			qt = " -t q -n " + queueName;
		else
			qt = " -t qmgr";

		String cmd = "setmqaut -m "+queueManager+qt+" " + authority + " -p " + principal;

		// Each name is passed as a single argument of the command, the
		// authorities being split on white space
		//
		Vector args = new Vector();
		args.add("setmqaut");
		args.add("-m");
		args.add(queueManager);

		if(queueName != null)
		{
			args.add("-t");
			args.add("q");
			args.add("-n");
			args.add(queueName);
		}
		else
		{
			args.add("-t");
			args.add("qmgr");
		}

		if(authority != null)
		{
			StringTokenizer authTokens = new StringTokenizer(authority);
			while(authTokens.hasMoreTokens())
				args.add(authTokens.nextToken());
		}

		args.add("-p");
		args.add(principal);

		String[] cmdArray = (String[]) args.toArray(new String[args.size()]);

		try
		{
			if(kxyServer.m_trace)
				kxyServer.m_stderr.println("Executing: <"+cmd+">");

			process = Runtime.getRuntime().exec(cmdArray);

			// Reads the output so that the command does not block on a full pipe
			//
			drainStream(process.getInputStream());
			drainStream(process.getErrorStream());

			// Waits till the end of execution
			//
			process.waitFor();
		}
		catch(Throwable a)
		{
			kxyException.trace(a);
		}
		finally
		{
			closeProcess(process);
		}

		if(m_Ras1.isOn())
			m_Ras1.ExitVoid("setAuthority");
	}

	/**
	 * Reads a stream until its end, discarding the data.
	 */
	private static void drainStream(InputStream in) throws IOException
	{
		byte[] buf = new byte[1024];
		while(in.read(buf) != -1)
			;
	}

	/**
	 * Closes the streams of a process and releases it.
	 */
	private static void closeProcess(Process process)
	{
		if(process == null)
			return;
		try { process.getOutputStream().close(); } catch(Throwable e) {}
		try { process.getInputStream().close(); } catch(Throwable e) {}
		try { process.getErrorStream().close(); } catch(Throwable e) {}
		process.destroy();
	}

	/*
	 * Return the string corresponding to a specific type of PCF Command.  
	 */
	public static String getPCFcmdType(long type)
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("getPCFcmdType");

		String res = "" + type + " (";

		switch((int) type)
		{
           case 1:
	           res+= "MQCFT_COMMAND";
	           break;
           case 2:
	           res+= "MQCFT_RESPONSE";
	           break;
		}

		res+=")";

		if(m_Ras1.isOn())
			m_Ras1.ExitString("getPCFcmdType", res);

		return res;
	}

	/*
	 * Return the string corresponding to a specific type of PCF name.  
	 */
	public static String getPCFcmdName(long type)
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("getPCFcmdName");

		String res = "" + type + " (";

		switch((int) type)
		{
           case 0:
	           res+= "MQCMD_NONE";
	           break;
           case 2:
	           res+= "MQCMD_INQUIRE_Q_MGR";
	           break;
           case 9:
	           res+= "MQCMD_CLEAR_Q";
	           break;
           case 11:
	           res+= "MQCMD_CREATE_Q";
	           break;
           case 12:
	           res+= "MQCMD_DELETE_Q";
	           break;
           case 13:
	           res+= "MQCMD_INQUIRE_Q";
	           break;
           case 18:
	           res+= "MQCMD_INQUIRE_Q_NAMES";
	           break;
           default:
	           break;
		}

		res+=")";

		if(m_Ras1.isOn())
			m_Ras1.ExitString("getPCFcmdName", res);

		return res;
	}

	/*
	 * Return the string corresponding to a specific type of PCF Control.  
	 */
	public static String getPCFcmdCTRL(long type)
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("getPCFcmdCTRL");

		String res = "" + type + " (";

		switch((int) type)
		{
           case 0:
	           res+= "MQCFC_NOT_LAST";
	           break;
           case 1:
	           res+= "MQCFC_LAST";
	           break;
           default:
	           break;
		}

		res+=")";

		if(m_Ras1.isOn())
			m_Ras1.ExitString("getPCFcmdCTRL", res);

		return res;
	}

	/*
	 * Return the string corresponding to a specific type of PCF Completion Code.  
	 */
	public static String getPCFcmdCompletionCode(long type)
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("getPCFcmdCompletionCode");

		String res = "" + type + " (";

		switch((int) type)
		{
           case 0:
	           res+= "MQCC_OK";
	           break;
           case 1:
	           res+= "MQCC_WARNING";
	           break;
           case 2:
	           res+= "MQCC_FAILED";
	           break;
           case -1:
	           res+= "MQCC_UNKNOWN";
	           break;
           default:
	           break;
		}

		res+=")";

		if(m_Ras1.isOn())
			m_Ras1.ExitString("getPCFcmdCompletionCode", res);

		return res;
	}

	
	/*
	 * Return the string corresponding to a specific type of PCF Parameter Type.  
	 */
	public static String getPCFparamType(long type)
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("getPCFparamType");

		String res = "" + type + " (";

		switch((int) type)
		{
           case 3:
	           res+= "MQCFT_INTEGER";
	           break;
           case 4:
	           res+= "MQCFT_STRING";
	           break;
           case 5:
	           res+= "MQCFT_INTEGER_LIST";
	           break;
           case 6:
	           res+= "MQCFT_STRING_LIST";
	           break;
           default:
	           break;
		}

		res+=")";

		if(m_Ras1.isOn())
			m_Ras1.ExitString("getPCFparamType", res);

		return res;
	}

	
	/*
	 * Return the string corresponding to a specific type of PCF Parameter Name.  
	 */
	
	public static String getPCFparamName(long type)
	{
		if(m_Ras1.isOn())
			m_Ras1.Entry("getPCFparamName");

		String res = "" + type + " (";

		switch((int) type)
		{
           case 2002:
	           res+= "MQCA_BASE_Q_NAME";
	           break;
           case 2004:
	           res+= "MQCA_CREATION_DATE";
	           break;
           case 2005:
	           res+= "MQCA_CREATION_TIME";
	           break;
           case 2008:
	           res+= "MQCA_INITIATION_Q_NAME";
	           break;
           case 2012:
	           res+= "MQCA_PROCESS_NAME";
	           break;
           case 2013:
	           res+= "MQCA_Q_DESC";
	           break;
           case 2016:
	           res+= "MQCA_Q_NAME";
	           break;
           case 2017:
	           res+= "MQCA_REMOTE_Q_MGR_NAME";
	           break;
           case 2018:
	           res+= "MQCA_REMOTE_Q_NAME";
	           break;
           case 2019:
	           res+= "MQCA_BACKOUT_REQ_Q_NAME";
	           break;
           case 2023:
	           res+= "MQCA_TRIGGER_DATA";
	           break;
           case 2027:
	           res+= "MQCA_ALTERATION_DATE";
	           break;
           case 2028:
	           res+= "MQCA_ALTERATION_TIME";
	           break;
           case 2029:
	           res+= "MQCA_CLUSTER_NAME";
	           break;
           case 2030:
	           res+= "MQCA_CLUSTER_NAMELIST";
	           break;
           case 3:
	           res+= "MQIA_CURRENT_Q_DEPTH";
	           break;
           case 4:
	           res+= "MQIA_DEF_INPUT_OPEN_OPTION";
	           break;
           case 45:
	           res+= "MQIA_SCOPE";
	           break;
           case 5:
	           res+= "MQIA_DEF_PERSISTENCE";
	           break;
           case 61:
	           res+= "MQIA_DEF_BIND";
	           break;
           case 6:
	           res+= "MQIA_DEF_PRIORITY";
	           break;
           case 7:
	           res+= "MQIA_DEFINITION_TYPE";
	           break;
           case 8:
	           res+= "MQIA_HARDEN_GET_BACKOUT";
	           break;
           case 13:
	           res+= "MQIA_MAX_MSG_LENGTH";
	           break;
           case 15:
	           res+= "MQIA_MAX_Q_DEPTH";
	           break;
           case 16:
	           res+= "MQIA_MSG_DELIVERY_SEQUENCE";
	           break;
           case 17:
	           res+= "MQIA_OPEN_INPUT_COUNT";
	           break;
           case 18:
	           res+= "MQIA_OPEN_OUTPUT_COUNT";
	           break;
           case 20:
	           res+= "MQIA_Q_TYPE";
	           break;
           case 21:
	           res+= "MQIA_RETENTION_INTERVAL";
	           break;
           case 22:
	           res+= "MQIA_BACKOUT_THRESHOLD";
	           break;
           case 23:
	           res+= "MQIA_SHAREABILITY";
	           break;
           case 28:
	           res+= "MQIA_TRIGGER_TYPE";
	           break;
           case 29:
	           res+= "MQIA_TRIGGER_DEPTH";
	           break;
           case 24:
	           res+= "MQIA_TRIGGER_CONTROL";
	           break;
           case 26:
	           res+= "MQIA_TRIGGER_MSG_PRIORITY";
	           break;
           case 9:
	           res+= "MQIA_INHIBIT_GET";
	           break;
           case 10:
	           res+= "MQIA_INHIBIT_PUT";
	           break;
           case 34:
	           res+= "MQIA_DIST_LISTS";
	           break;
           case 41:
	           res+= "MQIA_Q_DEPTH_LOW_LIMIT";
	           break;
           case 42:
	           res+= "MQIA_Q_DEPTH_MAX_EVENT";
	           break;
           case 40:
	           res+= "MQIA_Q_DEPTH_HIGH_LIMIT";
	           break;
           case 44:
	           res+= "MQIA_Q_DEPTH_LOW_EVENT";
	           break;
           case 43:
	           res+= "MQIA_Q_DEPTH_HIGH_EVENT";
	           break;
           case 54:
	           res+= "MQIA_Q_SERVICE_INTERVAL";
	           break;
           case 46:
	           res+= "MQIA_Q_SERVICE_INTERVAL_EVENT";
	           break;
           case 12:
	           res+= "MQIA_USAGE";
	           break;
           case 78:
	           res+= "MQIA_NPM_CLASS";
	           break;
           case 1261:
	           res+= "MQIACF_Q_TYPES";
	           break;
           case 3011:
	           res+= "MQCACF_Q_NAMES";
	           break;
           case 1006:
	           res+= "MQIACF_REPLACE";
	           break;
           case 1007:
	           res+= "MQIACF_PURGE";
	           break;
           default:
	           break;
		}

		res+=")";

		if(m_Ras1.isOn())
			m_Ras1.ExitString("getPCFparamName", res);

		return res;
	}
}
