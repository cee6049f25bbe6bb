package com.symerio.scanner;

public final class R {
    public static final class string {
        public static int app_name = 2131623964;
        public static int cancel = 2131623989;
        public static int confirm = 2131623995;
        public static int edit_title = 2131624343;
        public static int capture_no_frame = 2131623991;
        public static int capture_manual_fallback = 2131623990;
        public static int current_backend = 2131623996;
        public static int opencv_init_failed = 2131624419;
        public static int scan_ui_glow_hint = 2131624449;
        public static int processing_refine_edges = 2131624436;
        public static int processing_perspective = 2131624435;
        public static int processing_crop = 2131624427;
        public static int processing_enhance = 2131624432;
        public static int processing_dewarp = 2131624430;
        public static int processing_deep_dewarp = 2131624428;
        public static int processing_deskew = 2131624429;
        public static int processing_restore = 2131624437;
        public static int processing_save = 2131624438;
        public static int processing_done = 2131624431;
        public static int processing_failed = 2131624433;
        public static int processing_loading = 2131624434;
        public static int processing_title = 2131624439;
        public static int result_title = 2131624444;
        public static int result_backend = 2131624443;
        public static int edit_auto_fix = 2131624332;
        public static int edit_hint = 2131624339;
        public static int edit_rotate_left = 2131624341;
        public static int edit_rotate_right = 2131624342;
        public static int edit_reset = 2131624340;
        public static int readjust = 2131624442;
        public static int detecting = 2131624330;
        public static int camera_hint = 2131623982;
        public static int camera_max_captures = 2131623983;
        public static int camera_preview_processing = 2131623987;
        public static int camera_preview_delete = 2131623986;
        public static int camera_preview_close = 2131623985;
        public static int camera_recognizing = 2131623988;
        public static int camera_align_guide = 2131623973;
        public static int camera_auto_cropping = 2131623975;
        public static int camera_aligning = 2131623974;
        public static int stable_detected = 2131624452;
        public static int compare_mode_hint = 2131623994;
        public static int camera_capture_processing = 2131623978;
        public static int camera_done = 2131623979;
        public static int batch_processing_progress = 2131623965;
        public static int processed_list_title = 2131624426;
        public static int processed_list_page = 2131624424;
        public static int processed_list_save_all = 2131624425;
        public static int processed_list_continue = 2131624421;
        public static int grant_permission = 2131624348;
        public static int camera_permission_required = 2131623984;
        public static int camera_capture_failed = 2131623977;
        public static int camera_gallery_import_failed = 2131623981;
        public static int plugin_done = 2131624420;
        public static int save = 2131624446;
        public static int retake = 2131624445;
        public static int export_gold = 2131624344;
        public static int gold_exported = 2131624347;
        public static int save_failed = 2131624447;
        public static int saved_success = 2131624448;
        public static int gallery_page_indicator = 2131624345;
        public static int mode_original = 2131624416;
        public static int mode_magic_color = 2131624415;
        public static int mode_enhanced = 2131624413;
        public static int mode_blackwhite = 2131624412;
        public static int mode_grayscale = 2131624414;
        public static int torch_on = 2131624464;
        public static int torch_off = 2131624463;
        public static int camera_gallery = 2131623980;
        public static int camera_back = 2131623976;
        public static int edit_auto_fix_invalid = 2131624334;
        public static int edit_auto_fix_unavailable = 2131624336;
        public static int edit_auto_fix_needs_confirm = 2131624335;
        public static int edit_auto_fix_aligned = 2131624333;
        public static int edit_auto_fix_with_confidence = 2131624337;
        public static int edit_auto_fixing = 2131624338;
        public static int gold_export_failed = 2131624346;
        public static int processed_list_finish_failed = 2131624423;
        public static int processed_list_empty = 2131624422;
        public static int continue_action = 2131623997;
        public static int processing_failed_retake = 2131624440;
        public static int retry_current = 2131624441;
        private string() {}
    }

    public static final class style {
        public static int Theme_TxxScanner = 2131689764;
        private style() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034170;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558409;
        public static int ic_launcher_round = 2131558410;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165385;
        private drawable() {}
    }

    private R() {}
}
