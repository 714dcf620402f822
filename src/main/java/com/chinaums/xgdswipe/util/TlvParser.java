package com.chinaums.xgdswipe.util;

import java.util.ArrayList;
import java.util.List;

public class TlvParser {

    /**
     * used to filter values with the corresponding tag.
     */
    public static List<String> filterTlvValues(String tlv, String filter) {
        if (tlv == null || tlv.length() % 2 != 0) {
            throw new RuntimeException("Invalid tlv, null or odd length");
        }

        List<String> valueList = new ArrayList<>();
        int currentOffset = 0;

        while (currentOffset < tlv.length()) {
            try {

                // 1 byte tag
                String tag = tlv.substring(currentOffset, currentOffset + 2);
                currentOffset += 2;

                Integer aInt = Integer.parseInt(tag, 16);
                if ((aInt & 0x1F) == 0x1F) {
                    // 2 byte tag
                    tag = tag + tlv.substring(currentOffset, currentOffset + 2);
                    currentOffset += 2;
                }

                // 1 byte length
                Integer length = Integer.parseInt(tlv.substring(currentOffset, currentOffset + 2), 16);
                currentOffset += 2;
                if (length > 128) {
                    // more than one byte length
                    Integer temp = length - 128;
                    length = Integer.parseInt(tlv.substring(currentOffset, currentOffset + 2 * temp), 16);
                    currentOffset += 2 * temp;
                }

                String value = tlv.substring(currentOffset, currentOffset + 2 * length);
                currentOffset += 2 * length;

                if (filter.equalsIgnoreCase(tag)) {
                    valueList.add(value);
                }
            } catch (NumberFormatException ex) {
                throw new RuntimeException("Error parsing number", ex);
            } catch (IndexOutOfBoundsException ex) {
                throw new RuntimeException("Error processing field", ex);
            }
        }

        return valueList;
    }
}
