package ru.norvatix.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int enot_mascot = 0x7f010000;
        public static int enot_mascot_connected = 0x7f010001;
        public static int enot_mascot_frames = 0x7f010002;
        public static int enot_mascot_ticket = 0x7f010003;
        public static int enot_mascot_vpn_ticket = 0x7f010004;
        public static int ic_enot = 0x7f010005;

        private drawable() {}
    }
}
