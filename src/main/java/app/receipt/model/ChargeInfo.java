package app.receipt.model;

/**
 * Plain holder of a charge's amount, timestamp and settled flag. It does no validation.
 */
public class ChargeInfo {
    public double amount;
    public long timestamp;
    public boolean settled;

    public ChargeInfo(double amount, long timestamp, boolean settled) {
        this.amount = amount;
        this.timestamp = timestamp;
        this.settled = settled;
    }
}
