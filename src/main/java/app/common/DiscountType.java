/*
 * Discount kinds, each with an integer code. The codes are not consecutive (Destroy is 10, Return
 * is 100), so getCode, not ordinal(), gives the value.
 */
package app.common;

public enum DiscountType {
    None("None", 1), Free("Free", 2), Complimentary("Complimentary", 3), Present("Present", 4), Destroy("Destroy", 10), Return("Return", 100);
    private final String label;
    private final int code;

    DiscountType(String label, int code) {
        this.label = label;
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
