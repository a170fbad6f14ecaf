/*
 * Waits ten times longer after a failure whose message contains 403 than after any other.
 */
package io.github.lantevik.cardeck.airplay

/** 将上一次发送端失败映射为下一次短配对超时前的重试间隔。 */
fun pairingRetryBackoffMs(failureMessage: String): Long {
    val failedAuthentication = failureMessage.contains("403")
    return if (failedAuthentication) {
        5000L
    } else {
        500L
    }
}
