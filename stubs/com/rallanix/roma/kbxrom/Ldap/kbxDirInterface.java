/*
 * Stand-in for the maker's directory client (com.rallanix.roma.kbxrom), written from its callers.
 * Reads and writes stanzas (entries addressed by their full DN) in the directory a kbxURL names:
 * an LDAP server, through the JDK's JNDI LDAP provider, or an LDIF file, read and written with the
 * LDIF classes of the UnboundID LDAP SDK on every call (the file is the only copy). Failures are
 * kbxLDAPexceptions with the LDAP result code as reason (0x20 no such entry, 0x44 entry exists,
 * 0x31 bad credentials, 0x51 server not reachable, ...).
 */
package com.rallanix.roma.kbxrom.Ldap;

import com.rallanix.roma.kbxrom.Util.kbxURL;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.ldif.LDIFWriter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapName;

public class kbxDirInterface
{
	private static final Pattern m_errorCode = Pattern.compile("error code (\\d+)");

	private kbxURL m_url;
	private DirContext m_ctx;
	private File m_file;

	/**
	 * Opens the directory: connects anonymously to the LDAP server, or checks that an existing
	 * LDIF file can be read (a missing file is an empty directory, created on the first write).
	 * A null URL opens nothing.
	 */
	public kbxDirInterface(kbxURL p_url) throws kbxLDAPexception
	{
		m_url = p_url;
		if (p_url == null)
			return;
		if (p_url.getFile() != null)
		{
			m_file = new File(p_url.getFile());
			readFile();
		}
		else
		{
			m_ctx = connect(null, null);
		}
	}

	/**
	 * Signs on to the LDAP server as p_user ("cn=" is put before a user id that is not a DN).
	 * An LDIF file has no sign-on.
	 */
	public synchronized void bindAs(String p_user, String p_password) throws kbxLDAPexception
	{
		if (m_url == null)
			throw new kbxLDAPexception(kbxLDAPexception.PARAM_ERROR, "no directory URL", null);
		if (m_file != null)
			return;
		String dn = (p_user.indexOf('=') != -1) ? p_user : "cn=" + p_user;
		DirContext ctx = connect(dn, p_password);
		close();
		m_ctx = ctx;
	}

	/** Fills the stanza's attributes from its entry. */
	public void get(kbxFreeFormStanza p_stanza) throws kbxLDAPexception
	{
		getByDN(p_stanza);
	}

	/** Fills the stanza's attributes from the entry named by its DN. */
	public synchronized void getByDN(kbxFreeFormStanza p_stanza) throws kbxLDAPexception
	{
		check();
		if (m_file != null)
		{
			Entry entry = get(readFile(), p_stanza.m_objectName);
			for (kbxLDAPAttribute attr : p_stanza.m_attrs)
			{
				attr.m_values.clear();
				String[] values = entry.getAttributeValues(attr.m_name);
				if (values != null)
					for (String value : values)
						attr.m_values.addElement(value);
			}
			return;
		}
		String[] names = new String[p_stanza.m_attrs.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = p_stanza.m_attrs.get(i).m_name;
		try
		{
			Attributes attrs = m_ctx.getAttributes(new LdapName(p_stanza.m_objectName), names);
			for (kbxLDAPAttribute attr : p_stanza.m_attrs)
			{
				attr.m_values.clear();
				Attribute values = attrs.get(attr.m_name);
				if (values == null)
					continue;
				NamingEnumeration<?> e = values.getAll();
				while (e.hasMore())
				{
					Object value = e.next();
					attr.m_values.addElement((value instanceof byte[])
						? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value));
				}
			}
		}
		catch (NamingException e)
		{
			throw fail(e);
		}
	}

	/** Replaces the values of each of the stanza's attributes in its entry (no values: removed). */
	public synchronized void modify(kbxFreeFormStanza p_stanza) throws kbxLDAPexception
	{
		check();
		if (m_file != null)
		{
			List<Entry> entries = readFile();
			Entry entry = get(entries, p_stanza.m_objectName);
			for (kbxLDAPAttribute attr : p_stanza.m_attrs)
			{
				if (attr.m_values.isEmpty())
					entry.removeAttribute(attr.m_name);
				else
					entry.setAttribute(attr.m_name, attr.m_values);
			}
			writeFile(entries);
			return;
		}
		ModificationItem[] mods = new ModificationItem[p_stanza.m_attrs.size()];
		for (int i = 0; i < mods.length; i++)
			mods[i] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, jndiAttribute(p_stanza.m_attrs.get(i)));
		try
		{
			m_ctx.modifyAttributes(new LdapName(p_stanza.m_objectName), mods);
		}
		catch (NamingException e)
		{
			throw fail(e);
		}
	}

	/** Creates the stanza's entry with its object class and the attributes that have values. */
	public synchronized void add(kbxFreeFormStanza p_stanza) throws kbxLDAPexception
	{
		check();
		if (m_file != null)
		{
			List<Entry> entries = readFile();
			DN dn = dn(p_stanza.m_objectName);
			if (find(entries, dn) != null)
				throw new kbxLDAPexception(kbxLDAPexception.ALREADY_EXISTS, "entry exists: " + dn, null);
			Entry entry = new Entry(dn);
			if (p_stanza.m_objectClassName != null)
				entry.addAttribute("objectClass", "top", p_stanza.m_objectClassName);
			for (kbxLDAPAttribute attr : p_stanza.m_attrs)
				for (String value : attr.m_values)
					entry.addAttribute(attr.m_name, value);
			entries.add(entry);
			writeFile(entries);
			return;
		}
		BasicAttributes attrs = new BasicAttributes(true);
		if (p_stanza.m_objectClassName != null)
		{
			BasicAttribute oc = new BasicAttribute("objectClass");
			oc.add("top");
			oc.add(p_stanza.m_objectClassName);
			attrs.put(oc);
		}
		for (kbxLDAPAttribute attr : p_stanza.m_attrs)
		{
			if (attr.m_values.isEmpty())
				continue;
			Attribute old = attrs.get(attr.m_name);
			if (old == null)
				attrs.put(jndiAttribute(attr));
			else
				for (String value : attr.m_values)
					old.add(value);
		}
		try
		{
			m_ctx.createSubcontext(new LdapName(p_stanza.m_objectName), attrs).close();
		}
		catch (NamingException e)
		{
			throw fail(e);
		}
	}

	private void check() throws kbxLDAPexception
	{
		if (m_url == null)
			throw new kbxLDAPexception(kbxLDAPexception.PARAM_ERROR, "no directory URL", null);
		if (m_file == null && m_ctx == null)
			throw new kbxLDAPexception(kbxLDAPexception.SERVER_DOWN, "not connected to " + m_url, null);
	}

	private void close()
	{
		if (m_ctx != null)
		{
			try
			{
				m_ctx.close();
			}
			catch (NamingException e)
			{
			}
			m_ctx = null;
		}
	}

	private DirContext connect(String p_dn, String p_password) throws kbxLDAPexception
	{
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, m_url.getProviderURL());
		env.put("com.sun.jndi.ldap.connect.timeout", "5000");
		env.put("com.sun.jndi.ldap.read.timeout", "30000");
		if (p_dn == null)
		{
			env.put(Context.SECURITY_AUTHENTICATION, "none");
		}
		else
		{
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, p_dn);
			env.put(Context.SECURITY_CREDENTIALS, (p_password == null) ? "" : p_password);
		}
		try
		{
			return new InitialDirContext(env);
		}
		catch (NamingException e)
		{
			throw fail(e);
		}
	}

	private static BasicAttribute jndiAttribute(kbxLDAPAttribute p_attr)
	{
		BasicAttribute attr = new BasicAttribute(p_attr.m_name);
		for (String value : p_attr.m_values)
			attr.add(value);
		return attr;
	}

	/** Maps a JNDI failure to its LDAP result code. */
	private kbxLDAPexception fail(NamingException p_e)
	{
		int reason = kbxLDAPexception.OTHER;
		Matcher m = m_errorCode.matcher(String.valueOf(p_e.getMessage()));
		if (m.find())
			reason = Integer.parseInt(m.group(1));
		else if (p_e instanceof NameNotFoundException)
			reason = kbxLDAPexception.NO_SUCH_OBJECT;
		else if (p_e instanceof NameAlreadyBoundException)
			reason = kbxLDAPexception.ALREADY_EXISTS;
		else if (p_e instanceof AuthenticationException)
			reason = kbxLDAPexception.INVALID_CREDENTIALS;
		else if (p_e instanceof NoPermissionException)
			reason = kbxLDAPexception.INSUFFICIENT_ACCESS;
		else if (p_e instanceof InvalidNameException)
			reason = kbxLDAPexception.INVALID_DN_SYNTAX;
		else if (p_e instanceof CommunicationException || p_e instanceof ServiceUnavailableException)
			reason = kbxLDAPexception.SERVER_DOWN;
		return new kbxLDAPexception(reason, m_url + ": " + p_e, p_e);
	}

	private static DN dn(String p_dn) throws kbxLDAPexception
	{
		try
		{
			return new DN(p_dn);
		}
		catch (LDAPException e)
		{
			throw new kbxLDAPexception(kbxLDAPexception.INVALID_DN_SYNTAX, e.getMessage(), e);
		}
	}

	/** The entry named p_dn, or null. */
	private static Entry find(List<Entry> p_entries, DN p_dn)
	{
		for (Entry entry : p_entries)
		{
			try
			{
				if (p_dn.equals(entry.getParsedDN()))
					return entry;
			}
			catch (LDAPException e)
			{
			}
		}
		return null;
	}

	private static Entry get(List<Entry> p_entries, String p_dn) throws kbxLDAPexception
	{
		Entry entry = find(p_entries, dn(p_dn));
		if (entry == null)
			throw new kbxLDAPexception(kbxLDAPexception.NO_SUCH_OBJECT, "no such entry: " + p_dn, null);
		return entry;
	}

	/** All entries of the LDIF file; none when the file does not exist yet. */
	private List<Entry> readFile() throws kbxLDAPexception
	{
		List<Entry> entries = new ArrayList<Entry>();
		if (!m_file.exists())
			return entries;
		try
		{
			LDIFReader reader = new LDIFReader(m_file);
			try
			{
				Entry entry;
				while ((entry = reader.readEntry()) != null)
					entries.add(entry);
			}
			finally
			{
				reader.close();
			}
		}
		catch (Exception e)
		{
			throw new kbxLDAPexception(kbxLDAPexception.LOCAL_ERROR, m_file + ": " + e.getMessage(), e);
		}
		return entries;
	}

	/** Writes all entries to a new file beside the LDIF file, then puts it in the file's place. */
	private void writeFile(List<Entry> p_entries) throws kbxLDAPexception
	{
		File tmp = new File(m_file.getAbsoluteFile().getParentFile(), m_file.getName() + ".tmp");
		try
		{
			LDIFWriter writer = new LDIFWriter(tmp);
			try
			{
				for (Entry entry : p_entries)
					writer.writeEntry(entry);
			}
			finally
			{
				writer.close();
			}
			Files.move(tmp.toPath(), m_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (Exception e)
		{
			tmp.delete();
			throw new kbxLDAPexception(kbxLDAPexception.LOCAL_ERROR, m_file + ": " + e.getMessage(), e);
		}
	}
}
