package com.meldavia.shop;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0c001c;
    }

    public static final class id {
        private id() {}

        public static int shopWeb = 0x7f090096;
        public static int browseStore = 0x7f090043;
        public static int switchMode = 0x7f0900a7;
        public static int sso = 0x7f0900a3;

        public static int tabAccount = 0x7f0900a8;
        public static int roleBadge = 0x7f090086;

        public static int authPanel = 0x7f09003e;
        public static int authScroll = 0x7f09003f;
        public static int homePanel = 0x7f090062;
        public static int primary = 0x7f09007e;
        public static int name = 0x7f090070;
        public static int email = 0x7f090054;
        public static int phone = 0x7f09007b;
        public static int password = 0x7f09007a;
        public static int status = 0x7f0900a4;

        public static int tabPayBills = 0x7f0900aa;
        public static int tabPortalNative = 0x7f0900ab;
        public static int tabStorefront = 0x7f0900ac;
        public static int portalScroll = 0x7f09007d;
        public static int portalContainer = 0x7f09007c;
        public static int refreshPortal = 0x7f090082;
        public static int signOut = 0x7f09009b;
        public static int signedIn = 0x7f09009c;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_mark = 0x7f08005f;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_Meldavia = 0x7f0f010a;
    }

    public static final class color {
        private color() {}

        public static int paper = 0x7f060045;
        public static int ink = 0x7f060036;
        public static int spark = 0x7f060054;
        public static int steel = 0x7f060055;
    }
}
