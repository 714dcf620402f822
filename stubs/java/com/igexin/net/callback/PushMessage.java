// Stand-in for the Getui push SDK's push message (no push server sends one).
package com.igexin.net.callback;

public class PushMessage {
}
