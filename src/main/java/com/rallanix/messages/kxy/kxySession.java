/*
 * Holds one user's editing session and sends each request to one of two places. In local mode it
 * works on files, queue managers and the dictionary store. When the constructor built a remote
 * client, it forwards the request to a server through kxyClient.execute under an operation name.
 * The constructor makes that choice once through m_client, validates the user id, logs in locally,
 * and derives the global and per-user profile.xml paths that the profile, filter and variant
 * methods later read and rewrite. Backend connections collect in m_connections through
 * createConnection and are released by close. Static helpers read and write profile XML and
 * message records, and run shell commands to test group membership for client connection access
 * lists.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmEncoding;
import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.roma.kxmspi.KxmSpi;
import com.rallanix.trace.ras1.RAS1Trace;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class kxySession {
	/**
	 * Entry and exit are traced only when tracing is on, and the exit trace is reached only when
	 * the method finishes without throwing.
	 */
	private static RAS1Trace m_Ras1     = new RAS1Trace("kxySession");
	/**
	 * Characters that validateUID rejects in a user id on Windows; on that platform the id is also
	 * limited to 20 characters.
	 */
	public static String     m_windowsInvalid = "\"/[]:;|=,+*?<>";
	/**
	 * Characters that validateUID rejects in a user id on every platform other than Windows.
	 */
	public static String     m_unixInvalid = ":\"#,=\\/?'`";
	
	public String   m_uid;
	public String   m_password;
	/**
	 * Full path of the shared profile.xml under kxyServer.m_profilePath, read and rewritten by the
	 * global profile methods.
	 */
	public String   m_globalProfile;
	/**
	 * Path of this user's profile.xml under Users/<uid>; readXML creates it with an empty skeleton
	 * on first read.
	 */
	public String   m_userProfile;
	/**
	 * Temporary file in the profile bin directory; close deletes it, and it is also scheduled for
	 * deletion when the JVM exits.
	 */
	public File     m_tempFile;
	public String   m_type = "All";
	/**
	 * Compared in createConnection to decide whether to clear the clipboard; the constructor sets
	 * it to null.
	 */
	public String   m_lastOpenedConnectionType;
	/**
	 * Null in local mode. When set, every method that tests it forwards its request to the remote
	 * server instead of working locally.
	 */
	public kxyClient m_client;
	/**
	 * Messages last stored by setClipboard, which replaces the Vector rather than appending to it.
	 */
	public Vector   m_clipboard;
	/**
	 * Backend connections opened through createConnection, oldest first. getOpenConnection returns
	 * element 0, and close drains the list.
	 */
	public Vector m_connections;
	
	/**
	 * UserId and Password are required. A ConnectionType of "remote" builds a client for Hostname
	 * and Port, defaulting to localhost and 8080, and skips the local login. Every failure,
	 * including a missing key or a non-numeric Port, is rethrown through kxyException.fill.
	 */
	public kxySession(Hashtable properties) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.EntryConstructor(this);
		}
		String hostname = "localhost";
		int port = 8080;
		kxyServer.m_stderr.println("kxySession(Hashtable properties) constructor");
		try {
			// The temp file is created in the bin directory under the profile path, so that
			// directory must already exist; otherwise createTempFile fails and the session is not
			// built.
			m_tempFile = File.createTempFile("PEM",null,new File(kxyServer.m_profilePath+"/bin"));
			kxyServer.m_stderr.println("File.createTempFile('PEM',null,File("+kxyServer.m_profilePath+"/bin)");
			m_tempFile.deleteOnExit();
			kxyEdit.init();
			m_client = null;
			m_connections = new Vector();
			m_clipboard = new Vector();
			m_lastOpenedConnectionType = null;
			
			// A null table, and each missing required key below, raises KXY_ERR_NULL.
			if (properties == null) {
				throw kxyException.format("KXY_ERR_NULL");
			}
			m_uid = (String) properties.get("UserId");
			if (m_uid == null) {
				throw kxyException.format("KXY_ERR_NULL");
			}
			validateUID();
			m_password = (String) properties.get("Password");
			if (m_password == null) {
				throw kxyException.format("KXY_ERR_NULL");
			}
			String connectionType = (String) properties.get("ConnectionType");
			// Any other or missing ConnectionType gives a local session.
			if (connectionType != null && connectionType.equalsIgnoreCase("remote")) {
				String hname = (String) properties.get("Hostname");
				if (hname != null) {
					hostname = hname;
				}
				String hport = (String) properties.get("Port");
				if (hport != null) {
					// A Port that is not a number throws NumberFormatException, which the catch
					// below wraps.
					port = Integer.parseInt(hport);
				}
				m_client = new kxyClient(hostname,port,this);
			}
			else {
				if (kxyServer.m_platform.equalsIgnoreCase("WINDOWS")) {
					String domainName = null;
					String userName = null;
					boolean hasDomain = false;
					int indice = m_uid.indexOf('\\');
					if (indice > 0) {
						hasDomain = true;
					}
					if (hasDomain) {
						domainName = m_uid.substring(0,indice);
						userName = m_uid.substring(indice+1,m_uid.length());
						m_uid = userName+"@"+domainName;
					}
				}
				
				// A local session must pass this credential check, and its reason text is carried
				// in KXY_ERR_LOGIN.
				kxyUIDValidate validate = new kxyUIDValidate();
				if (!validate.validate(m_uid,m_password)) {
					throw kxyException.format("KXY_ERR_LOGIN",validate.m_reason);
				}
				// The per-user messages directory is created on first login. On Unix its clipboard
				// subdirectory is created as well, which is where deleteUnixClipboardFile looks
				// for PEM.pmu.
				String userPath = kxyServer.m_profilePath
				+File.separator
				+"Users"
				+File.separator
				+m_uid
				+File.separator
				+"messages";
				if (kxyServer.m_platform.equalsIgnoreCase("UNIX")) {
					userPath += File.separator
					+"clipboard";
				}
				File messagesDir = new File(userPath);
				if (!messagesDir.exists() && !messagesDir.mkdirs()) {
					throw kxyException.format("KXY_ERR_MKDIR",userPath);
				}
			}
			// Both profile paths are set in local and remote mode, but only local-mode code reads
			// them.
			m_globalProfile = kxyServer.m_profilePath
			+File.separator
			+"profile.xml";
			m_userProfile = kxyServer.m_profilePath
			+File.separator
			+"Users"
			+File.separator
			+m_uid
			+File.separator
			+"profile.xml";
		}
		catch (Throwable t) {
			// Any Throwable, including the kxyExceptions thrown above, passes through
			// kxyException.fill, so callers see a single exception type.
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitConstructor();
		}
	}
	
	public synchronized boolean removeConnection(Object connection) {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("removeConnection(Object)");
		}
		// Returns false when the object was not in the list.
		boolean result = m_connections.remove(connection);
		
		if (m_Ras1.isOn()) {
			m_Ras1.ExitBoolean("removeConnection(Object)",result);
		}
		return result;
	}
	
	/**
	 * Returns the oldest registered connection, or null when none is open; close calls it
	 * repeatedly to drain the list.
	 */
	public synchronized kxyIBackendConnection getOpenConnection() {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("getOpenConnection()");
		}
		kxyIBackendConnection result = null;
		if (m_connections.size()>0) {
			result = (kxyIBackendConnection) m_connections.get(0);
		}
		
		if (m_Ras1.isOn()) {
			m_Ras1.ExitObject("getOpenConnection()",result);
		}
		return result;
	}
	
	public synchronized void addConnection(Object connection) {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("addConnection");
		}
		m_connections.add(connection);
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("addConnection");
		}
	}
	
	/**
	 * MessagingType chooses "MQSeries" or "JMS"; any other value raises KXY_ERR_MSG_TYPE. In local
	 * mode the caller's Hashtable is changed: MessagingType is removed and this session is stored
	 * under Session before the connection constructor sees the table. The new connection is
	 * registered only after its constructor succeeds.
	 */
	public kxyIBackendConnection createConnection(Hashtable properties) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("createConnection");
		}
		kxyIBackendConnection connection = null;
		try {
			if (properties == null) {
				throw kxyException.format("KXY_ERR_NULL");
			}
			String type = (String) properties.get("MessagingType");
			if (type  == null) {
				throw kxyException.format("KXY_ERR_NULL");
			}
			// When the type differs from the last recorded one, the clipboard is replaced with an
			// empty Vector.
			if (m_lastOpenedConnectionType != null && !m_lastOpenedConnectionType.equals(type)) {
				m_clipboard = new Vector();
			}
			if (type.equals("MQSeries")) {
				if (m_client == null) {
					properties.remove("MessagingType");
					properties.put("Session",this);
					connection = new kxyMQSeriesConnection(properties);
				}
				else {
					// Remote connection classes receive the session itself and the properties with
					// MessagingType still present.
					connection = new kxyMQSeriesRemoteConnection(this,properties);
				}
			}
			else if (type.equals("JMS")) {
				if (m_client == null) {
					properties.remove("MessagingType");
					properties.put("Session",this);
					connection = new kxyJMSConnection(properties);
				}
				else {
					connection = new kxyJMSRemoteConnection(this,properties);	
				}
			}
			else {
				throw kxyException.format("KXY_ERR_MSG_TYPE",type);
			}

			addConnection(connection);
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitObject("createConnection",connection);
		}
		return connection;
	}
	
	/**
	 * Properties must not be null. The namespace falls back to kxyServer.m_MDR and then to ":".
	 */
	public String[] getFormats(Hashtable properties) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("getFormats");
		}
		String result[] = null;
		try {
			String namespace = (String) properties.get("Namespace");
			if (namespace == null) {
				namespace = kxyServer.m_MDR;
				if (namespace == null) {
					namespace = ":";
				}
			}
			if (m_client == null) {
				// This namespace yields "TextMessage" followed by the system formats, so two
				// system formats give an array of three. Every other namespace is listed by
				// KxmSpi.
				if (namespace.equalsIgnoreCase(":CandleInternal.MessageEditor")) {
					result	= new String[1+kxyMQSeriesMessage.m_systemFormats.size()];
					result[0] = "TextMessage";
					
					for (int i=0; i < kxyMQSeriesMessage.m_systemFormats.size(); i++) {
						result[i+1] = (String) kxyMQSeriesMessage.m_systemFormats.get(i);
					}
				}
				else {
					result = KxmSpi.getFormatList(namespace);
				}
				// Only the local list is sorted here; the remote list is returned in the order the
				// server sent it.
				kxyEdit.sort(result);
			}
			else {
				// A remote call wraps the properties in a one-element parameter Vector. A false
				// m_status turns the server's error into the thrown exception.
				Vector parms = new Vector();
				parms.add(properties);
				kxyXML xml = (kxyXML) m_client.execute("","ListFormats",parms);
				if (!xml.m_status) {
					throw kxyException.fill(xml.m_error);
				}
				// The server result is expected to be a Vector of strings, which is copied into an
				// array of the same size.
				Vector r = (Vector)xml.m_result;
				int size = r.size();
				result = new String[size];
				for (int i=0; i<size; i++) {
					result[i] = (String)r.get(i);
				}
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitObject("getFormats",result);
		}
		return result;
	}

	/**
	 * Local mode copies kxyServer.m_ccsid in its stored order and ignores properties; properties
	 * are only sent on the remote call.
	 */
	public String[] getMBCS(Hashtable properties) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("getMBCS");
		}
		String result[] = null;
		try {
			if (m_client == null) {
				result = new String[kxyServer.m_ccsid.size()];
				for (int i=0; i<result.length; i++) {
					result[i] = (String)kxyServer.m_ccsid.get(i);
				}
			}
			else {
				Vector parms = new Vector();
				parms.add(properties);
				kxyXML xml = (kxyXML) m_client.execute("","ListMBCS",parms);
				if (!xml.m_status) {
					throw kxyException.fill(xml.m_error);
				}
				Vector r = (Vector)xml.m_result;
				int size = r.size();
				result = new String[size];
				for (int i=0; i<size; i++) {
					result[i] = (String)r.get(i);
				}
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitObject("getMBCS",result);
		}
		return result;
	}
	
	/**
	 * Lists the backends of the given MessagingType as kxyBackendResource objects sorted by name.
	 * JMS resources are the Contexts.Context entries of the global profile, and MQSeries resources
	 * are queue managers found on disk. Any other type raises KXY_ERR_TYPE.
	 */
	public kxyBackendResource[] getResources(Hashtable properties) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("getResources");
		}
		Vector vResources = new Vector();
		FileReader filein = null;
		BufferedReader bfreader = null;
		kxyBackendResource result[] = null;
		try {
			if (properties == null) {
				throw kxyException.format("KXY_ERR_NULL");
			}
			String type = (String) properties.get("MessagingType");
			if (type == null) {
				throw kxyException.format("KXY_ERR_NULL");
			}
			if (m_client == null) {
				if (type.equals("JMS")) {
					// With create set, readXML first writes an empty global profile if none
					// exists, which yields no contexts.
					KxmMessage doc = new KxmMessage(readXML(m_globalProfile,true));
					KxmField contexts = doc.getField("Contexts.Context");
					Vector v = kxyXML.getElements(contexts);
					int size = v.size();
					for (int i=0;i<size;i++) {
						Hashtable ht = (Hashtable) v.get(i);
						vResources.add(new kxyBackendResource(ht));
					}
				}
				else if (type.equals("MQSeries")) {
					String QMGRSPath = kxyServer.m_QMGRS;
					String result2[] = null;
					// Windows lists the queue manager directory itself; other platforms read the
					// names from mqs.ini next to it.
					if (kxyServer.m_platform.equalsIgnoreCase("WINDOWS")) {
						result2 = new File(QMGRSPath).list();
					}
					else {
						result2 = readUnixQM(QMGRSPath);
					}
					// A null list, which File.list returns for a missing or unreadable directory,
					// yields no resources.
					if (result2 != null) {
						for (int i=0; i<result2.length; i++) {
							if (kxyServer.m_platform.equalsIgnoreCase("WINDOWS")) {
								// On Windows the "@system" entry and anything that is not a
								// directory are skipped.
								if (result2[i].equalsIgnoreCase("@system")) {
									continue;
								}
								File queueManager = new File(QMGRSPath + File.separator + result2[i]);
								if (!queueManager.isDirectory()) {
									continue;
								}
								try {
									// The name comes from the first line of
									// <dir>/Qmanager/Qmanager. Its first whitespace token is
									// taken, and only the text after the last NUL character in
									// that token is kept. If the file is missing or the token has
									// no NUL, the Throwable is swallowed and the directory name
									// stays as the resource name.
									filein = new FileReader(queueManager + "/Qmanager/Qmanager");
									bfreader = new BufferedReader(filein);
									String s = bfreader.readLine();								
									s = new StringTokenizer(s).nextToken();
									int index = s.lastIndexOf(0);
									if (index == -1) {
										throw new Throwable();
									}
									result2[i] = s.substring(index+1);
									filein.close();
									bfreader.close();
								}
								catch(Throwable t){
									try { 
										filein.close();
										bfreader.close();
									}
									catch (Throwable t2) { }
								}
							}
							// Every name, on either platform, has '!' replaced by '.' and '&' by
							// '/', so "QM!A&B" becomes "QM.A/B".
							result2[i] = result2[i].replace('!', '.');
							result2[i] = result2[i].replace('&','/');
							Hashtable p = new Hashtable();
							p.put("Name",result2[i]);
							vResources.add(new kxyBackendResource(p));
						}
					}
				}
				else {
					throw kxyException.format("KXY_ERR_TYPE",type);
				}
			}
			else {
				Vector parms = new Vector();
				parms.add(properties);
				kxyXML xml = (kxyXML) m_client.execute("","ListResources",parms);
				if (!xml.m_status) {
					throw kxyException.fill(xml.m_error);
				}
				// The server's Vector is used as it is and is sorted below, like the local one.
				vResources = (Vector)xml.m_result;
			}
			// The names and the vector both go to kxyEdit.sort, and the result array is then
			// copied from the vector in its resulting order.
			int size = vResources.size();
			String sKey[] = new String[size];
			for (int i=0; i < size; i++) {
				sKey[i] = ((kxyBackendResource)vResources.get(i)).getName();
			}
			kxyEdit.sort(sKey,vResources);
			
			result = new kxyBackendResource[size];
			for (int i=0; i < size; i++) {
				result[i] = (kxyBackendResource)vResources.get(i);
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitObject("getResources",result);
		}
		return result;
	}
	
	/**
	 * mqs.ini is looked for in the parent of the QMGRS path, so "a/b/qmgrs" gives "a/b/mqs.ini"; a
	 * path with no separator uses "mqs.ini" in the working directory. Each line exactly equal to
	 * "QueueManager:" makes the next line supply a name: the text after its first '='. For
	 * example, "   Name=QM1" gives "QM1", and a line with no '=' is taken whole.
	 */
	public String[] readUnixQM(String QMGRSPath) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("readUnixQM");
		}
		Vector vQM = new Vector();
		String mqsini = "mqs.ini";
		String result[] = null;
		try {
			int index = QMGRSPath.lastIndexOf(File.separator);
			if (index != -1) {
				mqsini = QMGRSPath.substring(0,index+1)+mqsini;
			}
			FileReader filein = new FileReader(mqsini);
			BufferedReader bfreader = new BufferedReader(filein);
			try {
				String s = null;
				while ((s=bfreader.readLine()) != null) {
					if (s.equals("QueueManager:")) {
						// If the stanza header is the last line, readLine returns null, and the
						// resulting exception is rethrown through kxyException.fill.
						s = bfreader.readLine();
						vQM.add(s.substring(s.indexOf("=")+1));
					}
				}
			}
			finally {
				filein.close();
				bfreader.close();
			}
			result = new String[vQM.size()];
			for (int i=0; i < vQM.size(); i++) {
				result[i] = (String) vQM.get(i);
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitObject("readUnixQM",result);
		}
		return result;
	}
	
	/**
	 * Replaces the entry under select in doc whose Name matches profile's where.Name with the
	 * where subtree of profile. A matching entry is emptied first. A new entry is appended only
	 * when the where node holds more than one field, so an entry sent with only its Name deletes
	 * the match. For example, a "Queue" node holding only Name "Q1" removes Q1 from Queues.Queue
	 * and adds nothing.
	 */
	public static void updateProfile(KxmField doc, KxmField profile, String select, String where) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("updateProfile");
		}
		try {
			String name = profile.getField(where+".Name").getString();
			// A present EditMsgExBytes changes kxyServer.m_EditMsgExBytes for the whole server,
			// not just this entry. A non-numeric value throws before doc is touched.
			if (!profile.getField(where+".EditMsgExBytes").isEmpty()) {
				String tmp = profile.getField(where+".EditMsgExBytes").getString();
				kxyServer.m_EditMsgExBytes = Integer.parseInt(tmp);
				kxyServer.m_stderr.println("EditMsgExBytes:\t"+tmp);
			}
			if (!kxyServer.enableSwitchDefaultModuleQueue) {
				
			}
			KxmField field = kxyXML.findField(doc,select,"Name",name);
			String DefaultModuleQueue = null;
			if (field != null) {
				// Unless switching the default module queue is enabled, the old entry's
				// DefaultModuleQueue is saved so that it is carried into the replacement.
				if (!kxyServer.enableSwitchDefaultModuleQueue) {
				KxmField dmq = field.findField("DefaultModuleQueue");
				if (!dmq.isEmpty()) {
					DefaultModuleQueue = dmq.getString();
				}
				}
				field.setEmpty();
			}
			if (profile.getField(where).getNumOfFields() > 1) {
				// at(size) addresses the slot after the last index of the select array, so the set
				// appends the new entry.
				int size = doc.getField(select).getArrayLen();
				if (!kxyServer.enableSwitchDefaultModuleQueue && DefaultModuleQueue != null) {
					// The saved value goes to profile's ClientConnection.DefaultModuleQueue, a
					// fixed path whatever where is.
					profile.getField("ClientConnection.DefaultModuleQueue").set(DefaultModuleQueue);
				}
				doc.getField(select).at(size).set(profile.getField(where));
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("updateProfile");
		}
	}
	
	/**
	 * Static and synchronized, so it shares the class lock with readXML, and profile file reads
	 * and writes from all sessions in this JVM run one at a time. The document is encoded as UTF-8
	 * bytes, turned back into a String and written through FileWriter, which overwrites the file.
	 */
	public static synchronized void writeXML(KxmMessage doc, String xmlFileName) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("writeXML");
		}
		try {
			FileWriter FileOutput = new FileWriter(xmlFileName);
			FileOutput.write(new String(doc.write(new KxmEncoding("UTF-8")),"UTF-8"));
			FileOutput.flush();
			FileOutput.close();
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("writeXML");
		}
	}
	
	/**
	 * The name of profile's first field chooses the target list. ClientConnection entries go to
	 * ClientConnections.ClientConnection, Defaults to Defaults.Context, and Context to
	 * Contexts.Context. For any other root nothing changes, but the file is still rewritten.
	 */
	public synchronized void updateGlobalProfile(KxmField profile) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("updateGlobalProfile");
		}
		try {
			if (m_client == null) {
				byte XML[] = readXML(m_globalProfile, true);
				KxmMessage doc = new KxmMessage(XML);
				String root = profile.getField(0).getName();
				if (root.equals("ClientConnection")) {
					profile.getField("ClientConnection.Name").getString();
					// With Host set, the connection's Name becomes the alias from getAlias or,
					// when there is none, host$resource$channel. For example, host "h1", resource
					// "R1" and channel "C1" give "h1$R1$C1". getAlias may also empty the old entry
					// in doc when the connection is renamed.
					if (!profile.getField("ClientConnection.Host").isEmpty()) {
						String alias = getAlias(profile,doc);
						if (alias == null) {
							String host = profile.getField("ClientConnection.Host").getString();
							String resource = profile.getField("ClientConnection.Resource").getString();
							String channel = profile.getField("ClientConnection.Channel").getString();
							profile.getField("ClientConnection.Name").set(host+"$"+resource+"$"+channel);
						}
						else {
							profile.getField("ClientConnection.Name").set(alias);						
						}
					}
					// A null admin list lets every user change client connections. Otherwise only
					// listed users may; others get KXY_ERR_OWNER and the file is not written.
					// Defaults and Context updates have no such check.
					if (kxyServer.m_admin == null || kxyServer.m_admin.contains(m_uid)) {
						updateProfile(doc,profile,"ClientConnections.ClientConnection","ClientConnection");
					}
					else {
						throw kxyException.format("KXY_ERR_OWNER");
					}
				}
				else if (root.equals("Defaults")) {
					updateProfile(doc,profile,"Defaults.Context","Context");				
				}
				else if (root.equals("Context")) {
					updateProfile(doc,profile,"Contexts.Context","Context");				
				}
				writeXML(doc, m_globalProfile);
			}
			else {
				Vector parms = new Vector();
				parms.add(profile);
				kxyXML xml = (kxyXML) m_client.execute("","UpdateGlobalProfile",parms);
				if (!xml.m_status) {
					throw kxyException.fill(xml.m_error);
				}
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("updateGlobalProfile");
		}
	}
	
	/**
	 * profile carries Type (the top-level section, MQSeries or JMS in the skeleton), Backend (a
	 * name) and Queue. A backend missing from that section is added at the end of its Backend
	 * array, with Name and Type set. An empty Queue empties the whole backend entry; otherwise
	 * updateProfile replaces or removes the named queue under Queues.Queue.
	 */
	public synchronized void updateUserProfile(KxmField profile) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("updateUserProfile");
		}
		try {
			if (m_client == null) {
				byte XML[] = readXML(m_userProfile, true);
				KxmMessage doc = new KxmMessage(XML);
				String type = profile.getField("Type").getString();
				String name = profile.getField("Backend").getString();
				KxmField field = kxyXML.findField(doc.getField(type),"Backend","Name",name);
				if (field == null) {
					KxmField array = doc.getField(type+".Backend");
					field = array.at(array.getArrayLen());
					field.getField("Name").set(name);
					field.getField("Type").set(profile.getField("Type").getString());
				}
				if (profile.getField("Queue").isEmpty()) {
					field.setEmpty();
				}
				else {
					updateProfile(field,profile,"Queues.Queue","Queue");
				}
				writeXML(doc, m_userProfile);
			}
			else {
				Vector parms = new Vector();
				parms.add(profile);
				kxyXML xml = (kxyXML) m_client.execute("","UpdateUserProfile",parms);
				if (!xml.m_status) {
					throw kxyException.fill(xml.m_error);
				}
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("updateUserProfile");
		}
	}
	
	/**
	 * Takes the result of getProfile and adjusts it for the caller. For a non-admin, MQAdminUser
	 * values are masked, and when kxyServer.m_accessListRequired is set, connections whose
	 * AccessList does not admit the user are removed. With no admin list, every user counts as an
	 * admin.
	 */
	public synchronized String getGlobalProfile(Hashtable properties) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("getGlobalProfile");
		}
		String xml = null;
		try {
			xml = getProfile("GetGlobalProfile",m_globalProfile, properties);
			KxmMessage doc = new KxmMessage(xml.getBytes());
			if (kxyServer.m_admin != null && !kxyServer.m_admin.contains(m_uid)) {
				hideClientConnectionsProperties(doc.getField("ClientConnections").getField("ClientConnection"));
			}
			if (kxyServer.m_accessListRequired && kxyServer.m_admin != null && !kxyServer.m_admin.contains(m_uid)) {
				hideClientConnections(doc.getField("ClientConnections").getField("ClientConnection"));
			}
			// sortClientConnections returns null when there are no client connections. The XML
			// then goes back as getProfile produced it, without the AdminCredentials and
			// SwitchDefaultModuleQueue flags set below.
			KxmMessage rets = sortClientConnections(doc.getField("ClientConnections").getField("ClientConnection"));
			if (rets != null) {
				doc.getField("ClientConnections").set(rets);
				if (kxyServer.m_admin != null && !kxyServer.m_admin.contains(m_uid)) {
					doc.getField("AdminCredentials").set("No");
				} else {
					doc.getField("AdminCredentials").set("Yes");
				}
				if (kxyServer.enableSwitchDefaultModuleQueue) {
					doc.getField("SwitchDefaultModuleQueue").set("Yes");
				}
				else {
					doc.getField("SwitchDefaultModuleQueue").set("No");
				}
				xml = new String(doc.write());
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitString("getGlobalProfile",xml);
		}
		return xml;
	}
	
	/**
	 * Returns the metadata XML of one format named by Name, optionally narrowed by a stored column
	 * filter. A name starting with ':' carries its namespace and is split at the last ':'.
	 * ":A.B:Fmt" splits at index 4 into namespace ":A.B" and format "Fmt", while ":Fmt" gives
	 * namespace "" and format "Fmt". Otherwise Namespace is used; if it is absent, MQMD and JMSMD
	 * get an internal namespace and other formats get kxyServer.m_MDR, then "".
	 */
	public String getFormatMetadata(Hashtable properties)  throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("getFormatMetadata");
		}
		String result = null;
		try {
			if (m_client == null) {
				String filter = null;
				String namespace = null;
				String format = (String) properties.get("Name");
				if (format == null) {
					throw kxyException.format("KXY_ERR_NULL");
				}
				if (format.startsWith(":")) {
					int index = format.lastIndexOf(":");
					if (index == 0) {
						namespace = "";
						format = format.substring(1);
					}
					else {
						namespace = format.substring(0,index);
						format = format.substring(index+1);
					}
				}
				else {
					namespace = (String) properties.get("Namespace");
					if (namespace == null) {
						if (format.equalsIgnoreCase("MQMD") || format.equalsIgnoreCase("JMSMD")) {
							namespace = ":CandleInternal.MessageEditor";
						}
						else {
							namespace = kxyServer.m_MDR;
						}
						if (namespace == null) {
							namespace = "";
						}
					}
				}
				String filtername = (String) properties.get("Filter");
				// A named filter must exist, be of type column, and be defined for exactly this
				// namespace:format pair, ignoring case; otherwise KXY_ERR_FILTER is raised. Its
				// expression later narrows the properties through kxyEdit.getMDRProperties.
				if (filtername != null) {
					Hashtable ht = new Hashtable();
					ht.put("Name",filtername);
					KxmMessage doc = kxyDS.getFilters(ht);
					KxmField field = doc.getField(filtername);
					if (field.isEmpty() || !field.getField("@Type").getString().equalsIgnoreCase("column") || 
						!field.getField("@Format").getString().equalsIgnoreCase(namespace+":"+format)) {
						throw kxyException.format("KXY_ERR_FILTER",namespace);
					}
					filter = field.getField("@Expr").getString();
				}

				KxmMessage doc = new kxySkeleton().getMDRProperties(namespace+":"+format);
				// For MQMD, the characterSet default follows the first open connection when that
				// is a local MQSeries connection: its CCSID, or the fixed value 500 when its
				// m_platform is 1.
				if (m_connections.size()>0) {
					if (format.equalsIgnoreCase("MQMD")) {
						Object temp = m_connections.get(0);
						if (temp instanceof kxyMQSeriesConnection) {
							if (((kxyMQSeriesConnection)temp).m_platform != 1) {
								doc.getField("characterSet").getField("@Default").set(""+((kxyMQSeriesConnection)temp).m_CCSID);
							}
							else {
								doc.getField("characterSet").getField("@Default").set("500");
							}
						}
					}
				}
				if (filter != null) {
					doc = kxyEdit.getMDRProperties(doc,filter);
				}
				// MQMD and JMSMD property lists are sorted before they are written.
				if (format.equalsIgnoreCase("MQMD") || format.equalsIgnoreCase("JMSMD")) {
					doc = kxyXML.sort(doc);
				}
				result = kxyXML.writeStringPrsp(doc);
			}
			else {
				Vector parms = new Vector();
				parms.add(properties);
				kxyXML xml = (kxyXML) m_client.execute("","GetMetadata",parms);
				if (!xml.m_status) {
					throw kxyException.fill(xml.m_error);
				}
				result = (String) xml.m_result;
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitString("getFormatMetadata",result);
		}
		return result;
	}
	
	/**
	 * Local mode stamps the caller's properties with this user as Owner before the dictionary
	 * check.
	 */
	public synchronized KxmMessage validateDictionary(Hashtable properties) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("validateDictionary");
		}
		KxmMessage result = null;
		try {
			if (m_client == null) {
				properties.put("Owner",m_uid);
				result = kxyDS.validateDictionary(properties);
			}
			else {
				Vector parms = new Vector();
				parms.add(properties);
				kxyXML xml = (kxyXML) m_client.execute("","ValidateDictionary",parms);
				if (!xml.m_status) {
					throw kxyException.fill(xml.m_error);
				}
				result = (KxmMessage) xml.m_result;
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitObject("validateDictionary",result);
		}
		return result;
	}
	
	/**
	 * Passes the query to kxyDS locally or to the server remotely. The result has one field per
	 * filter name, which is how the other filter methods read it.
	 */
	public synchronized KxmMessage getFilters(Hashtable properties) throws kxyException{
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("getFilters");
		}
		KxmMessage result = null;
		try {
			if (m_client == null) {
				result = kxyDS.getFilters(properties);
			}
			else {
				Vector parms = new Vector();
				parms.add(properties);
				kxyXML xml = (kxyXML) m_client.execute("","GetFilters",parms);
				if (!xml.m_status) {
					throw kxyException.fill(xml.m_error);
				}
				result = (KxmMessage) xml.m_result;
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitObject("getFilters",result);
		}
		return result;
	}
	
	/**
	 * Local mode rejects a name that kxyDS already holds with KXY_ERR_OBJ_EXISTS, then records
	 * this user as Owner in the caller's properties.
	 */
	public synchronized void addFilter(Hashtable properties) throws kxyException{
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("addFilter");
		}
		try {
			if (m_client == null) {
				String name = (String) properties.get("Name");
				if (name == null) {
					throw kxyException.format("KXY_ERR_NULL");
				}
				Hashtable ht = new Hashtable();
				ht.put("Name",name);
				KxmMessage doc = kxyDS.getFilters(ht);
				KxmField field = doc.getField(name);
				if (!field.isEmpty()) {
					throw kxyException.format("KXY_ERR_OBJ_EXISTS",name);
				}
				properties.put("Owner",m_uid);
				kxyDS.addFilter(properties);
			}
			else {
				Vector parms = new Vector();
				parms.add(properties);
				kxyXML xml = (kxyXML) m_client.execute("","AddFilter",parms);
				if (!xml.m_status) {
					throw kxyException.fill(xml.m_error);
				}
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("addFilter");
		}
	}
	
	/**
	 * Only the owner may change a filter, compared with this user id ignoring case; a missing
	 * filter raises KXY_ERR_OBJ_NONE. The stored definition is passed as Old in the form
	 * name=version;valid;owner;type;selector;format;expr. The owner slot is filled from m_uid,
	 * which matches the stored owner except perhaps in case.
	 */
	public synchronized void updateFilter(Hashtable properties) throws kxyException{
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("updateFilter");
		}
		try {
			if (m_client == null) {
				String name = (String) properties.get("Name");
				if (name == null) {
					throw kxyException.format("KXY_ERR_NULL");
				}
				Hashtable ht = new Hashtable();
				ht.put("Name",name);
				KxmMessage result = kxyDS.getFilters(ht);
				KxmField field = result.getField(name);
				if (field.isEmpty()) {
					throw kxyException.format("KXY_ERR_OBJ_NONE",name);
				}
				String owner = field.getField("@Owner").getString();
				if (!m_uid.equalsIgnoreCase(owner)) {
					throw kxyException.format("KXY_ERR_OWNER");
				}
				properties.put("Owner",m_uid);
				properties.put("Old",name+"="
									+field.getField("@Version").getString()+";"
									+field.getField("@Valid").getString()+";"
									+m_uid+";"
									+field.getField("@Type").getString()+";"
									+field.getField("@Selector").getString()+";"
									+field.getField("@Format").getString()+";"
									+field.getField("@Expr").getString());
				kxyDS.updateFilter(properties);
			}
			else {
				Vector parms = new Vector();
				parms.add(properties);
				kxyXML xml = (kxyXML) m_client.execute("","UpdateFilter",parms);
				if (!xml.m_status) {
					throw kxyException.fill(xml.m_error);
				}
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("updateFilter");
		}		
	}
	
	/**
	 * Uses the same lookup, owner check and Old string as updateFilter, then deletes through
	 * kxyDS.
	 */
	public synchronized void deleteFilter(Hashtable properties) throws kxyException{
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("deleteFilter");
		}
		try {
			if (m_client == null) {
				String name = (String) properties.get("Name");
				if (name == null) {
					throw kxyException.format("KXY_ERR_NULL");
				}
				Hashtable ht = new Hashtable();
				ht.put("Name",name);
				KxmMessage result = kxyDS.getFilters(ht);
				KxmField field = result.getField(name);
				if (field.isEmpty()) {
					throw kxyException.format("KXY_ERR_OBJ_NONE",name);
				}
				String owner = field.getField("@Owner").getString();
				if (!m_uid.equalsIgnoreCase(owner)) {
					throw kxyException.format("KXY_ERR_OWNER");
				}
				properties.put("Owner",m_uid);
				properties.put("Old",name+"="
									+field.getField("@Version").getString()+";"
					                +field.getField("@Valid").getString()+";"
					                +m_uid+";"
					                +field.getField("@Type").getString()+";"
					                +field.getField("@Selector").getString()+";"
					                +field.getField("@Format").getString()+";"
					                +field.getField("@Expr").getString());
				kxyDS.deleteFilter(properties);
			}
			else {
				Vector parms = new Vector();
				parms.add(properties);
				kxyXML xml = (kxyXML) m_client.execute("","DeleteFilter",parms);
				if (!xml.m_status) {
					throw kxyException.fill(xml.m_error);
				}
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("deleteFilter");
		}
	}
	
	/**
	 * With empty properties the whole user profile comes back, with the per-user additions made in
	 * getProfile.
	 */
	public synchronized String getUserProfile(Hashtable properties) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("getUserProfile");
		}
		String xml = null;
		try {
			xml = getProfile("GetUserProfile",m_userProfile, properties);
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitString("getUserProfile",xml);
		}
		return xml;
	}
	
	/**
	 * profileType is the path of the file to read. Non-empty properties select a fragment wrapped
	 * in a new root, GlobalProfile or UserProfile; empty properties return the whole file. Remote
	 * mode forwards operation unchanged, so it must be an operation name the server knows.
	 */
	public String getProfile(String operation, String profileType, Hashtable properties) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("getProfile");
		}
		String xmlResults = null;
		String query = null;
		String root = null;
		KxmField element = null;
		try {
			if (m_client == null) {
				byte XML[] = readXML(profileType, true);
				if (!properties.isEmpty()) {
					KxmMessage doc = new KxmMessage(XML);
					if (operation.equals("GetGlobalProfile")) {
						root = "GlobalProfile";
						// Global fragments are chosen by Type: Style, ClientConnections, Defaults
						// or Contexts. Any other or missing Type leaves element null and returns
						// an empty root.
						String type = (String) properties.get("Type");
						if (type != null) {
							if (type.equals("Style")) {
								element = kxyXML.findField(doc,"Style",null,null);
								query = "Style";
							}
							else if (type.equals("ClientConnections")) {
								element = kxyXML.findField(doc,"ClientConnections",null,null);
								query = "ClientConnections";
							}
							else if (type.equals("Defaults")) {
								element = kxyXML.findField(doc,"Defaults",null,null);
								query = "Defaults";
							}
							else if (type.equals("Contexts")) {
								element = kxyXML.findField(doc,"Contexts",null,null);
								query = "Contexts";
							}
						}
					}
					else if (operation.equals("GetUserProfile")) {
						root = "UserProfile";
						String type = (String) properties.get("Type");
						// A user fragment starts from the Type section. Backend narrows it to that
						// backend, and Queue, used only when the backend exists, narrows it to
						// that queue. Without Backend, query stays null and the section itself is
						// set into the root.
						element = doc.getField(type);
						if (properties.containsKey("Backend")) {
							element = kxyXML.findField(element,"Backend","Name",(String) properties.get("Backend"));
							query = "Backend";
							if (element != null && properties.containsKey("Queue")) {
								element = kxyXML.findField(element,"Queues.Queue","Name",(String) properties.get("Queue"));
								query = "Backend.Queues.Queue";
							}
						}
					}
					KxmMessage results = kxyXML.createXml(root);
					// A Backend or Queue name that is not found leaves element null, so the reply
					// is an empty root element.
					if (element != null) {
						if (query != null) {
							results.getField(query).set(element);
						}
						else {
							results.set(element);
						}
					}
					xmlResults = kxyXML.writeStringPrsp(results);
				}
				else {

				  	// Reading a whole profile, global or user, also resets the server-wide queue
				  	// name filter settings from MQSeries.QueueNameFilter, trimmed. An absent entry
				  	// sets the matching setting to null.
				  	KxmMessage doc = new KxmMessage(XML);
					KxmField qfilter = doc.getField("MQSeries.QueueNameFilter.QueueNameMask");
					if (!qfilter.isEmpty()) {
						kxyServer.queueNameMask = qfilter.getString().trim();
					}
					else {
						kxyServer.queueNameMask = null;
					}
					qfilter = doc.getField("MQSeries.QueueNameFilter.QueueNameRelation");
					if (!qfilter.isEmpty()) {
						kxyServer.queueNameRelation = qfilter.getString().trim();
					}
					else {
						kxyServer.queueNameRelation = null;
					}
					qfilter = doc.getField("MQSeries.QueueNameFilter.QueueNameList");
					if (!qfilter.isEmpty()) {
						kxyServer.queueNameList = qfilter.getString().trim();
					}
					else {
						kxyServer.queueNameList = null;
					}
					if (operation.equals("GetUserProfile")) {
						// The user profile reply gains a fixed LimitEditMsgExBytes and, for users
						// on the server's lists, the QueueReadOnlyUser and ClearQueueOnlyUser
						// flags. None of these are written back to the file.
						doc.getField("LimitEditMsgExBytes").set(5242880L);
						if (kxyServer.queueReadOnlyUsers.contains(m_uid)) {
							doc.getField("QueueReadOnlyUser").set("true");
						}
						if (kxyServer.clearQueueOnlyUsers.contains(m_uid)) {
							doc.getField("ClearQueueOnlyUser").set("true");
						}
						xmlResults = kxyXML.writeStringPrsp(doc);
					}
					else {
						// The global profile goes back as the raw file bytes decoded with the
						// default charset.
						xmlResults = new String(XML);
					}
				}
			}
			else {
				Vector parms = new Vector();
				parms.add(properties);
				kxyXML xml = (kxyXML) m_client.execute("",operation,parms);
				if (!xml.m_status) {
					throw kxyException.fill(xml.m_error);
				}
				xmlResults = (String) xml.m_result;
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitString("getProfile",xmlResults);
		}
		return xmlResults;
	}
	
	/**
	 * With create set, a missing file is first written with a skeleton. A path containing "Users"
	 * plus the separator gets a UserProfile root with empty MQSeries and JMS sections; any other
	 * path gets a bare GlobalProfile root. The path must contain a separator, because the
	 * directory is cut at the last one. The file is then read with one read call into a buffer
	 * sized from available().
	 */
	public static synchronized byte[] readXML(String xmlFileName, boolean create) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("readXML");
		}
		byte data[] = null;
		
		try {
			File xmlFile = new File(xmlFileName);
			if (create) {
				if (!xmlFile.exists()) {
					String directory = xmlFileName.substring(0,xmlFileName.lastIndexOf(File.separator));
					File xmlDir = new File(directory);
					if (!xmlDir.exists() && !xmlDir.mkdirs()) {
						throw kxyException.format("KXY_ERR_MKDIR",directory);
					}
					String root = null;
					if (directory.indexOf("Users"+File.separator) != -1) {
						root = "UserProfile";
					}
					else {
						root = "GlobalProfile";
					}
					FileWriter FileOutput = new FileWriter(xmlFileName);
					if (root.equals("UserProfile")) {
						FileOutput.write("<?xml version=\"1.0\" ?>\n<"+root+">\n"
										 +"<MQSeries>"
										 +"</MQSeries>\n"
										 +"<JMS>"
										 +"</JMS>"
										 +"\n</"+root+">\n");
					}
					else {
						FileOutput.write("<?xml version=\"1.0\" ?>\n<"+root+">\n"
										 +"</"+root+">\n");					
					}
					FileOutput.flush();
					FileOutput.close();
				}
			}			
			FileInputStream doc = new FileInputStream(xmlFileName);
			BufferedInputStream bfin = new BufferedInputStream(doc);
			data = new byte[bfin.available()];
			bfin.read(data);
			doc.close();
			bfin.close();
		}
		catch (Throwable t) {
			throw kxyException.fill(t);		
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitObject("readXML",data);
		}
		return data;
	}
	
	/**
	 * Replaces the clipboard with a new Vector holding the given messages in order. An empty array
	 * clears it, and a null array throws NullPointerException.
	 */
	public void setClipboard(kxyMessage messages[]) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("setClipboard");
		}
		m_clipboard = new Vector();
		for (int i=0; i<messages.length; i++) {
			m_clipboard.add(messages[i]);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("setClipboard");
		}
	}
	
	/**
	 * A remote session only disconnects its client. A local one closes and unregisters connections
	 * until getOpenConnection returns null. The temp file is deleted last, so if a connection's
	 * close throws, the file and any later connections are left in place.
	 */
	public void close() throws kxyException {
			if (m_Ras1.isOn()) {
				m_Ras1.Entry("close");
			}
			try {
				if (m_client != null) {
					m_client.disconnect();
				}
				else {
					kxyIBackendConnection connection;
					while ((connection = getOpenConnection()) != null) {
						connection.close();
						m_connections.remove(connection);
					}
				}
				m_tempFile.delete();
			}
			catch (Throwable t) {
				throw kxyException.fill(t);
			}
			if (m_Ras1.isOn()) {
				m_Ras1.ExitVoid("close");
			}
	}
	
	/**
	 * Skips offset bytes, then reads into a buffer of length bytes. A record is read back with the
	 * offset that writeMessage returned and the length of the bytes written.
	 */
	public static byte[] readMessage(File messagesFile, int offset, int length) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("readMessage");
		}
		byte bytes[] = null;
		try {
			FileInputStream in = new FileInputStream(messagesFile);
			in.skip(offset);
			bytes = new byte[length];
			in.read(bytes);
			in.close();
			
		}
		catch(Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitObject("readMessage",bytes);
		}
		return bytes;
	}
	
	/**
	 * Appends the bytes and returns where they start, which is the file length before the write.
	 * For example, a 100-byte file receiving 20 bytes returns 100 and grows to 120. Opening in
	 * append mode does not change the length, so reading it after the open still gives the start
	 * position.
	 */
	public static int writeMessage(File messagesFile, byte BytesMsgWriter[]) throws kxyException{
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("writeMessage");
		}
		int offset = 0;
		try {
			FileOutputStream out = new FileOutputStream(messagesFile.getAbsolutePath(), true);
			offset = (int)messagesFile.length();
			out.write(BytesMsgWriter);
			out.flush();
			out.close();
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitInt("writeMessage",offset);
		}
		return offset;
	}

	/**
	 * Local queries go to kxyDS; remote ones go to the server's GetVariants.
	 */
	public synchronized KxmMessage getVariants(Hashtable properties) throws kxyException{
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("getVariants");
		}
		KxmMessage result = null;
		try {
			if (m_client == null) {
				result = kxyDS.getVariants(properties);
			}
			else {
				Vector parms = new Vector();
				parms.add(properties);
				kxyXML xml = (kxyXML) m_client.execute("","GetVariants",parms);
				if (!xml.m_status) {
					throw kxyException.fill(xml.m_error);
				}
				result = (KxmMessage) xml.m_result;
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitObject("getVariants",result);
		}
		return result;
	}

	/**
	 * Follows addFilter for variants: an existing name raises KXY_ERR_OBJ_EXISTS, and the new
	 * variant is owned by this user.
	 */
	public synchronized void addVariant(Hashtable properties) throws kxyException{
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("addVariant");
		}
		try {
			if (m_client == null) {
				String name = (String) properties.get("Name");
				if (name == null) {
					throw kxyException.format("KXY_ERR_NULL");
				}
				Hashtable ht = new Hashtable();
				ht.put("Name",name);
				KxmMessage doc = kxyDS.getVariants(ht);
				KxmField field = doc.getField(name);
				if (!field.isEmpty()) {
					throw kxyException.format("KXY_ERR_OBJ_EXISTS",name);
				}
				properties.put("Owner",m_uid);
				kxyDS.addVariant(properties);
			}
			else {
				Vector parms = new Vector();
				parms.add(properties);
				kxyXML xml = (kxyXML) m_client.execute("","AddVariant",parms);
				if (!xml.m_status) {
					throw kxyException.fill(xml.m_error);
				}
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("addVariant");
		}
	}

	/**
	 * Owner-checked like updateFilter. A variant's Old string has the form
	 * name=version;valid;owner;format;filter;realformat.
	 */
	public synchronized void updateVariant(Hashtable properties) throws kxyException{
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("updateVariant");
		}
		try {
			if (m_client == null) {
				String name = (String) properties.get("Name");
				if (name == null) {
					throw kxyException.format("KXY_ERR_NULL");
				}
				Hashtable ht = new Hashtable();
				ht.put("Name",name);
				KxmMessage result = kxyDS.getVariants(ht);
				KxmField field = result.getField(name);
				if (field.isEmpty()) {
					throw kxyException.format("KXY_ERR_OBJ_NONE",name);
				}
				String owner = field.getField("@Owner").getString();
				if (!m_uid.equalsIgnoreCase(owner)) {
					throw kxyException.format("KXY_ERR_OWNER");
				}
				properties.put("Owner",m_uid);
				properties.put("Old",name+"="
									+field.getField("@Version").getString()+";"
									+field.getField("@Valid").getString()+";"
									+m_uid+";"
									+field.getField("@Format").getString()+";"
									+field.getField("@Filter").getString()+";"
									+field.getField("@RealFormat").getString());
				kxyDS.updateVariant(properties);
			}
			else {
				Vector parms = new Vector();
				parms.add(properties);
				kxyXML xml = (kxyXML) m_client.execute("","UpdateVariant",parms);
				if (!xml.m_status) {
					throw kxyException.fill(xml.m_error);
				}
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("updateVariant");
		}		
	}

	/**
	 * Uses the same lookup, owner check and Old string as updateVariant, then deletes through
	 * kxyDS.
	 */
	public synchronized void deleteVariant(Hashtable properties) throws kxyException{
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("deleteVariant");
		}
		try {
			if (m_client == null) {
				String name = (String) properties.get("Name");
				if (name == null) {
					throw kxyException.format("KXY_ERR_NULL");
				}
				Hashtable ht = new Hashtable();
				ht.put("Name",name);
				KxmMessage result = kxyDS.getVariants(ht);
				KxmField field = result.getField(name);
				if (field.isEmpty()) {
					throw kxyException.format("KXY_ERR_OBJ_NONE",name);
				}
				String owner = field.getField("@Owner").getString();
				if (!m_uid.equalsIgnoreCase(owner)) {
					throw kxyException.format("KXY_ERR_OWNER");
				}
				properties.put("Owner",m_uid);
				properties.put("Old",name+"="
									+field.getField("@Version").getString()+";"
									+field.getField("@Valid").getString()+";"
									+m_uid+";"
									+field.getField("@Format").getString()+";"
									+field.getField("@Filter").getString()+";"
									+field.getField("@RealFormat").getString());
				kxyDS.deleteVariant(properties);
			}
			else {
				Vector parms = new Vector();
				parms.add(properties);
				kxyXML xml = (kxyXML) m_client.execute("","DeleteVariant",parms);
				if (!xml.m_status) {
					throw kxyException.fill(xml.m_error);
				}
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("deleteVariant");
		}
	}
	
	/**
	 * Removes queue QName of the given backend from every user's profile, not only this user's.
	 * The backend's section is MQSeries for a kxyMQSeriesConnection and JMS for anything else. It
	 * works on local files in either mode, because m_client is never consulted.
	 */
	public synchronized void deleteQueueProfile(Hashtable properties) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("deleteQueueProfile");
		}
		String QName = (String) properties.get("QName");
		String Users = kxyServer.m_profilePath
		+File.separator
		+"Users";
		kxyBackend backend = (kxyBackend)properties.get("Backend");
		try {
			String cType;
			if (backend instanceof kxyMQSeriesConnection) {
				cType = "MQSeries";
			}
			else {
				cType = "JMS";
			}
			File dirUsers = new File(Users);
			// Without a Users directory there are no profiles to update.
			if (!dirUsers.exists()) {
			}
			else {
				String kids[] = dirUsers.list();
				for (int i=0; i<kids.length; i++) {
					String dirName = Users
					+File.separator
					+kids[i];
					File dir = new File(dirName);
					if (!dir.isDirectory()) {
						continue;
					}
					String fileName = dirName
					+File.separator
					+"profile.xml";
					// With create set, readXML writes a skeleton profile.xml into any user
					// directory that lacks one.
					byte XML[] = readXML(fileName, true);
					KxmMessage doc = new KxmMessage(XML);
					KxmField backendField = kxyXML.findField(doc.getField(cType),"Backend","Name",backend.m_name);
					// A profile that contains the backend is rewritten even when the queue was not
					// found in it.
					if (backendField != null) {
						KxmField queueField = kxyXML.findField(backendField,"Queues.Queue","Name",QName);
						if (queueField != null) {
							queueField.setEmpty();
						}
						FileWriter FileOutput = new FileWriter(fileName);
						byte xml[] = doc.write();
						FileOutput.write(new String(xml));
						FileOutput.flush();
						FileOutput.close();
					}
				}
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("deleteQueueProfile");
		}
	}

	/**
	 * Copies the ClientConnection entries into a new Properties document, ordered by Name through
	 * kxyEdit.sort over a key array and an entry Vector. Returns null for an empty list, which
	 * getGlobalProfile treats as nothing to rewrite.
	 */
	public static KxmMessage sortClientConnections(KxmField ClientConnections) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("sortClientConnections");
		}
		Vector vClientConnections = new Vector();
		KxmMessage result = null;
		try {
			if (!ClientConnections.isEmpty()) {
				result = kxyXML.createXml("Properties");
				int size = ClientConnections.getArrayLen();
				String sKey[] = new String[size];
				for (int i=0; i < size; i++) {
					vClientConnections.add(ClientConnections.at(i));
					sKey[i] = ClientConnections.at(i).getField("Name").getString();
				}
				kxyEdit.sort(sKey,vClientConnections);
				for (int i=0; i < size; i++) {
					result.getField("ClientConnection").at(i).set((KxmField)vClientConnections.get(i));
				}
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitObject("sortClientConnections",result);
		}
		return result;
	}	
	
	/**
	 * Empties every client connection whose AccessList property does not admit m_uid, including
	 * connections with no AccessList at all. A listed name admits the user directly, ignoring
	 * case; otherwise each listed name is tried as a group through isMemberOfGroup. The list is
	 * split on commas and spaces, so "ops, usr" gives "ops" and "usr", and the user id "USR"
	 * matches the second.
	 */
	public void hideClientConnections(KxmField ClientConnections) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("hideClientConnections");
		}
		int index = 0;
		try {
			if (!ClientConnections.isEmpty()) {
				// Entries are visited from the last index down to the first.
				for (index=ClientConnections.getArrayLen()-1; index>=0; index--) {
					KxmField ClientConnection = ClientConnections.at(index);
					KxmField Prop = null;
                    String aliasList = null;
                    boolean userFound = false;
					if (!(Prop=ClientConnection.getField("Properties.Property")).isEmpty()) {
						int size = Prop.getArrayLen();
						// The property scan stops once the user is admitted; if the user is not, a
						// later AccessList property is tried as well.
						for (int i=0; !userFound && i < size; i++) {                
							String name = Prop.at(i).getField("Name").getString();       
							String value = Prop.at(i).getField("Value").getString();
							if (name.equals("AccessList")) {
                                aliasList = value;
                                StringTokenizer aliasListTk = new StringTokenizer(value, ", ");
                                while (!userFound && aliasListTk.hasMoreTokens()) {
                                    String currentAlias = aliasListTk.nextToken();
                                    if (m_uid.equalsIgnoreCase(currentAlias)) {
                                        userFound = true;
                                    }
                                }
                                
                                // Try if current user is member of any of the group listed in AccessList
                                // using StringTokenizer with token delimiter redefined as only blank and comma.
                                aliasListTk = new StringTokenizer(aliasList, ", ");
                                while (!userFound && aliasListTk.hasMoreTokens()) {
                                    String currentAlias = aliasListTk.nextToken();                                
                                    if (isMemberOfGroup(currentAlias, m_uid)) {
                                        userFound = true;
                                    }
                                }
							}
						}
					}
                    // The trace message tells a connection with no AccessList apart from one whose
                    // list does not include the user.
                    if (!userFound) {
                        if (kxyServer.m_trace) {
                            kxyServer.m_stderr.println("User <"+m_uid+"> is not administrator and "+
                            (aliasList == null ? "AccessList is not defined in ":"is not in the AccessList of ")+
                            "the client connection <"+ClientConnection.getField("Name").getString()+">.");
                        }
                        ClientConnection.setEmpty();
                    }
				}
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("hideClientConnections");
		}
	}
	
	/**
	 * Replaces the Value of every MQAdminUser property in every client connection with six
	 * asterisks and leaves other properties unchanged; getGlobalProfile calls it for non-admin
	 * users.
	 */
	public void hideClientConnectionsProperties(KxmField ClientConnections) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("hideClientConnectionsProperties");
		}
		try {
			if (!ClientConnections.isEmpty()) {
				for (int index=ClientConnections.getArrayLen()-1; index>=0; index--) {
					KxmField ClientConnection = ClientConnections.at(index);
					KxmField Prop = null;
					if (!(Prop=ClientConnection.getField("Properties.Property")).isEmpty()) {
						int size = Prop.getArrayLen();
						for (int i=0; i < size; i++) {
							String name = Prop.at(i).getField("Name").getString();
							Prop.at(i).getField("Value").getString();
							if (name.equals("MQAdminUser")) {
								Prop.at(i).getField("Value").set("******");
							}
						}
					}
				}
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("hideClientConnectionsProperties");
		}
	}
	
	/**
	 * Rejects an id that is empty, contains a platform-invalid character, or is only spaces or
	 * only dots; on Windows it also rejects ids over 20 characters. The id is tokenized with the
	 * invalid characters as returned delimiters, which yields exactly one non-delimiter token only
	 * for a non-empty id with none of them. On Unix "ab:c" gives "ab", ":" and "c" and fails; ":"
	 * alone is one token, but a delimiter, and fails; "abc" passes.
	 */
	public void validateUID() throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("validateUID");
		}
		String values;
		if (kxyServer.m_platform.equalsIgnoreCase("WINDOWS")) {
			if (m_uid.length() > 20) {
				throw kxyException.format("KXY_ERR_UID");
			}
			values = m_windowsInvalid;
		}
		else {
			values = m_unixInvalid;
		}
		StringTokenizer st = new StringTokenizer(m_uid,values, true);
		if (st.countTokens() != 1 || values.indexOf(st.nextToken()) != -1) {
			throw kxyException.format("KXY_ERR_UID");			
		}
		// No space-separated token means the id is blank, and the same test on '.' rejects ids
		// such as "...".
		st = new StringTokenizer(m_uid," ");
		if (st.countTokens() == 0) {
			throw kxyException.format("KXY_ERR_UID");			
		}
		st = new StringTokenizer(m_uid,".");
		if (st.countTokens() == 0) {
			throw kxyException.format("KXY_ERR_UID");			
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("validateUID");
		}
	}	

	/**
	 * Platforms other than Unix and Windows always get false. Trace output to kxyServer.m_stderr
	 * is split between this method and the platform helpers.
	 */
	public static boolean isMemberOfGroup(String groupName, String userName) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("isMemberOfGroup");
		}
		boolean result = false;
		try {
            if (kxyServer.m_trace) {
                kxyServer.m_stderr.print("Checking if user <"+userName+"> is member of group <"+groupName+"> on ");
            }
			if (kxyServer.m_platform.equalsIgnoreCase("UNIX")) {
				result = unixIsMemberOfGroup(groupName, userName);
			}
			else if (kxyServer.m_platform.equalsIgnoreCase("Windows")) {
				result = windowsIsMemberOfGroup(groupName, userName);
			}
			if (kxyServer.m_trace) {
				kxyServer.m_stderr.println("User <"+userName+"> is "+(result ? "" : "not ")+"member of group <"+groupName+">.");
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitBoolean("isMemberOfGroup",result);
		}
		return result;
	}
	
	/**
	 * Runs groups with the user name and accepts if any whitespace-separated token of the output
	 * equals the group name exactly, case included. No output, or any stderr text from execCmd,
	 * gives false.
	 */
	public static boolean unixIsMemberOfGroup(String groupName, String userName) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("unixIsMemberOfGroup");
		}
		boolean result = false;
		String command[] = {"groups", userName};
		String output = null;
		try {
            if (kxyServer.m_trace) {
                kxyServer.m_stderr.println("Unix.");
            }
			output = execCmd(command);
			if (output != null) {
                if (kxyServer.m_trace) {
                    kxyServer.m_stderr.println("Parsing Unix result.");
                }
				StringTokenizer st = new StringTokenizer(output);
				while (st.hasMoreTokens()) {
					String group = st.nextToken();
					if (group.equals(groupName)) {
						result = true;
						break;
					}	
				}
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitBoolean("unixIsMemberOfGroup",result);
		}
		return result;
	}

	/**
	 * Lists the members of the domain group first, and falls back to the local group when execCmd
	 * returns null. That also happens when the domain command writes anything to stderr. Listed
	 * member names are compared with the user name ignoring case.
	 */
	public static boolean windowsIsMemberOfGroup(String groupName, String userName) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("windowsIsMemberOfGroup");
		}
		boolean result = false;
		//try the domain group first
		String command[] = {"net", "group", groupName, "/domain"};
		String output = null;
		try {
            if (kxyServer.m_trace) {
                kxyServer.m_stderr.println("Windows.");
            }        
			output = execCmd(command);
			if (output == null) {
				//fall back to the local group
				output = execCmd(new String[] {"net", "localgroup", groupName});
			}
			if (output != null) {
                if (kxyServer.m_trace) {
                    kxyServer.m_stderr.println("Parsing Windows result:\n"+output);
                }
				int index;
				// Output up to the last "--" is dropped, and so is everything from "The command"
				// on; if either marker is missing, that end is left as it is.
				if ((index=output.lastIndexOf("--")) != -1) { 
					output = output.substring(index+2);
				}
				if ((index=output.indexOf("The command")) != -1) { 
					output = output.substring(0,index);
				}
				if (kxyServer.m_trace) {
					kxyServer.m_stderr.println("Group <"+groupName+"> has the following members:"+output);
				}
				StringTokenizer st = new StringTokenizer(output);
				while (st.hasMoreTokens()) {
					String group = st.nextToken();
					if (group.equalsIgnoreCase(userName)) {
						result = true;
						break;
					}
				}
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitBoolean("windowsIsMemberOfGroup",result);
		}
		return result;
	}
	
	/**
	 * Splits the command on whitespace into arguments, so no argument can contain a space; "net
	 * group ops /domain" becomes four arguments.
	 */
	public static String execCmd(String cmd) throws kxyException {
		StringTokenizer st = new StringTokenizer(cmd);
		String cmdArray[] = new String[st.countTokens()];
		for (int i=0; i<cmdArray.length; i++) {
			cmdArray[i] = st.nextToken();
		}
		return execCmd(cmdArray);
	}
	
	/**
	 * Runs the command and collects its stdout and stderr by polling available() on both streams.
	 * Returns the stdout text, or null when the process wrote anything to stderr or nothing to
	 * stdout.
	 */
	private static String execCmd(String cmdArray[]) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("execCmd");
		}
		// The joined string is used only in trace output.
		String cmd = "";
		for (int i=0; i<cmdArray.length; i++) {
			cmd += (i > 0 ? " " : "") + cmdArray[i];
		}
		String result = null;
		String output = null;
		String error = null;
		boolean exit = false;
		Process process;
		int availableStdOut = 0;
		int availableStdErr = 0;
		try {
            if (kxyServer.m_trace) {
                kxyServer.m_stderr.println("Executing command <"+cmd+">");
            }
			process = Runtime.getRuntime().exec(cmdArray);
			InputStream stdOut = process.getInputStream();
			InputStream stdErr = process.getErrorStream();
			// Each pass waits until data is available or the process has exited, then drains what
			// is currently available, stdout first, then stderr. The outer loop ends only once the
			// process has exited and neither stream has data at that check, so output buffered at
			// exit is read first.
			while (!exit) {
                availableStdOut = stdOut.available();
                availableStdErr = stdErr.available();
				int sleepingTime = 0;
				while (availableStdOut == 0 && availableStdErr == 0 && !exit) { //the process hasn't sent anything
					try {
						// exitValue throws IllegalThreadStateException while the process is still
						// running, which makes it a non-blocking check for exit.
						process.exitValue();
						exit = true;
                        if (kxyServer.m_trace) {
                            kxyServer.m_stderr.println("The process has exited");
                        }
					}
					catch (IllegalThreadStateException t) {
						//the process has not exited yet
					}
					catch (Throwable t) {
						throw kxyException.fill(t);
					}
					if (!exit) {
						//wait briefly before polling the process again
						sleepingTime++;
						// Sleeps 1 ms per idle poll. sleepingTime counts the polls and is traced
						// as milliseconds, leaving out the time the checks themselves take.
						Thread.sleep(1);
					}
                    availableStdOut = stdOut.available();
                    availableStdErr = stdErr.available();
				}
                if (kxyServer.m_trace) {
                    kxyServer.m_stderr.println("Sleeping time: "+sleepingTime+" ms");
                }
                int value;
				while (availableStdOut != 0) {
					if (output == null) {
						output = "";
					}
                    if (kxyServer.m_trace) {
                        kxyServer.m_stderr.println("Available bytes on stdout: "+availableStdOut);
                    }
                    // The bytes are decoded with the platform default charset.
                    byte buf[] = new byte[availableStdOut];
					if ((value = stdOut.read(buf)) != -1) {
						String str = new String(buf);
						output += str;
                        if (kxyServer.m_trace) {
                            kxyServer.m_stderr.println("Value read: "+str);
                        }
                        availableStdOut = stdOut.available();
					}
				}
				while (availableStdErr != 0) {
					if (error == null) {
                        if (kxyServer.m_trace) {
                            kxyServer.m_stderr.println("***ERROR***");
                        }
						error = "";
					}
                    if (kxyServer.m_trace) {
                        kxyServer.m_stderr.println("Available bytes on stderr: "+availableStdErr);
                    }                
                    byte buf[] = new byte[availableStdErr];
					if ((value = stdErr.read(buf)) != -1) {
						String str = new String(buf);
						error += str;
                        if (kxyServer.m_trace) {
                            kxyServer.m_stderr.println("Value read: "+str);
                        }
                        availableStdErr = stdErr.available();
					}
				}
			}
			stdOut.close();
			stdErr.close();
			process.getOutputStream().close();
			// Any stderr text makes the result null, even when stdout was produced.
			if (error == null) {
				result = output;
			}
		}
		catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitString("execCmd",result);
		}
		return result;
	}
	
	/**
	 * On Unix only, deletes PEM.pmu from the per-user clipboard directory that the constructor
	 * created. A missing file is not an error, and any exception is only traced.
	 */
	public void deleteUnixClipboardFile() throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("deleteUnixClipboardFile");
		}
		if (kxyServer.m_platform.equalsIgnoreCase("UNIX")) {
			try {
				File clipboardFile = new File(kxyServer.m_profilePath
															+File.separator
															+"Users"
															+File.separator
															+m_uid
															+File.separator
															+"messages"
															+File.separator
															+"clipboard"
															+File.separator
															+"PEM.pmu");
				clipboardFile.delete();
			}
			catch(Throwable t) {
				kxyException.trace(t);
			}
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("deleteUnixClipboardFile");
		}
	}
	
	/**
	 * Returns the Name the client connection should be stored under, or null when its Name is
	 * "undefined" and it has no Alias property. The first Alias property wins. If there is a
	 * current Name, entries with that Name are emptied from doc, and the Alias property is removed
	 * from profile. With Name "old" and Alias "new", entries named "old" are emptied and "new" is
	 * returned. Errors are traced, and whatever value was reached is returned.
	 */
	public String getAlias(KxmField profile, KxmMessage doc) throws kxyException {
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("getAlias");
		}
		String result = null;
		try {
			result = profile.getField("ClientConnection.Name").getString();
			if (result.equals("undefined")) {
				result = null;
			}
			KxmField field;
			if (!(field = profile.getField("ClientConnection.Properties.Property")).isEmpty()) {
				int size = field.getArrayLen();
				String name,value;
				for (int i=0; i<size; i++) {
					name = field.at(i).getField("Name").getString();
					value = field.at(i).getField("Value").getString();
					if (name.equals("Alias")) {
						if (result != null) {
							KxmField clientConnections = doc.getField("ClientConnections.ClientConnection");
							int arrayLen = clientConnections.getArrayLen();
							for (int j=0; j<arrayLen; j++) {
								if (clientConnections.at(j).getField("Name").getString().equals(result)) {
									clientConnections.at(j).setEmpty();
									if (kxyServer.m_trace) {
										kxyServer.m_stderr.println("Deleting client connection "+result);
									}
								}
							}
						}
						result = value;
						if (kxyServer.m_trace) {
							kxyServer.m_stderr.println("Creating client connection "+result);
						}
						field.at(i).setEmpty();
						break;
					}
				}
			}
		}
		catch (Throwable t) {
			kxyException.trace(t);
		}
		if (m_Ras1.isOn()) {
			m_Ras1.ExitString("getAlias",result);
		}
		return result;
	}
}
