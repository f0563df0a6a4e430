/*
 * Signs and reads HS256 JWTs: generateToken writes the subject, the raw claim as scope, and a
 * comma-separated permissions string, while every reader strips an optional Bearer prefix and
 * verifies the signature with the same in-memory key. Only isValidToken turns a bad or expired
 * token into false; the other readers let the parse exception through, so callers should check
 * validity first.
 */
package com.example.banking.service;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.util.Arrays;
import java.util.Date;

import javax.crypto.SecretKey;

import org.springframework.stereotype.Service;

@Service
public class JwtService {
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, one hour from signing.
     */
    private static final long EXPIRATION_MS = 60 * 60 * 1000;

    // HS256 key created at startup: tokens are valid only for the running instance
    private final SecretKey key = Jwts.SIG.HS256.key().build();

    public String generateToken(String username, String claim) {
        return Jwts.builder()
                .subject(username)
                .claim("scope", claim)
                .claim("permissions", "transfer".equals(claim) ? "enquiry,transfer" : "enquiry")
                .expiration(new Date(System.currentTimeMillis() + EXPIRATION_MS))
                .signWith(key)
                .compact();
    }

    public boolean isValidToken(String authHeader) {
        try {
            parseClaims(authHeader);
            return true;
        } catch (JwtException | IllegalArgumentException e) {
            return false;
        }
    }

    public boolean hasPermission(String authHeader, String permission) {
        // Splits on commas and needs an exact element match, so "enquiry,transfer" grants transfer
        // but "trans" matches nothing.
        return Arrays.asList(getPermissionsFromToken(authHeader).split(",")).contains(permission);
    }

    public String getUsernameFromToken(String authHeader) {
        return parseClaims(authHeader).getSubject();
    }

    public String getScopeFromToken(String authHeader) {
        return parseClaims(authHeader).get("scope", String.class);
    }

    public String getPermissionsFromToken(String authHeader) {
        return parseClaims(authHeader).get("permissions", String.class);
    }

    private Claims parseClaims(String authHeader) {
        // 7 is the length of "Bearer "; a value without that prefix is parsed as a bare token.
        String token = authHeader.startsWith("Bearer ") ? authHeader.substring(7) : authHeader;
        return Jwts.parser().verifyWith(key).build().parseSignedClaims(token).getPayload();
    }
}
