/*
 * Shows icon-font glyphs as JavaFX labels. When the class loads it registers the bundled TTF once.
 * After that, each AwesomeIcon shows one or more glyph chars as its label text and carries the
 * "awesome" style class, an inline FontAwesome font family and, through setSize, at most one of
 * the small, medium, large or xlarge classes for a stylesheet to match. The public char constants
 * give the glyph codepoints that callers pass to the constructors or to setIcon. Static factories
 * build plain Labels for a single glyph or a short text, and StackPanes that layer glyphs and text
 * into composite icons.
 */
package uk.wellarix.mediamagic.accio;

import javafx.beans.DefaultProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

/**
 * Names icon as the default property, so FXML treats content nested inside an AwesomeIcon element
 * as that property, which is read and written through getIcon and setIcon.
 */
@DefaultProperty("icon")
public class AwesomeIcon extends Label {

	/**
	 * These values are thresholds for setSize, not pixel or em amounts. A size at DEFAULT_SIZE
	 * gets no size class. Any other size picks the largest threshold it reaches, and a size below
	 * DEFAULT_SIZE counts as small.
	 */
	public static final double SMALL_SIZE = 0.0;
	public static final double DEFAULT_SIZE = 1.0;
	public static final double MEDUIM_SIZE = 2.0;
	public static final double LARGE_SIZE = 3.0;
	public static final double XLARGE_SIZE = 4.0;
	/**
	 * Holds the last value passed to setSize. Until setSize is called it keeps the Java default
	 * 0.0, equal to SMALL_SIZE, but no "small" class is added in that case.
	 */
	private double size;

	/*
	 * Labels for the fontawesome glyphs
	 */
	public static final char glass = '\uf000';
	/**
	 * Each constant is one char in the Unicode private-use range, shown as a glyph only when the
	 * label renders in the loaded icon font. Some codepoints in the run have no constant, and
	 * several names share one value, so those names are aliases that compare equal with ==.
	 */
	public static final char music = '\uf001';
	public static final char search = '\uf002';
	public static final char envelope_alt = '\uf003';
	public static final char heart = '\uf004';
	public static final char star = '\uf005';
	public static final char star_alt = '\uf006';
	public static final char user = '\uf007';
	public static final char film = '\uf008';
	public static final char th_large = '\uf009';
	public static final char th = '\uf00a';
	public static final char th_list = '\uf00b';
	public static final char check = '\uf00c';
	public static final char times = '\uf00d';
	public static final char search_plus = '\uf00e';
	public static final char search_minus = '\uf010';
	public static final char power_off = '\uf011';
	public static final char signal = '\uf012';
	/**
	 * gear and cog hold the same char, so either name yields the same glyph and the same getIcon
	 * result.
	 */
	public static final char gear = '\uf013';
	public static final char cog = '\uf013';
	public static final char trash_alt = '\uf014';
	public static final char home = '\uf015';
	public static final char file_alt = '\uf016';
	public static final char clock_alt = '\uf017';
	public static final char road = '\uf018';
	public static final char download = '\uf019';
	public static final char arrow_circle_alt_down = '\uf01a';
	public static final char arrow_circle_alt_up = '\uf01b';
	public static final char inbox = '\uf01c';
	public static final char play_circle_alt = '\uf01d';
	public static final char rotate_right = '\uf01e';
	public static final char repeat = '\uf01e';
	public static final char refresh = '\uf021';
	public static final char list_alt = '\uf022';
	public static final char lock = '\uf023';
	public static final char flag = '\uf024';
	public static final char headphones = '\uf025';
	public static final char volume_off = '\uf026';
	public static final char volume_down = '\uf027';
	public static final char volume_up = '\uf028';
	public static final char qrcode = '\uf029';
	public static final char barcode = '\uf02a';
	public static final char tag = '\uf02b';
	public static final char tags = '\uf02c';
	public static final char book = '\uf02d';
	public static final char bookmark = '\uf02e';
	public static final char print = '\uf02f';
	public static final char camera = '\uf030';
	public static final char font = '\uf031';
	public static final char bold = '\uf032';
	public static final char italic = '\uf033';
	public static final char text_height = '\uf034';
	public static final char text_width = '\uf035';
	public static final char align_left = '\uf036';
	public static final char align_center = '\uf037';
	public static final char align_right = '\uf038';
	public static final char align_justify = '\uf039';
	public static final char list = '\uf03a';
	public static final char dedent = '\uf03b';
	public static final char outdent = '\uf03b';
	public static final char indent = '\uf03c';
	public static final char video_camera = '\uf03d';
	public static final char photo = '\uf03e';
	public static final char image = '\uf03e';
	public static final char picture_alt = '\uf03e';
	public static final char pencil = '\uf040';
	public static final char map_marker = '\uf041';
	public static final char adjust = '\uf042';
	public static final char tint = '\uf043';
	public static final char edit = '\uf044';
	public static final char picture = '\uf03e';
	public static final char pencil_square_alt = '\uf03e';
	public static final char share_square_alt = '\uf045';
	public static final char check_square_alt = '\uf046';
	public static final char arrows = '\uf047';
	public static final char step_backward = '\uf048';
	public static final char fast_backward = '\uf049';
	public static final char backward = '\uf04a';
	public static final char play = '\uf04b';
	public static final char pause = '\uf04c';
	public static final char stop = '\uf04d';
	public static final char forward = '\uf04e';
	public static final char fast_forward = '\uf050';
	public static final char step_forward = '\uf051';
	public static final char eject = '\uf052';
	public static final char chevron_left = '\uf053';
	public static final char chevron_right = '\uf054';
	public static final char plus_circle = '\uf055';
	public static final char minus_circle = '\uf056';
	public static final char times_circle = '\uf057';
	public static final char check_circle = '\uf058';
	public static final char question_circle = '\uf059';
	public static final char info_circle = '\uf05a';
	public static final char crosshairs = '\uf05b';
	public static final char times_circle_alt = '\uf05c';
	public static final char check_circle_alt = '\uf05d';
	public static final char ban = '\uf05e';
	public static final char arrow_left = '\uf060';
	public static final char arrow_right = '\uf061';
	public static final char arrow_up = '\uf062';
	public static final char arrow_down = '\uf063';
	public static final char mail_forward = '\uf064';
	public static final char share = '\uf064';
	public static final char expand = '\uf065';
	public static final char compress = '\uf066';
	public static final char plus = '\uf067';
	public static final char minus = '\uf068';
	public static final char asterisk = '\uf069';
	public static final char exclamation_circle = '\uf06a';
	public static final char gift = '\uf06b';
	public static final char leaf = '\uf06c';
	public static final char fire = '\uf06d';
	public static final char eye = '\uf06e';
	public static final char eye_slash = '\uf070';
	public static final char warning = '\uf071';
	public static final char exclamation_triangle = '\uf071';
	public static final char plane = '\uf072';
	public static final char calendar = '\uf073';
	public static final char random = '\uf074';
	public static final char comment = '\uf075';
	public static final char magnet = '\uf076';
	public static final char chevron_up = '\uf077';
	public static final char chevron_down = '\uf078';
	public static final char retweet = '\uf079';
	public static final char shopping_cart = '\uf07a';
	public static final char folder = '\uf07b';
	public static final char folder_open = '\uf07c';
	public static final char arrows_v = '\uf07d';
	public static final char arrows_h = '\uf07e';
	public static final char bar_chart_alt = '\uf080';
	public static final char twitter_square = '\uf081';
	public static final char facebook_square = '\uf082';
	public static final char camera_retro = '\uf083';
	public static final char key = '\uf084';
	public static final char gears = '\uf085';
	public static final char cogs = '\uf085';
	public static final char comments = '\uf086';
	public static final char thumbs_alt_up = '\uf087';
	public static final char thumbs_alt_down = '\uf088';
	public static final char star_half = '\uf089';
	public static final char heart_alt = '\uf08a';
	public static final char sign_out = '\uf08b';
	public static final char linkedin_square = '\uf08c';
	public static final char thumb_tack = '\uf08d';
	public static final char external_link = '\uf08e';
	public static final char sign_in = '\uf090';
	public static final char trophy = '\uf091';
	public static final char github_square = '\uf092';
	public static final char upload = '\uf093';
	public static final char lemon_alt = '\uf094';
	public static final char phone = '\uf095';
	public static final char square_alt = '\uf096';
	public static final char bookmark_alt = '\uf097';
	public static final char phone_square = '\uf098';
	public static final char twitter = '\uf099';
	public static final char facebook = '\uf09a';
	public static final char github = '\uf09b';
	public static final char unlock = '\uf09c';
	public static final char credit_card = '\uf09d';
	public static final char rss = '\uf09e';
	public static final char hdd_alt = '\uf0a0';
	public static final char bullhorn = '\uf0a1';
	public static final char bell = '\uf0f3';
	public static final char certificate = '\uf0a3';
	public static final char hand_alt_right = '\uf0a4';
	public static final char hand_alt_left = '\uf0a5';
	public static final char hand_alt_up = '\uf0a6';
	public static final char hand_alt_down = '\uf0a7';
	public static final char arrow_circle_left = '\uf0a8';
	public static final char arrow_circle_right = '\uf0a9';
	public static final char arrow_circle_up = '\uf0aa';
	public static final char arrow_circle_down = '\uf0ab';
	public static final char globe = '\uf0ac';
	public static final char wrench = '\uf0ad';
	public static final char tasks = '\uf0ae';
	public static final char filter = '\uf0b0';
	public static final char briefcase = '\uf0b1';
	public static final char arrows_alt = '\uf0b2';
	public static final char group = '\uf0c0';
	public static final char users = '\uf0c0';
	public static final char chain = '\uf0c1';
	public static final char link = '\uf0c1';
	public static final char cloud = '\uf0c2';
	public static final char flask = '\uf0c3';
	public static final char cut = '\uf0c4';
	public static final char scissors = '\uf0c4';
	public static final char copy = '\uf0c5';
	public static final char files_alt = '\uf0c5';
	public static final char paperclip = '\uf0c6';
	public static final char save = '\uf0c7';
	public static final char floppy_alt = '\uf0c7';
	public static final char square = '\uf0c8';
	public static final char navicon = '\uf0c9';
	public static final char reorder = '\uf0c9';
	public static final char bars = '\uf0c9';
	public static final char list_ul = '\uf0ca';
	public static final char list_ol = '\uf0cb';
	public static final char strikethrough = '\uf0cc';
	public static final char underline = '\uf0cd';
	public static final char table = '\uf0ce';
	public static final char magic = '\uf0d0';
	public static final char truck = '\uf0d1';
	public static final char pinterest = '\uf0d2';
	public static final char pinterest_square = '\uf0d3';
	public static final char google_plus_square = '\uf0d4';
	public static final char google_plus = '\uf0d5';
	public static final char money = '\uf0d6';
	public static final char caret_down = '\uf0d7';
	public static final char caret_up = '\uf0d8';
	public static final char caret_left = '\uf0d9';
	public static final char caret_right = '\uf0da';
	public static final char columns = '\uf0db';
	public static final char unsorted = '\uf0dc';
	public static final char sort = '\uf0dc';
	public static final char sort_down = '\uf0dd';
	public static final char sort_desc = '\uf0dd';
	public static final char sort_up = '\uf0de';
	public static final char sort_asc = '\uf0de';
	public static final char envelope = '\uf0e0';
	public static final char linkedin = '\uf0e1';
	public static final char rotate_left = '\uf0e2';
	public static final char undo = '\uf0e2';
	public static final char legal = '\uf0e3';
	public static final char gavel = '\uf0e3';
	public static final char dashboard = '\uf0e4';
	public static final char tachometer = '\uf0e4';
	public static final char comment_alt = '\uf0e5';
	public static final char comments_alt = '\uf0e6';
	public static final char flash = '\uf0e7';
	public static final char bolt = '\uf0e7';
	public static final char sitemap = '\uf0e8';
	public static final char umbrella = '\uf0e9';
	public static final char paste = '\uf0ea';
	public static final char clipboard = '\uf0ea';
	public static final char lightbulb_alt = '\uf0eb';
	public static final char exchange = '\uf0ec';
	public static final char cloud_download = '\uf0ed';
	public static final char cloud_upload = '\uf0ee';
	public static final char user_md = '\uf0f0';
	public static final char stethoscope = '\uf0f1';
	public static final char suitcase = '\uf0f2';
	public static final char bell_alt = '\uf0a2';
	public static final char coffee = '\uf0f4';
	public static final char cutlery = '\uf0f5';
	public static final char file_text_alt = '\uf0f6';
	public static final char building_alt = '\uf0f7';
	public static final char hospital_alt = '\uf0f8';
	public static final char ambulance = '\uf0f9';
	public static final char medkit = '\uf0fa';
	public static final char fighter_jet = '\uf0fb';
	public static final char beer = '\uf0fc';
	public static final char h_square = '\uf0fd';
	public static final char plus_square = '\uf0fe';
	public static final char angle_double_left = '\uf100';
	public static final char angle_double_right = '\uf101';
	public static final char angle_double_up = '\uf102';
	public static final char angle_double_down = '\uf103';
	public static final char angle_left = '\uf104';
	public static final char angle_right = '\uf105';
	public static final char angle_up = '\uf106';
	public static final char angle_down = '\uf107';
	public static final char desktop = '\uf108';
	public static final char laptop = '\uf109';
	public static final char tablet = '\uf10a';
	public static final char mobile_phone = '\uf10b';
	public static final char mobile = '\uf10b';
	public static final char circle_alt = '\uf10c';
	public static final char quote_left = '\uf10d';
	public static final char quote_right = '\uf10e';
	public static final char spinner = '\uf110';
	public static final char circle = '\uf111';
	public static final char mail_reply = '\uf112';
	public static final char reply = '\uf112';
	public static final char github_alt = '\uf113';
	public static final char folder_alt = '\uf114';
	public static final char folder_open_alt = '\uf115';
	public static final char smile_alt = '\uf118';
	public static final char frown_alt = '\uf119';
	public static final char meh_alt = '\uf11a';
	public static final char gamepad = '\uf11b';
	public static final char keyboard_alt = '\uf11c';
	public static final char flag_alt = '\uf11d';
	public static final char flag_checkered = '\uf11e';
	public static final char terminal = '\uf120';
	public static final char code = '\uf121';
	public static final char mail_reply_all = '\uf122';
	public static final char reply_all = '\uf122';
	public static final char star_half_empty = '\uf123';
	public static final char star_half_full = '\uf123';
	public static final char star_half_alt = '\uf123';
	public static final char location_arrow = '\uf124';
	public static final char crop = '\uf125';
	public static final char code_fork = '\uf126';
	public static final char unlink = '\uf127';
	public static final char chain_broken = '\uf127';
	public static final char question = '\uf128';
	public static final char info = '\uf129';
	public static final char exclamation = '\uf12a';
	public static final char superscript = '\uf12b';
	public static final char subscript = '\uf12c';
	public static final char eraser = '\uf12d';
	public static final char puzzle_piece = '\uf12e';
	public static final char microphone = '\uf130';
	public static final char microphone_slash = '\uf131';
	public static final char shield = '\uf132';
	public static final char calendar_alt = '\uf133';
	public static final char fire_extinguisher = '\uf134';
	public static final char rocket = '\uf135';
	public static final char maxcdn = '\uf136';
	public static final char chevron_circle_left = '\uf137';
	public static final char chevron_circle_right = '\uf138';
	public static final char chevron_circle_up = '\uf139';
	public static final char chevron_circle_down = '\uf13a';
	public static final char html5 = '\uf13b';
	public static final char css3 = '\uf13c';
	public static final char anchor = '\uf13d';
	public static final char unlock_alt = '\uf13e';
	public static final char bullseye = '\uf140';
	public static final char ellipsis_h = '\uf141';
	public static final char ellipsis_v = '\uf142';
	public static final char rss_square = '\uf143';
	public static final char play_circle = '\uf144';
	public static final char ticket = '\uf145';
	public static final char minus_square = '\uf146';
	public static final char minus_square_alt = '\uf147';
	public static final char level_up = '\uf148';
	public static final char level_down = '\uf149';
	public static final char check_square = '\uf14a';
	public static final char pencil_square = '\uf14b';
	public static final char external_link_square = '\uf14c';
	public static final char share_square = '\uf14d';
	public static final char compass = '\uf14e';
	public static final char toggle_down = '\uf150';
	public static final char caret_square_alt_down = '\uf150';
	public static final char toggle_up = '\uf151';
	public static final char caret_square_alt_up = '\uf151';
	public static final char toggle_right = '\uf152';
	public static final char caret_square_alt_right = '\uf152';
	public static final char euro = '\uf153';
	public static final char eur = '\uf153';
	public static final char gbp = '\uf154';
	public static final char dollar = '\uf155';
	public static final char usd = '\uf155';
	public static final char rupee = '\uf156';
	public static final char inr = '\uf156';
	/**
	 * Four names resolve to one char here, so getIcon cannot tell which of these names a caller
	 * used.
	 */
	public static final char cny = '\uf157';
	public static final char rmb = '\uf157';
	public static final char yen = '\uf157';
	public static final char jpy = '\uf157';
	public static final char ruble = '\uf158';
	public static final char rouble = '\uf158';
	public static final char rub = '\uf158';
	public static final char won = '\uf159';
	public static final char krw = '\uf159';
	public static final char bitcoin = '\uf15a';
	public static final char btc = '\uf15a';
	public static final char file = '\uf15b';
	public static final char file_text = '\uf15c';
	public static final char sort_alpha_asc = '\uf15d';
	public static final char sort_alpha_desc = '\uf15e';
	public static final char sort_amount_asc = '\uf160';
	public static final char sort_amount_desc = '\uf161';
	public static final char sort_numeric_asc = '\uf162';
	public static final char sort_numeric_desc = '\uf163';
	public static final char thumbs_up = '\uf164';
	public static final char thumbs_down = '\uf165';
	public static final char youtube_square = '\uf166';
	public static final char youtube = '\uf167';
	public static final char xing = '\uf168';
	public static final char xing_square = '\uf169';
	public static final char youtube_play = '\uf16a';
	public static final char dropbox = '\uf16b';
	public static final char stack_overflow = '\uf16c';
	public static final char instagram = '\uf16d';
	public static final char flickr = '\uf16e';
	public static final char adn = '\uf170';
	public static final char bitbucket = '\uf171';
	public static final char bitbucket_square = '\uf172';
	public static final char tumblr = '\uf173';
	public static final char tumblr_square = '\uf174';
	public static final char long_arrow_down = '\uf175';
	public static final char long_arrow_up = '\uf176';
	public static final char long_arrow_left = '\uf177';
	public static final char long_arrow_right = '\uf178';
	public static final char apple = '\uf179';
	public static final char windows = '\uf17a';
	public static final char android = '\uf17b';
	public static final char linux = '\uf17c';
	public static final char dribbble = '\uf17d';
	public static final char skype = '\uf17e';
	public static final char foursquare = '\uf180';
	public static final char trello = '\uf181';
	public static final char female = '\uf182';
	public static final char male = '\uf183';
	public static final char gittip = '\uf184';
	public static final char sun_alt = '\uf185';
	public static final char moon_alt = '\uf186';
	public static final char archive = '\uf187';
	public static final char bug = '\uf188';
	public static final char vk = '\uf189';
	public static final char weibo = '\uf18a';
	public static final char renren = '\uf18b';
	public static final char pagelines = '\uf18c';
	public static final char stack_exchange = '\uf18d';
	public static final char arrow_circle_alt_right = '\uf18e';
	public static final char arrow_circle_alt_left = '\uf190';
	public static final char toggle_left = '\uf191';
	public static final char caret_square_alt_left = '\uf191';
	public static final char dot_circle_alt = '\uf192';
	public static final char wheelchair = '\uf193';
	public static final char vimeo_square = '\uf194';
	public static final char turkish_lira = '\uf195';
	public static final char try_alt = '\uf195';
	public static final char plus_square_alt = '\uf196';
	public static final char space_shuttle = '\uf197';
	public static final char slack = '\uf198';
	public static final char envelope_square = '\uf199';
	public static final char wordpress = '\uf19a';
	public static final char openid = '\uf19b';
	public static final char institution = '\uf19c';
	public static final char bank = '\uf19c';
	public static final char university = '\uf19c';
	public static final char mortar_board = '\uf19d';
	public static final char graduation_cap = '\uf19d';
	public static final char yahoo = '\uf19e';
	public static final char google = '\uf1a0';
	public static final char reddit = '\uf1a1';
	public static final char reddit_square = '\uf1a2';
	public static final char stumbleupon_circle = '\uf1a3';
	public static final char stumbleupon = '\uf1a4';
	public static final char delicious = '\uf1a5';
	public static final char digg = '\uf1a6';
	public static final char pied_piper_square = '\uf1a7';
	public static final char pied_piper = '\uf1a7';
	public static final char pied_piper_alt = '\uf1a8';
	public static final char drupal = '\uf1a9';
	public static final char joomla = '\uf1aa';
	public static final char language = '\uf1ab';
	public static final char fax = '\uf1ac';
	public static final char building = '\uf1ad';
	public static final char child = '\uf1ae';
	public static final char paw = '\uf1b0';
	public static final char spoon = '\uf1b1';
	public static final char cube = '\uf1b2';
	public static final char cubes = '\uf1b3';
	public static final char behance = '\uf1b4';
	public static final char behance_square = '\uf1b5';
	public static final char steam = '\uf1b6';
	public static final char steam_square = '\uf1b7';
	public static final char recycle = '\uf1b8';
	public static final char automobile = '\uf1b9';
	public static final char car = '\uf1b9';
	public static final char cab = '\uf1ba';
	public static final char taxi = '\uf1ba';
	public static final char tree = '\uf1bb';
	public static final char spotify = '\uf1bc';
	public static final char deviantart = '\uf1bd';
	public static final char soundcloud = '\uf1be';
	public static final char database = '\uf1c0';
	public static final char file_pdf_alt = '\uf1c1';
	public static final char file_word_alt = '\uf1c2';
	public static final char file_excel_alt = '\uf1c3';
	public static final char file_powerpoint_alt = '\uf1c4';
	public static final char file_photo_alt = '\uf1c5';
	public static final char file_picture_alt = '\uf1c5';
	public static final char file_image_alt = '\uf1c5';
	public static final char file_zip_alt = '\uf1c6';
	public static final char file_archive_alt = '\uf1c6';
	public static final char file_sound_alt = '\uf1c7';
	public static final char file_audio_alt = '\uf1c7';
	public static final char file_movie_alt = '\uf1c8';
	public static final char file_video_alt = '\uf1c8';
	public static final char file_code_alt = '\uf1c9';
	public static final char vine = '\uf1ca';
	public static final char codepen = '\uf1cb';
	public static final char jsfiddle = '\uf1cc';
	public static final char life_bouy = '\uf1cd';
	public static final char life_saver = '\uf1cd';
	public static final char support = '\uf1cd';
	public static final char life_ring = '\uf1cd';
	public static final char circle_alt_notch = '\uf1ce';
	public static final char ra = '\uf1d0';
	public static final char rebel = '\uf1d0';
	public static final char ge = '\uf1d1';
	public static final char empire = '\uf1d1';
	public static final char git_square = '\uf1d2';
	public static final char git = '\uf1d3';
	public static final char hacker_news = '\uf1d4';
	public static final char tencent_weibo = '\uf1d5';
	public static final char qq = '\uf1d6';
	public static final char wechat = '\uf1d7';
	public static final char weixin = '\uf1d7';
	public static final char send = '\uf1d8';
	public static final char paper_plane = '\uf1d8';
	public static final char send_alt = '\uf1d9';
	public static final char paper_plane_alt = '\uf1d9';
	public static final char history = '\uf1da';
	public static final char circle_thin = '\uf1db';
	public static final char header = '\uf1dc';
	public static final char paragraph = '\uf1dd';
	public static final char sliders = '\uf1de';
	public static final char share_alt = '\uf1e0';
	public static final char share_alt_square = '\uf1e1';
	public static final char bomb = '\uf1e2';

	static {
		// Runs once when the class is initialised, before any constructor or static factory runs,
		// so the font family is already registered when the inline -fx-font-family style is
		// resolved. The 12 is only the size of the Font returned by this call, and that Font is
		// discarded. Label sizes come from the style rules instead.
		Font.loadFont(AwesomeIcon.class.getResourceAsStream("/fontawesome-webfont.ttf"), 12);
	}

	/**
	 * Used when no glyph is given, as when FXML builds the element and then supplies the icon
	 * through the default property. This path adds only the "awesome" class and centred alignment:
	 * it sets no inline font family and never calls setSize, so any glyph font must come from a
	 * stylesheet.
	 */
	public AwesomeIcon() {
		setTextAlignment(TextAlignment.CENTER);
		getStyleClass().add("awesome");
	}

	/**
	 * Sets the inline font family before the glyph text, so the char renders in the icon font.
	 * setSize is not called, so getSize stays 0.0 and no size class is added.
	 */
	public AwesomeIcon(char icon) {
		getStyleClass().add("awesome");
		setStyle("-fx-font-family: FontAwesome;");
		setIcon(icon);
	}

	/**
	 * Applies the size classes before the text. For example, size 3.0 adds "large" and size 1.0
	 * adds no size class, so the stylesheet's rule for "awesome" alone applies.
	 */
	public AwesomeIcon(char icon, double size) {
		setStyle("-fx-font-family: FontAwesome;");
		getStyleClass().add("awesome");
		setSize(size);
		setIcon(icon);
	}

	/**
	 * Shows several glyphs side by side in one label. An empty varargs array is rejected before
	 * any styling, so a built instance always holds at least one glyph char.
	 */
	public AwesomeIcon(double size, char ... icons) {
		if (icons.length == 0) {
			throw new IllegalArgumentException("No icon set in constructor");
		}
		setStyle("-fx-font-family: FontAwesome;");
		getStyleClass().add("awesome");
		setSize(size);
		setJoinedIcon(1, icons);
		prefWidth(size * icons.length);
	}

	/**
	 * Replaces the whole label text with a one-char string, dropping any glyphs set earlier by
	 * setJoinedIcon.
	 */
	public void setIcon(char icon) {
		setText(Character.toString(icon));
	}

	/**
	 * String.valueOf(char[]) joins the chars in array order, so passing play then pause gives a
	 * two-char text with the play glyph first.
	 */
	public void setJoinedIcon(double xGap, char ... icons) {
		setText(String.valueOf(icons));
	}
	/**
	 * Returns the first char of the text, or 0 when the text is null or empty. After setJoinedIcon
	 * only the first glyph comes back, so a later setIcon(getIcon()) would drop the rest.
	 */
	public char getIcon() {
		String text = getText();
		if (text == null || text.isEmpty()) {
			return 0;
		}
		else {
			return text.charAt(0);
		}
	}

	/**
	 * Both accessors are final, so the setSize calls made from the constructors always run this
	 * implementation, never a subclass override.
	 */
	public final double getSize() {
		return size;
	}

	/**
	 * Removes every size class first, so repeated calls leave at most one size class on the node
	 * instead of piling them up. For example, setSize(4.0) then setSize(2.5) ends with "medium"
	 * only.
	 */
	public final void setSize(double size) {
		getStyleClass().removeAll("small", "medium", "large", "xlarge");
		this.size = size;
		// Checks the thresholds from largest down, so each size lands in the first band it
		// reaches. For example, 5.0 becomes xlarge, 3.2 becomes large, 2.0 becomes medium and 0.5
		// becomes small. A value from just above 1.0 up to just below 2.0, such as 1.5, gets no
		// class, the same as DEFAULT_SIZE.
		if (size != DEFAULT_SIZE) {
			if (size >= XLARGE_SIZE) {
				getStyleClass().add("xlarge");
			}
			else if (size >= LARGE_SIZE) {
				getStyleClass().add("large");
			}
			else if (size >= MEDUIM_SIZE) {
				getStyleClass().add("medium");
			}
			else if (size < DEFAULT_SIZE){
				getStyleClass().add("small");
			}
		}
	}

	/**
	 * Builds a plain Label, not an AwesomeIcon, so it has no getIcon and no size classes. The same
	 * size value sets the preferred width and height and, as an em value, the font size in the
	 * inline style. For example, size 2.0 gives a preferred 2.0 by 2.0 box and "-fx-font-size:
	 * 2.0em".
	 */
	public static Label createAwesomeNode(char icon, double size) {
		Label label = new Label();
		label.setText(Character.toString(icon));
		label.setPrefHeight(size);
		label.setPrefWidth(size);
		// CLIP cuts off a glyph wider than the label instead of replacing it with an ellipsis,
		// which would hide a one-char icon entirely.
		label.setTextOverrun(OverrunStyle.CLIP);
		label.setAlignment(Pos.CENTER);
		label.getStyleClass().add("awesome");
		// The inline style sets the font family and size on this node directly, so they take
		// effect without any stylesheet rule for "awesome".
		label.setStyle("-fx-font-size: " + size + "em; -fx-font-family: FontAwesome;");
		return label;
	}

	/**
	 * Shows a short plain-text tag in bold sans rather than a glyph. The text must not be null,
	 * because its length is read to compute the horizontal scale.
	 */
	public static Label createTextIcon(String text, double size) {
		Label label = new Label();
		label.setText(text);
		// Squeezes longer text horizontally by one over the length minus one, with the divisor
		// floored at 1. For example, "PDF" gives 1/2 = 0.5. "AB", a single char and the empty
		// string all give 1, so they are not scaled.
		label.setScaleX(1f/Math.max(1, text.length()-1));
		label.setTextOverrun(OverrunStyle.CLIP);
		label.setAlignment(Pos.CENTER);
		label.getStyleClass().add("awesome");
		// The font size uses the same em scheme as createAwesomeNode, so a text icon and a glyph
		// icon built with the same size get the same font size.
		label.setStyle("-fx-font-size: " + size + "em; -fx-font-family: Sans; -fx-font-weight: bolder");
		return label;
	}

	/**
	 * Layers two glyphs in one StackPane, with the border glyph at size and the centre glyph one
	 * step smaller. Both pass through setSize, so size 3.0 gives an outer "large" and an inner
	 * "medium". Size 1.0 gives an outer with no size class and an inner "small" at 0.0.
	 */
	public static Node createStackedNode(double size, char border, char center) {
		StackPane stack = new StackPane();
		Label in = new AwesomeIcon(center, size - DEFAULT_SIZE);
		Label out = new AwesomeIcon(border, size);
		StackPane.setAlignment(in, Pos.CENTER);
		StackPane.setAlignment(out, Pos.CENTER);
		// StackPane paints children in list order, so adding out before in draws the centre glyph
		// on top of the border glyph.
		stack.getChildren().addAll(out, in);
		// The per-child CENTER alignments set just above take precedence over this pane default
		// for both labels.
		stack.setAlignment(Pos.BASELINE_CENTER);
		return stack;
	}

	/**
	 * Builds a file-shaped icon: a file_alt glyph at full size, a small glyph shifted toward the
	 * upper left, and an extension text shifted down. All offsets are fractions of size.
	 */
	public static Node createFileNode(double size, char character, String ext) {
		StackPane stack = new StackPane();
		// The inner glyph's size goes through the setSize thresholds. For example, size 10 gives
		// 2.0, so "medium", and size 4 gives 0.8, so "small".
		Label in = new AwesomeIcon(character, size * 0.2);
		Text text = new Text(ext);
		// The translations are in pixels and scale with size. With size 10 the glyph moves by
		// (-1.5, -2.0) and the text moves down by 1.5 from the centred position.
		in.setTranslateX(-(size * 0.15));
		in.setTranslateY(-(size * 0.2));
		text.setTranslateY(size * 0.15);
		// The background glyph is added first so it is painted underneath. The inner glyph comes
		// next and the Text comes last, so the extension text is drawn over everything else.
		stack.getChildren().addAll(new AwesomeIcon(file_alt, size), in, text);
		stack.setAlignment(Pos.CENTER);
		return stack;
	}



}
