/*
 * Maps a message code to display text, though getMessage returns one fixed string whatever code it
 * gets.
 */
package com.example.thekiller.multicuba.Configuration;

public class MessagesConfiguration {

    public static String getMessage(int messageCore){
        return "MENSAJE";
    }
}
