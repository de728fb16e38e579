/*
 * Reads a resource pack from the jar and hands out its entries by name ("/biao.png", "/biaoti.a2").
 *
 * Pack layout (big-endian DataInputStream): entry count (int), then per entry the name (UTF),
 * the length (int) and that many bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class ResourceLoader {
	private Hashtable entries = new Hashtable();

	/** Reads every entry of the pack at pakPath; a missing or broken pack leaves the entries read so far. */
	public ResourceLoader(String pakPath) {
		try {
			InputStream in = ResourceLoader.class.getResourceAsStream(pakPath);
			if (in == null) {
				return;
			}
			DataInputStream data = new DataInputStream(in);
			try {
				int count = data.readInt();
				for (int i = 0; i < count; i++) {
					String name = data.readUTF();
					byte[] bytes = new byte[data.readInt()];
					data.readFully(bytes);
					entries.put(name, bytes);
				}
			} finally {
				data.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The bytes of entry name, or null if the pack has none. */
	public byte[] loadData(String name) {
		return (byte[]) entries.get(name);
	}

	/** The image in entry name, or null if the pack has none or it is no image. */
	public Image loadImage(String name) {
		byte[] bytes = loadData(name);
		if (bytes == null) {
			return null;
		}
		try {
			return Image.createImage(bytes, 0, bytes.length);
		} catch (Exception e) {
			return null;
		}
	}
}
