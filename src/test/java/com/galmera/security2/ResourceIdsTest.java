/*
 * Runs aapt dump resources on target/security2-resources.apk and reads its output line by line.
 * For each line naming a resource of this package, it finds R.<type>.<name> by reflection and
 * compares that field's id in hex with the packed id. Requiring exit code 0 and more than 100
 * matched resources keeps a failed or empty dump from passing.
 */
package com.galmera.security2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Every resource aapt packs keeps the id the first commit's R.java gives it. */
public class ResourceIdsTest {

	@Test
	public void everyPackedResourceHasItsRJavaId() throws Exception {
		Process p = new ProcessBuilder("aapt", "dump", "resources", "target/security2-resources.apk")
				.redirectErrorStream(true).start();
		// Group 1 holds the eight hex digits of the id, group 2 the type (the R inner class) and
		// group 3 the field name.
		Pattern line = Pattern.compile("resource 0x([0-9a-f]{8}) com\\.galmera\\.security2:(\\w+)/(\\w+):");
		int count = 0;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			for (String s; (s = in.readLine()) != null;) {
				Matcher m = line.matcher(s);
				if (!m.find()) {
					continue;
				}
				Class<?> type = Class.forName("com.galmera.security2.R$" + m.group(2));
				int id = type.getField(m.group(3)).getInt(null);
				// Integer.toHexString gives lowercase digits without leading zeros, so it equals
				// the dump's eight digits only when the id's top hex digit is non-zero.
				assertEquals(m.group(2) + "/" + m.group(3), Integer.toHexString(id), m.group(1));
				count++;
			}
		}
		// The exit code is checked only after all output has been read, so the pipe is drained
		// first.
		assertEquals(0, p.waitFor());
		assertTrue(count > 100);
	}
}
