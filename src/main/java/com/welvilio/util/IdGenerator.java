/*
 * Builds unique ids from a class name and a random UUID.
 */
package com.welvilio.util;

import java.util.UUID;

/**
 * Builds the ids of activity results.
 */
public final class IdGenerator {

    private IdGenerator() {
    }

    /**
     * A new unique id that starts with the given name's simple part, e.g. "LoginActivity-..."
     */
    public static String generateId(String name) {
        // Without a dot, lastIndexOf gives -1, so the whole name is kept; a null name gives an id
        // starting with "-".
        String simple = name == null ? "" : name.substring(name.lastIndexOf('.') + 1);
        return simple + "-" + UUID.randomUUID().toString();
    }
}
