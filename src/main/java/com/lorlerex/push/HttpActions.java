/*
 * Declares an empty public class with no members.
 */
package com.lorlerex.push;

public class HttpActions {
}
