package app.receipt.model;

/**
 * Plain holder of a charge's amount, forex id and VAT-included flag. It does no validation.
 */
public class ChargeInfo {
    public double amount;
    public long forexId;
    public boolean vatIncluded;

    public ChargeInfo(double amount, long forexId, boolean vatIncluded) {
        this.amount = amount;
        this.forexId = forexId;
        this.vatIncluded = vatIncluded;
    }
}
