package com.pelralio.pos;

public final class R {

    public static final class color {
        public static int black = 2130837506;
        public static int white = 2130837511;

        private color() {
        }
    }

    public static final class drawable {
        public static int caja = 2130968576;
        public static int hiper_logo = 2130968577;
        public static int ic_caishen = 2130968578;
        public static int wifi = 2130968598;
        public static int ym = 2130968599;

        private drawable() {
        }
    }

    public static final class id {
        public static int arrow = 2131034150;
        public static int fecha = 2131034156;
        public static int hdr = 2131034158;
        public static int ll_price = 2131034166;
        public static int ll_title = 2131034167;
        public static int mCodeIv = 2131034168;
        public static int mNumbers = 2131034169;
        public static int mPrice = 2131034170;
        public static int mTitle = 2131034171;
        public static int name1 = 2131034172;
        public static int name2 = 2131034173;
        public static int nombrees = 2131034174;
        public static int nota = 2131034176;
        public static int price = 2131034180;
        public static int price1 = 2131034181;
        public static int price1_h = 2131034182;
        public static int ptext1 = 2131034183;
        public static int ptext2 = 2131034184;
        public static int ptext3 = 2131034185;
        public static int ptext4 = 2131034186;
        public static int ptext5 = 2131034187;
        public static int t1 = 2131034190;
        public static int t10 = 2131034191;
        public static int t11 = 2131034192;
        public static int t12 = 2131034193;
        public static int t2 = 2131034194;
        public static int t3 = 2131034195;
        public static int t4 = 2131034196;
        public static int t5 = 2131034197;
        public static int t6 = 2131034198;
        public static int t7 = 2131034199;
        public static int t8 = 2131034200;
        public static int t9 = 2131034201;
        public static int text1 = 2131034216;
        public static int text2 = 2131034217;
        public static int text3 = 2131034218;
        public static int tiendaname = 2131034219;
        public static int unit = 2131034222;
        public static int unit1 = 2131034223;
        public static int unit2 = 2131034224;

        private id() {
        }
    }

    public static final class layout {
        public static int gatesdk_layout_item_concept = 2131165185;
        public static int generate_print_custom = 2131165186;
        public static int generate_print_paster = 2131165187;
        public static int generate_print_paster11 = 2131165188;
        public static int generate_print_paster12 = 2131165189;
        public static int generate_print_paster13 = 2131165190;
        public static int generate_print_paster14 = 2131165191;
        public static int generate_print_paster15 = 2131165192;
        public static int generate_print_paster16 = 2131165193;
        public static int generate_print_paster18 = 2131165194;
        public static int generate_print_paster19 = 2131165195;
        public static int generate_print_paster2 = 2131165196;
        public static int generate_print_paster20 = 2131165197;
        public static int generate_print_paster3 = 2131165198;
        public static int generate_print_paster4 = 2131165199;
        public static int generate_print_paster5 = 2131165200;
        public static int generate_print_paster6 = 2131165201;
        public static int generate_print_paster7 = 2131165202;
        public static int generate_print_paster8 = 2131165203;
        public static int generate_print_paster80 = 2131165204;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131492864;

        private xml() {
        }
    }

    private R() {
    }
}
