/*
 * Each test logs in as one or more users through kxyTestServer, sends filter or variant RPCs with
 * XML bodies built by filter and variant, and checks both the response and the dictionary entries
 * stored in the directory. All tests share one server and one directory, started once, so rows
 * from earlier tests remain. Each test therefore uses its own names and matches results by name
 * prefix, which keeps the tests apart.
 */
package com.rallanix.messages.kxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The filter and variant dictionary through /RPC2 on the server that kxyTestServer starts, whose
 * Filter/URL names the in-process directory. Formats: the sample namespace :SAMPLE (ORDER,
 * Customer) and the system one.
 */
public class kxyFilterTest
{
	/**
	 * Each stored filter is one value of the entry attribute, in the form
	 * name=200;flag;owner;type;selector;qualified format;expression, as the assertions below
	 * compare it. The flag becomes n for an expression that no longer parses.
	 */
	static final String FILTERS = "cn=MsgEdit_DataFilters,dc=dictionary,dc=Roma,dc=candle,dc=com";
	/**
	 * Variant rows read name=200;flag;owner;qualified format;filter;qualified real format.
	 */
	static final String VARIANTS = "cn=MsgEdit_DataVariants,dc=dictionary,dc=Roma,dc=candle,dc=com";

	@BeforeClass
	public static void start() throws Exception
	{
		kxyTestServer.start();
	}

	static kxyTestServer user(String p_uid) throws Exception
	{
		kxyTestServer c = new kxyTestServer();
		c.login(p_uid, "pw");
		return c;
	}

	/**
	 * The value goes into the XML unescaped, so callers write &gt; and &lt; themselves; the stored
	 * row holds the decoded text.
	 */
	static String filter(String p_name, String p_type, String p_selector, String p_format, String p_value)
	{
		return "<Name>" + p_name + "</Name><Type>" + p_type + "</Type><Selector>" + p_selector
			+ "</Selector><Format>" + p_format + "</Format><Value>" + p_value + "</Value>";
	}

	static String variant(String p_name, String p_format, String p_filter, String p_realFormat)
	{
		return "<Name>" + p_name + "</Name><Format>" + p_format + "</Format><Filter>" + p_filter
			+ "</Filter><RealFormat>" + p_realFormat + "</RealFormat>";
	}

	/** The names in a GetFilters/GetVariants response that start with the prefix, in order. */
	static List<String> names(String p_xml, String p_prefix)
	{
		List<String> names = new ArrayList<String>();
		// Matches an element whose name starts with the prefix and is followed by a space, slash
		// or >. So "<kfG1 Expr=...>" yields kfG1, while "</kfG1>" is skipped because a slash
		// follows the <.
		Matcher m = Pattern.compile("<(" + p_prefix + "\\w*)[ />]").matcher(p_xml);
		while (m.find())
			names.add(m.group(1));
		return names;
	}

	static List<String> entries(String p_dn) throws Exception
	{
		Entry e = kxyTestServer.s_directory.getEntry(p_dn);
		// A missing entry and an entry without entry values both give an empty list.
		String[] values = (e == null) ? null : e.getAttributeValues("entry");
		return (values == null) ? new ArrayList<String>() : Arrays.asList(values);
	}

	static void assertSuccess(String p_response)
	{
		// The response must hold ReturnCode Success; on failure the response itself is the
		// assertion message.
		assertEquals(p_response, "Success", kxyTestServer.value(p_response, "ReturnCode"));
	}

	static void assertRefused(String p_response, String p_code)
	{
		assertEquals(p_response, "Exception", kxyTestServer.value(p_response, "ReturnCode"));
		// A refusal means ReturnCode Exception plus the error code appearing anywhere in the text.
		assertTrue(p_response, p_response.contains(p_code));
	}

	@Test
	public void addFilterStoresTheRowWithOwnerAndQualifiedFormat() throws Exception
	{
		assertSuccess(user("kfu1").rpc("AddFilter", null, filter("kfAdd", "row", "message", "ORDER", "OrderNo &gt; 1")));
		// The format ORDER is stored qualified as :SAMPLE:ORDER, the owner is the caller, and &gt;
		// is stored as >.
		assertTrue(entries(FILTERS).toString(),
			entries(FILTERS).contains("kfAdd=200;y;kfu1;row;message;:SAMPLE:ORDER;OrderNo > 1"));
	}

	@Test
	public void getFiltersSelectsByNameTypeFormatOwnerSelectorAndNamespace() throws Exception
	{
		kxyTestServer u1 = user("kfu1"), u2 = user("kfu2");
		assertSuccess(u1.rpc("AddFilter", null, filter("kfG1", "row", "message", "ORDER", "Customer == \"ACME\"")));
		assertSuccess(u2.rpc("AddFilter", null, filter("kfG2", "row", "header", "MQMD", "priority == 5")));
		assertSuccess(u2.rpc("AddFilter", null, filter("kfG3", "column", "message", "Customer", "Name,Email")));
		assertSuccess(u1.rpc("AddFilter", null, filter("kfG4", "row", "message", ":CandleInternal.MessageEditor:MQDEAD", "Reason == 1")));
		// Owner kfu2 picks kfG2 and kfG3. The System namespace picks the MQMD and
		// :CandleInternal.MessageEditor formats, kfG2 and kfG4, and Application picks the sample
		// ORDER and Customer formats, kfG1 and kfG3.
		String[][] cases = {
			{"<Name>kfG2</Name>", "[kfG2]"},
			{"<Type>column</Type>", "[kfG3]"},
			{"<Format>ORDER</Format>", "[kfG1]"},
			{"<Owner>kfu2</Owner>", "[kfG2, kfG3]"},
			{"<Selector>header</Selector>", "[kfG2]"},
			{"<Namespace>System</Namespace>", "[kfG2, kfG4]"},
			{"<Format>MQDEAD</Format><Namespace>System</Namespace>", "[kfG4]"},
			{"<Namespace>Application</Namespace>", "[kfG1, kfG3]"}};
		for (String[] c : cases)
			assertEquals(c[0], c[1], names(u1.rpc("GetFilters", null, c[0]), "kfG").toString());
	}

	@Test
	public void updateFilterReplacesTheStoredRow() throws Exception
	{
		kxyTestServer u1 = user("kfu1");
		assertSuccess(u1.rpc("AddFilter", null, filter("kfUpd", "row", "message", "ORDER", "OrderNo == 1")));
		assertSuccess(u1.rpc("UpdateFilter", null, filter("kfUpd", "row", "message", "ORDER", "OrderNo == 2")));
		String response = u1.rpc("GetFilters", null, "<Name>kfUpd</Name>");
		// GetFilters returns the expression in an Expr attribute.
		assertTrue(response, response.contains("Expr=\"OrderNo == 2\""));
		// Exactly one row named kfUpd remains, so the update replaced the row rather than adding
		// one.
		assertEquals(1, entries(FILTERS).stream().filter(s -> s.startsWith("kfUpd=")).count());
	}

	@Test
	public void deleteFilterRemovesIt() throws Exception
	{
		kxyTestServer u1 = user("kfu1");
		assertSuccess(u1.rpc("AddFilter", null, filter("kfDel", "row", "message", "ORDER", "OrderNo == 1")));
		assertSuccess(u1.rpc("DeleteFilter", null, "<Name>kfDel</Name>"));
		// The Name query limits the answer to kfDel, so even the wide prefix kf must find nothing.
		assertEquals("[]", names(u1.rpc("GetFilters", null, "<Name>kfDel</Name>"), "kf").toString());
	}

	@Test
	public void onlyTheOwnerMayUpdateOrDeleteAFilter() throws Exception
	{
		assertSuccess(user("kfu1").rpc("AddFilter", null, filter("kfOwn", "row", "message", "ORDER", "OrderNo == 1")));
		kxyTestServer u2 = user("kfu2");
		// Another user gets KXY_ERR_OWNER for both update and delete, and the row keeps kfu1's
		// expression.
		assertRefused(u2.rpc("UpdateFilter", null, filter("kfOwn", "row", "message", "ORDER", "OrderNo == 2")), "KXY_ERR_OWNER");
		assertRefused(u2.rpc("DeleteFilter", null, "<Name>kfOwn</Name>"), "KXY_ERR_OWNER");
		assertTrue(entries(FILTERS).contains("kfOwn=200;y;kfu1;row;message;:SAMPLE:ORDER;OrderNo == 1"));
	}

	@Test
	public void addFilterRefusesAnExpressionOnAFieldTheFormatLacks() throws Exception
	{
		String response = user("kfu1").rpc("AddFilter", null, filter("kfBadExpr", "row", "message", "ORDER", "NoSuchField == 1"));
		assertRefused(response, "KXMRC_INVALID_FIELD");
		// A refused add stores no row.
		assertTrue(entries(FILTERS).stream().noneMatch(s -> s.startsWith("kfBadExpr=")));
	}

	@Test
	public void addFilterRefusesATextMessageExpressionTheTextFilterRefuses() throws Exception
	{
		// "Length==0" parses as a condition on the TextMessage format, but a text filter's Length
		// must be at least 1.
		kxyTestServer u1 = user("kfu1");
		assertRefused(u1.rpc("AddFilter", null, filter("kfText", "row", "header", "TextMessage", "Length==0")), "KXY_ERR_FLT_VAL");
		// The same name is accepted once Length is 4, which also shows that the refused add left
		// no row.
		assertSuccess(u1.rpc("AddFilter", null, filter("kfText", "row", "header", "TextMessage", "Length==4")));
	}

	@Test
	public void validateDictionaryStoresTheCallersFiltersAsValidOrInvalidAsTheyParse() throws Exception
	{
		kxyTestServer u3 = user("kfu3");
		u3.rpc("GetFilters", null, "");
		// The flags are set opposite to how the expressions parse: Gone is not a field of ORDER
		// but is flagged y, while the valid OrderNo expression is flagged n.
		kxyTestServer.s_directory.modify(FILTERS, new Modification(ModificationType.ADD, "entry",
			"kfBroken=200;y;kfu3;row;message;:SAMPLE:ORDER;Gone == 1", "kfMended=200;n;kfu3;row;message;:SAMPLE:ORDER;OrderNo == 1"));
		String response = u3.rpc("ValidateDictionary", null, "");
		// DOTALL lets .* cross line breaks between the Invalid or Valid heading and the filter's
		// element.
		assertTrue(response, Pattern.compile("<Invalid>.*<kfBroken ", Pattern.DOTALL).matcher(response).find());
		assertTrue(response, Pattern.compile("<Valid>.*<kfMended ", Pattern.DOTALL).matcher(response).find());
		// ValidateDictionary rewrites each flag to match its parse result.
		assertTrue(entries(FILTERS).toString(), entries(FILTERS).contains("kfBroken=200;n;kfu3;row;message;:SAMPLE:ORDER;Gone == 1"));
		assertTrue(entries(FILTERS).toString(), entries(FILTERS).contains("kfMended=200;y;kfu3;row;message;:SAMPLE:ORDER;OrderNo == 1"));
	}

	@Test
	public void addVariantStoresItAndGetVariantsSelectsIt() throws Exception
	{
		kxyTestServer u1 = user("kfu1");
		// kfVf1 and kfVf2 split ORDER messages at OrderNo 10.
		assertSuccess(u1.rpc("AddFilter", null, filter("kfVf1", "row", "message", "ORDER", "OrderNo &lt; 10")));
		assertSuccess(u1.rpc("AddFilter", null, filter("kfVf2", "row", "message", "ORDER", "OrderNo &gt;= 10")));
		assertSuccess(u1.rpc("AddVariant", null, variant("kvA", "ORDER", "kfVf1", "Customer")));
		assertSuccess(u1.rpc("AddVariant", null, variant("kvB", "ORDER", "kfVf2", "ORDER")));
		assertTrue(entries(VARIANTS).contains("kvA=200;y;kfu1;:SAMPLE:ORDER;kfVf1;:SAMPLE:Customer"));
		assertEquals("[kvB]", names(u1.rpc("GetVariants", null, "<Filter>kfVf2</Filter>"), "kv").toString());
		// Only kvA has the real format Customer; kvB's is ORDER.
		assertEquals("[kvA]", names(u1.rpc("GetVariants", null, "<RealFormat>Customer</RealFormat>"), "kv").toString());
	}

	@Test
	public void addVariantRefusesAFilterOfAnotherFormat() throws Exception
	{
		kxyTestServer u1 = user("kfu1");
		assertSuccess(u1.rpc("AddFilter", null, filter("kfVx", "row", "message", "ORDER", "OrderNo == 5")));
		// kfVx belongs to ORDER, so a Customer variant built on it is refused with KXY_ERR_FILTER
		// and not stored.
		assertRefused(u1.rpc("AddVariant", null, variant("kvBad", "Customer", "kfVx", "ORDER")), "KXY_ERR_FILTER");
		assertTrue(entries(VARIANTS).stream().noneMatch(s -> s.startsWith("kvBad=")));
	}

	@Test
	public void updateVariantReplacesTheStoredRow() throws Exception
	{
		kxyTestServer u1 = user("kfu1");
		assertSuccess(u1.rpc("AddFilter", null, filter("kfVu", "row", "message", "ORDER", "OrderNo == 3")));
		assertSuccess(u1.rpc("AddVariant", null, variant("kvUpd", "ORDER", "kfVu", "ORDER")));
		assertSuccess(u1.rpc("UpdateVariant", null, variant("kvUpd", "ORDER", "kfVu", "Customer")));
		// Exactly one kvUpd row remains, carrying the new real format.
		assertEquals(Arrays.asList("kvUpd=200;y;kfu1;:SAMPLE:ORDER;kfVu;:SAMPLE:Customer"),
			Arrays.asList(entries(VARIANTS).stream().filter(s -> s.startsWith("kvUpd=")).toArray()));
	}

	@Test
	public void deleteVariantRemovesIt() throws Exception
	{
		kxyTestServer u1 = user("kfu1");
		assertSuccess(u1.rpc("AddFilter", null, filter("kfVd", "row", "message", "ORDER", "OrderNo == 4")));
		assertSuccess(u1.rpc("AddVariant", null, variant("kvDel", "ORDER", "kfVd", "ORDER")));
		assertSuccess(u1.rpc("DeleteVariant", null, "<Name>kvDel</Name>"));
		assertEquals("[]", names(u1.rpc("GetVariants", null, "<Name>kvDel</Name>"), "kv").toString());
	}

	@Test
	public void aMissingDictionaryIsCreatedOnFirstUse() throws Exception
	{
		List<String> kept = entries(VARIANTS);
		// The variants entry is deleted only if present, so the test also runs on a fresh
		// directory.
		if (kxyTestServer.s_directory.getEntry(VARIANTS) != null)
			kxyTestServer.s_directory.delete(VARIANTS);
		try
		{
			// GetVariants on the missing entry succeeds and creates it with the dictionary object
			// class and a description.
			assertSuccess(user("kfu1").rpc("GetVariants", null, ""));
			Entry created = kxyTestServer.s_directory.getEntry(VARIANTS);
			assertNotNull(created);
			assertTrue(created.toLDIFString(), created.hasObjectClass("dictionary"));
			assertEquals("Message Editor Variants", created.getAttributeValue("description"));
		}
		finally
		{
			// Puts the values read before the delete back into the recreated entry; with none
			// kept, the entry stays as created.
			if (!kept.isEmpty())
				kxyTestServer.s_directory.modify(VARIANTS, new Modification(ModificationType.REPLACE, "entry",
					kept.toArray(new String[0])));
		}
	}
}
