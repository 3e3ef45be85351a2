import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;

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
}
