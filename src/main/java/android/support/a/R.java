package android.support.a;

public final class R {

    public static final class id {
        public static final int async = 2131296292;
        public static final int blocking = 2131296301;
        public static final int forever = 2131296380;

        public static final int action_container = 2131296270;
        public static final int action_divider = 2131296272;
        public static final int action_image = 2131296273;
        public static final int action_text = 2131296279;
        public static final int actions = 2131296280;

        public static final int chronometer = 2131296317;
        public static final int icon = 2131296389;
        public static final int icon_group = 2131296390;
        public static final int info = 2131296398;
        public static final int italic = 2131296402;
        public static final int line1 = 2131296408;


        public static final int line3 = 2131296409;
        public static final int normal = 2131296487;
        public static final int notification_background = 2131296488;
        public static final int notification_main_column = 2131296489;
        public static final int notification_main_column_container = 2131296490;
        public static final int right_icon = 2131296515;
        public static final int right_side = 2131296516;
        public static final int tag_transition_group = 2131296576;
        public static final int text = 2131296582;
        public static final int text2 = 2131296583;
        public static final int time = 2131296592;

        public static final int title = 2131296593;
    }

    public static final class styleable {
        public static final int[] FontFamily = new int[]{2130968758, 2130968759, 2130968760, 2130968761, 2130968762, 2130968763};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130968756, 2130968764, 2130968765};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
    }
}
