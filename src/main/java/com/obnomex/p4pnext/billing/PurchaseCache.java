/*
 * Keeps the app's record of single purchases and subscriptions in memory and persists it through
 * BaseCache as two binary blocks: block 1 holds the single-purchase entries, block 2 the
 * subscription list. Callers must run ensureLoaded first, since it creates the entries map that
 * load, save and the add methods dereference. The add methods update entries or subscriptions
 * together with the productIds set that containsProduct checks. addPurchase and addSubscription
 * save at once, while the ...At variants only change memory and mark the entry acknowledged.
 * Static helpers split a recurring product's time range into calendar-based periods and count days
 * between dates.
 */
package com.obnomex.p4pnext.billing;

import com.obnomex.p4pnext.ApiClient;
import com.obnomex.p4pnext.AppConfig;
import com.obnomex.p4pnext.P4PNextApp;
import com.obnomex.p4pnext.SettingsStore;
import com.obnomex.p4pnext.util.BaseCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

public class PurchaseCache extends BaseCache {

    /**
     * Time span of one billing period. buildPeriod gives start and end at local midnight, and days
     * as the rounded day count, or 1 for a single purchase.
     */
    public static class Period {
        public final Date start;
        public final Date end;
        public final int days;

        protected Period(Date start, Date end, int days) {
            this.start = start;
            this.end = end;
            this.days = days;
        }
    }

    /**
     * Common state of a stored purchase. Each subclass writes its own fixed field order in writeTo
     * and reads the same order in its DataInput constructor, so the two must change together.
     */
    public abstract static class Entry {
        protected String productId;
        protected String transactionId;
        protected String gpToken;
        protected String originalProductId;

        protected Date purchaseDate;
        /**
         * Stays 0 until a constructor or reader sets it; the main component uses -1.
         */
        protected int componentId = 0;
        /**
         * False until markAcknowledged or applyEvent runs; getAll returns only entries that are
         * still false here.
         */
        protected boolean acknowledged = false;

        public String getProductId() {
            return productId;
        }

        public String getTransactionId() {
            return transactionId;
        }

        public String getGpToken() {
            return gpToken;
        }

        public String getOriginalProductId() {
            return originalProductId;
        }

        public boolean isAcknowledged() {
            return acknowledged;
        }

        public void markAcknowledged() {
            this.acknowledged = true;
        }

        public int getComponentId() {
            return componentId;
        }

        public Date getPurchaseDate() {
            return purchaseDate;
        }

        protected abstract void writeTo(DataOutput raf) throws IOException;

        /**
         * Packs the three ids into one JSON string so writeTo can store them as a single UTF
         * field. If building the JSON throws, only the transaction id is written, and parseJson
         * reads that back through its non-JSON fallback.
         */
        protected String buildJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("transactionId", transactionId);
                json.put("gpToken", gpToken);
                json.put("originalStoreProductId", originalProductId);
                return json.toString();
            } catch (Exception e) {
                return transactionId;
            }
        }

        /**
         * Reverses buildJson: a missing transactionId becomes an empty string, and a missing
         * gpToken or originalStoreProductId becomes null.
         */
        protected void parseJson(String data) {
            try {
                JSONObject json = new JSONObject(data);
                this.transactionId = json.optString("transactionId", "");
                this.gpToken = json.optString("gpToken", null);
                this.originalProductId = json.optString("originalStoreProductId", null);
            } catch (Exception e) {
                // not JSON: the stored value is the plain transaction id
                this.transactionId = data;
            }
        }

        /**
         * True only for a non-null id that starts with the configured transactionIdPrefix.
         */
        public boolean hasValidTransactionId() {
            return transactionId != null && transactionId.startsWith(AppConfig.instance.transactionIdPrefix);
        }
    }


    /**
     * Subscription with a start (purchaseDate) and an end date. periodDays is copied from the
     * product, and durationDays is the rounded day span between the two dates.
     */
    public static class SubscriptionEntry extends Entry {
        int periodDays;
        Date endDate;
        int durationDays;

        /**
         * A null transaction id is stored as an empty string, so buildJson and
         * hasValidTransactionId see a non-null value.
         */
        public SubscriptionEntry(int componentId, String productId, int periodDays, Date startDate,
                                 Date endDate, String transactionId, String gpToken, String originalProductId) {
            super();
            this.componentId = componentId;
            this.productId = productId;
            this.periodDays = periodDays;
            this.purchaseDate = startDate;
            this.endDate = endDate;
            this.transactionId = transactionId == null ? "" : transactionId;
            this.gpToken = gpToken;
            this.originalProductId = originalProductId;
            // Example: a span of 30 × 86,400,000 ms gives 30. A span one hour short of a day still
            // rounds to 1, which covers clock changes.
            durationDays = daysBetween(this.purchaseDate, this.endDate);
        }

        /**
         * Reads fields in exactly the order writeTo writes them: component id, period days, start
         * and end as epoch millis, product id, the JSON ids, then the acknowledged flag.
         */
        public SubscriptionEntry(DataInput raf) throws IOException {
            componentId = raf.readInt();
            periodDays = raf.readInt();
            purchaseDate = new Date(raf.readLong());
            endDate = new Date(raf.readLong());
            productId = raf.readUTF();
            String data = raf.readUTF();
            parseJson(data);
            acknowledged = raf.readBoolean();

            durationDays = daysBetween(purchaseDate, endDate);
        }

        @Override
        public void writeTo(DataOutput raf) throws IOException {
            raf.writeInt(componentId);
            raf.writeInt(periodDays);
            raf.writeLong(purchaseDate.getTime());
            raf.writeLong(endDate.getTime());
            raf.writeUTF(productId);
            raf.writeUTF(buildJson());
            raf.writeBoolean(acknowledged);
        }

        public Date getEndDate() {
            return endDate;
        }

        public int getPeriodDays() {
            return periodDays;
        }

        public boolean isTrial() {
            return periodDays == 0;
        }

        /**
         * Active in the half-open range from purchaseDate up to, but not including, endDate; with
         * no end date it stays active from purchaseDate on. Example: with start 1000 ms and end
         * 5000 ms, 4999 is active and 5000 is not.
         */
        public boolean isActiveOn(Date now) {
            if (purchaseDate == null) {
                return false;
            }

            if (endDate == null && purchaseDate != null) {
                return now.before(purchaseDate) ? false : true;
            }

            return !(now.before(purchaseDate) || !now.before(endDate));
        }

        /**
         * Overwrites the dates from a server event, and a missing start becomes epoch 0.
         * durationDays takes the event's day count instead of being recomputed. Nothing is saved
         * here, so the change persists only after a later save.
         */
        public void applyEvent(ApiClient.Subscription event) {
            if (event.startDate == null) {
                this.purchaseDate = new Date(0);
            } else {
                this.purchaseDate = event.startDate;
            }
            durationDays = event.days;
            this.endDate = event.endDate;
            this.acknowledged = true;

            // A failed verification drops this entry from the subscriptions of the app's purchase
            // store. The match is by object identity, since Entry does not override equals.
            if (event.verify.equalsIgnoreCase("failed")) {
                P4PNextApp.getInstance().getPurchaseStore().subscriptions.remove(this);
            }
        }

    }


    /**
     * Single purchase. The constructor's productId argument is kept as purchaseId, which is the
     * key in the entries map, while longProductId becomes productId, the value added to
     * productIds.
     */
    public static class ProductEntry extends Entry {
        String purchaseId;

        ProductEntry(int componentId, String productId, Date purchaseDate, String longProductId, String transactionId, String gpToken, String originalProductId) {
            this.componentId = componentId;
            this.purchaseId = productId;
            this.purchaseDate = purchaseDate;
            this.productId = longProductId;
            this.transactionId = transactionId == null ? "" : transactionId;
            this.gpToken = gpToken;
            this.originalProductId = originalProductId;
        }

        /**
         * Reads component id, purchase date millis, purchaseId, productId, the JSON ids and the
         * acknowledged flag, which is the order writeTo uses.
         */
        ProductEntry(DataInput raf) throws IOException {
            componentId = raf.readInt();
            purchaseDate = new Date(raf.readLong());
            purchaseId = raf.readUTF();
            productId = raf.readUTF();
            String data = raf.readUTF();
            parseJson(data);
            acknowledged = raf.readBoolean();
        }

        @Override
        protected void writeTo(DataOutput raf) throws IOException {
            raf.writeInt(componentId);
            raf.writeLong(purchaseDate.getTime());
            raf.writeUTF(purchaseId);
            raf.writeUTF(productId);
            raf.writeUTF(buildJson());
            raf.writeBoolean(acknowledged);
        }

        public String getPurchaseId() {
            return purchaseId;
        }

        /**
         * Marks the purchase acknowledged. On failed verification it removes the entries value
         * keyed by the event's itemId, not by this object's purchaseId.
         */
        public void applyEvent(ApiClient.Subscription event) {
            this.purchaseDate = event.startDate;
            this.acknowledged = true;

            if (event.verify.equalsIgnoreCase("failed")) {
                P4PNextApp.getInstance().getPurchaseStore().entries.remove(event.itemId);
            }
        }
    }

    /**
     * A Vector, so each add and remove runs under the Vector's own lock; the same subscription can
     * appear twice.
     */
    protected Vector<SubscriptionEntry> subscriptions = new Vector<PurchaseCache.SubscriptionEntry>();
    /**
     * Null until ensureLoaded creates it. Keyed by purchaseId, so a second purchase with the same
     * id replaces the first.
     */
    protected HashMap<String, ProductEntry> entries = null;
    /**
     * Product ids of all loaded or added entries, matched case-sensitively by containsProduct.
     */
    protected HashSet<String> productIds = new HashSet<String>();

    /**
     * Latest representable Date, used as an end that is never reached.
     */
    public static final Date NEVER = new Date(Long.MAX_VALUE);

    public PurchaseCache(String name, byte[] data) {
        super(name, data);
        init(true);
    }

    /**
     * Records the subscription and saves both blocks at once; the return value is save's result,
     * false when writing failed.
     */
    public boolean addSubscription(final AppComponent comp, final Product product, final Date purchaseDate,
                                   final Date purchaseEndDate, String transactionId, String gpToken, String originalProductId) {
        final int componentId = comp.getComponentId();
        final SubscriptionEntry s = new SubscriptionEntry(componentId, product.getProductId(),
                product.getPeriodDays(), purchaseDate, purchaseEndDate, transactionId, gpToken, originalProductId);
        subscriptions.add(s);
        productIds.add(s.productId);
        return save();
    }

    public boolean addPurchase(AppComponent comp, Product product, String purchaseId, String transactionId, String gpToken, String originalProductId) {
        int componentId = comp.getComponentId();
        // Uses the session's current date as the purchase date.
        final ProductEntry purchase = new ProductEntry(componentId, purchaseId, P4PNextApp.getInstance().getSession().getCurrentDate(), product.getProductId(), transactionId, gpToken, originalProductId);
        entries.put(purchaseId, purchase);
        productIds.add(purchase.productId);
        return save();
    }

    /**
     * Adds a purchase confirmed elsewhere. It is marked acknowledged so getAll skips it, and it is
     * not saved, so the caller must call save afterwards.
     */
    public void addPurchaseAt(AppComponent comp, Product product, Date purchaseDate, String purchaseId, String transactionId, String gpToken, String originalProductId) {
        int componentId = comp.getComponentId();
        final ProductEntry purchase = new ProductEntry(componentId, purchaseId, purchaseDate, product.getProductId(), transactionId, gpToken, originalProductId);
        entries.put(purchaseId, purchase);
        productIds.add(purchase.productId);
        purchase.markAcknowledged();
    }

    /**
     * Same as addPurchaseAt for subscriptions: acknowledged and not saved.
     */
    public void addSubscriptionAt(AppComponent comp, Product product, Date purchaseDate,
                                  Date purchaseEndDate, String transactionId, String gpToken, String originalProductId) {
        int componentId = comp.getComponentId();
        SubscriptionEntry s = new SubscriptionEntry(componentId, product.getProductId(), product.getPeriodDays(), purchaseDate,
                purchaseEndDate, transactionId, gpToken, originalProductId);
        subscriptions.add(s);
        productIds.add(s.productId);
        s.markAcknowledged();
    }

    /**
     * Collects entries still waiting for acknowledgement, single purchases first and then
     * subscriptions. The returned Vector is new, so changing it leaves the cache untouched.
     */
    public Vector<Entry> getAll() {
        Vector<Entry> ret = new Vector<PurchaseCache.Entry>();
        for (ProductEntry e : entries.values()) {
            if (!e.isAcknowledged()) {
                ret.add(e);
            }
        }

        for (SubscriptionEntry e : subscriptions) {
            if (!e.isAcknowledged()) {
                ret.add(e);
            }
        }
        return ret;
    }

    public boolean containsProduct(String productId) {
        return productIds.contains(productId);
    }

    @Override
    public synchronized boolean save() {
        boolean success = false;
        try {
            // block 1: single purchases, block 2: subscriptions
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(entries.size());
            for (ProductEntry e : entries.values()) {
                e.writeTo(dos);
            }
            putBlock(1, bos.toByteArray());
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            dos.writeInt(subscriptions.size());
            for (SubscriptionEntry e : subscriptions) {
                e.writeTo(dos);
            }
            putBlock(2, bos.toByteArray());
            success = super.save();
        } catch (Throwable e) {
        }
        return success;
    }

    @Override
    public synchronized boolean load() {
        boolean success = false;
        entries.clear();
        boolean fail = !super.load();
        BaseCache legacy = SettingsStore.getInstance().loadAboModel();
        // When the base load fails, loading goes on only if the string in block 1 of the stored
        // abo model is already in productIds. With no model the id is null and the method returns
        // false.
        if (fail && !containsProduct(legacy == null ? null : legacy.getString(1, null))) return false;
        try {
            byte[] tmp = getBlock(1);
            if (tmp != null) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(tmp));
                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    final ProductEntry e = new ProductEntry(dis);
                    entries.put(e.purchaseId, e);
                    productIds.add(e.productId);
                }
            }

            tmp = getBlock(2);
            if (tmp != null) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(tmp));
                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    final SubscriptionEntry e = new SubscriptionEntry(dis);
                    subscriptions.add(e);
                    productIds.add(e.productId);
                }
            }
            // Reached only when both blocks parsed. A read error keeps the entries read so far and
            // returns false.
            success = true;
        } catch (Throwable e) {

        }
        return success;
    }

    /**
     * Creates the entries map and loads once; later calls do nothing because the map is then
     * non-null.
     */
    public synchronized void ensureLoaded() {
        if (entries == null) {
            entries = new HashMap<String, ProductEntry>();
            load();
        }
    }

    /**
     * Moves the given Date in place to midnight of its day in the default time zone.
     */
    public static void truncateToDay(Date d) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        d.setTime(cal.getTimeInMillis());
    }

    /**
     * Clears every product id, including those of single purchases, so containsProduct returns
     * false for all products until ids are added again.
     */
    public void clearSubscriptions() {
        productIds.clear();
        subscriptions.clear();
    }


    public void clearEntries() {
        productIds.clear();
        entries.clear();
    }

    /**
     * Empty when the session has no current date; otherwise holds each subscription that
     * isActiveOn reports as active at that moment.
     */
    public List<SubscriptionEntry> getActiveSubscriptions() {
        final Date now = P4PNextApp.getInstance().getSession().getCurrentDate();
        List<SubscriptionEntry> result=new ArrayList<SubscriptionEntry>();
        if (now != null) {
            for (SubscriptionEntry e : this.subscriptions) {
                if (e.isActiveOn(now))
                    result.add(e);
            }
        }
        return result;
    }

    /**
     * @return null if product is not a recurring subscription, a list of
     * Periods otherwise
     */
    public static List<Period> buildPeriods(Product product, Date startDate, Date endDate, AppComponent component) {
        List<Period> result;
        // Walks forward from startDate one period at a time and inserts each period at index 0, so
        // the latest comes first. It stops once a period ends after endDate, and the do-while
        // always yields at least one period. Example: ABO_30 with endDate 45 days after the start
        // gives two periods, the second starting about 30 days in and ending about 60 days in.
        switch (product.getPeriodType()) {
            case ABO_180:
            case ABO_30:
            case ABO_365:
            case ABO_60:
            case ABO_90:
            case ABO_XDAYS:
                result = new ArrayList<Period>();
                Period p;
                do {
                    p = buildPeriod(product, startDate, component);
                    result.add(0, p);
                    startDate = p.end;
                } while (!startDate.after(endDate));
                break;
            default:
                result = null;
        }

        return result;
    }

    /**
     * Both ends are set to local midnight, and the end moves by calendar months or years, so
     * lengths vary: ABO_30 spans 28 to 31 days and ABO_365 spans 365 or 366. Adding a month from
     * the 31st lands on the last day of a shorter month. Period types not listed leave the end
     * equal to the start.
     */
    public static Period buildPeriod(Product product, Date startDate, AppComponent component) {
        final Calendar endDate = Calendar.getInstance();
        endDate.setTime(startDate);
        clearTime(endDate);
        switch (product.getPeriodType()) {
            case ABO_180:
                endDate.add(Calendar.MONTH, 6);
                break;
            case ABO_30:
                endDate.add(Calendar.MONTH, 1);
                break;
            case ABO_365:
                endDate.add(Calendar.YEAR, 1);
                break;
            case ABO_60:
                endDate.add(Calendar.MONTH, 2);
                break;
            case ABO_90:
                endDate.add(Calendar.MONTH, 3);
                break;
            case ABO_XDAYS:
                endDate.add(Calendar.DAY_OF_YEAR, product.getPeriodDays());
                break;
            case SINGLE_PURCHASE:
                endDate.add(Calendar.DAY_OF_YEAR, 1);
                break;
            case TRIAL_ABO:
                endDate.add(Calendar.DAY_OF_YEAR, product.getTrialDays());
        }
        final Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
        clearTime(startCal);

        // A single purchase counts as 1 day, even though its end is one calendar day later; other
        // types use the rounded day count.
        int days = (int) (product.getPeriodType() == Product.PeriodType.SINGLE_PURCHASE ? 1 :
                daysBetween(startCal.getTime(), endDate.getTime()));
        return new Period(startCal.getTime(), endDate.getTime(), days);
    }


    /**
     * Rounds rather than truncates, so spans that cross a one-hour clock change still give whole
     * days. A negative result means endDate is before startDate.
     */
    public static int daysBetween(Date startDate, Date endDate) {
        return (int) Math.round((endDate.getTime() - startDate.getTime()) / (1000.0 * 60 * 60 * 24));
    }

    /**
     * Same as truncateToDay but works on a Calendar and keeps its time zone.
     */
    public static void clearTime(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }
}
