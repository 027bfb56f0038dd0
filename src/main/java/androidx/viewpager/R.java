package androidx.viewpager;

public final class R {
  private R() {}

  public static final class attr {
    public static int alpha = 0x7f04002e;

    public static int font = 0x7f04022d;

    public static int fontProviderAuthority = 0x7f04022f;

    public static int fontProviderCerts = 0x7f040230;

    public static int fontProviderFetchStrategy = 0x7f040232;

    public static int fontProviderFetchTimeout = 0x7f040233;

    public static int fontProviderPackage = 0x7f040234;

    public static int fontProviderQuery = 0x7f040235;

    public static int fontStyle = 0x7f040237;

    public static int fontVariationSettings = 0x7f040238;

    public static int fontWeight = 0x7f040239;

    public static int ttcIndex = 0x7f040511;

    private attr() {}
  }

  public static final class color {
    public static int notification_action_color_filter = 0x7f060340;

    public static int notification_icon_bg_color = 0x7f060341;

    public static int ripple_material_light = 0x7f060354;

    public static int secondary_text_default_material_light = 0x7f060357;

    private color() {}
  }

  public static final class dimen {
    public static int compat_button_inset_horizontal_material = 0x7f070081;

    public static int compat_button_inset_vertical_material = 0x7f070082;

    public static int compat_button_padding_horizontal_material = 0x7f070083;

    public static int compat_button_padding_vertical_material = 0x7f070084;

    public static int compat_control_corner_material = 0x7f070085;

    public static int compat_notification_large_icon_max_height = 0x7f070086;

    public static int compat_notification_large_icon_max_width = 0x7f070087;

    public static int notification_action_icon_size = 0x7f070360;

    public static int notification_action_text_size = 0x7f070361;

    public static int notification_big_circle_margin = 0x7f070362;

    public static int notification_content_margin_start = 0x7f070363;

    public static int notification_large_icon_height = 0x7f070364;

    public static int notification_large_icon_width = 0x7f070365;

    public static int notification_main_column_padding_top = 0x7f070366;

    public static int notification_media_narrow_margin = 0x7f070367;

    public static int notification_right_icon_size = 0x7f070368;

    public static int notification_right_side_padding_top = 0x7f070369;

    public static int notification_small_icon_background_padding = 0x7f07036a;

    public static int notification_small_icon_size_as_large = 0x7f07036b;

    public static int notification_subtext_size = 0x7f07036c;

    public static int notification_top_pad = 0x7f07036d;

    public static int notification_top_pad_large_text = 0x7f07036e;

    private dimen() {}
  }

  public static final class drawable {
    public static int notification_action_background = 0x7f080240;

    public static int notification_bg = 0x7f080241;

    public static int notification_bg_low = 0x7f080242;

    public static int notification_bg_low_normal = 0x7f080243;

    public static int notification_bg_low_pressed = 0x7f080244;

    public static int notification_bg_normal = 0x7f080245;

    public static int notification_bg_normal_pressed = 0x7f080246;

    public static int notification_icon_background = 0x7f080247;

    public static int notification_template_icon_bg = 0x7f080249;

    public static int notification_template_icon_low_bg = 0x7f08024a;

    public static int notification_tile_bg = 0x7f08024b;

    public static int notify_panel_notification_icon_bg = 0x7f08024c;

    private drawable() {}
  }

  public static final class id {
    public static int action_container = 0x7f090046;

    public static int action_divider = 0x7f090048;

    public static int action_image = 0x7f090049;

    public static int action_text = 0x7f09004f;

    public static int actions = 0x7f090051;

    public static int async = 0x7f09006a;

    public static int blocking = 0x7f090087;

    public static int chronometer = 0x7f0900cc;

    public static int forever = 0x7f09014d;

    public static int icon = 0x7f090170;

    public static int icon_group = 0x7f090171;

    public static int info = 0x7f090180;

    public static int italic = 0x7f090186;

    public static int line1 = 0x7f0901a0;

    public static int line3 = 0x7f0901a1;

    public static int normal = 0x7f090242;

    public static int notification_background = 0x7f090244;

    public static int notification_main_column = 0x7f090245;

    public static int notification_main_column_container = 0x7f090246;

    public static int right_icon = 0x7f090292;

    public static int right_side = 0x7f090293;

    public static int tag_transition_group = 0x7f0902f9;

    public static int tag_unhandled_key_event_manager = 0x7f0902fa;

    public static int tag_unhandled_key_listeners = 0x7f0902fb;

    public static int text = 0x7f0902fd;

    public static int text2 = 0x7f0902fe;

    public static int time = 0x7f090310;

    public static int title = 0x7f090311;

    private id() {}
  }

  public static final class integer {
    public static int status_bar_notification_info_maxnum = 0x7f0a004a;

    private integer() {}
  }

  public static final class layout {
    public static int notification_action = 0x7f0c00a8;

    public static int notification_action_tombstone = 0x7f0c00a9;

    public static int notification_template_custom_big = 0x7f0c00b0;

    public static int notification_template_icon_group = 0x7f0c00b1;

    public static int notification_template_part_chronometer = 0x7f0c00b5;

    public static int notification_template_part_time = 0x7f0c00b6;

    private layout() {}
  }

  public static final class string {
    public static int status_bar_notification_info_overflow = 0x7f120134;

    private string() {}
  }

  public static final class style {
    public static int TextAppearance_Compat_Notification = 0x7f1301d7;

    public static int TextAppearance_Compat_Notification_Info = 0x7f1301d8;

    public static int TextAppearance_Compat_Notification_Line2 = 0x7f1301da;

    public static int TextAppearance_Compat_Notification_Time = 0x7f1301dd;

    public static int TextAppearance_Compat_Notification_Title = 0x7f1301df;

    public static int Widget_Compat_NotificationActionContainer = 0x7f130358;

    public static int Widget_Compat_NotificationActionText = 0x7f130359;

    private style() {}
  }

  public static final class styleable {
    public static int[] ColorStateListItem = {
      0x010101a5,
      0x0101031f,
      0x01010647,
      0x7f04002e,
      0x7f0402a4
    };

    public static int ColorStateListItem_alpha = 3;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_color = 0;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_lStar = 4;

    public static int[] FontFamily = {
      0x7f04022f,
      0x7f040230,
      0x7f040231,
      0x7f040232,
      0x7f040233,
      0x7f040234,
      0x7f040235,
      0x7f040236
    };

    public static int[] FontFamilyFont = {
      0x01010532,
      0x01010533,
      0x0101053f,
      0x0101056f,
      0x01010570,
      0x7f04022d,
      0x7f040237,
      0x7f040238,
      0x7f040239,
      0x7f040511
    };

    public static int FontFamilyFont_android_font = 0;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int FontFamily_fontProviderAuthority = 0;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFallbackQuery = 2;

    public static int FontFamily_fontProviderFetchStrategy = 3;

    public static int FontFamily_fontProviderFetchTimeout = 4;

    public static int FontFamily_fontProviderPackage = 5;

    public static int FontFamily_fontProviderQuery = 6;

    public static int FontFamily_fontProviderSystemFontFamily = 7;

    public static int[] GradientColor = {
      0x0101019d,
      0x0101019e,
      0x010101a1,
      0x010101a2,
      0x010101a3,
      0x010101a4,
      0x01010201,
      0x0101020b,
      0x01010510,
      0x01010511,
      0x01010512,
      0x01010513
    };

    public static int[] GradientColorItem = {
      0x010101a5,
      0x01010514
    };

    public static int GradientColorItem_android_color = 0;

    public static int GradientColorItem_android_offset = 1;

    public static int GradientColor_android_centerColor = 7;

    public static int GradientColor_android_centerX = 3;

    public static int GradientColor_android_centerY = 4;

    public static int GradientColor_android_endColor = 1;

    public static int GradientColor_android_endX = 10;

    public static int GradientColor_android_endY = 11;

    public static int GradientColor_android_gradientRadius = 5;

    public static int GradientColor_android_startColor = 0;

    public static int GradientColor_android_startX = 8;

    public static int GradientColor_android_startY = 9;

    public static int GradientColor_android_tileMode = 6;

    public static int GradientColor_android_type = 2;

    private styleable() {}
  }
}
