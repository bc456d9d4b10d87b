package app.dalvinor.bluetotohspp.library;

public final class R {
    public static final class dimen {
        public static final int bluetooth_spp_padding = 2130968576;
        public static final int bluetooth_spp_text_size = 2130968577;
    }

    public static final class id {
        public static final int button_scan = 2131230739;
        public static final int list_devices = 2131230738;
    }

    public static final class layout {
        public static final int device_list = 2130903047;
        public static final int device_name = 2130903048;
    }
}
