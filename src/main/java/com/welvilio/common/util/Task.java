/*
 * Single-method unit of work, whose result TimedTask stores for getResult.
 */
package com.welvilio.common.util;

public abstract interface Task
{
    public abstract Object call();
}
