/*
 * Checked exception for absent push credentials; the no-argument form uses a fixed message.
 */
package com.lorlerex.push.model;

public class MissingCredentials extends Exception{
    public MissingCredentials(String msg){ super(msg); }
    private static final long serialVersionUID = -6297844007888338681L;

    public MissingCredentials(){
        super("Missing credentials");
    }
}
