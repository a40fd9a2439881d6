/*
 * Builds a three-dimensional cube of pixels from a video's frames, with the two image axes and
 * time as the third, then renders new frames by cutting that cube along planes or curved surfaces
 * and encodes them back into a video. The constructor drives everything in order: it parses
 * command-line options, has ffmpeg split a video input into numbered iNNNN.png files beside it,
 * samples those into the voxels array, runs each requested move to write numbered oNNNN.png files,
 * has ffmpeg encode them, and then deletes the intermediate images unless they are kept. SIZE_X,
 * SIZE_Y and SIZE_F must be final before voxels is allocated. Every move reads them and the shared
 * indexImage counter, so successive moves append to one image sequence.
 */
package fr.ixrotor.gloumouth1;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

public class Twist extends Component {
	
    /**
     * Reports whether either spelling of an option appears anywhere in args, whether or not a
     * value follows it; the constructor uses it for -keep, whose value is optional.
     */
    private static boolean hasParameter(String[] args, String parameter, String parameterShortName) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals(parameter) || args[i].equals(parameterShortName)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns the token after the first occurrence of either spelling that has a token after it,
     * so an option given last with no value is skipped; otherwise returns an empty string, which
     * callers treat as absent.
     */
    private static String getArgument(String[] args, String parameter, String parameterShortName) {
        for (int i = 0; i < args.length; i++) {
            if ((args[i].equals(parameter) || args[i].equals(parameterShortName)) && i + 1 < args.length) {
                return args[i + 1];
            }
        }
        return "";
    }
    /**
     * Like getArgument but splits the value with String.split, whose delimiter is a regular
     * expression; ':' and '~' as used here match literally. For example -crop 10:20:640:360 gives
     * four strings, and an absent option gives an empty array, so the callers' length checks fall
     * through to defaults.
     */
    private static String[] getArguments(String[] args, String parameter, String parameterShortName, String delimiter) {
        for (int i = 0; i < args.length; i++) {
            if ((args[i].equals(parameter) || args[i].equals(parameterShortName)) && i + 1 < args.length) {
                return args[i + 1].split(delimiter);
            }
        }
        return new String[0];
    }

    /**
     * All work happens inside the constructor; main keeps no reference to the instance.
     */
    public static void main(String[] args) {
		new Twist(args);
	}

	/**
	 * Number of '#' columns in each progress bar.
	 */
	private int SIZE_PROGRESS_BAR = 50;
	
    /**
     * Width and height of the cube in voxels, equal to the output image size; set from -crop and
     * -definition and made even before voxels is allocated.
     */
    private int SIZE_X, SIZE_Y;
    /**
     * Depth of the cube in frames; replaced by the -frames count in the constructor before
     * allocation, and every move spreads its slices over 0..SIZE_F-1.
     */
    private int SIZE_F = 600;
    /**
     * Upper bound on SIZE_F, which limits the voxels array to 3*SIZE_X*SIZE_Y*SIZE_F_MAX bytes.
     */
    private static int SIZE_F_MAX = 1120;
    /**
     * Indexed [channel][frame][x][y] with channels 0, 1, 2 for red, green and blue; each byte
     * holds the channel value minus 128.
     */
    private byte[][][][] voxels;
    
    /**
     * Directory holding the ffmpeg executable; the working directory unless -ffmpeg is given.
     */
    private File FFMPEG_DIRECTORY = new File(".");
    /**
     * Either a video file, whose frames are extracted beside it, or a directory that already holds
     * iNNNN.png frames.
     */
    private File INPUT = new File("");
    /**
     * Target video file, or a directory, in which case the images are written there and not
     * encoded.
     */
    private File OUTPUT = new File("twisted.mp4");
    /**
     * Next oNNNN.png index to write; shared by all moves so each move continues the sequence where
     * the previous one stopped.
     */
    private int indexImage = 0;
    /**
     * Flag values passed to deleteImageFiles and launchFfmpeg to pick the input or the output
     * image set.
     */
    private static boolean IS_INPUT = true;
    private static boolean IS_OUTPUT = false;
    /**
     * Set by -keep to skip deleting the input or output image files at the end.
     */
    private boolean KEEP_INPUT = false;
    private boolean KEEP_OUTPUT = false;
    
	/**
	 * startTwist is taken when the instance is built and gives the total run time;
	 * startProgressBar is reset at step 0 of each bar.
	 */
	private LocalDateTime startProgressBar = null, startTwist = LocalDateTime.now();
	private static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
	/**
	 * Formats whole seconds as hours, minutes and seconds, for example 3725 s gives 01:02:05;
	 * hours above 99 print with more digits.
	 */
	public static String getFormatedDuration(Duration duration) {
		long seconds = duration.getSeconds();
		return String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
	}

	/**
	 * Called once per step with progress running from 0 to complete-1. Step 0 prints a ruler of
	 * underscores and the start time. A step prints a '#' when floor(position*size/(complete-1))
	 * grows from progress to progress+1; for size 50 and complete 101, step 1 compares
	 * floor(1.0)=1 with floor(0.5)=0 and prints one. Only the step at complete-1 prints the
	 * elapsed time and ends the line.
	 */
	private void printProgressBar(int progress, int complete, int sizeProgressBar) {
		if (progress == 0) {
			startProgressBar = LocalDateTime.now();
			for (int i = 0; i < sizeProgressBar; i++) {
				System.out.print("_");
			}
			System.out.println(" T-"+startProgressBar.format(formatter));
		}
		for (int i = 0; i < Math.floor((progress + 1) / (double) (complete - 1) * sizeProgressBar) / sizeProgressBar
				- Math.floor(progress / (double) (complete - 1) * sizeProgressBar) / sizeProgressBar; i++) {
			System.out.print("#");
		}
		if (progress == complete - 1) {
			System.out.println(
					" D-" + getFormatedDuration(Duration.between(startProgressBar, LocalDateTime.now()))
							+ "\n");
		}
	}
	
	/**
	 * Maps an index to iNNNN.png, four digits with leading zeros, in INPUT when it is a directory
	 * or else in INPUT's parent; for a bare file name the parent is null and the File resolves
	 * against the working directory, the same place ffmpeg writes when extracting.
	 */
	private File getInputFile(int imageIndex) {
		return new File(INPUT.isDirectory() ? INPUT: INPUT.getParentFile(), "i" + String.format("%04d", imageIndex) + ".png");
	}
	public BufferedImage getInputImage(int imageIndex) throws IOException {
		return ImageIO.read(getInputFile(imageIndex));
	}
	/**
	 * Scans downward from 9999 and returns the highest index whose input image exists, so gaps in
	 * the sequence are ignored; returns -1 when none exists.
	 */
	private int getEndFrame() {
    	for(int i=9999;i>=0;i--) {
    		if (getInputFile(i).exists()) return i;
    	}
    	return -1;
	}

	/**
	 * Removes iNNNN.png or oNNNN.png for indices 0 to 9998, counting successes and warning for
	 * each file that exists but cannot be deleted. It runs before extraction and before the moves,
	 * so images left by a longer earlier run do not join this run's sequence, and again at the end
	 * unless kept.
	 */
	private void deleteImageFiles(boolean input) {
		System.out.println("Delete " + (input ? "input" : "output") + " image files...");
		int deleted = 0;
		for (int i = 0; i < 9999; i++) {
			printProgressBar(i, 9999, SIZE_PROGRESS_BAR);
			File file = input == IS_INPUT ? getInputFile(i) : getOutputFile(i);
			if (file.exists()) {
				if (file.delete())
					deleted++;
				else
					System.out.println("Warning: " + file.getPath() + " not deleted sucessfully");
			}
		}
		if (deleted > 0) {
			System.out.println(deleted + " previously generated " + (input ? "input" : "output") + " image files deleted sucessfully");
		}
	}
	/**
	 * Fills voxels by sampling number_frames input images spread evenly from start_input_frame to
	 * end_input_frame, and resamples the crop rectangle to SIZE_X by SIZE_Y by taking the pixel at
	 * the truncated position.
	 */
	private void createVoxels(int start_input_frame, int end_input_frame, int number_frames, double crop_x, double crop_y, double crop_w, double crop_h) throws IOException {
		System.out.println("createVoxels: start_input_frame = " + start_input_frame + ", end_input_frame = "
				+ end_input_frame + ", number_frames = " + number_frames + ", crop_x = " + crop_x + ", crop_y = "
				+ crop_y + ", crop_w = " + crop_w + ", crop_h = " + crop_h + "...");
		for (int frame = 0; frame < number_frames; frame++) {
			printProgressBar(frame, number_frames, SIZE_PROGRESS_BAR);
			// Integer division picks the source image: for start 1, end 300 and 100 frames, frame
			// 1 reads image 1+299/99 = 4 and frame 99 reads image 300. number_frames must be at
			// least 2 here.
			BufferedImage image = getInputImage(start_input_frame + frame * (end_input_frame - start_input_frame) / (number_frames - 1));
			for (int x = 0; x < SIZE_X; x++)
				for (int y = 0; y < SIZE_Y; y++) {
					// Maps 0..SIZE_X-1 onto crop_x..crop_x+crop_w-1; for example crop_w 1920 and
					// SIZE_X 960 send x=959 to pixel 1919, so the last column of the crop is
					// included. The crop must lie inside the image.
					int pixel = image.getRGB((int) (crop_x + x * (crop_w - 1) / (SIZE_X - 1)),
							(int) (crop_y + y * (crop_h - 1) / (SIZE_Y - 1)));
					// channels are stored as signed bytes shifted by -128
					voxels[0][frame][x][y] = (byte) (((pixel >> 16) & 0xff) - 128); // red
					voxels[1][frame][x][y] = (byte) (((pixel >> 8) & 0xff) - 128); // green
					voxels[2][frame][x][y] = (byte) ((pixel & 0xff) - 128); // blue
				}
		}
	}
	/**
	 * Copies one voxel into an image without interpolation, undoing the -128 shift so each channel
	 * is back in 0..255 before packing as 0xRRGGBB.
	 */
	private void setPixel(BufferedImage image, int frame, int x, int y) {
		int r = (voxels[0][frame][x][y] + 128),
				g = (voxels[1][frame][x][y] + 128),
				b = (voxels[2][frame][x][y] + 128);
		int color = (r << 16) | (g << 8) | b;
		image.setRGB(x, y, color);
	}
	/**
	 * Builds an image whose column x comes from an integer frame interpolated from frameA at the
	 * left edge to frameB at the right; moveLinear passes the same frame twice, which yields that
	 * input frame at cube resolution.
	 */
	private BufferedImage getDiagonalImage(int frameA, int frameB) {
		BufferedImage outputImage = new BufferedImage(SIZE_X, SIZE_Y, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < SIZE_X; x++) {
			int frame = x * (frameB - frameA) / (SIZE_X - 1) + frameA;
			for (int y = 0; y < SIZE_Y; y++) {
				setPixel(outputImage, frame, x, y);
			}
		}
		return outputImage;
	}
	// trilinear interpolation of one channel between the 8 voxels surrounding the given position
	private double getInterpolatedValue(int channel, int fIndex, int xIndex, int yIndex, double frameVoxel, double xVoxel, double yVoxel) {
        // Weights are the fractional parts of the position, so each index must be at least 0 and
        // below the last voxel on its axis, because the +1 neighbours are read. The frame axis is
        // blended first for the four x,y corners, then x, then y.
        double i1 = voxels[channel][fIndex][xIndex][yIndex] +
                (frameVoxel-fIndex) * (voxels[channel][fIndex+1][xIndex][yIndex]-voxels[channel][fIndex][xIndex][yIndex]);
        double i2 = voxels[channel][fIndex][xIndex+1][yIndex] +
                (frameVoxel-fIndex) * (voxels[channel][fIndex+1][xIndex+1][yIndex]-voxels[channel][fIndex][xIndex+1][yIndex]);
        double i3 = voxels[channel][fIndex][xIndex][yIndex+1] +
                (frameVoxel-fIndex) * (voxels[channel][fIndex+1][xIndex][yIndex+1]-voxels[channel][fIndex][xIndex][yIndex+1]);
        double i4 = voxels[channel][fIndex][xIndex+1][yIndex+1] +
                (frameVoxel-fIndex) * (voxels[channel][fIndex+1][xIndex+1][yIndex+1]-voxels[channel][fIndex][xIndex+1][yIndex+1]);
        double i5 = i1 + (xVoxel - xIndex) * (i2-i1);
        double i6 = i3 + (xVoxel - xIndex) * (i4-i3);
        return i5 + (yVoxel - yIndex) * (i6-i5);
    }
    /**
     * Samples the cube at a fractional position and writes the result at (xImage, yImage). Indices
     * are clamped to SIZE-2 so the +1 neighbour exists; a position on the last voxel, such as
     * xVoxel = SIZE_X-1, then gets index SIZE_X-2 with weight 1 and still returns the last voxel.
     * Each axis needs at least two voxels.
     */
    private void setPixel(BufferedImage image, double frameVoxel, double xVoxel, double yVoxel, int xImage, int yImage) {
        int fIndex = (int)frameVoxel;
        if (fIndex >= SIZE_F - 1) fIndex = SIZE_F-2;
        int xIndex = (int)xVoxel;
        if (xIndex >= SIZE_X - 1) xIndex = SIZE_X-2;
        int yIndex = (int)yVoxel;
        if (yIndex >= SIZE_Y - 1) yIndex = SIZE_Y-2;
        // For positions inside the cube the interpolated value stays between its signed corner
        // values, so rounding and adding 128 gives 0..255.
        int r = (int)(Math.round(getInterpolatedValue(0, fIndex, xIndex, yIndex, frameVoxel, xVoxel, yVoxel)) + 128),
        	g = (int)(Math.round(getInterpolatedValue(1, fIndex, xIndex, yIndex, frameVoxel, xVoxel, yVoxel)) + 128),
        	b = (int)(Math.round(getInterpolatedValue(2, fIndex, xIndex, yIndex, frameVoxel, xVoxel, yVoxel)) + 128);
        int color = (r << 16) | (g << 8) | b;
        image.setRGB(xImage, yImage, color);
    }

	/**
	 * Cuts the cube with a plane that contains the y axis: output column x samples the straight
	 * line from (frameA, xA) to (frameB, xB) in the frame-x plane, while row y keeps its own y.
	 * For example frameA=0, frameB=SIZE_F-1 and xA=xB show one column of the scene over the whole
	 * time span, laid out left to right.
	 */
	private BufferedImage getRotationImage(double frameA, double xA, double frameB, double xB) {
		BufferedImage outputImage = new BufferedImage(SIZE_X, SIZE_Y, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < SIZE_X; x++) {
			double xVoxel = xA + (xB - xA) * x / (SIZE_X - 1),
					frameVoxel = frameA + (frameB - frameA) * x / (SIZE_X - 1);
			for (int y = 0; y < SIZE_Y; y++) {
				double yVoxel = y;
				setPixel(outputImage, frameVoxel, xVoxel, yVoxel, x, y);
			}
		}
		return outputImage;
	}

	/**
	 * Cuts the cube with a curved surface: each pixel's frame is (SIZE_F-1)*(base +
	 * (peak-base)/(d^power+1)), where d is the distance from the peak point in units of the zoom
	 * fractions of the image size. At the peak d is 0 and the pixel shows frame fraction
	 * frameCubePeak; at d=1 it is halfway between base and peak; far away it tends to
	 * frameCubeBase. A larger power gives a sharper edge.
	 */
	private BufferedImage getCurvedImage(double xCubePeak, double yCubePeak, double frameCubePeak,
										 double xCubeZoomPeak, double yCubeZoomPeak,  double power, double frameCubeBase) {
		BufferedImage outputImage = new BufferedImage(SIZE_X, SIZE_Y, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < SIZE_X; x++) {
			for (int y = 0; y < SIZE_Y; y++) {
				double frameVoxel = (SIZE_F-1)*(frameCubeBase + (frameCubePeak - frameCubeBase) / (Math.pow(
						Math.pow((x - xCubePeak*(SIZE_X-1))/(xCubeZoomPeak*(SIZE_X-1)), 2.0)
						+ Math.pow((y - yCubePeak*(SIZE_Y-1))/(yCubeZoomPeak*(SIZE_Y-1)), 2.0), power/2.0) +1.0));
				// x and y are passed as voxel coordinates, so only the frame is fractional.
				setPixel(outputImage, frameVoxel, x, y, x, y);
			}
		}
		return outputImage;
	}
	
	/**
	 * Same naming as getInputFile with an o prefix, in OUTPUT when it is a directory or else in
	 * OUTPUT's parent.
	 */
	private File getOutputFile(int i) {
		return new File(OUTPUT.isDirectory() ? OUTPUT: OUTPUT.getParentFile(), "o" + String.format("%04d", i) + ".png");
	}
	
	/**
	 * Spins the cutting plane once around the y axis through the cube centre over numberFrames
	 * images. Its ends lie on an ellipse with half-axes (SIZE_X-1)/2 and (SIZE_F-1)/2: angle 0
	 * gives xA=0, xB=SIZE_X-1 and both frames at the middle, which is the middle input frame;
	 * angle pi/2 gives a constant x with time running across the width. The angle stops short of
	 * 2pi, so a looped sequence does not show its first image twice.
	 */
	private void moveRotation(int numberFrames) throws IOException {
		System.out.println("Create rotation move: numberFrames = " + numberFrames + "...");
		for (int i = 0; i < numberFrames; i++) {
			printProgressBar(i, numberFrames, SIZE_PROGRESS_BAR);
			double angle = i*2*Math.PI/numberFrames,
					 xA = (SIZE_X-1)/2.0 - ((SIZE_X-1)/2.0)* Math.cos(angle), frameA = (SIZE_F-1)/2.0 - ((SIZE_F-1)/2.0)* Math.sin(angle),
					 xB = (SIZE_X-1)/2.0 + ((SIZE_X-1)/2.0)* Math.cos(angle), frameB = (SIZE_F-1)/2.0 + ((SIZE_F-1)/2.0)* Math.sin(angle);
			ImageIO.write(getRotationImage(frameA, xA, frameB, xB), "PNG", getOutputFile(indexImage++));
		}
	}

	/**
	 * Like moveRotation, but the plane's two ends travel along the edges of the cube's frame-x
	 * cross-section, so each slice spans the full width or the full depth.
	 */
	private void moveSquare(int number_frames_rotation) throws IOException {
		System.out.println("Create square rotation move: numberFrames = " + number_frames_rotation + "...");
		for (int i = 0; i < number_frames_rotation; i++) {
			printProgressBar(i, number_frames_rotation, SIZE_PROGRESS_BAR);
			double angle = i * 2.0 * Math.PI / number_frames_rotation;
			// The four angle ranges split [0, 2pi) without overlap, so each step writes exactly
			// one image. tan moves the slice ends along the cube's border instead of an ellipse:
			// angle 0 gives the middle frame, and pi/4 a diagonal from frame 0 to SIZE_F-1.
			if (angle < Math.PI/4 || angle >= 7*Math.PI/4) // first side of the square
			    ImageIO.write(getRotationImage((SIZE_F-1)/2.0*(1-Math.tan(angle)), 0, (SIZE_F-1)/2.0*(1+Math.tan(angle)), SIZE_X-1), "PNG", getOutputFile(indexImage++));
			if (angle >= Math.PI/4 && angle < 3*Math.PI/4) // second side of the square
			    ImageIO.write(getRotationImage(0, (SIZE_X-1)/2.0*(1-Math.tan(Math.PI/2-angle)), SIZE_F-1, (SIZE_X-1)/2.0*(1+Math.tan(Math.PI/2-angle))), "PNG", getOutputFile(indexImage++));
			if (angle >= 3*Math.PI/4 && angle < 5*Math.PI/4) // third side of the square
			    ImageIO.write(getRotationImage((SIZE_F-1)/2.0*(1-Math.tan(Math.PI-angle)), SIZE_X-1, (SIZE_F-1)/2.0*(1+Math.tan(Math.PI-angle)), 0), "PNG", getOutputFile(indexImage++));
			if (angle >= 5*Math.PI/4 && angle < 7*Math.PI/4) // fourth side of the square
			    ImageIO.write(getRotationImage(SIZE_F-1, (SIZE_X-1)/2.0*(1+Math.tan(3*Math.PI/2-angle)), 0, (SIZE_X-1)/2.0*(1-Math.tan(3*Math.PI/2-angle))), "PNG", getOutputFile(indexImage++));
		}
	}

	/**
	 * Rocks the moveRotation plane back and forth: the angle follows maxAngle*sin over one period,
	 * going 0, +maxAngle, 0, -maxAngle, so the plane stays near the middle frame.
	 */
	private void moveOscillation(int numberFrames, double maxAngle) throws IOException {
		System.out.println("Create oscillation move: numberFrames = " + numberFrames + ", maxAngle = " + maxAngle
				+ "...");
		for (int i = 0; i < numberFrames; i++) {
			printProgressBar(i, numberFrames, SIZE_PROGRESS_BAR);
			double angle = maxAngle * Math.sin(i * 2 * Math.PI / numberFrames),
					xA = (SIZE_X - 1) / 2.0 - ((SIZE_X - 1) / 2.0) * Math.cos(angle), frameA = (SIZE_F - 1) / 2.0 - ((SIZE_F - 1) / 2.0) * Math.sin(angle),
					xB = (SIZE_X - 1) / 2.0 + ((SIZE_X - 1) / 2.0) * Math.cos(angle), frameB = (SIZE_F - 1) / 2.0 + ((SIZE_F - 1) / 2.0) * Math.sin(angle);
			ImageIO.write(getRotationImage(frameA, xA, frameB, xB), "PNG", getOutputFile(indexImage++));
		}
	}

	/**
	 * Moves the peak of getCurvedImage around a loop: with alpha = 2*pi*i/numberFrames, the x and
	 * y peak fractions follow cos(alpha) and the frame peak follows sin(alpha), while the base
	 * stays at frameCubeCenter. Positions and radii are fractions of the cube size; with the
	 * defaults the peak circles the centre by a quarter of the width and a quarter of the depth.
	 */
	private void moveCurved(int numberFrames, double xCubeCenter, double yCubeCenter, double frameCubeCenter,
							double xCubeRadius, double yCubeRadius, double frameCubeRadius,
							double xCubeZoomPeak, double yCubeZoomPeak, double power) throws IOException {
		System.out.println("Create curved move: numberFrames = " + numberFrames +
				", xCenter = " + xCubeCenter + ", yCenter = " + yCubeCenter + ", frameCenter = " + frameCubeCenter +
				", xRadius = " + xCubeRadius + ", yRadius = " + yCubeRadius + ", frameRadius = " + frameCubeRadius +
				", xZoomPeak " + xCubeZoomPeak + ", yZoomPeak = " + yCubeZoomPeak +
				", power = " + power + "...");
		for (int i = 0; i < numberFrames; i++) {
			printProgressBar(i, numberFrames, SIZE_PROGRESS_BAR);
		     double alpha = i * 2 * Math.PI / numberFrames;
			ImageIO.write(getCurvedImage(xCubeCenter+xCubeRadius* Math.cos(alpha), yCubeCenter+yCubeRadius* Math.cos(alpha),
						frameCubeCenter + frameCubeRadius* Math.sin(alpha),
						xCubeZoomPeak, yCubeZoomPeak, power, frameCubeCenter),
					"PNG", getOutputFile(indexImage++));
		}
	}

	private void moveLinear(int numberFrames, double cubeFrameStart, double cubeFrameEnd) throws IOException {
		System.out.println("Create linear move: numberFrames = " + numberFrames + ", cubeFrameStart = " + cubeFrameStart + ", cubeFrameEnd = " + cubeFrameEnd + "...");
		for (int i = 0; i < numberFrames; i++) {
			printProgressBar(i, numberFrames, SIZE_PROGRESS_BAR);
			// Steps through the cube from fraction cubeFrameStart to cubeFrameEnd, truncating to
			// whole frames; with SIZE_F 600, 0 to 1 and 601 images, image 600 reads frame 599 and
			// image 1 reads frame 0, so neighbouring images may repeat a frame.
			int frame = (int) ((SIZE_F - 1) * cubeFrameStart + i * (SIZE_F - 1) * (cubeFrameEnd - cubeFrameStart) / (numberFrames - 1));
			ImageIO.write(getDiagonalImage(frame, frame), "PNG", getOutputFile(indexImage++));
		}
	}
	/**
	 * Makes about one image per cube frame crossed: for SIZE_F 600 and 0.25 to 0.75 it makes 301
	 * images.
	 */
	private void moveLinear(double cubeFrameStart, double cubeFrameEnd) throws IOException {
		moveLinear((int)Math.abs( SIZE_F*(cubeFrameEnd - cubeFrameStart))+1, cubeFrameStart, cubeFrameEnd);
	}
	
	/**
	 * Runs ffmpeg from FFMPEG_DIRECTORY either to split INPUT into iNNNN.png files beside it, or
	 * to encode the oNNNN.png files beside OUTPUT into OUTPUT, which is deleted first so ffmpeg
	 * does not meet an existing file. Returns true only when the process exits with status 0; any
	 * exception is printed and gives false.
	 */
	public final boolean launchFfmpeg(boolean input) {
		try {
			String execString = new File(FFMPEG_DIRECTORY, "ffmpeg").getCanonicalPath();
			ProcessBuilder pb;
			if (input == IS_INPUT)
		    	pb = new ProcessBuilder(execString, "-i", INPUT.getPath(), INPUT.getCanonicalFile().getParent()+File.separator+"i%04d.png");
		    else {
		    	if (OUTPUT.exists()) {
		    		if (OUTPUT.delete())
		    			System.out.println(OUTPUT.getPath() + " was sucessfully deleted");
		    		else
		    			System.out.println(OUTPUT.getPath() + "was not sucessfully deleted");				
		    	}
		    	else
		    		System.out.println(OUTPUT.getPath() + " do not exist, no delete necesary");
		    	// -crf 30 sets the x264 quality level, where higher values give smaller files of
		    	// lower quality.
		    	pb = new ProcessBuilder(execString, "-i", OUTPUT.getCanonicalFile().getParent()+File.separator+"o%04d.png", "-c:v", "libx264", "-crf", "30", "-pix_fmt", "yuv420p", OUTPUT.getPath());
		    }
	        // Merging stderr into stdout lets one reader drain all ffmpeg output; reading it to
	        // the end before waitFor keeps a full pipe from stalling the process. With the merge,
	        // the error stream read below yields no lines.
	        pb.redirectErrorStream(true);
	        Process process = pb.start();
	        BufferedReader bri = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        BufferedReader bre = new BufferedReader(new InputStreamReader(process.getErrorStream()));
	        String line;
	        while ((line = bri.readLine()) != null) {
	          System.out.println(line);
	        }
	        bri.close();
	        while ((line = bre.readLine()) != null) {
	          System.err.println(line);
	        }
	        bre.close();
	        return process.waitFor() == 0;
		}
		catch(Exception e) {System.err.println(e); return false;}
	}

	/**
	 * Runs the whole program in steps, each using state set by the earlier ones; an early return,
	 * or an IOException caught at the end, stops the run with a message.
	 */
	public Twist(String args[]) {
		// -input is mandatory; without it nothing else runs.
		String argument = getArgument(args, "-input", "-i");
		if (argument.isEmpty()) {
			System.err.println(
					"Error: no -input parameter defined, which is mandatory. Refer to http://twist-docs.example/test/Twist for parameters list.");
			return;
		}
		else
			INPUT = new File(argument);
		
		// Without -output, a file input gives NAME.twisted.mp4 in the working directory, and a
		// directory input keeps the default twisted.mp4.
		argument = getArgument(args, "-output", "-o");
		if (argument.isEmpty()) {
			if(!INPUT.isDirectory())
				OUTPUT = new File(INPUT.getName()+".twisted.mp4");
			System.out.println("Warning: no -output parameter defined, then forced -output " + OUTPUT.getPath());
		}
		else
			OUTPUT = new File(argument);

		argument = getArgument(args, "-ffmpeg", "-ff");
		if (!argument.isEmpty())
			FFMPEG_DIRECTORY = new File(argument);
		
		try {
			System.out.println("Twisted time: ffmpegDirectory=" + FFMPEG_DIRECTORY.getCanonicalPath() + ", INPUT="+ INPUT.getCanonicalPath() +", OUTPUT="+ OUTPUT.getCanonicalPath());
		}catch(IOException e) {e.printStackTrace();}
		
		// -keep alone keeps both sets; -keep input or -keep output keeps one. Only the first
		// ':'-separated value is read, so -keep input:output keeps only the input images and
		// prints a warning.
		if (hasParameter(args, "-keep", "-k")) {
			String[] keep = getArguments(args, "-keep", "-k", ":");
			if (keep.length == 0) {
				KEEP_INPUT = true;
				KEEP_OUTPUT = true;
			}
			if (keep.length >= 1) {
				if (keep[0].equals("input"))
					KEEP_INPUT = true;
				else if (keep[0].equals("output"))
					KEEP_OUTPUT = true;
				else
					System.out.println("Warning: unexpected argument for keep \""+keep[0]+"\"");
			}
			if (keep.length >= 2) {
				System.out.println("Warning: unexpected number of arguments for keep parameter.");
			}
		}
		
		// A directory input is taken as already holding iNNNN.png frames; a video input is first
		// cleared of old frames and then split by ffmpeg, whose result is not read here, so a
		// failed split shows when image 1 is read below.
		if (!INPUT.isDirectory()){
			deleteImageFiles(IS_INPUT); // deleting
			launchFfmpeg(IS_INPUT); // extracting video to i image files into inputDirectory
		}
		
		// Image 1 gives the full frame size used for the default crop; if it cannot be read, the
		// run stops.
		BufferedImage firstImage = null; try {
			firstImage = getInputImage(1);
        } catch (IOException e) {System.err.println(e);return;}
		
		// -crop x:y:w:h in source pixels; width and height default to the rest of the image right
		// of x and below y.
		String[] crop = getArguments(args, "-crop", "-c", ":");
		int crop_x=0, crop_y=0;
		if (crop.length >= 1) crop_x = Integer.parseInt(crop[0]);
		if (crop.length >= 2) crop_y = Integer.parseInt(crop[1]);
		int crop_w=firstImage.getWidth()-crop_x, crop_h=firstImage.getHeight()-crop_y;
		if (crop.length >= 3) crop_w = Integer.parseInt(crop[2]);
		if (crop.length >= 4) crop_h = Integer.parseInt(crop[3]);
		if (crop.length >= 5) System.out.println("Warning: +"+crop.length+" is an unexpected number of arguments for parameter -crop");
		SIZE_X = crop_w; SIZE_Y = crop_h;
		
		String[] definition = getArguments(args, "-definition", "-d", ":");
		// One value sets the height and derives the width from the crop's aspect ratio, truncated:
		// a 1920x1080 crop with -definition 480 gives 480*1920/1080 = 853.33, so 853. Two values
		// set both.
		if (definition.length == 1) {
			double factor = SIZE_X / (double)SIZE_Y;
			SIZE_Y = Integer.parseInt(definition[0]);
			SIZE_X = (int)(factor*SIZE_Y);
		}
		else if (definition.length == 2) {
			SIZE_X = Integer.parseInt(definition[0]);
			SIZE_Y = Integer.parseInt(definition[1]);
		}
		else if (definition.length >= 3)
			System.out.println("Warning: unexpected number of arguments with -definition");
		// yuv420p halves chroma resolution, so the encoded width and height must be even; for
		// example 853 becomes 854. The message shows the value before the increment.
		if (SIZE_X%2 == 1) { System.out.println("Warning: defined or computed SIZE_X = "+(SIZE_X++)+", which is odd and incompatible with ffmpeg; as a consequence, +1 will be applied."); }
		if (SIZE_Y%2 == 1) { System.out.println("Warning: defined or computed SIZE_Y = "+(SIZE_Y++)+", which is odd and incompatible with ffmpeg; as a consequence, +1 will be applied."); }
		
		// -frames count:start:end. A missing end means the highest existing input image, a missing
		// count means every image from start to end, and count is capped at SIZE_F_MAX; for
		// example 1500 extracted frames become 1120 evenly spaced ones.
		String[] frames = getArguments(args, "-frames", "-f", ":");
		int start_input_frame=1, end_input_frame=-1, number_frames=-1; // -1: computed below
		if (frames.length >= 1) {number_frames = Integer.parseInt(frames[0]);}
		if (frames.length >= 2) start_input_frame = Integer.parseInt(frames[1]);
		if (frames.length >= 3) end_input_frame = Integer.parseInt(frames[2]);
		if (frames.length >= 4) System.out.println("Warning: "+frames.length+" is an unexpected number of arguments for parameter -frames");
		
		if (end_input_frame==-1) end_input_frame = getEndFrame();
		if (number_frames==-1) number_frames = end_input_frame - start_input_frame + 1;
		if (number_frames > SIZE_F_MAX) {
			System.out.println("number frames = "+number_frames+" too big, "+SIZE_F_MAX+" applied.");
			number_frames = SIZE_F_MAX;
		}
		SIZE_F = number_frames;

		// The printed size is in decimal megabytes: 854x480 with 600 frames needs 854*480*600*3 =
		// 737,856,000 bytes, about 738 MB. Allocation happens only after every size is final.
		System.out.println("[SIZE_X,SIZE_Y,SIZE_F] = ["+SIZE_X+","+SIZE_Y+","+SIZE_F+"], then let's allocate memory for voxels array with size = "+
					  SIZE_X+"*"+SIZE_Y+"*"+SIZE_F+"*3 bytes = "+Math.round(SIZE_X*SIZE_Y*SIZE_F*3.0/1000000.0)+" MB...");
		voxels = new byte[3][SIZE_F][SIZE_X][SIZE_Y];
		System.out.println("Succeeded!");
		
		// create voxels
		// -----------------------------------------------------------------------
		try{
			createVoxels(start_input_frame, end_input_frame, number_frames, crop_x, crop_y, crop_w, crop_h);
			
			// delete previously generated output files
			deleteImageFiles(IS_OUTPUT);
			
			// -move takes moves separated by '~', each a name or letter followed by ':'-separated
			// values, such as rotation:500~linear:0:1; they run in order and append to the same
			// oNNNN.png sequence.
			String[] move = getArguments(args, "-move", "-m", "~");
			if(move.length == 0) {
				System.out.println("Warning: no '-move' parameter defined, rotation animation applied");
				moveRotation(1000);
			}
			for(int i=0;i<move.length;i++) {
				String[] moveArguments = move[i].split(":");
				if(moveArguments.length == 0) {
					System.out.println("Warning: parameters expected for -move, rotation animation applied");
					moveRotation(1000);
				}
				if(moveArguments.length >= 1) {
					if(moveArguments[0].equals("linear") || moveArguments[0].equals("l")) {
						// linear alone spans the whole cube; one value sets the end fraction, and
						// two set start and end.
						double cubeFrameStart = 0, cubeFrameEnd = 1;
						if(moveArguments.length == 2)
							cubeFrameEnd = Double.parseDouble(moveArguments[1]);
						if(moveArguments.length >= 3) {
							cubeFrameStart = Double.parseDouble(moveArguments[1]);
							cubeFrameEnd = Double.parseDouble(moveArguments[2]);
						}
						if(moveArguments.length >= 4)
							System.out.println("Warning: "+moveArguments.length+" is an unxpected number of subarguments for argument -move linear");
						moveLinear(cubeFrameStart, cubeFrameEnd);
					} else if(moveArguments[0].equals("rotation") || moveArguments[0].equals("r")) {
						int framesNumber = 1000;
						if(moveArguments.length >= 2) framesNumber = Integer.parseInt(moveArguments[1]);
						if(moveArguments.length >= 3) System.out.println("Warning: "+moveArguments.length+" is an unxpected number of subarguments for argument -move rotation");
						moveRotation(framesNumber);
					} else if(moveArguments[0].equals("oscillation") || moveArguments[0].equals("o")) {
						int framesNumber = 1000; double maxAngle = Math.PI / 8;
						if(moveArguments.length >= 2) framesNumber = Integer.parseInt(moveArguments[1]);
						if(moveArguments.length >= 3) maxAngle = Double.parseDouble(moveArguments[2]);
						if(moveArguments.length >= 4) System.out.println("Warning: "+moveArguments.length+" is an unxpected number of subarguments for argument -move oscillation");
						moveOscillation(framesNumber, maxAngle);
					} else if(moveArguments[0].equals("curved") || moveArguments[0].equals("c")) {
						// Curved values, in order: count, x, y and frame centres, x, y and frame
						// radii, x and y zoom widths, then power; all but count and power are
						// fractions of the cube size.
						int framesNumber = 1000; double xCubeCenter = 0.5, yCubeCenter = 0.5, frameCubeCenter = 0.5, xCubeRadius = 0.25, yCubeRadius = 0, fCubeRadius = 0.25, xCubeZoomPeak = 0.17, yCubeZoomPeak = 0.17, power = 6;
						if(moveArguments.length >= 2) framesNumber = Integer.parseInt(moveArguments[1]);
						if(moveArguments.length >= 3) xCubeCenter = Double.parseDouble(moveArguments[2]);
						if(moveArguments.length >= 4) yCubeCenter = Double.parseDouble(moveArguments[3]);
						if(moveArguments.length >= 5) frameCubeCenter = Double.parseDouble(moveArguments[4]);
						if(moveArguments.length >= 6) xCubeRadius = Double.parseDouble(moveArguments[5]);
						if(moveArguments.length >= 7) yCubeRadius = Double.parseDouble(moveArguments[6]);
						if(moveArguments.length >= 8) fCubeRadius = Double.parseDouble(moveArguments[7]);
						if(moveArguments.length >= 9) xCubeZoomPeak = Double.parseDouble(moveArguments[8]);
						if(moveArguments.length >= 10) yCubeZoomPeak = Double.parseDouble(moveArguments[9]);
						if(moveArguments.length >= 11) power = Double.parseDouble(moveArguments[10]);
						if(moveArguments.length >= 12) System.out.println("Warning: "+moveArguments.length+" is an unxpected number of subarguments for argument -move  curved");
						moveCurved(framesNumber, xCubeCenter, yCubeCenter, frameCubeCenter, xCubeRadius, yCubeRadius, fCubeRadius, xCubeZoomPeak, yCubeZoomPeak, power);
					} else if(moveArguments[0].equals("square") || moveArguments[0].equals("s")) {
						int framesNumber = 1000;
						if(moveArguments.length >= 2) framesNumber = Integer.parseInt(moveArguments[1]);
						if(moveArguments.length >= 3) System.out.println("Warning: "+moveArguments.length+" is an unxpected number of subarguments for argument -move  square");
						moveSquare(framesNumber);
					} else
						System.out.println("Warning: unexpected parameter '"+moveArguments[0]+"' for -move");
				} else
					System.out.println("Warning: unexpected number of arguments for -move");
			}
			
			// Encoding happens only for a file output. A failed encode throws to the catch below,
			// which skips the deletions, so the images remain.
			if (!OUTPUT.isDirectory() && !launchFfmpeg(IS_OUTPUT))
				throw new IOException("Error: ffmpeg did not encode " + OUTPUT.getPath() + ", image files kept.");
			
			if (!KEEP_INPUT)
				deleteImageFiles(IS_INPUT);
			// A directory output holds the final images, so they are not deleted there.
			if (!KEEP_OUTPUT) {
				if (OUTPUT.isDirectory())
					System.out.println("Warning: parameter \"-keep output\" forced because no output file name was given as -output parameter.");
				else
					deleteImageFiles(IS_OUTPUT);
			}
			
			System.out.println("Video twisted in "+ getFormatedDuration(Duration.between(startTwist, LocalDateTime.now())));
		}catch(IOException e) {System.err.println(e.getMessage());}
	}
}
