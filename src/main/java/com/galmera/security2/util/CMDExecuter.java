/*
 * Starts an external process directly, without a shell, and returns its standard output as one
 * string.
 */
package com.galmera.security2.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs a command and collects what it writes to standard output.
 */
public class CMDExecuter {

	/**
	 * Runs cmd in dir (the current directory when dir is null) and returns its standard output,
	 * one "\n" after each line. Throws IOException when the command cannot be started or read.
	 */
	public static String run(String[] cmd, String dir) throws IOException {
		// cmd[0] is the program and the rest are its arguments, passed without splitting; an empty
		// array fails at start.
		ProcessBuilder builder = new ProcessBuilder(cmd);
		if (dir != null) {
			builder.directory(new File(dir));
		}
		Process process = builder.start();
		StringBuilder result = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine strips each line ending, so output "a\r\nb" comes back as "a\nb\n", and
				// no output gives an empty string.
				result.append(line).append("\n");
			}
		} finally {
			reader.close();
			process.destroy();
		}
		return result.toString();
	}
}
