// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): base of the reader commands.
package com.newland.mtypex.command;

import com.newland.mtypex.core.Request;

public class BaseCommand implements Request {
}
