package ru.fendeza.vpn;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int fendeza_dark = 2130837504;
        public static int fendeza_green = 2130837505;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_tab_help = 2130903040;
        public static int ic_tab_history = 2130903041;
        public static int ic_tab_payment = 2130903042;
        public static int ic_tab_server = 2130903043;
        public static int ic_tab_vpn = 2130903044;
        public static int fendeza_widget_background = 2130903045;
        public static int fendeza_widget_button = 2130903046;
        public static int fendeza_widget_button_active = 2130903047;
    }

    public static final class id {
        private id() {}

        public static int fendezaWidgetButton = 2130968579;
        public static int fendezaWidgetRoot = 2130968580;
        public static int fendezaWidgetStatus = 2130968581;
        public static int fendezaWidgetTitle = 2130968582;
    }

    public static final class layout {
        private layout() {}

        public static int fendeza_widget = 2131034112;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131099648;
        public static int ic_launcher_round = 2131099649;
    }

    public static final class plurals {
        private plurals() {}

        public static int plan_period_days = 2131165184;
        public static int plan_period_months = 2131165185;
    }

    public static final class string {
        private string() {}

        public static int access_active = 2131296256;
        public static int access_inactive = 2131296257;
        public static int access_ready = 2131296258;
        public static int api_error_billing_balance_required = 2131296259;
        public static int api_error_device_limit_reached = 2131296260;
        public static int api_error_device_not_found = 2131296261;
        public static int api_error_mobile_session_invalid = 2131296262;
        public static int api_error_payment_session_not_found = 2131296263;
        public static int api_error_plan_not_found = 2131296264;
        public static int api_error_platega_not_configured = 2131296265;
        public static int api_error_referral_already_used = 2131296266;
        public static int api_error_referral_not_found = 2131296267;
        public static int api_error_referral_self_claim = 2131296268;
        public static int api_error_runtime_not_ready = 2131296269;
        public static int api_error_subscription_required = 2131296270;
        public static int api_error_transfer_invite_busy = 2131296271;
        public static int api_error_transfer_invite_expired = 2131296272;
        public static int api_error_transfer_invite_not_found = 2131296273;
        public static int api_error_transfer_invite_used = 2131296274;
        public static int api_error_trial_already_used = 2131296275;
        public static int api_error_trial_unavailable = 2131296276;
        public static int app_name = 2131296277;
        public static int app_update_available_title = 2131296278;
        public static int app_update_required_title = 2131296279;
        public static int app_update_version_line = 2131296280;
        public static int app_update_xray_line = 2131296281;

        public static int balance_topup_title = 2131296283;
        public static int billing_snapshot_title = 2131296284;
        public static int brand_title = 2131296285;

        public static int button_close = 2131296286;
        public static int button_copy_client_id = 2131296287;
        public static int button_create_transfer_password = 2131296288;
        public static int button_create_transfer_qr = 2131296289;
        public static int button_devices = 2131296290;
        public static int button_invite_friend = 2131296291;
        public static int button_login_transfer = 2131296292;
        public static int button_pay_access = 2131296293;
        public static int button_refresh = 2131296294;
        public static int button_refresh_data = 2131296295;
        public static int button_revoke_device = 2131296296;
        public static int button_scan_referral_qr = 2131296297;
        public static int button_scan_transfer_qr = 2131296298;
        public static int button_support = 2131296299;
        public static int button_topup_amount = 2131296300;
        public static int button_topup_balance = 2131296301;
        public static int button_trial = 2131296302;
        public static int button_turn_off_vpn = 2131296303;
        public static int button_turn_on_vpn = 2131296304;
        public static int button_update_app = 2131296305;

        public static int client_identity_billing_id = 2131296306;
        public static int client_identity_note = 2131296307;
        public static int client_identity_support_id = 2131296308;
        public static int client_identity_title = 2131296309;

        public static int device_last_activity = 2131296311;
        public static int device_model_line = 2131296312;
        public static int device_other_phone = 2131296313;
        public static int device_status = 2131296314;
        public static int device_status_active = 2131296315;
        public static int device_status_disabled = 2131296316;
        public static int device_this_phone = 2131296317;
        public static int devices_empty = 2131296318;

        public static int error_app_update_url_missing = 2131296319;
        public static int error_camera_open_failed = 2131296320;
        public static int error_camera_permission_required = 2131296321;
        public static int error_generic = 2131296322;
        public static int error_invalid_email_or_password = 2131296323;
        public static int error_login_again = 2131296324;
        public static int error_order_no_checkout = 2131296325;
        public static int error_payment_period_unavailable = 2131296326;
        public static int error_runtime_config_missing = 2131296327;
        public static int error_server_code = 2131296328;
        public static int error_server_temporary = 2131296329;
        public static int error_service_unavailable_update_backend = 2131296330;
        public static int error_transfer_qr_invalid = 2131296331;
        public static int error_vpn_enable_failed = 2131296332;

        public static int hint_email = 2131296333;
        public static int hint_transfer_email = 2131296334;
        public static int hint_transfer_password = 2131296335;

        public static int history_empty = 2131296336;
        public static int history_payment_row = 2131296337;
        public static int history_type_bonus_days = 2131296338;
        public static int history_type_daily_charge = 2131296339;
        public static int history_type_service_event = 2131296340;
        public static int history_type_topup = 2131296341;

        public static int label_balance = 2131296342;
        public static int label_balance_days_left = 2131296343;
        public static int label_daily_charge = 2131296344;
        public static int label_devices_count = 2131296345;
        public static int label_next_charge = 2131296346;
        public static int label_paid_until = 2131296347;
        public static int label_region = 2131296348;
        public static int label_service_status = 2131296349;
        public static int label_tariff = 2131296350;
        public static int label_traffic = 2131296351;

        public static int money_rub = 2131296361;

        public static int new_phone_note = 2131296362;
        public static int new_phone_title = 2131296363;

        public static int payment_data_not_saved = 2131296364;
        public static int payment_data_platega = 2131296365;
        public static int payment_pending_continue = 2131296366;
        public static int payment_pending_note = 2131296367;
        public static int payment_pending_note_until = 2131296368;
        public static int payment_pending_title = 2131296369;
        public static int payment_periods_unavailable = 2131296370;
        public static int payment_plan_button = 2131296371;
        public static int payment_select_period = 2131296372;
        public static int payment_status_failed = 2131296373;
        public static int payment_status_paid = 2131296374;
        public static int payment_status_pending = 2131296375;
        public static int payment_topup_note = 2131296376;
        public static int payment_web_close = 2131296377;
        public static int payment_web_external_app_opening = 2131296378;
        public static int payment_web_external_app_unavailable = 2131296379;
        public static int payment_web_note = 2131296380;
        public static int payment_web_opening = 2131296381;
        public static int payment_web_title = 2131296382;
        public static int placeholder_dash = 2131296383;

        public static int plan_period_default = 2131296384;

        public static int qr_scanner_title = 2131296385;

        public static int referral_code_line = 2131296386;
        public static int referral_link_line = 2131296387;
        public static int referral_qr_content_description = 2131296388;
        public static int referral_reward_note = 2131296389;

        public static int region_auto = 2131296390;
        public static int region_latency_ms = 2131296391;
        public static int region_status_degraded = 2131296392;
        public static int region_status_healthy = 2131296393;
        public static int region_status_unavailable = 2131296394;
        public static int region_status_unknown = 2131296395;
        public static int regions_not_loaded = 2131296396;

        public static int release_back = 2131296397;
        public static int release_item_access_only_payment = 2131296398;
        public static int release_item_app_updates = 2131296399;
        public static int release_item_auto_reconnect = 2131296400;
        public static int release_item_balance_ready = 2131296401;
        public static int release_item_bank_apps = 2131296402;
        public static int release_item_billing = 2131296403;
        public static int release_item_billing_lifecycle = 2131296404;
        public static int release_item_client_id = 2131296405;
        public static int release_item_device_identity = 2131296406;
        public static int release_item_error_visibility = 2131296407;
        public static int release_item_locales = 2131296408;
        public static int release_item_payment_history_cleanup = 2131296409;
        public static int release_item_qr_transfer = 2131296410;
        public static int release_item_region_health = 2131296411;
        public static int release_item_security_hardening = 2131296412;
        public static int release_item_session_recovery = 2131296413;
        public static int release_item_stable_screen = 2131296414;
        public static int release_item_sticky_status = 2131296415;
        public static int release_item_traffic = 2131296416;
        public static int release_item_trial_reinstall = 2131296417;
        public static int release_item_tun_fd = 2131296418;
        public static int release_item_widget = 2131296419;
        public static int release_item_xray_update = 2131296420;
        public static int release_link = 2131296421;
        public static int release_title = 2131296422;
        public static int release_version = 2131296423;
        public static int release_xray_version = 2131296424;

        public static int screen_devices = 2131296425;
        public static int screen_help = 2131296426;
        public static int screen_history = 2131296427;
        public static int screen_payment = 2131296428;
        public static int screen_referral = 2131296429;
        public static int screen_server = 2131296430;

        public static int service_status_active = 2131296431;
        public static int service_status_disabled = 2131296432;
        public static int service_status_insufficient_funds = 2131296433;
        public static int service_status_ready = 2131296434;

        public static int status_app_updated = 2131296435;
        public static int status_auto_reconnect_failed = 2131296436;
        public static int status_auto_reconnect_running = 2131296437;
        public static int status_auto_reconnect_scheduled = 2131296438;
        public static int status_checking_session = 2131296439;
        public static int status_client_id_copied = 2131296440;
        public static int status_device_revoked = 2131296441;
        public static int status_loading_devices = 2131296442;
        public static int status_loading_payment_history = 2131296443;
        public static int status_loading_payment_periods = 2131296444;
        public static int status_loading_referral = 2131296445;
        public static int status_logout = 2131296446;
        public static int status_payment_check = 2131296447;
        public static int status_payment_confirmed = 2131296448;
        public static int status_payment_not_finished = 2131296449;
        public static int status_payment_ok_refresh = 2131296450;
        public static int status_payment_pending = 2131296451;
        public static int status_period_activating = 2131296452;
        public static int status_referral_applied = 2131296453;
        public static int status_region_saved = 2131296454;
        public static int status_revoke_device = 2131296455;
        public static int status_save_region = 2131296456;
        public static int status_session_refreshing = 2131296457;
        public static int status_topup_prepare = 2131296458;
        public static int status_transfer_password_created = 2131296459;
        public static int status_transfer_prepare = 2131296460;
        public static int status_transfer_qr_cancelled = 2131296461;
        public static int status_transfer_qr_claimed = 2131296462;
        public static int status_transfer_qr_claimed_devices = 2131296463;
        public static int status_transfer_qr_claiming = 2131296464;
        public static int status_transfer_qr_prepare = 2131296465;
        public static int status_transfer_qr_ready = 2131296466;
        public static int status_transfer_running = 2131296467;
        public static int status_trial_activated = 2131296468;
        public static int status_trial_activating = 2131296469;
        public static int status_update_data = 2131296470;
        public static int status_vpn_connecting = 2131296471;
        public static int status_vpn_off = 2131296472;
        public static int status_vpn_on = 2131296473;
        public static int status_vpn_prepare = 2131296474;

        public static int tab_help = 2131296475;
        public static int tab_history = 2131296476;
        public static int tab_payment = 2131296477;
        public static int tab_server = 2131296478;
        public static int tab_vpn = 2131296479;

        public static int transfer_device_limit = 2131296480;
        public static int transfer_email_note = 2131296481;
        public static int transfer_password_note = 2131296482;
        public static int transfer_password_template = 2131296483;
        public static int transfer_qr_content_description = 2131296484;
        public static int transfer_qr_expires = 2131296485;
        public static int transfer_qr_note = 2131296486;
        public static int transfer_qr_scan_prompt = 2131296487;
        public static int transfer_title = 2131296488;

        public static int user_this_phone = 2131296489;

        public static int validation_check_data = 2131296490;
        public static int validation_email = 2131296491;
        public static int validation_email_password = 2131296492;
        public static int validation_password_length = 2131296493;

        public static int vpn_after_payment_hint = 2131296494;
        public static int vpn_error_permission_not_granted = 2131296495;
        public static int vpn_error_xray_missing = 2131296496;
        public static int vpn_notification_channel = 2131296497;
        public static int vpn_notification_text = 2131296498;
        public static int vpn_notification_title = 2131296499;
        public static int vpn_now_off = 2131296500;
        public static int vpn_now_on = 2131296501;
        public static int vpn_service_connect_error = 2131296502;
        public static int vpn_service_connected = 2131296503;
        public static int vpn_service_connecting = 2131296504;
        public static int vpn_service_disconnect_requested = 2131296505;
        public static int vpn_service_engine_stopped = 2131296506;
        public static int vpn_service_engine_stopped_short = 2131296507;
        public static int vpn_service_permission_revoked = 2131296508;
        public static int vpn_service_stopped = 2131296509;

        public static int widget_button_turn_off = 2131296510;
        public static int widget_button_turn_on = 2131296511;
        public static int widget_status_connecting = 2131296512;
        public static int widget_status_off = 2131296513;
        public static int widget_status_on = 2131296514;
        public static int widget_status_open_app = 2131296515;
        public static int widget_status_payment_required = 2131296516;
        public static int widget_status_permission_required = 2131296517;
        public static int widget_title = 2131296518;
    }

    public static final class style {
        private style() {}

        public static int FendezaTheme = 2131361792;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131492864;
        public static int fendeza_widget_provider = 2131492865;
    }
}
