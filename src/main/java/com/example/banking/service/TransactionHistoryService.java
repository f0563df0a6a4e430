/*
 * Records a transaction only as one INFO log line; nothing is stored.
 */
package com.example.banking.service;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TransactionHistoryService {
    private static final Logger logger = LoggerFactory.getLogger(TransactionHistoryService.class);

    public void recordTransaction(String txnId, String fromAccount, String toAccount,
                                  BigDecimal amount, String status, String username) {
        // The test matches a substring of this line, so changing its wording or field order breaks
        // that assertion.
        logger.info("History {} – from {} to {} amount={} status={} user={}",
                txnId, fromAccount, toAccount, amount, status, username);
    }
}
