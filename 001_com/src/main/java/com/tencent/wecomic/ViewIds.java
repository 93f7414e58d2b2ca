/*
 * Holds 1327 named int constants in one final class with no methods, so callers read each value as
 * a static field by its name. The values run without gaps from 2131361792 to 2131363118, in the
 * same order as the character codes of the field names. A name's value is therefore 2131361792
 * plus its zero-based position in that order. Most fields get their value where they are declared,
 * while 72 are declared blank and are given theirs in the static initializer at the end, in the
 * same name order. Nothing changes after that one-time class initialization, so no call order
 * matters.
 */
package com.tencent.wecomic;

/**
 * Declares only static final int fields and no methods, so there is no per-instance state and
 * every read goes straight to a class field. Java field names are case-sensitive, so LEFT, Left
 * and left are three separate constants with three different values, and code must use the exact
 * spelling it means.
 */
public final class ViewIds {
  /**
   * Starts the run: the first name in character-code order takes 2131361792, and each later field
   * adds one. For example, BOTH is the third name, so it is 2131361792 + 2 = 2131361794. Names
   * with capital initials come first because 'A' to 'Z' have smaller codes than any lower-case
   * letter.
   */
  public static final int ALT = 2131361792;

  public static final int BLOCK = 2131361793;

  public static final int BOTH = 2131361794;

  /**
   * BOTTOM comes before BOTTOM_END and BOTTOM_START because a name that is a prefix of a longer
   * one sorts first. END comes before START because 'E' (69) is below 'S' (83), which gives
   * 2131361795, 2131361796 and 2131361797.
   */
  public static final int BOTTOM = 2131361795;

  public static final int BOTTOM_END = 2131361796;

  public static final int BOTTOM_START = 2131361797;

  /**
   * This name follows BOTTOM_START because its second character is a lower-case 'a' (97), larger
   * than the 'O' (79) in BOTTOM. The four mixed-case names with this prefix therefore take
   * 2131361798 to 2131361801.
   */
  public static final int BaseQuickAdapter_databinding_support = 2131361798;

  public static final int BaseQuickAdapter_dragging_support = 2131361799;

  public static final int BaseQuickAdapter_swiping_support = 2131361800;

  public static final int BaseQuickAdapter_viewholder_support = 2131361801;

  /**
   * Differs from BOTTOM (2131361795) and bottom (2131361921) only in letter case, yet holds its
   * own value 2131361802. Swapping one spelling for another silently changes the number a caller
   * gets.
   */
  public static final int Bottom = 2131361802;

  public static final int CTRL = 2131361803;

  /**
   * Center (2131361804) and center (2131361955) are separate fields. The capitalised form sorts
   * into the early block and the lower-case form into the main block, which is why they sit 151
   * apart.
   */
  public static final int Center = 2131361804;

  public static final int CropOverlayView = 2131361805;

  public static final int CropProgressBar = 2131361806;

  public static final int FUNCTION = 2131361807;

  public static final int FixedBehind = 2131361808;

  public static final int FixedFront = 2131361809;

  public static final int ImageView_image = 2131361810;

  /**
   * LEFT, Left and left resolve to 2131361811, 2131361812 and 2131362349. The first two are
   * adjacent because 'E' (69) sorts before 'e' (101) at the second character, while left waits for
   * the lower-case block.
   */
  public static final int LEFT = 2131361811;

  public static final int Left = 2131361812;

  public static final int META = 2131361813;

  public static final int MatchLayout = 2131361814;

  public static final int NONE = 2131361815;

  public static final int NORMAL = 2131361816;

  /**
   * RIGHT (2131361817), Right (2131361818) and right (2131362547) follow the same case split as
   * the LEFT group, so changing one never affects the others.
   */
  public static final int RIGHT = 2131361817;

  public static final int Right = 2131361818;

  public static final int SELECT = 2131361819;

  public static final int SHIFT = 2131361820;

  public static final int SYM = 2131361821;

  /**
   * Scale is 2131361822, while scale further down is 2131362584; only the case of the first
   * character separates them.
   */
  public static final int Scale = 2131361822;

  /**
   * TOP comes before TOP_END and TOP_START by the same prefix rule as BOTTOM, which gives
   * 2131361823 to 2131361825. Top (2131361827) and top (2131362686) are again distinct fields.
   */
  public static final int TOP = 2131361823;

  public static final int TOP_END = 2131361824;

  public static final int TOP_START = 2131361825;

  /**
   * Sorts after TOP_START because 'R' (82) exceeds 'O' (79) at the second character. It sorts
   * before Top, whose lower-case 'o' (111) is larger still.
   */
  public static final int TRIANGLE = 2131361826;

  public static final int Top = 2131361827;

  /**
   * Closes the capitalised block: its 37 fields span 2131361792 to 2131361828, and the next name,
   * which starts with a lower-case letter, takes 2131361829.
   */
  public static final int Translate = 2131361828;

  public static final int abl_lib_downloads = 2131361829;

  public static final int abl_lib_favorites = 2131361830;

  public static final int abl_lib_history = 2131361831;

  /**
   * Precedes the numbered group below because the first 14 characters match and, at the fifteenth,
   * 'a' (97) is smaller than the 'c' (99) that follows in the numbered names.
   */
  public static final int accessibility_action_clickable_span = 2131361832;

  /**
   * Opens 32 numbered fields, with suffixes 0 to 31, valued 2131361833 to 2131361864. They follow
   * text order, not numeric order: 0, 1, 10 to 19, 2, 20 to 29, 3, 30, 31, then 4 to 9. The suffix
   * therefore cannot be used to compute the value.
   */
  public static final int accessibility_custom_action_0 = 2131361833;

  public static final int accessibility_custom_action_1 = 2131361834;

  /**
   * Sits directly after suffix 1, at 2131361835, because the text "10" begins with "1" and is
   * longer. Suffix 2 arrives only after suffix 19.
   */
  public static final int accessibility_custom_action_10 = 2131361835;

  public static final int accessibility_custom_action_11 = 2131361836;

  public static final int accessibility_custom_action_12 = 2131361837;

  public static final int accessibility_custom_action_13 = 2131361838;

  public static final int accessibility_custom_action_14 = 2131361839;

  public static final int accessibility_custom_action_15 = 2131361840;

  public static final int accessibility_custom_action_16 = 2131361841;

  public static final int accessibility_custom_action_17 = 2131361842;

  public static final int accessibility_custom_action_18 = 2131361843;

  public static final int accessibility_custom_action_19 = 2131361844;

  /**
   * Value 2131361845 is the suffix-0 value plus 12, because ten entries (10 to 19) separate it
   * from suffix 1. Code that assumed value = base + suffix would compute 2131361835 here and land
   * on suffix 10 instead.
   */
  public static final int accessibility_custom_action_2 = 2131361845;

  public static final int accessibility_custom_action_20 = 2131361846;

  public static final int accessibility_custom_action_21 = 2131361847;

  public static final int accessibility_custom_action_22 = 2131361848;

  public static final int accessibility_custom_action_23 = 2131361849;

  public static final int accessibility_custom_action_24 = 2131361850;

  public static final int accessibility_custom_action_25 = 2131361851;

  public static final int accessibility_custom_action_26 = 2131361852;

  public static final int accessibility_custom_action_27 = 2131361853;

  public static final int accessibility_custom_action_28 = 2131361854;

  public static final int accessibility_custom_action_29 = 2131361855;

  /**
   * At 2131361856, eleven above suffix 2, because 20 to 29 come between 2 and 3.
   */
  public static final int accessibility_custom_action_3 = 2131361856;

  public static final int accessibility_custom_action_30 = 2131361857;

  /**
   * Suffixes 30 and 31 sit between 3 and 4, at 2131361857 and 2131361858. That leaves 4 to 9 for
   * the last six slots, 2131361859 to 2131361864.
   */
  public static final int accessibility_custom_action_31 = 2131361858;

  public static final int accessibility_custom_action_4 = 2131361859;

  public static final int accessibility_custom_action_5 = 2131361860;

  public static final int accessibility_custom_action_6 = 2131361861;

  public static final int accessibility_custom_action_7 = 2131361862;

  public static final int accessibility_custom_action_8 = 2131361863;

  public static final int accessibility_custom_action_9 = 2131361864;

  /**
   * Follows the 32-entry group because "accessibility" and "action0" part at the third character,
   * where 'c' (99) is below 't' (116). The action names run from 2131361865.
   */
  public static final int action0 = 2131361865;

  /**
   * Sorts after action0 because '0' (48) is below '_' (95), so it takes 2131361866; the longer
   * action_bar names then follow it by the prefix rule.
   */
  public static final int action_bar = 2131361866;

  public static final int action_bar_activity_content = 2131361867;

  public static final int action_bar_container = 2131361868;

  public static final int action_bar_root = 2131361869;

  public static final int action_bar_spinner = 2131361870;

  public static final int action_bar_subtitle = 2131361871;

  public static final int action_bar_title = 2131361872;

  public static final int action_container = 2131361873;

  public static final int action_context_bar = 2131361874;

  public static final int action_divider = 2131361875;

  public static final int action_image = 2131361876;

  public static final int action_menu_divider = 2131361877;

  public static final int action_menu_presenter = 2131361878;

  public static final int action_mode_bar = 2131361879;

  public static final int action_mode_bar_stub = 2131361880;

  public static final int action_mode_close_button = 2131361881;

  public static final int action_text = 2131361882;

  /**
   * Comes after every name beginning "action_" because 's' (115) exceeds '_' (95) at the seventh
   * character, so it takes 2131361883, one above the last of them.
   */
  public static final int actions = 2131361883;

  public static final int activity_chooser_view_content = 2131361884;

  public static final int ad_choices_container = 2131361885;

  public static final int ad_container = 2131361886;

  public static final int ad_lifecycle = 2131361887;

  public static final int ad_view = 2131361888;

  public static final int add = 2131361889;

  public static final int adjust_height = 2131361890;

  public static final int adjust_width = 2131361891;

  /**
   * Declared without a value; the static initializer gives it 2131361892, the gap between
   * adjust_width (2131361891) and alertTitle (2131361893). A blank final is not a constant
   * expression, so unlike its neighbours it cannot be a switch case label or an annotation element
   * value.
   */
  public static final int agree;

  public static final int alertTitle = 2131361893;

  public static final int all = 2131361894;

  public static final int always = 2131361895;

  public static final int app_back = 2131361896;

  public static final int app_nav_title = 2131361897;

  public static final int app_reserved_s_b = 2131361898;

  public static final int async = 2131361899;

  public static final int auto = 2131361900;

  public static final int auto_pay_comic_list = 2131361901;

  public static final int automatic = 2131361902;

  /**
   * avatar (2131361903) comes before avatar1 because it is a prefix of it. Digits sort below '_',
   * so the nine numbered fields from avatar1 to avatar3_frame (2131361904 to 2131361912) come
   * before avatar_container (2131361913).
   */
  public static final int avatar = 2131361903;

  /**
   * This field and the next eight numbered ones are blank finals, filled in the static initializer
   * in the same order with consecutive values. Reading one of them from another class first
   * triggers this class's initialization. A literal-valued field such as avatar does not, because
   * its value is copied into the reading class when that class is compiled.
   */
  public static final int avatar1;

  public static final int avatar1_container;

  public static final int avatar1_frame;

  public static final int avatar2;

  public static final int avatar2_container;

  public static final int avatar2_frame;

  /**
   * avatar3 is 2131361910. In each numbered trio the bare name comes first, then _container, then
   * _frame, because 'c' (99) sorts before 'f' (102).
   */
  public static final int avatar3;

  public static final int avatar3_container;

  public static final int avatar3_frame;

  public static final int avatar_container = 2131361913;

  public static final int avatar_frame = 2131361914;

  /**
   * Blank final that receives 2131361915, between avatar_frame (2131361914) and barrier
   * (2131361916). At the third character 'c' (99) is below 'r' (114), which places it ahead of
   * barrier.
   */
  public static final int backView;

  public static final int barrier = 2131361916;

  public static final int base_root = 2131361917;

  public static final int base_title = 2131361918;

  public static final int beginning = 2131361919;

  public static final int blocking = 2131361920;

  /**
   * Third spelling of the same letters: 2131361921 here, against 2131361795 for BOTTOM and
   * 2131361802 for Bottom.
   */
  public static final int bottom = 2131361921;

  public static final int bottom_add_to_library = 2131361922;

  public static final int bottom_info = 2131361923;

  public static final int bottom_info_bg = 2131361924;

  public static final int bottom_recommend = 2131361925;

  /**
   * Blank final given 2131361926. It follows bottom_recommend because 's' is above 'r', and
   * precedes bottom_skip because 'h' (104) is below 'k' (107).
   */
  public static final int bottom_shade;

  public static final int bottom_skip = 2131361927;

  public static final int box_count = 2131361928;

  public static final int browser_actions_header_text = 2131361929;

  public static final int browser_actions_menu_item_icon = 2131361930;

  public static final int browser_actions_menu_item_text = 2131361931;

  public static final int browser_actions_menu_items = 2131361932;

  public static final int browser_actions_menu_view = 2131361933;

  public static final int btn_close = 2131361934;

  public static final int btn_content_action = 2131361935;

  public static final int btn_main_tab_explore = 2131361936;

  public static final int btn_main_tab_home = 2131361937;

  public static final int btn_main_tab_library = 2131361938;

  public static final int btn_main_tab_me = 2131361939;

  public static final int btn_main_tab_middle = 2131361940;

  /**
   * btn_sort, btn_test_action and btn_to_feedback (2131361941 to 2131361943) are blank finals, yet
   * btn_to_login just after them carries the literal 2131361944. Whether a field is a compile-time
   * constant does not follow its name prefix and must be checked per field before use in a switch.
   */
  public static final int btn_sort;

  public static final int btn_test_action;

  public static final int btn_to_feedback;

  public static final int btn_to_login = 2131361944;

  public static final int btn_to_unlock = 2131361945;

  public static final int btn_yes = 2131361946;

  public static final int button = 2131361947;

  public static final int buttonPanel = 2131361948;

  public static final int cancel_action = 2131361949;

  public static final int cancel_button = 2131361950;

  public static final int category_name = 2131361951;

  public static final int cb_auto_purchase = 2131361952;

  public static final int cc1_layout = 2131361953;

  public static final int cdl_root = 2131361954;

  /**
   * center (2131361955) is distinct from Center (2131361804). centerCrop and centerInside follow
   * it by the prefix rule and come before center_horizontal, because 'C' and 'I' are below '_'.
   */
  public static final int center = 2131361955;

  public static final int centerCrop = 2131361956;

  public static final int centerInside = 2131361957;

  public static final int center_horizontal = 2131361958;

  public static final int center_vertical = 2131361959;

  public static final int chains = 2131361960;

  public static final int chapter_image = 2131361961;

  public static final int checkbox = 2131361962;

  public static final int checked = 2131361963;

  public static final int chip = 2131361964;

  public static final int chip_group = 2131361965;

  public static final int chronometer = 2131361966;

  public static final int civ_wc = 2131361967;

  /**
   * Opens the cl_ names, 73 fields running to 2131362040. They all precede clamp because '_' (95)
   * sorts below 'a' (97) at the third character.
   */
  public static final int cl_auto_pay_comic_layout = 2131361968;

  public static final int cl_bottom_layout = 2131361969;

  public static final int cl_buttons_layout = 2131361970;

  public static final int cl_check_in_guide_root = 2131361971;

  public static final int cl_coins_records_title = 2131361972;

  public static final int cl_coins_title_layout = 2131361973;

  public static final int cl_comic_desc_layout = 2131361974;

  public static final int cl_comic_details_cover_bottom_layout = 2131361975;

  public static final int cl_comic_layout = 2131361976;

  public static final int cl_comics_details_title_layout = 2131361977;

  public static final int cl_comment_layout = 2131361978;

  public static final int cl_comments_title = 2131361979;

  public static final int cl_content = 2131361980;

  public static final int cl_cp_parent = 2131361981;

  public static final int cl_daily_top_layout = 2131361982;

  public static final int cl_download_comics_item_layout = 2131361983;

  public static final int cl_download_title = 2131361984;

  public static final int cl_downloading_title = 2131361985;

  public static final int cl_end_actions_parent = 2131361986;

  public static final int cl_end_comments_empty_parent = 2131361987;

  public static final int cl_end_comments_frame = 2131361988;

  public static final int cl_end_comments_loading_parent = 2131361989;

  public static final int cl_end_comments_starter = 2131361990;

  public static final int cl_eu_select_birth_layout = 2131361991;

  public static final int cl_eu_select_region_layout = 2131361992;

  public static final int cl_feedback_pics_block = 2131361993;

  public static final int cl_freshness_layout = 2131361994;

  public static final int cl_genre_loading = 2131361995;

  public static final int cl_genre_title_layout = 2131361996;

  public static final int cl_genre_title_root = 2131361997;

  public static final int cl_home_leaderboard_layout = 2131361998;

  public static final int cl_host_comment_layout = 2131361999;

  public static final int cl_img_quality_layout = 2131362000;

  public static final int cl_inbox_layout = 2131362001;

  public static final int cl_inbox_title = 2131362002;

  public static final int cl_input_code_layout = 2131362003;

  public static final int cl_input_email_layout = 2131362004;

  public static final int cl_input_layout = 2131362005;

  public static final int cl_invite_content_layout = 2131362006;

  public static final int cl_invite_root = 2131362007;

  public static final int cl_item_read_history_layout = 2131362008;

  public static final int cl_leaderboard_root_layout = 2131362009;

  public static final int cl_lib_favorites_title = 2131362010;

  public static final int cl_loading_chapters = 2131362011;

  public static final int cl_login_entry_content = 2131362012;

  public static final int cl_nav_comics_details = 2131362013;

  public static final int cl_news_item_layout = 2131362014;

  public static final int cl_point_activity_h5_layout = 2131362015;

  public static final int cl_point_activity_rewarded_ad_layout = 2131362016;

  public static final int cl_points_records_title = 2131362017;

  public static final int cl_points_title_layout = 2131362018;

  public static final int cl_popular_comic_searches = 2131362019;

  public static final int cl_preview_bottom_bar = 2131362020;

  public static final int cl_preview_settings_layout = 2131362021;

  public static final int cl_products_layout = 2131362022;

  public static final int cl_purchase_chapter_layout = 2131362023;

  public static final int cl_purchase_chapter_root = 2131362024;

  public static final int cl_rank_item_layout = 2131362025;

  public static final int cl_read_history_title = 2131362026;

  public static final int cl_recent_searches_content_layout = 2131362027;

  public static final int cl_recent_searches_layout = 2131362028;

  public static final int cl_reply_layout = 2131362029;

  public static final int cl_resolution_level_layout = 2131362030;

  public static final int cl_search_bar_parent_expanded = 2131362031;

  public static final int cl_search_bar_parent_folded = 2131362032;

  public static final int cl_search_title = 2131362033;

  public static final int cl_set_password_layout = 2131362034;

  public static final int cl_sign_in_layout = 2131362035;

  public static final int cl_tab_layout = 2131362036;

  public static final int cl_transaction_item_layout = 2131362037;

  public static final int cl_unlock_chapters_close = 2131362038;

  public static final int cl_unlock_chapters_layout = 2131362039;

  public static final int cl_unlock_chapters_root = 2131362040;

  /**
   * clamp is the first name after the 73 cl_ entries, which span 2131361968 to 2131362040.
   */
  public static final int clamp = 2131362041;

  public static final int clear_text = 2131362042;

  public static final int clip_horizontal = 2131362043;

  public static final int clip_vertical = 2131362044;

  /**
   * coin (2131362045) and coin_info (2131362047) are blank finals with the literal coin_amount
   * (2131362046) between them. The prefix rule keeps coin first, then 'a' before 'i' orders the
   * other two.
   */
  public static final int coin;

  public static final int coin_amount = 2131362046;

  public static final int coin_info;

  /**
   * Sits at 2131362048. Its third letter 'l' (108) places it ahead of every name beginning "com",
   * which start at 2131362049.
   */
  public static final int collapseActionView = 2131362048;

  public static final int com_facebook_body_frame = 2131362049;

  public static final int com_facebook_button_xout = 2131362050;

  public static final int com_facebook_device_auth_instructions = 2131362051;

  public static final int com_facebook_fragment_container = 2131362052;

  public static final int com_facebook_login_fragment_progress_bar = 2131362053;

  public static final int com_facebook_smart_instructions_0 = 2131362054;

  public static final int com_facebook_smart_instructions_or = 2131362055;

  public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 2131362056;

  public static final int com_facebook_tooltip_bubble_view_text_body = 2131362057;

  public static final int com_facebook_tooltip_bubble_view_top_pointer = 2131362058;

  /**
   * Blank final 2131362059. comic_list (2131362060) is a literal, and comic_ranking and
   * comic_title go back to blank finals at 2131362061 and 2131362062, ordered i, l, r, t by the
   * letter after the underscore.
   */
  public static final int comic_info;

  public static final int comic_list = 2131362060;

  public static final int comic_ranking;

  public static final int comic_title;

  /**
   * Follows every comic_ name because 's' (115) beats '_' (95) at the sixth character.
   */
  public static final int comics_list = 2131362063;

  public static final int comics_preview_bottom_bar = 2131362064;

  public static final int comics_preview_title_bar = 2131362065;

  public static final int comment_input_layout = 2131362066;

  public static final int common_header_layout = 2131362067;

  public static final int confirm_button = 2131362068;

  public static final int confirmation_code = 2131362069;

  public static final int container = 2131362070;

  public static final int content = 2131362071;

  public static final int contentPanel = 2131362072;

  public static final int coordinator = 2131362073;

  /**
   * Blank final 2131362074, after coordinator (2131362073) because 'v' is above 'o', and before
   * cropImageView (2131362075) because 'o' is below 'r'.
   */
  public static final int cover;

  /**
   * Precedes crop_image_menu_crop, although both start with "crop", because 'I' (73) is below '_'
   * (95).
   */
  public static final int cropImageView = 2131362075;

  public static final int crop_image_menu_crop = 2131362076;

  public static final int crop_image_menu_flip = 2131362077;

  public static final int crop_image_menu_flip_horizontally = 2131362078;

  public static final int crop_image_menu_flip_vertically = 2131362079;

  public static final int crop_image_menu_rotate_left = 2131362080;

  public static final int crop_image_menu_rotate_right = 2131362081;

  public static final int custom = 2131362082;

  public static final int customPanel = 2131362083;

  public static final int cut = 2131362084;

  public static final int daily_comics_list = 2131362085;

  public static final int dark = 2131362086;

  public static final int data = 2131362087;

  public static final int dataBinding = 2131362088;

  public static final int date_picker_actions = 2131362089;

  public static final int decor_content_parent = 2131362090;

  public static final int default_activity_button = 2131362091;

  public static final int description = 2131362092;

  public static final int design_bottom_sheet = 2131362093;

  public static final int design_menu_item_action_area = 2131362094;

  public static final int design_menu_item_action_area_stub = 2131362095;

  public static final int design_menu_item_text = 2131362096;

  public static final int design_navigation_view = 2131362097;

  public static final int dialog_button = 2131362098;

  public static final int dialog_limit_activity_tip = 2131362099;

  public static final int dimensions = 2131362100;

  public static final int direct = 2131362101;

  public static final int disableHome = 2131362102;

  /**
   * Blank final 2131362103. disableHome (2131362102) precedes it because 'b' (98) is below 'g'
   * (103) at the fifth character. display_always (2131362104) follows it because 'a' is below 'p'
   * at the fourth.
   */
  public static final int disagree;

  public static final int display_always = 2131362104;

  /**
   * Blank final 2131362105, ahead of dl_comics_preview (2131362106) because 'i' (105) is below 'l'
   * (108) at the second character.
   */
  public static final int distance_previous_coins;

  public static final int dl_comics_preview = 2131362106;

  public static final int dlg_left_button = 2131362107;

  public static final int dlg_msg = 2131362108;

  public static final int dlg_right_button = 2131362109;

  public static final int dlg_sub_title = 2131362110;

  public static final int dlg_title = 2131362111;

  /**
   * Blank final 2131362112. dlg_title (2131362111) sorts before it because 'l' is below 'o', and
   * down (2131362113) after it because '_' (95) is below 'w' (119).
   */
  public static final int do_reward;

  public static final int down = 2131362113;

  public static final int download_list = 2131362114;

  public static final int downloading_list = 2131362115;

  public static final int dropdown_menu = 2131362116;

  public static final int edit_query = 2131362117;

  public static final int end = 2131362118;

  public static final int end_padder = 2131362119;

  public static final int enterAlways = 2131362120;

  public static final int enterAlwaysCollapsed = 2131362121;

  public static final int entry_container = 2131362122;

  public static final int error_retry = 2131362123;

  public static final int et_code = 2131362124;

  public static final int et_comics_preview_comment = 2131362125;

  public static final int et_comment = 2131362126;

  public static final int et_email = 2131362127;

  public static final int et_email_address = 2131362128;

  public static final int et_feedback_content = 2131362129;

  public static final int et_new_password = 2131362130;

  public static final int et_new_password_again = 2131362131;

  public static final int et_nickname = 2131362132;

  public static final int et_password = 2131362133;

  public static final int et_redeem_code = 2131362134;

  /**
   * Blank final 2131362135 between et_redeem_code and et_search_keyword. At the sixth character
   * 'w' (119) beats the 'd' (100) of redeem, and at the fourth 'r' is below 's'.
   */
  public static final int et_reward_amount;

  public static final int et_search_keyword = 2131362136;

  public static final int exitUntilCollapsed = 2131362137;

  public static final int expand_activities_button = 2131362138;

  public static final int expanded_menu = 2131362139;

  public static final int fab_expand_menu_button = 2131362140;

  public static final int fab_label = 2131362141;

  public static final int fade = 2131362142;

  public static final int favorite_list = 2131362143;

  public static final int fill = 2131362144;

  public static final int fill_horizontal = 2131362145;

  public static final int fill_vertical = 2131362146;

  public static final int filled = 2131362147;

  public static final int filter_chip = 2131362148;

  public static final int fitCenter = 2131362149;

  public static final int fitToContents = 2131362150;

  public static final int fixed = 2131362151;

  public static final int fl = 2131362152;

  public static final int fl_banner = 2131362153;

  public static final int fl_cover_layout = 2131362154;

  public static final int fl_daily_end_layout = 2131362155;

  public static final int fl_edit_opt_end = 2131362156;

  public static final int fl_edit_opt_start = 2131362157;

  public static final int fl_end_comments_error_parent = 2131362158;

  public static final int fl_genre_end_layout = 2131362159;

  public static final int fl_genre_error_parent = 2131362160;

  public static final int fl_genres_go_down = 2131362161;

  public static final int fl_home_end_layout = 2131362162;

  public static final int fl_lib_download_bottom_layout = 2131362163;

  public static final int fl_load_my_coins_layout = 2131362164;

  public static final int fl_notification_panel = 2131362165;

  public static final int fl_tab_coins = 2131362166;

  public static final int fl_tab_shells = 2131362167;

  public static final int forever = 2131362168;

  public static final int fragment_container_view_tag = 2131362169;

  public static final int ghost_view = 2131362170;

  public static final int ghost_view_holder = 2131362171;

  public static final int gl_middle = 2131362172;

  public static final int gl_top = 2131362173;

  public static final int glide_custom_view_target_tag = 2131362174;

  public static final int global_progress_bar = 2131362175;

  public static final int gone = 2131362176;

  public static final int group_divider = 2131362177;

  public static final int groups = 2131362178;

  public static final int hardware = 2131362179;

  public static final int header_loading = 2131362180;

  public static final int hideable = 2131362181;

  public static final int history_list = 2131362182;

  public static final int home = 2131362183;

  public static final int homeAsUp = 2131362184;

  public static final int home_page_banner = 2131362185;

  public static final int horizontal = 2131362186;

  public static final int hsv_label = 2131362187;

  /**
   * The ibldl_ names alternate between blank finals and literals. error_layout and
   * error_touch_retry_text (2131362188, 2131362189) are blank, list (2131362190) is literal,
   * loading_layout (2131362191) is blank, the two loading_ names after it are literal, and
   * no_data_layout (2131362194) is blank.
   */
  public static final int ibldl_error_layout;

  public static final int ibldl_error_touch_retry_text;

  public static final int ibldl_list = 2131362190;

  /**
   * Comes before loading_pb and loading_text because 'l' (108) is below 'p' (112) and 't' (116).
   */
  public static final int ibldl_loading_layout;

  public static final int ibldl_loading_pb = 2131362192;

  public static final int ibldl_loading_text = 2131362193;

  public static final int ibldl_no_data_layout;

  public static final int icon = 2131362195;

  public static final int icon_frame = 2131362196;

  public static final int icon_group = 2131362197;

  public static final int icon_only = 2131362198;

  /**
   * Text order governs these 30 numbered names: id0 is 2131362199 and id1 is 2131362200, then
   * id10, id11 and id12 come next. As a result id2 arrives only at 2131362204.
   */
  public static final int id0 = 2131362199;

  public static final int id1 = 2131362200;

  public static final int id10 = 2131362201;

  public static final int id11 = 2131362202;

  public static final int id12 = 2131362203;

  public static final int id2 = 2131362204;

  /**
   * From here the names step in trios per leading digit, 20 to 22, 30 to 32, up to 90 to 92. For a
   * leading digit d from 2 to 9, the id ending in d then 0 is 2131362205 + 3 × (d − 2); for
   * example, id50 is 2131362205 + 9 = 2131362214.
   */
  public static final int id20 = 2131362205;

  public static final int id21 = 2131362206;

  public static final int id22 = 2131362207;

  public static final int id30 = 2131362208;

  public static final int id31 = 2131362209;

  public static final int id32 = 2131362210;

  public static final int id40 = 2131362211;

  public static final int id41 = 2131362212;

  public static final int id42 = 2131362213;

  public static final int id50 = 2131362214;

  public static final int id51 = 2131362215;

  public static final int id52 = 2131362216;

  public static final int id60 = 2131362217;

  public static final int id61 = 2131362218;

  public static final int id62 = 2131362219;

  public static final int id70 = 2131362220;

  public static final int id71 = 2131362221;

  public static final int id72 = 2131362222;

  public static final int id80 = 2131362223;

  public static final int id81 = 2131362224;

  public static final int id82 = 2131362225;

  public static final int id90 = 2131362226;

  public static final int id91 = 2131362227;

  public static final int id92 = 2131362228;

  /**
   * Follows id92 because 'x' (120) is above every digit, so it takes 2131362229.
   */
  public static final int idxxxx = 2131362229;

  public static final int ifRoom = 2131362230;

  public static final int image = 2131362231;

  public static final int image_fiery_favorite = 2131362232;

  public static final int image_item_common_dialog = 2131362233;

  public static final int image_layout = 2131362234;

  public static final int image_no_more = 2131362235;

  public static final int image_star_dlg_common = 2131362236;

  public static final int image_view_icon_view = 2131362237;

  public static final int index = 2131362238;

  public static final int index2 = 2131362239;

  public static final int info = 2131362240;

  public static final int inline = 2131362241;

  public static final int invisible = 2131362242;

  public static final int ipi_module_banners = 2131362243;

  public static final int italic = 2131362244;

  public static final int item_description = 2131362245;

  public static final int item_image = 2131362246;

  public static final int item_recyclerview = 2131362247;

  public static final int item_title = 2131362248;

  public static final int item_touch_helper_previous_elevation = 2131362249;

  public static final int iv_add_to_fav = 2131362250;

  public static final int iv_app_icon = 2131362251;

  public static final int iv_appbar = 2131362252;

  public static final int iv_auto_paying_checker = 2131362253;

  public static final int iv_avatar = 2131362254;

  public static final int iv_avatar_container = 2131362255;

  public static final int iv_bottom_app_logo = 2131362256;

  public static final int iv_brightness_high = 2131362257;

  public static final int iv_brightness_low = 2131362258;

  public static final int iv_chapter_cover = 2131362259;

  public static final int iv_chapter_icon = 2131362260;

  public static final int iv_chapter_locked = 2131362261;

  public static final int iv_chapter_unlocked = 2131362262;

  public static final int iv_check_in_guide_me_page = 2131362263;

  public static final int iv_check_in_guide_shell_page = 2131362264;

  public static final int iv_check_in_notification = 2131362265;

  public static final int iv_check_in_notification2 = 2131362266;

  public static final int iv_checker = 2131362267;

  public static final int iv_clear_search_history = 2131362268;

  public static final int iv_close = 2131362269;

  public static final int iv_coins_cover = 2131362270;

  public static final int iv_coins_cover2 = 2131362271;

  public static final int iv_cover = 2131362272;

  public static final int iv_cover_unlocked = 2131362273;

  public static final int iv_detail_recomment_cover_image = 2131362274;

  public static final int iv_details_cover = 2131362275;

  public static final int iv_download_checker = 2131362276;

  public static final int iv_download_comic = 2131362277;

  public static final int iv_downloading_action = 2131362278;

  public static final int iv_downloading_checker = 2131362279;

  public static final int iv_first_purchase = 2131362280;

  public static final int iv_gender_boy_checker = 2131362281;

  public static final int iv_gender_girl_checker = 2131362282;

  public static final int iv_gender_secrecy_checker = 2131362283;

  public static final int iv_genre_selected_indicator = 2131362284;

  public static final int iv_home_shortcut1 = 2131362285;

  public static final int iv_home_shortcut2 = 2131362286;

  public static final int iv_home_shortcut3 = 2131362287;

  public static final int iv_icon = 2131362288;

  public static final int iv_language_checker = 2131362289;

  public static final int iv_lib_fav_checker = 2131362290;

  public static final int iv_library_tab_icon = 2131362291;

  public static final int iv_library_tab_selected_indicator = 2131362292;

  public static final int iv_lockable_cover_image = 2131362293;

  public static final int iv_lockable_cover_lock_image = 2131362294;

  public static final int iv_logo = 2131362295;

  public static final int iv_me_tab_msg_indicator = 2131362296;

  public static final int iv_nav_back = 2131362297;

  public static final int iv_nav_details = 2131362298;

  public static final int iv_nav_favorite = 2131362299;

  public static final int iv_nav_icon = 2131362300;

  public static final int iv_nav_like = 2131362301;

  public static final int iv_nav_next = 2131362302;

  public static final int iv_nav_prev = 2131362303;

  public static final int iv_nav_settings = 2131362304;

  public static final int iv_nav_share = 2131362305;

  public static final int iv_nav_show_list = 2131362306;

  public static final int iv_news_red_dot = 2131362307;

  public static final int iv_no_comment = 2131362308;

  public static final int iv_no_data = 2131362309;

  public static final int iv_notification_red_dot = 2131362310;

  public static final int iv_option_close = 2131362311;

  public static final int iv_options = 2131362312;

  public static final int iv_points_cover = 2131362313;

  public static final int iv_points_cover2 = 2131362314;

  public static final int iv_pp_close = 2131362315;

  public static final int iv_pp_image = 2131362316;

  public static final int iv_rank_tab_selected_indicator = 2131362317;

  public static final int iv_rate_close = 2131362318;

  public static final int iv_read_history_checker = 2131362319;

  public static final int iv_recent_search_delete = 2131362320;

  /**
   * Blank final 2131362321. It follows iv_recent_search_delete because 'f' (102) is above 'c' (99)
   * at the sixth character, and precedes iv_search because 'r' is below 's' at the fourth.
   */
  public static final int iv_refresh;

  public static final int iv_search = 2131362322;

  public static final int iv_search_animation_view = 2131362323;

  public static final int iv_search_delete_keyword = 2131362324;

  public static final int iv_search_expanded = 2131362325;

  public static final int iv_share_comic = 2131362326;

  public static final int iv_sort = 2131362327;

  public static final int iv_splash_app_logo = 2131362328;

  public static final int iv_splash_banner = 2131362329;

  public static final int iv_tab_expired = 2131362330;

  public static final int iv_tab_icon = 2131362331;

  public static final int iv_tab_news = 2131362332;

  public static final int iv_tab_notification = 2131362333;

  public static final int iv_tab_purchase = 2131362334;

  public static final int iv_tab_spent = 2131362335;

  public static final int iv_topic_icon = 2131362336;

  public static final int iv_unlocked = 2131362337;

  public static final int labeled = 2131362338;

  public static final int large = 2131362339;

  public static final int largeLabel = 2131362340;

  public static final int lav_drag = 2131362341;

  public static final int lav_go_down = 2131362342;

  public static final int lav_list_load_done = 2131362343;

  public static final int lav_list_loading = 2131362344;

  public static final int layout_ad = 2131362345;

  public static final int layout_detail_chapter_recommended = 2131362346;

  /**
   * Blank final 2131362347 between the literals layout_detail_chapter_recommended (2131362346) and
   * layout_tpview (2131362348). 'h' (104) is below 'o' (111), so the chapter name sorts first.
   */
  public static final int layout_detail_comment_recommended;

  public static final int layout_tpview = 2131362348;

  public static final int left = 2131362349;

  public static final int light = 2131362350;

  public static final int line1 = 2131362351;

  public static final int line3 = 2131362352;

  public static final int linear_layout = 2131362353;

  public static final int lip_image = 2131362354;

  public static final int lip_loading_bar = 2131362355;

  /**
   * Sorts before list_item (2131362357) because 'M' (77) is below '_' (95) at the fifth character.
   */
  public static final int listMode = 2131362356;

  public static final int list_item = 2131362357;

  public static final int ll = 2131362358;

  public static final int ll_comic_tab_layout = 2131362359;

  public static final int ll_comment_options_layout = 2131362360;

  public static final int ll_downloading_bottom_layout = 2131362361;

  public static final int ll_end_comments_parent = 2131362362;

  public static final int ll_input_comment_layout = 2131362363;

  public static final int ll_lib_edit_options_layout = 2131362364;

  public static final int ll_library_title_layout = 2131362365;

  public static final int ll_other_notifications_layout = 2131362366;

  public static final int ll_popular_keyword_searches = 2131362367;

  public static final int ll_popular_searches_layout = 2131362368;

  public static final int ll_rank_title_layout = 2131362369;

  public static final int ll_tags = 2131362370;

  public static final int ll_tap = 2131362371;

  public static final int load_more_load_complete_view = 2131362372;

  public static final int load_more_load_end_view = 2131362373;

  public static final int load_more_load_fail_view = 2131362374;

  public static final int load_more_loading_view = 2131362375;

  /**
   * loading_container (2131362376) is a blank final, loading_layout, loading_progress and
   * loading_text (2131362377 to 2131362379) are literals, and loading_view (2131362380) is blank
   * again. The order c, l, p, t, v after the underscore fixes their positions.
   */
  public static final int loading_container;

  public static final int loading_layout = 2131362377;

  public static final int loading_progress = 2131362378;

  public static final int loading_text = 2131362379;

  public static final int loading_view;

  public static final int login_bottom_layout = 2131362381;

  public static final int lottie_footer_view = 2131362382;

  public static final int lottie_layer_name = 2131362383;

  public static final int main_bottom_bar = 2131362384;

  public static final int main_frame_layout = 2131362385;

  public static final int main_notification_panel = 2131362386;

  public static final int main_root = 2131362387;

  public static final int masked = 2131362388;

  public static final int media_actions = 2131362389;

  public static final int message = 2131362390;

  public static final int messenger_send_button = 2131362391;

  public static final int middle = 2131362392;

  public static final int mini = 2131362393;

  public static final int mirror = 2131362394;

  public static final int month_grid = 2131362395;

  public static final int month_navigation_bar = 2131362396;

  public static final int month_navigation_fragment_toggle = 2131362397;

  public static final int month_navigation_next = 2131362398;

  public static final int month_navigation_previous = 2131362399;

  public static final int month_title = 2131362400;

  public static final int mopub_native_main_image = 2131362401;

  public static final int mtrl_calendar_day_selector_frame = 2131362402;

  public static final int mtrl_calendar_days_of_week = 2131362403;

  public static final int mtrl_calendar_frame = 2131362404;

  public static final int mtrl_calendar_main_pane = 2131362405;

  public static final int mtrl_calendar_months = 2131362406;

  public static final int mtrl_calendar_selection_frame = 2131362407;

  public static final int mtrl_calendar_text_input_frame = 2131362408;

  public static final int mtrl_calendar_year_selector_frame = 2131362409;

  public static final int mtrl_card_checked_layer_id = 2131362410;

  public static final int mtrl_child_content_container = 2131362411;

  public static final int mtrl_internal_children_alpha_tag = 2131362412;

  public static final int mtrl_picker_fullscreen = 2131362413;

  public static final int mtrl_picker_header = 2131362414;

  public static final int mtrl_picker_header_selection_text = 2131362415;

  public static final int mtrl_picker_header_title_and_selection = 2131362416;

  public static final int mtrl_picker_header_toggle = 2131362417;

  public static final int mtrl_picker_text_input_date = 2131362418;

  public static final int mtrl_picker_text_input_range_end = 2131362419;

  public static final int mtrl_picker_text_input_range_start = 2131362420;

  public static final int mtrl_picker_title_text = 2131362421;

  public static final int multiply = 2131362422;

  /**
   * Blank final 2131362423, between multiply (2131362422) and name_layout (2131362424), which it
   * precedes as its prefix.
   */
  public static final int name;

  public static final int name_layout = 2131362424;

  public static final int native_ad_call_to_action = 2131362425;

  public static final int native_ad_social_context = 2131362426;

  public static final int native_ad_sponsored_label = 2131362427;

  public static final int native_ad_title = 2131362428;

  public static final int native_cta = 2131362429;

  public static final int native_cta_btn = 2131362430;

  public static final int native_cta_text = 2131362431;

  public static final int native_icon_image = 2131362432;

  public static final int native_icon_view = 2131362433;

  public static final int native_main_image = 2131362434;

  public static final int native_media_layout = 2131362435;

  public static final int native_outer_view = 2131362436;

  public static final int native_privacy_information_icon_image = 2131362437;

  public static final int native_star = 2131362438;

  public static final int native_text = 2131362439;

  public static final int native_title = 2131362440;

  public static final int navigation_header_container = 2131362441;

  public static final int net_err_img = 2131362442;

  public static final int never = 2131362443;

  public static final int never_display = 2131362444;

  /**
   * The twelve fields from no1 to no3_name form a block of blank finals at 2131362445 to
   * 2131362456. In each digit group the bare name comes first, then _coin_info, _info and _name,
   * because 'c' (99) < 'i' (105) < 'n' (110). So no2 is no1 plus 4, which is 2131362449.
   */
  public static final int no1;

  public static final int no1_coin_info;

  public static final int no1_info;

  public static final int no1_name;

  public static final int no2;

  public static final int no2_coin_info;

  public static final int no2_info;

  public static final int no2_name;

  public static final int no3;

  public static final int no3_coin_info;

  public static final int no3_info;

  public static final int no3_name;

  /**
   * Sorts after no3_name because 'S' (83) is above '3' (51), yet before none and normal because a
   * capital 'S' is below any lower-case letter, which gives 2131362457.
   */
  public static final int noScroll = 2131362457;

  /**
   * none (2131362458) and NONE (2131361815) are distinct fields, as are normal (2131362459) and
   * NORMAL (2131361816).
   */
  public static final int none = 2131362458;

  public static final int normal = 2131362459;

  public static final int notification_background = 2131362460;

  public static final int notification_main_column = 2131362461;

  public static final int notification_main_column_container = 2131362462;

  /**
   * Blank final 2131362463, placed after notification_main_column_container (2131362462) because
   * 's' (115) exceeds 'o' (111) at the second character.
   */
  public static final int nsv_root_layout;

  public static final int off = 2131362464;

  public static final int on = 2131362465;

  public static final int onAttachStateChangeListener = 2131362466;

  public static final int onDateChanged = 2131362467;

  public static final int onTouch = 2131362468;

  public static final int open_graph = 2131362469;

  public static final int other = 2131362470;

  public static final int outline = 2131362471;

  public static final int oval = 2131362472;

  public static final int p2r_indicating_layout = 2131362473;

  public static final int packed = 2131362474;

  public static final int page = 2131362475;

  public static final int parallax = 2131362476;

  public static final int parent = 2131362477;

  public static final int parentPanel = 2131362478;

  public static final int parent_matrix = 2131362479;

  public static final int password_toggle = 2131362480;

  public static final int pb_ad_loading = 2131362481;

  public static final int pb_auto_paging_loading = 2131362482;

  public static final int pb_chapter_loading = 2131362483;

  public static final int pb_common_loading = 2131362484;

  public static final int pb_content_progress = 2131362485;

  public static final int pb_disk_space = 2131362486;

  public static final int pb_downloading = 2131362487;

  public static final int pb_fav_paging = 2131362488;

  public static final int pb_home_loading = 2131362489;

  public static final int pb_list_loading = 2131362490;

  public static final int pb_load_my_coins = 2131362491;

  public static final int pb_loading = 2131362492;

  public static final int pb_loading_web = 2131362493;

  public static final int pb_upgrading_data = 2131362494;

  public static final int peekHeight = 2131362495;

  public static final int percent = 2131362496;

  public static final int pin = 2131362497;

  public static final int piv_preview_image = 2131362498;

  public static final int place_holder = 2131362499;

  public static final int policy_agree_view = 2131362500;

  public static final int policy_content_view = 2131362501;

  public static final int policy_loading_view = 2131362502;

  public static final int policy_reject_view = 2131362503;

  public static final int policy_webview_area = 2131362504;

  public static final int preview_content_root = 2131362505;

  public static final int preview_nav_root = 2131362506;

  public static final int product_list = 2131362507;

  public static final int progressBar = 2131362508;

  public static final int progress_bar = 2131362509;

  public static final int progress_circular = 2131362510;

  public static final int progress_frame = 2131362511;

  public static final int progress_horizontal = 2131362512;

  public static final int radio = 2131362513;

  public static final int radio_quality_high = 2131362514;

  public static final int radio_quality_low = 2131362515;

  public static final int radio_res_high = 2131362516;

  public static final int radio_res_low = 2131362517;

  public static final int rank = 2131362518;

  public static final int rank_num = 2131362519;

  /**
   * Blank final 2131362520. rank_num (2131362519) comes first because, after the shared "rank",
   * '_' (95) is below 'i' (105). rectangle (2131362521) follows because 'e' is above 'a' at the
   * second character.
   */
  public static final int ranking_num;

  public static final int rectangle = 2131362521;

  public static final int recycler_view = 2131362522;

  public static final int recyclerview = 2131362523;

  public static final int refresh_header = 2131362524;

  /**
   * Blank final 2131362525, between the literal refresh_header (2131362524) and the next literal
   * at 2131362526.
   */
  public static final int refresh_layout;

  public static final int refresh_lottie_footer = 2131362526;

  public static final int rel_dlg_common = 2131362527;

  public static final int rel_title_background_dlg_common = 2131362528;

  public static final int rel_title_dlg_common = 2131362529;

  public static final int relay_full_coommondialog = 2131362530;

  public static final int relogin_cancel = 2131362531;

  public static final int relogin_ok = 2131362532;

  public static final int relogin_tips = 2131362533;

  public static final int repeat = 2131362534;

  public static final int reply_list = 2131362535;

  public static final int resource = 2131362536;

  public static final int restart = 2131362537;

  public static final int reverse = 2131362538;

  /**
   * Blank final 2131362539. The literal reward_coins (2131362540) follows because 'l' (108) is
   * below 'o' (111). The four names from reward_entry_root to reward_ranking_list (2131362541 to
   * 2131362544) go back to blank finals.
   */
  public static final int reward_close;

  public static final int reward_coins = 2131362540;

  public static final int reward_entry_root;

  public static final int reward_list;

  /**
   * Precedes reward_ranking_list as its prefix, so the two take 2131362543 and 2131362544.
   */
  public static final int reward_ranking;

  public static final int reward_ranking_list;

  public static final int rg_quality_level = 2131362545;

  public static final int rg_res_level = 2131362546;

  public static final int right = 2131362547;

  public static final int right_icon = 2131362548;

  public static final int right_side = 2131362549;

  /**
   * Blank final 2131362550, whose longer sibling riv_icon_container (2131362551) is a literal;
   * only the shorter name needs the static initializer.
   */
  public static final int riv_icon;

  public static final int riv_icon_container = 2131362551;

  public static final int riv_msg_banner = 2131362552;

  public static final int riv_user_avatar = 2131362553;

  public static final int riv_user_avatar_container = 2131362554;

  public static final int rl_branch_item_root = 2131362555;

  public static final int root = 2131362556;

  public static final int root_layout = 2131362557;

  public static final int rounded = 2131362558;

  public static final int rtv_msg_tip = 2131362559;

  public static final int rv_activities = 2131362560;

  public static final int rv_chapter_list = 2131362561;

  public static final int rv_comment_list = 2131362562;

  public static final int rv_detail_chapter_list = 2131362563;

  /**
   * Blank final 2131362564 between two literals. rv_detail_chapter_list (2131362563) sorts first
   * on 'h' against 'o', and rv_detail_might_like_list (2131362565) comes after on 'c' against 'm'.
   */
  public static final int rv_detail_comment_list;

  public static final int rv_detail_might_like_list = 2131362565;

  public static final int rv_episode_list = 2131362566;

  public static final int rv_genre_list = 2131362567;

  public static final int rv_home_histories = 2131362568;

  public static final int rv_images_list = 2131362569;

  public static final int rv_languages = 2131362570;

  public static final int rv_me_nav_list = 2131362571;

  public static final int rv_modules = 2131362572;

  public static final int rv_popular_comic_list = 2131362573;

  /**
   * Blank final 2131362574. rv_recent_search_list (2131362575) follows because 'a' is below 'e' at
   * the fifth character.
   */
  public static final int rv_rank_list;

  public static final int rv_recent_search_list = 2131362575;

  public static final int rv_selector = 2131362576;

  /**
   * Blank final 2131362577 between the literals rv_selector (2131362576) and rv_topics
   * (2131362578).
   */
  public static final int rv_test_list;

  public static final int rv_topics = 2131362578;

  public static final int s_gap = 2131362579;

  public static final int s_horizontal = 2131362580;

  public static final int save_non_transition_alpha = 2131362581;

  public static final int save_overlay_view = 2131362582;

  public static final int sb_brightness = 2131362583;

  /**
   * Not the same field as Scale (2131361822); the two names differ only in the case of the first
   * letter.
   */
  public static final int scale = 2131362584;

  public static final int screen = 2131362585;

  public static final int scroll = 2131362586;

  public static final int scrollIndicatorDown = 2131362587;

  public static final int scrollIndicatorUp = 2131362588;

  /**
   * scrollIndicatorDown, scrollIndicatorUp and scrollView (2131362587 to 2131362589) all precede
   * scrollable (2131362590) because capital letters sort before 'a'.
   */
  public static final int scrollView = 2131362589;

  public static final int scrollable = 2131362590;

  public static final int search_badge = 2131362591;

  public static final int search_bar = 2131362592;

  public static final int search_button = 2131362593;

  public static final int search_close_btn = 2131362594;

  public static final int search_edit_frame = 2131362595;

  public static final int search_go_btn = 2131362596;

  public static final int search_mag_icon = 2131362597;

  public static final int search_plate = 2131362598;

  public static final int search_result_list = 2131362599;

  public static final int search_src_text = 2131362600;

  public static final int search_voice_btn = 2131362601;

  public static final int seekbar = 2131362602;

  public static final int seekbar_value = 2131362603;

  public static final int select_all = 2131362604;

  public static final int select_dialog_listview = 2131362605;

  public static final int selected = 2131362606;

  /**
   * Blank final 2131362607. selected (2131362606) sorts before it on 'e' against 'h', and shortcut
   * (2131362608) after it on 'a' against 'o'.
   */
  public static final int shade;

  public static final int shortcut = 2131362608;

  public static final int showCustom = 2131362609;

  public static final int showHome = 2131362610;

  public static final int showTitle = 2131362611;

  public static final int skipCollapsed = 2131362612;

  public static final int slide = 2131362613;

  public static final int small = 2131362614;

  public static final int smallLabel = 2131362615;

  public static final int snackbar_action = 2131362616;

  public static final int snackbar_text = 2131362617;

  public static final int snap = 2131362618;

  public static final int snapMargins = 2131362619;

  public static final int software = 2131362620;

  public static final int space = 2131362621;

  public static final int spacer = 2131362622;

  public static final int special_effects_controller_view_tag = 2131362623;

  public static final int spinner = 2131362624;

  public static final int split_action_bar = 2131362625;

  public static final int spread = 2131362626;

  public static final int spread_inside = 2131362627;

  public static final int src_atop = 2131362628;

  public static final int src_in = 2131362629;

  public static final int src_over = 2131362630;

  public static final int srl_classics_arrow = 2131362631;

  public static final int srl_classics_progress = 2131362632;

  public static final int srl_classics_title = 2131362633;

  public static final int srl_tag = 2131362634;

  public static final int ss_brightness_follow_system = 2131362635;

  public static final int ss_close_comment_block = 2131362636;

  public static final int ss_dl_notification = 2131362637;

  public static final int ss_push_notification = 2131362638;

  public static final int ss_read_notification = 2131362639;

  public static final int standard = 2131362640;

  public static final int star_container = 2131362641;

  public static final int star_score = 2131362642;

  public static final int start = 2131362643;

  public static final int status_bar_latest_event_content = 2131362644;

  public static final int stretch = 2131362645;

  public static final int submenuarrow = 2131362646;

  public static final int submit_area = 2131362647;

  public static final int switchWidget = 2131362648;

  public static final int tabMode = 2131362649;

  /**
   * Blank final 2131362650 between tabMode (2131362649) and tag_accessibility_actions
   * (2131362651). 'M' (77) is below '_' (95), and 'b' is below 'g'.
   */
  public static final int tab_layout;

  public static final int tag_accessibility_actions = 2131362651;

  public static final int tag_accessibility_clickable_spans = 2131362652;

  public static final int tag_accessibility_heading = 2131362653;

  public static final int tag_accessibility_pane_title = 2131362654;

  public static final int tag_screen_reader_focusable = 2131362655;

  public static final int tag_state_description = 2131362656;

  public static final int tag_transition_group = 2131362657;

  public static final int tag_unhandled_key_event_manager = 2131362658;

  public static final int tag_unhandled_key_listeners = 2131362659;

  public static final int test_checkbox_android_button_tint = 2131362660;

  public static final int test_checkbox_app_button_tint = 2131362661;

  public static final int test_item_view = 2131362662;

  public static final int text = 2131362663;

  public static final int text2 = 2131362664;

  public static final int textEnd = 2131362665;

  public static final int textSpacerNoButtons = 2131362666;

  public static final int textSpacerNoTitle = 2131362667;

  public static final int textStart = 2131362668;

  public static final int textWatcher = 2131362669;

  public static final int text_input_end_icon = 2131362670;

  public static final int text_input_start_icon = 2131362671;

  public static final int textinput_counter = 2131362672;

  public static final int textinput_error = 2131362673;

  public static final int textinput_helper_text = 2131362674;

  public static final int time = 2131362675;

  /**
   * Blank final 2131362676, directly ahead of the literal tips (2131362677), of which it is the
   * prefix.
   */
  public static final int tip;

  public static final int tips = 2131362677;

  public static final int title = 2131362678;

  public static final int titleDividerNoCustom = 2131362679;

  /**
   * Blank final 2131362680. titleDividerNoCustom (2131362679) precedes it because 'D' (68) is
   * below '_', and title_template (2131362681) follows because 'b' is below 't'.
   */
  public static final int title_bar;

  public static final int title_template = 2131362681;

  public static final int tiv_main_notification_img = 2131362682;

  public static final int toolbar_back = 2131362683;

  public static final int toolbar_layout = 2131362684;

  public static final int toolbar_title = 2131362685;

  public static final int top = 2131362686;

  /**
   * top, top3, topPanel and top_button take 2131362686 to 2131362689 in that order, because '3'
   * (51) < 'P' (80) < '_' (95) at the fourth character.
   */
  public static final int top3 = 2131362687;

  public static final int topPanel = 2131362688;

  /**
   * Blank final 2131362689, after the literal topPanel and before the literal top_checkbox
   * (2131362690), where 'b' precedes 'c'.
   */
  public static final int top_button;

  public static final int top_checkbox = 2131362690;

  public static final int top_tag = 2131362691;

  /**
   * Blank final 2131362692, after top_tag (2131362691) because 't' (116) exceeds 'p' (112) at the
   * third character.
   */
  public static final int total_reward_coins;

  public static final int touch_outside = 2131362693;

  public static final int tp_splash_container_id = 2131362694;

  public static final int tp_tx_appname = 2131362695;

  public static final int transition_current_scene = 2131362696;

  public static final int transition_layout_save = 2131362697;

  public static final int transition_position = 2131362698;

  public static final int transition_scene_layoutid_cache = 2131362699;

  public static final int transition_transform = 2131362700;

  /**
   * triangle (2131362701) and TRIANGLE (2131361826) are separate fields, so comparing one value
   * with the other gives false.
   */
  public static final int triangle = 2131362701;

  /**
   * Opens the largest prefix group, which runs to tv_watch_rewarded_ad at 2131363016: 2131363016 −
   * 2131362702 + 1 = 315 fields.
   */
  public static final int tv_about_us = 2131362702;

  public static final int tv_account_name = 2131362703;

  public static final int tv_account_security = 2131362704;

  public static final int tv_action = 2131362705;

  public static final int tv_action_for_left_text = 2131362706;

  public static final int tv_ad_count = 2131362707;

  public static final int tv_add_sign = 2131362708;

  public static final int tv_add_to_fav = 2131362709;

  public static final int tv_agree = 2131362710;

  public static final int tv_all_collections_dlg_common = 2131362711;

  public static final int tv_already_have_an_account = 2131362712;

  public static final int tv_app_build_time = 2131362713;

  public static final int tv_app_debug = 2131362714;

  public static final int tv_app_environment = 2131362715;

  public static final int tv_app_name = 2131362716;

  public static final int tv_app_pkg_name = 2131362717;

  public static final int tv_app_version = 2131362718;

  public static final int tv_artist = 2131362719;

  public static final int tv_author = 2131362720;

  public static final int tv_auto_pay_remove = 2131362721;

  public static final int tv_auto_paying = 2131362722;

  public static final int tv_auto_paying_desc = 2131362723;

  public static final int tv_auto_paying_label = 2131362724;

  public static final int tv_auto_unlocking = 2131362725;

  public static final int tv_available_space = 2131362726;

  public static final int tv_back_to_top = 2131362727;

  public static final int tv_birthday = 2131362728;

  public static final int tv_bottom_end = 2131362729;

  public static final int tv_bottom_start = 2131362730;

  public static final int tv_cancel = 2131362731;

  public static final int tv_change_avatar = 2131362732;

  public static final int tv_change_email = 2131362733;

  public static final int tv_change_password = 2131362734;

  public static final int tv_chapter_empty = 2131362735;

  public static final int tv_chapter_end_favorite = 2131362736;

  public static final int tv_chapter_end_liked = 2131362737;

  public static final int tv_chapter_end_reward = 2131362738;

  public static final int tv_chapter_end_share = 2131362739;

  public static final int tv_chapter_loading_text = 2131362740;

  public static final int tv_chapter_name = 2131362741;

  public static final int tv_chapter_other_info = 2131362742;

  public static final int tv_chapter_retry = 2131362743;

  public static final int tv_chapter_title = 2131362744;

  public static final int tv_chapter_to_unlock = 2131362745;

  public static final int tv_chapter_update_info = 2131362746;

  public static final int tv_chapters_to_unlock = 2131362747;

  public static final int tv_check_in = 2131362748;

  public static final int tv_check_in_guide_ok = 2131362749;

  public static final int tv_chp_info = 2131362750;

  public static final int tv_coins_count = 2131362751;

  public static final int tv_coins_feedback = 2131362752;

  public static final int tv_coins_get = 2131362753;

  public static final int tv_coins_label = 2131362754;

  public static final int tv_coins_notification = 2131362755;

  public static final int tv_coins_records = 2131362756;

  public static final int tv_coins_tips = 2131362757;

  public static final int tv_coins_tips_title = 2131362758;

  public static final int tv_coins_to_pay = 2131362759;

  public static final int tv_comic_details_notification = 2131362760;

  public static final int tv_comics_preview_comments_count = 2131362761;

  public static final int tv_comics_preview_submit_comment = 2131362762;

  public static final int tv_comics_title = 2131362763;

  public static final int tv_comment = 2131362764;

  public static final int tv_comment_count = 2131362765;

  public static final int tv_comment_send = 2131362766;

  public static final int tv_comments_hottest = 2131362767;

  public static final int tv_comments_preview = 2131362768;

  public static final int tv_comments_updated = 2131362769;

  public static final int tv_common_error_retry = 2131362770;

  /**
   * Blank final 2131362771 and the prefix of the literal tv_confirm_change (2131362772) that
   * follows it.
   */
  public static final int tv_confirm;

  public static final int tv_confirm_change = 2131362772;

  public static final int tv_content = 2131362773;

  public static final int tv_content_action = 2131362774;

  public static final int tv_content_download_status_desc = 2131362775;

  public static final int tv_continue = 2131362776;

  public static final int tv_copyright_tips = 2131362777;

  public static final int tv_cover_extra_other = 2131362778;

  public static final int tv_cover_fast_pass = 2131362779;

  public static final int tv_crop_image_done = 2131362780;

  public static final int tv_delete = 2131362781;

  public static final int tv_delete_account = 2131362782;

  public static final int tv_desc = 2131362783;

  public static final int tv_desc_action = 2131362784;

  /**
   * Blank final 2131362785. It sorts ahead of the names beginning tv_detail_charpter (2131362786
   * to 2131362790) because 'p' (112) is below 'r' (114) at the fourteenth character.
   */
  public static final int tv_detail_chapter_tip;

  public static final int tv_detail_charpter_item_chapter_title = 2131362786;

  public static final int tv_detail_charpter_item_comment_count = 2131362787;

  public static final int tv_detail_charpter_item_like_count = 2131362788;

  public static final int tv_detail_charpter_item_pushi_time = 2131362789;

  public static final int tv_detail_charpter_see_all = 2131362790;

  /**
   * Blank final 2131362791, after tv_detail_charpter_see_all because 'o' (111) beats 'h' (104) at
   * the twelfth character.
   */
  public static final int tv_detail_comment_see_all;

  public static final int tv_detail_recommend_extra_other = 2131362792;

  public static final int tv_detail_recomment_comic_authors = 2131362793;

  public static final int tv_detail_recomment_comic_name = 2131362794;

  public static final int tv_detail_recomment_new_up = 2131362795;

  public static final int tv_develop_and_debug = 2131362796;

  public static final int tv_disagree = 2131362797;

  public static final int tv_disk_cache_size = 2131362798;

  public static final int tv_disk_size = 2131362799;

  public static final int tv_do_with_selected_chapters = 2131362800;

  public static final int tv_download_count = 2131362801;

  public static final int tv_download_info = 2131362802;

  public static final int tv_download_status = 2131362803;

  public static final int tv_downloading_chapter_number = 2131362804;

  public static final int tv_downloading_text = 2131362805;

  public static final int tv_episode_count = 2131362806;

  public static final int tv_episode_number = 2131362807;

  public static final int tv_exp_time = 2131362808;

  public static final int tv_extra = 2131362809;

  public static final int tv_extra_new_or_update = 2131362810;

  public static final int tv_extra_other = 2131362811;

  public static final int tv_facebook_name = 2131362812;

  public static final int tv_fast_pass = 2131362813;

  public static final int tv_favorite_count = 2131362814;

  public static final int tv_favorite_state = 2131362815;

  public static final int tv_favorite_state_container = 2131362816;

  public static final int tv_first_reply = 2131362817;

  public static final int tv_forget_password = 2131362818;

  public static final int tv_freshness = 2131362819;

  public static final int tv_gender = 2131362820;

  public static final int tv_gender_boy = 2131362821;

  public static final int tv_gender_girl = 2131362822;

  public static final int tv_gender_secret = 2131362823;

  public static final int tv_gender_title = 2131362824;

  public static final int tv_general = 2131362825;

  public static final int tv_genre_name = 2131362826;

  public static final int tv_given_info_coins = 2131362827;

  public static final int tv_given_info_shells_container = 2131362828;

  public static final int tv_given_sign = 2131362829;

  public static final int tv_go = 2131362830;

  public static final int tv_history_info = 2131362831;

  public static final int tv_home_daily = 2131362832;

  public static final int tv_home_error_retry = 2131362833;

  public static final int tv_home_module_action = 2131362834;

  public static final int tv_home_module_title = 2131362835;

  public static final int tv_id = 2131362836;

  public static final int tv_image_retry = 2131362837;

  public static final int tv_img_quality = 2131362838;

  public static final int tv_inbox_news = 2131362839;

  public static final int tv_inbox_notification = 2131362840;

  public static final int tv_input_puppet_preview = 2131362841;

  public static final int tv_invite_copy = 2131362842;

  public static final int tv_invite_email = 2131362843;

  public static final int tv_invite_facebook = 2131362844;

  public static final int tv_invite_sms = 2131362845;

  public static final int tv_item_title_common_dialog = 2131362846;

  public static final int tv_label_birthday = 2131362847;

  public static final int tv_label_brightness_follow_system = 2131362848;

  public static final int tv_label_choose_quality = 2131362849;

  public static final int tv_label_choose_resolution_level = 2131362850;

  public static final int tv_label_clear_cache = 2131362851;

  public static final int tv_label_close_comment = 2131362852;

  public static final int tv_label_code = 2131362853;

  public static final int tv_label_coins = 2131362854;

  public static final int tv_label_daily = 2131362855;

  public static final int tv_label_download = 2131362856;

  public static final int tv_label_email_address = 2131362857;

  public static final int tv_label_gender = 2131362858;

  public static final int tv_label_id = 2131362859;

  public static final int tv_label_language = 2131362860;

  public static final int tv_label_new_password = 2131362861;

  public static final int tv_label_nickname = 2131362862;

  public static final int tv_label_password = 2131362863;

  public static final int tv_label_points = 2131362864;

  public static final int tv_label_popular_comic_searches = 2131362865;

  public static final int tv_label_popular_searches = 2131362866;

  public static final int tv_label_push_notification_switch = 2131362867;

  public static final int tv_label_recent_searches = 2131362868;

  public static final int tv_label_select_birthday = 2131362869;

  public static final int tv_label_select_region = 2131362870;

  public static final int tv_label_send_verification_code_tips = 2131362871;

  public static final int tv_label_test = 2131362872;

  public static final int tv_label_tips_of_redeem = 2131362873;

  public static final int tv_label_username = 2131362874;

  public static final int tv_language = 2131362875;

  public static final int tv_last_login = 2131362876;

  public static final int tv_later_dlg_common = 2131362877;

  public static final int tv_leaderboard_title = 2131362878;

  public static final int tv_lib_favorites_count = 2131362879;

  public static final int tv_library_tab_title = 2131362880;

  public static final int tv_like_status = 2131362881;

  public static final int tv_limited_purchase_sign = 2131362882;

  public static final int tv_list_loading_text = 2131362883;

  public static final int tv_load_state = 2131362884;

  public static final int tv_loading = 2131362885;

  public static final int tv_login_agreement_tips = 2131362886;

  public static final int tv_login_email = 2131362887;

  public static final int tv_login_facebook = 2131362888;

  public static final int tv_login_google = 2131362889;

  public static final int tv_login_tips = 2131362890;

  public static final int tv_login_with_account = 2131362891;

  public static final int tv_logout = 2131362892;

  public static final int tv_manage = 2131362893;

  public static final int tv_me_activity = 2131362894;

  public static final int tv_me_coins = 2131362895;

  public static final int tv_me_points = 2131362896;

  public static final int tv_more_comments = 2131362897;

  public static final int tv_more_replies = 2131362898;

  public static final int tv_msg = 2131362899;

  public static final int tv_msg2 = 2131362900;

  public static final int tv_msg_content = 2131362901;

  public static final int tv_msg_time = 2131362902;

  public static final int tv_msg_title = 2131362903;

  public static final int tv_my_coins_count = 2131362904;

  public static final int tv_my_package = 2131362905;

  public static final int tv_name = 2131362906;

  public static final int tv_nav_item = 2131362907;

  public static final int tv_nav_title = 2131362908;

  public static final int tv_news_content = 2131362909;

  public static final int tv_news_title = 2131362910;

  public static final int tv_next = 2131362911;

  public static final int tv_no_data = 2131362912;

  public static final int tv_noti_counter_down = 2131362913;

  public static final int tv_notification = 2131362914;

  public static final int tv_notify_dl_with_mobile = 2131362915;

  public static final int tv_notify_read_with_mobile_data = 2131362916;

  public static final int tv_number_common_dialog = 2131362917;

  public static final int tv_option1 = 2131362918;

  public static final int tv_option2 = 2131362919;

  public static final int tv_option3 = 2131362920;

  public static final int tv_option4 = 2131362921;

  public static final int tv_pay_more_options = 2131362922;

  public static final int tv_pay_now = 2131362923;

  public static final int tv_personal_info = 2131362924;

  public static final int tv_point_activity_title = 2131362925;

  public static final int tv_points_count = 2131362926;

  public static final int tv_points_expiring_soon = 2131362927;

  public static final int tv_points_label = 2131362928;

  public static final int tv_points_records = 2131362929;

  public static final int tv_points_tips = 2131362930;

  public static final int tv_points_tips_title = 2131362931;

  public static final int tv_pop_link = 2131362932;

  public static final int tv_preview_comic_name = 2131362933;

  public static final int tv_product_name = 2131362934;

  public static final int tv_prompt = 2131362935;

  public static final int tv_publish_time = 2131362936;

  public static final int tv_purchase = 2131362937;

  public static final int tv_rank = 2131362938;

  public static final int tv_rank_changed = 2131362939;

  public static final int tv_rank_tab_title = 2131362940;

  public static final int tv_rate_later = 2131362941;

  public static final int tv_rate_now = 2131362942;

  public static final int tv_rate_send_feedback = 2131362943;

  public static final int tv_read_history = 2131362944;

  public static final int tv_read_history_count = 2131362945;

  public static final int tv_read_info = 2131362946;

  public static final int tv_read_status = 2131362947;

  public static final int tv_read_to = 2131362948;

  public static final int tv_receive = 2131362949;

  public static final int tv_recent_search_keyword = 2131362950;

  public static final int tv_records_expired = 2131362951;

  public static final int tv_records_purchased = 2131362952;

  public static final int tv_records_spent = 2131362953;

  public static final int tv_recover = 2131362954;

  public static final int tv_redeem = 2131362955;

  public static final int tv_redeem_submit = 2131362956;

  public static final int tv_refresh_my_coins = 2131362957;

  public static final int tv_replies_label = 2131362958;

  public static final int tv_replies_status = 2131362959;

  public static final int tv_resolution_level = 2131362960;

  public static final int tv_reward = 2131362961;

  /**
   * Blank final 2131362962. tv_reward (2131362961) precedes it as its prefix, and
   * tv_reward_container (2131362963) follows because 'm' is below 'n' at the thirteenth character.
   */
  public static final int tv_reward_comic_name;

  public static final int tv_reward_container = 2131362963;

  public static final int tv_save = 2131362964;

  public static final int tv_search_cancel = 2131362965;

  public static final int tv_second_reply = 2131362966;

  public static final int tv_see_all = 2131362967;

  public static final int tv_select_birthday = 2131362968;

  public static final int tv_select_country = 2131362969;

  public static final int tv_select_or_cancel_all = 2131362970;

  public static final int tv_select_region = 2131362971;

  public static final int tv_send_preview = 2131362972;

  public static final int tv_send_verify_code = 2131362973;

  public static final int tv_shells_get = 2131362974;

  public static final int tv_skip = 2131362975;

  public static final int tv_sort = 2131362976;

  public static final int tv_source = 2131362977;

  public static final int tv_source_chapter = 2131362978;

  public static final int tv_splash_copyrights = 2131362979;

  public static final int tv_splash_skip = 2131362980;

  public static final int tv_tab_chapters = 2131362981;

  public static final int tv_tab_coins = 2131362982;

  public static final int tv_tab_comments = 2131362983;

  public static final int tv_tab_points = 2131362984;

  public static final int tv_tab_title = 2131362985;

  public static final int tv_tab_title_dmg = 2131362986;

  public static final int tv_tag1 = 2131362987;

  public static final int tv_tag2 = 2131362988;

  public static final int tv_tag3 = 2131362989;

  public static final int tv_tags = 2131362990;

  public static final int tv_terms_of_service = 2131362991;

  public static final int tv_time = 2131362992;

  /**
   * Blank final 2131362993, between tv_time (2131362992) and tv_title (2131362994). At the sixth
   * character 'm' < 'p' < 't' fixes the three in that order.
   */
  public static final int tv_tip;

  public static final int tv_title = 2131362994;

  public static final int tv_title_one_dlg_common = 2131362995;

  public static final int tv_title_two_dlg_common = 2131362996;

  public static final int tv_topic = 2131362997;

  public static final int tv_topics_title1 = 2131362998;

  public static final int tv_topics_title2 = 2131362999;

  public static final int tv_tos_link = 2131363000;

  public static final int tv_transaction_count = 2131363001;

  public static final int tv_transaction_name = 2131363002;

  public static final int tv_transaction_name2 = 2131363003;

  public static final int tv_transaction_time = 2131363004;

  public static final int tv_transfer_data_tips = 2131363005;

  public static final int tv_twitter_name = 2131363006;

  public static final int tv_unlock_more = 2131363007;

  public static final int tv_unlock_now = 2131363008;

  public static final int tv_update_days = 2131363009;

  public static final int tv_update_info = 2131363010;

  public static final int tv_updated_flag = 2131363011;

  public static final int tv_upgrade_text = 2131363012;

  public static final int tv_used_space = 2131363013;

  public static final int tv_username = 2131363014;

  public static final int tv_watch = 2131363015;

  public static final int tv_watch_rewarded_ad = 2131363016;

  public static final int unchecked = 2131363017;

  public static final int underline = 2131363018;

  public static final int uniform = 2131363019;

  public static final int unipay_dialog_content = 2131363020;

  public static final int unipay_dialog_message_content = 2131363021;

  public static final int unipay_dialog_sure = 2131363022;

  public static final int unipay_head_release = 2131363023;

  public static final int unipay_head_release_image = 2131363024;

  public static final int unipay_head_release_title = 2131363025;

  public static final int unipay_head_test = 2131363026;

  public static final int unipay_head_test_subTitle = 2131363027;

  public static final int unipay_head_test_title = 2131363028;

  public static final int unipay_id_DialogCancel = 2131363029;

  public static final int unipay_id_DialogEnsure = 2131363030;

  public static final int unipay_id_DialogLayout = 2131363031;

  public static final int unipay_id_DialogMessage = 2131363032;

  public static final int unipay_id_DialogNeutral = 2131363033;

  public static final int unipay_id_DialogTittle = 2131363034;

  public static final int unipay_id_LoadingTxt = 2131363035;

  public static final int unipay_id_apToastImg = 2131363036;

  public static final int unipay_id_apToastText = 2131363037;

  public static final int unipay_id_changeQQ = 2131363038;

  public static final int unipay_id_close = 2131363039;

  public static final int unipay_id_h5_close = 2131363040;

  public static final int unipay_id_h5_err_content = 2131363041;

  public static final int unipay_id_h5_err_refresh = 2131363042;

  public static final int unipay_id_h5_refresh_layout = 2131363043;

  public static final int unipay_id_h5_title = 2131363044;

  public static final int unipay_id_h5_webview_container = 2131363045;

  public static final int unipay_id_name = 2131363046;

  public static final int unipay_id_succnum = 2131363047;

  public static final int unipay_progress = 2131363048;

  public static final int unipay_webview_container = 2131363049;

  public static final int unknown = 2131363050;

  public static final int unlabeled = 2131363051;

  public static final int up = 2131363052;

  public static final int useLogo = 2131363053;

  /**
   * Blank final 2131363054. useLogo (2131363053) comes first because 'L' (76) is below 'r' (114)
   * at the fourth character, and user_name (2131363055) after because 'i' is below 'n'.
   */
  public static final int user_info_container;

  public static final int user_name = 2131363055;

  public static final int v_banner_bottom_line = 2131363056;

  public static final int v_bottom_cutout_area = 2131363057;

  public static final int v_bottom_edge_line = 2131363058;

  public static final int v_chapter_current = 2131363059;

  public static final int v_coor_detector = 2131363060;

  public static final int v_divider = 2131363061;

  /**
   * v_divider1 and v_divider2 (2131363062, 2131363063) come before v_divider_0 (2131363064)
   * because digits sort below '_'.
   */
  public static final int v_divider1 = 2131363062;

  public static final int v_divider2 = 2131363063;

  public static final int v_divider_0 = 2131363064;

  public static final int v_divider_1 = 2131363065;

  /**
   * Lies between v_divider_1 and v_divider_2 under the same text ordering as the numbered groups
   * above. So v_divider_0 plus 2 lands here, at 2131363066, and v_divider_2 is 2131363067.
   */
  public static final int v_divider_10 = 2131363066;

  public static final int v_divider_2 = 2131363067;

  public static final int v_divider_3 = 2131363068;

  public static final int v_divider_4 = 2131363069;

  public static final int v_divider_5 = 2131363070;

  public static final int v_downloading_item_click_area = 2131363071;

  public static final int v_fake_status_bar_view = 2131363072;

  public static final int v_fg = 2131363073;

  public static final int v_fg_cover = 2131363074;

  public static final int v_fg_icon = 2131363075;

  public static final int v_fg_item_layout = 2131363076;

  /**
   * Blank final 2131363077, after v_fg_item_layout (2131363076) and before v_line (2131363078),
   * because 'f' < 'i' < 'l' at the third character.
   */
  public static final int v_input_blank_area;

  public static final int v_line = 2131363078;

  public static final int v_locked_mask = 2131363079;

  public static final int v_mask = 2131363080;

  public static final int v_mask_locked = 2131363081;

  public static final int v_me_coins = 2131363082;

  public static final int v_me_points = 2131363083;

  public static final int v_nav_top_cutout = 2131363084;

  public static final int v_recent_searches_blank_area = 2131363085;

  public static final int v_search_folded = 2131363086;

  public static final int v_top_cutout_area = 2131363087;

  public static final int v_top_edge_line = 2131363088;

  public static final int vertical = 2131363089;

  public static final int view_detail_charpter_item_cover = 2131363090;

  public static final int view_gray_layer = 2131363091;

  public static final int view_offset_helper = 2131363092;

  public static final int view_space = 2131363093;

  public static final int view_tree_lifecycle_owner = 2131363094;

  public static final int view_tree_saved_state_registry_owner = 2131363095;

  public static final int view_tree_view_model_store_owner = 2131363096;

  public static final int visible = 2131363097;

  public static final int visible_removing_fragment_view_tag = 2131363098;

  public static final int vp_coins_records = 2131363099;

  public static final int vp_comic_details = 2131363100;

  public static final int vp_comments = 2131363101;

  public static final int vp_inbox = 2131363102;

  public static final int vp_libraries = 2131363103;

  public static final int vp_module_banner = 2131363104;

  public static final int vp_module_leaderboards = 2131363105;

  public static final int vp_points_records = 2131363106;

  public static final int vp_ranks = 2131363107;

  /**
   * The highest-valued blank final, 2131363108, between vp_ranks (2131363107) and
   * vs_replies_layout (2131363109). 'p' (112) is below 's' (115) at the second character.
   */
  public static final int vp_tabs_container;

  public static final int vs_replies_layout = 2131363109;

  public static final int web_back = 2131363110;

  public static final int web_close = 2131363111;

  public static final int wide = 2131363112;

  public static final int withText = 2131363113;

  public static final int wrap = 2131363114;

  /**
   * wrap (2131363114) precedes this name as its prefix, so the two take adjacent values.
   */
  public static final int wrap_content = 2131363115;

  public static final int wv_widget = 2131363116;

  public static final int wwv_check_in_me_page = 2131363117;

  /**
   * Ends the run at 2131363118, which is 2131361792 + 1326, so the class holds 1327 fields. Every
   * integer in that range is already taken, so a new field given a value inside it would share a
   * number with an existing one.
   */
  public static final int wwv_check_in_shell_page = 2131363118;

  // These ids are assigned at class initialization instead of being compile-time constants.
  static {
    // Assigns all 72 blank finals in the same name order as their declarations. Java requires each
    // blank static final to be assigned exactly once, so dropping or repeating a line here would
    // stop the class from compiling. The values fill exactly the gaps left among the
    // literal-valued fields, so no two fields share a value.
    agree = 2131361892;
    // The nine avatar values run from 2131361904 to 2131361912 without a break, matching the nine
    // consecutive blank declarations.
    avatar1 = 2131361904;
    avatar1_container = 2131361905;
    avatar1_frame = 2131361906;
    avatar2 = 2131361907;
    avatar2_container = 2131361908;
    avatar2_frame = 2131361909;
    avatar3 = 2131361910;
    avatar3_container = 2131361911;
    avatar3_frame = 2131361912;
    backView = 2131361915;
    bottom_shade = 2131361926;
    // The three btn_ values are consecutive and end one below btn_to_login's literal 2131361944.
    btn_sort = 2131361941;
    btn_test_action = 2131361942;
    btn_to_feedback = 2131361943;
    // coin and coin_info skip 2131362046, which the literal coin_amount already holds.
    coin = 2131362045;
    coin_info = 2131362047;
    comic_info = 2131362059;
    comic_ranking = 2131362061;
    comic_title = 2131362062;
    cover = 2131362074;
    disagree = 2131362103;
    distance_previous_coins = 2131362105;
    do_reward = 2131362112;
    et_reward_amount = 2131362135;
    // The four ibldl_ values skip 2131362190, 2131362192 and 2131362193, which the literals list,
    // loading_pb and loading_text hold.
    ibldl_error_layout = 2131362188;
    ibldl_error_touch_retry_text = 2131362189;
    ibldl_loading_layout = 2131362191;
    ibldl_no_data_layout = 2131362194;
    iv_refresh = 2131362321;
    layout_detail_comment_recommended = 2131362347;
    loading_container = 2131362376;
    loading_view = 2131362380;
    name = 2131362423;
    // The twelve no-prefixed values are consecutive, 2131362445 to 2131362456, because no
    // literal-valued name sorts among them.
    no1 = 2131362445;
    no1_coin_info = 2131362446;
    no1_info = 2131362447;
    no1_name = 2131362448;
    no2 = 2131362449;
    no2_coin_info = 2131362450;
    no2_info = 2131362451;
    no2_name = 2131362452;
    no3 = 2131362453;
    no3_coin_info = 2131362454;
    no3_info = 2131362455;
    no3_name = 2131362456;
    nsv_root_layout = 2131362463;
    ranking_num = 2131362520;
    refresh_layout = 2131362525;
    // reward_close is 2131362539 and reward_entry_root is 2131362541; the value between them,
    // 2131362540, belongs to the literal reward_coins.
    reward_close = 2131362539;
    reward_entry_root = 2131362541;
    reward_list = 2131362542;
    reward_ranking = 2131362543;
    reward_ranking_list = 2131362544;
    riv_icon = 2131362550;
    rv_detail_comment_list = 2131362564;
    rv_rank_list = 2131362574;
    rv_test_list = 2131362577;
    shade = 2131362607;
    tab_layout = 2131362650;
    tip = 2131362676;
    title_bar = 2131362680;
    top_button = 2131362689;
    total_reward_coins = 2131362692;
    // Sits one below 2131362772, the literal of tv_confirm_change, keeping the prefix name first.
    tv_confirm = 2131362771;
    tv_detail_chapter_tip = 2131362785;
    tv_detail_comment_see_all = 2131362791;
    tv_reward_comic_name = 2131362962;
    tv_tip = 2131362993;
    user_info_container = 2131363054;
    v_input_blank_area = 2131363077;
    // Last assignment: once it runs, the static initializer is complete and all 1327 fields hold
    // fixed values for the life of the class.
    vp_tabs_container = 2131363108;
  }
}
