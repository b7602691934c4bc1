/*
 * Checked exception that DatabaseHelper throws when a training change requires the full version.
 */
package kz.fennovia.arabus.helpers;

public final class PurchaseException extends Exception {
}
