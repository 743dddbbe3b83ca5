package com.github.zaldelor.shortbread;

@SuppressWarnings("unused")
public final class R {
    private R() { }
}
