/*
 * Models one market order read from XML. The constructor takes the order's own attributes (date,
 * event, project, catalog and money amounts). parseEvent then starts a MarketOrderReader on the
 * same element, which fills the billing, shipping and print groups from child elements and, at the
 * item's end text, titles the order and checks each print against the project's images. Problems
 * are recorded through raiseStatus as an index into ERROR_MESSAGES and SEVERITIES, and the status
 * queries read the resulting severity. parseEvent must run after construction, because it needs
 * owner, and the reader's checks need the project that parseEvent looks up.
 */
package com.torberel.core.manage.order;

import com.torberel.core.CoreEntry;
import com.torberel.core.ProjectCatalog;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.ui.common.ProgressView;
import com.torberel.studio.system.OrderImageFiles;
import com.torberel.utils.ImageData;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public class MarketOrder extends CoreEntry {
    
    /**
     * Element and attribute names read from the order XML; the bill and ship groups reuse the same
     * attribute names, which works because each group is read from its own element's attributes.
     */
    private static String MARKET_ITEM_TAG = "market-order-item";
    private static String ORDER_ID_TAG = "order-iden";
    private static String ORDER_DATE_TAG = "order-date";
    private static String EVENT_ID_TAG = "event-iden";
    private static String EVENT_HOME_TAG = "event-home";
    private static String EVENT_NAME_TAG = "event-name";
    private static String SUBTOTAL_TAG = "subtotal";
    private static String SALES_TAX_TAG = "salestax";
    private static String SHIPPING_TAG = "shipping";
    private static String PROJECT_ID_TAG = "project-iden";
    private static String CATALOG_ID_TAG = "catalog-iden";
    
    private static String BILL_INFO_TAG = "bill-info";
    private static String BILL_FIRST_NAME_TAG = "fname";
    private static String BILL_LAST_NAME_TAG = "lname";
    private static String BILL_ADDRESS_TAG = "address";
    private static String BILL_CITY_TAG = "city";
    private static String BILL_STATE_TAG = "state";
    private static String BILL_ZIP_TAG = "zip";
    private static String BILL_PHONE_TAG = "phone";
    private static String BILL_COUNTRY_TAG = "country";
    private static String BILL_EMAIL_TAG = "email";
    
    private static String SHIP_INFO_TAG = "ship-info";
    private static String SHIP_FIRST_NAME_TAG = "fname";
    private static String SHIP_LAST_NAME_TAG = "lname";
    private static String SHIP_ADDRESS_TAG = "address";
    private static String SHIP_CITY_TAG = "city";
    private static String SHIP_STATE_TAG = "state";
    private static String SHIP_ZIP_TAG = "zip";
    private static String SHIP_PHONE_TAG = "phone";
    private static String SHIP_COUNTRY_TAG = "country";

    private static String PRINTS_TAG = "prints";
    private static String PRINT_TAG = "print";
    private static String PRINT_NAME_TAG = "name";
    private static String PRINT_SIZE_TAG = "size";
    private static String PRINT_QTY_TAG = "qty";
    private static String PRINT_COST_TAG = "cost";
    private static String CUSTOM_SIZE_TAG = "custom_size";
    
    private static String SERVICES_TAG = "services";
    private static String SERVICE_TAG = "service";
    private static String SERVICE_CODE_TAG = "code";
    
    /**
     * Indexes into ERROR_MESSAGES and SEVERITIES; both arrays must keep one entry per index, 0
     * through 6.
     */
    private static final int NO_ERROR_INDEX = 0;
    private static final int UNKNOWN_CATALOG_INDEX = 1;
    private static final int UNKNOWN_PROJECT_INDEX = 2;
    private static final int UNKNOWN_SERVICE_INDEX = 3;
    private static final int IMAGE_ISSUES_INDEX = 4;
    private static final int INCOMPLETE_ORDER_INDEX = 5;
    private static final int SUBTOTAL_INDEX = 6;
    /**
     * Values that getStatus and the status queries compare against; status is set from SEVERITIES
     * everywhere except markImageIssues.
     */
    public static final int STATUS_VALID = 0;
    public static final int STATUS_UNKNOWN_CATALOG = 1;
    public static final int STATUS_UNKNOWN_PROJECT = 2;
    public static final int STATUS_UNKNOWN_SERVICE = 3;
    public static final int STATUS_IMAGE_ISSUES = 4;
    
    private static final String ERROR_MESSAGES[] = {
        "",
        "Unknown Catalog",
        "Unknown Project",
        "Unknown Service",
        "Issues with the Images",
        "Incomplete Order",
        "Subtotal does not pass price threshhold"
    };
    
    // Status value for each error index; a lower value takes precedence.
    private static final int SEVERITIES[] = {
        3, 0, 0, 1, 1, 0, 2
    };
    
    /**
     * project is set by parseEvent and stays null when the catalog id does not match the store;
     * owner is the list that created this order and supplies the store id and the subtotal
     * threshold.
     */
    OrderImageFiles project;    MarketOrderList owner;
    private int status;
    /**
     * Index of the error currently kept; status equals SEVERITIES at this index except after
     * markImageIssues.
     */
    private int errorIndex;
    
    long orderDate;
    String eventId;
    String eventHome;
    String eventName;
    String projectId;
    String catalogId;
    
    double subtotal;
    double salesTax;
    double shipping;
    
    /**
     * printGroups maps a print name to the set of OrderPrint entries with that name; billTo and
     * shipTo stay null unless their elements appear.
     */
    Map printGroups;  BillToInfo billTo;  ShipToInfo shipTo;

    
    /**
     * Passes the order-iden attribute to CoreEntry as the id, then reads the remaining order
     * attributes; parseEvent must follow for the child elements and the catalog checks.
     */
    public MarketOrder(MarketOrderList context, Attributes attr) {
        super(attr.getValue(ORDER_ID_TAG));
        readAttributes(context, attr);
    }
    
    
    private final void readAttributes(MarketOrderList context, Attributes attr) {
        this.owner = context;
        // The field still holds its default 0 here, so a missing order-date gives 0; a present
        // value is scaled by 1000, e.g. 1700 becomes 1700000.
        orderDate = MetadataReader.getLongAttr(attr, ORDER_DATE_TAG, orderDate) * 1000L;
        eventId = MetadataReader.getStringAttr(attr, EVENT_ID_TAG, "");
        eventHome = MetadataReader.getStringAttr(attr, EVENT_HOME_TAG, "");
        eventName = MetadataReader.getStringAttr(attr, EVENT_NAME_TAG, "");
        projectId = MetadataReader.getStringAttr(attr, PROJECT_ID_TAG, "");
        catalogId = MetadataReader.getStringAttr(attr, CATALOG_ID_TAG, "");
        // These three attributes have no default: a missing one passes null to parseDouble and
        // throws NullPointerException, and a non-numeric one throws NumberFormatException.
        subtotal = Double.parseDouble(attr.getValue(SUBTOTAL_TAG));
        salesTax = Double.parseDouble(attr.getValue(SALES_TAX_TAG));
        shipping = Double.parseDouble(attr.getValue(SHIPPING_TAG));
        // Starts at index 0, whose severity 3 is the highest in SEVERITIES, so any recorded error
        // can replace it.
        errorIndex = NO_ERROR_INDEX;
        status = SEVERITIES[errorIndex];
    }
    /**
     * Creating the reader dispatches this start element to it at once; the catalog and project
     * checks then run here, at the order's start element. Returns the reader's isOk flag, which
     * handleElementStart sets.
     */
    boolean parseEvent(ProjectCatalog context, String elem, Attributes attr, MetadataReader parent) {
        MetadataReader reader = new MarketOrder.MarketOrderReader(elem, attr, parent);
        
        // Orders from another catalog get UNKNOWN_CATALOG and keep a null project, so finishItem
        // skips the print checks for them.
        if (catalogId.equals(owner.getStoreUrl())) {
            project = context.getProject(projectId);
            // loadOrder is called without a progress view; a project that exists but fails to load
            // is still kept in project.
            if ((project == null) || (project.loadOrder((ProgressView) null)
            == false) ) {
                raiseStatus(UNKNOWN_PROJECT_INDEX);
            } else {
                // Compared against owner.getStoreTaxRate(); e.g. subtotal 4.5 against 5.0 records
                // SUBTOTAL_INDEX, while 5.0 itself passes.
                if (subtotal < owner.getStoreTaxRate()) {
                    raiseStatus(SUBTOTAL_INDEX);
                }
            }
        } else {
            raiseStatus(UNKNOWN_CATALOG_INDEX);
        }
        return reader.isOk();
    }
    public final Long getOrderDate() { return new Long(orderDate); }
    public String getEventId() { return eventId; }
    public String getEventHome() { return eventHome; }
    public String getEventName() { return eventName; }
    public Double getSubtotal() { return new Double(subtotal); }
    public Double getSalesTax() { return new Double(salesTax); }
    public Double getShipping() { return new Double(shipping); }
    /**
     * Sums the three parsed amounts, e.g. 10.0 + 0.8 + 5.0 gives 15.8.
     */
    public Double getTotal() { return new Double(subtotal+salesTax+shipping); }
    public Map getPrintGroups() { return printGroups;}    public OrderImageFiles getProject() { return project; }
    
    public boolean isValid () { return (status == STATUS_VALID); }
    public boolean isUnknownCatalog () { return (status == STATUS_UNKNOWN_CATALOG); }
    public boolean isUnknownProject () { return (status == STATUS_UNKNOWN_PROJECT); }
    public boolean isUnknownService () { return (status == STATUS_UNKNOWN_SERVICE); }
    /**
     * Status 3 or 4 counts as invalid and 0 to 2 as usable, so status 2 is both usable and a
     * problem.
     */
    public boolean isInvalid() { return (status > STATUS_UNKNOWN_PROJECT); }
    public boolean hasProblem() { return (status > STATUS_VALID); }
    public boolean isUsable() { return (status < STATUS_UNKNOWN_SERVICE); }
    public boolean hasImageIssues() { return (status == STATUS_IMAGE_ISSUES); }
    public int getStatus() { return status; }
    
    /**
     * Sets status directly without touching errorIndex, so getErrorMessage keeps returning the
     * message of the error last kept by raiseStatus.
     */
    public void markImageIssues() {
        status = STATUS_IMAGE_ISSUES;
    }
    
    public String getErrorMessage() { return ERROR_MESSAGES[errorIndex]; }
    
    public MarketOrder.BillToInfo getBillTo() {return billTo; }    public MarketOrder.ShipToInfo getShipTo() {return shipTo; }    
    /**
     * Keeps only the error with the lowest severity: a new index wins only if its severity is
     * strictly lower. Trace: start at index 0 (3); SUBTOTAL_INDEX (2) replaces it;
     * IMAGE_ISSUES_INDEX (1) replaces that; a second IMAGE_ISSUES_INDEX is equal and ignored; once
     * an index with severity 0 is kept, nothing replaces it.
     */
    private void raiseStatus(int newIndex) {
        if (SEVERITIES[newIndex] < SEVERITIES[errorIndex]) {
            errorIndex = newIndex;
            status = SEVERITIES[errorIndex];
        }
    }
    
    /**
     * Reads the child elements of one order item into the enclosing order's fields; currentPrint
     * is the most recent print element, which service elements attach to.
     */
    class MarketOrderReader extends MetadataReader {
        
        OrderPrint currentPrint;
        MarketOrderReader(String elem, Attributes attr, MetadataReader parent) {
            super(parent);
            dispatchStart(elem, attr);
        }
        /**
         * Only the order item's end text is acted on: finishItem completes the order, then
         * delegateText receives the same element and text.
         */
        public void handleText(String elem, String text) {
            if (elem.equals(MARKET_ITEM_TAG)) {
                finishItem();
                delegateText(elem, text);
            }
        }
        /**
         * Every start element marks the reader OK, whichever branch matched, so isOk is true after
         * the first one; a services element itself has no branch.
         */
        public void handleElementStart(String elem, Attributes attr) {
            if (elem.equals(PRINTS_TAG)) { startPrints(attr);
            } else if (elem.equals(PRINT_TAG)) { startPrint(attr);
            } else if (elem.equals(BILL_INFO_TAG)) { startBillInfo(attr);
            } else if (elem.equals(SHIP_INFO_TAG)) { startShipInfo(attr);
            }
            
            else
            if (elem.equals(SERVICE_TAG)) { startService(attr);
            }markOk();
        }
        /**
         * Each prints element replaces printGroups with an empty map, dropping prints read before
         * it.
         */
        private void startPrints(Attributes attr)         {printGroups = new HashMap();}
        /**
         * Needs printGroups from an earlier prints element, otherwise the map lookup below throws
         * NullPointerException. Missing attributes keep the new print's defaults: null name and
         * size, and zero quantity, cost and custom size.
         */
        private void startPrint(Attributes attr) {
            
            currentPrint = new MarketOrder.OrderPrint();
            currentPrint.setName(getStringAttr(attr, PRINT_NAME_TAG, currentPrint.name));
            currentPrint.setSize(getStringAttr(attr, PRINT_SIZE_TAG, currentPrint.size));
            currentPrint.setQuantity(getIntAttr(attr, PRINT_QTY_TAG, currentPrint.quantity));
            currentPrint.setCost(getDoubleAttr(attr, PRINT_COST_TAG, currentPrint.cost));
            currentPrint.setCustomSize(getIntAttr(attr, CUSTOM_SIZE_TAG, currentPrint.customSize));
            
            // OrderPrint defines no equals or hashCode, so two prints with identical attributes
            // stay separate entries in the same set; a missing name is grouped under the null key.
            if (printGroups.containsKey(currentPrint.name)) {
                Set orders = (Set)printGroups.get(currentPrint.name);
                orders.add(currentPrint);
            } else {
                Set grp = new HashSet();
                grp.add(currentPrint);
                printGroups.put(currentPrint.name, grp);
            }
        }
        /**
         * Fields start null, so a missing attribute leaves null, which finishItem checks for in
         * the first and last name.
         */
        private void startBillInfo(Attributes attr) {
            
            billTo = new MarketOrder.BillToInfo();
            billTo.setFirstName(getStringAttr(attr, BILL_FIRST_NAME_TAG, billTo.firstName));
            billTo.setLastName(getStringAttr(attr, BILL_LAST_NAME_TAG, billTo.lastName));
            billTo.setAddress(getStringAttr(attr, BILL_ADDRESS_TAG, billTo.address));
            billTo.setCity(getStringAttr(attr, BILL_CITY_TAG, billTo.city));
            billTo.setState(getStringAttr(attr, BILL_STATE_TAG, billTo.state));
            billTo.setZip(getStringAttr(attr, BILL_ZIP_TAG, billTo.zip));
            billTo.setPhone(getStringAttr(attr, BILL_PHONE_TAG, billTo.phone));
            billTo.setCountry(getStringAttr(attr, BILL_COUNTRY_TAG, billTo.country));
            billTo.setEmail(getStringAttr(attr, BILL_EMAIL_TAG, billTo.email));
        }
        /**
         * Same pattern as startBillInfo, without an email.
         */
        private void startShipInfo(Attributes attr) {
            
            shipTo = new MarketOrder.ShipToInfo();
            shipTo.setFirstName(getStringAttr(attr, SHIP_FIRST_NAME_TAG, shipTo.firstName));
            shipTo.setLastName(getStringAttr(attr, SHIP_LAST_NAME_TAG, shipTo.lastName));
            shipTo.setAddress(getStringAttr(attr, SHIP_ADDRESS_TAG, shipTo.address));
            shipTo.setCity(getStringAttr(attr, SHIP_CITY_TAG, shipTo.city));
            shipTo.setState(getStringAttr(attr, SHIP_STATE_TAG, shipTo.state));
            shipTo.setZip(getStringAttr(attr, SHIP_ZIP_TAG, shipTo.zip));
            shipTo.setPhone(getStringAttr(attr, SHIP_PHONE_TAG, shipTo.phone));
            shipTo.setCountry(getStringAttr(attr, SHIP_COUNTRY_TAG, shipTo.country));
        }        private void startService(Attributes attr) {
            // Service elements before the first print have nowhere to go and are dropped; a
            // missing code is stored as an empty string.
            if (currentPrint != null) {
                currentPrint.services.add(getStringAttr(attr, SERVICE_CODE_TAG, ""));
            }
        }
        /**
         * Runs at the item's end text, after all children. Builds the title from the id and any
         * non-blank names, e.g. id 42 with first name A and a blank last name gives No. 42 A.
         * billTo must have been read, as its fields are used without a null check.
         */
        private void finishItem() {
            if (isOk()) {
                String tag = "No. "+String.valueOf(getIdLong());
                if ((billTo.firstName != null) && (billTo.firstName.trim().length() > 0)) {
                    tag = tag+" "+billTo.firstName;
                }
                if ((billTo.lastName != null) && (billTo.lastName.trim().length() > 0)) {
                    tag = tag+" "+billTo.lastName;
                }
                
                setTitle(tag);
                // project is non-null only when the catalog matched and the lookup found a
                // project; an order with no prints then gets INCOMPLETE_ORDER, otherwise every
                // print in every group is checked against the project's images.
                if (project != null) {
                    if ((printGroups == null)|| (printGroups.size() == 0)) {
                        raiseStatus(INCOMPLETE_ORDER_INDEX);
                    } else {
                        for (Iterator groupIter = printGroups.values().iterator();groupIter.hasNext();) {
                            Set grps = (Set)groupIter.next();
                            for (Iterator printIter = grps.iterator();printIter.hasNext();){
                                MarketOrder.OrderPrint op = (MarketOrder.OrderPrint)printIter.next();
                                op.checkAgainst(project);
                            }
                        }
                    }
                }
            } else {
                // Reached when no start element marked the reader OK; the order keeps whatever
                // status it had.
                System.err.println("MarketOrder.MarketOrder(): Failed Parsing");
            }
        }
    }
    /**
     * Holder for the bill-info attributes, filled only by startBillInfo through the
     * package-private setters.
     */
    public class BillToInfo {
        String firstName;
        String lastName;
        String address;
        String city;
        String state;
        String zip;
        String phone;
        String country;
        String email;
        public BillToInfo() {
            super();
        }
        void setFirstName(String value) { firstName = value; }
        void setLastName(String value) { lastName = value; }
        void setAddress(String value) { address = value; }
        void setCity(String value) { city = value; }
        void setState(String value) { state = value; }
        void setZip(String value) { zip = value; }
        void setPhone(String value) { phone = value; }
        void setCountry(String value) { country = value; }
        void setEmail(String value) { email = value; }
        public String getFirstName() { return firstName; }
        public String getLastName() { return lastName; }
        public String getAddress() { return address; }
        public String getCity() { return city; }
        public String getState() { return state; }
        public String getZip() { return zip; }
        public String getPhone() { return phone; }
        public String getCountry() { return country; }
        public String getEmail() { return email; }
    }
    /**
     * Holder for the ship-info attributes, filled only by startShipInfo.
     */
    public class ShipToInfo {
        String firstName;
        String lastName;
        String address;
        String city;
        String state;
        String zip;
        String phone;
        String country;
        public ShipToInfo() {
            super();
        }
        void setFirstName(String value) { firstName = value; }
        void setLastName(String value) { lastName = value; }
        void setAddress(String value) { address = value; }
        void setCity(String value) { city = value; }
        void setState(String value) { state = value; }
        void setZip(String value) { zip = value; }
        void setPhone(String value) { phone = value; }
        void setCountry(String value) { country = value; }
        public String getFirstName() { return firstName; }
        public String getLastName() { return lastName; }
        public String getAddress() { return address; }
        public String getCity() { return city; }
        public String getState() { return state; }
        public String getZip() { return zip; }
        public String getPhone() { return phone; }
        public String getCountry() { return country; }
    }    public class OrderPrint {
        /**
         * Bit values for problemFlags; checkAgainst sets IMAGE_MISSING by assignment and ORs in
         * IMAGE_BAD.
         */
        private static final int FLAG_NONE = 0;
        private static final int FLAG_IMAGE_MISSING = 1;
        private static final int FLAG_IMAGE_BAD = 2;
        private static final int FLAG_RESERVED_4 = 4;
        private static final int FLAG_RESERVED_8 = 8;
        private int problemFlags;
        public String name;
        public String size;
        public int quantity;
        public double cost;
        public int customSize;
        /**
         * services holds the codes from service elements; image is set only by checkAgainst.
         */
        public List services;
        public BufferedImage image;
        public OrderPrint() {
            super();
            problemFlags = FLAG_NONE;
            services = new ArrayList();
        }
        /**
         * Looks up the project image whose file name equals this print's name; no match changes
         * nothing and returns false. An unusable local file sets only the missing flag; otherwise
         * rotation sets the bad flag, and a null image or a custom size raise IMAGE_ISSUES without
         * a flag. Returns true when any flag is set, e.g. a rotated but loadable image returns
         * true.
         */
        private boolean checkAgainst(OrderImageFiles prj) {
            
            ImageData imgData = prj.getImageByFileName(name);
            if (imgData != null) {
                if (!prj.canUseLocalFile(imgData)) {
                    
                    problemFlags = FLAG_IMAGE_MISSING;
                    raiseStatus(IMAGE_ISSUES_INDEX);
                } else {
                    if (prj.isRotatedImage(imgData)) {
                        problemFlags |= FLAG_IMAGE_BAD;
                        raiseStatus(IMAGE_ISSUES_INDEX);
                    }
                    image = imgData.getImage3();
                    if (image == null) {
                        raiseStatus(IMAGE_ISSUES_INDEX);
                    }
                    if (isCustomSize()) {
                        
                        raiseStatus(IMAGE_ISSUES_INDEX);
                    }
                }
            }
            return (problemFlags != FLAG_NONE);
        }
        void setName(String value) {
            name = value;
        }
        void setSize(String value) {
            size = value;
        }
        void setQuantity(int value) {
            quantity = value;
        }
        void setCost(double value) {
            cost = value;
        }
        void setCustomSize(int value) {
            customSize = value;
        }
        /**
         * Only the value 1 counts as custom; the default 0 and any other value do not.
         */
        public boolean isCustomSize() { return (customSize == 1); }
        public boolean hasServices() { return (services.size() > 0); }
    }
}
