/*
 * Holds one account: a fixed id and a balance that setBalance replaces rather than adjusts, so
 * callers compute the new amount themselves.
 */
package com.example.banking.model;

import java.math.BigDecimal;

public class Account {
    private final String id;
    private BigDecimal balance;

    public Account(String id, BigDecimal balance) {
        this.id = id;
        this.balance = balance;
    }

    public String getId() {
        return id;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }
}
