/*
 * Handles POST /transfer: it checks the JSON body, moves funds between two accounts held by
 * AccountService, adds details read from an optional JWT, records the attempt in the transaction
 * history and logs it. One response map is built across the whole method, and its transactionId is
 * set first so every reply carries it, including the 400 replies. Checks on the request's shape
 * return 400 at once and skip history and logging. Invalid accounts, insufficient funds and
 * success all return 200 and differ only by the status field, SUCCESS or FAILED. The balance check
 * and both balance changes run while holding the AccountService monitor.
 */
package com.example.banking.controller;

import com.example.banking.dto.TransferRequest;
import com.example.banking.model.Account;
import com.example.banking.service.AccountService;
import com.example.banking.service.JwtService;
import com.example.banking.service.TransactionHistoryService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * ✅ PRIMARY ENDPOINT ‑ Fund transfer (the core challenge).
 */
@RestController
@Tag(
    name = "Transfer", 
    description = "Fund transfer operations - Core challenge endpoint"
)
public class TransferController {
    private static final Logger logger = LoggerFactory.getLogger(TransferController.class);
    private final AccountService accountService;
    private final JwtService jwtService;
    /**
     * Receives a record of every request that passes the shape checks, whether the transfer
     * succeeded or failed.
     */
    private final TransactionHistoryService transactionHistoryService;

    /**
     * Spring supplies all three services through this single constructor, and the fields stay
     * final afterwards.
     */
    public TransferController(AccountService accountService, JwtService jwtService,
                             TransactionHistoryService transactionHistoryService) {
        this.accountService = accountService;
        this.jwtService = jwtService;
        this.transactionHistoryService = transactionHistoryService;
    }

    @PostMapping("/transfer")
    @Operation(
        summary = "🏦 Transfer Funds (Core Challenge Endpoint)",
        description = "**PRIMARY CHALLENGE ENDPOINT** - Transfers funds between accounts.\n\n" +
                     "✅ **Works without authentication** (minimum requirement)\n" +
                     "🌟 **JWT token earns bonus points!**\n\n" +
                     "### 🎯 Challenge Requirements:\n" +
                     "- Implement HTTP client to call this endpoint\n" +
                     "- Handle success/failure responses\n" +
                     "- Use valid account IDs (ACC1000-ACC1099)\n" +
                     "- Add JWT authentication for bonus points\n\n" +
                     "### 💡 Bonus Points:\n" +
                     "- Include `Authorization: Bearer <token>` header\n" +
                     "- Use transfer token (?claim=transfer) for maximum points",
        security = @SecurityRequirement(name = "bearerAuth")
    )
    @ApiResponses(value = {
        @ApiResponse(
            responseCode = "200",
            description = "Transfer processed successfully",
            content = @Content(
                mediaType = "application/json",
                schema = @Schema(implementation = Map.class),
                examples = {
                    @ExampleObject(
                        name = "Successful Transfer",
                        value = "{\"transactionId\":\"a1b2c3d4-e5f6-7890-abcd-ef1234567890\"," +
                               "\"status\":\"SUCCESS\"," +
                               "\"message\":\"Transfer completed successfully\"," +
                               "\"fromAccount\":\"ACC1000\"," +
                               "\"toAccount\":\"ACC1001\"," +
                               "\"amount\":100.0," +
                               "\"bonusPoints\":\"🌟 JWT Authentication Bonus!\"}"
                    ),
                    @ExampleObject(
                        name = "Insufficient Funds",
                        value = "{\"transactionId\":\"b2c3d4e5-f6g7-8901-bcde-f12345678901\"," +
                               "\"status\":\"FAILED\"," +
                               "\"message\":\"Insufficient funds\"," +
                               "\"fromAccount\":\"ACC1000\"," +
                               "\"toAccount\":\"ACC1001\"," +
                               "\"amount\":1500.0," +
                               "\"availableBalance\":1000.0," +
                               "\"requestedAmount\":1500.0," +
                               "\"shortfall\":500.0}"
                    )
                }
            )
        ),
        @ApiResponse(
            responseCode = "400",
            description = "Invalid request - validation errors",
            content = @Content(
                mediaType = "application/json",
                examples = @ExampleObject(
                    value = "{\"status\":\"FAILED\",\"message\":\"Invalid account format\",\"errors\":[\"fromAccount must match pattern ACC[0-9]{4}\"]}"
                )
            )
        )
    })
    public ResponseEntity<Map<String, Object>> transferFunds(
            @Valid @RequestBody TransferRequest request,
            @Parameter(description = "JWT token for bonus points. Format: 'Bearer <token>'. Get token from /authToken endpoint.",
                      example = "Bearer eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiJhbGljZSIsImV4cCI6MTY0MDk5NTIwMCwic2NvcGUiOiJ0cmFuc2ZlciJ9...")
            @RequestHeader(value = "Authorization", required = false) String authHeader) {
        
        // The id is generated on the server for each call and is never taken from the client; the
        // same value goes into the response and into the history record.
        String txnId = UUID.randomUUID().toString();
        Map<String, Object> response = new HashMap<>();
        response.put("transactionId", txnId);

        // Input validation
        if (request == null) {
            response.put("error", "Request body is required");
            response.put("status", "FAILED");
            return ResponseEntity.badRequest().body(response);
        }
        
        // Any one missing field rejects the request, and the reply echoes back only the fields
        // that were supplied, so a client can see which ones were dropped.
        if (request.getFromAccount() == null || request.getToAccount() == null || request.getAmount() == null) {
            response.put("error", "Missing required fields: fromAccount, toAccount, and amount are required");
            response.put("status", "FAILED");
            if (request.getFromAccount() != null) response.put("fromAccount", request.getFromAccount());
            if (request.getToAccount() != null) response.put("toAccount", request.getToAccount());
            if (request.getAmount() != null) response.put("amount", request.getAmount());
            return ResponseEntity.badRequest().body(response);
        }
        
        // BigDecimal.compareTo ignores scale, so 0, 0.00 and any negative amount are all rejected
        // here, while 0.01 passes.
        if (request.getAmount().compareTo(BigDecimal.ZERO) <= 0) {
            response.put("error", "Transfer amount must be greater than zero");
            response.put("status", "FAILED");
            response.put("fromAccount", request.getFromAccount());
            response.put("toAccount", request.getToAccount());
            response.put("amount", request.getAmount());
            return ResponseEntity.badRequest().body(response);
       
        }
        
        // A plain case-sensitive string comparison; identical ids are rejected before any account
        // lookup.
        if (request.getFromAccount().equals(request.getToAccount())) {
            response.put("error", "Cannot transfer funds to the same account");
            response.put("status", "FAILED");
            response.put("fromAccount", request.getFromAccount());
            response.put("toAccount", request.getToAccount());
            response.put("amount", request.getAmount());
            return ResponseEntity.badRequest().body(response);
        }

        // Business logic validation
        boolean fromValid = accountService.isValidAccount(request.getFromAccount());
        // Both sides are always checked, so a failure response can flag the source and the
        // destination separately.
        boolean toValid = accountService.isValidAccount(request.getToAccount());

        String status;
        // Locking on the service object uses the same monitor as its synchronized adjustBalance
        // and resetAllBalances. No adjustment or reset can therefore run between the balance read
        // and the two updates, and the nested synchronized calls simply re-enter the lock. Two
        // concurrent transfers out of one account cannot both pass the check against the same
        // balance.
        if (fromValid && toValid) {
            // Check sufficient funds
            synchronized (accountService) { // ensure atomic check-and-update
                // isValidAccount has just confirmed the key exists, and the shown service never
                // removes entries, so this lookup returns an account.
                Account fromAccount = accountService.getAccount(request.getFromAccount());
                // The transfer fails only when the balance is strictly less than the amount; an
                // amount equal to the balance passes and leaves 0.00. For example, a balance of
                // 1000.00 and a request of 1500 fail with a shortfall of 500.00.
                if (fromAccount.getBalance().compareTo(request.getAmount()) < 0) {
                    status = "FAILED";
                    response.put("message", "Insufficient funds");
                    response.put("availableBalance", fromAccount.getBalance());
                    response.put("requestedAmount", request.getAmount());
                    response.put("shortfall", request.getAmount().subtract(fromAccount.getBalance()));
                } else {
                    // Perform transfer
                    accountService.adjustBalance(request.getFromAccount(), request.getAmount().negate());
                    // The debit is applied before the credit, and both happen inside the lock, so
                    // callers that take the same lock never see one side applied without the
                    // other.
                    accountService.adjustBalance(request.getToAccount(), request.getAmount());
                    status = "SUCCESS";
                    response.put("message", "Transfer completed successfully");
                    // The balance is read while the lock is still held, so it reflects exactly
                    // this debit.
                    response.put("newFromAccountBalance", accountService.getAccount(request.getFromAccount()).getBalance());
                }
            }
        } else {
            // No balance is touched on this path; each invalid side gets its own error key below.
            status = "FAILED";
            response.put("message", "Transfer failed - invalid account(s)");
            if (!fromValid) response.put("fromAccountError", "Invalid or non-existent account");
            if (!toValid) response.put("toAccountError", "Invalid or non-existent account");
        }

        // These keys are set after the branch, so every business outcome carries them; status is
        // assigned on every path above.
        response.put("status", status);
        response.put("fromAccount", request.getFromAccount());
        response.put("toAccount", request.getToAccount());
        response.put("amount", request.getAmount());

        // JWT authentication bonus logic for transfer endpoint
        boolean authUsed = authHeader != null && jwtService.isValidToken(authHeader);
        // Short-circuiting means hasPermission is only asked about a header that is non-null and
        // passed isValidToken.
        boolean hasTransferPermission = authUsed && jwtService.hasPermission(authHeader, "transfer");
        
        // The token is examined after balances have already changed, and it only adds fields to
        // the response; it never alters status or the HTTP code.
        if (authUsed) {
            String username = jwtService.getUsernameFromToken(authHeader);
            String scope = jwtService.getScopeFromToken(authHeader);
            String permissions = jwtService.getPermissionsFromToken(authHeader);
            
            response.put("authenticatedUser", username);
            response.put("tokenScope", scope);
            response.put("tokenPermissions", permissions);
            
            if (hasTransferPermission) {
                response.put("bonusPoints", "✅ JWT with Transfer Permission - Maximum Credit!");
                response.put("permissionLevel", "TRANSFER");
            } else {
                response.put("bonusPoints", "⚠️ JWT token lacks transfer permission - Use ?claim=transfer when getting token");
                response.put("permissionLevel", "ENQUIRY_ONLY");
                response.put("warning", "Transfer completed but token only has enquiry permissions");
            }
        } else {
            response.put("bonusPoints", "💡 Hint: Use JWT token with transfer claim for maximum points!");
            response.put("permissionLevel", "NO_AUTH");
        }

        // Record transaction for history logging
        String username = authUsed ? jwtService.getUsernameFromToken(authHeader) : "anonymous";
        // Both successful and failed attempts reach this point and are recorded, with the token's
        // username or "anonymous"; the early 400 returns are not recorded.
        transactionHistoryService.recordTransaction(
            txnId, 
            request.getFromAccount(), 
            request.getToAccount(), 
            request.getAmount(), 
            status,
            username
        );

        // Written after the history record so the log line and the stored record share txnId.
        logger.info("Transaction {} – from {} to {} amount={} status={} authUsed={}",
                 txnId, request.getFromAccount(), request.getToAccount(), 
                 request.getAmount(), status, authUsed);

        // The reply is 200 for every outcome that reaches here, including status FAILED, so
        // clients must read the status field.
        return ResponseEntity.ok(response);
    }
}
