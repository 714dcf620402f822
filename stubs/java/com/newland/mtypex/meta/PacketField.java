// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): a field of a command or response packet.
package com.newland.mtypex.meta;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PacketField {

    String description();

    int index();

    int maxLen();

    int minLen() default 0;

    Class<?> codec();
}
