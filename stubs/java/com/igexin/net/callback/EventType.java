// Stand-in for the Getui push SDK's connection events: the one its message callback posts.
package com.igexin.net.callback;

enum EventType {
    INTERRUPT_SUCCESS
}
