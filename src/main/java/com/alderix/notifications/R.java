package com.alderix.notifications;

public final class R {
    private R() {
    }
}
