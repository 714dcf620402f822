// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): a command sent to the reader.
package com.newland.mtypex.core;

public interface Request {
}
