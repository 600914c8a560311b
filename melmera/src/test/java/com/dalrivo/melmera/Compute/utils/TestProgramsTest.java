/*
 * Runs the main method of Test and of TestAlt with System.out captured and checks that each prints
 * Hello, World and Goodbye on separate lines.
 */
package com.dalrivo.melmera.Compute.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * Test and TestAlt are programs of their own: each run prints its values.
 */
class TestProgramsTest {

	/**
	 * Swaps in an autoflushing buffer stream and restores the real System.out in finally, even if
	 * main throws; carriage returns are stripped so the expected text also holds with Windows line
	 * ends.
	 */
	private static String printed(Consumer<String[]> main) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			main.accept(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buffer.toString().replace("\r", "");
	}

	@Test
	void bothProgramsPrintTheirValues() {
		assertEquals("Hello\nWorld\nGoodbye\n", printed(com.dalrivo.melmera.Compute.utils.Test::main));
		assertEquals("Hello\nWorld\nGoodbye\n", printed(TestAlt::main));
	}
}
