/*
 * Sells credit upgrades through the billing library and hands the outcome back to the caller as an
 * activity result. onCreate builds the user's credit, purchase and message managers from the
 * intent, connects a BillingClient and wires every product view to launchPurchaseFlow. Once the
 * connection succeeds, loadProducts fills myProductDetailsList, which every purchase launch
 * depends on. Completed purchases arrive in the PurchasesUpdatedListener and are consumed in
 * handlePurchase. They are then provisioned through CreditManager and PurchaseManager, after which
 * the activity sets its result and finishes. A delayed runnable reads the managers' fetched state
 * to show ownership, per-tier daily totals and any discount notice.
 */
package com.altevo.easycoder;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

public class PurchaseActivity extends AppCompatActivity {
    /**
     * Self reference passed as the activity argument to the billing client builder and to
     * launchBillingFlow.
     */
    AppCompatActivity activity = this;
    private final String TAG = "PurchaseActivity_";
    Handler runHandler = new Handler();
    String user_ID = "";
    String name = "";
    String email = "";
    MessageManager msgManager;
    PurchaseManager purchaseManager;
    CreditManager creditManager;
    AlertDialog dialog;
    BillingClient billingClient;
    List<QueryProductDetailsParams.Product> productList;
    /**
     * Product details returned by the last query; it stays null until loadProducts' callback runs,
     * and launchPurchaseFlow does nothing while it is null.
     */
    List<ProductDetails> myProductDetailsList;
    /**
     * Daily bonus credits per tier; each value is both added to the displayed daily total and
     * passed to applyCreditBonus when that tier is bought.
     */
    int BRONZE_VAL = 30;
    int SILVER_VAL = 90;
    int UNLIMITED_VAL = 2000;
    int NUM_OF_PURCHASE_OPTIONS = 1;//1 -> 1 option, 2 -> 2 options, anything else -> all 3 options

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getIntent().getExtras();
        // The userID extra is required: without it the activity finishes and returns before any
        // manager, view or billing client exists, so nothing below runs in that case.
        if (data != null && data.containsKey("userID")) {
            user_ID = data.getString("userID");
            name = data.getString("name");
            email = data.getString("email");
            creditManager = new CreditManager(user_ID, this.getApplicationContext());
            // PurchaseManager's constructor already starts an asynchronous purchase lookup; its
            // result is read later by the delayed runnable below.
            purchaseManager = new PurchaseManager(user_ID, this.getApplicationContext());
            creditManager.updateCreditRemaining();
            msgManager = new MessageManager(user_ID, this.getApplicationContext());
        } else {
            finish();
            return;
        }

        // Locks the activity to the orientation it opened in, so rotating the device does not
        // switch it between portrait and landscape layouts.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.purchase);

        TextView titleText = ((TextView) findViewById(R.id.purchaseTitleText));
        titleText.setText("Thank you for your support " + name);
        // Receives the results of purchase flows; on success each purchase in the list is consumed
        // and provisioned separately, while cancellation and other errors are only logged.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.d(TAG, "User cancelled the purchase");
            } else {
                Log.e(TAG, billingResult.getDebugMessage());
            }
        };
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        // Connecting is asynchronous and product details load only after setup reports OK, so
        // clicks on the products before then are ignored.
        startConnection();
        // The card, description and image of each product launch its purchase flow
        findViewById(R.id.product1View)
                .setOnClickListener(view -> launchPurchaseFlow("tier1")); //bronze
        findViewById(R.id.product2View)
                .setOnClickListener(view -> launchPurchaseFlow("tier2")); //silver
        findViewById(R.id.product3View)
                .setOnClickListener(view -> launchPurchaseFlow("tier4")); //gold

        findViewById(R.id.product1description)
                .setOnClickListener(view -> launchPurchaseFlow("tier1")); //bronze
        findViewById(R.id.product2description)
                .setOnClickListener(view -> launchPurchaseFlow("tier2")); //silver
        findViewById(R.id.product3description)
                .setOnClickListener(view -> launchPurchaseFlow("tier4")); //gold

        findViewById(R.id.imageBronze)
                .setOnClickListener(view -> launchPurchaseFlow("tier1")); //bronze
        findViewById(R.id.imageSilver)
                .setOnClickListener(view -> launchPurchaseFlow("tier2")); //silver
        findViewById(R.id.imageGold)
                .setOnClickListener(view -> launchPurchaseFlow("tier4")); //gold

        // Example: if creditManager.max is 10, the silver text reads "Start with 100 credits
        // daily" and the bronze text "Start with 40 credits daily".
        Runnable run = () -> {
            int dailyCredits = creditManager.max;
            TextView silverInfo = (TextView) findViewById(R.id.silverCreditsInfoText);
            TextView bronzeInfo = (TextView) findViewById(R.id.bronzeCreditsInfoText);

            // Owners of any id in the unlimited group get a dialog whose OK closes the screen; any
            // other owned product gets a dialog that leaves the screen open with the products
            // still available.
            if (purchaseManager.hasPaid) {
                String purchase = purchaseManager.productPurchased;
                switch (purchase) {
                    case "tier4":
                    case "ezcredits4_py":
                    case "ezcredits4":
                    case "ezunlimited_py":
                    case "ezunlimited_ja":
                        showProductOwned("You have unlimited credits.", true);
                        break;

                    default:
                        showProductOwned("You are currently receiving " + dailyCredits + " credits everyday.", false);
                }
            }
            String silverDescription = "Start with " + (SILVER_VAL + dailyCredits) + " credits daily";
            String bronzeDescription = "Start with " + (BRONZE_VAL + dailyCredits) + " credits daily";
            silverInfo.setText(silverDescription);
            bronzeInfo.setText(bronzeDescription);
            // A non-empty discountEnd is inserted verbatim at the end of the discount notice.
            if (!msgManager.discountEnd.isEmpty()) {
                showDiscountInfo(msgManager.discountEnd);
            }
        };

        // The 1.5 second delay gives the asynchronous lookups started in the constructors time to
        // fill hasPaid, productPurchased and max; a response arriving later is not shown, since
        // the runnable runs only once.
        runHandler.postDelayed(run, 1500);

        // Grows the banner horizontally from zero to full width, anchored at its left edge (X
        // pivot 0) and its bottom (Y pivot 1), with height unchanged.
        Animation anim = new ScaleAnimation(
                0f, 1f, // Start and end values for the X axis scaling
                1f, 1f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 1f);

        // fillAfter keeps the banner at full size after the 650 ms animation ends.
        anim.setFillAfter(true);
        anim.setDuration(650);

        // An option count of 2 removes cardView2 only; 1 removes cardView1 and cardView2 and hides
        // the banner while keeping its space; any other value keeps all cards and animates the
        // banner.
        if (NUM_OF_PURCHASE_OPTIONS == 2) {
            findViewById(R.id.cardView2).setVisibility(View.GONE);

        } else if (NUM_OF_PURCHASE_OPTIONS == 1) {
            findViewById(R.id.cardView1).setVisibility(View.GONE);
            findViewById(R.id.cardView2).setVisibility(View.GONE);
            findViewById(R.id.popularBanner).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.popularBanner).startAnimation(anim);
        }

    }

    /**
     * Non-cancelable notice; with exit true the OK button also finishes the activity. The created
     * dialog is stored in the shared dialog field, replacing any earlier one.
     */
    public void showProductOwned(String message, boolean exit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseActivity.this);
        builder.setMessage(message)
                .setPositiveButton("OK ", (dialog, id) -> {
                    dialog.dismiss();
                    if (exit) finish();
                })
                .setCancelable(false);

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Same non-cancelable dialog pattern as showProductOwned but never closes the screen; time is
     * appended unchanged to the message.
     */
    public void showDiscountInfo(String time) {
        String message = "Don't miss out on the opportunity to benefit from the current prices! "
                + "\nThe clock is ticking, as the upgrade prices are set to increase in just " + time;
        AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseActivity.this);
        builder.setMessage(message)
                .setPositiveButton("OK ", (dialog, id) -> {
                    dialog.dismiss();
                })
                .setCancelable(false);

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Queries the three one-time products; these ids must match those passed to launchPurchaseFlow
     * and those checked in handlePurchase.
     */
    private void loadProducts() {
        productList = Arrays.asList(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("tier1")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("tier2")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("tier4")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
        );

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();


        // The lambda parameter shadows the field, so the next line is what makes the results
        // visible to launchPurchaseFlow.
        billingClient.queryProductDetailsAsync(params, (billingResult, myProductDetailsList) -> {
            PurchaseActivity.this.myProductDetailsList = myProductDetailsList;
            try {
                // Process the result
                for (ProductDetails productDetails : myProductDetailsList) {
                    TextView description, priceDescription;
                    // Any id other than tier1 and tier2 fills the third product's views.
                    if (productDetails.getProductId().equals("tier1")) {
                        description = ((TextView) findViewById(R.id.product1description));
                        priceDescription = ((TextView) findViewById(R.id.product1price));
                    } else if (productDetails.getProductId().equals("tier2")) {
                        description = ((TextView) findViewById(R.id.product2description));
                        priceDescription = ((TextView) findViewById(R.id.product2price));
                    } else {
                        description = ((TextView) findViewById(R.id.product3description));
                        priceDescription = ((TextView) findViewById(R.id.product3price));
                    }
                    description.setText(productDetails.getDescription());
                    // getOneTimePurchaseOfferDetails returns null for a product without a one-time
                    // offer; the resulting NullPointerException is caught below, as is one from a
                    // null list.
                    priceDescription.setText(productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                // On missing data the user sees a toast and the screen closes instead of listing
                // products without prices.
                Toast.makeText(this.getApplicationContext(), "Unable to retrieve data, please try again", Toast.LENGTH_SHORT).show();
                PurchaseActivity.this.finish();
            }
        });
    }

    // This is where you actually launch the billingFlow!
    private void launchPurchaseFlow(String toPurchase) {

        /*first, we retrieve the full ProductDetails object
        by matching the passed in String productName parameter to the ProductDetails.productID*/
        if (myProductDetailsList != null) {
            ProductDetails productDetailsToPurchase = null;
            // Linear search over the loaded details by product id, stopping at the first match.
            for (ProductDetails productDetails : myProductDetailsList) {
                if (productDetails.getProductId().equals(toPurchase)) {
                    productDetailsToPurchase = productDetails;
                    break;
                }
            }

            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetailsToPurchase)
                                    .build()
                    );
            // An IllegalArgumentException while building the flow params is printed and the click
            // has no further effect; the launch result code is only logged, since the outcome
            // arrives in the PurchasesUpdatedListener.
            try {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                // Call the launchBillingFlow method, passing in the app's current activity
                BillingResult responseCode = billingClient.launchBillingFlow(activity, billingFlowParams);
                Log.d(TAG, "billingFlow Response Code: " + responseCode.getResponseCode());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }


    void handlePurchase(Purchase purchase) {
        /* Consume the purchase so it can be bought again, then provision it:
        apply the credit bonus, record the purchase and set the result message.
        * */
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        // Runs after consumption; any non-OK consume result is ignored entirely, so nothing is
        // provisioned.
        ConsumeResponseListener listener = (billingResult, purchaseToken) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Provisions only when PurchaseManager already reports a paid user or the order id
                // starts with "GPA."; otherwise it only logs.
                if (purchaseManager.hasPaid || purchase.getOrderId().startsWith("GPA.")) {
                    Log.d(TAG, "Consumption successful. Provisioning." + purchase.getSkus());
                    // Handle the success of the consume operation.
                    String productId = purchase.getProducts().get(0);
                    String message;
                    if (productId.equals("tier1")) {
                        creditManager.applyCreditBonus(BRONZE_VAL);
                        purchaseManager.updatePurchases("tier1", purchase.getOrderId(),
                                name, email);
                        message = "You will now receive " + BRONZE_VAL + " additional credits everyday";
                        successNotificationAndClose(message);
                    } else if (productId.equals("tier2")) {
                        creditManager.applyCreditBonus(SILVER_VAL);
                        purchaseManager.updatePurchases("tier2", purchase.getOrderId(),
                                name, email);
                        message = "You will now receive " + SILVER_VAL + " additional credits everyday";
                        successNotificationAndClose(message);

                    } else if (productId.equals("tier4")) {
                        creditManager.applyCreditBonus(UNLIMITED_VAL);
                        purchaseManager.updatePurchases("tier4", purchase.getOrderId(),
                                name, email);
                        message = "You will now have unlimited credits";
                        successNotificationAndClose(message);
                    }
                    // Finishes even for an unrecognized product id, in which case no result was
                    // set and no credits were applied.
                    finish();
                } else Log.d(TAG, "Error while consuming: ");
            }
        };

        billingClient.consumeAsync(consumeParams, listener);

    }

    void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Other setup codes leave the product list null, so purchases cannot be launched.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    loadProducts();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                startConnection();
            }
        });
    }

    /**
     * Only sets the RESULT_OK result with the message extra; closing is left to the finish call in
     * handlePurchase.
     */
    void successNotificationAndClose(String message) {
        Intent data = new Intent();
        data.putExtra("message", message);
        this.setResult(RESULT_OK, data);
    }
}
