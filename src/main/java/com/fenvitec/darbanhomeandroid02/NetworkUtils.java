/*
 * Declares an empty class with no fields or methods.
 */
package com.fenvitec.darbanhomeandroid02;

public class NetworkUtils {
}
