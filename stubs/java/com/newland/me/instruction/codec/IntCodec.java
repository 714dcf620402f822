// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): a packet field codec.
package com.newland.me.instruction.codec;

public class IntCodec {
}
