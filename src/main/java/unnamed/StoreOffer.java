/*
 * Mutable offer record of three numeric fields and four strings. StoreOfferApiHandler fills id and
 * productCode with the same value, so there is one row per product code.
 */
package unnamed;

/**
 * An in-store offer, stored by StoreOffersDao in STORE_OFFERS. Prices are in hundredths, and
 * imageUrl is the path of the offer's stored image file.
 */
public class StoreOffer {
    /**
     * Primitive long, so an offer made with the no-argument constructor has id 0 rather than none.
     */
    private long id;
    private long productCode;
    /**
     * In hundredths, as is sellingPrice: 1999 means 19.99.
     */
    private long mrp;
    private long sellingPrice;
    private String message;
    private String offerType;
    /**
     * A file-system path despite the name: both handlers pass it straight to new File(...) to
     * delete the image.
     */
    private String imageUrl;

    public StoreOffer() {
    }

    /**
     * Seven arguments in field order; the three leading longs are easy to swap, since the compiler
     * cannot tell them apart.
     */
    public StoreOffer(long id, long productCode, long mrp, long sellingPrice, String message, String offerType, String imageUrl) {
        this.id = id;
        this.productCode = productCode;
        this.mrp = mrp;
        this.sellingPrice = sellingPrice;
        this.message = message;
        this.offerType = offerType;
        this.imageUrl = imageUrl;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getProductCode() {
        return productCode;
    }

    public void setProductCode(long productCode) {
        this.productCode = productCode;
    }

    public long getMrp() {
        return mrp;
    }

    public void setMrp(long mrp) {
        this.mrp = mrp;
    }

    public long getSellingPrice() {
        return sellingPrice;
    }

    public void setSellingPrice(long sellingPrice) {
        this.sellingPrice = sellingPrice;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOfferType() {
        return offerType;
    }

    public void setOfferType(String offerType) {
        this.offerType = offerType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
