/*
 * Runs kxyFileManagerFilter's main twice in a child Java process, given the temporary root, and
 * checks what it prints and which files it leaves.
 */
package com.rallanix.messages.kxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class kxyFileManagerFilterTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/** main deletes PEM*.tmp in the folder "C:/file", which on this system lies under the working folder. */
	@Test
	public void mainDeletesPemTmpFiles() throws Exception
	{
		File dir = m_tmp.newFolder("C:", "file");
		// Of the three names, only PEM1.tmp has both the PEM prefix and the .tmp extension.
		for (String name : new String[] { "PEM1.tmp", "PEM2.txt", "x.tmp" })
			new File(dir, name).createNewFile();
		kxyJavaChild run = new kxyJavaChild(m_tmp.getRoot(), "com.rallanix.messages.kxy.kxyFileManagerFilter");
		assertTrue(run.m_out, run.m_out.contains("PEM1.tmp succeed deleted!"));
		String[] left = dir.list();
		Arrays.sort(left);
		assertArrayEquals(new String[] { "PEM2.txt", "x.tmp" }, left);
		// The second run finds no matching file left.
		run = new kxyJavaChild(m_tmp.getRoot(), "com.rallanix.messages.kxy.kxyFileManagerFilter");
		assertTrue(run.m_out, run.m_out.contains("There are no proper files!"));
	}
}
