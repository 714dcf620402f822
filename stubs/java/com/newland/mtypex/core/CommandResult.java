// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): the result of a command.
package com.newland.mtypex.core;

import java.io.Serializable;

public interface CommandResult extends Serializable {

    boolean isSuccess();

    ResultStatus getStatus();

    boolean isFinished();

    Throwable getCause();
}
