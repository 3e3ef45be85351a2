import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import com.rallanix.messages.kxy.kxyJavaChild;

/**
 * Runs the example host in a child process, where module jdk.jsobject is left out so that
 * kxyhexed gets the plug-in's JSObject stand-in. An applet needs a display (run the tests under
 * xvfb-run); without one this test is skipped.
 */
public class kxyhexedTest
{
	@Test
	public void convertsBothWaysAndCallsLoadCheck() throws Exception
	{
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		kxyJavaChild run = new kxyJavaChild(new File("."), "--limit-modules", "java.se,jdk.charsets", "kxyAppletHost", "kxyhexed", "0");
		assertEquals(run.m_out, 0, run.m_exit);
		assertTrue(run.m_out, run.m_out.contains("getValue1=Hello, world!\tText to hex\ngetValue2=48656C6C6F2C20776F726C6421095465787420746F20686578\ngetValue3=1\n"));
		assertTrue(run.m_out, run.m_out.contains(" H e l l o ,   E B C D I C   w o r l d   1 2 3\n"));
		assertTrue(run.m_out, run.m_out.contains("getValue1=Hello, EBCDIC world 123\n"));
		assertTrue(run.m_out, run.m_out.contains("page calls: [LoadCheck[0, null, 1], LoadCheck[0, null, 1]]"));
	}

	@Test
	public void editsAfterAKeyAPasteOverASelectionAndACharacterMissingFromTheTable() throws Exception
	{
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		kxyJavaChild run = new kxyJavaChild(new File("."), "--limit-modules", "java.se,jdk.charsets", "kxyhexedTest");
		assertEquals(run.m_out, 0, run.m_exit);
		assertTrue(run.m_out, run.m_out.contains("after a key: 414243| A B C\n"));
		assertTrue(run.m_out, run.m_out.contains("after a paste: 41454643\n"));
		assertTrue(run.m_out, run.m_out.contains("missing character: 6361663F\n"));
	}

	/** The steps of the test above, in the child, as a user takes them on the page's applet. */
	public static void main(String[] p_args) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			kxyhexed ed = kxyAppletHost.show(new kxyhexed(), "kxyhexed edits", 0);
			ed.performConversion("HF819:41424344");
			ed.keyReleased(new KeyEvent(ed, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
			ed.performConversion("HF819:414243");
			System.out.println("after a key: " + field(ed, "hexText").getText() + "|" + field(ed, "text").getText());
			field(ed, "hexText").select(2, 4);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("4546"), null);
			field(ed, "hexText").paste();
			ed.getValues();
			System.out.println("after a paste: " + ed.getValue2());
			ed.performConversion("DF819:caf\u00e9");
			ed.getValues();
			System.out.println("missing character: " + ed.getValue2());
		});
		System.exit(0);
	}

	private static JTextField field(kxyhexed p_applet, String p_name)
	{
		try
		{
			Field f = kxyhexed.class.getDeclaredField(p_name);
			f.setAccessible(true);
			return (JTextField) f.get(p_applet);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
