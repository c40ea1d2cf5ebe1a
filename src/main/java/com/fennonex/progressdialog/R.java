package com.fennonex.progressdialog;

public final class R {

    public static final class anim {
        public static final int actionsheet_dialog_in = 2130771978;
        public static final int actionsheet_dialog_out = 2130771979;
        public static final int spinner = 2130771986;
    }

    public static final class attr {
        public static final int abstractWheelViewStyle = 2130968576;
        public static final int animTime = 2130968618;
        public static final int antiAlias = 2130968619;
        public static final int arcColor1 = 2130968620;
        public static final int arcColor2 = 2130968621;
        public static final int arcColor3 = 2130968622;
        public static final int arcColors = 2130968623;
        public static final int arcWidth = 2130968624;
        public static final int bgArcColor = 2130968644;
        public static final int bgArcWidth = 2130968645;
        public static final int bgCircleColor = 2130968646;
        public static final int circleColor = 2130968665;
        public static final int circleWidth = 2130968666;
        public static final int darkWaveAnimTime = 2130968699;
        public static final int darkWaveColor = 2130968700;
        public static final int dialColor = 2130968702;
        public static final int dialIntervalDegree = 2130968703;
        public static final int dialWidth = 2130968704;
        public static final int hint = 2130968761;
        public static final int hintColor = 2130968763;
        public static final int hintSize = 2130968765;
        public static final int isAllVisible = 2130968777;
        public static final int isCyclic = 2130968778;
        public static final int itemOffsetPercent = 2130968782;
        public static final int itemsDimmedAlpha = 2130968786;
        public static final int itemsPadding = 2130968787;
        public static final int lightWaveAnimTime = 2130968801;
        public static final int lightWaveColor = 2130968802;
        public static final int lightWaveDirect = 2130968803;
        public static final int lockWave = 2130968815;
        public static final int maxValue = 2130968820;
        public static final int precision = 2130968844;
        public static final int selectionDivider = 2130968865;
        public static final int selectionDividerActiveAlpha = 2130968866;
        public static final int selectionDividerDimmedAlpha = 2130968867;
        public static final int selectionDividerHeight = 2130968868;
        public static final int selectionDividerWidth = 2130968869;
        public static final int showLightWave = 2130968872;
        public static final int startAngle = 2130968883;
        public static final int sweepAngle = 2130968896;
        public static final int textOffsetPercentInRadius = 2130968929;
        public static final int unit = 2130968970;
        public static final int unitColor = 2130968971;
        public static final int unitSize = 2130968972;
        public static final int value = 2130968974;
        public static final int valueColor = 2130968975;
        public static final int valueSize = 2130968976;
        public static final int visibleItems = 2130968977;
        public static final int waveHeight = 2130968979;
        public static final int waveNum = 2130968980;
    }

    public static final class color {
        public static final int actionsheet_blue = 2131099677;
        public static final int actionsheet_gray = 2131099678;
        public static final int actionsheet_red = 2131099679;
        public static final int alertdialog_line = 2131099680;
        public static final int black = 2131099694;
        public static final int trans = 2131099870;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165258;
        public static final int activity_vertical_margin = 2131165259;
        public static final int large = 2131165332;
        public static final int medium = 2131165333;
        public static final int normal = 2131165337;
        public static final int small = 2131165353;
        public static final int text_size_10 = 2131165354;
        public static final int text_size_11 = 2131165355;
        public static final int text_size_12 = 2131165356;
        public static final int text_size_13 = 2131165357;
        public static final int text_size_14 = 2131165358;
        public static final int text_size_15 = 2131165359;
        public static final int text_size_16 = 2131165360;
        public static final int text_size_17 = 2131165361;
        public static final int text_size_18 = 2131165362;
        public static final int text_size_19 = 2131165363;
        public static final int text_size_20 = 2131165364;
        public static final int text_size_21 = 2131165365;
        public static final int text_size_22 = 2131165366;
        public static final int text_size_23 = 2131165367;
        public static final int text_size_24 = 2131165368;
        public static final int text_size_25 = 2131165369;
        public static final int text_size_26 = 2131165370;
        public static final int text_size_28 = 2131165371;
        public static final int text_size_29 = 2131165372;
        public static final int text_size_30 = 2131165373;
        public static final int text_size_31 = 2131165374;
        public static final int text_size_32 = 2131165375;
        public static final int text_size_33 = 2131165376;
        public static final int text_size_34 = 2131165377;
        public static final int text_size_35 = 2131165378;
        public static final int text_size_7 = 2131165379;
        public static final int text_size_8 = 2131165380;
        public static final int text_size_9 = 2131165381;
        public static final int xlarge = 2131165393;
        public static final int xxlarge = 2131165394;
    }

    public static final class drawable {
        public static final int actionsheet_bottom_normal = 2131230810;
        public static final int actionsheet_bottom_pressed = 2131230811;
        public static final int actionsheet_bottom_selector = 2131230812;
        public static final int actionsheet_middle_normal = 2131230813;
        public static final int actionsheet_middle_pressed = 2131230814;
        public static final int actionsheet_middle_selector = 2131230815;
        public static final int actionsheet_single_normal = 2131230816;
        public static final int actionsheet_single_pressed = 2131230817;
        public static final int actionsheet_single_selector = 2131230818;
        public static final int actionsheet_top_normal = 2131230819;
        public static final int actionsheet_top_pressed = 2131230820;
        public static final int actionsheet_top_selector = 2131230821;
        public static final int alert_bg = 2131230827;
        public static final int alert_btn_left_pressed = 2131230828;
        public static final int alert_btn_right_pressed = 2131230829;
        public static final int alert_btn_single_pressed = 2131230830;
        public static final int alertdialog_left_selector = 2131230831;
        public static final int alertdialog_right_selector = 2131230832;
        public static final int alertdialog_single_selector = 2131230833;
        public static final int progress_custom_bg = 2131230981;
        public static final int spinner_0 = 2131231011;
        public static final int spinner_1 = 2131231012;
        public static final int spinner_10 = 2131231013;
        public static final int spinner_11 = 2131231014;
        public static final int spinner_2 = 2131231015;
        public static final int spinner_3 = 2131231016;
        public static final int spinner_4 = 2131231017;
        public static final int spinner_5 = 2131231018;
        public static final int spinner_6 = 2131231019;
        public static final int spinner_7 = 2131231020;
        public static final int spinner_8 = 2131231021;
        public static final int spinner_9 = 2131231022;
        public static final int trans_bg = 2131231030;
        public static final int wheel_bg_hor = 2131231043;
        public static final int wheel_bg_ver = 2131231044;
        public static final int wheel_val = 2131231045;
    }

    public static final class id {
        public static final int btn_neg = 2131296318;
        public static final int btn_pos = 2131296320;
        public static final int circle_progress_bar = 2131296339;
        public static final int img_line = 2131296398;
        public static final int lLayout_bg = 2131296405;
        public static final int lLayout_content = 2131296406;
        public static final int message = 2131296432;
        public static final int sLayout_content = 2131296471;
        public static final int spinnerImageView = 2131296536;
        public static final int txt_msg = 2131296578;
        public static final int txt_title = 2131296579;
        public static final int wheel_text_view_configured_state = 2131296602;
        public static final int L2R = 2131296260;
        public static final int R2L = 2131296262;
    }

    public static final class layout {
        public static final int progress_custom = 2131427425;
        public static final int progress_upload_custom = 2131427426;
        public static final int view_actionsheet = 2131427437;
        public static final int view_alertdialog = 2131427439;
    }

    public static final class string {
        public static final int action_settings = 2131623972;
        public static final int app_name = 2131623973;
        public static final int current_schedule = 2131623984;
        public static final int empty_string = 2131624069;
        public static final int hello_world = 2131624073;
    }

    public static final class style {
        public static final int ActionSheetDialogAnimation = 2131689476;
        public static final int ActionSheetDialogStyle = 2131689477;
        public static final int AlertDialogStyle = 2131689480;
        public static final int AppBaseTheme = 2131689486;
        public static final int AppTheme = 2131689487;
        public static final int Custom_Progress = 2131689656;
    }

    public static final class styleable {
        public static final int AbstractWheelView_isAllVisible = 0;
        public static final int AbstractWheelView_isCyclic = 1;
        public static final int AbstractWheelView_itemOffsetPercent = 2;
        public static final int AbstractWheelView_itemsDimmedAlpha = 3;
        public static final int AbstractWheelView_itemsPadding = 4;
        public static final int AbstractWheelView_selectionDivider = 5;
        public static final int AbstractWheelView_selectionDividerActiveAlpha = 6;
        public static final int AbstractWheelView_selectionDividerDimmedAlpha = 7;
        public static final int AbstractWheelView_visibleItems = 8;
        public static final int CircleProgressBar_animTime = 0;
        public static final int CircleProgressBar_antiAlias = 1;
        public static final int CircleProgressBar_arcColors = 2;
        public static final int CircleProgressBar_arcWidth = 3;
        public static final int CircleProgressBar_bgArcColor = 4;
        public static final int CircleProgressBar_bgArcWidth = 5;
        public static final int CircleProgressBar_hint = 6;
        public static final int CircleProgressBar_hintColor = 7;
        public static final int CircleProgressBar_hintSize = 8;
        public static final int CircleProgressBar_maxValue = 9;
        public static final int CircleProgressBar_precision = 10;
        public static final int CircleProgressBar_startAngle = 11;
        public static final int CircleProgressBar_sweepAngle = 12;
        public static final int CircleProgressBar_textOffsetPercentInRadius = 13;
        public static final int CircleProgressBar_unit = 14;
        public static final int CircleProgressBar_unitColor = 15;
        public static final int CircleProgressBar_unitSize = 16;
        public static final int CircleProgressBar_value = 17;
        public static final int CircleProgressBar_valueColor = 18;
        public static final int CircleProgressBar_valueSize = 19;
        public static final int DialProgress_animTime = 0;
        public static final int DialProgress_antiAlias = 1;
        public static final int DialProgress_arcColors = 2;
        public static final int DialProgress_arcWidth = 3;
        public static final int DialProgress_bgArcColor = 4;
        public static final int DialProgress_dialColor = 5;
        public static final int DialProgress_dialIntervalDegree = 6;
        public static final int DialProgress_dialWidth = 7;
        public static final int DialProgress_hint = 8;
        public static final int DialProgress_hintColor = 9;
        public static final int DialProgress_hintSize = 10;
        public static final int DialProgress_maxValue = 11;
        public static final int DialProgress_precision = 12;
        public static final int DialProgress_startAngle = 13;
        public static final int DialProgress_sweepAngle = 14;
        public static final int DialProgress_textOffsetPercentInRadius = 15;
        public static final int DialProgress_unit = 16;
        public static final int DialProgress_unitColor = 17;
        public static final int DialProgress_unitSize = 18;
        public static final int DialProgress_value = 19;
        public static final int DialProgress_valueColor = 20;
        public static final int DialProgress_valueSize = 21;
        public static final int WaveProgress_antiAlias = 0;
        public static final int WaveProgress_bgCircleColor = 1;
        public static final int WaveProgress_circleColor = 2;
        public static final int WaveProgress_circleWidth = 3;
        public static final int WaveProgress_darkWaveAnimTime = 4;
        public static final int WaveProgress_darkWaveColor = 5;
        public static final int WaveProgress_hint = 6;
        public static final int WaveProgress_hintColor = 7;
        public static final int WaveProgress_hintSize = 8;
        public static final int WaveProgress_lightWaveAnimTime = 9;
        public static final int WaveProgress_lightWaveColor = 10;
        public static final int WaveProgress_lightWaveDirect = 11;
        public static final int WaveProgress_lockWave = 12;
        public static final int WaveProgress_maxValue = 13;
        public static final int WaveProgress_showLightWave = 14;
        public static final int WaveProgress_value = 15;
        public static final int WaveProgress_valueColor = 16;
        public static final int WaveProgress_valueSize = 17;
        public static final int WaveProgress_waveHeight = 18;
        public static final int WaveProgress_waveNum = 19;
        public static final int WheelHorizontalView_selectionDividerWidth = 0;
        public static final int WheelVerticalView_selectionDividerHeight = 0;
        public static final int[] AbstractWheelView;
        public static final int[] CircleProgressBar;
        public static final int[] DialProgress;
        public static final int[] WaveProgress;
        public static final int[] WheelHorizontalView;
        public static final int[] WheelVerticalView;

        static {
            AbstractWheelView = new int[]{2130968777, 2130968778, 2130968782, 2130968786, 2130968787, 2130968865, 2130968866, 2130968867, 2130968977};
            CircleProgressBar = new int[]{2130968618, 2130968619, 2130968623, 2130968624, 2130968644, 2130968645, 2130968761, 2130968763, 2130968765, 2130968820, 2130968844, 2130968883, 2130968896, 2130968929, 2130968970, 2130968971, 2130968972, 2130968974, 2130968975, 2130968976};
            DialProgress = new int[]{2130968618, 2130968619, 2130968623, 2130968624, 2130968644, 2130968702, 2130968703, 2130968704, 2130968761, 2130968763, 2130968765, 2130968820, 2130968844, 2130968883, 2130968896, 2130968929, 2130968970, 2130968971, 2130968972, 2130968974, 2130968975, 2130968976};
            WaveProgress = new int[]{2130968619, 2130968646, 2130968665, 2130968666, 2130968699, 2130968700, 2130968761, 2130968763, 2130968765, 2130968801, 2130968802, 2130968803, 2130968815, 2130968820, 2130968872, 2130968974, 2130968975, 2130968976, 2130968979, 2130968980};
            WheelHorizontalView = new int[]{2130968869};
            WheelVerticalView = new int[]{2130968868};
        }
    }
}
