/*
 * Shows the subscription offer and runs checkout through BillingManager, choosing what to display
 * from two pieces of state: the known subscription purchase and the loaded SKU details. onCreate
 * builds the manager. When it reports ready, onBillingReady requests details for the "subs" SKUs,
 * and they arrive in onSkuDetailsResponse. onResume re-queries purchases, and purchase updates
 * arrive in onPurchasesUpdated. Both callbacks store their result in fields and call refreshState,
 * which picks the wait panel, the offer panel, the info panel or the store page. onOk starts
 * checkout and sets purchaseFlow, and the purchase and that flag survive activity recreation
 * through the saved instance state.
 */
package com.sybelia.sailwear;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sybelia.sailwearlibrary.GpxFile;
import com.sybelia.sailwearlibrary.SailwearApp;
import com.sybelia.sailwearlibrary.billing.BillingManager;
import com.sybelia.sailwearlibrary.billing.BillingProducts;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.threeten.bp.Period;
import org.threeten.bp.format.DateTimeParseException;

public class PurchaseDialogActivity extends AppCompatActivity
    implements SkuDetailsResponseListener, BillingManager.BillingListener {

  /**
   * Created in onCreate and released in onDestroy; it calls back into this activity for
   * onBillingReady and onPurchasesUpdated.
   */
  private BillingManager billing;
  private FirebaseAnalytics analytics;

  /**
   * Last purchase whose SKU is one of the "subs" SKUs, taken from the latest update or restored
   * from saved state; null means no subscription is known.
   */
  private Purchase purchase;
  /**
   * Stays null until a details response succeeds; the offer panel and all price text are built
   * from it.
   */
  private List<SkuDetails> skuDetails;
  /**
   * True from the start of checkout until the next purchases update. While it is set the screen
   * stays on WAIT, and a new purchase, or one whose isAutoRenewing() turns true, counts as a
   * completed checkout.
   */
  private boolean purchaseFlow;

  private View waitScreen;
  private View askScreen;
  private View infoScreen;

  private TextView introText;
  private TextView upgradeQuestion;
  private TextView subscriptionInfo;

  /**
   * WAIT, ASK and INFO each show one of the three panels and hide the other two.
   */
  private enum ScreenState {WAIT, ASK, RENEW, INFO}

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.purchase_dialog);

    analytics = FirebaseAnalytics.getInstance(this);

    waitScreen = findViewById(R.id.screen_wait);
    askScreen = findViewById(R.id.screen_ask);
    infoScreen = findViewById(R.id.screen_info);

    introText = findViewById(R.id.purchase_intro);
    upgradeQuestion = findViewById(R.id.upgrade_question);
    subscriptionInfo = findViewById(R.id.subscription_info);

    // The caller sets the "FeatureUse" extra when a specific feature sent the user here; without
    // it the general intro is shown.
    if (getIntent().hasExtra("FeatureUse")) {
      introText.setText(getString(R.string.features_intro_specific));
    } else {
      introText.setText(getString(R.string.features_intro_general));
    }

    billing = new BillingManager(this, this);

    //noinspection UnnecessaryLocalVariable
    Bundle extras = savedInstanceState;
    // savedInstanceState is null only on first creation, so feature_use is logged once per opening
    // and not again after a rotation.
    if (extras == null) {
      if (SailwearApp.isReady()) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getFeatureUse());
        analytics.logEvent("feature_use", bundle);
      }
    }
  }

  @Override
  public void onDestroy() {
    if (billing != null) {
      billing.destroy();
    }
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // The purchase is saved as its original JSON and signature, the two strings the Purchase
    // constructor takes back in onRestoreInstanceState.
    outState.putBoolean("PurchaseFlow", purchaseFlow);
    if (purchase != null) {
      outState.putStringArray("SubscriptionInfo", new String[] {purchase.getOriginalJson(),
          purchase.getSignature()});
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    if (savedInstanceState.containsKey("SubscriptionInfo")) {
      String[] subscription = savedInstanceState.getStringArray("SubscriptionInfo");
      try {
        purchase = new Purchase(subscription[0], subscription[1]);
      } catch (JSONException e) {
        // On a parse failure purchase stays null, so refreshState falls back to the offer or the
        // wait panel.
        FirebaseCrashlytics.getInstance().recordException(e);
      }
    }
    purchaseFlow = savedInstanceState.getBoolean("PurchaseFlow");
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (billing != null) {
      // Code 0 is the Play Billing OK code; re-querying on each resume picks up changes made while
      // the activity was in the background, such as during the checkout screen.
      if (billing.getBillingClientResponseCode() == 0) {
        billing.queryPurchases();
      }
    }
  }

  // Called by the billing manager once it is ready; queries the subscription details
  @Override
  public void onBillingReady() {
    // The result comes back to onSkuDetailsResponse because this activity is the
    // SkuDetailsResponseListener.
    billing.querySkuDetailsAsync("subs", BillingProducts.getSkus("subs"),
        this);
  }

  void showAlert(String message) {
    AlertDialog.Builder bld = new AlertDialog.Builder(this);
    bld.setMessage(message);
    bld.setNeutralButton(R.string.ok, null);
    bld.create().show();
  }

  void showError(String error) {
    showAlert(getString(R.string.billing_error, error));
  }

  /**
   * RENEW shows no panel. It opens the store's subscription page for this purchase's getSku()
   * and closes the activity.
   */
  private void showState(ScreenState state) {
    switch (state) {
      case WAIT:
        waitScreen.setVisibility(View.VISIBLE);
        askScreen.setVisibility(View.GONE);
        infoScreen.setVisibility(View.GONE);
        break;
      case ASK:
        String price;
        // With an introductory offer the price line describes it together with the regular price;
        // otherwise it is the regular price with its billing period. If no details match the SKU,
        // the price is the not_available text and the trial text is empty.
        if (hasIntroPrice("sailwear.basic.yearly.v2")) {
          price = getIntroPrice("sailwear.basic.yearly.v2");
        } else {
          price = getPriceText("sailwear.basic.yearly.v2");
        }
        // Trial text fills the first placeholder and the price the second.
        upgradeQuestion.setText(String.format(getString(R.string.upgrade_question),
            getTrialInfo("sailwear.basic.yearly.v2"), price));
        waitScreen.setVisibility(View.GONE);
        askScreen.setVisibility(View.VISIBLE);
        infoScreen.setVisibility(View.GONE);
        break;
      case RENEW:
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The subscriptions page is opened for this purchase's SKU, and finish() removes the
        // dialog so the user lands in the store.
        intent.setData(buildManageSubscriptionUri());
        startActivity(intent);
        finish();
        break;
      case INFO:
        String id;
        String date;
        if (purchase != null) {
          id = purchase.getOrderId();
          if (id == null) {
            id = getString(R.string.not_available);
          }
          // formatSameDayTime shows only the time when the purchase was made today, otherwise only
          // the date.
          date =
              DateUtils.formatSameDayTime(purchase.getPurchaseTime(), System.currentTimeMillis(),
                  DateFormat.MEDIUM, DateFormat.MEDIUM).toString();
        } else {
          id = getString(R.string.not_available);
          date = id;
        }
        // State 2 is the Play Billing PENDING state; a pending purchase shows just the order ID,
        // others show the ID and the purchase date.
        if (purchase.getPurchaseState() == 2) {
          subscriptionInfo.setText(String.format(getString(R.string.premium_subscriber_pending), id));
        } else {
          subscriptionInfo.setText(String.format(getString(R.string.premium_subscriber), id, date));
        }
        waitScreen.setVisibility(View.GONE);
        askScreen.setVisibility(View.GONE);
        infoScreen.setVisibility(View.VISIBLE);
        break;
    }
  }

  /**
   * Order of priority: a running checkout, then a known purchase, then the offer once SKU details
   * have arrived, otherwise wait. A purchase whose isAutoRenewing() is false goes to the store page
   * instead of INFO.
   */
  private void refreshState() {
    if (purchaseFlow) {
      showState(ScreenState.WAIT);
    } else if (purchase != null) {
      if (purchase.isAutoRenewing()) {
        showState(ScreenState.INFO);
      } else {
        showState(ScreenState.RENEW);
      }
    } else if (skuDetails != null) {
      showState(ScreenState.ASK);
    } else {
      showState(ScreenState.WAIT);
    }
  }

  public void onOk(View v) {
    // Switching to WAIT first hides the offer while checkout starts. If subscriptions are
    // unsupported, the screen stays on WAIT behind the error dialog and purchaseFlow is not set.
    showState(ScreenState.WAIT);

    if (!billing.areSubscriptionsSupported()) {
      showError(getString(R.string.subscription_not_supported));
      return;
    }

    billing.initiatePurchaseFlow(this, findSkuDetails("sailwear.basic.yearly.v2"),
        "subs");
    // The next onPurchasesUpdated clears the flag and decides whether the checkout completed.
    purchaseFlow = true;
    if (SailwearApp.isReady()) {
      Bundle bundle = new Bundle();
      SkuDetails product = findSkuDetails("sailwear.basic.yearly.v2");
      if (product != null) {
        String currency = product.getPriceCurrencyCode();
        if (currency != null) {
          bundle.putString("currency_code", currency);
        }
      }
      bundle.putString("install_date", getInstallDate());
      bundle.putString("version", getVersionName());
      bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getFeatureUse());
      analytics.logEvent("sailware_start_checkout", bundle);
    }
  }

  public void onCancel(View v) {
    finish();
  }

  /**
   * Returns the unknown text if the package info cannot be found.
   */
  private String getVersionName() {
    String versionName;
    try {
      PackageInfo packageInfo =
          getPackageManager().getPackageInfo(getPackageName(), 0);
      versionName = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      versionName = getString(R.string.unknown);
    }
    return versionName;
  }

  private String getFeatureUse() {
    return getIntent().hasExtra("FeatureUse") ? getIntent().getStringExtra("FeatureUse") : "None";
  }

  /**
   * Uses the first install time, or the current time if the lookup fails, formatted through
   * GpxFile.formatTime for the analytics events.
   */
  private String getInstallDate() {
    String packageName = getPackageName();
    long installTime;
    try {
      PackageInfo pkg = getPackageManager().getPackageInfo(packageName, 0);
      installTime = pkg.firstInstallTime;
    } catch (PackageManager.NameNotFoundException e) {
      installTime = Calendar.getInstance().getTimeInMillis();
    }
    return GpxFile.formatTime(installTime);
  }

  private Uri buildManageSubscriptionUri() {
    // Builds the store's subscriptions URI from the purchase's SKU and this package name;
    // refreshState only reaches RENEW when purchase is non-null.
    return Uri.parse("https://play.google.com/store/account/subscriptions?sku=" +
        purchase.getSku() + "&package=" + getPackageName());
  }

  @Override
  public void onSkuDetailsResponse(BillingResult result,
                                   List<SkuDetails> details) {
    // On failure the previous skuDetails are kept (null the first time) and an error is shown;
    // refreshState still runs so the panel matches the current state.
    if (result.getResponseCode() == 0) {
      skuDetails = details;
    } else {
      showError(getString(R.string.no_sku_details));
    }
    refreshState();
  }

  @Override
  public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
    boolean detectedPurchase = false;

    // The loop variable shadows the field, which is reached as this.purchase. Each matching
    // purchase replaces the field in turn, so with several matches the last one is kept.
    for (Purchase purchase : purchases) {
      for (String sku : BillingProducts.getSkus("subs")) {
        if (purchase.getSku().equals(sku)) {
          if (purchaseFlow) {
            // A purchase is new when none was known before, or when isAutoRenewing() changes from
            // false to true. A repeat of a known purchase is not counted.
            if (this.purchase == null || (!this.purchase.isAutoRenewing() && purchase.isAutoRenewing())) {
              detectedPurchase = true;
            }
          }
          this.purchase = purchase;
        }
      }
    }

    // A completion event needs both a detected purchase and response code 0, but purchaseFlow is
    // cleared either way. This lets a cancelled or failed checkout fall back to the offer or info
    // panel in refreshState.
    if (purchaseFlow) {
      if (detectedPurchase && responseCode == 0) {
        if (SailwearApp.isReady()) {
          Bundle bundle = new Bundle();
          // The field is non-null here, because detectedPurchase becomes true only in the same
          // pass that assigns it.
          SkuDetails product = findSkuDetails(purchase.getSku());
          if (product != null) {
            String currency = product.getPriceCurrencyCode();
            if (currency != null) {
              bundle.putString("currency_code", currency);
            }
            String purchaseName = product.getTitle();
            if (purchaseName != null) {
              bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, purchaseName);
            }
            String purchaseCategory = product.getType();
            if (purchaseCategory != null) {
              bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, purchaseCategory);
            }
            if (purchase != null) {
              String sku = purchase.getSku();
              if (sku != null) {
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, sku);
              }
            }
          }
          bundle.putString("install_date", getInstallDate());
          bundle.putString("version", getVersionName());
          bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getFeatureUse());
          analytics.logEvent("sailware_purchase_complete", bundle);
        }
        purchaseFlow = false;
      }
      purchaseFlow = false;
    }
    refreshState();

    // The full update, whatever its outcome, is passed on to the application object.
    SailWearPhoneApplication.getInstance().onPurchasesUpdated(responseCode, purchases);
  }

  private boolean hasIntroPrice(String sku) {
    SkuDetails details = findSkuDetails(sku);
    if (details != null) {
      // True only when details for the SKU are loaded and carry a non-empty introductory price.
      return !details.getIntroductoryPrice().equals("");
    } else {
      return false;
    }
  }

  private String getPriceText(String sku) {
    String price;
    SkuDetails details = findSkuDetails(sku);
    if (details != null) {
      price = details.getPrice();
      try {
        // The period is an ISO-8601 string. "P1Y" gives per_year, "P3M" gives per_months with
        // quantity 3, and "P1W" parses to 7 days and gives per_week. Other periods, such as "P2Y",
        // leave the bare price, and a parse failure is recorded with the bare price kept.
        Period period = Period.parse(details.getSubscriptionPeriod());
        if (period.getYears() == 1) {
          price = getString(R.string.per_year, price);
        } else if (period.getMonths() >= 1) {
          int months = period.getMonths();
          price = getResources().getQuantityString(R.plurals.per_months, months,
              price, months);
        } else if (period.getDays() == 7) {
          price = getString(R.string.per_week, price);
        }
      } catch (DateTimeParseException e) {
        FirebaseCrashlytics.getInstance().recordException(e);
      }
    } else {
      price = getString(R.string.not_available);
    }
    return price;
  }

  private String getIntroPrice(String sku) {
    String price = "";
    SkuDetails details = findSkuDetails(sku);
    if (details != null) {
      price = details.getIntroductoryPrice();
      // Without both an introductory price and its period, the raw introductory price string is
      // returned as is.
      if (!price.equals("") && !details.getIntroductoryPricePeriod().equals("")) {
        Period period = Period.parse(details.getIntroductoryPricePeriod());
        int cycles = details.getIntroductoryPriceCycles();
        // For a single cycle the intro period's length is stated in its largest whole unit, for
        // example "P2W" as 2 weeks and "P10D" as 10 days. The result is formatted as intro price,
        // length and regular price.
        if (cycles == 1) {
          if (period.getYears() >= 1) {
            int years = period.getYears();
            price = getString(R.string.intro_price, price,
                getResources().getQuantityString(R.plurals.intro_cycles_year, years,
                    years), getPriceText(sku));
          } else if (period.getMonths() >= 1) {
            int months = period.getMonths();
            price = getString(R.string.intro_price, price,
                getResources().getQuantityString(R.plurals.intro_cycles_month,
                    months, months), getPriceText(sku));
          } else if (period.getDays() >= 7 && period.getDays() % 7 == 0) {
            int weeks = period.getDays() / 7;
            price = getString(R.string.intro_price, price,
                getResources().getQuantityString(R.plurals.intro_cycles_week,
                    weeks, weeks), getPriceText(sku));
          } else if (period.getDays() >= 1) {
            int days = period.getDays();
            price = getString(R.string.intro_price, price,
                getResources().getQuantityString(R.plurals.intro_cycles_day, days,
                    days), getPriceText(sku));
          }
        } else {
          // For several cycles the price is given per period together with the total length. For
          // example, "P3M" with 2 cycles reads per 3 months for 6 months, and "P1M" with 4 cycles
          // reads per month for 4 months. Periods that match no branch keep the bare introductory
          // price.
          if (period.getYears() == 1) {
            price = getString(R.string.intro_price, getString(R.string.per_year,
                price), getResources().getQuantityString(R.plurals.intro_cycles_year,
                cycles, cycles), getPriceText(sku));
          } else if (period.getMonths() > 1) {
            int months = period.getMonths();
            String monthsText = getResources().getQuantityString(R.plurals.per_months,
                months, price, months);
            int totalCycles = cycles * months;
            price = getString(R.string.intro_price, monthsText,
                getResources().getQuantityString(R.plurals.intro_cycles_month,
                    totalCycles, totalCycles), getPriceText(sku));
          } else if (period.getMonths() == 1) {
            String monthsText = getResources().getQuantityString(R.plurals.per_months,
                1, price, 1);
            price = getString(R.string.intro_price, monthsText,
                getResources().getQuantityString(R.plurals.intro_cycles_month, cycles,
                    cycles), getPriceText(sku));
          } else if (period.getDays() == 7) {
            price = getString(R.string.intro_price, getString(R.string.per_week, price),
                getResources().getQuantityString(R.plurals.intro_cycles_week,
                    cycles, cycles), getPriceText(sku));
          }
        }
      }
    }
    return price;
  }

  private String getTrialInfo(String sku) {
    String trialInfo = "";
    SkuDetails details = findSkuDetails(sku);
    if (details != null) {
      trialInfo = details.getFreeTrialPeriod();
      if (!trialInfo.equals("")) {
        // Only the days field of the trial period is used, for example 7 for "P7D" or "P1W".
        Period period = Period.parse(trialInfo);
        int days = period.getDays();
        trialInfo = getString(R.string.trial_info,
              getString(R.string.trial_day, days));
      }
    }
    return trialInfo;
  }

  /**
   * Returns null when details are not loaded yet or no entry's getSku() equals the sku.
   */
  private SkuDetails findSkuDetails(String sku) {
    SkuDetails details = null;
    if (skuDetails != null) {
      // The first entry with an equal SKU is returned.
      for (SkuDetails detail : skuDetails) {
        if (detail.getSku().equals(sku)) {
          details = detail;
          break;
        }
      }
    }
    return details;
  }

}
