package de.obsavel.savechat;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg_dark = 0x7f040002;

    public static int bg_light = 0x7f040003;

    public static int brand_blue = 0x7f040004;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_alarm = 0x7f060017;

    public static int ic_archive = 0x7f060018;

    public static int ic_arrow_down = 0x7f060019;

    public static int ic_arrow_up = 0x7f06001a;

    public static int ic_audio = 0x7f06001b;

    public static int ic_backup = 0x7f06001c;

    public static int ic_badge = 0x7f06001d;

    public static int ic_block = 0x7f06001e;

    public static int ic_bluetooth = 0x7f06001f;

    public static int ic_brush = 0x7f060020;

    public static int ic_cake = 0x7f060021;

    public static int ic_call = 0x7f060022;

    public static int ic_call_end = 0x7f060029;

    public static int ic_camera = 0x7f06002a;

    public static int ic_chat = 0x7f06002b;

    public static int ic_check = 0x7f06002c;

    public static int ic_close = 0x7f06002d;

    public static int ic_contacts = 0x7f06002e;

    public static int ic_copy = 0x7f06002f;

    public static int ic_crop = 0x7f060030;

    public static int ic_delete = 0x7f060031;

    public static int ic_download = 0x7f060032;

    public static int ic_edit = 0x7f060033;

    public static int ic_event = 0x7f060034;

    public static int ic_eye = 0x7f060035;

    public static int ic_eye_off = 0x7f060036;

    public static int ic_file = 0x7f060037;

    public static int ic_file_android = 0x7f060038;

    public static int ic_file_book = 0x7f060039;

    public static int ic_file_code = 0x7f06003a;

    public static int ic_file_doc = 0x7f06003b;

    public static int ic_file_pdf = 0x7f06003c;

    public static int ic_file_slides = 0x7f06003d;

    public static int ic_file_table = 0x7f06003e;

    public static int ic_file_text = 0x7f06003f;

    public static int ic_flip_camera = 0x7f060040;

    public static int ic_folder = 0x7f060041;

    public static int ic_forward = 0x7f060042;

    public static int ic_group_add = 0x7f060043;

    public static int ic_headset = 0x7f060044;

    public static int ic_help = 0x7f060045;

    public static int ic_info = 0x7f060046;

    public static int ic_launcher_background = 0x7f060047;

    public static int ic_launcher_foreground = 0x7f060048;

    public static int ic_link = 0x7f060049;

    public static int ic_list = 0x7f06004a;

    public static int ic_location = 0x7f06004b;

    public static int ic_lock = 0x7f06004c;

    public static int ic_mic = 0x7f06004d;

    public static int ic_mic_off = 0x7f06004e;

    public static int ic_mood = 0x7f06004f;

    public static int ic_mute = 0x7f060050;

    public static int ic_my_location = 0x7f060051;

    public static int ic_notifications = 0x7f060052;

    public static int ic_pause = 0x7f060053;

    public static int ic_person = 0x7f060054;

    public static int ic_phone_ear = 0x7f060055;

    public static int ic_photo = 0x7f060056;

    public static int ic_pin = 0x7f060057;

    public static int ic_play_circle = 0x7f060058;

    public static int ic_poll = 0x7f060059;

    public static int ic_qr_scan = 0x7f06005a;

    public static int ic_reply = 0x7f06005b;

    public static int ic_report = 0x7f06005c;

    public static int ic_rotate = 0x7f06005d;

    public static int ic_schedule = 0x7f06005e;

    public static int ic_search = 0x7f06005f;

    public static int ic_star = 0x7f060060;

    public static int ic_stop = 0x7f060061;

    public static int ic_timer = 0x7f060062;

    public static int ic_undo = 0x7f060063;

    public static int ic_verified = 0x7f060064;

    public static int ic_videocall = 0x7f060065;

    public static int ic_videocam = 0x7f060066;

    public static int ic_videocam_off = 0x7f060067;

    public static int ic_volume_up = 0x7f060068;

    public static int sentchat_logo = 0x7f060076;

    public static int spotify_logo_black = 0x7f060077;

    public static int spotify_logo_white = 0x7f060078;

    public static int widget_background = 0x7f060079;

    public static int widget_badge = 0x7f06007a;

    public static int ic_back = 0x7f06007b;

    public static int ic_backspace = 0x7f06007c;

    public static int ic_fingerprint = 0x7f06007d;

    public static int ic_lock_app = 0x7f06007e;

    public static int ic_mail_at = 0x7f06007f;

    public static int ic_phone = 0x7f060080;

    public static int ic_share = 0x7f060081;

    public static int ic_spoiler = 0x7f060082;

    public static int ic_video = 0x7f060083;
  }

  public static final class id {
    private id() {}

    public static int avatar1 = 0x7f070031;

    public static int avatar2 = 0x7f070032;

    public static int avatar3 = 0x7f070033;

    public static int avatar4 = 0x7f070034;

    public static int badge1 = 0x7f070035;

    public static int badge2 = 0x7f070036;

    public static int badge3 = 0x7f070037;

    public static int badge4 = 0x7f070038;

    public static int name1 = 0x7f07005c;

    public static int name2 = 0x7f07005d;

    public static int name3 = 0x7f07005e;

    public static int name4 = 0x7f07005f;

    public static int preview1 = 0x7f070069;

    public static int preview2 = 0x7f07006a;

    public static int preview3 = 0x7f07006b;

    public static int preview4 = 0x7f07006c;

    public static int row1 = 0x7f070070;

    public static int row2 = 0x7f070071;

    public static int row3 = 0x7f070072;

    public static int row4 = 0x7f070073;

    public static int widget_empty = 0x7f07009d;

    public static int widget_header = 0x7f07009e;

    public static int widget_root = 0x7f07009f;

    public static int widget_total = 0x7f0700a0;
  }

  public static final class layout {
    private layout() {}

    public static int widget_chats = 0x7f090009;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;

    public static int ic_launcher_round = 0x7f0a0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c0003;

    public static int gcm_defaultSenderId = 0x7f0c0025;

    public static int google_api_key = 0x7f0c0026;

    public static int google_app_id = 0x7f0c0027;

    public static int google_crash_reporting_api_key = 0x7f0c0028;

    public static int google_storage_bucket = 0x7f0c0029;

    public static int project_id = 0x7f0c0079;

    public static int widget_description = 0x7f0c0087;

    public static int back = 0x7f0c0088;

    public static int cancel = 0x7f0c0089;

    public static int favorite_song_field = 0x7f0c008a;

    public static int favorite_song_placeholder = 0x7f0c008b;

    public static int favorite_song_remove = 0x7f0c008c;

    public static int favorite_song_title = 0x7f0c008d;

    public static int save = 0x7f0c008e;
  }

  public static final class style {
    private style() {}

    public static int Theme_SaveChat = 0x7f0d0009;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0f0000;

    public static int data_extraction_rules = 0x7f0f0001;

    public static int file_paths = 0x7f0f0002;

    public static int network_security_config = 0x7f0f0003;

    public static int widget_chats_info = 0x7f0f0004;
  }
}
