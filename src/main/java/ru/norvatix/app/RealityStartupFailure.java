/*
 * Represents a failed startup of the reserve connection core as an IOException that carries a
 * numeric failure code, an optional stage, a stable string id and a Russian display label. Codes
 * outside 100–111 become UNKNOWN and unknown stages become 0, so every id and label lookup lands
 * on a defined branch. classifyNative maps raw native error text to one of the native codes. The
 * nested Signals object keeps stage progress and the first reported failure across threads, and
 * interrupted() turns them into an exception.
 */
package ru.norvatix.app;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

final class RealityStartupFailure extends IOException {
    /**
     * Stage values 1 to 3 are ordered, so Signals can require stages to move forward; 0 means no
     * stage.
     */
    static final int PROFILE = 1;
    static final int NATIVE_LOAD = 2;
    static final int NATIVE_START = 3;
    /**
     * Failure codes fill the contiguous range 100 to 111, and isFailure checks only that range.
     */
    static final int UNKNOWN = 100;
    static final int BIND_FAILED = 101;
    static final int BIND_TIMEOUT = 102;
    static final int PROFILE_INVALID = 103;
    static final int NATIVE_LOAD_FAILED = 104;
    static final int NATIVE_START_FAILED = 105;
    static final int TUN_FD_FAILED = 106;
    static final int NATIVE_PERMISSION = 107;
    static final int NATIVE_CONFIG = 108;
    static final int IPC_FAILED = 109;
    static final int START_TIMEOUT = 110;
    static final int CANCELLED = 111;

    final int code;
    final int stage;
    final String id;
    final String stageId;
    final String label;

    RealityStartupFailure(int code) { this(code, 0); }

    RealityStartupFailure(int code, int stage) {
        // The super message is built from the raw arguments, but displayLabel normalises the code
        // itself and treats any unknown stage as the default case, so it matches the label field.
        super(displayLabel(code, stage));
        this.code = isFailure(code) ? code : UNKNOWN;
        this.stage = isStage(stage) ? stage : 0;
        id = idFor(this.code); stageId = stageId(this.stage);
        label = displayLabel(this.code, this.stage);
    }

    static boolean isStage(int value) { return value == PROFILE || value == NATIVE_LOAD || value == NATIVE_START; }
    static boolean isFailure(int value) { return value >= UNKNOWN && value <= CANCELLED; }
    private static String stageId(int stage) { switch (stage) { case PROFILE: return "reality_stage_profile";
        case NATIVE_LOAD: return "reality_stage_native_load"; case NATIVE_START: return "reality_stage_native_start"; default: return ""; } }
    /**
     * Only the generic IPC_FAILED, UNKNOWN and START_TIMEOUT labels get a stage suffix. For
     * example, IPC_FAILED with NATIVE_LOAD yields the IPC label followed by the core-loading stage
     * text.
     */
    private static String displayLabel(int code, int stage) {
        if (!isFailure(code)) code = UNKNOWN;
        String label = labelFor(code);
        if (code != IPC_FAILED && code != UNKNOWN && code != START_TIMEOUT) return label;
        switch (stage) {
            case PROFILE: return label + " · этап подготовки параметров";
            case NATIVE_LOAD: return label + " · этап загрузки ядра";
            case NATIVE_START: return label + " · этап запуска ядра";
            default: return label;
        }
    }

    /**
     * Checks run in priority order: descriptor errors beat permission errors, which beat config
     * errors. Null, text over 4096 characters or anything unmatched gives NATIVE_START_FAILED. For
     * example, "EPERM: invalid fd" returns TUN_FD_FAILED.
     */
    static int classifyNative(String message) {
        if (message == null || message.length() > 4096) return NATIVE_START_FAILED;
        String text = message.toLowerCase(Locale.ROOT);
        if (text.contains("bad file descriptor") || text.contains("invalid file descriptor") || text.contains("invalid tun fd")
            || text.contains("invalid fd")) {
            return TUN_FD_FAILED;
        }
        // The regex matches eperm only as a whole token, so "seperm_x" does not count.
        if (text.contains("operation not permitted") || text.contains("permission denied")
            || Pattern.compile("(^|[^a-z0-9_])eperm([^a-z0-9_]|$)").matcher(text).find()) return NATIVE_PERMISSION;
        if (text.contains("failed to load config") || text.contains("failed to parse config")
            || text.contains("invalid config") || text.contains("unknown protocol")
            || text.contains("unknown transport protocol") || text.contains("invalid uuid")) return NATIVE_CONFIG;
        return NATIVE_START_FAILED;
    }

    private static String idFor(int code) {
        switch (code) {
            case BIND_FAILED: return "reality_bind_failed";
            case BIND_TIMEOUT: return "reality_bind_timeout";
            case PROFILE_INVALID: return "reality_profile_invalid";
            case NATIVE_LOAD_FAILED: return "reality_native_load_failed";
            case NATIVE_START_FAILED: return "reality_native_start_failed";
            case TUN_FD_FAILED: return "reality_tun_fd_failed";
            case NATIVE_PERMISSION: return "reality_native_permission";
            case NATIVE_CONFIG: return "reality_native_config";
            case IPC_FAILED: return "reality_ipc_failed";
            case START_TIMEOUT: return "reality_start_timeout";
            case CANCELLED: return "reality_start_cancelled";
            default: return "reality_start_failed";
        }
    }
    private static String labelFor(int code) {
        switch (code) {
            case BIND_FAILED: return "Не удалось связаться с резервным компонентом VPN";
            case BIND_TIMEOUT: return "Резервный компонент VPN не ответил вовремя";
            case PROFILE_INVALID: return "Не удалось подготовить параметры резервного подключения";
            case NATIVE_LOAD_FAILED: return "Не удалось загрузить резервное ядро VPN";
            case NATIVE_START_FAILED: return "Резервное ядро VPN не завершило запуск";
            case TUN_FD_FAILED: return "Резервному ядру недоступен VPN-интерфейс Android";
            case NATIVE_PERMISSION: return "Не удалось выполнить системную операцию резервного ядра";
            case NATIVE_CONFIG: return "Резервное ядро отклонило параметры запуска";
            case IPC_FAILED: return "Связь с резервным компонентом прервалась при запуске";
            case START_TIMEOUT: return "Запуск резервного ядра занял слишком много времени";
            case CANCELLED: return "Запуск резервного подключения отменён";
            default: return "Не удалось запустить резервное подключение";
        }
    }

    static final class Signals {
        private int stage;
        private int failure;
        /**
         * Only the first failure is kept, and later ones return false. Stages are accepted only
         * before any failure and never go backwards, and repeating the current stage still returns
         * true.
         */
        synchronized boolean accept(int signal) {
            if (isFailure(signal)) {
                if (failure != 0) return false;
                failure = signal; return true;
            }
            if (isStage(signal) && failure == 0 && signal >= stage) { stage = signal; return true; }
            return false;
        }
        synchronized int stage() { return stage; } synchronized int failure() { return failure; }
        /**
         * With no reported failure, the interruption becomes IPC_FAILED, labelled with the last
         * stage reached.
         */
        synchronized RealityStartupFailure interrupted() {
            return new RealityStartupFailure(failure != 0 ? failure : IPC_FAILED, stage);
        }
    }
}
