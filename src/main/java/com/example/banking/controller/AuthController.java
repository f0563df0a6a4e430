/*
 * Issues signed tokens over HTTP: a POST to /authToken with a username and an optional claim is
 * passed to JwtService, and the reply is a JSON body holding the token, the username and the claim
 * echoed back as scope. The claim is not checked here; JwtService derives the token's permission
 * list from it.
 */
package com.example.banking.controller;

import com.example.banking.service.JwtService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Tag(name = "Authentication", description = "JWT tokens for the /transfer bonus")
public class AuthController {
    private final JwtService jwtService;

    public AuthController(JwtService jwtService) {
        this.jwtService = jwtService;
    }

    @PostMapping("/authToken")
    @Operation(
        summary = "Get a JWT token",
        description = "Signs a token for `username`, valid one hour. `claim=transfer` grants enquiry,transfer; " +
                      "any other claim (default `enquiry`) grants enquiry only."
    )
    public ResponseEntity<Map<String, Object>> getToken(
            @RequestParam String username,
            @RequestParam(defaultValue = "enquiry") String claim) {
        // Any claim other than exactly "transfer" still gets a signed token, just with
        // enquiry-only permissions, so an unknown claim is not an error.
        String token = jwtService.generateToken(username, claim);
        return ResponseEntity.ok(Map.of("token", token, "username", username, "scope", claim));
    }
}
