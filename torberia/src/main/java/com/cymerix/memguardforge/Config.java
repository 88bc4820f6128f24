/*
 * Declares an empty public class with no fields or methods.
 */
package com.cymerix.memguardforge;

public class Config {}
