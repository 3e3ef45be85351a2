package com.rallanix.messages.kxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Test helper: starts kxyServer once per test JVM as the README does (a child "java" process with
 * "-f config.xml"), on a copy of the sample configuration in a temporary folder with a free port,
 * and posts XML requests to /RPC2 with the session cookie, as the client does.
 */
public class kxyTestServer
{
	public static File s_home;
	public static int s_port;
	public static String s_log = "";
	public static com.unboundid.ldap.listener.InMemoryDirectoryServer s_directory;
	private static Process s_process;

	private String m_cookie;
	/** The port this client posts to: the started server's, unless a test points it at another one. */
	public int m_port = s_port;
	public String m_handle;

	public static String buildDir()
	{
		return System.getProperty("buildDir", "target");
	}

	public static String classPath() throws Exception
	{
		String cp = new String(Files.readAllBytes(new File(buildDir(), "classpath.txt").toPath())).trim();
		// test-classes: the small user classes a configuration names (exits, SSL contexts)
		return new File(buildDir(), "classes").getAbsolutePath() + File.pathSeparator
			+ new File(buildDir(), "test-classes").getAbsolutePath() + File.pathSeparator + cp;
	}

	public static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/** Copies conf/ into a temporary folder and points the configuration at it. */
	public static File copyConf(int port) throws Exception
	{
		Path from = new File("conf").toPath();
		Path to = Files.createTempDirectory("kxy");
		try (Stream<Path> files = Files.walk(from))
		{
			for (Path p : (Iterable<Path>) files::iterator)
			{
				Path q = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(q);
				else
					Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		File config = to.resolve("config.xml").toFile();
		String text = new String(Files.readAllBytes(config.toPath()), "UTF-8");
		text = text.replace("<Port>18080</Port>", "<Port>" + port + "</Port>")
			.replace(">conf/", ">" + to.toAbsolutePath() + "/");
		Files.write(config.toPath(), text.getBytes("UTF-8"));
		return to.toFile();
	}

	/** Starts the server once; later calls return at once. */
	public static synchronized void start() throws Exception
	{
		if (s_process != null)
			return;
		s_port = freePort();
		s_home = copyConf(s_port);
		s_directory = kxyUtilsTest.startDirectory(0);
		File config = new File(s_home, "config.xml");
		Files.write(config.toPath(), new String(Files.readAllBytes(config.toPath()), "UTF-8")
			.replace("localhost:10389", "localhost:" + s_directory.getListenPort()).getBytes("UTF-8"));
		List<String> cmd = new ArrayList<String>();
		cmd.add("java");
		cmd.add("-Djava.library.path=" + new File(buildDir(), "native").getAbsolutePath());
		cmd.add("-Dkxm.path=" + new File(s_home, "formats").getAbsolutePath());
		cmd.add("-Dkxy.mq.dir=" + new File(s_home, "mq/data").getAbsolutePath());
		cmd.add("-Dkxy.mq.ini=" + new File(s_home, "mq/mqs.ini").getAbsolutePath());
		// the security messages that QMVS's channel sends to a client's exit
		cmd.add("-Dkxy.mq.secmsgs.QMVS=Hello,Who?");
		// conf/jvm.options: more JVM options of the server, one a line ('#' starts a comment)
		File options = new File(s_home, "jvm.options");
		if (options.isFile())
			for (String o : Files.readAllLines(options.toPath()))
				if (o.trim().length() > 0 && !o.trim().startsWith("#"))
					cmd.add(o.trim());
		cmd.add("com.rallanix.messages.kxy.kxyServer");
		cmd.add("-f");
		cmd.add(new File(s_home, "config.xml").getAbsolutePath());
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.environment().put("CLASSPATH", classPath());
		pb.redirectErrorStream(true);
		s_process = pb.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> s_process.destroy()));
		BufferedReader in = new BufferedReader(new InputStreamReader(s_process.getInputStream()));
		String line;
		StringBuilder log = new StringBuilder();
		while ((line = in.readLine()) != null)
		{
			log.append(line).append('\n');
			if (line.startsWith("The server was started on port"))
				break;
		}
		s_log = log.toString();
		if (line == null)
			throw new IllegalStateException("the server did not start:\n" + s_log);
		final BufferedReader rest = in;
		Thread drain = new Thread(() -> {
			try { while (rest.readLine() != null) ; } catch (Exception e) { }
		});
		drain.setDaemon(true);
		drain.start();
	}

	public static byte[] readAll(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while (in != null && (n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** Sends one HTTP request; returns "<status>\n<body>". */
	public String send(String method, String path, String body) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + m_port + path).openConnection();
		c.setRequestMethod(method);
		if (m_cookie != null)
			c.setRequestProperty("Cookie", m_cookie);
		if (body != null)
		{
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml");
			try (OutputStream out = c.getOutputStream())
			{
				out.write(body.getBytes("UTF-8"));
			}
		}
		int status = c.getResponseCode();
		String set = c.getHeaderField("Set-Cookie");
		if (set != null)
			m_cookie = set.split(";")[0];
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		return status + "\n" + new String(readAll(in), "UTF-8");
	}

	/** Posts an operation to /RPC2 with this client's Handle and the given ConnId and Body. */
	public String rpc(String operation, String connId, String body) throws Exception
	{
		String header = "<Operation>" + operation + "</Operation>"
			+ (m_handle != null ? "<Handle>" + m_handle + "</Handle>" : "")
			+ (connId != null ? "<ConnId>" + connId + "</ConnId>" : "");
		String response = send("POST", "/RPC2", "<Request><Header>" + header + "</Header><Body>"
			+ (body == null ? "" : body) + "</Body></Request>");
		return response.substring(response.indexOf('\n') + 1);
	}

	/** The password as the client sends it: reversed, comma-separated character codes. */
	public static String password(String clear)
	{
		StringBuilder s = new StringBuilder();
		for (int i = clear.length() - 1; i >= 0; i--)
			s.append(s.length() > 0 ? "," : "").append((int) clear.charAt(i));
		return s.toString();
	}

	/** Logs in; keeps the Handle for the following requests. */
	public String login(String user, String password) throws Exception
	{
		String response = rpc("Login", null, "<UserId>" + user + "</UserId><Password>"
			+ password(password) + "</Password>");
		m_handle = value(response, "Handle");
		return response;
	}

	/** Asserts a Success response; gives it back. */
	public static String ok(String p_response)
	{
		assertEquals(p_response, "Success", value(p_response, "ReturnCode"));
		return p_response;
	}

	/** Asserts an Exception response that holds p_text; gives it back. */
	public static String refused(String p_response, String p_text)
	{
		assertEquals(p_response, "Exception", value(p_response, "ReturnCode"));
		assertTrue(p_response, p_response.contains(p_text));
		return p_response;
	}

	/** The first group of each match of p_pattern in p_xml. */
	public static List<String> all(String p_xml, String p_pattern)
	{
		List<String> l = new ArrayList<String>();
		Matcher m = Pattern.compile(p_pattern).matcher(p_xml);
		while (m.find())
			l.add(m.group(1));
		return l;
	}

	/** The text of the first element of that name, or null. */
	public static String value(String xml, String name)
	{
		Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}
}
