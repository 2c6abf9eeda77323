/*
 * Wraps the view tree of the activity_main layout in an object that holds a typed, final reference
 * to each view the rest of the app reads or wires up. Callers either inflate the layout through
 * one of the inflate overloads, which end in bind, or pass an already-inflated root straight to
 * bind. bind looks up every ID under the root in a fixed order. It then either hands all the views
 * to the private constructor or throws, naming the first ID it could not find, so a binding object
 * never exists with a view missing. After construction nothing changes: every field is final, and
 * getRoot returns the same root that bind received.
 */
package com.aldetra.pos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.aldetra.pos.R;

/**
 * Instances come only from bind, since the constructor is private. A holder can rely on each
 * public field being non-null and of its declared type, because bind checked every lookup before
 * construction.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and exposed through getRoot. bind casts the view it
   * is given to LinearLayout, so the layout's top element must be a LinearLayout or binding fails
   * with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public view field below is set once from the matching lookup in bind and never
   * reassigned. Changing a field's type here means the lookup in bind must use the same type, and
   * the view at that ID must be of that class or a subclass.
   */
  @NonNull
  public final Button btnCatAll;

  @NonNull
  public final Button btnCheckoutCash;

  @NonNull
  public final Button btnCheckoutCreditCard;

  @NonNull
  public final Button btnCheckoutPromptPay;

  @NonNull
  public final Button btnClearCart;

  @NonNull
  public final Button btnDailyDashboard;

  @NonNull
  public final Button btnEmptyBindStore;

  @NonNull
  public final Button btnEmptySyncCloud;

  @NonNull
  public final Button btnFooterCategoryExplorer;

  @NonNull
  public final Button btnFooterManageMenu;

  @NonNull
  public final Button btnFooterSyncMenu;

  /**
   * Declared as TextView rather than Button, so callers get only TextView methods on it. The
   * lookup in bind uses the same type, so any TextView or subclass at this ID satisfies it.
   */
  @NonNull
  public final TextView btnGuestMinus;

  /**
   * Same TextView typing as btnGuestMinus; both are found in bind with TextView as the target
   * type.
   */
  @NonNull
  public final TextView btnGuestPlus;

  @NonNull
  public final Button btnHeaderUser;

  @NonNull
  public final Button btnHoldBill;

  @NonNull
  public final Button btnMoreMenu;

  @NonNull
  public final Button btnOpenDrawer;

  @NonNull
  public final Button btnOpenTableQr;

  @NonNull
  public final Button btnOpenTableSlip;

  @NonNull
  public final Button btnOrderHistory;

  @NonNull
  public final Button btnPrintBillCheck;

  @NonNull
  public final Button btnSearchMenu;

  @NonNull
  public final Button btnSendKitchen;

  @NonNull
  public final Button btnShiftManagement;

  @NonNull
  public final Button btnSyncTableOrder;

  @NonNull
  public final Button btnTableOverview;

  @NonNull
  public final Button btnTestPrint;

  @NonNull
  public final Button btnToggleFoodDiscount;

  @NonNull
  public final Button btnToggleServiceCharge;

  @NonNull
  public final Button btnToggleVat;

  /**
   * Typed as LinearLayout, so callers can add children or change visibility for the whole group at
   * once. Replacing one of these with another ViewGroup class in the layout means changing the
   * type here, in the constructor and in bind together.
   */
  @NonNull
  public final LinearLayout layoutCategories;

  @NonNull
  public final LinearLayout layoutDiscountRow;

  @NonNull
  public final LinearLayout layoutEmptyMenu;

  @NonNull
  public final LinearLayout layoutGuestCount;

  @NonNull
  public final LinearLayout layoutPrinterStatus;

  @NonNull
  public final LinearLayout layoutServiceChargeRow;

  @NonNull
  public final LinearLayout layoutSubCategories;

  @NonNull
  public final LinearLayout layoutTestModeBanner;

  @NonNull
  public final LinearLayout layoutVatRow;

  /**
   * This class sets no adapter or layout manager on either list, so items appear only after other
   * code attaches an adapter.
   */
  @NonNull
  public final RecyclerView rvCartItems;

  @NonNull
  public final RecyclerView rvMenuGrid;

  /**
   * Typed as HorizontalScrollView, so callers can scroll it programmatically, for example with
   * smoothScrollTo, in addition to using plain View methods.
   */
  @NonNull
  public final HorizontalScrollView scrollSubCategories;

  /**
   * No adapter or selection listener is set here; both are left to code that receives the binding.
   */
  @NonNull
  public final Spinner spinnerTable;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvBranchTitle;

  @NonNull
  public final TextView tvCartTitle;

  @NonNull
  public final TextView tvDiscount;

  @NonNull
  public final TextView tvDiscountLabel;

  @NonNull
  public final TextView tvEmptyCart;

  @NonNull
  public final TextView tvEmptyInstallationId;

  @NonNull
  public final TextView tvEmptyMenuDesc;

  @NonNull
  public final TextView tvEmptyMenuTitle;

  @NonNull
  public final TextView tvGuestCount;

  @NonNull
  public final TextView tvPrinterStatus;

  @NonNull
  public final TextView tvServiceCharge;

  @NonNull
  public final TextView tvServiceChargeLabel;

  @NonNull
  public final TextView tvSubtotal;

  @NonNull
  public final TextView tvTestBannerText;

  @NonNull
  public final TextView tvTotal;

  @NonNull
  public final TextView tvVat;

  @NonNull
  public final TextView tvVatLabel;

  /**
   * Typed as plain View, so only generic View methods, such as background or visibility changes,
   * are available without a cast.
   */
  @NonNull
  public final View viewPrinterDot;

  /**
   * Takes the root followed by one argument per field, in the same order as the field
   * declarations. Swapping two arguments of the same type would still compile but bind views to
   * the wrong fields, so the call in bind must stay in step with this list.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button btnCatAll,
      @NonNull Button btnCheckoutCash, @NonNull Button btnCheckoutCreditCard,
      @NonNull Button btnCheckoutPromptPay, @NonNull Button btnClearCart,
      @NonNull Button btnDailyDashboard, @NonNull Button btnEmptyBindStore,
      @NonNull Button btnEmptySyncCloud, @NonNull Button btnFooterCategoryExplorer,
      @NonNull Button btnFooterManageMenu, @NonNull Button btnFooterSyncMenu,
      @NonNull TextView btnGuestMinus, @NonNull TextView btnGuestPlus,
      @NonNull Button btnHeaderUser, @NonNull Button btnHoldBill, @NonNull Button btnMoreMenu,
      @NonNull Button btnOpenDrawer, @NonNull Button btnOpenTableQr,
      @NonNull Button btnOpenTableSlip, @NonNull Button btnOrderHistory,
      @NonNull Button btnPrintBillCheck, @NonNull Button btnSearchMenu,
      @NonNull Button btnSendKitchen, @NonNull Button btnShiftManagement,
      @NonNull Button btnSyncTableOrder, @NonNull Button btnTableOverview,
      @NonNull Button btnTestPrint, @NonNull Button btnToggleFoodDiscount,
      @NonNull Button btnToggleServiceCharge, @NonNull Button btnToggleVat,
      @NonNull LinearLayout layoutCategories, @NonNull LinearLayout layoutDiscountRow,
      @NonNull LinearLayout layoutEmptyMenu, @NonNull LinearLayout layoutGuestCount,
      @NonNull LinearLayout layoutPrinterStatus, @NonNull LinearLayout layoutServiceChargeRow,
      @NonNull LinearLayout layoutSubCategories, @NonNull LinearLayout layoutTestModeBanner,
      @NonNull LinearLayout layoutVatRow, @NonNull RecyclerView rvCartItems,
      @NonNull RecyclerView rvMenuGrid, @NonNull HorizontalScrollView scrollSubCategories,
      @NonNull Spinner spinnerTable, @NonNull TextView tvAppVersion,
      @NonNull TextView tvBranchTitle, @NonNull TextView tvCartTitle, @NonNull TextView tvDiscount,
      @NonNull TextView tvDiscountLabel, @NonNull TextView tvEmptyCart,
      @NonNull TextView tvEmptyInstallationId, @NonNull TextView tvEmptyMenuDesc,
      @NonNull TextView tvEmptyMenuTitle, @NonNull TextView tvGuestCount,
      @NonNull TextView tvPrinterStatus, @NonNull TextView tvServiceCharge,
      @NonNull TextView tvServiceChargeLabel, @NonNull TextView tvSubtotal,
      @NonNull TextView tvTestBannerText, @NonNull TextView tvTotal, @NonNull TextView tvVat,
      @NonNull TextView tvVatLabel, @NonNull View viewPrinterDot) {
    // Plain assignments with no checks; the non-null guarantee rests entirely on bind having
    // tested each lookup before calling here.
    this.rootView = rootView;
    this.btnCatAll = btnCatAll;
    this.btnCheckoutCash = btnCheckoutCash;
    this.btnCheckoutCreditCard = btnCheckoutCreditCard;
    this.btnCheckoutPromptPay = btnCheckoutPromptPay;
    this.btnClearCart = btnClearCart;
    this.btnDailyDashboard = btnDailyDashboard;
    this.btnEmptyBindStore = btnEmptyBindStore;
    this.btnEmptySyncCloud = btnEmptySyncCloud;
    this.btnFooterCategoryExplorer = btnFooterCategoryExplorer;
    this.btnFooterManageMenu = btnFooterManageMenu;
    this.btnFooterSyncMenu = btnFooterSyncMenu;
    this.btnGuestMinus = btnGuestMinus;
    this.btnGuestPlus = btnGuestPlus;
    this.btnHeaderUser = btnHeaderUser;
    this.btnHoldBill = btnHoldBill;
    this.btnMoreMenu = btnMoreMenu;
    this.btnOpenDrawer = btnOpenDrawer;
    this.btnOpenTableQr = btnOpenTableQr;
    this.btnOpenTableSlip = btnOpenTableSlip;
    this.btnOrderHistory = btnOrderHistory;
    this.btnPrintBillCheck = btnPrintBillCheck;
    this.btnSearchMenu = btnSearchMenu;
    this.btnSendKitchen = btnSendKitchen;
    this.btnShiftManagement = btnShiftManagement;
    this.btnSyncTableOrder = btnSyncTableOrder;
    this.btnTableOverview = btnTableOverview;
    this.btnTestPrint = btnTestPrint;
    this.btnToggleFoodDiscount = btnToggleFoodDiscount;
    this.btnToggleServiceCharge = btnToggleServiceCharge;
    this.btnToggleVat = btnToggleVat;
    this.layoutCategories = layoutCategories;
    this.layoutDiscountRow = layoutDiscountRow;
    this.layoutEmptyMenu = layoutEmptyMenu;
    this.layoutGuestCount = layoutGuestCount;
    this.layoutPrinterStatus = layoutPrinterStatus;
    this.layoutServiceChargeRow = layoutServiceChargeRow;
    this.layoutSubCategories = layoutSubCategories;
    this.layoutTestModeBanner = layoutTestModeBanner;
    this.layoutVatRow = layoutVatRow;
    this.rvCartItems = rvCartItems;
    this.rvMenuGrid = rvMenuGrid;
    this.scrollSubCategories = scrollSubCategories;
    this.spinnerTable = spinnerTable;
    this.tvAppVersion = tvAppVersion;
    this.tvBranchTitle = tvBranchTitle;
    this.tvCartTitle = tvCartTitle;
    this.tvDiscount = tvDiscount;
    this.tvDiscountLabel = tvDiscountLabel;
    this.tvEmptyCart = tvEmptyCart;
    this.tvEmptyInstallationId = tvEmptyInstallationId;
    this.tvEmptyMenuDesc = tvEmptyMenuDesc;
    this.tvEmptyMenuTitle = tvEmptyMenuTitle;
    this.tvGuestCount = tvGuestCount;
    this.tvPrinterStatus = tvPrinterStatus;
    this.tvServiceCharge = tvServiceCharge;
    this.tvServiceChargeLabel = tvServiceChargeLabel;
    this.tvSubtotal = tvSubtotal;
    this.tvTestBannerText = tvTestBannerText;
    this.tvTotal = tvTotal;
    this.tvVat = tvVat;
    this.tvVatLabel = tvVatLabel;
    this.viewPrinterDot = viewPrinterDot;
  }

  /**
   * Returns the very view that bind received, cast to LinearLayout, rather than doing a fresh
   * lookup. It is therefore the same object that the inflate overloads built or that the caller
   * passed in.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * For callers with no container: inflates without attaching and without a parent to take layout
   * params from.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container whose LayoutParams it can build from the
    // root element's layout attributes, so those attributes are not applied at this stage.
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must be non-null, because the method calls
   * parent.addView directly and a null parent would throw a NullPointerException there.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false, even when attaching, keeps the return value as the
    // layout's own root. With true, LayoutInflater returns the parent instead, and bind would then
    // search and cast the wrong view. Passing parent still lets the inflater build layout params
    // suited to it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching happens after inflation and before bind, so when attachment is requested the root
    // already sits in the parent's hierarchy by the time bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // A missing or mistyped view surfaces here as an exception from bind. In the attach case the
    // root has already been added to parent by then.
    return bind(root);
  }

  /**
   * Works on any root, inflated here or elsewhere, as long as the root is a LinearLayout and
   * contains every required ID with a compatible view class.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The first view that cannot be found breaks out and is reported by its ID.
    int id;
    // The label marks a plain block, not a loop. Each break jumps past the return to the error
    // path below, and control never falls off the end of the block because the block ends in a
    // return. The label shares its name with the String declared after the block, which Java
    // allows because labels and local variables live in separate namespaces.
    missingId: {
      // id is set before each lookup so that, at any break, it still holds the ID that just
      // failed; reversing the two lines in any step would report the previous view instead. For
      // example, if tvTotal were absent, id would equal R.id.tvTotal when the break runs, and
      // every later lookup would be skipped.
      id = R.id.btnCatAll;
      // findChildViewById returns a type inferred from the variable, so the cast happens at this
      // assignment. A view found at this ID that is not a Button therefore raises a
      // ClassCastException here, not the missing-view error below.
      Button btnCatAll = ViewBindings.findChildViewById(rootView, id);
      // Null means no view under rootView carries this ID. The same check follows every lookup
      // because all of the constructor's view parameters must be non-null.
      if (btnCatAll == null) {
        break missingId;
      }

      id = R.id.btnCheckoutCash;
      Button btnCheckoutCash = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckoutCash == null) {
        break missingId;
      }

      id = R.id.btnCheckoutCreditCard;
      Button btnCheckoutCreditCard = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckoutCreditCard == null) {
        break missingId;
      }

      id = R.id.btnCheckoutPromptPay;
      Button btnCheckoutPromptPay = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckoutPromptPay == null) {
        break missingId;
      }

      id = R.id.btnClearCart;
      Button btnClearCart = ViewBindings.findChildViewById(rootView, id);
      if (btnClearCart == null) {
        break missingId;
      }

      id = R.id.btnDailyDashboard;
      Button btnDailyDashboard = ViewBindings.findChildViewById(rootView, id);
      if (btnDailyDashboard == null) {
        break missingId;
      }

      id = R.id.btnEmptyBindStore;
      Button btnEmptyBindStore = ViewBindings.findChildViewById(rootView, id);
      if (btnEmptyBindStore == null) {
        break missingId;
      }

      id = R.id.btnEmptySyncCloud;
      Button btnEmptySyncCloud = ViewBindings.findChildViewById(rootView, id);
      if (btnEmptySyncCloud == null) {
        break missingId;
      }

      id = R.id.btnFooterCategoryExplorer;
      Button btnFooterCategoryExplorer = ViewBindings.findChildViewById(rootView, id);
      if (btnFooterCategoryExplorer == null) {
        break missingId;
      }

      id = R.id.btnFooterManageMenu;
      Button btnFooterManageMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnFooterManageMenu == null) {
        break missingId;
      }

      id = R.id.btnFooterSyncMenu;
      Button btnFooterSyncMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnFooterSyncMenu == null) {
        break missingId;
      }

      // TextView target type, matching the field; a Button at this ID would also pass, since
      // Button extends TextView.
      id = R.id.btnGuestMinus;
      TextView btnGuestMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnGuestMinus == null) {
        break missingId;
      }

      id = R.id.btnGuestPlus;
      TextView btnGuestPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnGuestPlus == null) {
        break missingId;
      }

      id = R.id.btnHeaderUser;
      Button btnHeaderUser = ViewBindings.findChildViewById(rootView, id);
      if (btnHeaderUser == null) {
        break missingId;
      }

      id = R.id.btnHoldBill;
      Button btnHoldBill = ViewBindings.findChildViewById(rootView, id);
      if (btnHoldBill == null) {
        break missingId;
      }

      id = R.id.btnMoreMenu;
      Button btnMoreMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMoreMenu == null) {
        break missingId;
      }

      id = R.id.btnOpenDrawer;
      Button btnOpenDrawer = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenDrawer == null) {
        break missingId;
      }

      id = R.id.btnOpenTableQr;
      Button btnOpenTableQr = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenTableQr == null) {
        break missingId;
      }

      id = R.id.btnOpenTableSlip;
      Button btnOpenTableSlip = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenTableSlip == null) {
        break missingId;
      }

      id = R.id.btnOrderHistory;
      Button btnOrderHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnOrderHistory == null) {
        break missingId;
      }

      id = R.id.btnPrintBillCheck;
      Button btnPrintBillCheck = ViewBindings.findChildViewById(rootView, id);
      if (btnPrintBillCheck == null) {
        break missingId;
      }

      id = R.id.btnSearchMenu;
      Button btnSearchMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchMenu == null) {
        break missingId;
      }

      id = R.id.btnSendKitchen;
      Button btnSendKitchen = ViewBindings.findChildViewById(rootView, id);
      if (btnSendKitchen == null) {
        break missingId;
      }

      id = R.id.btnShiftManagement;
      Button btnShiftManagement = ViewBindings.findChildViewById(rootView, id);
      if (btnShiftManagement == null) {
        break missingId;
      }

      id = R.id.btnSyncTableOrder;
      Button btnSyncTableOrder = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncTableOrder == null) {
        break missingId;
      }

      id = R.id.btnTableOverview;
      Button btnTableOverview = ViewBindings.findChildViewById(rootView, id);
      if (btnTableOverview == null) {
        break missingId;
      }

      id = R.id.btnTestPrint;
      Button btnTestPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnTestPrint == null) {
        break missingId;
      }

      id = R.id.btnToggleFoodDiscount;
      Button btnToggleFoodDiscount = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleFoodDiscount == null) {
        break missingId;
      }

      id = R.id.btnToggleServiceCharge;
      Button btnToggleServiceCharge = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleServiceCharge == null) {
        break missingId;
      }

      id = R.id.btnToggleVat;
      Button btnToggleVat = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleVat == null) {
        break missingId;
      }

      // The order of lookups only decides which ID gets reported when several are absent; success
      // needs every one of them present whatever the order.
      id = R.id.layoutCategories;
      LinearLayout layoutCategories = ViewBindings.findChildViewById(rootView, id);
      if (layoutCategories == null) {
        break missingId;
      }

      id = R.id.layoutDiscountRow;
      LinearLayout layoutDiscountRow = ViewBindings.findChildViewById(rootView, id);
      if (layoutDiscountRow == null) {
        break missingId;
      }

      id = R.id.layoutEmptyMenu;
      LinearLayout layoutEmptyMenu = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmptyMenu == null) {
        break missingId;
      }

      id = R.id.layoutGuestCount;
      LinearLayout layoutGuestCount = ViewBindings.findChildViewById(rootView, id);
      if (layoutGuestCount == null) {
        break missingId;
      }

      id = R.id.layoutPrinterStatus;
      LinearLayout layoutPrinterStatus = ViewBindings.findChildViewById(rootView, id);
      if (layoutPrinterStatus == null) {
        break missingId;
      }

      id = R.id.layoutServiceChargeRow;
      LinearLayout layoutServiceChargeRow = ViewBindings.findChildViewById(rootView, id);
      if (layoutServiceChargeRow == null) {
        break missingId;
      }

      id = R.id.layoutSubCategories;
      LinearLayout layoutSubCategories = ViewBindings.findChildViewById(rootView, id);
      if (layoutSubCategories == null) {
        break missingId;
      }

      id = R.id.layoutTestModeBanner;
      LinearLayout layoutTestModeBanner = ViewBindings.findChildViewById(rootView, id);
      if (layoutTestModeBanner == null) {
        break missingId;
      }

      id = R.id.layoutVatRow;
      LinearLayout layoutVatRow = ViewBindings.findChildViewById(rootView, id);
      if (layoutVatRow == null) {
        break missingId;
      }

      // A view at these IDs that is not a RecyclerView fails the implicit cast rather than the
      // null check.
      id = R.id.rvCartItems;
      RecyclerView rvCartItems = ViewBindings.findChildViewById(rootView, id);
      if (rvCartItems == null) {
        break missingId;
      }

      id = R.id.rvMenuGrid;
      RecyclerView rvMenuGrid = ViewBindings.findChildViewById(rootView, id);
      if (rvMenuGrid == null) {
        break missingId;
      }

      id = R.id.scrollSubCategories;
      HorizontalScrollView scrollSubCategories = ViewBindings.findChildViewById(rootView, id);
      if (scrollSubCategories == null) {
        break missingId;
      }

      id = R.id.spinnerTable;
      Spinner spinnerTable = ViewBindings.findChildViewById(rootView, id);
      if (spinnerTable == null) {
        break missingId;
      }

      id = R.id.tvAppVersion;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tvBranchTitle;
      TextView tvBranchTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBranchTitle == null) {
        break missingId;
      }

      id = R.id.tvCartTitle;
      TextView tvCartTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCartTitle == null) {
        break missingId;
      }

      id = R.id.tvDiscount;
      TextView tvDiscount = ViewBindings.findChildViewById(rootView, id);
      if (tvDiscount == null) {
        break missingId;
      }

      id = R.id.tvDiscountLabel;
      TextView tvDiscountLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvDiscountLabel == null) {
        break missingId;
      }

      id = R.id.tvEmptyCart;
      TextView tvEmptyCart = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyCart == null) {
        break missingId;
      }

      id = R.id.tvEmptyInstallationId;
      TextView tvEmptyInstallationId = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyInstallationId == null) {
        break missingId;
      }

      id = R.id.tvEmptyMenuDesc;
      TextView tvEmptyMenuDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyMenuDesc == null) {
        break missingId;
      }

      id = R.id.tvEmptyMenuTitle;
      TextView tvEmptyMenuTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyMenuTitle == null) {
        break missingId;
      }

      id = R.id.tvGuestCount;
      TextView tvGuestCount = ViewBindings.findChildViewById(rootView, id);
      if (tvGuestCount == null) {
        break missingId;
      }

      id = R.id.tvPrinterStatus;
      TextView tvPrinterStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterStatus == null) {
        break missingId;
      }

      id = R.id.tvServiceCharge;
      TextView tvServiceCharge = ViewBindings.findChildViewById(rootView, id);
      if (tvServiceCharge == null) {
        break missingId;
      }

      id = R.id.tvServiceChargeLabel;
      TextView tvServiceChargeLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvServiceChargeLabel == null) {
        break missingId;
      }

      id = R.id.tvSubtotal;
      TextView tvSubtotal = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtotal == null) {
        break missingId;
      }

      id = R.id.tvTestBannerText;
      TextView tvTestBannerText = ViewBindings.findChildViewById(rootView, id);
      if (tvTestBannerText == null) {
        break missingId;
      }

      id = R.id.tvTotal;
      TextView tvTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvTotal == null) {
        break missingId;
      }

      id = R.id.tvVat;
      TextView tvVat = ViewBindings.findChildViewById(rootView, id);
      if (tvVat == null) {
        break missingId;
      }

      id = R.id.tvVatLabel;
      TextView tvVatLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvVatLabel == null) {
        break missingId;
      }

      // Final lookup. With plain View as the target type, this step can fail only by absence,
      // never by ClassCastException.
      id = R.id.viewPrinterDot;
      View viewPrinterDot = ViewBindings.findChildViewById(rootView, id);
      if (viewPrinterDot == null) {
        break missingId;
      }

      // Reached only when every lookup above succeeded. Nothing earlier checks the root's class,
      // so a root that is not a LinearLayout fails here with ClassCastException after all its
      // descendants have already been found. The arguments follow the constructor's parameter
      // order exactly.
      return new ActivityMainBinding((LinearLayout) rootView, btnCatAll, btnCheckoutCash,
          btnCheckoutCreditCard, btnCheckoutPromptPay, btnClearCart, btnDailyDashboard,
          btnEmptyBindStore, btnEmptySyncCloud, btnFooterCategoryExplorer, btnFooterManageMenu,
          btnFooterSyncMenu, btnGuestMinus, btnGuestPlus, btnHeaderUser, btnHoldBill, btnMoreMenu,
          btnOpenDrawer, btnOpenTableQr, btnOpenTableSlip, btnOrderHistory, btnPrintBillCheck,
          btnSearchMenu, btnSendKitchen, btnShiftManagement, btnSyncTableOrder, btnTableOverview,
          btnTestPrint, btnToggleFoodDiscount, btnToggleServiceCharge, btnToggleVat, layoutCategories,
          layoutDiscountRow, layoutEmptyMenu, layoutGuestCount, layoutPrinterStatus,
          layoutServiceChargeRow, layoutSubCategories, layoutTestModeBanner, layoutVatRow,
          rvCartItems, rvMenuGrid, scrollSubCategories, spinnerTable, tvAppVersion, tvBranchTitle,
          tvCartTitle, tvDiscount, tvDiscountLabel, tvEmptyCart, tvEmptyInstallationId,
          tvEmptyMenuDesc, tvEmptyMenuTitle, tvGuestCount, tvPrinterStatus, tvServiceCharge,
          tvServiceChargeLabel, tvSubtotal, tvTestBannerText, tvTotal, tvVat, tvVatLabel,
          viewPrinterDot);
    }
    // Reached only through a break. getResourceName turns the integer ID into its full name of the
    // form package:type/entry, so the message names the view; for example, it ends in
    // ":id/tvTotal" when that view was the first one absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means bind never hands back null, so callers have nothing
    // to null-check. Code that must tolerate a partial layout has to catch this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
