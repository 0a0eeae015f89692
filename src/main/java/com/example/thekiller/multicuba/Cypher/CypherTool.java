package com.example.thekiller.multicuba.Cypher;

/**
 * Encrypts and decrypts the texts exchanged with the server and kept in backups.
 */
public interface CypherTool {
    String encrypt(String text, String key);

    String decrypt(String text, String key);
}
