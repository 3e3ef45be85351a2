package com.rallanix.roma.kxm;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import com.rallanix.messages.kxy.kxyMessage;
import com.rallanix.roma.kxmspi.KxmBoolCond;
import com.rallanix.roma.kxmspi.KxmSpi;

/** The kxm replacement in stubs/: binary and XML messages, conditions, error texts. */
public class KxmTest {
	private static final String NS = ":KXMTEST";
	private static String s_oldPath;
	private static File s_dir;

	@BeforeClass
	public static void namespace() throws Exception {
		s_dir = Files.createTempDirectory("kxm").toFile();
		Files.write(new File(s_dir, "KXMTEST.xml").toPath(), ("<Namespace><Format name=\"Order\">"
			+ "<Field name=\"StrucId\" type=\"string\" length=\"4\" default=\"ORD \"/>"
			+ "<Field name=\"Count\" type=\"int32\"/>"
			+ "<Field name=\"Item\" count=\"Count\" maxOccurs=\"unbounded\">"
			+ "<Field name=\"Code\" type=\"uint16\"/><Field name=\"Qty\" type=\"int16\"/></Field>"
			+ "<Field name=\"Note\" type=\"binary\"/></Format></Namespace>").getBytes(StandardCharsets.UTF_8));
		s_oldPath = System.getProperty(KxmDef.PATH_PROPERTY);
		System.setProperty(KxmDef.PATH_PROPERTY, s_dir.getPath());
	}

	@AfterClass
	public static void restore() {
		if (s_oldPath == null)
			System.clearProperty(KxmDef.PATH_PROPERTY);
		else
			System.setProperty(KxmDef.PATH_PROPERTY, s_oldPath);
	}

	private static KxmMessage order() throws KxmException {
		KxmMessage m = new KxmMessage(NS + ":Order", 16);
		m.getField("Count").set(1);
		m.getField("Item").at(0).getField("Code").set(0x102);
		m.getField("Item").at(0).getField("Qty").set(-2);
		return m;
	}

	@Test
	public void binaryRoundTripInBothByteOrdersAndEbcdic() throws Exception {
		byte[] big = order().write(new KxmEncoding("500", 3));
		byte[] little = order().write(new KxmEncoding("500", 2));
		assertArrayEquals(new byte[] {(byte)0xD6, (byte)0xD9, (byte)0xC4, 0x40, 0, 0, 0, 1, 1, 2, -1, -2}, big);
		assertArrayEquals(new byte[] {(byte)0xD6, (byte)0xD9, (byte)0xC4, 0x40, 1, 0, 0, 0, 2, 1, -2, -1}, little);
		KxmMessage p = new KxmMessage(little, NS + ":Order", 2, new KxmEncoding("500", 2));
		assertEquals("ORD", p.getField("StrucId").getString());
		assertEquals(-2, p.getField("Item.Qty").getLong());
		assertArrayEquals(big, p.write(new KxmEncoding("500", 3)));
	}

	@Test
	public void arrayCountedByAnotherFieldAndRestField() throws Exception {
		byte[] data = {'O', 'R', 'D', ' ', 0, 0, 0, 2, 0, 1, 0, 1, 0, 2, 0, 2, 'x', 'y', 'z'};
		KxmMessage m = new KxmMessage(data, NS + ":Order", 16, new KxmEncoding("819", 3));
		assertEquals(2, m.getField("Item").getArrayLen());
		assertEquals(2, m.getField("Item").at(1).getField("Code").getLong());
		assertEquals("xyz", new String(m.getField("Note").getByteArray(), StandardCharsets.US_ASCII));
		assertTrue(m.getField("Nope").isInvalid());
		assertArrayEquals(new String[] {"Order"}, KxmSpi.getFormatList(NS));
		assertEquals(0, KxmSpi.getFormatList(":KXMNONE").length);
	}

	@Test
	public void boolConditionHoldsOrNot() throws Exception {
		KxmMessage m = new KxmMessage(NS + ":Order", order().write());
		assertTrue(new KxmBoolCond(NS + ":Order", "StrucId == \"ORD\" AND\n(Count > 5 OR Item.Qty < 0)").evaluate(m));
		assertFalse(new KxmBoolCond(NS + ":Order", "Count != 1").evaluate(m));
		try {
			new KxmBoolCond(NS + ":Order", "Nope == 1");
			fail("unknown field accepted");
		}
		catch (KxmException e) {
		}
	}

	@Test
	public void parseErrorTextIsReadByParseKxmError() throws Exception {
		try {
			new KxmMessage(new byte[] {'O', 'R', 'D', ' ', 0, 0, 0, 9}, NS + ":Order", 16, new KxmEncoding("819", 3));
			fail("short data accepted");
		}
		catch (KxmException e) {
			Hashtable h = kxyMessage.parseKxmError(e.getMessage());
			assertEquals("KXMRC_FORMAT_ERROR", h.get("KXM_ERR_CODE"));
			assertEquals(NS + ":Order", h.get("KXM_ERR_FMT"));
			assertEquals("Item.Code", h.get("KXM_ERR_ACT_PATH"));
			assertEquals("8", h.get("KXM_ERR_POS"));
		}
	}

	@Test
	public void xmlDocumentRoundTrip() throws Exception {
		KxmMessage d = new KxmMessage(("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<Config v=\"1\">"
			+ "<Q><N>a</N></Q><Q><N>b</N></Q><T> x </T></Config>").getBytes(StandardCharsets.ISO_8859_1),
			"", new KxmMsgCreateOptions(0x201));
		assertEquals("ISO-8859-1", d.getLastEncoding().getCodePage());
		assertEquals("ab x ", d.getString());
		d.getField("Q").at(d.getField("Q").getArrayLen()).getField("N").set("c");
		d.getField("Q").at(0).setEmpty();
		d.getField("New.'a.b'.@k").set("<&\"");
		String xml = new String(d.write(), StandardCharsets.UTF_8);
		assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Config v=\"1\"><Q><N>b</N></Q><Q><N>c</N></Q>"));
		KxmMessage r = new KxmMessage(xml.getBytes(StandardCharsets.UTF_8));
		assertEquals("c", r.getField("Q").at(1).getField("N").getString());
		assertEquals(" x ", r.getField("T").getString());
		assertEquals("<&\"", r.getField("New.'a.b'.@k").getString());
		try {
			r.getField("Bad").set("a\u0001");
			fail("invalid XML character accepted");
		}
		catch (KxmException e) {
		}
		try {
			d.getNsPrefix();
			fail("namespaces are off");
		}
		catch (KxmException e) {
			assertEquals(20214, e.getReturnCode());
		}
	}

	@Test
	public void copyIntoFormatIgnoresUndefinedAndConverts() throws Exception {
		KxmMessage x = new KxmMessage("<Message><Count>1</Count><Junk>j</Junk><Item><Code>7</Code><Extra/></Item></Message>".getBytes());
		KxmMessage m = new KxmMessage(NS + ":Order");
		m.set(x);
		assertEquals(Long.valueOf(7), m.getField("Item.Code").getObject());
		assertEquals(4, m.getNumOfFields());
		assertEquals(2, m.getField("Item").getNumOfFields());
		assertArrayEquals(new byte[] {'O', 'R', 'D', ' ', 0, 0, 0, 1, 0, 7, 0, 0}, m.write(new KxmEncoding("819", 3)));
	}
}
