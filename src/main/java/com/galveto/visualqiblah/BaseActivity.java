package com.galveto.visualqiblah;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.galveto.visualqiblah.billing.Billing;

/**
 * Base of every screen: the activity context, the application, the toolbar and the pro purchase.
 * Subclasses set their own content view unless they use BaseNavigationActivity.
 */
public class BaseActivity extends AppCompatActivity {
    static final String PRO_SKU = "visual_qiblah_pro";

    /** This activity, for dialogs and views (an Activity context with the AppCompat theme). */
    protected Context context = this;
    protected MiqatApplication app;
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MiqatApplication) getApplication();
    }

    protected int getLayoutId() {
        return 0;
    }

    protected void setupToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        setSupportActionBar(toolbar);
    }

    /** True once the pro item is owned; the billing stand-in never sells it. */
    protected boolean isPro() {
        return Billing.isPurchased(PRO_SKU);
    }

    protected void purchase(String sku, String type) {
        Billing.launchPurchaseFlow(this, sku, type);
    }
}
