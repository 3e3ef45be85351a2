import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import netscape.javascript.JSObject;

/**
 * Example host for the applets kxyhexdump and kxyhexed. It does the browser's part and no more:
 * it puts each applet in a window with a stub that gives the page's applet parameters, calls init
 * and start, then makes the calls the page's script makes, and prints what the applet shows.
 * Run it (no module jdk.jsobject, whose JSObject would hide the stand-in of stubs/):
 *   java --limit-modules java.se,jdk.charsets -cp target/classes:target/test-classes kxyAppletHost kxyhexdump|kxyhexed [seconds]
 * The windows stay until closed, or for the given seconds (0 closes them at once).
 */
@SuppressWarnings("removal")
public class kxyAppletHost implements AppletStub
{
	/** The page's applet parameters: a light yellow background. */
	public static final String[][] PARAMS = { { "bg_red", "255" }, { "bg_green", "250" }, { "bg_blue", "205" } };

	private final Map<String, String> m_params = new HashMap<String, String>();

	private kxyAppletHost(String[][] p_params)
	{
		for (String[] p : p_params)
			m_params.put(p[0], p[1]);
	}

	public String getParameter(String p_name) { return m_params.get(p_name); }
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return null; }
	public URL getCodeBase() { return null; }
	/** Neither applet asks the browser for anything more. */
	public AppletContext getAppletContext() { return null; }
	public void appletResize(int p_width, int p_height) { }

	/** Puts p_applet in a window at height p_y, then calls init and start. Call on the event thread. */
	public static <T extends Applet> T show(T p_applet, String p_title, int p_y)
	{
		p_applet.setStub(new kxyAppletHost(PARAMS));
		JFrame frame = new JFrame(p_title);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.add(p_applet);
		frame.setBounds(0, p_y, 1000, 300);
		p_applet.init();
		p_applet.start();
		frame.setVisible(true);
		return p_applet;
	}

	/** The text of each text component in p_c, in layout order, one per line. */
	public static String textOf(Component p_c)
	{
		StringBuilder sb = new StringBuilder();
		if (p_c instanceof JTextComponent)
			sb.append(((JTextComponent) p_c).getText()).append('\n');
		if (p_c instanceof Container)
			for (Component c : ((Container) p_c).getComponents())
				sb.append(textOf(c));
		return sb.toString();
	}

	/** The page of kxyhexdump: a message as text (ASCII), and a message as hex digits in code page 37 (EBCDIC). */
	static void hexdumpPage()
	{
		kxyhexdump ascii = show(new kxyhexdump(), "kxyhexdump ASCII", 0);
		ascii.setTextAreaValue("Hello, hex dump!\nASCII line two\tend", "ascii", "819");
		System.out.println("kxyhexdump ascii shows:\n" + textOf(ascii));
		kxyhexdump ebcdic = show(new kxyhexdump(), "kxyhexdump EBCDIC", 320);
		ebcdic.setTextAreaValue("C8859393966B40C5C2C3C4C9C340A69699938440F1F2F3", "hex", "37");
		System.out.println("kxyhexdump ebcdic shows:\n" + textOf(ebcdic));
	}

	/** The page of kxyhexed: text to hex in code page 819 (ASCII), hex to text in code page 37 (EBCDIC). */
	static void hexedPage()
	{
		kxyhexed toHex = show(new kxyhexed(), "kxyhexed text to hex", 0);
		toHex.performConversion("DF819:Hello, world!\tText to hex");
		toHex.getValues();
		System.out.println("kxyhexed text to hex shows:\n" + textOf(toHex) + values(toHex));
		kxyhexed toText = show(new kxyhexed(), "kxyhexed hex to text", 320);
		toText.performConversion("HF37:C8859393966B40C5C2C3C4C9C340A69699938440F1F2F3");
		toText.getValues();
		System.out.println("kxyhexed hex to text shows:\n" + textOf(toText) + values(toText));
		System.out.println("page calls: " + JSObject.m_calls);
	}

	private static String values(kxyhexed p_applet)
	{
		return "getValue1=" + p_applet.getValue1() + "\ngetValue2=" + p_applet.getValue2() + "\ngetValue3=" + p_applet.getValue3() + "\n";
	}

	public static void main(String[] p_args) throws Exception
	{
		final String name = p_args.length > 0 ? p_args[0] : "";
		if (!name.equals("kxyhexdump") && !name.equals("kxyhexed"))
		{
			System.err.println("Usage: kxyAppletHost kxyhexdump|kxyhexed [seconds]");
			System.exit(2);
		}
		SwingUtilities.invokeAndWait(() -> { if (name.equals("kxyhexdump")) hexdumpPage(); else hexedPage(); });
		if (p_args.length > 1)
		{
			Thread.sleep(Integer.parseInt(p_args[1]) * 1000L);
			SwingUtilities.invokeAndWait(() -> { for (Frame f : Frame.getFrames()) f.dispose(); });
		}
	}
}
