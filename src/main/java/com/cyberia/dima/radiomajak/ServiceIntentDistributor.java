/*
 * Declares an empty public class with no fields or methods.
 */
package com.cyberia.dima.radiomajak;

public class ServiceIntentDistributor {
}
