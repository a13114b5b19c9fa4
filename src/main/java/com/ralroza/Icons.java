/*
 * Resolves short icon-name strings to tinted drawables and puts them on image views for the rest
 * of the app. A caller passes one of the string constants declared here. getDrawable looks that
 * name up in a static table of drawable resource names, or falls back to prefixing "ic_". It then
 * searches the drawable folder and then mipmap by that name, and returns a mutated, tinted copy.
 * When the name or context is null, or no resource matches, it returns an outlined transparent
 * circle from placeholder instead, so callers get a drawable rather than null. The load,
 * createIconView and makeIconDrawable helpers all go through getDrawable, and the static table is
 * filled once when the class initializes, so no setup call is needed first.
 */
package com.ralroza;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * 图标系统
 * 按图标名查找 ic_* drawable（找不到时再查 mipmap），并染色
 *
 * 用法:
 *   Icons.load(imageView, Icons.SETTINGS);
 */
public class Icons {

    // ===== 导航/箭头 =====
    public static final String BACK = "arrow_back";
    /**
     * Each constant's value is a lookup key, not a resource name: getDrawable turns it into a
     * drawable name through DRAWABLE_MAP or the "ic_" prefix rule. Several constants below share a
     * value and therefore always render the same image.
     */
    public static final String FORWARD = "arrow_forward_ios";
    public static final String NEXT = "chevron_right";
    public static final String PREV = "chevron_left";
    public static final String ARROW_DOWN = "arrow_drop_down";
    public static final String ARROW_UP = "arrow_drop_up";
    public static final String MENU_OPEN = "arrow_menu_open";
    public static final String FAST_RIGHT = "arrow_forward";
    public static final String COLLAPSE = "collapse";
    public static final String EXPAND = "expand";
    public static final String TOP = "arrow_upward";
    public static final String SEARCH = "search";
    /**
     * SEARCH_SPARK holds the same string as SEARCH, so both draw ic_search and
     * SEARCH_SPARK.equals(SEARCH) is true; code that tells icons apart by name cannot distinguish
     * the two.
     */
    public static final String SEARCH_SPARK = "search";

    // ===== 操作 =====
    public static final String DONE = "done";
    public static final String DELETE = "delete";
    public static final String ADD = "add";
    public static final String ADD_BOX = "add_box";
    public static final String ADD_LINK = "add_link";
    public static final String ADD_PHOTO = "add_photo";
    public static final String SAVE = "save";
    /**
     * SORT_ASC and SORT_DESC are both "sort" and resolve to ic_sort. Used together as switch
     * labels they are duplicate case constants and fail to compile, and used as map keys the
     * second put overwrites the first.
     */
    public static final String SORT_ASC = "sort";
    public static final String SORT_DESC = "sort";
    public static final String CLOSE = "close";
    public static final String FILTER = "filter";
    public static final String TUNE = "tune";
    public static final String REFRESH = "refresh";

    // ===== 媒体/播放 =====
    public static final String MORE = "more_vert";
    public static final String MORE_HORIZ = "more_horiz"; // More horizontal
    public static final String PLAY = "play_arrow";
    public static final String PAUSE = "pause";
    public static final String STOP = "stop";
    public static final String FF = "fast_forward";
    public static final String REW = "fast_rewind";
    public static final String SKIP_NEXT = "skip_next";
    public static final String PLAY_SQUARE = "play_square"; // Square play
    public static final String PLAYLIST = "playlist";
    public static final String AIRPLAY = "airplay";
    public static final String PIP = "pip";
    public static final String SPEED = "speed";
    public static final String HD = "hd";
    public static final String SCREEN_ROT = "screen_rotation";
    public static final String VOLUME_UP = "volume_up";
    public static final String VOLUME_DOWN = "volume_down";
    public static final String DENSITY = "density";
    public static final String ASPECT_RATIO = "aspect_ratio";
    /**
     * HEADSET is named differently from its value: the lookup uses "headphones", which the table
     * maps to ic_headphones, so trace resources by the value rather than the constant name.
     */
    public static final String HEADSET = "headphones";
    public static final String CABLE = "cable";
    public static final String SMARTPHONE = "smartphone";
    public static final String TV = "tv";
    public static final String USB = "usb";
    public static final String KEYBOARD = "keyboard";
    public static final String LAN = "lan";
    public static final String DNS = "dns";
    public static final String SATELLITE = "satellite";
    public static final String TABLET = "tablet";
    public static final String VIDEOCAM = "videocam";
    public static final String VISIBILITY = "visibility";
    public static final String LINK_OFF = "link_off";

    public static final String NOTIFICATION = "notifications";
    public static final String TIMER = "timer";
    public static final String TIMER_OFF = "timer_off";
    public static final String SCHEDULE = "schedule";

    public static final String LOCAL_GAS_STATION = "local_gas_station";

    public static final String CAMERA = "camera";
    public static final String LANGUAGE = "language";
    public static final String MAP = "map";
    /**
     * MAPS is "explore", the same value as EXPLORE further down, so it draws ic_explore rather
     * than the ic_map image that MAP resolves to.
     */
    public static final String MAPS = "explore";
    public static final String NAVIGATION = "navigation";
    public static final String FLIGHT = "flight";
    public static final String TRAIN = "train";
    public static final String RESTAURANT = "restaurant";
    public static final String SPEAKER = "speaker";

    public static final String CURRENCY_EXCHANGE = "currency_exchange";
    public static final String ACCOUNT_BALANCE = "account_balance";
    public static final String RECEIPT_LONG = "receipt_long";
    public static final String CALENDAR_MONTH = "calendar_month";
    public static final String MONITOR_WEIGHT = "monitor_weight";

    public static final String FOLDER_ZIP = "folder_zip";
    public static final String UNARCHIVE = "unarchive";
    public static final String DRIVE_FILE_RENAME = "drive_file_rename_outline";
    public static final String FINGERPRINT = "fingerprint";
    public static final String SCANNER = "scanner";
    public static final String BARCODE = "barcode";
    public static final String TAG = "tag";

    public static final String DEVICES = "devices";

    // ===== 安全 =====
    public static final String LOCK = "lock";
    public static final String LOCK_OPEN = "lock_open";
    public static final String SHIELD = "shield";
    public static final String SHIELD_GOOD = "shield_good";
    public static final String SHIELD_WARN = "shield_warn";
    public static final String SECURITY = "security";
    public static final String VERIFIED = "verified";

    // ===== 文件操作 =====
    public static final String BROWSER = "browser";
    public static final String LAUNCH = "launch";
    /**
     * OPEN_NEW repeats LAUNCH's value and resolves to ic_launch.
     */
    public static final String OPEN_NEW = "launch";
    public static final String QR_CODE = "qr_code";
    public static final String DOWNLOAD = "download";
    public static final String DOWNLOAD2 = "download"; // same as DOWNLOAD
    public static final String DOWNLOAD_DONE = "download_done";
    public static final String DATABASE = "database";
    public static final String HOME_STORAGE = "home_storage";
    public static final String INSTALL = "install";
    public static final String UPGRADE = "upgrade";
    public static final String UPDATE = "update";
    public static final String UPLOAD = "upload";
    public static final String STORAGE = "storage";
    public static final String SYNC = "sync";
    public static final String CLOUD = "cloud";
    public static final String BACKUP = "backup";

    // ===== 工具/设置 =====
    public static final String SETTINGS = "settings";
    public static final String PALETTE = "palette";
    public static final String COLOR_FILL = "color_fill";
    public static final String AUTO_FIX = "auto_fix";
    public static final String BRIGHTNESS = "brightness";

    public static final String NETWORK = "network";
    public static final String WIFI = "wifi";
    public static final String WIFI_OFF = "wifi_off";
    public static final String POWER = "power";

    public static final String LEGEND = "legend";
    public static final String DRAG = "drag";
    public static final String VIEW_COMFY = "view_comfy";
    public static final String SPACE_DASH = "space_dashboard";
    public static final String BLUETOOTH = "bluetooth";
    public static final String SENSORS = "sensors";
    public static final String NFC = "nfc";

    // ===== 媒体/娱乐 =====
    public static final String MOVIE = "movie";
    public static final String MOVIE_FILTER = "movie_filter";
    public static final String MUSIC = "music";
    public static final String MUSIC_OFF = "music_off";
    public static final String WHATSHOT = "whatshot";
    public static final String UPCOMING = "upcoming";

    // ===== 社交/通信 =====
    public static final String SWAP = "swap";
    public static final String ALL_INBOX = "all_inbox";
    public static final String INFO = "info";
    public static final String STAR = "star";
    public static final String BOOKMARK = "bookmark";
    public static final String BOOKMARK_ADD = "bookmark_add";
    public static final String BOOKMARK_OK = "bookmark_ok";
    public static final String BOLT = "bolt";

    public static final String PERSON = "person";
    /**
     * USER repeats PERSON's value "person", so both resolve to ic_person.
     */
    public static final String USER = "person";
    public static final String GROUP = "group";
    public static final String WORK = "work";
    public static final String SCHOOL = "school";

    // ===== 文档 =====
    public static final String DOCUMENT_SCANNER = "document_scanner";
    public static final String GIF = "gif";
    public static final String DATA_OBJECT = "data_object";
    public static final String TOPIC = "topic";
    public static final String COMPARE = "compare";
    public static final String RECORD_VOICE_OVER = "record_voice_over";
    public static final String STICKY_NOTE = "sticky_note_2";
    public static final String HOURGLASS_TOP = "hourglass_top";
    public static final String EDIT_NOTE = "edit_note";
    public static final String BADGE = "badge";

    public static final String SUMMARIZE = "summarize";
    public static final String EVENT_AVAILABLE = "event_available";
    public static final String BAR_CHART = "bar_chart";
    public static final String DELETE_SWEEP = "delete_sweep";
    public static final String SORT_ALPHA = "sort_by_alpha";
    public static final String CODE_BLOCKS = "code_blocks";
    public static final String MARKDOWN = "markdown";

    public static final String DESCRIPTION = "description";
    public static final String PDF = "pdf";
    public static final String IMAGE = "image";
    public static final String ARTICLE = "article";
    public static final String TEXT_SNIPPET = "text_snippet";
    public static final String CALCULATE = "calculate";
    public static final String FOLDER = "folder";
    public static final String TABLE = "table";
    public static final String EDIT = "edit";
    public static final String PREVIEW = "preview";
    public static final String PRINT = "print";
    public static final String SLIDESHOW = "slideshow";

    // ===== 开发 =====
    public static final String BUILD = "build";
    public static final String EXTENSION = "extension";
    public static final String CODE = "code";

    // ===== 图片编辑 =====
    public static final String LAYERS = "layers";
    public static final String CROP = "crop";
    public static final String MERGE = "merge";
    public static final String SPLIT = "split";
    public static final String COMPRESS = "compress";
    public static final String SHUFFLE = "shuffle";

    public static final String ROTATE_RIGHT = "rotate_right";
    public static final String FULLSCREEN = "fullscreen";
    public static final String FULLSCREEN_EXIT = "fullscreen_exit";
    public static final String DRAW = "draw";
    /**
     * SIGNATURE is "draw", identical to DRAW, so it shows ic_draw.
     */
    public static final String SIGNATURE = "draw";

    // ===== 社群/其他 =====
    public static final String BLOCK = "block";
    public static final String EXPLORE = "explore";

    public static final String HISTORY = "history";
    public static final String REPORT = "report";
    public static final String FEEDBACK = "feedback";
    public static final String HELP = "help";

    public static final String PUBLIC = "public";
    public static final String CHAT = "chat";
    public static final String CHECKLIST = "checklist";
    public static final String ASSIGNMENT = "assignment";

    public static final String ALARM = "alarm";
    public static final String BALANCE = "balance";

    public static final String ARCHITECTURE = "architecture";
    public static final String TOOLS_LEVEL = "tools_level";
    public static final String SQUARE_FOOT = "square_foot";

    public static final String ACCESSIBLE = "accessible";
    public static final String CONTRAST = "contrast";
    public static final String MIC = "mic";
    public static final String HEARING = "hearing";
    public static final String MOOD = "mood";

    public static final String HUB = "hub";
    public static final String ROUTER = "router";
    public static final String MEMORY = "memory";
    public static final String MOUSE = "mouse";

    public static final String WARNING = "warning";
    public static final String ERROR = "error";

    public static final String WALLPAPER = "wallpaper";

    // ===== 测量/工具 =====
    public static final String COLORIZE = "colorize";
    public static final String RULER = "ruler";
    public static final String STRAIGHTEN = "straighten";
    public static final String FUNCTIONS = "functions";
    public static final String THUMB_UP = "thumb_up";
    public static final String PROTRACTOR = "protractor";
    public static final String COMPASS = "compass";
    public static final String DISTANCE = "distance";
    public static final String FORMAT_LIST_NUMBERED = "format_list_numbered";
    public static final String BRANDING_WATERMARK = "branding_watermark";
    public static final String GRID_VIEW = "grid_view";

    // ===== 杂项 =====
    public static final String CONTENT_CUT = "content_cut";
    public static final String CONTENT_COPY = "content_copy";
    public static final String CONTENT_PASTE = "content_paste";
    public static final String HARD_DRIVE = "hard_drive";
    public static final String APPS = "apps";
    public static final String MONITOR = "monitor";
    public static final String CASINO = "casino";
    public static final String G_TRANSLATE = "g_translate";

    // ===== 导航/预览 =====
    public static final String VISIBILITY_OFF = "visibility_off";
    public static final String TRANSLATE = "translate";

    public static final String SHARE = "share";
    public static final String LINK = "link";

    public static final String MODEL_3D = "model_3d";
    public static final String MORSE_CODE = "morse_code";

    // ===== 功能按钮 =====
    public static final String LIGHT_MODE = "light_mode";
    public static final String GRAPHIC_EQ = "graphic_eq";
    public static final String SYNC_ALT = "sync_alt";

    public static final String CURRENCY_YUAN = "currency_yuan";
    public static final String HOROSCOPE = "horoscope";
    public static final String MENSTRUAL = "menstrual";
    public static final String BMI = "bmi";

    // ===== 健康 =====
    public static final String MENSTRUAL_FLOW = "menstrual_flow";
    public static final String DYSMENORRHEA = "dysmenorrhea";
    public static final String BODY_TEMPERATURE = "body_temperature";
    public static final String LEUKORRHEA = "leukorrhea";

    // ===== 分类图标 =====
    public static final String CAT_FILE = "folder";
    public static final String CAT_DOCUMENT = "description";
    public static final String CAT_PDF = "pdf";
    public static final String CAT_IMAGE = "image";
    public static final String CAT_TEXT = "text_snippet";
    public static final String CAT_MEASURE = "straighten";
    public static final String CAT_CALC = "calculate";
    public static final String CAT_OFFICE = "work";
    public static final String CAT_SYSTEM = "devices";
    public static final String CAT_OTHER = "extension";

    // 扩展的矢量图标名
    public static final String SCOREBOARD = "leaderboard";
    public static final String QQ = "qq";
    public static final String WECHAT = "wechat";
    public static final String MEMBER = "member";
    public static final String ALIPAY = "alipay";
    public static final String CODE_SYMBOL = "code_symbol";
    public static final String FILE_SCRIPT = "file_script";
    public static final String HOME = "home";
    public static final String CATEGORY = "category";
    public static final String PLAY_TAB = "play_circle";
    public static final String PERSPECTIVE = "perspective";
    public static final String ROTATE_CUSTOM = "rotate_custom";
    public static final String MIRROR = "mirror";
    public static final String STRAIGHTEN_CUSTOM = "straighten_custom";
    public static final String ASPECT_RATIO_CUSTOM = "aspect_ratio_custom";
    public static final String BRIGHTNESS_CUSTOM = "brightness_custom";
    public static final String SATURATION_CUSTOM = "saturation_custom";
    public static final String HIGHLIGHTS_CUSTOM = "highlights_custom";
    public static final String SHADOWS_CUSTOM = "shadows_custom";
    public static final String BLACK_POINT_CUSTOM = "black_point_custom";
    public static final String WHITE_POINT_CUSTOM = "white_point_custom";
    public static final String TEMPERATURE_CUSTOM = "temperature_custom";
    public static final String VIGNETTE_CUSTOM = "vignette_custom";
    public static final String VIVIDNESS_CUSTOM = "vividness_custom";
    public static final String BRUSH_CUSTOM = "brush_custom";
    public static final String MARKER_PEN_CUSTOM = "marker_pen_custom";
    public static final String TEXT_CUSTOM = "text_custom";
    public static final String UNDO_CUSTOM = "undo_custom";
    public static final String REDO_CUSTOM = "redo_custom";
    public static final String DENOISE_CUSTOM = "denoise_custom";
    public static final String SHARPEN_CUSTOM = "sharpen_custom";

    /** Map from icon constant name to drawable resource name (ic_*) */
    private static final Map<String, String> DRAWABLE_MAP = new HashMap<>();
    static {
        // Navigation / Arrow
        DRAWABLE_MAP.put("arrow_back", "ic_arrow_back");
        // DRAWABLE_MAP, declared just above, maps icon keys to resource names. Most entries are
        // just the key with "ic_" prepended, which getDrawable would derive anyway. An entry
        // therefore only changes the drawn result where its value departs from that pattern,
        // though getDrawableName returns null for any key without an entry. The static block fills
        // the map once at class initialization, and no shown code writes to it afterwards.
        DRAWABLE_MAP.put("arrow_forward_ios", "ic_arrow_forward_ios");
        DRAWABLE_MAP.put("chevron_right", "ic_chevron_right");
        DRAWABLE_MAP.put("chevron_left", "ic_chevron_left");
        DRAWABLE_MAP.put("arrow_drop_down", "ic_arrow_drop_down");
        DRAWABLE_MAP.put("arrow_drop_up", "ic_arrow_drop_up");
        // This entry departs from the prefix rule: "arrow_menu_open" maps to ic_menu_open, so
        // without it getDrawable would ask for ic_arrow_menu_open instead.
        DRAWABLE_MAP.put("arrow_menu_open", "ic_menu_open");
        DRAWABLE_MAP.put("arrow_forward", "ic_arrow_forward");
        DRAWABLE_MAP.put("collapse", "ic_collapse");
        DRAWABLE_MAP.put("expand", "ic_expand");
        DRAWABLE_MAP.put("arrow_upward", "ic_arrow_upward");
        DRAWABLE_MAP.put("search", "ic_search");

        // Actions
        DRAWABLE_MAP.put("check", "ic_done");
        // "check", just above, and "done" both point at ic_done. "check" has no constant in this
        // class, so it is reached only by callers passing that literal string.
        DRAWABLE_MAP.put("done", "ic_done");
        DRAWABLE_MAP.put("delete", "ic_delete");
        DRAWABLE_MAP.put("add", "ic_add");
        DRAWABLE_MAP.put("add_box", "ic_add_box");
        DRAWABLE_MAP.put("add_link", "ic_add_link");
        DRAWABLE_MAP.put("add_photo", "ic_add_photo");
        DRAWABLE_MAP.put("save", "ic_save");
        // This single "sort" entry serves both SORT_ASC and SORT_DESC.
        DRAWABLE_MAP.put("sort", "ic_sort");
        DRAWABLE_MAP.put("close", "ic_close");
        DRAWABLE_MAP.put("filter", "ic_filter");
        DRAWABLE_MAP.put("tune", "ic_tune");
        DRAWABLE_MAP.put("refresh", "ic_refresh");
        DRAWABLE_MAP.put("more_vert", "ic_more_vert");
        DRAWABLE_MAP.put("more_horiz", "ic_more_horiz");

        // Media
        DRAWABLE_MAP.put("play_arrow", "ic_play_arrow");
        DRAWABLE_MAP.put("pause", "ic_pause");
        DRAWABLE_MAP.put("stop", "ic_stop");
        DRAWABLE_MAP.put("fast_forward", "ic_fast_forward");
        DRAWABLE_MAP.put("fast_rewind", "ic_fast_rewind");
        DRAWABLE_MAP.put("skip_next", "ic_skip_next");
        DRAWABLE_MAP.put("play_square", "ic_play_square");
        DRAWABLE_MAP.put("playlist", "ic_playlist");
        DRAWABLE_MAP.put("airplay", "ic_airplay");
        DRAWABLE_MAP.put("pip", "ic_pip");
        DRAWABLE_MAP.put("speed", "ic_speed");
        DRAWABLE_MAP.put("hd", "ic_hd");
        DRAWABLE_MAP.put("screen_rotation", "ic_screen_rotation");
        DRAWABLE_MAP.put("volume_up", "ic_volume_up");
        DRAWABLE_MAP.put("volume_down", "ic_volume_down");

        // Layout / Density / Ratio
        DRAWABLE_MAP.put("density", "ic_density");
        DRAWABLE_MAP.put("aspect_ratio", "ic_aspect_ratio");

        // Security / Lock
        DRAWABLE_MAP.put("lock", "ic_lock");
        DRAWABLE_MAP.put("lock_open", "ic_lock_open");
        DRAWABLE_MAP.put("shield", "ic_shield");
        DRAWABLE_MAP.put("shield_good", "ic_shield_good");
        DRAWABLE_MAP.put("shield_warn", "ic_shield_warn");
        DRAWABLE_MAP.put("security", "ic_security");
        DRAWABLE_MAP.put("verified", "ic_verified");

        // Share / Link
        DRAWABLE_MAP.put("share", "ic_share");
        DRAWABLE_MAP.put("link", "ic_link");
        DRAWABLE_MAP.put("link_off", "ic_link_off");
        DRAWABLE_MAP.put("browser", "ic_browser");
        // "launch" serves both LAUNCH and OPEN_NEW.
        DRAWABLE_MAP.put("launch", "ic_launch");
        DRAWABLE_MAP.put("qr_code", "ic_qr_code");

        // File ops
        DRAWABLE_MAP.put("download", "ic_download");
        DRAWABLE_MAP.put("download_done", "ic_download_done");
        DRAWABLE_MAP.put("database", "ic_database");
        DRAWABLE_MAP.put("home_storage", "ic_home_storage");
        DRAWABLE_MAP.put("install", "ic_install");
        DRAWABLE_MAP.put("upgrade", "ic_upgrade");
        DRAWABLE_MAP.put("update", "ic_update");
        DRAWABLE_MAP.put("upload", "ic_upload");
        DRAWABLE_MAP.put("storage", "ic_storage");
        DRAWABLE_MAP.put("sync", "ic_sync");
        DRAWABLE_MAP.put("cloud", "ic_cloud");
        DRAWABLE_MAP.put("backup", "ic_backup");

        // Settings / Tools
        DRAWABLE_MAP.put("settings", "ic_settings");
        DRAWABLE_MAP.put("palette", "ic_palette");
        DRAWABLE_MAP.put("color_fill", "ic_color_fill");
        DRAWABLE_MAP.put("auto_fix", "ic_auto_fix");
        DRAWABLE_MAP.put("brightness", "ic_brightness");

        // Device / Network
        DRAWABLE_MAP.put("devices", "ic_devices");
        DRAWABLE_MAP.put("smartphone", "ic_smartphone");
        DRAWABLE_MAP.put("network", "ic_network");
        DRAWABLE_MAP.put("wifi", "ic_wifi");
        DRAWABLE_MAP.put("wifi_off", "ic_wifi_off");
        DRAWABLE_MAP.put("power", "ic_power");
        DRAWABLE_MAP.put("notifications", "ic_notifications");

        // Layout
        DRAWABLE_MAP.put("legend", "ic_legend");
        DRAWABLE_MAP.put("drag", "ic_drag");
        DRAWABLE_MAP.put("view_comfy", "ic_view_comfy");
        DRAWABLE_MAP.put("space_dashboard", "ic_space_dashboard");

        // Bluetooth / Sensors
        DRAWABLE_MAP.put("bluetooth", "ic_bluetooth");
        DRAWABLE_MAP.put("sensors", "ic_sensors");
        DRAWABLE_MAP.put("nfc", "ic_nfc");
        DRAWABLE_MAP.put("usb", "ic_usb");

        // Media
        DRAWABLE_MAP.put("movie", "ic_movie");
        DRAWABLE_MAP.put("movie_filter", "ic_movie_filter");
        DRAWABLE_MAP.put("music", "ic_music");
        DRAWABLE_MAP.put("music_off", "ic_music_off");
        DRAWABLE_MAP.put("whatshot", "ic_whatshot");
        DRAWABLE_MAP.put("upcoming", "ic_upcoming");

        // Social / Bookmark
        DRAWABLE_MAP.put("swap", "ic_swap");
        DRAWABLE_MAP.put("all_inbox", "ic_all_inbox");
        DRAWABLE_MAP.put("info", "ic_info");
        DRAWABLE_MAP.put("star", "ic_star");
        DRAWABLE_MAP.put("bookmark", "ic_bookmark");
        DRAWABLE_MAP.put("bookmark_add", "ic_bookmark_add");
        DRAWABLE_MAP.put("bookmark_ok", "ic_bookmark_ok");
        DRAWABLE_MAP.put("bolt", "ic_bolt");

        // People
        DRAWABLE_MAP.put("person", "ic_person");
        DRAWABLE_MAP.put("group", "ic_group");

        // Work / Description
        DRAWABLE_MAP.put("work", "ic_work");
        DRAWABLE_MAP.put("school", "ic_school");
        DRAWABLE_MAP.put("description", "ic_description");
        DRAWABLE_MAP.put("pdf", "ic_pdf");
        DRAWABLE_MAP.put("image", "ic_image");
        DRAWABLE_MAP.put("article", "ic_article");
        DRAWABLE_MAP.put("text_snippet", "ic_text_snippet");
        DRAWABLE_MAP.put("calculate", "ic_calculate");
        // "folder" is reached from both FOLDER and CAT_FILE; several other CAT_ values also land
        // on entries in this block (description, pdf, image, text_snippet, calculate).
        DRAWABLE_MAP.put("folder", "ic_folder");
        DRAWABLE_MAP.put("table", "ic_table");
        DRAWABLE_MAP.put("edit", "ic_edit");
        DRAWABLE_MAP.put("preview", "ic_preview");
        DRAWABLE_MAP.put("print", "ic_print");
        DRAWABLE_MAP.put("slideshow", "ic_slideshow");

        // Dev
        DRAWABLE_MAP.put("build", "ic_build");
        DRAWABLE_MAP.put("extension", "ic_extension");
        DRAWABLE_MAP.put("code", "ic_code");

        // Layers / Crop / Edit
        DRAWABLE_MAP.put("layers", "ic_layers");
        DRAWABLE_MAP.put("crop", "ic_crop");
        DRAWABLE_MAP.put("merge", "ic_merge");
        DRAWABLE_MAP.put("split", "ic_split");
        DRAWABLE_MAP.put("compress", "ic_compress");
        DRAWABLE_MAP.put("shuffle", "ic_shuffle");

        DRAWABLE_MAP.put("rotate_right", "ic_rotate_right");
        DRAWABLE_MAP.put("fullscreen", "ic_fullscreen");
        DRAWABLE_MAP.put("fullscreen_exit", "ic_fullscreen_exit");
        DRAWABLE_MAP.put("draw", "ic_draw");

        // Block / Explore
        DRAWABLE_MAP.put("block", "ic_block");
        // "explore" is reached from both EXPLORE and MAPS.
        DRAWABLE_MAP.put("explore", "ic_explore");

        // History / Report / Feedback / Help
        DRAWABLE_MAP.put("history", "ic_history");
        DRAWABLE_MAP.put("report", "ic_report");
        DRAWABLE_MAP.put("feedback", "ic_feedback");
        DRAWABLE_MAP.put("help", "ic_help");

        // Social
        DRAWABLE_MAP.put("public", "ic_public");
        DRAWABLE_MAP.put("chat", "ic_chat");
        DRAWABLE_MAP.put("checklist", "ic_checklist");
        DRAWABLE_MAP.put("assignment", "ic_assignment");

        // Time / Alarm / Schedule / Timer
        DRAWABLE_MAP.put("alarm", "ic_alarm");
        DRAWABLE_MAP.put("balance", "ic_balance");
        DRAWABLE_MAP.put("timer", "ic_timer");
        DRAWABLE_MAP.put("timer_off", "ic_timer_off");
        DRAWABLE_MAP.put("schedule", "ic_schedule");

        // Accessibility
        DRAWABLE_MAP.put("accessible", "ic_accessible");
        DRAWABLE_MAP.put("contrast", "ic_contrast");
        DRAWABLE_MAP.put("mic", "ic_mic");
        // "headphones" is the key behind the HEADSET constant.
        DRAWABLE_MAP.put("headphones", "ic_headphones");
        DRAWABLE_MAP.put("hearing", "ic_hearing");
        DRAWABLE_MAP.put("mood", "ic_mood");

        // Hardware
        DRAWABLE_MAP.put("hub", "ic_hub");
        DRAWABLE_MAP.put("cable", "ic_cable");
        DRAWABLE_MAP.put("router", "ic_router");
        DRAWABLE_MAP.put("memory", "ic_memory");
        DRAWABLE_MAP.put("mouse", "ic_mouse");
        DRAWABLE_MAP.put("tv", "ic_tv");
        DRAWABLE_MAP.put("tablet", "ic_tablet");
        DRAWABLE_MAP.put("videocam", "ic_videocam");
        DRAWABLE_MAP.put("wallpaper", "ic_wallpaper");

        // Status / Warning / Error
        DRAWABLE_MAP.put("warning", "ic_warning");
        DRAWABLE_MAP.put("error", "ic_error");

        DRAWABLE_MAP.put("camera", "ic_camera");
        DRAWABLE_MAP.put("language", "ic_language");
        DRAWABLE_MAP.put("translate", "ic_translate");
        DRAWABLE_MAP.put("map", "ic_map");
        DRAWABLE_MAP.put("navigation", "ic_navigation");
        DRAWABLE_MAP.put("flight", "ic_flight");
        DRAWABLE_MAP.put("train", "ic_train");
        DRAWABLE_MAP.put("restaurant", "ic_restaurant");
        DRAWABLE_MAP.put("speaker", "ic_speaker");
        DRAWABLE_MAP.put("keyboard", "ic_keyboard");
        DRAWABLE_MAP.put("lan", "ic_lan");
        DRAWABLE_MAP.put("dns", "ic_dns");
        DRAWABLE_MAP.put("satellite", "ic_satellite");
        DRAWABLE_MAP.put("scanner", "ic_scanner");
        DRAWABLE_MAP.put("barcode", "ic_barcode");
        DRAWABLE_MAP.put("tag", "ic_tag");
        DRAWABLE_MAP.put("visibility", "ic_visibility");

        // Tools
        DRAWABLE_MAP.put("colorize", "ic_colorize");
        DRAWABLE_MAP.put("ruler", "ic_ruler");
        DRAWABLE_MAP.put("straighten", "ic_straighten");
        DRAWABLE_MAP.put("functions", "ic_functions");
        DRAWABLE_MAP.put("thumb_up", "ic_thumb_up");

        DRAWABLE_MAP.put("protractor", "ic_protractor");
        DRAWABLE_MAP.put("compass", "ic_compass");
        DRAWABLE_MAP.put("distance", "ic_distance");
        DRAWABLE_MAP.put("format_list_numbered", "ic_format_list_numbered");
        DRAWABLE_MAP.put("branding_watermark", "ic_branding_watermark");
        DRAWABLE_MAP.put("grid_view", "ic_grid_view");
        DRAWABLE_MAP.put("document_scanner", "ic_document_scanner");
        DRAWABLE_MAP.put("gif", "ic_gif");
        DRAWABLE_MAP.put("data_object", "ic_data_object");
        DRAWABLE_MAP.put("topic", "ic_topic");
        DRAWABLE_MAP.put("compare", "ic_compare");
        DRAWABLE_MAP.put("record_voice_over", "ic_record_voice_over");
        DRAWABLE_MAP.put("sticky_note_2", "ic_sticky_note_2");
        DRAWABLE_MAP.put("hourglass_top", "ic_hourglass_top");
        DRAWABLE_MAP.put("edit_note", "ic_edit_note");
        DRAWABLE_MAP.put("badge", "ic_badge");

        // Doc export / search
        DRAWABLE_MAP.put("summarize", "ic_summarize");
        DRAWABLE_MAP.put("event_available", "ic_event_available");
        DRAWABLE_MAP.put("bar_chart", "ic_bar_chart");
        DRAWABLE_MAP.put("delete_sweep", "ic_delete_sweep");
        DRAWABLE_MAP.put("sort_by_alpha", "ic_sort_by_alpha");
        DRAWABLE_MAP.put("code_blocks", "ic_code_blocks");
        DRAWABLE_MAP.put("markdown", "ic_markdown");

        // Finance / misc
        DRAWABLE_MAP.put("currency_exchange", "ic_currency_exchange");
        DRAWABLE_MAP.put("account_balance", "ic_account_balance");
        DRAWABLE_MAP.put("receipt_long", "ic_receipt_long");
        DRAWABLE_MAP.put("calendar_month", "ic_calendar_month");
        DRAWABLE_MAP.put("monitor_weight", "ic_monitor_weight");

        // Archive / file
        DRAWABLE_MAP.put("folder_zip", "ic_folder_zip");
        DRAWABLE_MAP.put("unarchive", "ic_unarchive");
        DRAWABLE_MAP.put("drive_file_rename_outline", "ic_drive_file_rename_outline");

        // Misc
        DRAWABLE_MAP.put("fingerprint", "ic_fingerprint");
        DRAWABLE_MAP.put("content_cut", "ic_content_cut");
        DRAWABLE_MAP.put("visibility_off", "ic_visibility_off");
        DRAWABLE_MAP.put("content_copy", "ic_content_copy");
        DRAWABLE_MAP.put("hard_drive", "ic_hard_drive");
        DRAWABLE_MAP.put("apps", "ic_apps");
        DRAWABLE_MAP.put("monitor", "ic_monitor");
        DRAWABLE_MAP.put("content_paste", "ic_content_paste");
        DRAWABLE_MAP.put("casino", "ic_casino");
        DRAWABLE_MAP.put("g_translate", "ic_g_translate");
        DRAWABLE_MAP.put("architecture", "ic_architecture");
        DRAWABLE_MAP.put("tools_level", "ic_tools_level");
        DRAWABLE_MAP.put("square_foot", "ic_square_foot");

        // 功能按钮
        DRAWABLE_MAP.put("light_mode", "ic_light_mode");
        DRAWABLE_MAP.put("graphic_eq", "ic_graphic_eq");
        DRAWABLE_MAP.put("sync_alt", "ic_sync_alt");
        DRAWABLE_MAP.put("local_gas_station", "ic_local_gas_station");

        // 金融/生活
        DRAWABLE_MAP.put("currency_yuan", "ic_currency_yuan");
        DRAWABLE_MAP.put("horoscope", "ic_horoscope");
        DRAWABLE_MAP.put("menstrual", "ic_menstrual");
        // "model_3d" does not follow the prefix rule: its resource is ic_3d_preview, so removing
        // this entry would make getDrawable look for ic_model_3d.
        DRAWABLE_MAP.put("model_3d", "ic_3d_preview");
        DRAWABLE_MAP.put("morse_code", "ic_morse_code");
        DRAWABLE_MAP.put("bmi", "ic_bmi");

        // 健康
        DRAWABLE_MAP.put("menstrual_flow", "ic_menstrual_flow");
        DRAWABLE_MAP.put("dysmenorrhea", "ic_dysmenorrhea");
        DRAWABLE_MAP.put("body_temperature", "ic_body_temperature");
        DRAWABLE_MAP.put("leukorrhea", "ic_leukorrhea");

        // 扩展的矢量图标映射
        DRAWABLE_MAP.put("leaderboard", "ic_leaderboard");
        DRAWABLE_MAP.put("member", "ic_member");
        DRAWABLE_MAP.put("wechat", "ic_wechat");
        DRAWABLE_MAP.put("qq", "ic_qq");
        DRAWABLE_MAP.put("alipay", "ic_alipay");
        DRAWABLE_MAP.put("code_symbol", "ic_code_symbol");
        DRAWABLE_MAP.put("file_script", "ic_file_script");
        DRAWABLE_MAP.put("home", "ic_home");
        DRAWABLE_MAP.put("category", "ic_category");
        // "play_circle" is reached through the PLAY_TAB constant, whose name does not match its
        // key.
        DRAWABLE_MAP.put("play_circle", "ic_play_circle");

        // 图片编辑功能
        DRAWABLE_MAP.put("perspective", "ic_perspective");
        DRAWABLE_MAP.put("rotate_custom", "ic_rotate_custom");
        // "mirror" maps to ic_image_mirror rather than ic_mirror, so this entry decides which
        // resource MIRROR loads.
        DRAWABLE_MAP.put("mirror", "ic_image_mirror");
        DRAWABLE_MAP.put("straighten_custom", "ic_straighten_custom");
        DRAWABLE_MAP.put("aspect_ratio_custom", "ic_aspect_ratio_custom");
        DRAWABLE_MAP.put("brightness_custom", "ic_brightness_custom");
        DRAWABLE_MAP.put("saturation_custom", "ic_saturation_custom");
        DRAWABLE_MAP.put("highlights_custom", "ic_highlights_custom");
        DRAWABLE_MAP.put("shadows_custom", "ic_shadows_custom");
        DRAWABLE_MAP.put("black_point_custom", "ic_black_point_custom");
        DRAWABLE_MAP.put("white_point_custom", "ic_white_point_custom");
        DRAWABLE_MAP.put("temperature_custom", "ic_temperature_custom");
        DRAWABLE_MAP.put("vignette_custom", "ic_vignette_custom");
        DRAWABLE_MAP.put("vividness_custom", "ic_vividness_custom");
        DRAWABLE_MAP.put("brush_custom", "ic_brush_custom");
        DRAWABLE_MAP.put("marker_pen_custom", "ic_marker_pen_custom");
        DRAWABLE_MAP.put("text_custom", "ic_text_custom");
        DRAWABLE_MAP.put("undo_custom", "ic_undo_custom");
        DRAWABLE_MAP.put("redo_custom", "ic_redo_custom");
        DRAWABLE_MAP.put("denoise_custom", "ic_denoise_custom");
        DRAWABLE_MAP.put("sharpen_custom", "ic_sharpen_custom");
    }

    /** 根据图标常量名获取 drawable 资源名 */
    public static String getDrawableName(String iconName) {
        // Returns the table value only. A name without an entry yields null, even though
        // getDrawable would still try "ic_" + name: getDrawableName("check") gives "ic_done",
        // while an unknown name or null gives null, because HashMap.get(null) returns null.
        return DRAWABLE_MAP.get(iconName);
    }

    /**
     * 根据文件分类获取图标常量名
     */
    public static String forCategory(String category) {
        // A null category and any unmatched string both fall back to CATEGORY ("category", drawn
        // as ic_category). Matching is exact and case-sensitive, so "PDF" or " pdf" reach the
        // default branch. For example, "calc" returns CAT_CALC, whose value "calculate"
        // getDrawable turns into ic_calculate. The result is an icon name to pass to load or
        // getDrawable, not a drawable.
        if (category == null) return CATEGORY;
        switch (category) {
            case "document": return CAT_DOCUMENT;
            case "pdf":      return CAT_PDF;
            case "image":    return CAT_IMAGE;
            case "text":     return CAT_TEXT;
            case "measure":  return CAT_MEASURE;
            case "calc":     return CAT_CALC;
            case "office":   return CAT_OFFICE;
            case "system":   return CAT_SYSTEM;
            case "other":    return CAT_OTHER;
            case "file":     return CAT_FILE;
            default:         return CATEGORY;
        }
    }

    /**
     * 获取图标的 Drawable
     * @param iconName 图标名称（如 Icons.SEARCH）
     * @param tintColor 染色颜色
     */
    public static Drawable getDrawable(Context ctx, String iconName, int tintColor) {
        // A null context or name goes straight to placeholder; with a null context, that call
        // lands in placeholder's fallback branch and returns a 48-pixel oval with no outline.
        if (ctx == null || iconName == null) return placeholder(ctx);
        try {
            // The table is consulted first, so entries whose value breaks the prefix pattern, such
            // as "check" to ic_done, win over the derived name.
            String drawableName = DRAWABLE_MAP.get(iconName);
            if (drawableName == null) {
                // Names missing from the table are still tried by convention: "foo" becomes
                // "ic_foo", so a drawable named ic_ plus the key resolves without a table entry.
                drawableName = "ic_" + iconName;
            }
            // getIdentifier returns 0 when no resource of that name and type exists in the
            // context's package, which is why 0 is the not-found signal before mipmap is tried.
            int resId = ctx.getResources().getIdentifier(drawableName, "drawable", ctx.getPackageName());
            if (resId == 0) {
                // Only a drawable miss reaches mipmap, so when a drawable and a mipmap share a
                // name, the drawable wins.
                resId = ctx.getResources().getIdentifier(drawableName, "mipmap", ctx.getPackageName());
            }
            // When both lookups miss, resId stays 0 and control skips to the placeholder below.
            if (resId != 0) {
                // The single-argument Resources.getDrawable is called without a theme and returns
                // a new Drawable instance that shares constant state with other instances from the
                // same resource.
                Drawable d = ctx.getResources().getDrawable(resId);
                if (d != null) {
                    // mutate gives this drawable its own state; without it, tinting could change
                    // the colour of every other view currently showing the same icon, since they
                    // share constant state.
                    Drawable wrapped = d.mutate();
                    // setTint takes an ARGB colour value, not a colour resource id; passing a
                    // resource id here would tint with that id's numeric value as if it were a
                    // colour.
                    wrapped.setTint(tintColor);
                    return wrapped;
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        // Reached both when neither folder has the resource and after any exception during lookup,
        // which is only printed, so getDrawable does not return null.
        return placeholder(ctx);
    }

    /**
     * 设置图标到 ImageView
     */
    public static void load(ImageView iv, String iconName) {
        // The default tint is read from Theme.onSurfaceVariant at each call, so icons loaded after
        // that field changes take the new colour, while icons already set keep the old one.
        load(iv, iconName, Theme.onSurfaceVariant);
    }

    /**
     * 设置图标到 ImageView（指定颜色）
     */
    public static void load(ImageView iv, String iconName, int tintColor) {
        // A null view is ignored silently. The icon is resolved with the view's own context, so
        // the lookup uses that context's package and resources.
        if (iv == null) return;
        Drawable d = getDrawable(iv.getContext(), iconName, tintColor);
        // Replaces any image previously on the view, including one set by an earlier load, with a
        // freshly mutated drawable.
        if (d != null) iv.setImageDrawable(d);
    }

    /**
     * 创建图标 ImageView（不带背景）
     */
    public static ImageView createIconView(Context ctx, String iconName, int tintColor, int sizeDp) {
        // CENTER_INSIDE keeps the icon's aspect ratio and centres it, scaling down only when the
        // drawable is larger than the view and never scaling up. No layout params are set here, so
        // the view's size comes from its parent, which is the part createIconViewSized adds.
        ImageView iv = new ImageView(ctx);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Drawable d = getDrawable(ctx, iconName, tintColor);
        if (d != null) iv.setImageDrawable(d);
        return iv;
    }

    /**
     * 创建图标 ImageView（带容器大小）
     */
    public static ImageView createIconViewSized(Context ctx, String iconName, int tintColor, int sizeDp) {
        // The drawable is resolved before sizing; the square size set below does not stretch it,
        // because CENTER_INSIDE only shrinks it to fit.
        ImageView iv = createIconView(ctx, iconName, tintColor, sizeDp);
        // Converts dp to pixels with round-half-up. For example, 20 dp at density 1.33 gives 26.6,
        // plus 0.5 is 27.1, truncated to 27; 24 dp at density 2.75 gives exactly 66. The same
        // value is used for width and height.
        int px = (int)(sizeDp * ctx.getResources().getDisplayMetrics().density + 0.5f);
        // Gravity.CENTER is carried in FrameLayout.LayoutParams, so the centring is what a
        // FrameLayout parent reads when placing the view.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(px, px, Gravity.CENTER);
        iv.setLayoutParams(lp);
        return iv;
    }

    /**
     * 创建图标 Drawable（用于菜单项、Item 等）
     */
    public static Drawable makeIconDrawable(Context ctx, String iconName, int tintColor) {
        // Gives the same result as getDrawable, including the placeholder on failure. Nothing is
        // cached, so each call loads and mutates a new drawable.
        return getDrawable(ctx, iconName, tintColor);
    }

    /**
     * 默认占位符
     */
    public static Drawable placeholder(Context ctx) {
        // The try branch sizes the circle from screen density. Any exception here, including the
        // NullPointerException from a null ctx, drops to the fixed-size fallback below.
        try {
            float density = ctx.getResources().getDisplayMetrics().density;
            // 24 dp is truncated rather than rounded: density 1.33 gives 31.92, which becomes 31
            // pixels.
            int sizePx = (int)(24 * density);
            android.graphics.drawable.GradientDrawable gd =
                new android.graphics.drawable.GradientDrawable();
            // The fill is transparent, so only the stroke set below is visible.
            gd.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            gd.setColor(Color.TRANSPARENT);
            // Zero counts as unset, so Theme.outline is used only when nonzero. A theme value of
            // exactly 0 therefore gets the fixed fallback colour instead.
            int color = Theme.outline != 0 ? Theme.outline : 0xFF79747E;
            // Stroke width is 1.5 times density, truncated and floored at 1 pixel: density 0.75
            // gives 1.125, hence 1, and density 2.75 gives 4.125, hence 4.
            gd.setStroke(Math.max(1, (int)(density * 1.5f)), color);
            // setSize gives the drawable an intrinsic size, which a wrap_content ImageView
            // measures; a GradientDrawable without it reports no intrinsic width or height.
            gd.setSize(sizePx, sizePx);
            return gd;
        } catch (Exception e) {
            // ctx 为空或资源不可用时的固定尺寸占位
            android.graphics.drawable.GradientDrawable gd =
                new android.graphics.drawable.GradientDrawable();
            gd.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            gd.setColor(Color.TRANSPARENT);
            // This fallback uses 48 raw pixels, not dp, and sets no stroke, so it reserves space
            // on screen but draws nothing visible.
            gd.setSize(48, 48);
            return gd;
        }
    }

    /**
     * Does nothing: the table fills itself at class load and lookups happen on demand in
     * getDrawable, so calling this or not has no effect on later icon loading.
     */
    public static void init(Context ctx) {
        // 无需初始化
    }
}
