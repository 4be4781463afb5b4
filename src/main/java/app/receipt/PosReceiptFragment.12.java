package app.receipt;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import com.orm.SugarRecord;
import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_Inventory;
import com.beltetor.liverest.database.model.entities.Erp_InventoryAttribute;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_MenuItem;
import com.beltetor.liverest.database.model.entities.Erp_RecipeItem;

import app.common.DiscountType;
import app.receipt.model.OrderItem;
import app.ui.NameListFragment;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class PosReceiptFragment extends NameListFragment {

	/**
	 * Must be non-null before addReceiptItem runs, since every built row is appended here.
	 */
	List<OrderItem> lines;


	/**
	 * Entry count of the last saved item (recId > 0) with item type 1 passed to addReceiptItem.
	 */
	int entryCount = 0;

	private static Object lock = new Object();

	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat dateFormat;

	/**
	 * Builds the row for a child item of parent. Set menus look up a recipe item by the child's
	 * and the parent's inventory ids; other menus look up an inventory attribute in the parent
	 * menu item's attribute set. Either way the menu item for the child's inventory is the
	 * fallback. Returns null when nothing matches.
	 */
	public OrderItem buildChildItem(Erp_InventoryReceiptItem recItem, Erp_InventoryReceiptItem parent, Erp_MenuItem parentItem) {
		if (parentItem.getIsSetMenu()) {

			// Only the first matching recipe item is used; its code drives the explanation list
			// and its name labels the row.
			List<Erp_RecipeItem> recipeItems = SugarRecord.find(Erp_RecipeItem.class, "INVENTORY_ID=" + recItem.getInventoryId() + " and OWNER_INVENTORY_ID=" + parent.getInventoryId());
			if (recipeItems != null && recipeItems.size() > 0) {
				Erp_RecipeItem parentRecipeItem = recipeItems.get(0);
				OrderItem item = new OrderItem();

				if (recItem.getId() != null)
					item.setItemId(recItem.getId());
				item.setServerId(recItem.getRecId());
				item.setRank(recItem.getItemType());
				item.setParentId(recItem.getInventoryReceiptId());
				item.setSequence(recItem.getParentItemId());
				item.setModifiedAt((recItem.getReturnReceiptItemIdP()));
				item.setMenuItemId(recItem.getInventoryId());
				item.setSelected(recItem.getIsComplimentary());
				item.setInStock(recItem.getIsFree());
				item.setCancelled(recItem.getIsReturned());
				item.setDiscounted(recItem.getIsDestruction());
				item.setType(recItem.getComplimentaryType());
				item.setCreatedAt(recItem.getExplanationCode());
				String note = recItem.getExplanation();
				ArrayList<String> codes = getExplanations(parentRecipeItem.getInventoryCode());
				// Must hold at least codes.size() flags, because the loop below reads one flag per
				// code by position.
				boolean[] arbools = decodeBits(recItem.getExplanationCode(), codes.size());
				// Appends each flagged code, trimmed, to the free-text explanation, one per line.
				// With an empty explanation the first code starts the text with no leading
				// newline, e.g. "" plus flagged codes "No salt " and "Extra" gives "No
				// salt\nExtra". The explanation must be non-null, as equals is called on it.
				int i = 0;
				for (String code : codes) {
					if (arbools[i]) {
						if (note.equals(""))
							note = code.trim();
						else
							note += "\n" + code.trim();
					}
					i++;
				}
				// The note keeps the raw explanation; only the explanation field gets the merged
				// code text.
				item.setNote(recItem.getExplanation());
				item.setExplanation(note);
				double quantity = recItem.getQuantity();
				String name = parentRecipeItem.getInventoryName();

				// A positive lot quantity means the stored quantity counts lots: 3 stored with lot
				// 1.5 shows as 2 with the Half label. Zero or negative leaves the stored quantity
				// and the name unchanged.
				if (recItem.getLotQuantity() > 0) {
					quantity = recItem.getQuantity() / recItem.getLotQuantity();
					String text = "";
					// Exact double comparison; 0.5, 1.5 and 2 are exact in binary, so a stored
					// value equal to them matches. Any other lot size gets no label.
					if (recItem.getLotQuantity() == 0.5)
						text = getString(R.string.Little);
					else if (recItem.getLotQuantity() == 1.5)
						text = getString(R.string.Half);
					else if (recItem.getLotQuantity() == 2)
						text = getString(R.string.Double);
					if (!text.equals("")) {
						name += " (" + text + ")";
					}
				}

				item.setInventoryName(name);
				item.setQuantity(quantity);
				// Destroyed and returned rows carry a negative quantity, e.g. 2 returned portions
				// show as -2.
				if (item.getType() == DiscountType.Destroy.getCode() || item.getType() == DiscountType.Return.getCode()) {
					quantity = quantity * -1;
					item.setCost(quantity);
					item.setQuantity(quantity);
				}
				// Cost is the raw stored quantity, not divided by the lot size. The total below
				// uses it: 3 stored at lot 1.5 and unit price 10 gives 30.
				item.setCost(recItem.getQuantity());
				// The lot quantity is kept on the row, so the raw quantity can be recovered.
				item.setServiceCharge(recItem.getLotQuantity());
				item.setTaxRate(recItem.getReturnedQuantity());
				item.setEnabled(recItem.getVatIncluded());
				item.setDiscountRate(parentRecipeItem.getVatRate());

				item.setPaidAmount(recItem.getPreviousCostPrice());
				item.setUnitPrice(recItem.getUnitPrice()); //set item price
				item.setTotal(item.getCost() * item.getUnitPrice()); //set subtotal
				item.setDark(false);
				item.setPrinted(false);
				item.setTransfered(recItem.getIsTrasnfered());
				item.setMerged(recItem.getIsMerged());
				item.setMars(recItem.getIsChecked());
				item.setStatus(recItem.getPreparedType());
				return item;
			} else {
				long id = recItem.getInventoryId();
				List<Erp_MenuItem> menuItems = SugarRecord.find(Erp_MenuItem.class, "INVENTORY_ID=" + id);
				if (menuItems != null && menuItems.size() > 0) {
					Erp_MenuItem menuItem = menuItems.get(0);
					OrderItem item = new OrderItem();

					if (recItem.getId() != null)
						item.setItemId(recItem.getId());
					item.setServerId(recItem.getRecId());
					item.setRank(recItem.getItemType());
					item.setParentId(recItem.getInventoryReceiptId());
					item.setSequence(recItem.getParentItemId());
					item.setModifiedAt((recItem.getReturnReceiptItemIdP()));
					item.setMenuItemId(recItem.getInventoryId());
					item.setSelected(recItem.getIsComplimentary());
					item.setInStock(recItem.getIsFree());
					item.setCancelled(recItem.getIsReturned());
					item.setDiscounted(recItem.getIsDestruction());
					item.setType(recItem.getComplimentaryType());
					item.setCreatedAt(recItem.getExplanationCode());

					String note = recItem.getExplanation();
					ArrayList<String> codes = getExplanations(menuItem.getInventoryCode());
					boolean[] arbools = decodeBits(recItem.getExplanationCode(), codes.size());
					int i = 0;
					for (String code : codes) {
						if (arbools[i]) {
							if (note.equals(""))
								note = code.trim();
							else
								note += "\n" + code.trim();
						}
						i++;
					}

					item.setNote(recItem.getExplanation());
					item.setExplanation(note);
					double quantity = recItem.getQuantity();
					String name = menuItem.getMenuCaption();

					if (recItem.getLotQuantity() > 0) {
						quantity = recItem.getQuantity() / recItem.getLotQuantity();
						String text = "";
						if (recItem.getLotQuantity() == 0.5)
							text = getString(R.string.Little);
						else if (recItem.getLotQuantity() == 1.5)
							text = getString(R.string.Half);
						else if (recItem.getLotQuantity() == 2)
							text = getString(R.string.Double);
						if (!text.equals("")) {
							name += " (" + text + ")";
						}
					}

					item.setInventoryName(name);
					item.setQuantity(quantity);
					if (item.getType() == DiscountType.Destroy.getCode() || item.getType() == DiscountType.Return.getCode()) {
						quantity = quantity * -1;
						item.setCost(quantity);
						item.setQuantity(quantity);
					}
					item.setCost(recItem.getQuantity());
					item.setServiceCharge(recItem.getLotQuantity());
					item.setTaxRate(recItem.getReturnedQuantity());
					item.setEnabled(recItem.getVatIncluded());
					item.setDiscountRate(menuItem.getVatRate());

					item.setPaidAmount(recItem.getPreviousCostPrice());
					item.setUnitPrice(recItem.getUnitPrice()); //set item price

					item.setTotal(item.getCost() * item.getUnitPrice()); //set subtotal
					item.setDark(false);
					item.setPrinted(false);
					item.setTransfered(recItem.getIsTrasnfered());
					item.setMerged(recItem.getIsMerged());
					item.setMars(recItem.getIsChecked());
					item.setStatus(recItem.getPreparedType());
					return item;
				}
			}
		}
		else {
			long id = recItem.getInventoryId();
			// Attribute lookups are scoped to the parent menu item's attribute set.
			long attrid = parentItem.getAdditionalAttrSetItemId();
			List<Erp_InventoryAttribute> recipeItems = SugarRecord.find(Erp_InventoryAttribute.class, "INVENTORY_ID=" + id + " and " + "ATTRIBUTE_SET_ITEM_ID=" + attrid);
			if (recipeItems != null && recipeItems.size() > 0) {
				Erp_InventoryAttribute parentRecipeItem = recipeItems.get(0);
				OrderItem item = new OrderItem();

				if (recItem.getId() != null)
					item.setItemId(recItem.getId());
				item.setServerId(recItem.getRecId());
				item.setRank(recItem.getItemType());
				item.setParentId(recItem.getInventoryReceiptId());
				item.setSequence(recItem.getParentItemId());
				item.setModifiedAt((recItem.getReturnReceiptItemIdP()));
				item.setMenuItemId(recItem.getInventoryId());
				item.setSelected(recItem.getIsComplimentary());
				item.setInStock(recItem.getIsFree());
				item.setCancelled(recItem.getIsReturned());
				item.setDiscounted(recItem.getIsDestruction());
				item.setType(recItem.getComplimentaryType());
				item.setCreatedAt(recItem.getExplanationCode());
				String note = recItem.getExplanation();
				ArrayList<String> codes = getExplanations(parentRecipeItem.getInventoryCode());
				boolean[] arbools = decodeBits(recItem.getExplanationCode(), codes.size());
				int i = 0;
				for (String code : codes) {
					if (arbools[i]) {
						if (note.equals(""))
							note = code.trim();
						else
							note += "\n" + code.trim();
					}
					i++;
				}
				item.setNote(recItem.getExplanation());
				item.setExplanation(note);
				double quantity = recItem.getQuantity();
				String name = parentRecipeItem.getInventoryName();

				if (recItem.getLotQuantity() > 0) {
					quantity = recItem.getQuantity() / recItem.getLotQuantity();
					String text = "";
					if (recItem.getLotQuantity() == 0.5)
						text = getString(R.string.Little);
					else if (recItem.getLotQuantity() == 1.5)
						text = getString(R.string.Half);
					else if (recItem.getLotQuantity() == 2)
						text = getString(R.string.Double);
					if (!text.equals("")) {
						name += " (" + text + ")";
					}
				}

				item.setInventoryName(name);
				item.setQuantity(quantity);
				if (item.getType() == DiscountType.Destroy.getCode() || item.getType() == DiscountType.Return.getCode()) {
					quantity = quantity * -1;
					item.setCost(quantity);
					item.setQuantity(quantity);
				}
				item.setCost(recItem.getQuantity());
				item.setServiceCharge(recItem.getLotQuantity());
				item.setTaxRate(recItem.getReturnedQuantity());

				item.setPaidAmount(recItem.getPreviousCostPrice());
				item.setUnitPrice(recItem.getUnitPrice()); //set item price
				item.setEnabled(recItem.getVatIncluded());
				item.setDiscountRate(parentRecipeItem.getVatRate());

				item.setTotal(item.getCost() * item.getUnitPrice()); //set subtotal
				item.setDark(false);
				item.setPrinted(false);
				item.setTransfered(recItem.getIsTrasnfered());
				item.setMerged(recItem.getIsMerged());
				item.setMars(recItem.getIsChecked());
				item.setStatus(recItem.getPreparedType());
				return item;
			} else {
				// Fallback reached when no attribute row exists for this inventory in that set.
				List<Erp_MenuItem> menuItems = SugarRecord.find(Erp_MenuItem.class, "INVENTORY_ID=" + id);
				if (menuItems != null && menuItems.size() > 0) {
					Erp_MenuItem menuItem = menuItems.get(0);
					OrderItem item = new OrderItem();

					if (recItem.getId() != null)
						item.setItemId(recItem.getId());
					item.setServerId(recItem.getRecId());
					item.setRank(recItem.getItemType());
					item.setParentId(recItem.getInventoryReceiptId());
					item.setSequence(recItem.getParentItemId());
					item.setModifiedAt((recItem.getReturnReceiptItemIdP()));
					item.setMenuItemId(recItem.getInventoryId());
					item.setSelected(recItem.getIsComplimentary());
					item.setInStock(recItem.getIsFree());
					item.setCancelled(recItem.getIsReturned());
					item.setDiscounted(recItem.getIsDestruction());
					item.setType(recItem.getComplimentaryType());
					item.setCreatedAt(recItem.getExplanationCode());

					String note = recItem.getExplanation();
					ArrayList<String> codes = getExplanations(menuItem.getInventoryCode());
					boolean[] arbools = decodeBits(recItem.getExplanationCode(), codes.size());
					int i = 0;
					for (String code : codes) {
						if (arbools[i]) {
							if (note.equals(""))
								note = code.trim();
							else
								note += "\n" + code.trim();
						}
						i++;
					}

					item.setNote(recItem.getExplanation());
					item.setExplanation(note);
					double quantity = recItem.getQuantity();
					String name = menuItem.getMenuCaption();

					if (recItem.getLotQuantity() > 0) {
						quantity = recItem.getQuantity() / recItem.getLotQuantity();
						String text = "";
						if (recItem.getLotQuantity() == 0.5)
							text = getString(R.string.Little);
						else if (recItem.getLotQuantity() == 1.5)
							text = getString(R.string.Half);
						else if (recItem.getLotQuantity() == 2)
							text = getString(R.string.Double);
						if (!text.equals("")) {
							name += " (" + text + ")";
						}
					}

					item.setInventoryName(name);
					item.setQuantity(quantity);
					if (item.getType() == DiscountType.Destroy.getCode() || item.getType() == DiscountType.Return.getCode()) {
						quantity = quantity * -1;
						item.setCost(quantity);
						item.setQuantity(quantity);
					}
					item.setCost(recItem.getQuantity());
					item.setServiceCharge(recItem.getLotQuantity());
					item.setTaxRate(recItem.getReturnedQuantity());

					item.setPaidAmount(recItem.getPreviousCostPrice());
					item.setUnitPrice(recItem.getUnitPrice()); //set item price
					item.setEnabled(recItem.getVatIncluded());
					item.setDiscountRate(menuItem.getVatRate());


					item.setTotal(item.getCost() * item.getUnitPrice()); //set subtotal
					item.setDark(false);
					item.setPrinted(false);
					item.setTransfered(recItem.getIsTrasnfered());
					item.setMerged(recItem.getIsMerged());
					item.setMars(recItem.getIsChecked());
					item.setStatus(recItem.getPreparedType());
					return item;
				}
			}
		}
		    // Also reached for a set menu when neither a recipe item nor a menu item matches.
		    return null;
	}

	/**
	 * Appends one row to lines for a receipt item. It tries a menu item with the same inventory id
	 * first, then an inventory whose REC_ID equals that id. When neither exists, nothing is added
	 * and entryCount is unchanged.
	 */
	public void addReceiptItem(Erp_InventoryReceiptItem recItem) {
		OrderItem item;
		long id = recItem.getInventoryId();
		// Bound parameter; the first match wins if several menu items share the inventory id.
		List<Erp_MenuItem> menuItems = SugarRecord.find(Erp_MenuItem.class, "INVENTORY_ID=?", Long.toString(id));
		if (menuItems != null && menuItems.size() > 0) {
			Erp_MenuItem menuItem = menuItems.get(0);
				item = new OrderItem();

				if (recItem.getId() != null)
					item.setItemId(recItem.getId());
				item.setServerId(recItem.getRecId());
				item.setRank(recItem.getItemType());
				item.setParentId(recItem.getInventoryReceiptId());
				item.setSequence(recItem.getParentItemId());
				item.setModifiedAt((recItem.getReturnReceiptItemIdP()));
				item.setMenuItemId(recItem.getInventoryId());
				item.setSelected(recItem.getIsComplimentary());
				item.setInStock(recItem.getIsFree());
				item.setCancelled(recItem.getIsReturned());
				item.setDiscounted(recItem.getIsDestruction());
				item.setType(recItem.getComplimentaryType());
				item.setCreatedAt(recItem.getExplanationCode());
				// Marks set-menu rows; inventory-only rows are always false.
				item.setReady(menuItem.getIsSetMenu());
				String note = recItem.getExplanation();
				ArrayList<String> codes = getExplanations(menuItem.getInventoryCode());
				boolean[] arbools = decodeBits(recItem.getExplanationCode(), codes.size());
				int i = 0;
				for (String code : codes) {
					if (arbools[i]) {
						if (note.equals(""))
							note = code.trim();
						else
							note += "\n" + code.trim();
					}
					i++;
				}
				item.setNote(recItem.getExplanation());
				item.setExplanation(note);
				double quantity = recItem.getQuantity();
				String name = menuItem.getMenuCaption();

				if (recItem.getLotQuantity() > 0) {
					quantity = recItem.getQuantity() / recItem.getLotQuantity();
					String text = "";
					if (recItem.getLotQuantity() == 0.5)
						text = getString(R.string.Little);
					else if (recItem.getLotQuantity() == 1.5)
						text = getString(R.string.Half);
					else if (recItem.getLotQuantity() == 2)
						text = getString(R.string.Double);
					if (!text.equals("")) {
						name += " (" + text + ")";
					}
				}

				// Set before the name and quantity; the value comes from the opening quantity as
				// stored.
				item.setDiscount(recItem.getOpeningQuantity());
				item.setInventoryName(name);
				item.setQuantity(quantity);
				if (item.getType() == DiscountType.Destroy.getCode() || item.getType() == DiscountType.Return.getCode()) {
					quantity = quantity * -1;
					item.setCost(quantity);
					item.setQuantity(quantity);
				}
				item.setCost(recItem.getQuantity());
				item.setServiceCharge(recItem.getLotQuantity());
				item.setTaxRate(recItem.getReturnedQuantity());
				item.setDiscountRate(menuItem.getVatRate());
				item.setEnabled(recItem.getVatIncluded());
			item.setPaidAmount(recItem.getPreviousCostPrice());
				item.setUnitPrice(recItem.getUnitPrice()); //set item price
				// Unlike the other totals, this subtracts the returned quantity kept in the
				// tax-rate field. Quantity 5, returned 2 and price 10 give 30.
				item.setTotal((item.getCost() - item.getTaxRate()) * item.getUnitPrice()); //set subtotal
				item.setDark(false);
				item.setPrinted(false);
				item.setTransfered(recItem.getIsTrasnfered());
				item.setMerged(recItem.getIsMerged());
				item.setMars(recItem.getIsChecked());
				item.setStatus(recItem.getPreparedType());
				// Only saved items of type 1 update entryCount; with several, the last one
				// processed wins.
				if (recItem.getRecId() > 0 && recItem.getItemType() == 1)
					entryCount = recItem.getEntryCount();
				// Child rows exist only for menu items. Children with no matching record return
				// null and are dropped, so subItems can be shorter than ReceiptItems. When there
				// are no children, subItems is left unset.
				if (recItem.ReceiptItems != null && recItem.ReceiptItems.length > 0) {
					List<OrderItem> orderItems = new ArrayList<OrderItem>();
					for (Erp_InventoryReceiptItem recipeItem : recItem.ReceiptItems) {
						OrderItem orderItem = buildChildItem(recipeItem, recItem, menuItem);
						if (orderItem != null)
							orderItems.add(orderItem);
					}
					item.subItems = orderItems;
				}
				lines.add(item);
		}
		else {
			// Falls back to the plain inventory table, matched on its record id instead of
			// INVENTORY_ID.
			List<Erp_Inventory> inventories = SugarRecord.find(Erp_Inventory.class, "REC_ID=?", Long.toString(id));
			if (inventories != null && inventories.size() > 0) {
				Erp_Inventory inventory = inventories.get(0);
					item = new OrderItem();

					if (recItem.getId() != null)
						item.setItemId(recItem.getId());
					item.setServerId(recItem.getRecId());
					item.setRank(recItem.getItemType());
					item.setParentId(recItem.getInventoryReceiptId());
					item.setSequence(recItem.getParentItemId());
					item.setModifiedAt((recItem.getReturnReceiptItemIdP()));
					item.setMenuItemId(recItem.getInventoryId());
					item.setSelected(recItem.getIsComplimentary());
					item.setInStock(recItem.getIsFree());
					item.setCancelled(recItem.getIsReturned());
					item.setDiscounted(recItem.getIsDestruction());
					item.setType(recItem.getComplimentaryType());
					item.setCreatedAt(recItem.getExplanationCode());
					item.setReady(false);
					String note = recItem.getExplanation();
					// The inventory's own code supplies the explanation list here, as no menu item
					// exists.
					ArrayList<String> codes = getExplanations(inventory.getInventoryCode());
					boolean[] arbools = decodeBits(recItem.getExplanationCode(), codes.size());
					int i = 0;
					for (String code : codes) {
						if (arbools[i]) {
							if (note.equals(""))
								note = code.trim();
							else
								note += "\n" + code.trim();
						}
						i++;
					}
					item.setNote(recItem.getExplanation());
					item.setExplanation(note);
					double quantity = recItem.getQuantity();
					String name = inventory.getInventoryName();

					if (recItem.getLotQuantity() > 0) {
						quantity = recItem.getQuantity() / recItem.getLotQuantity();
						String text = "";
						if (recItem.getLotQuantity() == 0.5)
							text = getString(R.string.Little);
						else if (recItem.getLotQuantity() == 1.5)
							text = getString(R.string.Half);
						else if (recItem.getLotQuantity() == 2)
							text = getString(R.string.Double);
						if (!text.equals("")) {
							name += " (" + text + ")";
						}
					}

					item.setDiscount(recItem.getOpeningQuantity());
					item.setInventoryName(name);
					item.setQuantity(quantity);
					if (item.getType() == DiscountType.Destroy.getCode() || item.getType() == DiscountType.Return.getCode()) {
						quantity = quantity * -1;
						item.setCost(quantity);
						item.setQuantity(quantity);
					}
					item.setCost(recItem.getQuantity());
					item.setServiceCharge(recItem.getLotQuantity());
					item.setTaxRate(recItem.getReturnedQuantity());
					item.setDiscountRate(inventory.getVatRate());
					item.setEnabled(recItem.getVatIncluded());
				item.setPaidAmount(recItem.getPreviousCostPrice());
					item.setUnitPrice(recItem.getUnitPrice()); //set item price
					// No returned quantity is subtracted on this path.
					item.setTotal(item.getCost() * item.getUnitPrice()); //set subtotal
					item.setDark(false);
					item.setPrinted(false);
					item.setTransfered(recItem.getIsTrasnfered());
					item.setMerged(recItem.getIsMerged());
					item.setMars(recItem.getIsChecked());
					item.setStatus(recItem.getPreparedType());
					// Same entryCount rule as the menu-item branch.
					if (recItem.getRecId() > 0 && recItem.getItemType() == 1)
						entryCount = recItem.getEntryCount();
					lines.add(item);
				}
		}

	}

	/**
	 * Inflates one tab header with label and icon. The tab whose label equals the localized
	 * payment string gets the end background; matching is by text, so a label that differs from
	 * that resource gets the default background.
	 */
	public View createTabIndicator(LayoutInflater inflater, TabHost tabHost, String   label				 ,int         icon){
	    View tabIndicator = inflater.inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
		TextView txtReceiptCount;
	    if (label.equals(getString(R.string.payment)))
	    	tabIndicator.setBackground(getResources().getDrawable(R.drawable.tab_indicator_end_bg));

	    txtReceiptCount = (TextView)tabIndicator.findViewById(R.id.txtReceiptCount);
		// Every indicator starts with an empty receipt count.
		txtReceiptCount.setText("");
	    ((TextView)tabIndicator.findViewById(android.R.id.title)).setText(label);
	    ((ImageView)tabIndicator.findViewById(android.R.id.icon)).setImageResource(icon);
	    return tabIndicator;
	}
}
