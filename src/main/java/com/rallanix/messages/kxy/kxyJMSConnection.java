/*
 * Opens a JMS queue connection through a JNDI naming service described in the session's global
 * profile, and manages the queues reachable through it. The constructor uses getContext to find
 * the named context entry, build an initial or directory context and obtain the factory name, then
 * looks up the factory and starts the connection. getQueues lists temporary queues from
 * m_temporaryQueues and persistent queues, found either by an LDAP one-level search or by a
 * recursive walk of bindings, and records the persistent names in m_physicalQueues. createQueue,
 * accessQueue and deleteQueue consult both collections, and close deletes every temporary queue
 * before closing the connection and then the context. clearQueue, displayQueue and refreshQueues
 * check the queue name and then report the command as unsupported.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.rmi.PortableRemoteObject;

/**
 * This class implements JMS connection to a JNDI Naming Service
 * 
 * @see kxyConnection
 */

public class kxyJMSConnection extends kxyConnection implements kxyIBackendConnection {
    /**
     * Trace
     */
    private static RAS1Trace m_Ras1 = new RAS1Trace("kxyJMSConnection");

    /**
     * JNDI Naming Services connection context
     */
    Context             m_context;

    /**
     * JMS queue connection for any messages
     */
    QueueConnection     m_connection;

    /**
     * Physical queues for this connection
     */
    public Vector       m_physicalQueues;

    /**
     * If queue connection factory is of type LDAP
     */
    public boolean      m_isLDAP;

    /**
     * Temporary queues contained in this connection
     */
    public Hashtable    m_temporaryQueues;

    /**
     * Create a new instance of a JMS connection
     * 
     * @param connection
     *            Connection properties
     * @exception kxyException -
     *                Connect exception
     */
    public kxyJMSConnection(Hashtable connection) throws kxyException {
        // m_session and m_name are not declared in this class; m_session is read below for the
        // profile and the credentials, so it must already be usable when the superclass
        // constructor returns.
        super(connection);

        if (m_Ras1.isOn()) {
            m_Ras1.EntryConstructor(this);
        }

        QueueConnectionFactory factory = null;

        try {
            // Both collections exist from here on, so later methods never see them null; getQueues
            // replaces m_physicalQueues on every call.
            m_temporaryQueues = new Hashtable();
            m_physicalQueues = new Vector();

            // Resource holds the name of JMS service name record in the profile
            m_name = (String)connection.get("Resource");
            // A missing Resource entry is rejected before the profile or the naming service is
            // touched.
            if (m_name == null) {
                throw kxyException.format("KXY_ERR_NULL");
            }

            // getContext returns three entries: "isLDAP" as the string "true" or "false", the
            // Context object, and the factory name; the string is parsed back with
            // Boolean.valueOf.
            Hashtable ctMap = getContext(m_name, m_session);
            m_isLDAP = Boolean.valueOf((String)ctMap.get("isLDAP")).booleanValue();
            m_context = (Context)ctMap.get("Context");
            String factoryName = (String)ctMap.get("Factory");

            // In LDAP mode objects are bound under a cn= relative name, so a factory named QCF1 is
            // looked up as "cn=QCF1"; other providers may return a remote reference, which narrow
            // converts to QueueConnectionFactory.
            if (m_isLDAP == true) {
                factory = (QueueConnectionFactory)m_context.lookup("cn=" + factoryName);
            }
            else {
                factory = (QueueConnectionFactory)PortableRemoteObject.narrow(m_context.lookup(factoryName),
                        QueueConnectionFactory.class);
            }

            // When the server validates user IDs, the session's uid and password go to the
            // factory; otherwise the provider's default identity is used.
            if (kxyServer.m_validateUID == true) {
                m_connection = factory.createQueueConnection(m_session.m_uid, m_session.m_password);
            }
            else {
                m_connection = factory.createQueueConnection();
            }
            // A JMS connection delivers no messages to its consumers until start is called.
            m_connection.start();
        }
        catch (Throwable x) {
            // Any failure, including a ClassCastException when the looked-up object is not a queue
            // connection factory, is wrapped by kxyException.fill.
            throw kxyException.fill(x);
        }

        if (m_Ras1.isOn()) {
            m_Ras1.ExitConstructor();
        }
    }

    /**
     * Returns JMS JNDI context
     * 
     * @param contextName
     *            Named context in Profile
     * @param session
     *            Session for access to Profile
     * @return Hashtable JMS JNDI context
     * @throws kxyException -
     *             Session not built correctly or Profile Error
     */
    public static Hashtable getContext(String contextName,
            kxySession session) throws kxyException {
        if (m_Ras1.isOn()) {
            m_Ras1.Entry("getContext");
        }

        // Scans the Contexts.Context entries of the global profile for the first whose Name equals
        // contextName, requires its URL, Factory and Provider values, adds any extra Property
        // pairs to the JNDI environment and creates the context.
        boolean found = false;
        String URL = null;
        String factory = null;
        String provider = null;
        String key = null;
        Hashtable context = new Hashtable();
        boolean isLDAP = false;

        try {
            // The profile is read and parsed again on every call; nothing is cached between
            // connections.
            KxmMessage document = new KxmMessage(kxySession.readXML(session.m_globalProfile, true));
            KxmField field = document.getField("Contexts.Context");
            int length = field.getArrayLen();
            // Only the matching entry reaches the Properties block, because entries with other
            // names are skipped and the loop breaks on the first match, so props never mixes
            // entries.
            Hashtable props = new Hashtable();
            for (int i = 0; i < length; i++) {
                KxmField contextField = field.at(i);
                key = contextField.getField("Name").getString();
                // The match is case-sensitive, and a later entry with the same Name is never seen.
                if (!key.equals(contextName)) {
                    continue;
                }

                URL = contextField.getField("URL").getString();
                // Each required value is checked in turn, so an entry missing both URL and Factory
                // reports only KXY_ERR_URL.
                if (URL == null) {
                    throw kxyException.format("KXY_ERR_URL");
                }

                factory = contextField.getField("Factory").getString();
                if (factory == null) {
                    throw kxyException.format("KXY_ERR_FACTORY");
                }

                provider = contextField.getField("Provider").getString();
                if (provider == null) {
                    throw kxyException.format("KXY_ERR_PROVIDER");
                }

                // Read additional properties
                KxmField properties = contextField.getField("Properties");
                // Properties and Property are optional; each Property supplies one Name/Value
                // pair. If either value is null, Hashtable.put throws NullPointerException, which
                // the outer catch wraps.
                if (properties.isEmpty() == false) {
                    KxmField property = properties.getField("Property");
                    if (property.isEmpty() == false) {
                        int l = property.getArrayLen();
                        for (int j = 0; j < l; j++) {
                                    props.put(property.at(j).getField("Name").getString(), 
                                    		property.at(j).getField("Value").getString());
                        }
                    }
                }

                found = true;
                break;
            }

            // If match is not found. Report error
            if (found == false) {
                // Reached when no entry's Name equals contextName, including when the profile has
                // no Context entries.
                throw kxyException.format("KXY_ERR_OBJ_NONE", contextName);
            }

            if (URL.regionMatches(true, 0, "LDAP", 0, 4)) {
                isLDAP = true;
            }

            // These keys are put after the Property pairs, so the URL and Provider elements
            // override a Property that uses the same standard key.
            props.put(Context.PROVIDER_URL, URL);
            props.put(Context.INITIAL_CONTEXT_FACTORY, provider);
            if (kxyServer.m_trace)
                kxyServer.m_stderr.println("Environment properties:\n" + props);

            Context ctx = null;
            // A directory context is required in LDAP mode, because getQueues casts m_context to
            // InitialDirContext to search it.
            if (isLDAP == true) {
                ctx = new InitialDirContext(props);
            }
            else {
                ctx = new InitialContext(props);
            }
            context.put("isLDAP", "" + isLDAP);
            context.put("Context", ctx);
            context.put("Factory", factory);
        }
        catch (Throwable e) {
            throw kxyException.fill(e);
        }

        if (m_Ras1.isOn()) {
            m_Ras1.ExitObject("getContext", context);
        }

        return context;
    }

    /**
     * Get queue names for the backend
     * 
     * @param properties
     *            Method parameters
     * @return String[] queue names
     * @exception kxyException -
     *                In case of failure
     */
    public String[] getQueues(Hashtable properties) throws kxyException {
        if (m_Ras1.isOn()) {
            m_Ras1.Entry("getQueues");
        }

        // Returns the names that match the optional QName filter, as an array. QType "temporary",
        // "persistent" or "all" (case ignored), or no QType, chooses the sources; any other value
        // matches neither branch and gives an empty array.
        SearchControls ctrl = new SearchControls();
        Vector queues = new Vector();
        String[] names = null;

        try {
            // Clean up physical queues
            m_physicalQueues = new Vector();
            String queueName = (String)properties.get("QName");
            String queueType = (String)properties.get("QType");
            if (queueType == null || queueType.equalsIgnoreCase("temporary") || queueType.equalsIgnoreCase("all")) {
                // Search through temporary queues first
                Enumeration names1 = m_temporaryQueues.keys();
                String queue1 = null;
                while (names1.hasMoreElements() == true) {
                    queue1 = (String)names1.nextElement();
                    // A name passes when it equals the filter ignoring case, or when the filter
                    // ends in "*" and the name starts with the text before it, case-sensitively.
                    // Example: filter "APP.*" keeps "APP.IN" but not "app.in", while filter
                    // "app.in" keeps "APP.IN"; a filter of just "*" compares zero characters and
                    // keeps every name.
                    if (queueName != null && queueName.equalsIgnoreCase(queue1) == false) {
                        if (queueName.endsWith("*") == false ||
                                queue1.regionMatches(false, 0, queueName, 0, queueName.length() - 1) == false) {
                            continue;
                        }
                    }
                    queues.add(queue1);
                }
            }

            if (queueType == null || queueType.equalsIgnoreCase("persistent") || queueType.equalsIgnoreCase("all")) {
                // The physical queues are dependent on whether the jndi provider is LDAP or not
                if (m_isLDAP == true) {
                    // One-level scope lists only the direct children of the context root; results
                    // without a cn attribute are skipped.
                    ctrl.setSearchScope(SearchControls.ONELEVEL_SCOPE);
                    NamingEnumeration names2 = ((InitialDirContext)m_context).search("", "objectClass=*", ctrl);
                    while (names2.hasMoreElements() == true) {
                        SearchResult item = (SearchResult)names2.next();
                        Attributes attrs = item.getAttributes();
                        Attribute dn = attrs.get("cn");
                        if (dn == null) {
                            continue;
                        }

                        String name = (String)dn.get();
                        // Each child is looked up and kept only if the bound object is a JMS
                        // Queue, so a factory bound beside the queues is dropped; the filter rules
                        // match the temporary-queue branch.
                        Object data = m_context.lookup("cn=" + name);
                        if (data instanceof Queue == true) {
                            if (queueName == null) {
                                queues.add(name);
                                m_physicalQueues.add(name);
                            }
                            else {
                                if (queueName.equalsIgnoreCase(name)) {
                                    queues.add(name);
                                    m_physicalQueues.add(name);
                                }
                                else if (queueName.endsWith("*") == true &&
                                        name.regionMatches(false, 0, queueName, 0, queueName.length() - 1) == true) {
                                    queues.add(name);
                                    m_physicalQueues.add(name);
                                }
                            }
                        }
                    }
                }
                else {
                    // A non-transacted, auto-acknowledge session exists only so the walk can open
                    // browsers, and the finally block closes it even if the walk throws.
                    QueueSession session = m_connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                    // size counts the names already collected from temporary queues, so the loop
                    // below copies only the names the walk added into m_physicalQueues.
                    int size = queues.size();
                    ArrayList contexts = new ArrayList();
                    try {
                        getQueues(session, m_context, queues, contexts, "", queueName);
                    }
                    finally {
                        session.close();
                    }
                    for (int i = size; i < queues.size(); i++) {
                        m_physicalQueues.add(queues.get(i));
                    }
                }
            }

            int count = queues.size();
            names = new String[count];
            for (int i = 0; i < count; i++) {
            	names[i] = (String)queues.elementAt(i);
            }
            kxyEdit.sort(names);
        }
        catch (Throwable x) {
            throw kxyException.fill(x);
        }

        if (m_Ras1.isOn()) {
            m_Ras1.ExitObject("getQueues", names);
        }

        return names;
    }

    /**
     * Return queue names for a context
     * 
     * @param session
     *            Session
     * @param context
     *            JNDI context
     * @param names
     *            Vector to add names to
     * @param contexts
     *            List of previously used contexts
     * @param prefix
     *            Name prefix
     * @param queueName
     *            Possible (or not) filter name
     * @exception kxyException -
     *                In case of failure
     */
    public void getQueues(QueueSession session,
            Context context,
            Vector names,
            ArrayList contexts,
            String prefix,
            String queueName) throws kxyException {
        if (m_Ras1.isOn()) {
            m_Ras1.Entry("getQueues(QueueSession, Context, Vector, ArrayList, String, String)");
        }

        try {
            // contexts holds the namespace names already visited, so a context reached a second
            // time is skipped; this ends recursion when bindings lead back to an earlier context.
            if (contexts.indexOf(context.getNameInNamespace()) == -1) {
                contexts.add(context.getNameInNamespace());

                if (kxyServer.m_trace)
                    kxyServer.m_stderr.println("Searching in context: " + context.getNameInNamespace());

                NamingEnumeration e = null;
                try {
                    // If bindings cannot be listed, the error is traced and e stays null, so this
                    // context adds nothing and the walk of other contexts continues.
                    e = context.listBindings("");
                }
                catch (Throwable ignore) {
                    kxyException.trace(ignore);
                }
                while (e != null && e.hasMore()) {
                    // Create binding object for next reference
                    Binding b = (Binding)e.next();
                    if (kxyServer.m_trace)
                        kxyServer.m_stderr.println("Binding: " + b);

                    // Obtain next object
                    Object o = b.getObject();

                    // A browser is opened and closed as a probe. If creating the browser or
                    // composing the name fails, the catch drops the binding, so only queues this
                    // session can browse are listed.
                    if (o instanceof javax.jms.Queue) {
                        // It's a queue. Add the name to the vector
                        try {
                            Queue q = (Queue)o;
                            QueueBrowser qb = session.createBrowser(q);
                            // composeName appends the binding name to the path of the parent
                            // contexts. With a slash-separated syntax, prefix "jms" and binding
                            // "Q1" give "jms/Q1"; at the top level the prefix is "", so the name
                            // stays as it is.
                            String s = context.composeName(b.getName(), prefix);
                            if (queueName == null) {
                                names.add(s);
                            }
                            else {
                                if (queueName.equalsIgnoreCase(s)) {
                                    names.add(s);
                                }
                                else if (queueName.endsWith("*") == true &&
                                        s.regionMatches(false, 0, queueName, 0, queueName.length() - 1) == true) {
                                    names.add(s);
                                }
                            }
                            qb.close();
                            if (kxyServer.m_trace)
                                kxyServer.m_stderr.println("Adding: " + s);
                        }
                        catch (Throwable ignore) {

                        }
                    }
                    else if (o instanceof javax.naming.Context) {
                        // It's a context. Enumerate its namespace
                        getQueues(session,
                                (javax.naming.Context)o,
                                names,
                                contexts,
                                context.composeName(b.getName(), prefix),
                                queueName);
                    }
                }
            }
        }
        catch (Throwable x) {
            // A failure from hasMore or next in a nested context propagates through every level
            // and ends the whole listing.
            throw kxyException.fill(x);
        }

        if (m_Ras1.isOn()) {
            m_Ras1.ExitVoid("getQueues(QueueSession, Context, Vector, ArrayList, String, String)");
        }
    }

    /**
     * Create a queue
     * 
     * @param properties
     *            Queue properties
     * @exception kxyException -
     *                In case of failure
     */
    public void createQueue(Hashtable properties) throws kxyException {
        if (m_Ras1.isOn()) {
            m_Ras1.Entry("createQueue");
        }

        try {
            // Both a null map and an empty map are rejected before the name is read.
            if (properties == null || properties.size() == 0) {
                throw kxyException.format("KXY_ERR_NULL");
            }

            // Get queue name
            String qName = (String)properties.get("QName");
            if (qName == null) {
                throw kxyException.format("KXY_ERR_NULL");
            }

            // Make sure the given name is not in use
            if (m_temporaryQueues.get(qName) != null ||
                    m_physicalQueues.contains(qName) == true) {
                // Names are compared case-sensitively here, although the getQueues filter ignores
                // case. A clash with a persistent queue is found only if an earlier getQueues call
                // listed that queue.
                throw kxyException.format("KXY_ERR_Q_CREATE");
            }

            // Build new temporary queue object
            properties.put("Backend", this);
            // The caller's map is changed to carry this connection as Backend before the queue
            // object is built from it; the queue is registered only if its construction succeeds.
            kxyJMSQueue q = new kxyJMSQueue(properties);
            m_temporaryQueues.put(qName, q);

            // When auditing is on, each successful create is logged with the user, the command,
            // this connection's name and the queue name.
            if (kxyServer.m_audit == true) {
                Hashtable logInfo = new Hashtable();
                logInfo.put("UID", m_session.m_uid);
                logInfo.put("Command", "CREATE");
                logInfo.put("QC", m_name);
                logInfo.put("Q", qName);
                kxyServer.logAudit(logInfo);
            }
        }
        catch (Throwable x) {
            throw kxyException.fill(x);
        }

        if (m_Ras1.isOn()) {
            m_Ras1.ExitVoid("createQueue");
        }
    }

    /**
     * Delete a queue
     * 
     * @param properties
     *            Queue properties holding the name of queue to delete
     * @exception kxyException -
     *                In case of failure
     */
    public void deleteQueue(Hashtable properties) throws kxyException {
        if (m_Ras1.isOn()) {
            m_Ras1.Entry("deleteQueue");
        }

        try {
            if (properties == null || properties.size() == 0) {
                throw kxyException.format("KXY_ERR_NULL");
            }

            // Get queue name
            String qName = (String)properties.get("QName");
            if (qName == null) {
                throw kxyException.format("KXY_ERR_NULL");
            }

            // Verify whether it is a temporary queue
            kxyJMSQueue q = (kxyJMSQueue)m_temporaryQueues.remove(qName);
            // The entry is removed before its profile and JMS queue are deleted, so it is no
            // longer registered even if a later step throws.
            if (q != null) {
                Hashtable profileInfo = new Hashtable();
                profileInfo.put("Backend", this);
                profileInfo.put("QName", qName);
                m_session.deleteQueueProfile(profileInfo);

                // Delete temporary queue
                if (q.m_queue != null) {
                    // For temporary queues this expects m_queue to hold a TemporaryQueue; when
                    // m_queue is null, only the profile entry is deleted.
                    TemporaryQueue jmsQueue = (TemporaryQueue)q.m_queue;
                    jmsQueue.delete();
                }
            }
            else {
                // The queue is permanent. Delete its persistent object
                if (m_isLDAP == true) {
                    // Any name not registered as temporary is treated as persistent and unbound
                    // from the naming context, with the cn= prefix in LDAP mode.
                    m_context.unbind("cn=" + qName);
                }
                else {
                    m_context.unbind(qName);
                }
            }

            if (kxyServer.m_audit == true) {
                Hashtable logInfo = new Hashtable();
                logInfo.put("UID", m_session.m_uid);
                logInfo.put("Command", "DELETE");
                logInfo.put("QC", m_name);
                logInfo.put("Q", qName);
                kxyServer.logAudit(logInfo);
            }
        }
        catch (Throwable x) {
            throw kxyException.fill(x);
        }

        if (m_Ras1.isOn()) {
            m_Ras1.ExitVoid("deleteQueue");
        }
    }

    /**
     * Clear messages from queue
     * 
     * @param properties
     *            Method parameters
     * @exception kxyException -
     *                In case of failure
     */
    public void clearQueue(Hashtable properties) throws kxyException {
        if (m_Ras1.isOn()) {
            m_Ras1.Entry("clearQueue");
        }

        try {
            // The name is checked before reporting the command as unsupported, so a missing QName
            // gives KXY_ERR_NULL rather than KXY_ERR_CMD.
            if (properties == null || properties.size() == 0) {
                throw kxyException.format("KXY_ERR_NULL");
            }
            String qName = (String)properties.get("QName");
            if (qName == null) {
                throw kxyException.format("KXY_ERR_NULL");
            }

            // Not supported by this backend
            throw kxyException.format("KXY_ERR_CMD", "clearQueue");
        }
        catch (Throwable x) {
            throw kxyException.fill(x);
        }
    }

    /**
     * Display messages from queue
     * 
     * @param properties
     *            Method parameters
     * @return Template GUI pair
     * @exception kxyException -
     *                In case of failure
     */
    public KxmMessage displayQueue(Hashtable properties) throws kxyException {
        if (m_Ras1.isOn()) {
            m_Ras1.Entry("displayQueue");
        }

        try {
            // Same check order as clearQueue: KXY_ERR_NULL for missing input, otherwise
            // KXY_ERR_CMD.
            if (properties == null || properties.size() == 0) {
                throw kxyException.format("KXY_ERR_NULL");
            }
            String qName = (String)properties.get("QName");
            if (qName == null) {
                throw kxyException.format("KXY_ERR_NULL");
            }

            // Not supported by this backend
            throw kxyException.format("KXY_ERR_CMD", "displayQueue");
        }
        catch (Throwable x) {
            throw kxyException.fill(x);
        }
    }

    /**
     * Refresh queues list
     * 
     * @param properties
     *            Method parameters
     * @return Template GUI pair
     * @exception kxyException -
     *                In case of failure
     */
    public KxmMessage refreshQueues(Hashtable properties) throws kxyException {
        if (m_Ras1.isOn()) {
            m_Ras1.Entry("refreshQueues");
        }

        try {
            // Same check order as clearQueue, so no path returns a message.
            if (properties == null || properties.size() == 0) {
                throw kxyException.format("KXY_ERR_NULL");
            }
            String qName = (String)properties.get("QName");
            if (qName == null) {
                throw kxyException.format("KXY_ERR_NULL");
            }

            // Not supported by this backend
            throw kxyException.format("KXY_ERR_CMD", "refreshQueues");
        }
        catch (Throwable x) {
            throw kxyException.fill(x);
        }
    }

    /**
     * Access JMS queue by name
     * 
     * @param properties
     *            Queue properties
     * @exception kxyException -
     *                In case of failure
     * @return kxyIQueue JMS Queue
     */
    public kxyIQueue accessQueue(Hashtable properties) throws kxyException {
        if (m_Ras1.isOn()) {
            m_Ras1.Entry("accessQueue");
        }

        Object qObject = null;
        String qName = null;
        kxyJMSQueue q = null;

        try {
            if (properties == null || properties.size() == 0) {
                throw kxyException.format("KXY_ERR_NULL");
            }
            // Get queue name
            qName = (String)properties.get("QName");
            if (qName == null) {
                throw kxyException.format("KXY_ERR_NULL");
            }

            // Verify if it is one of the temporary queues
            q = (kxyJMSQueue)m_temporaryQueues.get(qName);
            // A registered temporary queue is reused and its properties are updated; otherwise
            // each call builds a new wrapper around the queue looked up by name.
            if (q == null) {
                // May be a queue persisted in the context
                // First verify whether this is a name in a LDAP context
                if (m_isLDAP == true) {
                    // lookup fails with a NamingException for an unbound name, and the cast throws
                    // ClassCastException when the name is bound to something other than a Queue;
                    // the outer catch wraps both.
                    qObject = (Queue)m_context.lookup("cn=" + qName);
                }
                else {
                    qObject = (Queue)m_context.lookup(qName);
                }

                // Build new queue object
                properties.put("PersistentQueue", qObject);
                properties.put("Backend", this);
                q = new kxyJMSQueue(properties);
            }
            else {
                // Set additional properties to existing queue
                properties.put("Backend", this);
                q.setProperties(properties);
            }
            add(qName, q);
        }
        catch (Throwable x) {
            throw kxyException.fill(x);
        }

        if (m_Ras1.isOn()) {
            m_Ras1.ExitObject("accessQueue", q);
        }

        return q;
    }

    /**
     * Close connection
     * 
     * @exception kxyException -
     *                In case of failure
     */
    @Override
    public void close() throws kxyException {
        if (m_Ras1.isOn()) {
            m_Ras1.Entry("close");
        }

        Hashtable deleteProperties = new Hashtable();
        Enumeration iterator = null;
        Object queueName = null;

        // Verify if not closed already
        if (m_session != null) {
            // Cleanup runs only when removeConnection returns true; otherwise close does nothing
            // more.
            if (m_session.removeConnection(this) == true) {
                // Iterate thru temporary queues and delete them
                iterator = m_temporaryQueues.keys();
                while (iterator.hasMoreElements() == true) {
                    queueName = iterator.nextElement();
                    deleteProperties.put("QName", queueName);
                    deleteQueue(deleteProperties);
                }

                super.close();

                try {
                    try {
                        // The nested finally closes the context even when closing the connection
                        // fails; if both fail, the context's exception replaces the connection's
                        // before it is wrapped.
                        m_connection.close();
                    }
                    finally {
                        m_context.close();
                    }
                }
                catch (Throwable x) {
                    throw kxyException.fill(x);
                }
            }
        }

        if (m_Ras1.isOn()) {
            m_Ras1.ExitVoid("close");
        }
    }
}
