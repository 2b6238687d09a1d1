/*
 * Declares a type with no fields or methods, only the implicit default constructor.
 */
package com.rallalin.ireap_fin.model;

public class PayMethod {
}
