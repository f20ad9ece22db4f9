package com.zennetia.unityplugin;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int icon3 = 2131165347;
        private drawable() {}
    }
}
