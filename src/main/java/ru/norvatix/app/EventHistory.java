/*
 * Keeps a bounded, week-long log of app and VPN events as text rows of the form
 * "epochSeconds|key", with an optional duration and an optional transport name. The constructor
 * rebuilds the log from previously stored text and keeps only rows that pass validation. The add
 * methods append new rows, and stored() turns the log back into text that the constructor can read
 * again. report() renders each row as a readable line with its display text. Session adds a
 * current-transport tag and forwards events to RecoveryTiming, whose reported durations come back
 * here through addDuration.
 */
package ru.norvatix.app;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

final class EventHistory {
    /**
     * Display text for plain events, kept in insertion order; a key must be here for add() or the
     * loader to accept a plain row.
     */
    static final Map<String, String> LABELS = new LinkedHashMap<>();
    /**
     * Keys whose rows carry a duration in seconds; report() puts that number after the text.
     */
    static final Map<String, String> TIMED = new LinkedHashMap<>();
    static {
        LABELS.put("app_open", "Приложение открыто");
        LABELS.put("connect_request", "Запрошено подключение");
        LABELS.put("tunnel_started", "Туннель запущен");
        LABELS.put("connect_failed", "Подключение не удалось");
        LABELS.put("manual_stop", "VPN отключён пользователем");
        LABELS.put("permission_revoked", "Разрешение VPN отозвано");
        LABELS.put("access_expired", "Требуется обновить доступ или войти в аккаунт");
        LABELS.put("network_wifi", "Выбрана сеть Wi-Fi");
        LABELS.put("network_mobile", "Выбрана мобильная сеть");
        LABELS.put("network_other", "Сетевое подключение изменилось");
        LABELS.put("network_lost", "Нет внешней сети");
        LABELS.put("probe_ok", "Доступ через VPN подтверждён");
        LABELS.put("probe_failed", "Проверка доступа через VPN не прошла");
        LABELS.put("probe_backup", "Использована запасная проверка связи");
        LABELS.put("recovery_start", "Начато восстановление VPN");
        LABELS.put("recovery_failed", "Восстановление не удалось");
        LABELS.put("service_stopped", "VPN-служба остановлена");
        LABELS.put("diagnostic_check", "Запущена проверка подключения");
        LABELS.put("physical_unconfirmed", "Доступ через обычную сеть не подтверждён");
        LABELS.put("probe_dns", "Сервер отвечает, но DNS-проверка через VPN не прошла");
        LABELS.put("probe_handshake", "Сервер отвечает на обмен ключами, но HTTPS-проверки не прошли");
        LABELS.put("probe_no_handshake", "Нет свежего обмена ключами и подтверждения HTTPS");
        LABELS.put("probe_traffic", "Через туннель поступают данные, но контрольные сайты недоступны");
        TIMED.put("network_wait_ended", "Сеть изменена до подтверждения VPN, ожидание");
        TIMED.put("network_ready", "Доступ через VPN после выбора сети подтверждён за");
        TIMED.put("recovery_ready", "Доступ через VPN подтверждён после обнаружения сбоя через");
        TIMED.put("recovery_cancelled", "Ожидание доступа завершено без подтверждения, прошло");
        LABELS.put("device_revoked", "Доступ к устройству отозван");
        LABELS.put("reality_bind_failed", "REALITY: не удалось подключить службу ядра");
        LABELS.put("reality_bind_timeout", "REALITY: служба ядра не ответила вовремя");
        LABELS.put("reality_profile_invalid", "REALITY: ошибка разбора резервного профиля");
        LABELS.put("reality_native_load_failed", "REALITY: ошибка загрузки компонента ядра");
        LABELS.put("reality_native_start_failed", "REALITY: ошибка запуска резервного ядра");
        LABELS.put("reality_tun_fd_failed", "REALITY: ядро не приняло VPN-интерфейс");
        LABELS.put("reality_native_permission", "REALITY: системе не удалось разрешить операцию ядра");
        LABELS.put("reality_native_config", "REALITY: ядро отклонило настройки запуска");
        LABELS.put("reality_ipc_failed", "REALITY: связь со службой ядра прервана");
        LABELS.put("reality_start_timeout", "REALITY: превышено время запуска ядра");
        LABELS.put("reality_start_cancelled", "REALITY: запуск отменён");
        LABELS.put("reality_start_failed", "REALITY: ошибка подготовки резервного туннеля");
        LABELS.put("reality_stage_profile", "REALITY: последний начатый этап — подготовка параметров");
        LABELS.put("reality_stage_native_load", "REALITY: последний начатый этап — загрузка ядра");
        LABELS.put("reality_stage_native_start", "REALITY: последний начатый этап — запуск ядра");
        LABELS.put("reality_probe_dns", "REALITY: DNS-проверки через VPN не прошли; работа туннеля не подтверждена");
        LABELS.put("reality_dns_ok", "REALITY: ручная DNS-проверка через VPN успешна");
        LABELS.put("reality_dns_failed", "REALITY: ручная DNS-проверка через VPN неуспешна");
        LABELS.put("reality_dns_timeout", "REALITY: ручная DNS-проверка не завершена вовремя");
        LABELS.put("reality_https_name_ok", "REALITY: ручная HTTPS-проверка по имени подтвердила выход через VPN");
        LABELS.put("reality_https_name_failed", "REALITY: ручная HTTPS-проверка по имени не подтвердила доступ");
        LABELS.put("reality_https_name_timeout", "REALITY: ручная HTTPS-проверка по имени не завершена вовремя");
        LABELS.put("reality_https_direct_ok", "REALITY: ручная HTTPS-проверка без DNS подтвердила выход через VPN и сертификат");
        LABELS.put("reality_https_direct_failed", "REALITY: ручная HTTPS-проверка без DNS не подтвердила доступ");
        LABELS.put("reality_https_direct_timeout", "REALITY: ручная HTTPS-проверка без DNS не завершена вовремя");
        LABELS.put("reality_physical_dns_unavailable", "REALITY: проверка HTTPS без DNS не выполнена — адрес обычной сетью не получен");
        LABELS.put("reality_socket_none", "REALITY: завершённых запросов защиты исходящих сокетов пока нет");
        LABELS.put("reality_socket_accepted", "REALITY: завершённые запросы защиты исходящих сокетов успешны");
        LABELS.put("reality_socket_rejected", "REALITY: завершённые запросы защиты исходящих сокетов отклонены");
        LABELS.put("reality_socket_mixed", "REALITY: среди запросов защиты исходящих сокетов есть успешные и отклонённые");
        LABELS.put("reality_socket_unknown", "REALITY: сведения о защите исходящих сокетов недоступны");
    }

    /**
     * Oldest row first and newest last, capped at 200 by trim().
     */
    private final ArrayDeque<String> rows = new ArrayDeque<>();

    private static boolean transport(String mode) {
        return "awg".equals(mode) || "reality".equals(mode);
    }

    /**
     * A plain row has the time and key, plus at most a transport. A timed row also needs 1 to 5
     * digits no greater than 86400, for example "50|network_ready|42|awg". The time field is
     * checked later by the caller.
     */
    private static boolean valid(String[] p) {
        if (p.length < 2) return false;
        if (LABELS.containsKey(p[1])) return p.length == 2 || p.length == 3 && transport(p[2]);
        return TIMED.containsKey(p[1]) && (p.length == 3 || p.length == 4) && p[2].matches("[0-9]{1,5}")
            && Integer.parseInt(p[2]) <= 86400 && (p.length == 3 || transport(p[3]));
    }

    EventHistory(String stored, long now) {
        // Null text, or text of 40000 characters or more, is ignored as a whole, so the history
        // starts empty.
        if (stored != null && stored.length() < 40000) {
            for (String line : stored.split("\n")) {
                // The -1 keeps trailing empty fields, so "50|app_open|" splits into three parts,
                // fails the transport check and is dropped.
                String[] p = line.split("[|]", -1);
                if (!valid(p)) continue;
                try {
                    // A non-numeric time throws NumberFormatException, which the catch below
                    // absorbs, so only that row is skipped.
                    long time = Long.parseLong(p[0]);
                    // Keep rows from the last week, allowing a small clock skew into the future
                    if (time > 0 && time >= now - 604800 && time <= now + 300) {
                        // Rebuilding the row normalises it, so "50|network_ready|0042|awg" is kept
                        // as "50|network_ready|42|awg".
                        String row = time + "|" + p[1];
                        if (TIMED.containsKey(p[1])) row += "|" + Integer.parseInt(p[2]);
                        // On a row with no transport, the last field is the key or the seconds,
                        // and neither equals a transport name.
                        String last = p[p.length - 1];
                        if (transport(last)) row += "|" + last;
                        rows.add(row);
                    }
                } catch (Exception ignored) {}
            }
        }
        // When the stored text held more than 200 valid rows, only the last 200 in text order
        // remain.
        trim();
    }

    private void trim() {
        while (rows.size() > 200) rows.removeFirst();
    }

    void add(long time, String key) {
        add(time, key, null);
    }

    void add(long time, String key, String transport) {
        // Bad input is dropped without notice. Timed keys are not in LABELS, so they are rejected
        // here and must go through addDuration.
        if (!LABELS.containsKey(key) || time <= 0 || transport != null && !transport(transport)) return;
        String row = time + "|" + key + (transport == null ? "" : "|" + transport);
        // Only an exact repeat of the newest row is skipped, meaning the same second, key and
        // transport; the same event one second later is still added.
        if (!rows.isEmpty() && rows.peekLast().equals(row)) return;
        rows.add(row);
        trim();
    }

    void addDuration(long time, String key, long seconds) {
        addDuration(time, key, seconds, null);
    }

    void addDuration(long time, String key, long seconds, String transport) {
        if (!TIMED.containsKey(key) || time <= 0 || seconds < 0
            || transport != null && !transport(transport)) return;
        // Durations are never deduplicated. Seconds are capped, so 90000 is stored as 86400, which
        // stays within the loader's limit and survives a reload.
        rows.add(time + "|" + key + "|" + Math.min(86400L, seconds)
            + (transport == null ? "" : "|" + transport));
        trim();
    }

    /**
     * The result is the newline-joined rows, in the format the constructor parses.
     */
    String stored() {
        return String.join("\n", rows);
    }

    String report() {
        StringBuilder out = new StringBuilder();
        for (String row : rows) {
            // Every row was built by this class with no empty trailing field, so no -1 limit is
            // needed here.
            String[] p = row.split("[|]");
            // The last field is only treated as a transport when it equals one of the two names.
            String transport = p[p.length - 1];
            // Instant prints an ISO-8601 UTC timestamp. A timed row shows its text, its seconds
            // and the unit "с".
            out.append(Instant.ofEpochSecond(Long.parseLong(p[0]))).append(" · ")
                .append(TIMED.containsKey(p[1]) ? TIMED.get(p[1]) + " " + p[2] + " с" : LABELS.get(p[1]));
            if (transport(transport)) out.append(" · ")
                .append("reality".equals(transport) ? "REALITY TCP/443" : "AmneziaWG");
            out.append('\n');
        }
        // An empty log gives a fixed message instead of an empty string.
        return out.length() == 0 ? "Событий пока нет.\n" : out.toString();
    }

    /**
     * Remembers the transport of the current connection so that logged events and reported
     * durations can be tagged with it.
     */
    static final class Session {
        private final RecoveryTiming timing = new RecoveryTiming();
        private String mode;

        boolean pending() {
            return timing.pending();
        }

        /**
         * The time in "at" is written into history rows, while realMs goes only to RecoveryTiming.
         * Events with unknown keys still reach timing, even though history.add drops them.
         */
        void event(EventHistory history, long at, long realMs, String key, boolean reality) {
            if ("connect_request".equals(key)) {
                // Timing sees connect_request before mode changes. The lambda reads the mode field
                // when it runs, so a duration reported during this call is tagged with the
                // previous connection's transport.
                timing.event(key, realMs, (name, seconds) -> history.addDuration(at, name, seconds, mode));
                mode = reality ? "reality" : "awg";
                history.add(at, key, mode);
                return;
            }
            // app_open and diagnostic_check are always logged untagged. Other events carry the
            // current mode, which is null until the first connect_request.
            history.add(at, key, "app_open".equals(key) || "diagnostic_check".equals(key) ? null : mode);
            timing.event(key, realMs, (name, seconds) -> history.addDuration(at, name, seconds, mode));
            // mode is cleared only after timing has run, so durations reported for these stop
            // events keep their transport. Later events stay untagged until the next
            // connect_request.
            if ("manual_stop".equals(key) || "service_stopped".equals(key)
                || "permission_revoked".equals(key) || "access_expired".equals(key)
                || "device_revoked".equals(key)) mode = null;
        }
    }
}
