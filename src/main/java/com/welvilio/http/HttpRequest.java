/*
 * Parses the request side of an HTTP exchange on a TcpConnection, taking the method and URL from
 * the start line and recording the Host header both locally and in the connection key's process
 * info. Getters return empty strings instead of null, and the Accept value is looked up from the
 * lowercased description on first use.
 */
package com.welvilio.http;

import com.welvilio.header.HeaderUtil;
import com.welvilio.logging.WebSocketLogger;
import com.welvilio.tcp.TcpConnection;

public final class HttpRequest extends HttpParser
{
  private String method = null;
  private String url = null;
  private String host = null;
  private String acceptType = null;

  public HttpRequest(TcpConnection connection, long startTime, long endTime, int offset, int limit, int mode)
  {
    super(connection, startTime, endTime, offset, limit, mode);
  }

  public HttpRequest(TcpConnection connection, long startTime, long endTime, int offset, int mode)
  {
    this(connection, startTime, endTime, 1, 0, mode);
  }

  @Override
  public final void handleStartLine(String line)
  {
    if (line != null) {
      line = line.trim();

      String[] pairs = line.split("\\s+");

      // A start line with fewer than three whitespace-separated tokens is logged with the
      // connection's id, local port and remote address, and method and URL stay unset.
      if (pairs.length >= 3) {
        this.method = pairs[0];
        this.url = pairs[1];

        // Rejoins a URL that was split on whitespace, dropping the trailing protocol part.
        if (pairs.length > 3) {
          for (int i = 2; i < pairs.length - 1; i++) {
            if (i != pairs.length - 2) {
              this.url += " ";
            }

            this.url += pairs[i];
          }
        }
      } else {
        WebSocketLogger.info(" 请求URL不正常! " + line + ", connectNum:" + getKey().getConnectionId() + ", localPort" + getKey().getLocalPort() + "----->targetIP:" + getKey().getRemoteHost() + ":" + getKey().getRemotePort());
      }
    }
  }

  private String getHost()
  {
    return this.host;
  }

  @Override
  public final void onHostHeader(String host)
  {
    this.host = host;
    getKey().setProcessInfo(host);
  }

  public final String getUrl()
  {
    String url = this.url;

    return url == null ? "" : url;
  }

  public final String getMethod()
  {
    String method = this.method;

    return method == null ? "" : method;
  }

  private String getAcceptType()
  {
    // Only a non-blank Accept value is cached, so a missing or blank one is searched for again on
    // each call.
    if (this.acceptType == null)
    {
      String value = HeaderUtil.getHeader("accept", getDescription().toLowerCase());

      if ((value != null) && (value.trim().length() > 0)) {
        this.acceptType = value;
      }
    }

    String acceptType = this.acceptType;

    return acceptType == null ? "" : acceptType;
  }
}
