package com.priletec.ads;

public final class R {

    public static final class drawable {
        public static final int linear_layout_view_bg = 2131231042;
        public static final int splash_logo_view = 2131231084;
    }

    public static final class id {

        public static final int iv_logo = 2131362100;

        public static final int sp_container = 2131362286;

        public static final int thinking_analytics_tag_view_fragment_name = 2131362343;

        public static final int thinking_analytics_tag_view_id = 2131362344;

        public static final int thinking_analytics_tag_view_ignored = 2131362345;

        public static final int thinking_analytics_tag_view_onclick_timestamp = 2131362346;

        public static final int thinking_analytics_tag_view_properties = 2131362347;

        public static final int thinking_analytics_tag_view_value = 2131362348;
    }

    public static final class layout {

        public static final int activity_splash_kk = 2131558432;

        public static final int open_mediation_splash = 2131558524;
    }

    public static final class string {

        public static final int app_name = 2131820573;
    }

    public static final class xml {

        public static final int network_config = 2132017154;
    }
}
