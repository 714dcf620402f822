package com.welvilio.http;

import com.welvilio.header.HeaderUtil;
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
    // A null status line is ignored; otherwise its status code is kept.
    if (line != null)
      setStatusCode(StatusLine.parse(line));
  }

  public final String getSummary()
  {
    return HeaderUtil.summarize(getDescription());
  }
}
