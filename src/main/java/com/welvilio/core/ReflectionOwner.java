package com.welvilio.core;

/**
 * Marks the owner of a ReflectiveCaller.
 */
public interface ReflectionOwner {
}
