/*
 * Holds a fixed 3-second retry delay, private to this file.
 */
package io.github.lantevik.cardeck.bt

private const val RETRY_DELAY_MILLIS = 3_000L
