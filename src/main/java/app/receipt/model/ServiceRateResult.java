/*
 * Plain value holder that the constructor fills from its three arguments without checking them;
 * the public fields can still change afterwards.
 */
package app.receipt.model;

/**
 * Result of ServiceRateFragment: the service rate, the service amount and the calculation type
 * (which of the two fields was edited last).
 */
public class ServiceRateResult {
    public double rate;
    public double amount;
    public int calcType;

    public ServiceRateResult(double rate, double amount, int calcType) {
        this.rate = rate;
        this.amount = amount;
        this.calcType = calcType;
    }
}
