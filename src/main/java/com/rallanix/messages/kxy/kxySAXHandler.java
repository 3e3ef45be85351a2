package com.rallanix.messages.kxy;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class kxySAXHandler extends DefaultHandler
{
    private Hashtable m_bigXMLElements=new Hashtable();

    private StringBuffer elementbuffer= new StringBuffer();
    private StringBuffer curLocationInfo= new StringBuffer();  
    private String preLocalInfo = new String();
    private int preCount=0;
    private Stack tagStack=new Stack();
    private Stack countStack=new Stack();
    private boolean isCDATA=false;
    private boolean isroot=true;
    private Vector m_filterTags;
    
    public kxySAXHandler(Vector filters)
    {
	        super();
	        m_filterTags=filters;
    }
    
    public Hashtable getBigXMLElements(){return m_bigXMLElements;}

    /**
     * Extends the dotted location path with the element name and,
     * for a repeated sibling, its index.
     */
    public void startElement(String uri, String localName,
        String qName, Attributes attributes)
    
    {
	if(isroot){
	    curLocationInfo.append(qName);
	    isroot = false;
	    tagStack.push(qName);
	}
	else{
	    curLocationInfo.append("."+qName);
	    tagStack.push("."+qName);
	}
	
	if(preLocalInfo.length()>0&&curLocationInfo.toString().endsWith(preLocalInfo)){
	    int count = preCount+1;
	    countStack.push(new String(""+count));
	    curLocationInfo.append("."+count);
	}
	else countStack.push("0");
	preLocalInfo = "";
	isCDATA = false;
	elementbuffer.delete(0,elementbuffer.length());
	elementbuffer.setLength(0);
    }
    
    
    
    /**
     * Collects the element text, marking it as CDATA when the raw
     * buffer shows a CDATA start just before it.
     */
    public void characters(char ch[], int start, int length)
    {
	if(start>=9)
	if(new String(ch,start-9,9).equalsIgnoreCase("<![CDATA[")){
	    elementbuffer.append("<![CDATA[");
	    isCDATA=true;
	}
	elementbuffer.append(new String(ch,start,length));
    }





    /**
     * Treats ignorable whitespace as character data.
     */
    public void ignorableWhitespace(char ch[], int start, int length)
    {
	characters(ch,start,length);
    }



    /**
     * Stores the collected text of filtered elements under their location
     * path and removes the element from the path.
     */
    public void endElement(String uri, String localName, String qName)
    {
	if(isCDATA)elementbuffer.append("]]>");
	if(isCDATA&&m_filterTags.contains("CDATA")||m_filterTags.contains(qName))
        m_bigXMLElements.put(curLocationInfo.toString(),elementbuffer.toString());
	isCDATA=false;
	elementbuffer.delete(0,elementbuffer.length());

	preLocalInfo = (String)tagStack.pop();
        int index=preLocalInfo.length();
        preCount=Integer.parseInt((String)countStack.pop());
        if(preCount>0)index+=new String(""+preCount).length()+1;
        curLocationInfo.delete(curLocationInfo.length()-index,curLocationInfo.length());        
    }
    


}
