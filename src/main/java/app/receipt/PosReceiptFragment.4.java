package app.receipt;

import android.annotation.SuppressLint;
import android.view.View;
import com.orm.SugarRecord;
import com.beltetor.liverest.Api.Model.LoyalityCardModel;
import com.beltetor.liverest.database.model.entities.Erp_CurrentAccount;
import com.beltetor.liverest.database.model.entities.Erp_Inventory;
import com.beltetor.liverest.database.model.entities.Erp_InventoryPriceList;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_MenuItem;
import com.beltetor.liverest.database.model.entities.Erp_Parameter;
import com.beltetor.liverest.database.model.entities.Erp_Pos;

import app.common.AppState;
import app.common.DiscountType;
import app.receipt.model.AccountSettings;
import app.receipt.model.ChargeInfo;
import app.receipt.model.OrderItem;
import app.receipt.model.PosItemAdapter;
import app.ui.NameListFragment;
import java.util.Calendar;
import java.util.List;

/**
 * Receipt screen that prices menu items from the local price-list tables and adds them as receipt
 * lines.
 */
@SuppressLint("ValidFragment")
public class PosReceiptFragment extends NameListFragment {

    Erp_CurrentAccount currentAccount;
    Erp_Pos pos;
    PosItemAdapter adapter;
    /**
     * Reset at the start of every calculatePrice call and set only when a happy-hour price is
     * used; the discount step is skipped while it is true.
     */
    boolean isLoading = false;
    List<Erp_InventoryReceiptItem> receiptItems;
    List<OrderItem> lines;
    /**
     * When set with a non-empty price group, that group takes precedence over the current
     * account's price group.
     */
    LoyalityCardModel loyaltyCard = null;
    boolean flag;

    /**
     * Returns a zero price, exchange id 0 and VAT-included when no usable price row exists, and
     * then no discounts are applied.
     */
    final ChargeInfo calculatePrice(long inventoryId, double priceLevel, java.util.Date date) {
        double grossPrice = 0;
        long exchangeId = 0;
        boolean vatIncluded = true;

        isLoading = false;

        String priceCode = "";

        int salesType = pos.getSalesType();

        // Levels 0 and 2 both read the base parameter, while 0.5 and 1.5 read their own; any other
        // level leaves priceCode empty and skips the parameter lookup.
        if (salesType == 103) {
            if (priceLevel == 0.5)
                priceCode = "PARAMETER_NAME='" + "SalesForNamePriceCodeHalf" + "'";
            else if (priceLevel == 0) {
                priceCode = "PARAMETER_NAME='" + "SalesForNamePriceCode" + "'";
            } else if (priceLevel == 1.5)
                priceCode = "PARAMETER_NAME='" + "SalesForNamePriceCodeOneHalf" + "'";
            else if (priceLevel == 2)
                priceCode = "PARAMETER_NAME='" + "SalesForNamePriceCode" + "'";
        } else {
            if (priceLevel == 0.5)
                priceCode = "PARAMETER_NAME='" + "TableSalesPriceCodeHalf" + "'";
            else if (priceLevel == 0) {
                priceCode = "PARAMETER_NAME='" + "TableSalesPriceCode" + "'";
            } else if (priceLevel == 1.5)
                priceCode = "PARAMETER_NAME='" + "TableSalesPriceCodeOneHalf" + "'";
            else if (priceLevel == 2)
                priceCode = "PARAMETER_NAME='" + "TableSalesPriceCode" + "'";
        }

        String priceCodeStr = "";
        if(loyaltyCard != null && !loyaltyCard.PriceGroupCode.isEmpty())
            priceCodeStr = loyaltyCard.PriceGroupCode;
        else if(currentAccount != null && !currentAccount.getPriceGroupCode().isEmpty())
            priceCodeStr = currentAccount.getPriceGroupCode();

        boolean containPriceCodeParameter = false;
        if (!priceCode.isEmpty()) {
            List<Erp_Parameter> listParamTemp = SugarRecord.find(Erp_Parameter.class, priceCode, null, null, "REC_ID Desc", null);
            // A non-empty parameter value replaces the loyalty or account price group; level 2
            // never counts as a level-specific code, so its price is not divided later.
            if (listParamTemp != null && listParamTemp.size() > 0 && !listParamTemp.get(0).getParameterValue().isEmpty()) {
                priceCodeStr = listParamTemp.get(0).getParameterValue();
                containPriceCodeParameter = true;
                if (priceLevel == 2)
                    containPriceCodeParameter = false;
            } else {
                // When the level parameter is missing or empty, the base sales parameter, if set,
                // still overrides the group code.
                String tableCode = "";
                if (pos.getSalesType() == 103)
                    tableCode = "PARAMETER_NAME='" + "SalesForNamePriceCode" + "'";
                else
                    tableCode = "PARAMETER_NAME='" + "TableSalesPriceCode" + "'";

                if (!tableCode.isEmpty()) {
                    List<Erp_Parameter> listParamTemp2 = SugarRecord.find(Erp_Parameter.class, tableCode, null, null, "REC_ID Desc", null);
                    if (listParamTemp2 != null && listParamTemp2.size() > 0 && !listParamTemp2.get(0).getParameterValue().isEmpty()) {
                        priceCodeStr = listParamTemp2.get(0).getParameterValue();
                    }
                }
            }
        }

        if (date == null)
            date = Calendar.getInstance().getTime();

        String formattedDate = AppState.getInstance().formatDate("yyyy-MM-dd'T'HH:mm:ss", date);

        boolean isRestaurantHappyHour = false;
        List<Erp_Parameter> list = SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME='IsHappyHour'", null, null, "REC_ID Desc", "1");
        // Only the exact string "True" enables happy hour.
        if (list != null && list.size() > 0 && !list.get(0).getParameterValue().isEmpty() && list.get(0).getParameterValue().equals("True")) {
            isRestaurantHappyHour = true;
        }

        String dateQuery = "";
        if (isRestaurantHappyHour) {
            // A null start or end counts as open, so a row with no bounds matches any moment; the
            // 1900-01-01 sentinel also passes.
            dateQuery = " and " +
                    "(date(ifnull(START_DATE, date('" + formattedDate + "'))) <= date('" + formattedDate + "') or END_DATE = '1900-01-01T00:00:00') and " +
                    "(date(ifnull(END_DATE, date('" + formattedDate + "'))) >= date('" + formattedDate + "') or END_DATE = '1900-01-01T00:00:00') and " +
                    "(time(ifnull(START_TIME,time('" + formattedDate + "'))) <= time('" + formattedDate + "') or START_TIME = '1900-01-01T00:00:00') and " +
                    "(time(ifnull(END_TIME, time('" + formattedDate + "'))) >= time('" + formattedDate + "') or END_TIME = '1900-01-01T00:00:00')";
        }

        // Happy-hour prices are looked up first and, when found, skip the discount step
        String query = (isRestaurantHappyHour ? " (ifnull(DEPARTMENT_ID,0) = 0 or DEPARTMENT_ID = " + AppState.getInstance().getSession().DepartmentId + ") and " : "") + "INVENTORY_ID=" + inventoryId +
                " and ifnull(IS_PRICE_DISCOUNT,0) = 1" +
                " and ifnull(PRICE_TYPE,0)=2 and ifnull(ITEM_TYPE,0) = " + (isRestaurantHappyHour ? 2 : 1);
        String[] queryArgs = null;

        if (isRestaurantHappyHour)
            query += dateQuery;


        // Sort puts rows without a department first, and within a department rows for a specific
        // account before general ones.
        List<Erp_InventoryPriceList> listInvPrc = SugarRecord.find(Erp_InventoryPriceList.class, query, null, null, "ifnull(DEPARTMENT_ID,0), ifnull(CURR_ACC_ID,0) desc", null);
        // The happy-hour price is only taken when happy hour is on and the first row is positive.
        if (listInvPrc != null && listInvPrc.size() > 0 && listInvPrc.get(0).getPrice() > 0 && isRestaurantHappyHour) {
            grossPrice = listInvPrc.get(0).getPrice();
            exchangeId = listInvPrc.get(0).getForexId();
            vatIncluded = listInvPrc.get(0).getVatIncluded();
            isLoading = true;
        } else {
            if (!priceCodeStr.isEmpty()) {
                // Price code is passed as a bound argument instead of concatenated into the SQL.
                query = "INVENTORY_ID=" + inventoryId +
                        " and PRICE_CODE=?" +
                        " and ifnull(IS_PRICE_DISCOUNT,0) = 1 and ifnull(PRICE_TYPE,0)=2 and ifnull(ITEM_TYPE,0) = 1" +
                        " and ifnull(PRICE,0) > 0";
                queryArgs = new String[]{priceCodeStr};
            } else if(currentAccount != null && !currentAccount.getPriceGroupCode().isEmpty()){
                query = "INVENTORY_ID=" + inventoryId +
                        " and PRICE_CODE=?" +
                        " and ifnull(IS_PRICE_DISCOUNT,0) = 1 and ifnull(PRICE_TYPE,0)=2 and ifnull(ITEM_TYPE,0) = 1" +
                        " and ifnull(PRICE,0) > 0";
                queryArgs = new String[]{currentAccount.getPriceGroupCode()};
            } else {
                // With no price code, rows for no account or for the POS's own account are
                // accepted.
                query = "INVENTORY_ID=" + inventoryId +
                        " and (ifnull(CURR_ACC_ID,0)=0 or ifnull(CURR_ACC_ID,0)=" + pos.getCurrentAccountId() + ")" +
                        " and ifnull(IS_PRICE_DISCOUNT,0) = 1 and ifnull(PRICE_TYPE,0)=2 and ifnull(ITEM_TYPE,0) = 1" +
                        " and ifnull(PRICE,0) > 0";
                queryArgs = null;
            }

            // Outside happy hour the regular price is not limited by date or time.
            if (isRestaurantHappyHour)
                query += dateQuery;

            List<Erp_InventoryPriceList> listP = SugarRecord.find(Erp_InventoryPriceList.class, query, queryArgs, null, "ifnull(DEPARTMENT_ID,0), ifnull(CURR_ACC_ID,0) desc", null);
            if (listP != null && listP.size() > 0) {
                grossPrice = listP.get(0).getPrice();
                exchangeId = listP.get(0).getForexId();
                vatIncluded = listP.get(0).getVatIncluded();
            } else {
                // Last resort takes any regular price row, without the code or account filter.
                query = "INVENTORY_ID=" + inventoryId +
                        " and ifnull(IS_PRICE_DISCOUNT,0) = 1 and ifnull(PRICE_TYPE,0)=2 and ifnull(ITEM_TYPE,0) = 1";
                if (isRestaurantHappyHour)
                    query += dateQuery;

                listP = SugarRecord.find(Erp_InventoryPriceList.class, query, null, null, "ifnull(DEPARTMENT_ID,0), ifnull(CURR_ACC_ID,0) desc", null);
                if (listP != null && listP.size() > 0 && listP.get(0).getPrice() > 0) {
                    grossPrice = listP.get(0).getPrice();
                    exchangeId = listP.get(0).getForexId();
                    vatIncluded = listP.get(0).getVatIncluded();
                }
                // A fallback price is never divided by the portion level.
                containPriceCodeParameter = false;
            }
        }

        // Apply discount rows of the first matching department to the found price
        if (grossPrice != 0 && !isLoading) {
            if (!priceCodeStr.isEmpty()) {
                query = "INVENTORY_ID=" + inventoryId +
                        " and PRICE_CODE=?" +
                        " and ifnull(IS_PRICE_DISCOUNT,0) = 2 and ifnull(PRICE_TYPE,0)=2" +
                        " and (ifnull(PRICE,0) > 0 or ifnull(DISCOUNT,0) > 0)";
                queryArgs = new String[]{priceCodeStr};
            } else if(currentAccount != null && !currentAccount.getDiscountGroupCode().isEmpty()) {
                query = "INVENTORY_ID=" + inventoryId +
                        " and PRICE_CODE=?" +
                        " and ifnull(IS_PRICE_DISCOUNT,0) = 2 and ifnull(PRICE_TYPE,0)=2" +
                        " and (ifnull(PRICE,0) > 0 or ifnull(DISCOUNT,0) > 0)";
                queryArgs = new String[]{currentAccount.getDiscountGroupCode()};
            } else{
                query = "INVENTORY_ID=" + inventoryId +
                        " and (ifnull(CURR_ACC_ID,0)=0 or ifnull(CURR_ACC_ID,0)=" + pos.getCurrentAccountId() + ")" +
                        " and ifnull(IS_PRICE_DISCOUNT,0) = 2 and ifnull(PRICE_TYPE,0)=2" +
                        " and (ifnull(PRICE,0) > 0 or ifnull(DISCOUNT,0) > 0)";
                queryArgs = null;
            }

            // The happy-hour window limits discount rows the same way it limits prices.
            if (isRestaurantHappyHour)
                query += dateQuery;

            List<Erp_InventoryPriceList> listD = SugarRecord.find(Erp_InventoryPriceList.class, query, queryArgs, null, "ifnull(DEPARTMENT_ID,0), ifnull(CURR_ACC_ID,0) desc", null);
            if (listD != null && listD.size() > 0) {
                // -1 means the first discount row has no department.
                long lastDeprtId = -1;
                if (listD.get(0).getDepartmentId() != 0) {
                    lastDeprtId = listD.get(0).getDepartmentId();
                }

                double grossTemp = grossPrice;
                for (Erp_InventoryPriceList line : listD) {
                    // Only rows of the first department group apply: rows without a department, or
                    // rows of the first row's department; the loop stops at the first row outside
                    // that group.
                    if ((lastDeprtId != -1 && lastDeprtId != line.getDepartmentId()) || (lastDeprtId == -1 && line.getDepartmentId() > 0)) {
                        break;
                    }

                    // A row with a positive price is a fixed deduction and its discount field is
                    // ignored; a deduction in a foreign currency (non-zero forex id) is skipped.
                    if (line.getPrice() > 0) {
                        if (line.getForexId() == 0) {
                            grossTemp -= line.getPrice();
                        }
                    } else if (line.getDiscount() > 0) {
                        // Discount is the percentage kept, e.g. 50 with discount 80 gives 40; rows
                        // chain in order, e.g. 100 minus 10 is 90, then 50% gives 45.
                        grossTemp *= line.getDiscount() / 100.0;
                    }

                    // A negative result sets the price to 0 and ignores the remaining rows.
                    if (grossTemp < 0) {
                        grossPrice = 0;
                        break;
                    }

                    grossPrice = grossTemp;
                }
            }
        }

        // A level-specific price is divided by the level, e.g. 30 at level 1.5 gives 20.
        if ((priceLevel == 0.5 || priceLevel == 1.5 || priceLevel == 2) && containPriceCodeParameter) {
            grossPrice = grossPrice / priceLevel;
        }

        return new ChargeInfo(grossPrice, exchangeId, vatIncluded);
    }

    private ChargeInfo calculateInventoryPrice(Erp_Inventory line, double priceLevel, java.util.Date date) {
        return calculatePrice(line.getRecId(), priceLevel, date);
    }

    private void refreshView(View button) {
        animateToTab(button);
    }

    private ChargeInfo calculateMenuItemPrice(Erp_MenuItem line, double priceLevel, java.util.Date date) {
        return calculatePrice(line.getInventoryId(), priceLevel, date);
    }

    private void addMenuItem(Erp_MenuItem menuItem, View button, double amount) {
        List<Erp_MenuItem> listTemp = SugarRecord.find(Erp_MenuItem.class, "REC_ID=?", new String[]{"" + menuItem.getParentItemId()});
        // Matches type-4 menu items attached to this item, its parent or its grandparent; 0 is
        // used when the parent row is not found.
        String qry = "ifnull(MENU_TYPE,0)=4 and (PARENT_ITEM_ID=" + menuItem.getRecId() + " or PARENT_ITEM_ID=" + menuItem.getParentItemId() + " or PARENT_ITEM_ID=" + (listTemp != null && listTemp.size() > 0 ? listTemp.get(0).getParentItemId() : 0L) + ")";
        List<Erp_MenuItem> addedMenusTemp = SugarRecord.find(Erp_MenuItem.class, qry);

        if (addedMenusTemp.size() == 0) {
            // Group id 0 becomes -1 so items without a group are not matched by group.
            qry = "ifnull(MENU_TYPE,0)=4 and (SET_MENU_OR_ADDITIONAL_INVENTORY_ID=" + menuItem.getInventoryId() + " or INVENTORY_GROUP_ID=" + (menuItem.getGroupId() == 0L ? -1L : menuItem.getGroupId()) + ")";
            addedMenusTemp = SugarRecord.find(Erp_MenuItem.class, qry);
        }

        prepareLooper();

        AccountSettings parms = buildExplanation(menuItem);

        if (menuItem.getIsSetMenu()) {
            prepareLooper();
            Erp_InventoryReceiptItem newLine = addMenuItemToReceipt(menuItem, button, amount, parms);

            // When no line was added, the view is not refreshed.
            if (newLine == null)
                return;

            if (menuItem.getIsAddMenu() || addedMenusTemp.size() > 0) {
                prepareLooper();
                addMenuItemAttributes(menuItem, newLine, addedMenusTemp);
            }
        } else if (menuItem.getIsAddMenu() || addedMenusTemp.size() > 0) {
            prepareLooper();
            // Items with attributes always start a new line with quantity 1.0 instead of
            // parms.rate.
            addMenuItemAttributes(menuItem, addItem(null, menuItem, button, 1.0, amount, parms.label, parms.code, parms.updatedAt, parms.balance), addedMenusTemp);
        } else {
            OrderItem receiptLine = null;

            // Reuse an existing line for the same product, complimentary state, portion and explanation
            for (OrderItem tlf : lines) {
                // Lines merge only when the product, complimentary state, item id 0, service
                // charge and explanation code all match; otherwise receiptLine stays null.
                if (tlf.getMenuItemId() == menuItem.getInventoryId() && tlf.isFreeOrComplimentary() == (pos.getComplimentaryType() == DiscountType.Complimentary.getCode()) && tlf.getItemId() == 0 && tlf.getServiceCharge() == amount && tlf.getExplanation().equals(parms.code) && !menuItem.getIsAddMenu() && !menuItem.getIsSetMenu()) {
                    receiptLine = tlf;
                    break;
                }
            }

            addItem(receiptLine, menuItem, button, parms.rate, amount, parms.label, parms.code, parms.updatedAt, parms.balance);
        }

        // The view refresh is posted through runOnUiThread so view changes happen on the UI
        // thread.
        l1().runOnUiThread(() -> refreshView(button));
    }

    /**
     * Returns the first receipt item with this record id, or null.
     */
    final Erp_InventoryReceiptItem findReceiptItem(long recId) {
        for (Erp_InventoryReceiptItem line : receiptItems) {
            if (line.getRecId() != recId) continue;
            return line;
        }

        return null;
    }

    private void notifyReceiptChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Matches on server id, not local record id; returns null when none matches.
     */
    private OrderItem findReceiptLine(long id) {
        for (OrderItem line : lines)
            if (line.getServerId() == id)
                return line;

        return null;
    }

    private void notifyLinesChanged() {
        adapter.notifyDataSetChanged();
    }
}
