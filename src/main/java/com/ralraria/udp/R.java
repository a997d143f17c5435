package com.ralraria.udp;

public final class R {
    private R() {}
}
