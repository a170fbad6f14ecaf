/*
 * Waits until the native vivo host reports a connecting mode with consent given and plugin status
 * 1, reporting progress through the backend stage callback. awaitReady runs observe through
 * VivoProviderRecovery.read every 1.5 seconds. checkReadyForConnect repeats the same checks just
 * before connecting and signals problems as VivoPreparation.Failure codes. resumeAfter names the
 * failure reasons after which waiting resumes. A busy or unknown host state only yields a waiting
 * stage and never a mode.
 */
package dev.carmode.carplusprobe;

/** Waits for vivo native receive readiness without taking over an existing session. */
public final class VivoAutoReceive {
    private VivoAutoReceive() {}

    /** Polls the native host until a connection mode is ready, reporting stage changes. */
    public static VivoPreparation.Mode awaitReady(VivoPreparation.Backend backend) throws Exception {
        // Runs once before polling; any exception here ends the wait before the first stage is
        // shown.
        backend.check();
        backend.pluginVersion();
        String shown = "";
        // The loop ends only by returning a ready mode or by an exception from a backend call such
        // as check or pause.
        for (;;) {
            VivoProviderRecovery.Result<Observation> read = VivoProviderRecovery.read(backend,
                    () -> observe(backend));
            Observation observed = read.value;
            if (observed.mode != null) {
                backend.stage(observed.code, observed.message);
                return observed.mode;
            }
            // A stage is repeated only when its code changes or the read needed recovery, so an
            // unchanged wait does not re-report every 1.5 seconds.
            if (read.recovered || !observed.code.equals(shown)) {
                backend.stage(observed.code, observed.message);
                shown = observed.code;
            }
            backend.pause(1_500L);
        }
    }

    private static Observation observe(VivoPreparation.Backend backend) throws Exception {
        backend.check();
        VivoPreparation.Host host = backend.host();
        // WLAN is checked first, so it wins when the host reports both modes.
        VivoPreparation.Mode mode = host.connecting(VivoPreparation.Mode.WLAN)
                ? VivoPreparation.Mode.WLAN
                : host.connecting(VivoPreparation.Mode.CAR_WIFI)
                        ? VivoPreparation.Mode.CAR_WIFI : null;
        if (mode != null) {
            if (!backend.consent()) return new Observation(null, "VIVO_AUTO_CONSENT",
                    "请点击“开始连接”，在原厂页面完成协议和权限提示");
            Integer status = backend.pluginStatus();
            // Status 1 is the only ready value; check runs again just before readiness is
            // reported.
            if (status != null && status == 1) {
                backend.check();
                return new Observation(mode, "VIVO_AUTO_SOURCE_PREPARED",
                        "原厂连接已就绪，正在接收画面");
            }
            return status == null
                    ? new Observation(null, "VIVO_AUTO_PLUGIN_STATUS_UNKNOWN",
                            "尚未读到原厂 CarLife 插件状态，请在原厂车联页面完成连接后返回")
                    : new Observation(null, "VIVO_AUTO_PLUGIN_WAIT",
                            "原厂正在准备或已有连接，等待服务空闲；不会接管已有会话");
        }
        // With no connecting mode, an idle host means keep waiting quietly, and a non-idle host is
        // reported as busy.
        if (!host.idle()) {
            return new Observation(null, "VIVO_AUTO_BUSY",
                    "原厂已有连接或状态不明，请先正常断开；CarMode 保持等待");
        }
        return new Observation(null, "VIVO_AUTO_WAIT",
                "正在等待原厂自动连接；也可点击“开始连接”使用 WLAN 直连");
    }

    /** Re-checks the native session, consent and plugin status right before connecting. */
    static void checkReadyForConnect(VivoPreparation.Backend backend, VivoPreparation.Mode mode)
            throws Exception {
        // The result is discarded; each failed check throws a distinct failure code for the
        // caller.
        VivoProviderRecovery.read(backend, () -> {
            if (!backend.host().connecting(mode))
                throw new VivoPreparation.Failure("VIVO_NATIVE_SESSION_ENDED");
            if (!backend.consent())
                throw new VivoPreparation.Failure("VIVO_CONSENT_CHANGED");
            Integer status = backend.pluginStatus();
            if (status == null || status != 1)
                throw new VivoPreparation.Failure("VIVO_PLUGIN_BUSY");
            return Boolean.TRUE;
        });
    }

    /** Returns true for the failure reasons after which native receive is resumed. */
    public static boolean resumeAfter(String reason) {
        // Unlike recoverOriginal, CONNECT_FAILED and DECODE_FAILED are not in this list, while an
        // ended native session is.
        return "PEER_EOF".equals(reason) || "PEER_TIMEOUT".equals(reason)
                || "TRANSPORT_FAILED".equals(reason) || "VIDEO_TIMEOUT".equals(reason)
                || "FIRST_VIDEO_TIMEOUT".equals(reason)
                || "VIVO_NATIVE_SESSION_ENDED".equals(reason);
    }

    private static final class Observation {
        final VivoPreparation.Mode mode;
        final String code;
        final String message;
        Observation(VivoPreparation.Mode mode, String code, String message) {
            this.mode = mode;
            this.code = code;
            this.message = message;
        }
    }
}
