// Stand-in data: the test bank cards that the card-reader stand-ins present (the ME reader com.newland.me.MESeriesDriver)
// and that the payment front knows, read from stubs/cards/cards.json. The system property reader.card names the card
// presented to the reader (default: the first card of the file).
//
// cards.json is {"cards": [card, ...]}; each card has:
//   name        what reader.card selects
//   kind        how the holder presents it: "magstripe" (swiped), "ic" (inserted: contact EMV), "contactless" (tapped: qPBOC)
//   holder      the cardholder name of track 1 (may be left out)
//   track2      track 2 as on the stripe, PAN=YYMM + service code + discretionary data; PAN, expiry and service code
//               are read from it
//   pin         the PIN the holder types on the reader; "" presses Enter without a PIN
//   cancelsPin  true when the holder presses Cancel at the PIN prompt
//   emv         chip cards only: aid (hex), label, csn (card sequence number), aip (hex), atc (the transaction counter
//               the card starts from; the card raises it at each transaction) and key (hex, the card's 16-byte 3DES
//               application cryptogram key; see cryptogram and arpc below); contactless cards also ctq (hex, the card
//               transaction qualifiers 9F6C: byte 1 bit 8 online PIN required, byte 2 bit 8 CDCVM performed)
package cards;

import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

public class TestCards {

    public static final String FILE = "stubs/cards/cards.json";

    public static class Emv {
        public String aid;
        public String label;
        public String csn;
        public String aip;
        public int atc;
        public String key;
        public String ctq;
    }

    public static class Card {
        public String name;
        public String kind;
        public String holder;
        public String track2;
        public String pin;
        public boolean cancelsPin;
        public Emv emv;

        public String pan() {
            return track2.substring(0, track2.indexOf('='));
        }

        /** YYMM */
        public String expiry() {
            int i = track2.indexOf('=');
            return track2.substring(i + 1, i + 5);
        }

        public String serviceCode() {
            int i = track2.indexOf('=');
            return track2.substring(i + 5, i + 8);
        }
    }

    private static class CardFile {
        List<Card> cards;
    }

    private static List<Card> cards;

    public static synchronized List<Card> all() {
        if (cards == null) {
            try {
                String json = new String(Files.readAllBytes(new File(FILE).toPath()), StandardCharsets.UTF_8);
                cards = new Gson().fromJson(json, CardFile.class).cards;
            } catch (Exception e) {
                throw new IllegalStateException("cannot read the test cards " + FILE + ": " + e, e);
            }
        }
        return cards;
    }

    /** The card named by the system property reader.card, else the first card. */
    public static Card presented() {
        String name = System.getProperty("reader.card");
        if (name == null || name.length() == 0) {
            return all().get(0);
        }
        for (Card card : all()) {
            if (card.name.equals(name)) {
                return card;
            }
        }
        throw new IllegalArgumentException("reader.card: no test card named " + name + " in " + FILE);
    }

    public static Card byPan(String pan) {
        for (Card card : all()) {
            if (card.pan().equals(pan)) {
                return card;
            }
        }
        return null;
    }

    /**
     * An application cryptogram (ARQC, TC or AAC): ISO 9797-1 MAC algorithm 1 with the card's 3DES key, padding method 2.
     * The reader feeds it 9F02, 9F03, 9F1A, 95, 5F2A, 9A, 9C, 9F37, 82, 9F36 and the CVR (9F10 bytes 4 to 7), and for
     * the second cryptogram also the issuer's response code (8A).
     */
    public static byte[] cryptogram(byte[] key, byte[] data) {
        byte[] padded = ReaderKeys.pad(data);
        byte[] mac = new byte[8];
        for (int i = 0; i < padded.length; i += 8) {
            for (int k = 0; k < 8; k++) {
                mac[k] ^= padded[i + k];
            }
            mac = ReaderKeys.des(Cipher.ENCRYPT_MODE, key, mac);
        }
        return mac;
    }

    /** The issuer's answer to an ARQC (EMV method 1): 3DES(key, ARQC XOR (ARC || 00..00)); tag 91 carries ARPC || ARC. */
    public static byte[] arpc(byte[] key, byte[] arqc, byte[] arc) {
        byte[] block = Arrays.copyOf(arqc, 8);
        block[0] ^= arc[0];
        block[1] ^= arc[1];
        return ReaderKeys.des(Cipher.ENCRYPT_MODE, key, block);
    }
}
