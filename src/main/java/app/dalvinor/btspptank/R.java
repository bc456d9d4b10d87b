package app.dalvinor.btspptank;

public final class R {
    public static final class attr { }
    public static final class drawable { public static final int ic_launcher = 2130837504; }
    public static final class layout {
        public static final int activity_autoconnect = 2130903040;
        public static final int activity_devicelist = 2130903041;
        public static final int activity_listener = 2130903042;
        public static final int activity_simple = 2130903043;
        public static final int activity_terminal = 2130903044;
        public static final int device_layout_list = 2130903045;
        public static final int device_layout_text = 2130903046;
        public static final int device_list = 2130903047;
        public static final int device_name = 2130903048;
        public static final int main = 2130903049;
    }
    public static final class menu {
        public static final int menu_connection = 2131165184;
        public static final int menu_device_list = 2131165185;
        public static final int menu_disconnection = 2131165186;
        public static final int menu_terminal = 2131165187;
    }
    public static final class string {
        public static final int action_settings = 2131099648;
        public static final int app_name = 2131099649;
        public static final int hello_world = 2131099650;
        public static final int title_activity_auto_connect = 2131099651;
        public static final int title_activity_device_list = 2131099652;
        public static final int title_activity_listener = 2131099653;
        public static final int title_activity_terminal = 2131099654;
    }
    public static final class style { public static final int AppTheme = 2131034112; }
    public static final class id {        
		public static final int action_settings = 2131230746;
        public static final int btnAIMode = 2131230730;
        public static final int btnAutoConnect = 2131230742;
        public static final int btnConnect = 2131230721;
        public static final int btnDeviceList = 2131230743;
        public static final int btnHalt = 2131230731;
        public static final int btnHello = 2131230728;
        public static final int btnListener = 2131230741;
        public static final int btnRun = 2131230729;
        public static final int btnSend = 2131230720;
        public static final int btnSimple = 2131230740;
        public static final int btnTerminal = 2131230744;
        public static final int button_scan = 2131230739;
        public static final int etMessage = 2131230724;
        public static final int layout1 = 2131230723;
        public static final int list_devices = 2131230738;
        public static final int menu_device_connect = 2131230745;
        public static final int menu_disconnect = 2131230747;
        public static final int scrollView1 = 2131230725;
        public static final int servoControl = 2131230737;        
        public static final int space = 2131230726;
        public static final int textRead = 2131230727;
        public static final int textStatus = 2131230722;
        public static final int textView = 2131230732;
        public static final int textView2 = 2131230734;
        public static final int textView3 = 2131230736;
        public static final int throttleLeft = 2131230733;
        public static final int throttleRight = 2131230735;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 2130968578;
        public static final int activity_vertical_margin = 2130968579;
        public static final int bluetooth_spp_padding = 2130968576;
        public static final int bluetooth_spp_text_size = 2130968577;
    }
}
