/*
 * Declares an empty final class with no members in this package.
 */
package com.sollavo.v2.activities;

public final class l1 {
}
