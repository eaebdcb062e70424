package com.aldavan.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 2131034137;
        public static int app_bg = 2131034142;
        public static int black = 2131034147;
        public static int brand = 2131034148;
        public static int brand_dark = 2131034149;
        public static int card_bg = 2131034158;
        public static int divider = 2131034205;
        public static int splash_bg = 2131034879;
        public static int text_main = 2131034886;
        public static int text_mute = 2131034887;
        public static int text_soft = 2131034888;
        public static int white = 2131034891;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_card = 2131165305;
        public static int ic_activity = 2131165319;
        public static int ic_adv = 2131165320;
        public static int ic_adventure = 2131165321;
        public static int ic_awaken = 2131165323;
        public static int ic_battlepass = 2131165324;
        public static int ic_beauty = 2131165325;
        public static int ic_classs = 2131165326;
        public static int ic_codex = 2131165329;
        public static int ic_compare = 2131165330;
        public static int ic_create = 2131165331;
        public static int ic_exp = 2131165332;
        public static int ic_fashion = 2131165333;
        public static int ic_fishing = 2131165334;
        public static int ic_forum = 2131165335;
        public static int ic_gift = 2131165336;
        public static int ic_guide = 2131165337;
        public static int ic_guild = 2131165338;
        public static int ic_home = 2131165339;
        public static int ic_indun = 2131165340;
        public static int ic_items = 2131165341;
        public static int ic_job = 2131165342;
        public static int ic_jobq = 2131165343;
        public static int ic_launcher_bg = 2131165345;
        public static int ic_legend = 2131165346;
        public static int ic_limit = 2131165347;
        public static int ic_lineage = 2131165348;
        public static int ic_me = 2131165352;
        public static int ic_mentor = 2131165353;
        public static int ic_mobs = 2131165354;
        public static int ic_news = 2131165359;
        public static int ic_npc = 2131165360;
        public static int ic_pets = 2131165361;
        public static int ic_portal = 2131165362;
        public static int ic_quest = 2131165363;
        public static int ic_relic = 2131165364;
        public static int ic_remind = 2131165365;
        public static int ic_rp = 2131165366;
        public static int ic_schedule = 2131165367;
        public static int ic_search = 2131165368;
        public static int ic_set = 2131165370;
        public static int ic_title = 2131165371;
        public static int ic_treasure = 2131165372;
        public static int ic_upgrade = 2131165373;
        public static int ic_ver = 2131165374;
        public static int ic_web = 2131165375;
        public static int ic_wedding = 2131165376;
        public static int ic_worldboss = 2131165377;
        public static int ic_zhatu = 2131165378;
        public static int ic_zhuan3 = 2131165379;
        public static int ic_zodiac = 2131165380;
    }

    public static final class id {
        private id() {}
        public static int tag_key = 2131231174;
        public static int tag_pos = 2131231178;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_fg = 2131558400;
        public static int ic_launcher = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int app_slogan = 2131689501;
        public static int load_fail = 2131689525;
        public static int loading = 2131689526;
        public static int net_error = 2131689627;
        public static int no_data = 2131689628;
        public static int retry = 2131689634;
    }

    public static final class style {
        private style() {}
        public static int BtnPrimary = 2131755295;
        public static int CardStyle = 2131755296;
        public static int Theme_Aldavan = 2131755557;
        public static int Theme_Aldavan_Dark = 2131755558;
        public static int Theme_Aldavan_Splash = 2131755559;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131886080;
    }
}
