// Stand-in for Google Play services' Scope, written for this app: the stand-in asks for no permission by scope.
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String scopeUri) {
    }
}
