/*
 * Holds the mod identifier and the logger that the other classes report through.
 */
package me.ralnotia.fastpackload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FastPackLoad {
    public static final String MOD_ID = "fastpackload";
    public static final Logger LOGGER = LoggerFactory.getLogger("FastPackLoad");

    private FastPackLoad() {}
}
