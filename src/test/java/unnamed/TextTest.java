/*
 * Checks the text helpers on the big font, which setUp loads once before any test: token
 * splitting, width measurement that ignores colour tags, line wrapping that reopens an open tag on
 * each new line, and TextBlock's line count and drawing. The drawing test paints into an offscreen
 * image and reads pixels back through hasColour, which tolerates antialiased edges.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** StringUtil's split, width and wrap, and TextBlock's wrapping and colour tags, on /12.fn. */
public class TextTest {
	static StringUtil font;

	@BeforeClass
	public static void setUp() throws Exception {
		Emulator.init();
		// initFonts must run before bigFont is read, and Emulator.init must run before both.
		Dialog.initFonts();
		font = Dialog.bigFont;
	}

	@Test
	public void splitGivesNoTokenForAnEmptyStringOrATrailingSeparator() {
		assertEquals(0, StringUtil.split("", ';').length);
		// A trailing separator yields no final empty token, but an empty token between two
		// separators is kept: "1,,3," gives three tokens.
		assertArrayEquals(new String[] { "1", "", "3" }, StringUtil.split("1,,3,", ','));
	}

	@Test
	public void stringWidthSkipsColourTags() {
		assertEquals(font.stringWidth("\u5251\u7075"), font.stringWidth("<c=05e200,000000,1>\u5251</c>\u7075"));
	}

	@Test
	public void wrapBreaksAtTheWidthAndAtNewline() {
		// With room for three characters, four characters followed by a newline and one more give
		// three lines: the first three, the fourth alone, then the fifth.
		String[] lines = font.wrap("\u4e00\u4e8c\u4e09\u56db\n\u4e94", font.charWidth() * 3);
		assertArrayEquals(new String[] { "\u4e00\u4e8c\u4e09", "\u56db", "\u4e94" }, lines);
	}

	@Test
	public void wrapReopensATagThatIsOpenAtABreak() {
		// At one character per line, each tagged character gets its own opening and closing tag,
		// while the untagged third character stays plain.
		String[] lines = font.wrap("<c=ff0000,000000,0>\u4e00\u4e8c</c>\u4e09", font.charWidth());
		assertArrayEquals(new String[] { "<c=ff0000,000000,0>\u4e00</c>", "<c=ff0000,000000,0>\u4e8c</c>", "\u4e09" }, lines);
	}

	@Test
	public void textBlockCountsWrappedLines() {
		// Two characters per line: the first three characters take two lines and the text after
		// the newline takes a third.
		TextBlock block = new TextBlock("\u4e00\u4e8c\u4e09\n\u56db", font.charWidth() * 2, font, null, (byte) 1);
		assertEquals(3, block.getLineCount());
	}

	@Test
	public void textBlockDrawsTaggedTextInTheTagColourAndTheRestInItsStyle() {
		int cw = font.charWidth();
		Image img = Image.createImage(cw * 2, font.getHeight());
		Graphics g = img.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, cw * 2, font.getHeight());
		// The image is two characters wide: the left one is tagged red, and the right one falls
		// back to the green style.
		TextBlock block = new TextBlock("<c=ff0000,000000,0>\u56fd</c>\u56fd", cw * 2, font, new ColorStyle(0x00ff00, 0, (byte) 0), (byte) 1);
		block.draw(g, 0, 0);
		assertTrue(hasColour(img, 0, cw, 0xff0000));
		assertTrue(!hasColour(img, 0, cw, 0x00ff00));
		assertTrue(hasColour(img, cw, cw, 0x00ff00));
		assertTrue(!hasColour(img, cw, cw, 0xff0000));
	}

	/** Whether any pixel in the columns x..x+w is lit only in the channels of rgb (text is antialiased). */
	static boolean hasColour(Image img, int x, int w, int rgb) {
		int[] px = new int[w * img.getHeight()];
		img.getRGB(px, 0, w, x, 0, w, img.getHeight());
		for (int i = 0; i < px.length; i++) {
			// A pixel passes if it is not black and has no bits outside rgb's channels: for red,
			// 0x800000 passes but 0x808000 does not.
			if ((px[i] & 0xffffff) != 0 && (px[i] & ~rgb & 0xffffff) == 0) {
				return true;
			}
		}
		return false;
	}
}
