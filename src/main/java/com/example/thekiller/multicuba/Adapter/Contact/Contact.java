package com.example.thekiller.multicuba.Adapter.Contact;

/**
 * A name and phone suggested when typing a recharge.
 */
public class Contact {
    private String name;
    private String phone;

    public Contact(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
