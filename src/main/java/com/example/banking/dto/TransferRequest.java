/*
 * Holds the JSON body of a transfer request, bound through its setters, with both account ids
 * checked against a pattern when validated.
 */
package com.example.banking.dto;

import jakarta.validation.constraints.Pattern;

import java.math.BigDecimal;

public class TransferRequest {
    @Pattern(regexp = "ACC[0-9]{4}", message = "must match pattern {regexp}")
    private String fromAccount;

    @Pattern(regexp = "ACC[0-9]{4}", message = "must match pattern {regexp}")
    private String toAccount;

    private BigDecimal amount;

    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;
    }

    public String getToAccount() {
        return toAccount;
    }

    public void setToAccount(String toAccount) {
        this.toAccount = toAccount;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
