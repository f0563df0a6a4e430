/*
 * Catches bean-validation failures on @Valid request bodies from any controller and answers with a
 * 400 whose message is fixed, whatever field failed, plus one entry per field error.
 */
package com.example.banking.controller;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Turns a failed {@code @Valid} request into the 400 body documented on /transfer.
 */
@RestControllerAdvice
public class ValidationExceptionHandler {

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<Map<String, Object>> handleInvalidRequest(MethodArgumentNotValidException ex) {
        Map<String, Object> response = new HashMap<>();
        response.put("status", "FAILED");
        response.put("message", "Invalid account format");
        // Each entry is the field name, a space, then the constraint's message with its
        // placeholder filled in, e.g. "fromAccount must match pattern ACC[0-9]{4}".
        response.put("errors", ex.getBindingResult().getFieldErrors().stream()
                .map(error -> error.getField() + " " + error.getDefaultMessage())
                .toList());
        return ResponseEntity.badRequest().body(response);
    }
}
