/*
 * Runs the extension's file jobs that need no picker on real files under Robolectric, and checks
 * both the files they write and the one async event each job posts. Each test starts from a
 * freshly built RunnerActivity, an emptied static event list in the RunnerJNILib stub and a new
 * GenericTest. Events are read one at a time through event(), so a job that posts no event or two
 * events fails the test.
 */
package com.telmenia.fnmm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;

import com.yoyogames.runner.RunnerJNILib;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The jobs on files that need no picker: Ogg, zip, GIF strip, resizing and memory. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
	/**
	 * The tests expect the GIF to have three 40 by 20 frames whose centres are red, green and
	 * blue. The WAV also serves as an input that is neither an image nor a GIF.
	 */
	private static final String GIF = "src/test/resources/media/frames.gif";
	private static final String SOUND = "src/test/resources/media/sound.wav";
	@Rule public TemporaryFolder temp = new TemporaryFolder();
	private RunnerActivity activity;
	private GenericTest extension;
	
	@Before
	public void start(){
		// Setting up the activity runs onCreate, which stores it in RunnerActivity.CurrentActivity
		// before the extension is made.
		activity = Robolectric.buildActivity(RunnerActivity.class).setup().get();
		// The stub's event list is static, so events left by an earlier test would otherwise leak
		// into this one.
		RunnerJNILib.events.clear();
		extension = new GenericTest();
	}
	
	/**
	 * Fails unless exactly one event is waiting, then removes it so the next call sees only the
	 * next job's event. The stub's maps keep insertion order, so toString shows the keys in the
	 * order the job added them.
	 */
	private Map<String, String> event(){
		assertEquals(1, RunnerJNILib.events.size());
		return RunnerJNILib.events.remove(0);
	}
	
	@Test
	public void toOggConvertsAndFailsOnMissingInput() throws Exception {
		File out = new File(temp.getRoot(), "sound.ogg");
		extension.to_ogg(SOUND, out.getPath());
		assertEquals("{type=sucess, filename=sound.ogg}", event().toString());
		// Every Ogg page starts with the capture pattern OggS, so these four bytes show the output
		// is an Ogg stream and not a copy of the WAV.
		assertEquals("OggS", new String(Files.readAllBytes(out.toPath()), 0, 4, "US-ASCII"));
		
		// A missing input gives a failed event with no filename key.
		extension.to_ogg(new File(temp.getRoot(), "none.wav").getPath(), new File(temp.getRoot(), "none.ogg").getPath());
		assertEquals("{type=failed}", event().toString());
	}
	
	@Test
	public void zipKeepsOrderClearsAndFailsOnMissingFile() throws Exception {
		File a = temp.newFile("a.txt");
		File b = temp.newFile("b.bin");
		Files.write(a.toPath(), "first".getBytes());
		Files.write(b.toPath(), new byte[]{0, 1, 2});
		File zip = new File(temp.getRoot(), "out.zip");
		// The second argument becomes the entry name, and a slash in it makes a folder path inside
		// the archive.
		extension.add_zip(a.getPath(), "docs/one.txt");
		extension.add_zip(b.getPath(), "two.bin");
		extension.export_zip(zip.getPath());
		assertEquals("{type=ZIP, 0=success}", event().toString());
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			assertEquals("docs/one.txt", in.getNextEntry().getName());
			assertArrayEquals("first".getBytes(), in.readAllBytes());
			assertEquals("two.bin", in.getNextEntry().getName());
			assertArrayEquals(new byte[]{0, 1, 2}, in.readAllBytes());
			assertNull(in.getNextEntry());
		}
		
		// Clearing drops the queued entries, so the next export writes an archive with no entries
		// and still reports success.
		extension.clear_zip();
		extension.export_zip(zip.getPath());
		assertEquals("{type=ZIP, 0=success}", event().toString());
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			assertNull(in.getNextEntry());
		}
		
		// A single queued file that does not exist turns the whole export into a failed event.
		extension.add_zip(new File(temp.getRoot(), "none").getPath(), "none");
		extension.export_zip(zip.getPath());
		assertEquals("{type=ZIP, 0=failed}", event().toString());
	}
	
	@Test
	public void gifBecomesScaledStripOfItsFrames() throws Exception {
		String out = new File(temp.getRoot(), "strip.png").getPath();
		// Trace: each 40 by 20 frame is scaled so that its larger side is at most 10, giving 10 by
		// 5. The three frames then sit side by side in a 30 by 5 strip, and the event reports the
		// frame count and the output path.
		extension.gif_to_sprite(GIF, out, 10);
		assertEquals("{type=GIF, 0=sucess, 1=3, 2=" + out + "}", event().toString());
		BufferedImage strip = ImageIO.read(new File(out));
		assertEquals(30, strip.getWidth());
		assertEquals(5, strip.getHeight());
		// Row 2 through the middle of each 10-pixel slot must match the colour of frames 0, 1 and
		// 2, in that order.
		assertEquals(0xffff0000, strip.getRGB(5, 2));
		assertEquals(0xff00ff00, strip.getRGB(15, 2));
		assertEquals(0xff0000ff, strip.getRGB(25, 2));
	}
	
	@Test
	public void gifWithinMaxSizeKeepsItsSizeAndNoGifFails() throws Exception {
		String out = new File(temp.getRoot(), "strip.png").getPath();
		// A limit of 100 is larger than both sides of the 40 by 20 frames, so nothing is scaled
		// and the strip is 3 times 40, giving 120 by 20.
		extension.gif_to_sprite(GIF, out, 100);
		event();
		BufferedImage strip = ImageIO.read(new File(out));
		assertEquals(120, strip.getWidth());
		assertEquals(20, strip.getHeight());
		
		extension.gif_to_sprite(SOUND, out, 100);
		assertEquals("{type=GIF, 0=failed}", event().toString());
	}
	
	private File png(int width, int height) throws Exception {
		File file = temp.newFile();
		// Writes a blank transparent PNG of the given size into a new temp file.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file);
		return file;
	}
	
	@Test
	public void fileResizeOverwritesAtScaledSizeAndSkipsNoImage() throws Exception {
		File file = png(40, 20);
		// The image is rewritten in place, so 40 by 20 at 0.5 becomes 20 by 10.
		extension.file_resize(file.getPath(), 0.5);
		BufferedImage image = ImageIO.read(file);
		assertEquals(20, image.getWidth());
		assertEquals(10, image.getHeight());
		// Only that the call returns without throwing is checked here.
		extension.file_resize(SOUND, 0.5);
	}
	
	@Test
	public void spriteResizeRoundsWidthPerFrameAndSkipsNoImage() throws Exception {
		File file = png(100, 10);
		// Width is computed per frame: 100 divided by 3 is 33.3, times 0.5 is 16.7, which rounds
		// to 17, and 17 times 3 gives 51. Height is simply 10 times 0.5.
		extension.sprite_resize_num(file.getPath(), 0.5, 3);
		BufferedImage image = ImageIO.read(file);
		assertEquals(51, image.getWidth());
		assertEquals(5, image.getHeight());
		extension.sprite_resize_num(SOUND, 0.5, 3);
	}
	
	@Test
	public void ramUsageIsMemoryInUseInWholeMiB(){
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// Trace: 3 GiB total minus just under 1 GiB available leaves 2 GiB plus 1000 bytes in use.
		// The expected 2048 shows the partial MiB is dropped.
		info.totalMem = 3L << 30;
		info.availMem = (1L << 30) - 1000;
		shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
		assertEquals(2048.0, extension.getRamUsage(), 0);
	}
}
