/*
 * Receipt operations, each with a label, a code and a type number. Code and type are equal except
 * from ServiceRate to FolioAccount. ServiceRate has code 14 and type 7, and each following entry
 * has a type one higher than its code, e.g. ReceiptBankStatement is code 7, type 8, up to
 * FolioAccount at code 13, type 14. The entries from Price onward use 50 to 59 for both.
 */
package app.common;

public enum ReceiptOperation {
    ReceiptNote("ReceiptNote", 0, 0),
    ReceiptName("ReceiptName", 1, 1),
    ReceiptMove("ReceiptMove", 2, 2),
    ReceiptGuest("ReceiptGuest", 3, 3),
    ReceiptFree("ReceiptFree", 4, 4),
    ReceiptComplimentary("ReceiptComplimentary", 5, 5),
    GroupMars("GroupMars", 6, 6),
    ServiceRate("ServiceRate", 14, 7),
    ReceiptBankStatement("ReceiptBankStatement", 7, 8),
    LoyalityCard("LoyalityCard", 8, 9),
    LoyalityCardDetail("LoyalityCardDetail", 9, 10),
    CurrentAccount("CurrentAccount", 10, 11),
    TableFollowCard("TableFollowCard", 11, 12),
    RoomAccount("RoomAccount", 12, 13),
    FolioAccount("FolioAccount", 13, 14),
    Price("Price", 50, 50),
    Quantity("Quantity", 51, 51),
    Explanation("Explanation", 52, 52),
    Complimentary("Complimentary", 53, 53),
    Return("Return", 54, 54),
    Destroy("Destroy", 55, 55),
    Cancel("Cancel", 56, 56),
    Move("Move", 57, 57),
    SetMenuDetail("SetMenuDetail", 58, 58),
    Mars("Mars", 59, 59);
    private final String label;
    private final int code;
    private final int type;

    ReceiptOperation(String label, int code, int type) {
        this.label = label;
        this.code = code;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return code;
    }
}
