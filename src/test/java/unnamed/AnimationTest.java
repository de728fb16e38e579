/*
 * Tests Animation against .a2 data built in memory and against the shipped files. build writes a
 * small .a2 stream of two one-pixel clips and its sequences, then loads it with one red and one
 * blue 1x1 image. drawn paints onto a 12x1 image and reads back one pixel, so its colour shows
 * which clip was drawn and where. The last test loads real animations from the pak and the jar and
 * draws every sequence. setUp initialises Emulator once before any test runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** .a2 sequences, frame timing, flipping, and the shipped .a2 files. */
public class AnimationTest {
	static final int RED = 0xFF0000, BLUE = 0x0000FF;

	@BeforeClass
	public static void setUp() throws Exception {
		Emulator.init();
	}

	/** width 10; sprite 0 = 1x1 clip of image 0 at (1,0), sprite 1 = the same of image 1; seqs = {frameId, duration, offset} steps. */
	static Animation build(int[][][] seqs) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(10);
		// Number of clips that follow, each written as eight shorts.
		out.writeShort(2);
		for (int i = 0; i < 2; i++) {
			// The two clips differ only in the second short, i, so clip i paints the colour of
			// image i.
			int[] clip = { 1, i, 0, 0, 1, 1, 1, 0 };
			for (int j = 0; j < clip.length; j++) {
				out.writeShort(clip[j]);
			}
		}
		// Sequence count, then for each sequence its step count and three shorts per step in
		// frameId, duration, offset order.
		out.writeShort(seqs.length);
		for (int i = 0; i < seqs.length; i++) {
			out.writeShort(seqs[i].length);
			for (int j = 0; j < seqs[i].length; j++) {
				for (int k = 0; k < 3; k++) {
					out.writeShort(seqs[i][j][k]);
				}
			}
		}
		return Animation.load(bytes.toByteArray(), new Image[] { plain(RED), plain(BLUE) });
	}

	static Image plain(int rgb) {
		Image img = Image.createImage(1, 1);
		Graphics g = img.getGraphics();
		g.setColor(rgb);
		g.fillRect(0, 0, 1, 1);
		return img;
	}

	/** Draws seq at tick time (or still, if time < 0) at anchor (4,0) and returns the colour at x. */
	static int drawn(Animation a, int seq, int time, boolean flip, int x) {
		Image target = Image.createImage(12, 1);
		Graphics g = target.getGraphics();
		if (time < 0) {
			a.draw(g, seq, 4, 0, flip);
		} else {
			a.draw(g, seq, time, 4, 0, flip);
		}
		int[] rgb = new int[1];
		target.getRGB(rgb, 0, 1, x, 0, 1, 1);
		// Masking drops the alpha byte so the result compares equal to the plain RGB constants.
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void sequencesAreReadInFileOrderWithTheirTotalDuration() throws Exception {
		Animation a = build(new int[][][] { { { 0, 4, 0 } }, { { 1, 3, 2 }, { 0, 5, -1 } } });
		assertEquals(10, a.width);
		assertEquals(2, a.sequences.length);
		Animation.Seq s = a.sequences[1];
		assertEquals(2, s.count);
		assertEquals(1, s.frameIds[0]);
		assertEquals(5, s.durations[1]);
		assertEquals(-1, s.offsets[1]);
		// The sequence's duration is the sum of its step durations, 3 + 5 = 8.
		assertEquals(8, s.duration);
	}

	@Test
	public void timedDrawShowsTheStepOfTheTickAndLoopsWhileStillDrawShowsTheFirst() throws Exception {
		Animation a = build(new int[][][] { { { 1, 3, 0 }, { 0, 5, 0 } } });
		// Frame 1 (blue) covers ticks 0 to 2 and frame 0 (red) covers ticks 3 to 7. Tick 8 equals
		// the total of 8 and wraps to tick 0, blue again. Time -1 takes the still draw, which
		// shows the first step.
		assertEquals(BLUE, drawn(a, 0, 2, false, 5));
		assertEquals(RED, drawn(a, 0, 3, false, 5));
		assertEquals(RED, drawn(a, 0, 7, false, 5));
		assertEquals(BLUE, drawn(a, 0, 8, false, 5));
		assertEquals(BLUE, drawn(a, 0, -1, false, 5));
	}

	@Test
	public void flipMirrorsClipAndStepOffsetAroundTheAnchor() throws Exception {
		Animation a = build(new int[][][] { { { 0, 1, 2 } } });
		// anchor 4, offset 2, clip dx 1, width 1: x 7 plain, 4 - 2 - 1 - 1 = 0 flipped
		assertEquals(RED, drawn(a, 0, 0, false, 7));
		assertEquals(RED, drawn(a, 0, 0, true, 0));
	}

	@Test
	public void shippedAnimationsHoldTheSequencesTheirCallersDrawInsideTheirImages() throws Exception {
		ResourceLoader pak = new ResourceLoader("/res.pak");
		String[] pakNames = { "biaoti", "e_q", "head_1", "head_2", "head_3" };
		// The minimum sequence count each pak animation must hold.
		int[] pakSeqs = { 18, 1, 1, 1, 1 };
		for (int i = 0; i < pakNames.length; i++) {
			Image img = pak.loadImage("/" + pakNames[i] + ".png");
			// The same image fills three slots, so any image index up to 2 that a clip names
			// resolves to a loaded image.
			check(pakNames[i], Animation.load(pak.loadData("/" + pakNames[i] + ".a2"), new Image[] { img, img, img }), pakSeqs[i]);
		}
		// first image only (a MIDlet-less emulator loads no jar image by path)
		String[] jarNames = { "face", "shenqi", "eff_qun", "bianhua1", "bianhua2", "bianhua3", "si", "n_fjian", "n_fshan", "n_fhua", "n_fqin", "n_fjing", "hero0", "hero1", "npc", "guai", "jn", "sq", "jl" };
		String[] firstImages = { "biaoqing", "shenqi", "zhongdupaopao", "xiaodongwu", "xiaodongwu", "xiaodongwu", "yan", "e_jian", "e_shan", "e_hehua", "e_qin", "e_jing", "hero0", "hero1", "npc", "guai", "jn", "sq", "jl" };
		// The minimum sequence count for each jar animation, matched by position with jarNames and
		// firstImages.
		int[] jarSeqs = { 1, 5, 9, 1, 1, 1, 2, 8, 8, 8, 8, 8, 8, 8, 8, 8, 6, 1, 1 };
		for (int i = 0; i < jarNames.length; i++) {
			Image img = Image.createImage(AnimationTest.class.getResourceAsStream("/action/" + firstImages[i] + ".png"));
			check(jarNames[i], Animation.load("/action/" + jarNames[i] + ".a2", new Image[] { img }), jarSeqs[i]);
		}
	}

	private static void check(String name, Animation a, int seqs) {
		assertNotNull(name, a);
		// Extra sequences pass; only fewer than the expected count fails.
		assertTrue(name, a.sequences.length >= seqs);
		Graphics g = Image.createImage(240, 320).getGraphics();
		for (int i = 0; i < a.sequences.length; i++) {
			// A zero duration would leave no tick to draw, so every sequence must last at least
			// one tick.
			assertTrue(name, a.sequences[i].duration > 0);
			// Each sequence is drawn at its last tick, flipped on even indices so both mirror
			// paths run. The test only requires that no exception is thrown.
			a.draw(g, i, a.sequences[i].duration - 1, 120, 160, i % 2 == 0);
		}
	}
}
