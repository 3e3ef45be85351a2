/*
 * Runs every test against one directory server that lives for the whole class. startDirectory
 * brings it up once and takes a snapshot of the seeded data. seed restores that snapshot before
 * each test and adds two dictionary entries, one holding filters F1 and F2 and one holding
 * variants V1 and V2. A test writes its input files into the temporary folder, runs kxyUtils in a
 * child JVM whose working folder is that folder, and then checks the child's output, the files it
 * wrote, or the directory values read back through entries.
 */
package com.rallanix.messages.kxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryDirectoryServerSnapshot;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldif.LDIFReader;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The kxyUtils command line (run as its own process, since it ends with System.exit) against an
 * LDAP directory (-p) and an LDIF file (-f). The directory is an in-memory one started here on a
 * free loopback port, seeded from conf/ldap/seed.ldif.
 */
public class kxyUtilsTest
{
	static final String FILTERS = "cn=MsgEdit_DataFilters,dc=dictionary,dc=Roma,dc=candle,dc=com";
	static final String VARIANTS = "cn=MsgEdit_DataVariants,dc=dictionary,dc=Roma,dc=candle,dc=com";
	/**
	 * Each value is a name, then "=", then fields separated by ';'. The import test shows the
	 * filter fields in order as Version, Valid, Owner, Type, Selector, Format and Expr, so the
	 * last field is the expression.
	 */
	static final String F1 = "F1=200;y;u1;row;message;:SAMPLE:Order;Customer == \"ACME\"";
	static final String F2 = "F2=200;y;u1;row;message;:SAMPLE:Order;Count > 1";
	/**
	 * V1 and V2 differ only in their names, so the delete test can tell a selection that picks one
	 * of them from one that picks both.
	 */
	static final String V1 = "V1=200;y;u1;:SAMPLE:Order;F1;:SAMPLE:OrderV2";
	static final String V2 = "V2=200;y;u1;:SAMPLE:Order;F1;:SAMPLE:OrderV2";
	/**
	 * Written as SAMPLE.xml into the child's kxm.path folder, giving the formats that
	 * :SAMPLE:Order and :SAMPLE:OrderV2 refer to. Count is a field of Order and NoSuchField is
	 * not, which the bad-expression test relies on.
	 */
	static final String SAMPLE = "<Namespace>"
		+ "<Format name=\"Order\"><Field name=\"Customer\" type=\"string\" length=\"8\"/>"
		+ "<Field name=\"Count\" type=\"int32\"/></Format>"
		+ "<Format name=\"OrderV2\"><Field name=\"Customer\" type=\"string\" length=\"8\"/>"
		+ "<Field name=\"Note\" type=\"string\"/></Format>"
		+ "</Namespace>";

	static InMemoryDirectoryServer m_ds;
	static InMemoryDirectoryServerSnapshot m_seed;

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	@BeforeClass
	public static void startDirectory() throws Exception
	{
		// Port 0 lets the listener take any free loopback port, which port() reads back. The
		// snapshot is taken after the seed import, so every test can return to the same data.
		m_ds = startDirectory(0);
		m_seed = m_ds.createSnapshot();
	}

	/** An in-memory directory as conf/ldap/start.sh starts it, on the given port (0: a free one). */
	static InMemoryDirectoryServer startDirectory(int p_port) throws Exception
	{
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=candle,dc=com");
		config.addAdditionalBindCredentials("cn=manager", "secret");
		// A null schema turns schema checking off, so the objectClass dictionary and the
		// multi-valued attribute entry are accepted without being defined.
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
			InetAddress.getLoopbackAddress(), p_port, null));
		InMemoryDirectoryServer ds = new InMemoryDirectoryServer(config);
		// The true argument clears the server before importing. The path is relative to the
		// working folder, so the tests must run from the project root.
		ds.importFromLDIF(true, "conf/ldap/seed.ldif");
		ds.startListening();
		return ds;
	}

	@AfterClass
	public static void stopDirectory()
	{
		m_ds.shutDown(true);
	}

	@Before
	public void seed() throws Exception
	{
		// The restore has to come first. Both dictionary entries still exist after the previous
		// test, so adding them again would fail as a duplicate DN, and that test's changes would
		// leak into this one.
		m_ds.restoreSnapshot(m_seed);
		m_ds.add("dn: " + FILTERS, "objectClass: dictionary", "cn: MsgEdit_DataFilters", "entry: " + F1, "entry: " + F2);
		m_ds.add("dn: " + VARIANTS, "objectClass: dictionary", "cn: MsgEdit_DataVariants", "entry: " + V1, "entry: " + V2);
	}

	/** Runs kxyUtils in a new JVM in the temporary folder; returns its standard output. */
	String kxyUtils(String... p_args) throws Exception
	{
		// Each call gets a new folder, so each run has its own kxm.path, kept apart from the
		// test's input and output files in the root.
		File kxm = m_tmp.newFolder();
		Files.write(new File(kxm, "SAMPLE.xml").toPath(), SAMPLE.getBytes(StandardCharsets.UTF_8));
		List<String> cmd = new ArrayList<String>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-Dkxm.path=" + kxm.getPath(),
			"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
			"com.rallanix.messages.kxy.kxyUtils"));
		cmd.addAll(Arrays.asList(p_args));
		// The child's working folder is the temporary root, so relative names such as select.txt
		// and out resolve there. Merging stderr puts error text into the assertion messages too.
		Process p = new ProcessBuilder(cmd).directory(m_tmp.getRoot()).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe. The exit
		// code is never checked, only the text.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	String port()
	{
		return String.valueOf(m_ds.getListenPort());
	}

	List<String> entries(String p_dn) throws Exception
	{
		String[] values = m_ds.getEntry(p_dn).getAttributeValues("entry");
		// getAttributeValues gives null once no value of entry is left; this becomes an empty
		// list.
		return (values == null) ? new ArrayList<String>() : Arrays.asList(values);
	}

	File file(String p_name, String p_text) throws Exception
	{
		File f = new File(m_tmp.getRoot(), p_name);
		Files.write(f.toPath(), p_text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	String read(String p_name) throws Exception
	{
		return new String(Files.readAllBytes(new File(m_tmp.getRoot(), p_name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void exportWritesTheSelectedFiltersToXmlAndTxt() throws Exception
	{
		// The selection names f2 in lower case, yet F2 must be exported, so names are selected
		// regardless of case.
		file("select.txt", "f2\n");
		kxyUtils("-h", "127.0.0.1", "-p", port(), "-D", "cn=manager", "-w", "secret",
			"-e", "FILTER", "-s", "select.txt", "-o", "out");
		assertEquals("F2\n", read("out.txt"));
		String xml = read("out.xml");
		// Count occurs only in F2's expression, so its presence shows the filter body was
		// exported, and F1's absence shows the selection was applied.
		assertTrue(xml, xml.contains("F2") && xml.contains("Count") && !xml.contains("F1"));
	}

	@Test
	public void exportAndDeleteTakeFiltersStoredAsInvalid() throws Exception
	{
		// F0 has n in its Valid field. The test checks that export without -s and delete with -s
		// still take it.
		m_ds.modify("dn: " + FILTERS, "changetype: modify", "add: entry", "entry: F0=200;n;u1;row;message;:SAMPLE:Order;Count > 2");
		kxyUtils("-p", port(), "-e", "FILTER", "-o", "out");
		assertTrue(read("out.txt"), read("out.txt").contains("F0\n"));
		file("select.txt", "f0\n");
		String out = kxyUtils("-p", port(), "-c", "FILTER", "-s", "select.txt");
		assertTrue(out, out.contains("Deleted filter: F0"));
		assertEquals(Arrays.asList(F1, F2), entries(FILTERS));
	}

	@Test
	public void deleteRemovesOnlyTheSelectedVariants() throws Exception
	{
		// The pattern *2 must match V2 and leave V1.
		file("select.txt", "*2\n");
		String out = kxyUtils("-p", port(), "-c", "VARIANT", "-s", "select.txt");
		assertTrue(out, out.contains("Deleted variant: V2"));
		assertEquals(Arrays.asList(V1), entries(VARIANTS));
	}

	/**
	 * The entities decode to the quotes and the < of the stored expression. The expected F3 below
	 * also has a line break after AND.
	 */
	static final String IMPORT = "<Filter>"
		+ "<F1 Version=\"200\" Valid=\"y\" Owner=\"u1\" Type=\"row\" Selector=\"message\""
		+ " Format=\":SAMPLE:Order\" Expr=\"Customer == &quot;BETA&quot;\"/>"
		+ "<F3 Version=\"200\" Valid=\"y\" Owner=\"u2\" Type=\"row\" Selector=\"message\""
		+ " Format=\":SAMPLE:Order\" Expr=\"Count &lt; 5 AND Customer != &quot;X&quot;\"/>"
		+ "</Filter>";

	@Test
	public void importReplacesExistingAndAddsNewFilters() throws Exception
	{
		file("in.xml", IMPORT);
		String out = kxyUtils("-p", port(), "-i", "in.xml");
		assertTrue(out, out.contains("Modified filter: F1") && out.contains("Added filter: F3"));
		// The replaced F1 now comes after F2, and the new F3 follows it.
		assertEquals(Arrays.asList(F2,
			"F1=200;y;u1;row;message;:SAMPLE:Order;Customer == \"BETA\"",
			"F3=200;y;u2;row;message;:SAMPLE:Order;Count < 5 AND\nCustomer != \"X\""), entries(FILTERS));
	}

	@Test
	public void importWithAddOnlyKeepsExistingFilters() throws Exception
	{
		file("in.xml", IMPORT);
		// With -a, F3 is added but the existing F1 is kept as it was, so three values remain and
		// F1 still has its ACME expression.
		kxyUtils("-p", port(), "-i", "in.xml", "-a");
		List<String> entries = entries(FILTERS);
		assertEquals(3, entries.size());
		assertTrue(entries.toString(), entries.contains(F1));
	}

	@Test
	public void importRefusesABadExpressionAndStoresNothing() throws Exception
	{
		file("in.xml", "<Filter><F9 Version=\"200\" Valid=\"y\" Owner=\"u1\" Type=\"row\" Selector=\"message\""
			+ " Format=\":SAMPLE:Order\" Expr=\"NoSuchField == 1\"/></Filter>");
		String out = kxyUtils("-p", port(), "-i", "in.xml");
		// The whole import is refused: there is no Added line and the stored filters are
		// unchanged.
		assertFalse(out, out.contains("Added filter"));
		assertEquals(Arrays.asList(F1, F2), entries(FILTERS));
	}

	@Test
	public void ldifFileTakesImportAndExport() throws Exception
	{
		file("in.xml", IMPORT);
		// The LDIF file does not exist yet. The import creates it, and the export then reads the
		// same file.
		String ldif = new File(m_tmp.getRoot(), "dict.ldif").getAbsolutePath();
		String out = kxyUtils("-f", ldif, "-i", "in.xml");
		assertTrue(out, out.contains("Added filter: F1") && out.contains("Added filter: F3"));
		kxyUtils("-f", ldif, "-e", "FILTER", "-o", "out");
		assertEquals("F1\nF3\n", read("out.txt"));
		LDIFReader reader = new LDIFReader(ldif);
		Entry entry = reader.readEntry();
		reader.close();
		// The file's first entry carries both imported filters in its entry attribute.
		assertEquals(2, entry.getAttributeValues("entry").length);
	}
}
