package com.fenmeza.Tunnel;

public enum TunnelType { DIRECT, DU, ETISALAT }
