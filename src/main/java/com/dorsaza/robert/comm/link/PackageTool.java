package com.dorsaza.robert.comm.link;

import java.util.ArrayList;
import java.util.List;

/**
 * 多包消息处理工具,它将处理多包协议.
 */
public class PackageTool implements PacketBuilder, PacketSequencer,
        PacketReceiver {
    private static final String LOG_FILE_NAME = "I-PackageTool.txt";
    //Message package container
    protected List packets = new ArrayList();

    protected int maxPacketSize = 256;
    //Message package sequence.
    protected short sequence = 0;

    /**
     * Construct a message processing tools, it will handle multi-packet protocol.
     */
    public PackageTool() {
    }

    /**
     * Construct a message processing tools, it will handle multi-packet protocol.
     *
     * @param maxPacketSize Max package size.
     */
    public PackageTool(int maxPacketSize) {
        super();
        this.setPacketSize(maxPacketSize);
    }

    /**
     * Computer a checksum for all packets, and write for last packet.
     * It can be use for sending only.
     *
     * @param packets A list of packets.
     * @return Return checksum value.
     */
    protected byte computeChecksum(List packets) {
        // Message checksum: XOR of the first packet's type and sequence, the total length and all
        // data bytes. It is written into the last packet's LRC.
        byte checksum = 0x00;
        byte crc = 0x00;
        int length = 0;
        short first_pack_serial = 0;
        if (packets.size() > 0) {
            first_pack_serial = ((CommPackage) packets.get(0)).getSequence();
            checksum ^= ((CommPackage) packets.get(0)).getType();
            checksum ^= (byte) (first_pack_serial >> 8 & 0xFF);
            checksum ^= (byte) (first_pack_serial & 0xFF);
            //Compute data field checksum value.
            for (int i = 0; i < packets.size(); i++) {
                length += ((CommPackage) packets.get(i)).getLength();
                // Packets with null data would throw here; packetize never creates them.
                crc ^= CommPackage.calculateLrc(((CommPackage) packets.get(i)).getData(), 0,
                        ((CommPackage) packets.get(i)).getData().length);
            }

            checksum ^= crc;
            checksum ^= (byte) (length >> 8 & 0xFF);//length
            checksum ^= (byte) (length & 0xFF);
        }
        return checksum;
    }

    /**
     * Computer a checksum for received packets together with the last packet.
     *
     * @param packets A list of packets.
     * @param last    The last packet.
     * @return Return checksum value.
     */
    protected byte computeChecksumWithPacket(List packets, CommPackage last) {
        // Receiver side of computeChecksum: the stored packets plus the final one, using the first
        // stored packet's sequence when there is one.
        byte checksum = 0x00;
        byte crc = 0x00;
        int length = 0;
        short first_pack_serial = 0;
        byte type = last.getType();
        checksum ^= type;//type.
        length = last.getLength();
        first_pack_serial = last.getSequence();
        crc ^= CommPackage.calculateLrc(last.getData(), 0, last.getData().length);
        if (packets.size() > 0) {
            first_pack_serial = ((CommPackage) packets.get(0)).getSequence();
            //Compute data field checksum value.
            for (int i = 0; i < packets.size(); i++) {
                length += ((CommPackage) packets.get(i)).getLength();
                crc ^= CommPackage.calculateLrc(((CommPackage) packets.get(i)).getData(), 0,
                        ((CommPackage) packets.get(i)).getData().length);
            }
        }
        checksum ^= crc;
        checksum ^= (byte) (first_pack_serial >> 8 & 0xFF);
        checksum ^= (byte) (first_pack_serial & 0xFF);
        checksum ^= (byte) (length >> 8 & 0xFF);
        checksum ^= (byte) (length & 0xFF);
        return checksum;
    }

    /**
     * Packetize message by data.A message package for last.
     *
     * @param type Message type.
     * @param data Data format.
     * @return packet count.
     */
    @Override
    public int packetize(byte type, byte[] data) {
        packets.clear();
        if (data != null) {
            // Ceiling division. Example: 600 bytes with size 256 gives count 3, last_len 88. Empty
            // data gives count 0 and no packets. A size of 0 throws an arithmetic exception.
            int count = (data.length + maxPacketSize - 1) / maxPacketSize,
                    temp = count - 1,
                    len = maxPacketSize,
                    last_len = data.length % maxPacketSize;
            if (last_len != 0) {
                len = last_len;
            }
            for (int i = 0; i < temp; i++) {
                byte[] temp_data = new byte[maxPacketSize];
                System.arraycopy(data, i * maxPacketSize, temp_data, 0, maxPacketSize);
                CommPackage pkt = new CommPackage(temp_data, type, sequence++, false);
                packets.add(pkt);
            }
            if (count > 0) {
                byte[] temp_data = new byte[len];
                System.arraycopy(data, temp * maxPacketSize, temp_data, 0, len);
                CommPackage pkt = new CommPackage(temp_data, type, sequence++, true);
                packets.add(pkt);
                //Write checksum for last packet.
                byte checksum = computeChecksum(packets);
                ((CommPackage) packets.get(packets.size() - 1)).setLrc(checksum);
            }
        } else {
            // Null data gives one empty final packet, and the sequence is not advanced.
            CommPackage pkt = new CommPackage(null, type, sequence, true);
            packets.add(pkt);
        }
        return packets.size();
    }

    /**
     * Add a packet to message.
     *
     * @param pack Package to add.
     * @return 0 no error,-10 if message is incomplete,otherwise an error status.
     */
    @Override
    public int addPacket(CommPackage pack) {
        int status = pack.getParseStatus();
        // Only complete frames and valid intermediate frames (-10) continue; other parse errors
        // are returned unchanged.
        if (status == CommPackage.STATUS_OK || CommPackage.ALT_STATUS_ERROR_10 == status) {
        } else {
            return status;
        }
        short temp_sequence = (short) (pack.getSequence() - sequence);
        if (pack.getType() == CommPackage.TYPE_P) {//Processing the type of P.
            // A P packet discards any partial message and skips the duplicate-sequence check.
            packets.clear();
            temp_sequence = 1;
        } else if (pack.getType() == CommPackage.TYPE_A || pack.getType() == CommPackage.TYPE_N) {
            // A and N are single-packet messages checked on their own LRC and appended without any
            // sequence tracking.
            byte crc = computePacketChecksum(pack);
            if (crc == pack.getLrc()) {
                packets.add(pack);
                return CommPackage.STATUS_OK;
            } else {
                return CommPackage.STATUS_BAD_CHECKSUM;
            }
        }
        // The difference uses short arithmetic, so the sequence wraps from 32767 to -32768.
        if (temp_sequence == 0) {//Same sequence as the current one.
            return CommPackage.ALT_STATUS_ERROR_11;//the sequence of package is wrong.
        }

        // A gap in the sequence drops the partial message and starts again from this packet.
        if (packets.size() > 0 && ((short) (pack.getSequence() - this.sequence)) != 1) {
            packets.clear();//Clear all of packet.
        }
        if (pack.getTail() == CommPackage.ETX && status == CommPackage.STATUS_OK) {
            byte crc = this.computeChecksumWithPacket(packets, pack);
            if (crc == pack.getLrc()) {
                this.sequence = pack.getSequence();
                packets.add(pack);
            } else {
                return CommPackage.STATUS_BAD_CHECKSUM;
            }
        } else if (pack.getTail() == CommPackage.ETB && status == CommPackage.STATUS_ERROR_10) {
            this.sequence = pack.getSequence();
            packets.add(pack);
            return CommPackage.ALT_STATUS_ERROR_10;//Package is incomplete.
        } else {
            // Reached, for example, by an ETX tail with status -10, which parse does not produce.
            throw new IllegalStateException("PackageTool:AddPack ETX state [" + pack.getTail() + "] or CommPackage state [" + status + "] is wrong.");
        }

        return CommPackage.STATUS_OK;
    }

    /**
     * Add a packet to message.
     *
     * @param buffer The raw data of package.
     * @return 0 no error,otherwise an error status.
     */
    @Override
    public int addRawPacket(byte[] buffer) {
        CommPackage pkt = new CommPackage(buffer);
        return this.addPacket(pkt);
    }

    /**
     * Get a packet from message.
     *
     * @param index Package index.
     */
    @Override
    public CommPackage getPacket(int index) {
        if (index < packets.size()) {
            return (CommPackage) packets.get(index);
        }
        return null;
    }

    /**
     * Reset instance for default value.
     */
    @Override
    public void reset() {
        packets.clear();
        sequence = 0;
    }

    /**
     * Set serial number for message.
     */
    @Override
    public void setSequence(short sequence) {
        this.sequence = sequence;
    }

    protected byte computePacketChecksum(CommPackage pack) {
        byte checksum = 0x00;
        byte type = pack.getType();
        short first_pack_serial = 0;
        int length = 0;
        checksum ^= type;//type.
        first_pack_serial = pack.getSequence();
        byte crc = CommPackage.calculateLrc(pack.getData(), 0, pack.getLength());
        checksum ^= (byte) (first_pack_serial >> 8 & 0xFF);
        checksum ^= (byte) (first_pack_serial & 0xFF);
        length = pack.getLength();
        checksum ^= (byte) (length >> 8 & 0xFF);
        checksum ^= (byte) (length & 0xFF);
        checksum ^= crc;
        return checksum;
    }

    /**
     * Get package serial number.
     */
    @Override
    public short getSequence() {
        return this.sequence;
    }

    /**
     * Set max packet size for send packet data segment.
     */
    @Override
    public void setPacketSize(int size) {
        this.maxPacketSize = size;
    }

    /**
     * Get max packet size for send packet data segment.
     *
     * @return get max packet size.
     */
    @Override
    public int getPacketSize() {
        return maxPacketSize;
    }

    /**
     * Get packet count.
     *
     * @return size of packets.
     */
    @Override
    public int getPacketCount() {
        return packets.size();
    }

    /**
     * Get message body data without the head and exrea information.After taken the packets are clear.
     *
     * @return amg data.
     */
    @Override
    public byte[] takeData() {
        if (packets.size() > 0) {
            if (((CommPackage) packets.get(packets.size() - 1)).getTail() == CommPackage.ETX) {
                byte type = ((CommPackage) packets.get(packets.size() - 1)).getType();
                if (CommPackage.TYPE_A == type || CommPackage.TYPE_N == type) {//If type is A/N return last package' data field.
                    byte[] data = ((CommPackage) packets.get(packets.size() - 1)).getData();
                    if (data != null)//Check if data is enable.
                        data = data.clone();
                    // Removes only that packet; any earlier packets stay stored.
                    packets.remove(packets.size() - 1);
                    return data;//return only data field.
                }
                int data_len = 0;
                for (int i = 0; i < packets.size(); i++) {
                    byte[] part = ((CommPackage) packets.get(i)).getData();
                    if (part != null) {
                        data_len += part.length;
                    }
                }
                byte[] data = new byte[data_len];
                int coursor = 0;
                for (int i = 0; i < packets.size(); i++) {
                    byte[] part = ((CommPackage) packets.get(i)).getData();
                    if (part == null) {
                        continue;
                    }
                    System.arraycopy(part, 0, data, coursor, part.length);
                    coursor += part.length;
                }
                // Concatenates every packet's data in arrival order and then empties the list;
                // null if the last packet is not ETX.
                packets.clear();
                return data;
            }
        }
        return null;
    }

    /**
     * Check message is complete.
     *
     * @return return true is complete,otherwise false
     */
    @Override
    public boolean isComplete() {
        if (packets.size() > 0) {
            if (((CommPackage) packets.get(packets.size() - 1)).getTail() == CommPackage.ETX) {
                return true;
            }
        }
        return false;
    }
}
