/*
 * Declares a class whose only member is an empty public constructor.
 */
package com.app.skindiary.net;

public class PushEvent {
    public PushEvent() {

    }
}
