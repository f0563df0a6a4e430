/*
 * Keeps an in-memory map of accounts by id, filled at startup with 100 accounts, ACC1000 to
 * ACC1099, at 1000.00 each. An account is valid when its id is a key in that map. Balance changes
 * and resets are synchronized on the service instance, the same monitor TransferController takes
 * around its check-and-transfer.
 */
package com.example.banking.service;

import com.example.banking.model.Account;

import jakarta.annotation.PostConstruct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class AccountService {
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Set<String> invalidAccounts = Collections.synchronizedSet(new HashSet<>());

    @PostConstruct
    public void init() {
        // Initialize 100 valid accounts ACC1000 – ACC1099 with balance 1000 each
        for (int i = 0; i < 100; i++) {
            // %04d pads 1000 + i to four digits, so i = 5 gives "ACC1005" and i = 99 gives
            // "ACC1099".
            String id = String.format("ACC%04d", 1000 + i);
            accounts.put(id, new Account(id, new BigDecimal("1000.00")));
        }
        // Mark some accounts as invalid (ACC2000 – ACC2049)
        for (int i = 0; i < 50; i++) {
            String id = String.format("ACC%04d", 2000 + i);
            invalidAccounts.add(id);
        }
    }

    public boolean isValidAccount(String accountId) {
        // This guard runs before containsKey, because ConcurrentHashMap throws
        // NullPointerException on a null key.
        if (accountId == null || accountId.trim().isEmpty()) {
            return false;
        }
        return accounts.containsKey(accountId);
    }

    public List<Account> getAllAccounts() {
        // A new list is returned each call, but it holds the same Account objects the map holds.
        return new ArrayList<>(accounts.values());
    }

    public Account getAccount(String accountId) {
        return accounts.get(accountId);
    }

    /**
     * delta may be negative to debit; an unknown id is ignored without error.
     */
    public synchronized void adjustBalance(String accountId, BigDecimal delta) {
        Account acc = accounts.get(accountId);
        if (acc != null) {
            acc.setBalance(acc.getBalance().add(delta));
        }
    }

    /**
     * Only accounts already in the map are reset to 1000.00; none are added or removed.
     */
    public synchronized void resetAllBalances() {
        for (Account account : accounts.values()) {
            account.setBalance(new BigDecimal("1000.00"));
        }
    }
}
