package com.alderix.notifres;

/** Resource ids. */
public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static final int ic_notif = 0x7f080093;
        public static final int ic_notif_large = 0x7f080094;
    }
    public static final class raw {
        private raw() {}
        public static final int custom_sound = 0x7f0f0002;
    }
}
