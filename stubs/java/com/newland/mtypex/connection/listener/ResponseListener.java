// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): hears the callbacks of a command.
package com.newland.mtypex.connection.listener;

public interface ResponseListener {

    void onResult(Object result);
}
