package ru.zenrenix.taxophone.core.contacts;

import org.json.JSONObject;

import io.reactivex.Completable;
import ru.zenrenix.taxophone.core.server.ServerApi;

/**
 * The dispatcher's phone, which the client calls when the driver can't be reached; it is loaded
 * from the server.
 */
public class ContactsManager {

    private static ContactsManager instance;

    private volatile String dispatcherPhone;

    public static synchronized ContactsManager getInstance() {
        if (instance == null) {
            instance = new ContactsManager();
        }
        return instance;
    }

    public Completable loadContacts() {
        return Completable.fromAction(() -> {
            JSONObject contacts = ServerApi.getInstance().getContacts();
            dispatcherPhone = contacts.isNull("dispatcher_phone") ? null : contacts.getString("dispatcher_phone");
        });
    }

    /**
     * Null until the contacts are loaded.
     */
    public String getDispatcherPhone() {
        return dispatcherPhone;
    }

    public String getPhone() {
        return getDispatcherPhone();
    }
}
