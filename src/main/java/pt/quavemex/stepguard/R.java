package pt.quavemex.stepguard;

public final class R {

    private R() {}

    public static final class drawable {

        private drawable() {}

        public static int ic_history = 2130771968;

        public static int ic_launcher = 2130771969;

        public static int ic_settings = 2130771970;

        public static int ic_steps = 2130771971;

        public static int ic_today = 2130771972;

        public static int quavemex_logo = 2130771973;
    }

    public static final class plurals {

        private plurals() {}

        public static int months = 2130837504;
    }

    public static final class string {

        private string() {}

        public static int app_info = 2130903040;

        public static int app_name = 2130903041;

        public static int battery_help = 2130903042;

        public static int calories = 2130903043;

        public static int cancel = 2130903044;

        public static int chart_description = 2130903045;

        public static int daily_records = 2130903046;

        public static int distance = 2130903047;

        public static int estimates = 2130903048;

        public static int estimates_ready = 2130903049;

        public static int export = 2130903050;

        public static int export_csv = 2130903051;

        public static int export_done = 2130903052;

        public static int export_error = 2130903053;

        public static int export_help = 2130903054;

        public static int export_json = 2130903055;

        public static int goal = 2130903056;

        public static int goal_error = 2130903057;

        public static int goal_reached = 2130903058;

        public static int goals_reached = 2130903059;

        public static int height = 2130903060;

        public static int height_error = 2130903061;

        public static int history = 2130903062;

        public static int history_basis = 2130903063;

        public static int indefinite = 2130903064;

        public static int interrupted_help = 2130903065;

        public static int kilocalories = 2130903066;

        public static int kilometers = 2130903067;

        public static int last_30 = 2130903068;

        public static int last_7 = 2130903069;

        public static int logo = 2130903070;

        public static int mean_30 = 2130903071;

        public static int mean_7 = 2130903072;

        public static int minutes = 2130903073;

        public static int missing_help = 2130903074;

        public static int movement = 2130903075;

        public static int no_days = 2130903076;

        public static int no_settings = 2130903077;

        public static int notification_channel = 2130903078;

        public static int notification_count = 2130903079;

        public static int notification_help = 2130903080;

        public static int notification_permission = 2130903081;

        public static int notification_settings = 2130903082;

        public static int notifications_battery = 2130903083;

        public static int of_goal = 2130903084;

        public static int pause = 2130903085;

        public static int permission = 2130903086;

        public static int permission_denied = 2130903087;

        public static int permission_help = 2130903088;

        public static int profile_goal = 2130903089;

        public static int resume = 2130903090;

        public static int retention = 2130903091;

        public static int retention_confirm = 2130903092;

        public static int retention_text = 2130903093;

        public static int row_count = 2130903094;

        public static int save = 2130903095;

        public static int saved = 2130903096;

        public static int selected_date = 2130903097;

        public static int sensor_label = 2130903098;

        public static int settings = 2130903099;

        public static int show_count = 2130903100;

        public static int start = 2130903101;

        public static int status_counting = 2130903102;

        public static int status_interrupted = 2130903103;

        public static int status_missing = 2130903104;

        public static int status_paused = 2130903105;

        public static int status_permission = 2130903106;

        public static int status_ready = 2130903107;

        public static int today = 2130903108;

        public static int trend = 2130903109;

        public static int view_history = 2130903110;

        public static int weight = 2130903111;

        public static int weight_error = 2130903112;
    }

    public static final class style {

        private style() {}

        public static int AppTheme = 2130968576;
    }

    public static final class xml {

        private xml() {}

        public static int data_extraction = 2131034112;

        public static int locales = 2131034113;
    }
}
