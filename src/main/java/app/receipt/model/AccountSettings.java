package app.receipt.model;

public class AccountSettings {
    public boolean active;
    public String label;
    public long explanationBits;
    public String code;
    public double quantity;
    public double balance;

    /**
     * Every field starts non-null and inactive. The quantity starts at 1, not 0.
     */
    public AccountSettings(){
        active = false;
        label = "";
        explanationBits = 0;
        code = "";
        quantity = 1;
        balance = 0;
    }
}
