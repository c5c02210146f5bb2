package ru.zenrenix.taxophone.core.orders.api.errors;

import java.io.IOException;

/**
 * The server can't connect the client and the driver by phone, because it has no phone for one of
 * them; the client has to dial themselves.
 */
public class NoPhoneException extends IOException {

    /**
     * The server's error code for it.
     */
    public static final int CODE = 105;

    public NoPhoneException() {
        super(String.valueOf(CODE));
    }
}
