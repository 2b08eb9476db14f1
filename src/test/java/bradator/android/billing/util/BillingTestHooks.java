package bradator.android.billing.util;

/** Test-only access to the billing stand-in: lets a test mark a product purchased. */
public final class BillingTestHooks {

    private BillingTestHooks() {
    }

    public static void setPurchased(BillingDataSource source, String sku, boolean paid) {
        source.setPurchasedForTest(sku, paid);
    }
}
