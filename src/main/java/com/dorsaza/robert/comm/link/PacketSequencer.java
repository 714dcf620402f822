package com.dorsaza.robert.comm.link;

/**
 * This class is resolve Package struct rule,And how with send and recv.
 * The point is that can parse data in ,and output based on character.
 */
public interface PacketSequencer {

    /**
     * Reset serial number and packets.
     */
    public void reset();

    /**
     * Set sequence.
     *
     * @param sequence package seg sequence.
     */
    public void setSequence(short sequence);

    /**
     * Get sequence.
     * @return return package serial number.
     */
    public short getSequence();

    /**
     * Set maximum packet length.
     *
     * @param size Package size.
     */
    public void setPacketSize(int size);

    /**
     * Get package length.
     * @return return package size.
     */
    public int getPacketSize();

    /**
     * Get packet count.
     *
     * @return packet number.
     */
    public int getPacketCount();
}
