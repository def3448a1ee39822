/*
 * Declares an empty class with no fields or methods.
 */
package com.app.skindiary.net;

public class ExitEvent {}
