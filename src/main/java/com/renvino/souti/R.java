package com.renvino.souti;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int amber = 2131034140;
        public static int bg = 2131034147;
        public static int black = 2131034148;
        public static int divider = 2131034216;
        public static int green = 2131034221;
        public static int nav_item = 2131034878;
        public static int primary = 2131034881;
        public static int primary_dark = 2131034882;
        public static int primary_light = 2131034885;
        public static int surface = 2131034898;
        public static int text_main = 2131034905;
        public static int text_sub = 2131034906;
        public static int white = 2131034909;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_answer = 2131165305;
        public static int bg_bubble = 2131165306;
        public static int bg_bubble_stealth = 2131165307;
        public static int bg_card = 2131165308;
        public static int bg_chip = 2131165309;
        public static int bg_chip_on = 2131165310;
        public static int bg_gradient_primary = 2131165311;
        public static int bg_input = 2131165312;
        public static int bg_scan_frame = 2131165313;
        public static int bg_soft_card = 2131165314;
        public static int ic_app = 2131165349;
        public static int ic_camera = 2131165357;
        public static int ic_image = 2131165360;
        public static int ic_search = 2131165369;
        public static int ic_target = 2131165371;
        public static int shutter = 2131165445;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnAlbum = 2131230823;
        public static int btnAutoMap = 2131230824;
        public static int btnBack = 2131230825;
        public static int btnCancel = 2131230826;
        public static int btnClose = 2131230827;
        public static int btnCopy = 2131230828;
        public static int btnDoImport = 2131230829;
        public static int btnFlash = 2131230830;
        public static int btnImport = 2131230831;
        public static int btnManual = 2131230832;
        public static int btnMore = 2131230833;
        public static int btnNext = 2131230834;
        public static int btnRetry = 2131230835;
        public static int btnSave = 2131230836;
        public static int btnShutter = 2131230837;
        public static int btnTest = 2131230838;
        public static int cardBank = 2131230843;
        public static int cardCamera = 2131230844;
        public static int cardGallery = 2131230845;
        public static int cardOverlay = 2131230846;
        public static int cardRoot = 2131230847;
        public static int chipBox = 2131230859;
        public static int columnSection = 2131230868;
        public static int container = 2131230873;
        public static int dragBar = 2131230908;
        public static int etBankName = 2131230931;
        public static int etBase = 2131230932;
        public static int etKey = 2131230933;
        public static int etModel = 2131230934;
        public static int etSearch = 2131230935;
        public static int frameGuide = 2131230957;
        public static int headerRow = 2131230968;
        public static int loadingMask = 2131231006;
        public static int nav = 2131231067;
        public static int preview = 2131231123;
        public static int previewTable = 2131231124;
        public static int recentList = 2131231129;
        public static int rowOnline = 2131231138;
        public static int rowOverlayToggle = 2131231139;
        public static int rowUpdate = 2131231140;
        public static int rv = 2131231142;
        public static int rvBanks = 2131231143;
        public static int sbAlpha = 2131231147;
        public static int sbAutoHide = 2131231148;
        public static int sbThreshold = 2131231149;
        public static int sbTimeout = 2131231150;
        public static int svAnalysis = 2131231209;
        public static int swAutoCopy = 2131231210;
        public static int swAutoUpdate = 2131231211;
        public static int swCache = 2131231212;
        public static int swFallback = 2131231213;
        public static int swOnline = 2131231214;
        public static int swSecure = 2131231215;
        public static int swStealth = 2131231216;
        public static int swWebSearch = 2131231217;
        public static int tab_bank = 2131231219;
        public static int tab_home = 2131231220;
        public static int tab_me = 2131231221;
        public static int tvA = 2131231270;
        public static int tvActive = 2131231271;
        public static int tvAlphaLabel = 2131231272;
        public static int tvAnalysis = 2131231273;
        public static int tvAnswer = 2131231274;
        public static int tvAutoHideLabel = 2131231275;
        public static int tvBank = 2131231276;
        public static int tvBankChange = 2131231277;
        public static int tvBankName = 2131231278;
        public static int tvBankStat = 2131231279;
        public static int tvClearCache = 2131231280;
        public static int tvColHint = 2131231281;
        public static int tvCount = 2131231282;
        public static int tvEmpty = 2131231283;
        public static int tvFileInfo = 2131231284;
        public static int tvKeyHelp = 2131231285;
        public static int tvLoadingHint = 2131231286;
        public static int tvMeta = 2131231287;
        public static int tvName = 2131231288;
        public static int tvOnlineHint = 2131231289;
        public static int tvOnlineState = 2131231290;
        public static int tvOverlayState = 2131231291;
        public static int tvOverlayTitle = 2131231292;
        public static int tvOverlayToggleState = 2131231293;
        public static int tvParsePreview = 2131231294;
        public static int tvProviderNote = 2131231295;
        public static int tvQ = 2131231296;
        public static int tvQuestion = 2131231297;
        public static int tvRecentCount = 2131231298;
        public static int tvRecentEmpty = 2131231299;
        public static int tvScore = 2131231300;
        public static int tvStatus = 2131231301;
        public static int tvSub = 2131231302;
        public static int tvSubtitle = 2131231303;
        public static int tvSummary = 2131231304;
        public static int tvTestResult = 2131231305;
        public static int tvTextMode = 2131231306;
        public static int tvThresholdLabel = 2131231307;
        public static int tvTimeout = 2131231308;
        public static int tvTitle = 2131231309;
        public static int tvToggleKey = 2131231310;
        public static int tvUpdateState = 2131231311;
        public static int tvVersion = 2131231312;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_bank_detail = 2131427356;
        public static int activity_capture = 2131427357;
        public static int activity_import = 2131427358;
        public static int activity_main = 2131427359;
        public static int activity_online_settings = 2131427360;
        public static int dialog_result = 2131427377;
        public static int fragment_bank = 2131427378;
        public static int fragment_home = 2131427379;
        public static int fragment_settings = 2131427380;
        public static int item_bank = 2131427383;
        public static int item_question = 2131427384;
        public static int view_result_card = 2131427446;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav = 2131558400;

        private menu() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int CardTitle = 2131755295;
        public static int SectionLabel = 2131755350;
        public static int Theme_SouTi = 2131755638;
        public static int Theme_SouTi_Dialog = 2131755639;
        public static int Theme_SouTi_NoActionBar = 2131755640;
        public static int Theme_SouTi_Transparent = 2131755641;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {
        }
    }
}
