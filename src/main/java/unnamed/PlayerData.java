package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Script interpreter and the script variables. A script (/script/NAME.s, UTF-8 text) holds one
 * command a line: the opcode, then its arguments separated by spaces; an argument with spaces is
 * written in double quotes. Empty lines and lines starting with # are skipped. Opcodes 32 and up
 * go to the host's runCommand; 0-7 are run here:
 * 0 end, 1 label L, 2 goto L, 3 set V n, 4 add V n, 5 ifeq V n L, 6 ifne V n L, 7 iflt V n L.
 * A number argument may also name a variable, which gives its value.
 */
public class PlayerData {

	private static Hashtable vars = new Hashtable();

	private GameListener host;
	private int[] ops;
	private String[][] args;
	private Hashtable labels;
	private int pc;
	private boolean stepping;

	public PlayerData(GameListener host) {
		this.host = host;
	}

	/** Reads the script, starts it at its first command and runs it until it pauses or ends. */
	public void load(String path) {
		try {
			InputStream in = getClass().getResourceAsStream(path);
			byte[] buf = new byte[1024];
			int len = 0;
			int n;
			while ((n = in.read(buf, len, buf.length - len)) > 0) {
				len += n;
				if (len == buf.length) {
					byte[] more = new byte[len * 2];
					System.arraycopy(buf, 0, more, 0, len);
					buf = more;
				}
			}
			in.close();
			parse(new String(buf, 0, len, "UTF-8"));
		} catch (Exception e) {
			System.out.println("Script Error: " + path + " " + e);
			ops = new int[0];
			host.setState((byte) 3);
			return;
		}
		pc = 0;
		host.setState((byte) 1);
		step();
	}

	private void parse(String text) {
		Vector opList = new Vector();
		Vector argList = new Vector();
		labels = new Hashtable();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String[] words = splitLine(text.substring(start, end));
			start = end + 1;
			if (words.length == 0 || words[0].startsWith("#")) {
				continue;
			}
			int op = Integer.parseInt(words[0]);
			String[] a = new String[words.length - 1];
			System.arraycopy(words, 1, a, 0, a.length);
			if (op == 1) {
				labels.put(a[0], new Integer(opList.size()));
			}
			opList.addElement(new Integer(op));
			argList.addElement(a);
		}
		ops = new int[opList.size()];
		args = new String[ops.length][];
		for (int i = 0; i < ops.length; i++) {
			ops[i] = ((Integer) opList.elementAt(i)).intValue();
			args[i] = (String[]) argList.elementAt(i);
		}
	}

	private static String[] splitLine(String line) {
		Vector words = new Vector();
		int i = 0;
		int n = line.length();
		while (i < n) {
			char c = line.charAt(i);
			if (c == ' ' || c == '\t' || c == '\r') {
				i++;
			} else if (c == '"') {
				int end = line.indexOf('"', i + 1);
				if (end < 0) {
					end = n;
				}
				words.addElement(line.substring(i + 1, end));
				i = end + 1;
			} else {
				int end = i;
				while (end < n && " \t\r".indexOf(line.charAt(end)) < 0) {
					end++;
				}
				words.addElement(line.substring(i, end));
				i = end;
			}
		}
		String[] result = new String[words.size()];
		words.copyInto(result);
		return result;
	}

	/** Runs commands until a handler pauses the script, the script is stopped or it ends. */
	public void step() {
		if (stepping) {
			return;
		}
		stepping = true;
		try {
			while (host.getState() == 1) {
				if (pc >= ops.length) {
					host.setState((byte) 3);
					break;
				}
				int op = ops[pc];
				String[] a = args[pc];
				pc++;
				if (op >= 32) {
					host.runCommand(a, op);
				} else {
					runInternal(op, a);
				}
			}
		} catch (RuntimeException e) {
			System.out.println("Script Error at " + (pc - 1) + ": " + e);
			host.setState((byte) 3);
		} finally {
			stepping = false;
		}
	}

	private void runInternal(int op, String[] a) {
		switch (op) {
		case 0:
			host.setState((byte) 3);
			break;
		case 2:
			jump(a[0]);
			break;
		case 3:
			setVar(a[0], getInt(a, 1));
			break;
		case 4:
			setVar(a[0], getVar(a[0]) + getInt(a, 1));
			break;
		case 5:
			if (getVar(a[0]) == getInt(a, 1)) {
				jump(a[2]);
			}
			break;
		case 6:
			if (getVar(a[0]) != getInt(a, 1)) {
				jump(a[2]);
			}
			break;
		case 7:
			if (getVar(a[0]) < getInt(a, 1)) {
				jump(a[2]);
			}
			break;
		}
	}

	private void jump(String label) {
		Integer to = (Integer) labels.get(label);
		if (to == null) {
			throw new RuntimeException("No Label " + label);
		}
		pc = to.intValue();
	}

	public void pause() {
		host.setState((byte) 2);
	}

	/** Continues at once, inside this call (a paused step loop just carries on). */
	public void resume() {
		host.setState((byte) 1);
		step();
	}

	public void stop() {
		host.setState((byte) 3);
	}

	public static int getVar(String name) {
		Integer v = (Integer) vars.get(name);
		return v == null ? 0 : v.intValue();
	}

	public static void setVar(String name, int value) {
		vars.put(name, new Integer(value));
	}

	public static void resetVars() {
		vars.clear();
	}

	/** The variables as {name, Integer value, ...} for the save. */
	public static Object[] entries() {
		Object[] result = new Object[vars.size() * 2];
		int i = 0;
		for (Enumeration e = vars.keys(); e.hasMoreElements(); i += 2) {
			result[i] = e.nextElement();
			result[i + 1] = vars.get(result[i]);
		}
		return result;
	}

	/** Argument i as a number, or the value of the variable it names; 0 when absent. */
	public static int getInt(String[] a, int i) {
		if (i >= a.length) {
			return 0;
		}
		try {
			return Integer.parseInt(a[i]);
		} catch (NumberFormatException e) {
			return getVar(a[i]);
		}
	}

	/** Argument i read in the given radix (hex colours such as FF000000). */
	public static int getIntInRadix(String[] a, int i, int radix) {
		if (i >= a.length) {
			return 0;
		}
		return (int) Long.parseLong(a[i], radix);
	}

	public static boolean getBool(String[] a, int i) {
		if (i < a.length && a[i].equals("true")) {
			return true;
		}
		return getInt(a, i) != 0;
	}

	public static String getString(String[] a, int i) {
		return i < a.length ? a[i] : null;
	}
}
