/*
 * Prepares the vendor car connection step by step through an abstract Backend. It first confirms
 * the host is idle and obtains consent; if consent is missing it launches the activation screen
 * and polls for up to 60 s. It then launches the connect screen for the chosen Mode and polls
 * until the host reports it is connecting in that mode and the plugin status is 1. Host interprets
 * one snapshot of host state, and Mode pairs a host type code with the screen to launch. Every
 * poll runs backend.check() before reading and waits 300 ms between reads; any unexpected state
 * ends the flow with a Failure whose code names the reason.
 */
package dev.carmode.carplusprobe;

import java.io.IOException;
import java.util.Objects;

/** Walks the vendor car-connection setup: consent, idle check, then the native connect screen. */
public final class VivoPreparation {
    public enum Ui { ACTIVATE, WIFI, WLAN }
    public enum Mode {
        /** Car hotspot: Wi-Fi hotspot and Bluetooth are connected first. */
        CAR_WIFI(5, Ui.WIFI),
        /** Direct WLAN: Wi-Fi switched on and Bluetooth connected; no hotspot needed first. */
        WLAN(2, Ui.WLAN);

        final int type;
        final Ui ui;

        Mode(int type, Ui ui) {
            this.type = type;
            this.ui = ui;
        }
    }

    public static final class Host {
        public final int result;
        public final int type;
        public final String manufacturer;
        public final String carType;

        public Host(int result, int type, String manufacturer, String carType) {
            this.result = result;
            this.type = type;
            this.manufacturer = manufacturer;
            this.carType = carType;
        }

        public boolean route() { return route(Mode.CAR_WIFI); }

        /**
         * Matches only when the type equals this mode's code, the manufacturer equals the fixed
         * literal, and carType is null; a non-null carType never matches any mode.
         */
        public boolean route(Mode mode) {
            return type == mode.type && "Baidu".equals(manufacturer) && carType == null;
        }

        /** No active request: either known route at rest, or the all-zero reset state. */
        public boolean idle() {
            // For example, result=0 with type=0, manufacturer "0" and carType "0" counts as idle.
            // result=1 on a known route does not, because any non-zero result means a request is
            // in flight.
            return result == 0 && (route(Mode.CAR_WIFI) || route(Mode.WLAN)
                    || type == 0 && "0".equals(manufacturer) && "0".equals(carType));
        }

        public boolean connecting() { return connecting(Mode.CAR_WIFI); }

        public boolean connecting(Mode mode) { return result == 1 && route(mode); }

        @Override
        public String toString() {
            return "result=" + result + " type=" + type + " manufacturer=" + manufacturer
                    + " carType=" + carType + " idle=" + idle();
        }
    }

    public interface Backend {
        void check() throws Exception;
        long pluginVersion() throws Exception;
        Host host() throws Exception;
        boolean consent() throws Exception;
        Integer pluginStatus() throws Exception;
        void launch(Ui ui) throws Exception;
        void pause(long millis) throws Exception;
        long now();
        void stage(String code, String label);
    }

    /**
     * The code is also used as the exception message, so callers can branch on code without
     * parsing text.
     */
    public static final class Failure extends IOException {
        public final String code;

        public Failure(String code) {
            super(code);
            this.code = code;
        }

        public Failure(String code, Throwable cause) {
            super(code, cause);
            this.code = code;
        }
    }

    private final Backend backend;
    private final Mode mode;

    public VivoPreparation(Backend backend) {
        this(backend, Mode.CAR_WIFI);
    }

    public VivoPreparation(Backend backend, Mode mode) {
        this.backend = backend;
        this.mode = Objects.requireNonNull(mode);
    }

    /**
     * Each flag must be exactly 1; zero, negative or any other value means not agreed.
     */
    public static boolean agreed(int bluetooth, int wifi, int location) {
        return bluetooth == 1 && wifi == 1 && location == 1;
    }

    /**
     * Runs check() before every host read so its conditions apply ahead of each idle test. Any
     * non-idle snapshot aborts with VIVO_NATIVE_BUSY.
     */
    private void idle() throws Exception {
        backend.check();
        if (!backend.host().idle()) throw new Failure("VIVO_NATIVE_BUSY");
    }

    public void prepare() throws Exception {
        backend.check();
        backend.pluginVersion();
        idle();
        backend.stage("VIVO_CHECKING", "正在检查原厂基础授权和空闲状态");
        if (!backend.consent()) {
            backend.stage("VIVO_CONSENT_NEEDED", "请在原厂页面阅读并完成授权，然后返回 CarMode");
            backend.launch(Ui.ACTIVATE);
            long deadline = backend.now() + 60000L;
            // Idle is re-verified on each pass, so a host that turns busy while the user is on the
            // consent screen fails as busy rather than waiting out the timeout. Consent is tested
            // before the deadline, so consent seen on the last poll still succeeds.
            while (!backend.consent()) {
                idle();
                if (backend.now() >= deadline) throw new Failure("VIVO_CONSENT_TIMEOUT");
                backend.pause(300L);
            }
        }
        // Time may have passed on the consent screen, so the host is checked for idleness again
        // before the connect screen is launched.
        idle();
        backend.stage("VIVO_NATIVE_CONFIRM", (mode == Mode.WLAN
                ? "WLAN 直连：打开 Wi-Fi 开关并连接蓝牙，无需先连接热点。" : "车机热点：先连接 Wi-Fi 热点和蓝牙。")
                + "请在原厂页面点击开始连接并确认；随后等待自动返回 CarMode，"
                + "不要断开，也不要同时连接车机");
        backend.launch(mode.ui);
        long deadline = backend.now() + 60000L;
        // While the host is idle, the loop keeps waiting. Connecting in this mode requires consent
        // to still hold and is then decided by plugin status. Any other non-idle state belongs to
        // another flow and aborts.
        while (true) {
            backend.check();
            Host value = backend.host();
            if (value.connecting(mode)) {
                if (!backend.consent()) throw new Failure("VIVO_CONSENT_CHANGED");
                Integer status = backend.pluginStatus();
                // A null status is treated as not yet known and polling continues; only a non-null
                // value other than 1 is rejected as busy.
                if (status != null && status == 1) {
                    backend.stage("VIVO_SOURCE_PREPARED",
                            "原厂初始化已就绪，正在返回 CarMode；若未自动切回，请从通知返回，不要从原厂页面断开");
                    return;
                }
                if (status != null) throw new Failure("VIVO_PLUGIN_BUSY");
            } else if (!value.idle()) {
                throw new Failure("VIVO_NATIVE_FOREIGN_CONTEXT");
            }
            // The deadline is tested after the state, so a success on the final poll still
            // returns.
            if (backend.now() >= deadline) throw new Failure("VIVO_NATIVE_ATTACH_TIMEOUT");
            backend.pause(300L);
        }
    }
}
