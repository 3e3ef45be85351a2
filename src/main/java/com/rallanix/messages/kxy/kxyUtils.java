/*
 * Command-line tool that exports, deletes or imports filter and variant entries through kxyDS.
 * main parses the options into the static settings below, then points the static connection fields
 * of kxyFreeFormStanza at the chosen URL, user and password. Export and delete fetch the filters
 * or variants, prune them with the wildcard patterns of the select file through select and match,
 * and then either write them to the .xml and .txt files or delete each remaining entry. Import
 * goes through replace, which reads the XML file and hands it to modifyFilters or modifyVariants;
 * these update entries that already exist by name and add the rest, and filter expressions are
 * rewritten by translate first.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class kxyUtils {

	/**
	 * Trace handle; every method checks isOn before logging entry and exit, so tracing costs
	 * nothing when it is off.
	 */
	private static RAS1Trace m_Ras1
		= new RAS1Trace("kxyUtils");

	// Settings.
	private static boolean m_add = false;
	/**
	 * Set by -c and cleared by -e; the last of the two given wins, and main uses it to choose
	 * between deleting and exporting.
	 */
	private static boolean m_delete = false;
	/**
	 * Entry type from -e/-c, FILTER or VARIANT in any case; -i sets it to null, so a later -i
	 * switches the run to import mode.
	 */
	private static String m_entry = null;
	/**
	 * Path of the -s select file; when null, select keeps every fetched entry.
	 */
	private static String m_export = null;
	/**
	 * Import file from -i; -e/-c set it to null, so only the last of -e, -c and -i takes effect.
	 */
	private static String m_input = null;
	private static String m_host = null;
	private static String m_port = null;
	private static String m_user = null;
	private static String m_password = null;
	private static String m_ldif = null;
	/**
	 * Base name only: the export writes m_output + ".xml" and m_output + ".txt", so the default
	 * produces output.xml and output.txt.
	 */
	private static String m_output = "output";

	/**
	 * Printed for -help or -?, after every option error, and before the stack trace when main
	 * catches a Throwable.
	 */
	private static String m_usage
	= "" +
	"\nUsage: kxyUtils	[-h <host>] [-p <port>] [-D <user>] [-w <password>]" +
	"\n		[<-e | -c> <entry> [-s <select>]] [-i <import> [-a]]" +
	"\n		[-f < file>] [-o <export>] [-help] [-?] " +
	"\n" +
	"\nwhere:" +
	"\n	-h <host>	The host the ldap server is running on." +
	"\n			The default is \"localhost\"." +
	"\n	-p <port>	The port the ldap server is listening on." +
	"\n			The default is 389." +
	"\n	-D <user>	The LDAP user for authentication." +
	"\n			The default is \"manager\"." +
	"\n	-w <password>	The LDAP password for authentication." +
	"\n			The default is \"secret\"." +
	"\n	-e		Export the filters or variants." +
	"\n	-c		Delete the filters or variants." +
	"\n	<entry>		The entry type to be exported or deleted." +
	"\n			Valid values are FILTER and VARIANT." +
	"\n	-s <select>	Export or delete only the filters/variants listed" +
	"\n			in the <select> file." +
	"\n			Each line will contain the name of a filter/variant." +
	"\n			The names might contain the \"*\" character." +
	"\n			The default is export/delete all the filters/variants." +
	"\n	-i <import>	Modify the filters or variants with the ones from" +
	"\n			the <import> file. This is an the XML file got from" +
	"\n			export." +
	"\n			If the filter/variant does not exist, it will be added." +
	"\n			Otherwise it will be replaced." +
	"\n	-a		Execute only add operations. The default is modify." +
	"\n	-f < file>	The LDIF file name in case you are not using LDAP." +
	"\n	-o <export>	The output file for exporting the filters or variants." +
	"\n			Two files are generated:" +
	"\n			- A file with the extension \".txt\" that contains" +
	"\n			  the names of the exported filters/variants." +
	"\n			- A file with the extension \".xml\" that contains" +
	"\n			  the definitions of the exported filters/variants." +
	"\n			The default is \"output\"." +
	"\n	-help		Print the usage." +
	"\n	-?		Print the usage.";

	/**
	 * Every path ends the JVM through System.exit: 0 after a completed export, delete or import,
	 * and 1 on option errors or a caught Throwable.
	 */
	public static void main(String[] args) {

		if (m_Ras1.isOn()) {
			m_Ras1.Entry("main");
		}

		try {

			// Parse the command line.
			for (int i = 0; i < args.length; ) {

				// Help exits at once with status 0, so options after it are never parsed.
				if (
					args[i].equals("-?") ||
					args[i].equalsIgnoreCase("-help")
				) {
					System.out.println(m_usage);
					System.exit(0);
				}

				else if (args[i].equals("-a")) {
					// Flag option with no value, so only one argument is consumed.
					m_add = true;
					i++;
				}

				else if (args[i].equals("-e") || args[i].equals("-c")) {
					// The pre-increment moves i onto the value; if no value follows, the option is
					// reported as missing and the run exits with status 1.
					if (++i < args.length) {
						// args[i-1] is the option itself, so "-c" selects delete and "-e" selects
						// export.
						m_delete = args[i-1].equals("-c");
						m_entry = args[i];
						// Clearing the import file makes this the active mode even if -i came
						// earlier.
						m_input = null;
						if (m_entry.equalsIgnoreCase("FILTER") ||
							m_entry.equalsIgnoreCase("VARIANT")
						) {
							// i is advanced past the value only when it is valid; otherwise the
							// run exits before the next loop pass.
							i++;
						}
						else {
							System.out.print("Invalid value for option \"-e\": <" +
								args[i] + ">");
							System.out.println(m_usage);
							System.exit(1);
						}
					}
					else {
						System.out.println("Missing value for option(s) " +
							"<\"-e\", \"-c\">");
						System.out.println(m_usage);
						System.exit(1);
					}
				}

				else if (args[i].equals("-s")) {
					if (++i < args.length) {
						m_export = args[i++];
					}
					else {
						System.out.println("Missing value for option \"-s\"");
						System.out.println(m_usage);
						System.exit(1);
					}
				}

				else if (args[i].equals("-i")) {
					if (++i < args.length) {
						m_input = args[i++];
						m_entry = null;
					}
					else {
						System.out.println("Missing value for option \"-i\"");
						System.out.println(m_usage);
						System.exit(1);
					}
				}

				else if (args[i].equals("-h")) {
					if (++i < args.length) {
						m_host = args[i++];
					}
					else {
						System.out.println("Missing value for option \"-h\"");
						System.out.println(m_usage);
						System.exit(1);
					}
				}

				else if (args[i].equals("-p")) {
					if (++i < args.length) {
						m_port = args[i++];
					}
					else {
						System.out.println("Missing value for option \"-p\"");
						System.out.println(m_usage);
						System.exit(1);
					}
				}

				else if (args[i].equals("-D")) {
					if (++i < args.length) {
						m_user = args[i++];
					}
					else {
						System.out.println("Missing value for option \"-D\"");
						System.out.println(m_usage);
						System.exit(1);
					}
				}

				else if (args[i].equals("-w")) {
					if (++i < args.length) {
						m_password = args[i++];
					}
					else {
						System.out.println("Missing value for option \"-w\"");
						System.out.println(m_usage);
						System.exit(1);
					}
				}

				else if (args[i].equals("-f")) {
					if (++i < args.length) {
						m_ldif = args[i++];
					}
					else {
						System.out.println("Missing value for option \"-f\"");
						System.out.println(m_usage);
						System.exit(1);
					}
				}

				else if (args[i].equals("-o")) {
					if (++i < args.length) {
						m_output = args[i++];
					}
					else {
						System.out.println("Missing value for option \"-o\"");
						System.out.println(m_usage);
						System.exit(1);
					}
				}

				else {
					// Unknown arguments are skipped one at a time and parsing goes on; print adds
					// no newline, so the next output follows on the same line.
					System.out.print("Unknown option <" + args[i++] + ">. Ignored.");
				}
			}

			// Neither mode survived parsing, for example when no -e, -c or -i was given at all.
			if (
				m_entry == null &&
				m_input == null
			) {
				System.out.println("Missing option: \"-e\" or \"-c\" or \"-i\".");
				System.out.println(m_usage);
				System.exit(1);
			}

			// Update default settings.
			if (m_host != null || m_port != null) {
				kxyFreeFormStanza.m_KXCDIR = "LDAP://" +
					(m_host != null ? m_host : "localhost") +
					":" + (m_port != null ? m_port : "389") +
					"/cn=RomaContext,dc=Context,dc=Roma,dc=candle,dc=com";
			}
			// Applied after the host/port block, so -f replaces any LDAP URL built from -h or -p.
			if (m_ldif != null) {
				kxyFreeFormStanza.m_KXCDIR =
					"file:///" + m_ldif +
					"/cn=RomaContext,dc=Context,dc=Roma,dc=candle,dc=com";
			}
			if (m_user != null) {
				kxyFreeFormStanza.m_principal = m_user;
			}
			if (m_password != null) {
				kxyFreeFormStanza.m_password = m_password;
			}
			// Shows the URL that will be used, whether it came from the options or from
			// kxyFreeFormStanza's own value.
			System.out.println("URL: <" + kxyFreeFormStanza.m_KXCDIR + ">");

			if (m_entry != null) {
				// Export or delete.
				KxmMessage kxm =
					m_entry.equalsIgnoreCase("filter") ?
					// Filter.
					kxyDS.getAllFilters() :
					// Variant.
					kxyDS.getVariants(new Hashtable<String, String>());
				// Prunes kxm in place before it is exported or deleted, so both paths see only the
				// selected entries.
				select(kxm);
				if (m_delete == false) {
					// Export to files.
					BufferedWriter bufw = new BufferedWriter(
						new FileWriter(m_output + ".xml", false));
					// The .xml file holds the serialized message; FileWriter with append false
					// replaces any existing file.
					bufw.write(new String(kxm.write()));
					bufw.close();
					bufw = new BufferedWriter(
						new FileWriter(m_output + ".txt", false));
					// The .txt file gets one field name per line, in message order, matching the
					// .xml content.
					for (int i = 0; i < kxm.getNumOfFields(); i++) {
						KxmField kxf = kxm.getField(i);
						bufw.write(kxf.getName());
						bufw.newLine();
					}
					bufw.close();
				}
				else { // Delete.
					// delete checks m_entry again to choose filters or variants.
					delete(kxm);
				}
			}
			else {
				// Add or modify.
				replace();
			}

			// Success leaves here, so the exit(1) below runs only after the catch block.
			System.exit(0);

		} catch (Throwable t) {
			// Any Throwable from parsing, the directory calls or file I/O ends up here and leads
			// to exit status 1.
			System.out.println(m_usage);
			System.out.println("\n\n");
			t.printStackTrace();
		}

		System.exit(1);
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("main");
		}
	}

	/**
	 * Reads the whole file into one array whose size is taken from available() before the read,
	 * and returns those bytes; the content is traced as a string.
	 */
	static byte[] readXML(String fileName) throws Throwable {
		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("readXML");
		}

		File fin = new File(fileName);
		FileInputStream fis = new FileInputStream(fileName);
		BufferedInputStream bis = new BufferedInputStream(fis);

		byte[] b = new byte[bis.available()];
		bis.read(b);

		fis.close();
		bis.close();

		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.ExitString("readXML", new String(b));
		}

		return(b);
	}

	/**
	 * Chooses by m_entry: "filter" in any case goes to deleteFilters, any other value to
	 * deleteVariants.
	 */
	static void delete(KxmMessage kxm) throws Throwable {
		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("delete");
		}

		// m_entry must be non-null here; main only calls delete when it is set.
		if (m_entry.equalsIgnoreCase("filter")) {
			// Filter.
			deleteFilters(kxm);
		}
		else {
			// Variant.
			deleteVariants(kxm);
		}

		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("delete");
		}
	}

	/**
	 * Removes from kxm every field whose name matches no line of the select file; with no select
	 * file, kxm is left as it is.
	 */
	static void select(KxmMessage kxm) throws Throwable {
		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("select");
		}

		// An empty select file gives no patterns, so every field is removed and nothing is
		// exported or deleted.
		if (m_export != null) {
			// Read the select file and process it.
			BufferedReader bufr = new BufferedReader(
				new FileReader(m_export));

			Vector vct = new Vector();
			String line;
			while ((line = bufr.readLine()) != null) {
				// Patterns are upper-cased here and names in select(String, Vector), which makes
				// matching case-insensitive.
				vct.add(line.toUpperCase());
			}

			// The count is read again on each pass because fields are dropped while looping.
			for (int i = 0; i < kxm.getNumOfFields(); i++) {
				if (select(kxm.getField(i).getName(), vct) == false) {
					// Unselect the field.
					kxm.getField(i).setEmpty();
					// Stepping back re-examines position i, where the next field now sits; the
					// loop only ends if setEmpty drops the field from kxm.
					i--;
				}
			}

			bufr.close();
		}

		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("select");
		}
	}

	/**
	 * Returns true as soon as any pattern in vct matches the upper-cased name, and false when vct
	 * is empty or nothing matches.
	 */
	static boolean select(String intput, Vector vct) throws Throwable {
		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("select(String, Vector)");
		}

		boolean rc = false;

		// Check whether the input parameter matches a pattern in the Vector
		String input = intput.toUpperCase();
		// Patterns are tried in file order and the first match stops the loop.
		for (int i = 0; i < vct.size(); i++) {
			String ptrn = (String)vct.get(i);
			rc = match(input, ptrn);
			if (rc == true) {
				break;
			}
		}

		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.ExitBoolean("select(String, Vector)", rc);
		}

		return(rc);
	}

	/**
	 * Wildcard match in which "*" stands for any run of characters, the empty run included;
	 * anything else must match exactly, and the whole input must be used up.
	 */
	static boolean match(String input, String ptrn) throws Throwable {
		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("match");
		}

		boolean rc = false;

		// "*" is checked first, so match("", "*") is true; this is what lets a trailing star end a
		// match, as in "ABC*" against "ABC".
		if (ptrn.equals("*")) {
			// Pattern = "*".
			rc = true;
		}
		else if (input.equals("") && ptrn.equals("")) {
			rc = true;
		}
		else if (input.equals("") || ptrn.equals("")) {
			rc = false;
		}
		else {
			// Check for "*".
			if (ptrn.startsWith("*")) {
				// Check for second "*".
				int i = 0;
				String pattern = "";
				String suffix = "";
				// Splits a leading-star pattern at its next star: for "*AB*C", pattern is "AB" and
				// suffix is "*C", which is matched recursively against the text left after "AB".
				if ((i = ptrn.indexOf("*", 1)) == -1) {
					i = ptrn.length();
				}
				else {
					suffix = ptrn.substring(i);
				}
				// With only a leading star, suffix stays "" and the recursive call succeeds only
				// if the literal part reaches the end of the input.
				pattern = ptrn.substring(1, i);

				// Check whether pattern is in the input.
				i = 0;
				// Tries every place where the literal part occurs, so a failed match of the rest
				// backtracks to a later place; for "*ABC" against "ABCX", the only hit leaves "X",
				// match("X", "") is false, and the result is false.
				while (i <= input.length() && (i = input.indexOf(pattern, i)) != -1) {
					int j = i + pattern.length();
					// When the literal part ends the input, an empty remainder is passed on, so it
					// can still match an empty or "*" suffix.
					String nextInput = j == input.length() ? "" : input.substring(j);

					// Next pattern.
					rc = match(nextInput, suffix);
					// Stop if matched.
					if (rc == true) {
						break;
					}
					// Searching again from i+1 also finds overlapping occurrences.
					i++;
				}
			}
			else {
				// Check the beginning of pattern before "*".
				int i = 0;
				String prefix = "";
				String suffix = "";
				// Without a star, prefix is the whole pattern and suffix is "", so only equal
				// strings match; for "A*C" against "ABC", the prefix "A" leaves "BC" to be matched
				// against "*C".
				if ((i = ptrn.indexOf("*")) != -1) {
					prefix = ptrn.substring(0, i);
					suffix = ptrn.substring(i);
				}
				else {
					prefix = ptrn;
				}

				// A prefix mismatch ends the check at once, with no backtracking.
				rc = input.startsWith(prefix);
				if (rc == true) {
					String nextInput = input.equals(prefix) ? "" :
						input.substring(prefix.length());
					// Next pattern.
					rc = match(nextInput, suffix);
				}
			}
		}

		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.ExitBoolean("match", rc);
		}

		return(rc);
	}

	/**
	 * Uses the root name of the parsed message to choose the type: exactly "Filter" goes to
	 * modifyFilters, and any other name is handled as variants.
	 */
	static void replace() throws Throwable {
		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("replace");
		}

		byte[] b = readXML(m_input);
		KxmMessage kxm = new KxmMessage(b);

		if (kxm.getName().equals("Filter")) {
			// Filter.
			modifyFilters(kxm);
		}
		else {
			// Variant.
			modifyVariants(kxm);
		}

		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("replace");
		}
	}

	/**
	 * Deletes each field of kxm as a filter, one kxyDS.deleteFilter call per field.
	 */
	static void deleteFilters(KxmMessage kxm) throws Throwable {
		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("deleteFilters");
		}

		// A single table is reused; its only key, "Old", is overwritten for each filter before the
		// call.
		Hashtable ht = new Hashtable();
		KxmField nextKxf;

		for (int i = 0; i < kxm.getNumOfFields(); i++) {
			nextKxf = kxm.getField(i);
			String name = nextKxf.getName();

			// Create Old Hashtable.
			String token = name +
				"=" + nextKxf.getField("@Version").getString() +
				";" + nextKxf.getField("@Valid").getString() +
				";" + nextKxf.getField("@Owner").getString() +
				";" + nextKxf.getField("@Type").getString() +
				";" + nextKxf.getField("@Selector").getString() +
				";" + nextKxf.getField("@Format").getString() +
				";" + nextKxf.getField("@Expr").getString();
			// The token is the name followed by the field attributes in fixed order, for example
			// "F1=1;y;owner;type;sel;fmt;expr"; modifyFilters builds its "Old" value the same way.
			ht.put("Old", token);

			// Delete the filter.
			kxyDS.deleteFilter(ht);
			// Trace it.
			System.out.println("Deleted filter: " + name);
		}

		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("deleteFilters");
		}
	}

	/**
	 * For each imported filter, looks up an existing one by name: if one exists it is updated
	 * unless -a was given, and otherwise the filter is added.
	 */
	static void modifyFilters(KxmMessage kxm) throws Throwable {
		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("modifyFilters");
		}

		// The three tables are reused for every filter; each call overwrites all the keys it sets,
		// so no value is carried over from the previous entry.
		Hashtable ht1 = new Hashtable();
		Hashtable ht2 = new Hashtable();
		Hashtable ht3 = new Hashtable();

		KxmField nextKxf;
		KxmField oldKxf;
		for (int i = 0; i < kxm.getNumOfFields(); i++) {
			nextKxf = kxm.getField(i);

			// Get the name of the filter.
			ht1.put("Name", nextKxf.getName());

			// Get all kxm fields with that name.
			KxmField kxf = kxyDS.getFilters(ht1);

			// Do we have filter with that name?
			if (kxf.getNumOfFields() > 0) {
				// Keep the first one only.
				oldKxf = kxf.getField(0);
			}
			else {
				oldKxf = null;
			}

			// Add or Modify?
			if (oldKxf != null) {
				// Modify the filter.
				if (m_add == false) {
					// If the name exists and -a was given, this branch is skipped and the filter
					// is left unchanged without any message.
					ht2.put("Name", nextKxf.getName());
					ht2.put("Owner", nextKxf.getField("@Owner").getString());
					ht2.put("Version", nextKxf.getField("@Version").getString());
					// Updates always mark the filter valid, whatever @Valid the import file holds.
					ht2.put("Valid", "y");
					ht2.put("Type", nextKxf.getField("@Type").getString());
					ht2.put("Selector", nextKxf.getField("@Selector").getString());
					ht2.put("Format", nextKxf.getField("@Format").getString());
					String expr = nextKxf.getField("@Expr").getString();
					// The new expression is stored as "Value" after translate puts line breaks
					// after AND and OR outside quoted strings.
					String token = translate(expr);
					ht2.put("Value", token);

					// Create Old Hashtable.
					token = oldKxf.getName() +
						"=" + oldKxf.getField("@Version").getString() +
						";" + oldKxf.getField("@Valid").getString() +
						";" + oldKxf.getField("@Owner").getString() +
						";" + oldKxf.getField("@Type").getString() +
						";" + oldKxf.getField("@Selector").getString() +
						";" + oldKxf.getField("@Format").getString() +
						";" + oldKxf.getField("@Expr").getString();

					// "Old" describes the entry already stored, including its untranslated @Expr,
					// in the same token layout that deleteFilters uses.
					ht2.put("Old", token);

					kxyDS.updateFilter(ht2);
					// Trace it.
					System.out.println("Modified filter: " + oldKxf.getName());
				}
			}
			else {
				// Add the filter.
				ht3.put("Name", nextKxf.getName());
				// Adds copy @Valid from the import file instead of forcing "y" as updates do.
				ht3.put("Version", nextKxf.getField("@Version").getString());
				ht3.put("Valid", nextKxf.getField("@Valid").getString());
				ht3.put("Owner", nextKxf.getField("@Owner").getString());
				ht3.put("Type", nextKxf.getField("@Type").getString());
				ht3.put("Format", nextKxf.getField("@Format").getString());
				String expr = nextKxf.getField("@Expr").getString();
				String token = translate(expr);
				ht3.put("Value", token);
				ht3.put("Selector", nextKxf.getField("@Selector").getString());

				kxyDS.addFilter(ht3);
				// Trace it.
				System.out.println("Added filter: " + nextKxf.getName());
			}
		}

		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("modifyFilters");
		}
	}

	/**
	 * Same as deleteFilters, but the "Old" token holds the variant attributes Version, Valid,
	 * Owner, Format, Filter and RealFormat.
	 */
	static void deleteVariants(KxmMessage kxm) throws Throwable {
		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("deleteVariants");
		}

		Hashtable ht = new Hashtable();
		KxmField nextKxf;

		for (int i = 0; i < kxm.getNumOfFields(); i++) {
			nextKxf = kxm.getField(i);
			String name = nextKxf.getName();

			// Create Old Hashtable.
			String token = name +
				"=" + nextKxf.getField("@Version").getString() +
				";" + nextKxf.getField("@Valid").getString() +
				";" + nextKxf.getField("@Owner").getString() +
				";" + nextKxf.getField("@Format").getString() +
				";" + nextKxf.getField("@Filter").getString() +
				";" + nextKxf.getField("@RealFormat").getString();
			// The single key is overwritten for each variant before the call.
			ht.put("Old", token);

			// Delete the variant.
			kxyDS.deleteVariant(ht);
			// Trace it.
			System.out.println("Deleted variant: " + name);
		}

		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("deleteVariants");
		}
	}

	/**
	 * Same add-or-update flow as modifyFilters, using variant attributes; no expression is
	 * translated here.
	 */
	static void modifyVariants(KxmMessage kxm) throws Throwable {
		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("modifyVariants");
		}

		Hashtable ht1 = new Hashtable();
		Hashtable ht2 = new Hashtable();
		Hashtable ht3 = new Hashtable();

		KxmField nextKxf;
		KxmField oldKxf;
		for (int i = 0; i < kxm.getNumOfFields(); i++) {
			nextKxf = kxm.getField(i);

			// Get the name of the variant.
			ht1.put("Name", nextKxf.getName());

			// Get all kxm fields with that name.
			KxmField kxf = kxyDS.getVariants(ht1);

			// Do we have variant with that name?
			if (kxf.getNumOfFields() > 0) {
				// Keep the first one only.
				oldKxf = kxf.getField(0);
			}
			else {
				oldKxf = null;
			}

			// Add or Modify?
			if (oldKxf != null) {
				// Modify the variant.
				if (m_add == false) {
					// If the name exists and -a was given, this branch is skipped and the variant
					// is left unchanged.
					ht2.put("Name", nextKxf.getName());
					ht2.put("Owner", nextKxf.getField("@Owner").getString());
					ht2.put("Version", nextKxf.getField("@Version").getString());
					// As with filters, an update always marks the variant valid.
					ht2.put("Valid", "y");
					ht2.put("Format", nextKxf.getField("@Format").getString());
					ht2.put("Filter", nextKxf.getField("@Filter").getString());
					ht2.put("RealFormat", nextKxf.getField("@RealFormat").getString());

					// Create Old Hashtable.
					String token = oldKxf.getName() +
						"=" + oldKxf.getField("@Version").getString() +
						";" + oldKxf.getField("@Valid").getString() +
						";" + oldKxf.getField("@Owner").getString() +
						";" + oldKxf.getField("@Format").getString() +
						";" + oldKxf.getField("@Filter").getString() +
						";" + oldKxf.getField("@RealFormat").getString();
					ht2.put("Old", token);

					// "Old" uses the same layout as in deleteVariants, built from the stored
					// variant that was found first.
					kxyDS.updateVariant(ht2);
					// Trace it.
					System.out.println("Modified variant: " + oldKxf.getName());
				}
			}
			else {
				// Add the variant.
				ht3.put("Name", nextKxf.getName());
				// Every key in ht3 is set again here, so no value is carried over from the
				// previous added variant.
				ht3.put("Version", nextKxf.getField("@Version").getString());
				ht3.put("Valid", nextKxf.getField("@Valid").getString());
				ht3.put("Owner", nextKxf.getField("@Owner").getString());
				ht3.put("Format", nextKxf.getField("@Format").getString());
				ht3.put("Filter", nextKxf.getField("@Filter").getString());
				ht3.put("RealFormat", nextKxf.getField("@RealFormat").getString());

				kxyDS.addVariant(ht3);
				// Trace it.
				System.out.println("Added variant: " + nextKxf.getName());
			}
		}

		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.ExitVoid("modifyVariants");
		}
	}

	static void Test1() throws Throwable {
		byte[] b = readXML("FilterInput.xml");
		KxmMessage kxm = new KxmMessage(b);
		for (int i = 0; i < kxm.getNumOfFields(); i++) {
			KxmField kxf = kxm.getField(i);
			String expr1 = kxf.getField("@Expr").getString();
			String expr2 = translate(expr1);
			if (expr1.equals(expr2) == false) {
				System.out.println("Expr1:\n" + expr1);
				System.out.println("Expr2:\n" + expr2);
				// Only changed expressions are written back into the message before it is saved.
				kxf.getField("@Expr").set(expr2);
			}
		}
		BufferedWriter bufw = new BufferedWriter(
			new FileWriter("FilterOutput.xml", false));
		bufw.write(new String(kxm.write()));
		bufw.close();
		System.exit(1);
	}

	/**
	 * Returns the next item from a tokenizer that splits on '"' and also returns the quotes:
	 * either one unquoted run, or a whole quoted string with both quotes. It returns null when no
	 * tokens are left.
	 */
	static String nextItem(StringTokenizer stk) {
		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("nextItem");
		}

		String result = "";
		boolean inQuotes = false;
		String rc = null;
		// In quotes, each pass appends the text and then the closing quote; a text ending in a
		// single backslash means that quote was escaped, so the loop goes on. For example, the
		// tokens of "a\"b" give a\ plus a quote, then b plus a quote, and the item is "a\"b".
		while (stk.hasMoreTokens()) {
			String token = stk.nextToken();
			result += token;

			// Inside quotes?
			if (inQuotes == true) {
				// Look only for the closing quotes, no matter what you see now.
				if (token.equals("\"") == false) {
					// Add the closing quotes.
					result += stk.nextToken();
				}
				// Are the quotes closed?
				if (
					token.endsWith("\\") == false ||
					token.endsWith("\\\\")
				) {
					// A text ending in two backslashes is an escaped backslash, so the quote after
					// it really closes the string.
					inQuotes = false;
					rc = result;
					break;
				}
			}
			else if (token.equals("\"")) {
				// The opening quote starts the item; the next token is read as the quoted text.
				inQuotes = true;
				result = "\"";
			}
			else {
			// No quotes at all.
				rc = result;
				break;
			}
		}

		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.ExitString("nextItem", rc);
		}

		return(rc);
	}

	/**
	 * Turns each run of two leading spaces into one line break, then runs the unquoted parts
	 * through replace so that line breaks follow " AND " and " OR ".
	 */
	static String translate(String input) throws Throwable {
		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("translate");
		}

		String result = "";

		// Get the number of preceding spaces.
		int j = 0;
		// Spaces at even positions 0, 2, 4 each add one line break, so 3 or 4 leading spaces
		// become 2 line breaks; the input needs a non-space character, or charAt goes past the end
		// and throws.
		while (input.charAt(j) == ' ') {
			if (j++ % 2 == 0) {
				result += '\n';
			}
		}
		// The leading spaces are swapped for the line breaks built above; input with no leading
		// spaces is left as it is.
		if (j > 0) {
			input = result + input.substring(j);
		}

		// Get the tokens of the Expr.
		StringTokenizer tokens = new StringTokenizer(input, "\"", true);
		// The tokenizer returns the quote characters too, so nextItem can keep quoted strings
		// whole.
		String output = "";

		String token;
		boolean inQuotes = false;
		// The flag flips after every item, so items 1, 3, 5 get the AND/OR rewrite and items 2, 4
		// are copied unchanged.
		while ((token = nextItem(tokens)) != null) {
			if (inQuotes == false) {
				// AND is rewritten first, then OR in that result.
				token = replace(replace(token, " AND ", " AND"), " OR ", " OR");
				inQuotes = true;
			}
			else {
				inQuotes = false;
			}
			output += token;
		}

		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.ExitString("translate", output);
		}

		return(output);
	}

	/**
	 * Replaces each occurrence of pattern with replace and turns the spaces that follow it,
	 * starting with the pattern's own last character, into line breaks. For example, "X AND Y"
	 * becomes "X AND\nY".
	 */
	static String replace(String input, String pattern, String replace) {
		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.Entry("replace(String, String, String)");
		}

		String result = null;

		// Look for the pattern.
		int i;
		// Only the first occurrence is handled here; later ones are handled by the recursive call
		// on the rest of the string.
		if ((i = input.indexOf(pattern)) != -1) {
			// Replace this occurrence.
			result = input.substring(0, i) + replace;
			// Go after the pattern.
			int j = i + pattern.length() - 1;
			// Every further space also becomes a line break, so "A AND   B" gives three line
			// breaks between AND and B.
			while (j < input.length() && input.charAt(j) == ' ') {
				result += '\n';
				j++;
			}
			// If the input ends in spaces after the pattern, there is nothing left to process and
			// the recursion stops.
			if (j < input.length()) {
				// Continue recursively.
				result += replace(input.substring(j), pattern, replace);
			}
		}
		else {
			// Pattern not in input.
			result = input;
		}

		// Trace.
		if (m_Ras1.isOn()) {
			m_Ras1.ExitString("replace(String, String, String)", result);
		}

		return(result);
	}
}
