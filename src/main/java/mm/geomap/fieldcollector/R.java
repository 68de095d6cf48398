package mm.geomap.fieldcollector;

public final class R {
    public static final class color {
        public static final int launcher_background = 2130771968;
    }

    public static final class drawable {
        public static final int arcgis_pro_ebook = 2130837504;

        public static final int geospatial_training_banner = 2130837505;

        public static final int ic_contact_facebook = 2130837506;

        public static final int ic_contact_telegram = 2130837507;

        public static final int ic_contact_viber = 2130837508;

        public static final int ic_field = 2130837509;

        public static final int ic_field_foreground = 2130837510;

        public static final int ic_tool_3d = 2130837511;

        public static final int ic_tool_add_observation = 2130837512;

        public static final int ic_tool_analysis = 2130837513;

        public static final int ic_tool_area = 2130837514;

        public static final int ic_tool_book = 2130837515;

        public static final int ic_tool_buffer = 2130837516;

        public static final int ic_tool_climate = 2130837517;

        public static final int ic_tool_close = 2130837518;

        public static final int ic_tool_compass = 2130837519;

        public static final int ic_tool_contains = 2130837520;

        public static final int ic_tool_convert = 2130837521;

        public static final int ic_tool_coverage = 2130837522;

        public static final int ic_tool_distance = 2130837523;

        public static final int ic_tool_elevation = 2130837524;

        public static final int ic_tool_export = 2130837525;

        public static final int ic_tool_full = 2130837526;

        public static final int ic_tool_gps = 2130837527;

        public static final int ic_tool_grid = 2130837528;

        public static final int ic_tool_home = 2130837529;

        public static final int ic_tool_import = 2130837530;

        public static final int ic_tool_info = 2130837531;

        public static final int ic_tool_layers = 2130837532;

        public static final int ic_tool_line = 2130837533;

        public static final int ic_tool_menu = 2130837534;

        public static final int ic_tool_plot = 2130837535;

        public static final int ic_tool_point = 2130837536;

        public static final int ic_tool_polygon = 2130837537;

        public static final int ic_tool_satellite = 2130837538;

        public static final int ic_tool_undo = 2130837539;

        public static final int ic_tool_walk = 2130837540;

        public static final int ic_tool_zoom_in = 2130837541;

        public static final int ic_tool_zoom_out = 2130837542;

        public static final int myaytaing_brand_logo = 2130837543;

        public static final int myaytaing_launcher_transparent = 2130837544;

        public static final int python_gis = 2130837545;

        public static final int qgis_ebook = 2130837546;

        public static final int qgis_training_banner = 2130837547;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
    }

    public static final class string {
        public static final int app_name = 2130968576;
    }

    public static final class style {
        public static final int FieldTheme = 2131034112;

        public static final int FieldThemeDark = 2131034113;
    }

}
