package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmException;
import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.headers.MQDataException;
import com.ibm.mq.headers.MQHeaderList;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KxyXMLConvertorMQ7 extends KxyXMLConvertorBase implements KxyXMLConvertor
{
	private static RAS1Trace m_Ras1 = new RAS1Trace("KxyXMLConvertorMQ7"); 
	public KxyXMLConvertorMQ7(kxyMQSeriesQueue queue)
	{
		super(queue);
	}

  public int loadFromXML(Hashtable parameters) throws kxyException
  {
    if (m_Ras1.isOn()) m_Ras1.Entry("load");

    int count = 0;
    String profilePath = null;
    String file = (String)parameters.get("File");
    Vector fldvect = null;
    boolean delete = false;
    
    Object obj = parameters.get("Attributes");
    if (obj != null)
    { if (obj instanceof Hashtable)
      { obj = ((Hashtable)obj).get("Attribute");
        if (obj instanceof Vector) fldvect = (Vector) obj;
        else (fldvect = new Vector()).add(obj);
      }
      else fldvect = new Vector(); 
      if (kxyServer.m_trace) kxyServer.m_stderr.println("Header attributes: " + fldvect);
    }
    

    try
    {
    	if (file.startsWith("!!"))
    	{ file = file.substring(2);
    		profilePath = kxyServer.m_loadPath;
    		if (profilePath == null) profilePath = kxyServer.m_profilePath;
  	  }
    	if (profilePath==null)
    	{ profilePath = kxyServer.m_profilePath + File.separator + "Users" + File.separator + kxyMQQueue.m_backend.m_session.m_uid + File.separator + "messages";  
    	}
    	if (file.startsWith("!"))
    	{ file = file.substring(1);
    	  delete = true;
    	}
    	if (!file.toLowerCase().endsWith(".xml")) file = file + ".xml";
      String filePath = resolveInside(profilePath, file).getPath();
      kxyLoadSAXHandler samHandler = new kxyLoadSAXHandler();
      SAXParserFactory samfactory=SAXParserFactory.newInstance();
      // keep external entities out of the parsed files
      samfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      samfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser samparser=samfactory.newSAXParser();
      samparser.parse(new File(filePath), samHandler);
      byte[] xmlData = samHandler.getXMLData();
      ByteArrayInputStream inBArray = new ByteArrayInputStream(xmlData);
      
      kxyMQQueue.m_cursor = 0;
      kxyMQQueue.m_offset = 0;
      kxyMQQueue.m_peekedMessages = new Vector();
      kxyMQQueue.m_lastPeeked = 0;
      kxyMQQueue.m_firstPeeked = 0;
      new FileOutputStream(kxyMQQueue.m_tempFile).close();
      
      DocumentBuilderFactory domfactory=DocumentBuilderFactory.newInstance();
      domfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      domfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder dombuilder=domfactory.newDocumentBuilder();
      kxyServer.m_stderr.println("----------"+new String(xmlData));
      Document xmlDom=dombuilder.parse(inBArray);
      
      int i;
      NodeList nodes = xmlDom.getElementsByTagName("Message");
      if (nodes.getLength() > 0)
      {	// all messages are there already
        count = loadXMLMsgElement(nodes, fldvect, profilePath);
      }
      else
      { // read all messages from separate files
        nodes = xmlDom.getElementsByTagName("MessageFile");
        int msgCount = nodes.getLength();
        for (i = 0; i < msgCount; i++)
        { Element e2 = (Element)nodes.item(i);
          String file2 = resolveInside(profilePath, e2.getFirstChild().getNodeValue()).getPath();
            samparser.parse(new File(file2), samHandler);
            xmlData = samHandler.getXMLData();
            inBArray = new ByteArrayInputStream(xmlData);

            Document xmlDom2 = dombuilder.parse(inBArray);
            
            NodeList nodes2 = xmlDom2.getElementsByTagName("Message");
            if(msgCount>0)
            	count += loadXMLMsgElement(nodes2, fldvect, profilePath);
          	xmlDom2 = null;
        }
      }
      if (delete) new File(filePath).delete();
    }
    catch (Throwable e)
    { if (delete) count = -1;
      else
      { kxyException ke = kxyException.fill(e);
      	ke.m_partialCompletion = count + "";
        throw ke;
      }
    }
    if (m_Ras1.isOn()) m_Ras1.ExitInt("load",count);
    return count;
  }
    
  public int unloadToXML(Hashtable parameters) throws kxyException
  {
    int count = 0;
    if (m_Ras1.isOn()) m_Ras1.Entry("unload to xml");
    boolean needPeek=false;
    String fileName = (String)parameters.get("File");
    String all = (String)parameters.get("All");
    String separate = (String)parameters.get("Separate");
    String includeHeader = (String)parameters.get("Hasheader");
    String splitfiles = (String)parameters.get("Split");
    String append = (String)parameters.get("Append");
    String deleteOrg = (String)parameters.get("Delete");
    boolean deleteTheMessage = (deleteOrg != null && deleteOrg.equalsIgnoreCase("Yes")) ;
    boolean isSeparate = false;
    boolean isIncludeHeader = true;
    boolean isSplit = false;
    kxyMessage[] messages = null;

    if (separate != null && separate.equalsIgnoreCase("Yes")) isSeparate = true;
    if (splitfiles != null && splitfiles.equalsIgnoreCase("Yes")) isSplit = true;
    if ((includeHeader != null) && !includeHeader.equalsIgnoreCase("Yes")) isIncludeHeader = false;

    try
    {
      if (all != null && all.equalsIgnoreCase("Yes")) messages = null;
      else messages = (kxyMessage[])parameters.get("Messages");
  	  count = unloadToXMLFiles(fileName, deleteTheMessage, messages, isSeparate, needPeek, isSplit, isIncludeHeader);
  	  if (deleteTheMessage && (messages != null)) kxyMQQueue.read(messages);
      if (deleteTheMessage )
       { kxyMQQueue.m_peekedMessages = new Vector();
         new FileOutputStream(kxyMQQueue.m_tempFile).close();
       }
    }
    catch (Throwable e)
    {
      throw kxyException.fill(e);
    }

    if (m_Ras1.isOn()) m_Ras1.ExitInt("unload",count);
    return count;
  }

  private boolean viewMessageContent(final MQMessage mqMessage){
	  	boolean result = false;
	  	try{
	  		kxyServer.m_stderr.println("\n\n\n\n******************************************");
	  		
	  		int offset = mqMessage.getDataOffset();
	  		
	  		MQHeaderList mqHeaderList = new MQHeaderList(mqMessage, true);
	  		
	  		kxyServer.m_stderr.println("#MQMessageHeadList:[" + mqHeaderList + "]");
	  		
	  		kxyServer.m_stderr.println("#MQMessageFormat:[" + mqHeaderList.getFormat() + "]");
	  		
	  		kxyServer.m_stderr.println("#MQMessageBodyToStr:[" + mqHeaderList.getBody().toString() + "]");
	  		
	  		mqMessage.setDataOffset(offset);
	  		byte[] messageContent = new byte[mqMessage.getMessageLength()];
	  		int dataOffset = mqMessage.getDataOffset();
	  		mqMessage.readFully(messageContent);
	  		kxyServer.m_stderr.print("#MQMessageBodyHex:[");
		    for (int i = 0; i < messageContent.length; i++)
		    { kxyServer.m_stderr.print((messageContent[i] < 0) ? Integer.toHexString(256 + messageContent[i]) : Integer.toHexString(messageContent[i]));
		      if (i > 0 && i % 8 == 0) kxyServer.m_stderr.println();
		      else if (i < messageContent.length-1) kxyServer.m_stderr.print(',');
		    }
		    kxyServer.m_stderr.println("]");
	  		mqMessage.setDataOffset(dataOffset);
	  		kxyServer.m_stderr.println("\n******************************************\n\n\n\n");
	  		
	  		result = true;
	  	}				catch (Throwable th)
		{ th.printStackTrace();}
	  	
	  	return result;
	  }
  
private void unloadSupportedFormatToXmlBody(final kxyMQSeriesMessage kxyMQSeriesMessage, final BufferedOutputStream bodyBuffer) throws KxmException, IOException, kxyException, MQDataException{
	  
	  MQMessage originMessage = peekOriginMessage(kxyMQSeriesMessage.m_mqMessage);
	  
	  viewMessageContent(originMessage);
	  
	  final int totalLength = originMessage.getDataLength();
	  
	  originMessage.setDataOffset(0);
	  
	  MQHeaderList mqHeaderList;
	  
	  mqHeaderList = new MQHeaderList(originMessage, false);
	  
      final int bodyOffset = originMessage.getDataOffset();

      final byte[] headerData = new byte[bodyOffset];
      byte[] bodyData = null;
      final byte[] totalContent = new byte[totalLength];
      
      originMessage.setDataOffset(0);
      originMessage.readFully(totalContent);
      System.arraycopy(totalContent, 0, headerData, 0, headerData.length);
          
      if(bodyOffset<totalLength)
      {
	      bodyData = new byte[totalLength- bodyOffset];
	      System.arraycopy(totalContent, bodyOffset, bodyData, 0, bodyData.length);
      }
      
      mqHeaderList.size();
      
      {
    	  String temp = new String("\t\t<MessageBody>\n");
    	  bodyBuffer.write(temp.getBytes());
    	  String headData = "\t\t\t<BodyHeaderHex>";
    	  bodyBuffer.write(headData.getBytes());
    	  
    	  String dataStr=encodeHex(headerData);
    	  bodyBuffer.write(dataStr.getBytes());
    	  
    	  headData = "</BodyHeaderHex>\n";
    	  bodyBuffer.write(headData.getBytes());
          temp = null;
          if(bodyData != null)
          {
        	  temp=new String("\t\t\t<BodyPayload><![CDATA[");
        	  bodyBuffer.write(temp.getBytes());
              bodyBuffer.write(new String(bodyData, "ISO-8859-1").replaceAll("]]>", "]]]><![CDATA[]>").getBytes("UTF-8"));
              temp=new String("]]></BodyPayload>\n");
              bodyBuffer.write(temp.getBytes());
          }
          temp = new String("\t\t</MessageBody>\n");
          bodyBuffer.write(temp.getBytes());
      }
      bodyBuffer.flush();
  }

  private int unloadToXMLFiles(String fileName, boolean m_deleteAfterReading, kxyMessage[] currMsg, boolean isSeparate, boolean needPeek, boolean isSplit, boolean isIncludeHeader) throws kxyException
  {
    if (m_Ras1.isOn()) m_Ras1.Entry("unloadToXML");
    int totalfound = 0;
    Hashtable parameters2=null;
    Object gmo = null;
    kxyMQSeriesMessage[] messages = null;
    BufferedOutputStream mainfh = null;
    BufferedOutputStream fh = null;
    BufferedOutputStream dataOutPutStream = null;
    
    String profilePath = null;
    
    try
    {
    	if (fileName.startsWith("!!"))
    	{ fileName = fileName.substring(2);
    		profilePath = kxyServer.m_loadPath;
    		if (profilePath == null) profilePath = kxyServer.m_profilePath;
    	}
    	if (profilePath == null)
    	{ profilePath = kxyServer.m_profilePath + File.separator + "Users" + File.separator + kxyMQQueue.m_backend.m_session.m_uid + File.separator + "messages";  
    	}
    	String filePath = resolveInside(profilePath, fileName).getPath();

       if (!fileName.toLowerCase().endsWith(".xml")) { filePath = filePath + ".xml"; fileName = fileName + ".xml"; }
       mainfh = new BufferedOutputStream(new FileOutputStream(filePath));
       fh = null;
       dataOutPutStream = null;
       mainfh.write("<Messages>\n".getBytes());
       if (currMsg == null)
       { messages = new kxyMQSeriesMessage[1];
         parameters2=new Hashtable();
       }
       kxyMQSeriesMessage msg;
       while ((msg = (kxyMQSeriesMessage)kxyMQQueue.nextMessage(currMsg, totalfound, parameters2)) != null)
       { Runtime runTime = Runtime.getRuntime();
         if (100000000L > runTime.freeMemory()) runTime.gc();
         fh = null;
         dataOutPutStream = null;
         runTime.gc();
         String headLine = null;

    	 if (isSeparate)
    	 {
   		   headLine = "\t<MessageFile>";
   		   mainfh.write(headLine.getBytes());
   		   if (currMsg != null)
   		   { headLine = fileName.substring(0, fileName.length() - 4) + "_" + msg.m_peeked + ".xml";
   		     fh = new BufferedOutputStream(new FileOutputStream(profilePath + File.separator + headLine));
   		     mainfh.write(headLine.getBytes());
   		   }
   		   else
   		   { headLine = fileName.substring(0, fileName.length() - 4) + "_" + (totalfound + 1) + ".xml";
   		     fh = new BufferedOutputStream(new FileOutputStream(profilePath + File.separator + headLine));
   		     mainfh.write(headLine.getBytes());
   		   }
   		   headLine = "</MessageFile>\n";
   		   mainfh.write(headLine.getBytes());
    		 headLine = "<Message>\n";
    	    fh.write(headLine.getBytes());
    	 }
    	 else
    	 {
    		 headLine = "\t<Message>\n";
    	   mainfh.write(headLine.getBytes());
    	 }

     	 if (isSplit)
     	 {
	     	 if (currMsg != null) dataOutPutStream = new BufferedOutputStream(new FileOutputStream(profilePath + File.separator + fileName.substring(0, fileName.length() - 4) + "_" + msg.m_peeked + ".pld"));
	     	 else dataOutPutStream = new BufferedOutputStream(new FileOutputStream(profilePath + File.separator + fileName.substring(0, fileName.length() - 4) + "_" + (totalfound + 1) + ".pld"));     		 
     	 }
     	 
         msg.setQueueMessage(kxyMQQueue);
         
         msg.write(msg.m_mqMessage, kxyMQQueue);
         msg.setViewMessage();
         MQMessage mqmsg =  msg.m_mqMessage;
         
    	 mqmsg.seek(0);
    	 byte[] b = new byte[mqmsg.getMessageLength()];
    	 mqmsg.readFully(b);
        if (isIncludeHeader)
        {
    	  String msgStr = getHeaderAsXMLString(msg.m_mqMessage);
     	  if(isSeparate)
     		  fh.write(msgStr.getBytes());
     	  else
     		  mainfh.write(msgStr.getBytes());
         }
        if (!isSplit)
        {
          tempExractMethod(isSeparate, b, msg, mainfh, fh);
        }
        else
        {
          if(isSeparate)
      	  {
      		  headLine ="\t\t<payloadfile>";
      		  fh.write(headLine.getBytes());
      		  if (currMsg != null) {
      			  headLine = fileName.substring(0, fileName.length() - 4) + "_" + msg.m_peeked + ".pld";
      		  }
      		  else {
      			  headLine = fileName.substring(0, fileName.length() - 4) + "_" + (totalfound + 1) + ".pld";
      		  }
      		  fh.write(headLine.getBytes());
      		  headLine = "</payloadfile>\n";
      		  fh.write(headLine.getBytes());
      	  }
      	  else
      	  {
      		  headLine = "\t\t<payloadfile>";
      		  mainfh.write(headLine.getBytes());
      		  if (currMsg != null) {
      			  headLine = fileName.substring(0, fileName.length() - 4) + "_" + msg.m_peeked + ".pld";
      		  }
      		  else {
      			  headLine = fileName.substring(0, fileName.length() - 4) + "_" + (totalfound + 1) + ".pld";
      		  }
      		  mainfh.write(headLine.getBytes());
      		  headLine = "</payloadfile>\n";
      		  mainfh.write(headLine.getBytes());
      	  }
        }

        if(isSeparate && (fh != null))
        {
	      	headLine = "\t</Message>\n";
	      	fh.write(headLine.getBytes());
	      	fh.close();
	      	fh = null;
        }
        else
        {
	      	headLine = "\t</Message>\n";
	      	mainfh.write(headLine.getBytes());
        }
        if(isSplit)
        {
        	int splitsize = 2 *1024 * 1024;
        	byte[]b1;
        	if(msg.m_hugeData!=null)
        		b1 = msg.m_hugeData;
        	else
        		b1 = b;
        	int offset = 0;
        	if (b1.length > splitsize)
        	{
        		offset = 0;
        	    while(offset < b1.length)
        	      {
        		      int name_len = b1.length - offset;
        	    	  if(name_len > splitsize)
        	    		  dataOutPutStream.write(b1, offset, splitsize);
        	    	    else
        	    	    	dataOutPutStream.write(b1, offset, name_len);
        	    	  offset += splitsize;
        	    	  dataOutPutStream.flush();
        	      }
        	} 
        	else
        	{
        	   dataOutPutStream.write(b1);
        	}
        	dataOutPutStream.close();
        	dataOutPutStream = null;
        }
        if (m_deleteAfterReading)
         if (currMsg == null)
         { messages[0] = msg; 
           kxyMQQueue.read(messages);
         }
        ++totalfound;
        msg.m_mqMessage.clearMessage();
      }
      messages = null;
      mainfh.write("</Messages>\n".getBytes());
      mainfh.close();
      mainfh = null;
    }
    catch (Throwable e)
    { throw kxyException.fill(e);
    }
    finally
    { closeQuietly(dataOutPutStream);
      closeQuietly(fh);
      closeQuietly(mainfh);
    }
    if (m_Ras1.isOn()) m_Ras1.ExitInt("unloadToXML",totalfound);
    return totalfound;
  }
  
private void tempExractMethod(boolean isSeparate, byte[] b,
		kxyMQSeriesMessage msg, BufferedOutputStream mainfh, BufferedOutputStream fh)
		throws IOException, UnsupportedEncodingException, KxmException,
		kxyException, MQDataException  {
	if (isSeparate) {
		unloadSupportedFormatToXmlBody(msg, fh);
	}
	else {
		unloadSupportedFormatToXmlBody(msg, mainfh);
	}
}
  
  private void viewMessageContent1(final MQMessage mqMessage)
  {
	  try{
			kxyServer.m_stderr.println("\n\n\n\n******************************************");
			
			int offset = mqMessage.getDataOffset();
			int length = mqMessage.getMessageLength();
			
			mqMessage.setDataOffset(0);
			byte[] mqData = new byte[length];
			
			mqMessage.readFully(mqData);
			
			kxyServer.m_stderr.print("#MQMessageBodyHex:[");
			
			for (int i = 0; i < mqData.length; i++)
			    {
			      kxyServer.m_stderr.print((mqData[i] < 0) ? Integer.toHexString(256 + mqData[i]) : Integer.toHexString(mqData[i]));
			      if (i > 0 && i % 32 == 0) kxyServer.m_stderr.println();
			      else if (i < mqData.length-1) kxyServer.m_stderr.print(',');
			    }
			kxyServer.m_stderr.println("]");

			mqMessage.setDataOffset(offset);
			kxyServer.m_stderr.println("\n******************************************\n\n\n\n");
		}
		catch (Throwable th)
		{ th.printStackTrace();}
  }
  
  private static File resolveInside(String base, String name) throws IOException
  {
    File baseDir = new File(base).getCanonicalFile();
    File target = new File(baseDir, name).getCanonicalFile();
    String prefix = baseDir.getPath();
    if (!prefix.endsWith(File.separator)) prefix = prefix + File.separator;
    if (!target.getPath().startsWith(prefix)) throw new IOException("Invalid file name: " + name);
    return target;
  }

  public int loadXMLMsgElement(NodeList nodes, Vector fldvect, String profilePath) throws kxyException
  {
    if (m_Ras1.isOn()) m_Ras1.Entry("loadXMLMsgElement");
    Element bodyNode;
    MQPutMessageOptions pmo;
    int putOptions = 0;
    int count = 0;
    int flags = 0;
    if (kxyMQQueue.m_transaction) putOptions |= ((Integer)kxyMQSeriesQueue.m_putOptions.get("syncPoint")).intValue();

    int msgCount;
    try
    { msgCount = nodes.getLength();
      if (msgCount == 0) return count;
      for (int i = 0; i < msgCount; i++)
      { Element msgNode = (Element)nodes.item(i);
        Element header = (Element)msgNode.getElementsByTagName("Header").item(0);
        if (header == null) continue;
        bodyNode = (Element)msgNode.getElementsByTagName("Body").item(0);
        if (bodyNode == null) bodyNode = (Element)msgNode.getElementsByTagName("MessageBody").item(0);
        NodeList hexBody = msgNode.getElementsByTagName("HexBody");
        MQMessage mqmsg = new MQMessage();
        if (fldvect != null)
        {
          if (!fldvect.contains("characterSet"))
          { if (((kxyMQSeriesConnection)kxyMQQueue.m_backend).m_platform != 1L) mqmsg.characterSet = ((kxyMQSeriesConnection)kxyMQQueue.m_backend).m_CCSID;
            else mqmsg.characterSet = 500;
          }
        }
        if (header != null) getHeaderFromXMLElement(mqmsg, header, fldvect);
        if (bodyNode != null)
         { Node bodyFrag = bodyNode.getFirstChild();
           if (bodyFrag.getNodeType() == 3) mqmsg.writeString(bodyFrag.getNodeValue());
           else if(bodyFrag.getNodeType() == 4) mqmsg.writeString(bodyFrag.getNodeValue().replaceAll("]<!\\[CDATA\\[]>","]]>"));
           else {
        	   NodeList messageNodeList = bodyNode.getChildNodes();
        	   if(messageNodeList.getLength() > 0){
        		   for(int j = 0; j<messageNodeList .getLength(); j++)
        		   {
        			   Node tmpNode = messageNodeList .item(j);
        			   String tmpString = tmpNode .getNodeName(); 
        			   if("BodyHeaderHex".equals(tmpString))
        			   { mqmsg.write(decodeHex(tmpNode.getFirstChild().getNodeValue()));
        			   }
        			   else if("BodyPayload".equals(tmpString))
        			   {
        				   String payloadStr = tmpNode.getFirstChild().getNodeValue();
        				   if (payloadStr == null) {
        						payloadStr = convertNode2String(tmpNode .getFirstChild());
        					}
        				   mqmsg.writeString(payloadStr);
        			   }
        		   }
        	   }
           }
        }
        else if (hexBody.getLength() > 0)
        { for (int k = 0; k < hexBody.getLength(); k++)
          { Node hexContent = (hexBody.item(k)).getFirstChild();
            if (hexContent != null && hexContent.getNodeType() == Node.TEXT_NODE) mqmsg.write(decodeHex(hexContent.getNodeValue()));
          }
        }
        else
         { Element payloadfile = (Element)msgNode.getElementsByTagName("payloadfile").item(0);
           if(payloadfile != null){
        	   FileInputStream fis2;
        	   byte buffer[];
        	   int readcount;
        	   String ttfile;
        	   String binpath = kxyServer.m_profilePath + File.separator + "bin";
        	   String filename = payloadfile.getFirstChild().getNodeValue();
        	   if (filename.endsWith(".pld")) ttfile = resolveInside(profilePath, filename).getPath();
        	   else if (new kxyFileManagerFilter("PEM", "tmp").accept(null, filename)) ttfile = resolveInside(binpath, filename).getPath();
        	   else throw new IOException("Invalid payload file name: " + filename);
        	   fis2 = new FileInputStream(ttfile);
        	   try
        	   {
        	   buffer = new byte[2 * 1024 * 1024];
        	   readcount = -1;
        	   do
        	   { readcount = fis2.read(buffer);
        	 	 if (readcount > 0) mqmsg.write(buffer, 0, readcount);
        	   }
        	   while (readcount != -1);
        	   buffer = null;
        	   }
        	   finally
        	   { fis2.close();
        	   }
        	   fis2 = null;
        	   // payload files outside the unload directory are kxyLoadSAXHandler's temporary PEM*.tmp files
        	   if (!filename.endsWith(".pld"))
        	   {
        		   File fileDelete = new File(ttfile);
        		   fileDelete.delete();
            	 }
           }
         }
        if (((kxyMQSeriesConnection)kxyMQQueue.m_backend).m_platform == 1L)
        { mqmsg.messageFlags = MQC.MQMF_NONE;
          mqmsg.groupId = MQC.MQGI_NONE;
          mqmsg.offset = 0;
          mqmsg.originalLength = -1;
          mqmsg.messageSequenceNumber = 1;
        }
        pmo = new MQPutMessageOptions();
        pmo.options = putOptions;
        if (mqmsg != null)
        { flags = mqmsg.messageFlags;
          if ( ((flags & MQC.MQMF_MSG_IN_GROUP) != 0) ||
               ((flags & MQC.MQMF_LAST_MSG_IN_GROUP) != 0) ||
               ((flags & MQC.MQMF_LAST_SEGMENT) != 0) ||
               ((flags & MQC.MQMF_SEGMENT) != 0) )
            pmo.options |= MQC.MQPMO_LOGICAL_ORDER;
        }
        kxyMQQueue.setContext(pmo, kxyMQQueue.m_queue);
        if (mqmsg.userId == null || mqmsg.userId.trim().equals("")) mqmsg.userId = kxyMQQueue.m_backend.m_session.m_uid;
        try
        { kxyMQQueue.m_queue.put(mqmsg, pmo);
        }
        catch (MQException ex)
        { if (ex.reasonCode == 2030 && ((kxyMQSeriesConnection)kxyMQQueue.m_backend).m_platform != 1L)
          { // message too big for the queue, allow segmentation
            mqmsg.messageFlags |= MQC.MQMF_SEGMENTATION_ALLOWED;
            kxyMQQueue.m_queue.put(mqmsg, pmo);
          }
          else throw kxyException.fill(ex);
       }
        if (kxyServer.m_audit)
        { Hashtable audit=new Hashtable();
          audit.put("UID",kxyMQQueue.m_backend.m_session.m_uid);
          audit.put("Command","CREATE");
          audit.put("QM",kxyMQQueue.m_backend.m_name);
          audit.put("Q",kxyMQQueue.m_name);
          audit.put("MsgId",kxyEdit.toHexa(mqmsg.messageId));
          audit.put("CorrelId",kxyEdit.toHexa(mqmsg.correlationId));
          if (kxyServer.m_auditVerbose)
          { 
          }
          kxyServer.logAudit(audit);
        }
        mqmsg.clearMessage();
        ++count;
      }

    }
    catch (Throwable e)
    { kxyException ke = kxyException.fill(e);
      ke.m_partialCompletion = "" + count;
      throw ke;
    }
    if (m_Ras1.isOn()) m_Ras1.ExitInt("loadXMLMsgElement",count);
    return count;
  }
}
