/*
 * Animation data read from an .a2 file, drawn with the images the caller hands over with it.
 * sprites are the drawable frames, each made of clips of those images; sequences are lists of
 * sprite ids, each id with a duration in ticks and an x offset per step. Actors use sequence
 * (mode << 2) + dir. A flipped draw mirrors every clip and offset around the anchor x.
 *
 * .a2 layout (big-endian, every number a DataInputStream short):
 *   width
 *   spriteCount, then per sprite: clipCount, then per clip: image, sx, sy, w, h, dx, dy
 *   seqCount, then per sequence: count, then per step: frameId, duration, offset
 * A clip is the region (sx, sy, w, h) of images[image], drawn with its top-left at anchor + (dx, dy).
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {
	/** One sequence: count steps, each showing sprites[frameIds[i]] for durations[i] ticks. */
	public static class Seq {
		public int count;
		public int[] frameIds;
		public int[] durations;
		public int[] offsets;
		/** total ticks of all steps, the loop length of a timed draw */
		public int duration;
	}

	/** One drawable frame: clips of the animation's images. */
	public static class Frame {
		public Image[] images;
		public int[] clips;	// 7 values per clip: image, sx, sy, w, h, dx, dy

		public void draw(Graphics g, int x, int y, boolean flip) {
			for (int i = 0; i < clips.length; i += 7) {
				int w = clips[i + 3];
				if (flip) {
					g.drawRegion(images[clips[i]], clips[i + 1], clips[i + 2], w, clips[i + 4], javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x - clips[i + 5] - w, y + clips[i + 6], Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawRegion(images[clips[i]], clips[i + 1], clips[i + 2], w, clips[i + 4], javax.microedition.lcdui.game.Sprite.TRANS_NONE, x + clips[i + 5], y + clips[i + 6], Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	public Seq[] sequences;
	public Frame[] sprites;
	public int width;

	/** Reads a2Path and the images at imagePaths from the jar. */
	public static Animation load(String a2Path, String[] imagePaths) {
		Image[] images = new Image[imagePaths.length];
		for (int i = 0; i < images.length; i++) {
			images[i] = ErrorLogger.loadImage(imagePaths[i]);
		}
		return load(a2Path, images);
	}

	/** Reads a2Path from the jar; null if it cannot be read. */
	public static Animation load(String a2Path, Image[] images) {
		try {
			InputStream in = Animation.class.getResourceAsStream(a2Path);
			if (in == null) {
				return null;
			}
			try {
				return read(new DataInputStream(in), images);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** Reads .a2 data (from the pak); null if it cannot be read. */
	public static Animation load(byte[] data, Image[] images) {
		if (data == null) {
			return null;
		}
		try {
			return read(new DataInputStream(new ByteArrayInputStream(data)), images);
		} catch (Exception e) {
			return null;
		}
	}

	private static Animation read(DataInputStream in, Image[] images) throws java.io.IOException {
		Animation a = new Animation();
		a.width = in.readShort();
		a.sprites = new Frame[in.readShort()];
		for (int i = 0; i < a.sprites.length; i++) {
			Frame f = new Frame();
			f.images = images;
			f.clips = new int[in.readShort() * 7];
			for (int j = 0; j < f.clips.length; j++) {
				f.clips[j] = in.readShort();
			}
			a.sprites[i] = f;
		}
		a.sequences = new Seq[in.readShort()];
		for (int i = 0; i < a.sequences.length; i++) {
			Seq s = new Seq();
			s.count = in.readShort();
			s.frameIds = new int[s.count];
			s.durations = new int[s.count];
			s.offsets = new int[s.count];
			for (int j = 0; j < s.count; j++) {
				s.frameIds[j] = in.readShort();
				s.durations[j] = in.readShort();
				s.offsets[j] = in.readShort();
				s.duration += s.durations[j];
			}
			a.sequences[i] = s;
		}
		return a;
	}

	/** Draws the first step of sequence seq. */
	public void draw(Graphics g, int seq, int x, int y, boolean flip) {
		drawStep(g, sequences[seq], 0, x, y, flip);
	}

	/** Draws the step of sequence seq that shows at tick time; the sequence loops every duration ticks. */
	public void draw(Graphics g, int seq, int time, int x, int y, boolean flip) {
		Seq s = sequences[seq];
		drawStep(g, s, stepAt(s, time), x, y, flip);
	}

	/** Index of the step showing at tick time (time taken modulo the total duration). */
	private static int stepAt(Seq s, int time) {
		if (s.duration <= 0) {
			return 0;
		}
		int t = time % s.duration;
		if (t < 0) {
			t += s.duration;
		}
		int i = 0;
		while (t >= s.durations[i]) {
			t -= s.durations[i];
			i++;
		}
		return i;
	}

	private void drawStep(Graphics g, Seq s, int i, int x, int y, boolean flip) {
		if (s.count == 0) {
			return;
		}
		sprites[s.frameIds[i]].draw(g, flip ? x - s.offsets[i] : x + s.offsets[i], y, flip);
	}
}
