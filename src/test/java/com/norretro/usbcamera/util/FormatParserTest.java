/*
 * Checks how FormatParser reads a formats JSON: index, type and default come from the first entry,
 * and each size string is split into width and height. A second parse must replace only the fields
 * that the new JSON carries.
 */
package com.norretro.usbcamera.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormatParserTest {

	/**
	 * Sizes here are written as "640x480" with an x, unlike the "W*H" items in the resolution
	 * list.
	 */
	private static final String FORMATS = "{\"formats\":[{\"index\":1,\"type\":6,\"default\":2,\"size\":[\"640x480\",\"1280x720\"]}]}";

	@Test
	public void parsesTheFirstFormat() {
		FormatParser parser = new FormatParser();
		parser.parseJsonFormat(FORMATS);
		assertEquals(1, parser.getIndex());
		assertEquals(6, parser.getType());
		assertEquals(2, parser.getDef());
		assertEquals(2, parser.getmPreviewSizes().size());
		assertEquals(640, parser.getmPreviewSizes().get(0).width);
		assertEquals(480, parser.getmPreviewSizes().get(0).height);
		assertEquals(1280, parser.getmPreviewSizes().get(1).width);
		assertEquals(720, parser.getmPreviewSizes().get(1).height);
	}

	@Test
	public void malformedJsonKeepsWhatParsedBefore() {
		FormatParser parser = new FormatParser();
		parser.parseJsonFormat(FORMATS);
		// This is well-formed JSON without default or size. The parser must update index and type
		// and keep def and the two sizes from before.
		parser.parseJsonFormat("{\"formats\":[{\"index\":3,\"type\":7}]}");
		assertEquals(3, parser.getIndex());
		assertEquals(7, parser.getType());
		assertEquals(2, parser.getDef());
		assertEquals(2, parser.getmPreviewSizes().size());
	}
}
