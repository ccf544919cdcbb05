/*
 * Builds a combined list of certificates and tickets from the profile's resource manager, with all
 * certificates first and then tickets, each in the order the manager returns them. It keeps no
 * static instance and does no sorting; the constructor builds once and buildItems clears and
 * refills the same list that allItems returns.
 */
package com.garsanex.android.island.ui.warehouse.providers;

import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.warehouse.InventoryItem;
import com.garsanex.android.island.ui.warehouse.InventoryProvider;
import com.garsanex.android.island.ui.warehouse.items.CertItem;
import com.garsanex.android.island.ui.warehouse.items.TicketItem;

import java.util.ArrayList;
import java.util.HashMap;

public class TicketProvider implements InventoryProvider
{
    ArrayList<InventoryItem> _items;

    public TicketProvider()
    {
        _items = new ArrayList<>();
        buildItems();
    }

    @Override
    public void buildItems()
    {
        _items.clear();

        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();

        ArrayList<String> allCerts = rm.allCerts();
        for (String resId : allCerts)
        {
            long certCount = rm.certCount(resId);
            // Adds one item per unit of the certificate count, and each item shows the full count.
            // A count of 3 gives three items labelled "3", while a count of zero or less adds
            // none.
            for (int i = 0; i < certCount; ++i)
            {
                CertItem item = new CertItem();
                item.setIcon(rm.certIcon(resId));
                item.setName("certTitle");
                item.setCertId(resId);
                item.setCount(String.valueOf(certCount));
                _items.add(item);
            }
        }

        ArrayList<String> allTickets = rm.getTickets();
        for (String resId : allTickets)
        {
            HashMap<String, Object> ticketInfo = rm.getTicket(resId);
            String number = (String) ticketInfo.get("number");
            // Tickets without a non-empty "number" are skipped; the number is shown as the item's
            // count text.
            if (number == null || number.equals(""))
                continue;

            TicketItem item = new TicketItem();
            item.setName("ticketTitle");
            item.setIcon(rm.ticketIcon(resId));
            item.setCount(number);
            _items.add(item);
        }
    }

    @Override
    public ArrayList<InventoryItem> allItems()
    {
        return _items;
    }
}
