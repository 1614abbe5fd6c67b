/* Stand-in for Eclipse CDT's ConsoleOutputStream (not available here): a stream of text into a build console. */
package org.eclipse.cdt.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.function.Consumer;

/** Hands each complete line written to it to the console; flush and close hand over the rest. */
public class ConsoleOutputStream extends OutputStream {
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private final Consumer<String> lines;

	public ConsoleOutputStream(Consumer<String> lines) {
		this.lines = lines;
	}

	@Override
	public synchronized void write(int b) throws IOException {
		if (b == '\n') {
			emit();
		} else {
			buffer.write(b);
		}
	}

	@Override
	public synchronized void flush() throws IOException {
		if (buffer.size() > 0)
			emit();
	}

	@Override
	public void close() throws IOException {
		flush();
	}

	private void emit() {
		String line = buffer.toString(Charset.defaultCharset());
		buffer.reset();
		lines.accept(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line); //$NON-NLS-1$
	}
}
