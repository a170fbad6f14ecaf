/*
 * Sorts a head unit into an era, a WiFi protocol generation and a link generation, using signals
 * collected from it. classify works out the era from the pairing support in the feature flags, and
 * the WiFi generation from the 0x1D01 send and receive ID lists. Each decision adds a reason as it
 * goes, and the result also carries an identity key. describe turns a Profile into one log line.
 * The object holds no state, so calls can come in any order.
 */
package io.github.lantevik.cardeck.iap2

import io.github.lantevik.cardeck.net.AirPlayFeatures

object ReceiverProfile {

    enum class Era { PRE_HOMEKIT, OPTIONAL_PAIRING, MODERN, UNKNOWN }
    enum class WifiGen { LEGACY, NEW, UNKNOWN }

    /**
     * Every field is optional, and null means the signal was never collected. A list that is
     * present but empty is not the same as a null list.
     */
    data class Signals(
        val name: String? = null,
        val model: String? = null,
        val manufacturer: String? = null,
        val features: Long? = null,
        val srcvers: String? = null,
        val sendIds: Set<Int>? = null,
        val receiveIds: Set<Int>? = null,
    )

    data class Profile(
        val era: Era,
        val wifiGen: WifiGen,
        val identityKey: String,
        val reasons: List<String>,
    )

    /** 主机目标代际的链接策略。 */
    enum class LinkGeneration {
        /** MIB3 经典主机。 */
        CLASSIC_MIB3,
        /** 新式「事件链」主机。 */
        EVENT_LINK,
    }

    /**
     * 由已采集的主机特征判定目标代际。
     *  - MIB3 经典：manufacturer 含 Delphi、model 含 Audi，且 0x1D01 收/发清单均存在、合计稀疏（1~9 项）。
     *  - 其它一律走 EventLink；未填 manufacturer/model/清单时也走非经典。
     */
    fun linkGenerationOf(signals: Signals): LinkGeneration {
        val mfr = signals.manufacturer?.lowercase().orEmpty()
        val model = signals.model?.lowercase().orEmpty()
        // A missing list counts as zero. For example, 3 send IDs and 4 receive IDs give 7, which
        // falls in 1..9.
        val ids = (signals.sendIds?.size ?: 0) + (signals.receiveIds?.size ?: 0)
        val hasLists = signals.sendIds != null && signals.receiveIds != null   // 两张清单都须真解析到才算数（空 ≠ 未知）
        val classicMib3 = mfr.contains("delphi") && model.contains("audi") &&
            hasLists && ids in 1..9
        return if (classicMib3) LinkGeneration.CLASSIC_MIB3 else LinkGeneration.EVENT_LINK
    }

    // 旧协议 WiFi 信息消息码（0x5703 在发送清单、0x5702 在接收清单中检测）
    private const val RC_WIFI_INFO_SEND = 0x5703
    private const val RC_WIFI_INFO_REQUEST = 0x5702

    fun classify(signals: Signals): Profile {
        val reasons = mutableListOf<String>()

        // When supportsPairing returns null, the era becomes UNKNOWN and no reason is added.
        val era = when (AirPlayFeatures.supportsPairing(signals.features)) {
            null -> Era.UNKNOWN
            false -> {
                val fHex = signals.features?.let { "0x" + it.toString(16) } ?: "?"
                reasons.add("features($fHex) 无 bit38=HK_PAIRING_AND_ENCRYPT")
                Era.PRE_HOMEKIT
            }
            true -> {
                reasons.add("features bit38=HK_PAIRING_AND_ENCRYPT 已声明")
                Era.MODERN
            }
        }

        val sv = signals.srcvers
        if (sv != null) {
            reasons.add("srcvers=$sv")
            if (era != Era.PRE_HOMEKIT) {
                // Parses the version as a decimal and scales it by 100, so "1.5" becomes 150. Text
                // that does not parse becomes 0, which falls outside the range. This check only
                // adds a reason and never changes the era.
                val major = sv.toDoubleOrNull()?.let { (it * 100).toInt() } ?: 0
                if (major in 1..36599 && era == Era.UNKNOWN) {
                    reasons.add("srcvers 提示 v280 可选配对档（仅先验）")
                }
            }
        }

        // The branches are tested in order, so a legacy code in either list wins over the size
        // test. The send list is checked before the receive list, and both give the same reason.
        val wifiGen: WifiGen = when {
            signals.sendIds == null && signals.receiveIds == null -> {
                reasons.add("0x1D01 未提供收/发清单")
                WifiGen.UNKNOWN
            }
            signals.sendIds?.contains(RC_WIFI_INFO_SEND) == true -> {
                reasons.add("清单声明 0x5703/0x5702（旧协议在场）")
                WifiGen.LEGACY
            }
            signals.receiveIds?.contains(RC_WIFI_INFO_REQUEST) == true -> {
                reasons.add("清单声明 0x5703/0x5702（旧协议在场）")
                WifiGen.LEGACY
            }
            else -> {
                // 仅"完整清单 ∧ 未声明旧协议码"才构成「新协议」证据
                val sendSize = signals.sendIds?.size ?: 0
                val recvSize = signals.receiveIds?.size ?: 0
                // For example, 6 send IDs and 4 receive IDs total 10 and give NEW. A total of 9
                // gives UNKNOWN with the sparse-list reason.
                if (sendSize + recvSize >= 10) {
                    reasons.add("清单完整（${sendSize + recvSize} 项）仍无 0x5703/0x5702——AP 信息由 0x4301 提供")
                    WifiGen.NEW
                } else if (signals.sendIds == null && signals.receiveIds == null) {
                    WifiGen.UNKNOWN
                } else {
                    reasons.add("清单稀疏且未声明 0x5703/0x5702——不构成「新协议」证据，保守按旧协议（超时兜底）")
                    WifiGen.UNKNOWN
                }
            }
        }

        val identityKey = identityKeyOf(signals)
        return Profile(era, wifiGen, identityKey, reasons)
    }

    /**
     * Blank or null parts are skipped and the rest are joined with spaces. A name of "A" with a
     * null model and a manufacturer of "B" gives "A B". If every part is missing, the key is
     * "unknown".
     */
    fun identityKeyOf(signals: Signals): String =
        listOfNotNull(
            signals.name?.takeIf { it.isNotBlank() },
            signals.model?.takeIf { it.isNotBlank() },
            signals.manufacturer?.takeIf { it.isNotBlank() },
        ).joinToString(" ").ifBlank { "unknown" }

    /**
     * The reasons are joined with a full-width semicolon, in the order they were added.
     */
    fun describe(profile: Profile): String =
        "PROFILE: era=${profile.era} wifiGen=${profile.wifiGen} " +
            "依据[${profile.reasons.joinToString("；")}]"
}
