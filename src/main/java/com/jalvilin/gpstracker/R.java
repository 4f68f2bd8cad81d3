package com.jalvilin.gpstracker;

public final class R {
    private R() {
    }

    public static final class array {
        public static int vehicle_types = 2130903040;

        private array() {
        }
    }

    public static final class color {
        public static int blue_200 = 2131099681;
        public static int blue_800 = 2131099682;
        public static int colorError = 2131099697;
        public static int colorOk = 2131099698;
        public static int colorWarning = 2131099699;
        public static int ic_launcher_background = 2131099759;
        public static int label_color = 2131099760;
        public static int md_theme_dark_background = 2131100329;
        public static int md_theme_dark_error = 2131100330;
        public static int md_theme_dark_errorContainer = 2131100331;
        public static int md_theme_dark_inverseOnSurface = 2131100332;
        public static int md_theme_dark_inversePrimary = 2131100333;
        public static int md_theme_dark_inverseSurface = 2131100334;
        public static int md_theme_dark_onBackground = 2131100335;
        public static int md_theme_dark_onError = 2131100336;
        public static int md_theme_dark_onErrorContainer = 2131100337;
        public static int md_theme_dark_onPrimary = 2131100338;
        public static int md_theme_dark_onPrimaryContainer = 2131100339;
        public static int md_theme_dark_onSecondary = 2131100340;
        public static int md_theme_dark_onSecondaryContainer = 2131100341;
        public static int md_theme_dark_onSurface = 2131100342;
        public static int md_theme_dark_onSurfaceVariant = 2131100343;
        public static int md_theme_dark_onTertiary = 2131100344;
        public static int md_theme_dark_onTertiaryContainer = 2131100345;
        public static int md_theme_dark_outline = 2131100346;
        public static int md_theme_dark_outlineVariant = 2131100347;
        public static int md_theme_dark_primary = 2131100348;
        public static int md_theme_dark_primaryContainer = 2131100349;
        public static int md_theme_dark_scrim = 2131100350;
        public static int md_theme_dark_secondary = 2131100351;
        public static int md_theme_dark_secondaryContainer = 2131100352;
        public static int md_theme_dark_shadow = 2131100353;
        public static int md_theme_dark_surface = 2131100354;
        public static int md_theme_dark_surfaceTint = 2131100355;
        public static int md_theme_dark_surfaceVariant = 2131100356;
        public static int md_theme_dark_tertiary = 2131100357;
        public static int md_theme_dark_tertiaryContainer = 2131100358;
        public static int md_theme_light_background = 2131100359;
        public static int md_theme_light_error = 2131100360;
        public static int md_theme_light_errorContainer = 2131100361;
        public static int md_theme_light_inverseOnSurface = 2131100362;
        public static int md_theme_light_inversePrimary = 2131100363;
        public static int md_theme_light_inverseSurface = 2131100364;
        public static int md_theme_light_onBackground = 2131100365;
        public static int md_theme_light_onError = 2131100366;
        public static int md_theme_light_onErrorContainer = 2131100367;
        public static int md_theme_light_onPrimary = 2131100368;
        public static int md_theme_light_onPrimaryContainer = 2131100369;
        public static int md_theme_light_onSecondary = 2131100370;
        public static int md_theme_light_onSecondaryContainer = 2131100371;
        public static int md_theme_light_onSurface = 2131100372;
        public static int md_theme_light_onSurfaceVariant = 2131100373;
        public static int md_theme_light_onTertiary = 2131100374;
        public static int md_theme_light_onTertiaryContainer = 2131100375;
        public static int md_theme_light_outline = 2131100376;
        public static int md_theme_light_outlineVariant = 2131100377;
        public static int md_theme_light_primary = 2131100378;
        public static int md_theme_light_primaryContainer = 2131100379;
        public static int md_theme_light_scrim = 2131100380;
        public static int md_theme_light_secondary = 2131100381;
        public static int md_theme_light_secondaryContainer = 2131100382;
        public static int md_theme_light_shadow = 2131100383;
        public static int md_theme_light_surface = 2131100384;
        public static int md_theme_light_surfaceTint = 2131100385;
        public static int md_theme_light_surfaceVariant = 2131100386;
        public static int md_theme_light_tertiary = 2131100387;
        public static int md_theme_light_tertiaryContainer = 2131100388;
        public static int seed = 2131100461;

        private color() {
        }
    }

    public static final class string {
        public static int app_copyright = 2131886108;
        public static int app_dev_credits = 2131886109;
        public static int app_name = 2131886110;
        public static int aviyaan_tech = 2131886124;
        public static int contact = 2131886160;
        public static int exit = 2131886166;
        public static int hello_blank_fragment = 2131886171;
        public static int name = 2131886282;
        public static int password = 2131886286;
        public static int permission_error_message = 2131886292;
        public static int re_registration_warning = 2131886294;
        public static int retry = 2131886295;
        public static int swmaps_url = 2131886304;
        public static int title_activity_main2 = 2131886305;
        public static int title_dashboard = 2131886306;
        public static int title_home = 2131886307;
        public static int title_map = 2131886308;
        public static int title_notifications = 2131886309;
        public static int title_tracker = 2131886310;
        public static int vehicle_type = 2131886313;

        private string() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165265;
        public static int activity_vertical_margin = 2131165266;
        public static int dialog_view_padding_small = 2131165328;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int aviyaan_tech = 2131230843;
        public static int baseline_add_location_alt_24 = 2131230844;
        public static int baseline_info_24 = 2131230845;
        public static int baseline_map_24 = 2131230846;
        public static int baseline_settings_24 = 2131230847;
        public static int ic_dashboard_black_24dp = 2131230893;
        public static int ic_home_black_24dp = 2131230894;
        public static int ic_launcher_background = 2131230896;
        public static int ic_launcher_foreground = 2131230897;
        public static int ic_notifications_black_24dp = 2131230905;

        private drawable() {
        }
    }

    public static final class id {
        public static int appToolbar = 2131296340;
        public static int btnAbout = 2131296359;
        public static int btnSettings = 2131296360;
        public static int btnTrack = 2131296361;
        public static int container = 2131296388;
        public static int imageView2 = 2131296487;
        public static int imageView3 = 2131296488;
        public static int lblDbStatus = 2131296501;
        public static int lblLocation = 2131296502;
        public static int lblStatus = 2131296503;
        public static int lblTemplateName = 2131296504;
        public static int lblTrackerId = 2131296505;
        public static int lblTrackerSettings = 2131296506;
        public static int lblWarning = 2131296507;
        public static int map = 2131296520;
        public static int mobile_navigation = 2131296549;
        public static int nav_host_fragment_activity_main2 = 2131296582;
        public static int nav_view = 2131296584;
        public static int navigation_map = 2131296592;
        public static int navigation_tracker = 2131296593;
        public static int spnVehicleType = 2131296707;
        public static int textView = 2131296750;
        public static int textView10 = 2131296751;
        public static int textView2 = 2131296752;
        public static int textView3 = 2131296753;
        public static int textView54 = 2131296754;
        public static int textView55 = 2131296755;
        public static int textView56 = 2131296756;
        public static int textView57 = 2131296757;
        public static int textView59 = 2131296758;
        public static int txtContact = 2131296785;
        public static int txtContactLayout = 2131296786;
        public static int txtName = 2131296787;
        public static int txtNameLayout = 2131296788;
        public static int txtPassword = 2131296789;
        public static int txtPasswordLayout = 2131296790;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int dialog_about = 2131492912;
        public static int fragment_maps = 2131492914;
        public static int fragment_tracker = 2131492915;
        public static int fragment_tracker_registration_dialog = 2131492916;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static int mobile_navigation = 2131755008;

        private navigation() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;

        private xml() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131623936;

        private menu() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951625;

        private style() {
        }
    }
}
