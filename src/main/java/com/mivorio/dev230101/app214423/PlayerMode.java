/*
 * The player's modes; streaming is the only one.
 */
package com.mivorio.dev230101.app214423;

public enum PlayerMode {
    STREAM
}
