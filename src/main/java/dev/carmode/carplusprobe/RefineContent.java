/*
 * Supplies the Chinese user-facing guidance text for each SourceProfile: network setup choices,
 * audio channel hints, settings paths, intro and auto-connect lines, and ordered connection steps
 * and notes. Every method is a stateless lookup keyed only on the profile. Most use switch
 * expressions whose default branch catches any profile without its own case, giving generic or
 * not-yet-verified wording. The two network methods instead branch on
 * profile.supportsPhoneHotspot(), and only browserNetworkOptions singles out HONOR. Array results
 * are built fresh on each call.
 */
package dev.carmode.carplusprobe;

final class RefineContent {

    /**
     * Returns the choices in display order. Without phone hotspot support there are two entries,
     * and the car-hotspot entry comes first with a recommended marker. With hotspot support there
     * are three entries, and the phone hotspot comes first.
     */
    static String[] browserNetworkOptions(SourceProfile profile) {
        if (!profile.supportsPhoneHotspot()) {
            return new String[]{
                "手机连接车机热点" + "（推荐）"
                    + "\n在车机设置中开启热点，再让手机连接此热点。",
                "手机和车机连接同一个 Wi-Fi / 路由器\n两端需能互相访问；访客网络或设备隔离可能阻止连接。"
            };
        }
        // The HONOR first entry says to turn on the phone hotspot only after the car-link preview
        // appears, because a hotspot turned on earlier may be switched off during that link. Other
        // hotspot-capable profiles get the short instruction.
        return new String[]{
            "车机连接手机热点\n" + (profile == SourceProfile.HONOR
                ? "先在手机 CarMode 首页点「开始连接」，按提示连接荣耀车联。等首页预览出现车联画面后，再开启手机个人热点，让车机连接该热点。在车机浏览器输入首页当前显示的地址即可投屏。提前开启的热点可能会在连接荣耀车联时自动关闭。"
                : "在手机设置中开启热点，再让车机连接此热点。"),
            "手机连接车机热点"
                + "\n在车机设置中开启热点，再让手机连接此热点。",
            "手机和车机连接同一个 Wi-Fi / 路由器\n两端需能互相访问；访客网络或设备隔离可能阻止连接。"
        };
    }

    /**
     * Follows the same supportsPhoneHotspot split as browserNetworkOptions: the car hotspot when
     * false, the phone hotspot when true. Both sentences also offer a shared Wi-Fi.
     */
    static String easyConnNetworkHint(SourceProfile profile) {
        if (!profile.supportsPhoneHotspot()) {
            return "请让手机连接车机热点，或让手机和车机连接同一 Wi-Fi。";
        }
        return "请让车机连接手机热点，或让手机和车机连接同一 Wi-Fi。";
    }

    static String browserSoundNote(SourceProfile profile) {
        return switch (profile) {
            case OPPO -> "开启“互联通道传输音频”，让原厂车联把声音交给 CarMode。";
            case VIVO -> "部分版本的入口名为“使用蓝牙播放音频”，请进入该项核对通道并选择互联；具体选项以本机原厂页面为准。";
            // XIAOMI and HONOR share one note. The default branch says the audio channel is
            // unverified for that source.
            case XIAOMI, HONOR -> "选择“互联通道”（具体名称以本机原厂页面为准），让原厂车联把声音交给 CarMode。";
            default -> "请在本机原厂车联设置中确认互联音频通道；当前来源尚未验证。";
        };
    }

    static String carPlaySoundNote(SourceProfile profile) {
        // Unlike browserSoundNote, each of OPPO, VIVO, XIAOMI and HONOR gets its own wording.
        return switch (profile) {
            case OPPO -> "使用互联音频时，请在 Car+ 车联中开启“互联通道传输音频”。";
            case VIVO -> "请在 Jovi InCar 中选择互联音频，选项名称以手机显示为准。";
            case XIAOMI -> "使用互联音频时，请在 CarWith 的音频输出中选择互联通道。";
            case HONOR -> "使用互联音频时，请在荣耀车联的音频播放通道中选择互联通道。";
            default -> "请在手机的原厂车联设置中查看声音播放方式。";
        };
    }

    static String soundPath(SourceProfile profile) {
        // SAMSUNG has no case here, so it falls into the unconfirmed-path default.
        return switch (profile) {
            case OPPO -> "设置 → 声音与小布助手 → 互联通道传输音频";
            case VIVO -> "设置 → 播报、声音与Jovi语音 → 使用蓝牙播放音频";
            case XIAOMI -> "设置 → 音频设置 → 音频输出";
            case HONOR -> "设置 → 音频播放通道";
            default -> "当前来源的切换路径尚未确认，请以原厂设置为准";
        };
    }

    static String resolutionPath(SourceProfile profile) {
        return switch (profile) {
            // Each case prefixes the path with profile.label, so OPPO yields its label followed by
            // its own menu path. The default never reads label.
            case OPPO -> profile.label + " 投屏界面 → 设置 → 显示设置 → 屏幕分辨率 → 其他分辨率。调整后重新连接。";
            case VIVO -> profile.label + " 投屏界面 → 设置 → 显示 → 投屏分辨率与帧率 → 其他分辨率。调整后重新连接。";
            case XIAOMI -> profile.label + " 投屏界面 → 设置 → 显示设置 → 分辨率 → 全部分辨率 → 自定义分辨率。调整后重新连接。";
            case HONOR -> profile.label + " 投屏界面 → 设置 → 投屏显示设置 → 自定义分辨率。调整后重新连接。";
            case SAMSUNG -> profile.label + " 投屏界面 → 设置 → 显示设置 → 分辨率。调整后重新连接。";
            default -> "请在原厂车联的投屏界面查看分辨率设置，调整后重新连接。";
        };
    }

    static String intro(SourceProfile profile) {
        // The default text is identical to the default in auto.
        return switch (profile) {
            case OPPO -> "使用手机自带的 Car+。如出现原厂协议或权限页面，请按实际页面处理。";
            case VIVO -> "手动 WLAN 连接和后台等待是两条不同路径。已配对蓝牙不等于蓝牙已连接。";
            case XIAOMI -> "保留并启用原厂 CarWith 和车联组件。组件版本不同，音频等能力可能不同。";
            case HONOR -> "沿用原厂无线 WLAN 向导。仅打开蓝牙不够，原厂步骤可能要求实际连接蓝牙设备。";
            case SAMSUNG -> "使用手机自带的三星车联，请保留并启用系统车联组件。";
            default -> "当前手机未识别为已适配来源，兼容性尚未验证。";
        };
    }

    static String auto(SourceProfile profile) {
        // This text describes what happens on the next launch or while waiting when automatic
        // connection is on. VIVO and HONOR wait right away, and the others act on the next app
        // start.
        return switch (profile) {
            case OPPO -> "下次打开应用时按正常流程发起连接；原厂要求确认时仍需操作。";
            case VIVO -> "开启后可立即等待原厂连接，不自动打开原厂页面；未就绪时仍可手动开始。";
            case XIAOMI -> "下次打开应用时经原厂公开入口连接；必要的原厂页面与确认不能省略。";
            case HONOR -> "开启后可立即等待原厂连接，不自动打开原厂页面；也可点击“开始连接”打开原厂向导。";
            case SAMSUNG -> "下次打开应用时会启动三星车联；如原厂页面要求确认，请按提示操作。";
            default -> "当前手机未识别为已适配来源，兼容性尚未验证。";
        };
    }

    /**
     * Each element is one step shown in order. The default single entry is the same text as the
     * default in notes.
     */
    static String[] steps(SourceProfile profile) {
        return switch (profile) {
            case OPPO -> new String[]{
                "在 CarMode 点击「开始连接」。",
                "如原厂页面出现连接、协议或权限提示，请按页面完成。",
                "原厂画面就绪后会进入投屏；自动返回受限时，从通知返回 CarMode。"
            };
            case VIVO -> new String[]{
                "按原厂要求打开 Wi-Fi，并连接可用蓝牙设备。",
                "在 CarMode 点击“开始连接”，进入原厂 WLAN 连接页。",
                "按原厂页面完成开始连接、设备确认及必要授权。",
                "原厂准备好后，CarMode 接收画面；受限时点通知返回。"
            };
            case XIAOMI -> new String[]{
                "确认系统 CarWith 连接功能已开启，保留原厂组件。",
                "在 CarMode 点击“开始连接”，进入正常原厂初始化。",
                "如出现协议或权限提示，请按原厂页面处理。",
                "等待画面就绪后自动返回；受限时可从通知返回。"
            };
            case HONOR -> new String[]{
                "在 CarMode 点击“开始连接”。",
                "新向导中选择“无线 WLAN 连接”。",
                "实际连接蓝牙设备后，按原厂页面点击“下一步”。",
                "勾选原厂确认项并点击原厂“开始连接”；首次授权另按实际页面处理。",
                "画面就绪后自动返回 CarMode；受限时点通知返回。"
            };
            case SAMSUNG -> new String[]{
                "在 CarMode 点击「开始连接」。",
                "如三星车联出现协议、权限或连接提示，请按原厂页面操作。",
                "返回 CarMode，等待投屏画面。"
            };
            default -> new String[]{"请先在设置中检查车联来源，确认本机原厂组件可用。"};
        };
    }

    static String[] notes(SourceProfile profile) {
        // OPPO and SAMSUNG return single-entry arrays. The other profiles list several independent
        // caveats.
        return switch (profile) {
            case OPPO -> new String[]{
                "首次使用可能需要额外授权。原厂没有弹出确认页时，不代表连接失败，请以 CarMode 的当前状态为准。"
            };
            case VIVO -> new String[]{
                "首次请先按手动 WLAN 流程连接成功。蓝牙已配对不等于已实际连接。",
                "再次使用自动等待时，需要在原厂车辆设置开启相应自动连接功能；CarMode 不代为开启。",
                "原厂未准备好时，可手动开始或取消等待；不保证所有环境都能直接自动进入。"
            };
            case XIAOMI -> new String[]{
                "请保留并启用原厂 CarWith 和车联组件。CarMode 不能代开或直接确认原厂连接开关。",
                "实际能力取决于组件版本，收到画面不代表音频等全部功能已验证。"
            };
            case HONOR -> new String[]{
                "仅打开蓝牙开关不够；请按原厂要求实际连接可用蓝牙设备。",
                "自动等待需先完成首次连接，并在系统设置 → 更多连接 → 荣耀车联 → 已连接车辆 → 设置中开启“自动连接车载系统”；具体以本机原厂页面为准。",
                "蓝牙再次连接时由原厂触发连接；蓝牙一直连接或车辆记录失效时，可能仍需点击“开始连接”使用原厂向导。",
                "完整有效的未完成向导可以恢复。重新连接是否需要全部步骤，以原厂实际页面为准。"
            };
            case SAMSUNG -> new String[]{
                "原厂连接页面和音频播放能力可能因系统车联组件版本而异。"
            };
            default -> new String[]{"请先在设置中检查车联来源，确认本机原厂组件可用。"};
        };
    }
}
