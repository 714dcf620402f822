/*
 * Failed-request record that can travel as a Parcel. The three public constructors build on each
 * other, each adding fields. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.welvilio.agent.android.services.webview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A failed WebView resource request: its URL, HTTP status, headers and sizes.
 */
public final class WebViewError implements Parcelable {

    public String url;
    public int statusCode;
    public String content;
    public String mimeType;
    public String requestHeader;
    public String responseHeader;
    public int requestDataSize;
    public int responseDataSize;

    public WebViewError(String url, int statusCode) {
        this.url = url;
        this.statusCode = statusCode;
        // content starts as the URL, and no constructor other than the Parcel one gives it another
        // value.
        this.content = url;
    }

    public WebViewError(String url, int statusCode, String data, int dataSize) {
        this(url, statusCode);
        // The data argument becomes the response header, and dataSize becomes the response size.
        this.responseHeader = data;
        this.responseDataSize = dataSize;
    }

    public WebViewError(String url, int statusCode, String data, int dataSize, String headers, int headerSize, String method) {
        this(url, statusCode, data, dataSize);
        // The request header text is built as method, space, URL, CRLF, then the headers. For
        // example, GET, /a and Host: x give the line "GET /a" followed by "Host: x".
        this.requestHeader = method + " " + url + "\r\n" + headers;
        this.requestDataSize = headerSize;
    }

    /**
     * Reads follow writeToParcel's order; a new field must be added at the same position in both
     * methods.
     */
    WebViewError(Parcel in) {
        url = in.readString();
        statusCode = in.readInt();
        content = in.readString();
        mimeType = in.readString();
        requestHeader = in.readString();
        responseHeader = in.readString();
        requestDataSize = in.readInt();
        responseDataSize = in.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeInt(statusCode);
        out.writeString(content);
        out.writeString(mimeType);
        out.writeString(requestHeader);
        out.writeString(responseHeader);
        out.writeInt(requestDataSize);
        out.writeInt(responseDataSize);
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<WebViewError> CREATOR = new WebViewErrorCreator();
}
