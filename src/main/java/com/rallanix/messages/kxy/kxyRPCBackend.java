package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class kxyRPCBackend extends Thread  {

	private static RAS1Trace m_Ras1	= new RAS1Trace("kxyRPCBackend");

	private static final SecureRandom m_cookieRandom = new SecureRandom();

	public kxyThreadCondition m_condition;
	public boolean m_isActive;
	public Hashtable m_handler;
	public Hashtable m_object;
	public Hashtable m_cookies;
	public kxyRPCBackend m_parent;
	public boolean m_hold;
	public Vector m_requests;
	public long m_idleClock;
	public long m_lastAccessTime;
	public kxySession m_session;

	int m_counter;
	Hashtable m_MQResources;
	Hashtable m_Processes;
	int m_lastPort;
	
	// attribute used for supporting HUGE XML messages
	public byte[] m_hugeXMLData;
	public Hashtable m_bigXMLElements;
	public boolean m_isHugeRaw;
	public boolean m_isHugeXML;
	
	public kxyRPCBackend()
	{
		if (m_Ras1.isOn()) {m_Ras1.EntryConstructor(this);}
		
		// Init variables
		m_requests	= new Vector();
		m_condition		= new kxyThreadCondition();
		m_handler		= new Hashtable();
		m_object		= new Hashtable();
		m_cookies		= null;
		m_parent		= null;
		m_MQResources	= new Hashtable();
		m_Processes		= new Hashtable();
		m_counter		= 0;
		m_lastPort		= kxyServer.m_port;
		m_isActive		= false;
		m_hold			= false;

		setName(getName()+"_"+kxyServer.m_random.nextInt(Integer.MAX_VALUE));
		m_lastAccessTime = System.currentTimeMillis();

		if (m_Ras1.isOn()) {m_Ras1.ExitConstructor();}

		return;
	}

	public synchronized String addObjectRef(Object obj) {
		
	if (m_Ras1.isOn()) {m_Ras1.Entry("addObjectRef");}
	
		String ref = "" + ++m_counter;
		m_object.put(ref, obj);

	if (m_Ras1.isOn()) m_Ras1.ExitString("addObjectRef", ref);
		return ref;
	}

	public synchronized void replaceObjectRef(String ref, Object obj) {
	if (m_Ras1.isOn()) {m_Ras1.Entry("replaceObjectRef");}
		m_object.put(ref, obj);
	if (m_Ras1.isOn()) {m_Ras1.ExitVoid("replaceObjectRef");}

		return;
	}
	public synchronized Object getObjectRef(String ref) throws kxyException {
	if (m_Ras1.isOn()) {m_Ras1.Entry("getObjectRef");}

		Object obj = m_object.get(ref);

		if (obj == null) {
			throw kxyException.format("KXY_ERR_CONN_ID", ref);
		}
	if (m_Ras1.isOn()) m_Ras1.ExitObject("getObjectRef", obj);
		return obj;
	}

	public synchronized void removeObjectRef(String ref) {
	if (m_Ras1.isOn()) {m_Ras1.Entry("removeObjectRef");}
			
		if(kxyServer.m_trace) { kxyServer.m_stderr.println("Removing: "+ref);}

		if(ref != null) {
			m_object.remove(ref);
		}
	if (m_Ras1.isOn()) {m_Ras1.ExitVoid("removeObjectRef");}
		return;
	}

	public synchronized kxyRPCRequest removeRequest() {
	if (m_Ras1.isOn()) {m_Ras1.Entry("removeRequest");}
		kxyRPCRequest req = (kxyRPCRequest)m_requests.remove(0);

	if (m_Ras1.isOn()) {m_Ras1.ExitObject("removeRequest", req);}
		return req;
	}

	public synchronized int requestCount() {
	if (m_Ras1.isOn()) {m_Ras1.Entry("requestCount");}
		int count = m_requests.size();

	if (m_Ras1.isOn()) {m_Ras1.ExitInt("requestCount", count);}
		return count;
	}

	public synchronized boolean addRequest(kxyRPCRequest req)
	{
	if (m_Ras1.isOn()) {m_Ras1.Entry("addRequest");}
		boolean found = true;		

		if( m_isActive)
				m_requests.add(req);
		else
			found = false;

	if (m_Ras1.isOn()) {m_Ras1.ExitVoid("addRequest");}
		return found;
	}

	public synchronized Object getFromTable(Hashtable table,
			Object obj) {
		if (m_Ras1.isOn()) {m_Ras1.Entry("getFromTable");}

		Object value = null;
		value = table.get(obj);

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("getFromTable", value);}
		return value;
	}

	public synchronized void putInTable(Hashtable table,
			Object id, Object item) {
		if (m_Ras1.isOn()) {m_Ras1.Entry("putInTable");}

		table.put(id, item);

		if (m_Ras1.isOn()) {m_Ras1.ExitVoid("putInTable");}
		return;
	}

	public synchronized void removeFromTable(Hashtable table,
			Object id) {
		if (m_Ras1.isOn()) {m_Ras1.Entry("removeFromTable");}

		table.remove(id);

		if (m_Ras1.isOn()) {m_Ras1.ExitVoid("removeFromTable");}
		return;
	}

	public synchronized int getTableSize(Hashtable table) {

		if (m_Ras1.isOn()) {m_Ras1.Entry("getTableSize");}
		int size = table.size();

		if (m_Ras1.isOn()) {m_Ras1.ExitInt("getTableSize", size);}

		return size;
	}

	public synchronized Hashtable getCookie(
		String cookieName) {
		if (m_Ras1.isOn()) {m_Ras1.Entry("getCookie");}

		Hashtable cookie = (Hashtable)m_cookies.get(cookieName);
		if (m_Ras1.isOn()) {m_Ras1.ExitObject("getCookie", cookie);}

		return cookie;
	}


	public byte[] execute(byte[] request_bytes, StringBuffer cookie, String site)
	{
	if (m_Ras1.isOn()) {m_Ras1.Entry("execute");}

	if (kxyServer.m_trace) kxyServer.m_stderr.println("execute entry");
		Object   obj1   = null;
		Object   obj2   = null;
		Object   result = null;
		boolean cookie_flag = true;		// if true uses cookies data to validate requests

		try {
			checkProcess(false);

			kxyXML request = new kxyXML(request_bytes);

			if (kxyServer.m_debug.equalsIgnoreCase("Flow")) {
				kxyServer.m_stderr.print(request.m_operation);

				if(request.m_operation.equals("Hold")) {
					// <Request><Body><Parameters><Parameter><Cancel>Yes</Cancel>
					Hashtable cmdValue = (Hashtable) (request.m_params.get(0));
					String cancel = (String) (cmdValue.get("Cancel"));
					if (cancel!= null && cancel.equalsIgnoreCase("Yes")) {
						kxyServer.m_stderr.print(" (Cancel)");
					}
				}
				kxyServer.m_stderr.println("");
			}

			// If a reconnect is necessary, a non-empty result is
			// returned and the current connection is closed.

			obj1 = checkMQResource(request);

			if (((Vector)obj1).size() == 0) {
				if (request.m_operation.equals("Login")) {
					obj1 = connect(request.m_params, cookie, site);
				} else

				if (request.m_operation.equals("Logout")) {
					obj1 = disconnect(request.m_handler,
						false);
				} else {
					String handle	= cookie.toString();

					// validate the Cookie if the Operation is not
					// one of the listed in the following IF statement
					if(request.m_operation.equals("Find") || 
						request.m_operation.equals("Replace") || 
						request.m_operation.equals("Apply") ) {
						cookie_flag = false;
					}

					if (cookie_flag && ( handle == null || getCookie(handle) == null ) ) {
						obj1 = new Vector();
						((Vector)obj1).add("Exception");
						((Vector)obj1).add(kxyException.format("KXY_ERR_SECURITY"));
					}
					else {
						obj1 = dispatch(request.m_handler, request.m_objId,
						request.m_operation, request.m_params);
					}
				}
			} else {
				disconnect(request.m_handler, true);
			}

			result = kxyXML.buildResponse(request.m_operation, (Vector)obj1);

		}
		catch (Throwable e) {
			if (kxyServer.m_debug.equalsIgnoreCase("Flow")) {
				kxyServer.m_stderr.println("not valid");
			}
			if (kxyServer.m_trace) kxyServer.m_stderr.println(kxyException.getStackTrace(e));

			StringBuilder sb = new StringBuilder();

			sb.append("<?xml version=\"1.0\" ?>")
					.append("<Response>")
					.append("<Header>")
					.append("<ReturnCode>Exception</ReturnCode>")
					.append("</Header>")
					.append("<Body>")
					.append("<Explanation>")
					.append(e.toString())
					.append("</Explanation>")
					.append("<Type>").append("Java")
					.append("</Type>")
					.append("<StackTrace>")
					.append(kxyException.getStackTrace(e))
					.append("</StackTrace>")
					.append("</Body>")
					.append("</Response>");
			result = sb.toString().getBytes();
	}


		if (m_Ras1.isOn()) {m_Ras1.ExitObject("execute", result);}

	    if (kxyServer.m_trace) kxyServer.m_stderr.println("execute end");
		return (byte[])result;
	}

	public synchronized Object connect(Vector v, StringBuffer cookie, String site) {
	if (m_Ras1.isOn()) {m_Ras1.Entry("connect");}

		Vector result     = new Vector();
		Hashtable params   = (Hashtable)(v.get(0));
		Hashtable sessArgs = null;
		String userId      = null;

		try {
			kxyRPCBackend backend = new kxyRPCBackend();

			// This section deals with cookie

			if (params.size() == 0) {
				if (cookie.length() != 0) {
					String cname = cookie.substring(0);
					sessArgs = (Hashtable)m_cookies.get(cname);
					if (sessArgs != null) {
						params   = (Hashtable)sessArgs.get("Session");
						userId   = (String)params.get("UserId");
					}
				}
			} else {
				/* The password arrives as comma separated character codes
				 * in reverse order; decode it and write it back to params.
				 */
				String pwdob = (String ) params.get("Password");

				if(pwdob.length() >0) { 

					try {
						String byteStrings[] = pwdob.split(",");
						char byteData[] = new char[byteStrings.length];
						//swap the bytes back 
						for(int i = 0 ; i< byteStrings.length;i++) {
							int b = Integer.parseInt(byteStrings[i]);
							byteData[byteStrings.length-1-i]=(char)b;
						}
						params.put("Password",new String(byteData));
					} catch (NumberFormatException e)
					{
						// not an encoded password; keep it as sent
						params.put("Password", pwdob);
					}
				}
			}

			backend.m_session = new kxySession(params);
			backend.m_parent	= this;
			putInTable(m_handler, backend.getName(), backend);

			backend.m_isActive = true;
			if(cookie.length() == 0) {
				cookie.append(newCookie(site, params));
			} else{
				String ck = cookie.substring(0);
				if((m_cookies.get(ck)  ) == null && params.size() > 0) {
					// unknown cookie, e.g. removed by validateCookies() after expiring
					int idx = ck.lastIndexOf("_") + 1;
					String timeTlm = ck.substring(idx);

					Hashtable table = new Hashtable();
					table.put("StartTime", new Long(timeTlm));
					table.put("Session", params);
					m_cookies.put(ck, table);
					kxyServer.m_stderr.println("(m_cookies.get(cookie) == null)");
				}
				else if(params.size()>0)
				{
					((Hashtable)m_cookies.get(ck)).put("Session", params);
					kxyServer.m_stderr.println("((args.size() > 0)");
				}
			}

			backend.m_idleClock = System.currentTimeMillis();

			if(kxyServer.m_trace) kxyServer.m_stderr.println(getName()+": The idle clock was started <"+new Date(backend.m_idleClock)+">");

			backend.start();


			kxyServer.m_stderr.println("Connected: "+backend.getName());

			Hashtable resp = new Hashtable();
			resp.put("Handle", backend.getName());

			if (!kxyEdit.m_ConnectionType.equalsIgnoreCase("All")) {
				resp.put("Type", kxyEdit.m_ConnectionType);
			}
			if (userId != null) {
				resp.put("UserId", userId);
			}

			resp.put("ClientConnectionCredentials",
				kxyServer.m_clientConnectionCredential?"Yes":"No");

			if (kxyServer.m_disableDeleteLoadFile)
				resp.put("DisableDeleteLoadFile", "Yes");

			if (kxyServer.m_enableXMLUnload)
				resp.put("EnableXMLUnload", "Yes");

			if (!kxyServer.m_messageCount.equals("200"))
				resp.put("MessageCount", kxyServer.m_messageCount);

			if (kxyMessage.m_rawFieldSize != 100)
				resp.put("FieldSize", ""+kxyMessage.m_rawFieldSize);

			if (kxyMessage.m_rawFieldCount != 10)
				resp.put("FieldCount", ""+kxyMessage.m_rawFieldCount);

			if(kxyServer.m_enableQueueNameFilter)
				resp.put("EnableQueueNameFilter", "Yes");

			if(kxyServer.m_EditMsgExBytesTemp != 0)
				resp.put("EditMsgExBytes", 
					 ""+kxyServer.m_EditMsgExBytesTemp);

			result.add("Success");
			result.add(resp);

		}
		catch (Throwable e) {
				result.add("Exception");
				result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("connect", result);}

		return result;

	}

	public Object disconnect(String backendName, boolean flag) {
		if (m_Ras1.isOn()) {m_Ras1.Entry("disconnect");}

		Vector result = new Vector();

		try
		{
			kxyRPCBackend backend = null;
			backend = (kxyRPCBackend)getFromTable(m_handler, backendName);

			if(backend != null) {
				backend.setActive(false);
				backend.m_condition.notifySignal();
				backend.join();
				backend.m_session.close();
				backend.m_object = null;
				removeFromTable(m_handler, backendName);

				kxyServer.m_stderr.println("Disconnected: "+backendName);
				if (getTableSize(m_handler) == 0 && 
				    (kxyServer.m_port != kxyServer.m_mainPort)) {
					kxyServer.m_stderr.println("Exiting from disconnect");
					System.exit(1);
				}

				result.add("Success");
			}
			else if (!flag) {
				throw kxyException.format("KXY_ERR_SESSION_CLOSED",backendName);
			}
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("disconnect", result);}
		return result;
	}


	public synchronized void setActive(boolean active) {

		if (m_Ras1.isOn()) {m_Ras1.Entry("setActive");}

		m_isActive = active;

		if (m_Ras1.isOn()) {m_Ras1.ExitVoid("setActive");}

		return;
	}

	public Object dispatch(String handle, String obj1, String operation,
		Vector args) {
		if (m_Ras1.isOn()) {m_Ras1.Entry("dispatch");}

		Vector result = new Vector();
		Object obj2 = null;

		try {

			kxyRPCBackend backend = null;
			backend = (kxyRPCBackend)getFromTable(m_handler, handle);

			if(backend == null)
			{
				throw kxyException.format("KXY_ERR_SESSION_CLOSED",handle);
			}

			kxyRPCRequest req = new kxyRPCRequest();

			req.m_params		= args;
			req.m_methodName	= operation;
			req.m_id			= obj1;
			req.m_backend		= backend;

			if(backend.addRequest(req)) {
				req.start();
				req.join();
				obj2 = req.m_result;
			}		
			else
			{
				removeFromTable(m_handler, handle);
				throw kxyException.format("KXY_ERR_IDLE");
			}
		}
		catch (Throwable e) {
			obj2 = new Vector();
			((Vector)obj2).add("Exception");
			((Vector)obj2).add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("dispatch", obj2);}
		return obj2;
	}


	public synchronized void checkIdleTime() throws kxyException
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("checkIdleTime");}
		try
		{

	
			if(m_isActive == true && m_hold == false && requestCount() == 0 && System.currentTimeMillis() - m_idleClock >= kxyServer.m_idle) 
			{
				 System.out.println("start idle time "+System.currentTimeMillis()+"   m_idleClock  == "+m_idleClock);
				m_isActive = false;
				m_session.close();
				m_object = null;
				kxyServer.m_stderr.println("Idle timeout, "+getName()+" disconnected");
				if(kxyServer.m_port != kxyServer.m_mainPort) {
					m_parent.removeFromTable(m_parent.m_handler, getName());
					if(m_parent.getTableSize(m_parent.m_handler) == 0) {
						kxyServer.m_stderr.println("Exiting from idle time");
						System.exit(1);
					}
				}
				m_parent = null;
			}
		}
		catch (Throwable e)
		{
			throw kxyException.fill(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitVoid("checkIdleTime");}

	}

	public void run() {
		if (m_Ras1.isOn()) {m_Ras1.Entry("run");}

		try {

			while (m_isActive){
				if (requestCount() == 0 ) {
					m_condition.waitForSignal(kxyServer.m_idle);
					checkIdleTime();
				}
				else {
					m_hold = false;
					kxyRPCRequest request = removeRequest();

					Vector args			= request.m_params;
					String methodName		= request.m_methodName;

					if (methodName.equals("echo")) {
						request.m_result = echo(args);
					} else if (methodName.equals("Hold")) {
						request.m_result = hold(args);
					} else if (methodName.equals("CreateConnection")) {
						request.m_result = createConnection(args);
					} else if (methodName.equals("ListQueues")) {
						request.m_result = getQueues(request.m_id, args);
					} else if (methodName.equals("ListMessageFiles")) {
						request.m_result = getFiles(request.m_id, args);

					} else if (methodName.equals("ListMBCS")) {
						request.m_result = getMBCS(request.m_id, args);

					} else if (methodName.equals("ListFormats")) {
						request.m_result = getFormats(request.m_id, args);
					} else if (methodName.equals("ListResources")) {
						request.m_result = getResources(args);
					} else if (methodName.equals("DeleteQueue")) {
						request.m_result = deleteQueue(request.m_id, args);
					} else if (methodName.equals("ClearQueue")) {
						request.m_result = clearQueue(request.m_id, args);
					} else if (methodName.equals("DisplayQueue")) {
						request.m_result = displayQueue(request.m_id, args);
					} else if (methodName.equals("RefreshQueues")) {
						request.m_result = refreshQueues(request.m_id, args);
					} else if (methodName.equals("CreateQueue")) {
						request.m_result = createQueue(request.m_id, args);
					} else if (methodName.equals("AccessQueue")) {
						request.m_result = accessQueue(request.m_id, args);
					} else if (methodName.equals("GetMetadata")) {
						request.m_result = getFormatMetadata(args);
					} else if (methodName.equals("GetGlobalProfile")) {
						request.m_result = getGlobalProfile(args);
					} else if (methodName.equals("GetUserProfile")) {
						request.m_result = getUserProfile(args);
					} else if (methodName.equals("UpdateGlobalProfile")) {
						request.m_result = updateGlobalProfile(args);
					} else if (methodName.equals("UpdateUserProfile")) {
						request.m_result = updateUserProfile(args);
					} else if (methodName.equals("ValidateDictionary")) {
						request.m_result = validateDictionary(args);
					} else if (methodName.equals("GetFilters")) {
						request.m_result = getFilters(args);
					} else if (methodName.equals("GetVariants")) {
						request.m_result = getVariants(args);
					} else if (methodName.equals("AddFilter")) {
						request.m_result = addFilter(args);
					} else if (methodName.equals("AddVariant")) {
						request.m_result = addVariant(args);
					} else if (methodName.equals("UpdateFilter")) {
						request.m_result = updateFilter(args);
					} else if (methodName.equals("UpdateVariant")) {
						request.m_result = updateVariant(args);
					} else if (methodName.equals("DeleteFilter")) {
						request.m_result = deleteFilter(args);
					} else if (methodName.equals("DeleteVariant")) {
						request.m_result = deleteVariant(args);
					} else if (methodName.equals("Peek")) {
						request.m_result = peek(request.m_id, args);
					} else if (methodName.equals("Find")) {
						request.m_result = find(request.m_id, args);
					} else if (methodName.equals("Replace")) {
						request.m_result = replace(request.m_id, args);
					} else if (methodName.equals("Apply")) {
						request.m_result = apply(request.m_id, args);
					} else if (methodName.equals("GetHexaDecimal")) {
						request.m_result = getHexaDecimal(request.m_id, args);
					} else if (methodName.equals("GetHexaValue")) {
						request.m_result = getHexaValue(args);
					} else if (methodName.equals("GetTextValue")) {
						request.m_result = getTextValue(args);
					} else if (methodName.equals("SetHexaDecimal")) {
						request.m_result = setHexaDecimal(request.m_id, args);
					} else if (methodName.equals("Refresh")) {
						request.m_result = refresh(request.m_id, args);
					} else if (methodName.equals("CloseQueue")) {
						request.m_result = closeQueue(request.m_id, args);
					} else if (methodName.equals("CloseBackend")) {
						request.m_result = closeBackend(request.m_id, args);
					} else if (methodName.equals("Update")) {
						request.m_result = update(request.m_id, args);
					} else if (methodName.equals("Forward")) {
						request.m_result = forward(request.m_id, args);
					} else if (methodName.equals("Copy")) {
						request.m_result = copy(request.m_id, args);
					} else if (methodName.equals("Cut")) {
						request.m_result = cut(request.m_id, args);
					} else if (methodName.equals("Paste")) {
						request.m_result = paste(request.m_id, args);
					} else if (methodName.equals("Read")) {
						request.m_result = read(request.m_id, args);
					} else if (methodName.equals("Write")) {
						request.m_result = write(request.m_id, args);
					} else if (methodName.equals("Commit")) {
						request.m_result = commit(request.m_id, args);
					} else if (methodName.equals("Rollback")) {
						request.m_result = rollback(request.m_id, args);
					} else if (methodName.equals("Load")) {
						request.m_result = load(request.m_id, args);
					} else if (methodName.equals("Unload")) {
						request.m_result = unload(request.m_id, args);
					} else if (methodName.equals("ParseMsgAgain")) {
						request.m_result = parseMsgAgain(request.m_id, args);
					} else if (methodName.equals("ParseIngoreMsgAgain")) {
						request.m_result = parseIngoreMsgAgain(request.m_id, args);
					} else {
						Vector vTemp = new Vector();
						vTemp.add("Exception");
						vTemp.add(kxyException.format("KXY_ERR_CMD",methodName));
						request.m_result = vTemp;
					}

					request.m_params	= null;
					request.m_backend	= null;
					request.m_condition.notifySignal();

					Runtime.getRuntime().gc();
					m_idleClock = System.currentTimeMillis();
					if(kxyServer.m_trace) kxyServer.m_stderr.println(getName()+": The idle clock was reset <"+new Date(m_idleClock)+">");
				}
			}

		} catch (Throwable e) {
			kxyServer.m_stderr.println(kxyException.getStackTrace(e));
		}


		if (m_Ras1.isOn()) {m_Ras1.ExitVoid("run");}
		return;
	}

	// the messages peeked on a local or a remote queue
	private static Vector peekedMessages(kxyIQueue queue) {
		return queue instanceof kxyQueue ? ((kxyQueue)queue).m_peekedMessages : ((kxyRemoteQueue)queue).m_peekedMessages;
	}

	// the queue as a local queue, or null for a remote one
	private static kxyQueue localQueue(kxyIQueue queue) {
		return queue instanceof kxyQueue ? (kxyQueue)queue : null;
	}

	synchronized Object echo(Vector v) {
		if (m_Ras1.isOn()) {m_Ras1.Entry("echo");}
		Vector s = new Vector();
		s.add("Success");
		s.add(v.get(0));

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("echo", s);}

		return s;
	}



	synchronized Object hold(Vector v) {
		if (m_Ras1.isOn()) {m_Ras1.Entry("hold");}

		Vector result = new Vector();

		Hashtable params = (Hashtable)(v.get(0));

		try {
			m_hold = true;
			String cancel = null;
			if((cancel=(String)params.get("Cancel")) != null && cancel.equalsIgnoreCase("Yes"))
				m_hold = false;

			result.add("Success");
		}
		catch(Throwable e) {
			result.add("Exception");
			result.add(e);

		}
		if (m_Ras1.isOn()) {m_Ras1.ExitObject("hold", result);}
		return (Object)result;
	}

	public synchronized Object createConnection(Vector v) {
		if (m_Ras1.isOn()) {m_Ras1.Entry("createConnection");}

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try {
			kxyIBackendConnection conn = m_session.createConnection(params);

			String id = addObjectRef(conn);
			result.add("Success");
			result.add(id);
			if (conn instanceof kxyMQSeriesConnection) {
				result.add(
				    ((kxyMQSeriesConnection)conn).m_adminAuthorization
						? "Yes" : "No");
			}
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}


		if (m_Ras1.isOn()) {m_Ras1.ExitObject("createConnection", result);}
		return (Object)result;
	}

	public synchronized Object getFiles(String id, Vector v) {
		if (m_Ras1.isOn()) {m_Ras1.Entry("getFiles");}

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try {
			kxyIBackendConnection conn =
			 (kxyIBackendConnection)getObjectRef(id);

			String[] files = conn.getFiles(params);
			result.add("Success");
			result.add(files);

		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("getFiles", result);}
		return (Object)result;
	}

	public synchronized Object getFormats(String id, Vector v) {
		if (m_Ras1.isOn()) {m_Ras1.Entry("getFormats");}

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try {
			String[] formats = m_session.getFormats(params);
			result.add("Success");
			result.add(formats);
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("getFormats", result);}
		return (Object)result;
	}

	public synchronized Object getMBCS(String id, Vector v) {

		if (m_Ras1.isOn()) {m_Ras1.Entry("getMBCS");}

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try {
			String[] mbcs = m_session.getMBCS(params);
			result.add("Success");
			result.add(mbcs);
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("getMBCS", result);}
		return (Object)result;
	}

	public synchronized Object getQueues(String id, Vector v) {
		if (m_Ras1.isOn()) {m_Ras1.Entry("getQueues");}

		Vector result	      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try {
			kxyIBackendConnection conn =
			(kxyIBackendConnection)getObjectRef(id);

			String[] queues = conn.getQueues(params);
			result.add("Success");
			result.add(queues);

		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("getQueues", result);}
		return result;
	}

	public synchronized Object displayQueue(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("displayQueue");}

		Vector result       = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try
		{
			kxyIBackendConnection conn =
			(kxyIBackendConnection)getObjectRef(id);

			KxmMessage message = conn.displayQueue(params);
			result.add("Success");
			result.add(message);

		}
		catch (Throwable e)
		{
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("displayQueue", result);}
		return result;
	}

	public synchronized Object refreshQueues(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("refreshQueues");}

		Vector result		= new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try
		{
			kxyIBackendConnection conn =
			(kxyIBackendConnection)getObjectRef(id);

			KxmMessage message = conn.refreshQueues(params);
			result.add("Success");
			result.add(message);

		}
		catch (Throwable e)
		{
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("refreshQueues", result);}
		return result;
	}

	public synchronized Object getResources(Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("getResources");}

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try {
			kxyBackendResource[] resources =
			m_session.getResources(params);
			result.add("Success");
			result.add(resources);
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("getResources", result);}
		return (Object)result;
	}

	public synchronized Object deleteQueue(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("deleteQueue");}

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));
		Hashtable profileParams = new Hashtable();
		Object      qname     = params.get("QName");
		try
		{
			kxyIBackendConnection conn =
			(kxyIBackendConnection)getObjectRef(id);
			conn.deleteQueue(params);
			profileParams.put("Backend", conn);
			profileParams.put("QName", qname);
			m_session.deleteQueueProfile(profileParams);
			result.add("Success");
		}

		catch (Throwable e)
		{
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("deleteQueue", result);}
		return (Object)result;
	}

	public synchronized Object clearQueue(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("clearQueue");}

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try
		{
			kxyIBackendConnection conn =
			(kxyIBackendConnection)getObjectRef(id);
			conn.clearQueue(params);
			result.add("Success");
		}

		catch (Throwable e)
		{
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("clearQueue", result);}
		return (Object)result;
	}

	public synchronized Object createQueue(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("createQueue");}

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try
		{
			kxyIBackendConnection conn =
			(kxyIBackendConnection)getObjectRef(id);
			conn.createQueue(params);
			result.add("Success");
		}

		catch (Throwable e)
		{
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("createQueue", result);}
		return (Object)result;
	}

	public synchronized Object getFormatMetadata(Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("getFormatMetadata");}

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try
		{
			String metadata = m_session.getFormatMetadata(params);
			result.add("Success");
			result.add(metadata);
		}
		catch (Throwable e)
		{
			result.add("Exception");
			result.add(e);
		}


		if (m_Ras1.isOn()) {m_Ras1.ExitObject("getFormatMetadata", result);}
		return (Object)result;
	}


	public synchronized Object getGlobalProfile(Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("getGlobalProfile");}

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try {
			String globalProfile = m_session.getGlobalProfile(params);
			result.add("Success");
			result.add(globalProfile);
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}


		if (m_Ras1.isOn()) {m_Ras1.ExitObject("getGlobalProfile", result);}
		return (Object)result;
	}


	public synchronized Object getUserProfile(Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("getUserProfile");}

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try {
			String profile = m_session.getUserProfile(params);
			result.add("Success");
			result.add(profile);
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("getUserProfile", result);}
		return (Object)result;
	}


	public synchronized Object validateDictionary(Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("validateDictionary");}

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try {
			KxmMessage dictionary = (KxmMessage)m_session.validateDictionary(params);

			result.add("Success");
			result.add(dictionary);
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("validateDictionary", result);}
		return result;
	}


	public synchronized Object getFilters(Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("getFilters");}

		Vector result		= new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try {
			KxmMessage filters = m_session.getFilters(params);

			result.add("Success");
			result.add(filters);
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("getFilters", result);}
		return result;
	}


	public synchronized Object getVariants(Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("getVariants");}

		Vector result		= new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try {
			KxmMessage variants = m_session.getVariants(params);

			result.add("Success");
			result.add(variants);
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("getVariants", result);}
		return result;
	}


	public synchronized Object addFilter(Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("addFilter");}

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try {
			m_session.addFilter(params);

			result.add("Success");
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}


		if (m_Ras1.isOn()) {m_Ras1.ExitObject("addFilter", result);}
		return result;
	}


	public synchronized Object addVariant(Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("addVariant");}

		Vector result		= new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try {
			m_session.addVariant(params);

			result.add("Success");
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}


		if (m_Ras1.isOn()) {m_Ras1.ExitObject("addVariant", result);}
		return result;
	}


	public synchronized Object updateFilter(Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("updateFilter");}

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try {
			m_session.updateFilter(params);

			result.add("Success");
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}


		if (m_Ras1.isOn()) {m_Ras1.ExitObject("updateFilter", result);}
		return result;
	}


	public synchronized Object updateVariant(Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("updateVariant");}

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try {
			m_session.updateVariant(params);

			result.add("Success");
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}


		if (m_Ras1.isOn()) {m_Ras1.ExitObject("updateVariant", result);}
		return result;
	}


	public synchronized Object deleteFilter(Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("deleteFilter");}

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try {
			m_session.deleteFilter(params);

			result.add("Success");
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}


		if (m_Ras1.isOn()) {m_Ras1.ExitObject("deleteFilter", result);}
		return result;
	}


	public synchronized Object deleteVariant(Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("deleteVariant");}

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try {
			m_session.deleteVariant(params);

			result.add("Success");
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}


		if (m_Ras1.isOn()) {m_Ras1.ExitObject("deleteVariant", result);}
		return result;
	}


	public synchronized Object updateUserProfile(Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("updateUserProfile");}

		Vector result      = new Vector();
		KxmMessage message    = (KxmMessage)(v.get(0));

		try {
			m_session.updateUserProfile(message);

			result.add("Success");
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}


		if (m_Ras1.isOn()) {m_Ras1.ExitObject("updateUserProfile", result);}
		return result;
	}


	public synchronized Object updateGlobalProfile(Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("updateGlobalProfile");}

		Vector result      = new Vector();
		KxmMessage message    = (KxmMessage)(v.get(0));

		try {
			m_session.updateGlobalProfile(message);

			result.add("Success");
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}


		if (m_Ras1.isOn()) {m_Ras1.ExitObject("updateGlobalProfile", result);}
		return result;
	}


	public synchronized Object peek(String id, Vector v) 
	{

		if (m_Ras1.isOn()) {m_Ras1.Entry("peek");}

		Vector result	= new Vector();
		Vector list		= new Vector();
		Hashtable params    = (Hashtable)(v.get(0));
		boolean edit = false;

		try {
			String val;
			if ((val=(String)params.remove("ConnId")) != null) {
				params.put("ConnId", getObjectRef(val));
			}

			kxyIQueue queue = (kxyIQueue)getObjectRef(id);
			String mode;
			
			if ((mode=(String)params.get("Mode")) != null &&
			    (mode.equalsIgnoreCase("Buffer") ||
			     mode.equalsIgnoreCase("Full"))) {
				edit = true;
			}

			if (!edit) {
				Vector v2 = peekedMessages(queue);
				kxyServer.m_stderr.println("Before - Message v.size="+v2.size());
				for(int i=0; i<v2.size();i++) {
					kxyMessage message = (kxyMessage) v2.get(i);
					message.destroyMsg();
					String msgid = message.m_remoteId;
					this.removeObjectRef(msgid);
					kxyServer.m_stderr.println("Message msgId="+ msgid+ " is removed");

				}
				kxyServer.m_stderr.println("After - Message v.size="+v2.size());
			}
			
			kxyMessage msgs[] = queue.peek(params);

			for (int i=0;i<msgs.length;i++) {

				if (!edit) {
					String id2 = addObjectRef(msgs[i]);
					msgs[i].m_remoteId = id2;
				}
				Vector v2 = msgs[i].encodeXML(true, msgs[i].m_columnHeaderFilter, localQueue(queue));
				if (v2 != null) {
					list.add(v2);
					kxyServer.m_stderr.println("Message msgId="+ msgs[i].m_remoteId+ " is added");

				}

			}

			result.add("Success");
			result.add(list);

		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}


		if (m_Ras1.isOn()) {m_Ras1.ExitObject("peek", result);}
		return result;

	}


	public synchronized Object refresh(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("refresh");}

		Vector result	= new Vector();
		Vector list		= new Vector();
		Hashtable params    = (Hashtable)(v.get(0));


		try {
			kxyIQueue queue = (kxyIQueue)getObjectRef(id);
			Vector v2 = peekedMessages(queue);
			for(int i=0; i<v2.size();i++) {
				String msgid2 = ((kxyMessage) v2.get(i)).m_remoteId;
				removeObjectRef(msgid2);
			}
							

			kxyMessage msgs[] = queue.refresh(params);

			for (int i=0;i<msgs.length;i++) {

					String id2 = addObjectRef(msgs[i]);
					msgs[i].m_remoteId = id2;
				v2 = msgs[i].encodeXML(true, msgs[i].m_columnHeaderFilter, localQueue(queue));
				if (v2 != null)
					list.add(v2);
			}

			result.add("Success");
			result.add(list);

		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("refresh", result);}
		return result;

	}


	public synchronized Object find(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("find");}

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));


		try {
			kxyIQueue queue = (kxyIQueue)getObjectRef(id);

			Hashtable msg = queue.find(params);

			if (msg != null) {
				msg.put("ConnId", (String)((kxyMessage)(msg.remove("Message"))).m_remoteId);
			} else {
				msg = new Hashtable();
			}

			result.add("Success");
			result.add(msg);

		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("find", result);}
		return result;

	}


	public synchronized Object replace(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("replace");}

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));


		try {
			kxyIQueue queue = (kxyIQueue)getObjectRef(id);

			params.put("ConnId", 
				(kxyMessage)getObjectRef((String)params.get("ConnId")));

			queue.replace(params);

			Hashtable info = new Hashtable();

			result.add("Success");
			result.add(info);

		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("replace", result);}
		return result;

	}


	public synchronized Object apply(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("apply");}

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));


		try {
			kxyIQueue queue = (kxyIQueue)getObjectRef(id);

			int count 	= queue.apply(params);
			Hashtable info = new Hashtable();
			info.put("ReturnCode","Success");
			info.put("Replaces",params.get("Replaces"));
			info.put("Completion",""+count);

			result.add(info);
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("apply", result);}
		return result;

	}


	public synchronized Object getHexaDecimal(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("getHexaDecimal");}

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));



		try {
			kxyIQueue queue = (kxyIQueue)getObjectRef(id);
			params.put("Message",(kxyMessage)getObjectRef((String)params.remove("ConnId")));

			String data = queue.getHexaDecimal(params);
			Hashtable info = new Hashtable();
			info.put("Value",data);

			result.add("Success");
			result.add(info);
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("getHexaDecimal", result);}
		return result;

	}

	public synchronized Object getHexaValue(Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("getHexaValue");}

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try{

			String hexaValue = kxyMQSeriesQueue.getHexaValue(params);	
			Hashtable info = new Hashtable();
			info.put("Value",hexaValue);

			result.add("Success");
			result.add(info);
		}
		catch(Throwable e) {
			result.add("Exception");
			result.add(e);
		}
		
		if (m_Ras1.isOn()) {m_Ras1.ExitObject("getHexaValue", result);}
		return result;
	}
	
	public synchronized Object parseMsgAgain(String id, Vector v) 
	{
	kxyServer.m_stderr.println("parseMsgAgain entry");

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try{
		    kxyIQueue queue = (kxyIQueue)getObjectRef(id);
			Vector v2 = peekedMessages(queue);
			int index = -1;
			kxyMessage message;
			Hashtable info = new Hashtable();
			// the peeked messages are sent as header unless the message is re-encoded
			Vector mes_list = v2;
			for(int i=0; i<v2.size();i++) {
				String msgid2 = ((kxyMessage) v2.get(i)).m_remoteId;
				if(msgid2.equals(params.get("ConnId")))
				{
					index = i;
					break;
				}
			}
			if(index != -1)
			{
				message = (kxyMessage)v2.get(index);
				if(message!=null)
				{
					try
					{
						message = message.parseUnformat(message);
						if(message.m_kxyType.equals("STANDALONE") || message.m_kxyType.equals("RAW_TEXT"))
							mes_list = message.encodeXML(true, message.m_columnHeaderFilter, localQueue(queue));
						if (message.m_mdrMessage != null) 
						{
							info.put("Value",message.m_mdrMessage);
						}
						else
						{
							info.put("Value",message.m_data);
						}
					}
					catch (Exception e) 
					{
						kxyServer.m_stderr.println("Parse Message Exception happened"+e);
						e.printStackTrace();
						mes_list = message.encodeXML(true,message.m_columnHeaderFilter, localQueue(queue));

						if(mes_list != null && mes_list.size() > 1 && mes_list.elementAt(1) != null)
							info.put("Value",(KxmMessage)mes_list.elementAt(1));
					}
					
					info.put("Header",mes_list);
					
					message = null;
					v2 = null;
				}
			}

			result.add("Success");
			result.add(info);

		}
		catch(Throwable e) {
			result.add("Exception");
			result.add(e);
		}
		kxyServer.m_stderr.println("parseMsgAgain end");
		return result;
	}
	
	public synchronized Object parseIngoreMsgAgain(String id, Vector v) 
	{
	kxyServer.m_stderr.println("parseIngoreMsgAgain entry");

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try{
		    kxyIQueue queue = (kxyIQueue)getObjectRef(id);
			Vector v2 = peekedMessages(queue);
			int index = -1;
			kxyMessage message;
			Hashtable info = new Hashtable();
			Vector mes_list = null;
			for(int i=0; i<v2.size();i++) {
				String msgid2 = ((kxyMessage) v2.get(i)).m_remoteId;
				if(msgid2.equals(params.get("ConnId")))
				{
					index = i;
					break;
				}
			}
			if(index != -1)
			{
				message = (kxyMessage)v2.get(index);
				if(message!=null)
				{
					message.m_kxyType = "RAW_TEXT";
					try
					{
						message = message.parseIngoreUnformat(message);
						mes_list = message.encodeXML(true, message.m_columnHeaderFilter, localQueue(queue));
						if(mes_list != null && mes_list.size() > 1 && mes_list.elementAt(1) != null)
							info.put("Value",(KxmMessage)mes_list.elementAt(1));
					}
					catch (Exception e) 
					{
						kxyServer.m_stderr.println("Parse Ingore format Message Exception happened"+e);
						mes_list = message.encodeXML(true, message.m_columnHeaderFilter, localQueue(queue));
						if(mes_list != null && mes_list.size() > 1 && mes_list.elementAt(1) != null)
							info.put("Value",(KxmMessage)mes_list.elementAt(1));
					}
					info.put("Header",mes_list);
					message = null;
					v2 = null;
				}
			}

			result.add("Success");
			result.add(info);

		}
		catch(Throwable e) {
			result.add("Exception");
			result.add(e);
		}
		kxyServer.m_stderr.println("parseIngoreMsgAgain end");
		return result;
	}

	public static boolean checkIntegrity(String xml, String tag) {
		int found   = -1;
		int from    = 0;
		int opened  = 0;
		int closed  = 0;

		do {
			found = xml.indexOf("<"+tag+">", from);
			if (found != -1) {
				opened++;
				from = found + tag.length() + 2;
			}
		} while (found != -1);

		from = 0;
		do {
			found = xml.indexOf("<"+tag+" ", from);
			if (found != -1) {
				opened++;
				from = found + tag.length() + 2;
			}
		} while (found != -1);

		if (opened == 0) {
			return true;
		}

		from = 0;
		do {
			found = xml.indexOf("</"+tag+">", from);
			if (found != -1) {
				closed++;
				from = found + tag.length() + 3;
			}
		} while (found != -1);

		if (opened != closed) {
			return false;
		}

		return true;
	}

	public static int getLeft(int left, int right) {
		int aux;

		if (left < right) {
			aux   = right;
			right = left;
			left  = aux;
		}

		if (right == -1) {
			return left;
		} else {
			return right;
		}
	}

	public synchronized Object getTextValue(Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("getTextValue");}

		Vector result      = new Vector ();
		Hashtable params   = (Hashtable) (v.get(0));

		try{
			String textValue = kxyMQSeriesQueue.getTextValue(params);
			Hashtable info = new Hashtable();
			info.put("Value",textValue);
			info.put("Type",params.get("Type"));
			result.add("Success");
			result.add(info);

		}
		catch(Throwable e) {
			result.add("Exception");
			result.add(e);
		}
		
		if (m_Ras1.isOn()) {m_Ras1.ExitObject("getTextValue", result);}
		return result;
	}

	public synchronized Object setHexaDecimal(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("setHexaDecimal");}

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));



		try {
			kxyIQueue queue = (kxyIQueue)getObjectRef(id);
			params.put("Message",(kxyMessage)getObjectRef((String)params.remove("ConnId")));

			queue.setHexaDecimal(params);

			result.add("Success");
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("setHexaDecimal", result);}
		return result;

	}


	public synchronized Object accessQueue(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("accessQueue");}

		Vector result      = new Vector();
		Hashtable params    = (Hashtable)(v.get(0));

		try {
			kxyIBackendConnection conn =
			(kxyIBackendConnection)
			 getObjectRef(id);

			kxyIQueue queue = conn.accessQueue(params);
			String id2 = addObjectRef(queue);
			result.add("Success");
			result.add(id2);
			result.add((queue instanceof kxyQueue ? ((kxyQueue)queue).m_isDLQ : ((kxyRemoteQueue)queue).m_isDLQ) ? "Yes" : "No");
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("accessQueue", result);}

		return result;
	}

	public synchronized Object closeQueue(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("closeQueue");}

		Vector result	= new Vector();



		try {
			kxyIQueue queue = (kxyIQueue)getObjectRef(id);
			Vector v2 = peekedMessages(queue);
			for(int i=0; i<v2.size();i++) {
				String msgid2 = ((kxyMessage) v2.get(i)).m_remoteId;
				removeObjectRef(msgid2);
			}
			queue.close();
			removeObjectRef(id);

			result.add("Success");
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("closeQueue", result);}
		return result;

	}

	public synchronized Object closeBackend(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("closeBackend");}

		Vector result      = new Vector();

		try {
			kxyIBackendConnection conn =
			(kxyIBackendConnection)getObjectRef(id);

			conn.close();
			removeObjectRef(id);
			result.add("Success");
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("closeBackend", result);}
		return result;

	}

	public synchronized Object load(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("load");}

		Vector result	    = new Vector();
		Vector list      	= new Vector();
		Hashtable params    = (Hashtable)(v.get(0));


		try {
			kxyIQueue queue = (kxyIQueue)getObjectRef(id);
			Vector v2 = peekedMessages(queue);
			for(int i=0; i<v2.size();i++) {
				String msgid2 = ((kxyMessage) v2.get(i)).m_remoteId;
				removeObjectRef(msgid2);
			}

			int completion 	= queue.load(params);
			Hashtable info = new Hashtable();
			info.put("ReturnCode","Success");
			info.put("Completion",""+completion);

			result.add(info);

		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("load", result);}
		return result;

	}

	public synchronized Object unload(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("unload");}

		Vector result	= new Vector();
		boolean  delete = false;

		try {
			kxyIQueue queue = (kxyIQueue)(getObjectRef(id));
			Hashtable params = (Hashtable)(v.get(0));
			String flag = (String)params.get("Delete");
			if (flag!= null && flag.equalsIgnoreCase("Yes")) {
				delete = true;
			}
			Hashtable input = (Hashtable) (params.get("Messages"));
			if (input != null) {
				Vector conns = null;
				Object obj = input.get("ConnId");
				if (obj instanceof Vector) {
					conns = (Vector)obj;
				} else {
					conns = new Vector();
					conns.add(obj);
				}
				kxyMessage array[] = new kxyMessage[conns.size()];
				for (int i=0;i<conns.size();i++) {
					String connId = (String)(conns.get(i));
					array[i] = (kxyMessage)getObjectRef(connId);
					if (delete) {
						removeObjectRef(connId);
					}
				}
				params.put("Messages", array);
			} else {
				if (delete) {
					Vector v2 = peekedMessages(queue);
					for(int i=0; i<v2.size();i++) {
						String msgid2 = ((kxyMessage) v2.get(i)).m_remoteId;
						removeObjectRef(msgid2);
					}
				}
			}
			params.put("RPCBackend", this);

			int completion 	= queue.unload(params);
			Hashtable info = new Hashtable();
			info.put("ReturnCode","Success");
			info.put("Completion",""+completion);

			result.add(info);
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("unload", result);}
		return result;

	}

	public synchronized Object commit(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("commit");}

		Vector result      = new Vector();

		try {
			kxyIQueue queue = (kxyIQueue)getObjectRef(id);
			queue.commit();

			result.add("Success");
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("commit", result);}
		return result;

	}

	public synchronized Object rollback(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("rollback");}

		Vector result      = new Vector();


		try {
			kxyIQueue queue = (kxyIQueue)getObjectRef(id);
			queue.rollback();

			result.add("Success");
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("rollback", result);}
		return result;

	}

	public synchronized Object forward(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("forward");}

		Vector result      = new Vector();


		try {
			kxyIQueue queue = (kxyIQueue)getObjectRef(id);
			Hashtable params = (Hashtable)(v.get(0));
			Hashtable input = (Hashtable) (params.get("Messages"));
			Vector conns = null;
			Object obj = input.get("ConnId");


				if (obj instanceof Vector) {
					conns = (Vector)obj;
				} else {
					conns = new Vector();
					conns.add(obj);
				}
				kxyMessage array[] = new kxyMessage[conns.size()];
				for (int i=0;i<conns.size();i++) {
					array[i] = (kxyMessage)getObjectRef((String)(conns.get(i)));
				}
				params.put("Messages", array);

			int completion 	= queue.forward(params);
			Hashtable info = new Hashtable();
			info.put("ReturnCode","Success");
			info.put("Completion",""+completion);

			result.add(info);

		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("forward", result);}
		return result;

	}

	public synchronized Object copy(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("copy");}

		Vector result      = new Vector();


		try {
			kxyIQueue queue = (kxyIQueue)getObjectRef(id);
			Hashtable params = (Hashtable)(v.get(0));
			Hashtable input = (Hashtable) (params.get("Messages"));
			Vector conns = null;
			Object obj = input.get("ConnId");

				if (obj instanceof Vector) {
					conns = (Vector)obj;
				} else {
					conns = new Vector();
					conns.add(obj);
				}
				kxyMessage array[] = new kxyMessage[conns.size()];
				for (int i=0;i<conns.size();i++) {
					array[i] = (kxyMessage)getObjectRef((String)(conns.get(i)));
				}

			int completion 	= queue.copy(array);
			Hashtable info = new Hashtable();
			info.put("ReturnCode","Success");
			info.put("Completion",""+completion);

			result.add(info);

		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("copy", result);}
		return result;

	}

	public synchronized Object cut(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("cut");}

		Vector result      = new Vector();


		try {
			kxyIQueue queue = (kxyIQueue)getObjectRef(id);
			Hashtable params = (Hashtable)(v.get(0));
			Hashtable input = (Hashtable) (params.get("Messages"));
			Vector conns = null;
			Object obj = input.get("ConnId");

				if (obj instanceof Vector) {
					conns = (Vector)obj;
				} else {
					conns = new Vector();
					conns.add(obj);
				}
				kxyMessage array[] = new kxyMessage[conns.size()];
				for (int i=0;i<conns.size();i++) {
					String connId = (String)(conns.get(i));
					array[i] = (kxyMessage)getObjectRef(connId);
					removeObjectRef(connId);
				}

			int completion 	= queue.cut(array);
			Hashtable info = new Hashtable();
			info.put("ReturnCode","Success");
			info.put("Completion",""+completion);

			result.add(info);
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("cut", result);}
		return result;

	}

	public synchronized Object paste(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("paste");}

		kxyIQueue queue = null;
		Vector result	    = new Vector();
		Vector list      	= new Vector();
		int offset       = -1;

		try {
			queue = (kxyIQueue)getObjectRef(id);
			offset = peekedMessages(queue).size();
			Hashtable params = (Hashtable)(v.get(0));

			kxyMessage messages[] = queue.paste(params);
			for (int i=0; i<messages.length;i++) {
				if (i>=offset) {
					String id2 = addObjectRef(messages[i]);
					messages[i].m_remoteId = id2;
					messages[i].m_isNew = true;
				}
				Vector v2 = messages[i].encodeXML(true, messages[i].m_columnHeaderFilter, localQueue(queue));
				if (v2 != null)
					list.add(v2);
			}

			Hashtable info = new Hashtable();
			info.put("ReturnCode","Success");
			info.put("Completion",""+(list.size()-offset));

			result.add(info);
			result.add(list);
		}
		catch (Throwable e) {
			if (offset >= 0) {
				Vector msgs = peekedMessages(queue);
				for (int i=offset;i<msgs.size();i++) {
					String id2 = addObjectRef(msgs.get(i));
					((kxyMessage)(msgs.get(i))).m_remoteId = id2;
					((kxyMessage)(msgs.get(i))).m_isNew = true;
				}
			}
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("paste", result);}
		return result;

	}

	public synchronized Object update(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("update");}

		Vector result	= new Vector();

		try {
			kxyIQueue queue = (kxyIQueue)getObjectRef(id);
			kxyMessage msg = queue.decodeXML(v, this);
			String remoteId = msg.m_remoteId;
			if (remoteId != null) {
				kxyMessage msg1 = (kxyMessage)getObjectRef(remoteId);
				msg.updateControl(msg1, queue.getMDR(), localQueue(queue));
			}

			int completion 	= queue.update(msg);

			if (completion != 0) {
				if (remoteId != null) {
					replaceObjectRef(remoteId, msg);
				}
				if (queue instanceof kxyQueue) kxyServer.m_stderr.println("Buffer Size is  "+((kxyQueue)queue).getBufferSize());
				if (queue instanceof kxyQueue && ((kxyQueue)queue).getBufferSize() > 2 * kxyServer.m_maxRspSize) {
					kxyException e = kxyException.format("KXY_ERR_BUFFER_FULL");
					e.m_partialCompletion = "1";
					throw e;
				}
			}

			Hashtable info = new Hashtable();
			info.put("ReturnCode","Success");
			info.put("Completion",""+completion);

			result.add(info);
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("update", result);}
		return result;

	}

	public synchronized Object read(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("read");}

		Vector result	    = new Vector();
		Vector conns           = null;
		kxyMessage array[]		= null;

		try {
			kxyIQueue queue = (kxyIQueue)getObjectRef(id);
			Hashtable params = (Hashtable)(v.get(0));
			Hashtable input = (Hashtable) (params.get("Messages"));
			Object obj = input.get("ConnId");

			if (obj instanceof Vector) {
				conns = (Vector)obj;
			} else {
				conns = new Vector();
				conns.add(obj);
			}
			array = new kxyMessage[conns.size()];
			for (int i=0;i<conns.size();i++) {
				String connId = (String)(conns.get(i));
				array[i] = (kxyMessage)getObjectRef(connId);
			}

			int completion 	= queue.read(array);

			for (int i=0;i<conns.size();i++) {
				if (array[i].m_pendingStatus.equalsIgnoreCase("DEL")) {
					removeObjectRef(array[i].m_remoteId);
				}
			}
			Hashtable info = new Hashtable();
			info.put("ReturnCode","Success");
			info.put("Completion",""+completion);

			result.add(info);
		}
		catch (Throwable e) {
			if (conns != null && array != null) {
				for (int i=0;i<conns.size();i++) {
					// messages after a failed lookup were never resolved
					if (array[i] != null && array[i].m_pendingStatus.equalsIgnoreCase("DEL")) {
						removeObjectRef(array[i].m_remoteId);
					}
				}
			}
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("read", result);}
		return result;

	}

	public synchronized Object write(String id, Vector v) 
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("write");}

		Vector result	= new Vector();
		String  msgId   = null;

		try {
			kxyIQueue queue = (kxyIQueue)getObjectRef(id);
			kxyMessage msg = queue.decodeXML(v, this);

			if (queue instanceof kxyQueue) ((kxyQueue)queue).m_cursor = ((kxyQueue)queue).m_peekedMessages.size();
			queue.write(msg);
			if (queue instanceof kxyQueue) ((kxyQueue)queue).m_cursor = ((kxyQueue)queue).m_peekedMessages.size();

			msgId = addObjectRef(msg);
			msg.m_remoteId = msgId;
			if (queue instanceof kxyQueue) msg.m_peeked   = ((kxyQueue)queue).getNextMessageSequenceNumber();
			msg.m_isNew   = true;

			if (queue instanceof kxyQueue && ((kxyQueue)queue).getBufferSize() > 2 * kxyServer.m_maxRspSize) {
				kxyException e = kxyException.format("KXY_ERR_BUFFER_FULL");
				e.m_partialCompletion = "1";
				throw e;
			}

			Hashtable info = new Hashtable();
			info.put("ReturnCode","Success");
			info.put("Completion","1");

			result.add(info);
			result.add(msgId);
		}
		catch (Throwable e) {
			result.add("Exception");
			result.add(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitObject("write", result);}
		return result;

	}
    /**
			MQ Specific Functions
    **/


	public synchronized Vector checkMQResource(kxyXML request)
			throws kxyException
		{
				if (m_Ras1.isOn()) {m_Ras1.Entry("checkMQResource");}

				Vector result = new Vector();

				try {
				if (request.m_operation.equals("CreateConnection") &&
					 kxyServer.m_platform.equalsIgnoreCase("UNIX")) {

					Hashtable params = (Hashtable)(request.m_params.get(0));

					if (params != null) {
						String type = (String)(params.get("MessagingType"));
						if (type != null && type.equals("MQSeries")) {
							if (params.get("ClientConnection")==null) {
								String qm = (String)params.get("Resource");
								if (qm == null) {qm="";}

								if (m_MQResources.size() == 0) {
									m_MQResources.put(qm, ""+kxyServer.m_port);
								} else {
									Process p = (Process)(m_Processes.get(qm));
									if (p!= null) {
										try {
											p.exitValue();
											m_Processes.remove(qm);
											m_MQResources.remove(qm);
										} catch (IllegalThreadStateException e) {
										}
									}
									String port = (String)(m_MQResources.get(qm));
									if (port != null) {
										int port2 = Integer.parseInt(port);
										if (port2 != kxyServer.m_port) {
											kxyException e = kxyException.format("KXY_ERR_QM_CONNECT",""+port2, qm);
											e.m_completionCode = "2";
											e.m_reasonCode     = "2103";
											e.m_errorMessage   = kxyException.getErrorMessage(2103);
											e.m_newPort        = ""+port2;

											result.add("Exception");
											result.add(e);
										}
									} else {
										if (kxyServer.m_mainPort == kxyServer.m_port) {
											m_lastPort++;
											launchSecondProcess(qm);
											m_MQResources.put(qm,""+m_lastPort);
											kxyException e = kxyException.format("KXY_ERR_QM_CONNECT",""+m_lastPort, qm);
											e.m_completionCode = "2";
											e.m_reasonCode = "2103";
											e.m_errorMessage = kxyException.getErrorMessage(2103);
											e.m_newPort = ""+m_lastPort;

											result.add("Exception");
											result.add(e);
										} else {
												result.add("Exception");
												result.add(kxyException.format("KXY_ERR_QM_TRY",""+kxyServer.m_mainPort, qm));
										}
									}
								}
							}
						}
					}
				}
			}
			catch (Throwable e) {
				throw kxyException.fill(e);
			}

			if (m_Ras1.isOn()) {m_Ras1.ExitObject("checkMQResource", result);}
			return result;
				}


		public synchronized void launchSecondProcess(String ResourceName)
			throws kxyException
		{
				if (m_Ras1.isOn()) {m_Ras1.Entry("launchSecondProcess");}

				boolean triedOnce = false;
				try {
				while (!triedOnce) {

					if(kxyServer.m_trace) {
						kxyServer.m_stderr.println("Launching the second process: <java com.rallanix.messages.kxy.kxyServer  -f " + kxyServer.m_file + " -port " + m_lastPort+ " -qm "+ResourceName+">");
					}
					
					java.util.List<String> cmd = new java.util.ArrayList<String>();
					cmd.add("java");
					cmd.addAll(java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments());
					cmd.add("com.rallanix.messages.kxy.kxyServer");
					cmd.add("-f");
					cmd.add("" + kxyServer.m_file);
					cmd.add("-port");
					cmd.add("" + m_lastPort);
					cmd.add("-qm");
					if (ResourceName.length() > 0) {
						cmd.add(ResourceName);
					}
					Process p = Runtime.getRuntime().exec(cmd.toArray(new String[0]));
					m_Processes.put(ResourceName,p);
					int len = 0;
					String output = "";
					String key = "The server was started on port <";

					InputStream is = p.getErrorStream();
					len = is.available();
					if(len == 0){
						len =1;
					}
					byte b[] = new byte[len];

					for(len = is.read(b); len != -1; len = is.read(b)) {



						String str = new String(b);
						if(kxyServer.m_trace) {
							kxyServer.m_stderr.print(str);
						}
						output += str;

						int from, end;
						if ((from = output.indexOf(key)) != -1) {
							output = output.substring(from);
							if ((end= output.indexOf('>')) != -1) {
								m_lastPort = Integer.parseInt(output.substring((output.indexOf('<')+1),end));

								if(kxyServer.m_trace) {
									kxyServer.m_stderr.println("The second server was started successfully on port: " + m_lastPort);
								}
								triedOnce = true;
								Thread drainer = new Thread(() -> {
									try {
										byte[] buf = new byte[4096];
										while (is.read(buf) != -1) {
										}
										is.close();
									} catch (java.io.IOException ex) {
									}
								});
								drainer.setDaemon(true);
								drainer.start();
								break;
							}
						}

						len = is.available();

						if(len == 0)
							len = 1;
						b = new byte[len];
					}
					if (!triedOnce) {
						is.close();
						throw new java.io.IOException("The second server did not report its port");
					}
				}

			}
				catch (Throwable e) {
					throw kxyException.fill(e);
				}

				if (m_Ras1.isOn()) {m_Ras1.ExitVoid("launchSecondProcess");}

				return;
			}


	/**
		Tool Methods
	**/


	public synchronized void validateCookies() throws kxyException {
		if (m_Ras1.isOn()) {m_Ras1.Entry("validateCookies");}

		long now        = System.currentTimeMillis();


		try {
			Enumeration cook = m_cookies.keys();
			while (cook.hasMoreElements()) {
				Object obj = cook.nextElement();
				long cookTime = ((Long)((Hashtable)m_cookies.get(obj)).get("StartTime")).longValue();

				if ((now - cookTime) > kxyCookieWatcher.m_lifeTime) {
					m_cookies.remove(obj);
				}
			}
		} catch (Throwable e) {
			throw kxyException.fill(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitVoid("validateCookies");}
		return;
	}

	public synchronized String newCookie(String site, Hashtable args) throws kxyException {
		if (m_Ras1.isOn()) {m_Ras1.Entry("newCookie");}

		long startTime   = System.currentTimeMillis();
		Hashtable table = new Hashtable();
		String cookie = null;

		try {
			cookie = site+"_"+Long.toHexString(m_cookieRandom.nextLong())
				+Long.toHexString(m_cookieRandom.nextLong())+"_"+startTime;
			table.put("StartTime", new Long(startTime));
			table.put("Session",   args);
			m_cookies.put(cookie, table);
			wait(1);
		} catch (Throwable e) {
			throw kxyException.fill(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitString("newCookie", cookie);}
		return cookie;
	}

	public synchronized long checkProcess(boolean check)
		throws kxyException
	{
		if (m_Ras1.isOn()) {m_Ras1.Entry("checkProcess");}

		long nextCheck = kxyServer.m_idle;
		boolean holdOperation = false;

		try {
			if (check) {
				if(kxyServer.m_trace) {
					kxyServer.m_stderr.println("Checking access time: "+new Date());
				}
				Enumeration backends = m_handler.keys();

				while (backends.hasMoreElements()) {
					Object backObj = backends.nextElement();
					kxyRPCBackend backend = (kxyRPCBackend)getFromTable(m_handler, backObj);
					if (backend.m_hold) {
						if(kxyServer.m_trace) {
							kxyServer.m_stderr.println("Hold operation");
						}
						holdOperation = true;
						break;
					}
				}

				if (!holdOperation) {
					long delay = System.currentTimeMillis() - m_lastAccessTime;
					if (delay >= kxyServer.m_idle ) {
						kxyServer.m_stderr.println("Exiting secondary process: "+new Date());
						System.exit(1);
					}
					nextCheck = kxyServer.m_idle - delay;
					if (kxyServer.m_trace) {
						long minutes = (nextCheck)/(60*1000) + 1;
						if(kxyServer.m_trace) {
							kxyServer.m_stderr.println("Next checking after: "+minutes+" minutes");
						}
					}
				}
			} else {
				if(kxyServer.m_trace) {
					kxyServer.m_stderr.println("Reseting access time: "+new Date());
				}
				m_lastAccessTime = System.currentTimeMillis();
			}
		} catch (Throwable e) {
			throw kxyException.fill(e);
		}

		if (m_Ras1.isOn()) {m_Ras1.ExitLong("checkProcess", nextCheck);}
		return nextCheck;
	}

}
