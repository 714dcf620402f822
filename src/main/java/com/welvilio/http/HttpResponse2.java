package com.welvilio.http;

import com.welvilio.frame.HeaderUtils;
import com.welvilio.tcp.TcpConnection;

public final class HttpResponse2 extends HttpParser
{
  public HttpResponse2(TcpConnection connection, long startTime, long endTime, int offset, int mode)
  {
    // The offset argument is ignored; offset and limit are always 0.
    super(connection, startTime, endTime, 0, 0, mode);
  }

  @Override
  public final void handleStartLine(String line)
  {
    // A null status line is ignored; otherwise the parsed status line goes to extractHeaderValue.
    if (line != null)
      extractHeaderValue(StatusLine.parse(line));
  }

  public final String getSummary()
  {
    return HeaderUtils.summarize(getDescription());
  }
}
