/*
 * Shows an address string as text, with the original string always in the tooltip. Guava's
 * InetAddresses decides whether it is an IP literal. IPv4 is shown as given. IPv6 shows an
 * embedded IPv4 address where one exists, or otherwise goes through IPAddressUtils.uncompressIPv6.
 * Non-literals such as host names are shown unchanged.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import com.dorrolia.df.cybertriage.utils.IPAddressUtils;
import com.google.common.net.InetAddresses;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.function.Supplier;

import javafx.scene.control.IndexedCell;
import javafx.scene.control.Tooltip;

import org.apache.commons.lang3.StringUtils;

/**
 * Cell which prints IP address with tooltip of original address provided by
 * caller.
 *
 * @param <X>
 * Data type that is being visualized
 */
public class IPCell<X> extends AbstractCellFactory<X, String> {

    @Override
    void configureCell(IndexedCell<? extends String> cell, String item, boolean empty, Supplier<X> supplier) {

        // Blank input returns early and clears text and tooltip, so a reused cell shows no old
        // address.
        if (empty || StringUtils.isBlank(item)) {
            cell.setText("");
            cell.setTooltip(null);
            return;
        }

        cell.setTooltip(new Tooltip(item));

        // check if corresponds to number format
        if (InetAddresses.isInetAddress(item)) {
            InetAddress inetAddr = InetAddresses.forString(item);
            if (inetAddr instanceof Inet4Address) {
                cell.setText(item);
            }
            else {
                Inet6Address ipv6Address = (Inet6Address) inetAddr;
                // ISATAP needs its own branch because Guava's hasEmbeddedIPv4ClientAddress covers
                // only compatible, 6to4 and Teredo forms. In both cases the text is the extracted
                // IPv4 address plus a label.
                if (InetAddresses.isIsatapAddress(ipv6Address)) {
                    Inet4Address isatapIPv4Address = InetAddresses.getIsatapIPv4Address(ipv6Address);
                    cell.setText(isatapIPv4Address.getHostAddress() + " (ISATAP IPv6)");
                } else if (InetAddresses.hasEmbeddedIPv4ClientAddress(ipv6Address)) {
                    Inet4Address embeddedIPv4ClientAddress = InetAddresses.getEmbeddedIPv4ClientAddress(ipv6Address);
                    cell.setText(embeddedIPv4ClientAddress.getHostAddress() + "(IPv6 embeded)");
                }
                else {
                    // Only IPv6 addresses with no recoverable IPv4 part reach here, and they are
                    // labelled "(IPv6)".
                    String uncompressedIpv6 = IPAddressUtils.uncompressIPv6(ipv6Address.getHostAddress());
                    cell.setText(uncompressedIpv6 + " (IPv6)");
                }
            }
        }
        else {
            /*
             * not an IP address literal, so don't attempt
             * to uncompress ipv6 or identify ISATAP addressing
             */            
            cell.setText(item); 
        }    
    }

}
