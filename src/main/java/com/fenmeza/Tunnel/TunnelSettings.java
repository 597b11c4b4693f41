package com.fenmeza.Tunnel;

public class TunnelSettings {
    /**
     * The name the VPN profile is saved and looked up under.
     */
    public static final String DEFAULT_PROFILE_NAME = "TpSmartSocial";
}
