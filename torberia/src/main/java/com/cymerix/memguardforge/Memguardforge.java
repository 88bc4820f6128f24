package com.cymerix.memguardforge;

/**
 * Empty class. The module entry point is TorbeRia.
 */
public class Memguardforge {}
