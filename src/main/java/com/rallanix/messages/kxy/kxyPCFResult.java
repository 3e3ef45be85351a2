/*
 * Decodes a PCF reply read from an MQMessage into a header and a typed parameter array, then turns
 * it into either a list of queue names or one XML record per queue. The constructor reads the
 * header and then each parameter in message order. getQueueNames takes the string list in the
 * first parameter and, when queue-name filtering is on, stores the filtered names in the static
 * queueNames. getQueueAttributes then calls parseQueueAttributes on each result, and that method
 * sets the static flag by looking the queue name up in queueNames. So the names call must run
 * first, and both statics are shared by every instance.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

public class kxyPCFResult
{
	  /** RAS1 trace instance */
	  private static RAS1Trace m_Ras1 = new RAS1Trace("kxyPCFResult");

    /**
     * Filled by the MQMessage constructor and left null by the no-argument one; the accessors
     * below report completion and reason code 0 when it is null.
     */
    public kxyPCFHeader        m_header;
    /**
     * Holds one entry per header ParameterCount, in message order. It is null when the completion
     * code is non-zero, when there are no parameters, or when reading failed, and a slot whose
     * type is not 3 to 6 stays null.
     */
    public kxyPCFParameter[]     m_params;
    public KxmMessage m_queueAttibutes;  
    /**
     * Holds the filtered names from the last getQueueNames call made with filtering on, shared by
     * all instances; parseQueueAttributes checks each queue name against it.
     */
    public static String[] queueNames;
    /**
     * Set by parseQueueAttributes when it reaches the queue name parameter: true if the name is in
     * queueNames, false if not. getQueueAttributes reads it right after each parse, so a result
     * without that parameter reuses the value left by the previous one.
     */
    public static boolean flag = false;
    
    /**
     * Builds a result with no header, so isSuccess is false; toString and print need a header and
     * must not be called on it.
     */
    public kxyPCFResult () throws kxyException
    {
    	if (m_Ras1.isOn())
		      m_Ras1.EntryConstructor(this);
    	
    	if (m_Ras1.isOn())
		      m_Ras1.ExitConstructor();
    }
    public kxyPCFResult (MQMessage msg) throws kxyException
    {
    	if (m_Ras1.isOn())
		      m_Ras1.EntryConstructor(this, "MQMessage");
    	
        m_params = null;
        m_queueAttibutes = null;

        // The header is read first because its ParameterCount sizes the array and the parameters
        // follow it in the message.
        try {
            m_header = new kxyPCFHeader ();
            m_header.read (msg);

            int i;
            // Parameters are read only when the completion code is 0; an error reply keeps
            // m_params null, so callers check isSuccess first.
            if (m_header.CompCode == 0 && m_header.ParameterCount > 0)
            {
                // Create and populate the parameter array
                m_params = new kxyPCFParameter [(int)m_header.ParameterCount];
                for (i = 0; i < m_header.ParameterCount; i++)
                {
                    // Read the PCF header
                    kxyPCFParameter parm = new kxyPCFParameter ();
                    // Reads the common part of the parameter, including Type, into a generic
                    // object; the matching subclass is built from it and then reads the rest of
                    // that parameter from the current message position.
                    parm.read (msg);

                    // Create specific PCF parameter object
                    switch ((int)parm.Type)
                    {
                        // Each case pairs a type with its class; a type outside 3 to 6 matches no
                        // case, so neither a slot object is created nor its body read.
                        case 3: // integer
                            m_params [i] = new kxyPCFIntegerParm (parm);
                            m_params [i].read (msg);
                            break;
                        case 4: // string
                            m_params [i] = new kxyPCFStringParm (parm);
                            m_params [i].read (msg);
                            break;
                        case 5: // integer list
                            m_params [i] = new kxyPCFIntegerListParm (parm);
                            m_params [i].read (msg);
                            break;
                        case 6: // string list
                                	m_params [i] = new kxyPCFStringListParm (parm);
                                	m_params [i].read (msg);
                            break;
                    }
                }
            }
        } catch (Throwable t) {
            // Any error, even after part of the array was filled, discards all parameters and is
            // rethrown through kxyException.fill.
            m_params = null;
            throw kxyException.fill (t);
        }
        
        if (m_Ras1.isOn())
		      m_Ras1.ExitConstructor("MQMessage");
    }

    public boolean isSuccess ()
    {
	  	  if (m_Ras1.isOn())
	  		 m_Ras1.Entry("isSuccess");
    
	  	  // Only completion code 0 counts as success; a missing header counts as failure.
	  	  boolean result =  (m_header != null && m_header.CompCode == 0);
	  	  
	  	  if (m_Ras1.isOn())
	  		 m_Ras1.ExitBoolean("isSuccess", result);
	  	  
	  	  return result;
    }

    public boolean isStringListParm ()
    {
	  	  if (m_Ras1.isOn())
	  		 m_Ras1.Entry("isStringListParm");
    
    	  // Queue-name replies carry the list in the first parameter, so only that slot is
    	  // checked. The success, count and null checks keep the index from failing on an error or
    	  // empty reply.
    	  boolean result = (isSuccess () && m_header.ParameterCount >= 1 && m_params != null && m_params [0] instanceof kxyPCFStringListParm);
	  	  
	  	  if (m_Ras1.isOn())
	  		 m_Ras1.ExitBoolean("isStringListParm", result);
	  	  
	  	  return result;
    }

    public String[] getQueueNames () throws kxyException
    {
    	if (m_Ras1.isOn())
		      m_Ras1.Entry("getQueueNames");

        // Stays null unless the reply holds a string list, so an error reply or any other reply
        // returns null.
        String[] names = null;
        if (isStringListParm ())
        {
            // This is the parameter's own array, and it is what the method returns. Filtering
            // affects only the static queueNames and the size check below.
            names = ((kxyPCFStringListParm) m_params [0]).Strings;
            String[] filteredNames = new String[names.length];
            for (int i=0; i<names.length;i++) {
            	filteredNames[i] = names[i];
            }
            // With filtering off, queueNames keeps whatever an earlier call left in it.
            if (kxyServer.m_enableQueueNameFilter) {
            	filteredNames = FilterQueseName(filteredNames);
            	queueNames = new String[filteredNames.length];
            	for (int i=0; i<queueNames.length;i++) {
                	queueNames[i] = filteredNames[i];
                }
            }          
            
            // The limit is checked against the filtered count when filtering is on, and against
            // the full count otherwise. For example, 120 names with a limit of 100 throws
            // KXY_ERR_MAX_QNAME carrying both numbers, after queueNames has already been updated.
            if (filteredNames.length > kxyServer.m_maxQName) {
            	throw kxyException.format("KXY_ERR_MAX_QNAME",filteredNames.length+"", kxyServer.m_maxQName + "");
            }
        }
        
    	if (m_Ras1.isOn())
		      m_Ras1.ExitObject("getQueueNames", names);
        
        return names;
    }
    
    /**
     * Combines two server settings, a comma-separated name list and a mask, joined by
     * queueNameRelation. For 'and' it keeps reply names that are in the list and matched by the
     * mask. For 'or' it keeps names in the list plus any reply name the mask matches, the latter
     * only when a mask is set. For any other relation it returns the configured list as split,
     * without checking it against the reply.
     */
    public  String[] FilterQueseName(String[] queueName) {
    	
    	String queueNameMaskRegEx = "";
    	List<String> result = null;
    	List<String> tmpQueueList = null;
    	String[] queueFilterList = null;
    	// A trailing star becomes a start anchor, so 'APP*' turns into '^APP'. A mask without a
    	// star is used as a regular expression as given. An empty mask becomes '^' and a null mask
    	// leaves '', and find() matches both in any name.
    	if (kxyServer.queueNameMask != null) {
    		queueNameMaskRegEx = kxyServer.queueNameMask;
    		// Convert to regex
        	if (queueNameMaskRegEx.length()>0) {
        		if (queueNameMaskRegEx.charAt(queueNameMaskRegEx.length()-1) == '*')
        			queueNameMaskRegEx = "^"+queueNameMaskRegEx.substring(0,queueNameMaskRegEx.length()-1);
        	}
        	else
        		queueNameMaskRegEx = "^";
    	}
 
    	// A null list gives no entries, so the intersection and the "and" relation come out empty.
    	if (kxyServer.queueNameList != null)
    		queueFilterList = kxyServer.queueNameList.split(",");
    	else queueFilterList = new String[0];
    	
    	// Holds the trimmed reply names that also appear in the list, in HashMap iteration order
    	// rather than reply order.
    	result = intersect(queueName, queueFilterList);
    	tmpQueueList = new ArrayList<String>() ;
    	Pattern p = Pattern.compile(queueNameMaskRegEx);
    	// find() only needs the pattern to match somewhere in the name; the '^' added for a
    	// starred mask ties the match to the start.
    	for (int i=0; i<result.size(); i++) {
    		if (p.matcher(result.get(i)).find())
    			tmpQueueList.add(result.get(i));
    	}

        // Relation names are compared without case; a null or unknown relation falls through to
        // the last branch.
        if ("and".equalsIgnoreCase(kxyServer.queueNameRelation)) 
        {    
	         return ConvertObject2String(tmpQueueList.toArray());
	      
        } else if ("or".equalsIgnoreCase(kxyServer.queueNameRelation))
        { 
	         // Names are trimmed before matching, and the contains check keeps a name that is both
	         // listed and matched from appearing twice. Example: reply {'A1','B1'}, list 'B1' and
	         // mask 'A*' give B1 then A1.
	         if (kxyServer.queueNameMask != null)
	        	 for (int i=0; i<queueName.length; i++) {
	        		 if (p.matcher(queueName[i].trim()).find() && !result.contains(queueName[i].trim()))
	        			 result.add(queueName[i].trim());
	        	 }
	         return ConvertObject2String(result.toArray());
        	           
        } else
    		return ConvertObject2String(queueFilterList);      	        
    }
    
    /**
     * Casts each element, so every element must be a String; an empty array gives an empty array.
     */
    public String[] ConvertObject2String(Object[] obj) {
    	 String[] str = new String[obj.length]; 
         for (int i=0; i<obj.length; i++) 
        	 str[i] = (String)obj[i]; 
    	return str;
    }
    
    /**
     * Maps each trimmed arr1 name to FALSE, sets to TRUE those that also appear trimmed in arr2,
     * and returns the TRUE keys. Duplicates collapse, and the order is the map's. Example: {'Q1','
     * Q2'} and {'Q2 ','Q3'} give ['Q2']. The returned LinkedList can be modified, and the 'or'
     * branch of FilterQueseName adds to it.
     */
    public static List<String> intersect(String[] arr1, String[] arr2) {
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        List<String> list = new LinkedList<String>();
        for (String t : arr1) {
            if (!map.containsKey(t)) {
                map.put(t.trim(), Boolean.FALSE);
            }
        }

        for (String t : arr2) {
            if (map.containsKey(t.trim())) {
                map.put(t.trim(), Boolean.TRUE);

            }
        }

        for (Map.Entry<String, Boolean> e : map.entrySet()) {
            if (e.getValue().equals(Boolean.TRUE)) {
                list.add( e.getKey());
            }
        }
        return list;
    } 
    /**
     * Merges several replies, one per queue, into a single 'Queues' message. Every element of
     * pcfResults must be a kxyPCFResult; attributes is passed on as the names to keep, or null to
     * keep all.
     */
    public static KxmMessage getQueueAttributes (Vector pcfResults, Vector attributes) throws kxyException
    {
    	if (m_Ras1.isOn())
		      m_Ras1.Entry("getQueueAttributes");

    	KxmMessage result = null;
        try {
            if (kxyServer.m_trace)
                kxyServer.m_stderr.println ("Number of returned queues: " + pcfResults.size ());

            result = kxyXML.createXml ("Queues");
            int j = 0;
            
            for (int i = 0; i < pcfResults.size (); i++)
            {
                KxmMessage queue = ((kxyPCFResult) pcfResults.get (i)).parseQueueAttributes (attributes);
                // With filtering on, a queue is added only if the parse just before set flag. j
                // counts only the added queues, so the Queue entries stay consecutive: if the
                // second of three is dropped, the third goes to index 1. Without filtering, entry
                // i matches reply i.
                if (kxyServer.m_enableQueueNameFilter) {
                	if (flag)
                		result.getField ("Queue").at (j++).set (queue);
                }else {
                	result.getField ("Queue").at (i).set (queue);
                }
            }
        } catch (Throwable t) {
            throw kxyException.fill (t);
        }
        
    	if (m_Ras1.isOn())
		      m_Ras1.ExitObject("getQueueAttributes", result);

        return result;
    }
    
    /**
     * Turns this reply's parameters into one 'Queue' message with a named field per known
     * parameter id, optionally limited to the requested attributes. With queue-name filtering on,
     * it also sets the static flag and stops early for a queue not in queueNames. m_params must be
     * non-null, which needs a successful reply with parameters.
     */
    public KxmMessage parseQueueAttributes (Vector attributes) throws kxyException
    {
    	if (m_Ras1.isOn())
		      m_Ras1.Entry("parseQueueAttributes");

    	KxmMessage result = null;
        try {
            Vector masks = null;
            
            // Each requested name is mapped through kxyPCFQueue.m_queueAttributes, and the skip
            // check compares the mapped values with parameter ids written as decimal strings. A
            // name missing from that map adds null, which matches nothing.
            if (attributes != null)
            {
                masks = new Vector ();
                for (int i = 0; i < attributes.size (); i++)
                    masks.add (kxyPCFQueue.m_queueAttributes.get (attributes.get (i)));
            }

            result = kxyXML.createXml ("Queue");
            // The label lets the queue-name case leave the whole loop, not just the switch.
            params:
            for (int i = 0; i < m_params.length; i++)
            {
                // Skip parameter if passed array of parameter names is not null and currently processed parameter is not in the array 
                // (the queue name is still checked when the name filter is on)
                if (masks != null && !masks.contains (m_params [i].Parameter + "")
                        && !(kxyServer.m_enableQueueNameFilter && (int)m_params [i].Parameter == 2016))
                    continue;

                // PCF parameter identifiers
                switch ((int)m_params [i].Parameter)
                {
                    case 3:
                        result.getField ("CURDEPTH").set (m_params [i].displayValue ());
                        break;
                    case 61:
                    	 result.getField ("DEFBIND").set (m_params [i].displayValue ());
                         break;
                    case 4:
                        result.getField ("DEFSOPT").set (m_params [i].displayValue ());
                        break;
                    case 5:
                        result.getField ("DEFPSIST").set (m_params [i].displayValue ());
                        break;
                    case 6:
                        result.getField ("DEFPRTY").set (m_params [i].displayValue ());
                        break;
                    case 7:
                    	result.getField ("DEFTYPE").set (m_params [i].displayValue ());
                        break;
                    case 8:
                        result.getField ("HARDENBO").set (m_params [i].displayValue ());
                        break;
                    case 9:
                        result.getField ("GET").set (m_params [i].displayValue ());
                        break;
                    case 10:
                        result.getField ("PUT").set (m_params [i].displayValue ());
                        break;
                    case 12:
                    	result.getField ("USAGE").set (m_params [i].displayValue ());
                        break;
                    case 13:
                        result.getField ("MAXMSGL").set (m_params [i].displayValue ());
                        break;
                    case 15:
                        result.getField ("MAXDEPTH").set (m_params [i].displayValue ());
                        break;
                    case 16:
                    	result.getField ("MSGDLVSQ").set (m_params [i].displayValue ());
                        break;
                    case 78:
                    	result.getField ("NPMCLASS").set (m_params [i].displayValue ());
                        break;
                    case 17:
                    	result.getField ("OPNINPC").set (m_params [i].displayValue ());
                        break;
                    case 18:
                    	result.getField ("OPNOUTC").set (m_params [i].displayValue ());
                        break;
                    case 20:
                    	result.getField ("TYPE").set (m_params [i].displayValue ());
                        break;
                    case 2004:
                    	result.getField ("CRDATE").set (m_params [i].displayValue ());
                    	break;
                    case 2005:
	                    result.getField ("CRTIME").set (m_params [i].displayValue ());
	                    break;
                    case 21:
                    	result.getField ("RETINTVL").set (m_params [i].displayValue ());
                    	break;
                    case 22:
                    	result.getField ("BOTHRESH").set (m_params [i].displayValue ());
                    	break;
                    case 23:
                    	result.getField ("SHARE").set (m_params [i].displayValue ());
                    	break;
                    case 2019:
                    	result.getField ("BOQNAME").set (m_params [i].displayValue ());
                    	break;
                    case 2029:
                    	result.getField ("CLUSTER").set (m_params [i].displayValue ());
                    	break;
                    case 24:
                    	result.getField ("TRIGGER").set (m_params [i].displayValue ());
                        break;
                    case 29:
                    	result.getField ("TRIGDPTH").set (m_params [i].displayValue ());
                        break;
                    case 26:
                    	result.getField ("TRIGMPRI").set (m_params [i].displayValue ());
                        break;
                    case 28:
                    	result.getField ("TRIGTYPE").set (m_params [i].displayValue ());
                        break;
                    case 2023:
                    	result.getField ("TRIGDATA").set (m_params [i].displayValue ());
                        break;
                    case 2008:
                    	result.getField ("INITQ").set (m_params [i].displayValue ());
                        break;
                    case 2012:
                    	result.getField ("PROCESS").set (m_params [i].displayValue ());
                        break;
                    case 2013:
                    	// The description is wrapped in a CDATA section so characters such as <
                    	// and & in it are not read as markup.
                    	result.getField ("DESCR").set ("<![CDATA[" + m_params [i].displayValue () + "]]>");
                        break;
                    case 2016:
                    	// queueNames must already be filled by getQueueNames. If it is still null,
                    	// Arrays.asList throws, and the error reaches the caller through
                    	// kxyException.fill.
                    	if (kxyServer.m_enableQueueNameFilter) {
                    		if (Arrays.asList(queueNames).contains(m_params [i].displayValue().trim())) {
                    			flag = true;
                    		}
                    		else {
                    			// Queue is filtered out: stop processing its parameters
                    			flag = false;
                    			// Fields already set for this queue stay in result, but
                    			// getQueueAttributes drops the record because flag is now false.
                    			break params;
                    		}
                    	}
                    		
                    	// This id may have passed the mask only so the filter could run, so QUEUE
                    	// is written only when it was actually requested or no mask was given.
                    	if (masks == null || masks.contains (m_params [i].Parameter + ""))
                    		result.getField ("QUEUE").set (m_params [i].displayValue ());
                    	break;
                    case 2017:
                    	result.getField ("RQMNAME").set (m_params [i].displayValue ());
                    	break;
                    case 2018:
                    	result.getField ("RNAME").set (m_params [i].displayValue ());
                    	break;
                    case 2024:
                    	result.getField ("XMITQ").set (m_params [i].displayValue ());
                    	break;
                    case 2027:
                    	result.getField ("ALTDATE").set (m_params [i].displayValue ());
                    	break;
                    case 2028:
                    	result.getField ("ALTTIME").set (m_params [i].displayValue ());
                    	break;
                    case 2030:
                    	result.getField ("CLUSNL").set (m_params [i].displayValue ());
                    	break;
                    case 2031:
                    	result.getField ("CLQMGR").set (m_params [i].displayValue ());
                    	break;
                    case 2032:
                    	result.getField ("QMGRID").set (m_params [i].displayValue ());
                    	break;
                    case 59:
                    	result.getField ("CLQTYPE").set (m_params [i].displayValue ());
                    	break;
                    case 34:
                    	result.getField ("DISTL").set (m_params [i].displayValue ());
                    	break;
                    case 45:
                    	result.getField ("SCOPE").set (m_params [i].displayValue ());
                    	break;
                    case 40:
                    	result.getField ("QDEPTHHI").set (m_params [i].displayValue ());
                    	break;
                    case 41:
                    	result.getField ("QDEPTHLO").set (m_params [i].displayValue ());
                    	break;
                    case 46:
                    	result.getField ("QSVCIEV").set (m_params [i].displayValue ());
                    	break;
                    case 54:
                    	result.getField ("QSVCINT").set (m_params [i].displayValue ());
                    	break;
                    case 42:
                    	result.getField ("QDPMAXEV").set (m_params [i].displayValue ());
                    	break;
                    case 43:
                    	result.getField ("QDPHIEV").set (m_params [i].displayValue ());
                    	break;
                    case 44:
                    	result.getField ("QDPLOEV").set (m_params [i].displayValue ());
                    	break;
                    case 2002:
                        result.getField ("TARGQ").set (m_params [i].displayValue ());
                        break;
                    case 2037:
                        result.getField ("CLDATE").set (m_params [i].displayValue ());
                        break;
                    case 2038:
                        result.getField ("CLTIME").set (m_params [i].displayValue ());
                        break;
                    
                    default:
                    	// Ids without a case are dropped, and they are logged only when tracing is
                    	// on.
                    	if (kxyServer.m_trace)	
                    		kxyServer.m_stderr.println ("Skipped value: " + m_params [i].Parameter);
                        break;
                }
            }
        } catch (Throwable t) {
            throw kxyException.fill (t);
        }
        
    	if (m_Ras1.isOn())
		      m_Ras1.ExitObject("parseQueueAttributes", result);

        return result;
    }
    
    public int getReasonCode ()
    {
    	if (m_Ras1.isOn())
		      m_Ras1.Entry("getReasonCode");
	
    
    	// 0 stands for both a missing header and a reason of zero.
    	int result = 0;
        
        if (m_header != null)
        	result = (int) m_header.Reason;
        
    	if (m_Ras1.isOn())
		      m_Ras1.ExitInt("getReasonCode", result);
        
       return result;
    }

    public int getCompletionCode ()
    {
    	if (m_Ras1.isOn())
		      m_Ras1.Entry("getCompletionCode");

    	// A missing header gives 0, the same value as success, so isSuccess is the check that
    	// tells them apart.
    	int result = 0;
        
        if (m_header != null)
        	result = (int) m_header.CompCode;
        
    	if (m_Ras1.isOn())
		      m_Ras1.ExitInt("getCompletionCode", result);

    	return result;
    }

    public String getErrorMessage ()
    {
    	if (m_Ras1.isOn())
		      m_Ras1.Entry("getErrorMessage");

    	int code = 0;
        if (m_header != null)
            code = (int)m_header.Reason;
        // The text comes from kxyException for the header's reason code, or for code 0 when there
        // is no header.
        String result = kxyException.getErrorMessage (code);
        
    	if (m_Ras1.isOn())
		      m_Ras1.ExitString("getCompletionCode", result);

    	return result;
    }

    @Override
    public String toString ()
    {
    	if (m_Ras1.isOn())
		      m_Ras1.Entry("toString");

    	// Needs m_header; unlike the accessors above, it has no null check.
    	String result = "{completionCode=" + m_header.CompCode + ", " + "reason=" + m_header.Reason + "}";

    	if (m_Ras1.isOn())
		      m_Ras1.ExitString("toString", result);

    	return result;
    }
    
    public void print ()
    {
       	if (m_Ras1.isOn())
		      m_Ras1.Entry("print");
    	
        // Writes to the server's error stream whatever the trace setting is, then prints the
        // header and each parameter, numbered from 1.
        kxyServer.m_stderr.println ("kxyPCFResult");
        m_header.print ();
        
        if (m_params != null)
            for (int i = 0; i < m_params.length; i++)
            {
                kxyServer.m_stderr.println ("\tParameter " + (i + 1));
                m_params [i].print ();
            }
        
    	if (m_Ras1.isOn())
		      m_Ras1.ExitVoid("print");
    }
}
