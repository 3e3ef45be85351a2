/*
 * Captures what kxyCreateBuildDate.main prints for 201, 5 and 12, and checks the version and the
 * build level "5-12" built from the last two arguments. It then compiles that output as
 * kxyBuildDate.java, and a compiler result of 0 proves it is valid Java.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class kxyCreateBuildDateTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	@Test
	public void writesBuildDateSourceThatCompiles() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try
		{
			kxyCreateBuildDate.main(new String[] { "201", "5", "12" });
		}
		finally
		{
			// Restored in finally, so an exception from main cannot leave System.out captured for
			// later tests.
			System.setOut(stdout);
		}
		String src = out.toString();
		assertTrue(src, src.contains("m_version = 201;") && src.contains("m_buildLevel = \"5-12\";"));
		File file = new File(m_tmp.getRoot(), "kxyBuildDate.java");
		Files.write(file.toPath(), out.toByteArray());
		assertEquals(src, 0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", m_tmp.newFolder().getPath(), file.getPath()));
	}
}
