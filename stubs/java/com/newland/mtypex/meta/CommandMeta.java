// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): the command code and response type of a reader command.
package com.newland.mtypex.meta;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CommandMeta {

    byte[] code();

    Class<?> response();
}
