package com.app.skindiary;

/**
 * Has no fields, so only its type tells it apart.
 */
public class LogoutEvent {
    public LogoutEvent(){}
}
