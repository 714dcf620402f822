/*
 * Sends one request over a fresh TCP socket and reads back a length-prefixed reply. The host and
 * port come from ConfigManager. The local address is stored in SessionStore for logging. The
 * request bytes are written as given in 1024-byte slices, then a 4-byte big-endian length is read,
 * followed by exactly that many bytes. An optional listener gets one WAITING event, then SENDING
 * and RECEIVING percentages. Failures start a background ping and are mapped to TimeoutException
 * or a plain Exception with a localized message. The socket is closed on every path.
 */
package com.chinaums.mposplugin.net;

import com.chinaums.mposplugin.ByteUtils2;
import com.chinaums.mposplugin.ConfigManager;
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.NetUtil;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.util.MySlf4jLog;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpTransporter {

    /**
     * Phase carried in each ProgressEvent.
     */
    public enum Direction {
        SENDING, RECEIVING, WAITING
    }

    public interface ProgressListener {
        /**
         * 客户端想通过此来监听客户端上传和响应码接收的进度
         * 客户端与服务器端通信是一个从上传下载动作，不是长连接。
         */
        void onProgress(ProgressEvent e);
    }

    /**
     * A new event is created for every callback. The percent runs from 0 to 100 within its phase.
     */
    public static class ProgressEvent {
        public Direction direction;
        public int percent;
    }

    protected static final Logger logger = LoggerFactory.getLogger(TcpTransporter.class);

    /**
     * Reads "front.host" and "front.port" for each call. A missing or non-numeric port, such as
     * null or "abc", makes parseInt throw, and that becomes an inner-config-error Exception. The
     * connect timeout is fixed at 20000 ms, and soTimeout becomes the read timeout.
     */
    public byte[] exchange(byte[] data, int soTimeout, ProgressListener listener) throws Exception {
        String host = ConfigManager.getConfig("front.host");
        String portStr = ConfigManager.getConfig("front.port");
        int port = 0;
        try {
            port = Integer.parseInt(portStr);
        } catch (Exception e) {
            // 内部配置文件错误。
            throw new Exception(MyApplication.getAppString(R.string.umsmpospi_innerConfigError), e);
        }
        return connectAndExchange(host, port, data, 20000, soTimeout, listener);
    }

    /**
     * @param host          前置ip地址
     * @param port          端口
     * @param data          请求参数数据
     * @param connTimeout  连接超时
     * @param readTimeout 读取超时
     * @param listener      进度监听器
     * @return 响应报文数据
     */
    private byte[] connectAndExchange(String host, int port, byte[] data, int connTimeout, int readTimeout, ProgressListener listener) throws Exception {
        // The socket is created outside the try so the finally block can close it even when
        // connect fails.
        Socket socket = new Socket();
        OutputStream out = null;
        InputStream in = null;
        try {
            // 服务器地址
            InetSocketAddress address = new InetSocketAddress(host, port);
            LogUtil2.info("Connecting to {}", address);
            // 开始连接
            socket.connect(address, connTimeout);
            // 超时时间
            socket.setSoTimeout(readTimeout);
            //记录本次的会话标识,用于日志打印
            String tempSessionSeq = socket.getLocalAddress().toString();
            if (tempSessionSeq.startsWith("/")) {
                tempSessionSeq = tempSessionSeq.substring(1);
            }
            // Stored so that readFully and readPacket can log the session when the stream ends
            // early.
            SessionStore.setSessionSeq(tempSessionSeq);

            // 回调1次监听器，表示进入等待状态
            if (listener != null) {
                // Sent once, after the connection succeeds and before any bytes go out.
                ProgressEvent event = new ProgressEvent();
                event.direction = Direction.WAITING;
                event.percent = 0;
                listener.onProgress(event);
            }

            // 数据传输
            out = socket.getOutputStream();
            writeData(out, data, listener);
            // Flushed before reading so the whole request has left before the code blocks waiting
            // for the reply header.
            out.flush();

            in = socket.getInputStream();

            // 读取返回报文的前4个字节，获得报文长度。
            byte[] buf4 = new byte[4];
            // No listener is passed here, so the 4-byte header produces no progress. Only the body
            // reports RECEIVING.
            readFully(in, buf4, null);
            // For example, header bytes 00 00 01 2C give a body length of 300.
            int msgLen = ByteUtils2.bigEndianToInt(buf4);
            LogUtil2.info("Packet length: " + msgLen);

            // 根据报文长度并按此长度去读取后边的数据。
            byte[] responseData = readPacket(in, msgLen, listener);
            LogUtil2.info("Received data from " + address);
            return responseData;
        } catch (UnknownHostException e) {
            // Thrown as a new exception without the original message, so it skips the timeout and
            // generic mapping below.
            throw new UnknownHostException();
        } catch (final InterruptedIOException e) {
            //首先测试手机网络
            try {
                // SocketTimeoutException is an InterruptedIOException, so both connect and read
                // timeouts arrive here. The ping runs on its own thread so the rethrow is not
                // delayed, and its result is not used.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        NetUtil.pingUrl("http://www.baidu.com");
                    }
                }).start();
            } catch (Exception ignored) {
            }
            // 是否连接
            if (socket.isConnected()) {
                MySlf4jLog.debug(logger, "socket连接：成功连接后，发生错误。");
                throw new TimeoutException(MyApplication.getAppString(R.string.umsmpospi_connect_timeout), e);
            } else {
                MySlf4jLog.debug(logger, "socket连接：未连接时，发生了错误。");
                throw new Exception(MyApplication.getAppString(R.string.umsmpospi_connect_timeout), e);
            }
        } catch (Exception e) {
            //首先测试手机网络
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        NetUtil.pingUrl("http://www.baidu.com");
                    }
                }).start();
            } catch (Exception ignored) {
            }
            // This path also catches the EOFException and the invalid-length IOException thrown by
            // the read helpers, which end up as connect errors.
            String localizedMessage = e.getLocalizedMessage();
            if (localizedMessage != null) {
                // Spaces are removed so that "Connection timed out" becomes "Connectiontimedout".
                // That string matches "timedout" case-insensitively and is treated as a timeout.
                String msg = localizedMessage.replaceAll(" ", "");
                // 异常信息中含timeout或timedout时按超时处理
                if (matchesPattern("timeout", msg, Pattern.CASE_INSENSITIVE)
                        || matchesPattern("timedout", msg, Pattern.CASE_INSENSITIVE)) {
                    MySlf4jLog.debug(logger, "socket连接：疑似超时。");
                    throw new TimeoutException(MyApplication.getAppString(R.string.umsmpospi_connect_timeout), e);
                }
            }
            MySlf4jLog.debug(logger, "socket连接：发生了其它错误。");
            throw new Exception(MyApplication.getAppString(R.string.umsmpospi_connect_error), e);
        } finally {
            // Closing the socket also closes its streams, so the stream closes that follow only
            // log any failure.
            try {
                socket.close();
            } catch (IOException e) {
                LogUtil2.warn(e.getLocalizedMessage());
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e2) {
                    LogUtil2.warn(e2.getLocalizedMessage());
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e2) {
                    LogUtil2.warn(e2.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Writes the data in slices of up to 1024 bytes and reports the percent sent after each one.
     * For 2500 bytes, the slices are 1024, 1024 and 452, and the percents are 40, 81 and 100.
     * Empty data writes nothing and sends no event.
     */
    private void writeData(OutputStream out, byte[] sendData, ProgressListener listener) throws IOException {
        int gap;
        int start = 0;
        String locate = "";
        while (start < sendData.length) {
            locate += " " + start;
            if (start + 1024 > sendData.length) {
                gap = sendData.length - start;
            } else {
                gap = 1024;
            }
            out.write(sendData, start, gap);
            start += gap;
            if (listener != null) {
                ProgressEvent e = new ProgressEvent();
                e.direction = Direction.SENDING;
                e.percent = start * 100 / sendData.length;
                listener.onProgress(e);
            }
        }
    }

    /**
     * Fills buf completely, because one read may return fewer bytes than asked for. A negative
     * read count means the stream ended, so it logs the session and loop count and throws
     * EOFException. A zero-length buf returns at once, and the same array is returned.
     */
    private byte[] readFully(InputStream in, byte[] buf, ProgressListener listener) throws IOException {
        int indexForDebug = 0;
        int hasRead = 0;
        // 流提前结束时按EOF报错
        while (hasRead < buf.length) {
            int n = in.read(buf, hasRead, buf.length - hasRead);

            if (n < 0) {
                MySlf4jLog.printSafeWord(logger, "ip=" + SessionStore.getSessionSeq());
                MySlf4jLog.printSafeWord(logger, "indexForDebug=" + indexForDebug + " hasRead=" + hasRead);
                throw new EOFException("Stream ended after " + hasRead + " of " + buf.length + " bytes");
            }
            hasRead += n;

            if (listener != null) {
                ProgressEvent e = new ProgressEvent();
                e.direction = Direction.RECEIVING;
                e.percent = hasRead * 100 / buf.length;
                listener.onProgress(e);
            }
            indexForDebug = indexForDebug + 1;
        }
        return buf;
    }

    /**
     * Reads exactly length bytes. A header with its top bit set decodes as a negative int and is
     * rejected here. Length 0 returns an empty array without any event.
     */
    private byte[] readPacket(InputStream in, int length, ProgressListener listener) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid packet length: " + length);
        }
        // The starting capacity is capped at 1024 so a large declared length does not allocate
        // memory up front. The buffer grows as data arrives.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length, 1024));
        byte[] chunk = new byte[1024];
        int total = 0;
        while (total < length) {
            // Asks for no more than the bytes still owed, so it never reads past the end of this
            // packet.
            int n = in.read(chunk, 0, Math.min(chunk.length, length - total));
            if (n < 0) {
                MySlf4jLog.printSafeWord(logger, "ip=" + SessionStore.getSessionSeq());
                throw new EOFException("Stream ended after " + total + " of " + length + " bytes");
            }
            bos.write(chunk, 0, n);
            total += n;
            if (listener != null) {
                ProgressEvent e = new ProgressEvent();
                e.direction = Direction.RECEIVING;
                // Widened to long so total * 100 cannot overflow int for lengths above about 21
                // million bytes.
                e.percent = (int) ((long) total * 100 / length);
                listener.onProgress(e);
            }
        }
        return bos.toByteArray();
    }

    /**
     * find() matches the pattern anywhere in the input, not only the whole string. A pattern that
     * fails to compile is logged and counted as no match.
     */
    private boolean matchesPattern(String regex, String input, int flags) {
        try {
            Pattern pattern = Pattern.compile(regex, flags);
            Matcher matcher = pattern.matcher(input);
            return matcher.find();
        } catch (Exception ex) {
            MySlf4jLog.error(logger, ex);
        }
        return false;
    }


}
