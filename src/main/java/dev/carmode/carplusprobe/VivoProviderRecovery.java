/*
 * Wraps one backend read in a bounded retry. The first transient Failure opens a 15 s window,
 * stages a recovering notice once, and retries with pauses of at most 500 ms. A later success
 * stages a recovered notice and returns the value flagged as recovered. Non-transient failures
 * propagate at once, and other exception types from the read are not caught. When the window runs
 * out, exhausted stages a timeout notice and throws either the original null-field failure or a
 * recovery-timeout failure wrapping it.
 */
package dev.carmode.carplusprobe;

/** Bounded provider-recovery policy for vendor state reads. */
final class VivoProviderRecovery {
    static final long WINDOW_MS = 15_000;
    static final long RETRY_MS = 500;

    /** Failures worth retrying within the recovery window. */
    static boolean transientFailure(String code) {
        // Comparison starts from the literals, so a null code simply returns false.
        return "VIVO_PROVIDER_UNAVAILABLE".equals(code)
                || "VIVO_PROVIDER_EMPTY_ROW".equals(code)
                || "VIVO_PROVIDER_DIED".equals(code)
                || "VIVO_PROVIDER_TIMEOUT".equals(code)
                || "VIVO_PROVIDER_BUSY".equals(code)
                || "VIVO_PLUGIN_STATUS_UNAVAILABLE".equals(code)
                || emptyHostField(code) != null;
    }

    static final String RESULT_NULL = "VIVO_HOST_RESULT_NULL";
    static final String TYPE_NULL = "VIVO_HOST_CONNECT_TYPE_NULL";

    /** Names the host field that a null-field failure code refers to, or null for other codes. */
    static String emptyHostField(String code) {
        if (RESULT_NULL.equals(code)) return "result";
        if (TYPE_NULL.equals(code)) return "connect_type";
        return null;
    }

    static String hostTimeoutLabel(String field) {
        return "原厂车联的 " + field + " 持续为空，请在原厂车联页面完成连接后重试";
    }

    private VivoProviderRecovery() {}

    static final class Result<T> {
        final T value;
        final boolean recovered;

        Result(T value, boolean recovered) {
            this.value = value;
            this.recovered = recovered;
        }
    }

    interface Read<T> {
        T read() throws Exception;
    }

    /**
     * transientFailure holds the most recent transient failure; while it is non-null a recovery
     * window is open, and recoveryDeadline is only meaningful in that state.
     */
    static <T> Result<T> read(VivoPreparation.Backend backend, Read<T> operation) throws Exception {
        VivoPreparation.Failure transientFailure = null;
        long recoveryDeadline = 0;
        while (true) {
            backend.check();
            // Tested before each read so a window that expired during the last pause throws
            // without another read.
            if (transientFailure != null && backend.now() >= recoveryDeadline) {
                throw exhausted(backend, transientFailure);
            }
            final T value;
            try {
                value = operation.read();
            } catch (VivoPreparation.Failure error) {
                backend.check();
                if (!transientFailure(error.code)) throw error;
                // The window opens only on the first failure; later failures never extend it. For
                // example, a first failure at t=1000 gives a deadline of 16000, and a failure at
                // t=15700 pauses only the remaining 300 ms.
                if (transientFailure == null) {
                    recoveryDeadline = backend.now() + WINDOW_MS;
                    String emptyField = emptyHostField(error.code);
                    backend.stage("VIVO_PROVIDER_RECOVERING", emptyField == null
                            ? "原厂车联状态暂不可读，正在等待恢复，可随时取消"
                            : "原厂车联的 " + emptyField + " 暂为空，正在等待状态更新");
                }
                long remaining = recoveryDeadline - backend.now();
                if (remaining <= 0) throw exhausted(backend, error);
                backend.pause(Math.min(RETRY_MS, remaining));
                transientFailure = error;
                continue;
            }
            backend.check();
            // A value read after the window closed is discarded and the failure thrown, even
            // though the read itself succeeded.
            if (transientFailure != null && backend.now() >= recoveryDeadline) {
                throw exhausted(backend, transientFailure);
            }
            if (transientFailure != null) {
                backend.stage("VIVO_PROVIDER_RECOVERED", "原厂车联状态已恢复，正在继续连接");
            }
            return new Result<>(value, transientFailure != null);
        }
    }

    /**
     * Null-field codes are rethrown unchanged so the caller still sees which host field stayed
     * empty. All other codes are wrapped in VIVO_PROVIDER_RECOVERY_TIMEOUT with the last failure
     * as cause.
     */
    private static VivoPreparation.Failure exhausted(
            VivoPreparation.Backend backend, VivoPreparation.Failure cause) {
        String emptyField = emptyHostField(cause.code);
        if (emptyField != null) {
            backend.stage("VIVO_PROVIDER_RECOVERY_TIMEOUT",
                    hostTimeoutLabel(emptyField));
            return cause;
        }
        backend.stage("VIVO_PROVIDER_RECOVERY_TIMEOUT",
                "原厂车联状态仍不可读，请返回 CarMode 重新连接");
        return new VivoPreparation.Failure("VIVO_PROVIDER_RECOVERY_TIMEOUT", cause);
    }
}
