/*
 * Renders a message in a Swing applet as a hex dump of 16 bytes per line, each line holding an
 * eight-digit offset, the hex pairs and a printable column between bars. setTextAreaValue is the
 * entry point: it takes either text, which getHexStr turns into hex, or a hex string, which
 * getTextStr decodes through the ASCII or EBCDIC table that isAscii picks for the code page.
 * DumpHex walks the lines, and for each line appendHexText and appendAsciiText call
 * locateLineBytesPos first and then use the position and padding fields it sets. Both write into
 * the shared builder m_strB, which setTextAreaValue finally shows.
 */
import java.awt.Font;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.swing.JApplet;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/*
 * Applet that shows a message as a hex dump, 16 bytes per line,
 * followed by a printable-character column.
 * */
public class kxyhexdump extends JApplet
{
	private JTextArea area = new JTextArea("");
	/**
	 * Bytes per dump line, also reused as the font size in init.
	 */
	private static final int offSet = 16;
	/**
	 * The inclusive byte range of the current line, and how many bytes a short last line lacks.
	 */
	private int iStartPos = 0;
	private int iEndPos = 0;
	private int iPadSpaceCnt = 0;
	/**
	 * Collects the whole dump; DumpHex clears it before building.
	 */
	private StringBuilder m_strB = new StringBuilder();
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	public static String m_hexaTable = "0123456789ABCDEF";
	public static byte m_highByte = (byte) 0xf0;
	public static byte m_lowByte = 0x0f;
	
	public void init()
	{
		area.setEditable(false);
		Font font = new Font( "Courier New", Font.BOLD, offSet );
		area.setFont(font);
		
		add( new JScrollPane(area) );
	}
	
	public kxyhexdump()
	{
		iStartPos = 0;
		iEndPos = 0;
		iPadSpaceCnt = 0;
	}
	
	/**
	 * The character at position n stands for byte value n, read forward by getTextStr and searched
	 * backward by getHex.
	 */
	String asciisymbols = "\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\t\n\u00b0\u00b0\r\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0 !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
	String ebcdicsymbols = "\u00b0\u00b0\u00b0\u00b0\u00b0\t\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\r\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\n\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0 \u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0.<(+\u00b0&\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0!$*);\u00b0-/\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0|,%_>?\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0:#@'=\"\u00b0abcdefghi\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0jklmnopqr\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0~stuvwxyz\u00b0\u00b0\u00b0[\u00b0\u00b0\u00b0^\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0`\u00b0\u00b0\u00b0]\u00b0\u00b0{ABCDEFGHI\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0}JKLMNOPQR\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\\\u00b0STUVWXYZ\u00b0\u00b0\u00b0\u00b0\u00b0\u00b00123456789\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0";
	
	
	
	/**
	 * Parallel to escapeStrs: the escape for escapeChars[k] is the two characters at 2k in
	 * escapeStrs.
	 */
	private String escapeChars = "\t\n\r";
	private String  escapeStrs = "\\t\\n\\r";
	
	/**
	 * A character's position in the chosen table is its byte value. Characters that occur more
	 * than once map to their first position.
	 */
	public String getHex(char c, boolean ascii){
		int i = 0;
		if(ascii)
			i = asciisymbols.indexOf(c);
		else
			i = ebcdicsymbols.indexOf(c);
			
			// A character missing from the table falls back to its ISO-8859-1 byte, masked into
			// the range 0 to 255.
			if(i < 0) i = String.valueOf(c).getBytes(StandardCharsets.ISO_8859_1)[0] & 0xFF;
			String strHex = Integer.toString(i,16).toUpperCase();
			if(strHex.length() == 1) strHex = "0"+strHex;
			return strHex;
	}
	
	/**
	 * Each char yields one hex pair. mappedStr is cleared and gets two chars per input char, so it
	 * lines up with the pairs: "a\t" maps to " a" followed by a backslash and t.
	 */
	public String getHexStr(String strval, StringBuffer mappedStr, boolean ascii) {
		StringBuffer sb = new StringBuffer("");
		mappedStr.setLength(0);
		int m = strval.length();
		for(int j = 0; j < m; j++ ){
			char c = strval.charAt(j);
			sb.append(getHex(c, ascii));
			int l = escapeChars.indexOf(c);
			if(l >= 0){
				mappedStr.append(escapeStrs.substring((l*2),(l*2)+2));
			}
			else{
				mappedStr.append(" ");
				mappedStr.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Decides whether a numeric code page is ASCII-based by decoding byte 0x20 with the Java
	 * charset "cp" plus the page number.
	 */
	public static boolean isAscii(String codePage){
		boolean a = true;
		// Parsing happens before the padding, so a non-numeric code page throws here; the parsed
		// value feeds the fallback list.
		int cP = Integer.parseInt(codePage);
		// Code page names are padded at the left with a zero, as in cp037.
		
		if ( codePage.length()<3 )
			codePage = '0' + codePage;
				
		String cpName = "cp" + codePage;
		byte b[] = {(byte)(0x20)}; // 0x20 is a space in ASCII but not in EBCDIC
				try {
					String s = new String(b, cpName);
					if (s.equals(" "))
						a =  true;
					else a = false;
				} catch (UnsupportedEncodingException e) {
					// The encoding is not supported, so decide from the known EBCDIC code pages
					if ((cP==37 || cP==258 || cP==273 || cP==280 || cP==281 || cP==285 || cP==290 || 
							cP==297 || cP==1047 || cP==500) )
						a = false;
					// otherwise treat it as ascii
				}
		return a;			
	}

	
	
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length*2];
		for ( int i = 0; i < bytes.length; i++ ) {
			// Masking the nibbles keeps negative bytes in range: (byte)0xAB gives 'A' then 'B'.
			hexChars[2*i] =  m_hexaTable.charAt((bytes[i] & m_highByte)>>4 & m_lowByte);
			hexChars[2*i+1] = m_hexaTable.charAt(bytes[i] & m_lowByte);
		}
		return new String(hexChars);
	}
	
	public void locateLineBytesPos(byte[] msgBytes, int lineNo)
	{
		iStartPos = (lineNo - 1) * offSet;
		iEndPos = (lineNo * offSet) - 1;
		if((iEndPos + 1) > msgBytes.length)
		{
			iPadSpaceCnt = iEndPos + 1 - msgBytes.length;
			iEndPos = msgBytes.length - 1;
		}

	}
	
	public void padSpaces()
	{
		while(iPadSpaceCnt > 0)
		{
			m_strB.append(" ");
			iPadSpaceCnt--;
		}
	}
	
	/**
	 * Any char outside 0x20 to 0x7E becomes a dot.
	 */
	public String replaceNonPrintableChar(String input)
	{
		return input.replaceAll("[^\\x20-\\x7E]",".");
	}
	
	/**
	 * Byte i's hex sits at chars 2i and 2i+1. The end index is clamped when the hex string is
	 * shorter than expected.
	 */
	public void appendHexText(String strHexText, byte[] msgBytes, int lineNo)
	{
		locateLineBytesPos(msgBytes, lineNo);
		StringBuilder hexSB = new StringBuilder();
		if((iEndPos * 2) > strHexText.length())
		{
			iEndPos = (strHexText.length()/2 - 1);
		}
		for (int i = iStartPos; i <= iEndPos; i++)
		{
			hexSB.append(strHexText.charAt(i * 2));
			hexSB.append(strHexText.charAt(i * 2 + 1));
		}
		m_strB.append(hexSB.toString());
		if(iPadSpaceCnt > 0)
		{
			// Each missing byte takes two hex columns, so 12 missing bytes become 24 spaces.
			iPadSpaceCnt = iPadSpaceCnt * 2;
			padSpaces();
		}
	}
	
	/**
	 * Recomputes the range because appendHexText may have clamped iEndPos and drained the padding.
	 */
	public void appendAsciiText(byte[] msgBytes, int lineNo)
	{
		locateLineBytesPos(msgBytes, lineNo);
		StringBuilder asciiSB = new StringBuilder();
		m_strB.append("  |");
		for (int i = iStartPos; i <= iEndPos; i++)
		{
			// Bytes are signed, so this admits only 0x00 to 0x7F; higher bytes become a dot.
			if((msgBytes[i] >= 0) && (msgBytes[i] <= 255))
			{
				asciiSB.append(String.format("%c", msgBytes[i]));
			}
			else
			{
				asciiSB.append(".");
			}
		}
		m_strB.append(replaceNonPrintableChar(asciiSB.toString()));
		if(iPadSpaceCnt > 0)
		{
			padSpaces();
		}
		m_strB.append("|\r\n");
	}
	
	public void DumpHex(byte[] msgBytes, String hex)
	{
		String ascii = "";
		m_strB.setLength(0);
		int lines = (int)Math.ceil((msgBytes.length / (double)offSet));
		System.out.println("lines="+lines);
		area.setText("Editor for Messages is dumping the message.\r\nTotal line count is "+lines+". Please wait...");
		for (int j = 1; j <= lines; j++)
		{
			String currentAddress = String.format("%08x", (j-1)*offSet);
			currentAddress += "  -  ";
			m_strB.append(currentAddress);
			appendHexText(hex, msgBytes, j);
			appendAsciiText(msgBytes, j);
		}
	}
	
	/**
	 * Decodes pairs of hex digits into table characters. With spaceChar set, each byte gives two
	 * chars, an escape or a space plus the char, as in getHexStr; otherwise it gives one char.
	 */
	public String getTextStr(String value ,boolean ascii, boolean spaceChar){
		System.out.println("getTextStr "+ value + "  "+ ascii);
		StringBuffer mappedStr = new StringBuffer("");
		try {
			char h, l;
			char c;
			int m = value.length();
			int n;
			// A trailing odd digit is dropped.
			if (m % 2 == 1)
				m = m - 1;
			for (int i = 0; i < m; i = i + 2) {
				h = value.charAt(i);
				l = value.charAt(i + 1);
				h = Character.toLowerCase(h);
				l = Character.toLowerCase(l);
				// Digits are not validated: "4a" gives 4*16 + 10 = 74.
				if (h >= 'a') {
					n = h - 'a' + 10;
					n = n * 16;
				} else
					n = (h - '0') * 16;

				if (l >= 'a') {
					n = n + l - 'a' + 10;
				} else
					n = n + l - '0';
				if(ascii){
					// Values from 0x7F up have no ASCII table entry and show as the degree sign.
					if (n < 0x7F && n >= 0){
					c = asciisymbols.charAt(n);
					int l1 = escapeChars.indexOf(c);
					if(l1 >= 0 && spaceChar){
						mappedStr.append(escapeStrs.substring((l1*2),(l1*2)+2));
						}
					else{ 
							if(spaceChar)
								mappedStr.append(" ");
							mappedStr.append(c);
						}
					}
				else  {
					if(spaceChar)
						mappedStr.append(" ");
					mappedStr.append("°");
					}
				} else {
					// Indexes the EBCDIC table directly, so any index error lands in the catch
					// below and the method returns null.
					c = ebcdicsymbols.charAt(n);
					System.out.println("cval =  " +c);
					int l1 = escapeChars.indexOf(c);
					if(l1 >= 0 && spaceChar)
						mappedStr.append(escapeStrs.substring((l1*2),(l1*2)+2));
					else{
						if(spaceChar)
							mappedStr.append(" ");
						mappedStr.append(c);
					}
				}
			}
			return mappedStr.toString();
		} catch (Throwable t) {
			return null;
		}
	}
	
	/**
	 * FileReader reads with the platform default charset, in chunks of up to 1024 chars.
	 */
	private String readFileAsString(String filePath)
    throws java.io.IOException{
		StringBuffer fileData = new StringBuffer();
		BufferedReader reader = new BufferedReader(
			new FileReader(filePath));
		char[] buf = new char[1024];
		int numRead=0;
		while((numRead=reader.read(buf)) != -1){
		String readData = String.valueOf(buf, 0, numRead);
		fileData.append(readData);
		}
		reader.close();
		return fileData.toString();
	}
	
	/**
	 * A format of "ascii" in any case means value is plain text; any other format means value is
	 * hex digits and codeValue is a numeric code page.
	 */
	public void setTextAreaValue(String value,String format,String codeValue)
	{
		try
		{
			boolean isAscii= false;
			if((format.equalsIgnoreCase("ascii")))
			{
				isAscii = true;
			}
			String temp;
			// Input is cut to 1048576 chars, which in hex mode is 524288 bytes.
			if (value.length() >= 1048576)
			{
				temp = value.substring(0, 1048576);
			}
			else
			{
				temp = value;
			}
			String retStr = null;
			String ret2str = null;
			if(isAscii == false)
			{
				retStr = getTextStr(temp, isAscii(codeValue), false);
				ret2str = temp;
			}
			else
			{
				ret2str = getHexStr(temp, new StringBuffer(""), isAscii);
				retStr = temp;
			}
			// ISO-8859-1 turns each char from 0 to 255 into exactly one byte, so the byte count
			// matches the hex pairs.
			DumpHex(retStr.getBytes(StandardCharsets.ISO_8859_1), ret2str);
			area.setText(m_strB.toString());
		}
		catch(Exception exe)
		{
			exe.printStackTrace();
		}
	}

}
