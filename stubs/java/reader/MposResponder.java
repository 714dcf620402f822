// Stand-in for a Landi mPOS card reader's command set (a device): answers the umsicc driver's instructions.
package reader;

import cards.TestCards;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * An mPOS reader as a ReaderLink responder: a request is a two-byte command code and its data,
 * an answer is data (BER-TLV where it has tags) and a status word (90 00 done; 6D 00 unknown
 * command, 69 85 not now, 6A 80 bad data, 8E 02 cancelled by the holder, 8E 05 no card). It
 * keeps its terminal parameters, serial and batch numbers, keys and DOLs, presents the test card
 * that reader.card names (cards/TestCards), takes the PIN its holder types and runs the card's
 * side of a PBOC transaction: the first cryptogram (ARQC) for the online request, then TC or AAC
 * after the issuer's answer (ARPC in tag 91, response code in 8A).
 */
public class MposResponder implements ReaderLink.Responder {

	private static final Charset GBK = Charset.forName("GBK");
	private static final byte[] CHINA = { 0x01, 0x56 };
	private static final byte[] OK = { (byte) 0x90, 0x00 };

	private final String serial;
	private final Map<Integer, byte[]> params = new HashMap<Integer, byte[]>();
	private final Map<Integer, byte[]> keys = new HashMap<Integer, byte[]>();
	private final Map<Integer, byte[]> dols = new HashMap<Integer, byte[]>();
	private String serialNo = "000001";
	private String batchNo = "000001";
	private TestCards.Card chip;
	private byte[] amount;
	private byte[] type;
	private byte[] date;
	private byte[] unpredictable;
	private byte[] atc;
	private byte[] tvr;
	private byte[] arqc;

	public MposResponder(String serial) {
		this.serial = serial;
	}

	@Override
	public synchronized byte[] answer(byte[] request) {
		int code = ((request[0] & 0xFF) << 8) | (request[1] & 0xFF);
		byte[] data = Arrays.copyOfRange(request, 2, request.length);
		try {
			return answer(code, data);
		} catch (RuntimeException e) {
			return status(0x6A80);
		}
	}

	private byte[] answer(int code, byte[] data) {
		TestCards.Card card = TestCards.presented();
		switch (code) {
			case 0x1A01:
				return done(tlv(0xFF1E, serial.getBytes(), 0xFF1F, "M35".getBytes(), 0xFF20, "V1.0".getBytes(),
						0xFF21, ("P" + serial).getBytes(), 0xFF22, ("K" + serial).getBytes(), 0xFF26, "U1.2.0".getBytes(),
						0xFF27, "C1.1.0".getBytes(), 0xFF28, "B1.0.3".getBytes(), 0xFF29, "H2.0".getBytes(),
						0xFF2A, "F1.0".getBytes()));
			case 0x1A02:
				return done(parameters(data[0]));
			case 0x1A03:
				params.put((int) data[0], Arrays.copyOfRange(data, 1, data.length));
				return OK;
			case 0x1A04:
				return done(serialNo.getBytes());
			case 0x1A05:
				serialNo = new String(data);
				return OK;
			case 0x1A06:
				return done(batchNo.getBytes());
			case 0x1A07:
				batchNo = new String(data);
				return OK;
			case 0x1B01:
			case 0x1B02:
				return requestCard(card);
			case 0x1B03:
				return "magstripe".equals(card.kind) ? status(0x8E05) : done(tlv(0xFF4F, hex("3B6800000073C84013009000")));
			case 0x1B04:
			case 0x1B05:
				chip = null;
				return OK;
			case 0x1C01:
				return pin(card);
			case 0x1C10:
			case 0x1C11:
			case 0x1C12:
			case 0x1C13:
			case 0x1C14:
				return loadKey(code, data);
			case 0x1D01:
				return start(card, data);
			case 0x1D02:
				return chip != null && Arrays.equals(data, hex(chip.emv.aid)) ? OK : status(0x6985);
			case 0x1D03:
				return transactionData(data);
			case 0x1D04:
				return chip == null ? status(0x6985) : result(0x02, cryptogram(0x80, new byte[0]), 1);
			case 0x1D05:
				return finish(data);
			case 0x1D09:
				dols.put((int) data[0], Arrays.copyOfRange(data, 1, data.length));
				return OK;
			default:
				return status(0x6D00);
		}
	}

	private static byte[] status(int statusWord) {
		return new byte[] { (byte) (statusWord >> 8), (byte) statusWord };
	}

	private static byte[] done(byte[] data) {
		byte[] answer = Arrays.copyOf(data, data.length + 2);
		answer[data.length] = (byte) 0x90;
		return answer;
	}

	/** Tag, value pairs as BER-TLV. */
	private static byte[] tlv(Object... items) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < items.length; i += 2) {
			int tag = (Integer) items[i];
			byte[] value = (byte[]) items[i + 1];
			if (tag > 0xFF) {
				out.write(tag >> 8);
			}
			out.write(tag);
			if (value.length > 0x7F) {
				out.write(0x81);
			}
			out.write(value.length);
			out.write(value, 0, value.length);
		}
		return out.toByteArray();
	}

	static byte[] hex(String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static byte[] number(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	/** What was set for the slot, else the parameters the reader leaves the factory with. */
	private byte[] parameters(int slot) {
		byte[] set = params.get(slot);
		if (set != null) {
			return set;
		}
		byte[] none = new byte[0];
		return tlv(0xDF01, none, 0xDF02, "00000000".getBytes(), 0xDF03, none, 0xDF04, batchNo.getBytes(),
				0xDF05, serialNo.getBytes(), 0xDF06, number(0), 0xDF07, none, 0xDF08, number(0), 0xDF09, number(500),
				0xDF0A, number(0), 0xDF0B, number(0), 0xDF0C, number(0), 0xDF0D, number(0), 0xDF0E, number(0),
				0xDF0F, number(0), 0xDF10, number(0), 0xDF11, number(0), 0xDF17, serial.getBytes(), 0xDF18, "M35".getBytes(),
				0xDF19, none, 0xDF1A, number(0), 0xDF1B, none, 0xDF1C, number(0), 0xDF21, "".getBytes(GBK));
	}

	/** The card the holder presents: FF4E 00 chip, 0F contactless, FF stripe with its tracks. */
	private byte[] requestCard(TestCards.Card card) {
		if ("ic".equals(card.kind)) {
			return done(tlv(0xFF4E, new byte[] { 0x00 }));
		}
		if ("contactless".equals(card.kind)) {
			return done(tlv(0xFF4E, new byte[] { 0x0F }));
		}
		String track1 = "B" + card.pan() + "^" + (card.holder == null ? "" : card.holder) + "^"
				+ card.track2.substring(card.track2.indexOf('=') + 1);
		return done(tlv(0xFF4E, new byte[] { (byte) 0xFF }, 0xFF23, track1.getBytes(), 0xFF24, card.track2.getBytes()));
	}

	/** The PIN the holder types, as an ISO 9564 format 0 block under the PIN key loaded last. */
	private byte[] pin(TestCards.Card card) {
		byte[] key = keys.get(0x1C11);
		if (key == null) {
			return status(0x6985);
		}
		if (card.cancelsPin) {
			return status(0x8E02);
		}
		String pan = card.pan();
		byte[] block = hex(String.format("0%X%s", card.pin.length(), card.pin) + "FFFFFFFFFFFFFF".substring(card.pin.length()));
		byte[] panField = hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
		for (int i = 0; i < 8; i++) {
			block[i] ^= panField[i];
		}
		return done(des(key, block));
	}

	/** Index, type, key length, the key, then its check value: 3DES of zeros, first 4 bytes. */
	private byte[] loadKey(int code, byte[] data) {
		byte[] key = Arrays.copyOfRange(data, 3, 3 + data[2]);
		byte[] check = Arrays.copyOfRange(data, 3 + data[2], data.length);
		if (!Arrays.equals(check, Arrays.copyOf(des(key, new byte[8]), check.length))) {
			return status(0x6A80);
		}
		keys.put(code, key);
		return OK;
	}

	static byte[] des(byte[] key16, byte[] data) {
		try {
			byte[] key24 = Arrays.copyOf(key16, 24);
			System.arraycopy(key16, 0, key24, 16, 8);
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24, "DESede"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the chip card's transaction: [full flow][type][forced online][mode][length] amount. */
	private byte[] start(TestCards.Card card, byte[] data) {
		if (card.emv == null) {
			return status(0x8E05);
		}
		chip = card;
		int counter;
		synchronized (card) {
			counter = ++card.emv.atc;
		}
		atc = new byte[] { (byte) (counter >> 8), (byte) counter };
		type = new byte[] { data[1] };
		tvr = new byte[] { 0, 0, 0, (byte) (data[2] == 1 ? 0x08 : 0), 0 };
		amount = hex(String.format("%012d", Long.parseLong(new String(data, 5, data.length - 5))));
		date = hex(new SimpleDateFormat("yyMMdd").format(new Date()));
		unpredictable = new byte[4];
		new SecureRandom().nextBytes(unpredictable);
		byte[] aid = hex(card.emv.aid);
		byte[] label = card.emv.label.getBytes();
		ByteArrayOutputStream entry = new ByteArrayOutputStream();
		entry.write(0x1B);
		entry.write(aid.length);
		entry.write(aid, 0, aid.length);
		entry.write(label.length);
		entry.write(label, 0, label.length);
		entry.write(1);
		return done(tlv(0xFF4B, entry.toByteArray()));
	}

	/** DF710106: the card's verification (online PIN) and number; DF710101: the result at once. */
	private byte[] transactionData(byte[] flowTag) {
		if (chip == null) {
			return status(0x6985);
		}
		if (Arrays.equals(flowTag, hex("DF710106"))) {
			String pan = chip.pan();
			return done(tlv(0xFF60, new byte[] { 0x01 }, 0xFF03, hex(pan.length() % 2 == 0 ? pan : pan + "F")));
		}
		return result(0x02, cryptogram(0x80, new byte[0]), 1);
	}

	/**
	 * The issuer's answer: 8A and 91 (ARPC and ARC) as TLV after the forced-end flag. An ARPC that
	 * does not match the ARQC, a refusal or a forced end makes the card decline (AAC).
	 */
	private byte[] finish(byte[] data) {
		if (chip == null) {
			return status(0x6985);
		}
		byte[] arc = "Z3".getBytes();
		byte[] issuerAuth = null;
		int i = 1;
		while (i + 1 < data.length) {
			int tag = data[i] & 0xFF;
			int length = data[i + 1] & 0xFF;
			byte[] value = Arrays.copyOfRange(data, i + 2, i + 2 + length);
			if (tag == 0x8A) {
				arc = value;
			} else if (tag == 0x91) {
				issuerAuth = value;
			}
			i += 2 + length;
		}
		boolean approved = data[0] == 0 && "00".equals(new String(arc));
		if (issuerAuth == null || issuerAuth.length != 10 || !Arrays.equals(Arrays.copyOf(issuerAuth, 8),
				TestCards.arpc(hex(chip.emv.key), arqc, Arrays.copyOfRange(issuerAuth, 8, 10)))) {
			tvr[4] |= 0x40;
			approved = false;
		}
		byte[] fields = cryptogram(approved ? 0x40 : 0x00, arc);
		chip = null;
		return result(approved ? 0x00 : 0x01, fields, 2);
	}

	/** FF55 status, FF65 result (00 approved, 01 declined, 02 go online), FF56 the DOL data, FF66 text. */
	private byte[] result(int resultCode, byte[] fields, int dolType) {
		byte[] dol = dols.get(dolType);
		byte[] selected = dol == null ? fields : select(fields, dol);
		byte[] count = { (byte) items(selected) };
		String message = resultCode == 0 ? "交易批准" : resultCode == 1 ? "交易拒绝" : "请联机";
		byte[] joined = Arrays.copyOf(count, selected.length + 1);
		System.arraycopy(selected, 0, joined, 1, selected.length);
		return done(tlv(0xFF55, new byte[] { 0x00 }, 0xFF65, new byte[] { (byte) resultCode }, 0xFF56, joined,
				0xFF66, message.getBytes()));
	}

	/** A cryptogram of the card (CID 80 ARQC, 40 TC, 00 AAC) with the data it covers. */
	private byte[] cryptogram(int cid, byte[] arc) {
		byte[] aip = hex(chip.emv.aip);
		byte[] iad = { 0x07, 0x01, 0x01, 0x03, (byte) (cid == 0x80 ? 0xA0 : cid == 0x40 ? 0x60 : 0x20), 0x00, 0x00 };
		ByteArrayOutputStream covered = new ByteArrayOutputStream();
		byte[][] parts = { amount, new byte[6], CHINA, tvr, CHINA, date, type, unpredictable, aip, atc,
				Arrays.copyOfRange(iad, 3, 7), arc };
		for (byte[] part : parts) {
			covered.write(part, 0, part.length);
		}
		byte[] cryptogram = TestCards.cryptogram(hex(chip.emv.key), covered.toByteArray());
		if (cid == 0x80) {
			arqc = cryptogram;
		}
		return tlv(0x9F26, cryptogram, 0x9F27, new byte[] { (byte) cid }, 0x9F10, iad, 0x9F37, unpredictable,
				0x9F36, atc, 0x95, tvr, 0x9A, date, 0x9C, type, 0x9F02, amount, 0x5F2A, CHINA, 0x82, aip,
				0x9F1A, CHINA, 0x9F03, new byte[6], 0x84, hex(chip.emv.aid));
	}

	/** The items of the fields that the DOL (a list of tags) names, in its order. */
	private static byte[] select(byte[] fields, byte[] dol) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int d = 0;
		while (d < dol.length) {
			int tagLength = (dol[d] & 0x1F) == 0x1F ? 2 : 1;
			byte[] tag = Arrays.copyOfRange(dol, d, d + tagLength);
			d += tagLength;
			int f = 0;
			while (f < fields.length) {
				int fieldTagLength = (fields[f] & 0x1F) == 0x1F ? 2 : 1;
				int length = fields[f + fieldTagLength] & 0xFF;
				int size = fieldTagLength + 1 + length;
				if (Arrays.equals(tag, Arrays.copyOfRange(fields, f, f + fieldTagLength))) {
					out.write(fields, f, size);
				}
				f += size;
			}
		}
		return out.toByteArray();
	}

	/** How many items the TLV data holds. */
	private static int items(byte[] fields) {
		int count = 0;
		int f = 0;
		while (f < fields.length) {
			int tagLength = (fields[f] & 0x1F) == 0x1F ? 2 : 1;
			f += tagLength + 1 + (fields[f + tagLength] & 0xFF);
			count++;
		}
		return count;
	}
}
