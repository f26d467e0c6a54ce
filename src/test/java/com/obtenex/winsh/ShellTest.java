/*
 * Runs ShellTest.main in a child JVM with scripted standard input, driving Shell.BrowseForFolder
 * as a text console. The test checks the prompt, the printed RESULT line and each null case.
 */
package com.obtenex.winsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import org.junit.Test;

public class ShellTest {

	/** The child JVM: asks for a folder and prints what it got. */
	public static void main(String[] args) {
		String r = args.length > 0 ? Shell.BrowseForFolder("Pick a folder", args[0]) : Shell.BrowseForFolder("Pick a folder");
		System.out.println("RESULT=" + r);
	}

	/** What the child prints when its standard input is the given text (null: closed at once). */
	private static String browse(String input, String... args) throws Exception {
		// The five fixed slots are the java executable, library path, -cp, class path and main
		// class; extra args follow.
		String[] cmd = new String[5 + args.length];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		cmd[1] = "-Djava.library.path=" + System.getProperty("java.library.path");
		cmd[2] = "-cp";
		cmd[3] = System.getProperty("java.class.path");
		cmd[4] = ShellTest.class.getName();
		System.arraycopy(args, 0, cmd, 5, args.length);
		// Merging stderr into stdout puts everything the child prints into the returned text.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		OutputStream in = p.getOutputStream();
		if (input != null)
			in.write(input.getBytes("UTF-8"));
		// Closing stdin gives the child end of input, so with null input it reads an empty stream.
		in.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream s = p.getInputStream();
		// The output is read to its end before waitFor, so the child cannot stall on a full pipe.
		for (int b; (b = s.read()) >= 0;)
			out.write(b);
		assertEquals(0, p.waitFor());
		return out.toString("UTF-8");
	}

	@Test
	public void consoleDialogAnswers() throws Exception {
		String dir = new File(System.getProperty("java.io.tmpdir")).getAbsolutePath();
		String out = browse(dir + "\n");
		assertTrue(out, out.startsWith("Pick a folder"));
		assertTrue(out, out.endsWith("RESULT=" + dir + "\n"));

		// An empty line with initial folder "/initial" must echo and return that folder.
		out = browse("\n", "/initial");
		assertTrue(out, out.contains("/initial"));
		assertTrue(out, out.endsWith("RESULT=/initial\n"));

		assertTrue(browse(null).endsWith("RESULT=null\n"));
		assertTrue(browse("\n").endsWith("RESULT=null\n"));
		// A nonexistent typed path yields null, even with a valid initial folder.
		assertTrue(browse("/nonexistent/folder\n", dir).endsWith("RESULT=null\n"));
	}
}
