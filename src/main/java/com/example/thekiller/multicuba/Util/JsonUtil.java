/*
 * Declares an empty class with no fields or methods.
 */
package com.example.thekiller.multicuba.Util;

public class JsonUtil {
}
