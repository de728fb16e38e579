package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one music file (a MIDI track from the jar) through javax.microedition.media, looping or
 * once. A device that cannot play it stays silent.
 */
public class MusicPlayer {
	String path;
	Player player;

	public MusicPlayer(String path, String mime, boolean loop) {
		load(path, mime, loop);
	}

	public void load(String path, String mime, boolean loop) {
		close();
		this.path = path;
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(path), mime);
			player.realize();
			player.prefetch();
			player.setLoopCount(loop ? -1 : 1);
		} catch (Exception e) {
			ErrorLogger.log(e);
			player = null;
		}
	}

	public void setVolume(int volume) {
		if (player == null)
			return;
		VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
		if (vc != null)
			vc.setLevel(volume);
	}

	public void play() {
		try {
			if (player != null)
				player.start();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	public void close() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
