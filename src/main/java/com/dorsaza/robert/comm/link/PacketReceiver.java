package com.dorsaza.robert.comm.link;

/**
 * This class is resolve Package struct rule,And how with send and recv.
 * The point is that can parse data in ,and output based on character.
 */
public interface PacketReceiver {

    /**
     * Add a packet to message.
     *
     * @param pack Package to add.
     * @return 0 no error,otherwise an error status.
     */
    public int addPacket(CommPackage pack);

    /**
     * Add a packet to message.
     *
     * @param buffer The raw data of package.
     * @return 0 no error,otherwise an error status.
     */
    public int addRawPacket(byte[] buffer);

    /**
     * Get message data.
     *
     * @return Packages' data.
     */
    public byte[] takeData();

    /**
     * Check packet receiving is complete.
     *
     * @return If message is complete return true, otherwise false.
     */
    public boolean isComplete();
}
