package fr.zentelin.personalfinance;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 0x7f010000;
  }

  public static final class string {
    private string() {}

    public static int account = 0x7f020000;

    public static int accounts = 0x7f020001;

    public static int activate_free = 0x7f020002;

    public static int add_account = 0x7f020003;

    public static int add_budget = 0x7f020004;

    public static int add_movement = 0x7f020005;

    public static int add_recurring = 0x7f020006;

    public static int add_rule = 0x7f020007;

    public static int ai_attempts_hint = 0x7f020008;

    public static int ai_chat = 0x7f020009;

    public static int ai_privacy = 0x7f02000a;

    public static int ai_remaining = 0x7f02000b;

    public static int already_account = 0x7f02000c;

    public static int amount = 0x7f02000d;

    public static int app_name = 0x7f02000e;

    public static int back = 0x7f02000f;

    public static int cancel = 0x7f020010;

    public static int category = 0x7f020011;

    public static int category_rules = 0x7f020012;

    public static int check_email = 0x7f020013;

    public static int confirm = 0x7f020014;

    public static int confirm_import = 0x7f020015;

    public static int confirm_password = 0x7f020016;

    public static int connection_unavailable = 0x7f020017;

    public static int continue_google = 0x7f020018;

    public static int create_account = 0x7f020019;

    public static int create_account_first = 0x7f02001a;

    public static int csv_columns = 0x7f02001b;

    public static int daily = 0x7f02001c;

    public static int date = 0x7f02001d;

    public static int delete = 0x7f02001e;

    public static int delete_confirmation = 0x7f02001f;

    public static int description = 0x7f020020;

    public static int direction = 0x7f020021;

    public static int duplicate_count = 0x7f020022;

    public static int edit = 0x7f020023;

    public static int email = 0x7f020024;

    public static int empty_budgets = 0x7f020025;

    public static int empty_recurring = 0x7f020026;

    public static int end_date = 0x7f020027;

    public static int expense = 0x7f020028;

    public static int expense_trend = 0x7f020029;

    public static int expenses = 0x7f02002a;

    public static int explore_plus = 0x7f02002b;

    public static int export_csv = 0x7f02002c;

    public static int export_saved = 0x7f02002d;

    public static int file_limit = 0x7f02002e;

    public static int free_features = 0x7f02002f;

    public static int frequency = 0x7f020030;

    public static int generate_due = 0x7f020031;

    public static int generate_due_hint = 0x7f020032;

    public static int google_failed = 0x7f020033;

    public static int google_unavailable = 0x7f020034;

    public static int import_count = 0x7f020035;

    public static int import_statement = 0x7f020036;

    public static int income = 0x7f020037;

    public static int keywords = 0x7f020038;

    public static int language = 0x7f020039;

    public static int legal_consent = 0x7f02003a;

    public static int load_more = 0x7f02003b;

    public static int loading = 0x7f02003c;

    public static int login_intro = 0x7f02003d;

    public static int mapping_hint = 0x7f02003e;

    public static int monthly = 0x7f02003f;

    public static int monthly_budgets = 0x7f020040;

    public static int monthly_remainder = 0x7f020041;

    public static int movements = 0x7f020042;

    public static int name = 0x7f020043;

    public static int native_intro = 0x7f020044;

    public static int native_locale = 0x7f020045;

    public static int next_date = 0x7f020046;

    public static int next_month = 0x7f020047;

    public static int next_reset = 0x7f020048;

    public static int no_description = 0x7f020049;

    public static int no_movements = 0x7f02004a;

    public static int none = 0x7f02004b;

    public static int ok = 0x7f02004c;

    public static int overview = 0x7f02004d;

    public static int password = 0x7f02004e;

    public static int permission_denied = 0x7f02004f;

    public static int plan = 0x7f020050;

    public static int plus_features = 0x7f020051;

    public static int possible_subscriptions = 0x7f020052;

    public static int previous_month = 0x7f020053;

    public static int privacy = 0x7f020054;

    public static int profile_name = 0x7f020055;

    public static int recent_movements = 0x7f020056;

    public static int recurring_expenses = 0x7f020057;

    public static int refresh = 0x7f020058;

    public static int remainder_hint = 0x7f020059;

    public static int review_import = 0x7f02005a;

    public static int review_payments_hint = 0x7f02005b;

    public static int review_spending = 0x7f02005c;

    public static int save = 0x7f02005d;

    public static int search = 0x7f02005e;

    public static int send_question = 0x7f02005f;

    public static int server_update_required = 0x7f020060;

    public static int session_expired = 0x7f020061;

    public static int settings = 0x7f020062;

    public static int share_summary = 0x7f020063;

    public static int sign_in = 0x7f020064;

    public static int sign_out = 0x7f020065;

    public static int spending_categories = 0x7f020066;

    public static int start_date = 0x7f020067;

    public static int start_free = 0x7f020068;

    public static int statement_unreadable = 0x7f020069;

    public static int subscription_settings = 0x7f02006a;

    public static int terms = 0x7f02006b;

    public static int try_again = 0x7f02006c;

    public static int uncategorized = 0x7f02006d;

    public static int weekly = 0x7f02006e;

    public static int yearly = 0x7f02006f;

    public static int your_question = 0x7f020070;
  }

  public static final class style {
    private style() {}

    public static int Theme_PersonalFinance = 0x7f030000;
  }
}
