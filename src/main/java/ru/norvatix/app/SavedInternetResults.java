/*
 * Parses, stores and compares saved internet-check reports kept as plain text. A report counts
 * only if it starts with the header line. `key` picks its slot ("direct", "awg", "reality" or
 * "vpn") from the connection-method field or from a section heading, and `save` puts it into the
 * caller's map. `comparison` reads that map to build a text of warnings (mismatched network types
 * or methods, times over 30 minutes apart, incomplete reports) followed by every report in a fixed
 * order. `field` is the line parser they share.
 */
package ru.norvatix.app;

import java.time.Instant;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class SavedInternetResults {

    static final String HEADER = "Енот VPN · проверка интернета";
    static final String METHOD =
            "8 HTTPS-проверок, 3 замера по 2 потока; прогрев исключён";

    /**
     * Any mode other than "direct" or "awg" gets the REALITY label.
     */
    static String modeLabel(String mode) {
        return mode.equals("direct")
                ? "Без VPN"
                : mode.equals("awg")
                ? "AmneziaWG"
                : "REALITY";
    }

    /**
     * Returns the rest of the first line that starts with "prefix: ", or null. For example, a line
     * "Тип сети: Wi-Fi" with prefix "Тип сети" yields "Wi-Fi". Lines are split on "\n" only.
     */
    static String field(String text, String prefix) {
        if (text == null) return null;
        String marker = prefix + ": ";
        for (String line : text.split("\n")) {
            if (line.startsWith(marker)) {
                return line.substring(marker.length());
            }
        }
        return null;
    }

    /**
     * The connection-method field wins when present, and an unknown value there gives null without
     * falling back to headings.
     */
    static String key(String text) {
        if (text == null || !text.startsWith(HEADER + "\n")) return null;

        String legacyMode = field(text, "Способ подключения");
        if (legacyMode != null) {
            if (legacyMode.equals("Без VPN")) return "direct";
            if (legacyMode.equals("AmneziaWG")) return "awg";
            if (legacyMode.equals("REALITY")) return "reality";
            return null;
        }

        // Без поля способа подключения определяем ключ по заголовку секции.
        if (text.contains("\nЧерез VPN · ")) return "vpn";
        if (text.contains("\nБез VPN · ")) return "direct";
        return null;
    }

    /**
     * On a null key the map is untouched; otherwise any earlier report in the same slot is
     * replaced.
     */
    static boolean save(Map<String, String> out, String text) {
        String key = key(text);
        if (key == null) return false;
        out.put(key, text);
        return true;
    }

    // Замер с ключом "vpn" показывается как прежний, способ подключения
    // у него не определён.
    static String title(String key) {
        return key.equals("direct")
                ? "Без VPN"
                : key.equals("awg")
                ? "Основное · AmneziaWG"
                : key.equals("reality")
                ? "Резервное · REALITY"
                : "Прежний замер VPN · способ не определён";
    }

    static String comparison(Map<String, String> saved) {
        StringBuilder out = new StringBuilder();
        out.append("Сравнивай замеры, сделанные подряд в одной сети. ")
           .append("Один тип Wi-Fi не означает одну и ту же сеть. ")
           .append("Разная нагрузка и время влияют на результат; ")
           .append("тест не выбирает подключение автоматически.");

        // Each set holds distinct values, so a size above one means the saved reports disagree.
        Set<String> networkTypes = new HashSet<>();
        Set<String> methods = new HashSet<>();
        int results = 0;
        boolean legacy = false;
        // Extreme start values let the first parsed time set both bounds; last stays MIN_VALUE if
        // no time parses.
        long first = Long.MAX_VALUE;
        long last = Long.MIN_VALUE;
        for (String key : new String[]{"direct", "awg", "reality", "vpn"}) {
            String text = saved.get(key);
            if (text == null) continue;
            results++;

            String networkType = field(text, "Тип сети");
            String method = field(text, "Методика");
            String time = field(text, "Время UTC");
            if (networkType == null || method == null || time == null) {
                legacy = true;
            }
            if (networkType != null) networkTypes.add(networkType);
            if (method != null) methods.add(method);
            try {
                // A missing time makes Instant.parse throw, which the catch turns into the legacy
                // flag.
                long seconds = Instant.parse(time).getEpochSecond();
                first = Math.min(first, seconds);
                last = Math.max(last, seconds);
            } catch (Exception ignored) {
                legacy = true;
            }
        }

        if (results < 2) {
            out.append("\nДля сравнения пока не хватает второго результата.");
        }
        if (networkTypes.size() > 1) {
            out.append("\nВнимание: типы сети различаются; прямое сравнение скорости некорректно.");
        }
        // 30 * 60 is 1800 seconds: reports 1900 seconds apart trigger the warning, exactly 1800
        // apart do not.
        if (last != Long.MIN_VALUE && last - first > 30 * 60) {
            out.append("\nЗамеры сделаны с разницей больше 30 минут. Повтори их подряд.");
        }
        if (methods.size() > 1) {
            out.append("\nМетодики различаются. Повтори проверки в одной версии приложения.");
        }
        if (legacy) {
            out.append("\nУ прежнего результата неполные условия или неизвестная методика. ")
               .append("Для сравнения повтори проверку.");
        }

        // The three known slots are always listed, with a placeholder when empty; "vpn" appears
        // only when saved.
        for (String key : new String[]{"direct", "awg", "reality", "vpn"}) {
            String text = saved.get(key);
            if (key.equals("vpn") && text == null) continue;
            out.append("\n\n————————\n").append(title(key)).append("\n")
               .append(text == null ? "Замера пока нет." : text);
        }
        return out.toString();
    }

}
