/*
 * Declares one file-private constant, PHONE_DECLARED_MAX_OUTGOING, set to 127.
 */
package io.github.lantevik.cardeck.iap2

private const val PHONE_DECLARED_MAX_OUTGOING = 127
