/*
 * Player type enum with a single value, STREAM.
 */
package com.brivelio.musikdangdutoffline;

public enum PlayerType {
    STREAM
}
