// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): BER-TLV list (EMV tags).
package com.newland.mtype.tlv;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class TLVPackage {

    private final Map<Integer, byte[]> values = new LinkedHashMap<Integer, byte[]>();

    public void append(int tag, byte[] value) {
        values.put(Integer.valueOf(tag), value);
    }

    public byte[] getValue(int tag) {
        return values.get(Integer.valueOf(tag));
    }

    /**
     * Reads tags (a first byte xxx11111 continues while the next byte has bit 8 set) and BER lengths.
     */
    public void unpack(byte[] data) {
        int i = 0;
        while (i < data.length) {
            int tag = data[i] & 0xFF;
            boolean more = (tag & 0x1F) == 0x1F;
            i++;
            while (more) {
                more = (data[i] & 0x80) != 0;
                tag = (tag << 8) | (data[i] & 0xFF);
                i++;
            }
            int len = data[i] & 0xFF;
            i++;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int k = 0; k < n; k++) {
                    len = (len << 8) | (data[i++] & 0xFF);
                }
            }
            byte[] value = new byte[len];
            System.arraycopy(data, i, value, 0, len);
            i += len;
            append(tag, value);
        }
    }

    public byte[] pack() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> e : values.entrySet()) {
            int tag = e.getKey().intValue();
            for (int shift = 24; shift >= 0; shift -= 8) {
                if ((tag >>> shift) != 0 || shift == 0) {
                    out.write(tag >>> shift);
                }
            }
            byte[] v = e.getValue();
            if (v.length < 0x80) {
                out.write(v.length);
            } else if (v.length < 0x100) {
                out.write(0x81);
                out.write(v.length);
            } else {
                out.write(0x82);
                out.write(v.length >> 8);
                out.write(v.length);
            }
            out.write(v, 0, v.length);
        }
        return out.toByteArray();
    }
}
