/*
 * Declares an empty marker interface with no methods or constants.
 */
package com.fenvitec.darbanhomeandroid02;

public interface BackAbleFragment {
}
