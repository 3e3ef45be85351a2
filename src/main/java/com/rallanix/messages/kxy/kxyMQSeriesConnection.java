/*
 * Opens and holds one session's connection to an MQ queue manager, either local or through a
 * client channel, and runs queue administration by putting PCF commands (or MVS command strings)
 * on the queue manager's command input queue and reading the replies from a private dynamic reply
 * queue. The constructor turns the named client connection profile into connection properties and
 * connects, reconnecting as the administrative user when one is set. It then inquires the platform
 * and two system queue names and calls createTemporaryQueue; every later command depends on that
 * call, because executePCF reads its replies from m_cmdReply. getQueues, displayQueue,
 * createQueue, deleteQueue and clearQueue each build a command and pass it through executePCF.
 * refreshQueues and sortQueues share the cached m_displayQueues list and the
 * m_displayQueuesSortedBy key, and create, delete, clear and accessQueue drop that cache.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmException;
import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Acts as the backend connection for one session: it owns the MQQueueManager handle and the reply
 * queue, and it registers the queues that accessQueue opens in the inherited m_queues table.
 */
public class kxyMQSeriesConnection extends kxyConnection implements kxyIBackendConnection
{
    /**
     * Class-wide tracer; each method checks isOn() before it records entry or exit, so tracing
     * costs nothing when it is off.
     */
    private static RAS1Trace m_Ras1 = null;
    static {
          m_Ras1 = new RAS1Trace("kxyMQSeriesConnection");
    }

    /**
     * Key names looked up in the attribute Hashtables that callers pass to accessQueue, getQueues
     * and the queue commands; accessQueue removes OPEN_OPTIONS, Q_MANAGER and DYNAMIC_QNAME before
     * it builds the queue object.
     */
    public static final String QNAME = "QName";
    public static final String OPEN_OPTIONS = "OpenOptions";
    public static final String OPTION = "Option";
    public static final String Q_MANAGER = "QManagerName";
    public static final String DYNAMIC_QNAME = "DynamicQueueName";
    public static final String ALTERNATE_USER_ID = "AlternateUserId";

    /**
     * Selectors passed to MQQueueManager.inquire in the constructor; the two character selectors
     * each fill a 48-byte slot of the reply buffer.
     */
    public static final long MQCA_DEAD_LETTER_Q_NAME = 2006L;
    public static final long MQCA_DEF_XMIT_Q_NAME = 2025L;
    /**
     * Integer selector for the platform, together with the platform codes it is compared against;
     * several names share one code (MVS and OS390 are both 1, AIX and UNIX are both 3), so a test
     * against one of them matches the other as well.
     */
    public static final long MQIA_PLATFORM = 32L;
    public static final long MQPL_MVS = 1L;
    public static final long MQPL_OS390 = 1L;
    public static final long MQPL_OS2 = 2L;
    public static final long MQPL_AIX = 3L;
    public static final long MQPL_UNIX = 3L;
    public static final long MQPL_OS400 = 4L;
    public static final long MQPL_WINDOWS = 5L;
    public static final long MQPL_WINDOWS_NT = 11L;
    public static final long MQPL_VMS = 12L;
    public static final long MQPL_NSK = 13L;
    public static final int m_MVS_CCSID = 500;
    /**
     * Prefix of the dynamic reply queue names; the probe in createTemporaryQueue checks it, and
     * removeOldTempQueues uses it as a wildcard pattern, matching the literal "PEMCMDREPLY*"
     * passed as the dynamic name when the reply queue is opened.
     */
    private static final  String INQ_TEMP_QUEUE_NAME = "PEMCMDREPLY";

    /**
     * Null until the constructor connects; every method other than the constructor assumes it is
     * connected, and close() disconnects it.
     */
    public MQQueueManager m_QMGR;
    /**
     * Platform code from the inquire in the constructor; most methods branch on MQPL_MVS to choose
     * between MVS command strings and PCF.
     */
    public int m_platform;
    public int m_CCSID;                     // QMGR CCSID: 'MQCCSI_Q_MGR'
    public String m_platformCCSID;          // what PCF says; see spec. for default values
    /**
     * Starts as the queue manager CCSID and is then replaced by kxyMessage.encodingOf of it;
     * executePCF stamps it on every request message.
     */
    public int m_pcfCCSID;                  // CCSID for encoding PCF C/Rs
    /**
     * Byte order chosen from the platform at the end of the constructor: 2 for Windows and MVS, 3
     * for AIX over a client connection, 0 otherwise.
     */
    public int m_platformByteOrder;
    public String m_DLQ;                    // MQCA_DEAD_LETTER_Q_NAME
    public String m_XMIT;                   // MQCA_DEF_XMIT_Q_NAME
    /**
     * Dynamic reply queue opened by createTemporaryQueue; executePCF names it as reply-to and
     * reads responses from it, so it must be open before any command runs.
     */
    public MQQueue m_cmdReply;
    /**
     * True when connected through client channel properties or a channel definition table, false
     * for a local binding; executePCF skips the local authority check and the admin reconnect
     * applies only when it is true.
     */
    public boolean m_isClientConnection;
    /**
     * m_uid starts as the session user and may be replaced by the profile's UserId when the server
     * uses client ids; m_MQAdmin comes from the MQAdminUser property and, when set, is used for
     * reconnecting, for inquiries and as a last attempt when opening the reply queue.
     */
    public String m_uid, m_MQAdmin;
    /**
     * Copied from the server default in createTemporaryQueue and cleared there when the user is
     * refused; executePCF rejects create, delete and clear with RC2035 while it is false.
     */
    public boolean m_adminAuthorization;
    /**
     * Cache of the last full displayQueue result that refreshQueues built; sort requests reuse it,
     * and createQueue, deleteQueue, clearQueue and accessQueue set it to null.
     */
    public KxmMessage m_displayQueues;      // reference to the last qManager.displayQueues operation - data field
    /**
     * Holds "<KEY>_ASCENDING" or "<KEY>_DESCENDING", where KEY is QUEUE, TYPE or CURDEPTH;
     * sortQueues reads the key back as the text before the first underscore.
     */
    public String m_displayQueuesSortedBy;  // last sort key (type, name, depth) + (ASC, DESC)
    public String m_modelQueue;             // model queue selected by the user

    /**
     * Resolves the connection properties, connects, and fills in platform data, in a fixed order:
     * m_platform must be set before createTemporaryQueue picks a model queue, and the reply queue
     * must exist before getCommandLevel or any PCF call. On any failure the queue manager is
     * disconnected and the error is rethrown, so a half-built connection never stays open.
     */
    public kxyMQSeriesConnection(Hashtable props) throws kxyException
    {
        super(props);
        if (m_Ras1.isOn()) 
							m_Ras1.EntryConstructor(this);
            String accessList = null;
            String password = m_session.m_password;
            String m_securityExitType = null; 
            String qExitLibrary = null; 
            String qExitEntryPoint = null;  
            String qExitUserData = null; 
            String qSecurityClass = null;
            Hashtable qmgrProps = null;
            URL url = null;
            int index, count ;
            boolean found = false;
            // Users listed in kxyServer.m_admin always start valid; any other user starts valid
            // only when the server does not require an access list. For a non-admin user with an
            // access list required, isUserValid starts false and only a matching AccessList entry
            // can make it true.
            boolean isUserValid = ((kxyServer.m_admin == null) || !(kxyServer.m_admin.contains(m_session.m_uid))) ? !kxyServer.m_accessListRequired : true;
        try {
            m_displayQueuesSortedBy = null;
            m_displayQueues = null;
        m_MQAdmin = null;  
            // Keeps the session user id; the m_useClientId branch below may replace it with the
            // profile's UserId.
            m_uid = m_session.m_uid;
            if (kxyServer.m_trace) 
			{
								kxyServer.m_stderr.println("m_session.m_uid: " + m_uid);            
            }
            // Resets the shared server namespace to its default; a Namespace property in the
            // matching profile overrides it for everyone who reads kxyServer.m_MDR.
            kxyServer.m_MDR = kxyServer.m_defaultMDR;
            m_name = (String)props.get("Resource");
            // Without a ClientConnection name, qmgrProps stays null and the code below binds to a
            // local queue manager.
            String clientConnection = (String)props.get("ClientConnection");
            if (clientConnection != null)
            {
                // retrieve client connections
                byte[] xml = kxySession.readXML(m_session.m_globalProfile, true);
                // Reads the session's global profile and walks its
                // ClientConnections.ClientConnection array, looking for the entry whose Name
                // equals the requested connection.
                KxmMessage profile = new KxmMessage(xml);
                KxmField connections = profile.getField("ClientConnections"+".ClientConnection");
                count = connections.getArrayLen();
                // retrieve properties
                if (kxyServer.m_trace) 
				{
									kxyServer.m_stderr.println("ClientConnection name: "+clientConnection);
                }
                for (index = 0; index < count; index++)
                {
                    KxmField connection = connections.at(index);
                    String name = connection.getField("Name").getString();
                    // Only the first entry with a matching name is used; the break at the end of
                    // this block stops the search, so later entries with the same name are
                    // ignored.
                    if (name.equals(clientConnection))
                    {
                        found = true;
                        qmgrProps = new Hashtable();
                        // When client connection credentials are not allowed, the UserId and
                        // Password properties are removed from props and must match the session
                        // credentials, or KXY_ERR_UID or KXY_ERR_OWNER is thrown. An absent
                        // property passes.
                        if(!kxyServer.m_clientConnectionCredential) {
                            // check property HERE, raise exception if not the same as user credential
                            name = (String)props.remove("UserId");
                            if (name!=null && !name.equals(m_uid))
                            {
                                throw kxyException.format ("KXY_ERR_UID");
                            }
                            if (kxyServer.m_trace) {
								kxyServer.m_stderr.println("userID : " + name);
                            } // end of if (kxyServer.m_trace)
                            name = (String)props.remove("Password");
                            if (name!=null && !name.equals(m_session.m_password))
                            {
                                throw kxyException.format ("KXY_ERR_OWNER");
                            }
                        } // end of if(!kxyServer.m_clientConnectionCredential)
                        if (kxyServer.m_useClientId)
                        {
                            // If the credential check above ran, UserId and Password have already
                            // been removed from props, so these reads return null and the session
                            // user and password are kept.
                            name = (String)props.get("UserId");
                            if (name!= null) 
							{
								m_uid = name;
                            }
                            name = (String)props.get("Password");
                            if (name!= null) 
							{
								password = name;
                            }
                            qmgrProps.put("userID", m_uid);
                            qmgrProps.put("password", password);
                        } // end of if (kxyServer.m_useClientId)
                        // The password is masked as "******" and printed empty when blank; nothing
                        // is printed for either value unless client ids are used.
                        if (kxyServer.m_trace) 
						{
													kxyServer.m_stderr.println("User: "+(kxyServer.m_useClientId ? m_uid : ""));
													kxyServer.m_stderr.println("Password: "+ (kxyServer.m_useClientId ? (password.equals("") ? "" : "******"): ""));
                        } // end of if (kxyServer.m_trace)
                        // Applies each profile property in order; a later property can undo an
                        // earlier one, as SendAccess=No does by removing the password that the
                        // m_useClientId branch stored.
                        KxmField properties = connection.getField("Properties"+".Property");
                        if (!properties.isEmpty())
                        {
                            count = properties.getArrayLen();
                            for (int i = 0; i < count; i++)
                            {
                                name = properties.at(i).getField("Name").getString();
                                String value = properties.at(i).getField("Value").getString();
                                // Setting MQAdminUser makes the code below reconnect as that user
                                // after the first connection succeeds.
                                if (name.equals("MQAdminUser" ))
                                {
                                    m_MQAdmin = value;
                                }
                                else if (name.equals("AccessList" ))
                                {
                                    StringTokenizer tokenizer = new StringTokenizer(value,", ");
                                    // The loop runs only while the user is still invalid, so an
                                    // admin, or anyone already valid, skips the list. Each comma
                                    // or space separated entry is compared case-insensitively with
                                    // the session user, then checked as a group membership.
                                    // Example: with "ops, alice" and user ALICE, the second token
                                    // matches; with no match, KXY_ERR_UID_ACCESS_LIST is thrown.
                                    while (!isUserValid && tokenizer.hasMoreTokens()) 
									{
										accessList = tokenizer.nextToken();
                                        isUserValid = accessList.equalsIgnoreCase(m_session.m_uid);
                                        if (!isUserValid) 
										{
											isUserValid = kxySession.isMemberOfGroup(accessList, m_session.m_uid);                           
                                        }
                                    }
                                    if (!isUserValid)
                                    {
                                        if (kxyServer.m_trace) 
										{
											kxyServer.m_stderr.println("User <"+ m_session.m_uid +"> is not in the access list");
                                        }
                                        throw kxyException.format ("KXY_ERR_UID_ACCESS_LIST",m_session.m_uid);
                                    }
                                }
					else if (name.equals("SendAccess"))
					{
						// Removing "password" here keeps the queue manager connection from
						// receiving the password; it only matters when the m_useClientId branch
						// put one in.
						if (value.equalsIgnoreCase("No"))
						{
							qmgrProps.remove("password");
							if(kxyServer.m_trace)
							{
								kxyServer.m_stderr.println("password fieldwas removed from hashtable due to SendAccess=No");
							}
						} // end of if value is no
					} // end of if name is SendAccess                             
                         else if (name.equals("securityExit") && (value.indexOf('(') != -1) && kxyServer.m_isMQ6)
                        {
                            // An external exit written as "library(entry) data" splits into
                            // library, entry point and optional user data. Example:
                            // "mylib(myentry) abc" gives library "mylib", entry point "myentry"
                            // and user data "abc", which is the text after the first ')', trimmed.
                            StringTokenizer st = new StringTokenizer(value,"() ");
                            if (st.hasMoreTokens())
                            {
                                qExitLibrary = st.nextToken();
                            }// end of if HasMoreTokens
                            if (st.hasMoreTokens())
                            {
                                qExitEntryPoint = st.nextToken();
                            } // end of if HasMoreTokens
                            int userDataIndex = value.indexOf(')') + 1;
                            if (userDataIndex < value.length())
                            {
                                qExitUserData  = value.substring(userDataIndex).trim();
                            }// end if 
                            // Marks the exit type "C" so the connect trace prints the library
                            // details rather than a Java class name.
                            qmgrProps.put("securityExit", kxyMQ6.createMQExternalSecurityExit(qExitLibrary,qExitEntryPoint, qExitUserData));
                            m_securityExitType = "C";
                        }// end of if name is securityExit
                                else if (! name.equals("securityExit") && ! name.equals("sendExit") && ! name.equals("receiveExit"))
                                {
                                    // Names other than the three exit names configure the
                                    // connection; sendExit, receiveExit, and a securityExit that
                                    // takes no '(' form or runs without m_isMQ6, fall through to
                                    // the Java exit branch below.
                                    if (name.equals("channelDefinitionTable") && kxyServer.m_isMQ6)
                                    {
                                        // A channel definition table URL makes the connect step
                                        // use the URL constructor and drop the channel property; a
                                        // malformed URL fails the whole constructor.
                                        url = new URL(value);
                                    }
                                    else if (name.equals("Namespace"))
                                    {
                                        kxyServer.m_MDR = value;
                                    }
                                    else if (name.equals("sslCipherSuite"))
                                    {
                                        qmgrProps.put("SSL Cipher Suite", value);
                                    }
                                    else if (name.equals("sslPeerName"))
                                    {
                                        qmgrProps.put("SSL Peer Name", value);
                                    }
                                    else if (name.equals("sslResetCount"))
                                    {
                                        try
                                        {
                                            // A non-numeric reset count is traced and skipped, so
                                            // the connection proceeds without a KeyResetCount.
                                            qmgrProps.put("KeyResetCount", Integer.valueOf(value));
                                        }
                                        catch (Throwable t_)
                                        {
                                            kxyException.trace(t_);
                                        }
                                    }
                                    else if (name.equals("sslFipsRequired"))
                                    {
                                        // Boolean.valueOf yields true only for "true" (any case);
                                        // any other text stores false.
                                        qmgrProps.put("SSL Fips Required", Boolean.valueOf(value));
                                    }
                                    else if (name.equals("JKS"))
                                    {
                                        try
                                        {
                                            // Builds a socket factory from the named key store;
                                            // failures are only traced, so the connection may then
                                            // fall back to the server key store below.
                                            kxyJKSContext jksContext = new kxyJKSContext();
                                            jksContext.setKeyStore(value);
                                            Object socketFactory = jksContext.getSSLSocketFactory();
                                            if (socketFactory != null)
                                            {
                                                qmgrProps.put("SSL Socket Factory", socketFactory);
                                            }
                                        }
                                        catch (Throwable t_)
                                        {
                                            kxyException.trace(t_);
                                        }
                                    }
                                    else if (name.equals("sslContext"))
                                    {
                                        try
                                        {
                                            // Loads an SSL context class by name and takes its
                                            // socket factory and certificate stores; a missing
                                            // class or a failed cast is traced and ignored.
                                            kxySSLContext sslContext = (kxySSLContext)Class.forName(value).newInstance();
                                            if (sslContext != null)
                                            {
                                                Object socketFactory = sslContext.getSSLSocketFactory();
                                                if (socketFactory != null)
                                                {
                                                    qmgrProps.put("SSL Socket Factory", socketFactory);
                                                }
                                                Collection certStores = sslContext.getSSLCertStores();
                                                if (certStores != null)
                                                {
                                                    qmgrProps.put("SSL CertStores", certStores);
                                                }
                                            }
                                        }
                                        catch (Throwable t_)
                                        {
                                            kxyException.trace(t_);
                                        }
                                    }
                                    else
                                    {
                                        // Any other property is passed to the queue manager
                                        // unchanged under its own name.
                                        qmgrProps.put(name, value);
                                    }
                                } // end of if else name is securityExit
                                else
                                {
                                    // we have a Java exit
                                    Object exit = Class.forName(value).newInstance();
                                    // Class.forName sits outside this try, so a missing exit class
                                    // fails the constructor; only errors while copying the exit's
                                    // properties are traced and ignored. The properties come from
                                    // props as a Hashtable stored under the exit's property name.
                                    try
                                    {
                                        Hashtable exitProperties = (Hashtable)props.get(name);
                                        if (exitProperties != null)
                                        {
                                            // set properties on Java exit
                                            kxyClientConnection clientExit = (kxyClientConnection)exit;
                                            Enumeration keys = exitProperties.keys();
                                            while (keys.hasMoreElements())
                                            {
                                                String key = (String)keys.nextElement();
                                                String value2 = (String)exitProperties.get(key);
                                                clientExit.addProperty(key, value2);
                                            } // end of while
                                        } // end of if exitProperties is not NULL
                                    }  // end of try
                                    catch (Throwable t_)
                                    {
                                        kxyException.trace(t_);
                                    } // end of catch
                                    // The exit object is stored under its own property name, so a
                                    // Java securityExit replaces any external exit stored earlier
                                    // under the same key.
                                    qmgrProps.put(name, exit);
                                    
                                    if (name.equals("securityExit"))
									{
                                        qSecurityClass = value;
                                        m_securityExitType = "Java";
									} // end of if name is securityExit
								} // end else if name is securityExit 
                                if (kxyServer.m_trace) 
								{
									kxyServer.m_stderr.println(name + ": " + value);
                                } // end of if m_trace                         
                            } // end of for loop over properties elements
                            // fall back to the server key store when a cipher suite has no socket factory
                            if ((qmgrProps.get("SSL Cipher Suite") != null) && (qmgrProps.get("SSL Socket Factory") == null) && (kxyServer.m_JKS != null))
                            {
                                // When a cipher suite is set but no socket factory was produced,
                                // the server-wide key store kxyServer.m_JKS supplies one; failures
                                // here are traced and the connection is tried without a factory.
                                try
                                {
                                    kxyJKSContext jksContext = new kxyJKSContext();
                                    jksContext.setKeyStore(kxyServer.m_JKS);
                                    Object socketFactory = jksContext.getSSLSocketFactory();
                                    if (socketFactory != null)
                                    {
                                        qmgrProps.put("SSL Socket Factory", socketFactory);
                                    }// end if (SocketFactory != null)
                                }  // end try
                                catch (Throwable t_)
                                { 
									kxyException.trace(t_);
                                } // end of catch                                                               
                            } // end of if (qmgrProps.get...
                        } // end of if (!properties.isEmpty())
                        // Checked after all properties so that an AccessList anywhere in the list
                        // can validate the user; a profile with no AccessList leaves a non-admin
                        // user invalid and throws KXY_ERR_ACCESS_LIST_REQUIRED.
                        if (kxyServer.m_accessListRequired)
                        {
                            if (!isUserValid)
                            {
                                if (kxyServer.m_trace) 
								{
									kxyServer.m_stderr.println("The client connection has not a required access list");
                                } // end of if m_trace                          
                                throw kxyException.format ("KXY_ERR_ACCESS_LIST_REQUIRED");
                            } // end of isUserValid tests
                        } // end of if (kxyServer.m_accessListRequired)
                        String value;
                        // Host, Port and CCSID are optional and only traced when absent; Channel,
                        // handled next, is required.
                        KxmField resource = connection.getField("Host");
                        if (resource.isEmpty()
                                || (value = resource.getString()) == null)
                        {
                            if (kxyServer.m_trace) 
							{
								kxyServer.m_stderr.println("No host specified");
                            }
                        }
                        else
                        {
                            qmgrProps.put("hostname", value);
                            if (kxyServer.m_trace) 
							{
								kxyServer.m_stderr.println("Host: " + value);
                            }
                        }
                        // check whether it is null
                        resource = connection.getField("Channel");
                        // An empty or missing Channel throws KXY_ERR_CHANNEL, ending the
                        // constructor.
                        if (resource.isEmpty()
                                || (value = resource.getString()) == null)
                            throw kxyException.format ("KXY_ERR_CHANNEL");
                        qmgrProps.put("channel", value);
                        resource = connection.getField("Port");
                        if (resource.isEmpty()
                                || (value = resource.getString()) == null)
                        {
                            if (kxyServer.m_trace) 
							{
								kxyServer.m_stderr.println("No port specified");
                            }
                        }
                        else
                        {
                            // new Integer throws on a non-numeric port, which the outer catch
                            // turns into a kxyException; the CCSID field below behaves the same
                            // way.
                            qmgrProps.put("port", new Integer(value));
                            if (kxyServer.m_trace) 
							{
								kxyServer.m_stderr.println("Port: " + value);
                            }
                        }
                        resource = connection.getField("CCSID");
                        if (resource.isEmpty()
                                || (value = resource.getString()) == null)
                        {
                            if (kxyServer.m_trace) 
							{
								kxyServer.m_stderr.println("CCSID: default");
                            }
                        }
                        else
                        {
                            qmgrProps.put("CCSID", new Integer(value));
                            if (kxyServer.m_trace) 
							{
								kxyServer.m_stderr.println("CCSID: " + value);
                            }
                        }

			// A Resource field in the profile overrides the Resource property given to the
			// constructor as the queue manager name.
			resource = connection.getField("Resource");
                        if (!resource.isEmpty() &&
                                (value = resource.getString()) != null)
                        {
                            m_name = value;
                            if (kxyServer.m_trace) 
							{
								kxyServer.m_stderr.println("Queue manager: " + value);
                            }
                        }
                        
                        // The profile's DefaultModuleQueue becomes the model queue for the reply
                        // queue only when the server switch is on; otherwise m_modelQueue keeps
                        // its earlier value.
                        if (kxyServer.enableSwitchDefaultModuleQueue)
                        {
                            resource = connection.getField("DefaultModuleQueue");
                            if (!resource.isEmpty() && (value=resource.getString()) != null)
                            {
                                m_modelQueue = value;
                                if (kxyServer.m_trace) 
                                {
								    kxyServer.m_stderr.println("Enable Switch Default Module Queue. DefaultModuleQueue: " + value);
                                }
                            }
                            else
                            {
                                if (kxyServer.m_trace) 
                                {
								    kxyServer.m_stderr.println("Enable Switch Default Module Queue."+"DefaultModuleQueue: "+"default");
                                }
                            }
                        }
                        else
                        {
                            if (kxyServer.m_trace) 
                            {
                            	kxyServer.m_stderr.println("Disable Switch Default Module Queue.");
                            }
                        }
                        
                        break;
                    }
                } // end of for (index = 0; index < count; index++)
                // A named client connection that no profile entry matches fails with
                // KXY_ERR_PROFILE_CLI.
                if (!found) throw kxyException.format ("KXY_ERR_PROFILE_CLI",clientConnection);
            } // end of if (clientConnection != null)
            // qmgrProps is null only when no ClientConnection was requested; a null or missing
            // name is passed as "", the default queue manager.
            if (qmgrProps == null)
            {
                if (kxyServer.m_trace) 
				{
									kxyServer.m_stderr.println("Connecting to local MQQueueManager");
                }
                m_QMGR = new MQQueueManager((m_name!=null)?m_name:"");
                m_isClientConnection = false;
            }
            else
            {
                // Without a channel definition table, the host, port, channel and SSL entries in
                // qmgrProps describe the client connection.
                if (url == null)
                {
                    if (kxyServer.m_trace) 
					{
						kxyServer.m_stderr.println("Channel: " + qmgrProps.get("channel"));
                        kxyServer.m_stderr.print("Connecting to remote MQQueueManager");
                        if (qmgrProps.get("securityExit") == null)
                        {
                            kxyServer.m_stderr.println("");
                        }
                        else if (m_securityExitType.equals("C"))
                        {
                            kxyServer.m_stderr.println(" using external security exit");
                            if (qExitLibrary != null)
                            {
                                kxyServer.m_stderr.println("Library: " +qExitLibrary);
                            }// end of if qExitLibrary is not null
                            if (qExitEntryPoint != null)
                            {
                                kxyServer.m_stderr.println("EntryPoint: " + qExitEntryPoint);
                            }// end of ifqExitEntryPoint != null
                            if (qExitUserData != null)
                            {
                                kxyServer.m_stderr.println("UserData: " + qExitUserData);
                            } // end of if qExitUserData is not null
                        }// end of if m_SecurityExitType = C
                        else
                        {
                            kxyServer.m_stderr.println(" using Java security exit \"" + qSecurityClass + "\"");
                        } // end of if comparing m_SecurityExitType to C
                    } //end of if m_trace is true
                    // Reads the user id stored by the m_useClientId branch; these two messages go
                    // to m_stderr whether or not tracing is on.
                    String uid = (String)qmgrProps.get("userID");
                    if(uid==null)
                    {
                        kxyServer.m_stderr.println(" user id in hashtable is null");
                    }
                    kxyServer.m_stderr.println(" user id in hashtable is" + uid);
                    m_QMGR = new MQQueueManager((m_name!=null)?m_name:"",qmgrProps);
                    m_isClientConnection = true;
                }////end of if (url == null)
                else
                {
                    // With a channel definition table, the table supplies the channel, so the
                    // explicit channel entry is removed first.
                    qmgrProps.remove("channel");
                    if (kxyServer.m_trace) 
					{
						kxyServer.m_stderr.println("Connecting to MQQueueManager using channel definition table \"" + url + "\"");
                    }
                    m_QMGR = new MQQueueManager((m_name!=null)?m_name:"",
                            qmgrProps,url);
                    m_isClientConnection = true;
                }//end of else (url == null)
            } // end of else if (qmgrProps == null) 

            // reconnect as the administrative user when one is configured
            if (m_isClientConnection && m_MQAdmin != null)
            {
                // This branch runs only for client connections with MQAdminUser set: the first
                // connection shows that the user's own connection succeeded, and it is then
                // replaced by one made as the admin user.
                if (kxyServer.m_trace) 
				{
					kxyServer.m_stderr.println("User <"+qmgrProps.get("userID")+"> connected successfully to queue manager <"+
						(m_name!=null?m_name:"")+">");
					kxyServer.m_stderr.println("Disconnecting user <"+qmgrProps.get("userID")+"> from queue manager <"+
	                    (m_name!=null?m_name:"")+">");
                } // end of if kxyServer.m_trace
                try
                {
                    // Disconnect failures are ignored so that the reconnect as the admin user is
                    // still tried.
                    m_QMGR.disconnect();
                }
                catch (Throwable t_) {}
                if (kxyServer.m_trace) 
				{
					kxyServer.m_stderr.println("Connecting user <"+m_MQAdmin+"> to queue manager <"+
	                    (m_name!=null?m_name:"")+">");
                } // end of if (kxyServer.m_trace
                // Only userID changes; the other entries, including any password already stored,
                // are reused for the admin connection through the same path (properties only, or
                // properties plus table).
                qmgrProps.put("userID",m_MQAdmin);
                if (url==null)
                {
                    m_QMGR = new MQQueueManager((m_name!=null)?m_name:"", qmgrProps);
                }
                else 
				{
				    m_QMGR = new MQQueueManager((m_name!=null)?m_name:"",
                            qmgrProps,url);
                }
            }// end of if m_isClientConnection && m_MQAdmin != null
            // One integer selector returns into opt and two character selectors return into
            // buffer. Example: 96 bytes hold the dead-letter queue name in bytes 0-47 and the
            // transmission queue name in bytes 48-95.
            int[] opt = new int[1];
            byte[] buffer = new byte[96];
            int[] sel = {(int) MQIA_PLATFORM, (int) MQCA_DEAD_LETTER_Q_NAME, (int) MQCA_DEF_XMIT_Q_NAME};
            m_QMGR.inquire(sel, opt, buffer);
            m_platform = opt[0];
            // The names keep the queue manager's blank padding to 48 characters and are decoded
            // with the platform default charset.
            m_DLQ = new String(buffer, 0, 48);
            m_XMIT = new String(buffer, 48, 48);
            // Must follow the platform inquire, because the model queue choice depends on
            // m_platform, and must come before any command execution, which needs m_cmdReply.
            createTemporaryQueue();
            m_CCSID = m_pcfCCSID = m_QMGR.getCharacterSet();
            // Both fields first get the raw queue manager CCSID; m_pcfCCSID is then replaced by
            // its encoding, while m_CCSID keeps the raw value.
            m_pcfCCSID = kxyMessage.encodingOf(m_pcfCCSID);
            if (kxyServer.m_trace) { kxyServer.m_stderr.println("QMGR default CCSID: " + m_CCSID); }
            if (kxyServer.m_trace) { kxyServer.m_stderr.println("PCF default CCSID: " + m_pcfCCSID); }
            // MVS reports "500" here; other platforms report their own CCSID. Every branch below
            // then sets m_platformCCSID to "819", so this value only reaches the trace that
            // follows.
            if (m_platform != MQPL_MVS) { m_platformCCSID = ""+m_CCSID; }
            else { m_platformCCSID = "500"; }
            if (kxyServer.m_trace) { kxyServer.m_stderr.println("Platform CCSID: " + m_platformCCSID); }
            
            // Byte order chosen by platform. Example: Windows or Windows NT gives 2; AIX, or any
            // platform sharing its code 3, gives 3 only over a client connection; other non-MVS
            // platforms give 0; MVS gives 2.
            if (m_platform == MQPL_WINDOWS || m_platform == MQPL_WINDOWS_NT)
            {
                m_platformByteOrder = 2;
                m_platformCCSID = "819";
            }
            else if (m_platform == MQPL_AIX && m_isClientConnection)
            {
                m_platformByteOrder = 3;
                // CCSID always 819
                m_platformCCSID = "819";
                if(kxyServer.m_trace) { kxyServer.m_stderr.println("UNIX client connection"); }
	    }
            else if (m_platform != MQPL_MVS)
            {
               m_platformByteOrder = 0;
               m_platformCCSID = "819";
	    } else {
               m_platformByteOrder = 2;
               m_platformCCSID = "819";
	    }
            if (kxyServer.m_trace) { kxyServer.m_stderr.println("Platform default byte order: " + m_platformByteOrder);}
            // getCommandLevel is evaluated only when tracing, and it needs the connected queue
            // manager.
            if (kxyServer.m_trace) { kxyServer.m_stderr.println("QMGR command level: " + getCommandLevel()); }
        } // end of try
        catch (Throwable t)
        {
            // The queue manager may already be connected when a later step fails; it is
            // disconnected here, ignoring errors, before the original failure is rethrown.
            if (m_QMGR != null)
            {
                try
                {
                    m_QMGR.disconnect();
                }
                catch (Throwable d_) {}
            }
            throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) 
							m_Ras1.ExitConstructor();
    } // end of constructor
	
    /**
     * Returns the names of the queues matching the attributes, or an empty array when the command
     * yields no result. Exactly one result is expected; more than one throws KXY_ERR_PCF_RES. The
     * caller's attribute table may gain a QName entry.
     */
    public String[] getQueues(Hashtable attributes) throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry ("getQueues");
        kxyPCFCommand pcf = null;
        Vector results = null;
        String queues[] = null;
        try
        {
            // On MVS the attributes go unchanged into a command string; elsewhere they are turned
            // into PCF queue parameters.
            if (m_platform == MQPL_MVS)
            {
                // inquire queue names
                pcf = new kxyMVSCommand(18L, attributes);
            }
            else
            {
                kxyPCFQueue parameters;
                // No attributes means a query for every queue name, "*".
                if (attributes == null || attributes.size() == 0)
                {
                    parameters = new kxyPCFQueue("*", 1001L, m_pcfCCSID);
                }
                else
                {
                    // without a queue name, use "*" to get all queue names
                    if (attributes.size() == 1 && attributes.get(QNAME) == null) {
                        // A lone filter such as a queue type, without a name, is widened to all
                        // names; this puts QName into the caller's table.
                        attributes.put(QNAME,"*");
                    }

                    parameters = new kxyPCFQueue(attributes, m_pcfCCSID);
	        }
                pcf = new kxyPCFCommand(parameters);
                pcf.setCmd(18L);
            }
            // The names inquiry is not a wildcard loop, so executePCF stops after the first
            // successful reply.
            results = executePCF(pcf, false, 0, null);
            if (results.size() == 1)
            {
                kxyPCFResult result = (kxyPCFResult)results.get(0);
                queues = result.getQueueNames();
            }
            else
            {
                if (results.size() != 0)
                    throw kxyException.format ("KXY_ERR_PCF_RES");
                queues = new String[0];
            }
        }
        catch (Throwable t)
        {
            throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitObject ("getQueues", queues);
        return queues;
    } // end of getQueues method

    /**
     * Inquires queue attributes and returns them as one message. Count and Filter are removed from
     * the caller's table before the rest of it becomes the command. Count caps how many wildcard
     * replies executePCF collects, and Filter.Attribute limits which attributes kxyPCFResult keeps
     * on non-MVS platforms.
     */
    public KxmMessage displayQueue(Hashtable attributes) throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry ("displayQueue");
        kxyPCFCommand pcfCmd = null;
        KxmMessage message = null;
        Vector pcfResults = null;
        boolean wildcard = false;
        int maxItems =0;
        Vector attrs = null ;
        kxyPCFQueue parameters;
        try
        {
            if(attributes != null)
            {
                // A non-numeric Count throws NumberFormatException, which the catch below rethrows
                // as a kxyException.
                String count= (String)attributes.remove("Count");
                if(count != null)
                {
                    maxItems = Integer.parseInt(count);
                }
            }
            Hashtable filters = null;
            if((filters = (Hashtable)attributes.remove("Filter")) != null)
            {
                Object filter = filters.get("Attribute");
                if(filter != null)
                {
                    // Filter.Attribute may hold one name or a Vector of names; both become a
                    // Vector.
                    if(filter instanceof Vector)
                    {
                        attrs = (Vector) filter;
                    }
                    else
                    {
                       attrs=new Vector();
                       attrs.add(filter);
                    }
                }
            }
            if (m_platform == MQPL_MVS)
            {
                // inquire queue
                pcfCmd = new kxyMVSCommand(13L, attributes);
            }
            else
            {
                // Wildcard decides whether executePCF keeps reading replies. Example: no
                // attributes, or only QType, query "*" as a wildcard; QName "SYSTEM.*" is a
                // wildcard; QName "APP.Q1" is not, so only one reply is read.
                if (attributes == null || attributes.size() == 0)
                {
                    parameters = new kxyPCFQueue("*", 1001L, m_pcfCCSID);
                    wildcard = true;
                }
                else
                {
                    // support queue names with wildcards
                    if (attributes.size() == 1 && attributes.get(QNAME) == null)
                    {
					    attributes.put(QNAME,"*");
					    wildcard = true;
					}
					else
					{
					    wildcard = ((String)attributes.get(QNAME)).indexOf("*") != -1;					
					}
					parameters = new kxyPCFQueue(attributes, m_pcfCCSID);
                }
                pcfCmd = new kxyPCFCommand(parameters);
                pcfCmd.setCmd(13L);
            }
            // maxItems 0 never equals the reply count, so a wildcard inquiry with no Count reads
            // until executePCF stops on its handled MQ reason code.
            pcfResults = executePCF(pcfCmd, wildcard, maxItems, null);
            if (m_platform == MQPL_MVS)
            {
                // On MVS only the first result is used; it carries the attributes of every
                // matching queue.
                kxyMVSResult result = (kxyMVSResult)pcfResults.get(0);
                message = result.getQueueAttributes();
            }
            else
            {
                // All PCF replies are merged into one message, keeping only the attributes in
                // attrs when a filter was given.
                message = kxyPCFResult.getQueueAttributes(pcfResults, attrs);
                if (kxyServer.m_trace)
                {
                    kxyServer.m_stderr.println("Getting all queue attributes. Ended at <"+new Date()+">");
                }
            }
            if (kxyServer.m_trace)
            {
                kxyServer.m_stderr.println("Removing extra queue attributes. Ended at <"+new Date()+">");
            }
        }
        catch (Throwable t)
        {
            throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) 
							m_Ras1.ExitObject ("displayQueue", message);
        return message;
    } // end of displayQueue method

    /**
     * Returns the queue list with name, depth and type for the queues matching QName and QType,
     * sorted as requested. A Sort request reuses the cached list when there is one; any other call
     * fetches a fresh list and caches it. A fresh list is re-sorted with the stored key so that
     * the previous order is kept.
     */
    public KxmMessage refreshQueues(Hashtable attributes) throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry ("refreshQueues");
        String sort = null;
        String qName = null;
        String qType = null;            
        KxmMessage message = null;
        boolean refresh = false;
        try
        {
            if (attributes != null)
            {
                qName = (String) attributes.get(QNAME);
                qType = (String) attributes.get("QType");
                // Sort is removed so that it is not sent to the queue manager as a queue
                // attribute.
                sort = (String) attributes.remove("Sort");
            }

            // The names query gives the number of queues, which becomes the Count for the wildcard
            // display below, so executePCF stops after that many replies rather than waiting for a
            // timeout.
            String[] queueList = getQueues(attributes);
            
            // Only these three attributes are kept, which are the ones sortQueues and
            // QueueListItem read.
            Vector attrs = new Vector();
            attrs.add("QUEUE");
            attrs.add("CURDEPTH");
            attrs.add("TYPE");
            Hashtable filters = new Hashtable();
            filters.put("Attribute", attrs);
            Hashtable props = new Hashtable();
            props.put("Filter", filters);
            props.put("Count", ""+queueList.length);
            if (qName != null) 
            {
            	props.put(QNAME,qName);
            }
            if (qType != null) 
            {
            	props.put("QType",qType);
            }
            // a sort request reuses the cached queue list
            if (sort != null && m_displayQueues != null)
            {
                message = m_displayQueues;
            }
            else
            {
                message = m_displayQueues = displayQueue(props);
                // A fresh fetch after an earlier sort sets refresh, so sortQueues is passed null
                // and reapplies the stored key instead of toggling it.
                refresh = m_displayQueuesSortedBy != null;
            }
            // Sorting happens when a key is requested or one was applied before; a first unsorted
            // refresh returns the queue manager's order.
            if (sort != null || m_displayQueuesSortedBy != null)
            {
                sortQueues(refresh ? null : sort, message.getField("Queue"));                
            }

        }
        catch (Throwable t_)
        {
            throw kxyException.fill(t_);
        }
        
        if (m_Ras1.isOn()) m_Ras1.ExitObject ("refreshQueues", message);
        return message;
    } // end of refreshQueues method

    /**
     * Sorts the queue array in place. A new key sorts ascending; repeating the current key toggles
     * the direction and only reverses the array; a null sortBy re-sorts with the stored key and
     * direction. m_displayQueuesSortedBy is updated for the next call.
     */
    public void sortQueues(String sortBy, KxmField queueArrayField) throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry ("sortQueues");
        String stype = null;
        boolean ascending = true;
        ArrayList listOfQueues;
        long tick = 0;
        long tack = 0;
        long sum = System.currentTimeMillis();
        int length = 0;
        try {
            if (sortBy != null)
            {
                // "Name" maps to QUEUE and "Type" to TYPE; any other value, including an unknown
                // one, sorts by CURDEPTH.
                if (sortBy.equals("Name")) stype = "QUEUE";
                else if (sortBy.equals("Type")) stype = "TYPE";
                else stype = "CURDEPTH";
            
                // With no earlier key, the list counts as already in ascending name order.
                // Example: a first "Name" request therefore matches that key, becomes
                // QUEUE_DESCENDING and reverses the list, while a first "Type" request sorts
                // ascending by type.
                if (m_displayQueuesSortedBy == null) m_displayQueuesSortedBy = "QUEUE_ASCENDING";
            
                if (m_displayQueuesSortedBy.startsWith( stype))
                {
                    if (m_displayQueuesSortedBy.endsWith("ASCENDING"))
                    {
                        ascending = false;
                        m_displayQueuesSortedBy =  stype + "_DESCENDING";
                    }
                    else
                    {
                        ascending = true;
                        m_displayQueuesSortedBy = stype + "_ASCENDING";
                    }
                
                    // same key again: reverse the list of queues
                    length = queueArrayField.getArrayLen();
                    // Swaps element i with its mirror by copying the mirror into i and writing the
                    // saved values of i into the mirror. Example: with 5 elements, 0 swaps with 4
                    // and 1 with 3, and the middle element 2 stays. An empty depth is carried
                    // across as empty.
                    for (int i=0; i<(length/2); i++) {
                       KxmField temp = queueArrayField.at(i);
                       String q1 = (temp.getField("QUEUE")).getString();
                       String t1 = (temp.getField("TYPE")).getString();
                       String d1 = temp.getField("CURDEPTH").isEmpty() ? null : (temp.getField("CURDEPTH")).getString();
                       temp.set(queueArrayField.at(length-1-i));
                       queueArrayField.at(length-1-i).getField("QUEUE").set(q1);
                       queueArrayField.at(length-1-i).getField("TYPE").set(t1);
                       if (d1 != null) {
		           queueArrayField.at(length-1-i).getField("CURDEPTH").set(d1);
                       }
                       else {
                           queueArrayField.at(length-1-i).getField("CURDEPTH").setEmpty();
                       }
                   }
                
                    if (m_Ras1.isOn()) m_Ras1.ExitVoid ("sortQueues");
                    return;
                }
                // A different key always starts ascending.
                m_displayQueuesSortedBy = stype + "_ASCENDING";
            }
            else{
                // On a re-sort the key and direction come from the stored value. Example:
                // "CURDEPTH_DESCENDING" gives CURDEPTH sorted descending.
                stype = m_displayQueuesSortedBy.substring(0, m_displayQueuesSortedBy.indexOf("_"));
                ascending = m_displayQueuesSortedBy.endsWith("ASCENDING");
            }
	
            length = queueArrayField.getArrayLen();
	    
            //sort
            int sort_field = (stype.equals("CURDEPTH") ? 3 : 
                (stype.equals("TYPE") ? 2 : 1));

            // Values are copied into QueueListItem objects, sorted, and then written back position
            // by position, so the KxmField elements keep their places while their contents move.
            listOfQueues = new ArrayList(length);
            int i = 0;
            for(i=0;i<length;i++){
                listOfQueues.add(new QueueListItem(queueArrayField.at(i), sort_field, ascending));
            }
            // Collections.sort is stable, but compareTo already breaks ties by queue name, so
            // equal keys come out in name order.
            Collections.sort(listOfQueues);

            long t1 = System.currentTimeMillis();

            for(i=0;i<length;i++)
            {
                QueueListItem qData = (QueueListItem)listOfQueues.get(i);
                qData.setField(queueArrayField.at(i));
            }
	
            long t2 = System.currentTimeMillis();
            tick = t2 - t1;
        }catch (Throwable t_)
        {
            throw kxyException.fill(t_);
        }
        tack = System.currentTimeMillis() - sum;
        // Sort and write-back times in milliseconds are printed only when the server debug mode is
        // "Flow".
        if (kxyServer.m_debug.equalsIgnoreCase("Flow"))
        {
            kxyServer.m_stderr.print("Total sort time: "+ tack + "\n");
            kxyServer.m_stderr.print("Total change time: "+ tick + "\n");
        }
        
        if (m_Ras1.isOn()) m_Ras1.ExitVoid ("sortQueues");
    } // end of sortQueues method

    /**
     * Snapshot of one queue entry's name, type and depth, ordered by the chosen field. An empty
     * depth becomes -1, so it sorts before every real depth when ascending.
     */
    class QueueListItem implements Comparable {
            private static final int SORT_QUEUE = 1;
            private static final int SORT_TYPE = 2;
            private static final int SORT_DEPTH = 3;

            private String _queue;
            private String _type;
            private long _depth;
            private String _depthStr;
            private int _sortfield;
            private boolean _ascending;

            /**
             * Reads the depth both as a number for comparing and as the original text, so setField
             * writes back exactly the string it read.
             */
            public QueueListItem(KxmField answerQueue, int _sortfield, boolean ascending) throws KxmException {
                this._sortfield = _sortfield;
                _queue = (answerQueue.getField("QUEUE")).getString();
                _type = (answerQueue.getField("TYPE")).getString();
                _ascending = ascending;
                if (answerQueue.getField("CURDEPTH").isEmpty()) {
                  _depth = -1;	
                  _depthStr = null;
                }	
				else {	
                    _depth = answerQueue.getField("CURDEPTH").getLong();
                    _depthStr = answerQueue.getField("CURDEPTH").getString();
				}	
            }	


            /**
             * Writes the snapshot into another element; a missing depth is restored as empty
             * rather than as -1.
             */
            public void setField(KxmField f) throws KxmException {
                f.getField("QUEUE").set(_queue);
                f.getField("TYPE").set(_type);
                if (_depthStr == null) f.getField("CURDEPTH").setEmpty();
                else f.getField("CURDEPTH").set(_depthStr);   
            }



            /**
             * Compares on the selected field and breaks ties by queue name, always ascending, even
             * in descending mode. Descending flips only the non-zero result of the selected field.
             * Example: depths 5 and 9 compare as -1 ascending and as 1 descending. Any other
             * object type compares equal.
             */
            public int compareTo(Object o) {
                int result = 0;
				QueueListItem qI = null; 
                if (o instanceof QueueListItem) {
				
                   qI = (QueueListItem)o;
                   switch (_sortfield)
                   {
                       case SORT_QUEUE:
                            result = _queue.compareTo(qI._queue);
                            break;
                       case SORT_TYPE:
                            result  =  _type.compareTo(qI._type);
                            break;
                       case SORT_DEPTH:

                            // Depths are compared as longs, so numeric order applies. Example: 10
                            // sorts after 9, where comparing the text would put it first.
                            if (_depth < qI._depth) result = -1;
                            else if (_depth > qI._depth) result = 1;
                            else result = 0;  //equals
                            break;
                   }
                    
                  if ( result == 0 ) {
                       result = _queue.compareTo(qI._queue);
                     } else if ( _ascending == false) {
                          if (result < 0) result = 1;
                          else result = -1;
                  }
              }
              return result;
        }
    }// end of class QueueListItem

    /**
     * Creates a queue from the attributes, using an MVS command or PCF command 11, and writes an
     * audit record when auditing is on. The queue name is passed to executePCF, which checks and
     * grants authority on local connections.
     */
    public void createQueue(Hashtable attributes) throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry ("createQueue");
        kxyPCFCommand pcf;
        // The name is read before the null check below, so a null table fails at this read rather
        // than with KXY_ERR_NULL.
        String name = (String)attributes.get(QNAME);
        try
        {
            // the cached queue list is no longer valid
            m_displayQueues = null;
            if (attributes == null || attributes.size() == 0)
                throw kxyException.format ("KXY_ERR_NULL");
            if (m_platform == MQPL_MVS)
            {
                pcf = new kxyMVSCommand(11L, attributes);
            }
            else
            {
                kxyPCFQueue parameters = new kxyPCFQueue(attributes, m_pcfCCSID);
                pcf = new kxyPCFCommand(parameters);
                pcf.setCmd(11L);
            }
            // Failure throws, so the audit record below is written only for a command that
            // succeeded.
            executePCF(pcf, false, 0, name);
            if (kxyServer.m_audit)
            {
                Hashtable props = new Hashtable();
                props.put("UID",m_uid);
                props.put("Command","CREATE");
                props.put("QM",m_name);
                props.put("Q",name);
                kxyServer.logAudit (props);
            }
        }
        catch (Throwable t)
        {
            throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitVoid ("createQueue");
    }
    /**
     * Deletes a queue, using an MVS command or PCF command 12, drops the cached list and audits on
     * success. On MVS a missing QType is first looked up with displayQueue, because the command
     * needs the queue type.
     */
    public void deleteQueue(Hashtable attributes) throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry ("deleteQueue");
        kxyPCFCommand pcf;
        String name = (String)attributes.get(QNAME);
        try
        {
            m_displayQueues = null;
            if (attributes == null || attributes.size() == 0)
                throw kxyException.format ("KXY_ERR_NULL");
            if (m_platform == MQPL_MVS)
            {
                Object type = attributes.get ("QType");
                if (type == null)
                {
                    try
                    {
                        // use the new display queue
                        Hashtable attribute = new Hashtable();
                        attribute.put(QNAME,name);
                        // A failed lookup is ignored, and the delete command is then built without
                        // QType.
                        KxmMessage response = displayQueue(attribute);               

                        // drop the leading "Q" of the queue type, e.g. QLOCAL becomes local
                        type = response.getField("Queue.TYPE").getString().trim().substring(1).toLowerCase();
                        // Strips the leading character of the type and lowercases the rest.
                        // Example: "QLOCAL " gives "local" and "QALIAS" gives "alias".
                        attributes.put("QType",type);
                    }
                    catch (Throwable t)
                    {
                    }
                }
                pcf = new kxyMVSCommand(12L, attributes);
            }
            else
            {
                kxyPCFQueue parameters = new kxyPCFQueue(attributes, m_pcfCCSID);
                pcf = new kxyPCFCommand(parameters);
                pcf.setCmd(12L);
            }
            executePCF(pcf, false, 0, name);
                        
            if (kxyServer.m_audit)
            {
                Hashtable props = new Hashtable();
                props.put("UID",m_uid);
                props.put("Command","DELETE");
                props.put("QM",m_name);
                props.put("Q",name);
                kxyServer.logAudit (props);
            }
        }
        catch (Throwable t)
        {
            throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitVoid ("deleteQueue");
    }
    /**
     * Clears a queue's messages, using an MVS command or PCF command 9, drops the cached list and
     * audits the action as PURGE.
     */
    public void clearQueue(Hashtable attributes) throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry ("clearQueue");
        kxyPCFCommand pcf;
        try
        {
            m_displayQueues = null;
            if (attributes == null || attributes.size() == 0)
                throw kxyException.format ("KXY_ERR_NULL");
            String name = (String)attributes.get(QNAME);
            if (m_platform == MQPL_MVS)
            {
                pcf = new kxyMVSCommand(9L, attributes);
            }
            else
            {
                kxyPCFQueue parameters = new kxyPCFQueue(attributes, m_pcfCCSID);
                pcf = new kxyPCFCommand(parameters);
                pcf.setCmd(9L);
            }
            executePCF(pcf, false, 0, name);
                        
            if (kxyServer.m_audit)
            {
                Hashtable props = new Hashtable();
                props.put("UID",m_uid);
                props.put("Command","PURGE");
                props.put("QM",m_name);
                props.put("Q",name);
                kxyServer.logAudit (props);
            }
        }
        catch (Throwable t)
        {
            throw kxyException.fill(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitVoid ("clearQueue");
    }

    /**
     * Opens a queue for messaging and returns it wrapped in a kxyMQSeriesQueue registered under
     * its name in m_queues. It looks up the queue type first, following an alias to its target,
     * and turns the named open options into an integer. Remote queues lose the read options, and a
     * context request adds the context options.
     */
    public kxyIQueue accessQueue(Hashtable attributes) throws kxyException 
    {
        if (m_Ras1.isOn()) m_Ras1.Entry ("accessQueue");
        String queueName;
        int openOptionsValue = 0;
        Object o;
        kxyMQSeriesQueue q = null;
        // Opens under the session user as alternate user only when the server says to; on MVS the
        // id is uppercased.
        String userId = kxyServer.m_useUID ? m_uid : null;
        String MQType = "";
        String targetType = null;
        KxmMessage message = null;
        // Hashtable.clone is shallow: keys removed from the copy stay in the caller's table, but
        // the nested OpenOptions table and its option Vector are the caller's own objects, so
        // changes to them are visible to the caller.
        Hashtable attributesCache = (Hashtable)attributes.clone();

        try
        {
            m_displayQueues = null;
            if (m_platform == MQPL_MVS && userId != null)
            {
                userId = userId.toUpperCase();
            }
            // A missing table or missing QName throws KXY_ERR_NULL.
            if (attributesCache == null || attributesCache.size() == 0 ||
                (queueName = (String)attributesCache.get(QNAME)) == null)
                throw kxyException.format ("KXY_ERR_NULL");
            try 
            {
                // An unknown type leaves MQType empty, because lookup failures are ignored; the
                // queue is then opened without the remote or alias handling.
                Hashtable attribute = new Hashtable();
                attribute.put(QNAME,queueName);
                message = displayQueue(attribute);
                if (!message.getField("Queue.TYPE").isEmpty())
                {
                    MQType = message.getField("Queue.TYPE").getString().trim();
                }
            }
            catch (Throwable t)
            {

            }
            
            if (MQType.equalsIgnoreCase("QALIAS"))
            {
                try{
                    // For an alias, the target name and the target's type are stored in the copied
                    // attributes as TARGQ and TargetType; a failure here is only traced.
                    attributesCache.put("TARGQ", message.getField("Queue.TARGQ").getString().trim());
                    Hashtable attribute = new Hashtable();
                    attribute.put(QNAME, attributesCache.get("TARGQ"));
                    targetType = displayQueue(attribute).getField("Queue.TYPE").getString().trim();
                    attributesCache.put("TargetType", targetType);
                }catch(Throwable t) {
                    if (kxyServer.m_trace) 
					{
						kxyServer.m_stderr.println("QALIAS ERROR: cause:"+t.getCause()+"; message:"+t.getMessage());
                    }
                }
            }//end of if (MQType.equalsIgnoreCase("QALIAS"))
        // Both entries are removed so that they are not passed to kxyMQSeriesQueue as plain
        // attributes; Context is still stored on the queue below.
        Hashtable openOptions = (Hashtable)attributesCache.remove(OPEN_OPTIONS);
        
        String openContext = (String)attributesCache.remove("Context");

        // Option names are handled only when OpenOptions has an Option entry; without it, only the
        // alternate user bit can be set, and a Context request adds no options.
        if (openOptions != null)
        {
            if ((o = openOptions.get(OPTION)) != null)
            {
                Vector v;
                if (o instanceof Vector)
                    v = (Vector)o;
                else
                {
                    v = new Vector();
                    v.add(o);
                }
                // remote queues cannot be browsed, read or inquired
                boolean uncommited = MQType.trim().equalsIgnoreCase("QREMOTE")
                	|| (targetType!=null && targetType.trim().equalsIgnoreCase("QREMOTE")
                	);
                // A remote queue, or an alias whose target is remote, cannot be read, so browse,
                // get and inquire are silently dropped instead of failing the open.
                if(uncommited){
                	v.remove("browse");
                	v.remove("get");
                	v.remove("inquire");
                }//end of if [REMOTEQUEUE]
                // a context other than noContext or defaultContext needs the set identity context option
                if (openContext != null 
                    && !openContext.equalsIgnoreCase("noContext")
                    && !openContext.equalsIgnoreCase("defaultContext"))
                {
                    // The context name itself must be a known open option. Example: "passContext"
                    // adds "passContext" and "saveContext" to the list, plus the 0x400 bit.
                    v.add(openContext);
                    // if PassAll or PassIdentity, also add save option
                    if (openContext.equalsIgnoreCase("passContext") 
                    || openContext.equalsIgnoreCase("passIdentityContext"))
                    {
                        v.add("saveContext");
                    }
                    openOptionsValue |= 0x400;
                    if (kxyServer.m_trace) 
					{
						kxyServer.m_stderr.println("openOptions: <MQC.MQOO_SET_IDENTITY_CONTEXT>");
                    }
                }
                
                int length = v.size();
                for (int i = 0; i < length; i++)
                {
                    String optionName = (String)v.get(i);
                    // Each name maps to a bit value in kxyMQSeriesQueue.m_openOptions, and the
                    // values are ORed. An unknown name throws KXY_ERR_OPTION before the queue is
                    // opened.
                    o = kxyMQSeriesQueue.m_openOptions.get(optionName);
                    if (o == null)
                    {
                        throw kxyException.format ("KXY_ERR_OPTION", optionName);
                    }
                    openOptionsValue |= ((Integer) o).intValue();
                    if (kxyServer.m_trace) 
					{
						kxyServer.m_stderr.println("openOptions: <" + optionName + ">");
                    }
                }                
            }
        }
        // These two are removed and passed straight to the open: the target queue manager name and
        // the name for a dynamic queue.
        String qManager = (String)attributesCache.remove(Q_MANAGER);
        String dynamicQueueName = (String)attributesCache.remove(DYNAMIC_QNAME);
        if (kxyServer.m_trace) 
		{
			kxyServer.m_stderr.println("Opening queue <" + queueName +
                    "> with " + ALTERNATE_USER_ID + " <" +
                    userId + ">");
        }
        // The alternate user authority bit is required whenever an alternate user id is passed to
        // the open.
        if (userId != null)
        {
            openOptionsValue |= 0x1000;
            if (kxyServer.m_trace) 
			{
                kxyServer.m_stderr.println("openOptions: <MQC.MQOO_ALTERNATE_USER_AUTHORITY>");
            }
        }
        MQQueue queue = m_QMGR.accessQueue(queueName,
                openOptionsValue,
                qManager,
                dynamicQueueName,
                userId);

        // The wrapper receives this connection, the open MQQueue and the looked-up type along with
        // the remaining attributes.
        attributesCache.put("Backend",this);
        attributesCache.put("MQQueue",queue);
        attributesCache.put("MQType",MQType);
        q = new kxyMQSeriesQueue(attributesCache);
        q.m_openContext = openContext;
        m_queues.put(queueName, q);
        } // end of try
        catch (Throwable th_)
        {
            throw kxyException.fill (th_);
        } // end of catch
        if (m_Ras1.isOn()) m_Ras1.ExitObject ("accessQueue", q);
        return q;
    } // end of accessQueue method
    /**
     * Opens the private dynamic reply queue m_cmdReply from a model queue and works out whether
     * the user may run create, delete and clear. If a user-chosen model is set, or the platform is
     * MVS, the model is first checked by opening it and inquiring the result. When the open is
     * refused, it is retried without the alternate user and then as the admin user. Older reply
     * queues with the same prefix are removed.
     */
    public void createTemporaryQueue() throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry ("createTemporaryQueue");
        String userId = kxyServer.m_useUID ? m_uid : null;
        boolean created = false;
        // Base open options for the reply queue; the alternate user bit 0x1000 is added when
        // opening as the session user.
        int openOptions = 57;
        if (userId != null)
        {
            openOptions |= 0x1000;
        }
        // dynamic queue opened while checking the model queue, deleted afterwards
        String probeQueueName = null;
        String moduleQueue = null;
        try
        {
            // m_adminAuthorization is global to the session
            m_adminAuthorization = kxyServer.m_adminAuthorization;
            // MVS always uses its command reply model queue, so the probe below always runs there;
            // other platforms use the profile's model queue or, when none is set, the default
            // model without a probe.
            if (m_platform == MQPL_MVS) 
            {
                moduleQueue = "SYSTEM.COMMAND.REPLY.MODEL";
                if (userId != null)
                {
                    userId = userId.toUpperCase();
                }
            }
            else
            {
                moduleQueue   = m_modelQueue;
            }
            
            if (moduleQueue == null)
            {
                moduleQueue = "SYSTEM.DEFAULT.MODEL.QUEUE";
            }
            else{
                MQQueue queue;
                // check that the model queue exists and open it
                try{
            			// Opening a model queue creates a new dynamic queue. A failure to open
            			// means the model does not exist, or cannot be opened, for this user.
            			queue=m_QMGR.accessQueue(moduleQueue,openOptions,null,"PEMCMDREPLY*",userId);
			       } catch (Exception e) {
						throw new kxyException("Module Queue doesn't exist: " + moduleQueue);			      
				   }
                   // inquire the definition type of the queue
                   int[] opt = { 20 };
                   // An empty buffer, because only the integer definition type is inquired.
                   int[] optValue =  new int[1];
                   byte[] buffer = new byte[]{};
                   try{
					    queue.inquire( opt, optValue, buffer);
                        String n= ((String)queue.name).trim().toUpperCase();
                        if (kxyServer.m_trace) 
  				        {
                            kxyServer.m_stderr.println("Inquure Module Queue:" +((String)queue.name) + ", Queue Type:<"+optValue[0] +">");
				           }
					    int definitionType = optValue[0];
                        // The opened queue must report definition type 1 and must carry a new name
                        // with the reply prefix, not the model's own name; otherwise it is not
                        // treated as a model queue.
                        if (    definitionType != 1
                             || n.equals(moduleQueue.trim().toUpperCase())
                             || !n.startsWith(INQ_TEMP_QUEUE_NAME)
                             )
                        {
                             throw new kxyException(moduleQueue + " is not a model queue.");
				        }
                        // The probe's dynamic queue is remembered so that it can be deleted once
                        // the real reply queue is open.
                        probeQueueName = queue.name;
                   }  
				   catch(Exception e)
					   {
						throw new kxyException ("Module Queue doesn't exist or can not access: " + moduleQueue);
			           }
				    finally
				    {
                        // The probe queue is closed whether or not the checks passed.
                        queue.closeOptions = 2;
                        queue.close();
				    } 
            }
            if (kxyServer.m_trace) 
  		    {
                kxyServer.m_stderr.println("Opening queue <" + moduleQueue + ">" +" with " + ALTERNATE_USER_ID + " <" +userId + ">");
  		    }
            try
            {
                // The real reply queue is opened from the same model, with a name generated from
                // the "PEMCMDREPLY*" pattern.
                m_cmdReply = m_QMGR.accessQueue(moduleQueue, openOptions, null, "PEMCMDREPLY*", userId);
            }
            catch (MQException localM1_)
            {
                // if not MQRC_NOT_AUTHORIZED or no other user id to try, exception
                if ((userId == null && m_MQAdmin == null) ||
                	localM1_.reasonCode != 2035
                	)
                {
                    // Any refusal other than not-authorized, or a refusal with no other identity
                    // to try, ends the method.
                    throw kxyException.fill (localM1_);
                }
                else 
                if (userId != null)
                {
                    // The session user could not open the reply queue, so create, delete and clear
                    // are disabled for this connection; the open is retried without an alternate
                    // user.
                    m_adminAuthorization = false;
                    if (kxyServer.m_trace) 
                    {
                        kxyServer.m_stderr.println("Failure: " + userId + " is not authorized to create/purge/delete queues.");
                    }
                    openOptions = 57;
                    if (kxyServer.m_trace) 
                    {
                        kxyServer.m_stderr.println("Opening queue <" + moduleQueue
                            + "> with AlternateUserId <null>");
                    }
                    try
                    {
                        m_cmdReply = m_QMGR.accessQueue(moduleQueue,
                                openOptions,
                                null,
                                "PEMCMDREPLY*",
                                null);
                        created = true;
                    }
                    catch (MQException localM2_)
                    {
                        // A second refusal falls through to the admin attempt only when an admin
                        // user exists; otherwise it ends the method.
                        if (m_MQAdmin == null ||
                            localM2_.reasonCode != 2035)
                        {
                            throw kxyException.fill (localM2_);
                        }
                    }
                }
                // m_MQAdmin is not NULL after this
                if (!created)
                {
                    // use the administrative user instead
                    openOptions = 4153;
                    // Reached when the retry without an alternate user was refused, or when no
                    // session alternate user was set but an admin exists. 4153 equals the base 57
                    // plus the 0x1000 alternate user bit, so the open runs as m_MQAdmin.
                    if (kxyServer.m_trace) 
                    {
                        kxyServer.m_stderr.println("Opening queue <" + moduleQueue
                            + "> with AlternateUserId <" + m_MQAdmin + ">");
                    }
                    m_cmdReply = m_QMGR.accessQueue(moduleQueue,
                            openOptions,
                            null,
                            "PEMCMDREPLY*",
                            m_MQAdmin);
                }
            } // end of catch
           
            // delete the queue created while checking the model queue
            if (probeQueueName != null)
            {
                // Deletion happens only after m_cmdReply is open, because deleteQueue runs a
                // command through executePCF, which needs the reply queue. A failed delete is
                // ignored.
                Hashtable attributes = new Hashtable();
                attributes.put (QNAME, probeQueueName);
                try{
                    deleteQueue(attributes);
                } catch (Exception e){
                }
            }
            // Also runs commands through the new reply queue, so it must follow the open.
            removeOldTempQueues();
            // Tests admin rights by opening the command input queue as the session user. 4112
            // equals executePCF's base 16 plus the 0x1000 alternate user bit, the same options
            // executePCF uses for that user.
            if (m_adminAuthorization && userId != null)
            {
               int mgroptions = 4112;
                try
                {
                    if (kxyServer.m_trace) 
					{
						kxyServer.m_stderr.println("Opening queue <" + m_QMGR.getCommandInputQueueName().trim()
									   + "> with AlternateUserId <" + userId + ">");
                    }
                    MQQueue mgrqueue = m_QMGR.accessQueue(m_QMGR.getCommandInputQueueName(),
                            mgroptions,
                            null,
                            null,
                            userId);
                    // The test queue is closed at once; only whether the open succeeded matters.
                    mgrqueue.close();
                }
                catch (MQException me)
                {
                    // Not-authorized only clears m_adminAuthorization, so the connection still
                    // works for inquiries; other errors fail the method.
                    if (me.reasonCode != 2035)
                    {
                        throw kxyException.fill (me);
                    }
                    else
                    {
                        if (kxyServer.m_trace) 
						{
							kxyServer.m_stderr.println("Failure: " + userId + " is not authorized to create/purge/delete queues.");
                        }
                        m_adminAuthorization = false;
                    }
                }                
            }
        } // end of try
        catch (Throwable localThrowable)
        {
            throw kxyException.fill(localThrowable);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitVoid ("createTemporaryQueue");
    }// end of createTemporaryQueue()
    // deletes the temporary reply queues other than the current one
    private void removeOldTempQueues()
    {   
    	// When the server option is on, deletes every reply-prefixed local queue except this
    	// connection's current one, purging its messages. Each failed delete is traced and
    	// skipped; a failure to list the queues is ignored.
    	try   
    	{   
            if (kxyServer.removeOldTempQueues)
            {
                String currentName = (m_cmdReply.name).trim();
                if (kxyServer.m_trace)
                {
                    kxyServer.m_stderr.println("Try to delete old temp queue, current temp queue name:[" + m_cmdReply.name + "]");  
                }
                
                Hashtable attrs = new Hashtable();   
                // The names query matches all queues starting with the reply prefix; the current
                // reply queue is excluded by comparing trimmed names.
                attrs.put(kxyMQSeriesConnection.QNAME, INQ_TEMP_QUEUE_NAME + "*");   
                String[] qList = getQueues(attrs);   
                for (int i=0; i < qList.length; i++)   
                {   
                    if (!(qList[i].trim()).equals(currentName))   
                    {   
                        Hashtable deleteAttrs = new Hashtable();   
                        deleteAttrs.put(kxyMQSeriesConnection.QNAME, qList[i]);   
                        // Passing the type and a purge flag lets the delete go ahead on MVS
                        // without a type lookup, and on queues that still hold messages.
                        deleteAttrs.put("QType", "local");   
                        deleteAttrs.put("Purge", "yes");   
                        try  
                        {   
                            deleteQueue(deleteAttrs);   
                            if (kxyServer.m_trace)
                            {
                                kxyServer.m_stderr.println("Success delete old temp queue:[" + qList[i] + "]");
                            }
                        }   
                        catch (Exception e)   
                        {   
                            if (kxyServer.m_trace)
                            {
                                kxyServer.m_stderr.println("Delete old temp queue failed:[" + qList[i] + "], error:" + e.getMessage());
                            }
                        }   
                    }   
                }   
            }   
        }   
        catch (kxyException e)  
        {   
        }
    } // end of removeOldTempQueues
    /**
     * Sends one command to the command input queue and collects the replies whose correlation id
     * matches its message id. It returns the successful results, and for a wildcard inquiry the
     * failed replies count toward the limit. Create, delete and clear first need admin
     * authorization, and on local connections also an authority check through kxyEdit. wildcard
     * and count apply only to command 13 off MVS; qName is used only by the authority check.
     */
    public Vector executePCF(kxyPCFCommand pcf,
            boolean wildcard,
            int count,
            String qName) throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry ("executePCF");
        Vector responses = new Vector();
        boolean moreItems = true;
        String operation = null;
        String authUser = null;
        boolean create = false;
        try
        {
            int openOptions;

            if (kxyServer.m_trace) 
			{
				kxyServer.m_stderr.println("Executing PCF command. Started at <" + new Date() + ">");
            }
            // Prints the outgoing command when MQ-level tracing is enabled; the replies are
            // printed the same way below.
            if (kxyServer.m_mqLevelTrace != -1)
            {
                pcf.print();
            }
            MQMessage command = new MQMessage();
            // MVS receives a text command and other platforms a PCF admin message; both format
            // names are padded to 8 characters, and both use the PCF CCSID.
            if (m_platform == MQPL_MVS)
            {
                command.format = "MQSTR   ";
				command.characterSet = m_pcfCCSID;
            }
            else
            {
                command.format = "MQADMIN ";
				command.characterSet = m_pcfCCSID;
            }
			if (kxyServer.m_trace) { kxyServer.m_stderr.println("CCSID used in PCF request: " + command.characterSet); }
            // request message
            command.messageType = 1;
            // Replies are read from this connection's own dynamic queue, so createTemporaryQueue
            // must have opened it.
            command.replyToQueueName = m_cmdReply.name;

            pcf.write(command);
            // Base options for opening the command input queue; 0x1000 is added below whenever an
            // alternate user id is passed.
            openOptions = 16;
            String userId;
            switch ((int) pcf.getCmd())
            {
                // create, delete and clear queue
                case 11:
                case 12:
                case 9:
                    // Create, delete and clear run under the session user when the server uses
                    // user ids.
                    userId = kxyServer.m_useUID ? m_uid : null;
                    if (userId != null)
                    {
                        openOptions |= 0x1000;
                    }
                    // Set false by createTemporaryQueue when the user was refused, so the command
                    // is rejected here before anything is sent.
                    if (!m_adminAuthorization)
                    {
                        throw kxyException.format ("RC2035");
                    }
                    // in the client case the check is done on the server
                    if (!m_isClientConnection)
                    {
                        // m_name = QueueManager Name
                        authUser = (userId == null ? System.getProperty("user.name") : userId);
                        // Maps the command to the operation name the authority check expects.
                        // Example: 12 gives "dlt", 9 gives "clr" and 11 gives "crt"; create passes
                        // no queue name, because the queue does not exist yet.
                        if (pcf.getCmd() == 12L)
                        {
                            operation = "dlt";
                        }
                        else if (pcf.getCmd() == 9L) 
						{
							operation = "clr";
                        }
                        else if (pcf.getCmd() == 11L)
                        {
                            create = true;
                            operation = "crt";
                        }
                        // Without a user id, the process's user.name is checked. A refusal throws
                        // RC2035, the same result as a queue manager refusal.
                        if ((authUser != null) && !kxyEdit.checkAuthority(m_name,create ? null : qName, authUser, operation))
                        {
                            throw kxyException.format ("RC2035");
                        }
                    }// end if !m_isClientConnection
                    break;
                // inquire queue and inquire queue names
                case 13:
                case 18:
                    userId = null;
                    // Inquiries on client connections run as the admin user when one exists;
                    // otherwise they use no alternate user.
                    if (m_isClientConnection && m_MQAdmin != null)
                    {
                        userId = m_MQAdmin;
                        openOptions |= 0x1000;
				    }
                    break;
                default:
                    // Any other command uses the session user under the same rule as create,
                    // delete and clear.
                    userId = kxyServer.m_useUID ? m_uid : null;
                    if (userId != null)
                    {
                        openOptions |= 0x1000;
                    }
                    break;
            }
            if (m_platform == MQPL_MVS && userId != null)
            {
                userId = userId.toUpperCase();
            }
            if (kxyServer.m_trace) 
			{
				kxyServer.m_stderr.println("Opening queue <" + m_QMGR.getCommandInputQueueName().trim()
                        + "> with AlternateUserId <" + userId + ">");
            }
            // The command input queue is opened anew for each command and closed right after the
            // put.
            MQQueue qmgr = m_QMGR.accessQueue(m_QMGR.getCommandInputQueueName(),
                    openOptions,
                    null,
                    null,
                    userId);
            MQPutMessageOptions options = new MQPutMessageOptions();
            try
            {
                qmgr.put(command, options);
                if (kxyServer.m_trace) 
				{
									kxyServer.m_stderr.println("UserId of the message put into <"+
									m_QMGR.getCommandInputQueueName().trim() + ">: <" + command.userId.trim()+ ">");
                 } 
            }
            catch (Throwable t)
            {
                try
                {
                    qmgr.close();
                }
                catch (Throwable c_) {}
                // A failed put closes the queue, ignoring close errors, and adds KXY_ERR_Q_PUT
                // with the queue name to the error.
                throw kxyException.fill(t).insert ("KXY_ERR_Q_PUT",
                        m_QMGR.getCommandInputQueueName());
            }
            qmgr.close();
            MQGetMessageOptions gmo = new MQGetMessageOptions();
            // wait for the reply
            gmo.options |= 1;
            // Each get waits up to the server timeout; no reply within it raises an MQException,
            // handled in the catch below.
            gmo.waitInterval = kxyServer.m_timeout;
            int responseCount = 0;

            // Loops until the stopping rule for the command is met or an error ends it; each pass
            // reads one matching reply.
            while (moreItems)
            {
                MQMessage response = new MQMessage();
                // Matching on correlation id skips replies to other commands that share the reply
                // queue.
                response.correlationId = command.messageId;

                kxyPCFResult result;

                if (kxyServer.m_trace) 
				{
                    kxyServer.m_stderr.println ("Waiting for response");
                }
                m_cmdReply.get(response, gmo);
                if (kxyServer.m_trace) { kxyServer.m_stderr.println ("Received response"); }

                // MVS replies are parsed with the reply queue and command code, so an MVS result
                // can read the reply messages that follow; PCF replies are parsed one message at a
                // time.
                if (m_platform == MQPL_MVS)
                {
                    result = new kxyMVSResult(m_cmdReply,
                            response,
                            pcf.getCmd());
                }
                else result = new kxyPCFResult (response);
                if (kxyServer.m_mqLevelTrace != -1)
                {
                    result.print();
                }
                if (result.isSuccess())
                {
                    responseCount++;
                    responses.add(result);
                    // Single-reply commands stop after the first success. An inquiry stops after
                    // one reply on MVS or without a wildcard; a wildcard inquiry stops only when
                    // responseCount reaches count. Example: count 3 stops after the third reply;
                    // count 0 never stops here.
                    switch ((int) pcf.getCmd())
                    {
                        case 11:
                        case 12:
                        case 9:
                        case 18: 
                            moreItems = false;
                            break;
                        case 13:
                            if (m_platform == MQPL_MVS
                            || !wildcard
                            || (responseCount == count))
                            {
                                moreItems = false;
                            }
                            break;
                    }
                }
                else if (result.getReasonCode() == 2101) continue;
                else if (pcf.getCmd() == 13L
                        && m_platform != MQPL_MVS
                        && wildcard )
                {
                    // a failed reply of a wildcard inquiry still counts as an item
                    if (++responseCount == count )
                    {
                        // A failed reply to a wildcard inquiry is not added to responses but still
                        // counts toward the limit, so the limit set from the queue count can still
                        // be reached.
                        moreItems = false;
                    }
                }
                else
                {
                    // Any other failed reply ends the command with its completion code, reason
                    // code and error message copied into the exception.
                    kxyException e =
                    kxyException.format ("KXY_ERR_PCF_EXEC");
                    e.m_completionCode = "" + result.getCompletionCode();
                    e.m_reasonCode = "" + result.getReasonCode();
                    e.m_errorMessage = result.getErrorMessage();
                    throw e;
                }
            }//end of While too slow
            // After a successful local create, the creating user gets full authority on the new
            // queue.
            if (create && !m_isClientConnection && authUser != null)
            {
                // add default permission +ALL 
                kxyEdit.setAuthority (m_name, qName, authUser, "+all");
            }
        }
        catch (MQException localM)
        {
            // Reason 2033 is swallowed only for an inquiry off MVS, so the responses gathered so
            // far are returned; this is how a wildcard inquiry with count 0 ends once no further
            // reply arrives within the wait.
            if (((localM.reasonCode != 2033 || pcf.getCmd() != 13L) ||
                 (m_platform == MQPL_MVS)))
            {
                throw kxyException.fill(localM);
            }
        }
        catch (Throwable t)
        {
            // When the reply queue name limit is hit, the reply queue is closed and a new one is
            // created so that later commands can run; the original error is still thrown, and the
            // caller must retry.
            if (t instanceof kxyException && ((kxyException)t).m_key != null && ((kxyException)t).m_key.equalsIgnoreCase("KXY_ERR_MAX_QNAME"))
            {
                try
                {
                    // force MQ to create a new temporary queue when reached max q name
                    m_cmdReply.close();
                    createTemporaryQueue();
                }
                catch (Throwable h_) 
                {
                    throw kxyException.fill(h_);
                }
            }
            throw kxyException.fill(t);
        }
        if (kxyServer.m_trace) 
		{
			kxyServer.m_stderr.println("Ending PCF command execution at <" + new Date() + ">");
        }
        if (m_Ras1.isOn()) m_Ras1.ExitObject ("executePCF", responses);        
        return responses;
    }

    /**
     * Disconnects only when the session still listed this connection and removed it, so a second
     * close, or one without a session, does nothing.
     */
    @Override
    public void close() throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("close");
        if (m_session != null && m_session.removeConnection(this))
        {
            super.close();
            try
            {
                // The inherited close runs before the disconnect; a disconnect failure is rethrown
                // as a kxyException.
                m_QMGR.disconnect();
            }
            catch (Throwable t)
            {
                throw kxyException.fill(t);
            }
        }
        if (m_Ras1.isOn()) m_Ras1.ExitVoid("close");
    }
    /**
     * Turns the queue manager's numeric command level into a dotted version string. Example: 530
     * gives "5.3.0"; a level not listed, such as 700, or any failure to read it gives "unknown".
     */
    public String getCommandLevel () throws kxyException
    {
        if (m_Ras1.isOn()) m_Ras1.Entry ("getCommandLevel");
        String result = "unknown";
        try
        {
            int i = m_QMGR.getCommandLevel();
            switch (i)
            {
                case 100:  result = "1.0.0"; break;
                case 101:  result = "1.0.1"; break;
                case 110:  result = "1.1.0"; break;
                case 114:  result = "1.1.4"; break;
                case 120:  result = "1.2.0"; break;
                case 200:  result = "2.0.0"; break;
                case 201:  result = "2.0.1"; break;
                case 210:  result = "2.1.0"; break;
                case 221:  result = "2.2.1"; break;
                case 230:  result = "2.3.0"; break;
                case 320:  result = "3.2.0"; break;
                case 500:  result = "5.0.0"; break;
                case 510:  result = "5.1.0"; break;
                case 520:  result = "5.2.0"; break;
                case 530:  result = "5.3.0"; break;
                case 531:  result = "5.3.1"; break;
                case 600:  result = "6.0.0"; break;
            }
        }
        catch (Throwable t){}
        if (m_Ras1.isOn()) m_Ras1.ExitString ("getCommandLevel", result);
        // Never throws for a failed inquire, because the catch above leaves the result as
        // "unknown".
        return result;
    }
} // end of kxyMQSeriesConnection class
