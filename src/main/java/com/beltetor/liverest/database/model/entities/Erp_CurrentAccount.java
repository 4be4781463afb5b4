/*
 * Holds one current-account record that Gson reads from and writes to JSON under the short keys in
 * each @SerializedName, and that Sugar ORM stores as a table with one column per field. The full
 * constructor sends every argument through its setter, so construction follows the setter rules: a
 * null string is skipped and that field stays at its initializer "". The no-argument constructor
 * at the end is the one Sugar ORM calls when it rebuilds loaded rows.
 */
package com.beltetor.liverest.database.model.entities;

import androidx.annotation.Keep;

import com.orm.SugarRecord;

import com.google.gson.annotations.SerializedName;

@Keep
public class Erp_CurrentAccount extends SugarRecord {
    /**
     * RecId is its own field, apart from the id that SugarRecord keeps for the table row, and
     * nothing in this class ties the two together.
     */
    @SerializedName("r")
    private long RecId;
    @SerializedName("cac")
    private String CurrentAccountCode = "";
    @SerializedName("can")
    private String CurrentAccountName = "";
    @SerializedName("pgc")
    private String PriceGroupCode = "";
    @SerializedName("gid")
    private long GroupId;
    @SerializedName("gc")
    private String GroupCode = "";
    @SerializedName("sc")
    private String SpecialCode = "";
    @SerializedName("dgc")
    private String DiscountGroupCode = "";
    @SerializedName("tgid")
    private long TradingGroupId;
    @SerializedName("ua")
    private String UpdatedAt = "";

    /**
     * GroupCode has no parameter here, so it stays "" after this constructor until setGroupCode is
     * called. For example, passing null as specialCode leaves SpecialCode at "".
     */
    public Erp_CurrentAccount(long recId, String currentAccountCode, String currentAccountName, String priceGroupCode, long groupId, String specialCode, String discountGroupCode, long tradingGroupId, String updatedAt) {
        super();
        setRecId(recId);
        setCurrentAccountCode(currentAccountCode);
        setCurrentAccountName(currentAccountName);
        setPriceGroupCode(priceGroupCode);
        setGroupId(groupId);
        setSpecialCode(specialCode);
        setDiscountGroupCode(discountGroupCode);
        setTradingGroupId(tradingGroupId);
        setUpdatedAt(updatedAt);
    }

    public String getCurrentAccountCode() {
        return CurrentAccountCode;
    }

    public String getCurrentAccountName() {
        return CurrentAccountName;
    }

    public String getDiscountGroupCode() {
        return DiscountGroupCode;
    }

    public String getGroupCode() {
        return GroupCode;
    }

    public long getGroupId() {
        return GroupId;
    }

    public String getPriceGroupCode() {
        return PriceGroupCode;
    }

    public long getRecId() {
        return RecId;
    }

    public String getSpecialCode() {
        return SpecialCode;
    }

    public long getTradingGroupId() {
        return TradingGroupId;
    }

    public String getUpdatedAt() {
        return UpdatedAt;
    }

    public void setCurrentAccountCode(String currentAccountCode) {
        // The setters never store null, because a null argument is skipped. The equals test only
        // skips writing a value that is already there, so any non-null string ends up stored just
        // as a plain assignment would leave it.
        if (currentAccountCode != null && !currentAccountCode.equals(this.CurrentAccountCode)) {
            this.CurrentAccountCode = currentAccountCode;
        }
    }

    public void setCurrentAccountName(String currentAccountName) {
        if (currentAccountName != null && !currentAccountName.equals(this.CurrentAccountName)) {
            this.CurrentAccountName = currentAccountName;
        }
    }

    public void setDiscountGroupCode(String discountGroupCode) {
        if (discountGroupCode != null && !discountGroupCode.equals(this.DiscountGroupCode)) {
            this.DiscountGroupCode = discountGroupCode;
        }
    }

    public void setGroupCode(String groupCode) {
        if (groupCode != null && !groupCode.equals(this.GroupCode)) {
            this.GroupCode = groupCode;
        }
    }

    public void setGroupId(long groupId) {
        // The long ids have no null case, so any value, including 0 or a negative one, is stored.
        if (groupId != this.GroupId) {
            this.GroupId = groupId;
        }
    }

    public void setPriceGroupCode(String priceGroupCode) {
        if (priceGroupCode != null && !priceGroupCode.equals(this.PriceGroupCode)) {
            this.PriceGroupCode = priceGroupCode;
        }
    }

    public void setRecId(long recId) {
        if (recId != this.RecId) {
            this.RecId = recId;
        }
    }

    public void setSpecialCode(String specialCode) {
        if (specialCode != null && !specialCode.equals(this.SpecialCode)) {
            this.SpecialCode = specialCode;
        }
    }

    public void setTradingGroupId(long tradingGroupId) {
        if (tradingGroupId != this.TradingGroupId) {
            this.TradingGroupId = tradingGroupId;
        }
    }

    public void setUpdatedAt(String updatedAt) {
        if (updatedAt != null && !updatedAt.equals(this.UpdatedAt)) {
            this.UpdatedAt = updatedAt;
        }
    }

    public Erp_CurrentAccount() {
        super();
    }
}
