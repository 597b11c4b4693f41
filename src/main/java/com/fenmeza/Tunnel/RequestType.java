package com.fenmeza.Tunnel;

public enum RequestType { PROV, SETTINGS_UPDATE }
