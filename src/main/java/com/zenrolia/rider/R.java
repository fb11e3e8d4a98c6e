package com.zenrolia.rider;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060032;

    public static int iconBackground = 0x7f06007a;

    public static int notification_icon_color = 0x7f0603b6;

    public static int splashscreen_background = 0x7f0603c6;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_alarm_circle = 0x7f08007c;

    public static int bg_btn_accept = 0x7f08007d;

    public static int bg_btn_decline = 0x7f08007e;

    public static int bg_icon_circle = 0x7f08007f;

    public static int bg_info_box = 0x7f080080;

    public static int bg_notif_btn_accept = 0x7f080081;

    public static int bg_notif_btn_silence = 0x7f080082;

    public static int bg_notif_card = 0x7f080083;

    public static int bg_notif_price_pill = 0x7f080084;

    public static int bg_pill_channel = 0x7f080085;

    public static int bg_pill_channel_solid = 0x7f080086;

    public static int bg_pill_paid = 0x7f080087;

    public static int bg_ripple_circle = 0x7f080088;

    public static int bg_sheet_card = 0x7f080089;

    public static int ic_launcher_background = 0x7f08010f;

    public static int notification_icon = 0x7f0801ad;

    public static int offer_logo = 0x7f0801b4;

    public static int rn_edit_text_material = 0x7f0801b9;

    public static int splashscreen_logo = 0x7f0801bb;
  }

  public static final class id {
    private id() {}

    public static int btnAcceptWide = 0x7f0a0083;

    public static int btnNotifAccept = 0x7f0a0084;

    public static int btnNotifSilence = 0x7f0a0085;

    public static int btnSilenceCall = 0x7f0a0086;

    public static int flAlarmContainer = 0x7f0a0131;

    public static int flIconCircle = 0x7f0a0132;

    public static int itemsListContainer = 0x7f0a0165;

    public static int ivAlarmIcon = 0x7f0a0166;

    public static int llAmountBlock = 0x7f0a0176;

    public static int llInfoBox = 0x7f0a0177;

    public static int notifBrandDot = 0x7f0a01cb;

    public static int notifBrandText = 0x7f0a01cc;

    public static int notifIcon = 0x7f0a01cd;

    public static int notifPricePill = 0x7f0a01ce;

    public static int notifSubtitle = 0x7f0a01cf;

    public static int notifTitle = 0x7f0a01d0;

    public static int rootCall = 0x7f0a021a;

    public static int sheetCard = 0x7f0a0238;

    public static int tvAcceptBtnText = 0x7f0a029c;

    public static int tvAlarmTitle = 0x7f0a029d;

    public static int tvCardAmount = 0x7f0a029e;

    public static int tvCardOrderId = 0x7f0a029f;

    public static int tvCardTime = 0x7f0a02a0;

    public static int tvChannelPill = 0x7f0a02a1;

    public static int tvCustomerAddress = 0x7f0a02a2;

    public static int tvCustomerName = 0x7f0a02a3;

    public static int tvItemsSectionTitle = 0x7f0a02a4;

    public static int tvPaymentTag = 0x7f0a02a5;

    public static int tvRowName = 0x7f0a02a6;

    public static int tvRowQty = 0x7f0a02a7;

    public static int tvRowVariant = 0x7f0a02a8;

    public static int tvSilenceBtnText = 0x7f0a02a9;

    public static int vRippleRing = 0x7f0a02b0;

    public static int vRippleRing2 = 0x7f0a02b1;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0049;
  }

  public static final class layout {
    private layout() {}

    public static int activity_incoming_call = 0x7f0d001c;

    public static int item_call_order_row = 0x7f0d0043;

    public static int notification_heads_up_custom = 0x7f0d0083;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_foreground = 0x7f0f0001;

    public static int ic_launcher_round = 0x7f0f0002;
  }

  public static final class raw {
    private raw() {}

    public static int assets_new_order = 0x7f110000;

    public static int keep = 0x7f110002;

    public static int new_order = 0x7f110003;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f110004;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f110005;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f110006;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f110007;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f110008;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f110009;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f11000a;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f11000b;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f11000c;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f11000d;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f11000e;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f11000f;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f110010;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f110011;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f110012;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f110013;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f110014;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f110015;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f110016;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f12001d;

    public static int default_web_client_id = 0x7f12006b;

    public static int expo_runtime_version = 0x7f1200b4;

    public static int expo_splash_screen_resize_mode = 0x7f1200b5;

    public static int expo_system_ui_user_interface_style = 0x7f1200b6;

    public static int firebase_database_url = 0x7f1200c2;

    public static int gcm_defaultSenderId = 0x7f1200c3;

    public static int google_api_key = 0x7f1200c7;

    public static int google_app_id = 0x7f1200c8;

    public static int google_crash_reporting_api_key = 0x7f1200c9;

    public static int google_storage_bucket = 0x7f1200ca;

    public static int project_id = 0x7f120154;

    public static int react_native_dev_server_ip = 0x7f120156;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f13000d;

    public static int Theme_App_SplashScreen = 0x7f130286;
  }
}
