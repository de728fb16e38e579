/*
 * Text colours: foreground, background (outline or shadow colour) and the drawString mode
 * (0 plain, 1 outline, 2 shadow).
 */
package unnamed;

public class ColorStyle {
	public int	fg;
	public int	bg;
	public byte	mode;

	public ColorStyle(int fg, int bg, byte mode) {
		this.fg = fg;
		this.bg = bg;
		this.mode = mode;
	}
}
