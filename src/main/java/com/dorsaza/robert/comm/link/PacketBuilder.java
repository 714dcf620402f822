package com.dorsaza.robert.comm.link;

/**
 * This class is resolve Package struct rule,And how with send and recv.
 * The point is that can parse data in ,and output based on character.
 */
public interface PacketBuilder {

    /**
     * Packetize data for send.
     * Build command.
     *
     * @param type Data type.
     * @param data Real data.
     * @return packet number.
     */
    public int packetize(byte type, byte[] data);

    /**
     * Get packet to send.
     *
     * @param index the packet index by packetize() invoked calculating out.
     * @return the packet constructor by data.
     */
    public CommPackage getPacket(int index);
}
