package com.arthenica.mobileffmpeg;

import java.io.IOException;

/**
 * Stand-in for mobile-ffmpeg, which is not served: runs the machine's ffmpeg program with the
 * given arguments and returns its exit code.
 */
public class FFmpeg {
	/**
	 * Needs an ffmpeg program on the path; the library runs in-process.
	 */
	public static int execute(String[] arguments){
		String[] command = new String[arguments.length + 1];
		command[0] = "ffmpeg";
		System.arraycopy(arguments, 0, command, 1, arguments.length);
		try {
			Process process = new ProcessBuilder(command)
					.redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD)
					.start();
			process.getOutputStream().close();
			return process.waitFor();
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
