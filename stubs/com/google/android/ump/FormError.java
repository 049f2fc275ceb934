/*
 * Stand-in for Google's User Messaging Platform form error: the stand-ins never report one.
 */
package com.google.android.ump;

public class FormError {
}
