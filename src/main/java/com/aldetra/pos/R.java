package com.aldetra.pos;

public final class R {
  private R() {
  }

  public static final class color {
    public static int accent_cart = 2131034137;

    public static int background_dark = 2131034142;

    public static int border_subtle = 2131034147;

    public static int button_checkout = 2131034154;

    public static int button_test = 2131034157;

    public static int d3_border = 2131034164;

    public static int d3_canvas_bg = 2131034165;

    public static int d3_card_bg = 2131034166;

    public static int d3_cart_bg = 2131034167;

    public static int d3_header_bg = 2131034168;

    public static int d3_header_pill = 2131034169;

    public static int d3_orange = 2131034170;

    public static int d3_orange_dark = 2131034171;

    public static int d3_overlay_dark = 2131034172;

    public static int d3_pill_bg = 2131034173;

    public static int d3_sidebar_bg = 2131034174;

    public static int d3_text_dark = 2131034175;

    public static int d3_text_sub = 2131034176;

    public static int primary = 2131034878;

    public static int primary_variant = 2131034887;

    public static int secondary = 2131034890;

    public static int secondary_variant = 2131034895;

    public static int status_connected = 2131034896;

    public static int status_disconnected = 2131034897;

    public static int status_warning = 2131034898;

    public static int surface_card = 2131034899;

    public static int surface_card_light = 2131034900;

    public static int text_muted = 2131034907;

    public static int text_primary = 2131034908;

    public static int text_secondary = 2131034909;

    public static int white = 2131034912;

    private color() {
    }
  }

  public static final class drawable {
    public static int bg_badge = 2131165305;

    public static int bg_button_checkout = 2131165306;

    public static int bg_button_clear = 2131165307;

    public static int bg_button_credit_card = 2131165308;

    public static int bg_button_dashboard = 2131165309;

    public static int bg_button_history = 2131165310;

    public static int bg_button_promptpay = 2131165311;

    public static int bg_button_shift = 2131165312;

    public static int bg_button_test = 2131165313;

    public static int bg_card = 2131165314;

    public static int bg_cart_panel = 2131165315;

    public static int bg_d3_card = 2131165316;

    public static int bg_d3_cart_panel = 2131165317;

    public static int bg_d3_header_pill = 2131165318;

    public static int bg_d3_pill = 2131165319;

    private drawable() {
    }
  }

  public static final class id {
    public static int btnCatAll = 2131230818;

    public static int btnCheckoutCash = 2131230819;

    public static int btnCheckoutCreditCard = 2131230820;

    public static int btnCheckoutPromptPay = 2131230821;

    public static int btnClearCart = 2131230822;

    public static int btnClearHistory = 2131230823;

    public static int btnCloseHistory = 2131230824;

    public static int btnDailyDashboard = 2131230825;

    public static int btnEmptyBindStore = 2131230826;

    public static int btnEmptySyncCloud = 2131230827;

    public static int btnFooterCategoryExplorer = 2131230828;

    public static int btnFooterManageMenu = 2131230829;

    public static int btnFooterSyncMenu = 2131230830;

    public static int btnGuestMinus = 2131230831;

    public static int btnGuestPlus = 2131230832;

    public static int btnHeaderUser = 2131230833;

    public static int btnHoldBill = 2131230834;

    public static int btnMinusQty = 2131230835;

    public static int btnMoreMenu = 2131230836;

    public static int btnOpenDrawer = 2131230837;

    public static int btnOpenTableQr = 2131230838;

    public static int btnOpenTableSlip = 2131230839;

    public static int btnOrderHistory = 2131230840;

    public static int btnPlusQty = 2131230841;

    public static int btnPrintBillCheck = 2131230842;

    public static int btnRemoveItem = 2131230843;

    public static int btnReprint = 2131230844;

    public static int btnSearchMenu = 2131230845;

    public static int btnSendKitchen = 2131230846;

    public static int btnShiftManagement = 2131230847;

    public static int btnSyncCloud = 2131230848;

    public static int btnSyncTableOrder = 2131230849;

    public static int btnTableOverview = 2131230850;

    public static int btnTestPrint = 2131230851;

    public static int btnToggleFoodDiscount = 2131230852;

    public static int btnToggleServiceCharge = 2131230853;

    public static int btnToggleVat = 2131230854;

    public static int ivCardImage = 2131230983;

    public static int ivCustomerBanner = 2131230984;

    public static int ivPaymentQr = 2131230985;

    public static int layoutCartMode = 2131230990;

    public static int layoutCategories = 2131230991;

    public static int layoutDiscountRow = 2131230992;

    public static int layoutEmptyMenu = 2131230993;

    public static int layoutGuestCount = 2131230994;

    public static int layoutIdleMode = 2131230995;

    public static int layoutPaymentQrMode = 2131230996;

    public static int layoutPrinterStatus = 2131230997;

    public static int layoutServiceChargeRow = 2131230998;

    public static int layoutSubCategories = 2131230999;

    public static int layoutSuccessMode = 2131231000;

    public static int layoutTestModeBanner = 2131231001;

    public static int layoutVatRow = 2131231002;

    public static int rvCartItems = 2131231137;

    public static int rvCustomerCart = 2131231138;

    public static int rvMenuGrid = 2131231139;

    public static int rvOrderHistory = 2131231140;

    public static int scrollSubCategories = 2131231149;

    public static int spinnerTable = 2131231182;

    public static int tvAppVersion = 2131231250;

    public static int tvBranchTitle = 2131231251;

    public static int tvCardCategory = 2131231252;

    public static int tvCardDesc = 2131231253;

    public static int tvCardName = 2131231254;

    public static int tvCardPrice = 2131231255;

    public static int tvCartItemName = 2131231256;

    public static int tvCartItemQty = 2131231257;

    public static int tvCartItemStatus = 2131231258;

    public static int tvCartItemUnitPrice = 2131231259;

    public static int tvCartLineTotal = 2131231260;

    public static int tvCartTitle = 2131231261;

    public static int tvCustomerItemCount = 2131231262;

    public static int tvCustomerItemName = 2131231263;

    public static int tvCustomerItemPrice = 2131231264;

    public static int tvCustomerItemQty = 2131231265;

    public static int tvCustomerTotalAmount = 2131231266;

    public static int tvDiscount = 2131231267;

    public static int tvDiscountLabel = 2131231268;

    public static int tvEmptyCart = 2131231269;

    public static int tvEmptyHistory = 2131231270;

    public static int tvEmptyInstallationId = 2131231271;

    public static int tvEmptyMenuDesc = 2131231272;

    public static int tvEmptyMenuTitle = 2131231273;

    public static int tvGuestCount = 2131231274;

    public static int tvHistoryOrderNumber = 2131231275;

    public static int tvHistoryPrintBadge = 2131231276;

    public static int tvHistorySummary = 2131231277;

    public static int tvHistorySyncBadge = 2131231278;

    public static int tvHistoryTableDate = 2131231279;

    public static int tvHistoryTotal = 2131231280;

    public static int tvIdleStoreDesc = 2131231281;

    public static int tvPaymentQrAmount = 2131231282;

    public static int tvPaymentQrPromptPayId = 2131231283;

    public static int tvPrinterStatus = 2131231284;

    public static int tvServiceCharge = 2131231285;

    public static int tvServiceChargeLabel = 2131231286;

    public static int tvStoreNameHeader = 2131231287;

    public static int tvSubtotal = 2131231288;

    public static int tvSuccessOrderRef = 2131231289;

    public static int tvTestBannerText = 2131231290;

    public static int tvTotal = 2131231291;

    public static int tvVat = 2131231292;

    public static int tvVatLabel = 2131231293;

    public static int tvWelcomeMessage = 2131231294;

    public static int viewPrinterDot = 2131231301;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    public static int dialog_order_history = 2131427373;

    public static int item_cart_row = 2131427374;

    public static int item_customer_cart_row = 2131427375;

    public static int item_menu_card = 2131427376;

    public static int item_order_history = 2131427377;

    public static int item_spinner_d3 = 2131427378;

    public static int presentation_customer_display = 2131427436;

    private layout() {
    }
  }

  public static final class string {
    public static int app_name = 2131623964;

    public static int branch_title = 2131623972;

    public static int btn_checkout_cash = 2131623973;

    public static int btn_clear_cart = 2131623974;

    public static int btn_order_history = 2131623975;

    public static int cart_title = 2131623983;

    public static int category_all = 2131623984;

    public static int category_drink = 2131623985;

    public static int category_rice = 2131623986;

    public static int category_snack = 2131623987;

    public static int currency_symbol = 2131623992;

    public static int empty_cart = 2131623993;

    public static int printer_connected = 2131624107;

    public static int printer_disconnected = 2131624108;

    public static int printer_status_checking = 2131624109;

    public static int restaurant_name = 2131624110;

    public static int subtotal = 2131624118;

    public static int table_prefix = 2131624119;

    public static int terminal_info = 2131624120;

    public static int test_print_btn = 2131624121;

    public static int total = 2131624122;

    public static int vat = 2131624123;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_AldetraPOS = 2131690023;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 2131820544;

    private xml() {
    }
  }
}
