/*
 * Prices subscriptions of 1, 6 or 12 months at 100, 90 or 75 percent of the monthly rate and
 * formats kopeck sums as ruble strings; each saving is the full-price amount minus the matching
 * total.
 */
package ru.norvatix.app;

import java.util.Locale;

final class SubscriptionPricing {
    static long total(int devices, int months) {
        if (devices <= 0 || (months != 1 && months != 6 && months != 12))
            throw new IllegalArgumentException("Invalid subscription term");
        // The result counts hundredths of one device-month: 2 devices for 6 months give 2·6·90 =
        // 1080, so saving returns 1200 − 1080 = 120.
        return (long)devices * months * (months == 6 ? 90 : months == 12 ? 75 : 100);
    }

    static long saving(int devices, int months) {
        return (long)devices * months * 100L - total(devices, months);
    }


    static long totalKopecks(long perMonthKopecks, int months) {
        if (perMonthKopecks <= 0 || (months != 1 && months != 6 && months != 12))
            throw new IllegalArgumentException("Invalid subscription term");
        long percent = months == 6 ? 90 : months == 12 ? 75 : 100;
        // Adding 50 before dividing rounds half up: 333 kopecks for 6 months gives (179820 + 50) /
        // 100 = 1798.
        return (perMonthKopecks * months * percent + 50) / 100;
    }


    static long savingKopecks(long perMonthKopecks, int months) {
        return months * perMonthKopecks - totalKopecks(perMonthKopecks, months);
    }

    static String rubles(long kopecks) {
        long fraction = kopecks % 100;
        // Whole sums drop the fraction, so 179100 prints as "1791 ₽" while 1798 prints as "17,98
        // ₽".
        if (fraction == 0) return kopecks / 100 + " ₽";
        return String.format(Locale.forLanguageTag("ru-RU"), "%d,%02d ₽",
                kopecks / 100, fraction);
    }

}
