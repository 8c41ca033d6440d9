/*
 * Single value, so every switch over it takes STREAM.
 */
package com.mivorio.dev542436.app514676;

/** How the pages play: always streaming through AudioService. */
public enum PlayerType {
    STREAM
}
