/*
 * Holds 290 int constants, one per name. Their values run without a gap from 2131296256 to
 * 2131296545, and the names advance in strict ASCII order, with the all-uppercase names first. The
 * class has no methods and no state beyond these fields, and no constant is derived from another.
 * Each field is static, final and set from a literal, so Java treats it as a compile-time
 * constant: classes that read it are compiled with the number copied in, and it may serve as a
 * switch case label. A changed value therefore reaches those classes only when they are
 * recompiled.
 */
package com.branerix.ion.mobile.alarms;

/**
 * Declared final with no methods, so it only carries the constants below. Each value equals
 * 2131296256 plus the constant's zero-based position in the list, so no two constants share a
 * value.
 */
public final class ViewIds {
    /**
     * ALT sits at position 0 and holds the base value 2131296256. The six all-uppercase names come
     * first because uppercase letters sort before lowercase ones in ASCII, so SYM at position 5
     * holds 2131296261.
     */
    public static final int ALT = 2131296256;
    public static final int CTRL = 2131296257;
    public static final int FUNCTION = 2131296258;
    public static final int META = 2131296259;
    public static final int SHIFT = 2131296260;
    public static final int SYM = 2131296261;
    /**
     * action0 follows SYM with 2131296261 + 1 = 2131296262, and it precedes action_bar because the
     * digit '0' sorts before '_' in ASCII.
     */
    public static final int action0 = 2131296262;
    public static final int action_bar = 2131296263;
    /**
     * A name that is a prefix of another comes first, so action_bar (2131296263) precedes
     * action_bar_activity_content (2131296264).
     */
    public static final int action_bar_activity_content = 2131296264;
    public static final int action_bar_container = 2131296265;
    public static final int action_bar_root = 2131296266;
    public static final int action_bar_spinner = 2131296267;
    public static final int action_bar_subtitle = 2131296268;
    public static final int action_bar_title = 2131296269;
    public static final int action_clear_all = 2131296270;
    public static final int action_container = 2131296271;
    public static final int action_context_bar = 2131296272;
    public static final int action_delete = 2131296273;
    public static final int action_divider = 2131296274;
    public static final int action_done = 2131296275;
    public static final int action_filter_active = 2131296276;
    public static final int action_filter_all = 2131296277;
    public static final int action_filter_completed = 2131296278;
    public static final int action_filter_draft = 2131296279;
    public static final int action_filter_stopped = 2131296280;
    public static final int action_image = 2131296281;
    public static final int action_menu_divider = 2131296282;
    public static final int action_menu_presenter = 2131296283;
    public static final int action_mode_bar = 2131296284;
    public static final int action_mode_bar_stub = 2131296285;
    public static final int action_mode_close_button = 2131296286;
    public static final int action_save_draft = 2131296287;
    public static final int action_text = 2131296288;
    /**
     * actions comes after every action_ name because '_' (95) sorts before 's' (115). At position
     * 33 it holds 2131296256 + 33 = 2131296289.
     */
    public static final int actions = 2131296289;
    public static final int activity_chooser_view_content = 2131296290;
    public static final int add = 2131296291;
    public static final int adjust_height = 2131296292;
    public static final int adjust_width = 2131296293;
    public static final int alertTitle = 2131296294;
    public static final int all = 2131296295;
    public static final int always = 2131296296;
    public static final int async = 2131296297;
    public static final int auto = 2131296298;
    public static final int beginning = 2131296299;
    public static final int blocking = 2131296300;
    public static final int bottom = 2131296301;
    public static final int browser_actions_header_text = 2131296302;
    public static final int browser_actions_menu_item_icon = 2131296303;
    public static final int browser_actions_menu_item_text = 2131296304;
    public static final int browser_actions_menu_items = 2131296305;
    public static final int browser_actions_menu_view = 2131296306;
    /**
     * btnContinue is at position 51, so its value is 2131296256 + 51 = 2131296307. The btn names
     * stay in ASCII order and end with btnValue at 2131296312.
     */
    public static final int btnContinue = 2131296307;
    public static final int btnDetails = 2131296308;
    public static final int btnDuration = 2131296309;
    public static final int btnRetry = 2131296310;
    public static final int btnStart = 2131296311;
    public static final int btnValue = 2131296312;
    public static final int buttonPanel = 2131296313;
    public static final int cameraView = 2131296314;
    public static final int cancel_action = 2131296315;
    /**
     * Uppercase sorts before lowercase inside names too. cbAsEmail comes ahead of cbChecked
     * because 'A' precedes 'C', and both come ahead of center because 'b' precedes 'e'.
     */
    public static final int cbAsEmail = 2131296316;
    public static final int cbChecked = 2131296317;
    public static final int center = 2131296318;
    public static final int center_horizontal = 2131296319;
    public static final int center_vertical = 2131296320;
    public static final int checkbox = 2131296321;
    public static final int chronometer = 2131296322;
    public static final int clip_horizontal = 2131296323;
    public static final int clip_vertical = 2131296324;
    public static final int collapseActionView = 2131296325;
    public static final int container = 2131296326;
    public static final int content = 2131296327;
    public static final int contentPanel = 2131296328;
    public static final int coordinator = 2131296329;
    /**
     * coordinator (2131296329) precedes coordinatorLayout (2131296330) by the prefix rule, and the
     * two values differ by exactly one, as every neighbouring pair does.
     */
    public static final int coordinatorLayout = 2131296330;
    public static final int custom = 2131296331;
    public static final int customPanel = 2131296332;
    public static final int dark = 2131296333;
    public static final int datePicker = 2131296334;
    public static final int decor_content_parent = 2131296335;
    public static final int default_activity_button = 2131296336;
    public static final int design_bottom_sheet = 2131296337;
    public static final int design_menu_item_action_area = 2131296338;
    public static final int design_menu_item_action_area_stub = 2131296339;
    public static final int design_menu_item_text = 2131296340;
    public static final int design_navigation_view = 2131296341;
    public static final int disableHome = 2131296342;
    public static final int edit_query = 2131296343;
    public static final int end = 2131296344;
    public static final int end_padder = 2131296345;
    public static final int enterAlways = 2131296346;
    public static final int enterAlwaysCollapsed = 2131296347;
    public static final int exitUntilCollapsed = 2131296348;
    public static final int expand_activities_button = 2131296349;
    public static final int expanded_menu = 2131296350;
    /**
     * fabAdd, fabFile and fabScan take three consecutive values, 2131296351 to 2131296353, at
     * positions 95 to 97.
     */
    public static final int fabAdd = 2131296351;
    public static final int fabFile = 2131296352;
    public static final int fabScan = 2131296353;
    public static final int fill = 2131296354;
    public static final int fill_horizontal = 2131296355;
    public static final int fill_vertical = 2131296356;
    public static final int filled = 2131296357;
    public static final int fixed = 2131296358;
    public static final int forever = 2131296359;
    public static final int ghost_view = 2131296360;
    public static final int group_divider = 2131296361;
    public static final int home = 2131296362;
    public static final int homeAsUp = 2131296363;
    public static final int icon = 2131296364;
    public static final int icon_group = 2131296365;
    public static final int icon_only = 2131296366;
    public static final int ifRoom = 2131296367;
    public static final int image = 2131296368;
    public static final int info = 2131296369;
    public static final int italic = 2131296370;
    public static final int item_touch_helper_previous_elevation = 2131296371;
    /**
     * ivAnimLogo at position 116 gives 2131296256 + 116 = 2131296372, and the iv names run on
     * through ivOperator at 2131296377.
     */
    public static final int ivAnimLogo = 2131296372;
    public static final int ivCaption = 2131296373;
    public static final int ivFilter = 2131296374;
    public static final int ivLogo = 2131296375;
    public static final int ivMore = 2131296376;
    public static final int ivOperator = 2131296377;
    public static final int labeled = 2131296378;
    public static final int largeLabel = 2131296379;
    /**
     * The twelve layout names fill 2131296380 to 2131296391. left follows them because 'a' in
     * layout sorts before 'e' in left.
     */
    public static final int layoutBottom = 2131296380;
    public static final int layoutCaption = 2131296381;
    public static final int layoutContainer = 2131296382;
    public static final int layoutDistributions = 2131296383;
    public static final int layoutEmptyState = 2131296384;
    public static final int layoutFailure = 2131296385;
    public static final int layoutRange = 2131296386;
    public static final int layoutRefresh = 2131296387;
    public static final int layoutRoot = 2131296388;
    public static final int layoutString = 2131296389;
    public static final int layoutTop = 2131296390;
    public static final int layoutValue = 2131296391;
    public static final int left = 2131296392;
    public static final int light = 2131296393;
    /**
     * line1 and line3 hold adjacent values, 2131296394 and 2131296395. The step counts listed
     * names only, so the digits inside a name have no bearing on its value.
     */
    public static final int line1 = 2131296394;
    public static final int line3 = 2131296395;
    public static final int listMode = 2131296396;
    public static final int list_item = 2131296397;
    public static final int masked = 2131296398;
    public static final int media_actions = 2131296399;
    public static final int message = 2131296400;
    public static final int middle = 2131296401;
    public static final int mini = 2131296402;
    public static final int mtrl_child_content_container = 2131296403;
    public static final int mtrl_internal_children_alpha_tag = 2131296404;
    public static final int multiply = 2131296405;
    public static final int navigation_header_container = 2131296406;
    public static final int never = 2131296407;
    public static final int none = 2131296408;
    public static final int normal = 2131296409;
    public static final int notification_background = 2131296410;
    public static final int notification_main_column = 2131296411;
    public static final int notification_main_column_container = 2131296412;
    public static final int outline = 2131296413;
    public static final int pager = 2131296414;
    public static final int parallax = 2131296415;
    public static final int parentPanel = 2131296416;
    public static final int parent_matrix = 2131296417;
    public static final int pbTimeProgress = 2131296418;
    public static final int pin = 2131296419;
    public static final int progress_circular = 2131296420;
    public static final int progress_horizontal = 2131296421;
    public static final int radio = 2131296422;
    public static final int right = 2131296423;
    public static final int right_icon = 2131296424;
    public static final int right_side = 2131296425;
    /**
     * rvConditions through rvTemplates take 2131296426 to 2131296430, at positions 170 to 174.
     */
    public static final int rvConditions = 2131296426;
    public static final int rvContainer = 2131296427;
    public static final int rvMembers = 2131296428;
    public static final int rvOperators = 2131296429;
    public static final int rvTemplates = 2131296430;
    public static final int save_image_matrix = 2131296431;
    public static final int save_non_transition_alpha = 2131296432;
    public static final int save_scale_type = 2131296433;
    public static final int screen = 2131296434;
    public static final int scroll = 2131296435;
    public static final int scrollContainer = 2131296436;
    public static final int scrollIndicatorDown = 2131296437;
    public static final int scrollIndicatorUp = 2131296438;
    public static final int scrollView = 2131296439;
    /**
     * scrollView (2131296439) precedes scrollable (2131296440) because uppercase 'V' (86) sorts
     * before lowercase 'a' (97).
     */
    public static final int scrollable = 2131296440;
    /**
     * searchView sorts ahead of every search_ name because 'V' (86) comes before '_' (95). At
     * position 185 it holds 2131296256 + 185 = 2131296441.
     */
    public static final int searchView = 2131296441;
    public static final int search_badge = 2131296442;
    public static final int search_bar = 2131296443;
    public static final int search_button = 2131296444;
    public static final int search_close_btn = 2131296445;
    public static final int search_edit_frame = 2131296446;
    public static final int search_go_btn = 2131296447;
    public static final int search_mag_icon = 2131296448;
    public static final int search_plate = 2131296449;
    public static final int search_src_text = 2131296450;
    public static final int search_view = 2131296451;
    public static final int search_voice_btn = 2131296452;
    public static final int select_dialog_listview = 2131296453;
    public static final int selected = 2131296454;
    public static final int shortcut = 2131296455;
    public static final int showCustom = 2131296456;
    public static final int showHome = 2131296457;
    public static final int showTitle = 2131296458;
    /**
     * smDelete, smReuse and smStop hold 2131296459 to 2131296461. They precede smallLabel because
     * uppercase 'D', 'R' and 'S' all sort before lowercase 'a'.
     */
    public static final int smDelete = 2131296459;
    public static final int smReuse = 2131296460;
    public static final int smStop = 2131296461;
    public static final int smallLabel = 2131296462;
    public static final int snackbar_action = 2131296463;
    public static final int snackbar_text = 2131296464;
    public static final int snap = 2131296465;
    public static final int snapMargins = 2131296466;
    /**
     * spMultiValue at position 211 gives 2131296467. The sp names with an uppercase third letter
     * again sort ahead of spacer.
     */
    public static final int spMultiValue = 2131296467;
    public static final int spShowInContent = 2131296468;
    public static final int spValue = 2131296469;
    public static final int spacer = 2131296470;
    public static final int split_action_bar = 2131296471;
    public static final int src_atop = 2131296472;
    public static final int src_in = 2131296473;
    public static final int src_over = 2131296474;
    public static final int standard = 2131296475;
    public static final int start = 2131296476;
    public static final int status_bar_latest_event_content = 2131296477;
    public static final int stretch = 2131296478;
    public static final int submenuarrow = 2131296479;
    public static final int submit_area = 2131296480;
    public static final int swEnabled = 2131296481;
    public static final int swValue = 2131296482;
    public static final int tabMode = 2131296483;
    public static final int tag_transition_group = 2131296484;
    public static final int tag_unhandled_key_event_manager = 2131296485;
    public static final int tag_unhandled_key_listeners = 2131296486;
    public static final int text = 2131296487;
    /**
     * text (2131296487) precedes text2 (2131296488), which precedes textSpacerNoButtons because
     * '2' (50) sorts before 'S' (83).
     */
    public static final int text2 = 2131296488;
    public static final int textSpacerNoButtons = 2131296489;
    public static final int textSpacerNoTitle = 2131296490;
    public static final int textStart = 2131296491;
    /**
     * textStart precedes text_input_password_toggle because 'S' sorts before '_', and that name
     * precedes textinput_counter because '_' sorts before 'i'. The three hold 2131296491,
     * 2131296492 and 2131296493.
     */
    public static final int text_input_password_toggle = 2131296492;
    public static final int textinput_counter = 2131296493;
    public static final int textinput_error = 2131296494;
    public static final int textinput_helper_text = 2131296495;
    public static final int time = 2131296496;
    public static final int timePicker = 2131296497;
    public static final int title = 2131296498;
    public static final int titleDividerNoCustom = 2131296499;
    public static final int title_template = 2131296500;
    public static final int toolbar = 2131296501;
    public static final int top = 2131296502;
    public static final int topPanel = 2131296503;
    public static final int touch_outside = 2131296504;
    public static final int transition_current_scene = 2131296505;
    public static final int transition_layout_save = 2131296506;
    public static final int transition_position = 2131296507;
    public static final int transition_scene_layoutid_cache = 2131296508;
    public static final int transition_transform = 2131296509;
    /**
     * The twenty tv names fill 2131296510 to 2131296529, at positions 254 to 273.
     */
    public static final int tvAttrName = 2131296510;
    public static final int tvAvatar = 2131296511;
    public static final int tvDaysLeft = 2131296512;
    public static final int tvDescription = 2131296513;
    public static final int tvDocumentType = 2131296514;
    public static final int tvDuration = 2131296515;
    public static final int tvExpiresOn = 2131296516;
    public static final int tvFailureMessage = 2131296517;
    public static final int tvHostName = 2131296518;
    public static final int tvMembers = 2131296519;
    public static final int tvName = 2131296520;
    public static final int tvOperator = 2131296521;
    public static final int tvPrivacyPolicy = 2131296522;
    public static final int tvSignOut = 2131296523;
    public static final int tvStatus = 2131296524;
    public static final int tvTenant = 2131296525;
    public static final int tvText = 2131296526;
    public static final int tvTitle = 2131296527;
    public static final int tvValue = 2131296528;
    public static final int tvVersion = 2131296529;
    /**
     * The txt names follow the tv names because 'x' sorts after 'v'. txtCategory through txtValue
     * take 2131296530 to 2131296535.
     */
    public static final int txtCategory = 2131296530;
    public static final int txtFromValue = 2131296531;
    public static final int txtMessage = 2131296532;
    public static final int txtName = 2131296533;
    public static final int txtToValue = 2131296534;
    public static final int txtValue = 2131296535;
    public static final int uniform = 2131296536;
    public static final int unlabeled = 2131296537;
    public static final int up = 2131296538;
    public static final int useLogo = 2131296539;
    public static final int vCard = 2131296540;
    public static final int view_offset_helper = 2131296541;
    public static final int visible = 2131296542;
    public static final int wide = 2131296543;
    public static final int withText = 2131296544;
    /**
     * wrap_content is the last constant, at position 289, so its value is 2131296256 + 289 =
     * 2131296545, the top of the range.
     */
    public static final int wrap_content = 2131296545;
}
