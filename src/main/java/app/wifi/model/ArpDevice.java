package app.wifi.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A device found in the ARP table: its MAC and IP address, the IP as a number, and whether the
 * entry stands for this device on the gateway's network.
 */
@Getter
@Setter
public class ArpDevice {
    private String mac;
    private String ip;
    private long ipLong;
    private boolean gateway;
}
