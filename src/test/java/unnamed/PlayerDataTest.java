/*
 * Drives the script engine through a stub listener: each test clears the shared script variables,
 * loads a small script file through PlayerData, and checks which op 40 arguments the stub recorded
 * and which state the engine left in it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The script engine's rules: variables, jumps on lastvalue/lastchoice, pause and resume. */
public class PlayerDataTest {

	/** Records op 40's argument; op 58 pauses like a choice menu; op 89 answers in lastvalue. */
	static class Host implements GameListener {
		byte state;
		int answer;
		Vector seen = new Vector();
		PlayerData script = new PlayerData(this);

		public int runCommand(String[] args, int opcode) {
			if (opcode == 40) {
				// An argument of "n" is read back through getInt and recorded as its number; any
				// other argument is recorded as the literal text.
				seen.addElement(args[0].equals("n") ? "" + PlayerData.getInt(args, 0) : args[0]);
			} else if (opcode == 58) {
				script.pause();
			} else if (opcode == 89) {
				PlayerData.setVar("lastvalue", answer);
			}
			return 0;
		}

		public byte getState() {
			return state;
		}

		public void setState(byte state) {
			this.state = state;
		}
	}

	Host host;

	@Before
	public void setUp() {
		// Variables are static and outlive a test, so they are cleared before each one.
		PlayerData.resetVars();
		host = new Host();
	}

	@Test
	public void setAddAndJumpLoopUntilTheVariableReachesTheLimit() {
		host.script.load("/script/t_loop.s");
		assertEquals("3", host.seen.elementAt(0));
		assertEquals(1, host.seen.size());
		assertEquals(3, host.state);
	}

	@Test
	public void aPausedChoiceResumesAtOnceAndBranchesOnLastchoice() {
		host.script.load("/script/t_choice.s");
		assertEquals(2, host.state);
		assertEquals(0, host.seen.size());
		PlayerData.setVar("lastchoice", 1);
		host.script.resume();
		assertEquals("second", host.seen.elementAt(0));
		assertEquals(1, host.seen.size());
		assertEquals(3, host.state);
	}

	@Test
	public void lastvalueBranchesAndOpZeroEndsTheScript() {
		// The same host runs the script twice, and seen keeps growing, so the second run's result
		// lands at index 1.
		host.answer = 2;
		host.script.load("/script/t_value.s");
		host.answer = 5;
		host.script.load("/script/t_value.s");
		assertEquals("two", host.seen.elementAt(0));
		assertEquals("other", host.seen.elementAt(1));
		assertEquals(2, host.seen.size());
		assertEquals(3, host.state);
	}
}
