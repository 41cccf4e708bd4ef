package com.telmenia.fnmm;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the GameMaker runner's part: starts the app's activity, makes the extension and calls its
 * jobs on the files named by -Dgif, -Dsound and -Dout. Each async event is printed as it arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class RunnerExample {
	@Test
	public void run() throws Exception {
		// Built first so RunnerActivity.CurrentActivity is set before the extension exists.
		Robolectric.buildActivity(RunnerActivity.class).setup();
		GenericTest extension = new GenericTest();
		File out = new File(System.getProperty("out"));
		String strip = new File(out, "strip.png").getPath();
		String ogg = new File(out, "sound.ogg").getPath();
		// A file left from an earlier run is removed so to_ogg never finds its output already
		// there.
		new File(ogg).delete();
		extension.gif_to_sprite(System.getProperty("gif"), strip, 64);
		extension.to_ogg(System.getProperty("sound"), ogg);
		// The zip takes the two files just written, under flat names.
		extension.add_zip(strip, "strip.png");
		extension.add_zip(ogg, "sound.ogg");
		extension.export_zip(new File(out, "files.zip").getPath());
		System.out.println("RAM in use: " + extension.getRamUsage() + " MiB");
	}
}
