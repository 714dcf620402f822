// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): base of the reader links: byte I/O on the transport and the command
// codec hooks (the SDK's packet codec is not part of the stand-in: nothing in the app opens such a link).
package com.newland.mtypex.connection;

import com.newland.mtype.DeviceException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtypex.core.CommandResult;
import com.newland.mtypex.core.Request;
import com.newland.mtypex.core.UsbTransport;
import com.newland.mtypex.core.command.LogUtil2;
import com.newland.mtypex.meta.CommandMeta;

import java.io.IOException;

public abstract class BaseDeviceConnection {

    protected final UsbTransport transport;

    public BaseDeviceConnection(UsbTransport transport) {
        this.transport = transport;
    }

    public abstract int read(byte[] b) throws DeviceException, IOException, InterruptedException;

    public abstract int read(byte[] b, int off, int len) throws DeviceException, IOException, InterruptedException;

    public abstract void writeAsync(byte[] b) throws IOException;

    public abstract void clearBuffer(int timeoutMillis) throws IOException, InterruptedException;

    protected void readFully(byte[] b) throws DeviceException, IOException, InterruptedException {
        int off = 0;
        while (off < b.length) {
            off += read(b, off, b.length - off);
        }
    }

    protected void write(byte[] b) throws IOException {
        writeAsync(b);
    }

    protected void discardInput(int max) throws IOException, InterruptedException {
        clearBuffer(100);
    }

    protected void implClose() {
    }

    protected LogUtil2 resolveCommand(Request request) {
        return new LogUtil2(request.getClass().getAnnotation(CommandMeta.class).code());
    }

    protected byte[] encodeRequest(Request request) {
        throw new DeviceRTException(-105, "no packet codec in the stand-in");
    }

    protected CommandResult decodeResponse(Request request, byte[] body) {
        throw new DeviceRTException(-105, "no packet codec in the stand-in");
    }

    protected Object decodeCallback(Request request, byte[] body) {
        throw new DeviceRTException(-105, "no packet codec in the stand-in");
    }
}
