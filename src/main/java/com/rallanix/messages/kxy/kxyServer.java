/*
 * Starts and configures this program's HTTP server. main parses the command line and calls
 * readConfiguration, which loads an XML file into the public static fields of this class and into
 * fields of several other classes. main then binds an HTTP server that carries a request handler,
 * a resource handler and watcher threads, all sharing one backend object. The public static fields
 * act as shared settings, and main fills them before the server starts. checkConfiguration can
 * later reload just the trace settings when the file changes, and logAudit appends one line per
 * audited operation to the audit file. checkInstallation and checkRuntime report missing
 * libraries, an old JRE, and LDAP or environment problems as warnings only.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kbxrom.Ldap.kbxDirInterface;
import com.rallanix.roma.kbxrom.Ldap.kbxLDAPexception;
import com.rallanix.roma.kbxrom.Util.kbxURL;
import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class handles the server side functions.
 *
 * @see kxyHandler
 */
public class kxyServer
{
    /**
     * Trace handle for every method here; each Entry and Exit record is made only after isOn
     * reports that tracing is enabled.
     */
    private static RAS1Trace m_Ras1 = new RAS1Trace("kxyServer");
    //
    // Fields
    //
    public static Random m_random = new Random();
    /**
     * Modification time of the configuration file as last seen by checkConfiguration. Zero means
     * none has been recorded yet, so the first call only stores the current time and reloads
     * nothing.
     */
    public static long   m_lastModified = 0;
    /**
     * Set only by RuntimeSetting Yes, in any case; readConfiguration then prints a notice.
     */
    public static boolean   m_runtime = false;                                  // runtime setting
    /**
     * Becomes true when m_debug is XML or Log in any case; readConfiguration and
     * checkConfiguration both derive it from m_debug.
     */
    public static boolean   m_trace = false;                                    // trace flag
    /**
     * -1 means MQ tracing was not configured or was given an invalid level; 1 to 5 is a level
     * handed to MQEnvironment.enableTracing; 0 is kept as 0. For example, a configured 7 ends as
     * -1 and a configured 0 stays 0, both with tracing off.
     */
    public static int       m_mqLevelTrace = -1;                                // mq trace level
    public static String    m_debug = "None";                                   // trace setting
    /**
     * Path given with -f; checkConfiguration reopens this same path, so it must be set before that
     * method is called.
     */
    public static String    m_file = null;                                      // configuration file
    /**
     * Stays null unless the Administrators element holds at least one User; otherwise every User
     * value is appended in file order, duplicates included.
     */
    public static Vector    m_admin = null;                                     // administrators (UIDs)
    public static boolean   m_isServer = false;
    public static boolean   m_isMQ6 = false;                                    // true if MQ6 level
    public static boolean   m_validateUID = true;                               // true: validate client user id
    public static boolean   m_useUID = true;                                    // true: use client user id
    /**
     * Port actually bound. main copies the configured value into m_mainPort before applying -port.
     * When the two differ, the process runs as a secondary instance with its own log and audit
     * files, and it moves to the next port if binding fails.
     */
    public static int       m_port = 8080;                                      // port
    public static int       m_mainPort = 8080;                                  // port
    public static int       m_maxRspSize = 1000000;                             // maximum response size
    public static int       m_maxQName = 100;                                   // maximum queue names
    public static String    m_resourceBase = ".";                               // resource base
    public static String    m_contextPath = "/";                                // path
    public static String    m_profilePath = ".";                                  // profile path
    public static String    m_platform = null;                                  // default platform (translation)
    public static String    m_QMGRS = null;                                     // list of qmgrs
    public static String    m_MDR = null;                                       // directory path
    public static String    m_defaultMDR = null;                                // directory path
    /**
     * Idle is configured in minutes and converted to milliseconds near the end of
     * readConfiguration, so the default 30 becomes 1800000 once the configuration has been read.
     */
    public static int       m_timeout = 10000;                                  // time out
    public static int       m_idle = 30;                                        // idle time out
    /**
     * CCSID values listed under MBCS, appended in file order as strings.
     */
    public static Vector    m_ccsid = new Vector();
    public static Hashtable m_mapCS = new Hashtable();
    /**
     * All diagnostics go through this stream. A secondary instance closes it in main and replaces
     * it with an auto-flushing per-queue-manager log file, so later output, including MQ tracing
     * enabled afterwards, goes there.
     */
    public static PrintStream m_stderr = System.err;

    // audit files
    public static boolean   m_audit = false;                // audit queue management
    public static boolean   m_auditVerbose = false;
    /**
     * Target of logAudit; null means nothing is written. readConfiguration points it at
     * kxymsged.aud in the output folder under the profile path, and a secondary instance replaces
     * it with a per-queue-manager .aud file.
     */
    public static String    m_auditFile = null;
    public static boolean   m_adminAuthorization = true;
    public static boolean   m_useClientId = true;
    public static boolean   m_clientConnectionCredential = true;
    /**
     * Kept as text, but readConfiguration rejects any MessageCount that Integer.parseInt cannot
     * read, and that rejection fails the whole configuration.
     */
    public static String    m_messageCount = "200";
    public static boolean   m_accessListRequired = false;
    public static String    m_loadPath = null;
    public static boolean   m_disableDeleteLoadFile = false;
    public static boolean   m_enableXMLUnload = false;
    public static boolean   m_enableQueueNameFilter = false;
    /**
     * Defaults are 1048576 bytes for ListMsgFmtBytes and 512000 for both EditMsgExBytes fields;
     * readConfiguration writes an accepted EditMsgExBytes value to m_EditMsgExBytesTemp.
     */
    public static int       m_ListMsgFmtBytes=1048576;
    public static int       m_EditMsgExBytes=512000;
    public static int       m_EditMsgExBytesTemp=512000;
    public static String    queueNameMask = null;
    public static String    queueNameRelation = null;
    public static String    queueNameList = null;
    public static String    defaultModelQueue = null;
    public static Vector    m_filterTags = null;                                // list of Dictionary tags used for preFilter
    /**
     * Upper bounds of 10 MiB, 5 MiB and 1 MiB (10485760, 5242880 and 1048576 bytes).
     * readConfiguration accepts ListMsgFmtBytes from 1 to 1048576 and EditMsgExBytes from 1 to
     * 5242880.
     */
    public static final int m_limitMessageSize = 10*1024*1024;
    public static final int m_limitEditMsgExBytes = 5*1024*1024;
    public static final int m_limitListMsgFmtBytes = 1*1024*1024;
    public static boolean enableSwitchDefaultModuleQueue = false;       // allow switch default module to different queue
    public static String    m_JKS = null;                               // global JKS
    /**
     * Filled from QueueReadOnlyUsers and ClearQueueOnlyUsers; readConfiguration appends to these
     * lists and never clears them.
     */
    public static List queueReadOnlyUsers = new LinkedList();
    public static List clearQueueOnlyUsers = new LinkedList();
    public static boolean removeOldTempQueues = false;
	//---------------------------------------------------------------------------------
	// main
	//
    /**
     * This method is the main entry point.
     *
     * @param args A <code>String[]</code> list of command line arguments
     */
	public static void main(String[] args)
	{
	    // Options are handled left to right. -? prints usage and exits with status 0, -port takes
	    // the next argument as the port, -f reads the configuration at once, and -qm names a queue
	    // manager. Unknown options are reported and ignored. A missing value after -f exits with
	    // status 1, and so does the absence of -f altogether.
	    if(m_Ras1.isOn()) m_Ras1.Entry("main");
	    String mapStr = "°°°°°°°°°\t\n°°\r°°°°°°°°°°°°°°°°°° !\"#$%&\'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
	    int hex = mapStr.indexOf(13);
	    String hexStr = Integer.toString(hex, 16).toUpperCase();
        m_stderr.println("entering kxyServer.main:"+System.getProperty("user.dir"));
        // Starts at the default port and is replaced only by a -port value.
        int port = kxyServer.m_port;
        boolean started = false;
        boolean newPort = false;
        String qmgrName = null;
        //
        // parse arguments
        //
        String usage = "\nUsage: kxyServer -f < file> [-port <port>] [-?] \n\n"
            + "where:\n\t- < file> is the name of the configuration file \n\t- <port> is the port of the server \n\t- -? print the usage";
        m_stderr.println("\n"
            + "*************************************************\n"
            + "*                                               *\n"
            + "*  PathWAI Editor for Messages                  *\n"
            + "*                                               *\n"
            + "*************************************************\n"
            + "Copyright (c) 2003 by Example Vendor.  All rights reserved.\n"
            + "Version: 200"
            + (kxyBuildDate.m_buildLevel != null ? "  Build: " + kxyBuildDate.m_buildLevel : "")
            + "  Date: " + kxyBuildDate.m_buildDate + ".\n");
        try
        {
            //
            // check arguments
            //
            kxyServer.m_isServer = true;
            for(int i=0; i<args.length; i++)
            {
                if( args[i].equals("-?"))
                {
                    //
                    // print usage
                    //
                    kxyServer.m_stderr.println(usage);
                    System.exit(0);
                }
                else if( args[i].equals("-port"))
                {
                    // The pre-increment consumes the option's value, so a trailing -port or -qm
                    // with no value is skipped silently. A non-numeric port throws
                    // NumberFormatException, which the outer catch turns into exit status 1.
                    if(++i < args.length)
                    {
                        port = Integer.parseInt(args[i]);
                        newPort = true;
                    }
                }
                else if( args[i].equals("-f"))
                {
                    if(++i < args.length)
                    {
                        // The configuration is read as soon as -f is met and may set m_port. The
                        // -port override is applied only after the loop, so -port wins whatever
                        // the order of the two options.
                        kxyServer.m_file = args[i];

                        //
                        // read configuration
                        //
                        kxyServer.readConfiguration(kxyServer.m_file);
                    }
                    else
                    {
                        kxyServer.m_stderr.println("Missing file name");
                        System.exit(1);
                    }
                }
                else if( args[i].equals("-qm"))
                {
                    if(++i < args.length)
                    {
                        qmgrName = args[i];
                    }
                }
                else
                {
                    kxyServer.m_stderr.println("Ignored option: " + args[i]);
                }
            }
            // Covers the case where -f never appeared.
            if(kxyServer.m_file == null)
            {
                kxyServer.m_stderr.println ("Missing file specification");
                System.exit(1);
            }
            // Worked case: Port 8080 in the file and -port 8085 give m_mainPort 8080 and m_port
            // 8085, so this run is a secondary instance; without -port both stay 8080.
            kxyServer.m_mainPort = kxyServer.m_port;
            if(newPort) kxyServer.m_port = port;

            //
            // start server
            //
            org.mortbay.http.HttpServer server = new org.mortbay.http.HttpServer();
            server.addListener(new org.mortbay.util.InetAddrPort(kxyServer.m_port));
            // The single listener is kept so a secondary instance can move it to another port
            // after a failed start.
            org.mortbay.http.HttpListener listener = server.getListeners()[0];
            org.mortbay.http.HttpContext context = server.getContext(
                    null,               // host
                    kxyServer.m_contextPath);
            // One backend object is shared by the request handler, the cookie watcher thread and
            // the resource handler, so its cookie table is created before the watcher starts or
            // any request can arrive.
            kxyHandler kxy = new kxyHandler();
            kxy.m_rpcBackend = new kxyRPCBackend();
            kxy.m_rpcBackend.m_cookies = new Hashtable();
            kxyCookieWatcher watcher = new kxyCookieWatcher();
            watcher.m_backend = kxy.m_rpcBackend;
            watcher.start();
            context.addHandler(kxy);
            context.setResourceBase(kxyServer.m_resourceBase);
            kxyResourceHandler rch = new kxyResourceHandler(kxy.m_rpcBackend);
            context.addHandler(rch);
            // Retries only for a secondary instance, where every failed start moves the listener
            // one port up; for example, 8085 busy leads to 8086. The main instance exits with
            // status 1 on its first failure.
            while(!started)
            {
                try
                {
                    server.start();
                    if (qmgrName != null)
                    {
                        // Records the queue manager, as text, against the port just bound in the
                        // backend's m_MQResources table.
                        kxy.m_rpcBackend.m_MQResources.put(qmgrName, "" + m_port);           // Initialize resource hashtable
                    }

                    // Temporary files are cleared from the bin folder under the profile path only
                    // after the server has started.
                    String tmpDir =kxyServer.m_profilePath + "/" + "bin";
                    kxyServer.m_stderr.println("Clear temp file path :" + tmpDir + ".");
                    kxyFileManagerFilter.deleteFiles(tmpDir, "PEM", "tmp");
                    started = true;
                    kxyServer.m_stderr.println("The server was started on port <" + kxyServer.m_port + ">");
                    kxyServer.m_stderr.flush();

                    // Secondary instance only.
                    if (kxyServer.m_mainPort != kxyServer.m_port)
                    {
                        //
                        // make structures
                        //
                        kxyServer.m_stderr.close();
                        qmgrName = kxyMessage.convertFormatName(qmgrName);
                        kxyServer.m_stderr = new PrintStream(new FileOutputStream(
                                kxyServer.m_profilePath + "/" + "output" + "/" + qmgrName + ".log"), true);
                        kxyServer.m_auditFile = kxyServer.m_profilePath
                            + File.separator + "output" + File.separator + qmgrName + ".aud";
                        // readConfiguration leaves m_mqLevelTrace above 0 only for a level from 1
                        // to 5, so MQ tracing is restarted at that level on the new stream.
                        if(m_mqLevelTrace > 0)
                        {
                            MQEnvironment.enableTracing(m_mqLevelTrace, m_stderr);
                        }
                        // The process watcher thread runs only in a secondary instance.
                        kxyProcessWatcher process = new kxyProcessWatcher();
                        process.m_backend = kxy.m_rpcBackend;
                        process.start();
                    }
                }
                catch(Throwable fail)
                {
                    if (kxyServer.m_mainPort != kxyServer.m_port)
                    {
                        // The pre-increment updates the shared m_port, so the success message and
                        // the m_MQResources entry report the port finally bound.
                        listener.setPort(++kxyServer.m_port);
                        continue;
                    }
                    // A busy port is recognised only from the text of the exception.
                    if( (fail + "").indexOf("Address already in use") != -1)
                    {
                        kxyServer.m_stderr.println("The port is already in use");
                    }
                    else
                    {
                        kxyServer.m_stderr.println(kxyException.getStackTrace(fail));
                        // A MultiException bundles several failures, and each nested one is
                        // printed as well.
                        if(fail instanceof org.mortbay.util.MultiException)
                        {
                            org.mortbay.util.MultiException ex = (org.mortbay.util.MultiException) fail;
                            for(int i=0; i<ex.size(); i++)
                                kxyServer.m_stderr.println(kxyException.getStackTrace(ex.getException(i)));
                        }
                    }
                    System.exit(1);
                }
            }
        }
        catch(Throwable fail)
        {
            //
            // print the stack trace
            //
            if(fail.getMessage() != null)
            kxyServer.m_stderr.println(kxyException.getStackTrace(fail));
            System.exit(1);
        }

        // Reached only after a successful start, since every failure path above exits.
        if(m_Ras1.isOn()) m_Ras1.ExitVoid("main");

    }

	//---------------------------------------------------------------------------------
	// readConfiguration
	//
	public static void readConfiguration(String file)
	throws kxyException
	{
	    // Reads the XML file and copies each element that is present into the static settings; an
	    // empty element mostly keeps the current value. It then echoes the result to m_stderr and
	    // probes the MQ level and the runtime. Any failure, including a bad number or a missing
	    // Platform or QMGRS, is caught at the end and replaced by a plain kxyException.
	    if(m_Ras1.isOn()) m_Ras1.Entry("readConfiguration");
        try
        {
            //
            // get running parameters
            //
            checkInstallation();
            byte bytes[] = kxySession.readXML(file, false);
            KxmMessage config = new KxmMessage(bytes);
            KxmField field = config.getField("ProfilePath");
                // Without ProfilePath the output folder is ./output, relative to the working
                // directory; with it, the folder is <ProfilePath>/output. Log and audit files are
                // later placed in this same folder.
                String msgFileDir  = "./output";
            if(!field.isEmpty())
            {
                kxyServer.m_profilePath = field.getString();
                msgFileDir = kxyServer.m_profilePath + "/" +"output";
            }
            //
            // init the output directory
            //

            File msgFiledirectory = new File(msgFileDir);
            // mkdirs also creates missing parents. If the folder cannot be made, KXY_ERR_MKDIR is
            // thrown and, like every failure here, ends as a bare kxyException from the catch
            // below.
            if(!msgFiledirectory.exists() && !msgFiledirectory.mkdirs())
                throw kxyException.format("KXY_ERR_MKDIR", msgFileDir);


            field = config.getField("Port");
            // A non-numeric value in Port or in any other numeric element without its own try
            // block throws NumberFormatException and aborts the whole configuration.
            if(!field.isEmpty()) kxyServer.m_port = Integer.parseInt(field.getString());
            field = config.getField("ContextPath");
            if(!field.isEmpty()) kxyServer.m_contextPath = field.getString();
            field = config.getField("ResourceBase");
            if(!field.isEmpty()) kxyServer.m_resourceBase = field.getString();
            field = config.getField("Environment");
            // Unlike most elements, an absent Environment resets the connection type to All.
            if(!field.isEmpty()) kxyEdit.m_ConnectionType = field.getString();
            else kxyEdit.m_ConnectionType = "All";
            field = config.getField("Trace");
            if(!field.isEmpty()) kxyServer.m_debug = field.getString();
            // An absent Trace keeps the default None, so tracing stays off; the match is
            // case-insensitive.
            if(kxyServer.m_debug.equalsIgnoreCase("XML") || kxyServer.m_debug.equalsIgnoreCase("Log"))
            {
                kxyServer.m_trace = true;
                //
                // check MQLevelTrace
                //
                field = config.getField("MQLevelTrace");
                if(!field.isEmpty())
                {
                    kxyServer.m_mqLevelTrace = Integer.parseInt(field.getString());
                    if(m_mqLevelTrace < 1 || m_mqLevelTrace > 5)
                    {
                        kxyServer.m_stderr.println("Invalid MQLevelTrace value: " + m_mqLevelTrace + ", ignored");
                        // Worked values: 9 prints the warning and becomes -1, while 0 also prints
                        // it but stays 0. Neither enables MQ tracing.
                        m_mqLevelTrace = (m_mqLevelTrace != 0) ? -1 : 0;
                    }
                    else
                    {
                        kxyServer.m_stderr.println("MQLevelTrace: " + m_mqLevelTrace);
                        MQEnvironment.enableTracing(m_mqLevelTrace, m_stderr);
                    }
                }
            }
            // Platform and QMGRS are required; if either is missing, the configuration is aborted.
            field = config.getField("Platform");
            if(field.isEmpty())
            {
                throw kxyException.format("KXY_ERR_CFG_PLATFORM");
            }
            kxyServer.m_platform = field.getString();
            field = config.getField("QMGRS");
            if(field.isEmpty())
            {
                throw kxyException.format("KXY_ERR_CFG_QMGRS");
            }
            kxyServer.m_QMGRS = field.getString();
            field = config.getField("Namespace");
            // Namespace sets both the current and the default directory path to the same value.
            if(!field.isEmpty()) kxyServer.m_MDR = kxyServer.m_defaultMDR = field.getString();
            field = config.getField("Timeout");
            if(!field.isEmpty()) kxyServer.m_timeout = Integer.parseInt(field.getString());
            field = config.getField("Idle");
            if(!field.isEmpty()) kxyServer.m_idle = Integer.parseInt(field.getString());
            field = config.getField("FieldSize");
            if(!field.isEmpty()) kxyMessage.m_rawFieldSize = Integer.parseInt(field.getString());
            field = config.getField("FieldCount");
            if(!field.isEmpty()) kxyMessage.m_rawFieldCount = Integer.parseInt(field.getString());
            field = config.getField("MaximumResponseSize");
            if(!field.isEmpty()) kxyServer.m_maxRspSize = Integer.parseInt(field.getString());
            field = config.getField("MaximumQueues");
            if(!field.isEmpty()) kxyServer.m_maxQName = Integer.parseInt(field.getString());
            field = config.getField("RuntimeSetting");
            // These switches change a default only for the exact word, ignoring case.
            // RuntimeSetting needs Yes, while ValidateUser, UseUserId and UseClientId need No; any
            // other text keeps the default.
            if(!field.isEmpty() && field.getString().equalsIgnoreCase("Yes")) kxyServer.m_runtime = true;
            field = config.getField("ValidateUser");
            if(!field.isEmpty() && field.getString().equalsIgnoreCase("No")) kxyServer.m_validateUID = false;
            // Copied whether or not ValidateUser was present, so kxyUIDValidate follows
            // m_validateUID after every read.
            kxyUIDValidate.m_enable = kxyServer.m_validateUID;
            field = config.getField("UseUserId");
            if(!field.isEmpty() && field.getString().equalsIgnoreCase("No")) kxyServer.m_useUID = false;
            field = config.getField("UseClientId");
            if(!field.isEmpty() && field.getString().equalsIgnoreCase("No")) kxyServer.m_useClientId = false;
            KxmField child = config.getField("Filter");
            if(!child.isEmpty())
            {
                field = child.getField("URL");
                if(!field.isEmpty())
                {
                    kxyFreeFormStanza.m_KXCDIR = field.getString();
                    kxyServer.m_stderr.println("Filter URL: <" + kxyFreeFormStanza.m_KXCDIR + ">");
                    // Worked case: a URL ending in /a=1,b=2,c=3,d=4 gives four comma tokens, so
                    // the dictionary domain becomes dc=dictionary,c=3,d=4. With no slash, or with
                    // two tokens or fewer after the last slash, m_dictionaryDomain keeps its prior
                    // value.
                    int n = kxyFreeFormStanza.m_KXCDIR.lastIndexOf("/");
                    if(n != -1)
                    {
                        String domain = kxyFreeFormStanza.m_KXCDIR.substring(n+1);
                        StringTokenizer tokens = new StringTokenizer(domain, ",");
                        if(tokens.countTokens() > 2)
                        {
                            // skip the first two tokens
                            tokens.nextToken();
                            tokens.nextToken();
                            kxyFreeFormStanza.m_dictionaryDomain = "dc=dictionary";
                            while(tokens.hasMoreTokens())
                            {
                                kxyFreeFormStanza.m_dictionaryDomain += ("," + tokens.nextToken());
                            }
                        }
                    }
                    kxyServer.m_stderr.println("Using FreeFormStanza: <" + kxyFreeFormStanza.m_dictionaryDomain + ">");
                    kxyServer.m_stderr.println("KXCDIR: <" + kxyFreeFormStanza.m_KXCDIR + ">");
                }
                field = child.getField("UserId");
                if(!field.isEmpty())
                {
                    kxyFreeFormStanza.m_principal = field.getString();
                    // A leading cn= in any case is stripped up to the first equals sign: CN=reader
                    // becomes reader, and cn=a=b becomes a=b.
                    if(kxyFreeFormStanza.m_principal.regionMatches(true, 0,"cn=",0, "cn=".length()) )
                    {
                        int n = kxyFreeFormStanza.m_principal.indexOf("=");
                        kxyFreeFormStanza.m_principal = kxyFreeFormStanza.m_principal.substring(n+1);
                    }
                    // The user id and password are masked and never printed in clear.
                    kxyServer.m_stderr.println("Filter UserId: <******>");
                }
                field = child.getField("Password");
                if(!field.isEmpty())
                {
                    kxyFreeFormStanza.m_password = field.getString();
                    kxyServer.m_stderr.println("Filter password: <******>");
                }
            }
            child = config.getField("MBCS");
            if(!child.isEmpty())
            {
                kxyServer.m_stderr.println("MBCS:");
                KxmField ccsid = child.getField("CCSID");
                if(!ccsid.isEmpty())
                {
                    // getArrayLen gives the number of repeated CCSID elements, and each is read by
                    // index with at.
                    int n=ccsid.getArrayLen();
                    for(int i=0; i<n; i++)
                    {
                        String value = ccsid.at(i).getString();
                        kxyServer.m_stderr.println("\t" + value);
                        kxyServer.m_ccsid.add(value);
                    }
                }
            }
            child = config.getField("MAPCS");
            if(!child.isEmpty())
            {
                kxyServer.m_stderr.println("MAPCS:");
                KxmField ccsid = child.getField("CCSID");
                if(!ccsid.isEmpty())
                {
                    int n=ccsid.getArrayLen();
                    for(int i=0; i<n; i++)
                    {
                        // The @source attribute is the key and the element text is the value.
                        KxmField atr = ccsid.at(i).getField("@source");
                        String source = atr.getString();
                        String target = ccsid.at(i).getString();
                        kxyServer.m_stderr.println("\t(" + source + ", " + target + ")");
                        kxyServer.m_mapCS.put(source, target);
                    }
                }
            }
            child = config.getField("Administrators");
            if(!child.isEmpty())
            {
                kxyServer.m_stderr.println("Administrators:");
                KxmField user = child.getField("User");
                if(!user.isEmpty())
                {
                    kxyServer.m_admin = new Vector();
                    int n=user.getArrayLen();
                    for(int i=0; i<n; i++)
                    {
                        String value = user.at(i).getString();
                        kxyServer.m_stderr.println("\t" + value);
                        kxyServer.m_admin.add(value);
                    }
                }
            }
            field = config.getField("QueueAdmin");
            // Any QueueAdmin value other than Yes, ignoring case, turns queue administration
            // authorization off; an absent element keeps it on.
            if(!field.isEmpty() && !field.getString().equalsIgnoreCase("Yes"))
            {
                kxyServer.m_adminAuthorization = false;
            }
            field = config.getField("ClientConnectionCredentials");
            if(!field.isEmpty() && field.getString().equalsIgnoreCase("No"))
            {
                kxyServer.m_clientConnectionCredential = false;
            }
            field = config.getField("MessageCount");
            if(!field.isEmpty())
            {
                // the value must be a number
                java.lang.Integer.parseInt(field.getString());
                kxyServer.m_messageCount = field.getString();
            }
            field = config.getField("AccessListRequired");
            if(!field.isEmpty() && field.getString().equalsIgnoreCase("Yes"))
            {
                kxyServer.m_accessListRequired = true;
            }
            field = config.getField("Audit");
            if(!field.isEmpty())
            {
                // Only Log or Verbose turns auditing on, and any other value is ignored. The file
                // name uses m_profilePath, so ProfilePath has to be read earlier.
                if(!field.getString().equalsIgnoreCase("Log") && !field.getString().equalsIgnoreCase("Verbose"))
                    ;
                else
                {
                    kxyServer.m_audit = true;
                    kxyServer.m_auditFile = kxyServer.m_profilePath + File.separator +"output" + File.separator
                        + "kxymsged.aud";
                    if(field.getString().equalsIgnoreCase("Verbose"))
                        kxyServer.m_auditVerbose = true;
                }
            }
            field = config.getField("LoadPath");
            if(!field.isEmpty())
            {
                kxyServer.m_loadPath = field.getString();
                File file2 = new File(kxyServer.m_loadPath);
                // LoadPath must name an existing directory; otherwise a warning is printed and the
                // setting is cleared to null.
                if(!file2.exists() || !file2.isDirectory())
                {
                    kxyServer.m_stderr.println("WARNING: Invalid specification for LoadPath <" + kxyServer.m_loadPath
                        + ">. The parameter should be ignored.");
                    kxyServer.m_loadPath=null;
                }
            }
            field = config.getField("DisableDeleteLoadFile");
            if(!field.isEmpty())
            {
                kxyServer.m_disableDeleteLoadFile = field.getString().equalsIgnoreCase("Yes");
            }
            field = config.getField("EnableXMLUnload");
            if(!field.isEmpty())
            {
                kxyServer.m_enableXMLUnload = field.getString().equalsIgnoreCase("Yes");
            }
            field = config.getField("ListMsgFmtBytes");
            if(!field.isEmpty()) {
                try {
                     int tempListMsgFmtBytes = Integer.parseInt(field.getString());
                     // The accepted range is 1 to 1048576. A value such as 2000000 or 0 is
                     // reported and the current value is kept. A non-numeric value is caught here
                     // and only logged, unlike Port and the other numbers above.
                     if (tempListMsgFmtBytes <= m_limitListMsgFmtBytes && tempListMsgFmtBytes >0)
                         m_ListMsgFmtBytes = tempListMsgFmtBytes;
                    else
                          m_stderr.println("ListMsgFmtBytes passed in is too large:"+tempListMsgFmtBytes+",using default.");
                    m_stderr.println("ListMsgFmtBytes:\t"+m_ListMsgFmtBytes);

                 } catch (Exception ne) {
                    m_stderr.println("ListMsgFmtBytes set error, will set ListMsgFmtBytes to default value:\t"+m_ListMsgFmtBytes);
                }

            }
            field = config.getField("EditMsgExBytes");
            if(!field.isEmpty()) {
                try {
                     int tempEditMsgExBytes = Integer.parseInt(field.getString());
                     // The accepted range is 1 to 5242880, and an accepted value is stored in
                     // m_EditMsgExBytesTemp. An out-of-range value is reported and leaves that
                     // field unchanged.
                     if (tempEditMsgExBytes <= m_limitEditMsgExBytes && tempEditMsgExBytes >0)
                         m_EditMsgExBytesTemp = tempEditMsgExBytes;
                    else
                          m_stderr.println("EditMsgExBytes passed in is too large:"+tempEditMsgExBytes+",using default.");
                    m_stderr.println("EditMsgExBytes:\t"+m_EditMsgExBytesTemp);

                 } catch (Exception ne) {
                    m_stderr.println("EditMsgExBytes set error, will set EditMsgExBytes to default value:\t"+m_EditMsgExBytes);
                }

            }

            field = config.getField("DefaultModelQueue");
            if(!field.isEmpty())
            {
                defaultModelQueue = field.getString();
            }

            field = config.getField("PreFilterTags");

            if(!field.isEmpty())
            {
                kxyServer.m_stderr.println("PreFilterTags:");
                // Each repeated tag value is appended to a new m_filterTags list; without tags,
                // the list stays as it was.
                KxmField tag = field.getField("tag");
                if(!tag.isEmpty())
                {
                    kxyServer.m_filterTags = new Vector();
                    int n=tag.getArrayLen();
                    for(int i=0; i<n; i++)
                    {
                        String value = tag.at(i).getString();
                        kxyServer.m_stderr.println("\t" + value);
                        kxyServer.m_filterTags.add(value);
                    }
                }
            }

            field = config.getField("JKS");
            if(!field.isEmpty())
            {
                kxyServer.m_JKS = field.getString();
                File file2 = new File(kxyServer.m_JKS);
                // JKS must name an existing file, not a directory; otherwise a warning is printed
                // and the setting is cleared.
                if(!file2.exists() || file2.isDirectory())
                {
                    kxyServer.m_stderr.println("WARNING: Invalid specification for global JKS <" + kxyServer.m_JKS
                        + ">. The parameter should be ignored.");
                    kxyServer.m_JKS=null;
                }
            }

            field = config.getField("EnableQueueNameFilter");
            if(!field.isEmpty())
            {
                kxyServer.m_enableQueueNameFilter = field.getString().equalsIgnoreCase("Yes");
            }
            field = config.getField("EnableSwitchDefaultModuleQueue");
            if(!field.isEmpty())
            {
                enableSwitchDefaultModuleQueue = field.getString().equalsIgnoreCase("Yes");
            }

            field = config.getField("ClearQueueOnlyUsers");
            if(!field.isEmpty())
            {
                kxyServer.m_stderr.println("ClearQueueOnlyUsers:");
                KxmField user = field.getField("User");
                if(!user.isEmpty())
                {
                    // Users are appended to the shared list, and duplicates are kept.
                    int n=user.getArrayLen();
                    for(int i=0; i<n; i++)
                    {
                        String value = user.at(i).getString();
                        kxyServer.m_stderr.println("\t" + value);
                        kxyServer.clearQueueOnlyUsers.add(value);
                    }
                }
            }

            field = config.getField("QueueReadOnlyUsers");
            if(!field.isEmpty())
            {
                kxyServer.m_stderr.println("QueueReadOnlyUsers:");
                KxmField user = field.getField("User");
                if(!user.isEmpty())
                {
                    int n=user.getArrayLen();
                    for(int i=0; i<n; i++)
                    {
                        String value = user.at(i).getString();
                        kxyServer.m_stderr.println("\t" + value);
                        kxyServer.queueReadOnlyUsers.add(value);
                    }
                }
            }

            field = config.getField("RemoveOldTempQueues");
            if(!field.isEmpty())
            {
                kxyServer.removeOldTempQueues = field.getString().equalsIgnoreCase("Yes");
            }


            //
            // echo parameter
            //
            kxyServer.m_stderr.println("user.name: <" + System.getProperty("user.name") + ">");
            kxyServer.m_stderr.println("QMGRS: <" + kxyServer.m_QMGRS + ">");
            kxyServer.m_stderr.println("ProfilePath: <" + kxyServer.m_profilePath + ">");
            kxyServer.m_stderr.println("Trace: <" + kxyServer.m_debug + ">");
            kxyServer.m_stderr.println("ResourceBase: <" + kxyServer.m_resourceBase + ">");
            kxyServer.m_stderr.println("ContextPath: <" + kxyServer.m_contextPath + ">");
            kxyServer.m_stderr.println("ConnectionType: <" + kxyEdit.m_ConnectionType + ">");
            kxyServer.m_stderr.println("Platform: <" + kxyServer.m_platform + ">");
            kxyServer.m_stderr.println("ValidateUID: <" + kxyServer.m_validateUID + ">");
            kxyServer.m_stderr.println("Enable queue administration: <" + kxyServer.m_adminAuthorization + ">");
            kxyServer.m_stderr.println("Enable alter credentials for client connection: <" + kxyServer.m_clientConnectionCredential + ">");
            kxyServer.m_stderr.println("Maximum messages displayed per view: <" + kxyServer.m_messageCount + ">");
            kxyServer.m_stderr.println("Access list required for client connection: <" + kxyServer.m_accessListRequired + ">");
            kxyServer.m_stderr.println("UseUID: <" + kxyServer.m_useUID + ">");
            kxyServer.m_stderr.println("UseClientId: <" + kxyServer.m_useClientId + ">");
            kxyServer.m_stderr.println("Timeout: <" + kxyServer.m_timeout + ">");
            kxyServer.m_stderr.println("Idle: <" + kxyServer.m_idle + ">");
            kxyServer.m_stderr.println("FieldSize: <" + kxyMessage.m_rawFieldSize + ">");
            kxyServer.m_stderr.println("FieldCount: <" + kxyMessage.m_rawFieldCount + ">");
            kxyServer.m_stderr.println("MaximumResponseSize: <" + kxyServer.m_maxRspSize + ">");
            kxyServer.m_stderr.println("MaximumQueues: <" + kxyServer.m_maxQName + ">");
            kxyServer.m_stderr.println("Namespace: <" + kxyServer.m_MDR + ">");
            kxyServer.m_stderr.println("Disable Delete Load File: <" + kxyServer.m_disableDeleteLoadFile + ">");
            kxyServer.m_stderr.println("Enable Filter Queues: <" + kxyServer.m_enableQueueNameFilter + ">");
            kxyServer.m_stderr.println("Enable Switch Default Module Queue: <" + enableSwitchDefaultModuleQueue + ">");
            kxyServer.m_stderr.println("Remove Old Temp Queue: <" + kxyServer.removeOldTempQueues + ">");
            if(kxyServer.m_loadPath != null)
                kxyServer.m_stderr.println("LoadPath: <" + kxyServer.m_loadPath + ">");


            if(kxyServer.m_JKS != null)
                kxyServer.m_stderr.println("JKS: <" + kxyServer.m_JKS + ">");
			//
			// check if MQSeries is 6
			//
			try
			{
				// Runs a separate JVM, found through the command path, and blocks until it ends,
				// to learn the MQ Java level.
				Process process = Runtime.getRuntime().exec("java com.ibm.mq.MQJavaLevel -b -f 2");
				process.waitFor();

				// EXECUTE THIS COMMAND
				// java com.ibm.mq.MQJavaLevel -b -f 2
				// to check the MQSeries level

				if(process.exitValue() == 0)
				{

					InputStream procInput = process.getInputStream();
					// Only the bytes already available after the process ended are read. A buffer
					// of at least one byte keeps charAt(0) valid even when there is no output.
					int numAvailable = procInput.available();
					if (numAvailable == 0){
						numAvailable = 1;
					    }
					byte[] b = new byte[numAvailable];
					procInput.read(b);
					String str = new String(b);
					kxyServer.m_stderr.println("MQJavaLevel: <"
							+ str.substring(0,Math.max(0,numAvailable-2)) + ">");
					// the last two characters are discarded

					if (str.charAt(0) >= '6') kxyServer.m_isMQ6 = true;
				}
			}
			catch(Throwable e)
			{
            // Any failure, such as no java command, is only printed and leaves m_isMQ6 false.
            kxyServer.m_stderr.println(kxyException.getStackTrace(e));
			}
			kxyServer.m_stderr.println("MQ LeveL >=6: <" + kxyServer.m_isMQ6 + ">");
			if(kxyServer.m_audit)
				kxyServer.m_stderr.println("Audit file: <" + kxyServer.m_auditFile + ">");

			//
			// check parameters
			//
			kxyServer.m_idle *= 60000;
			if(kxyServer.m_runtime) kxyServer.m_stderr.println("Runtime Settings: Yes");
			// Applies only when tracing is on but no MQ level from 1 to 5 was configured; any
			// error here is traced, not thrown.
			if(kxyServer.m_trace && kxyServer.m_mqLevelTrace <= 0)
			{
				try
				{
					MQEnvironment.enableTracing(1, kxyServer.m_stderr);
					MQEnvironment.disableTracing();
				}
				catch(Throwable fail)
				{
					kxyException.trace(fail);
				}
			}
			// Runs last because it uses the Filter URL read above and compares it with the KXCDIR
			// environment variable.
			checkRuntime();
		}
		catch(Throwable e)
		{
			//
			// print the stack trace
			//
            e.printStackTrace();
			// The original exception reaches only the JVM's standard error through
			// printStackTrace, not m_stderr; the caller gets a kxyException without its cause.
			throw new kxyException();
		}
	
	    // Reached only when no exception occurred.
	    if(m_Ras1.isOn()) m_Ras1.ExitVoid("readConfiguration");
	}

	//---------------------------------------------------------------------------------
	// logAudit
	//
    public static synchronized void logAudit(
        Hashtable params) throws kxyException
    {
        // Synchronized on the class so that concurrent callers append whole lines one at a time.
        // Each call opens the file in append mode, writes one line and closes it, for example u1:
        // <date> Browse QM(QM1) Q(APP.IN) MSGID(...). QM takes precedence over QC, and a missing
        // UID, Command or Q prints as null. Any failure, including a null table or a value of the
        // wrong type, is printed to m_stderr and never reaches the caller.
        if(m_Ras1.isOn()) m_Ras1.Entry("logAudit");

        try
        {
            // A null m_auditFile makes the call a no-op.
            if(kxyServer.m_auditFile != null)
            {
                java.io.FileWriter fw = new java.io.FileWriter(kxyServer.m_auditFile, true);
                PrintWriter pw = new PrintWriter(fw);
                pw.print(params.get("UID") + ": " + new Date() + " " + params.get("Command"));
                String str = (String) params.get("QM");
                if(str != null)
                {
                    pw.print(" QM(" + str + ")");
                }
                else
                {
                    str = (String) params.get("QC");
                    if(str != null)
                    {
                        pw.print(" QC(" + str + ")");
                    }
                }
                pw.print(" Q(" + params.get("Q") + ")");
                str = (String) params.get("MsgId");
                if(str != null)
                {
                    pw.print(" MSGID(" + str + ")");
                }
                str = (String) params.get("CorrelId");
                if(str != null)
                {
                    pw.print(" CORRELID(" + str + ")");
                }
                // The MQMSG entry, when present, adds message details written by
                // kxyMQSeriesMessage.audit.
                MQMessage msg = (MQMessage) params.get("MQMSG");
                if(msg != null)
                {
                    kxyMQSeriesMessage.audit(msg, pw);
                }
                //
                // flush
                //
                pw.println();
                // The line is ended by println, and flush and close then push it to the file.
                fw.flush();
                fw.close();
            }
        }
        catch (Throwable fail)
        {
            kxyServer.m_stderr.println(kxyException.getStackTrace(fail));
        }

        if(m_Ras1.isOn()) m_Ras1.ExitVoid("logAudit");

    }

	//---------------------------------------------------------------------------------
	// checkConfiguration
	//
    public static void checkConfiguration()
    {
        // Reloads only the trace settings, and only when the file's modification time is later
        // than m_lastModified; all other settings stay as read at startup. Errors, including an
        // unset m_file or a bad number, are traced and never thrown.
        if(m_Ras1.isOn()) m_Ras1.Entry("checkConfiguration");

        KxmMessage message = null;
        try
        {
            File file = new File(kxyServer.m_file);
            if(kxyServer.m_lastModified == 0)
                kxyServer.m_lastModified = file.lastModified();
            // Acts only on a strictly newer time, so an unchanged timestamp does nothing.
            if(file.lastModified() > kxyServer.m_lastModified)
            {
                // The timestamp is stored before parsing, so a file that fails to parse is not
                // retried until it changes again.
                kxyServer.m_lastModified = file.lastModified();
                byte bytes[] = kxySession.readXML(kxyServer.m_file, false);
                message = new KxmMessage(bytes);
                // check trace
                KxmField field = message.getField("Trace");
                if(!field.isEmpty())
                {
                    String trace = field.getString();
                    // Compared ignoring case, so changing Log to log is not treated as a change.
                    if(!trace.equalsIgnoreCase(kxyServer.m_debug))
                    {
                        kxyServer.m_trace = false;
                        kxyServer.m_debug = trace;
                        if(kxyServer.m_debug.equalsIgnoreCase("XML") || kxyServer.m_debug.equalsIgnoreCase("Log"))
                            kxyServer.m_trace = true;
                        kxyServer.m_stderr.println("Trace was changed to: <" + kxyServer.m_debug + ">");
                    }
                }
                else if(kxyServer.m_trace)
                {
                    kxyServer.m_trace = false;
                    kxyServer.m_debug = "None";
                    kxyServer.m_stderr.println("Trace was changed to: <" + kxyServer.m_debug + ">");
                }
                //
                // check MQLevelTrace
                //
                field = message.getField("MQLevelTrace");
                if(!field.isEmpty())
                {
                    // A non-numeric level throws here, after any Trace change has already been
                    // applied.
                    int level = Integer.parseInt(field.getString());
                    if(level != kxyServer.m_mqLevelTrace)
                    {
                        kxyServer.m_mqLevelTrace = level;
                        kxyServer.m_stderr.println("MQLevelTrace has been changed");
                        kxyServer.m_stderr.println("MQLevelTrace: "
                            + kxyServer.m_mqLevelTrace);
                        // Worked values: 0 disables tracing and is stored as 0, 8 disables it and
                        // is stored as -1, and 3 enables level 3 on m_stderr.
                        if(kxyServer.m_mqLevelTrace < 1 || kxyServer.m_mqLevelTrace > 5)
                        {
                            kxyServer.m_stderr.println("MQ trace disabled");
                            MQEnvironment.disableTracing();
                            kxyServer.m_mqLevelTrace = (kxyServer.m_mqLevelTrace != 0) ? -1 : 0;
                        }
                        else
                        {
                            MQEnvironment.enableTracing(kxyServer.m_mqLevelTrace, kxyServer.m_stderr);
                        }
                    }
                }
                else if(kxyServer.m_mqLevelTrace != -1)
                {
                    //
                    // disable trace
                    //
                    if(kxyServer.m_mqLevelTrace > 0)
                    {
                        MQEnvironment.disableTracing();
                    }
                    kxyServer.m_stderr.println("MQLevelTrace has been disabled");
                    kxyServer.m_mqLevelTrace = -1;
                }
            }
        }
        catch(Throwable fail)
        {
            kxyException.trace(fail);
        }

        if(m_Ras1.isOn()) m_Ras1.ExitVoid("checkConfiguration");

    }

	//---------------------------------------------------------------------------------
	// checkInstallation
	//
	public static void checkInstallation()
	{
	    // Probes the class path by constructing an MQMessage and a kbxDirInterface. A
	    // NoClassDefFoundError prints a warning, and any other Throwable, including one caused by
	    // the null argument, is ignored, so this method never fails.
	    if(m_Ras1.isOn()) m_Ras1.Entry("checkInstallation");

		//
		// check if MQ library exists
		//
		try
		{
			MQMessage msg = new MQMessage();
		}
		catch(NoClassDefFoundError e)
		{
			kxyServer.m_stderr.println("WARNING: MQ Java library not found.");
		}
		catch(Throwable e)
		{
		}
		//
		// check if LDAP library exists
		//
		try
		{
			kbxDirInterface rp = new kbxDirInterface(null);
		}
		catch(NoClassDefFoundError e)
		{
			kxyServer.m_stderr.print("WARNING: CASP Java library not found.");
            String osName = System.getProperty("os.name");
			// Only the installation hint differs between Windows and other systems.
			if(osName != null && osName.startsWith("Windows"))
			{
			    kxyServer.m_stderr.println(" Check Message Format installation.");
			}
			else
			{
			    kxyServer.m_stderr.println(" Check Message Editor installation.");
			}
		}
		catch(Throwable e)
		{
		}

        if(m_Ras1.isOn()) m_Ras1.ExitVoid("checkInstallation");

	}

	//---------------------------------------------------------------------------------
	// checkRuntime
	//
	public static void checkRuntime()
	{
	    // Runs four independent checks, each in its own try block so that one failure does not
	    // skip the rest; problems are printed as warnings or traced, never thrown.
	    if(m_Ras1.isOn()) m_Ras1.Entry("checkRuntime");

		//
		// check Java runtime
		//
		try
		{
            String version = System.getProperty("java.version");
			if(version != null)
			{
                // Compares java.version with 1.3.1 component by component, dropping any _ suffix.
                // Worked: 1.3.0_05 matches 1 and 3, then 0 is less than 1 and the warning prints.
                // 1.4.2 stops at 4, which exceeds 3, with no warning, and 17 stops at its first
                // component.
                int[] levels = { 1,3,1 };
				StringTokenizer token = new StringTokenizer(version, ".");
				for(int i=0; i < levels.length && token.hasMoreTokens(); i++)
				{
                    String item = token.nextToken();
					int n = item.indexOf("_");
					if(n != -1) item = item.substring(0,n);
                    int level = Integer.parseInt(item);
					if(level < levels[i])
					{
						kxyServer.m_stderr.println("WARNING: JRE version: " + version + ", Required: "
							+ levels[0] + "." + levels[1] + "." + levels[2]);
					}
					// Stops at the first component that differs from the required one, so lower
					// components matter only when all higher ones are equal.
					if(level != levels[i]) break;
				}
			}
		}
		catch(Throwable fail)
		{
			kxyException.trace(fail);
		}
		//
		// check i18n support
		//
		try
		{
			// Decoding with cp437 fails with UnsupportedEncodingException when the JRE lacks that
			// charset.
			String uni = new String("".getBytes(), "cp437");
		}
		catch(UnsupportedEncodingException e)
		{
			kxyServer.m_stderr.println("WARNING: JRE is not the Multi-language version.");
			kxyException.trace(e);
		}
		catch(Throwable fail)
		{
			kxyException.trace(fail);
		}
		//
		// check LDAP
		//
		try
		{
			// Builds a directory interface for the Filter URL; a kbxLDAPexception is reported as
			// LDAP not running, and anything else is only traced.
			kbxDirInterface rp = new kbxDirInterface(new kbxURL(kxyFreeFormStanza.m_KXCDIR));
		}
		catch(kbxLDAPexception e)
		{
			kxyServer.m_stderr.println("WARNING: LDAP is not running.");
			kxyException.trace(e);
		}
		catch(Throwable fail)
		{
			kxyException.trace(fail);
		}
		//
		// check environment variables
		//
		try
		{
            // Lists environment variables with set, or through cmd /C set on Windows.
            String command = "set";
            String osName = System.getProperty("os.name");
			if(osName != null && osName.startsWith("Windows"))
            {
                command = "cmd /C set";
            }
			String list = kxySession.execCmd(command);
			BufferedReader tokens = new BufferedReader(new StringReader(list));
			boolean flag = false;
			while((list = tokens.readLine()) != null)
			{
				// The variable name is matched ignoring case, but its value must equal the Filter
				// URL exactly.
				if(list.toUpperCase().startsWith("KXCDIR="))
				{
					flag = true;
					if(!list.substring("KXCDIR=".length()).equals(kxyFreeFormStanza.m_KXCDIR))
					{
						kxyServer.m_stderr.println("WARNING: KXCDIR has differit values:");
						kxyServer.m_stderr.println("  - config.xml: " + kxyFreeFormStanza.m_KXCDIR);
						kxyServer.m_stderr.println("  - System: " + list.substring("KXCDIR=".length()));
					}
				}
			}
			// Warns when no KXCDIR line appears in the output.
			if(!flag)
			{
				kxyServer.m_stderr.println("WARNING: System Environment Variable KXCDIR is not defined.");
			}
		}
		catch(Throwable fail)
		{
			kxyException.trace(fail);
		}

        if(m_Ras1.isOn()) m_Ras1.ExitVoid("checkRuntime");

	}
	
}
