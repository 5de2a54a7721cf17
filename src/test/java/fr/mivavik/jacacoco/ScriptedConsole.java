package fr.mivavik.jacacoco;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Console input typed line by line: like a terminal, each read gives at most one line, so that
 * every new Scanner of the program finds the next answer.
 */
public class ScriptedConsole extends InputStream {

	private final Deque<String> lines;
	private byte[] current = new byte[0];
	private int position;

	public ScriptedConsole(String... lines) {
		this.lines = new ArrayDeque<String>(Arrays.asList(lines));
	}

	/** Installs the answers as System.in. */
	public static void answer(String... lines) {
		System.setIn(new ScriptedConsole(lines));
	}

	private boolean next() {
		if (position < current.length)
			return true;
		if (lines.isEmpty())
			return false;
		current = (lines.poll() + "\n").getBytes(StandardCharsets.UTF_8);
		position = 0;
		return true;
	}

	@Override
	public int read() {
		return next() ? current[position++] & 0xFF : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (len == 0)
			return 0;
		if (!next())
			return -1;
		int count = Math.min(len, current.length - position);
		System.arraycopy(current, position, b, off, count);
		position += count;
		return count;
	}
}
