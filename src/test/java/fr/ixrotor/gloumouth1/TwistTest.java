/*
 * Runs the Twist command line end to end and checks the numbered PNG frames it leaves in the
 * output folder. Each call to twist builds fresh input and output folders with synthetic frames,
 * so one test can try several options in turn. run captures everything Twist prints while its
 * constructor runs. Each input frame's red level encodes its frame number, so the red byte of an
 * output pixel shows which input frame supplied it.
 */
package fr.ixrotor.gloumouth1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each run goes through new Twist(args) as main does, on 5 frames of 8×6 pixels: frame n has red
 * 10 × n, and the pixel (x, y) has green 20 × x and blue 20 × y.
 */
class TwistTest {

	/**
	 * JUnit creates this directory for each test and removes it afterwards; every folder, clip and
	 * video is made inside it.
	 */
	@TempDir
	Path temp;
	/**
	 * twist reassigns these on each call, and mistakesAreReported sets output directly, so image,
	 * red and count always read the most recent run.
	 */
	File input, output;

	private void writeFrames(File directory) throws IOException {
		for (int n = 1; n <= 5; n++) {
			BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 8; x++)
				for (int y = 0; y < 6; y++)
					image.setRGB(x, y, (10 * n << 16) | (20 * x << 8) | 20 * y);
			// The files are named i0001 to i0005 with zero-padded four-digit numbers.
			ImageIO.write(image, "PNG", new File(directory, String.format("i%04d.png", n)));
		}
	}

	/** Runs Twist on fresh frames into a fresh output folder and returns what it printed. */
	private String twist(String... options) throws IOException {
		input = Files.createTempDirectory(temp, "in").toFile();
		output = Files.createTempDirectory(temp, "out").toFile();
		writeFrames(input);
		// The first four slots hold the -input and -output pairs, and the caller's options are
		// copied in from index 4.
		String[] args = new String[options.length + 4];
		args[0] = "-input"; args[1] = input.getPath(); args[2] = "-output"; args[3] = output.getPath();
		System.arraycopy(options, 0, args, 4, options.length);
		return run(args);
	}

	private static String run(String... args) {
		// Both streams go to one buffer so warnings and errors appear in the returned text. The
		// finally block restores them even if Twist throws, so later output is not swallowed.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(printed, true));
		try {
			new Twist(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString();
	}

	private BufferedImage image(int index) throws IOException {
		return ImageIO.read(new File(output, String.format("o%04d.png", index)));
	}

	private int red(int index) throws IOException {
		// Red is 10 × the input frame number, so 30 means the third frame.
		return image(index).getRGB(0, 0) >> 16 & 0xff;
	}

	private int count() {
		// Only names of the form o plus four digits are counted, so a video written into the same
		// folder is ignored.
		return output.list((directory, name) -> name.matches("o\\d{4}\\.png")).length;
	}

	@Test
	void linearRunsThroughTheStoredFrames() throws IOException {
		assertTrue(twist("-move", "l").contains("Video twisted in "));
		// Five input frames give six images, running from red 10 up to red 50.
		assertEquals(6, count());
		assertEquals(10, red(0));
		assertEquals(50, red(5));

		twist("-move", "l:0.25:1");
		assertEquals(4, count());
		for (int i = 0; i < 4; i++)
			assertEquals(20 + 10 * i, red(i));

		twist("-move", "l:1:0");
		assertEquals(6, count());
		assertEquals(50, red(0));
		assertEquals(10, red(count() - 1));
	}

	@Test
	void rotationStartsOnTheMiddleFrameAndRunsWithoutMove() throws IOException {
		// With a rotation, the first image is the middle frame of the five (red 30), and the pixel
		// at column 7 comes from the last frame.
		twist("-move", "r:4");
		assertEquals(4, count());
		assertEquals(30, red(0));
		// a quarter turn sweeps the middle column from the first frame to the last
		assertEquals(10, red(1));
		assertEquals(50, image(1).getRGB(7, 0) >> 16 & 0xff);

		assertTrue(twist().contains("Warning: no '-move' parameter defined, rotation animation applied"));
		// With no -move option, the warned default rotation writes 1000 images.
		assertEquals(1000, count());
		assertEquals(30, red(0));
	}

	@Test
	void oscillationCurvedAndSquareWriteTheirImages() throws IOException {
		twist("-move", "o:3:0.3");
		assertEquals(3, count());
		assertEquals(30, red(0));

		twist("-move", "c:2:0.5:0.5:0.5:0:0:0");
		assertEquals(2, count());
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 6; y++)
				assertEquals(30, image(1).getRGB(x, y) >> 16 & 0xff);

		twist("-move", "s:4");
		assertEquals(4, count());
		assertEquals(30, red(0));
		assertEquals(10, red(1));
		assertEquals(50, image(1).getRGB(7, 0) >> 16 & 0xff);
	}

	@Test
	void chainedMovesMakeOneSequence() throws IOException {
		twist("-move", "r:4~l");
		// The four rotation images and the six linear ones share one numbering, which ends at
		// o0009. The linear part starts at index 4 with frame 1.
		assertEquals(10, count());
		assertTrue(new File(output, "o0009.png").exists());
		assertEquals(30, red(0));
		assertEquals(10, red(4));
		assertEquals(50, red(9));
	}

	@Test
	void cropAndDefinitionShapeTheImages() throws IOException {
		twist("-crop", "2:1:4:3", "-move", "l");
		BufferedImage image = image(0);
		assertEquals(4, image.getWidth());
		assertEquals(4, image.getHeight());
		// From the colour encoding, output (0, 0) comes from source pixel (2, 1) and output (3, 3)
		// from source pixel (5, 3).
		assertEquals(0x0a2814, image.getRGB(0, 0) & 0xffffff);
		assertEquals(0x0a643c, image.getRGB(3, 3) & 0xffffff);

		twist("-definition", "3", "-move", "l");
		assertEquals(4, image(0).getWidth());
		assertEquals(4, image(0).getHeight());

		// An odd width of 5 is warned about, and the image comes out 6 wide.
		assertTrue(twist("-definition", "5:4", "-move", "l").contains("SIZE_X = 5, which is odd"));
		assertEquals(6, image(0).getWidth());
		assertEquals(4, image(0).getHeight());
	}

	@Test
	void framesSamplesTheChosenInputFrames() throws IOException {
		twist("-frames", "3:2:5", "-move", "l");
		assertEquals(4, count());
		assertEquals(20, red(0));
		assertEquals(20, red(1));
		assertEquals(30, red(2));
		assertEquals(50, red(3));
	}

	@Test
	void keepDecidesWhetherInputFramesStay() throws IOException {
		twist("-move", "r:2");
		// By default the input frames are removed after the run, while -keep input leaves all five
		// in place.
		assertFalse(new File(input, "i0001.png").exists());
		twist("-keep", "input", "-move", "r:2");
		assertEquals(5, input.list().length);
		assertEquals(2, count());
	}

	@Test
	void mistakesAreReported() throws IOException {
		// No input folder is made here, so output is created directly for count to read.
		output = Files.createTempDirectory(temp, "out").toFile();
		assertTrue(run("-output", output.getPath(), "-move", "r:2").contains("Error: no -input parameter defined"));
		assertEquals(0, count());

		File empty = Files.createTempDirectory(temp, "empty").toFile();
		run("-input", empty.getPath(), "-output", output.getPath(), "-move", "r:2");
		assertEquals(0, count());

		assertTrue(twist("-move", "x:1~r:2").contains("Warning: unexpected parameter 'x' for -move"));
		assertEquals(2, count());

		// The previous run removed its input frames, so they are written again. The input folder
		// is passed as -ffmpeg, and the three frames are still expected to remain.
		writeFrames(input);
		assertTrue(run("-input", input.getPath(), "-output", new File(output, "twisted.mp4").getPath(), "-ffmpeg",
				input.getPath(), "-move", "r:3").contains("Error: ffmpeg did not encode"));
		assertEquals(3, count());
	}

	@Test
	void durationIsFormatedWithUnwrappedHours() {
		// 3725 seconds is 1 hour, 2 minutes and 5 seconds.
		assertEquals("01:02:05", Twist.getFormatedDuration(Duration.ofSeconds(3725)));
	}

	@Test
	void videoIsTwistedIntoAnMp4() throws IOException, InterruptedException {
		File ffmpeg = null;
		// The first PATH directory with an executable ffmpeg is used, and ffprobe is expected in
		// the same directory.
		for (String directory : System.getenv("PATH").split(File.pathSeparator))
			if (new File(directory, "ffmpeg").canExecute() && ffmpeg == null)
				ffmpeg = new File(directory);
		File clip = temp.resolve("clip.mp4").toFile(), video = temp.resolve("twisted.mp4").toFile();
		// The ffmpeg test source runs for 0.4 s at 25 fps, giving a 10-frame clip of 32×24.
		new ProcessBuilder(new File(ffmpeg, "ffmpeg").getPath(), "-v", "error", "-f", "lavfi", "-i",
				"testsrc=size=32x24:rate=25", "-t", "0.4", clip.getPath()).inheritIO().start().waitFor();
		run("-input", clip.getPath(), "-output", video.getPath(), "-ffmpeg", ffmpeg.getPath(), "-move", "r:6");
		Process probe = new ProcessBuilder(new File(ffmpeg, "ffprobe").getPath(), "-v", "error", "-count_frames",
				"-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", video.getPath()).start();
		try (Scanner frames = new Scanner(probe.getInputStream())) {
			// ffprobe counts the decoded frames, which should equal the 6 set by r:6.
			assertEquals("6", frames.next());
		}
		// No extracted or twisted frames are left beside the video.
		assertFalse(temp.resolve("i0001.png").toFile().exists());
		assertFalse(temp.resolve("o0000.png").toFile().exists());
	}
}
