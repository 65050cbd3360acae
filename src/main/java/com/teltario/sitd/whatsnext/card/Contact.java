package com.teltario.sitd.whatsnext.card;

import android.text.TextUtils;

/**
 * A contact a card refers to, with the ways to reach it.
 */
public class Contact {
    public final String uri;
    private final String displayName;
    private final String phone;
    private final String email;

    public Contact(String uri, String displayName, String phone, String email) {
        this.uri = uri;
        this.displayName = displayName;
        this.phone = phone;
        this.email = email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public boolean hasPhone() {
        return !TextUtils.isEmpty(phone);
    }

    public boolean hasEmail() {
        return !TextUtils.isEmpty(email);
    }
}
