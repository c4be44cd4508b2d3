package com.ss.android.module.verify;

public final class R {

    public static final class dimen {
        private dimen() {
        }

        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165376;

        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165377;

        public static final int item_touch_helper_swipe_escape_velocity = 2131165378;
    }

    public static final class id {
        private id() {
        }

        public static final int add_channel = 2131361885;
        public static final int title = 2131362876;
        public static final int back = 2131361923;
        public static final int right_text = 2131362657;
        public static final int right_progress = 2131362655;
        public static final int top_more_title = 2131362891;
        public static final int force_filter = 2131362180;
        public static final int btn_clear = 2131361958;

        public static final int appplog_verify_recycler_view = 2131361909;
        /**
         * nameText
         * Value: 2131362549;
         */
        public static final int nameText = 2131362549;
        /**
         * nameEdit
         * Value: 2131362546;
         */
        public static final int nameEdit = 2131362546;
        /**
         * nameConfirm
         * Value: 2131362545;
         */
        public static final int nameConfirm = 2131362545;
        /**
         * nameModify
         * Value: 2131362548;
         */
        public static final int nameModify = 2131362548;


        /**
         * verify_applog_demandname
         * Value: 2131363103;
         */
        public static final int verify_applog_demandname = 2131363103;
        /**
         * verify_layout
         * Value: 2131363110;
         */
        public static final int verify_layout = 2131363110;
        /**
         * verify_applog_add
         * Value: 2131363102;
         */
        public static final int verify_applog_add = 2131363102;
        /**
         * verify_applog_send
         * Value: 2131363109;
         */
        public static final int verify_applog_send = 2131363109;
        /**
         * verify_applog_next_random
         * Value: 2131363107;
         */
        public static final int verify_applog_next_random = 2131363107;


        /**
         * item_touch_helper_previous_elevation
         * Value: 2131362234;
         */
        public static final int item_touch_helper_previous_elevation = 2131362234;

        /**
         * text_toast
         * Value: 2131362872;
         */
        public static final int text_toast = 2131362872;
        /**
         * verify_applog_reset
         * Value: 2131363108;
         */
        public static final int verify_applog_reset = 2131363108;
        /**
         * verify_applog_keyvalue_key_edit
         * Value: 2131363105;
         */
        public static final int verify_applog_keyvalue_key_edit = 2131363105;
        /**
         * verify_applog_keyvalue_value_edit
         * Value: 2131363106;
         */
        public static final int verify_applog_keyvalue_value_edit = 2131363106;
        /**
         * verify_applog_keyvalue_delete
         * Value: 2131363104;
         */
        public static final int verify_applog_keyvalue_delete = 2131363104;

        /**
         * text_json
         * Value: 2131362870;
         */
        public static final int text_json = 2131362870;
        /**
         * text_param
         * Value: 2131362871;
         */
        public static final int text_param = 2131362871;

        public static final int verify_log_random_all_false = 2131363111;
        public static final int verify_log_random_all_true = 2131363112;
        public static final int verify_log_random_double_true = 2131363113;
        public static final int verify_log_random_one_false = 2131363114;
        public static final int verify_log_random_one_true = 2131363115;
        public static final int verify_log_v1_in = 2131363116;
        public static final int verify_log_v1_notin = 2131363117;
        public static final int verify_log_v3_in = 2131363118;
        public static final int verify_log_v3_notin = 2131363119;
    }

    public static final class layout {
        private layout() {
        }

        public static final int title_bar = 2131493309;

        public static final int activity_applog_evnet_verify_show = 2131492894;


        /**
         * item_verify_applog_keyvalue
         * Value: 2131493144;
         */
        public static final int item_verify_applog_keyvalue = 2131493144;
        /**
         * dialog_applog_verify_case_keyvalue
         * Value: 2131492997;
         */
        public static final int dialog_applog_verify_case_keyvalue = 2131492997;

        public static final int dialog_applog_verify_test = 2131492999;

        public static final int item_verify_applog_demand = 2131493143;

        public static final int dialog_applog_verify_case_test = 2131492998;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131820615;

    }

    public static final class style {
        private style() {
        }

        public static final int title_bar_style = 2131886557;
        public static final int verify_title_bar_text = 2131886560;

        public static final int back_view = 2131886535;

        /**
         * dislike_dialog_style
         * Value: 2131886548;
         */
        public static final int dislike_dialog_style = 2131886548;
        /**
         * verify_applog_testcase_item
         * Value: 2131886559;
         */
        public static final int verify_applog_testcase_item = 2131886559;

    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] RecyclerView = new int[]{16842948, 16842993, 2130968843, 2130968844, 2130968845, 2130968846, 2130968847, 2130968912, 2130969135, 2130969177, 2130969240};

        public static final int RecyclerView_android_orientation = 0;

        public static final int RecyclerView_android_descendantFocusability = 1;

        public static final int RecyclerView_fastScrollEnabled = 2;

        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;

        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;

        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;

        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;

        public static final int RecyclerView_layoutManager = 7;

        public static final int RecyclerView_reverseLayout = 8;

        public static final int RecyclerView_spanCount = 9;

        public static final int RecyclerView_stackFromEnd = 10;
    }

    public static final class attr {
        private attr() {
        }

        public static final int layoutManager = 2130968912;

        public static final int reverseLayout = 2130969135;

        public static final int spanCount = 2130969177;

        public static final int stackFromEnd = 2130969240;
    }
}
