// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): a link with several commands in flight.
package com.newland.mtypex.connection;

import com.newland.mtypex.connection.listener.ResponseListener;
import com.newland.mtypex.core.CommandResult;
import com.newland.mtypex.core.Request;

import java.io.IOException;

public interface DuplexConnection {

    CommandResult sendRequest(Request request, long timeout) throws IOException, InterruptedException;

    CommandResult sendRequest(Request request, ResponseListener listener, long timeout) throws IOException, InterruptedException;

    boolean isClosed();

    void close();
}
