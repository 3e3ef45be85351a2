/*
 * Exports queued messages to XML files on disk; loading from XML is always refused. unloadToXML
 * turns string options from a Hashtable into flags and passes them to unloadToXMLFiles1. That
 * method pulls messages one by one from the inherited kxyMQQueue, writes an index file, and
 * optionally writes one XML file and one payload file per message, choosing the body format from
 * the message type. Every output path goes through fileInside, so it must resolve under the chosen
 * directory. When deletion is asked for, messages go to kxyMQQueue.read: one at a time in
 * whole-queue mode, or as one batch after writing when a list was given.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmException;
import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQMessage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Uses the inherited kxyMQQueue for iteration, reading and header rendering; apart from the static
 * trace object it keeps no state of its own.
 */
public class KxyXMLConvertorMQ6 extends KxyXMLConvertorBase implements KxyXMLConvertor {
	
	private static RAS1Trace m_Ras1 = new RAS1Trace("KxyXMLConvertorMQ6");	

	/**
	 * Create a converter class.
	 * 
	 * @param queue requested queue to work on.
	 */
	public KxyXMLConvertorMQ6(kxyMQSeriesQueue queue) {
		super(queue);
	}

	/**
	 * Returns fullPath only when its canonical form lies under the canonical base directory,
	 * otherwise throws. For example, base "/data/msgs" with "/data/msgs/../x.xml" resolves to
	 * "/data/x.xml" and is rejected.
	 */
	private static File fileInside(String base, String fullPath) throws IOException {
		String dirPath = new File(base + File.separator).getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/msgs2/x.xml" from matching the
		// prefix "/data/msgs". A root directory's canonical path already ends with one, hence the
		// check.
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		File target = new File(fullPath);
		if (!target.getCanonicalPath().startsWith(dirPath)) {
			throw new IOException("Invalid file name: " + fullPath);
		}
		return target;
	}

	public int loadFromXML(Hashtable properties) throws kxyException {
		// Always throws, so the int return is never reached.
		UnsupportedOperationException cause = new UnsupportedOperationException("Websphere MQ 6 or before don't suport load from xml.");
		throw kxyException.fill(cause);
	}

	public int unloadToXML(Hashtable properties) throws kxyException {
		if(m_Ras1.isOn()) {
			m_Ras1.Entry("unload to xml");
		}
	  	int ret = 0;
	  	kxyMessage[] msglist = null;
	  	
	  	String filename = (String)properties.get("File");
	  	String all = (String)properties.get("All");
	  	String separate = (String) properties.get("Separate");
        String withHeader = (String) properties.get("Hasheader");
        String split = (String) properties.get("Split");
        String append = (String) properties.get("Append");
        String delOp = (String)properties.get("Delete");
        // Only a case-insensitive "Yes" enables deletion; any other value or a missing key leaves
        // it off.
        boolean delete = delOp != null && delOp.equalsIgnoreCase("Yes") ? true : false;
	  	
        boolean Separate = false;
		boolean hasHeader = true;
		boolean Split = false;
		boolean Append = false;
	  	
	  	if (separate != null) {
			if (separate.equalsIgnoreCase("Yes")) {
				Separate = true;
			}
		}
	  	
		if (split != null) {
			if (split.equalsIgnoreCase("Yes")) {
				Split = true;
			}
		}
		
		// Hasheader defaults to true and only a present non-"Yes" value turns it off, whereas
		// Separate and Split default to false.
		if (withHeader != null) {
			if (!withHeader.equalsIgnoreCase("Yes")) {
				hasHeader = false;
			}
		}
		
        try {
			// All="Yes" leaves msglist null, which makes unloadToXMLFiles1 walk the whole queue
			// and read each message as it goes. Otherwise "Messages" must hold a kxyMessage array;
			// anything else fails the cast and is wrapped below.
			if (all == null || !all.equalsIgnoreCase("Yes")) {
				msglist = (kxyMessage[]) properties.get("Messages");
			}
			
			ret = unloadToXMLFiles1(filename, delete, msglist, Separate, Append, Split, hasHeader);
			
		    // An explicit list is read in one batch only after every file has been written, so a
		    // write failure throws first and leaves the listed messages unread.
		    if (delete && msglist != null) {
		    	kxyMQQueue.read(msglist);
		    }
		    if (delete) {
		    	kxyMQQueue.m_peekedMessages = new Vector();
		    	// Opening a FileOutputStream without append truncates the temp file, and closing
		    	// it at once leaves it empty.
		    	new FileOutputStream(kxyMQQueue.m_tempFile).close();
		    }
		}
		
		catch (Throwable t) {
		    throw kxyException.fill(t);
		}
		
		if(m_Ras1.isOn()) {
			m_Ras1.ExitInt("unload", ret);
		}
    	return ret;
	}
	
	private void unloadSupportedFormatToXmlBody(kxyMQSeriesMessage msg, BufferedOutputStream fos) 
	throws KxmException, IOException, kxyException {
		MQMessage mqm4Peek = peekOriginMessage(msg.m_mqMessage);
		mqm4Peek.setDataOffset(0);
		new KxmMessage(msg.m_MDRFormat, 16);
		KxmMessage mdrMsg = msg.m_mdrMessage;
		KxmField valueData = mdrMsg.getField("ValueData");
		// These two fields are looked up by name and written at the end as raw converted data
		// rather than through generic field serialization.
		KxmField messageData = mdrMsg.getField("MessageData");
			
		//要素毎に展開しなければいけない
        fos.write(new String("\t\t<Body>").getBytes());
        
        //Bodyの子要素をxmlから取得
        int s = mdrMsg.getNumOfFields();
 		for (int si=0; si < s; si++) {
 			KxmField field = mdrMsg.getField(si);    	
 			String elementName = field.getName();
 			// The newline after <Body> is emitted at index 0 even if that field is then skipped;
 			// with no fields at all, none is written.
 			if(si == 0) fos.write('\n');
 			if (isIgnoredField(elementName)) continue;
 			if (field.isEmpty()) continue;
 			
 			//子要素を展開
 			KxmMessage fldMessage = kxyXML.createXml(elementName);
 			fldMessage.set(field);
			// Each field becomes a standalone XML document whose declaration is stripped so it can
			// be embedded under <Body>.
			String elementField = kxyMessage.removeXMLHeader(new String(fldMessage.write()));
 			fos.write(("\t\t\t" + elementField).getBytes());
 		}
 		//ValueData
 		if(!valueData.isEmpty()) {
	 		// Data is extracted from the field, passed through entireMessageData, and written
	 		// between the tags without CDATA or escaping.
	 		byte[] data = kxyMessage.getMessageDataToXML(msg, valueData, kxyMQQueue);
	 		data = msg.entireMessageData(data, kxyMQQueue);
	 		fos.write(new String("\n\t\t\t<ValueData>").getBytes());
	 		fos.write(data);
	 		fos.write(new String("</ValueData>").getBytes());
 		}
 		//MessageData
 		if(!messageData.isEmpty()) {
	 		byte[] data = kxyMessage.getMessageDataToXML(msg, messageData, kxyMQQueue);
	 		data = msg.entireMessageData(data, kxyMQQueue);
	 		fos.write(new String("\n\t\t\t<MessageData>").getBytes());
	 		fos.write(data);
	 		fos.write(new String("</MessageData>").getBytes());
 		}
 		
        fos.write(new String("\n\t\t</Body>\n").getBytes());
        fos.flush();
	}

	public int unloadToXMLFiles1(String filename, boolean discard, kxyMessage[] msglist, boolean separateFile, boolean append, boolean separatePLD, boolean incHeader) throws kxyException
	{
		if(m_Ras1.isOn()) {
			m_Ras1.Entry("unloadToXML");
		}
	  	int count = 0;
	  	Hashtable filterProps = null;
	  	kxyMQSeriesMessage[] box = null;
	  	String path = null;
	  	BufferedOutputStream fos = null, out1 = null, out = null;
	  	
		try
		{
		    // A "!!" prefix is stripped and selects m_loadPath (falling back to m_profilePath) as
		    // the directory, e.g. "!!dump" becomes "dump" there.
		    if (filename.startsWith("!!"))
		    {
		    	filename = filename.substring(2);
		    	path = kxyServer.m_loadPath;
		    	if(path == null) {
		    		path = kxyServer.m_profilePath;
		    	}
		    }
		    if(path == null) {
		    	// Default directory is <profile>/Users/<session uid>/messages.
		    	path = kxyServer.m_profilePath + File.separator + "Users" + File.separator + kxyMQQueue.m_backend.m_session.m_uid + File.separator + "messages";
		    }
		    String		fn							= path + File.separator + filename;

		    // Ensures the name ends in ".xml", checked case-insensitively: "dump" becomes
		    // "dump.xml", while "a.XML" is kept. Later code relies on this and strips the last
		    // four characters to get the stem.
		    if (!filename.toLowerCase().endsWith(".xml")) {
		    	fn = fn + ".xml";
		    	filename = filename + ".xml";
		    }

		    fos = new BufferedOutputStream(new FileOutputStream(fileInside(path, fn)));

		      MQMessage message = null;
		      kxyMQSeriesMessage kmsg = null;
			  String encoding = null;

		  	  fos.write(new String("<Messages>\n").getBytes());
		    // Whole-queue mode: a one-slot array carries each message to read, and an empty filter
		    // table is passed to nextMessage.
		    if (msglist == null) {
		    	box = new kxyMQSeriesMessage[1];
		    	filterProps = new Hashtable();
		    }
		    
		    // count is passed as the position and also drives numbering; the loop ends when
		    // nextMessage returns null.
		    while ((kmsg = (kxyMQSeriesMessage)kxyMQQueue.nextMessage(msglist, count, filterProps)) != null) {
		    	// Requests a collection when free heap drops below 100,000,000 bytes.
		    	if (100000000L > Runtime.getRuntime().freeMemory()) {
		    		Runtime.getRuntime().gc();
		    	}
		    	// out1: per-message XML file, out: payload file
		    	out1 = null;
		    	out = null;
		    	Runtime.getRuntime().gc();
		    	
		    	if (separateFile) {
		    		fos.write(new String("\t<MessageFile>").getBytes());
		    		if (msglist != null) {
		    			// Per-message name is stem + "_" + m_peeked, e.g. "dump.xml" with m_peeked
		    			// 7 gives "dump_7.xml". The index records the name without the directory.
		    			out1 = new BufferedOutputStream(new FileOutputStream(fileInside(path, path + File.separator + filename.substring(0,
		    					filename.length() - 4) + "_" + kmsg.m_peeked + ".xml")));
		    			fos.write((filename.substring(0,filename.length() - 4) + "_" + kmsg.m_peeked + ".xml").getBytes());
		    		}
		    		else {
		    			out1 = new BufferedOutputStream(new FileOutputStream(fileInside(path, path + File.separator + filename.substring(0, 
		    					filename.length() - 4) + "_" + (count + 1) + ".xml")));
		    			fos.write((filename.substring(0,filename.length() - 4) + "_" + (count + 1) + ".xml").getBytes());
		    		}
		    		fos.write(new String("</MessageFile>\n").getBytes());
		    		out1.write(new String("<Message>\n").getBytes());
		    	}
		    	else {
		    		fos.write(new String("\t<Message>\n").getBytes());
		    	}
		    	
		    	if (separatePLD) {
		    		if (msglist != null) {
		    			// Payload files share the per-message stem with a ".pld" extension.
		    			out = new BufferedOutputStream(new FileOutputStream(fileInside(path, path + File.separator + filename.substring(0, filename.length() - 4) + "_" + kmsg.m_peeked + ".pld")));
		    		}
		    		else {
		    			out = new BufferedOutputStream(new FileOutputStream(fileInside(path, path + File.separator + filename.substring(0, filename.length() - 4) + "_" + (count + 1) + ".pld")));
		    		}
		    	}
		      
			  	// The message is bound to the queue and written into m_mqMessage before the view
			  	// is set; seek(0) then rewinds so readFully copies it from the first byte.
			  	kmsg.setQueueMessage(this.kxyMQQueue);
			  	kmsg.write(kmsg.m_mqMessage, this.kxyMQQueue);
			  	kmsg.setViewMessage();
			  	
			  	message = kmsg.m_mqMessage;
			  	message.seek(0);
			  	// read the whole message data cached in the MQMessage object
		        byte[] buf = new byte[message.getMessageLength()];
		        message.readFully(buf);
			      
			    if (incHeader) {
			    	String header = getHeaderAsXMLString(kmsg.m_mqMessage);
			    	// The header goes to the same stream as the body that follows.
			    	if (separateFile) out1.write(header.getBytes());
			    	else fos.write(header.getBytes());
			    }

			    if (!separatePLD) {
			    	if (kmsg.m_kxyType.equalsIgnoreCase("STANDALONE")
			    			|| kmsg.m_kxyType.equalsIgnoreCase("MDR_XML")) {
			    		// CCSID 37 is mapped explicitly because "Cp" + 37 would give "Cp37" rather
			    		// than Java's "Cp037"; other CCSIDs become "Cp<n>".
			    		if (kmsg.m_CCSID == 37) {
			    			encoding = "Cp037";
			    		} else {
			    			encoding = "Cp" + kmsg.m_CCSID;
			    		}
				
						if (kxyServer.m_trace){
							kxyServer.m_stderr.println("encoding: " + encoding);
						}	
						// CCSID 1208 means UTF-8
						if (encoding.equals("Cp1208")){
							encoding = "UTF-8";
						}
						
			    		if (separateFile) {
			    		
			    			out1.write(new String("\t\t<Body><![CDATA[").getBytes());
			    			
			    			// The data is decoded with the CCSID charset, then re-encoded by
			    			// getBytes() in the platform default charset.
			    			String msgStr = new String(kmsg.m_hugeData, encoding);
			    			
			    			int index = msgStr.indexOf("]]>");
			    			
				    		if(index != -1)
				    		{
				     			out1.write(msgStr.substring(0, index).getBytes());
				    			// Each "]]>" becomes "]]]><![CDATA[]>", splitting the section so a
				    			// parser reads "]" then "]>". For example, "a]]>b" still parses as
				    			// "a]]>b".
				    			out1.write(msgStr.substring(index).replaceAll("]]>", "]]]><!\\[CDATA\\[]>").getBytes());
				    		}
				    		else
				    		{
				    			out1.write(msgStr.getBytes());
				    		}
			    			
		    				out1.write(new String("]]></Body>\n").getBytes());
		    				
		    				out1.flush();
				    	}
			    		else {
			    			fos.write(new String("\t\t<Body><![CDATA[").getBytes());
							// This length line is printed to m_stderr on every call here, unlike
							// the encoding line, which needs m_trace.
							kxyServer.m_stderr.println("-----msg.m_hugeXMLData--" + kmsg.m_hugeData.length);
			    			
			    			String msgStr = new String(kmsg.m_hugeData, encoding);
			    			
			    			int index = msgStr.indexOf("]]>");
			    			
				    		if( index!=-1 )
				    		{
				     			fos.write(msgStr.substring(0, index).getBytes());
				    			fos.write(msgStr.substring(index).replaceAll("]]>", "]]]><!\\[CDATA\\[]>").getBytes());
				    		}
				    		else
				    		{
				    			fos.write(msgStr.getBytes());
				    		}
			    			
				    		fos.write(new String("]]></Body>\n").getBytes());
			    			fos.flush();
			    		}
			    	}
			    	else if (kmsg.m_kxyType.equalsIgnoreCase("MDR_RAW")) {
			    		KxmMessage objBody;
			    		// o is the per-message file when separate files are requested, otherwise
			    		// the index file.
			    		BufferedOutputStream o = separateFile ? out1 : fos;
			    		{
			    			// Listed system formats are expanded field by field; other formats
			    			// wrap the whole m_mdrMessage in a MessageData element and write its
			    			// fields.
			    			if (kxyMQSeriesMessage.m_systemFormats.contains(kmsg.m_format)) {
			    				unloadSupportedFormatToXmlBody(kmsg, o);
			    			} else {
				    			o.write(new String("\t\t<Body>\n").getBytes());
				    			objBody = kxyXML.createXml("MessageData");
				    			objBody.set(kmsg.m_mdrMessage);
	
				    			KxmMessage xm = null;
				    			KxmField fld = null;
				    			String 	xm1 = null;
				    			int s1 = objBody.getNumOfFields();
				    			for (int j = 0; j < s1; j++) {
				    				fld = objBody.getField(j);
				    				xm = kxyXML.createXml(fld.getName());
				    				xm.set(fld);
				    				xm1 = kxyMessage.removeXMLHeader(new String(xm.write()));
				    				o.write("\t\t\t".getBytes());
				    				o.write(xm1.getBytes());
				    			}
			    				o.write(new String("\t\t</Body>\n").getBytes());
				    			o.flush();
			    			}
			    		}
			    	}
			    	else if (kmsg.m_kxyType.equalsIgnoreCase("RAW_HEXA")) {
			    		if (separateFile) {
			    			out1.write(new String("\t\t<HexBody>").getBytes());
			    			// The hex body covers the full message bytes in buf.
			    			out1.write(encodeHex1(buf, 0, buf.length));
			    			out1.write(new String("</HexBody>\n").getBytes());
			    		
			    			out1.flush();
			    		}
			    		else {
			    			fos.write(new String("\t\t<HexBody>").getBytes());
			    			fos.write(encodeHex1(buf, 0, buf.length));
			    			fos.write(new String("</HexBody>\n").getBytes());

			    			fos.flush();
			    		}
			    	}
			    	else {
			    		// Unknown types decode buf with the platform default charset and apply the
			    		// same CDATA splitting.
			    		String data = new String(buf);
			    		if(data.indexOf("]]>") != -1)
			    			data = data.replaceAll("]]>", "]]]><!\\[CDATA\\[]>");
			    		if (separateFile) {
			    			out1.write(new String("\t\t<Body><![CDATA[").getBytes());
			    			out1.write(data.getBytes());
			    			out1.write(new String("]]></Body>\n").getBytes());
			    		
			    			fos.flush();
			    		}
			    		else {
			    			fos.write(new String("\t\t<Body><![CDATA[").getBytes());
			    			fos.write(data.getBytes());
			    			fos.write(new String("]]></Body>\n").getBytes());
			    			fos.flush();
			    		}
			    	}
			    	
			    } // end if (!separatePLD)
			    else if (separateFile) {
			    	// With separate payloads, the body is replaced by a reference to the ".pld"
			    	// file name.
			    	out1.write(new String("\t\t<payloadfile>").getBytes());
			    	if (msglist != null) {
			    		out1.write((filename.substring(0,filename.length() - 4) + "_" + (kmsg.m_peeked) + ".pld").getBytes());
			    	}
			    	else {
			    		out1.write((filename.substring(0,filename.length() - 4) + "_" + (count + 1) + ".pld").getBytes());
			    	}
			    	out1.write(new String("</payloadfile>\n").getBytes());
			    }
			    else {
			    	fos.write(new String("\t\t<payloadfile>").getBytes());		    		
			    	if (msglist != null) {
			    		fos.write((filename.substring(0,filename.length() - 4) + "_" + (kmsg.m_peeked) + ".pld").getBytes());
			    	}
			    	else {
			    		fos.write((filename.substring(0,filename.length() - 4) + "_" + (count + 1) + ".pld").getBytes());
			    	}
			    	fos.write(new String("</payloadfile>\n").getBytes());
			    }
			    
			    // The per-message file is finished and closed here, while the index stream stays
			    // open for the next message.
			    if (separateFile && out1 != null) {
			    	out1.write(new String("\t</Message>\n").getBytes());
			    	out1.close();
			    }
			    else {
			    	fos.write(new String("\t</Message>\n").getBytes());
			    }
			    
			    //write PLD file
			    if (separatePLD) {
			    	// Payload is written in 2 MiB chunks (2,097,152 bytes): 5 MiB becomes writes
			    	// of 2, 2 and 1 MiB, each flushed.
			    	int cap = 2048 * 1024;
					byte[] data = null;
					if(kmsg.m_hugeData !=null){
					data = kmsg.m_hugeData;
					}else{
					data = buf;
					}
			    	if (data.length > cap) {
			    		int offset = 0; 
			              
			    		while(offset < data.length) {
			    			int left = data.length - offset;
			    			if (left > cap)
			    				out.write(data, offset, cap);
			    			else
			    				out.write(data, offset, left);
			    			out.flush();
			    			offset += cap;
			    		} 
			    	}
			    	else {
			    		out.write(data);
			    	}
			    	out.close();
			    } 
			    
			    // In whole-queue mode each message is read right after its files are complete.
			    if (discard && msglist == null) {
			    	box[0] = kmsg;
			    	kxyMQQueue.read(box);
			    }
		
		      count++;
			    // Clears the message buffer before the next iteration.
			    kmsg.m_mqMessage.clearMessage();
		    }


		    	// The closing tag is written only when the loop ends normally.
		    	fos.write(new String("</Messages>\n").getBytes());
			    fos.close();

		}
		catch (Throwable t) {
			// All three streams go to closeQuietly before the Throwable is wrapped, so a failed
			// unload leaves partial files on disk.
			closeQuietly(out);
			closeQuietly(out1);
			closeQuietly(fos);
		    throw kxyException.fill(t);
		  }
		if(m_Ras1.isOn()) {
			m_Ras1.ExitInt("unloadToXML", count);
		}

	  	// count is the number of messages written.
	  	return count;
	}	
}
