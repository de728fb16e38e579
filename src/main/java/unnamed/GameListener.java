package unnamed;

/**
 * The host a PlayerData script runs in (the canvas). Opcodes 32 and up go to runCommand; the
 * script state is 0 idle, 1 running, 2 paused, 3 ended.
 */
public interface GameListener {

	public int runCommand(String[] args, int opcode);

	public byte getState();

	public void setState(byte state);
}
