/*
 * Table filters; the constants carry no data, so only their identity and declaration order tell
 * them apart.
 */
package app.common;

public enum TableFilter {
    EmptyTable, // Boş Masalar
    FullTable, // Dolu Masalar
    PersonReceipt,
    OpenReceiptList, // Açık Hesaplar
    AllTables // Tüm Masalar
    ;
}
