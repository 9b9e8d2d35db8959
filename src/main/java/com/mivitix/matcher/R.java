package com.mivitix.matcher;

public final class R {
    private R() {}
}
