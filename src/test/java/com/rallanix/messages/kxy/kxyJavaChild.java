package com.rallanix.messages.kxy;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main in a child java process, for mains that end with System.exit or load the native
 * library, on the build's class path (<buildDir>/classpath.txt, classes and test-classes).
 */
public class kxyJavaChild
{
	public int m_exit;
	public String m_out;

	/** Runs java with p_args (options, class, arguments) in the folder p_dir; stdout and stderr go to m_out. */
	public kxyJavaChild(File p_dir, String... p_args) throws Exception
	{
		File buildDir = new File(kxyTestServer.buildDir()).getAbsoluteFile();
		String cp = kxyTestServer.classPath();
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-Djava.library.path=" + new File(buildDir, "native"));
		cmd.add("-cp");
		cmd.add(cp);
		cmd.addAll(Arrays.asList(p_args));
		Process p = new ProcessBuilder(cmd).directory(p_dir).redirectErrorStream(true).start();
		m_out = new String(p.getInputStream().readAllBytes(), Charset.defaultCharset());
		if (!p.waitFor(60, TimeUnit.SECONDS))
			p.destroyForcibly();
		m_exit = p.exitValue();
	}
}
