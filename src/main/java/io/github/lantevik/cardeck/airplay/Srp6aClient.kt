package io.github.lantevik.cardeck.airplay

import java.math.BigInteger
import java.security.SecureRandom
import java.util.Arrays

// 3072 位 SRP 大素数 N
private const val N_HEX =
    "FFFFFFFFFFFFFFFF" +
    "C90FDAA22168C234C4C6628B80DC1CD1" +
    "29024E088A67CC74020BBEA63B139B22" +
    "514A08798E3404DDEF9519B3CD3A431B" +
    "302B0A6DF25F14374FE1356D6D51C245" +
    "E485B576625E7EC6F44C42E9A637ED6B" +
    "0BFF5CB6F406B7EDEE386BFB5A899FA5" +
    "AE9F24117C4B1FE649286651ECE45B3D" +
    "C2007CB8A163BF0598DA48361C55D39A" +
    "69163FA8FD24CF5F83655D23DCA3AD96" +
    "1C62F356208552BB9ED529077096966D" +
    "670C354E4ABC9804F1746C08CA18217C" +
    "32905E462E36CE3BE39E772C180E8603" +
    "9B2783A2EC07A28FB5C55DF06F4C52C9" +
    "DE2BCBF6955817183995497CEA956AE5" +
    "15D2261898FA051015728E5A8AAAC42D" +
    "AD33170D04507A33A85521ABDF1CBA64" +
    "ECFB850458DBEF0A8AEA71575D060C7D" +
    "B3970F85A6E1E4C7ABF5AE8CDB0933D7" +
    "1E8C94E04A25619DCEE3D2261AD2EE6B" +
    "F12FFA06D98A0864D87602733EC86A64" +
    "521F2B18177B200CBBE117577A615D6C" +
    "770988C0BAD946E208E24FA074E5AB31" +
    "43DB5BFCE0FD108E4B82D120A93AD2CA" +
    "FFFFFFFFFFFFFFFF"

/**
 * SRP-6a 客户端（3072 位组，SHA-512），用于 Pair-Setup。
 *
 * x = SHA512(salt | SHA512("Pair-Setup:3939"))，v = g^x，A = g^a，
 * k = SHA512(pad(N) | pad(g))，u = SHA512(pad(A) | pad(B))，
 * S = (B - k·v)^(a + u·x)，K = SHA512(S)，
 * M1 = SHA512(SHA512(N)⊕SHA512(g) | SHA512(I) | salt | pad(A) | pad(B) | K)。
 *
 * 数→字节：S、M1 里的 N/g 用最小长度大端字节；pad(x) 只补到 N 的字节长度（>=N 原样）。
 */
object Srp6aClient {

    // 固定配对码与 SRP 用户名
    const val SETUP_CODE = "3939"
    const val USERNAME = "Pair-Setup"

    private val random = SecureRandom()

    internal val n: BigInteger = BigInteger(N_HEX, 16)
    internal val g: BigInteger = BigInteger.valueOf(5)
    internal val k: BigInteger = toBigInt(AirPlayCrypto.sha512(pad(n), pad(g)))

    internal fun modulus(): BigInteger = n

    internal fun generator(): BigInteger = g

    internal fun multiplier(): BigInteger = k

    /**
     * 一次 SRP 会话：A 与私钥 a 由 [start] 生成，B（[b]）与 [salt] 是接收端下发的，
     * [identifier] 为用户名 I 的字节。
     */
    class Session(
        val publicKeyA: ByteArray,
        private val a: BigInteger,
        private val b: ByteArray,
        private val salt: ByteArray,
        private val identifier: ByteArray,
    ) {
        // clientProof 算出的会话密钥 K
        var sessionKey: ByteArray? = null
            private set

        /** 计算客户端证明 M1（64 字节）。B 无效（mod N == 0）或 B - k·v ≡ 0 时返回 null。 */
        fun clientProof(): ByteArray? {
            val bInt = toBigInt(b)
            if (bInt.mod(n).signum() == 0) return null

            val u = toBigInt(AirPlayCrypto.sha512(publicKeyA, pad(bInt)))

            // 用户名 I，密码 = 配对码
            val userHash = AirPlayCrypto.sha512(
                identifier, ":".toByteArray(), SETUP_CODE.toByteArray(),
            )

            val x = toBigInt(AirPlayCrypto.sha512(salt, userHash))
            val v = g.modPow(x, n)

            // S = (B - k·v)^(a + u·x) mod N
            val t1 = bInt.subtract(k.multiply(v)).mod(n)
            if (t1.signum() == 0) return null
            val t2 = a.add(u.multiply(x))
            val s = t1.modPow(t2, n)

            val kKey = AirPlayCrypto.sha512(toBytes(s))
            sessionKey = kKey

            // M1 = SHA512( SHA512(N)⊕SHA512(g) | SHA512(I) | salt | pad(A) | pad(B) | K )
            val hn = AirPlayCrypto.sha512(toBytes(n))
            val hg = AirPlayCrypto.sha512(toBytes(g))
            val xor = ByteArray(hn.size) { i -> (hn[i].toInt() xor hg[i].toInt()).toByte() }

            return AirPlayCrypto.sha512(
                xor,
                AirPlayCrypto.sha512(identifier),
                salt,
                publicKeyA,
                pad(bInt),
                kKey,
            )
        }

        /** 校验服务器证明 M2 = SHA512(A | M1 | K)。 */
        fun serverProofValid(serverProof: ByteArray): Boolean {
            val m1 = clientProof() ?: return false
            val kKey = sessionKey ?: return false
            val expected = AirPlayCrypto.sha512(publicKeyA, m1, kKey)
            return Arrays.equals(expected, serverProof)
        }
    }

    /** 用服务器下发的 salt + B 开启一次 SRP 会话（生成临时密钥 a、A）。 */
    fun start(salt: ByteArray, publicKeyB: ByteArray): Session {
        val aBytes = ByteArray(32)
        random.nextBytes(aBytes)
        val a = toBigInt(aBytes)
        val publicA = g.modPow(a, n)
        return Session(pad(publicA), a, publicKeyB, salt, USERNAME.toByteArray())
    }

    // 最小长度大端字节（去掉符号位带来的前导零）；0 编码为单个 0 字节。
    internal fun toBytes(value: BigInteger): ByteArray {
        if (value.signum() == 0) return byteArrayOf(0)
        var bytes = value.toByteArray()
        if (bytes.size > 1 && bytes[0].toInt() == 0) bytes = bytes.copyOfRange(1, bytes.size)
        return bytes
    }

    internal fun toBigInt(bytes: ByteArray): BigInteger = BigInteger(1, bytes)

    // 大端定长左补 0 到 384 字节（N 的字节长度）；若长度>=384 则原样返回。
    internal fun pad(value: BigInteger): ByteArray {
        val raw = toBytes(value)
        if (raw.size >= 384) return raw
        val out = ByteArray(384)
        System.arraycopy(raw, 0, out, 384 - raw.size, raw.size)
        return out
    }
}
