/*
 * Declares an empty network API interface with no methods.
 */
package com.app.skindiary.net;

public interface ApiService {
}
