// Stand-in for the Getui push SDK's network task (no push server, so none runs).
package com.igexin.base.core.task;

public class Task {
}
