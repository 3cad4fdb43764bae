/*
 * Unit tests that drive DoorCardChuangJiaImpl through its read, write and erase calls, with
 * DoorCardEncoderStub in place of the encoder library. Before each test, setUp builds a new
 * handler and erases any card. Most tests then write a card for room 0101 with fixed arrival and
 * departure times, read or erase it, and check keys of the returned map such as result, roomno,
 * enddate, cardno and msg. One test builds its handler while user.dir points at a temporary folder
 * holding a doorcard.properties whose softtype is blank.
 */
package com.dornetro.itf.doorcardimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DoorCardChuangJiaImplTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DoorCardChuangJiaImpl handler;

	@Before
	public void setUp() throws Exception {
		handler = newHandler();
		// start with no card on the encoder
		handler.eraseCard(new HashMap<String, Object>());
	}

	/**
	 * Each call makes its own encoder stub. The anonymous subclass returns that stub from
	 * getLibrary, so the handler works against it rather than the native library.
	 */
	private static DoorCardChuangJiaImpl newHandler() throws Exception {
		final DoorCardEncoderStub encoder = new DoorCardEncoderStub();
		return new DoorCardChuangJiaImpl() {
			@Override
			public DoorCardLibrary getLibrary() {
				return encoder;
			}
		};
	}

	/**
	 * Arrival and departure are passed as epoch milliseconds parsed with the yyyy-MM-dd HH:mm
	 * pattern. Both dates are fixed, so the expected enddate is always the dep value formatted
	 * back, 2026-12-14 12:00.
	 */
	private Map<String, Object> write(String cardtype) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Map<String, Object> input = new HashMap<String, Object>();
		input.put("roomno", "0101");
		input.put("cardtype", cardtype);
		input.put("arr", format.parse("2026-12-12 14:00").getTime());
		input.put("dep", format.parse("2026-12-14 12:00").getTime());
		return handler.writeCard(input);
	}

	private Map<String, Object> read() {
		Map<String, Object> input = new HashMap<String, Object>();
		input.put("roomno", "0101");
		return handler.readCard(input);
	}

	@Test
	public void writeIssuesCardForRoom() throws Exception {
		Map<String, Object> out = write("new");
		assertEquals(true, out.get("result"));
		assertEquals("0101", out.get("roomno"));
		assertEquals("2026-12-14 12:00", out.get("enddate"));
	}

	@Test
	public void readShowsWrittenCard() throws Exception {
		write("new");
		Map<String, Object> out = read();
		assertEquals(true, out.get("result"));
		assertEquals("0101", out.get("roomno"));
		assertEquals("2026-12-14 12:00", out.get("enddate"));
		assertNotNull(out.get("cardno"));
		assertEquals("操作成功", out.get("extmsg"));
	}

	@Test
	public void eraseCancelsCard() throws Exception {
		write("new");
		// With the stub, erasing deletes card.properties, and the stub's ReadCard then returns 1
		// because the file is gone.
		assertEquals(true, handler.eraseCard(new HashMap<String, Object>()).get("result"));
		Map<String, Object> out = read();
		assertEquals(false, out.get("result"));
		assertEquals("无卡", out.get("msg"));
	}

	/**
	 * A missing roomno is expected to give an empty map, not a map with result false.
	 */
	@Test
	public void noRoomnoGivesEmptyMap() {
		assertTrue(handler.readCard(new HashMap<String, Object>()).isEmpty());
		assertTrue(handler.writeCard(new HashMap<String, Object>()).isEmpty());
	}

	@Test
	public void writeWithoutDepFails() {
		Map<String, Object> input = new HashMap<String, Object>();
		input.put("roomno", "0101");
		// Only arr is given, as 0L; the test expects the missing dep alone to make the write fail.
		input.put("arr", 0L);
		assertEquals(false, handler.writeCard(input).get("result"));
	}

	@Test
	public void copyKeepsCardNumberAndNewGivesAnother() throws Exception {
		// In the stub, IssueCard keeps the stored card number when overFlag is 1 and otherwise
		// adds one, so 1 becomes 2. The test expects copy to keep the number and new to change it.
		write("new");
		Object cardno = read().get("cardno");
		write("copy");
		assertEquals(cardno, read().get("cardno"));
		write("new");
		assertNotEquals(cardno, read().get("cardno"));
	}

	@Test
	public void blankSofttypeFailsInit() throws Exception {
		File dir = folder.newFolder();
		try (Writer writer = new FileWriter(new File(dir, "doorcard.properties"))) {
			writer.write("softtype=\nsoftpath=" + dir + "\n");
		}
		// The properties file exists before the handler is built, and user.dir points at its
		// folder only while newHandler runs. The finally block puts the old value back so other
		// tests see it.
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", dir.getPath());
		try {
			handler = newHandler();
		} finally {
			System.setProperty("user.dir", userDir);
		}
		Map<String, Object> out = write("new");
		assertEquals(false, out.get("result"));
		assertEquals("接口初始化失败", out.get("msg"));
	}

	@Test
	public void msgInfoFallsBackForUnlistedCode() {
		// The code 5 is expected to fall back to the generic failure message.
		assertEquals("操作失败", handler.MsgInfo(5));
	}
}
