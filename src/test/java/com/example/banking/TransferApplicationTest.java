/*
 * Runs the whole application with MockMvc, drives /transfer and /authToken as HTTP calls, and
 * checks JSON bodies, the balances held by AccountService and the captured log output. Balances
 * are reset before every test, so each test starts from the same figures whatever the order; the
 * insufficient-funds case shows ACC1000 and ACC1001 both begin at 1000.
 */
package com.example.banking;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.example.banking.service.AccountService;
import com.jayway.jsonpath.JsonPath;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class TransferApplicationTest {
    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private AccountService accountService;

    @BeforeEach
    void resetBalances() {
        // Without this reset, the amounts moved in one test would change the balances another test
        // asserts, since the application context and its accounts are shared between tests.
        accountService.resetAllBalances();
    }

    /**
     * Sends the raw body as JSON; a null header leaves out Authorization entirely, which is the
     * anonymous case.
     */
    private ResultActions transfer(String body, String authHeader) throws Exception {
        MockHttpServletRequestBuilder request = post("/transfer").contentType(MediaType.APPLICATION_JSON).content(body);
        if (authHeader != null) request.header("Authorization", authHeader);
        return mockMvc.perform(request);
    }

    private ResultActions transfer(String from, String to, String amount, String authHeader) throws Exception {
        // Builds the body by concatenation with the amount left unquoted, so it is a JSON number;
        // the from and to values must not contain quotes.
        return transfer("{\"fromAccount\":\"" + from + "\",\"toAccount\":\"" + to + "\",\"amount\":" + amount + "}", authHeader);
    }

    private BigDecimal balance(String accountId) {
        return accountService.getAccount(accountId).getBalance();
    }

    /**
     * Fetches a token with the given query string, reads $.token from the response and prefixes it
     * with "Bearer " so it can be sent as the Authorization header.
     */
    private String token(String query) throws Exception {
        String body = mockMvc.perform(post("/authToken" + query)).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        return "Bearer " + JsonPath.read(body, "$.token");
    }

    @Test
    void transferMovesBalancesAndIsRecordedAsAnonymous(CapturedOutput output) throws Exception {
        // With no token the transfer still succeeds and is logged as user anonymous; 1000 − 100 =
        // 900 and 1000 + 100 = 1100.
        transfer("ACC1000", "ACC1001", "100", null).andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("SUCCESS"))
                .andExpect(jsonPath("$.permissionLevel").value("NO_AUTH"));
        assertThat(balance("ACC1000")).isEqualByComparingTo("900");
        assertThat(balance("ACC1001")).isEqualByComparingTo("1100");
        assertThat(output).contains("from ACC1000 to ACC1001 amount=100 status=SUCCESS user=anonymous");
    }

    @Test
    void insufficientFundsLeavesBalancesUnchanged() throws Exception {
        // A shortfall comes back as status FAILED with HTTP 200, not an error code: 1500 requested
        // − 1000 available = 500 short, and neither balance moves.
        transfer("ACC1000", "ACC1001", "1500", null).andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("FAILED"))
                .andExpect(jsonPath("$.availableBalance").value(1000.0))
                .andExpect(jsonPath("$.requestedAmount").value(1500))
                .andExpect(jsonPath("$.shortfall").value(500.0));
        assertThat(balance("ACC1000")).isEqualByComparingTo("1000");
        assertThat(balance("ACC1001")).isEqualByComparingTo("1000");
    }

    @Test
    void accountNotHeldFails() throws Exception {
        // ACC2000 matches the account pattern but is not held, so only the from side is flagged.
        transfer("ACC2000", "ACC1001", "10", null).andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("FAILED"))
                .andExpect(jsonPath("$.fromAccountError").exists())
                .andExpect(jsonPath("$.toAccountError").doesNotExist());
    }

    @Test
    void invalidRequestsAreRejected() throws Exception {
        // The first three cases fail business checks and answer with an error field; the last
        // fails the pattern, so ValidationExceptionHandler answers with status, message and errors
        // instead.
        transfer("{\"fromAccount\":\"ACC1000\",\"amount\":10}", null).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("Missing required fields: fromAccount, toAccount, and amount are required"));
        transfer("ACC1000", "ACC1001", "0", null).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("Transfer amount must be greater than zero"));
        transfer("ACC1000", "ACC1000", "10", null).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("Cannot transfer funds to the same account"));
        transfer("X1000", "ACC1001", "10", null).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.status").value("FAILED"))
                .andExpect(jsonPath("$.message").value("Invalid account format"))
                .andExpect(jsonPath("$.errors").value(contains("fromAccount must match pattern ACC[0-9]{4}")));
    }

    @Test
    void tokenClaimsSetThePermissionLevel(CapturedOutput output) throws Exception {
        // A transfer claim yields permissions enquiry,transfer and level TRANSFER, and the log
        // line names the token's subject.
        transfer("ACC1000", "ACC1001", "10", token("?username=alice&claim=transfer")).andExpect(status().isOk())
                .andExpect(jsonPath("$.permissionLevel").value("TRANSFER"))
                .andExpect(jsonPath("$.authenticatedUser").value("alice"))
                .andExpect(jsonPath("$.tokenScope").value("transfer"))
                .andExpect(jsonPath("$.tokenPermissions").value("enquiry,transfer"));
        assertThat(output).contains("status=SUCCESS user=alice");
        // Without a claim the token defaults to enquiry; the transfer still returns 200, but at
        // level ENQUIRY_ONLY and with a warning.
        transfer("ACC1000", "ACC1001", "10", token("?username=bob")).andExpect(status().isOk())
                .andExpect(jsonPath("$.permissionLevel").value("ENQUIRY_ONLY"))
                .andExpect(jsonPath("$.tokenScope").value("enquiry"))
                .andExpect(jsonPath("$.warning").exists());
        // A token that fails to parse is treated as no token at all, not as a rejected request.
        transfer("ACC1000", "ACC1001", "10", "Bearer junk").andExpect(status().isOk())
                .andExpect(jsonPath("$.permissionLevel").value("NO_AUTH"));
    }

    @Test
    void openApiDocumentListsTransferAndBearerScheme() throws Exception {
        // Checks that the generated OpenAPI document lists /transfer and the bearer scheme
        // declared on BankingApplication.
        mockMvc.perform(get("/v3/api-docs")).andExpect(status().isOk())
                .andExpect(jsonPath("$.paths['/transfer']").exists())
                .andExpect(jsonPath("$.components.securitySchemes.bearerAuth.scheme").value("bearer"));
    }
}
