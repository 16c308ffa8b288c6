/*
 * Checks MsgHeader's two matching helpers, one for message IDs and one for sender names, on
 * headers that Gson builds from JSON text.
 */
package com.ralririo.cmp.signalworkshop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class MsgHeaderTest {

	static MsgHeader parse(String messageStr) {
		return new Gson().fromJson(messageStr, MsgHeader.class);
	}

	@Test
	public void msgIdEqualMatchesLengthAndEveryElement() {
		MsgHeader hdr = parse("{\"MessageID\":[4,0,0,2],\"Data\":{\"d\":1.0}}");
		assertTrue(hdr.msgIdEqual(MsgHeader.DOUBLE_ATTR_ID));
		assertFalse(hdr.msgIdEqual(MsgHeader.BOOL_ATTR_ID));
		// A prefix and a longer array both fail, so lengths must match as well as elements.
		assertFalse(hdr.msgIdEqual(new int[] {4, 0, 0}));
		assertFalse(hdr.msgIdEqual(new int[] {4, 0, 0, 2, 0}));
	}

	@Test
	public void hasSenderIdFindsANameAnywhereInTheList() {
		// Names in both the first and the second position of SenderID match.
		MsgHeader hdr = parse("{\"MessageID\":[4,0,0,2],\"SenderID\":[\"SignalWorkshopService\",\"CenterFrequency\"]}");
		assertTrue(hdr.hasSenderId("SignalWorkshopService"));
		assertTrue(hdr.hasSenderId("CenterFrequency"));
		assertFalse(hdr.hasSenderId("Bandwidth"));
	}
}
