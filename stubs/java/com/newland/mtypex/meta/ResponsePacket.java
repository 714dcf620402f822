// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): marks a command's response packet.
package com.newland.mtypex.meta;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ResponsePacket {
}
