package com.dalrivo.melmera.GUI.zrenderer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * Durations as the list and the detail panel show them, and as the search criteria read them, whatever the
 * machine's time zone.
 */
class DurationFormatTest {

	@Test
	void formsByLengthAndParsedBackInAnyTimeZone() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // UTC+5:30; this test class has a JVM of its own
		DurationFormat format = DurationFormat.getInstance();
		// 3725 s is 1 h 2 min 5 s; 75.5 s shows as 1:15, so its half second is dropped; under a
		// minute, seconds take a double quote.
		assertEquals("1:02:05", format.format(3725f));
		assertEquals("1:15", format.format(75.5f));
		assertEquals("2\"", format.format(2f));
		assertEquals(3725f, format.parseObject(format.format(3725f)));
	}

	@Test
	void searchEditorSkipsATextThatIsNoDuration() {
		DurationZEditor editor = new DurationZEditor();
		// "1:15" reads as 75 s, and "soon" gives no value.
		editor.setText("1:15; soon");
		assertEquals(Set.of(75f), editor.getValues());
	}
}
