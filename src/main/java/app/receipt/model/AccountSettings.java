package app.receipt.model;

public class AccountSettings {
    public boolean active;
    public String label;
    public long updatedAt;
    public String code;
    public double rate;
    public double balance;

    /**
     * Every field starts non-null and inactive. The rate starts at 1, not 0.
     */
    public AccountSettings(){
        active = false;
        label = "";
        updatedAt = 0;
        code = "";
        rate = 1;
        balance = 0;
    }
}
