/*
 * Stand-in for the card encoder and its Windows DLL: JNA calls StdCallLibrary functions only on
 * Windows, and the device is not here. The card on the encoder is the file card.properties in the
 * softpath folder that init receives.
 */
package com.dornetro.itf.doorcardimpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class DoorCardEncoderStub implements DoorCardChuangJiaImpl.DoorCardLibrary {
	private File card;

	public boolean init(int softtype, String softpath) {
		File folder = new File(softpath);
		folder.mkdirs();
		card = new File(folder, "card.properties");
		return true;
	}

	public int IssueCard(String RoomNo, String Extra, String Operator,
			int overFlag, String CheckIn, String CheckOut) {
		int cardNo = 1;
		if (card.exists()) {
			cardNo = Integer.parseInt(load().getProperty("cardno")) + (overFlag == 1 ? 0 : 1);
		}
		Properties data = new Properties();
		data.setProperty("room", RoomNo);
		data.setProperty("operator", Operator);
		data.setProperty("checkin", CheckIn);
		data.setProperty("checkout", CheckOut);
		data.setProperty("cardno", String.valueOf(cardNo));
		try (OutputStream out = new FileOutputStream(card)) {
			data.store(out, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return 0;
	}

	public int ReadCard(DoorCardChuangJiaImpl.XMSITFMemory RoomNo,
			DoorCardChuangJiaImpl.XMSITFMemory Guestinfo,
			DoorCardChuangJiaImpl.XMSITFMemory OpInfo,
			DoorCardChuangJiaImpl.XMSITFMemory CheckInTime,
			DoorCardChuangJiaImpl.XMSITFMemory CheckOutTime,
			DoorCardChuangJiaImpl.XMSITFMemory CardNo) {
		if (!card.exists()) {
			return 1;
		}
		Properties data = load();
		RoomNo.setString(0, data.getProperty("room"));
		Guestinfo.setString(0, "");
		OpInfo.setString(0, data.getProperty("operator"));
		CheckInTime.setString(0, data.getProperty("checkin"));
		CheckOutTime.setString(0, data.getProperty("checkout"));
		CardNo.setString(0, data.getProperty("cardno"));
		return 0;
	}

	public int CancelCard(String Extra) {
		return card.delete() ? 0 : 1;
	}

	private Properties load() {
		Properties data = new Properties();
		try (InputStream in = new FileInputStream(card)) {
			data.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return data;
	}
}
