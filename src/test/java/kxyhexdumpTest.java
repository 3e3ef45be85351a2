/*
 * Each test shows a kxyhexdump applet through kxyAppletHost on the Swing event thread, feeds it
 * hex digits in code page 37 or text in code page 819, and checks the dump rows collected from its
 * text components.
 */
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/** An applet needs a display (run the tests under xvfb-run); without one this test is skipped. */
public class kxyhexdumpTest
{
	@Test
	public void dumpsEbcdicHex() throws Exception
	{
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		// A one-element array, because the lambda cannot assign a local variable but can fill an
		// array.
		final String[] shown = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			kxyhexdump applet = kxyAppletHost.show(new kxyhexdump(), "kxyhexdump", 0);
			applet.setTextAreaValue("C8859393966B40C5C2C3C4C9C340A69699938440F1F2F3", "hex", "37");
			shown[0] = kxyAppletHost.textOf(applet);
			// The window is disposed inside the same event-thread call, so no frame is left
			// behind.
			SwingUtilities.getWindowAncestor(applet).dispose();
		});
		// A row holds the offset, the hex of up to 16 bytes, and the decoded text padded to 16
		// between bars; the second row holds the remaining 7 bytes.
		assertTrue(shown[0], shown[0].contains("00000000  -  C8859393966B40C5C2C3C4C9C340A696  |Hello, EBCDIC wo|"));
		assertTrue(shown[0], shown[0].contains("00000010  -  99938440F1F2F3                    |rld 123         |"));
	}

	@Test
	public void aSecondDumpReplacesTheFirst() throws Exception
	{
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		final String[] shown = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			kxyhexdump applet = kxyAppletHost.show(new kxyhexdump(), "kxyhexdump", 0);
			applet.setTextAreaValue("first", "ascii", "819");
			applet.setTextAreaValue("second", "ascii", "819");
			shown[0] = kxyAppletHost.textOf(applet);
			SwingUtilities.getWindowAncestor(applet).dispose();
		});
		// The second call must replace the first dump, so the output starts with the hex of
		// "second" and no longer holds "first".
		assertTrue(shown[0], shown[0].startsWith("00000000  -  7365636F6E64"));
		assertTrue(shown[0], !shown[0].contains("first"));
	}
}
